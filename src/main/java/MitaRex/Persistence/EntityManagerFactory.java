/*
 * Declares how callers get an entity manager: with its own connection, or over an existing
 * CTDatabase.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTDatabase;

public interface EntityManagerFactory {
	public EntityManager createEntityManager();
	public EntityManager createEntityManager(CTDatabase ctDB);

}
