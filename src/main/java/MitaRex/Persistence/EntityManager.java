/*
 * Declares the persistence operations on entities: transactions, persist and remove, list queries
 * by entity name with an optional filter, named and indexed queries, primary-key lookup, and
 * record locking.
 */
package MitaRex.Persistence;

/**
 * Query, lookup, persist and lock operations each have overloads with and without the lockMode
 * argument. Lock operations also come with and without an entity name.
 */
public interface EntityManager
{
    public void close();
    
    public void beginTransaction();
    
    public void commitTransaction();

    public void abortTransaction();

    public void remove( Object obj );
    
    public void persist( Object obj, int lockMode ) ;
    
    public void persist( Object obj );
    
    /**
     * The result is declared as Object, so callers must cast it to the collection type they
     * expect.
     */
    public Object getResultList( String entityName, String filter, int lockMode );
    
    public Object getResultList( String entityName, String filter );
    
    public Object getResultList( String entityName, int lockMode );
    
    public Object getResultList( String  entityName );

    public EntityNamedQuery getNamedQuery( String namedQueryName );
    
    public EntityQuery getQuery( String entityName, String filter, String indexName );
    
    public EntityQuery getQuery( String entityName, String filter );
    
    public Object getByPK( String entityName, Object pkObj, int lockMode );
    
    public Object getByPK( String entityName, Object pkObj );
    
    /**
     * Locks by entity name plus key; the overload below takes the entity object itself.
     */
    public void lock( String entityName, Object pkObj, int lockMode );

    public void lock( Object obj, int lockMode );
    
    public void unlock( String entityName, Object pkObj );

    public void unlock( Object obj );
    
    /**
     * Releases locks for a single entity name; the overload without arguments has no name to
     * narrow it.
     */
    public void unlockAll( String entityName );

    public void unlockAll() ;

}
