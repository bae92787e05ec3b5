package MitaRex.Persistence;

import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTField;
import MitaRex.CtreeDb.CTResultSetCriteria;
import MitaRex.Persistence.Annotations.Column;
import MitaRex.Persistence.Annotations.Identity;
import MitaRex.Persistence.Types.FetchMode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Encapsulates database column
 */
class EntityColumn
{
    // Column name in the database
    private String colName = "";

    //Name of the attribute in the entity class
    private String propName;

    //DB Column represented as a column
    private CTField ctField;
    
    //Getter and setter methods in the entity class
    private Method getter, setter;

    /**
     * Stays null unless EntityFK assigns a filter criterion; only non-owner relationship columns
     * get one.
     */
    private CTResultSetCriteria resultSetCriteria = null;
    private FetchMode fetchMode;

    /**
     * Always set to true or false by initCol, so isIdentity never unboxes null after construction.
     */
    private Boolean identityField;


    /*
     * Constructor taking the column name from the field
     * @param entClass entity class
     * @param field property referred to by this object
     * @param entTable EntityTable object that manages this column
     */
    EntityColumn(Class entClass, Field field, EntityTable entTable )
    {
        // An empty name lets initCol take the name from the Column annotation or, failing that,
        // the field name.
        initCol(entClass, field, entTable, "" );
    }

    /*
     * Constructor with an explicit column name
     * @param entClass entity class
     * @param field property referred to by this object
     * @param entTable EntityTable object that manages this column
     * @param fkColumnName name of the column, or empty to take it from the field
     */
    EntityColumn(Class entClass, Field field, EntityTable entTable, String fkColumnName )
    {
        initCol(entClass, field, entTable, fkColumnName );
    }


    public String getColName()
    {
        return colName;
    }

    public CTField getCTField()
    {
        return ctField;
    }


    /*
     * Retrieve the value of this column from the entity instance
     * @param entObj entity instance
     */
    public Object getValue( Object entObj )
    {
        try
        {
            // A null entity yields null without invoking the getter.
            if( entObj == null )
                return null;

            return getter.invoke(entObj);
        }
        catch( IllegalAccessException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't get value. Field: " + getColName(), e );
        }
        catch( IllegalArgumentException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't get value. Field: " + getColName(), e );
        }
        catch( InvocationTargetException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't get value. Field: " + getColName(), e );
        }

    }


    /*
     * Set a value in the entity instance object
     * @param entObj
     */
    public void setValue( Object entObj, Object valueToSet )
    {
        try
        {
            // Unlike getValue there is no null check, so entObj must be a non-null instance of the
            // class the setter was found on.
            setter.invoke(entObj, valueToSet);
        }
        catch( IllegalAccessException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't set value. Field: " + getColName(), e );
        }
        catch( IllegalArgumentException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't set value. Field: " + getColName(), e );
        }
        catch( InvocationTargetException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't set value. Field: " + getColName(), e );
        }

    }


    public void setResultSetCriteria( CTResultSetCriteria field )
    {
        resultSetCriteria = field;
    }

    public CTResultSetCriteria getResultSetCriteria()
    {
        return resultSetCriteria;
    }


    public FetchMode getFetchMode()
    {
        return fetchMode;
    }


    public Method getGetter()
    {
        return getter;
    }


    /*
     * Initialize the getter and setter methods using the
     * attribute of this column. Based on the naming convention,
     * if we have the getter, then we must have set a setter.
     */
    private void findGetterSetter( Class entClass, Field field )
    {
        String getterName, setterName;

        // Accessor names capitalise only the first letter, e.g. property "price" gives "getPrice"
        // and "setPrice".
        getterName = "get" + propName.substring( 0, 1 ).toUpperCase() +
                     propName.substring( 1 );

        setterName = "set" + propName.substring( 0, 1 ).toUpperCase() +
                     propName.substring( 1 );

        try
        {
            //now find the getter and setter
            // The setter must take exactly the field's declared type; a setter taking a supertype or a
            // boxed or unboxed variant is not found.
            setter = entClass.getMethod( setterName, field.getType() );
            getter = entClass.getMethod( getterName );
        }
        catch( NoSuchMethodException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't find getter/setter methods for property " + propName, e );
        }
        catch( SecurityException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't find getter/setter methods for property " + propName, e );
        }

    }


    /*
     * Initialize the database column represented in the entity
     */
    private void findDBColumn( EntityTable entTable )
    {
        try
        {
            // The column must already exist in the table; a missing name makes construction fail.
            ctField = entTable.getCTTable().GetField( colName );
        }
        catch( CTException e )
        {
            Logger.getLogger(EntityColumn.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't find the column " + colName + " for matching property " + propName, e );
        }
    }


    /*
     * Initialize the column
     */
    private void initCol( Class entClass, Field field, EntityTable entTable, String fkColumnName )
    {
        Column annot;

        propName = field.getName();

        //just in case the colName is not blank,
        //then we take it as the name of the column.
        if( !fkColumnName.isEmpty() )
            colName = fkColumnName;

        // Name precedence is the explicit fkColumnName, then a non-empty Column name, then the
        // field name.
        if( field.isAnnotationPresent( Column.class ) )
        {
            annot = field.getAnnotation( Column.class );

            if( colName.isEmpty() )
            {
                if( annot.name().isEmpty() )
                    colName = propName;
                else
                    colName = annot.name();
            }

            // With a Column annotation the fetch mode comes from it; without one it is EAGER.
            fetchMode = annot.fetchMode();
        }
        else
        {
            if( colName.isEmpty() )
                colName = propName;
            
            fetchMode = FetchMode.EAGER;
        }

        if( field.isAnnotationPresent( Identity.class ) )
            identityField = true;
        else
            identityField = false;

        // Accessors are resolved before the database column, and either failure throws, so a
        // constructed column always has getter, setter and ctField.
        findGetterSetter( entClass, field );

        findDBColumn( entTable );
    }


    boolean isIdentity()
    {
        return identityField;
    }



}
