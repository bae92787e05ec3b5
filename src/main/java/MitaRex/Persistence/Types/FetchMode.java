package MitaRex.Persistence.Types;

/**
 * Fetch mode types
 */
public enum  FetchMode {
    /**
     * Declaration order fixes ordinal(): EAGER is 0 and LAZY is 1.
     */
    EAGER,
    LAZY
}
