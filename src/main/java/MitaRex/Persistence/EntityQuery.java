/*
 * Holds a filter expression with ":name" placeholders and an optional index name, and runs it
 * against one EntityTable. setParameter records values as strings. Each getResultList substitutes
 * them into a copy of the expression, clears the table manager's cached entities, then queries the
 * table. The stored expression keeps its placeholders, so the query can run again with new values.
 */
package MitaRex.Persistence;

import java.util.Enumeration;
import java.util.Hashtable;

public class EntityQuery {
	
	private EntityTable table = null;
	private String idxName = null;
	private String filterExpr;
	private EntityTableManager entityTableMgr;
	private Hashtable hashParms;
	
	EntityQuery(EntityTable entTable, String strQuery, String indexName, EntityTableManager entityTableMgr){
		
		hashParms = new Hashtable();
		table = entTable;
  		idxName = indexName;
  		filterExpr = strQuery;
  		this.entityTableMgr = entityTableMgr;
	}
	
	public String getFilterExpr(){
		
		return filterExpr;
	}

	/**
	 * The parameter must occur as ":name" in the expression; setting it again replaces the earlier
	 * value.
	 */
	public void setParameter(String param, Object value){
		
		if (filterExpr.indexOf(":" + param) < 0)
			throw new RuntimeException("Couldn't find parameter named: " + param + " in the conditional expression: " + filterExpr);
		
		// Values are kept as their toString text and inserted without quoting.
		hashParms.put(param, value.toString());
	}
	
	public Object getResultList(int lockMode){
		
			String filter = filterExpr;
			
			if (!hashParms.isEmpty())
				filter = replaceParms();
			
			//clean the cached entities before issuing the new query
			entityTableMgr.cleanEntity();
			
            // With no parameters set, the expression is used unchanged.
            return table.getResultList(idxName, 0, filter, null, lockMode);
	}

	public Object getResultList(){
	
		return getResultList(0);
		
	}

	private String replaceParms(){
		
		String filter = filterExpr;
		Enumeration strEnum = hashParms.keys();
		String param;
		String value;
	
		while(strEnum.hasMoreElements()){
			
			param = (String)strEnum.nextElement();
			value = (String)hashParms.get(param);
			filter = replaceParm(filter, param, value);
			
		}
		
		return filter;
	}
	
	/**
	 * Example: filter "age > :min and x < :minAge", param "min", value "5". The first match ends
	 * at a space and is replaced, the second is followed by "A" and skipped, giving "age > 5 and x
	 * < :minAge".
	 */
	private String replaceParm(String filter, String param, String value){
		
		String replaced = "";
		int paramIdx = 0;
		int testIdx;

		testIdx = filter.indexOf(":" + param, paramIdx);
		
		while(testIdx >= 0){

			// endIdx is just past the colon and name; copying resumes there after a replacement.
			int endIdx = testIdx + param.length() + 1;

			//a longer parameter name that starts with this one is left for its own replacement
			if (endIdx < filter.length() && Character.isJavaIdentifierPart(filter.charAt(endIdx))){
				testIdx = filter.indexOf(":" + param, endIdx);
				continue;
			}

			replaced = replaced.concat(filter.substring(paramIdx, testIdx)).concat(value);
			paramIdx = endIdx;
			testIdx = filter.indexOf(":" + param, paramIdx);
		}

		// The text after the last replaced occurrence, or the whole filter if none matched, is
		// appended unchanged.
		return replaced.concat(filter.substring(paramIdx));
	}
}
