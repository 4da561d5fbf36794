/*
 * Runs the data upgrades for the consolidation module: it builds consolidation schemes for a
 * model's entity tree, copies or converts permission rows between permission items, and keeps a
 * log of which upgrade classes have run. In the scheme path, the level-2 entity tree members are
 * read, and a root scheme and child schemes are created. Each tree node's cslscheme is then set by
 * matching its long number against the scheme map, all inside one transaction. In the permission
 * paths, a query handler streams rows and writes them in batches of 2000 through a save or delete
 * helper. Whether the newer platform columns exist decides which columns are read and written. The
 * upgrade-record methods are meant to be used together: the fid returned by the lookup chooses
 * between insert and update.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description:升级服务Helper
 */
public class UpgradeServiceHelper {

	public static final String USER = "user";

	public static final String ENTRYENTITY = "entryentity";

	private static final String FID = "fid";

	private static final String FSEQ = "fseq";

	private static final String FCONTROLMODE = "fcontrolmode";

	private static final String FPERMITEMID = "fpermitemid";

	private static final String FENTITYTYPEID = "fentitytypeid";

	private static final String FBIZAPPID = "fbizappid";

	private static final String FSOURCE = "fsource";

	private static final String FBIZROLEID = "fbizroleid";

	private static final String FUSERID = "fuserid";

	private static final String FDIMTYPE = "fdimtype";

	private static final String FDIMID = "fdimid";

	private static final String FISINCLUDESUB = "fisincludesub";

	private static final String FROLEID = "froleid";

	private static final String FINHERITMODE = "finheritmode";

	private static final String FORGID = "forgid";

	private static final String FENTRYID = "fentryid";

	private static final String FUSERGROUPID = "fusergroupid";

	/**
	 * Table and column names of the upgrade record; isExistTableAndField requires all of these
	 * columns to be present.
	 */
	private static final String T_BCM_UPGRADE_RECORD = "t_bcm_upgraderecord";

	private static final String F_UPGRADE_TYPE = "fupgradetype";

	private static final String F_UPGRADE_TIME = "fupgradetime";

	private static final String F_UPGRADE_NAME = "fupgradename";

	private static final String F_UPGRADE_CLASS = "fupgradeclass";

	/**
	 * Key under which isExistTableAndField caches its result in the thread cache.
	 */
	private static final String BCM_UPGRADE_SERVICE_IS_EXIST_TABLE_AND_FIELD = "BcmUpgradeService#isExistTableAndField";

	/**
	 * Business app ids used as literal fbizappid filter values when only one product's rows are
	 * processed.
	 */
	private static final String CMAPPID = "11H66HLOX4IC";

	private static final String RPTAPPID = "L/B5N23NCFS";

	/**
	 * Wraps the literal app ids in the filter text, because they are appended into the SQL rather
	 * than bound as parameters.
	 */
	private static final String QUOTER = "'";

	/**
	 * Only a capacity hint for collections whose real size is unknown in advance.
	 */
	private static final int DFTCOLNUM = 16;

	/**
	 * Zero id: in the record helpers it marks "no record yet", and in the role upgrade it marks
	 * rows to skip.
	 */
	private static final long DFTID = 0L;

	/**
	 * Batch size for streamed permission rows and the page size when reading model admin entries.
	 */
	private static final int BATCH2COUNT = 2000;

	/**
	 * 升级报表口径方案定制
	 */
	public static void upgradeOrgScheme(long modelid, IFormView view, String callbackClassName) {
		// One level-2 member means there is no choice to make, so selectInfo "1" (one scheme per
		// level-2 member) is applied at once. Any other count, including zero, opens the
		// bcm_upgradeorgview form with the model id, and that form makes the choice.
		DynamicObject[] orgs = getOrgLevel2List(modelid);
		// 二级成员为唯一，根组织下唯一，统一采用默认单调整视图
		if (orgs.length == 1) {
			upgradeCslScheme(modelid, "1");
			showUpgradeInfo(ResManager.loadKDString("升级成功", "UpgradeServiceHelper_2", "fi-bcm-business", new Object[0]), view);
		} else {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setCustomParam("modelId", modelid);
			showParameter.setFormId("bcm_upgradeorgview");
			// Without a class name no close callback is registered, so the caller gets no
			// "upgradeorgschemecallback" when the form closes.
			if (callbackClassName != null) {
				showParameter.setCloseCallBack(new CloseCallBack(callbackClassName, "upgradeorgschemecallback"));
			}
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			view.showForm(showParameter);
		}
	}

