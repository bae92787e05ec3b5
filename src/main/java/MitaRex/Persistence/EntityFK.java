/*
 * Links one relationship property of an entity to the table of the related entity. initFK, run by
 * both constructors, finds the foreign EntityTable, reads the relationship annotation and then
 * takes one of two setups. With an empty mappedBy this entity owns the relationship, and the
 * foreign primary-key fields are mapped to key columns in this entity's table. Otherwise the
 * foreign table's key columns for mappedBy are borrowed, and a named result set with one criterion
 * per column is prepared. getValue, setValue and remove branch on that same choice: they load the
 * property, write its key or cascade persist, and cascade deletes.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTRecord;
import MitaRex.CtreeDb.CTResultSet;
import MitaRex.CtreeDb.CTResultSetCriteria;
import MitaRex.CtreeDb.Types.CTDBRET;
import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.ManyToMany;
import MitaRex.Persistence.Annotations.ManyToOne;
import MitaRex.Persistence.Annotations.OneToMany;
import MitaRex.Persistence.Annotations.OneToOne;
import MitaRex.Persistence.Annotations.Transient;
import MitaRex.Persistence.Types.CascadeType;
import MitaRex.Persistence.Types.FetchMode;
import MitaRex.Persistence.Types.RelationType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

class EntityFK
{
    //when not empty, it means that in this entity there is a list
    //of references, and the entity that owns the foreign keys
    //is the other side of the ralationship.
    // in case it is empty,
    //then this entity is the owner of the relationship.
    private String mappedBy;

    //manager of the entity
    private EntityTable entityTable;
    /**
     * EntityTable of the related entity type, which is the element type when the property is a
     * List or Set.
     */
    private EntityTable foreignTable;

    //list of fields in the entity that are mapped to DB
    private HashMap hashEntityField = new HashMap();

    //primary key class associated with the foreign table.
    //It's not always == foreignEntClass.
    private Class foreignPKClass;

    //entity class associated with the foreign table
    private Class foreignEntClass;

    //constructor to use as a generic constructor

    private Constructor entPKDefConstructor = null;

    //field in the entity associated with this foreign key
    private Method getter, setter;

    //ResultSet created with the columns in the foreign table
    //used when we need to get the value from the foreign table
    private CTResultSet resultSet = null;

    //type of the object mapped to the foreign table
    private Class fieldType;

    //name of the field in the entity
    private String fieldName;

    /**
     * fetchMode, relationMode and cascadeType are filled only by checkRelAnnotations, from
     * whichever relationship annotation it finds.
     */
    private FetchMode fetchMode;

    private RelationType relationMode;

    private CascadeType[] cascadeType;


    /**
     * Passes pkField as false, but initFK can still treat the field as a key part when
     * entTable.isFieldPK reports it.
     */
    EntityFK( Class entClass, Field field, EntityTable entTable ) throws EntityException
    {
        initFK( entClass, field, entTable, false );
    }

    /**
     * A true pkField makes checkRelAnnotations reject LAZY fetching for this field.
     */
    EntityFK( Class entClass, Field field, EntityTable entTable, boolean pkField ) throws EntityException
    {
        initFK( entClass, field, entTable, pkField );
    }

    /**
     * Annotations are tested in the order OneToOne, OneToMany, ManyToOne, ManyToMany, and the
     * first one present wins. A field with none of them makes construction throw.
     */
    private void checkRelAnnotations( Field field, boolean pkField )
    {
        if( field.isAnnotationPresent( OneToOne.class ) )
        {
            relationMode = RelationType.ONETOONE;
            OneToOne o = field.getAnnotation( OneToOne.class );

            mappedBy = o.mappedBy();
            cascadeType = o.cascade();
            fetchMode = o.fetchMode();
        }
        else if( field.isAnnotationPresent( OneToMany.class ) )
        {
            relationMode = RelationType.ONETOMANY;
            OneToMany o = field.getAnnotation( OneToMany.class );

            mappedBy = o.mappedBy();
            cascadeType = o.cascade();
            fetchMode = o.fetchMode();
        }
        else if( field.isAnnotationPresent( ManyToOne.class ) )
        {
            relationMode = RelationType.MANYTOONE;
            ManyToOne o = field.getAnnotation( ManyToOne.class );

            mappedBy = o.mappedBy();
            cascadeType = o.cascade();
            fetchMode = o.fetchMode();
        }
        else if( field.isAnnotationPresent( ManyToMany.class ) )
        {
            relationMode = RelationType.MANYTOMANY;
            ManyToMany o = field.getAnnotation( ManyToMany.class );

            mappedBy = o.mappedBy();
            cascadeType = o.cascade();
            fetchMode = o.fetchMode();
        }
        else
            throw new RuntimeException( "Couldn't find relationship annotation in property " + field.getName() );

        // A relationship that forms part of a primary key must be loaded eagerly, so LAZY is
        // refused at setup time rather than at load time.
        if( pkField )
        {
            if( fetchMode == FetchMode.LAZY )
            {
                throw new RuntimeException( "Lazy fetching is not supported on a Primary Key - " + field.getName() );
            }
        }

    }


    /*
     * Initialize the getter and setter methods using the
     * attribute of this column. Based on the naming convention,
     * if we have the getter, then we must have set a setter.
     */
    private void findGetterSetter( Class entClass, Field field )
    {
        // Accessor names come from the field name with its first letter upper-cased; a field
        // "customer" gives getCustomer and setCustomer.
        String getterName, setterName;

        getterName = "get" + field.getName().substring( 0, 1 ).toUpperCase() +
                           field.getName().substring( 1 );

        setterName = "set" + field.getName().substring( 0, 1 ).toUpperCase() +
                           field.getName().substring( 1 );

        // The setter must take exactly the field's declared type, and the getter must take no
        // arguments; either one missing stops construction.
        try
        {
            //now find the getter and setter
            setter = entClass.getMethod( setterName, field.getType() );
            getter = entClass.getMethod( getterName );
        }
        catch( NoSuchMethodException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't find getter/setter methods for property " + field.getName(), e );
        }
        catch( SecurityException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't find getter/setter methods for property " + field.getName(), e );
        }

    }

    
    /**
     * Fills the relationship property of entObj. An inverse one-to-one reads at most the one
     * matching foreign row. An inverse one-to-many appends the matching foreign rows to the
     * entity's collection. The owning side reads the key from ctRec and loads the related entity
     * by primary key.
     */
    public void getValue( Object entObj, CTRecord ctRec, boolean reset, int lockMode)
    {
        Object newFKInstance = null;
        List listRef = null;
        Set listSetRef = null;
        CTRecord ctFilter;

        try
        {
            //the one related entity, or null, is set on the side with mappedBy of a one-to-one
            if( !isRelOwner() && relationMode == RelationType.ONETOONE )
            {
                // The filter record comes from this entity's key values. The count argument 1 here
                // differs from the 0 the list branch passes.
                setter.invoke( entObj, foreignTable.getResultList( 1, setFilterForeignRecords( entObj ), lockMode ) );
            }
            //list is found only when this is not the entity that is owning the foreign key.

            else if( !isRelOwner()  )
            {
                //one-to-many fields keeps a reference copy to a foreign list. So we need to make sure the user is not
                //trying to get the original reference
                if( setter.getParameterTypes()[0] == Set.class )
                {
                    // reset puts a new empty collection into the entity, so rows loaded earlier
                    // are dropped. Without reset, the results are appended to the collection the
                    // entity already holds.
                    if( reset )
                    {
                        listSetRef = new HashSet();
                        setter.invoke( entObj, listSetRef );
                    }
                    else
                    {
                        // A null collection is replaced and stored back through the setter, so the
                        // collection filled below is the one the entity holds.
                        listSetRef = (Set) getter.invoke( entObj );
                        if( listSetRef == null )
                        {
                            listSetRef = new HashSet();
                            setter.invoke( entObj, listSetRef );
                        }
                    }
                }
                else
                {
                    if( reset )
                    {
                        listRef = new ArrayList();
                        setter.invoke( entObj, listRef );
                    }
                    else
                    {
                        listRef = (List) getter.invoke( entObj );
                        if( listRef == null )
                        {
                            listRef = new ArrayList();
                            setter.invoke( entObj, listRef );
                        }
                    }
                }

                // Each criterion's low value is set from entObj before the foreign rows are read.
                ctFilter = setFilterForeignRecords( entObj );
                
                //0 reads all matching records
                if( relationMode == RelationType.ONETOMANY )
                {
                    // Only ONETOMANY is accepted on the inverse collection path; an inverse
                    // MANYTOONE or MANYTOMANY throws here.
                    newFKInstance = foreignTable.getResultList( 0, ctFilter, lockMode );
                }
                else
                   throw new RuntimeException( "Invalid relation mode " + relationMode );

                // Only a setter parameter declared exactly as Set takes the Set path; every other
                // parameter type is treated as a List.
                if( setter.getParameterTypes()[0] == Set.class )
                   listSetRef.addAll( (Collection) newFKInstance );
                else
                   listRef.addAll( (Collection) newFKInstance );

            }
            else
            {
                // Owning side: the key values come from this entity's own record, ctRec, not from
                // the entity object.
                if( foreignTable.isPKComposite() )
                {
                    // For a composite key, a fresh key object is built with the public no-arg
                    // constructor, and each mapped column's value is copied into it before the
                    // lookup.
                    Object pkFK = getEntDefConstrutor().newInstance();

                    for( EntityColumn key : (Collection<EntityColumn>) hashEntityField.values())
                        key.setValue( pkFK, entityTable.getFieldValue( key, ctRec ) );

                    newFKInstance = foreignTable.getByPK( pkFK, lockMode );
                }
                else
                {
                    // A single-column key relies on the map holding exactly one mapped column,
                    // which is used as the whole key value.
                    EntityColumn key = (EntityColumn) hashEntityField.values().toArray()[0];
                    Object pkValue = entityTable.getFieldValue( key, ctRec );
                    
                    newFKInstance = foreignTable.getByPK( pkValue, lockMode );
                }
                
                setter.invoke( entObj, newFKInstance );
            }
        }
        catch( InstantiationException e )
        {
            // Every reflection failure, including a failing getter or setter call, is rethrown
            // unchecked with the foreign key class named in the message.
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't create instance for entity class: " + foreignPKClass.getName(), e );
        }
        catch( IllegalAccessException e )
        {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't create instance for entity class: " + foreignPKClass.getName(), e );
        }
        catch( IllegalArgumentException e )
        {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't create instance for entity class: " + foreignPKClass.getName(), e );
        }
        catch( InvocationTargetException e )
        {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't create instance for entity class: " + foreignPKClass.getName(), e );
        }


    }
    
    /**
     * Keeps the entity's existing collection (reset false), so inverse one-to-many results are
     * appended to it.
     */
    public void getValue( Object entObj, CTRecord ctRec, int lockMode )
    {
        getValue( entObj, ctRec, false, lockMode );
    }
    
    /**
     * On the owning side, writes the related entity's key into this entity's record ctRec. On the
     * inverse side nothing is written to ctRec, and the related objects are only cascaded to
     * persist when ALL or PERSIST is set.
     */
    public void setValue( Object entObj, 
                          CTRecord ctRec,
                          int      lockMode )
    {
        Object fkObj = null;

        try
        {
            // The related object or collection is read first because both branches below need it.
            fkObj = getter.invoke( entObj );
        }
        catch( IllegalAccessException e )
        {
            Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't retrieve the primary key object from the entity instance", e );
        }
        catch( IllegalArgumentException e )
        {
            Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't retrieve the primary key object from the entity instance", e );
        }
        catch( InvocationTargetException e )
        {
            Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't retrieve the primary key object from the entity instance", e );
        }


        // On the inverse side, only ONETOONE and ONETOMANY cascade; other relation modes persist
        // nothing.
        if( !isRelOwner() )
        {
            if( fkObj != null )
            {
                if( isPersistCascade() )
                {
                    if( relationMode == RelationType.ONETOONE )
                        foreignTable.persist( fkObj, lockMode );
                    else if( relationMode == RelationType.ONETOMANY )
                    {
                        // Any Set is iterated as a Set; any other collection is cast to List.
                        if( fkObj instanceof Set )
                        {
                            for( Object obj : (Set)fkObj )
                                foreignTable.persist( obj, lockMode );
                        }
                        else
                        {
                            List fkList = (List) fkObj;
                            for( int i=0; i<fkList.size(); i++ )
                                foreignTable.persist( fkList.get(i), lockMode );
                        }


                    }


                }
            }
        }
        else
        {
            // pkFK is worked out once, on the first mapped column, and the same object is then
            // given to setFieldValue for every column. An empty column map writes nothing.
            EntityColumn entityCol;

            Object pkFK = null;
            
            for( Iterator it=hashEntityField.values().iterator(); it.hasNext(); )
            {
                entityCol = (EntityColumn) it.next();
                if( pkFK == null )
                {
                    // For a composite key, the foreign table pulls the key object out of the
                    // related entity; otherwise the related entity itself is passed on.
                    if( foreignTable.isPKComposite() )
                        pkFK = foreignTable.getPKValue( fkObj );
                    else
                        pkFK = fkObj;
                }
                
                //pk is returned in a single object.
                entityTable.setFieldValue( pkFK, entityCol, ctRec );
            }
        }

    }


    public String getFieldName()
    {
        return fieldName;
    }

    //the key is the name of the field in the entity,
    //and the value is the EntityColumn mapped to it
    public HashMap getHashEntityField()
    {
        // Returns the map itself, so a caller's changes to it also change this relationship's
        // columns.
        return hashEntityField;
    }

    public Class getFieldType()
    {
        return fieldType;
    }

    public FetchMode getFetchMode()
    {
        return fetchMode;
    }

    public Method getGetter()
    {
        return getter;
    }

   

    /**
     * Deletes related entities only when the cascade includes ALL or REMOVE, and only on the
     * inverse side. On the owning side the referenced entity is never removed.
     */
    public void remove( Object entity )
    {
        if( isRemoveCascade() )
        {
            Object fkObj = null;

            try
            {
                fkObj = getter.invoke( entity );
            }
            catch( IllegalAccessException e )
            {
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
                throw new RuntimeException( "Couldn't retrieve the foreign entity object for removing", e );
            }
            catch( IllegalArgumentException e )
            {
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
                throw new RuntimeException( "Couldn't retrieve the foreign entity object for removing", e );
            }
            catch( InvocationTargetException e )
            {
                Logger.getLogger(EntityPK.class.getName()).log(Level.SEVERE, null, e);
                throw new RuntimeException( "Couldn't retrieve the foreign entity object for removing", e );
            }


            if( !isRelOwner() )
            {
                if( fkObj != null )
                {
                    if( relationMode == RelationType.ONETOONE )
                        foreignTable.remove( fkObj );
                    else if( relationMode == RelationType.ONETOMANY )
                    {
                        if( fkObj instanceof Set )
                        {
                            for( Object obj : (Set)fkObj )
                                foreignTable.remove( obj );
                        }
                        else
                        {
                            List fkList = (List) fkObj;
                            for( int i=0; i<fkList.size(); i++ )
                                foreignTable.remove( fkList.get(i) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if any cascade entry is ALL or PERSIST; an empty cascade array gives false.
     */
    private boolean isPersistCascade()
    {
        for( int i=0; i<cascadeType.length; i++ )
        {
            if( cascadeType[i] == CascadeType.ALL ||
                cascadeType[i] == CascadeType.PERSIST )
                return true;
        }

        return false;
    }

    //associate a field in the entity to the field in the foreign table
    private void mapField( Field entField, String fkName )
    {
        // The column's getter and setter are looked up on foreignEntClass, which is the foreign
        // key class or entity class. Its database column is looked up in this entity's table. An
        // empty fkName falls back to the field's Column name or its field name.
        EntityColumn entCol = new EntityColumn( foreignEntClass, entField, entityTable, fkName );
        hashEntityField.put(entField.getName(), entCol);
    }

    /**
     * mappedBy comes from the relationship annotation; an empty value marks this side as the one
     * that stores the key.
     */
    private boolean isRelOwner()
    {
        return mappedBy.isEmpty();
    }


    /**
     * Looks up the public no-arg constructor of foreignEntClass once and reuses it on later calls.
     */
    private Constructor getEntDefConstrutor()
    {
        if( entPKDefConstructor != null )
            return entPKDefConstructor;

        try
        {
            entPKDefConstructor = foreignEntClass.getConstructor();
        }
        catch( NoSuchMethodException e )
        {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't retrieve default constructor for class: " + foreignEntClass.getName(), e );
        }
        catch( SecurityException e )
        {
            Logger.getLogger(EntityTable.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't retrieve default constructor for class: " + foreignEntClass.getName(), e );
        }

        return entPKDefConstructor;
    }
    //process the object with the fk values and set the new value for the foreign fields where
    //the filter ResultSet
    // then returns tha CTRecord with the result set filter
    private CTRecord setFilterForeignRecords( Object fkPKObj )
    {
        // Copies the key values of fkPKObj into the low value of each column's criterion, then
        // switches the result set on for the foreign table's record. Only the inverse-side paths
        // call this, because resultSet is created only when mappedBy is set.
        EntityColumn fkCol;
        CTResultSetCriteria criteria;
        CTRecord ctRec;
        Object objValue, objFKPK;

        try
        {
            //setting the values in the foreign key field accessor
            Iterator it = hashEntityField.values().iterator();
            // The foreign table's record is the one returned to the caller, which passes it to
            // getResultList as the filter.
            ctRec = foreignTable.getCTRecord();

            while( it.hasNext() )
            {
                fkCol = (EntityColumn) it.next();
                criteria = fkCol.getResultSetCriteria();

                //if it's a composite key, we get the PK class object
                if( foreignTable.isPKComposite() )
                    objFKPK = foreignTable.getPKValue( fkPKObj );
                else
                    objFKPK = fkPKObj;

                // EntityColumn.getValue returns null when objFKPK is null, which leads to the
                // empty-string low value below.
                objValue = fkCol.getValue( objFKPK );

                // in case we have empty results in the Master Entity, instead of returing
                //nothing, we set an empty values in the ResultSet Criteria
                if( objValue == null )
                    criteria.setLowValue( "" );
                else
                    criteria.setLowValue( objValue.toString() );

            }

            // The result set is switched on only after every criterion has its value, so the
            // filter carries the whole key.
            resultSet.SetOnOff( ctRec, true, true, 0 );
        }
        catch( CTException e )
        {
            Logger.getLogger(EntityFK.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't turn ON the result set filter in the foreign table " + foreignTable.getTableName(), e );
        }
        catch( Exception e )
        {
            Logger.getLogger(EntityFK.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't turn ON the result set filter in the foreign table " + foreignTable.getTableName(), e );
        }

        return ctRec;
    }


    /**
     * Returns true if any cascade entry is ALL or REMOVE; an empty cascade array gives false.
     */
    private boolean isRemoveCascade()
    {
        
        for( int i=0; i<cascadeType.length; i++ )
        {
            if( cascadeType[i] == CascadeType.ALL ||
                cascadeType[i] == CascadeType.REMOVE )
                return true;
        }

        return false;
    }

    /**
     * The order of steps matters. The foreign table must be resolved before its key fields are
     * read, checkRelAnnotations must set mappedBy before isRelOwner is asked, and the accessors
     * are looked up last on fkPKClass.
     */
    private void initFK( Class entClass, Field field, EntityTable entTable, boolean pkField ) throws EntityException
    {
        EntityColumn entCol;
        CTResultSetCriteria criteria;
        Class fkPKClass = entClass;
        Field[] fkFieldList;
        String mappings[] = null;
        String mapping = "";
        
        //When the field is part of a composite primary key,
        //the getter and setter are looked up in the PK class
        if( (pkField || entTable.isFieldPK( field )) && entTable.isPKComposite() )
        {
            fkPKClass = entTable.getPKClass();
        }

        entityTable = entTable;
        fieldName = field.getName();
        fieldType = null;

        // Only fields declared exactly as List or Set use their generic argument; a List<Order>
        // field resolves to Order. A raw List would fail the ParameterizedType cast.
        if( field.getType().equals( List.class ) || field.getType().equals( Set.class ) )
        {
            fieldType = (Class) ( (ParameterizedType) field.getGenericType()).
                                    getActualTypeArguments()[0];
        }
        else
            fieldType = field.getType();

        foreignTable = entTable.getTableManager().getEntityTable( fieldType );
        
        checkRelAnnotations( field, pkField );
        
        // A foreign key with more than one field binds the mapped columns to the foreign key
        // class; a single-field key binds them to the foreign entity class.
        fkFieldList = foreignTable.getPKFieldList();

        foreignPKClass = foreignTable.getPKClass();

        //reflection instantiation
        if( fkFieldList.length > 1 )
            foreignEntClass = foreignPKClass;
        else
            foreignEntClass = foreignTable.getEntClass();

        if( isRelOwner() )
        {
            //Process the Column annotation to get the names of the FK fields
            if( field.isAnnotationPresent( Column.class ) )
            {
                Column annotColumn = field.getAnnotation(Column.class);

                if( fkFieldList.length == 1 )
                {
                    mappings = new String[1];
                    mappings[0] = annotColumn.name();
                }
                else
                    mappings = annotColumn.names();
            }


            //FAIL when mapping was set and has a different total number of values
            if( mappings != null &&
                mappings.length > 0 &&
                mappings.length != fkFieldList.length )
            {
                // An empty names array is allowed, and every field then falls back to an empty
                // mapping.
                throw new RuntimeException( "Property \"names\" in Column annotation in field " + field.getName() + " must match the foreign key with table " + foreignTable.getTableName() );
            }

            for( int i=0; i<fkFieldList.length; i++ )
            {
                //map the field that is associated with the key
                if( mappings != null && mappings.length > 0 )
                    mapping  = mappings[i];
                else
                    mapping = "";

                // Transient key fields are skipped, but the index i still advances, so the
                // positions in names line up with every key field, transient ones included.
                if( !fkFieldList[i].isAnnotationPresent( Transient.class ) )
                {
                    //we don't map any TRANSIENT field
                    mapField( fkFieldList[i], mapping );
                }
            }

        }
        else
        {
            // Inverse side: the result set is named from the foreign table name, "_" and this
            // table's name. An existing one is reused; a NULHANDLE lookup error creates it, and
            // other errors are rethrown with the same code and message.
            try
            {
                try
                {
                    resultSet = foreignTable.getCTTable().GetResultSetByName( foreignTable.getTableName() + "_" + entityTable.getTableName() );
                }
                catch( CTException ce )
                {
                    if( ce.GetErrorCode() == CTDBRET.NULHANDLE.getErrno() )
                    {
                        resultSet = foreignTable.getCTTable().CreateResultSet( foreignTable.getTableName() + "_" + entityTable.getTableName() );
                    }
                    else
                        throw new CTException( (int) ce.GetErrorCode(), ce.GetErrorMsg() );
                }

                // The foreign table's columns for its mappedBy field replace the empty map; these
                // are the columns that point back to this entity.
                hashEntityField = foreignTable.getFKEntColList( mappedBy );

                // The mappedBy field's type must be exactly this entity class, not a subclass or
                // superclass.
                if( foreignTable.getFKFieldType( mappedBy ) != entClass )
                    throw new RuntimeException( "Invalid map. Trying to map foreign field of type " + foreignTable.getFKFieldType( mappedBy ).getName() + " to the entity of type " + entClass.getName() );

                //getting each entity column obtained in the mapping fields and creating the criteria filter

                Iterator it = hashEntityField.values().iterator();

                while( it.hasNext() )
                {
                    entCol = (EntityColumn) it.next();

                    // Each criterion starts with null low and high values. It is added to the
                    // result set and also stored on its column, so setFilterForeignRecords can set
                    // the low value later.
                    criteria = new CTResultSetCriteria( entCol.getCTField(), null, null, 0xC1 );

                    resultSet.AddCriteria( criteria );
                    entCol.setResultSetCriteria( criteria );
                }
            }
            catch( CTException e )
            {
                Logger.getLogger(EntityFK.class.getName()).log(Level.SEVERE, null, e);
                throw new RuntimeException( "Couldn't set the result set criteria for field " + field.getName(), e );
            }
        }

        // For a composite-key field, fkPKClass is the key class, so the accessors must exist there
        // and not on the entity.
        findGetterSetter( fkPKClass, field );
    }


}
