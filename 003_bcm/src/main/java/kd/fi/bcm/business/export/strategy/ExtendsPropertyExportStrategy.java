/*
 * Exports the members of one dimension of a model to an Excel workbook laid out by a report export
 * template. It resolves the dimension, writes the template header, and loads the members: either
 * the selected ids, or all members of the model with status "C". It flattens them into exportList
 * in tree order, skipping members without a parent. It then builds lookup maps keyed by the ids in
 * exportList for custom property values, member permissions, share-to-storage member ids and
 * permission classes. Each member is merged with these into one JSON row before it is written, so
 * setDynValue must run before any map is built.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.enums.StorageTypeEnum;

import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * description:扩展属性导出
 *
 */
public class ExtendsPropertyExportStrategy implements IExport{
    protected static final Log LOG = LogFactory.getLog(ExtendsPropertyExportStrategy.class);
    private String dimMetaNumber;// 被导出的维度的元数据编码
    /**
     * Members to export, in output order; filled by setDynValue and then read by every later step
     * of export.
     */
    private List<DynamicObject> exportList = new ArrayList<>(10);

    /**
     * Localized file-name prefix passed to ExportUtil.genFullFileName.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);

    @Override
    public String export(String routeAppId, long template, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // modelId must be stored as a Long; userDimId may be absent or any object whose toString
        // is a numeric id.
        Long modelId = (Long) outputParams.get("modelId");
        String userDimId = outputParams.get("userDimId")==null ? null : outputParams.get("userDimId").toString();
        Object selectData = outputParams.get("selectData");
        // selectData is cast unchecked to a list of ids; an absent value means no selection, which
        // exports the whole model.
        List<Long> selectedIds=selectData==null ? new ArrayList<>(): (List<Long>)selectData;
        LOG.info(String.format("export_by_template: modelId=%s, userDimId=%s", modelId, userDimId));
        this.dimMetaNumber = entityName;

        // Stays 0 when no userDimId is given and the model has no member in entityName.
        long exportDimensionId = 0;
        if(StringUtils.isNotEmpty(userDimId)){
            exportDimensionId = Long.parseLong(userDimId);
        }else{
            // 取该模型下任一成员所属的维度
            DynamicObject sampleMemberInfo = QueryServiceHelper.queryOne(entityName, "dimension.id dimensionid", new QFilter("model", "=", modelId).toArray());
            if (Objects.nonNull(sampleMemberInfo)) {
                exportDimensionId = sampleMemberInfo.getLong("dimensionid");
            }
        }

        // The streaming workbook keeps 50000 rows in memory before flushing older rows to
        // temporary files, and those files are compressed.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // 取报表导出模板 获取元数据名称为dimMetaNumber，模型为modelid 维度为dimId的维度 对应的格式
        ExportWriterFormat format = ExportUtil.getExportWriterFormatAndWriteHeadCustomized( wb, sheet, styles,  routeAppId, formId,  template,  dimMetaNumber, modelId, exportDimensionId);
        // Without a template format no rows are written and the method returns null.
        if (format == null) {
            return null;
        }
        // 行号，表头加了3行
        int rowIndex = 3;

        // Without a selection, rows are limited to the model, status "C" and, when given, the user
        // dimension.
        QFilter filterModel = new QFilter("model", QCP.equals, modelId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        if(StringUtils.isNotEmpty(userDimId)){
            QFilter dimQf = new QFilter("dimension", QCP.equals, Long.parseLong(userDimId));
            filterModel = filterModel.and( dimQf);
        }
        QFilter[] qFilter = new QFilter[] {filterModel, statusFilter };
        DynamicObject[] arrSeq;
        // 字段集合,加上copyfrom和dseq
        String selectFields = String.join(",", format.fields) + ",copyfrom,dseq";
        // A non-empty selection replaces all of these filters with an id filter, so selected ids
        // load regardless of model, dimension or status.
        if(!selectedIds.isEmpty()){
            QFilter qF = new QFilter("id", QCP.in, selectedIds);
            qFilter = new QFilter[]{qF};
            // 按照层级、序列排序
            arrSeq = BusinessDataServiceHelper.load(dimMetaNumber,
                    selectFields, qFilter, " level,dseq");
        }else{
            // 按照上级、序列排序
            arrSeq = BusinessDataServiceHelper.load(dimMetaNumber,
                    selectFields, qFilter, " parent.id,dseq");
        }


        LOG.info(String.format("export_by_template: exportDimensionId=%s, arrSeq size=%s", exportDimensionId, arrSeq.length));

        // 树形结构或其他结构的表基础资料转化为列表排序
        setDynValue(arrSeq);
        LOG.info(String.format("export_by_template: init exportList size =%s", exportList.size()));
        // Ids of the flattened members; only these are queried for custom property values.
        List<Long> ids = exportList.stream().map(x -> x.getLong("id")).collect(Collectors.toList());



        //共享存储的成员id对应的存储成员id
        Map<Long, Long> shareIdToStorageIdMap = getShareToStorageId(exportList);
        // The dimension id is read from the first exported member, and only when its entity has a
        // dimension property; otherwise 0 turns off the dimension filter in
        // getId2CustomPropertyMap.
        long dimensionId = 0;
        if(!exportList.isEmpty()){
            DynamicObject dynamicObject = exportList.get(0);
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            if(properties.containsKey( "dimension"))
                dimensionId = dynamicObject.getLong("dimension_id");
        }
        // 取类存储为的自定义属性id2value
        Map<Long, String> idPropertyMap = getId2CustomPropertyMap(dimMetaNumber, ids, modelId,dimensionId);
        // 取成员权限，key为成员id，value为按范围拼接的权限串
        Map<Long, String> idPermMap = getIdPermMap(dimMetaNumber, modelId);

        // Built once before the loop because writeData receives the file name for every row.
        String fileName = ExportUtil.genFullFileName(template, dimMetaNumber, exportPrefix);
        //取维度下成员的权限类 Map<Long, DynamicObject> id2permClass
        Map<Long, DynamicObject> id2permClass = getThisDimensionMemberPermClass(modelId, dimMetaNumber);
        JSONObject jsonObject ;
        for(DynamicObject dyn:exportList) {
            jsonObject = getJsonObject( idPropertyMap,  idPermMap,  dyn,  id2permClass,  shareIdToStorageIdMap) ;
            //这些维度的枚举项按名称导出
            boolean flag = ("bcm_accountmembertree".equals(dimMetaNumber) ||
                    "bcm_changetypemembertree".equals(dimMetaNumber) ||
                    "bcm_userdefinedmembertree".equals(dimMetaNumber) ||
                    "bcm_scenemembertree".equals(dimMetaNumber) ||
                    "bcm_structofextend".equals(dimMetaNumber)) && format.properties.containsKey("enumitem");
            if (flag) {
               ((Map)format.properties.get("enumitem")).put("DataKey", "name");
            }
            // Incremented before writing, so the first member goes to row index 4, after the three
            // header rows.
            rowIndex++;
            // 写数据
            ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false, fileName, false);
        }
        ExportUtil.postWriteSheet(wb, sheet);

        //清除自定义属性缓存
        UserDefinedDimShortNumAndFieldMapCache.clear();

        // 写文件
        return ExportUtil.writeFile(wb, fileName);
    }

    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long template, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        // Returns null; this strategy writes its workbook only through the other overload.
        return null;
    }

    /**
     * 给一定结构存储的DynamicObject数据转成列表输出
     *
     * @param dyns
     * @return void
     */
    private void setDynValue(DynamicObject[] dyns) {
        // Empty input leaves exportList unchanged.
        if (dyns.length > 0) {
            // When a tree can be built, members are added in its depth-first traversal order;
            // otherwise the loaded order is kept.
            DimensionTree<String, DynamicObject> tree = DimensionTree.createTreeFromDyn(dyns);
            if (tree != null) {
                tree.dfs(t -> {
                    DynamicObject data = t.getData();
                    setExportProperties(data);
                });
            } else {
                for (DynamicObject dynamicObject : dyns) {
                    setExportProperties(dynamicObject);
                }
            }
        }
    }
    private void setExportProperties(DynamicObject data) {
        // A member without a parent, such as a root, is not exported.
        if(data.getDynamicObject("parent")!= null)
            exportList.add(data);
    }

