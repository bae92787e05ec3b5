// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client.
package MitaRex.CtreeDb;

import java.util.ArrayList;
import java.util.List;

public class CTIndex {
    private String name;
    private int number;
    private boolean duplicates;
    private List segments = new ArrayList();

    CTIndex(String name, int number, boolean duplicates) {
        this.name = name;
        this.number = number;
        this.duplicates = duplicates;
    }

    // declared to throw, as its callers catch CTException around it
    public int GetNumber() throws CTException {
        return this.number;
    }

    public String GetName() {
        return this.name;
    }

    public boolean GetDuplicateFlag() {
        return this.duplicates;
    }

    public int GetSegmentCount() {
        return this.segments.size();
    }

    public CTSegment GetSegment(int i) {
        return (CTSegment) this.segments.get(i);
    }

    void AddSegment(CTField field) {
        this.segments.add(new CTSegment(field));
    }
}
