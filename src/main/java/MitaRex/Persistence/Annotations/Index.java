package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its getter.
 * It is used to specify the name of the index on column and for NamedQuery match
 * field, where entity attribute is a part of the query WHERE expression.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {

    /**
     * Specify the name of the named query index.
     * @return the name of the index.
     */
    String name() default "";

    /**
     * Index name kept apart from name, which the Javadoc above gives as the named query index;
     * empty by default.
     */
    String indexName() default "";
}
