// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client: a record is a buffer of field values and a
// current row of the table's rows in memory.
package MitaRex.CtreeDb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

public class CTRecord {
    private static final JexlEngine JEXL = new JexlBuilder().create();
    private static int handles = 0;

    private CTTable table;
    private Integer handle = ++handles;
    private Object[] buffer;
    // the row the record stands on; null for a new record
    private CTTable.Row current;
    private int defaultIndex = 0;
    private JexlScript filter;
    private CTResultSet activeResultSet;
    // while set, the rows read or inserted are locked for this record's connection
    private boolean locking;
    // the rows that First found, in default-index order, and the place of the current one
    private List walk;
    private int walkPosition;

    public CTRecord(CTTable table) {
        this.table = table;
        Clear();
    }

    public Object GetHandle() {
        return this.handle;
    }

    // writes take effect at once unless a transaction is open, as the stand-in always does
    public void SetAutoCommit(boolean autoCommit) throws CTException {
    }

    public void Clear() {
        this.buffer = new Object[this.table.GetData().fields.size()];
        this.current = null;
    }

    public boolean IsNew() throws CTException {
        return this.current == null;
    }

    public boolean IsNullField(int number) throws CTException {
        return Get(number) == null;
    }

    public void ClearField(int number) throws CTException {
        Set(number, null);
    }