    /**
     * getId2CustomPropertyMap:(取类存储为的自定义属性id2value<br>). <br>
     *
     * @param entityName
     * @param ids
     * @param modelId
     * @param dimensionId
     * @return Map<Long, String>
     */
    private Map<Long, String> getId2CustomPropertyMap(String entityName,Collection<Long> ids, long  modelId, long dimensionId) {
        Map<Long, String> result = new HashMap<>(16);
        QFilter qf = new QFilter("model", QCP.equals, modelId );
        // A dimensionId of 0 queries the defined property values of the whole model.
        if( dimensionId != 0) {
            QFilter qf1 = new QFilter("dimension", QCP.equals, dimensionId);
            qf = qf.and(qf1);
        }

        DynamicObjectCollection dcs  =QueryServiceHelper.query("bcm_definedpropertyvalue","id,number,propertyid.number pnumber", new QFilter[] {qf });
        // Maps a defined property value id to its property number and its value number.
        Map<Long, String[]> propIdValueMap = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            String[] data = new String[2];
            data[0] = dc.getString("pnumber");
            data[1] = dc.getString("number");
            propIdValueMap.put(dc.getLong("id"), data);
        }

        // 字段集合
        String selectFields = "id,dpropertyid1,dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";

        QFilter qfd = new QFilter("id", QCP.in, ids);

