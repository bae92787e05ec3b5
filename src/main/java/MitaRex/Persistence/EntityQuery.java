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

	public void setParameter(String param, Object value){
		
		if (filterExpr.indexOf(":" + param) < 0)
			throw new RuntimeException("Couldn't find parameter named: " + param + " in the conditional expression: " + filterExpr);
		
		hashParms.put(param, value.toString());
	}
	
	public Object getResultList(int lockMode){
		
			String resultList = filterExpr;
			
			if (!hashParms.isEmpty())
				resultList = replaceParms();
			
			//clean the cached entities before issuing the new query
			entityTableMgr.cleanEntity();
			
            return table.getResultList(idxName, 0, resultList, null, lockMode);
	}

	public Object getResultList(){
	
		return getResultList(0);
		
	}

	private String replaceParms(){
		
		String resultList = filterExpr;
		Enumeration strEnum = hashParms.keys();
		String param;
		String value;
	
		while(strEnum.hasMoreElements()){
			
			param = (String)strEnum.nextElement();
			value = (String)hashParms.get(param);
			resultList = replaceParm(resultList, param, value);
			
		}
		
		return resultList;
	}
	
	private String replaceParm(String resultList, String param, String value){
		
		String finalList = "";
		int paramIdx = 0;
		int testIdx;

		testIdx = resultList.indexOf(":" + param, paramIdx);
		
		while(testIdx >= 0){

			int endIdx = testIdx + param.length() + 1;

			//a longer parameter name that starts with this one is left for its own replacement
			if (endIdx < resultList.length() && Character.isJavaIdentifierPart(resultList.charAt(endIdx))){
				testIdx = resultList.indexOf(":" + param, endIdx);
				continue;
			}

			finalList = finalList.concat(resultList.substring(paramIdx, testIdx)).concat(value);
			paramIdx = endIdx;
			testIdx = resultList.indexOf(":" + param, paramIdx);
		}

		return finalList.concat(resultList.substring(paramIdx));
	}
}
