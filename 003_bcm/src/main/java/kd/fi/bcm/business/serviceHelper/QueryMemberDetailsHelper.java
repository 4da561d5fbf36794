package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class QueryMemberDetailsHelper {
    /**
     * 查询传入成员所对应的成员在最后没有分配的维度的成员ID，特别针对应收公司与对应公司成员一起分配时，可用传入的对应公司成员ID获取应收公司ID
     *
     * @param mid
     * @param membermodel
     * @return
     */
    public static Long getBaseMemberId(Long mid, String membermodel) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getBaseMemberId(mid, membermodel);
    }

    /**
     * 根据传入成员找到最后没有分配的维度成员，特别针对应收公司与对应公司成员一起分配时，可用传入的对应公司成员ID获取应收公司
     *
     * @param mid
     * @param membermodel
     * @param selectedFields
     * @return
     */
    public static DynamicObject getBaseMember(Long mid, String membermodel, String[] selectedFields) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getBaseMember(mid, membermodel, selectedFields);
    }

    /**
     * 返回根结点的所有子节点（辅助维度），不带根结点
     *
     * @param entity
     * @param entityid
     * @param modelid
     * @return
     */
    public static List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.queryAllChild(entity, entityid, modelid);

    }
    /**
     * @param entity
     * @param memberId
     * @param dimensionId
     * @return
     */
    public static List<DynamicObject> queryAllChild4Dim(String entity, Object memberId, Object dimensionId) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.queryAllChild4Dim(entity, memberId, dimensionId);

    }
    
    /**
     * @param mids
     * @return
     */
    public static Set<Long> change2BaseMember(Set<Long> mids) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.change2BaseMember(mids);
    }

    
    /** 
     * @description 根据 List<Map<String, String>> 返回 Set<Long>
     * @param modelId
     * @param entityId
     * @param list
     * @return Set<Long>
     */
    public static Set<Long> queryMemberIdsByListData(long modelId, String entityId, List<Map<String,String>> list) {
        Set<Long> dimVals = new HashSet<Long>();
        for( Map<String,String> map : list) {
            // A missing, blank or whitespace-only "pid" is treated as 0, which routes the entry to
            // the top-level lookup below. "id" and "scope" have no such guard, so a missing or
            // non-numeric value throws NumberFormatException.
            long pid = map.get("pid") == null ? 0 : ( StringUtils.isEmpty(map.get("pid").trim()) ? 0 : Long.parseLong(map.get("pid").trim()));
            Set<Long> memIds = queryMemberDetails(entityId, String.valueOf(modelId), pid, Long.parseLong(map.get("id")), Integer.parseInt(map.get("scope")) );
            dimVals.addAll(memIds);
        }
        
        return dimVals;
    }

    private static Set<Long> queryMemberDetails(String entity, String modelid, long pid, long mid, int range) {
        Set<Long> set = new HashSet<Long>();
        // pid 0 means the entry has no parent selection, so the member is expanded by structural
        // range; any other pid means mid is a defined property value id and is expanded through
        // the defined-range lookup. Both paths use DetailTypeEnum.OTHERS, so the root entity is
        // never removed here.
        if(pid == 0) {//顶层
            set.addAll(queryMemberIdsByRange(entity, mid, range, modelid, DetailTypeEnum.OTHERS));
        } else {
            //获取pid父对应自定义信息下的此成员的明细集合
            set.addAll(getMemberIdsByDefinedRange(entity, Long.valueOf(mid), range, modelid,DetailTypeEnum.OTHERS));
        }
        
        return set;
    }

    /**
     * 根据缩放获取子成员的ID，不包括根节点
     * @param entity
     * @param memberid
     * @param range
     * @param modelid
     * @return
     */
    public static Set<Long> queryMemberIdsByRange(String entity, Long memberid, int range, String modelid,DetailTypeEnum type) {
        Set<Long> ids = new HashSet<>();
        // The member must exist in the model's member cache, since its number is read without a
        // check. The raw int range is passed here, while the other methods convert it through
        // RangeEnum.getRangeByVal.
        new MembRangeItem(entity, memberid,  MemberReader.findMemberById(Long.parseLong(modelid), entity, memberid).getNumber(), range,false,modelid).matchItems(c-> ids.add((Long) c.id));
        //去除自己
        if ((range == 10 || range == 30 || range == 50 || range == 110) && isRootEntity(entity,  memberid,type,modelid)) {
            ids.remove(memberid);
        }
        return ids;
    }

    /**
     * 判断是模板分配，又是最顶层的实体维度，如果是，返回true;若用不是最顶层的实体维度，返回false
     *
     * @param entity
     * @param memberid
     * @param type
     * @return
     */
    private static boolean isRootEntity(String entity, Long memberid, DetailTypeEnum type, Object modelid) {
        if (DetailTypeEnum.TEMPLATEDIS == type) {
            // The lookup always uses the entity member tree regardless of the entity argument, and
            // compares the member number with the entity dimension number to detect the top node.
            // findMemberById is dereferenced directly, so the member must exist.
            return MemberReader.findMemberById(Long.parseLong(modelid.toString()),"bcm_entitymembertree", memberid).getNumber().equals(DimTypesEnum.ENTITY.getNumber());
        }
        return false;
    }

    /**
     * 根据传入成员、级次、报表类型，获取对应下级的父成员ID
     *
     * @param entity    维度实体名称
     * @param memberid  成员ID
     * @param range     级次
     * @param modelid   模型ID
     * @param type      维度类型
     * @return          成员ID对应级次下的父成员
     */
    public static Map<Long,Integer> queryMemberIdsMapByRange(String entity, Long memberid, int range, String modelid,DetailTypeEnum type){
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodMapByRange(entity, range,memberid, modelid, "parent", type);
    }

    /**
     * 根据传入成员、级次、报表类型，获取对应下级的父成员
     * @param entity    维度实体名称
     * @param memberid  成员ID
     * @param range     级次
     * @param modelid   模型ID
     * @param type      维度类型
     * @return          成员ID对应级次下的父成员
     */
    public static List<DynamicObject> queryMemberByRange(String entity, Long memberid, int range, String modelid,DetailTypeEnum type){
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodColByRange(entity, range,memberid, modelid, "parent",type);
    }

    
    /**
     * 根据取值类型老获取number
     * @param entity
     * @param memberId
     * @param number
     * @param range
     * @param modelId
     * @param type
     * @return
     */
    public static Set<String> queryMemberNumbersByRange(String entity, Long memberId, String number,int range, String modelId, DetailTypeEnum type) {
        IDNumberTreeNode node = MemberReader.findMemberById(LongUtil.toLong(modelId), entity, memberId);
        // A zero range or an id unknown to the cache yields an empty set instead of running the
        // range match.
        if(range==0 || node == IDNumberTreeNode.NotFoundTreeNode) {
            return  new HashSet<>(0);
        }
        Set<String> result = new HashSet<>(16);
        new MembRangeItem(entity, memberId,  number, RangeEnum.getRangeByVal(range),false, LongUtil.toLong(modelId))
                .matchItems( c-> result.add(c.number) );
        
        // For a template distribution the top "Entity" node is dropped, so only its descendants
        // are returned; the number passed in is not checked against the node's number.
        if((DetailTypeEnum.TEMPLATEDIS == type) && "Entity".equals(node.getNumber())) {
            result.remove(node.getNumber());
        }
        return result;
    }

    /**
     * 根据自定义主键编码获取成员在维度实体下一定范围内的明细成员数据
     * @param entity    维度实体名
     * @param valueid   自定义属性数值ID
     * @param number    自定义属性数值编码
     * @param range     级次
     * @param modelid   模型ID
     * @param type      报表类型
     * @return          成员ID
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity,Long valueid, String number, int range, String modelid,DetailTypeEnum type){
        // With no code given, the code is looked up from the property value id instead; that
        // overload throws if the id does not exist.
        if (StringUtils.isEmpty(number)) {
            return getMemberIdsByDefinedRange(entity, valueid, range, modelid, type);
        }
        Set<Long> result = new HashSet<>();
        new MembRangeItem(entity, valueid, number, RangeEnum.getRangeByVal(range),true,LongUtil.toLong(modelid))
                .matchItems( memb->result.add((Long) memb.id));
        return result;
    }

    /**
     * 自定义属性的明细成员，根据当前属性值ID查找到对应的编码继而根据属性值和结构范围查询数据
     * @param entity    维度实体
     * @param valueid   属性值ID
     * @param range     结构范围
     * @param modelid   模型ID
     * @param type      分配类型
     * @return          成员ID
     */
    public static Set<Long> getMemberIdsByDefinedRange(String entity,Long valueid,  int range, String modelid,DetailTypeEnum type){
        // Loaded from cache; only the number field is needed to build the range match.
        DynamicObject pr = BusinessDataServiceHelper.loadSingleFromCache("bcm_definedpropertyvalue", "number", new QFilter[]{new QFilter("id", "=", valueid)});
        // A missing property value is a business error rather than an empty result, so callers get
        // a localized message carrying the id.
        if(pr==null){
            throw new KDBizException(String.format(ResManager.loadKDString("找不到id为%s的自定义属性值","QueryMemberDetailsHelper_0",
                    "fi-bcm-business", new Object[0]),valueid));
        }

        Set<Long> result = new HashSet<>();
        // The true flag marks this as a defined-property range match, unlike the structural
        // lookups that pass false.
        new MembRangeItem(entity, valueid, pr.getString("number"), RangeEnum.getRangeByVal(range),true,LongUtil.toLong(modelid))
                .matchItems( memb->result.add((Long) memb.id));
        return result;
    }

    /**
     * 根据条件，获取自定义成员的下级成员次数。即，有些下级成员可能不止通过自定义属性穿透的下级明细得到的
     * @param entity
     * @param valueid
     * @param number
     * @param range
     * @param modelid
     * @param type
     * @return
     */
    public static  Map<Long,Integer> getMemberIdsMapByDefinedRange(String entity,Long valueid,String number,  int range, Long modelid,DetailTypeEnum type){
        Map<Long,Integer> result = new HashMap<>();
        new MembRangeItem(entity, valueid, number, RangeEnum.getRangeByVal(range),true,modelid)
                .matchItems( memb->{
                    Long id = (Long) memb.id;
                    result.putIfAbsent(id,0);
                    // Each sighting of an id during the match adds one, so a member reached
                    // through two different parents ends with count 2. putIfAbsent seeds 0 and
                    // computeIfPresent then raises it to 1 on the first hit.
                    result.computeIfPresent(id,(k,v)->v+1);
                });

        return result;
    }

    /**
     * 获取Map，Map 里数字是 下级成员穿透到这个key下级成员几次
     * @param entityName
     * @param memberId
     * @param number
     * @param range
     * @param modelId
     * @param schemeId
     * @return
     */
    public static  Map<Long,Integer> getMemberIdsByRange(String entityName,long  memberId,  String number, int range, long modelId, long schemeId) {
        Map<Long,Integer> result = new HashMap<>(16);

        MembRangeItem item = new MembRangeItem(entityName, memberId, number, RangeEnum.getRangeByVal(range),true,modelId);
        // The scheme filter is applied only to the entity member tree and only when schemeId is
        // non-zero; 0 means no scheme restriction, and other dimensions ignore the argument.
        if ("bcm_entitymembertree".equals(entityName) && (schemeId != 0)) {
            item.setSchemeId(schemeId);
        }
        item.matchItems(c-> {
            Long id = (Long) c.id;
            result.putIfAbsent(id,0);
            // Same counting as the defined-range map: the value is how many times matchItems
            // produced this id, not a flag, so callers can tell members reached by more than one
            // path.
            result.computeIfPresent(id,(k,v)->v+1);
        });
        return result;
    }

    /**
     * 自定义属性的明细成员，根据属性值编码和结构范围查询数据
     * @param entity    维度实体
     * @param valueid   属性值ID
     * @param number    属性值编码
     * @param range     结构范围
     * @param modelid   模型ID
     * @param type      分配类型
     * @return          成员Number
     */
    public static Set<String> getMemberIdsByDefinedRange4Number(String entity,Long valueid,  String number, int range, String modelid,DetailTypeEnum type){
        Set<String> result = new HashSet<>();
        new MembRangeItem(entity, valueid, number, RangeEnum.getRangeByVal(range),true,LongUtil.toLong(modelid))
                .matchItems( memb->result.add(memb.number));
        return result;
    }


    /**
     * 将自定义属性值和缩放范围传入，返回Map<String,Set<String>>
     * key是"numbers", value Set<String>是自定义属性值和缩放范围参数作为条件查询出来的成员编码
     * key是"ids", value Set<String>是自定义属性值和缩放范围参数作为条件查询出来的成员id
     * @param entity
     * @param valueId
     * @param number
     * @param range
     * @param modelId
     * @param type
     * @return
     */
    public static Map<String, Set<String>> getMemberIdsByRange(String entity,Long valueId,  String number, int range, String modelId,DetailTypeEnum type){
        Map<String,Set<String>> result = new HashMap<>(16);
        Set<String> numbers = new HashSet<>(16);
        Set<String> ids = new HashSet<>(16);
        new MembRangeItem(entity, valueId, number, RangeEnum.getRangeByVal(range),false,modelId)
                .matchItems( c->{
                    numbers.add(c.number);
                    // Ids are stored as strings so both sets fit the Map<String, Set<String>>
                    // return type.
                    ids.add(c.id.toString());
                });
        result.put("numbers",numbers);
        result.put("ids",ids);
        return result;
    }

    /**
     * 将自定义属性值和缩放范围传入，返回Map<String,Object>
     * key是"numbers", value Set<String>是自定义属性值和缩放范围参数作为条件查询出来的成员编码
     * key是"ids", value Set<String>是自定义属性值和缩放范围参数作为条件查询出来的成员id
     * key是"num2Ids", value Map<String,Long>是成员编码到成员id的映射
     * @param entity
     * @param valueId
     * @param number
     * @param range
     * @param modelId
     * @return
     */
    public static Map<String, Object> getMemberIdsByRange(String entity,Long valueId,  String number, int range, String modelId){
        Map<String,Object> result = new HashMap<>(16);
        Set<String> numbers = new HashSet<>(16);
        Set<String> ids = new HashSet<>(16);
        Map<String,Long> num2Ids = new HashMap<>(16);
        new MembRangeItem(entity, valueId, number, RangeEnum.getRangeByVal(range),false, modelId)
                .matchItems( c->{
                    numbers.add(c.number);
                    ids.add(c.id.toString());
                    // Numbers are assumed unique within the match; if two ids shared a number, the
                    // later id would overwrite the earlier in num2Ids, while both would stay in
                    // ids.
                    num2Ids.put( c.getNumber(),(Long)c.id );
                });
        result.put("numbers",numbers);
        result.put("ids",ids);

        result.put("num2Ids",num2Ids );
        return result;
    }

    /**
     * 根据属性值编码和结构范围查询数据
     * @param entity    维度实体
     * @param valueId   属性值ID
     * @param number    属性值编码
     * @param range     结构范围
     * @param modelId   模型ID
     * @return          成员Number
     */
    public static Set<String> getMemberIdsByRange4Number(String entity,Long valueId,  String number, int range, String modelId){
        Set<String> result = new HashSet<>(16);
        new MembRangeItem(entity, valueId, number, RangeEnum.getRangeByVal(range),false, modelId)
                .matchItems(c->result.add(c.number));
        return result;
    }

    /**
     * 根据自定义属性ID获取对应自定义属性元数据
     *
     * @param propertyid 自定义属性ID
     * @return          自定义属性元数据
     */
    public static DynamicObject getDefinedPropertyById(Long propertyid){
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.getDefinedPropertyById(propertyid);
    }

    /**
     *
     * @param ids
     * @return
     */
    public static List<DynamicObject> getDefinedPropertyByIds(Collection<?> ids) {
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
            return ddsl.getDefinedPropertyDynObjectByIds(ids);
    }

    /**
     * @param pkId
     * @return
     */
    public static DynamicObject queryOrgMemberDateById(Object pkId) {
        QFilter filter = new QFilter("id", "=", pkId);
        String entityId = "bcm_entitymembertree";

        // Reads only the tree fields listed here from the entity member tree; a missing id gives
        // null.
        return QueryServiceHelper.queryOne(entityId, "id,parent,dimension,model,isleaf", new QFilter[] {filter});
    }

    /**
     * 获取编码穿透到的数据
     * @param entity
     * @param memberid
     * @param range
     * @param modelid
     * @param type
     * @return
     */
    @Deprecated
    public static HashMap<String,Long> getDetailNumbers(String entity,Long memberid,int range,String modelid,DetailTypeEnum type){
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        return ddsl.chooseMethodByRange4NumberDetail(entity, range,memberid, modelid, "parent",type);
    }

    /**
     * 根据缩放获取子成员的ID保护根节点
     * @param entity
     * @param memberid
     * @param range
     * @param modelid
     * @return
     */
    public static Set<Long> queryMemberIdsByRangeOfExt(String entity, Long memberid, int range, String modelid,DetailTypeEnum type) {
        Set<Long> ids = new HashSet<>();
        // Unlike queryMemberIdsByRange, the number comes from a database query rather than the
        // member cache; a member with no row in this model makes queryOne return null and this
        // line fail.
        new MembRangeItem(entity, memberid,  findMemberById(Long.parseLong(modelid), entity, memberid).getString("number"), range,false,modelid)
                .matchItems( c-> ids.add((Long) c.id));
        //去除自己
        if ((range == 10 || range == 30 || range == 50 || range == 110) && isRootEntity(entity,  memberid,type,modelid)) {
            ids.remove(memberid);
        }
        return ids;
    }
    
    
    
    /** 
     * 根据模型、维度、成员id获取实例
     * @param modelId 模型id
     * @param entityNumber 维度编码
     * @param membId 成员id
     * @return 成员编码数据
     */
    public static DynamicObject findMemberById( long modelId,String entityNumber,Long membId) {
        QFilter qf1 = new QFilter("model", "=", modelId );
        QFilter qf2 = new QFilter("id", "=", membId );
        // Only the number field is selected; the result is null when no member with this id exists
        // in the given model.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityNumber, "number", new QFilter[]{qf1,qf2});
        return dynamicObject;
        
    }
}
