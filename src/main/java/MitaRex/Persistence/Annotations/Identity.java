package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its getter.
 * It is used to mark these attributes as entity id that will be autoincrement.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Identity {
    // There are no optional attributes
}
