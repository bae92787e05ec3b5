// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client: every operator is taken as equality, the only
// one (0xC1) this project uses.
package MitaRex.CtreeDb;

public class CTResultSetCriteria {
    private CTField field;
    private String lowValue;

    public CTResultSetCriteria(CTField field, String lowValue, String highValue, int operator) {
        this.field = field;
        this.lowValue = lowValue;
    }

    public void setLowValue(String lowValue) {
        this.lowValue = lowValue;
    }

    // a row passes when its value of the field, as a string (null as ""), equals the low value
    boolean Passes(Object[] values) {
        Object value = values[this.field.GetNumber()];
        return (value == null ? "" : value.toString()).equals(this.lowValue);
    }
}
