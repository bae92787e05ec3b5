/*
 * Reads one PersistenceConfig when constructed and gives that same config to every
 * EntityManagerImpl it creates, so all managers from one factory share its settings and entity
 * classes. The no-argument create opens a fresh connection for each manager, while the other works
 * over the caller's database.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTDatabase;

import java.io.File;
import java.util.Map;

class EntityManagerFactoryImpl implements EntityManagerFactory{
	/**
	 * Set only by load, so it is non-null once either constructor returns.
	 */
	private PersistenceConfig persConfig;
	
	public EntityManagerFactoryImpl(File xmlFile, String persistenceUnitName, Map netProperties, ClassLoader secClassLoader){
		
		load(xmlFile, persistenceUnitName, netProperties, secClassLoader);
	}
	
	/**
	 * Same as the four-argument constructor, but with no secondary class loader.
	 */
	public EntityManagerFactoryImpl(File xmlFile, String persistenceUnitName, Map netProperties){
		
		load(xmlFile, persistenceUnitName, netProperties, null);
	}
		
	public EntityManager createEntityManager(){
		
	return new EntityManagerImpl(persConfig);
		
	}

	public EntityManager createEntityManager(CTDatabase ctDB){
		
	return new EntityManagerImpl(persConfig, ctDB);
		
	}
	
	private void load(File xmlFile, String persistenceUnitName, Map netProperties, ClassLoader secClassLoader){
		
		persConfig = new PersistenceConfig(xmlFile, persistenceUnitName, netProperties, secClassLoader);		
	}

}
