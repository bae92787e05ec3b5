package MitaRex.Persistence;

/**
 * Query, lookup, persist and lock operations each have overloads with and without the lockRec
 * argument. Lock operations also come with and without a table name.
 */
public interface EntityManager
{
    public void close();
    
    public void beginTransaction();
    
    public void commitTransaction();

    public void abortTransaction();

    public void remove( Object obj );
    
    public void persist( Object obj, int lockRec ) ;
    
    public void persist( Object obj );
    
    public Object getResultList( String query, String whereClause, int lockRec );
    
    public Object getResultList( String query, String whereClause );
    
    public Object getResultList( String query, int lockRec );
    
    public Object getResultList( String  query );

    public EntityNamedQuery getNamedQuery( String namedQuery );
    
    public EntityQuery getQuery( String query, String clauseSQL, String clauseTable );
    
    public EntityQuery getQuery( String query, String clauseSQL );
    
    public Object getByPK( String tableName, Object obj, int lockRec );
    
    public Object getByPK( String tableName, Object obj );
    
    public void lock( String tableName, Object obj, int lockRec );

    public void lock( Object obj, int lockRec );
    
    public void unlock( String tableName, Object obj );

    public void unlock( Object obj );
    
    public void unlockAll( String tableName );

    public void unlockAll() ;

}
