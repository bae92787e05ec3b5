package MitaRex.Persistence;

/**
 * Error codes carried by EntityException.
 */
public enum EntityError {
    /**
     * A relation names a field that its target table has not mapped yet; the relation is put off
     * until that table is mapped.
     */
    FKMIS
}
