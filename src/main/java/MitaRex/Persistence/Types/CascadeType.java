package MitaRex.Persistence.Types;

/**
 * Cascade types on entity relations
 */
public enum CascadeType {
    /**
     * ALL is a separate constant, not a combination of PERSIST and REMOVE.
     */
    ALL,
    PERSIST,
    REMOVE,
    NONE
}