	/**
	 * Shows the given message in a modal info form; the text is handed to the form through the
	 * "operationInfo" custom parameter.
	 */
	public static void showUpgradeInfo(String info, IFormView view) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("operationInfo", info);
		showParameter.setFormId("bcm_upgradeorgviewinfo");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}

	/**
	 * Root, schemes, a possible EntityTotal member and all tree updates share one required
	 * transaction. Any exception marks it for rollback and is rethrown as a KDBizException
	 * carrying e.toString(), so a partial upgrade is not kept.
	 */
	public static void upgradeCslScheme(long modelid, String selectInfo) {
		try(TXHandle tx = TX.required()) {
			try {
				// 创建根节点
				long parentId = createRoot(modelid);
				// Keys are entity long numbers and values are scheme ids. The map is empty when
				// the model has no level-2 member, so in that case no tree node gets a cslscheme.
				Map<String, Long> schemeMap = createSchemes(modelid, parentId, selectInfo);
				QFilter filter = new QFilter("model", "=", modelid);
				QFilter rateFilter = new QFilter("isexchangerate", "=", Boolean.FALSE);
				// The tree is loaded after createSchemes has run, so when EntityTotal was built,
				// its new node and the moved long numbers are already in this result.
				DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_entitymembertree", "number,longnumber,level,cslscheme", new QFilter[] {filter,rateFilter}, "level");
				for (Map.Entry<String, Long> entry : schemeMap.entrySet()) {
					for (DynamicObject dot : collection) {
						// A key matches its own node and every descendant. For example, key
						// "Entity!A" matches "Entity!A" and "Entity!A!A01" but not "Entity!AB",
						// because the "!" separator is required.
						if (entry.getKey().equalsIgnoreCase(dot.getString("longnumber")) || dot.getString("longnumber").startsWith(entry.getKey() + "!")) {
							dot.set("cslscheme", entry.getValue());
						}
					}
				}
				// The whole loaded tree is saved, including nodes whose scheme was not changed.
				SaveServiceHelper.save(collection);
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		}
	}

	/**
	 * Persists a new root scheme from CslSchemeEnum.Root with parent 0 and returns its id, which
	 * becomes the parent of every scheme built by createSchemes. Each call inserts a further root
	 * row.
	 */
	public static long createRoot(long modelid) {
		// 初始化根节点数据
		CslSchemeEnum root = CslSchemeEnum.Root;

		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
		obj.set("number",root.getNumber());
		obj.set("name", root.getName());
		obj.set("model", modelid);
		obj.set("isleaf", root.isLeaf());
		obj.set("isenable", root.isIsenable());
		obj.set("nodetype", root.getNodetype());
		obj.set("level", root.getLevel());
		obj.set("longnumber",root.getLongnumber());
		obj.set("parent", 0);
		// The id is read from the object returned by the save, because this object was not given
		// one before saving.
		DynamicObject[] parent = SaveServiceHelper.save(new DynamicObject[] {obj});
		return parent[0].getLong("id");
	}

	/**
	 * Chooses the scheme layout. No level-2 member gives a single "DefaultScheme" that is not
	 * entered in the result map. selectInfo "1" gives one scheme per level-2 member, keyed by its
	 * long number. Any other value builds the EntityTotal layout.
	 */
	private static Map<String, Long> createSchemes(long modelid,long parentId,String selectInfo) {
		DynamicObject[] orgs = getOrgLevel2List(modelid);
		Map<String, Long> results = new HashMap<>();
		List<DynamicObject> schemes = new ArrayList<>();
		if (orgs.length == 0) {
			// 组织为空时
			Long id = DBServiceHelper.genGlobalLongId();
			DynamicObject temp = buildSingleScheme(modelid,parentId,id,"DefaultScheme");
			schemes.add(temp);
		} else if ("1".equals(selectInfo)){
			for (DynamicObject dot : orgs) {
				Long id = DBServiceHelper.genGlobalLongId();
				DynamicObject temp = buildSingleScheme(modelid,parentId,id,dot.getString("number"));
				schemes.add(temp);
				results.put(dot.getString("longnumber"), id);
			}
		} else {
			// Only the first level-2 member is passed; its parent and currency are reused for the
			// new EntityTotal node.
			buildEntityTotalScheme(modelid, parentId, orgs[0], results, schemes);
		}
		// All schemes collected in the branches above are saved in one call. In the EntityTotal
		// branch this happens after the member and tree node have already been saved.
		SaveServiceHelper.save(schemes.toArray(new DynamicObject[0]));
		return results;
	}

	/**
	 * Returns the level-2 nodes of the model's non-exchange-rate entity tree. parent.id and
	 * currency.id are loaded because buildEntityTotalScheme copies them to the new node.
	 */
	public static DynamicObject[] getOrgLevel2List(long modelid) {
		QFilter filter = new QFilter("model", "=", modelid);
		filter.and("isexchangerate", "=", Boolean.FALSE);
		filter.and("level", "=", 2);
		return BusinessDataServiceHelper.load("bcm_entitymembertree", "number,longnumber,level,cslscheme,parent.id,currency.id",
				new QFilter[]{filter});
	}

	/**
	 * 组织汇总方案构造
	 * @param modelid
	 * @param parentId
	 * @param org
	 * @param results
	 * @param schemes
	 */
	private static void buildEntityTotalScheme(long modelid, long parentId, DynamicObject org, Map<String, Long> results,
			List<DynamicObject> schemes) {
		// 1、构建组织汇总方案
		String number = "EntityTotal";
		// A single scheme named EntityTotal; every existing entity ends up below the new node and
		// is later mapped to this scheme.
		Long id = DBServiceHelper.genGlobalLongId();
		DynamicObject temp = buildSingleScheme(modelid,parentId,id,number);
		schemes.add(temp);
		// 2、新增组织汇总成员EntityTotal
		DynamicObject memberOrg = BusinessDataServiceHelper.newDynamicObject("bcm_entitymember");
		Long memberId = DBServiceHelper.genGlobalLongId();
		String name = ResManager.loadKDString("组织汇总", "UpgradeServiceHelper_1", "fi-bcm-business", new Object[0]);
		memberOrg.set("id", memberId);
		memberOrg.set("number", number);
		memberOrg.set("name", name);
		memberOrg.set("model", modelid);
		// Common dimension fields are filled after the explicit values above have been set on the
		// member.
		DimensionServiceHelper.initDimensionDyObject(memberOrg);
		SaveServiceHelper.save(new DynamicObject[] {memberOrg});
		// 3、组织树新增节点组织汇总EntityTotal
		String longNumber = "Entity!" + number;
		DynamicObject entityTotalOrg = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
		Long orgId = DBServiceHelper.genGlobalLongId();
		//公共字段
		DimensionServiceHelper.initDimensionDyObject(entityTotalOrg);
		entityTotalOrg.set("id", orgId);
		entityTotalOrg.set("number", number);
		entityTotalOrg.set("name", name);
		entityTotalOrg.set("model", modelid);
		entityTotalOrg.set("isleaf",false);
		entityTotalOrg.set("storagetype",2);
		entityTotalOrg.set("level", 2);
		entityTotalOrg.set("longnumber", longNumber);
		entityTotalOrg.set("aggoprt", 5);
		entityTotalOrg.set("isindependentorg", 1);
		entityTotalOrg.set("isinnerorg", 1);
		entityTotalOrg.set("member", memberId);
		// The new node takes the parent of the first level-2 member, so at level 2 it sits beside
		// the current members until they are moved under it.
		entityTotalOrg.set("parent", org.getString("parent.id"));
		entityTotalOrg.set("currency", org.getLong("currency.id"));
		QFilter qFilter = new QFilter("model", "=", modelid);
		qFilter.and("number", "=", "Entity");
		DynamicObject col = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{qFilter});
		entityTotalOrg.set("dimension",col.getLong("id"));
		Date now = new Date();
		String userId = RequestContext.get().getUserId();
		// One business-change record and one name-change record are added, each with seq 1 and
		// effective from the model's begin date, so the node is valid for the whole model period.
		Date beginDate = EntityVersioningUtil.getModelBeginDate(modelid);
		DynamicObjectCollection bizRecords = entityTotalOrg.getDynamicObjectCollection("bizchangerds");
		DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
		bizRecord.set("changetype",OrgBizChangeTypeEnum.initNewlyAdded.getValue());
		bizRecord.set("bizeffdate",beginDate);
		bizRecord.set("bizmodifier",userId);
		bizRecord.set("bizmodifytime",now);
		bizRecord.set("seq", 1);
		bizRecords.add(bizRecord);
		DynamicObjectCollection nameRecords = entityTotalOrg.getDynamicObjectCollection("namechangerds");
		DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
		nameRecord.set("namerds",name);
		nameRecord.set("simplenamerds",name);
		nameRecord.set("nameeffdate",beginDate);
		nameRecord.set("namemodifier",userId);
		nameRecord.set("namemodifytime",now);
		nameRecord.set("seq", 1);
		nameRecords.add(nameRecord);
		SaveServiceHelper.save(new DynamicObject[] {entityTotalOrg});
		// 4、组织维度追加汇总成员创建
		QFilter modelFilter = new QFilter("id", "=", modelid);
		// The member is also created in the OLAP cube of the model's number, under the Entity
		// dimension root.
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model","id,number,name",new QFilter[] {modelFilter});
		OlapServiceHelper.createMember(model.getString("number"), DimTypesEnum.ENTITY.getNumber(),
				number, 5, DimTypesEnum.ENTITY.getNumber());
		// Derived members to create in the cube: "Entity_EntityTotal", plus "EntityTotal_<number>"
		// for each former level-2 member, collected in the loop below.
		List<String> deriveNumbers = new ArrayList<>();
		deriveNumbers.add("Entity_" + number);
		// 5、根组织下的一级组织全部修改父节点，修改level和longnumber属性
		QFilter filter2 = new QFilter("model", "=", modelid);
		filter2.and("isexchangerate", "=", Boolean.FALSE);
		filter2.and("level", ">", 1);
		filter2.and("id","!=",orgId);
		DynamicObject[] allOrgList = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,longnumber,level,parent", new QFilter[]{filter2});
		for (DynamicObject subOrg : allOrgList) {
			if (subOrg.getInt("level") == 2) {
				subOrg.set("parent", orgId);
				deriveNumbers.add(number + "_" + subOrg.getString("number"));
			}
			subOrg.set("level", subOrg.getInt("level") + 1);
			// substring(6) drops the leading six characters ("Entity") and keeps the "!" path. For
			// example, "Entity!A!A01" at level 3 becomes "Entity!EntityTotal!A!A01" at level 4.
			// Every long number is taken to begin with "Entity".
			subOrg.set("longnumber", longNumber + subOrg.getString("longnumber").substring(6));
		}
		// The tree is saved before the cube members are batch-created, so both describe the same
		// hierarchy.
		SaveServiceHelper.save(allOrgList);
		OlapServiceHelper.batchCreateDimensionMembers(model.getString("number"), DimTypesEnum.ENTITY.getNumber(),
				deriveNumbers.toArray(new String[0]));
		// Mapping the new node's long number means upgradeCslScheme tags EntityTotal and, through
		// the "!" prefix rule, every moved descendant with this scheme.
		results.put(longNumber, id);
	}

	/**
	 * Builds an unsaved enabled leaf scheme at level 1 under parentId. Its long number is the
	 * root's long number plus "." plus number, and its name is the localized default-view text
	 * formatted with number. It is flagged as a legal-organization view and stamped with the
	 * current user and time.
	 */
	public static DynamicObject buildSingleScheme(long modelid,long parentId,Long id,String number) {
		DynamicObject temp = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
		temp.set("id", id);
		temp.set("number", number);
		temp.set("name", String.format(ResManager.loadKDString("默认视图%s","UpgradeServiceHelper_3","fi-bcm-business", new Object[0]), number));
		temp.set("model", modelid);
		temp.set("isleaf", true);
		temp.set("isenable", true);
		temp.set("nodetype", 1);
		temp.set("level", 1);
		temp.set("longnumber", CslSchemeEnum.Root.getLongnumber() + "."
				+ number);
		temp.set("parent", parentId);
		temp.set("islegalorgview", true);
		//公共字段
		String userId = RequestContext.get().getUserId();
		Date now = new Date();
		temp.set("creater", userId);
		temp.set("modifier", userId);
		temp.set("createdate", now);
		temp.set("modifytime", now);
		return temp;
	}

	/**
	 * 应用程序级别
	 */
	public static void doUpgrade(WatchLogger log, String newPermItem, String newPageNum, String oldPermItem, String oldPageNum) {
		// Both copies are made with CMandRPT true, so rows of every business app are copied. The
		// cache is cleared only after both succeed, so later permission reads pick up the new
		// rows.
		try (TXHandle tx = TX.required()) {
			try {
				// 升级 t_perm_userpermdetail 数据 (用户)
				upgradeUser(newPermItem, newPageNum, oldPermItem, oldPageNum, true, false, false);
				// 升级 t_perm_rolepermdetial 数据 (角色)
				upgradeRole(newPermItem, newPageNum, oldPermItem, oldPageNum, true, false, false);
				CacheMrg.clearAllCache();
			} catch (Exception ex) {
				// The failure is logged and rolled back but not rethrown, so the caller cannot
				// tell success from failure.
				tx.markRollback();
				log.error(String.format("UpgradeServiceHelper - upgrade: %s", ex.getMessage()));
			}
		}
	}

	/**
	 * 升级 t_perm_userpermdetail 数据
	 *
	 * @param newPermItem
	 * @param newPageNum
	 * @param oldPermItem
	 * @param oldPageNum
	 * @param CMandRPT
	 * @param isCM
	 * @param isRPT
	 *
	 */
	public static void upgradeUser(String newPermItem, String newPageNum, String oldPermItem, String oldPageNum, Boolean CMandRPT, Boolean isCM, Boolean isRPT) {
		// Copies every user permission detail row stored under the old page and permission item to
		// the new ones. The copies keep the same fid and get a new fentryid, and the source rows
		// are left in place.
		StringBuilder selectSql = new StringBuilder();
		StringBuilder existSql = new StringBuilder();
		// 云平台新版本判断
		existSql.append("SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_userpermdetail' AND KSQL_COL_NAME IN ('").append(FUSERID).append("')");
		// The query returns true if KSQL_USERCOLUMNS has a row for the fuserid column. That
		// decides whether the four extra columns are read here and written in saveFunPerm.
		Boolean isNewPlatform = DB.query(DBRoute.basedata, existSql.toString(), new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				return rs.next();
			}
		});
		if (isNewPlatform) {
			selectSql.append("select DISTINCT ");
			selectSql.append(FID).append(",");
			selectSql.append(FSEQ).append(",");
			selectSql.append(FCONTROLMODE).append(",");
			selectSql.append(FPERMITEMID).append(",");
			selectSql.append(FENTITYTYPEID).append(",");
			selectSql.append(FBIZAPPID).append(",");
			selectSql.append(FSOURCE).append(",");
			selectSql.append(FBIZROLEID).append(",");
			selectSql.append(FUSERID).append(",");
			selectSql.append(FDIMTYPE).append(",");
			selectSql.append(FDIMID).append(",");
			selectSql.append(FISINCLUDESUB);
			selectSql.append(" from t_perm_userpermdetail where fentitytypeid = ? and fpermitemid = ?");
		} else {
			selectSql.append("select DISTINCT ");
			selectSql.append(FID).append(",");
			selectSql.append(FSEQ).append(",");
			selectSql.append(FCONTROLMODE).append(",");
			selectSql.append(FPERMITEMID).append(",");
			selectSql.append(FENTITYTYPEID).append(",");
			selectSql.append(FBIZAPPID).append(",");
			selectSql.append(FSOURCE).append(",");
			selectSql.append(FBIZROLEID);
			selectSql.append(" from t_perm_userpermdetail where fentitytypeid = ? and fpermitemid = ?");
		}
		// The app filter is applied only when CMandRPT is false; the appended condition limits
		// rows to the CM or RPT app id.
		if (!CMandRPT) {
			if (isCM) {
				selectSql.append("and fbizappid = '").append(CMAPPID).append(QUOTER);
			}
			if (isRPT) {
				selectSql.append("and fbizappid = '").append(RPTAPPID).append(QUOTER);
			}
		}

		// The first placeholder is fentitytypeid and gets oldPageNum; the second is fpermitemid
		// and gets oldPermItem. Null strings are stored as "", while getInt and getLong turn SQL
		// NULL into 0.
		List<Map<String, Object>> userItemList = DB.query(DBRoute.basedata, selectSql.toString(), new Object[]{oldPageNum, oldPermItem}, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				List<Map<String, Object>> list = new ArrayList<>(100);
				while (rs.next()) {
					Map<String, Object> map = new HashMap<String, Object>(10);

					//funId
					String fId = rs.getString(FID) == null ? "" : rs.getString(FID);
					map.put(FID, fId);
					//seq
					Integer fSeq = rs.getInt(FSEQ);
					map.put(FSEQ, fSeq);
					//controlMode
					String fControlMode = rs.getString(FCONTROLMODE) == null ? "" : rs.getString(FCONTROLMODE);
					map.put(FCONTROLMODE, fControlMode);
					//permitemId
					String fPermitemId = rs.getString(FPERMITEMID) == null ? "" : rs.getString(FPERMITEMID);
					map.put(FPERMITEMID, fPermitemId);
					//entityTypeId
					String fEntityTypeId = rs.getString(FENTITYTYPEID) == null ? "" : rs.getString(FENTITYTYPEID);
					map.put(FENTITYTYPEID, fEntityTypeId);
					//bizAppId
					String fBizAppId = rs.getString(FBIZAPPID) == null ? "" : rs.getString(FBIZAPPID);
					map.put(FBIZAPPID, fBizAppId);
					//source
					String fSource = rs.getString(FSOURCE) == null ? "" : rs.getString(FSOURCE);
					map.put(FSOURCE, fSource);
					//bizRoleId
					Integer fBizRoleId = rs.getInt(FBIZROLEID);
					map.put(FBIZROLEID, fBizRoleId);
					// The extra columns are read only on the newer platform, because the older
					// table does not have them.
					if (isNewPlatform) {
						//userid
						Long fuserid = rs.getLong(FUSERID);
						map.put(FUSERID, fuserid);
						//dimtype
						String fdimtype = rs.getString(FDIMTYPE);
						map.put(FDIMTYPE, fdimtype);
						//dimid
						Long fdimid = rs.getLong(FDIMID);
						map.put(FDIMID, fdimid);
						//isincludesub
						Integer fisincludesub = rs.getInt(FISINCLUDESUB);
						map.put(FISINCLUDESUB, fisincludesub);
					}
					list.add(map);
					// Each full batch of 2000 rows is copied, because list is cleared and reused,
					// and saved on the calling thread. Fewer than 2000 rows remain at the
					// end; they are returned and saved after the query.
					if (list.size() == BATCH2COUNT) {
						List<Map<String, Object>> newList = new ArrayList<>();
						newList.addAll(list);
						list.clear();
						saveFunPerm(newPermItem, newPageNum, isNewPlatform, newList);
					}
				}
				return list;
			}
		});
		// Saves what is left after the last full batch: for example, 4500 rows give two batches of
		// 2000 inside the handler and 500 here.
		if (userItemList.size() > 0) {
			saveFunPerm(newPermItem, newPageNum, isNewPlatform, userItemList);
		}
	}

	/**
	 * One global id is generated per row, matched by index, and used as the new fentryid. The item
	 * and page are replaced by the new values, and the other columns are copied, so each copy
	 * stays under the same fid.
	 */
	private static void saveFunPerm(String newPermItem, String newPageNum, Boolean isNewPlatform, List<Map<String, Object>> userItemList) {
		String[] genGlobalLongIds = GlobalIdUtil.genStringIds(userItemList.size());
		List<Object[]> paramsUserList = new ArrayList<>(userItemList.size());
		for (int i = 0; i < userItemList.size(); i++) {
			Map<String, Object> map = userItemList.get(i);
			String fId = (String) map.get(FID);
			String controlMode = (String) map.get(FCONTROLMODE);
			String appId = (String) map.get(FBIZAPPID);
			String source = (String) map.get(FSOURCE);
			Integer seq = (Integer) map.get(FSEQ);
			Integer fBizRoleId = (Integer) map.get(FBIZROLEID);
			Long fdimId = DFTID;
			String fdimType = "";
			Integer fisincludesub = 0;
			if (isNewPlatform) {
				Long fuserId = (Long) map.get(FUSERID);
				fdimType = (String) map.get(FDIMTYPE);
				fdimId = (Long) map.get(FDIMID);
				fisincludesub = (Integer) map.get(FISINCLUDESUB);
				Object[] params = new Object[13];
				params[0] = fId;
				// When no ids are returned, fentryid is bound as null.
				if (genGlobalLongIds != null) {
					params[1] = genGlobalLongIds[i];
				}
				params[2] = seq;
				params[3] = controlMode;
				params[4] = newPermItem;
				// Positions 4 and 5 must follow the insert column order: fpermitemid gets
				// newPermItem and fentitytypeid gets newPageNum.
				params[5] = newPageNum;
				params[6] = appId;
				params[7] = source;
				params[8] = fBizRoleId;
				params[9] = fuserId;
				params[10] = fdimType;
				params[11] = fdimId;
				params[12] = fisincludesub;
				paramsUserList.add(params);
			} else {
				Object[] params = new Object[9];
				params[0] = fId;
				if (genGlobalLongIds != null) {
					params[1] = genGlobalLongIds[i];
				}
				params[2] = seq;
				params[3] = controlMode;
				params[4] = newPermItem;
				params[5] = newPageNum;
				params[6] = appId;
				params[7] = source;
				params[8] = fBizRoleId;
				paramsUserList.add(params);
			}
		}
		if (!CollectionUtils.isEmpty(paramsUserList)) {
			String insertUserpermdetail = "";
			if (isNewPlatform) {
				insertUserpermdetail = "insert into t_perm_userpermdetail(fid,fentryid,fseq, fcontrolmode,fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid,fuserid,fdimtype,fdimid,fisincludesub) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			} else {
				insertUserpermdetail = "insert into t_perm_userpermdetail(fid,fentryid,fseq, fcontrolmode,fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid) values (?,?,?,?,?,?,?,?,?)";
			}
			// Runs as one batch on the basedata route, inside the caller's transaction when one is
			// active.
			DB.executeBatch(DBRoute.basedata, insertUserpermdetail, paramsUserList);
		}
	}

	/**
	 * 升级 t_perm_rolepermdetial 数据
	 *
	 * @param newPermItem
	 * @param newPageNum
	 * @param oldPermItem
	 * @param oldPageNum
	 * @param CMandRPT
	 * @param isCM
	 * @param isRPT
	 */
	public static void upgradeRole(String newPermItem, String newPageNum, String oldPermItem, String oldPageNum, Boolean CMandRPT, Boolean isCM, Boolean isRPT) {
		// Copies role permission detail rows from the old page and item to the new ones, like
		// upgradeUser, but removes duplicate rows before inserting. Whether the froleid column
		// exists decides the platform shape.
		StringBuilder existSql = new StringBuilder();
		// 云平台新版本判断
		existSql.append("SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_rolepermdetial' AND KSQL_COL_NAME IN ('").append(FROLEID).append("')");
		Boolean isNewPlatform = DB.query(DBRoute.basedata, existSql.toString(), new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws Exception {
				return rs.next();
			}
		});

		StringBuilder selectSql = new StringBuilder();
		if (isNewPlatform) {
			selectSql.append("select DISTINCT ");
			selectSql.append(FID).append(",");
			selectSql.append(FSEQ).append(",");
			selectSql.append(FCONTROLMODE).append(",");
			selectSql.append(FPERMITEMID).append(",");
			selectSql.append(FINHERITMODE).append(",");
			selectSql.append(FENTITYTYPEID).append(",");
			selectSql.append(FBIZAPPID).append(",");
			selectSql.append(FROLEID);
			selectSql.append(" from t_perm_rolepermdetial where fentitytypeid = ? and fpermitemid = ?");
		} else {
			selectSql.append("select DISTINCT ");
			selectSql.append(FID).append(",");
			selectSql.append(FSEQ).append(",");
			selectSql.append(FCONTROLMODE).append(",");
			selectSql.append(FPERMITEMID).append(",");
			selectSql.append(FINHERITMODE).append(",");
			selectSql.append(FENTITYTYPEID).append(",");
			selectSql.append(FBIZAPPID);
			selectSql.append(" from t_perm_rolepermdetial where fentitytypeid = ? and fpermitemid = ?");
		}
		// As in upgradeUser, the product filter is used only when CMandRPT is false.
		if (!CMandRPT) {
			if (isCM) {
				selectSql.append("and fbizappid = '").append(CMAPPID).append(QUOTER);
			}
			if (isRPT) {
				selectSql.append("and fbizappid = '").append(RPTAPPID).append(QUOTER);
			}
		}
		List<Map<String, Object>> roleItemList = DB.query(DBRoute.basedata, selectSql.toString(), new Object[]{oldPageNum, oldPermItem}, new ResultSetHandler<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
				//对角色数据进行去重，防止入库数据重复
				Set<String> checkRoleSet = new HashSet<String>(DFTCOLNUM);
				// The dedup set lives for the whole query, so a repeat is dropped even when the
				// first copy was already flushed in an earlier batch.
				List<Map<String, Object>> list = new ArrayList<>(100);
				while (rs.next()) {
					Map<String, Object> map = new HashMap<String, Object>();

					String fId = rs.getString(FID) == null ? "" : rs.getString(FID);
					map.put(FID, fId);
					Integer fSeq = rs.getInt(FSEQ);
					map.put(FSEQ, fSeq);
					String fControlMode = rs.getString(FCONTROLMODE) == null ? "" : rs.getString(FCONTROLMODE);
					map.put(FCONTROLMODE, fControlMode);
					String fPermItemId = rs.getString(FPERMITEMID) == null ? "" : rs.getString(FPERMITEMID);
					map.put(FPERMITEMID, fPermItemId);
					String fEntityTypeId = rs.getString(FENTITYTYPEID) == null ? "" : rs.getString(FENTITYTYPEID);
					map.put(FENTITYTYPEID, fEntityTypeId);
					String fBizAppId = rs.getString(FBIZAPPID) == null ? "" : rs.getString(FBIZAPPID);
					map.put(FBIZAPPID, fBizAppId);
					String fInheritMode = rs.getString(FINHERITMODE) == null ? "" : rs.getString(FINHERITMODE);
					map.put(FINHERITMODE, fInheritMode);
					if (isNewPlatform) {
						String froleid = rs.getString(FROLEID);
						map.put(FROLEID, froleid);
						//按各字段拼接的组合键去掉重复
						if (checkRoleSet.add(fId + fControlMode + fInheritMode + fBizAppId + fSeq + froleid)) {
							list.add(map);
						}
					} else {
						if (checkRoleSet.add(fId + fControlMode + fInheritMode + fBizAppId + fSeq)) {
							list.add(map);
						}
					}
					// The batch counts only rows that passed the dedup check.
					if (list.size() == BATCH2COUNT) {
						List<Map<String, Object>> newList = new ArrayList<>();
						newList.addAll(list);
						list.clear();
						saveFunRolePerm(newPermItem, newPageNum, isNewPlatform, newList);
					}
				}
				return list;
			}
		});
		if (roleItemList.size() > 0) {
			saveFunRolePerm(newPermItem, newPageNum, isNewPlatform, roleItemList);
		}
	}

	/**
	 * The column order here differs from saveFunPerm: fcontrolmode comes before fpermitemid,
	 * finheritmode sits between the item and page, and fseq comes near the end. The params array
	 * follows that order, so changing one means changing the other.
	 */
	private static void saveFunRolePerm(String newPermItem, String newPageNum, Boolean isNewPlatform, List<Map<String, Object>> roleItemList) {
		String[] genGlobalLongIds = GlobalIdUtil.genStringIds(roleItemList.size());
		List<Object[]> paramsRoleList = new ArrayList<>(roleItemList.size());
		for (int i = 0; i < roleItemList.size(); i++) {
			Map<String, Object> map = roleItemList.get(i);
			String fId = (String) map.get(FID);
			String controlMode = (String) map.get(FCONTROLMODE);
			String inheritMode = (String) map.get(FINHERITMODE);
			String appId = (String) map.get(FBIZAPPID);
			Integer seq = (Integer) map.get(FSEQ);
			if (isNewPlatform) {
				String froleid = (String) map.get(FROLEID);
				Object[] params = new Object[9];
				params[0] = fId;
				if (genGlobalLongIds != null) {
					params[1] = genGlobalLongIds[i];
				}
				params[2] = controlMode;
				params[3] = newPermItem;
				params[4] = inheritMode;
				params[5] = newPageNum;
				params[6] = appId;
				params[7] = seq;
				// froleid is bound as the string read from the result set, only on the newer
				// platform.
				params[8] = froleid;
				paramsRoleList.add(params);
			} else {
				Object[] params = new Object[8];
				params[0] = fId;
				if (genGlobalLongIds != null) {
					params[1] = genGlobalLongIds[i];
				}
				params[2] = controlMode;
				params[3] = newPermItem;
				params[4] = inheritMode;
				params[5] = newPageNum;
				params[6] = appId;
				params[7] = seq;
				paramsRoleList.add(params);
			}
		}
		if (!CollectionUtils.isEmpty(paramsRoleList)) {
			String insertRolepermdetial = "";
			if (isNewPlatform) {
				insertRolepermdetial = "insert into t_perm_rolepermdetial(fid,fentryid,fcontrolmode,fpermitemid, finheritmode, fentitytypeid, fbizappid,fseq,froleid) values (?,?,?,?,?,?,?,?,?)";
			} else {
				insertRolepermdetial = "insert into t_perm_rolepermdetial(fid,fentryid,fcontrolmode,fpermitemid, finheritmode, fentitytypeid, fbizappid,fseq) values (?,?,?,?,?,?,?,?)";
			}
			DB.executeBatch(DBRoute.basedata, insertRolepermdetial, paramsRoleList);
		}
	}


	/**
	 * 角色 --- role 清理历史角色权限（用户权限组有用户组和用户时数据分离，下次保存正确同步）
	 *
	 * @param newRole       新角色
	 * @param oldPermItem   旧权限点
	 * @param oldPageNum    旧页数
	 */
	public static void doUpgradeRole(WatchLogger log,String newRole,String oldPermItem, String oldPageNum){
		// Maps each model-permission header fid to its model id. Rows with either id equal to zero
		// are skipped, and fmodelid > 0 in the SQL already removes most of them.
		String allModelSql="select fid,fmodelid from t_bcm_modelperm where fmodelid >0";
		Map<Long, Long> allModel = DB.query(BCMConstant.DBROUTE, allModelSql, rs -> {
			Map<Long, Long> res = Maps.newHashMapWithExpectedSize(DFTCOLNUM);
			while (rs.next()) {
				Long fid = rs.getLong("fid");
				Long fmodelid = rs.getLong("fmodelid");
				if (Objects.equals(fid, DFTID) || Objects.equals(fmodelid,DFTID)) {
					continue;
				}
				res.put(fid, fmodelid);
			}
			return res;
		});

		Set<String> userModelAdmin=Sets.newHashSetWithExpectedSize(DFTCOLNUM);
		Map<Long,Long> allAdmWsGp=Maps.newHashMapWithExpectedSize(DFTCOLNUM);
		if(!CollectionUtils.isEmpty(allModel)){
			//模型成员总数
			SqlBuilder allAdmCountSql=new SqlBuilder();
			allAdmCountSql.append("select count(1) count from t_bcm_modelpermentry where ",new Object[0]);
			allAdmCountSql.appendIn("fid", Lists.newArrayList(allModel.keySet()));
			int allAdmCount = DB.query(BCMConstant.DBROUTE, allAdmCountSql, rs -> {
				if (rs.next()) {
					return rs.getInt("count");
				}
				return 0;
			});
			int page = (allAdmCount / BATCH2COUNT);
			for(int i=0;i<page;i++){
				batchGetModelAdmin(i,allModel,allAdmWsGp,userModelAdmin);
			}
			if(!Objects.equals(allAdmCount%BATCH2COUNT,0)){
				batchGetModelAdmin(page,allModel,allAdmWsGp,userModelAdmin);
			}
		}

		// Admin collection above runs outside the transaction, which covers only the group
		// expansion, conversion and deletes that follow.
		try(TXHandle tx = TX.required()){
			try {
				//获取用户组中的模型管理员
				if(!CollectionUtils.isEmpty(allAdmWsGp)){
					SqlBuilder sb=new SqlBuilder();
					sb.append("select distinct fuserid,fusergroupid from t_sec_usergroupstaff where",new Object[0]);
					sb.appendIn(FUSERGROUPID, allAdmWsGp.keySet().toArray());
					DB.query(DBRoute.basedata,sb,rs->{
						while(rs.next()){
							Long uId=rs.getLong(FUSERID);
							Long uGId=rs.getLong(FUSERGROUPID);
							Long mId=allAdmWsGp.get(uGId);
							if(Objects.equals(uId,DFTID)|| Objects.equals(uGId,DFTID)|| Objects.equals(mId,DFTID)){
								continue;
							}
							userModelAdmin.add(userModelJoin(uId,mId));
						}
						return null;
					});
				}
				// CMandRPT false and isCM true limit both steps to rows of the CM app id. User
				// rows are converted into user roles before role detail rows are deleted.
				upgradeUserRole(newRole, userModelAdmin,oldPermItem, oldPageNum, false, true, false);
				upgradeRoleRole(oldPermItem, oldPageNum, false,true, false);
				CacheMrg.clearAllCache();
			} catch (Exception ex) {
				tx.markRollback();
				log.error("UpgradeServiceHelper - upgradeRole error:",ex);
				// Rolls back, logs the full exception and rethrows a KDBizException built from the
				// first cause's message.
				throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
			}
		}
	}


	/**
	 * 移动用户ent信息到用户角色
	 *
	 * @param newRole
	 * @param allAdmWsGp
	 * @param oldPermItem
	 * @param oldPageNum
	 * @param CMandRPT
	 * @param isCM
	 * @param isRPT
	 */
	public static void upgradeUserRole(String newRole,Set<String> allAdmWsGp,String oldPermItem, String oldPageNum, Boolean CMandRPT, Boolean isCM, Boolean isRPT) {
		// The detail table is joined to its header t_perm_userperm to get the user and forgid for
		// each fentryid. forgid is then checked against the admin keys as a model id.
		StringBuilder selectSql = new StringBuilder("select distinct pup.fuserid,pup.forgid,pupd.fentryid,pup.fdimtype from t_perm_userpermdetail as pupd left join t_perm_userperm as pup on pupd.fid = pup.fid where pupd.fentitytypeid = ? and pupd.fpermitemid = ?");
		StringBuilder appFilter = convertAppSql("pupd.fbizappid", CMandRPT, isCM, isRPT);
		if (StringUtils.isNotBlank(appFilter)) {
			selectSql.append(appFilter);
		}
		List<Map<String, Object>> userItemList = DB.query(DBRoute.basedata, selectSql.toString(), new Object[]{oldPageNum, oldPermItem}, rs -> {
			List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(DFTCOLNUM);
			while (rs.next()) {
				Map<String, Object> map = Maps.newHashMapWithExpectedSize(4);
				Long fuserid = rs.getLong(FUSERID);
				String fentryid = rs.getString(FENTRYID);
				String fdimtype = rs.getString(FDIMTYPE);
				Long forgid = rs.getLong(FORGID);
				// Rows with a zero user or org, or a blank entry id or dimension type, are neither
				// converted nor later deleted.
				if (Objects.equals(fuserid,DFTID)||Objects.equals(forgid,DFTID)||StringUtils.isAnyBlank(fentryid,fdimtype)) {
					continue;
				}
				// Rows for a user who administers that model are not converted and stay in
				// t_perm_userpermdetail, because only converted entry ids are deleted.
				if(!allAdmWsGp.contains(userModelJoin(fuserid,forgid))){
					map.put(FUSERID, fuserid);
					map.put(FENTRYID, fentryid);
					map.put(FDIMTYPE, fdimtype);
					map.put(FORGID, forgid);
					list.add(map);
				}
				// A copy is saved before clearing, since saveFunPermRole works on the list it gets
				// while the handler keeps reusing its own.
				if (Objects.equals(list.size(), BATCH2COUNT)) {
					List<Map<String, Object>> newList = Lists.newArrayList(list);
					saveFunPermRole( newRole, newList);
					list.clear();
				}
			}
			return list;
		});
		if (!CollectionUtils.isEmpty(userItemList)) {
			saveFunPermRole( newRole, userItemList);
		}
	}

	/**
	 * Inserts one t_perm_userrole row per usable entry, using newRole for froleid. Only after that
	 * insert does it delete exactly those source detail rows by fentryid; both steps run in the
	 * caller's transaction.
	 */
	private static void saveFunPermRole( String newRole, List<Map<String, Object>> userItemList) {
		String[] genGlobalLongIds = GlobalIdUtil.genStringIds(userItemList.size());
		List<Object[]> paramsUserList = Lists.newArrayListWithExpectedSize(userItemList.size());
		List<Object> oldIds=Lists.newArrayListWithExpectedSize(userItemList.size());
		for (int i = 0; i < userItemList.size(); i++) {
			Map<String, Object> map = userItemList.get(i);
			Object fentryid = map.get(FENTRYID);
			Object fuserId=map.get(FUSERID);
			Object dimType=map.get(FDIMTYPE);
			Object forgid=map.get(FORGID);
			if(ObjectUtils.anyNull(fentryid,fuserId,dimType,forgid)){
				continue;
			}
			oldIds.add(fentryid);
			Object[] params = new Object[5];
			// Ids are taken by the row's original index, so a skipped row leaves its generated id
			// unused instead of shifting the others.
			params[0] = genGlobalLongIds[i];
			params[1] = ConvertUtil.convertObjToLong(forgid);
			params[2] = ConvertUtil.convertObjToLong(fuserId);
			params[3] = newRole;
			// Only the model dimension type is renamed, from "DIM_BCM_MODEL" to "bcm_model"; every
			// other type is written unchanged.
			if (Objects.equals(dimType,"DIM_BCM_MODEL")){
				dimType="bcm_model";
			}
			params[4]=dimType;
			paramsUserList.add(params);
		}
		if (!CollectionUtils.isEmpty(paramsUserList)) {
			String insertUserpermdetail = "insert into t_perm_userrole(fid,forgid,fuserid,froleid,fdimtype) values (?,?,?,?,?)";
			DB.executeBatch(DBRoute.basedata, insertUserpermdetail, paramsUserList);
			if(!CollectionUtils.isEmpty(oldIds)){
				//清理已转换数据
				SqlBuilder deleteUserPermDetail=new SqlBuilder();
				deleteUserPermDetail.append("delete from t_perm_userpermdetail where",new Object[0]);
				deleteUserPermDetail.appendIn(FENTRYID, oldIds);
				DB.update(DBRoute.basedata,deleteUserPermDetail);
			}
		}
	}


	/**
	 * 清理角色的ent信息
	 *
	 * @param oldPermItem
	 * @param oldPageNum
	 * @param CMandRPT
	 * @param isCM
	 * @param isRPT
	 */
	public static void upgradeRoleRole(String oldPermItem, String oldPageNum, Boolean CMandRPT, Boolean isCM, Boolean isRPT) {
		// Deletes, rather than copies, the role permission detail rows under the old page and
		// item, optionally limited to one app. Deletes run batch by batch while the query is still
		// being read.
		StringBuilder selectSql = new StringBuilder("select fentryid from t_perm_rolepermdetial where fentitytypeid = ? and fpermitemid = ?");
		StringBuilder appFilter=convertAppSql(FBIZAPPID,CMandRPT,isCM,isRPT);
		if(StringUtils.isNotBlank(appFilter)){
			selectSql.append(appFilter);
		}
		List<Object> roleItemList = DB.query(DBRoute.basedata, selectSql.toString(), new Object[]{oldPageNum, oldPermItem}, rs -> {
			List<Object> list = Lists.newArrayListWithExpectedSize(DFTCOLNUM);
			while (rs.next()) {
				String fentryId=rs.getString(FENTRYID);
				// Blank entry ids are skipped because deletion is done by fentryid.
				if(StringUtils.isBlank(fentryId)){
					continue;
				}
				list.add(fentryId);
				if (Objects.equals(list.size(), BATCH2COUNT)) {
					List<Object> newList = Lists.newArrayList(list);
					list.clear();
					deleteFunRolePerm(newList);
				}
			}
			return list;
		});
		if (!CollectionUtils.isEmpty(roleItemList)) {
			deleteFunRolePerm(roleItemList);
		}
	}

	/**
	 * Deletes the given entry ids with a single IN clause built by SqlBuilder; an empty list does
	 * nothing.
	 */
	private static void deleteFunRolePerm(List<Object> roleItemList) {
		if(!CollectionUtils.isEmpty(roleItemList)){
			//清理已转换数据
			SqlBuilder deleteRolePermDetail=new SqlBuilder();
			deleteRolePermDetail.append("delete from t_perm_rolepermdetial where",new Object[0]);
			deleteRolePermDetail.appendIn(FENTRYID,roleItemList);
			DB.update(DBRoute.basedata,deleteRolePermDetail);
		}
	}

	/**
	 * 产品过滤
	 *
	 * @param field
	 * @return
	 */
	private static StringBuilder convertAppSql(String field, boolean CMandRPT, boolean isCM, boolean isRPT){
		// Returns an empty builder when CMandRPT is true or when isCM and isRPT are both true or
		// both false, so no filter is added. Otherwise it returns one condition with a leading
		// space. For example, field "pupd.fbizappid" with only isCM true gives " and
		// pupd.fbizappid = '" + CMAPPID + "'".
		StringBuilder selectSql=new StringBuilder();
		if (!CMandRPT) {
			boolean checkCM=isCM && !isRPT;
			boolean checkRPT=!isCM && isRPT;
			if(checkCM || checkRPT){
				selectSql.append(" and ");
				selectSql.append(field);
				selectSql.append(" = ");
				selectSql.append(QUOTER);
				if(checkCM){
					selectSql.append(CMAPPID);
				}
				if(checkRPT){
					selectSql.append(RPTAPPID);
				}
				selectSql.append(QUOTER);
			}
		}
		return selectSql;
	}

	/**
	 * 按照模型批量获取
	 *
	 * @param page
	 * @param allModel
	 * @param allAdmWsGp
	 * @param userModelAdmin
	 */
	private static void batchGetModelAdmin(int page, Map<Long, Long> allModel, Map<Long, Long> allAdmWsGp, Set<String> userModelAdmin){
		// Reads one page of model permission entries for all known headers. fusers holds a user
		// group id when fetype is the user-group name, and a user id when it is the user name.
		// Groups go into allAdmWsGp mapped to their model, and users go straight into
		// userModelAdmin as "user#model" keys.
		SqlBuilder allAdminSql=new SqlBuilder();
		allAdminSql.append("select distinct top 2000,",new Object[0]);
		// The page index is written into the query text right after the top clause.
		allAdminSql.append(String.valueOf(page),new Object[0]);
		allAdminSql.append(" fusers,fetype,fid from t_bcm_modelpermentry where",new Object[0]);
		allAdminSql.appendIn(FID,allModel.keySet().toArray());
		DB.query(BCMConstant.DBROUTE,allAdminSql,rs->{
			while(rs.next()){
				String uTp=rs.getString("fetype");
				Long uId=rs.getLong("fusers");
				Long fid=rs.getLong("fid");
				// Rows with a blank type or a zero user or header id are skipped, and types other
				// than user and group are ignored.
				if(StringUtils.isBlank(uTp) || Objects.equals(uId,DFTID)|| Objects.equals(fid,DFTID)){
					continue;
				}
				if(Objects.equals(uTp, UserTypeEnum.USERGROUP.getName())){
					allAdmWsGp.put(uId,allModel.get(fid));
				}else if(Objects.equals(uTp,UserTypeEnum.USER.getName())){
					userModelAdmin.add(userModelJoin(uId,allModel.get(fid)));
				}
			}
			return null;
		});
	}

	/**
	 * 连接用户及模型
	 *
	 * @param userId
	 * @param modelId
	 * @return
	 */
	private static String userModelJoin(long userId,long modelId){
		// Builds the user-model key with "#" between the two ids, for example 1001 and 2002 give
		// "1001#2002". Every set insert and lookup in the role upgrade uses this same format.
		return StringUtils.join(new Long[]{userId,modelId},'#');
	}


	/********************************************************  用于记录动态升级(类) *********************************************/

	/**
	 * 获取记录返回Pair
	 * key:0说明没有记录
	 * value:返回值
	 *
	 * @param type
	 * @param clzName
	 * @return
	 */
	public static Pair<Long, String> getNameByTypeClz(String type, String clzName) {
		// Finds the record for an upgrade type and class. For the first matching row it returns
		// (fid, upgrade name); with no match it returns (0, ""), and that key tells
		// recordInsertOrUpdate to insert.
		String record = "select fid,fupgradename from t_bcm_upgraderecord where fupgradetype=? and fupgradeclass=?";
		SqlParameter[] params = {new SqlParameter(": " + F_UPGRADE_TYPE, java.sql.Types.VARCHAR, type), new SqlParameter(": " + F_UPGRADE_CLASS, java.sql.Types.VARCHAR, clzName)};
		Pair<Long, String> recorded = DB.query(BCMConstant.DBROUTE, record, params, rs -> {
			if (rs.next()) {
				return Pair.onePair(rs.getLong("fid"), rs.getString(F_UPGRADE_NAME));
			}
			return Pair.onePair(DFTID, "");
		});
		return recorded;
	}

	/**
	 * fid==0 insert
	 * fid!=0 update
	 *
	 * @param fid
	 * @param type
	 * @param name
	 */
	public static void recordInsertOrUpdate(Long fid, String type, String name, String clzName) {
		// The fid from getNameByTypeClz selects the branch. Zero inserts a new row with a fresh
		// global id and the current time. Any other value, null included, updates only the name
		// and time of that row, so its type and class stay as first stored.
		if (Objects.equals(DFTID, fid)) {
			String sqlInsert = "insert into t_bcm_upgraderecord(fid,fupgradetype,fupgradetime,fupgradename,fupgradeclass) values(?,?,?,?,?)";
			DB.update(BCMConstant.DBROUTE, sqlInsert, new Object[]{GlobalIdUtil.genGlobalLongId(), type, TimeServiceHelper.now(), name, clzName});
		} else {
			String sqlUpdate = "update t_bcm_upgraderecord set fupgradename=?,fupgradetime=? where fid=?";
			DB.update(BCMConstant.DBROUTE, sqlUpdate, new Object[]{name, TimeServiceHelper.now(), fid});
		}
	}

	/**
	 * Checks the same froleid column that upgradeRole checks, so callers can learn the role table
	 * shape without running an upgrade.
	 */
	public static Boolean isRolePermTableNew() {
		// 云平台新版本表
		String existSql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_rolepermdetial' AND KSQL_COL_NAME IN ('froleid')";
		return DB.query(DBRoute.basedata, existSql, ResultSet::next);
	}

	/**
	 * 检测表和字段是否存在
	 *
	 * @return
	 */
	public static boolean isExistTableAndField() {
		// Computed once per thread cache under its key, then reused. It is true only when the
		// upgrade record table reports every one of the five expected columns.
		return ThreadCache.get(BCM_UPGRADE_SERVICE_IS_EXIST_TABLE_AND_FIELD, () -> {
			List<String> columns = Lists.newArrayList(DB.getColumnNames(DBRoute.of("bcm"), T_BCM_UPGRADE_RECORD));
			return columns.containsAll(Lists.newArrayList(FID, F_UPGRADE_TYPE, F_UPGRADE_TIME, F_UPGRADE_NAME, F_UPGRADE_CLASS));
		});
	}
}