    public void SetFieldAsBoolean(int number, boolean value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsString(int number, String value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsInt(int number, int value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsLong(int number, long value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsFloat(int number, float value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsDouble(int number, double value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsBigDecimal(int number, BigDecimal value) throws CTException {
        Set(number, value);
    }

    public void SetFieldAsCalendar(int number, Calendar value) throws CTException {
        Set(number, value.clone());
    }

    public void SetFieldAsBytes(int number, byte[] value) throws CTException {
        Set(number, value.clone());
    }

    public boolean GetFieldAsBoolean(int number) throws CTException {
        return (Boolean) Get(number);
    }

    public String GetFieldAsString(int number) throws CTException {
        return String.valueOf(Get(number));
    }

    public int GetFieldAsInt(int number) throws CTException {
        return ((Number) Get(number)).intValue();
    }

    public long GetFieldAsLong(int number) throws CTException {
        return ((Number) Get(number)).longValue();
    }

    public float GetFieldAsFloat(int number) throws CTException {
        return ((Number) Get(number)).floatValue();
    }

    public double GetFieldAsDouble(int number) throws CTException {
        return ((Number) Get(number)).doubleValue();
    }

    public BigDecimal GetFieldAsBigDecimal(int number) throws CTException {
        return (BigDecimal) Get(number);
    }

    public Calendar GetFieldAsCalendar(int number) throws CTException {
        return (Calendar) ((Calendar) Get(number)).clone();
    }

    public byte[] GetFieldAsBytes(int number) throws CTException {
        return ((byte[]) Get(number)).clone();
    }

    public void SetDefaultIndex(int number) throws CTException {
        this.defaultIndex = this.table.GetIndex(number).GetNumber();
    }

    public void SetDefaultIndex(String name) throws CTException {
        this.defaultIndex = this.table.GetIndex(name).GetNumber();
    }

    // a C-style expression over the field names; "" takes the filter off
    public void SetFilter(String expression) throws CTException {
        if (expression.isEmpty()) {
            this.filter = null;
            return;
        }

        JexlScript script;
        try {
            script = JEXL.createScript(expression);
        }
        catch (JexlException ex) {
            throw new CTException(4006, "Invalid filter " + expression + ": " + ex.getMessage());
        }
        for (Iterator it = script.getVariables().iterator(); it.hasNext();)
            this.table.GetField((String) ((List) it.next()).get(0));

        this.filter = script;
    }

    public CTResultSet GetActiveResultSet() throws CTException {
        return this.activeResultSet;
    }

    void SetActiveResultSet(CTResultSet resultSet) {
        this.activeResultSet = resultSet;
    }

    // mode 6 ends the lock mode and keeps the locks held; any other mode starts it
    public void Lock(int mode) throws CTException {
        this.locking = (mode != 6);
    }

    public void UnlockRecord() throws CTException {
        if (this.current != null && this.current.owner == this.table.GetDatabase())
            this.current.owner = null;
    }

    // goes to the row whose default-index fields equal the buffer's; the mode is taken as an
    // exact match, the only one this project uses
    public boolean Find(int mode) throws CTException {
        CTIndex index = this.table.GetIndex(this.defaultIndex);

        for (Iterator it = this.table.GetData().rows.iterator(); it.hasNext();) {
            CTTable.Row row = (CTTable.Row) it.next();
            if (Compare(index, row.values, this.buffer) == 0)
                return MoveTo(row);
        }
        return false;
    }

    // goes to the first row, in default-index order, that passes the filter and the active result
    // set
    public boolean First() throws CTException {
        final CTIndex index = this.table.GetIndex(this.defaultIndex);

        // First copies the rows that pass into a list and sorts it, and Next only steps through
        // that list, so rows written or deleted after First are not seen by Next, unlike the real
        // client, whose navigation follows the index itself.
        this.walk = new ArrayList();
        for (Iterator it = this.table.GetData().rows.iterator(); it.hasNext();) {
            CTTable.Row row = (CTTable.Row) it.next();
            if (Passes(row.values))
                this.walk.add(row);
        }
        this.walk.sort((a, b) -> Compare(index, ((CTTable.Row) a).values, ((CTTable.Row) b).values));
        this.walkPosition = -1;

        return Next();
    }

    public boolean Next() throws CTException {
        if (this.walk == null || ++this.walkPosition >= this.walk.size())
            return false;
        return MoveTo((CTTable.Row) this.walk.get(this.walkPosition));
    }

    public void Read() throws CTException {
        if (this.current == null)
            throw new CTException(4007, "No current row");
        this.buffer = this.current.values.clone();
    }

    // inserts the buffer when there is no current row, else updates the current row
    public void Write() throws CTException {
        CTTable.Data data = this.table.GetData();
        Object[] values = this.buffer.clone();

        if (this.current == null) {
            for (Iterator it = data.fields.iterator(); it.hasNext();) {
                CTField field = (CTField) it.next();
                if (field.IsIdentity() && values[field.GetNumber()] == null)
                    values[field.GetNumber()] = NextIdentity(data, field);
            }
            CheckUnique(data, values, null);

            this.current = new CTTable.Row(values);
            data.rows.add(this.current);
            if (this.locking)
                this.current.owner = this.table.GetDatabase();
            this.table.GetDatabase().Logged(data, this.current, null);
        }
        else {
            Take(this.current);
            CheckUnique(data, values, this.current);
            this.table.GetDatabase().Logged(data, this.current, this.current.values);
            this.current.values = values;
        }
        this.buffer = values.clone();
    }

    public void Delete() throws CTException {
        if (this.current == null)
            throw new CTException(4007, "No current row");

        Take(this.current);
        this.table.GetData().rows.remove(this.current);
        this.table.GetDatabase().Logged(this.table.GetData(), this.current, this.current.values);
        this.current = null;
    }

    private void Check(int number) throws CTException {
        if (number < 0 || number >= this.buffer.length)
            throw new CTException(4003, "No field " + number);
    }

    private Object Get(int number) throws CTException {
        Check(number);
        return this.buffer[number];
    }

    private void Set(int number, Object value) throws CTException {
        Check(number);
        this.buffer[number] = value;
    }

    private boolean MoveTo(CTTable.Row row) throws CTException {
        if (this.locking)
            Take(row);
        this.current = row;
        this.buffer = row.values.clone();
        return true;
    }

    // a row locked by another connection can't be taken; in lock mode the row is locked
    private void Take(CTTable.Row row) throws CTException {
        CTDatabase database = this.table.GetDatabase();

        if (row.owner != null && row.owner != database)
            throw new CTException(42, "The row is locked by another connection");
        if (this.locking)
            row.owner = database;
    }

    private boolean Passes(Object[] values) throws CTException {
        if (this.activeResultSet != null && !this.activeResultSet.Passes(values))
            return false;
        if (this.filter == null)
            return true;

        MapContext context = new MapContext();
        for (Iterator it = this.table.GetData().fields.iterator(); it.hasNext();) {
            CTField field = (CTField) it.next();
            context.set(field.GetName(), values[field.GetNumber()]);
        }
        try {
            return Boolean.TRUE.equals(this.filter.execute(context));
        }
        catch (JexlException ex) {
            throw new CTException(4006, "Couldn't evaluate the filter: " + ex.getMessage());
        }
    }

    /**
     * Gives one more than the largest value stored in the field, or 1 when no row has one; type
     * 231 gives a Long and any other type an Integer. Deleting the row with the highest value lets
     * that value be given out again, unlike the real client's identity counter, which does not
     * reuse values.
     */
    private static Object NextIdentity(CTTable.Data data, CTField field) {
        long last = 0;

        for (Iterator it = data.rows.iterator(); it.hasNext();) {
            Object value = ((CTTable.Row) it.next()).values[field.GetNumber()];
            if (value != null)
                last = Math.max(last, ((Number) value).longValue());
        }
        return field.GetType() == 231 ? (Object) Long.valueOf(last + 1) : (Object) Integer.valueOf((int) last + 1);
    }

    // a key repeated in a unique index is refused
    private static void CheckUnique(CTTable.Data data, Object[] values, CTTable.Row self) throws CTException {
        for (Iterator it = data.indexes.iterator(); it.hasNext();) {
            CTIndex index = (CTIndex) it.next();
            if (index.GetDuplicateFlag())
                continue;

            for (Iterator rows = data.rows.iterator(); rows.hasNext();) {
                CTTable.Row row = (CTTable.Row) rows.next();
                if (row != self && Compare(index, row.values, values) == 0)
                    throw new CTException(4008, "Duplicate key in index " + index.GetName() + " of table " + data.name);
            }
        }
    }

    private static int Compare(CTIndex index, Object[] a, Object[] b) {
        for (int i = 0; i < index.GetSegmentCount(); i++) {
            int number = index.GetSegment(i).GetField().GetNumber();
            int result = CompareValues(a[number], b[number]);
            if (result != 0)
                return result;
        }
        return 0;
    }

    // nulls first; numbers by value
    private static int CompareValues(Object a, Object b) {
        if (a == null || b == null)
            return (a == null ? 0 : 1) - (b == null ? 0 : 1);
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof byte[])
            return Arrays.compare((byte[]) a, (byte[]) b);
        return ((Comparable) a).compareTo(b);
    }
}
