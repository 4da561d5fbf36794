/*
 * Grants, looks up, checks and removes users' permissions on models, using the platform permission
 * service and the perm_userperm and perm_userrole records. A static block checks the database once
 * for a user column in the permission detail table and sets USERFIELD, the user path that the
 * entity filters use later. Grant methods all end in adminRoleAssignUserOrg, which assigns the
 * application's admin role from APP2ADMINROLEID, and for CM also the RPT role. Lookup methods
 * first collect permitted model ids, then keep audited models whose report type fits the
 * application; getFuncAuthModel caches its sets for the current request. Delete methods remove
 * records by model, user, dimension type or business application.
 */
package kd.fi.bcm.business.permission;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ModelServiceHelper;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BcmDMLServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 权限相关
 */
public class BcmFunPermissionHelper {
	
	/**
	 * Role id looked for among the user's roles in a model by needCheckMGStatus; holding it is
	 * what makes a non-admin, non-super user need the status check.
	 */
	private static final String RPT_ADT_VSB_CTR="34EB6C1I3ULI";
	
	/**
	 * Dimension types of data-model permission records; the data-model delete and lookup filters
	 * accept either value.
	 */
	private static final String DIM_DM_MODEL = "DIM_DM_MODEL";
    private static final String FIDM_MODEL    = "fidm_model";
	
	private static final String DIM_TYPE = "dimtype";
	
	private static final String ID = "id";
	
	private static final String STATUS = "status";
	/**
	 * reporttype
	 */
	private static final String REPORT_TYPE = "ReportType";

	/**
	 * 各应用对应的管理员角色ID
	 */
	public static final Map<ApplicationTypeEnum, String> APP2ADMINROLEID = ImmutableMap.of(
	        ApplicationTypeEnum.CM, "3=NR/T2I93RU", 
	        ApplicationTypeEnum.RPT, "3ACVTHN6T4DQ", 
	        ApplicationTypeEnum.FAR, "3ACVQ9=T0JR3", 
	        ApplicationTypeEnum.FIDM, "3ACV=1/D72Q7",
	        ApplicationTypeEnum.DI, "3=NR/T2I93RU"
	        );

	private static final String USERLD = "user.id";

	/**
	 * Set once by the static block below: true when t_perm_userpermdetail has an fuserid column.
	 */
	public static boolean ISNEWPLATFORM = false;

	/**
	 * User field path that getEntityQF matches against the current user; it stays "user.id" unless
	 * the static block finds the new-platform column.
	 */
	public static String USERFIELD = USERLD;

