/*
 * Wraps one c-tree index found by name on an entity table's CTTable when constructed. If the
 * lookup throws, construction fails with an unchecked exception that names the index.
 */
package MitaRex.Persistence;

import MitaRex.CtreeDb.CTException;
import MitaRex.CtreeDb.CTIndex;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Class managing index objects in Java to reference CTIndex in c-treeACE
 */
class EntityIndex
{
    private CTIndex index;

    EntityIndex( EntityTable table, String indexName )
    {
        try
        {
            index = table.getCTTable().GetIndex( indexName );
        }
        catch( CTException e )
        {
            Logger.getLogger(EntityIndex.class.getName()).log(Level.SEVERE, null, e);
            throw new RuntimeException( "Couldn't find index " + indexName, e );
        }
    }

    public CTIndex getIndex()
    {
        return index;
    }




}
