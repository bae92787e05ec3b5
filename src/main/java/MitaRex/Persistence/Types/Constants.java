/*
 * Holds one shared string constant for the persistence types.
 */
package MitaRex.Persistence.Types;

/**
 * General constants
 */
public class Constants {
    /**
     * Compile-time constant, so changing it requires recompiling every class that uses it.
     */
    public final static String entTableObjName = "_entTableObj";
}
