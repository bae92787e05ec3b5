package MitaRex.Persistence.Types;

/**
 * Relation types for the relation starting point
 */
public enum RelationType {
    /**
     * Ordinals run from ONETOONE at 0 to MANYTOMANY at 3; reordering shifts them.
     */
    ONETOONE,
    ONETOMANY,
    MANYTOONE,
    MANYTOMANY
}
