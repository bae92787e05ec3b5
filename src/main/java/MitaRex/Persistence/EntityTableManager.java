package MitaRex.Persistence;

import MitaRex.CtreeDb.CTDatabase;
import MitaRex.CtreeDb.CTException;
import MitaRex.Persistence.Annotations.Entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

class EntityTableManager {

	private CTDatabase ctDB;
	private HashMap hashEntityTable = new HashMap();
	private boolean dirty = false;
	private boolean peding = false;
	private ClassLoader secClassLoader;
	private int maxDefCacheSize;

	EntityTableManager( CTDatabase ctDB, ClassLoader secClassLoader, int maxDefCacheSize ) {
		this.ctDB = ctDB;
		this.secClassLoader = secClassLoader;
		this.maxDefCacheSize = maxDefCacheSize;
	}

	public void remove( Object entity ) {
		// Throws for classes without the Entity annotation before any table is created for them.
		checkEntity( entity.getClass() );

		getEntity( entity.getClass() ).remove( entity );
	}

	void persist( Object entity, int lockMode ) {
		checkEntity( entity.getClass() );

		EntityTable entityTable = getEntity( entity.getClass() );
		entityTable.persist( entity, lockMode );
	}

	public Object getResultList( String entityName, String filter, int lockMode ) throws ClassNotFoundException {
		EntityTable entityTable = getEntity( entityName );

		// Result lists cached on every table are cleared before this query runs, not only this
		// entity's.
		cleanEntity();

		return entityTable.getResultList( "", 0, filter, null, lockMode );
	}

	public EntityNamedQuery getNamedQuery( String entityName, String queryName ) throws ClassNotFoundException {
		return getEntity( entityName ).getNamedQuery( queryName );
	}

	public EntityQuery getQuery( String entityName, String filter, final String indexName ) throws ClassNotFoundException {
		return getEntity( entityName ).getQuery( filter, indexName );
	}

	public Object getByPK( String entityName, Object pkObj, int lockMode )
			throws ClassNotFoundException {

		EntityTable entityTable = getEntity( entityName );

		return entityTable.getByPK( pkObj, lockMode );

	}

	public EntityTable getEntity( Class entityClazz ) {
		EntityTable entityTable = getEntityTable( entityClazz );

		if ( dirty ) {
			// this logic may seam a bit strange like the entity should be tied
			// with the manager so a create of one object without validation
			// can populate all the fields
			processPendingFK();
			// Cleared only after processPendingFK returns; if it throws, dirty stays set and the
			// next lookup tries again.
			dirty = false;
		}
		return entityTable;
	}

	public EntityTable getEntityTable( Class entityClazz ) {

		EntityTable entityTable;

		if ( hashEntityTable.containsKey( entityClazz ) ) {
			entityTable = ( EntityTable ) hashEntityTable.get( entityClazz );
		}
		else {
			entityTable = new EntityTable( ctDB, entityClazz, this );

			hashEntityTable.put( entityClazz, entityTable );

			// The table goes into the map before checkFK runs, so any lookup of the same class
			// during checkFK gets this instance instead of building a second one.
			entityTable.checkFK();
			dirty = true;
		}

		return entityTable;
	}

	public void cleanEntity() {
		Iterator it = hashEntityTable.values().iterator();

		while ( it.hasNext() ) {
			( ( EntityTable ) it.next() ).clearResultList();
		}
	}

	public void setPeding() {
		this.peding = true;
	}

	private void checkEntity( Class entityClazz ) {
		if ( !entityClazz.isAnnotationPresent( Entity.class ) ) {
			throw new RuntimeException( "Class " + entityClazz.getName() + " is not a Entity class" );
		}
	}

	/**
	 * Tables call setPeding while processing to ask for another pass. Passes repeat until no table
	 * asks again, at most 10 times, after which it throws if one still asks.
	 */
	private void processPendingFK() {
		// The counting of the processing is for avoid possible irreparable
		// looping in the processing
		// the process would only assure that all the relationship are correctly
		// created
		// if there would be a big number relationship some of it may be missing
		byte count = 10;
		while ( peding && count > 0 ) {
			peding = false;
			Iterator it = hashEntityTable.values().iterator();
			while ( it.hasNext() ) {
				( ( EntityTable ) it.next() ).processPendingFK();
			}
			count--;
		}

		if ( peding ) {
			throw new RuntimeException(
					"Couldn't process all the pending Foreign Key" );
		}
	}

	public void lock( String entityName, Object pk, int lockMode ) throws ClassNotFoundException {
		getEntity( entityName ).lockByPk( pk, lockMode );
	}

	public void lock( Object entity, int lockMode ) {
		checkEntity( entity.getClass() );

		getEntity( entity.getClass() ).lock( entity, lockMode );
	}

	public void unlock( String entityName, Object pk ) throws ClassNotFoundException {
		getEntity( entityName ).unlockByPk( pk );
	}

	public void unlock( Object entity ) {
		checkEntity( entity.getClass() );

		getEntity( entity.getClass() ).unlock( entity );
	}

	void unlockAll( String entityName ) throws ClassNotFoundException {
		getEntity( entityName ).unlockAll();
	}

	void unlockAll() {
		try {
			// Releases every lock held through this database, not just those of one entity;
			// failure is logged and rethrown unchecked.
			ctDB.Unlock();
		}
		catch ( CTException e ) {
			Logger.getLogger( EntityTableManager.class.getName() ).log(
					Level.SEVERE, null, e );
			throw new RuntimeException( "Couldn't unlock all the locks for the current entity manager", e );
		}

	}

	private EntityTable getEntity( String entityName ) throws ClassNotFoundException {
		Class entityClazz = null;
		try {
			// The default loader is tried first. The secondary loader is used only when that
			// fails, and a null secondary loader rethrows the original exception.
			entityClazz = Class.forName( entityName );
		}
		catch ( ClassNotFoundException e ) {
			if ( secClassLoader == null ) {
				throw e;
			}
			entityClazz = secClassLoader.loadClass( entityName );
		}
		// Only annotated classes reach the cache through a name lookup.
		checkEntity( entityClazz );

		return getEntity( entityClazz );
	}

	ClassLoader getSecClassLoader() {
		return secClassLoader;
	}

	int getDefMaxCache() {
		return maxDefCacheSize;
	}

}
