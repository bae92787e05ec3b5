/*
 * Keeps up to twelve records of one table for reuse: getRecord borrows from a commons-pool
 * GenericObjectPool, which builds new records through EntityRecordFactory, and releaseRecord hands
 * them back.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTRecord;
import MitaRex.CtreeDb.CTTable;

import java.io.Serializable;

import org.apache.commons.pool.impl.GenericObjectPool;

class EntityRecordPool implements Serializable {

	private GenericObjectPool recordPool;
	private static final int POOL_SIZE = 12;

	public EntityRecordPool( CTTable table ) {
		GenericObjectPool.Config cfg = new GenericObjectPool.Config();
		// maxActive caps how many records are out at once, and maxIdle lets all twelve stay cached
		// after release.
		cfg.maxActive = POOL_SIZE;
		cfg.maxIdle = POOL_SIZE;

		recordPool = new GenericObjectPool( new EntityRecordFactory( table ), cfg );
	}
	public CTRecord getRecord() throws Exception {
		return ( CTRecord ) recordPool.borrowObject();
	}

	public void releaseRecord( CTRecord record ) throws Exception {
		recordPool.returnObject( record );
	}
}
