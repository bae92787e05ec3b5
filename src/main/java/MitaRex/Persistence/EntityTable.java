/*
 * Maps one annotated entity class onto a database table opened through CTTable, and converts
 * between entity objects and CTRecord rows. The constructor derives the table name, opens the
 * table and builds the maps of primary key, plain columns, indexes and named queries by
 * reflection. Relation fields are mapped in a later pass through checkFK and processPendingFK.
 * Each public read or write borrows a CTRecord from EntityRecordPool, positions it by primary key
 * (goTo, goToPK) or walks it with First/Next, and hands it back through releaseRecord in a finally
 * block. Unlocked reads can reuse objects from an access-ordered cache, and lazy fields get a
 * Fetch call injected into their getters with Javassist.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTDatabase;
import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTField;
import MitaRex.CtreeDb.CTIndex;
import MitaRex.CtreeDb.CTRecord;
import MitaRex.CtreeDb.CTResultSet;
import MitaRex.CtreeDb.CTTable;
import MitaRex.Persistence.Annotations.ID;
import MitaRex.Persistence.Annotations.Index;
import MitaRex.Persistence.Annotations.Indexes;
import MitaRex.Persistence.Annotations.ManyToMany;
import MitaRex.Persistence.Annotations.ManyToOne;
import MitaRex.Persistence.Annotations.NamedQueries;
import MitaRex.Persistence.Annotations.NamedQuery;
import MitaRex.Persistence.Annotations.OneToMany;
import MitaRex.Persistence.Annotations.OneToOne;
import MitaRex.Persistence.Annotations.Table;
import MitaRex.Persistence.Annotations.Transient;
import MitaRex.Persistence.Types.Constants;
import MitaRex.Persistence.Types.FetchMode;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.annotation.Annotation;

/**
 * EntityTable is responsible for mapping the Entity class to the CTree table, 
 * and to generate the value objects from and to CTree DB.
 */
public class EntityTable implements Serializable {
    /**
     * Opened once in the constructor. getIndexByColumns and unlockAll also use it directly,
     * besides the pooled records built on it.
     */
    private CTTable ctTable;
    /**
     * Supplies the CTRecord each operation works on; every method that borrows one releases it in
     * a finally block through releaseRecord.
     */
    private EntityRecordPool ctRecPool;
    /**
     * Starts as the class passed in, but setLazyGetter replaces it with the class Javassist builds
     * after instrumentation.
     */
    private Class entClass;
    /**
     * Filled on first use by getEntDefConstrutor and reused afterwards.
     */
    private Constructor entDefConstructor = null;
    private String tableName;
    /**
     * Simple class name; index and named query names must start with it plus a dot, see
     * checkEntityName.
     */
    private String entityName;
    private EntityTableManager entityTableMgr;
    /**
     * Set once by setPK. goTo, goToPK, releaseRecord, createEntityObj and storeEntityObj all
     * dereference it.
     */
    private EntityPK primaryKey = null;
    /**
     * Plain (non-key, non-relation) columns keyed by Java field name; Fetch looks fields up here
     * first.
     */
    private HashMap hashEntityField = new HashMap();
    /**
     * Keys are index names with the "Entity." prefix already removed by checkEntityName.
     */
    private HashMap hashEntityIndex = new HashMap();
    /**
     * Keys are named query names with the "Entity." prefix removed.
     */
    private HashMap hashNamedQuery = new HashMap();
    /**
     * Relation handlers keyed by Java field name; empty until checkFK or processPendingFK runs
     * setFK.
     */
    private HashMap hashRelationField = new HashMap();
    /**
     * Entity objects keyed by primary key value; stays null when maxCacheSize is 0, and every
     * access checks maxCacheSize before touching it.
     */
    private LinkedHashMap hashEntityObj;
    /**
     * Relation fields whose EntityFK could not be built yet because of an FKMIS error; retried by
     * processPendingFK.
     */
    private List pendingField = new ArrayList();
    /**
     * True once any lazy getter was set up or the class already carries the injected field;
     * initInstrumentObj does nothing while false.
     */
    private boolean lazilyFetch = false;
    private boolean alreadyInstrumented = false;
    /**
     * True only while persist runs; Fetch returns at once while it is set, so an instrumented
     * getter called during persist does not reload the field from the table.
     */
    private boolean persisting = false;
    private int maxCacheSize;
    /**
     * Set by persist before storeEntityObj: true when no row matched the key, which makes
     * storeEntityObj write the key fields and persist read identity values back.
     */
    private boolean newRec = false;
    

    /**
     * The order matters: name and cache size first, then the table is opened, then
     * checkInstrumented runs before mapFields so setLazyGetter knows whether bytecode work is
     * needed. Relation fields are not mapped here.
     */
    EntityTable(CTDatabase ctDb, Class entClass, EntityTableManager entTableManager) {
        this.maxCacheSize = entTableManager.getDefMaxCache();
        
        this.entClass = entClass;
        this.entityTableMgr = entTableManager;
        
        // For "a.b.Order" this gives "Order".
        this.entityName   = getEntityShortName(this.entClass.getName());
  
        if(!this.entClass.isAnnotationPresent(Table.class)) {
            this.tableName = this.entityName;
        }
        else {
            Table table = (Table)this.entClass.getAnnotation(Table.class);
            // With an empty schema the table name is just table.name(); otherwise schema and name
            // are joined with "_".
            if(table.schema().isEmpty())
                this.tableName = "";
            else
                this.tableName = table.schema() + "_";
            this.tableName += table.name();
            
            // A negative cacheSize keeps the manager default.
            if(table.cacheSize() >= 0)
                this.maxCacheSize = table.cacheSize();
        }

        // The third constructor argument true makes the map access-ordered, so get moves an entry
        // to the end and removeEldestEntry drops the least recently used one. With a maximum of 2:
        // put A, put B, get A, put C removes B.
        if(this.maxCacheSize > 0)
            this.hashEntityObj = new LinkedHashMap(this.maxCacheSize, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > EntityTable.this.maxCacheSize;
                }
            };

