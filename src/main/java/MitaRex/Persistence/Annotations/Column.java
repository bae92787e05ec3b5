package MitaRex.Persistence.Annotations;

import MitaRex.Persistence.Types.FetchMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its
 * setter. It can be used to specify a name for the column or fetch mode
 * for lazy getting.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

  /**
   * Specify the name of the column. It should be used only if the field is
   * single value type.
   * 
   * @return the name of the column.
   */
  String name() default "";

  /**
   * Specify names of the columns for a field stored in more than one column.
   * 
   * @return the names of the column.
   */
  String[] names() default { "" };

  /**
   * Specify the mode for fetching field value. If it is set to LAZY mode, the
   * field value is fetched when entity getter is invoked.
   * 
   * @return the mode for fetching field value.
   */
  FetchMode fetchMode() default FetchMode.EAGER;
}
