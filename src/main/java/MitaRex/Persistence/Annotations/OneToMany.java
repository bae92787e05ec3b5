package MitaRex.Persistence.Annotations;

import MitaRex.Persistence.Types.CascadeType;
import MitaRex.Persistence.Types.FetchMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * This annotation should be placed above entity property declaration or its setter.
 * It is used to specify that entities by this property have one to many relationship with other entities.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
    String mappedBy() default "";
    
    /**
     * Cascades all operations by default, unlike ManyToOne and ManyToMany, which default to NONE.
     */
    CascadeType[] cascade() default { CascadeType.ALL };
    
    /**
     * Lazy by default, so the getter gets a fetch call inserted unless EAGER is set.
     */
    FetchMode fetchMode() default FetchMode.LAZY;
}
