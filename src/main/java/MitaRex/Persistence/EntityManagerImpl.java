/*
 * Implements the entity manager on top of a CTree session and database. Each public operation
 * widens a short entity name to a configured class name, hands the work to one EntityTableManager,
 * and turns checked CTree or class-lookup exceptions into logged RuntimeExceptions. A manager
 * either opens its own session and database from the config, or works over a CTDatabase it is
 * given, in which case it holds no session. The transaction calls go straight to that database.
 * close disconnects it, and also logs off the session when this manager opened one.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTDatabase;
import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTSession;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class EntityManagerImpl implements EntityManager{
	/**
	 * Only the config-only constructor sets this; it stays null for managers built over a given
	 * CTDatabase, and disconnect relies on that.
	 */
	private CTSession ctSession;
	private CTDatabase ctDB;
	private EntityTableManager tableManager;
	/**
	 * Fully qualified entity class names, as Strings, searched by getFullEntClassName.
	 */
	private Collection entityClasses;
	
	/**
	 * Definition cache size, used only by the constructor that takes no PersistenceConfig.
	 */
	private final int MAX_DEF_CACHE_SIZE = 100;
	
	public EntityManagerImpl(PersistenceConfig perConfig){
		
		try{	
			
			// Connects before building the table manager, because EntityTableManager is built over
			// the open ctDB. A CTException from logon or connect is logged and rethrown unchecked.
			connect(perConfig);
			tableManager = new EntityTableManager(ctDB, perConfig.getClassLoader(), perConfig.getDefMaxCacheSize());
			entityClasses = perConfig.getClasses(); 
		}catch(CTException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't connect to the ctree using JTDB", e);
		}
	}

	/**
	 * Opens nothing: the caller owns ctDB's connection, and ctSession stays null.
	 */
	public EntityManagerImpl(PersistenceConfig perConfig, CTDatabase ctDB){
		
		//use existing ctDB to create tableManager
		this.ctDB = ctDB;
		tableManager = new EntityTableManager(this.ctDB, perConfig.getClassLoader(), perConfig.getDefMaxCacheSize());
		entityClasses = perConfig.getClasses(); 
	}
	
	/**
	 * Takes the class list and class loader directly and caps the definition cache at
	 * MAX_DEF_CACHE_SIZE.
	 */
	public EntityManagerImpl(CTDatabase ctDB, Collection col, ClassLoader secClassLoader){

		this.ctDB = ctDB;
		tableManager = new EntityTableManager(this.ctDB, secClassLoader, MAX_DEF_CACHE_SIZE);
		entityClasses = col;
	}
	
	/**
	 * Disconnects the database first, then logs off the session only if this manager opened one.
	 */
	public void close(){
		
		try{	
			
				disconnect();
						
		}catch(CTException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't disconnect from the ctree using JTDB", e);
		}
		
	}
	
	public void beginTransaction(){
		
		try{	
			
				ctDB.Begin();
						
		}catch(CTException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't begin transaction using JTDB", e);
		}
		
	}
	
	public void commitTransaction(){
		
		try{	
			
				ctDB.Commit();
						
		}catch(CTException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't commit transaction using JTDB", e);
		}		
	}
	
	public void abortTransaction(){
		
		try{	
			
				ctDB.Abort();
						
		}catch(CTException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't abort transaction using JTDB", e);
		}
		
	}
	
	
	public void remove(Object entInstance){
	
		tableManager.remove(entInstance);
		
	}
	
	
	/**
	 * lockMode is passed unchanged to the table manager; the one-argument overload uses 0.
	 */
	public void persist(Object entInstance, int lockMode){
		
		tableManager.persist(entInstance, lockMode);
	}
	
	public void persist(Object entInstance){
		
		persist(entInstance, 0);
	}
	
	/**
	 * The entity name is widened to a configured class name first; a ClassNotFoundException from
	 * the table manager is reported as an invalid entity name.
	 */
	public Object getResultList(String entityName, String filter, int lockMode){
		
		try{
			
			return tableManager.getResultList(getFullEntClassName(entityName), filter, lockMode);
		}catch(ClassNotFoundException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Invalid EntityName: " + entityName, e);
		}
	}
	
	public Object getResultList(String entityName, String filter){
		
		return getResultList(entityName, filter, 0);
	}

	/**
	 * The shorter overloads fill in an empty filter and lock mode 0.
	 */
	public Object getResultList(String entityName, int lockMode){
		
		return getResultList(entityName, "", lockMode);

	}

	public Object getResultList(String entityName){
		
		return getResultList(entityName, "", 0);

	}
	
	/**
	 * Expects "<entity>.<query>". For example, "Order.byDate" resolves the entity "Order" and
	 * passes the whole string "Order.byDate" on as the query name.
	 */
	public EntityNamedQuery getNamedQuery(String namedQueryName){
	
			// The name is split at the first dot, so the entity part can't itself contain a dot.
			int entClassSepIdx = namedQueryName.indexOf(".");
			
			if (entClassSepIdx < 0)
				throw new RuntimeException("Invalid NamedQuery name: " + namedQueryName + ". It should be in the following format <entity class name>.<named query>");
				
			String entID = namedQueryName.substring(0, entClassSepIdx);

			try{
				
				return  tableManager.getNamedQuery(getFullEntClassName(entID), namedQueryName);
				
			}catch(ClassNotFoundException e){
				
				Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
				throw new RuntimeException("Couldn't retrieve NamedQuery: " + namedQueryName, e);
			}
	}
	
	/**
	 * The two-argument overload passes an empty indexName.
	 */
	public EntityQuery getQuery(String entityName, String filter, String indexName){
		
		try{
			
			return tableManager.getQuery(getFullEntClassName(entityName), filter, indexName);
			
		}catch(ClassNotFoundException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't create Query", e);
		}		
	}

	public EntityQuery getQuery(String entityName, String filter){
		
			
		return getQuery(entityName, filter, "");	
	}
	
	public Object getByPK(String entityName, Object pkObj, int lockMode){
		
		try{
			
			return tableManager.getByPK(getFullEntClassName(entityName), pkObj, lockMode);
			
		}catch(ClassNotFoundException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Couldn't retrieve an entity by the primary key", e);
		}		

	}
	
	public Object getByPK(String entityName, Object pkObj){
		
		return getByPK(entityName, pkObj, 0);

	}
	
	/**
	 * The name-based lock and unlock calls resolve the class name first; the object-based ones go
	 * straight to the table manager.
	 */
	public void lock(String entityName, Object pkObj, int lockMode){
		try{
			
			 tableManager.lock(getFullEntClassName(entityName), pkObj, lockMode);
			
		}catch(ClassNotFoundException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Invalid EntityName: " + entityName, e);
		}	
		
	}
	
	public void lock(Object entObj, int lockMode){
		
		tableManager.lock(entObj, lockMode);
		
	}
	
	public void unlock(String entityName, Object pkObj){
		try{
			
			tableManager.unlock(getFullEntClassName(entityName), pkObj);
			
		}catch(ClassNotFoundException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Invalid EntityName: " + entityName, e);
		}
	}
	
	public void unlock(Object entObj){
		
		tableManager.unlock(entObj);
		
	}

	
	public void unlockAll(String entityName){
		try{
			
			tableManager.unlockAll(getFullEntClassName(entityName));
			
		}catch(ClassNotFoundException e){
			
			Logger.getLogger(EntityManagerImpl.class.getName()).log(Level.SEVERE, null, e);
			throw new RuntimeException("Invalid EntityName: " + entityName, e);
		}
		
	}
	
	public void unlockAll(){
		
		tableManager.unlockAll();
		
	}

	
	/**
	 * Builds a session of the configured type, logs on to "name@address" (for example "srv@host"),
	 * then connects the database.
	 */
	private void connect(PersistenceConfig perConfig) throws CTException{
		
		ctSession = new CTSession(perConfig.getSessionType());
		ctDB = new CTDatabase(ctSession);
	
		String server = perConfig.getServerName() + "@" + perConfig.getServerAddress();
		ctSession.Logon(server, perConfig.getUser(), perConfig.getPassword());
		try{
			ctDB.Connect(perConfig.getDatabase());
		}catch(CTException e){
			
			//nothing else holds the session, so it is logged off again
			ctSession.Logoff();
			throw e;
		}
	}

	private void disconnect() throws CTException{
		
		ctDB.Disconnect();
		// Null for managers built over a given CTDatabase, whose session belongs to the caller.
		if (ctSession != null)
			ctSession.Logoff();
	}
	
	/**
	 * Returns the first configured class name that ends in "." plus the given name. For example,
	 * with "a.b.Customer" configured, "Customer" gives "a.b.Customer", while "x.BigCustomer" does
	 * not match because the dot is required.
	 */
	private String getFullEntClassName(String entClassname){
		
		String fullEntClassName;
		
		Iterator listIter = entityClasses.iterator();
		
		while(listIter.hasNext()){
			
			fullEntClassName = (String)listIter.next();
			if (fullEntClassName.endsWith("." + entClassname))
				return fullEntClassName;
		}
		// With no match the name comes back unchanged, so a fully qualified name passes through as
		// is.
		return entClassname;
	}
	
}
