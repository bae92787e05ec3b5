package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should only be placed above entity class declaration.
 * Entity classes are instrumented for lazily fetching their properties.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Entity {
  // There are no optional attributes
}
