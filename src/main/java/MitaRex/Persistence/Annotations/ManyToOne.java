package MitaRex.Persistence.Annotations;

import MitaRex.Persistence.Types.CascadeType;
import MitaRex.Persistence.Types.FetchMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its setter.
 * It is used to specify that entities by this property have many to one relationship with other entities.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToOne {
    String mappedBy() default "";

    CascadeType[] cascade() default { CascadeType.NONE };
    
    /**
     * Eager by default; the transformer adds a fetch call to the getter only when this is LAZY.
     */
    FetchMode fetchMode() default FetchMode.EAGER;
}
