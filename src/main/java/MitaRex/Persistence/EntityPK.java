/*
 * Describes an entity's primary key, built from the key field of an entity class, and moves key
 * values between entity instances, key objects and CTree records. A simple key maps one field to
 * one EntityColumn. A composite key is a class annotated with PK: its non-transient plain fields
 * become columns and its relation fields become EntityFK entries. The constructor defers relation
 * fields, and with them the CTree index lookup, so checkFK has to run later to add the foreign
 * keys and look the index up again. Reads and writes go through the owning EntityTable, and the
 * key field's getter and setter reach a composite key object.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTIndex;
import MitaRex.CtreeDb.CTRecord;
import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.ManyToMany;
import MitaRex.Persistence.Annotations.ManyToOne;
import MitaRex.Persistence.Annotations.OneToMany;
import MitaRex.Persistence.Annotations.OneToOne;
import MitaRex.Persistence.Annotations.PK;
import MitaRex.Persistence.Annotations.Transient;
import MitaRex.Persistence.Types.FetchMode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class EntityPK{
    
    /**
     * Accessors on the entity class for the key field, found by findGetterSetter for both kinds of
     * key.
     */
    private Method getter;
    private Method setter;    
    private CTIndex ctPKIdx;
    /**
     * Plain key columns by field name. For a simple key it holds exactly one entry, which the
     * toArray()[0] lookups rely on.
     */
    private HashMap hashEntityField;
    /**
     * Foreign keys inside a composite key, by field name; filled only through setFK.
     */
    private HashMap hashRelationField;
    private EntityTable entityTable;
    private Class entPKClass;
    /**
     * Cached by getEntDefConstrutor on first use.
     */
    private Constructor entPKDefConstructor = null;
    private boolean isComposite = false;
    private Field[] fieldList;
    /**
     * Cleared by mapField when a composite key has a relation field, which skips the index lookup
     * in the constructor.
     */
    private boolean checkPKIndex;
    
    
    /**
     * The index lookup needs every key column, so it runs here only when no relation field was
     * found; otherwise ctPKIdx stays null until checkFK.
     */
    EntityPK(Class entClass, Field fld, EntityTable entTable){
        
        EntityColumn entCol;
        Column fieldAnnotationCol;
		FetchMode fetchMode = null;
        
        hashEntityField = new HashMap();
        hashRelationField = new HashMap();
        checkPKIndex = true;
        entityTable = entTable;
        
        // A key field whose type carries the PK annotation is composite; any other type is a
        // simple key mapped to one column.
        if (fld.getType().isAnnotationPresent(PK.class)){
            
            isComposite = true;
            
            try{
                
                // Loads the key class by name through the default loader first and falls back to
                // the table's secondary loader. With no secondary loader, the original
                // ClassNotFoundException is rethrown and reported.
                try{
                    
                    entPKClass = Class.forName(fld.getType().getName());
                }catch(ClassNotFoundException pkClassE2){
                    
                    ClassLoader secClassLoader = entTable.getSecClassLoader();
                    
                    if (secClassLoader != null)
                        entPKClass = secClassLoader.loadClass(fld.getType().getName());
                    else
                        throw pkClassE2;
                }
                
                // Only fields declared in the key class itself are mapped, not inherited ones.
                fieldList = entPKClass.getDeclaredFields();
                
                for (int fldIdx=0; fldIdx < fieldList.length; fldIdx++){
                    
                    // Transient fields of the key class are not part of the key.
                    if(!fieldList[fldIdx].isAnnotationPresent(Transient.class))
                        mapField(entPKClass, fieldList[fldIdx], false);
                }
            }catch(ClassNotFoundException e){
                
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
                throw new RuntimeException("Couldn't find the primary key class " + fld.getType().getName(), e); 
            }
            
            // A composite key takes its fetch mode from the Column annotation on the key field.
            // Without one, fetchMode stays null and passes the LAZY check.
            if (fld.isAnnotationPresent(Column.class)){
                
                fieldAnnotationCol = fld.getAnnotation(Column.class);
                fetchMode = fieldAnnotationCol.fetchMode();
            }
            
        }else{
            
            // For a simple key, the field list is the key field itself and its type serves as the
            // key class.
            fieldList = new Field[1];
            fieldList[0] = fld;
            entPKClass = fld.getType();
            
            entCol = new EntityColumn(entClass, fld, entTable);
            
            hashEntityField.put(fld.getName(), entCol);
            fetchMode = entCol.getFetchMode();
        }
        
        //a simple key is read through its getter too, by getValue(Object)
        findGetterSetter(entClass, fld);
        
        //check fetchMode
        if (fetchMode == FetchMode.LAZY)
            throw new RuntimeException("Lazy fetching is not supported on a Primary Key - " + fld.getName());
        
        if(checkPKIndex){
            //findout if EntityPK corresponds to a ctree index. If not, throw Exception
            ctPKIdx =  entTable.getIndexByColumns(hashEntityField.values());
            // A null result fails construction, so an EntityPK without relation fields always
            // holds an index.
            if (ctPKIdx == null)
                throw new RuntimeException("Couldn't find primary key index in table " + entityTable.getTableName() + " in JTDB");
        }

    }
    
    /*
     setValue passes the primary key of the entity instance to the table's
     setFieldValue for the given CTree record.
     */
    
    public void setValue(Object entInstance, CTRecord rec, int lockMode){
        
        Object entPK = null;
        
        
        // A composite key is first read from the entity through the key field's getter, then
        // handed to setPKValue. A simple key gives the entity itself, with its single column, to
        // the table.
        if (isComposite){
            //the PK is a composite PK, so fetch the PK object through the getter.
            
            try{
		    entPK = getter.invoke(entInstance);
		}catch(IllegalAccessException iAccesse){
		    
		    Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iAccesse);
		    throw new RuntimeException("Couldn't retrieve the primary key object from the entity instance", iAccesse);
		}catch(IllegalArgumentException iArge){
		    
		    Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iArge);
		    throw new RuntimeException("Couldn't retrieve the primary key object from the entity instance", iArge);
		}catch(InvocationTargetException iTargete){
		    
		    Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iTargete);
		    throw new RuntimeException("Couldn't retrieve the primary key object from the entity instance", iTargete);
		}
            
            setPKValue(entPK, rec, lockMode);
            
            
        }else{
            
            //The PK is a simple type, so its single column is used directly.
            
            entityTable.setFieldValue(entInstance, (EntityColumn)hashEntityField.values().toArray()[0], rec);
            
        }
        
    }
    
    
    /*
     setPKValue passes each column and foreign key of a PK object to the
     table for the given CTree record.
     */
    public void setPKValue(Object entPK, CTRecord rec, int lockMode){
        
        EntityColumn entCol;
        EntityFK entFK;
        
        // A composite key hands the key object to the table column by column, then gives each
        // foreign key the lock mode. For a simple key the passed object is the value itself, so
        // setFieldValueObj is used instead of setFieldValue.
        if (isComposite){
            //composite PK: process each column and each foreign key.
            
            Iterator iter = hashEntityField.values().iterator();
            
            while(iter.hasNext()){
                
                entCol = (EntityColumn)iter.next();
                entityTable.setFieldValue(entPK, entCol, rec);
            }
            
            Iterator iter2 = hashRelationField.values().iterator();
            
            while(iter2.hasNext()){
                
                entFK = (EntityFK)iter2.next();
                entFK.setValue(entPK, rec, lockMode);
                
            }
        }else{
            
            //The PK is a simple type, so its single column is used directly.
            
            entityTable.setFieldValueObj(entPK, (EntityColumn)hashEntityField.values().toArray()[0], rec);
            
        }
        
    }
    
    
    /*
     getValue builds the primary key value from a CTree record.
     */
    
    
    public Object getValue(CTRecord rec,  int lockMode){
        
        Object ref = null;
        EntityColumn entCol;
        
        // A composite key is rebuilt as a fresh instance of the key class through its public
        // no-argument constructor, columns first and then foreign keys, each reading from rec.
        // lockMode reaches only the foreign keys.
        if (isComposite){
            
            //the PK is composite PK. We must store the value in the PK object.
            
            try{
                //store in a reference an instance of the correspondent PK class
                ref = getEntDefConstrutor().newInstance();
                
                Iterator iter = hashEntityField.values().iterator();
                
                while(iter.hasNext()){
                    
                    entCol = (EntityColumn)iter.next();
                    entCol.setValue(ref, entityTable.getFieldValue(entCol, rec));
                }
                
                Iterator iter2 = hashRelationField.values().iterator();
                
                while(iter2.hasNext()){
                    
                    EntityFK entFK = (EntityFK)iter2.next();
                    entFK.getValue(ref, rec, lockMode);
                }
                
            }catch(InstantiationException iEe){
                
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, iEe);
                throw new RuntimeException("Couldn't create instance for entity class: " + entPKClass.getName(), iEe);
                
            }catch(IllegalAccessException iAe){
                
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, iAe);
                throw new RuntimeException("Couldn't create instance for entity class: " + entPKClass.getName(), iAe);
                
            }catch(IllegalArgumentException iArge){
                
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, iArge);
                throw new RuntimeException("Couldn't create instance for entity class: " + entPKClass.getName(), iArge);
                
            }catch(InvocationTargetException iTargete){
                
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, iTargete);
                throw new RuntimeException("Couldn't create instance for entity class: " + entPKClass.getName(), iTargete);
                
            }
            
        }else{
            //The PK is a simple type, so its single column value is returned
            
            entCol = (EntityColumn)hashEntityField.values().toArray()[0];
            // A simple key returns the single column's value straight from rec, with no key object
            // and no use of lockMode.
            ref = entityTable.getFieldValue(entCol, rec);

        }
        
        return ref;
    }
    
    /**
     * Returns whatever the key field's getter returns: the key object for a composite key, the
     * plain value for a simple one.
     */
    public Object getValue(Object entInstance){
        
        Object ref = null;
        
        //get the Primary key value here
        try{
            ref =  getter.invoke(entInstance);
        }catch(IllegalAccessException iAccesse){
            
            Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iAccesse);
            throw new RuntimeException("Couldn't retrieve the primary key object from the entity instance", iAccesse);
        }catch(IllegalArgumentException iArge){
            
            Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iArge);
            throw new RuntimeException("Couldn't retrieve the primary key object from the entity instance", iArge);
        }catch(InvocationTargetException iTargete){
            
            Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iTargete);
            throw new RuntimeException("Couldn't retrieve the primary key object from the entity instance", iTargete);
        }
        
        return ref;
    }
    
    /**
     * A composite key object is stored through the key field's setter; a simple value is set
     * through the single EntityColumn.
     */
    public void storeValue(Object entInstance, Object obj){
        
        //set the Primary key value here
        
        if (isComposite){
            
            //the PK is composite PK. We must call the setter method to set the values in the
            //the value.
            
            try{
                
                setter.invoke(entInstance, obj);
            }catch(IllegalAccessException iAccesse){
                
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iAccesse);
                throw new RuntimeException("Couldn't storedValue for entity class: " + entPKClass.getName(), iAccesse);
            }catch(IllegalArgumentException iArge){
                
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iArge);
                throw new RuntimeException("Couldn't storedValue for entity class: " + entPKClass.getName(), iArge);
            }catch(InvocationTargetException iTargete){
                
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, iTargete);
                throw new RuntimeException("Couldn't storedValue for entity class: " + entPKClass.getName(), iTargete);
            }
            
            
        }else{
            
            ((EntityColumn)hashEntityField.values().toArray()[0]).setValue(entInstance, obj);
        }   
        
    }
    
    public CTIndex getCtPKIdx(){
        
        return ctPKIdx;
    }
    
    public boolean isComposite(){
        
        return isComposite;
    }
    
    /**
     * For a simple key this is a one-element array holding the key field.
     */
    public Field[] getPKFieldList(){
        
        return fieldList;
    }
    
    public Class getPKClass(){
        
        return entPKClass;
    }
    
    
    /**
     * Second pass over the key fields. mapField now turns relation fields into foreign keys and
     * skips plain fields, which the constructor already mapped.
     */
    public void checkFK(Field fld){
        
        EntityFK entFK;
        if (fld.getType().isAnnotationPresent(PK.class)){
            
            for (int fldIdx=0; fldIdx < fieldList.length; fldIdx++){
                
                if(!fieldList[fldIdx].isAnnotationPresent(Transient.class))
                    mapField(entPKClass, fieldList[fldIdx], true);
            }
            
            //verify if composite index is ok, new keys might have been added
            Collection colList = new ArrayList();
            // The index is looked up again over the plain columns plus every foreign key's
            // columns, so a key that includes a relation gets its index here rather than in the
            // constructor.
            colList.addAll(hashEntityField.values());
            
            Iterator iter2 = hashRelationField.values().iterator();
            
            while(iter2.hasNext()){
                
                entFK = (EntityFK)iter2.next();
                colList.addAll(entFK.getHashEntityField().values());
            }
            
            ctPKIdx = entityTable.getIndexByColumns(colList);
            
        }else{
            
            // For a non-composite key field, only a relation annotation has an effect, through
            // setFK.
            mapField(entPKClass, fld, true);
        }

    }
    
    /**
     * Only plain columns are checked; a foreign key field inside a composite key is not found
     * here.
     */
    public boolean hasField(Field fld){
        
        return hashEntityField.containsKey(fld.getName());
    }
    
    /**
     * An EntityException with code FKMIS is handled here: the field is queued on the table with
     * addPendingField and nothing is stored. Any other EntityException is wrapped and rethrown.
     */
    public void setFK(Field fld){
        
        EntityFK entFK;
        
        try{
            entFK = new EntityFK(entityTable.getEntClass(), fld, entityTable, true);
            
        }catch(EntityException e){
            
            if (e.GetErrorCode().equals(EntityError.FKMIS))
                entityTable.addPendingField(fld);
            else
                throw new RuntimeException("Couldn't set Foreign Key field for " + fld.getName(), e);
            
            return;
        }
        
        // A second call for the same field name keeps the first EntityFK.
        if (hashRelationField.get(fld.getName()) == null)
            hashRelationField.put(fld.getName(), entFK);
        
    }
    
    public Collection getFKList(){
    
    	return hashRelationField.values();
    }
    
    /**
     * Returns the key index's number, or 0 after logging when CTree reports an error.
     */
    public int getIndex(){
    	
    	try{
    		
    		return ctPKIdx.GetNumber();

    	}catch(CTException e){
    		
        	Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
    	}
    	return 0;
    }

    
    /**
     * Relation-annotated fields become foreign keys only when isFkSet is true; in the
     * constructor's pass they only disable the index lookup. Plain fields are mapped only when
     * isFkSet is false, so a second pass leaves existing columns alone. A lazily fetched key
     * column is rejected.
     */
    private void mapField(Class entClass, Field fld, boolean isFkSet){
        
		FetchMode fetchMode = null;
		EntityColumn entCol;
        
        //if field is a FK then do not add it to hashMap
        if((fld.isAnnotationPresent(OneToOne.class)) || (fld.isAnnotationPresent(OneToMany.class))
        || (fld.isAnnotationPresent(ManyToOne.class)) || (fld.isAnnotationPresent(ManyToMany.class)) ){ 
            
            //new FK found in the PK class
            if (isFkSet)
                setFK(fld);
            
            //skip the PK index check in the constructor
            else   
                checkPKIndex = false;
            
        }else if(!isFkSet){  // not FK field. 
            
            entCol = new EntityColumn(entClass, fld, entityTable);
            hashEntityField.put(fld.getName(), entCol);
            
            //check fetchMode
            fetchMode = entCol.getFetchMode();
            if (fetchMode == FetchMode.LAZY)
                throw new RuntimeException("Lazy fetching is not supported on a Primary Key - " + fld.getName());
        }
        
    }
    
    /**
     * Looks up the public no-argument constructor once and reuses it. A key class without one
     * fails at the first composite read.
     */
    private Constructor getEntDefConstrutor(){
        
        if (entPKDefConstructor != null)
            return entPKDefConstructor;
        else{
            
            try{
                
                entPKDefConstructor = entPKClass.getConstructor();
            }catch(NoSuchMethodException e){
		    Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
		    throw new RuntimeException("Couldn't retrieve default constructor for class: " + entPKClass.getName(), e);
            }catch(SecurityException se){
                
                Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, se);
                throw new RuntimeException("Couldn't retrieve default constructor for class: " + entPKClass.getName(), se);
                
            }
            
            
        
        }
    return entPKDefConstructor;
    }

    /**
     * Builds bean accessor names by upper-casing the first letter: field orderId gives getOrderId
     * and setOrderId, whose parameter has the field's type. Both are looked up as public methods
     * of entClass, inherited ones included.
     */
    private void findGetterSetter(Class entClass, Field fld){
        
        //look for the reflected methods used to set/get the values in the field.
        String getMethName = "get" + fld.getName().substring(0, 1).toUpperCase() + fld.getName().substring(1);
        String setMethName = "set" + fld.getName().substring(0, 1).toUpperCase() + fld.getName().substring(1);
        
        try{
            //find the right method instances
            setter = entClass.getMethod(setMethName, fld.getType());
            getter = entClass.getMethod(getMethName);
            
        }catch(NoSuchMethodException e){
            
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException("Couldn't find getter/setter methods for property " + fld.getName(), e);
            
        }catch(SecurityException se){
            
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, se);
            throw new RuntimeException("Couldn't find getter/setter methods for property " + fld.getName(), se);
        }
        
        
    }
    
    /**
     * Copies each identity column's value from rec into the object that holds it. That is the key
     * object fetched through the getter for a composite key, or the entity itself for a simple
     * key. In the simple case getValue(rec, 6) just returns the single column's value, since that
     * branch ignores the lock mode.
     */
    void getIdentValues(Object entity, CTRecord rec){
    	
        EntityColumn entCol;
        Iterator iter;
        
        iter = hashEntityField.values().iterator();
        
        while(iter.hasNext()){
            
            entCol = (EntityColumn)iter.next();
            if (entCol.isIdentity()){
            	
            	//a composite key's column is set on the key object, with the column's own value
            	if (isComposite)
            	    entCol.setValue(getValue(entity), entityTable.getFieldValue(entCol, rec));
            	else
            	    entCol.setValue(entity, getValue(rec, 6));
            }
        }
    	
    }
}
