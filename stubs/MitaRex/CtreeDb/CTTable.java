// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client: a table's definition and rows live in memory.
package MitaRex.CtreeDb;

import MitaRex.CtreeDb.Types.CTDBRET;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CTTable {
    private CTDatabase database;
    private Data data;
    private HashMap resultSets = new HashMap();

    public CTTable(CTDatabase database) {
        this.database = database;
    }

    // the mode is taken and not used by this stand-in
    public void Open(String name, int mode) throws CTException {
        this.data = this.database.GetTable(name);
    }

    public CTField GetField(String name) throws CTException {
        return this.data.GetField(name);
    }

    public CTIndex GetIndex(String name) throws CTException {
        for (Iterator it = this.data.indexes.iterator(); it.hasNext();) {
            CTIndex index = (CTIndex) it.next();
            if (index.GetName().equals(name))
                return index;
        }
        throw new CTException(4002, "No index " + name + " in table " + this.data.name);
    }

    public CTIndex GetIndex(int number) throws CTException {
        if (number < 0 || number >= this.data.indexes.size())
            throw new CTException(4002, "No index " + number + " in table " + this.data.name);
        return (CTIndex) this.data.indexes.get(number);
    }

    public int GetIndexCount() {
        return this.data.indexes.size();
    }

    public CTResultSet GetResultSetByName(String name) throws CTException {
        if (!this.resultSets.containsKey(name))
            throw new CTException(CTDBRET.NULHANDLE.getErrno(), "No result set " + name);
        return (CTResultSet) this.resultSets.get(name);
    }

    public CTResultSet CreateResultSet(String name) throws CTException {
        CTResultSet resultSet = new CTResultSet();
        this.resultSets.put(name, resultSet);
        return resultSet;
    }

    // frees this connection's locks on the table's rows
    public void UnlockTable() throws CTException {
        this.data.Unlock(this.database);
    }

    CTDatabase GetDatabase() {
        return this.database;
    }

    Data GetData() {
        return this.data;
    }

    // a table's definition and rows, shared by every connection to its database
    static class Data {
        String name;
        List fields = new ArrayList();
        List indexes = new ArrayList();
        List rows = new ArrayList();

        Data(String name) {
            this.name = name;
        }

        CTField GetField(String fieldName) throws CTException {
            for (Iterator it = this.fields.iterator(); it.hasNext();) {
                CTField field = (CTField) it.next();
                if (field.GetName().equals(fieldName))
                    return field;
            }
            throw new CTException(4003, "No field " + fieldName + " in table " + this.name);
        }

        void Unlock(CTDatabase owner) {
            for (Iterator it = this.rows.iterator(); it.hasNext();) {
                Row row = (Row) it.next();
                if (row.owner == owner)
                    row.owner = null;
            }
        }
    }

    // a stored row: its values by field number, and the connection that holds its lock
    static class Row {
        Object[] values;
        CTDatabase owner;

        Row(Object[] values) {
            this.values = values;
        }
    }
}
