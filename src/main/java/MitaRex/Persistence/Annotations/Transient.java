package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * Marks a field that will not be persisted and is skipped by the entity
 * instrumentation.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {
  // There are no optional attributes
}
