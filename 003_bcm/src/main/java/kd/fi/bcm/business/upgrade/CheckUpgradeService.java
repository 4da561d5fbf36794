/*
 * upgradeCheck fills the account scope collections of a model's check templates from their plain
 * account lists. It finds the model's Account dimension and loads every check template of the
 * model with all fields. For each entry whose detailscope has no "accounttree" row, or whose
 * elimdetailscope has no "elimaccounttree" row, it adds one scope row per account. All loaded
 * templates are then saved, and the method returns at once when the model has no Account
 * dimension.
 */
package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CheckUpgradeService extends BcmUpgradeService {
	
	public static void upgradeCheck(Long modelId){
		QFilter qFilter = new QFilter("model", "=", modelId);
		//科目
		Long dimensions = getDimensions(modelId);
		if(dimensions == 0){
			return;
		}
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_checktmpl", String.join(",", EntityMetadataCache.getDataEntityType("bcm_checktmpl").getAllFields().keySet()), qFilter.toArray());
		for (DynamicObject dn: load){
			DynamicObjectCollection entryentity = dn.getDynamicObjectCollection("entryentity");
			entryentity.forEach(dy -> {
				//detailscope account elimaccount elimdetailscope
				DynamicObjectCollection detailscope = dy.getDynamicObjectCollection("detailscope");
				DynamicObjectCollection elimdetailscope = dy.getDynamicObjectCollection("elimdetailscope");
				
				//account---detailscope
				if(!detailscope.stream().anyMatch(p -> "accounttree".equals(p.getString("sign")))){
					dy.getDynamicObjectCollection("account").forEach(p -> {
						addAccount(p,detailscope,dimensions,"");
					});
				}
				//elimaccount---elimdetailscope
				if(!elimdetailscope.stream().anyMatch(p -> "elimaccounttree".equals(p.getString("elimsign")))){
					dy.getDynamicObjectCollection("elim_account").forEach(p -> {
						addAccount(p,elimdetailscope,dimensions,"elim");
					});
				}
			});
		}
		
		SaveServiceHelper.save(load);
	}

	/**
	 * The prefix, either "" or "elim", picks the field names; "elim" writes elimscope "10",
	 * elimsign "elimaccounttree", elimmemberid and elimdimension. Accounts without fbasedataid add
	 * no row.
	 */
	public static void addAccount(DynamicObject dn,DynamicObjectCollection dy,Long dimensions,String account) {
		DynamicObject fbasedataid = dn.getDynamicObject("fbasedataid");
		if(null != fbasedataid){
			DynamicObject dynamicObject = dy.addNew();
			dynamicObject.set(account+"scope", "10");
			dynamicObject.set(account+"sign", account+"accounttree");
			dynamicObject.set(account+"memberid",fbasedataid.getLong("id"));
			dynamicObject.set(account+"dimension",dimensions);
		}
	}
	
	private static Long getDimensions(Long modelid) {
		QFilter qFilter = new QFilter("model", "=", modelid)
				.and("number", "=", "Account");
		DynamicObject query = QueryServiceHelper.queryOne("bcm_dimension", "id", qFilter.toArray());
		// 0 tells upgradeCheck that the model has no Account dimension.
		return null == query ? 0l : query.getLong("id");
	}
	
}
