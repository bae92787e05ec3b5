package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 
 * This annotation should only be placed above entity class declaration. It
 * should be used for defining all the required queries for performing create,
 * update, delete, read(get) or find operations on database.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NamedQuery {

  /**
   * Specify the name of the named query. The name should be used as one of the
   * arguments of the methods of Query class.
   * 
   * @return the name of the query.
   */
  String name() default "";

  /**
   * Specify the query string used for creating, reading, updating or deleting
   * entities.
   * 
   * @return the query to perform an operation on database.
   */
  String query() default "";

  /**
   * Name of an index tied to this query; empty by default, like name and query, so it is optional.
   */
  String index() default "";

}
