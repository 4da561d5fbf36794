/*
 * Seeds and upgrades check-template data for consolidation models. setDefaultRootNode saves a root
 * catalog node first, because its five level-1 children (EICA, EIT, EOE, ECF and EOTHER) need the
 * id returned by that save as their parent. Each child is also linked to a process member. The
 * upgrade methods run either over every bcm_model whose reporttype is the CM application index, or
 * over a single model. One upgrade adds audit-trail scope rows to templates that have none. The
 * other copies the single account fields into empty multi-account collections and saves only the
 * templates it changed.
 */
package kd.fi.bcm.business.check.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class CheckTmplCatalogServiceHelper {

	/**
	 * Nothing looks up an existing root, so each call inserts a new set of six nodes for the
	 * model. An orgId of -1 means no node gets a modelorg value.
	 */
	public static void setDefaultRootNode(long modelid, long orgId) {
		// Set when the model has no process members under EJE; every child node then points at the
		// EJE member itself.
		boolean onlyEJE = false;
		QFBuilder qf = new QFBuilder("parent.number", "=", "EJE");
		qf.add("model", "=", modelid);
		// The map built below is keyed by each member's number. A type whose number has no
		// matching child member therefore gets a null process.
		DynamicObjectCollection dynProcess = QueryServiceHelper.query("bcm_processmembertree", "id,number", qf.toArray());
		// Fallback lookup: it fetches the EJE member itself, so that processMap.get of EJE's
		// number resolves in the onlyEJE branch.
		if (dynProcess.size() == 0){
			onlyEJE = true;
			qf.clear();
			qf.add("model", "=", modelid);
			qf.add("number", "=", "EJE");
			dynProcess = QueryServiceHelper.query("bcm_processmembertree", "id,number", qf.toArray());
		}
		Map<String, Long> processMap = new HashMap<>();
		// If two members share a number, the id put last wins.
		dynProcess.forEach(d -> processMap.put(d.getString("number"), d.getLong("id")));
		
		DynamicObject catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
		catalogTree.set("number", "root");
		catalogTree.set("model", modelid);
		catalogTree.set("name", LanguageUtil.getValue(ResManager.loadKDString("对账模板", "CheckTmplCatalogServiceHelper_0", "fi-bcm-business"), "CheckTmplCatalogServiceHelper_0", "fi-bcm-business"));
		catalogTree.set("parent", 0);
		catalogTree.set("longnumber", "root");
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		// Stays 0L when the save returns nothing usable, and in that case the children are saved
		// with parent 0, the same parent as the root.
		Object rootCatalogId = 0L;
		// The root is saved on its own, before the children, because each child's parent field
		// needs the id that this save returns.
		Object[] rootCatalog = BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
		if (rootCatalog != null && rootCatalog.length >= 1 && rootCatalog[0] instanceof DynamicObject) {
			DynamicObject returnDO = (DynamicObject) rootCatalog[0];
			rootCatalogId = returnDO.get("id");
		}
		// Each child repeats the root's fields and adds process and level 1. Only number, process,
		// name and longnumber ("root!" plus the type's number) change from type to type.
		catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
		catalogTree.set("number", ElimTypeEnum.EICA.getNumber());
		catalogTree.set("process", onlyEJE ? processMap.get(ElimTypeEnum.EJE.getNumber()) : processMap.get(ElimTypeEnum.EICA.getNumber()));
		catalogTree.set("model", modelid);
		// The translation map is looked up under "CheckTmplCatalog_" plus the type's number, and
		// LanguageUtil.getName combines it with the enum's own name.
		Map<Lang, String> info = LanguageUtil.getTranslate(ElimTypeEnum.EICA.getName(), "CheckTmplCatalog_" + ElimTypeEnum.EICA.getNumber(), "fi-bcm-business");
		catalogTree.set("name", LanguageUtil.getName(ElimTypeEnum.EICA.getName(),info));
		catalogTree.set("parent", rootCatalogId);
		catalogTree.set("longnumber", "root!"+ElimTypeEnum.EICA.getNumber());
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		catalogTree.set("level", 1);
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		// The save result is ignored here; only the root's returned id was needed for linking.
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });

		//组织内关联交易
		catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
		catalogTree.set("number", ElimTypeEnum.EIT.getNumber());
		catalogTree.set("process", onlyEJE ? processMap.get(ElimTypeEnum.EJE.getNumber()) : processMap.get(ElimTypeEnum.EIT.getNumber()));
		catalogTree.set("model", modelid);
		Map<Lang, String> info_EIT = LanguageUtil.getTranslate(ElimTypeEnum.EIT.getName(), "CheckTmplCatalog_" + ElimTypeEnum.EIT.getNumber(), "fi-bcm-business");
		catalogTree.set("name", LanguageUtil.getName(ElimTypeEnum.EIT.getName(),info_EIT));
		catalogTree.set("parent", rootCatalogId);
		catalogTree.set("longnumber", "root!"+ElimTypeEnum.EIT.getNumber());
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		catalogTree.set("level", 1);
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
		
		
		//权益投资
		catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
		catalogTree.set("number", ElimTypeEnum.EOE.getNumber());
		catalogTree.set("process", onlyEJE ? processMap.get(ElimTypeEnum.EJE.getNumber()) : processMap.get(ElimTypeEnum.EOE.getNumber()));
		catalogTree.set("model", modelid);
		Map<Lang, String> info_EOE = LanguageUtil.getTranslate(ElimTypeEnum.EOE.getName(), "CheckTmplCatalog_" + ElimTypeEnum.EOE.getNumber(), "fi-bcm-business");
		catalogTree.set("name", LanguageUtil.getName(ElimTypeEnum.EOE.getName(),info_EOE));
		catalogTree.set("parent", rootCatalogId);
		catalogTree.set("longnumber", "root!"+ElimTypeEnum.EOE.getNumber());
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		catalogTree.set("level", 1);
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
		
		//现金流
		catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
		catalogTree.set("number", ElimTypeEnum.ECF.getNumber());
		catalogTree.set("process", onlyEJE ? processMap.get(ElimTypeEnum.EJE.getNumber()) : processMap.get(ElimTypeEnum.ECF.getNumber()));
		catalogTree.set("model", modelid);
		Map<Lang, String> info_ECF = LanguageUtil.getTranslate(ElimTypeEnum.ECF.getName(), "CheckTmplCatalog_" + ElimTypeEnum.ECF.getNumber(), "fi-bcm-business");
		catalogTree.set("name", LanguageUtil.getName(ElimTypeEnum.ECF.getName(),info_ECF));
		catalogTree.set("parent", rootCatalogId);
		catalogTree.set("longnumber", "root!"+ElimTypeEnum.ECF.getNumber());
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		catalogTree.set("level", 1);
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
		
		//其他
		catalogTree = BusinessDataServiceHelper.newDynamicObject("bcm_checktmplcatalog");
		// EOTHER gets a catalog node just like the other types, although CheckExecutorFactory
		// throws for it.
		catalogTree.set("number", ElimTypeEnum.EOTHER.getNumber());
		catalogTree.set("process", onlyEJE ? processMap.get(ElimTypeEnum.EJE.getNumber()) : processMap.get(ElimTypeEnum.EOTHER.getNumber()));
		catalogTree.set("model", modelid);
		Map<Lang, String> info_EOTHER = LanguageUtil.getTranslate(ElimTypeEnum.EOTHER.getName(), "CheckTmplCatalog_" + ElimTypeEnum.EOTHER.getNumber(), "fi-bcm-business");
		catalogTree.set("name", LanguageUtil.getName(ElimTypeEnum.EOTHER.getName(),info_EOTHER));
		catalogTree.set("parent", rootCatalogId);
		catalogTree.set("longnumber", "root!"+ElimTypeEnum.EOTHER.getNumber());
		catalogTree.set("status", "C");
		catalogTree.set("enable", 1);
		catalogTree.set("modifier", RequestContext.get().getUserId());
		catalogTree.set("creator", RequestContext.get().getUserId());
		catalogTree.set("modifytime", TimeServiceHelper.now());
		catalogTree.set("createtime", TimeServiceHelper.now());
		catalogTree.set("level", 1);
		if (orgId != -1) {
			catalogTree.set("modelorg", orgId);
		}
		BusinessDataWriter.save(catalogTree.getDynamicObjectType(), new Object[] { catalogTree });
		
	}

	/**
	 * Runs the per-model audit-trail upgrade for each CM model. Each model loads and saves its own
	 * templates.
	 */
	public static void upgradeAudittrail(){
		QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model",
				"id,number", new QFilter[] { appfilter });
		for (DynamicObject model : doc) {
			upgradeAudittrail(model.getLong("id"));
		}
	}

	/**
	 * For every template in the model that has no audittrail row yet, adds to each entry one
	 * detailscope row pointing at ATTotal and one elimdetailscope row pointing at AutoJournal.
	 * Templates that already have such a row are skipped, so running it again adds nothing.
	 */
	public static void upgradeAudittrail(long modelId) {
		QFilter qf=new QFilter("model","=",modelId);
		// Every check template of the model is loaded, keyed by primary key, and then checked one
		// by one.
		Map<Object, DynamicObject> checkTmpls =BusinessDataServiceHelper.loadFromCache("bcm_checktmpl",new QFilter[]{qf});
		QFilter dimQf =new QFilter("number","=","AuditTrail");
		// The AuditTrail dimension is expected to exist for the model; the guard below covers only
		// the ATTotal and AutoJournal members.
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension",new QFilter[]{qf,dimQf});
		QFilter attotalQf = new QFilter("number", "=", "ATTotal");
		DynamicObject attotalDyn = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", new QFilter[]{qf, attotalQf});
		QFilter autojournalQf = new QFilter("number", "=", "AutoJournal");
		DynamicObject autojournalQfDyn = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", new QFilter[]{qf, autojournalQf});
		// If either member is missing, the model is left untouched.
		if(attotalDyn==null || autojournalQfDyn==null){
			return ;
		}
		for(DynamicObject checkTmpl :checkTmpls.values()){
			DynamicObjectCollection entries =checkTmpl.getDynamicObjectCollection("entryentity");
			boolean isHas = false;
			// One audittrail row in any entry marks the whole template as done, so the scan stops
			// at the first one it finds.
			for (DynamicObject entry : entries) {
				DynamicObjectCollection detailscopes = entry.getDynamicObjectCollection("detailscope");
				for (DynamicObject detail : detailscopes) {
					if("audittrail".equals(detail.get("sign"))){
						isHas = true;
						break;
					}
				}
				if(isHas){
					break;
				}
			}
			if(isHas){
				continue;
			}
			for (DynamicObject entry : entries) {
				DynamicObjectCollection detailscopes = entry.getDynamicObjectCollection("detailscope");
				DynamicObject audittrailDyn = detailscopes.addNew();
				audittrailDyn.set("id", GlobalIdUtil.genGlobalLongId());
				// The size is taken after addNew has appended the row, giving it the next 1-based
				// position; for example, three existing rows give seq 4.
				audittrailDyn.set("seq", detailscopes.size());
				audittrailDyn.set("dimension", dimension.getLong("id"));
				audittrailDyn.set("scope", 10);
				audittrailDyn.set("memberid", attotalDyn.getLong("id"));
				audittrailDyn.set("sign", "audittrail");

				DynamicObjectCollection elimdetailscopes = entry.getDynamicObjectCollection("elimdetailscope");
				DynamicObject elimaudittrailDyn = elimdetailscopes.addNew();
				elimaudittrailDyn.set("id", GlobalIdUtil.genGlobalLongId());
				// The elimination collection is numbered independently, by its own size after the
				// add.
				elimaudittrailDyn.set("seq", elimdetailscopes.size());
				elimaudittrailDyn.set("elimdimension", dimension.getLong("id"));
				elimaudittrailDyn.set("elimscope", 10);
				elimaudittrailDyn.set("elimmemberid", autojournalQfDyn.getLong("id"));
				elimaudittrailDyn.set("elimsign", "elimaudittrail");
			}
			//保存对账模板
			SaveServiceHelper.save(checkTmpl.getDataEntityType(),new DynamicObject[]{checkTmpl});
		}
	}
	
	/**
	 * Runs the per-model account migration for each CM model.
	 */
	public static void upgradeAccountMul(){
		QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model",
				"id,number", new QFilter[] { appfilter });
		for (DynamicObject model : doc) {
			upgradeAccountMul(model.getLong("id"));
		}
	}
	
	/**
	 * Copies account0 into the account collection and elim_account0 into elim_account, but only
	 * where the collection is still empty. Entries that already hold values are left alone, so
	 * running it again adds nothing.
	 */
	public static void upgradeAccountMul(long modelId) {
		QFilter qf=new QFilter("model","=",modelId);
		Map<Object, DynamicObject> checkTmpls =BusinessDataServiceHelper.loadFromCache("bcm_checktmpl",new QFilter[]{qf});
		Set<DynamicObject> addSet = new HashSet<>();
		for(DynamicObject checkTmpl :checkTmpls.values()){
			DynamicObjectCollection entries =checkTmpl.getDynamicObjectCollection("entryentity");
			boolean isUpdate = false;
			for (DynamicObject entry : entries) {
				DynamicObjectCollection account =entry.getDynamicObjectCollection("account");
				// For example, an entry with an empty account and a set account0 gains one row
				// whose fbasedataid is account0; if account0 is null, the entry is left unchanged.
				if(account.size() == 0){
					DynamicObject account0 = entry.getDynamicObject("account0");
					if(account0 != null){
						DynamicObject addNew = account.addNew();
						// Each added row gets a fresh global id as its pkid.
						addNew.set("pkid",  GlobalIdUtil.genGlobalLongId());
						addNew.set("fbasedataid", account0);
						isUpdate = true;
					}
				}
				
				DynamicObjectCollection elim_account =entry.getDynamicObjectCollection("elim_account");
				if(elim_account.size() == 0){
					DynamicObject elim_account0 = entry.getDynamicObject("elim_account0");
					if(elim_account0 != null){
						DynamicObject addNew = elim_account.addNew();
						addNew.set("pkid",  GlobalIdUtil.genGlobalLongId());
						addNew.set("fbasedataid", elim_account0);
						isUpdate = true;
					}
				}
			}
			// Without braces this if governs only the add below it; the comment in between does
			// not change that.
			if(isUpdate)
			//保存对账模板
			addSet.add(checkTmpl);
		}
		// A single batch save covers every changed template of the model and is skipped when none
		// changed.
		if(addSet.size()>0){
			SaveServiceHelper.save(addSet.toArray(new DynamicObject[0]));
		}
	}

}