    static {
        
        StringBuilder existSql = new StringBuilder();
        // Reads the database's column metadata, so a row comes back only when the column exists on
        // the table.
        existSql.append("SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = 't_perm_userpermdetail' AND KSQL_COL_NAME IN ('fuserid')");
        ISNEWPLATFORM=DB.query(DBRoute.basedata, existSql.toString(), new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws Exception {
                // Any returned row counts as found; the row's content is not read.
                if (rs.next()) {
                    return true;
                }
                return false;
            }
        });
        // Switches the user filter to the entry-level user field for the new table layout.
        if(ISNEWPLATFORM) {
            USERFIELD="entryentity.userfield";
        }
    }
    
	/**
	 * 给用户添加模型协同角色
	 * @param modelId 模型ID
	 * @param entityPermItemMap 实体ID-权限项ID
	 * @param userId 用户ID
	 * @return
	 */
	public static boolean addPermByModel(String modelId, Map<String, List<String>> entityPermItemMap, String userId) {
		// Looks for an existing permission header for this model and user so that new items are
		// appended to it instead of creating a second header.
		DynamicObjectCollection old = QueryServiceHelper.query("perm_userperm", "id",
				new QFilter[] { new QFilter("org", "=", Long.valueOf(modelId)),
						new QFilter("user", "=", Long.valueOf(userId)) });
		
		DynamicObject userPermObj = null;
		if ((old != null) && (old.size() > 0)) {
			String id = old.get(0).getString("id");
			userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
		} else {
			// No header yet: a new one is built and bound to the model and user before entries are
			// added.
			userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
			userPermObj.set("org", modelId);
			userPermObj.set("user", userId);
		}
		
		DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
		for (Map.Entry<String, List<String>> entry : entityPermItemMap.entrySet()) {
			// Works on a copy so the caller's lists are not changed while items already granted
			// are struck off.
			List<String> pitems = new ArrayList<String>(entry.getValue());
			for (int i = 0; i < userPermEntry.size(); i++) {
				DynamicObject dynamicObject = userPermEntry.get(i);
				// Only existing rows of the same entity can satisfy a requested item; rows of
				// other entities are skipped.
				if (entry.getKey().equals(dynamicObject.getString("entitytype.id"))){
					if(pitems.contains(dynamicObject.getString("permitem.id"))){
						// Removes one occurrence per matching row, so with request [A, B, C] and
						// an existing row for A, only B and C become new rows.
						pitems.remove(pitems.indexOf(dynamicObject.getString("permitem.id")));	
						// All requested items already exist for this entity, so scanning the rest
						// of the rows is not needed.
						if (pitems.size() == 0) {
							break;
						}
					}
				} 
			}
	
			for (String permitemId : pitems) {
				DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
				newRow.set("entitytype", entry.getKey());
				newRow.set("permitem", permitemId);
				// New rows get control mode "10"; rows that were already there keep their own
				// mode.
				newRow.set("controlmode", "10");
				userPermEntry.add(newRow);
			}
		}	
		
		// One save writes the header and every appended row together. The method has no other
		// return path than true.
		SaveServiceHelper.save(new DynamicObject[] { userPermObj });
		return true;
	}
	/**
	 * 添加模型权限根权限
	 * @param modelId
	 * @param userId 用户ID
	 */
	public static void addRootPermByUser(String modelId,String userId){
	    // Finds the model's application so the matching admin role is used.
	    ApplicationTypeEnum app = ModelServiceHelper.getModelApp(Long.parseLong(modelId));
		addAllRootPermByUser(modelId,userId,app);
	}

    /**
     * 添加模型权限根权限
     * 
     * @param modelId
     * @param userId 用户ID
     * @param app
     */
    public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum app) {
        // Model permission type used when the caller gives none.
        addAllRootPermByUser(modelId, userId, app, "DIM_BCM_MODEL");
    }
    
    
	/**
	 * 授权根系统权限
	 */
	public static void addAllRootPermByUser(String modelId,String userId,ApplicationTypeEnum app,String permType){
        // Builds a one-user, one-model assignment from the string ids.
        Map<Long, List<Long>> assignInfo = ImmutableMap.of(ConvertUtil.convertStrToLong(userId),
                Lists.newArrayList(ConvertUtil.convertStrToLong(modelId)));
        // ifAdd TRUE grants the role; adminRoleAssignUserOrg with false takes it away.
        adminRoleAssignUserOrg(assignInfo, app, permType, Boolean.TRUE);
	}

    /**
     * 授权根系统权限
     * 
     * @param modelId
     * @param userId
     * @param app
     * @param permType
     */
    public static void addAllRootPermByUser(Long modelId, Long userId, ApplicationTypeEnum app, String permType) {
        // Same grant as the string overload, with ids already numeric.
        Map<Long, List<Long>> assignInfo = ImmutableMap.of(userId, Lists.newArrayList(modelId));
        adminRoleAssignUserOrg(assignInfo, app, permType, Boolean.TRUE);
    }

    /**
     * 管理员角色分配
     * 
     * @param assignInfo
     * @param app
     * @param permType
     * @param ifAdd
     */
    public static void adminRoleAssignUserOrg(Map<Long, List<Long>> assignInfo, ApplicationTypeEnum app,
            String permType, boolean ifAdd) {
        // Role id is picked by application, so DI and CM users get the same role id as each other.
        PermissionServiceHelper.roleAssignUserOrg(APP2ADMINROLEID.get(app), permType, assignInfo, null, ifAdd);
        //合并应用的管理员同时分配报表应用的管理员角色
        if(ApplicationTypeEnum.CM == app){
            adminRoleAssignUserOrg(assignInfo,ApplicationTypeEnum.RPT,permType,ifAdd);
        }
    }

	
	public static void addQueryRootPermByUser(String modelId, ApplicationTypeEnum app) {
		
		// Candidate users are those who have any permission in the rpt application.
		Set<Long> userIds = PermissionServiceHelper.getAppUser(AppMetadataCache.getAppInfo("rpt").getId());
		// Without such users there is nobody to grant to, so the call fails with a business error.
		if (null == userIds || userIds.size() == 0) {
			throw new KDBizException(
					ResManager.loadKDString("没有用户存在个别报表权限，新增公有体系失败。", "BcmFunPermissionHelper_0", "fi-bcm-business", new Object[0]));
		}
		// Every entity and its permission items from the shared permission model are granted, not
		// a subset.
		Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
		Map<String, List<String>> permQueryMap = map;
		String[] entities = new String[permQueryMap.size()];
		map.keySet().toArray(entities);		
		Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<String, Map<String, List<String>>>();
		// The grant map is keyed by the id of the given application, not always rpt.
		appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(), permQueryMap);
		// Each user gets a direct assignment on this model for the DIM_BCM_MODEL type.
		for (Long userId : userIds) {			
			PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL", Long.valueOf(modelId), appEntityPermItemMap,
					true);
		}
	}
	
	
     
	/**
	 * 当前用户是否有模型功能操作权限
	 * 根据entity获取该功能所属于的权限模型列表,查找此权限模型列表中模型是否给与用户
	 * @param modelId 模型ID
	 * @param memberModel 实体类型
	 * @return
	 */
    @Deprecated
    public static boolean isHasPermByUserPageModel(Object modelId, String memberModel) {
        // Checks the current user's permission header for the model that has an entry of the given
        // entity type.
        QFilter filter1 = new QFilter("user.id", "=", LongUtil.toLong(RequestContext.get().getUserId()));
        QFilter filter2 = new QFilter("org.id", "=", modelId);
        QFilter filter3 = new QFilter("entryentity.entitytype", "=", memberModel);
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] { filter1, filter2, filter3 });
    }
    
    /**
   	 * 当前用户是否有模型功能操作权限
   	 * @param modelId 模型ID
   	 * @param formId 页面标识
   	 * @return
   	 */
       public static boolean isHasModelFuncPermToPage(long modelId, String formId) {
           // Looks up permission in the CM application for the given page and a fixed permission
           // item.
           String appid = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId();
           String fromId = formId;
           HasPermDimObjResult hasPermDimObjs =  PermissionServiceHelper.getHasPermDimObjs(LongUtil.toLong(RequestContext.get().getUserId()), appid, fromId, "47150e89000000ac");
           // Permission on all dimension objects covers this model without checking the id list.
           if (hasPermDimObjs.hasAllDimObjPerm()) {
               return true;
           }
           // Otherwise the model must be in the list of permitted objects; an empty list gives
           // false.
           if (!CollectionUtils.isEmpty(hasPermDimObjs.getHasPermDimObjs()) && hasPermDimObjs.getHasPermDimObjs().contains(modelId)) {
               return true;
           }
           return false;
       }

	// 根据模型删除权限
	public static int delPermBymodelId(Long modelId) {

		// Deletes every permission header of the model, whatever its dimension type.
		QFilter qcf = new QFilter("org", "=", modelId);
		QFilter[] qFilters = new QFilter[] { qcf };
		int deletenum = DeleteServiceHelper.delete("perm_userperm", qFilters);

		return deletenum;

	}
	
	public static void dmDeletePermByModelId(Long modelId,String apptype) {
		// Reads the detail table's columns to pick one of two delete paths.
		List<String> allColuns = DB.getColumnNames(DBRoute.basedata, "t_perm_userpermdetail");
		// Application id for the detail rows; FAR uses its own id, every other apptype uses this
		// one, as in getAppID.
		String appid = "2IFNVZ0SS0W4";
		if(ApplicationTypeEnum.FAR.getAppnum().equals(apptype)) {
			appid = "2K++OWYYMS5J";
		}
		// With an fdimid column, detail rows can be deleted straight by model id and application.
		if(allColuns.contains("fdimid")) {
			String deleteSQL = "delete from t_perm_userpermdetail where fdimid =" + modelId +" and fbizappid = '"+appid+"'";
			DB.execute(DBRoute.basedata, deleteSQL);
		}else {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter("org","=",modelId));
			qfBuilder.add(new QFilter(DIM_TYPE,"=",DIM_DM_MODEL).or(new QFilter(DIM_TYPE,"=",FIDM_MODEL)));
			
			String selectField = ID;
			// Without it, the header of a data-model type for this model is found first; queryOne
			// yields one header, so only that header's detail rows are deleted.
			DynamicObject userPerm = QueryServiceHelper.queryOne("perm_userperm", selectField,qfBuilder.toArray());
			// No such header means nothing to delete.
			if (userPerm == null) {
				return;
			}
			String permId = userPerm.getString(ID);
			String deleSQL = "delete from t_perm_userpermdetail where fid ='"+permId +"' and fbizappid = '"+appid+"'"; 
			DB.execute(DBRoute.basedata, deleSQL);
		}
		
	}

	// 根据模型删除角色权限
	public static int delPermUserRoleByModelId(Long modelId) {

		QFilter orgFilter = new QFilter("org", "=", modelId);
		// perm_userrole marks model roles with "bcm_model", while perm_userperm records use
		// "DIM_BCM_MODEL".
		QFilter dimtypeFilter = new QFilter("dimtype", "=", "bcm_model");
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter };
		int deletenum = DeleteServiceHelper.delete("perm_userrole", qFilters);

		return deletenum;

	}
	// 根据模型删除角色权限
	public static int delDmPermUserRoleByModelId(Long modelId,String bizAppId) {
		QFilter orgFilter = new QFilter("org", "=", modelId);
		QFilter dimtypeFilter = new QFilter("dimtype", "=", "fidm_model");
		// Limits the delete to roles of the given business application, leaving other
		// applications' roles on the model.
		QFilter bizFilter = new QFilter("role.bizdomain", "=", bizAppId);
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter,bizFilter };
		return DeleteServiceHelper.delete("perm_userrole", qFilters);

	}
	

	// 根据模型删除用户权限
	public static int delPermUserByModelId(Long modelId) {
		QFilter orgFilter = new QFilter("org", "=", modelId);
		QFilter dimtypeFilter = new QFilter("dimtype", "=", "DIM_BCM_MODEL");
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter };
		int deletenum = DeleteServiceHelper.delete("perm_userperm", qFilters);

		return deletenum;

	}
	// 根据模型删除用户权限
	public static int delDmPermUserByModelId(Long modelId) {
		QFilter orgFilter = new QFilter("org", "=", modelId);
		// Matches either data-model dimension type, as dmDeletePermByModelId does.
		QFilter dimtypeFilter = new QFilter(DIM_TYPE, "=", DIM_DM_MODEL).or(DIM_TYPE, "=", FIDM_MODEL);
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter };
		int deletenum = DeleteServiceHelper.delete("perm_userperm", qFilters);

		return deletenum;
		
	}

	// 删除用户权限
	public static void delPermByUser(Long modelId, List<Long> userids, String permType,String bizAppId) {
		QFilter qcf = new QFilter("org", "=", modelId);
		QFilter qcf2 = new QFilter("user", "in", userids);
		QFilter[] qFilters;
		// A null permType drops the dimension type condition and covers every type for these
		// users.
		if(!Objects.isNull(permType)) {
			QFilter qcf3 = new QFilter("dimtype", "=", permType);
			qFilters = new QFilter[] { qcf, qcf2, qcf3 };
		}else {
			qFilters = new QFilter[] { qcf, qcf2 };
		}
		// Loads all fields, because partly cleared headers are saved back and must keep their
		// other entries intact.
		DynamicObject[] permUserperms = BusinessDataServiceHelper.load("perm_userperm", String.join(",", EntityMetadataCache.getDataEntityType("perm_userperm")
				.getAllFields().keySet()), qFilters);
		List<Object> deleteFids = Lists.newArrayListWithCapacity(16);
		List<DynamicObject> dys = Lists.newArrayListWithCapacity(16);
		//权限记录中可能包含其他应用的分录，仅删除当前应用的分录
		for (DynamicObject dy : permUserperms) {
			DynamicObjectCollection permEntrys = dy.getDynamicObjectCollection("entryentity");
			// A header with no entries is deleted outright.
			if(CollectionUtils.isEmpty(permEntrys)) {
				deleteFids.add(dy.get("id"));
				continue;
			}
			// If every entry belongs to this application, the whole header goes instead of leaving
			// an empty one.
			if (permEntrys.stream().allMatch((t) -> Objects.equals(t.getString("bizapp.id"), bizAppId))) {
				deleteFids.add(dy.get("id"));
				continue;
			}
			Iterator<DynamicObject> iterator = permEntrys.iterator();
			while(iterator.hasNext()){
				DynamicObject e = iterator.next();
				// Mixed header: for example entries of CM and RPT with bizAppId CM keeps the RPT
				// entry and saves the header; a header with no matching entry is saved unchanged.
				if (Objects.equals(e.getString("bizapp.id"), bizAppId)) {
					iterator.remove();
				}
			}
			dys.add(dy);
		}
		// Whole headers are deleted in one batch, then the trimmed ones are saved in one batch.
		if (CollectionUtils.isNotEmpty(deleteFids)) {
			BcmDMLServiceHelper.batchDelete("perm_userperm", deleteFids, "id");
		}
		if (CollectionUtils.isNotEmpty(dys)) {
			BcmDMLServiceHelper.batchSave(dys);
		}
		//删除bcm的权限的时候同步一下报表的权限
		if(Objects.equals(AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), bizAppId)) {
			delPermByUser(modelId, userids, permType,AppMetadataCache.getAppInfo(ApplicationTypeEnum.RPT.getAppnum()).getId());
		}
	}
	/**
	 * 获取所有有权限的模型
	 * @return
	 */
	public static Set<Long> getAllHasPermModel(QFilter[] filters) {
		// Reads only the org of each permission header matching the filters; each org is a model
		// id.
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("perm_userperm", "org", filters);
		// 其中org可以组装成models
		Set<Long> sets = Sets.newHashSetWithExpectedSize(dynamicObjectCollection.size());
		if (Objects.nonNull(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
			for (DynamicObject dy : dynamicObjectCollection) {
				Long orgId = dy.getLong("org");
				sets.add(orgId);
			}
		}
		return sets;
	}
	/**
	 * 按实体、应用和权限维度类型构造有权限的模型过滤条件
	 * @param entity
	 * @return
	 */
	private static QFilter[] getEntityQF(String entity,ApplicationTypeEnum application, String[] permType) {
		// Maps list and page entities to the entity their permission hangs on before filtering.
		entity = getConnectPermEntity(entity);
		QFilter filter = new QFilter(USERFIELD, "=", Long.valueOf(RequestContext.get().getUserId()));
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
		// Card entities are not checked per entity; the "1 = 1" filter keeps any header of the
		// user.
		if ("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity)|| "report_card_financialdata".equals(entity)) {
			filter2 = new QFilter("1", "=", 1);
		}
		// dimtype
	     QFilter permTypeFilter = new QFilter(DIM_TYPE,"in",permType);
		Set<Long> set = getAllHasPermModel(new QFilter[] { filter, filter2, permTypeFilter });
		QFilter filter1 = new QFilter("id", "in", set);
		// Only audited models count, even if the user has permission on others.
		filter1.and(STATUS, "=", ModelStatusEnum.AUDIT.getValue());
		// Default keeps any report type other than "-1"; applications not listed in the switch
		// keep it.
		QFilter qcf =  new QFilter(REPORT_TYPE, "!=", "-1");
		switch (application) {
		case BGBD:
			// BGBD accepts report types 9, 4 or 7.
			qcf = new QFilter(REPORT_TYPE, "=", "9");
			qcf.or(REPORT_TYPE, "=", "4").or(REPORT_TYPE, "=", "7");
			break;
		case EB:
			qcf = new QFilter(REPORT_TYPE, "=", "4");
			break;
		case BGM:
		case BGMD:
			qcf = new QFilter(REPORT_TYPE, "=", "7");
			break;
		case CM:
			qcf = new QFilter(REPORT_TYPE, "=", "1");
			break;
	    case RPT:
            // RPT accepts the RPT and PUB report types.
            qcf = getRptAdminModelQFilter();
            break;
		case FIDM:
			// FIDM gets no report type condition.
			qcf = null;
			break;
		default:
			break;
		}
		
		return new QFilter[] { filter1, qcf };
	}
	
	// 按实体构造当前用户有权限的已审核模型过滤条件
	private static QFilter getEntityQF(String entity) {
		// Same entity mapping as the overload above, without a dimension type filter.
		entity = getConnectPermEntity(entity);
		Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
		QFilter filter = new QFilter(USERFIELD, "=", currentUserId);
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
		if ("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity) || "report_card_financialdata".equals(entity)) {
			// For card entities the user is matched on the header's user.id instead of USERFIELD,
			// and any entity matches.
			filter = new QFilter("user.id", "=", currentUserId);
			filter2 = new QFilter("1", "=", 1);
		}
		Set<Long> set = getAllHasPermModel(new QFilter[] { filter, filter2 });

		QFilter filter1 = new QFilter("id", "in", set);
		filter1.and(STATUS, "=", ModelStatusEnum.AUDIT.getValue());
		return filter1;
	}
	/**
	 * 根据模型获取有操作方案权限的模型
	 * @param entity
	 * @param application
	 * @return
	 */
    @Deprecated
    public static Set<Long> getEffectiveByPermModel(String entity, ApplicationTypeEnum application) {
        // FIDM models live in fidm_model and use the data-model dimension types; other
        // applications query bcm_model with the model types.
        if (ApplicationTypeEnum.isFIDM(application)) {
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(FIDM_MODEL, ID,
                    getEntityQF(entity, application, new String[] {FIDM_MODEL, DIM_DM_MODEL}));
            return dynamicObjectCollection.stream().map((e) -> e.getLong(ID)).collect(Collectors.toSet());
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_model", ID,
                getEntityQF(entity, application,new String[] {"DIM_BCM_MODEL","bcm_model"}));
        return dynamicObjectCollection.stream().map((e) -> e.getLong(ID)).collect(Collectors.toSet());
    }
    
    /**
     *根据模型获取有操作方案权限的模型
     * @param entity
     * @return
     */
    public static Map<ApplicationTypeEnum, Set<Long>> getEffectiveByPermModel(String entity) {	
    	// Permitted audited models for the entity, without any report type filter yet.
    	QFilter permModelFilter = getEntityQF(entity);
    	DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_model", "id,reporttype", new QFilter[] {permModelFilter});
        
    	Map<ApplicationTypeEnum, Set<Long>> app2Sets = new HashMap<>(16);
    	// CM, RPT and PUB are present in the result even when their sets are empty.
    	app2Sets.put(ApplicationTypeEnum.CM, new HashSet<>(16));
    	app2Sets.put(ApplicationTypeEnum.RPT, new HashSet<>(16));
    	app2Sets.put(ApplicationTypeEnum.PUB, new HashSet<>(16));
		for (DynamicObject dy : dynamicObjectCollection) {
			String reportType = dy.getString("reporttype");
			Long modelId = dy.getLong("id");
			// Each model goes to the set whose report type index equals its reporttype; other
			// report types are left out.
			if (ApplicationTypeEnum.CM.getOIndex().equals(reportType)) {
				app2Sets.get(ApplicationTypeEnum.CM).add(modelId);
			} else if (ApplicationTypeEnum.RPT.getOIndex().equals(reportType)) {
				app2Sets.get(ApplicationTypeEnum.RPT).add(modelId);
			} else if (ApplicationTypeEnum.PUB.getOIndex().equals(reportType)) {
				app2Sets.get(ApplicationTypeEnum.PUB).add(modelId);
			} else {
				continue;
			}
		}
		return app2Sets;  
    }
	/**
	 * 超级用户有权限模型集合
	 * @param application
	 * @return
	 */
	public static Set<Long> getSuperUserByPermModel(ApplicationTypeEnum application) {
		// Starts from every model on which the current user has any permission header.
		QFilter filter = new QFilter("user.id", "=", RequestContext.get().getCurrUserId());
		Set<Long> set = getAllHasPermModel(new QFilter[] { filter });
		// Keeps only models also in MemberPermHelper's limited model list for the user.
		set.retainAll(MemberPermHelper.getLimitedModelListByUser());
		QFilter filter1 = new QFilter("id", "in", set);
		// Default report type is the application's own index; RPT, BGM and BGBD replace it below.
		QFilter qcf = new QFilter(REPORT_TYPE, "=", application.getOIndex());
		switch (application) {
		case RPT:
			qcf = getRptAdminModelQFilter();
			break;
		case BGM:
			// BGM models are matched on the BGMD report type.
			qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
			break;
		case BGBD:
			// BGBD accepts both EB and BGMD report types.
			qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.index).or(REPORT_TYPE, "=",
					ApplicationTypeEnum.BGMD.index);
			break;
		default:
			break;
		}
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_model", ID,
				new QFilter[] { filter1, qcf });
		// The set is reused: cleared and refilled with only the ids the model query returned.
		set.clear();
		for (DynamicObject dy : dynamicObjectCollection) {
			set.add(dy.getLong("id"));
		}
		return set;
	}
    
    /**
     * 角色有权限模型集合
     * @param application
     * @return
     */
    @Deprecated
    public static Set<Long> getRoleModel(long userId, String perType, ApplicationTypeEnum application, String entityNum, String permItemId) {
        // Uses the old split rule (true) and leaves CM models out of RPT (false).
        return getFuncAuthModel(userId, perType, application, entityNum, permItemId, Boolean.TRUE, Boolean.FALSE);
    }
    
    /**
     * @param UserID
     * @return
     */
    @Deprecated
    public static Set<Long> getRoleModel(long UserID, String perType, ApplicationTypeEnum application) {
        // No entity or permission item, so the user-level permission lookup is used.
        return getRoleModel(UserID, perType, application, null, null);
    }

    /***
     * 获取是否有某个应用、实体、权限项的权限数据
     * @param userId
     * @param perType
     * @param application
     * @param isOldDiffFilter 是否按旧逻辑区分过滤。true：区分过滤；false：正常过滤；
     * @param isRPTAndIncludeCMModel 主要是差异RPT是否包含CM的模型逻辑
     * @return
     */
    public static Set<Long> getFuncAuthModel(long userId, String perType, ApplicationTypeEnum application, String entityNum, String permItemId, boolean isOldDiffFilter,boolean isRPTAndIncludeCMModel) {
        // Maps page entities to the entity their permission hangs on; a null entity stays null.
        if (!Objects.isNull(entityNum)) entityNum = getConnectPermEntity(entityNum);
        QFBuilder qcf = new QFBuilder(STATUS, "=", ModelStatusEnum.AUDIT.getValue());
        HasPermDimObjResult perResult;
        // With no entity, or a card entity, permission comes from the user's dimension objects of
        // perType, not from an application permission item.
        if (Objects.isNull(entityNum) || Objects.equals("bcm_card_myvalue",entityNum) || Objects.equals("report_card_myvalue",entityNum) || Objects.equals("report_card_financialdata",entityNum)) {
            perResult = PermissionServiceHelper.getUserHasPermDimObjs(userId, perType);
        } else {
            // Otherwise permission is read for this application, entity and permission item.
            String appId = AppMetadataCache.getAppInfo(application.getAppnum()).getId();
            perResult = PermissionServiceHelper.getHasPermDimObjs(userId, appId, entityNum, permItemId);
        }
        // Two keys per user, permission type, application, entity and permission item: the plain key when the old rule
        // applies, otherwise the one with the "#getFuncAuthModel" suffix. Any change to this flag
        // changes which cached set a caller gets back.
        boolean isOldVer = (isOldDiffFilter && perResult.hasAllDimObjPerm()) || (!isOldDiffFilter && !isRPTAndIncludeCMModel);
        // A null entity or permission item is added to the key as the text "null", so such calls
        // share one key.
        StringBuilder append = new StringBuilder().append(userId).append(perType).append(application.getName()).append('#').append(entityNum).append('#').append(permItemId);
        if(!isOldVer) {
            append.append("#getFuncAuthModel");
        }
        String key = append.toString();
         
        // Results are cached for the current request only, so a later request sees permission
        // changes.
        Map<String, Set<Long>> map = ThreadCache.get("BcmFunPermissionHelper#modelRole", HashMap::new);
        // The cache is looked up before the filters below are built. Entity number and permission
        // item are part of the key.
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // Without full permission, only the permitted object ids are kept; with full permission
        // there is no id filter.
        if (!perResult.hasAllDimObjPerm()) {
            qcf.and(new QFilter(ID, "in", perResult.getHasPermDimObjs()));
        }

        String entity = "bcm_model";
        switch (application) {
            case RPT:
                // Old rule accepts RPT and PUB models; otherwise CM models are included too.
                qcf.and(isOldVer ? getRptAdminModelQFilter() : getAllRptAdminModelQFilter());
                break;
            case FIDM:
                // FIDM queries fidm_model with only the status and id filters.
                entity = FIDM_MODEL;
                break;
            case DI:
                //只取合并应用的模型
                qcf.and(new QFilter("reporttype","=",ApplicationTypeEnum.CM.index));
                break;
            default:
                // Other applications match their own report type index.
                qcf.and(new QFilter(REPORT_TYPE, "=", application.index));
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entity, ID, qcf.toArray());

        // An empty result is stored as the shared empty set; every caller in the same request gets
        // the same set object for that key.
        Set<Long> publicModelIds = CollectionUtils.isEmpty(dynamicObjectCollection) ? Collections.EMPTY_SET
                : dynamicObjectCollection.stream().map(t -> t.getLong(ID)).collect(Collectors.toSet());
        map.put(key, publicModelIds);
        return publicModelIds;
    }
    
    /***
     * 过滤新增的报表权限体系
     * @param userId
     * @param perType
     * @param application
     * @param isOldDiffFilter 是否按旧逻辑区分过滤。true：区分过滤；false：正常过滤；
     * @param isRPTAndIncludeCMModel
     * @return
     */
    public static Set<Long> getFuncAuthModel(long userId, String perType, ApplicationTypeEnum application,boolean isOldDiffFilter,boolean isRPTAndIncludeCMModel) {
        // Passes null entity and permission item, so the user-level permission path and a key
        // ending in "null#null" are used.
        return getFuncAuthModel(userId, perType, application, null, null, isOldDiffFilter,isRPTAndIncludeCMModel);

    }
    /**
     * 获取报表的管理员模型
     * @return
     */
    public static QFilter getRptAdminModelQFilter(){
	   // RPT and PUB report types, used where the old rule applies.
	   return new QFilter(REPORT_TYPE, "in", Arrays.asList(new String[] { ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex() }));       
    }
    
    public static QFilter getAllRptAdminModelQFilter(){
        // Adds the CM report type to the RPT and PUB ones.
        return new QFilter(REPORT_TYPE, "in", Arrays.asList(new String[] { ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex(),ApplicationTypeEnum.CM.getOIndex() }));       
     }
    

	/**
	 * 将部分实体转换为其权限所挂靠的实体
	 * @param entity
	 * @return
	 */
	private static String getConnectPermEntity(String entity) {
		// Entities not named below are returned unchanged.
		String newentity = entity;
		switch (entity) {
		case "bcm_datacollectlog_list":
			newentity = "bcm_datacollection";
			break;
		case "bcm_tpl_treelist":
			newentity = "bcm_cslscheme";
			break;
		case "bcm_unionperm":
			newentity = "bcm_auth";
		default:
			break;
		}
		return newentity;
	}


	/**
	 * 校验用户在模型下的操作权限，无权限时抛出异常
	 * @param opkey
	 * @param entityNumber
	 * @param modelId
	 * @param userId
	 * @param bizAppId
	 */
	public static void checkPerm(String opkey, String entityNumber, Long modelId, Long userId, String bizAppId) {
		// Any missing argument ends the check without error, so the operation is allowed.
		if(StringUtils.isEmpty(opkey) 
				|| StringUtils.isEmpty(entityNumber)
				|| modelId == null
				|| userId == null ||StringUtils.isEmpty(bizAppId))
			return;
		// Permission items are looked up by entity number and then by operation key.
		Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
		Map<String, String> map = permitem.get(entityNumber);
		// An entity or operation without a configured item is not checked.
		if(map == null || map.get(opkey)==null)
			return;
		// The configured value holds an entity number and a permission item id split on "@"; fewer
		// than two parts skips the check.
		String[] perm = map.get(opkey).split("@");
		if(perm.length < 2)
			return;
		//BGMD按EB应用校验权限
		if(ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)){
			bizAppId = ApplicationTypeEnum.EB.appnum;
		}
		int is = checkPermission(userId, modelId,	AppMetadataCache.getAppInfo(bizAppId).getId(),
				perm[0], perm[1]);
		// 0 means no permission; a user with root permission on the model still passes, anyone
		// else gets a business error.
		if(is == 0){
			 if(MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId)))
				 return;
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "MemberPermHelper_0", "fi-bcm-business", new Object[0]));
		}
		return;
	}
	
	/**
	 * 检查用户权限
	 * @param userId 用户ID
	 * @param dimObjId 维度成员ID
	 * @param appId app Id
	 * @param entityNum 实体编号
	 * @param permItemId 权限项Id
	 * @return
	 */
	private static int checkPermission(long userId, long dimObjId, String appId,
			String entityNum, String permItemId) {
		// When the isGalaxySystem system property is "true" in any case, the check runs on bos_org
		// with object id 0 and the model id is not used.
		String isGalaxySystem = System.getProperty("isGalaxySystem");
		int is = 0;
		if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
			is = PermissionServiceHelper.checkPermission(userId, "bos_org", 0L, appId, entityNum, permItemId);
		} else {
			is = PermissionServiceHelper.checkPermission(userId, "bcm_model", dimObjId, appId,
					entityNum, permItemId);
		}
		return is;
	}
	/**
	 * 为用户添加模型管理员权限
	 * 
	 */
	public static void addFidmAdminPermission(Long modelId, Long userId) {
	    // Grants the FIDM admin role on the model with the data-model dimension type.
	    addAllRootPermByUser(modelId,userId,ApplicationTypeEnum.FIDM,"fidm_model");
	}
	
	public static void addFarAdminPermission(Long modelId, Long userId) {
		// Same as above with the FAR admin role.
		addAllRootPermByUser(modelId,userId,ApplicationTypeEnum.FAR,"fidm_model");
	}
	
	public static String getAppID(String apptype) {
		// FAR gets its own application id; any other apptype, null included, gets the default.
		String appid = "2IFNVZ0SS0W4";
		if(ApplicationTypeEnum.FAR.getAppnum().equals(apptype)) {
			appid = "2K++OWYYMS5J";
			
		}
		return appid;
	}
	/**
   * 是否需要进行MG状态判断：模型管理员和超级用户不需要，其他用户拥有指定角色时需要
   *
   * @param userId  当前用户id
   * @param modelId 当前模型id
   * @return
   */
	public static Boolean needCheckMGStatus(long userId,long modelId){
    //是否模型管理员，是否超级用户，是否拥有指定角色
    boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
    // A model admin never needs the status check.
    if((isAdmin)) {
      return Boolean.FALSE;
    }
    // Super-user status is cached for the request under a key joined from model, user and a fixed
    // suffix, so repeat calls skip the cache lookup.
    boolean isSuper = (boolean) ThreadCache.get(Joiner.on('-').join(modelId,userId,"check_SuperUser"), () -> {
      return SuperUserCache.isSuperUser(userId);
    });
    if(isSuper){
      return  Boolean.FALSE;
    }
    // Other users need the check only when they hold the RPT_ADT_VSB_CTR role in this model.
    return MemberPermHelper.getRolesByUIdMId(userId,modelId).contains(RPT_ADT_VSB_CTR);
  }
}
