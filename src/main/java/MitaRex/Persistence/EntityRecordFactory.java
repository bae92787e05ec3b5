/*
 * Supplies pooled CTRecord objects for one CTTable to an Apache Commons Pool. New records have
 * auto-commit on, and a record is valid only while it has a handle. On activation, any result set
 * still active on a record is switched with SetOnOff before the record is reused. destroy and
 * passivate do nothing.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTRecord;
import MitaRex.CtreeDb.CTResultSet;
import MitaRex.CtreeDb.CTTable;

import org.apache.commons.pool.PoolableObjectFactory;

class EntityRecordFactory implements PoolableObjectFactory{
    
    CTTable _table;
    
    public EntityRecordFactory(CTTable ctTable){
        
        _table = ctTable;
    }
    
    
    public Object makeObject() throws Exception {
        
        CTRecord rec = new CTRecord(_table);
        
        rec.SetAutoCommit(true);
        
        return rec;
    }
    
    public void destroyObject(Object obj) throws Exception{
        
    }
    
    public boolean validateObject(Object obj){
            
        CTRecord rec = (CTRecord)obj;
        
        // a record without a handle is no longer usable
        return (rec.GetHandle() != null);    
    }
    
    public void activateObject(Object obj) throws Exception{
        
    	CTRecord rec = (CTRecord)obj;
    	CTResultSet rs = rec.GetActiveResultSet();
        
        if (rs != null)
        	rs.SetOnOff(rec, false, true, 0);
        
     }
    
    public void passivateObject(Object obj) throws Exception{ 
        
    }
    
}
