// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client.
package MitaRex.CtreeDb;

public class CTSegment {
    private CTField field;

    CTSegment(CTField field) {
        this.field = field;
    }

    public String GetFieldName() {
        return this.field.GetName();
    }

    CTField GetField() {
        return this.field;
    }
}