        try {
            this.ctTable = new CTTable(ctDb);
            // Open is called with mode 0 on the resolved table name.
            this.ctTable.Open(this.tableName, 0);
            this.ctRecPool = new EntityRecordPool(this.ctTable);
        } 
        catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            // A table that cannot be opened aborts construction, so no EntityTable exists for it.
            throw new RuntimeException("Couldn't open table " + this.tableName + " in JTDB");
        }

        // Must run before mapFields, because setLazyGetter skips the Javassist work when the class
        // already has the injected field.
        this.alreadyInstrumented = checkInstrumented();

        // The false flag maps only the ID field and plain columns; relation fields are skipped
        // until checkFK.
        mapFields(false);
        loadIndexes(entClass);
        loadNamedQueries(entClass);
    }

    /**
     * Positions a pooled record on the object's primary key. When no row matches, nothing happens
     * and no error is raised.
     */
    public void remove(Object obj) {
        CTRecord ctRec = null;

        try {
            ctRec = this.ctRecPool.getRecord();

            if (goTo(obj, ctRec)) {
                // Each relation handler gets the object before the row itself is deleted.
                for(Iterator it = this.hashRelationField.values().iterator(); it.hasNext();) {
                    ((EntityFK)it.next()).remove(obj);
                }

                ctRec.Delete();
            }
        } 
        catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't delete record in database");
        } 
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't delete record in database");
        }
        finally {
            // No lock mode, index or filter was set here, so releaseRecord only returns the record
            // to the pool.
            releaseRecord(ctRec, false, false, false);
        }
    }
    
    /**
     * Works as insert or update. goTo decides which: a matched key updates that row, no match
     * clears the record and writes a new one.
     */
    public void persist(Object obj, int lockMode) {
        CTRecord ctRec = null;

        this.persisting = true;

        try {
            ctRec = this.ctRecPool.getRecord();
            
            // Gives a new object that was not loaded through this table its link to this table, so
            // its lazy getters can call Fetch later.
            initInstrumentObj(obj);

            // Lock mode 3 is taken before the lookup. Mode 6 is set once the write is done, or when
            // the store fails, the same mode getByPK and getResultList set after reading.
            ctRec.Lock(3);

            this.newRec = false;

            // Clear drops the values goTo put in the record, and storeEntityObj then writes the
            // key fields because newRec is true.
            if (!goTo(obj, ctRec)) {
                ctRec.Clear();
                this.newRec = true;
            } 
            
            storeEntityObj(obj, ctRec, lockMode);

            ctRec.Write();
            
            // With lockMode 0 the record lock is released right after the write; any other mode
            // keeps it held.
            if(lockMode == 0) 
                ctRec.UnlockRecord();
            
            ctRec.Lock(6);

            // Only inserted rows have values the table filled in on write, so only they are read
            // back into the object.
            if (this.newRec) {
                getIdentValues(obj, ctRec);
            }
        } 
        catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't persist record in database");
        } 
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't persist record in database");
        }
        finally {
            this.persisting = false;
            // pageLocked is true because Lock(3) was taken unconditionally above.
            releaseRecord(ctRec, true, false, false);
        }
    }

    /**
     * An empty idxName keeps the record's default index and an empty strCond means no filter. A
     * non-null outCtRec is used instead of a pooled record, and it still goes through
     * releaseRecord at the end. The return value is a List, or one entity or null when
     * firstResultPosition is 1.
     */
    public Object getResultList(String idxName, int firstResultPosition, String strCond, CTRecord outCtRec, int lockMode) {
        List resultList = new ArrayList();
        CTRecord ctRec = null;
        boolean pageLocked = false;
        
        try {
            if(outCtRec != null)
                ctRec = outCtRec;
            else
                ctRec = this.ctRecPool.getRecord();
                
            if(lockMode != 0) {
                ctRec.Lock(lockMode);
                pageLocked = true;
            }
            
            if(!idxName.isEmpty()) {
                // idxName must carry the "Entity." prefix, e.g. "Order.byDate", or getIndexByName
                // throws.
                setIndex(getIndexByName(idxName), ctRec);
            }

            if(!strCond.isEmpty()) {
                setFilter(strCond, ctRec);
            }

            // First and Next return true while positioned on a row, so the loop stops after the
            // last row, or after the first when firstResultPosition is 1.
            boolean onRow = ctRec.First();
            while(onRow) {
                resultList.add(createEntityObj(ctRec, lockMode));
                onRow = firstResultPosition != 1 && ctRec.Next();
            }
        } 
        catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't retrieve result set from table in JTDB");
        } 
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't retrieve result set from table in JTDB");
        }
        finally {
            // The three flags tell releaseRecord which of the lock mode, index and filter to undo.
            releaseRecord(ctRec, pageLocked, !idxName.isEmpty(), !strCond.isEmpty());
        }

        // With firstResultPosition 1 the loop stopped after one row, so the caller gets that
        // entity or null when nothing matched; any other value returns the whole list.
        if(firstResultPosition == 1)
            return resultList.isEmpty() ? null : resultList.get(0);

        return resultList;
    }
    
    /**
     * All rows in the order of the named index, with no filter.
     */
    public Object getResultList(String idxName, int lockMode) {
        return getResultList(idxName, 0, "", null, lockMode);
    }

    /**
     * Uses the default index and no filter, on an optional caller-supplied record.
     */
    public Object getResultList(int firstResultPosition, CTRecord outCtRec, int lockMode) {
        return getResultList("", firstResultPosition, "", outCtRec, lockMode);
    }

    public Object getResultList(int lockMode) {
        return getResultList("", 0, "", null, lockMode);
    }

    /**
     * Empties the object cache, so later reads build fresh entity objects.
     */
    public void clearResultList() {
        if(this.hashEntityObj != null)
            this.hashEntityObj.clear();
    }    

    public CTTable getCTTable() {
        return this.ctTable;
    }

    /**
     * Strips the prefix before the lookup, e.g. "Order.byDate" is looked up as "byDate"; a wrong
     * prefix or an unknown name throws.
     */
    public EntityIndex getIndexByName(String idxName) {
        idxName = checkEntityName(idxName);

        if (!this.hashEntityIndex.containsKey(idxName)) {
            throw new RuntimeException("Couldn't find index named: " + idxName);
        }
        
        return (EntityIndex) this.hashEntityIndex.get(idxName);
    }

    /**
     * Same prefix rule as getIndexByName.
     */
    public EntityNamedQuery getNamedQuery(String query) {
        query = checkEntityName(query);

        if (!this.hashNamedQuery.containsKey(query)) {
            throw new RuntimeException("Couldn't find namedQuery named: " + query);
        }
        
        return (EntityNamedQuery) this.hashNamedQuery.get(query);
    }

    EntityQuery getQuery(String filter, String indexName) {
        return new EntityQuery(this, filter, indexName, this.entityTableMgr);
    }

    /**
     * Returns null when no row has the key. A non-zero lockMode is taken before the find and ended
     * in releaseRecord.
     */
    public Object getByPK(Object id, int lockMode) {
        CTRecord ctRec = null;
        boolean pageLocked = false;

        try {
            ctRec = this.ctRecPool.getRecord();
            Object entObj = null;

            if(lockMode != 0) {
                ctRec.Lock(lockMode);
                pageLocked = true;
            }

            // The key is passed on, so createEntityObj does not read it back from the record.
            if(goToPK(id, ctRec))
                entObj = createEntityObj(ctRec, lockMode, id);

            return entObj;
            
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't find record by Primary Key.", ex);
        }            
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't find record by Primary Key.");
        }            
        finally {
            releaseRecord(ctRec, pageLocked, false, false);
        }
    }

    /**
     * Leaves a pooled record as it was before the call, also when the call failed: lock mode ended,
     * the default index set back to the primary key index (so a later goTo or goToPK on this pooled
     * record searches by key again), no filter; then gives it back to the pool.
     */
    private void releaseRecord(CTRecord ctRec, boolean pageLocked, boolean idxSet, boolean filterSet) {
        if(ctRec == null)
            return;

        try {
            if(pageLocked)
                ctRec.Lock(6);

            if(idxSet)
                ctRec.SetDefaultIndex(this.primaryKey.getCtPKIdx().GetNumber());

            if(filterSet)
                setFilter("", ctRec);

            // The record goes back to the pool only if the resets above succeeded; otherwise the
            // failure is wrapped and thrown.
            this.ctRecPool.releaseRecord(ctRec);
        }
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't give the record back to the pool", ex);
        }
    }

    /**
     * Returns the first unique index whose segment fields are exactly the given columns, compared
     * by column name and ignoring order, or null when none fits. Indexes allowing duplicates and
     * indexes with a different segment count are skipped. For columns {a, b}, an index (b, a)
     * matches; an index (a, c) fails at segment c.
     */
    public CTIndex getIndexByColumns(Collection cols) {
        CTIndex ctIndex;

        try {
            for (int i = 0; i < this.ctTable.GetIndexCount(); i++) {
                ctIndex = this.ctTable.GetIndex(i);

                if (ctIndex.GetDuplicateFlag()) {
                    continue;
                }

                int nSegs = ctIndex.GetSegmentCount();

                if (cols.size() != nSegs) {
                    continue;
                }

                for (int j = 0; j < nSegs; j++) {
                    // Set when the current segment's field name equals some column's name.
                    boolean flgSeqSegFound = false;

                    for (int k = 0; k < cols.size(); k++) {
                        EntityColumn ecol = (EntityColumn)cols.toArray()[k];

                        if (ctIndex.GetSegment(j).GetFieldName().equals(ecol.getColName())) {
                            flgSeqSegFound = true;
                            break;
                        }
                    }

                    // One segment with no matching column rules this index out.
                    if (!flgSeqSegFound) {
                        break;
                    }

                    // Every segment up to the last one found a column, so the index matches.
                    if(j == (nSegs - 1)) {
                        return ctIndex;
                    }
                }
            }
        }
        catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't find primary key index in table " + this.tableName + " in JTDB", ex);
        }

        return null;
    }

    /**
     * Returns null for a new record or a null field, otherwise reads the field with the accessor
     * chosen by its type code. Codes not listed throw UnsupportedOperationException.
     */
    public Object getFieldValue(EntityColumn ecol, CTRecord ctRec) {
        CTField ctField = null;

        try {
            ctField = ecol.getCTField();
            Object retObj = null;

            if (ctRec.IsNew() || ctRec.IsNullField(ctField.GetNumber()))
                return null;

            switch (ctField.GetType()) {
                case 8:
                    retObj = ctRec.GetFieldAsBoolean(ctField.GetNumber());
                    break;
                case 16:
                case 24:
                case 144:
                case 146:
                case 152:
                case 154:
                case 160:
                case 162:
                case 168:
                case 177:
                case 185:
                case 193:
                case 201:
                    retObj = ctRec.GetFieldAsString(ctField.GetNumber());
                    break;
                case 33:
                case 41:
                case 51:
                case 59:
                case 239:
                    retObj = ctRec.GetFieldAsInt(ctField.GetNumber());
                    break;
                case 67:
                case 91:
                case 103:
                case 119:
                case 143:
                    // These codes are read as Double only when the column getter returns Double;
                    // any other return type reads a Float.
                    if(ecol.getGetter().getReturnType() == Double.class)
                        retObj = ctRec.GetFieldAsDouble(ctField.GetNumber());
                    else
                        retObj = ctRec.GetFieldAsFloat(ctField.GetNumber());
                    break;
                case 75:
                case 83:
                case 124:
                    retObj = ctRec.GetFieldAsCalendar(ctField.GetNumber());
                    break;
                case 105:
                    retObj = ctRec.GetFieldAsBigDecimal(ctField.GetNumber());
                    break;
                case 128:
                case 170:
                    retObj = ctRec.GetFieldAsBytes(ctField.GetNumber());
                    break;
                case 231:
                    retObj = ctRec.GetFieldAsLong(ctField.GetNumber());
                    break;
                default:
                    throw new UnsupportedOperationException("Ctree type not supported in the JTPL. Type: " + ctField.GetType() + " - field: " + ctField.GetName());
            }
            
            return retObj;
            
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't get field value. Field: " + ecol.getColName(), ex);
        }

    }

    /**
     * Reads the value from the entity through the column and writes it with setFieldValueObj.
     */
    public void setFieldValue(Object entObj, EntityColumn ecol, CTRecord ctRec) {
        setFieldValueObj(ecol.getValue(entObj), ecol, ctRec);
    }

    /**
     * A null value clears the field. Otherwise the value's Java class must fit the cast for the
     * field's type code (Boolean, Integer, Calendar, BigDecimal, byte[], Long). A failed cast
     * throws ClassCastException, which the catch clauses below do not wrap.
     */
    public void setFieldValueObj(Object objValue, EntityColumn ecol, CTRecord ctRec) {
        CTField ctField = null;
        
        try {
            ctField = ecol.getCTField();
            
            if(objValue == null) {
                ctRec.ClearField(ctField.GetNumber());
                return;
            }
            
            switch (ctField.GetType()) {
                case 8:
                    ctRec.SetFieldAsBoolean(ctField.GetNumber(), (Boolean) objValue);
                    break;
                case 16:
                case 24:
                case 144:
                case 146:
                case 152:
                case 154:
                case 160:
                case 162:
                case 168:
                case 177:
                case 185:
                case 193:
                case 201:
                    // Any object is accepted for these codes because toString is written.
                    ctRec.SetFieldAsString(ctField.GetNumber(), objValue.toString());
                    break;
                case 33:
                case 41:
                case 51:
                case 59:
                case 239:
                    ctRec.SetFieldAsInt(ctField.GetNumber(), (Integer) objValue);
                    break;
                case 67:
                case 91:
                case 103:
                case 119:
                case 143:
                    // Double values use the double setter; every other value is cast to Float.
                    if(objValue.getClass() == Double.class)
                        ctRec.SetFieldAsDouble(ctField.GetNumber(), (Double) objValue);
                    else
                        ctRec.SetFieldAsFloat(ctField.GetNumber(), (Float) objValue);
                    break;
                case 75:
                case 83:
                case 124:
                    ctRec.SetFieldAsCalendar(ctField.GetNumber(), (Calendar) objValue);
                    break;
                case 105:
                    ctRec.SetFieldAsBigDecimal(ctField.GetNumber(), (BigDecimal) objValue);
                    break;
                case 128:
                case 170:
                    ctRec.SetFieldAsBytes(ctField.GetNumber(), (byte[]) objValue);
                    break;
                case 231:
                    ctRec.SetFieldAsLong(ctField.GetNumber(), (Long) objValue);
                    break;
                default:
                    throw new UnsupportedOperationException("Ctree type not supported in the JTPL. Type: " + ctField.GetType() + " - field: " + ctField.GetName());
            }

        } catch (IllegalArgumentException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't set field value. Field: " + ecol.getColName(), ex);
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't set field value. Field: " + ecol.getColName(), ex);
        }

    }

    public EntityTableManager getTableManager() {
        return this.entityTableMgr;
    }

    /**
     * Second mapping pass: relation fields get their EntityFK and the ID field has its foreign key
     * parts checked by the primary key.
     */
    public void checkFK() {
        mapFields(true);
    }

    public String getTableName() {
        return this.tableName;
    }

    public Field[] getPKFieldList() {
        return this.primaryKey.getPKFieldList();
    }

    public Class getPKClass() {
        return this.primaryKey.getPKClass();
    }

    public HashMap getFKEntColList(String fkFieldName) throws EntityException {
        return getFKByName(fkFieldName).getHashEntityField();
    }

    public Class getFKFieldType(String fkFieldName) throws EntityException {
        return getFKByName(fkFieldName).getFieldType();
    }

    public Class getEntClass() {
        return this.entClass;
    }
    
    /**
     * Iterates over a copy because pendingField changes during the loop. A field that fails again
     * is appended by setFK and then one copy is removed, so it stays pending: [f] becomes [f, f]
     * then [f].
     */
    public void processPendingFK() {
        for(Iterator itr = new ArrayList(this.pendingField).iterator(); itr.hasNext();) { 
             Field fld = (Field)itr.next();
             setFK(fld);
             this.pendingField.remove(fld);
         } 
    }

    /**
     * Borrows a record from the pool; nothing here gives it back.
     */
    public CTRecord getCTRecord() throws Exception {
        return this.ctRecPool.getRecord();
    }

    private void setIndex(EntityIndex entIndex, CTRecord ctRec) {
        try {
            ctRec.SetDefaultIndex(entIndex.getIndex().GetName());
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't set index. Index name: " + entIndex.getIndex().GetName(), ex);
        }
    }

    private void setFilter(String strCond, CTRecord ctRec) {
        try {
            ctRec.SetFilter(strCond);
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't set record filter. Expression: " + strCond, ex);
        }
    }

    /**
     * An FKMIS error means the related table is not available yet: the field is queued and the
     * manager is told there is pending work. Any other error aborts.
     */
    private void setFK(Field fld) {
        EntityFK fkCol=null;

        try {
            fkCol = new EntityFK(this.entClass, fld, this);
            
            if(fkCol.getFetchMode() == FetchMode.LAZY)
                setLazyGetter(this.entClass, fld, fkCol.getGetter());
        } catch (EntityException ex) {
            if(ex.GetErrorCode().equals(EntityError.FKMIS)) {
                addPendingField(fld);
                this.entityTableMgr.setPeding();
            }
            else
                throw new RuntimeException("Couldn't set Foreign Key field for " + fld.getName(), ex);
            
            return;
        }
        
        // A field already mapped keeps its first EntityFK.
        if(this.hashRelationField.get(fld.getName()) == null)
            this.hashRelationField.put(fld.getName(), fkCol);
    }

    public boolean isPKComposite() {
        return this.primaryKey.isComposite();
    }

    public boolean isFieldPK(Field fld) {
        return this.primaryKey.hasField(fld);
    }

    public void addPendingField(Field fld) {
        this.pendingField.add(fld);
    }

    /**
     * Called by the code setLazyGetter injects into getters, with the field name and the entity.
     * It repositions on the entity's key and loads one plain column or one relation. When no row
     * matches, the field is left unchanged.
     */
    public void Fetch(String fld, Object entObj) {
        if(this.persisting)
            return;

        CTRecord ctRec = null;

        try {
            ctRec = this.ctRecPool.getRecord();
            
            if (goTo(entObj, ctRec)) {
                EntityColumn col = (EntityColumn) this.hashEntityField.get(fld);
                
                if(col != null)
                    col.setValue(entObj, getFieldValue(col, ctRec));
                else {
                    EntityFK colFK = (EntityFK) this.hashRelationField.get(fld);

                    // The true argument and lock mode 0 are passed to the relation handler for
                    // this single-field load.
                    if(colFK != null)
                        colFK.getValue(entObj, ctRec, true, 0);
                    else
                        throw new RuntimeException("Couldn't find field: " + fld + " in entity class " + this.entClass.getName() + " to be fetched");
                }
            }
        } 
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't reposition record for fetching");
        }
        finally {
            releaseRecord(ctRec, false, false, false);
        }
    }

    /**
     * Goes through getByPK for its locking and drops the object it loads.
     */
    public void lockByPk(Object pkObj, int lockMode) {
        getByPK(pkObj, lockMode);
    }
    
    /**
     * Positions a pooled record on the entity's key with the given lock mode active. releaseRecord
     * is always told the mode was set, also when lockMode is 0.
     */
    public void lock(Object entObj, int lockMode) {
        CTRecord ctRec = null;

        try {
            ctRec = this.ctRecPool.getRecord();

            if(lockMode != 0) {
                ctRec.Lock(lockMode);
            }

            goTo(entObj, ctRec);
        } 
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't lock record by entity");
        }
        finally {
            releaseRecord(ctRec, true, false, false);
        }
    }

    /**
     * Unlocks only when a row with the key exists.
     */
    public void unlockByPk(Object pkObj) {
        CTRecord ctRec = null;

        try {
            ctRec = this.ctRecPool.getRecord();

            if(goToPK(pkObj, ctRec)) {
                ctRec.UnlockRecord();
            }
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't find record by Primary Key.", ex);
        }            
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't delete record in database");
        }
        finally {
            releaseRecord(ctRec, false, false, false);
        }
    }

    public void unlock(Object entObj) {
        CTRecord ctRec = null;

        try {
            ctRec = this.ctRecPool.getRecord();

            if(goTo(entObj, ctRec)) {
                ctRec.UnlockRecord();
            }
        } 
        catch (Exception ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't unlock record by entity");
        }
        finally {
            releaseRecord(ctRec, false, false, false);
        }
    }
    
    /**
     * Releases the record locks on the whole table at once.
     */
    void unlockAll() {
        try {
            this.ctTable.UnlockTable();
        } catch (CTException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't unlock all records from the table: "  + this.tableName);
        }
    }

    private void mapFields(boolean flgCheckFK) {
        Field[] flds = this.entClass.getDeclaredFields();
        
        for(int i = 0; i < flds.length; i++) {
            if(flds[i].isAnnotationPresent(Transient.class)) {
                continue;
            }
            
            mapField(flds[i], flgCheckFK);
        }
    }

    /**
     * The ID field is handled in both passes, relation fields only when flgCheckFK is true, and
     * plain columns only in the first pass.
     */
    private void mapField(Field fld, boolean flgCheckFK) {
        if (fld.isAnnotationPresent(ID.class)) {
            if(!flgCheckFK)
                setPK(fld);
            else
                this.primaryKey.checkFK(fld);
        }
        else if (fld.isAnnotationPresent(OneToOne.class) 
                || fld.isAnnotationPresent(OneToMany.class)
                || fld.isAnnotationPresent(ManyToOne.class)
                || fld.isAnnotationPresent(ManyToMany.class)) {
            if(flgCheckFK)
                setFK(fld);
        }
        else if(!flgCheckFK) {
            EntityColumn ecol = new EntityColumn(this.entClass, fld, this);
            this.hashEntityField.put(fld.getName(), ecol);

            // Lazy plain columns get a getter that calls Fetch, and createEntityObj leaves them
            // unset.
            if(ecol.getFetchMode() == FetchMode.LAZY)
                setLazyGetter(this.entClass, fld, ecol.getGetter());
        }
    }

    private void setPK(Field fld) {
        if(this.primaryKey != null)
            throw new RuntimeException("Entity table can have only one ID field.");
        
        this.primaryKey = new EntityPK(this.entClass, fld, this);
    }

    /**
     * Clears the record, copies the entity's key values into it and finds the row with mode 0.
     * Returns false when no row matches.
     */
    private boolean goTo(Object entObj, CTRecord ctRec) throws CTException {
        boolean booErroReposit = false;
        boolean booRetorno = false;

        ctRec.Clear();

        this.primaryKey.setValue(entObj, ctRec, 0);

        // retry the lookup while the find fails with error 42
        do {
            try {
                booRetorno = ctRec.Find(0);
                booErroReposit = false;
            }
            catch (CTException ctExc) {
                // Error 42 repeats the find with no retry limit; any other error is rethrown.
                if (ctExc.GetErrorCode() == 42) {
                    booErroReposit = true;
                }
                else {
                    throw ctExc;
                }
            }
        } 
        while(booErroReposit);

        return booRetorno;
    }

    /**
     * The key comes from the record unless the caller passes it. Unlocked reads with the cache on
     * return a cached object if one exists. Otherwise a new object gets its key, every eager
     * column, and then its eager relations. Locked reads always build a new object and never store
     * it in the cache.
     */
    private Object createEntityObj(CTRecord ctRec, int lockMode, Object id) {
        Object entObj = null;

        try {
            if(id == null)
                 id = this.primaryKey.getValue(ctRec, lockMode);
            
            if(lockMode == 0 && this.maxCacheSize > 0) {
                entObj = this.hashEntityObj.get(id);
                if(entObj != null)
                    return entObj;
            }

            entObj = getEntDefConstrutor().newInstance();

            // Links the new object to this table before any field is set, so its lazy getters can
            // fetch later.
            initInstrumentObj(entObj);

            this.primaryKey.storeValue(entObj, id);
            
            for (Iterator it = this.hashEntityField.values().iterator(); it.hasNext();) {
                EntityColumn ecol = (EntityColumn)it.next();

                if(ecol.getFetchMode() != FetchMode.LAZY)
                    ecol.setValue(entObj, getFieldValue(ecol, ctRec));
            }

            // The object enters the cache before its relations are read.
            if(lockMode == 0 && this.maxCacheSize > 0) {
                this.hashEntityObj.put(id, entObj);
            }
            
            for (Iterator it = this.hashRelationField.values().iterator(); it.hasNext();) {
                EntityFK eFkCol = (EntityFK) it.next();

                if(eFkCol.getFetchMode() != FetchMode.LAZY)
                    eFkCol.getValue(entObj, ctRec, lockMode);
            }
        } catch (InstantiationException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't create instance for entity class: " + this.entClass.getName(), ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't create instance for entity class: " + this.entClass.getName(), ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't create instance for entity class: " + this.entClass.getName(), ex);
        } catch (InvocationTargetException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't create instance for entity class: " + this.entClass.getName(), ex);
        }

        return entObj;
    }

    private Object createEntityObj(CTRecord ctRec, int lockMode) {
        return createEntityObj(ctRec, lockMode, null);
    }

    /**
     * Key fields are written only for new rows; for an existing row goTo already put the key in
     * the record. Every plain column is written, so a null property clears its field. Lazy
     * relations are not written.
     */
    private void storeEntityObj(Object obj, CTRecord ctRec, int lockMode) {
        if (this.newRec) {
            this.primaryKey.setValue(obj, ctRec, lockMode);
        }

        for (Iterator it = this.hashEntityField.values().iterator(); it.hasNext();) {
            setFieldValue(obj, (EntityColumn) it.next(), ctRec);
        }

        for (Iterator it = this.hashRelationField.values().iterator(); it.hasNext();) {
            EntityFK eFkCol = (EntityFK) it.next();

            if (eFkCol.getFetchMode() != FetchMode.LAZY)
                eFkCol.setValue(obj, ctRec, lockMode);
        }
    }
    
    /**
     * The entity needs a public no-argument constructor, which is looked up once and reused.
     */
    private Constructor getEntDefConstrutor() {
        if(this.entDefConstructor != null)
            return this.entDefConstructor;

        try {
            this.entDefConstructor = this.entClass.getConstructor();
        } catch (NoSuchMethodException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't retrieve default constructor for class: " + this.entClass.getName(), ex);
        } catch (SecurityException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't retrieve default constructor for class: " + this.entClass.getName(), ex);
        }

        return this.entDefConstructor;
    }

    private void loadIndexes(Class entClass) {
        Index indexes[];
        
        if(!entClass.isAnnotationPresent(Indexes.class)) 
            return;

        Indexes annIdxObj = (Indexes)entClass.getAnnotation(Indexes.class);

        indexes = annIdxObj.value();
        
        for(int i = 0; i < indexes.length; i++) {
            mapIndex(indexes[i]);
        }
    }

    /**
     * The map key is the annotation's name without the entity prefix, and the EntityIndex is built
     * from indexName.
     */
    private void mapIndex(Index idx) {
        EntityIndex eindx = new EntityIndex(this, idx.indexName());
        
        this.hashEntityIndex.put(checkEntityName(idx.name()), eindx);
    }

    private void loadNamedQueries(Class entClass) {
        NamedQuery namedQueries[];
        
        if(!entClass.isAnnotationPresent(NamedQueries.class)) 
            return;

        NamedQueries annQueryObj = (NamedQueries)entClass.getAnnotation(NamedQueries.class);

        namedQueries = annQueryObj.value();
        
        for(int i = 0; i < namedQueries.length; i++) {
            mapNameQuery(namedQueries[i]);
        }
    }

    private void mapNameQuery(final NamedQuery query) {
        EntityNamedQuery eQuery = new EntityNamedQuery(this, query, this.entityTableMgr);
        
        this.hashNamedQuery.put(checkEntityName(query.name()), eQuery);
    }
    
    /**
     * Throws unless the name starts with the entity name and a dot; "Order.byDate" returns
     * "byDate".
     */
    private String checkEntityName(String strName) {
        if(!strName.startsWith(this.entityName + "."))
            throw new RuntimeException("Invalid object name: " + strName + ". It should start with the Entity class name: " + this.entityName);
        
        return strName.substring(this.entityName.length() + 1);
    }

    /**
     * lastIndexOf gives -1 for a name without a dot, so the whole string is returned.
     */
    private String getEntityShortName(String strName) {
        return strName.substring(strName.lastIndexOf(".") + 1);
    }
    
    /**
     * Like goTo, but the key values come from a key object instead of an entity.
     */
    private boolean goToPK(Object pkObj, CTRecord ctRec) throws CTException {
        boolean retorno = false;

        ctRec.Clear();
        this.primaryKey.setPKValue(pkObj, ctRec, 0);

        try {
            retorno = ctRec.Find(0);
        } catch (CTException ctExc) {
            // on error 739 retry the find with the active result set switched off
            if (ctExc.GetErrorCode() == 739) {
                CTResultSet rs = ctRec.GetActiveResultSet();

                if (rs != null) {
                    rs.SetOnOff(ctRec, false, true, 0);
                    retorno = ctRec.Find(0);
                    rs.SetOnOff(ctRec, true, true, 0);
                }
                else
                    throw ctExc;
            }
            else
                throw ctExc;
        }

        return retorno;
    }

    /**
     * Looks first at relation fields, then at the foreign keys that are part of the primary key.
     * Throws FKMIS when neither has the field, the same code setFK treats as "not loaded yet".
     */
    private EntityFK getFKByName(String fkFieldName) throws EntityException {
        for (Iterator it = this.hashRelationField.values().iterator(); it.hasNext();) {
            EntityFK eFKCol = (EntityFK) it.next();

            if(eFKCol.getFieldName().equals(fkFieldName))
                return eFKCol;
        }

        for (Iterator it = this.primaryKey.getFKList().iterator(); it.hasNext();) {
            EntityFK eFKCol = (EntityFK) it.next();

            if(eFKCol.getFieldName().equals(fkFieldName))
                return eFKCol;
        }

        throw new EntityException(EntityError.FKMIS, "Field name " + fkFieldName + "still not loaded for entity " + this.entityName);
    }

    private void setLazyGetter(Class entClass, Field fld, Method getter) {
        ClassPool pool = ClassPool.getDefault();
        CtClass cc = null;

        this.lazilyFetch = true;
        
        if(this.alreadyInstrumented)
            return;

        try {
            // The default pool may not see classes from other class loaders, hence the fallback
            // below.
            cc = pool.get(entClass.getName());
        } 
        catch (NotFoundException ex) {
            try {
                ClassLoader classLoader = this.entityTableMgr.getSecClassLoader();
                if(classLoader != null) {
                    Class clazz = null;

                    try
                    {
                        clazz = classLoader.loadClass(entClass.getName());
                    }
                    catch (ClassNotFoundException cNfEx) {
                        Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, cNfEx);
                        throw new RuntimeException("Couldn't load entity class: " + entClass.getName() + " from the class pool for lazy fetch instrumentation.");
                    }

                    // Makes the pool search where the fallback loader found the class, then
                    // retries the lookup.
                    ClassClassPath classPath = new ClassClassPath(clazz);
                    pool.insertClassPath(classPath);

                    cc = pool.get(entClass.getName());
                }
            } catch (NotFoundException ex2) {
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex2);
                throw new RuntimeException("Couldn't append classpath for entity class: " + entClass.getName() + " from the class pool for lazy fetch instrumentation.");
            }
        }

        try {
            // The field already exists when an earlier lazy field of the same class added it.
            cc.getDeclaredField(Constants.entTableObjName);
        } 
        catch (NotFoundException ex) {
            try {
                CtField f = new CtField(pool.get(this.getClass().getName()), Constants.entTableObjName, cc);
                f.setModifiers(Modifier.PUBLIC);
                FieldInfo info = f.getFieldInfo();
                AnnotationsAttribute attr = (AnnotationsAttribute) info.getAttribute(AnnotationsAttribute.visibleTag);
                if(attr == null)
                    attr = new AnnotationsAttribute(info.getConstPool(), AnnotationsAttribute.visibleTag);
                ClassFile cfile = cc.getClassFile();
                // The @Transient annotation keeps mapFields from treating the injected field as a
                // column.
                Annotation annot = new Annotation(Transient.class.getName(), cfile.getConstPool());
                attr.addAnnotation(annot);
                info.addAttribute(attr);
                cc.addField(f);
            } catch (NotFoundException ex2) {
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex2);
                throw new RuntimeException("Couldn't load EntityTable class: " + entClass.getName() + " from the class pool.");
            } catch (CannotCompileException ex2) {
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex2);
                throw new RuntimeException("Couldn't add field _entTableObj in the class " + entClass.getName() + " for lazy fetch instrumentation.");
            }
        }
        
        CtMethod m;
        
        try {
            m = cc.getDeclaredMethod(getter.getName());
        } catch (NotFoundException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't find getter method: " + getter.getName() + " in EntityTable class: " + entClass.getName() + " for lazy fetch instrumentation.");
        }

        try {
            // The injected statement runs before the getter body, so the field is loaded before
            // the getter reads it.
            m.insertBefore(Constants.entTableObjName + ".Fetch(\"" + fld.getName() + "\", this);");
        } catch (CannotCompileException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't add fetch call in the getter method: " + getter.getName() + " in EntityTable class: " + entClass.getName() + " for lazy fetch instrumentation.");
        }

        try {
            // writeFile saves the class file and toClass loads the changed class, which from now
            // on is the one EntityTable instantiates.
            cc.writeFile();
            this.entClass = cc.toClass();
        } catch (NotFoundException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't save instrumentation in class: " + entClass.getName() + " for lazy fetch. In order to use the "
                    + "lazy fetch feature, you must start your application with the "
                    + "following agent: -javaagent:MitaRexCtreeDB_PL.jar. Otherwise "
                    + "you must provide a customized class loader that allows class " 
                    + "realoding.");
        } catch (IOException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't save instrumentation in class: " + entClass.getName() + " for lazy fetch. In order to use the "
                    + "lazy fetch feature, you must start your application with the "
                    + "following agent: -javaagent:MitaRexCtreeDB_PL.jar. Otherwise "
                    + "you must provide a customized class loader that allows class " 
                    + "realoding." );
        } catch (CannotCompileException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't save instrumentation in class: " + entClass.getName() + " for lazy fetch. In order to use the "
                    + "lazy fetch feature, you must start your application with the "
                    + "following agent: -javaagent:MitaRexCtreeDB_PL.jar. Otherwise "
                    + "you must provide a customized class loader that allows class " 
                    + "realoding.");
        }

    }
    
    /**
     * getDeclaredField throws NoSuchFieldException instead of returning null, so a missing field
     * ends in the false branch below.
     */
    private boolean checkInstrumented() {
        Field fld;

        try {
            fld = this.entClass.getDeclaredField(Constants.entTableObjName);

            if(fld == null)
                return false;
            
            this.lazilyFetch = true;

            return true;
        }
        catch (NoSuchFieldException ex) {
            return false;
        } 
        catch (SecurityException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't check if the class: " + this.entClass.getName() + " has already been instrumented.");
        }
    }

    /**
     * Does nothing when the class has no lazy field. Otherwise it points the object's injected
     * _entTableObj at this table and keeps any value already stored there.
     */
    private void initInstrumentObj(Object entObj) {
        if(!this.lazilyFetch)
            return;
        
        try {
            Field fld = this.entClass.getDeclaredField(Constants.entTableObjName);
            Object entTable = fld.get(entObj);
            
            // A value already present is kept, so an object linked to a table before stays linked
            // to it.
            if(entTable == null)
                fld.set(entObj, this);
        } 
        catch (NoSuchFieldException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't find internal field: _entTableObj in class " + this.entClass.getName(), ex);
        } catch (SecurityException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Not enough permission for modifying internal field: _entTableObj in class " + this.entClass.getName(), ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't initialize the entity object for the instrumented entity object. Property: _entTableObj in class " + this.entClass.getName(), ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException("Couldn't initialize the entity object for the instrumented entity object. Property: _entTableObj in class " + this.entClass.getName(), ex);
        }
    }

    ClassLoader getSecClassLoader() {
        return this.entityTableMgr.getSecClassLoader();
    }

    Object getPKValue(Object obj) {
        return this.primaryKey.getValue(obj);
    }

    /**
     * Reads the row just written so values the table filled in come back. The key fields go
     * through the primary key, and plain columns only when marked as identity.
     */
    private void getIdentValues(Object obj, CTRecord ctRec) throws CTException {
        ctRec.Read();

        this.primaryKey.getIdentValues(obj, ctRec);

        for (Iterator it = this.hashEntityField.values().iterator(); it.hasNext();) {
            EntityColumn ecol = (EntityColumn)it.next();

            if(ecol.isIdentity())
                ecol.setValue(obj, getFieldValue(ecol, ctRec));
        }
    }
}
