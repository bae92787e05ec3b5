package MitaRex.Persistence.Annotations;

import MitaRex.Persistence.Types.CascadeType;
import MitaRex.Persistence.Types.FetchMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its setter.
 * It is used to specify that entities by this property have one to one relationship with other entities.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToOne {
    String mappedBy() default "";
    
    CascadeType[] cascade() default { CascadeType.ALL };
    
    /**
     * Eager by default, unlike OneToMany; set LAZY to have the transformer insert a fetch call.
     */
    FetchMode fetchMode() default FetchMode.EAGER;    
}
