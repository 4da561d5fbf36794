/*
 * Works out which dimension members a user may see or edit in a model, and which users may edit a
 * given member. Permission rows from bcm_memberperm for the user and the user's groups are loaded
 * by getAllMemberPerms and spread over the member ranges they name by buildMemberPerm, where the
 * larger value wins. Permission classes are then laid on top by permCalssHandler, and the
 * dimension default fills the remaining members. Copied members take their base member's value and
 * exchange-rate members are read-write. Most results are cached per thread in ThreadCache under
 * keys built from entity, dimension, model and user, and model administrators skip the
 * calculation. getHasPermByNumber runs the other way: it finds, for each member number, the users
 * left with read-write access after classes, distribution rows and functional model permissions
 * are combined.
 */
package kd.fi.bcm.business.serviceHelper;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.perm.PermCacheKey;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ModelStatusEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

// 数据权限计算

public class MemberPermSpreadLogic {
	/**
	 * Copy-source id that marks a tree node as not copied. Such a node is its own base member for
	 * permission lookups; any other node uses the permission of the member it was copied from.
	 */
	private final Long DEFAULT_COPY_VALUE = 0l;
	public static final String  ID =              "id";

	public  static final String  NUMBER =          "number";

	public static final String MODEL =            "model";

	public static final String MODEL_PERM_ENTRY_EUSERS_ID="modelpermentry.eusers.id";
	/**
	 * Select list for checkUsersIsAdmin: the model permission row id, each entry's principal id
	 * and the principal's type, which is used to split users from user groups.
	 */
	public static final String ADMIN_BY_USER_FIELD=ID + ","+MODEL_PERM_ENTRY_EUSERS_ID +","+"modelpermentry.etype";

	/**
	 * System property read by the root-permission checks; when it equals "true" (ignoring case) no
	 * user counts as model administrator.
	 */
	public static final String ISGALAXYSYSTEM="isGalaxySystem";

	/**
	 * Role numbers that isManager looks up for the CM and RPT applications respectively.
	 */
	public static final String  ROLEADMINBCM =   "Role-Admin_bcm";

	public static final String  ROLEADMINRPT =   "Role-Admin_rpt";

	/**
	 * Joins principal type and principal id into the grouping key in memberPermHandler, which
	 * splits the key on it again.
	 */
	private static final String SEPARATOR = ";";

    /**
     * Field names and dimension-type value used by getPermUserIdByModelId to read the functional
     * permission records of one model.
     */
    private static final String USER = "user";

    private static final String ORG = "org";
	private static final String DIMTYPE = "dimtype";
	private static final String DIM_BCM_MODEL = "DIM_BCM_MODEL";


	/**
	 * Number-keyed counterpart of buildMemberPerm. Each distribution row is expanded to the member
	 * numbers its range covers, and putData2Map4Number merges them so the larger permission value
	 * wins per number; that call also empties allNumbers before the next row reassigns it.
	 */
	private Map<String, Integer> buildMemberPerm4Number(DynamicObjectCollection doc, String entityName,Object modelid) {
		Map<String, Integer> memberPerm = new HashMap<>();
		Set<String> allNumbers = new HashSet<>();
		for (DynamicObject dd : doc) {
			long memberId = dd.getLong("member.id");
			String memberNumber = dd.getString("number");
			int range = dd.getInt("range");
			int permission = dd.getInt("permission");
			boolean isCus = dd.getBoolean("iscustomprop");
			// Custom-property rows go through the defined-range query, which also needs the row's
			// member number; all other rows use the plain range query.
			if (isCus){
				allNumbers = QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(entityName, memberId, memberNumber, range, String.valueOf(modelid), DetailTypeEnum.MEMBERPERM);
			}else{
				allNumbers = QueryMemberDetailsHelper.queryMemberNumbersByRange(entityName, memberId, memberNumber, range, String.valueOf(modelid), DetailTypeEnum.MEMBERPERM);
			}
			putData2Map4Number(allNumbers, permission, memberPerm);
		}

		return memberPerm;

	}

