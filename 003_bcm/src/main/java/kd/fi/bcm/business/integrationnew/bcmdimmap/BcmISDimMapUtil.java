/*
 * Builds and saves the integration dimension-mapping records (bcm_isdimmap) for a model's scheme,
 * and adds target default values to existing schemes when a dimension member is given. isDimMap
 * first checks the model's dimensions and refreshes the default-member names held in the static
 * mapF2. It then turns the static pipe-delimited tables, chosen by model type, into one record per
 * single mapping, one record holding all fixed defaults and one combination record. Each record is
 * filled by addItem, which adds target entries from the model's bcm_dimension rows and, except for
 * defaults, source entries from the caller's base entry list, and derives the record number and
 * name from both. setDimMapTargDef works apart from this path: for each scheme of the model whose
 * source product is outside getNotInProduct, it saves a default-value record unless one already
 * targets that dimension.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class BcmISDimMapUtil {
    /**
     * Logger used by setDimMapTargDef for its start and error messages.
     */
    private static Log log = LogFactory.getLog(BcmISDimMapUtil.class);
    /**
     * Single-mapping table: key is the target dimension number, value is 'source field|mapped
     * type|sequence', where the source field is matched against the number of an entry in the base
     * entry list.
     */
    protected static final Map<String, String> mapF = new HashMap<>(16);
    /**
     * Fixed-default table: value is 'placeholder|2|entry seq|member number|member name|member tree
     * entity'. checkDefaultDim writes refreshed member names back into it with put, so later calls
     * read the updated names.
     */
    protected static Map<String, String> mapF2 = new HashMap<>(16);
    /**
     * Combination table with the same layout as mapF and mapped type 4; addIsDimMapComb puts all
     * its entries into one record.
     */
    protected static final Map<String, String> mapF4 = new HashMap<>(16);
    /**
     * Tables for the financial-system model type, read by finIsDimMap in the same roles as mapF,
     * mapF2 and mapF4.
     */
    protected static final Map<String, String> mapJ = new HashMap<>(16);
    protected static final Map<String, String> mapJ2 = new HashMap<>(16);
    protected static final Map<String, String> mapJ4 = new HashMap<>(16);
    static {
        // 基础成员映射
        mapF.put("Entity", "companycode|1|1");
        mapF.put("Year", "year|1|2");
        mapF.put("Period", "period|1|3");
        mapF.put("Currency", "currency|1|4");
        mapF.put("Account", "sourceaccount|1|5");
        mapF.put("Custom1", "sourcec1|1|6");
        mapF.put("Custom2", "sourcec2|1|7");
        mapF.put("Custom3", "sourcec3|1|8");
        mapF.put("Custom4", "sourcec4|1|9");
        mapF.put("InternalCompany", "sourceicp|1|10");
        // 固定默认值映射
        mapF2.put("Process", "null|2|1|IRpt|报表|bcm_processmembertree");
        mapF2.put("Scenario", "null|2|2|Actual|实际数|bcm_scenemembertree");
        mapF2.put("ChangeType", "null|2|3|YTD|本年累计|bcm_changetypemembertree");
        mapF2.put("AuditTrail", "null|2|4|Integration|接口集成数据|bcm_audittrialmembertree");
        mapF2.put("View", "null|2|5|YTD|YTD");
        // 基础成员组合映射
        mapF4.put("Account", "sourceaccount|4|1");
        mapF4.put("Custom1", "sourcec1|4|2");
        mapF4.put("Custom2", "sourcec2|4|3");
        mapF4.put("Custom3", "sourcec3|4|4");
        mapF4.put("Custom4", "sourcec4|4|5");
        mapF4.put("InternalCompany", "sourceicp|4|6");
    }

    /**
     * Returns the static map itself, so a caller's changes affect every later isDimMap call.
     */
    public Map getMapF() {
        return mapF;
    }

    /**
     * Returns the live mapF2, including any names checkDefaultDim has already written into it.
     */
    public Map getMapF2() {
        return mapF2;
    }
    /**
     * 模型是否存在值
     * @param modelId
     * @param schemeId
     * @param modelType
     * @return
     */
    public List<DynamicObject> isDimMap(Long modelId, Long schemeId, String modelType, Object[] bcmIsbaseentlist){
        //根据数据库维度布置映射规则 根据映射配置
        checkDefinedDim(modelId);
        // Both checks run before any record is built, so a missing dimension or default member
        // throws KDBizException and nothing is saved; checkDefaultDim also refreshes the names
        // that lgIsDimMap then copies from mapF2.
        checkDefaultDim(modelId);
        // 布置默认值
        List<DynamicObject> list = new ArrayList(10);
        // 通过模型信息拆分
        if (HWModelTypeEnum.LG.getNumber().equals(modelType)){	//轻易模式
            // 合并映射
            list = lgIsDimMap(modelId, schemeId, bcmIsbaseentlist);
        } else if (HWModelTypeEnum.FIN.getNumber().equals(modelType)) {	//财务系统
            list = finIsDimMap(modelId,schemeId, bcmIsbaseentlist);
        }
        // A model type that is neither LG nor FIN gives an empty list and saves no records.
        return list;
    }

    /**
     * Builds the LG records in this order: one per mapF entry, then one holding all fixed
     * defaults, then one combination record.
     */
    private  List<DynamicObject> lgIsDimMap(Long modelId, Long schemeId, Object[] bcmIsbaseentlist) {
        List<DynamicObject> bcmIsdimmapList_0 = addIsDimMap(modelId, schemeId, mapF, bcmIsbaseentlist);
        Map<String, String> mapF2copy = new HashMap<>(mapF2);
        // 如果存在现金流变动表维度，则不布置ChangeType的映射关系
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))){
            mapF2copy.remove("ChangeType");
        }
        // A null base entry list is passed because type-2 items return in addItem before any
        // source entries are built.
        List<DynamicObject> bcmIsdimmapList_1 = addIsDimMap(modelId, schemeId, mapF2copy, null);
        DynamicObject comb = addIsDimMapComb(modelId, schemeId, mapF4, bcmIsbaseentlist);
        bcmIsdimmapList_0.addAll(bcmIsdimmapList_1);
        bcmIsdimmapList_0.add(comb);
        return bcmIsdimmapList_0;
    }
    /**
     * 财务系统模式
     */
    private  List<DynamicObject> finIsDimMap(Long modelId, Long schemeId, Object[] bcmIsbaseentlist) {
        List<DynamicObject> bcmIsdimmapList_0 = addIsDimMap(modelId, schemeId, mapJ, bcmIsbaseentlist);
        List<DynamicObject> bcmIsdimmapList_1 = addIsDimMap(modelId, schemeId, mapJ2, null);
        DynamicObject comb = addIsDimMapComb(modelId, schemeId, mapJ4, bcmIsbaseentlist);
        bcmIsdimmapList_0.addAll(bcmIsdimmapList_1);
        bcmIsdimmapList_0.add(comb);
        return bcmIsdimmapList_0;
    }

    /**
     *  新增集成定义/映射(新增基础成员/新增固定默认值)
     * @return
     */
    private List<DynamicObject> addIsDimMap(Long modelId, Long schemeId, Map<String, String> map, Object[] bcmIsbaseentlist){
        List<DynamicObject> bcmIsdimmapList = new ArrayList<DynamicObject>(10);
        DynamicObject bcmIsdimmap = null;
        // Each entry gets its own saved record, except type 2. There, the first type-2 entry met
        // builds one record covering the whole map and ends the loop, because addIsDimMapTargEntry
        // walks every entry of the map itself.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String[] array = entry.getValue().split("\\|");
            // 集成定义/映射
            bcmIsdimmap = addDynamicObject(schemeId,array[1], Integer.valueOf(array[2]));
            if ("1".equals(array[1])) {// 新增基础成员映射
                addItem(bcmIsdimmap, modelId, key, array, null , null,  bcmIsbaseentlist);
            } else if ("2".equals(array[1])) {// 新增固定默认值映射
                // The model number is needed because MemberReader finds default members by model
                // number, dimension number and member number.
                DynamicObject bcmDimension = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
                addItem(bcmIsdimmap, modelId, key, array, map , String.valueOf(bcmDimension.get("number")),  null);
                SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
                bcmIsdimmapList.add(bcmIsdimmap);
                break;
            }
            // A record whose type is neither 1 nor 2 is still saved here, with no entries added.
            SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
            bcmIsdimmapList.add(bcmIsdimmap);
        }
        return bcmIsdimmapList;
    }

    /**
     *  新增集成定义/映射(新增基础成员组合)
     * @return
     */
    private DynamicObject addIsDimMapComb(Long modelId, Long schemeId, Map<String, String> map, Object[] bcmIsbaseentlist){
        // 集成定义/映射
        DynamicObject bcmIsdimmap = addDynamicObject(schemeId, "4", 100000);
        // All entries add to the same record, so it ends with one target entry and its matching
        // source entries per mapF4 key, e.g. Account with seq 1 and sourceaccount as its source.
        // Its sequence 100000 is above every single (1 to 10) and default (99) sequence in the
        // tables.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String[] array = entry.getValue().split("\\|");
            addItem(bcmIsdimmap, modelId, key, array, null , null, bcmIsbaseentlist);
        }
        // Saved once, after every combination entry has been added.
        SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
        return bcmIsdimmap;
    }

    /**
     *  实体创建
     * @param schemeId 模板id
     * @param mappedtype 类型 （1：单个映射 2：目标维度默认值 3：系统维度固定值 4：维度组合映射 ）
     */
    private DynamicObject addDynamicObject(Long schemeId, String mappedtype, Integer sequence ){
        // 集成定义/映射
        DynamicObject bcmIsdimmap = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        bcmIsdimmap.set("scheme", schemeId);
        bcmIsdimmap.set("mappedtype", mappedtype);
        // Type 2 always gets sequence 99 whatever is passed, which is why setDimMapTargDef can
        // pass null.
        if ("2".equals(mappedtype)){
            bcmIsdimmap.set("sequence", 99);
        }else{
            bcmIsdimmap.set("sequence", sequence);
        }
        // Creator and modifier are both set to the current user, with the same timestamp.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        Date date = new Date();
        bcmIsdimmap.set("creator_id", currentUserId);
        bcmIsdimmap.set("createtime", date);
        bcmIsdimmap.set("modifier_id", currentUserId);
        bcmIsdimmap.set("modifytime", date);
        return bcmIsdimmap;
    }

    /**
     *  实体创建
     * @param bcmIsdimmap 集成定义/映射
     * @param modelId 模型id
     * @param tarNumber 目标维度成员编码
     * @param array 配置
     * @param map 映射集合
     * @param modelNum 模型编码
     */
    private void addItem(DynamicObject bcmIsdimmap, Long modelId, String tarNumber, String[] array, Map<String, String> map , String modelNum, Object[] bcmIsbaseentlist){
        // rMap holds the prefixes 'dimension number-' and 'dimension name-' for single and
        // combination items, and is empty for defaults.
        Map<String, String> rMap = addIsDimMapTargEntry(bcmIsdimmap, modelId, tarNumber, array, map , modelNum);
        // 添加固定默认值映射分录后
        if("2".equals(array[1])) {
            return ;
        // 添加基础成员映射分录后
        } else {
            // Worked example for Account in mapF: the target side gives 'Account-', then the base
            // entry numbered sourceaccount appends its number, so the record number becomes
            // 'Account-sourceaccount'. The name is the dimension name, a hyphen and the base
            // entry's name.
            rMap = addIsDimMapSrcEntry(bcmIsdimmap, rMap.get("number"), rMap.get("name"), array,  bcmIsbaseentlist);
            if("1".equals(array[1])) {// 仅基础成员映射存在
                bcmIsdimmap.set("number",  rMap.get("number"));
                bcmIsdimmap.set("name",  rMap.get("name"));
            }
            // Combination records ignore the derived number and name and always get the fixed
            // name; their number field is not set here.
            if("4".equals(array[1])) {// 仅基础成员组合映射存在
                bcmIsdimmap.set("name",  "科目组合映射");
            }
        }
    }

    /**
     *  集成定义/映射-目标表
     * @param bcmIsdimMap 集成定义/映射
     * @param modelId 模型id
     * @param tarNumber 目标维度成员编码
     * @param array 配置
     * @param map 映射集合
     * @param modelNum 模型编码
     */
    private Map<String, String> addIsDimMapTargEntry(DynamicObject bcmIsdimMap, Long modelId, String tarNumber, String[] array
            , Map<String, String> map, String modelNum){
        Map<String, String> rMap = new HashMap<>(16);
        String name = null;
        String number = null;
        // Reloaded on every call, so each item sees the model's current dimensions.
        DynamicObject[] bcmDimensionList = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,shortnumber,issysdimension,membermodel,dseq",
                new QFBuilder().add("model", "=", modelId).toArray());
        DynamicObjectCollection isdimmaptargentry = bcmIsdimMap.getDynamicObjectCollection("isdimmaptargentry");
        // A non-null map means the type-2 path: targets for all fixed defaults, plus the extra
        // custom dimensions, are added to one record.
        if(null != map) {
            constructDefinCustom(bcmDimensionList, isdimmaptargentry);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String tarValue = entry.getKey();
                String[] arr = entry.getValue().split("\\|");
                for (DynamicObject dynamicObject : bcmDimensionList) {
                    String dimNumber = dynamicObject.getString("number");
                    Object id = dynamicObject.getPkValue();
                    // A map key with no dimension of the same number adds nothing.
                    if(dimNumber.equals(tarValue)) {
                        DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
                        dynamicObjectTarg.set("seq", arr[2]);
                        dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
                        dynamicObjectTarg.set("tagdimension_id", id);
                        dynamicObjectTarg.set("tagbyfrom", 1);
                        DynamicObjectCollection isdimmaptargdefval = dynamicObjectTarg.getDynamicObjectCollection("isdimmaptargdefval");
                        DynamicObject isdimmaptargdefvalSrc = isdimmaptargdefval.addNew();
                        // arr[3] is the member number and arr[4] the name that checkDefaultDim
                        // refreshed; for View, which checkDefaultDim skips, arr[4] stays as
                        // written in the static block.
                        IDNumberTreeNode tagMem = MemberReader.findMemberByNumber(modelNum, dimNumber, arr[3]);
                        isdimmaptargdefvalSrc.set("tagmemb", tagMem.getId());
                        isdimmaptargdefvalSrc.set("tagmemname", arr[4]);
                        isdimmaptargdefvalSrc.set("targetmemnum", arr[3]);

                    }
                }
            }

            // Defaults return an empty map; addItem does not read it for type 2.
            return rMap;
        }
        // Single or combination path: only the dimension whose number equals the key gets a target
        // entry, and number and name stay null if none matches. checkDefinedDim checks the mapF
        // keys beforehand, and every mapF4 key is also a mapF key.
        for (DynamicObject dynamicObject : bcmDimensionList) {
            String dimNumber = dynamicObject.getString("number");
            Object id = dynamicObject.getPkValue();
            if(dimNumber.equals(tarNumber)) {
                DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
                // For key Account this gives 'Account-', and the name becomes the dimension's name
                // followed by a hyphen.
                number = dimNumber + "-";
                name = dynamicObject.get("name") + "-";
                dynamicObjectTarg.set("seq", array[2]);
                dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
                dynamicObjectTarg.set("tagdimension_id", id);
                dynamicObjectTarg.set("tagbyfrom", 1);
            }
        }
        rMap.put("number", number);
        rMap.put("name", name);
        return rMap;
    }

    /**
     * 自定义维度单独构造
     *
     * @param bcmDimensionList
     * @param isdimmaptargentry
     */
    private void constructDefinCustom(DynamicObject[] bcmDimensionList, DynamicObjectCollection isdimmaptargentry){
        // Keeps only user dimensions (issysdimension false) other than Custom1 to Custom4, which
        // mapF already maps one by one.
        List<DynamicObject> dimList= Stream.of(bcmDimensionList).filter(x->(!x.getBoolean("issysdimension") && excludeCustoms(x.getString("number")))).collect(Collectors.toList());
        if (dimList.size() ==0){
            return;
        }
        for (DynamicObject dynamicObject : dimList) {
            Object id = dynamicObject.getPkValue();
            DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
            // The entry seq comes from the dimension's own dseq, not from a table.
            dynamicObjectTarg.set("seq", dynamicObject.getString("dseq"));
            dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
            dynamicObjectTarg.set("tagdimension_id", id);
            dynamicObjectTarg.set("tagbyfrom", 1);
            DynamicObjectCollection isdimmaptargdefval = dynamicObjectTarg.getDynamicObjectCollection("isdimmaptargdefval");
            DynamicObject isdimmaptargdefvalSrc = isdimmaptargdefval.addNew();
            // The default member is the first row returned among level-2 members that have a
            // parent. A dimension without any such member throws KDBizException, which aborts the
            // whole type-2 record before it is saved.
            DynamicObject[] obj = BusinessDataServiceHelper.load("bcm_userdefinedmembertree", "id,number,name",
                    new QFilter[]{new QFilter("dimension", "=", id),
                            new QFilter("parent", ">", 0),
                            new QFilter("level", "=", 2)});
            if (obj.length == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("系统维度%s无成员", "BcmISDimMapUtil_5",
                        "fi-bcm-business", new Object[0]), dynamicObject.getString("name")));
            }
            DynamicObject tagMem = obj[0];
            isdimmaptargdefvalSrc.set("tagmemb", tagMem.getPkValue());
            isdimmaptargdefvalSrc.set("tagmemname", tagMem.getString("name"));
            isdimmaptargdefvalSrc.set("targetmemnum", tagMem.getString("number"));

        }
    }

    /**
     * 排除自定义1~4
     * @param dimNumber
     * @return
     */
    private boolean excludeCustoms(String dimNumber){
        // Returns false only for Custom1 to Custom4, so true means constructDefinCustom keeps the
        // dimension.
        boolean isOutNumber = true;
        if("Custom1".equals(dimNumber) || "Custom2".equals(dimNumber) || "Custom3".equals(dimNumber) || "Custom4".equals(dimNumber) ){
            isOutNumber = false;
        }
        return isOutNumber;
    }

    /**
     *  集成定义/映射-来源表
     * @param bcmIsdimmap 集成定义/映射
     * @param number 要添加的编码
     * @param name  要添加的名称
     * @param array 配置
     * @return
     */
    private Map<String, String> addIsDimMapSrcEntry(DynamicObject bcmIsdimmap,String number, String name
            ,String[] array, Object[] bcmIsbaseentlist){
        DynamicObjectCollection isdimmapsrcentry = bcmIsdimmap.getDynamicObjectCollection("isdimmapsrcentry");
        // Prefixes come from the target side; the matched base entry's number and name are
        // appended after them.
        StringBuilder nameSb = new StringBuilder(name);
        StringBuilder numSb = new StringBuilder(number);
        // Every base entry whose number equals array[0] is matched. Two matches would add two
        // source entries and append both numbers, while no match keeps just the prefix, such as
        // 'Account-'.
        for (Object object : bcmIsbaseentlist) {
            DynamicObject dynamicObject =(DynamicObject) object;
            String srcNumber = dynamicObject.getString("number");
            if (srcNumber.equals(array[0])) {
                numSb.append(srcNumber);
                nameSb.append(dynamicObject.get("name"));
                Object id = dynamicObject.getPkValue();
                DynamicObject dynamicObjectTarg = isdimmapsrcentry.addNew();
                dynamicObjectTarg.set("seq", array[2]);
                dynamicObjectTarg.set("srcdimtype", "bcm_isbaseentlist");
                dynamicObjectTarg.set("srcdimension_id", id);
                dynamicObjectTarg.set("srcbyfrom", 2);
            }
        }
        Map<String, String> rMap = new HashMap<>(16);
        rMap.put("number", numSb.toString());
        rMap.put("name", nameSb.toString());
        return rMap;
    }

    /**
     * 校验基础成员映射所需的维度在模型中是否都存在
     * @param modelId
     */
    private void checkDefinedDim(Long modelId){
        // Only dimension numbers are loaded, and only the mapF keys are checked; the mapF2 default
        // members are checked by checkDefaultDim.
        DynamicObject[] dimList = BusinessDataServiceHelper.load("bcm_dimension", "number",
                new QFBuilder().add("model", "=", modelId).toArray());
        // A model with no dimensions at all skips this check.
        if (dimList.length > 0){
            StringBuilder sb = new StringBuilder();
            for (String key : mapF.keySet()) {
                boolean isNumber = false;
                for (DynamicObject dynamicObject : dimList) {
                    if (key.equals(dynamicObject.getString("number"))){
                        isNumber = true;
                    }
                }
                if (!isNumber){
                    sb.append(String.format(ResManager.loadKDString("未找到编码为%s的维度", "BcmISDimMapUtil_7", "fi-bcm-business", new Object[0]), key));
                }
            }
            // All missing numbers are joined into one message, e.g. a model without Custom3 and
            // Custom4 gets both in a single exception.
            if(sb.length() > 0) throw new KDBizException(sb.toString());
        }
    }

    /**
     * 布置默认值打标时还要校验编码对应的成员数据,替换成员名称导入
     * @param modelId
     */
    private void checkDefaultDim(Long modelId){
        // Works on a copy so that removing keys does not drop them from mapF2, while refreshed
        // values are still written back to mapF2 itself.
        Map<String, String> mapF2copy = new HashMap<>(mapF2);
        // 如果没有现金流变动表维度，则不布置ChangeType的映射关系
        if(!MemberReader.isExistChangeTypeDimension(modelId)){
            mapF2copy.remove("ChangeType");
        }
        // 如果没有审计追踪维度，则不布置AuditTrail的映射关系
        if(!MemberReader.isExistAuditTrailDimension(modelId)){
            mapF2copy.remove("AuditTrail");
        }
        for (Map.Entry<String, String> entry : mapF2copy.entrySet()) {
            String key = entry.getKey();
            // View has no member tree entity field, so it is neither checked nor refreshed.
            if (key.equals("View")){
                continue;
            }
            String value =entry.getValue();
            String[] split = value.split("\\|");
            String tagNumber = split[3];
            String entityName = split[5];
            // Looks up the member number, within this model, in the tree entity named at index 5.
            DynamicObject[] obj = BusinessDataServiceHelper.load(entityName, "name",
                    new QFilter[]{new QFilter("number", "=", tagNumber),
                            new QFilter("model" ,"=", modelId )});
            if (obj.length ==0){
                throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的成员", "BcmISDimMapUtil_8", "fi-bcm-business", new Object[0]), tagNumber));
            }
            String tagName = obj[0].getString("name");
            // Replaces only index 4, the member name; e.g. Process becomes 'null|2|1|IRpt|<stored
            // name>|bcm_processmembertree'.
            Arrays.fill(split,4,5,tagName);
            mapF2.put(key, array2String(split));
        }
    }

    /**
     * Joins with '|' and no trailing separator, reversing the split above; null or empty input
     * returns null.
     */
    private String array2String(String[] str){
        StringBuilder sb = new StringBuilder();
        if((null != str) && (str.length > 0)){
            for (int i = 0; i < str.length; i++){
                if (i < str.length - 1){
                    sb.append(str[i]).append("|");
                }else{
                    sb.append(str[i]);
                }
            }
            return sb.toString();
        }else{
            return null;
        }
    }

    /**
     * 创建集成定义/映射写入服务目标维度成员默认值
     */
    public void setDimMapTargDef(Long modelId, long dimensionId, long memberId){
        String info = "modelId = " + modelId + "dimensionId = " + dimensionId + "memberId = " + memberId;
        log.info("start setDimMapTargDef " + info);
        try {
            // Any exception inside the loop skips the remaining schemes, is written to the
            // operation log and the error log, and is not rethrown.
            Set<Long> schemeIds = getSchemeId(modelId);
            for (Long schemeId : schemeIds) {
                // 注意：先判断是否已经存在了该目标维度的默认值
                DynamicObject bcmIsdimmap = addDynamicObject(schemeId, "2", null);
                DynamicObjectCollection isdimmaptargentry = bcmIsdimmap.getDynamicObjectCollection("isdimmaptargentry");
                DynamicObject[] bcmDimensionList = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,shortnumber,issysdimension,membermodel,dseq",
                        new QFBuilder().add("model", "=", modelId).and("id", "=", dimensionId)
                                .toArray());
                // Skips the scheme when the dimension is not in this model, or when a single or
                // default mapping of the scheme already targets it.
                if(bcmDimensionList == null || bcmDimensionList.length <= 0
                        || checkExistDimMapTargDef(schemeId, dimensionId, memberId))
                {
                    continue;
                }
                Object id = bcmDimensionList[0].getPkValue();
                DynamicObject dynamicObjectTarg = isdimmaptargentry.addNew();
                dynamicObjectTarg.set("seq", bcmDimensionList[0].getString("dseq"));
                dynamicObjectTarg.set("tagdimtype", "bcm_dimension");
                dynamicObjectTarg.set("tagdimension_id", id);
                dynamicObjectTarg.set("tagbyfrom", 1);
                DynamicObjectCollection isdimmaptargdefval = dynamicObjectTarg.getDynamicObjectCollection("isdimmaptargdefval");
                DynamicObject isdimmaptargdefvalSrc = isdimmaptargdefval.addNew();
                // The member must belong to the given dimension; otherwise nothing is saved for
                // this scheme.
                DynamicObject[] obj = BusinessDataServiceHelper.load("bcm_userdefinedmembertree", "id,number,name",
                        new QFilter[]{new QFilter("dimension", "=", id),
                                new QFilter("id", "=",  memberId)});
                if((obj == null) || (obj.length <= 0))
                {
                    continue;
                }
                DynamicObject tagMem = obj[0];
                isdimmaptargdefvalSrc.set("tagmemb", tagMem.getPkValue());
                isdimmaptargdefvalSrc.set("tagmemname", tagMem.getString("name"));
                isdimmaptargdefvalSrc.set("targetmemnum", tagMem.getString("number"));
                SaveServiceHelper.save(new DynamicObject[]{bcmIsdimmap});
            }
        }catch (Exception e) {
            String failed = String.format(ResManager.loadKDString("预制新增自定义维度后集成方案的目标缺省值失败,%s", "BcmISDimMapUtil_15", "fi-bcm-business",
                            new Object[0]),
                    info);
            writeLog("setDimMapTargDef", failed, modelId);
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            return;
        }

    }
    private boolean checkExistDimMapTargDef(long schemeId, long dimensionId, long memberId)
    {
        QFilter qFilterScheme = new QFilter("scheme", "=", schemeId);
        List<String> mapType = new ArrayList<>(10);
        mapType.add(DimMappTypeEnum.SINGLE.getCode());
        mapType.add(DimMappTypeEnum.TARGET_DEFAULT.getCode());
        qFilterScheme.and("mappedtype", "in", mapType);
        // The query flattens target entries into one row each, so any single or default mapping
        // record of the scheme that targets the dimension makes this true.
        DynamicObjectCollection docScheme = QueryServiceHelper.query("bcm_isdimmap","id,isdimmaptargentry.tagdimension",
                new QFilter[] { qFilterScheme });
        for (DynamicObject dynamicObject : docScheme)
        {
            if(dynamicObject == null){
                continue;
            }
            // Rows from records without target entries carry no tagdimension and are passed over.
            if(Objects.isNull(dynamicObject.getLong("isdimmaptargentry.tagdimension"))){
                continue;
            }
            if(dimensionId == dynamicObject.getLong("isdimmaptargentry.tagdimension"))
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Product numbers whose schemes setDimMapTargDef leaves untouched: five enum products plus
     * those from SchemeUtil.getDIProduct.
     */
    public List<String> getNotInProduct()
    {
        List<String> notInList = new ArrayList(4);
        notInList.add(IntegrateProductEnum.JQProduct.getNumber());
        notInList.add(IntegrateProductEnum.EXCELIMPORTProduct.getNumber());
        notInList.add(IntegrateProductEnum.NGProduct.getNumber());
        notInList.add(IntegrateProductEnum.XExtendProduct.getNumber());
        notInList.add(IntegrateProductEnum.JQONLINEProduct.getNumber());
        notInList.addAll(SchemeUtil.getDIProduct());
        return notInList;
    }

    private Set<Long> getSchemeId(Long modelId)
    {
        Set<Long> productSet = new HashSet<>();
        // Source products whose number is outside the excluded list.
        QFilter notIntProduct = new QFilter("number", "not in", getNotInProduct());
        DynamicObjectCollection docProduct = QueryServiceHelper.query("bcm_isproduct","id", new QFilter[] { notIntProduct });
        for (DynamicObject dynamicObject : docProduct)
        {
            productSet.add(dynamicObject.getLong("id"));
        }
        QFilter id = new QFilter("model", "=", modelId);
        // Schemes of the model whose source product (issrc) is one of those products; the set
        // holds each id once.
        QFilter isSrcId = new QFilter("issrc", "in", productSet);
        DynamicObjectCollection docScheme = QueryServiceHelper.query("bcm_isscheme","id", new QFilter[] { id, isSrcId });
        Set<Long> schemeSet = new HashSet<>();
        for (DynamicObject dynamicObject : docScheme)
        {
            schemeSet.add(dynamicObject.getLong("id"));
        }
        return schemeSet;
    }
    private void writeLog(String opName, String opDescription, long modelId)
    {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Records the message as an operation log entry for bcm_isdimmap on the given model.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, Long.valueOf(modelId), "bcm_isdimmap");
        logService.addLog(logInfo);
    }
}
