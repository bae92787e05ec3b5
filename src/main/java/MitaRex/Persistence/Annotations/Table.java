package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * This annotation should only be placed above entity class declaration. It is
 * used to describe the table that stores entity attributes. It can take
 * optional attributes schema and cacheSize.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

  /**
   * Specify the name of the table in database.
   * 
   * @return the name of this table.
   */
  String name() default "";

  /**
   * Specify the name of the schema this table belongs to.
   * 
   * @return the name of the schema.
   */
  String schema() default "";

  /**
   * Specify size of memory that can be used for caching in this table.
   * 
   * @return the size of memory that can be used for caching.
   */
  int cacheSize() default -1;
}