	/**
	 * Lays the current request user's permission classes for this entity and model onto
	 * memberPerm, touching only ids in allOrgIds.
	 */
	private void addPermClass(Set<Long> allOrgIds, Map<Long, Integer> memberPerm, Object modelId,String entityName) {
		//权限类
		ArrayListMultimap<String,Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName,String.valueOf(modelId), RequestContext.get().getUserId());
		permCalssHandler(allOrgIds, memberPerm, map);
	}

	// 权限类键："1"无权限(3)，"2"只读(2)，"3"读写(1)
	private void permCalssHandler(Set<Long> allOrgIds, Map<Long, Integer> memberPerm,
			ArrayListMultimap<String, Long> map) {
		// Key "1" raises a member to 3 and key "2" raises it to 2, each only when the member has
		// no value or a lower one; key "3" sets 1 only when the member has no value at all. A
		// class can therefore tighten an explicit distribution but never loosen it. Example: a
		// member distributed as 1 that class "2" names ends at 2, while a member distributed as 3
		// that class "3" names stays at 3. Ids outside allOrgIds are ignored.
		for (String key : map.keySet()) {
			List<Long> ids = map.get(key);
			if ("1".equals(key)) {
				ids.stream().forEach(id -> {
					if (allOrgIds.contains(id)) {
						Integer value = memberPerm.get(id);
						if (value == null || value < 3) {
							memberPerm.put(id, 3);
						}
					}
				});
			} else if ("2".equals(key)) {
				ids.stream().forEach(id -> {
					if (allOrgIds.contains(id)) {
						Integer value = memberPerm.get(id);
						if (value == null || value < 2) {
							memberPerm.put(id, 2);
						}
					}
				});
			} else if ("3".equals(key)) {
				ids.stream().forEach(id -> {
					if (allOrgIds.contains(id)) {
						Integer value = memberPerm.get(id);
						if (value == null) {
							memberPerm.put(id, 1);
						}
					}
				});
			}
		}
	}

	/**
	 * @param type
	 *            PermEnum.READONLY/PermEnum.READWRITE
	 */
	public Set<String> getMembersByPermType(Object dimensionId, PermEnum type) {
		// Reads the dimension from cache for its member entity, its model and its default
		// permission value.
		DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId,
                "bcm_dimension", "model,membermodel,isuseddataperm");
		String dimEntityName = dim.getString("membermodel");
		DynamicObjectCollection doc = getAllMemberPerms(dimEntityName, dimensionId);
		int dPermValue = dim.getInt("isuseddataperm");
		Set<String> numbers = new HashSet<>();
		// When the dimension default equals the requested type, every member number starts in the
		// result, and members whose merged explicit value differs are removed. Example: with a
		// read-only default and one member distributed as no permission, all the other numbers
		// remain, including members that no row mentions.
		if (dPermValue == type.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimEntityName, dimensionId);
			doc2.forEach((p) -> numbers.add(p.getString("number")));
			buildMemberPerm4Number(doc, dimEntityName, dim.getDynamicObject("model").getPkValue()).forEach((k, v) -> {
				if (v != type.getValue()) {
					numbers.remove(k);
				}
			});
		}
		// Independently of the default, the anchor member number of each row whose own permission
		// equals type is added; the range of that row is not expanded here.
		doc.forEach((p) -> {
			if (p.getInt("permission") == type.getValue()) {
				numbers.add(p.getString("number"));
			}
		});
		return numbers;
	}

	/**
	 * Ids the current user has no permission on, found by dimension id; model administrators get
	 * an empty set.
	 */
	Set<Long> getNoPermtMembers(Object dimensionId) {
		DynamicObject dimension = QueryDimensionServiceHelper.getMsgByDimId(dimensionId);
		if (isModelManager(dimension.getLong("model"))) {
			return new HashSet<>();
		}
		String dimEntityName = dimension.getString("membermodel");
		DynamicObjectCollection doc = getAllMemberPerms(dimEntityName, dimensionId);
		int dPermValue = getDefaultPermValue(dimensionId);
		Set<Long> haveIds = new HashSet<>();
		Set<Long> flag = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		// For each row, flag collects the member ids of the row's range (it stays empty for
		// shared-storage anchors). It goes into ids when the row is no-permission and into haveIds
		// in every case, and it is then cleared for the next row. A member named by any
		// no-permission row stays in ids even when another row grants it more.
		doc.forEach((p) -> {
			if (!StorageTypeEnum.isShare(p.getString("storagetype"))){
				if (p.getBoolean("iscustomprop")) {
					flag.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimension.getString("membermodel"),
							p.getLong("member.id"),
							p.getString("number"),
							p.getInt("range"),
							p.getString("model.id"),
							DetailTypeEnum.MEMBERPERM));
				} else {
					flag.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimension.getString("membermodel"),
							p.getLong("member.id"),
							p.getInt("range"),
							p.getString("model.id"),
							DetailTypeEnum.MEMBERPERM));
				}
			}
			if (p.getInt("permission") == PermEnum.NOPERM.getValue()) {
				ids.addAll(flag);
			}
			haveIds.addAll(flag);
			flag.clear();

		});

		// Only under a no-permission default do non-shared members that no row covered count as
		// no-permission.
		if (dPermValue == PermEnum.NOPERM.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimEntityName, dimensionId);
			doc2.forEach((p) ->{
				if (!StorageTypeEnum.isShare(p.getString("storagetype"))){
					long mid = p.getLong(ID);
					if (!haveIds.contains(mid))
						ids.add(mid);
				}
			});
		}
		return ids;
	}

	/**
	 * Same calculation, found by member entity name and model; the dimension id comes from the
	 * bcm_dimension row for that entity and model.
	 */
	Set<Long> getNoPermtMembers(String dimensionType, Object modelId) {

		if (isModelManager(Long.valueOf(String.valueOf(modelId)))) {
			return new HashSet<>();
		}
		QFilter filter1=new QFilter("membermodel","=",dimensionType);
		QFilter filter2=new QFilter("model","=", LongUtil.toLong(modelId));
		long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter1,filter2}).getLong("id");
		DynamicObjectCollection doc = getAllMemberPerms(dimensionType, dimensionId);
		int dPermValue = getDefaultPermValue(dimensionId);
		Set<Long> haveIds = new HashSet<>();
		Set<Long> flag = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		doc.forEach((p) -> {

			if (!StorageTypeEnum.isShare(p.getString("storagetype"))){
				if (p.getBoolean("iscustomprop")) {
					flag.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimensionType,
							p.getLong("member.id"),
							p.getString("number"),
							p.getInt("range"),
							p.getString("model.id"),
							DetailTypeEnum.MEMBERPERM));
				} else {
					flag.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimensionType,
							p.getLong("member.id"),
							p.getInt("range"),
							p.getString("model.id"),
							DetailTypeEnum.MEMBERPERM));
				}
			}
			if (p.getInt("permission") == PermEnum.NOPERM.getValue()) {
				ids.addAll(flag);
			}
			haveIds.addAll(flag);
			flag.clear();

		});
		//权限类
		ArrayListMultimap<String,Long> map = PermClassEntityHelper.getPermissionMapBatch(dimensionType,String.valueOf(modelId),RequestContext.get().getUserId());
		// Members in permission class "1" are no-permission outright, and they are marked as
		// covered so the default pass below does not look at them again.
		List<Long> noPerms = map.get("1");
		if (!CollectionUtils.isEmpty(noPerms)) {
			haveIds.addAll(noPerms);
			ids.addAll(noPerms);
		}
		// Under a no-permission default, an uncovered non-shared member is added only when
		// havePermclass returns true, meaning no read-only or read-write class names it.
		if (dPermValue == PermEnum.NOPERM.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimensionType, dimensionId);
			doc2.forEach((p) -> {
				if (!StorageTypeEnum.isShare(p.getString("storagetype"))){
					long mid = p.getLong(ID);
					if (!haveIds.contains(mid) && havePermclass(map, mid))
						ids.add(mid);
				}
			});
		}
		return ids;
	}

	/**
	 * Like the previous method, except that read-only counts as well as no permission in the rows,
	 * the classes and the default check.
	 */
	public Set<Long> getNoPermtReanOnlyMembers(String dimensionType, Object modelId) {

		if (isModelManager(Long.valueOf(String.valueOf(modelId)))) {
			return new HashSet<>();
		}
		QFilter filter1=new QFilter("membermodel","=",dimensionType);
		QFilter filter2=new QFilter("model","=", LongUtil.toLong(modelId));
		long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter1,filter2}).getLong("id");
		DynamicObjectCollection doc = getAllMemberPerms(dimensionType, dimensionId);
		int dPermValue = getDefaultPermValue(dimensionId);
		Set<Long> haveIds = new HashSet<>();
		Set<Long> flag = new HashSet<>();
		Set<Long> ids = new HashSet<>();
		doc.forEach((p) -> {
			if (!StorageTypeEnum.isShare(p.getString("storagetype"))){
				if (p.getBoolean("iscustomprop")) {
					flag.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(dimensionType,
							p.getLong("member.id"),
							p.getString("number"),
							p.getInt("range"),
							p.getString("model.id"),
							DetailTypeEnum.MEMBERPERM));
				} else {
					flag.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(dimensionType,
							p.getLong("member.id"),
							p.getInt("range"),
							p.getString("model.id"),
							DetailTypeEnum.MEMBERPERM));
				}
			}
			if (p.getInt("permission") == PermEnum.NOPERM.getValue() || p.getInt("permission") == PermEnum.READONLY.getValue()) {
				ids.addAll(flag);
			}
			haveIds.addAll(flag);
			flag.clear();
		});
		//权限类
		ArrayListMultimap<String,Long> map = PermClassEntityHelper.getPermissionMapBatch(dimensionType,String.valueOf(modelId),RequestContext.get().getUserId());
		// ArrayListMultimap.get returns a live view, so adding the "2" ids writes them under key
		// "1" of map itself; havePermclass later reads only keys "2" and "3".
		List<Long> noPerms = map.get("1");
		noPerms.addAll(map.get("2"));
		if (!CollectionUtils.isEmpty(noPerms)){
			haveIds.addAll(noPerms);
			ids.addAll(noPerms);
		}
		if (dPermValue == PermEnum.NOPERM.getValue() || dPermValue == PermEnum.READONLY.getValue()) {
			Collection<DynamicObject> doc2 = getAllMemberDatas(dimensionType, dimensionId);
			doc2.forEach((p) ->{
				if (!StorageTypeEnum.isShare(p.getString("storagetype"))){
					long mid = p.getLong(ID);
					if (!haveIds.contains(mid) && havePermclass(map,mid))
						ids.add(mid);
				}
			});
		}
		return ids;
	}


	/**
	 * A null modelId or a model administrator yields an empty set. Otherwise the full merged map
	 * for the dimension is built by getMemberPermission with the entity member tree name, and the
	 * ids whose value equals no permission are kept.
	 */
	Set<Long> getNoPermtMembersIds(String dimensionType, Object modelId) {
		if (modelId==null || isModelManager(LongUtil.toLong(String.valueOf(modelId)))) {
			return new HashSet<>();
		}
		QFilter filter1=new QFilter("membermodel","=",dimensionType);
		QFilter filter2=new QFilter("model","=", LongUtil.toLong(modelId));
		long dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter1,filter2}).getLong("id");
		Map<Long, Integer> permMap = getMemberPermission("bcm_entitymembertree", dimensionId,LongUtil.toLong(modelId));
		Set<Long> noPermsId = new HashSet<>(16);
		//没有权限的成员id
		permMap.forEach((k,v) -> {
			if (v == PermEnum.NOPERM.getValue()) {
				noPermsId.add(k);
			}
		});
		return noPermsId;
	}

	/**
	 * Returns false when mid is listed under class key "2" or "3", and true otherwise, including
	 * when neither key has entries.
	 */
	private boolean havePermclass(ArrayListMultimap<String, Long> map, long mid) {
		boolean flag=true;
		List<Long> read = map.get("2");
		List<Long> write = map.get("3");
		if (!CollectionUtils.isEmpty(read) && read.contains(mid)){
			flag=false;
		}
		if (!CollectionUtils.isEmpty(write) && write.contains(mid)){
			flag=false;
		}
		return flag;
	}

	// 获取当前登录用户的所有维度成员权限
	Map<Long, Integer> getMemberPermission(String entityName, long dimensionId,Object modelid) {
		// Passes a null user so the current request user's rows are used.
		return getMemberPermission(entityName, dimensionId, modelid, null);
	}


	// 获取当前登录用户的所有维度成员权限
    Map<Long, Integer> getMemberPermission(String entityName, long dimensionId,Object modelid, Long loginUserId) {
        // Full per-member map for one user. buildMemberPerm merges the explicit rows, then
        // asignMemberPerm adds permission classes, the dimension default and the copy and
        // exchange-rate rules, so every node of the dimension tree ends with a value.
        DynamicObjectCollection doc;
        if (loginUserId == null) {
            doc = getAllMemberPerms(entityName, dimensionId);
        } else {
            doc = getAllMemberPerms(entityName, dimensionId, loginUserId);
        }
        Map<Long, Integer> memberPerm = buildMemberPerm(doc, entityName,modelid);
        int permValue = getDefaultPermValue(dimensionId);
        asignMemberPerm(entityName, memberPerm, permValue, dimensionId,modelid);
        return memberPerm;
    }

	/**
	 * Requested ids that are not nodes of the dimension tree are left out of the result. If none
	 * of them is found, every requested id maps to no permission. Otherwise the current user's
	 * distributed and class permissions are read through each node's base member, with the
	 * dimension default as fallback.
	 */
	public Map<Long, PermEnum> getPermByMemberIds(String entityName, Object modelId,Set<Long> memberIds, long dimensionId) {
		Map<Long, PermEnum> returnMap = Maps.newHashMapWithExpectedSize(memberIds.size());
		Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(
				MemberReader.getDimensionNumById(dimensionId), MemberReader.findModelNumberById(modelId));
		List<IDNumberTreeNode> nodes = allNodeByDimNum.stream().filter(t -> memberIds.contains(t.getId())).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(nodes)){
			memberIds.forEach(id -> {
				returnMap.put(id, PermEnum.NOPERM);
			});
			return returnMap;
		}
		Map<Long, Integer> memberPerm = getAllDistributeRecords(entityName, modelId, dimensionId, nodes);
		buildReturnMap(entityName, nodes, dimensionId,returnMap, memberPerm);
		return returnMap;
	}

	/**
	 * Resolves nodes through the entity-dimension members with the same number. The node numbered
	 * as "my company" takes the entity dimension's default; other nodes take the matched entity
	 * member's permission, or read-write when no entity member shares their number.
	 */
	private void myCompany2EntityHandler(Object modelId,Map<Long, PermEnum> returnMap, List<IDNumberTreeNode> nodes){
		long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", LongUtil.toLong(modelId), DimEntityNumEnum.ENTITY.getNumber());
		Collection<IDNumberTreeNode> allOrgs = MemberReader.getAllNodeByDimNum(
				MemberReader.getDimensionNumById(orgDimId), MemberReader.findModelNumberById(modelId));
		Set<String> numbers = nodes.stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
		List<IDNumberTreeNode> orgs = allOrgs.stream().filter(t -> numbers.contains(t.getNumber())).collect(Collectors.toList());
		Map<Long, Integer> memberPerm = getAllDistributeRecords("bcm_entitymembertree", modelId, orgDimId, orgs);
		int defaultPermValue = getDefaultPermValue(orgDimId);
		Map<String, PermEnum> permMap = buildPermMap(orgs, defaultPermValue,memberPerm);
		//"根节点"、"我的单位"
		for (IDNumberTreeNode node : nodes) {
			if (Objects.equals(node.getNumber(), DimEntityNumEnum.MYCOMPANY.getNumber())) {
				returnMap.put(node.getId(), PermEnum.getPermTypeByVal(defaultPermValue));
				continue;
			}
			returnMap.put(node.getId(), permMap.getOrDefault(node.getNumber(), PermEnum.READWRITE));
		}
	}

	/**
	 * Starts from the current user's merged distribution rows and applies permission classes to
	 * the base ids. A base id is the node's own id when it is not a copy, otherwise its
	 * copyfromId; for example, a copy of member 100 is looked up as 100. With no nodes, no class
	 * query is made.
	 */
	private Map<Long, Integer> getAllDistributeRecords(String entityName, Object modelId, long dimId, List<IDNumberTreeNode> nodes) {
		//根据成员获取所有memberperm值
		Map<Long, Integer> memberPerm = getDistributeMemberPerm(entityName, dimId, modelId, RequestContext.get().getCurrUserId());
		//根据baseMember获取所有权限类。权限类 >memberPerm
		Set<Long> baseIds = nodes.stream().map(t -> DEFAULT_COPY_VALUE.equals(t.getCopyfromId()) ? t.getId() : t.getCopyfromId()).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(baseIds)) {
			return memberPerm;
		}
		DynamicObject[] permClass = PermClassEntityHelper.getPermClassList(entityName, baseIds, String.valueOf(modelId));
		ArrayListMultimap<String, Long> permMapBatch = PermClassEntityHelper.getPermMapBatch(modelId, Arrays.asList(permClass),entityName);
		permCalssHandler(baseIds,memberPerm,permMapBatch);
		return memberPerm;
	}

	/**
	 * Builds a number-to-PermEnum map from each member's base-member value, or from the default
	 * when the base member has no entry.
	 */
	private Map<String, PermEnum>buildPermMap(List<IDNumberTreeNode> members, int defaultPermValue, Map<Long, Integer> memberPerm) {
		Map<String, PermEnum> permMap = Maps.newHashMapWithExpectedSize(members.size());
		for (IDNumberTreeNode member : members) {
			Long id = Objects.equals(member.getCopyfromId(),DEFAULT_COPY_VALUE) ? member.getId() : member.getCopyfromId();
			Integer permValue = Optional.ofNullable(memberPerm.get(id)).orElse(defaultPermValue);
			permMap.put(member.getNumber(), PermEnum.getPermTypeByVal(permValue));
		}
		return permMap;
	}

	/**
	 * Exchange-rate members are always read-write; every other member takes its base member's
	 * value or the dimension default.
	 */
	private void buildReturnMap(String entityName,List<IDNumberTreeNode> members, long dimensionId, Map<Long, PermEnum> returnMap, Map<Long, Integer> memberPerm) {
		int defaultPermValue = getDefaultPermValue(dimensionId);
		for (IDNumberTreeNode member : members) {
			if (isRate(entityName, member)){
				returnMap.put(member.getId(), PermEnum.READWRITE);
				continue;
			}
			Long id = Objects.equals(member.getCopyfromId(),DEFAULT_COPY_VALUE) ? member.getId() : member.getCopyfromId();
			Integer permValue = Optional.ofNullable(memberPerm.get(id)).orElse(defaultPermValue);
			returnMap.put(member.getId(), PermEnum.getPermTypeByVal(permValue));
		}
	}

	/**
	 * True for the account member numbered ExchangeRate and, in any entity, for a member whose
	 * direct parent has that number; deeper descendants do not match.
	 */
	private boolean isRate(String entityName, IDNumberTreeNode member) {
		boolean isAcct = entityName.equals(DimEntityNumEnum.ACCOUNT.getEntityNum());
		boolean isRate = (isAcct && member.getNumber().equals("ExchangeRate")) || (member.getParent() != null && member.getParent().getNumber().equals("ExchangeRate"));
		return isRate;
	}

	/**
	 * dyns only supplies the ids that classes may touch and is not part of the cache key. A second
	 * call in the same thread with the same entity, dimension, model and user therefore returns
	 * the first result, whatever dyns holds.
	 */
	private Map<Long, Integer> getAllDistributePerm(String entityName, long dimensionId,Object modelId, Collection<IDNumberTreeNode> dyns, long userId) {
		// The cache key includes userId, so each user gets their own result within one thread.
		return ThreadCache.get(Joiner.on('-').join(entityName,dimensionId,modelId,userId,"all_distribute_perm"), () ->{
			//根据成员id获取所有memberperm值
			Map<Long, Integer> memberPerm = getDistributeMemberPerm(entityName, dimensionId, modelId, userId);
			//根据成员id获取所有权限类。权限类 >memberPerm
			Set<Long> orgIds = dyns.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet());
			ArrayListMultimap<String,Long> map = PermClassEntityHelper.getPermissionMapBatch(entityName,String.valueOf(modelId), String.valueOf(userId));
			permCalssHandler(orgIds, memberPerm, map);
			return memberPerm;
		});
	}

	/**
	 * One user's distribution rows, including those of the user's groups, merged per member id and
	 * cached for the thread under the DISTRIBUTE_MEMBER_PERM key.
	 */
	public Map<Long, Integer> getDistributeMemberPerm(String entityName, long dimensionId, Object modelId, long loginUserId){
		// The cache key includes loginUserId, so each user gets their own cached map.
		return ThreadCache.get(Joiner.on('-').join(entityName,dimensionId,modelId,loginUserId,PermCacheKey.DISTRIBUTE_MEMBER_PERM),
				() -> {
					DynamicObjectCollection doc = getAllMemberPerms(entityName, dimensionId, loginUserId);
					return buildMemberPerm(doc, entityName,modelId);
				});
	}


	/**
	 * Sorts member ids into buckets by permission value, one bucket per requested PermEnum, each
	 * starting empty; values that were not requested get no bucket and their members are left out.
	 * For an administrator, a request without read-write returns all buckets empty, and a request
	 * with it fills the read-write bucket with every member id.
	 */
	public Map<Integer, Set<Long>> getCommonPermissions(String entityName, long dimensionId, Object modelId, List<PermEnum> permEnums, long userId) {
		Map<Integer, Set<Long>> returnMap = Maps.newHashMapWithExpectedSize(16);
		for (PermEnum permEnum : permEnums) {
			returnMap.put(permEnum.getValue(), Sets.newHashSetWithExpectedSize(16));
		}
		//admin
		boolean isAdmin = ifUserHasRootPermByModel(userId, String.valueOf(modelId));
		if (isAdmin && !permEnums.contains(PermEnum.READWRITE)) {
			return returnMap;
		}
		//获取维度所有成员
		Collection<IDNumberTreeNode>  dyns = MemberReader.getAllNodeByDimNum(
				MemberReader.getDimensionNumById(dimensionId), MemberReader.findModelNumberById(modelId));
		if (isAdmin) {
			returnMap.put(PermEnum.READWRITE.getValue(), dyns.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet()));
			return returnMap;
		}
		Map<Long, Integer> memberPerm = getAllDistributePerm(entityName, dimensionId, modelId, dyns, userId);
		int defPermValue = getDefaultPermValue(dimensionId);
		buildReturnMap(entityName, returnMap, dyns, memberPerm, defPermValue);
		return returnMap;
	}

	/**
	 * Fills the buckets through entity members with matching numbers. A node whose number has a
	 * requested entity permission goes into that bucket. The "my company" node goes into the
	 * entity default's bucket when that value was requested, and the number MCNone goes into
	 * read-write when requested. Other nodes are left out.
	 */
	private void myCompany2EntityHandler(Object modelId, List<PermEnum> permEnums, long userId, Map<Integer, Set<Long>> returnMap, Collection<IDNumberTreeNode> dyns){
		//获取单位维度所有成员
		Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", LongUtil.toLong(modelId), DimEntityNumEnum.ENTITY.getNumber());
		Collection<IDNumberTreeNode>  entityDyns = MemberReader.getAllNodeByDimNum(
				MemberReader.getDimensionNumById(orgDimId), MemberReader.findModelNumberById(modelId));
		Map<Long, Integer> memberPerm = getAllDistributePerm("bcm_entitymembertree", orgDimId, modelId, entityDyns, userId);
		int defPermValue = getDefaultPermValue(orgDimId);
		Map<String, Integer> numberPermMap = getNumberPermMap(permEnums, entityDyns, memberPerm, defPermValue);
		for (IDNumberTreeNode dyn : dyns) {
			String number = dyn.getNumber();
			if (numberPermMap.containsKey(number)) {
				returnMap.computeIfPresent(numberPermMap.get(number), (k, v) -> {
					v.add(dyn.getId());
					return v;
				});
				continue;
			}
			if (Objects.equals(number, DimEntityNumEnum.MYCOMPANY.getNumber()) && permEnums.contains(PermEnum.getPermTypeByVal(defPermValue))) {
				returnMap.computeIfPresent(defPermValue, (k, v) -> {
					v.add(dyn.getId());
					return v;
				});
				continue;
			}
			if (permEnums.contains(PermEnum.READWRITE) && Objects.equals(number, "MCNone")) {
				returnMap.computeIfPresent(PermEnum.READWRITE.getValue(), (k, v) -> {
					v.add(dyn.getId());
					return v;
				});
			}
		}
	}

	/**
	 * Number-to-value map for entity members whose resolved value (base member entry or default)
	 * is among the requested enums; other numbers are left out so the caller falls through to its
	 * later cases.
	 */
	private Map<String, Integer> getNumberPermMap(List<PermEnum> permEnums, Collection<IDNumberTreeNode> entityDyns, Map<Long, Integer> memberPerm, int defPermValue) {
		Map<String, Integer> numberPermMap = Maps.newHashMapWithExpectedSize(entityDyns.size());
		for (IDNumberTreeNode dyn : entityDyns) {
			Integer perm = DEFAULT_COPY_VALUE.equals(dyn.getCopyfromId()) ? memberPerm.get(dyn.getId()) : memberPerm.get(dyn.getCopyfromId());
			if (Objects.nonNull(perm)) {
				if (permEnums.contains(PermEnum.getPermTypeByVal(perm))) {
					numberPermMap.put(dyn.getNumber(), perm);
				}
			} else {
				if (permEnums.contains(PermEnum.getPermTypeByVal(defPermValue))) {
					numberPermMap.put(dyn.getNumber(), defPermValue);
				}
			}
		}
		return numberPermMap;
	}

	/**
	 * Puts each member into the bucket of its resolved value, and exchange-rate members into the
	 * read-write bucket. A member whose value has no bucket is dropped.
	 */
	private void buildReturnMap(String entityName,Map<Integer, Set<Long>> returnMap, Collection<IDNumberTreeNode> dyns, Map<Long, Integer> memberPerm, int defPermValue) {
		for (IDNumberTreeNode dyn : dyns) {
			boolean isRate = isRate(entityName, dyn);
			if (isRate){
				if(returnMap.containsKey(PermEnum.READWRITE.getValue())) {
					returnMap.computeIfPresent(PermEnum.READWRITE.getValue(), (k, v) -> {
						v.add(dyn.getId());
						return v;
					});
				}
				continue;
			}
			Integer perm = DEFAULT_COPY_VALUE.equals(dyn.getCopyfromId()) ? memberPerm.get(dyn.getId()) : memberPerm.get(dyn.getCopyfromId());
			if (Objects.nonNull(perm)) {
				if (returnMap.containsKey(perm)) {
					returnMap.computeIfPresent(perm, (k, v) -> {
						v.add(dyn.getId());
						return v;
					});
				}
			} else {
				if (returnMap.containsKey(defPermValue)) {
					returnMap.computeIfPresent(defPermValue, (k, v) -> {
						v.add(dyn.getId());
						return v;
					});
				}
			}
		}
	}

	/**
	 * Classes are applied to the explicit map first, and each node then takes its base member's
	 * value, so a copy inherits the classes of its base. Example with default 2: member 7
	 * distributed as 3 keeps 3, its copy 8 also gets 3, and member 9 with no entry gets 2.
	 * Exchange-rate members are forced to 1.
	 */
	private void asignMemberPerm(String entityName, Map<Long, Integer> memberPerm, int defPermValue, long dimensionId,Object modelid) {
		Collection<IDNumberTreeNode>  dyns = MemberReader.getAllNodeByDimNum(
				MemberReader.getDimensionNumById(dimensionId), MemberReader.findModelNumberById(modelid));
		Set<Long> orgIds = dyns.stream().map(dyn -> dyn.getId()).collect(Collectors.toSet());
		addPermClass(orgIds, memberPerm, modelid, entityName);
		//基于权重行为计算子节点权限
		for (IDNumberTreeNode dyn : dyns) {
			boolean isRate = isRate(entityName, dyn);
			if (isRate){
				memberPerm.put(dyn.getId(), 1);
				continue;
			}
			Long baseId = dyn.getCopyfromId() != 0 ? dyn.getCopyfromId() : dyn.getId();
			memberPerm.put(dyn.getId(), memberPerm.getOrDefault(baseId, defPermValue));
		}
	}

	/**
	 * Expands each row's anchor and range into member ids and merges them into one map where the
	 * larger value wins. Example: one row gives member 5 the value 1 and another gives it 3, so
	 * member 5 ends at 3. Extension structures use their own range query.
	 */
	public Map<Long, Integer> buildMemberPerm(List<DynamicObject> doc, String entityName,Object modelid) {
		Map<Long, Integer> memberPerm = new HashMap<>();
		Set<Long> allOrgIds = new HashSet<>();
		for (DynamicObject dd : doc) {
			long memberId = dd.getLong("member.id");
			int range = dd.getInt("range");
			int permission = dd.getInt("permission");
			boolean isCus = dd.getBoolean("iscustomprop");
			String number =  dd.getString("number");
			if (isCus){
				allOrgIds = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entityName, memberId, number, range, String.valueOf(modelid), DetailTypeEnum.MEMBERPERM);
			}else if ("bcm_structofextend".equals(entityName)){
				allOrgIds = QueryMemberDetailsHelper.queryMemberIdsByRangeOfExt(entityName, memberId, range, String.valueOf(modelid), DetailTypeEnum.MEMBERPERM);
			}else{
				allOrgIds = QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, memberId, range, String.valueOf(modelid), DetailTypeEnum.MEMBERPERM);
			}
			//如果是实体维度，treeEntry的父节点不需要权限
			if ("bcm_entitymembertree".equals(entityName)) {
				// For entity trees the range ids are swapped for their base members through
				// MemberReader.change2BaseMember, so the permission lands on base members.
				allOrgIds = getOrgRangeBaseMember(allOrgIds,modelid);
			}
			putData2Map(allOrgIds, permission, memberPerm);
		}

		return memberPerm;

	}

	private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds,Object modelid) {
		return MemberReader.change2BaseMember(Long.parseLong(modelid.toString()), "bcm_entitymembertree", allOrgIds);
	}


	// 获取维度默认权限
	public int getDefaultPermValue(Object dimensionId) {
		// Cached per thread under the dimension id joined with "default_perm"; a String id and a
		// Long id with the same digits share one entry.
		return (int) ThreadCache.get(Joiner.on('_').join(dimensionId, "default_perm"),
				() -> getDefaultPermValueFormDb(dimensionId));
	}

	/**
	 * String ids are turned into Long before the query; a dimension with no row gives the value 1.
	 */
	private int getDefaultPermValueFormDb(Object dimensionId) {
		if (dimensionId instanceof String) {
			dimensionId = Long.valueOf(dimensionId.toString());
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", "isuseddataperm",
				new QFilter[] { new QFilter("id", "=", dimensionId) });
		return dy != null ? dy.getInt("isuseddataperm") : 1;
	}


	/**
	 * Loads the defaults of every dimension of the model into one global cache entry keyed by
	 * model id. The result is unboxed, so dimensionId must belong to that model.
	 */
	public int getDefaultPermValue(long modelId,long dimensionId) {
		return (Integer) ((Map) GlobalCacheServiceHelper.getOrLoadNodeFixKey("getDefaultPermValue" + modelId,()-> {
			Map<Long,Integer> map = new HashMap<>(16);
			QueryServiceHelper.query("bcm_dimension", "id,isuseddataperm",
					new QFilter[] { new QFilter("model", "=", modelId) }).forEach(e-> map.put(e.getLong("id"),e.getInt("isuseddataperm")));
			return map;
		})).get(dimensionId);
	}

	// 获取所有维度成员
	private Collection<DynamicObject> getAllMemberDatas(String entityName, Object dimensionId) {
		// Returns id, number, storage type and member id of every member in the dimension, read
		// from the business-data cache.
		QFilter filter = new QFilter("dimension", "=", dimensionId);
		ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, entityName);// 剔除特殊成员（汇率方案成员）
		return BusinessDataServiceHelper.loadFromCache(entityName, ID + "," + NUMBER + ",storagetype,member.id", new QFilter[] { filter }).values();
	}

	// 获取当前登录用户的所有维度成员权限
	private DynamicObjectCollection getAllMemberPerms(String entityName, Object dimensionId) {
		// 用户权限
		long loginUserId = Long.parseLong(RequestContext.get().getUserId());
		// Uses the current request user, whose id is parsed from the string form in
		// RequestContext.
		return getAllMemberPerms(entityName, dimensionId, loginUserId);
	}

	public DynamicObjectCollection getFidmModelAdmin(QFilter[] filters) {
		// The thread-cache key is built only from the filter values plus "fidm_admin"; field names
		// and operators are not in it, so two filter arrays with equal values share one result.
		List<Object> filterVal = Arrays.stream(filters).map(QFilter::getValue).collect(Collectors.toList());
		return ThreadCache.get(Joiner.on('-').join(filterVal,"fidm_admin"),()->
				QueryServiceHelper.query("bcm_modelperm", "fidmmodel.id", filters));
	}

	// 获取指定用户的所有维度成员权限
	private DynamicObjectCollection getAllMemberPerms(String entityName, Object dimensionId, long loginUserId) {
		// 用户权限
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(loginUserId);
		// The user plus all of the user's groups form the principal set; a row distributed to any
		// of them counts.
		groupIds.add(loginUserId);
		QFilter filter1 = new QFilter("membertype", "=", entityName);
		QFilter filter2 = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
		QFilter filter3 = new QFilter("users", "in", groupIds.toArray());
		QFilter[] filters = {filter1, filter2, filter3};
		return getAllMemberPerms(entityName, filters);
	}

	/**
	 * Loads distribution rows for the filters, then replaces each row's member number with one
	 * resolved from the member entity or from custom property values.
	 */
	public DynamicObjectCollection getAllMemberPerms(String entityName, QFilter[] filters) {
		String selectFields = "membertype,model.id,member,member.id,member.number as number,member.storagetype as storagetype,range,permission,iscustomprop,users,usertype";
		DynamicObjectCollection doc = new DynamicObjectCollection();
		doc.addAll(QueryServiceHelper.query("bcm_memberperm", selectFields, filters));
		// Every referenced member id starts out mapped to null, so a member found in neither
		// source leaves its rows with a null number.
		Map<Long, String> numbers = new HashMap<>();
		doc.forEach((d) -> numbers.put(d.getLong("member"), null));
		Map<Object, DynamicObject> mems = BusinessDataServiceHelper.loadFromCache(entityName, "id,number", new QFilter[] { new QFilter("id", "in", numbers.keySet()) });
		Map<Object, DynamicObject> pros = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number", new QFilter[] { new QFilter("id", "in", numbers.keySet()) });
		mems.values().forEach((m) -> numbers.put(m.getLong(ID), m.getString(NUMBER)));
		// Property-value numbers are written after the member numbers, so when an id exists in
		// both sources the property value's number wins.
		pros.values().forEach((m) -> numbers.put(m.getLong(ID), m.getString(NUMBER)));
		// Each row gets its resolved number, and member.id is set to the raw member value, which
		// the range expansion later reads.
		doc.forEach((d) -> {
			d.set(NUMBER, numbers.get(d.getLong("member")));
			d.set("member.id", d.get("member"));
		});
		return doc;
	}

	/**
	 * Distribution rows of the dimension for the user or the user's groups. They are read through
	 * a global common cache whose key is the dimension id plus the string form of the group set.
	 */
	public DynamicObject[] getUserDispPerms(Object dimensionId, long userId) {
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		groupIds.add(userId);
		String selectFields = "membertype,member,member.id,member.number,range,permission,iscustomprop,id";
		DynamicObjectCollection allPerm;
		QFilter filter2 = new QFilter("dimension", "=", dimensionId);
		QFilter filter3 = new QFilter("users", "in", groupIds.toArray());
		QFilter[] filters = {filter2, filter3};
		allPerm = GlobalCacheServiceHelper.getOrLoadFromCommonCache("bcm_memberperm_" + dimensionId + "_" + groupIds.toString(), () -> QueryServiceHelper.query("bcm_memberperm",
				selectFields, filters,null));
		DynamicObject[] allPerms = new DynamicObject[allPerm.size()];
		List<Object> ids = new ArrayList<>();
		Map<Object, DynamicObject> cusDynaMap = new HashMap();
		int i = 0;
		// Copies member into member.id on every row and collects the ids of custom-property rows
		// for the second pass.
		for (DynamicObject d : allPerm) {
			d.set("member.id", d.get("member"));
			if (d.getBoolean("iscustomprop")) {
				ids.add(d.get("id"));
			}
			allPerms[i++] = d;
		}

		// For custom-property rows, the member ids are read again and the matching property values
		// are loaded. The row's member field is then replaced by a new object of the row's
		// membertype entity that carries the property value's id, number and longnumber. Rows
		// whose property value is not found keep their original member.
		if (!ids.isEmpty()) {
			DynamicObjectCollection cusDynas = QueryServiceHelper.query("bcm_memberperm", "id,member",
					new QFilter[] { new QFilter("id", "in", ids.toArray()) });
			ids.clear();
			Map<Object, Object> perm2CusMap = new HashMap<>();
			cusDynas.forEach((e) -> {
				ids.add(e.get("member"));
				perm2CusMap.put(e.get("id"), e.get("member"));
			});
			if (!ids.isEmpty()) {
				ORM orm = ORM.create();
				cusDynas = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,longnumber,number",
						new QFilter[] { new QFilter("id", "in", ids.toArray()) });
				cusDynas.forEach((e)-> cusDynaMap.put(e.get("id"), e));
				for (DynamicObject d : allPerms) {
					if (perm2CusMap.containsKey(d.get("id"))) {
						DynamicObject cusDyna = cusDynaMap.get(perm2CusMap.get(d.get("id")));
						if (cusDyna != null) {
							DynamicObjectType dataEntiyType = orm.getDataEntityType(d.getString("membertype"));
							DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
							memberDyna.set("id", cusDyna.get("id"));
							memberDyna.set("number", cusDyna.get("number"));
							memberDyna.set("longnumber", cusDyna.get("longnumber"));
							d.set("member", memberDyna);
						}
					}
				}
			}
		}
		return allPerms;
	}

	/**
	 * Merges permission into memberPerm, keeping the larger of the old and new value, then empties
	 * ids, which is the caller's set. Example: old 1 and new 3 give 3; old 3 and new 2 stay 3.
	 */
	private void putData2Map(Set<Long> ids, int permission, Map<Long, Integer> memberPerm) {
		ids.forEach((p) -> {
			Integer value = memberPerm.put(p, permission);
			if (value != null) {
				memberPerm.put(p, value > permission ? value : permission);
			}
		});
		ids.clear();
	}

	/**
	 * Same merge for number keys, also emptying the caller's set.
	 */
	private void putData2Map4Number(Set<String> ids, int permission, Map<String, Integer> memberPerm) {
		ids.forEach((p) -> {
			Integer value = memberPerm.put(p, permission);
			if (value != null) {
				memberPerm.put(p, value > permission ? value : permission);
			}
		});
		ids.clear();
	}

	// 考虑父节点没有权限但受子节点影响可见的场景
	boolean memberCanShow(Object memberId, Map<Long, Integer> permMap, Map<Long, List<Long>> relationMap) {
		// A member with no entry is hidden. A value below no permission shows it; otherwise it
		// shows only when some descendant in relationMap would show, checked recursively. Example:
		// a parent at 3 with a child at 1 is shown.
		if (permMap.get(memberId) == null) {
			return false;
		}
		if (permMap.get(memberId) < PermEnum.NOPERM.getValue()) {
			return true;
		}
		if (relationMap.get(memberId) != null) {
			for (long id : relationMap.get(memberId)) {
				if (memberCanShow(id, permMap, relationMap)) {
					return true;
				}
			}
		}
		return false;
	}

	// 根据维度获取所有父子关系
	Map<Long, List<Long>> BuildPCRelation(DynamicObjectCollection doc) {
		// Maps each parent id to its child ids. The parent is read from parent_id when the parent
		// field holds a reference object, and as a plain long otherwise.
		Map<Long, List<Long>> relationMap = new HashMap<>();
		doc.forEach((p) -> {
			long id = p.getLong(ID);
			// 实体表ref类型为dynamicObject
			long parentId = p.get("parent") instanceof DynamicObject ? p.getLong("parent_id") : p.getLong("parent");
			if (relationMap.get(parentId) != null) {
				relationMap.get(parentId).add(id);
			} else {
				List<Long> children = new ArrayList<>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}

	// 根据维度获取所有父子关系
	Map<Long, List<Long>> BuildPCRelation(List<Map<String, String>> treeList) {
		// Same map built from string rows with "id" and "parentid"; both values must parse as
		// long.
		Map<Long, List<Long>> relationMap = new HashMap<>();
		treeList.forEach((p) -> {
			long id = Long.parseLong(p.get("id"));
			long parentId =  Long.parseLong(p.get("parentid"));
			if (relationMap.get(parentId) != null) {
				relationMap.get(parentId).add(id);
			} else {
				List<Long> children = new ArrayList<>();
				children.add(id);
				relationMap.put(parentId, children);
			}
		});
		return relationMap;
	}

	// 获取某个实体的父子关系
	Map<Long, List<Long>> getPCRelationByEntity(String entityName, Object dimensionId) {
		// Reads id and parent of every member of the dimension in the given entity.
		QFilter filter = new QFilter("dimension", "=", dimensionId);
		DynamicObjectCollection doc = QueryServiceHelper.query(entityName, ID + ",parent", new QFilter[] { filter });
		return BuildPCRelation(doc);
	}

	/**
	 * Only permission classes feed this map, so a node appears only when a class names it. For
	 * model administrators every present entry becomes 1; replacing values of existing keys inside
	 * forEach is not a structural change, so the HashMap does not throw
	 * ConcurrentModificationException.
	 */
	Map<Long, Integer> getCslMemberPermission(String entityName, Long modelid,
                                              DynamicObjectCollection queryNodes) {
		Map<Long, Integer> permMap = new HashMap<>();
		Map<Long,DynamicObject> cslMap = queryNodes.stream().collect(Collectors.toMap(x -> x.getLong(ID),x->x));
		//权限类加权
		addPermClass(cslMap.keySet(), permMap, modelid, entityName);
		boolean adminUserBol = ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelid.toString());
		if (adminUserBol) {
			permMap.forEach((k,v) -> {
				permMap.put(k, 1);
			});
		}
		return permMap;
	}

    /**
     * Returns model id and user name of the administrator rows of the given models for one
     * application.
     */
    public DynamicObjectCollection getDiscModelAdmin(Set<Long> modelIds, String appType) {
        String fields = "fidmmodel.id,username";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_modelperm",
				fields,
				new QFilter[]{new QFilter("fidmmodel.id", "in", modelIds).and(new QFilter("app", "=", appType))});
        return dynamicObjectCollection;
    }


	// 当前模型模型管理员
	public boolean isModelManager(Long modelId) {
		// True when the model is among those where the user or one of the user's groups has a
		// model permission entry; with a null application, neither the report-type filter nor the
		// status filter applies.
		Set<Long> ids = getLimitedModelListByUser();
		if (ids.contains(modelId)) {
			return true;
		}
		return false;
	}

	// 当前用户有权限的模型列表
	public Set<Long> getLimitedModelListByUser() {
		return getLimitedModelListByUser(null);
	}

	// 当前用户有应用角色权限的模型
	public Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application) {
		return getLimitedModelListByUser(application, false,true);
	}

	// 一下默认管理员也有权限
	public Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Boolean ifCheckManager, Boolean isCheckStatus) {
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		// The cache key includes the user, the application, ifCheckManager and isCheckStatus.
		return (Set) ThreadCache.get("limit_model_" + userId + application + "_" + ifCheckManager + "_" + isCheckStatus, () -> {
			// Cached per user, application and both flags. The principal filter matches entries
			// for the user or any of the user's groups.
			Set<Long> modelIds = new HashSet<>();

			Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);

			groupIds.add(userId);
			QFilter filter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
			// With an application, getIsManagerQFilter may replace the principal filter for role
			// administrators. The report type is then narrowed: RPT takes RPT, CM and PUB; DI
			// takes only CM; BGMD takes three types; BGBD is not narrowed; any other application
			// takes its own index.
			if (application != null) {
				filter = getIsManagerQFilter(application, ifCheckManager, filter);
				if (application == ApplicationTypeEnum.RPT) {
					filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index}));
				} else if (application == ApplicationTypeEnum.DI) {//数据集成只包括资本模型
					filter.and(new QFilter("model.reporttype", "=", ApplicationTypeEnum.CM.index));
				} else if(application == ApplicationTypeEnum.BGMD){//情景模型包括原有情景、预算编报、预算调整,"6"为多报表多地点
					filter.and(new QFilter("model.reporttype", "in", new String[]{ApplicationTypeEnum.BGMD.index, ApplicationTypeEnum.EB.index, "6"}));
				} else if (application != ApplicationTypeEnum.BGBD) {
					filter.and(new QFilter("model.reporttype", "=", application.index));
				}
				// Only audited models count when isCheckStatus is true, and only when an
				// application was given.
				if (isCheckStatus){
					filter.and(new QFilter("model.status", "=", ModelStatusEnum.AUDIT.getValue()));
				}
			}
			QFilter[] filters = getRptModelQFilter(filter);
			String entityname = "bcm_modelperm";
			// BGMD models are read from epm_modelperm instead of bcm_modelperm.
			if (application == ApplicationTypeEnum.BGMD) {
				entityname = "epm_modelperm";
			}
			DynamicObjectCollection dys = QueryServiceHelper.query(entityname, "model.id", filters);
			if (!CollectionUtils.isEmpty(dys)) {
				// Rows with model id 0 are dropped.
				modelIds = dys.stream().filter((dy) -> {
					return dy.getLong("model.id") != 0L;
				}).map((dy) -> {
					return dy.getLong("model.id");
				}).collect(Collectors.toSet());
			}

			return modelIds;
		});
	}

	/**
	 * Only when ifCheckManager is true and the user holds the application's administrator role is
	 * the filter replaced with one matching every entry with a positive principal id, which drops
	 * the per-user restriction.
	 */
	public QFilter getIsManagerQFilter(ApplicationTypeEnum application, Boolean ifCheckManager, QFilter filter) {
		if (ifCheckManager != null && ifCheckManager && isManager(application)) {
			filter = new QFilter("modelpermentry.eusers", ">", 0L);
		}
		return filter;
	}

	private QFilter[] getRptModelQFilter(QFilter filter) {
		return new QFilter[]{filter};
	}

	/**
	 * Administrator status is checked only on the two model-permission manager forms; every other
	 * form id returns false.
	 */
	public boolean isManager(ApplicationTypeEnum application, String formId) {
		if (!"bcm_modelperm_manager".equals(formId) && !"report_modelperm_manager".equals(formId)) {
			return false;
		}
		return isManager(application);
	}

	/**
	 * Only CM and RPT have an administrator role, and it must be enabled. Membership is checked by
	 * a direct user-role row, so a role held only through a group is not found.
	 */
	public boolean isManager(ApplicationTypeEnum application) {
		DynamicObject managerRole = null;
		if (ApplicationTypeEnum.CM == application) {
			managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role",
					"id,enable,bizdomain", new QFilter("number", "=", ROLEADMINBCM).and("enable", "=", true).toArray());
		} else if (ApplicationTypeEnum.RPT == application) {
			managerRole = BusinessDataServiceHelper.loadSingle("bcm_perm_role","id,enable,bizdomain",
					new QFilter("number", "=", ROLEADMINRPT).and("enable", "=", true).toArray());
		}
		if (managerRole == null) {
			return false;
		}
		RequestContext tx = RequestContext.get();
		long userId = Long.parseLong(tx.getUserId());
		String id = managerRole.getString("id");
		if (StringUtils.isNotEmpty(id)) {
			boolean existUser = QueryServiceHelper.exists("perm_userrole",
					new QFilter("role", "=", id).and(new QFilter("user", "=", userId)).toArray());
			return existUser;
		}
		return false;
	}

	/**
	 * Cached per model and user for the thread.
	 */
	public boolean ifUserHasRootPermByModel(long userId, String modelId) {
		return (boolean) ThreadCache.get(Joiner.on('-').join(modelId, userId,"check_admin"), () ->
				ifUserHasRootPermByModelFromDb(userId, modelId));
	}

	public boolean ifUserHasRootPermByModelFromDb(long userId, String modelId) {
		String isGalaxySystem = System.getProperty(ISGALAXYSYSTEM);
		if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
			return false;
		} else {
			// Builds the principal set from the user and the user's groups, then scans the model's
			// permission entries for one of them.
			Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
			groupIds.add(userId);

			QFilter filter1 = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
			DataSet ds = QueryServiceHelper.queryDataSet("MemberPermSpreadLogic.ifUserHasRootPermByModel","bcm_modelperm", ID + "," + MODEL_PERM_ENTRY_EUSERS_ID, new QFilter[]{ filter1 }, null);
			// e keeps the first failure so that an error while closing is added to it as
			// suppressed instead of replacing it; on success a close error is thrown as is.
			Throwable e = null;
			try {
				Iterator iterator = ds.iterator();
				Row row;
				// Reads rows until one entry's principal is in the set, which returns true;
				// running out of rows returns false.
				do {
					if (!iterator.hasNext()) {
						return false;
					}
					row = (Row) iterator.next();
				} while (!groupIds.contains(row.getLong(MODEL_PERM_ENTRY_EUSERS_ID)));

				return true;
			} catch (Throwable e1) {
				e = e1;
				throw e1;
			} finally {
				if (ds != null) {
					if (e != null) {
						try {
							ds.close();
						} catch (Throwable e1) {
							e.addSuppressed(e1);
						}
					} else {
						ds.close();
					}
				}
			}
		}
	}

	/**
	 * 查询模型管理员中的用户id，以及管理员用户组经展开后的id
	 */
	public Set<Long> checkUsersIsAdmin(Set<Long> userIds, long modelId){
		// On the galaxy system no administrators are returned. Otherwise the model's administrator
		// rows with fidmmodel 0 are grouped by principal type.
		String isGalaxySystem = System.getProperty(ISGALAXYSYSTEM);
		if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase(Boolean.TRUE.toString())) {
			return Collections.emptySet();
		}
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.and("fidmmodel", "=", 0l);
		Map<Object, List<DynamicObject>> collect = (Map) QueryServiceHelper.query("bcm_modelperm", ADMIN_BY_USER_FIELD,qfBuilder.toArray()).stream().collect(Collectors.groupingBy(t -> t.getString("modelpermentry.etype")));
		Set<Long> res = Sets.newHashSetWithExpectedSize(16);
		//用户
		List<DynamicObject> users = collect.get(UserTypeEnum.USER.getName());
		// User principals are added directly.
		Set<Long> uIds = null;
		if (!CollectionUtils.isEmpty(users)) {
			uIds = users.stream().map(t -> t.getLong(MODEL_PERM_ENTRY_EUSERS_ID)).collect(Collectors.toSet());
			res.addAll(uIds);
		}
		// Group principals are passed on to UserDistributeServiceHelper, and whatever ids it
		// returns are added.
		List<DynamicObject> userGrps = collect.get(UserTypeEnum.USERGROUP.getName());
		if (!CollectionUtils.isEmpty(userGrps)) {
			Set<Long> longs = UserDistributeServiceHelper.queryAllGroupByUserId(userGrps.stream().map(t -> t.getLong(MODEL_PERM_ENTRY_EUSERS_ID)).collect(Collectors.toSet()));
			if (!CollectionUtils.isEmpty(longs)) {
				res.addAll(longs);
			}
		}
		return res;
	}

	/**
	 * @param modelId    模型    id
	 * @param dimNum     维度编码
	 * @param numbers    成员number
	 * @return <成员number,有权限的用户id>
	 */

	public Map<String, Set<Long>> getHasPermByNumber(Long modelId, String entityName, String dimNum, List<String> numbers) {
		// Member numbers that resolve to no member are dropped; when none resolve, the result is
		// an empty map.
		Map<String, Set<Long>> returnMap = Maps.newHashMap();
		Set<Long> emptySet = Sets.newHashSet();
		//key:number,val：成员id
		Map<String, Long> numberIdMap = Maps.newHashMap();
		buildNumberMap(modelId, dimNum, numbers, numberIdMap);
		if (CollectionUtils.isEmpty(numberIdMap)) {
			return returnMap;
		}
		//key:成员id,val:权限类id
		Map<Long, Long> permClassMap = Maps.newHashMap();
		//用户组id
		Set<Long> groupIds = Sets.newHashSet();
		//<成员id，权限类记录>
		Map<Long, List<DynamicObject>> authRecords = getDataAuthRecord(modelId, entityName, numberIdMap.values(), groupIds, permClassMap);
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.and(new QFilter("membertype", "=", entityName));
		// All distribution rows of this entity in the model, cached for the thread under entity
		// and model.
		DynamicObjectCollection allMemberPerms = ThreadCache.get(Joiner.on('-').join(entityName, modelId,"single_dim_distribe_perm"), () ->
				getAllMemberPerms(entityName, qfBuilder.toArray()));
		// Group principals of distribution rows are added so that groupMap can expand them into
		// users as well.
		groupIds.addAll(allMemberPerms.stream()
				.filter(t -> UserTypeEnum.USERGROUP.getName().equals(t.getString("usertype")))
				.map(t -> t.getLong("users"))
				.collect(Collectors.toSet()));
		//有模型功能权限的用户
		Set<Long> hasFunPermIds = getPermUserIdByModelId(modelId);
		//组中用户
		Map<Long, Set<Long>> groupMap = buildUserGroupUserMap(groupIds);
		for (Map.Entry<String, Long> entry : numberIdMap.entrySet()) {
			//用户(用户组)
			Map<String, Set<Long>> noPermMap = Maps.newHashMap();
			//用户(用户组)
			Map<String, Set<Long>> hasPermMap = Maps.newHashMap();

			List<DynamicObject> records = authRecords.get(entry.getValue());
			// A member with a permission class but no auth records for it maps to an empty set, so
			// nobody is shown. Members without a class go on to the distribution rows.
			if (permClassMap.get(entry.getValue()) != null && CollectionUtils.isEmpty(records)) {
				returnMap.put(entry.getKey(), emptySet);
				continue;
			}
			// Class records are handled first, and memberPermHandler skips principals a class
			// already restricted, so a class restriction cannot be overridden by a distribution
			// row.
			dataAuthHandler(noPermMap, hasPermMap, records);
			memberPermHandler(modelId, entityName, entry.getValue(), noPermMap, hasPermMap, allMemberPerms);
			// Any restriction from either source removes a user. Example: a class gives group G
			// (users 1 and 2) read-write and a row gives user 2 read-only, so has is {1, 2} and no
			// is {2}; the result is {1}, kept only if user 1 has functional permission on the
			// model.
			Set<Long> noPermIds = new HashSet<>(noPermMap.getOrDefault(UserTypeEnum.USER.getName(), emptySet));
			Set<Long> hasPermIds = new HashSet<>(hasPermMap.getOrDefault(UserTypeEnum.USER.getName(), emptySet));
			//用户组转换为组中用户
			for (Long groupId : noPermMap.getOrDefault(UserTypeEnum.USERGROUP.getName(), emptySet)) {
				noPermIds.addAll(groupMap.getOrDefault(groupId, emptySet));
			}
			for (Long groupId : hasPermMap.getOrDefault(UserTypeEnum.USERGROUP.getName(), emptySet)) {
				hasPermIds.addAll(groupMap.getOrDefault(groupId, emptySet));
			}
			//需要显示的
			hasPermIds.removeAll(noPermIds);
			//只保留有模型功能权限的用户
			hasPermIds.retainAll(hasFunPermIds);
			returnMap.put(entry.getKey(), hasPermIds);
		}
		return returnMap;
	}


	private void buildNumberMap(Long modelId, String dimNum, List<String> numbers, Map<String, Long> numberIdMap) {
		for (String number : numbers) {
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), dimNum, number);
			// Members not found come back as the NotFoundTreeNode sentinel and are skipped.
			if (!Objects.equals(IDNumberTreeNode.NotFoundTreeNode,memberByNumber)) {
				numberIdMap.put(number, memberByNumber.getId());
			}
		}
	}


	private void memberPermHandler(Long modelId, String entityName, Long memberId, Map<String, Set<Long>> noPermMap, Map<String, Set<Long>> hasPermMap, DynamicObjectCollection allMemberPerms) {
		// Groups all distribution rows by principal type and principal id, so each principal's
		// permission map is built from that principal's own rows only.
		Map<String, List<DynamicObject>> map = allMemberPerms.stream().collect(Collectors.groupingBy(memberPerm -> new StringJoiner(SEPARATOR)
				.add(memberPerm.getString("usertype"))
				.add(memberPerm.getString("users")).toString()));
		for (Map.Entry<String, List<DynamicObject>> entry : map.entrySet()) {
			String[] split = entry.getKey().split(SEPARATOR);
			// Keys that do not split into both parts are skipped.
			if (split.length < 2) {
				continue;
			}
			Long userId = LongUtil.toLong(split[1]);
			String userType = split[0];
			Set<Long> noPermIds = noPermMap.get(userType);
			if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(userId)) {
				continue;
			}
			// Cached per principal, entity and model, so each principal's map is built once per
			// thread and reused for every member number.
			Map<Long, Integer> permMap = ThreadCache.get(Joiner.on('-').join(entry.getKey(), entityName,modelId,"build_perm_map"), () ->
					buildMemberPerm(entry.getValue(), entityName, modelId));
			Integer perm = permMap.get(memberId);
			if (perm == null) {
				continue;
			}
			// Only read-write marks the principal as allowed; read-only and no permission both
			// mark it as restricted.
			if (perm == PermEnum.READWRITE.getValue()) {
				hasPermMap.computeIfAbsent(userType, k -> new HashSet()).add(userId);
			} else {
				noPermMap.computeIfAbsent(userType, k -> new HashSet()).add(userId);
			}
		}

	}

	/**
	 * Files each class auth record under its principal type, in either the allowed or the
	 * restricted map.
	 */
	private void dataAuthHandler(Map<String, Set<Long>> noPermMap, Map<String, Set<Long>> hasPermMap, List<DynamicObject> authRecords) {
		if (CollectionUtils.isEmpty(authRecords)) {
			return;
		}
		authRecords.forEach(auth -> {
			long users = auth.getLong("users");
			int perm = auth.getInt("data_auth");
			String userType = auth.getString("usertype");
			// data_auth runs the other way from the permission values, so it is subtracted from 4.
			// Example: data_auth 3 becomes 1 and data_auth 1 becomes 3, the same mapping as the
			// class keys above.
			perm = 4 - perm;
			if (PermEnum.READWRITE.getValue() == perm) {
				hasPermMap.computeIfAbsent(userType, k -> new HashSet()).add(users);
			} else {
				//无权限 && 只读
				noPermMap.computeIfAbsent(userType, k -> new HashSet()).add(users);
			}
		});
	}

	private Map<Long, List<DynamicObject>> getDataAuthRecord(Long modelId, String entityName,
															 Collection<Long> memberIds, Set<Long> groupIds, Map<Long, Long> permClassMap) {
		QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
		qfBuilder.and(new QFilter("entityname", "=", entityName));
		qfBuilder.and(new QFilter("entityid", "in", memberIds));
		// Reads which permission class each member belongs to; when one member has several rows,
		// the last one read wins.
		DynamicObjectCollection dys = QueryServiceHelper.query("bcm_permclass_entity", "entityid,permclass.id",
				qfBuilder.toArray());
		if (CollectionUtils.isEmpty(dys)) {
			return Collections.emptyMap();
		}
		//key:成员id
		permClassMap.putAll(dys.stream().collect(Collectors.toMap(t -> t.getLong("entityid"), t -> t.getLong("permclass.id"), (t1, t2) -> t2)));
		QFBuilder qfBuilder2 = new QFBuilder("model", "=", modelId);
		qfBuilder2.and(new QFilter("authclass", "in", permClassMap.values()));
		String selectFields = "users,usertype,authclass,data_auth";
		// Auth records of those classes, grouped by class id.
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_auth_info", selectFields, qfBuilder2.toArray());
		Map<Long, List<DynamicObject>> authclass = query.stream().collect(Collectors.groupingBy(t -> t.getLong("authclass")));
		//保存用户组的id
		groupIds.addAll(query.stream()
				.filter(t -> UserTypeEnum.USERGROUP.getName().equals(t.getString("usertype")))
				.map(t -> t.getLong("users"))
				.collect(Collectors.toSet()));
		//key:成员id,value:权限类记录
		Map<Long, List<DynamicObject>> maps = Maps.newHashMapWithExpectedSize(permClassMap.size());
		// A member whose class has no records gets an empty list, which lets the caller tell it
		// apart from a member without a class.
		for (Map.Entry<Long, Long> entry : permClassMap.entrySet()) {
			maps.put(entry.getKey(), authclass.getOrDefault(entry.getValue(), Lists.newArrayList()));
		}
		return maps;
	}

	private Map<Long, Set<Long>> buildUserGroupUserMap(Set<Long> groupIds) {
		String selectFields = "user.id,usergroup.id";
		// Staff rows of the given groups, reduced to a map from group id to its user ids.
		DynamicObjectCollection usergroup = QueryServiceHelper.query("bos_usergroupstaff", selectFields, new QFilter[]{
				new QFilter("usergroup", "in", groupIds)
		});
		return usergroup.stream().collect(Collectors.groupingBy(t -> t.getLong("usergroup.id"), Collectors.mapping(dy -> dy.getLong("user.id"), Collectors.toSet())));
	}

	/**
	 * 根据模型id获取有权限的用户id
	 */
	private Set<Long> getPermUserIdByModelId(Long modelid) {
		// Users with functional permission on the model: perm_userperm rows for the model's
		// dimension type, plus perm_userrole rows whose org is the model, combined and converted
		// to Long.
		QFBuilder qb = new QFBuilder(ORG, "=", modelid);
		qb.add(new QFilter(DIMTYPE, "=", DIM_BCM_MODEL));
		String selectField = "org,user";
		DynamicObjectCollection records = QueryServiceHelper.query("perm_userperm", selectField, qb.toArray());
		QFBuilder qfBuilder = new QFBuilder(ORG, "=", modelid);
		DynamicObjectCollection roleUser = QueryServiceHelper.query("perm_userrole", selectField, qfBuilder.toArray());
		Set<Object> ids = DynamicObjectCollectionUtil.getFieldSet(records, USER);
		ids.addAll(DynamicObjectCollectionUtil.getFieldSet(roleUser, USER));
		return ids.stream().map(LongUtil::toLong).collect(Collectors.toSet());
	}

}
