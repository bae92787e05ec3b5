// Stand-in: part of a small in-memory replacement of the database client API, written from what
// this project calls. It is not the real client: database <name> is defined by the classpath
// resource <name>.tables, and its tables live in memory for the life of the JVM.
package MitaRex.CtreeDb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CTDatabase {
    // the databases loaded so far, by name: each a map of its tables by name
    private static HashMap databases = new HashMap();

    private CTSession session;
    private HashMap tables;
    // the changes made since Begin, while a transaction is open: {table data, row, old values}
    private List undoLog;

    public CTDatabase(CTSession session) {
        this.session = session;
    }

    public void Connect(String name) throws CTException {
        if (!this.session.IsLoggedOn())
            throw new CTException(4004, "The session is not logged on");

        synchronized (databases) {
            if (!databases.containsKey(name))
                databases.put(name, Load(name));
            this.tables = (HashMap) databases.get(name);
        }
    }

    public void Disconnect() throws CTException {
        Unlock();
        this.tables = null;
    }

    public void Begin() throws CTException {
        this.undoLog = new ArrayList();
    }

    public void Commit() throws CTException {
        this.undoLog = null;
    }

    // undoes, newest first, the inserts, updates and deletes made since Begin
    public void Abort() throws CTException {
        for (int i = this.undoLog == null ? -1 : this.undoLog.size() - 1; i >= 0; i--) {
            Object[] change = (Object[]) this.undoLog.get(i);
            List rows = ((CTTable.Data) change[0]).rows;
            CTTable.Row row = (CTTable.Row) change[1];

            if (change[2] == null)
                rows.remove(row);
            else {
                row.values = (Object[]) change[2];
                if (!rows.contains(row))
                    rows.add(row);
            }
        }
        this.undoLog = null;
    }

    // frees every row lock of this connection
    public void Unlock() throws CTException {
        if (this.tables == null)
            return;
        for (Iterator it = this.tables.values().iterator(); it.hasNext();)
            ((CTTable.Data) it.next()).Unlock(this);
    }

    CTTable.Data GetTable(String name) throws CTException {
        if (this.tables == null)
            throw new CTException(4004, "The database is not connected");
        if (!this.tables.containsKey(name))
            throw new CTException(4002, "No table " + name);
        return (CTTable.Data) this.tables.get(name);
    }

    // old values are null for an insert
    void Logged(CTTable.Data data, CTTable.Row row, Object[] oldValues) {
        if (this.undoLog != null)
            this.undoLog.add(new Object[] { data, row, oldValues });
    }

    // one item a line, # starts a comment: "table <name>", then its "field <name> <type code>
    // [identity]" and "index <name> unique|dup <field>..." lines
    private static HashMap Load(String name) throws CTException {
        InputStream in = CTDatabase.class.getClassLoader().getResourceAsStream(name + ".tables");
        if (in == null)
            throw new CTException(4005, "No database " + name);

        HashMap tables = new HashMap();
        CTTable.Data table = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] words = line.replaceAll("#.*", "").trim().split("\\s+");

                if (words[0].isEmpty())
                    continue;
                if (words[0].equals("table")) {
                    table = new CTTable.Data(words[1]);
                    tables.put(words[1], table);
                }
                else if (words[0].equals("field"))
                    table.fields.add(new CTField(words[1], table.fields.size(), Integer.parseInt(words[2]), words.length > 3 && words[3].equals("identity")));
                else if (words[0].equals("index")) {
                    CTIndex index = new CTIndex(words[1], table.indexes.size(), words[2].equals("dup"));
                    for (int i = 3; i < words.length; i++)
                        index.AddSegment(table.GetField(words[i]));
                    table.indexes.add(index);
                }
                else
                    throw new CTException(4005, "Unknown line in " + name + ".tables: " + line);
            }
        }
        catch (IOException ex) {
            throw new CTException(4005, "Couldn't read " + name + ".tables: " + ex.getMessage());
        }
        return tables;
    }
}
