package MitaRex.Persistence.Annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity class declaration.
 * It is used to specify entity columns that should be indexed.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexes {

    /**
     * Several Index annotations, each for one indexed entity column.
     */
    Index[] value();
}
