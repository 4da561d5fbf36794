/*
 * Adds the exchange-rate organization view to one or more consolidation models and makes the
 * models' rate organizations use it. doupgrade first drops, in place, every model whose OLAP
 * server cannot be reached. For the remaining models, it runs four steps in a single transaction.
 * It creates the missing DefaultRateScheme view, inserts the RateEntity root under Entity, and
 * re-parents the exchange-rate entities under that root. It then registers RateEntity in each
 * model's OLAP cube. Each step reads what the earlier ones saved, so their order matters.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.CslSchemeEnum;

/**
 * 新增汇率方案及汇率组织的升级
 */
public class RateCslSchemeUpgradeService extends AbstractUpgradeService {

	/**
	 * Long number of the RateEntity tree node, formed as parent number, "!", own number.
	 */
	private static final String ENTITY_RATE_ENTITY = "Entity!RateEntity";

	public RateCslSchemeUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context){
		super(parentNumbers,number,name,context);
	}

	/** Served by name (ServiceFactoryImpl): no model upgrade context; doupgrade takes the models. */
	public RateCslSchemeUpgradeService(){
		this(Collections.singletonList("dimension"), "rate", LanguageUtil.getValue("汇率组织视图", "ModelUpgradeLogPlugin_14", "fi-bcm-formplugin"), null);
	}

	/**
	 * Nothing is loaded ahead of time; all queries run inside doupgrade.
	 */
	@Override
	protected void readyUpgradeData() {
	}

	@Override
	void saveData() {
		// Wraps the context's single model into a set so this path and the by-name path share
		// doupgrade.
		HashSet<Long> modelId = new HashSet<>(1);
		modelId.add(context.getModelId());
		doupgrade(modelId);
	}


	/**
	 * Any failure in the four steps marks the transaction for rollback, so nothing from the
	 * partial run is saved, and is rethrown unchecked.
	 */
	public void doupgrade(Set<Long> models) {
		// 检查olap是否可用
		checkOlap(models);

		try(TXHandle handle = TX.required()) {
			try{
				//更新视图
				updateRateView(models);
				// 插入汇率方案根
				addRateRoot(models);
				//更新维度方案
				updateOrgCslscheme(models);
				//更新olap
				addRateRootToOlap(models);
			}catch (Exception e) {
				handle.markRollback();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Creates a DefaultRateScheme view only for models that lack one, parented to that model's
	 * root scheme. For example, for models {1,2}, if model 1 already has one and model 2's root
	 * has id 50, one row is saved, for model 2, with parent 50.
	 */
	private void updateRateView(Set<Long> models) {
		QFilter qf = new QFilter("number", QCP.in, new String[]{ "DefaultRateScheme", "root" }).and("model", QCP.in, models);
		DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id,model,number", new QFilter[]{ qf });
		ArrayList<Long> ids = new ArrayList<>(models);
		HashMap<Long, Long> map = new HashMap<>(16);
		for (DynamicObject dynamicObject : dyc) {
			if ("DefaultRateScheme".equals(dynamicObject.getString("number"))) {
				ids.remove(dynamicObject.getLong("model"));
			} else{
				if ("root".equals(dynamicObject.getString("number"))) {
					// A model without a root row leaves the new view's parent null.
					map.put(dynamicObject.getLong("model"), dynamicObject.getLong("id"));
				}
			}
		}
		DynamicObject[] dynamicObjects = new DynamicObject[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
			obj.set("number", "DefaultRateScheme");
			obj.set("name", CslSchemeEnum.DefaultRate.getName());
			obj.set("model", ids.get(i));
			obj.set("isleaf", 1);
			obj.set("isenable", CslSchemeEnum.DefaultRate.isIsenable());
			obj.set("nodetype", CslSchemeEnum.DefaultRate.getNodetype());
			obj.set("level", CslSchemeEnum.DefaultRate.getLevel());
			obj.set("longnumber", CslSchemeEnum.DefaultRate.getLongnumber());
			obj.set("islegalorgview", 1);
			obj.set("parent", map.get(ids.get(i)));
			obj.set("creater", 1L);
			obj.set("modifier", 1L);
			obj.set("createdate", BCMConstant.PRESET_CREATE_TIME);
			obj.set("modifytime", BCMConstant.PRESET_CREATE_TIME);
			dynamicObjects[i] = obj;
		}
		SaveServiceHelper.save(dynamicObjects);
	}


	/**
	 * 向成员表中插入RateEntity成员 并向其成员树也插入RateEntity成员的信息
	 */
	private void addRateRoot(Set<Long> models) {
		QFilter qf = new QFilter("number", QCP.equals, "RateEntity").and("model", QCP.in, models);
		DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_entitymembertree", "id,model", new QFilter[]{ qf });
		ArrayList<Long> ids = new ArrayList<>(models);
		for (DynamicObject dynamicObject : dyc) {
			ids.remove(dynamicObject.getLong("model"));
		}
		List<DynamicObject> dynamicList = new ArrayList<>(10);
		for (int i = 0; i < ids.size(); i++) {
			// 插入成员表中数据
			DynamicObject rateRootMember = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");
			DimensionServiceHelper.initDimensionDyObjectWithOrg(rateRootMember);
			rateRootMember.set("name", ResManager.loadKDString("默认汇率根组织", "RateCslSchemeUpgradeService_0", "fi-bcm-business"));
			rateRootMember.set("number", "RateEntity");
			rateRootMember.set("model", ids.get(i));
			QFilter qFilter = new QFilter("model", QCP.equals, ids.get(i));
			qFilter.and("number", QCP.equals, "Entity");
			DynamicObject col = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{ qFilter });
			rateRootMember.set("dimension", col.get("id"));
			rateRootMember.set("status", "C");
			rateRootMember.set("enable", "1");
			rateRootMember.set("createtime", BCMConstant.PRESET_CREATE_TIME);
			rateRootMember.set("modifytime", BCMConstant.PRESET_CREATE_TIME);
			rateRootMember.set("creator", 1L);
			rateRootMember.set("modifier", 1L);
			// The member is written at once so the tree node below can reference it as its member.
			BusinessDataWriter.save(rateRootMember.getDynamicObjectType(), new DynamicObject[]{rateRootMember});
			// 插入成员树中数据
			DynamicObject rateTree = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
			rateTree.set("status", "C");
			rateTree.set("enable", "1");
			rateTree.set("createtime", BCMConstant.PRESET_CREATE_TIME);
			rateTree.set("modifytime", BCMConstant.PRESET_CREATE_TIME);
			rateTree.set("model", ids.get(i));
			rateTree.set("dimension", col.get("id"));
			QFilter filter1 = new QFilter("model", QCP.equals, ids.get(i)).and("number", QCP.equals, "Entity");
			// RateEntity hangs under the model's Entity node at level 2, matching
			// ENTITY_RATE_ENTITY.
			DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name", new QFilter[]{ filter1 });
			rateTree.set("parent", entity);
			rateTree.set("level", 2);
			rateTree.set("member", rateRootMember);
			rateTree.set("storagetype", "4");
			rateTree.set("isleaf", false);
			rateTree.set("longnumber", ENTITY_RATE_ENTITY);
			rateTree.set("number", "RateEntity");
			rateTree.set("name", ResManager.loadKDString("汇率组织", "RateCslSchemeUpgradeService_1", "fi-bcm-business"));
			rateTree.set("issysmember", 1);
			rateTree.set("isexchangerate", true);
			// 排序号
			rateTree.set("dseq", 1000);
			rateTree.set("creator", 1L);
			rateTree.set("modifier", 1L);
			dynamicList.add(rateTree);
		}
		SaveServiceHelper.save(dynamicList.toArray(new DynamicObject[dynamicList.size()]));
	}

	/**
	 * 插入Olap维
	 */
	private void addRateRootToOlap(Set<Long> models) {
		QFilter qf = new QFilter("number", QCP.equals, "RateEntity").and("model", QCP.in, models);
		DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_entitymembertree", "id,model", new QFilter[]{ qf });
		ArrayList<Long> ids = new ArrayList<>(dyc.size());
		for (DynamicObject dynamicObject : dyc) {
			ids.add(dynamicObject.getLong("model"));
		}
		for (int i = 0; i < ids.size(); i++) {
			QFilter qFilter1 = new QFilter("id", QCP.equals, ids.get(i));
			DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number,name", new QFilter[]{ qFilter1 });
			// The loop values are model ids taken from the tree rows, not tree node ids.
			OlapServiceHelper.createMember(model.getString("number"), "Entity", "RateEntity", 5, "Entity");
		}
	}

	/**
	 * Loads every exchange-rate node of the models, RateEntity itself included. Changes apply only
	 * to models that have a RateEntity.
	 */
	private void updateOrgCslscheme(Set<Long> models) {
		QFilter qFilter = new QFilter("model", QCP.in, models);
		QFilter qFilter2 = new QFilter("ISEXCHANGERATE", QCP.equals, String.valueOf(1));
		DynamicObject[] eneitys = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,createtime,cslscheme,model,number,parent,level,longnumber,bizchangerds.bizmodifytime,bizchangerds.bizmodifier,bizchangerds.bizeffdate,bizchangerds.changetype", new QFilter[]{ qFilter,qFilter2 });
		if (eneitys.length == 0) {
			return;
		}
		Map<Long, Long> parentIds = new HashMap<>(16);
		// 设置RateEntity的父组织ID
		for (DynamicObject eneity : eneitys) {
			if ("RateEntity".equals(eneity.getString("number"))) {
				parentIds.put(eneity.getLong("model.id"), eneity.getLong("id"));
			}
		}
		// 查询数据的汇率方案为 默认汇率方案
		QFilter qf2 = new QFilter("number", QCP.equals, "DefaultRateScheme").and("model", QCP.in, models);
		DynamicObjectCollection cslschemes = QueryServiceHelper.query("bcm_cslscheme", "id,model", new QFilter[]{ qf2 });
		// The row type for new change records comes from the first loaded node; the empty check
		// above guarantees one exists.
		DynamicObjectType entityType = eneitys[0].getDynamicObjectCollection("bizchangerds").getDynamicObjectType();
		for (DynamicObject entity : eneitys) {
			if (parentIds.get(entity.getLong("model.id")) != null) {
				if (!"RateEntity".equals(entity.getString("number"))) {
					// For example, node R01 becomes Entity!RateEntity!R01 at level 3, directly
					// under RateEntity.
					entity.set("longnumber", "Entity!RateEntity!" + entity.getString("number"));
					entity.set("parent", parentIds.get(entity.getLong("model.id")));
					entity.set("level", 3);
				}
				// Points the node at the model's DefaultRateScheme, which updateRateView created
				// earlier in the same transaction.
				for (DynamicObject cslscheme : cslschemes) {
					if (entity.getLong("model.id") == cslscheme.getLong("model")) {
						entity.set("cslscheme", cslscheme.getLong("id"));
					}
				}
				// 子表无数据,且number非根节点
				if (entity.getDynamicObjectCollection("bizchangerds").size() < 1
						&& !"RateEntity".equals(entity.getString("number"))
						&& !"RatePreset".equals(entity.getString("number"))) {
					// Seeds a change record of type 1, dated at the node's creation time, for
					// nodes without change history.
					DynamicObject tmpData = new DynamicObject(entityType);
					tmpData.set("bizmodifytime", entity.getDate("createtime"));
					tmpData.set("bizmodifier", 1L);
					tmpData.set("bizeffdate", entity.getDate("createtime"));
					tmpData.set("changetype", 1);
					entity.getDynamicObjectCollection("bizchangerds").add(tmpData);
				}
			}
		}
		// The loaded array holds only these nodes, so all changes are saved in one call.
		SaveServiceHelper.save(eneitys);
	}

	// 检查olap是否可用
	private Set<Long> checkOlap(Set<Long> models) {
		Iterator<Long> iterator = models.iterator();
		while (iterator.hasNext()) {
			Long modelId = iterator.next();
			DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_model", "number,datasource", new QFilter[] {new QFilter("id", QCP.equals, modelId)});
			// A model row that is missing counts as unreachable, the same as a failed connection.
			if (modelDyn == null || !checkConnection(modelDyn.getLong("datasource"))) {
				iterator.remove();
			}
		}
		return models;
	}

	// 检查olap是否可用
	private boolean checkConnection(long datasourceId) {
		QFilter idFilter = new QFilter("id", QCP.equals, datasourceId);
		DynamicObject dyn = QueryServiceHelper.queryOne("bcm_datasourceedit", "serveraddress,port,username,password", new QFilter[] {idFilter});
		if (dyn == null) return false;
		String serveraddress = dyn.getString("serveraddress");
		String port = dyn.getString("port");
		String username = dyn.getString("username");
		String password = dyn.getString("password");
		// Builds the OLAP web service endpoint from the data source's address and port.
		String conn = "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap";
		return OlapServiceHelper.checkIsOnline(conn, username, password);
	}
}
