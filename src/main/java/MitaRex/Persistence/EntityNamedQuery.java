/*
 * A query whose filter expression and index name come from a NamedQuery annotation's query and
 * index values.
 */
package MitaRex.Persistence;

import MitaRex.Persistence.Annotations.NamedQuery;

public class EntityNamedQuery extends EntityQuery{
	
	EntityNamedQuery(EntityTable entTable, NamedQuery namedQuery, EntityTableManager entityTableMgr){
		
		super(entTable, namedQuery.query(), namedQuery.index(), entityTableMgr);
	}
}
