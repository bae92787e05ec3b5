// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client.
package MitaRex.CtreeDb;

public class CTField {
    private String name;
    private int number;
    private int type;
    private boolean identity;

    CTField(String name, int number, int type, boolean identity) {
        this.name = name;
        this.number = number;
        this.type = type;
        this.identity = identity;
    }

    public int GetNumber() {
        return this.number;
    }

    public String GetName() {
        return this.name;
    }

    // the type code of the definitions file
    public int GetType() {
        return this.type;
    }

    boolean IsIdentity() {
        return this.identity;
    }
}
