package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its getter.
 * It is used to mark these attributes as entity id that must be unique.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ID {
    // There are no optional attributes
}