        QFilter[] qfsd = new QFilter[] { qfd };
        DynamicObjectCollection dcsd = QueryServiceHelper.query(entityName, selectFields,qfsd);
        for(DynamicObject dyn:dcsd) {
            long id = dyn.getLong("id");
            StringBuilder sb = new StringBuilder();
            // Indexes 1 to 10 read dpropertyid1 to dpropertyid10 by position, since index 0 is id;
            // a slot of 0 or an unknown value id is skipped. Example: dpropertyid2 = 7, and value
            // 7 has pnumber "COLOR" and number "RED", which yields "COLOR:RED;".
            for (int propIndex = 1; propIndex <= 10; propIndex++) {
                long propId = dyn.getLong(propIndex);
                if (propId == 0) {
                    continue;
                }
                String[] ss = propIdValueMap.get(propId);
                if (ss == null) {
                    continue;
                }
                sb.append(String.format("%s:%s;", ss[0], ss[1]));
            }
            // A member with no usable slot maps to an empty string rather than being absent.
            result.put(id, sb.toString());
        }
        return result;
    }

    /**
     * getIdPermMap:(取成员权限，按成员id汇总权限串<br>). <br>
     *
     * @param extendData 成员类型
     * @param modelId 模型id
     * @return Map<Long, String> key为成员id，value为权限串
     */
    private Map<Long, String> getIdPermMap(String extendData, Long modelId) {
        Map<Long, StringBuilder> result = new HashMap<>(16);//key为成员id，value是该成员所有权限拼接的串
        String selects = "member,usertype,users,username,range,permission,users.id,users.number";
        //按模型和成员类型过滤
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        QFilter filter1 = new QFilter("membertype", "=", extendData);
        // Loads every permission record of the model for this member entity, not only those of
        // exported members.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_memberperm", selects, new QFilter[]{filter,filter1});
        for (DynamicObject dyo : load) {
            long member = dyo.getLong("member_id");
            String usertype = dyo.getString("usertype");
            String number = dyo.getString("users.number");
            String permission = dyo.getString("permission");
            StringBuilder tempStr = new StringBuilder();
            // Each record becomes usertype,number,permission, wrapped according to its range; e.g.
            // U, N, P with range "20" gives "Child(U,N,P);".
            tempStr.append(usertype).append(",").append(number).append(",") .append(permission);
            tempStr=creatRangeStr(tempStr.toString(),dyo.getString("range"));
            String s = tempStr.toString();
            // A range code that creatRangeStr does not handle yields an empty string, so that
            // record is dropped.
            if (s.length()>0) {
                result.computeIfAbsent(member, k -> new StringBuilder()).append(s);
            }
        }
        Map<Long, String> r =  new HashMap<>(16);
        result.forEach((key,value) ->{
            // Every kept segment ends with ';', so cutting the last character leaves ';' only
            // between segments: "U,N,P;Child(U,N,P);" becomes "U,N,P;Child(U,N,P)".
            r.put(key ,value.length()==0?"":value.substring(0,value.length()-1) );
        });
        return r;
    }
    //根据范围值包装权限串
    private StringBuilder creatRangeStr(String value, String range) {
        StringBuilder str1= new StringBuilder();
        // Range "10" keeps the string bare with a trailing ';'. The other listed codes wrap it in
        // a named function ending in ");". Any other code returns an empty builder.
        switch (range) {
            case "10":
                str1.append(value).append(";");
                break;
            case "20":
                str1.append("Child(").append(value).append(");");
                break;
            case "30":
                str1.append("Ichild(").append(value).append(");");
                break;
            case "40":
                str1.append("Descendant(").append(value).append(");");
                break;
            case "50":
                str1.append("Hierarchy(").append(value).append(");");
                break;
            case "60":
                str1.append("Sibling(").append(value).append(");");
                break;
            case "70":
                str1.append("Isibling(").append(value).append(");");
                break;
            case "90":
                str1.append("Base(").append(value).append(");");
                break;
        }
        return str1;
    }

    /**
     * Maps each member id (entityid) to its permission class; if a member id repeats, the last
     * record wins.
     */
    private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName) {
        DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId,entityName);
        Map<Long, DynamicObject> memberId2permClass =  new HashMap<>(16);
        for(DynamicObject memberPermClass:allMemberPermClass) {
            memberId2permClass.put(memberPermClass.getLong("entityid"),memberPermClass.getDynamicObject("permclass"));
        }
        return memberId2permClass;
    }

    /**
     * Groups members by number and maps every share member in a group to the id of the group's
     * first non-share member. Groups with only share or only non-share members add nothing, and
     * only members in exportList are considered.
     */
    private Map<Long, Long> getShareToStorageId(List<DynamicObject> exportList) {
        Map<Long, Long> shareIdToStorageId = new HashMap<>(16);
        //按编码分组，共享存储的成员id对应同编码的存储成员id
        Map<String, List<DynamicObject>> sameNumberDys = exportList.stream().collect(Collectors.groupingBy(x -> x.getString("number")));
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : sameNumberDys.entrySet()) {
            List<DynamicObject> sameGroup = stringListEntry.getValue();
            List<DynamicObject> storage = sameGroup.stream().filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
            List<DynamicObject> shares = sameGroup.stream().filter(x -> StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
            if (!shares.isEmpty() && !storage.isEmpty()) {
                Long storageId = storage.get(0).getLong("id");
                for (DynamicObject share : shares) {
                    shareIdToStorageId.put(share.getLong("id"), storageId);
                }
            }
        }
        return shareIdToStorageId;
    }

    /**
     * Builds one output row from the serialized member, adding defined property columns, the
     * permission string, the permission class and the enum item name.
     */
    private JSONObject getJsonObject(Map<Long, String> idPropertyMap, Map<Long, String> idPermMap, DynamicObject dyn, Map<Long, DynamicObject> id2permClass, Map<Long, Long> shareIdToStorageIdMap) {
        // 成员序列化为JSON
        String f = SerializationUtils.toJsonString(dyn);
        JSONObject jsonObject = (JSONObject) JSON.parse(f);
        String idString = jsonObject.getString("id");
        String strings = idPropertyMap.get(Long.valueOf(idString));
        // The "pnumber:number;" string is parsed into pairs, and each key gets its own column name
        // from ExportUtil.buildDefinedPropertyColumnName.
        Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);

        if (MapUtils.isNotEmpty(definedProps)) {
            definedProps.forEach((key, value) -> {
                String newColName = ExportUtil.buildDefinedPropertyColumnName(key);
                jsonObject.put(newColName, value);
            });
        }
        Integer storagetype = jsonObject.getInteger("storagetype");
        // For storagetype 3 the permission string is looked up by the copyfrom member's id; if
        // that id cannot be read as a Long, the member's own id is used.
        if (storagetype != null && 3 == storagetype) {
            Map<String, Object> tempMap = (Map<String, Object>) jsonObject.get("copyfrom");
            try {
                idString = Long.toString((Long) tempMap.get("id"));
            }catch(Exception e){
                idString = jsonObject.getString("id");
            }
        }

        String s = idPermMap.get(Long.valueOf(idString));
        if (s != null) {
            jsonObject.put("memberpermissions", s);
        }

        // A share member takes the permission class of its storage member when getShareToStorageId
        // found one.
        if (id2permClass != null) {
            Long memberId = dyn.getLong("id");
            if(StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype"))
                    && shareIdToStorageIdMap.size() > 0
                    && shareIdToStorageIdMap.get(memberId) != null) {
                memberId = shareIdToStorageIdMap.get(memberId);
            }
            DynamicObject permClass = id2permClass.get(memberId);
            if (permClass != null) {
                jsonObject.put("permclass", JSON.parse(SerializationUtils.toJsonString(permClass)));
            }
        }
        // enumitem is reparsed and its name replaced with the loaded enumitem.name, which supplies
        // the value used when the format's enumitem DataKey is set to name.
        JSONObject enumitem = JSONObject.parseObject(jsonObject.getString("enumitem"));
        if (enumitem != null) {
            enumitem.put("name", dyn.getString("enumitem.name"));
            jsonObject.put("enumitem", enumitem);
        }
        return jsonObject;
    }
}
