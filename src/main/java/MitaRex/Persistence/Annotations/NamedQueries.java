package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * This annotation should only be placed above entity class declaration. It is
 * used for merging multiple NamedQueries into one.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedQueries {

  /**
   * Collects several NamedQuery annotations placed together on one entity class.
   */
  NamedQuery[] value();
}
