// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client.
package MitaRex.CtreeDb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CTResultSet {
    private List criteria = new ArrayList();

    public void AddCriteria(CTResultSetCriteria criterion) throws CTException {
        this.criteria.add(criterion);
    }

    // makes this the record's active result set, or takes it off; the last two arguments are
    // taken and not used by this stand-in
    public void SetOnOff(CTRecord record, boolean on, boolean flag, int mode) throws CTException {
        record.SetActiveResultSet(on ? this : null);
    }

    boolean Passes(Object[] values) {
        for (Iterator it = this.criteria.iterator(); it.hasNext();) {
            if (!((CTResultSetCriteria) it.next()).Passes(values))
                return false;
        }
        return true;
    }
}
