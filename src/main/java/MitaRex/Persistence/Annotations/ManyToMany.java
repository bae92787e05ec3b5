package MitaRex.Persistence.Annotations;

import MitaRex.Persistence.Types.CascadeType;
import MitaRex.Persistence.Types.FetchMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its setter.
 * It is used to specify that entities by this property have many to many relationship with other entities.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ManyToMany {
    String mappedBy() default "";
    
    CascadeType[] cascade() default { CascadeType.NONE };
    
    /**
     * Lazy by default, so the transformer inserts a fetch call into this property's getter unless
     * EAGER is set.
     */
    FetchMode fetchMode() default FetchMode.LAZY;
}
