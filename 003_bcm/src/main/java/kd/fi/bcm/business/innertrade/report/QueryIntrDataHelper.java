/*
 * Static helpers that read inner-trade extension data for a paper template from
 * bcm_extenddata_bus, along with the column definitions that describe it. queryIntrDataByParam
 * checks the parameter and resolves the template's merge-node data model number. It then builds
 * the column head from the template's field entries, turns an EC/DC currency marker into the
 * entity's real currency, and loads the merged rows into an IntrTable. Column lists are assembled
 * from the common fields plus extension fields (bcm_structofextend) and dimension fields
 * (bcm_dimension), each converted to IntrField. queryRowDataByCellValue and isExistIntrData
 * rebuild the same filter set for a single row lookup and an existence check. The class keeps no
 * state between calls.
 */
package kd.fi.bcm.business.innertrade.report;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtRateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.Cell;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class QueryIntrDataHelper {
    /**
     * Selector codes for queryDataModel, choosing the seller, purchaser or merge-node reference of
     * the template; within this class only mergenodeType is passed.
     */
    public static final int sellerType = 0;
    public static final int purchaserType = 1;
    public static final int mergenodeType = 2;

    /**
     * 内部交易扩展表数据查询-名称
     * @param param
     * @return
     */
    public static IntrTable queryIntrDataConvertName(IntrMergeParam param){
        // The table is null when the template yields no columns, and is returned unchanged in that
        // case.
        IntrTable table = queryIntrDataByParam(param);
        if(table == null || CollectionUtils.isEmpty(table.getRows())){
            return table;
        }
        // Rows are changed in place, so the returned table is the same object with converted cell
        // values.
        for (IntrRow row: table.getRows()) {
            Map<String,Object> item = row.getData();
            // item 中的key为字段标识（匹配的是维度字段类型，那么他的标识就是维度编码.toLowerCase()）
            for (IntrField field : table.getHead()) {
                // Dimension columns built by convertDimField carry show type F7, so their raw
                // member numbers are swapped for a number/name pair.
                if("F7".equals(field.getShowType())){
                    //维度成员，转换为编码与名称对
                    Object value = item.get(field.getNumber());
                    // A null or blank value becomes null rather than a pair.
                    item.put(field.getNumber(),getEntityInfo(param.getModelNumber(),field,value));
                }
            }
        }

        return table;
    }

    private static Pair<Object, String> getEntityInfo(String modelNumber, IntrField field, Object value) {
        if(value == null || StringUtils.isBlank(value.toString())){
            return null;
        }
        // The dimension number is derived from the field number, and the member is looked up by
        // its number within the given model; the pair keeps the original value and adds the
        // member's display name.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, IntrReportHelper.getDimNumber(field.getNumber()), value.toString());

        return Pair.onePair(value,node.getName());
    }

    /**
     * 内部交易扩展表数据查询
     * @param param
     * @return
     */
    public static IntrTable queryIntrDataByParam(IntrMergeParam param){
        IntrTable intrTable = null;
        // checkParam requires every component of the parameter, including the template id, to be
        // non-null; otherwise the exception below carries the parameter's string form.
        if(checkParam(param)){
            // Null when the template is not found under the parameter's model id, and that null
            // then goes into the datamodel filter.
            String dataModelNum = queryDataModel(param,mergenodeType);
            List<IntrField> head = queryMergeFieldsForMerge(param.getTemplateId());
            // With an empty head no data is queried and null is returned instead of an empty
            // table.
            if(head.size()>0){
                String currency = param.getCurrency().p2;
                // EC and DC are markers rather than real currencies, so they are resolved to the
                // currency number of the entity for that year and period. The lookup uses ids
                // (p1), while every filter below uses numbers (p2).
                if(CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2) ){
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1,param.getYear().p1,param.getPeriod().p1).getString("number");
                }
                DynamicObjectCollection buses = queryMergeData(param.getModel().p2,dataModelNum,param.getEntity().p2,param.getScenario().p2,param.getYear().p2,param.getPeriod().p2,currency);
                intrTable = new IntrTable(head,buses);
            }

        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("参数有误："+"%s","QueryIntrDataService_01","fi-bcm-business",new Object[0]),param));
        }
        return intrTable;
    }

    /**
     * 查询卖方或买方合并前扩展表数据
     * @param modelNum  模型编码
     * @param dataModelNum  卖方、买方、全部编码
     * @param scenarioNum   场景编码
     * @param yearNum       年编码
     * @param periodNum     期间编码
     * @param currencyNum   币种编码
     * @param orgNums   卖方、买方集合
     * @return
     */
    public static DynamicObjectCollection querySellerOrBuyerData(String modelNum, String dataModelNum, String scenarioNum,
                                                                 String yearNum, String periodNum,
                                                                 String currencyNum, Set<String> orgNums){
        // Filter for pre-merge rows of one data model in one scenario, year and period.
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber","=",modelNum);
        qb.add("datamodel","=",dataModelNum);
        qb.add("scenario","=",scenarioNum);
        qb.add("year","=",yearNum);
        qb.add("period","=",periodNum);
        // Both entity and internalcompany must fall in orgNums, so only trades between members of
        // the set are returned.
        qb.add("entity","in",orgNums);
        qb.add("internalcompany","in",orgNums);
        // The extension group is derived from the model id, which is looked up from the model's
        // display number, together with the data model number.
        qb.add("extendsgroup","=", IntrReportHelper.getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum).longValue(),dataModelNum));
        qb.add("process", "in", IntrConstant.SELLER_BUYER_DATA_PROCESS);
        // Every field declared on the bcm_extenddata_bus metadata is selected, plus id, so callers
        // get the complete row.
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        return QueryServiceHelper.query("bcm_extenddata_bus","id,"+String.join(",",fields),qb.toArray());
    }
    /**
     * 查询合并后扩展表数据，按sid、id正序排列
     */
    public static DynamicObjectCollection queryMergeData(String modelNum,String dataModelNum,String entityNum,String scenarioNum, String yearNum, String periodNum, String currencyNum){
        // Same filter shape as the seller/buyer query, but keyed on a single org and currency.
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber","=",modelNum);
        qb.add("datamodel","=",dataModelNum);
        qb.add("org","=",entityNum);
        qb.add("scenario","=",scenarioNum);
        qb.add("year","=",yearNum);
        qb.add("period","=",periodNum);
        qb.add("currency","=",currencyNum);
        qb.add("extendsgroup","=", IntrReportHelper.getGroupNumByModelNum(MemberReader.findModelIdByShowNum(modelNum).longValue(),dataModelNum));
        // Merged rows are restricted to process EJE.
        qb.add("process", "=", "EJE");
        Set<String> fields = EntityMetadataCache.getDataEntityType("bcm_extenddata_bus").getAllFields().keySet();
        // Rows are sorted by sid and then id ascending, giving a stable row order for the table.
        return QueryServiceHelper.query("bcm_extenddata_bus","id,"+String.join(",",fields), qb.toArray(),
                "sid asc, id asc");
    }
    /**
     * 查询卖方扩展表字段
     * @return
     */
    public static List<IntrField> querySellerFields(Long templateId){
        // Reads only the seller extension model id from the template and builds that model's
        // column list.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,seller.id", new QFilter[]{new QFilter("id", "=", templateId)});
        return queryBuyerOrSellerFields(template.getLong("seller.id"));
    }
    /**
     * 查询买方扩展表字段
     * @return
     */
    public static List<IntrField> queryBuyerFields(Long templateId){
        // Same as querySellerFields, but reads the purchaser extension model id.
        DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,purchaser.id", new QFilter[]{new QFilter("id", "=", templateId)});
        return queryBuyerOrSellerFields(template.getLong("purchaser.id"));
    }

    /**
     * 查询卖方或者买方扩展表字段
     * @param extModleId
     * @return
     */
    public static  List<IntrField> queryBuyerOrSellerFields(Long extModleId){
        // The common fields always come first. Extension fields and then dimension fields follow
        // only when a model id is given.
        List<IntrField> result =  new ArrayList<>(16);
        result.addAll(IntrField.getCommonField());
        // A null or zero model id yields the common fields alone.
        if(extModleId != null && !extModleId.equals(0L)){
            //扩展字段
            DynamicObjectCollection extFieldDocs = QueryServiceHelper.query("bcm_extmodelfield", "id,extfield.id", new QFilter[]{new QFilter("extmodelid", "=", extModleId)});
            // Collecting into a set removes duplicate field ids before the lookup.
            Set<Long> extFieldIds = extFieldDocs.stream().map(item -> item.getLong("extfield.id")).collect(Collectors.toSet());
            result.addAll(queryIntrFieldByIds("ext",extFieldIds));
            //维度字段
            DynamicObjectCollection dimFieldDocs = QueryServiceHelper.query("bcm_extmodeldim", "id,dimension.id", new QFilter[]{new QFilter("extmodelid", "=", extModleId)});
            Set<Long> dimFieldIds = dimFieldDocs.stream().map(item -> item.getLong("dimension.id")).collect(Collectors.toSet());
            // The intercompany dimension is dropped inside queryIntrFieldByIds, so it never
            // appears here.
            result.addAll(queryIntrFieldByIds("dim",dimFieldIds));
            return result;
        }
        return result;
    }

    /**
     * 查询合并抵销表字段（含维度字段）
     * @return
     */
    public static List<IntrField> queryMergeFieldsForCsl(Long templateId){
        // A column is editable exactly when it has no formula, because formula columns are
        // computed.
        List<IntrField> result = queryMergeFields(templateId);
        for (IntrField intrField : result) {
            if(kd.fi.bcm.fel.common.StringUtils.isBlank(intrField.getFormula())){
                intrField.setReadOnly(false);
            }else{
                intrField.setReadOnly(true);
            }
        }
        return result;
    }

    /**
     * 查询合并合并表字段（含维度字段）
     * @return
     */
    public static List<IntrField> queryMergeFieldsForMerge(Long templateId){
        // Unlike the offset variant, this only sets the read-only flag on certain columns and
        // never clears it.
        List<IntrField> result = queryMergeFields(templateId);
        for (IntrField field: result) {
            // Join-key columns, formula columns and the INTR_000 and INTR_001 columns are locked.
            if(field.isJoinKey() || !kd.fi.bcm.fel.common.StringUtils.isBlank(field.getFormula()) || "INTR_000".equals(field.getNumber()) || "INTR_001".equals(field.getNumber())){
                field.setReadOnly(true);
            }
        }
        return result;
    }

    /**
     * 查询合并表字段（含维度字段）
     * @return
     */
    public static List<IntrField> queryMergeFields(Long templateId){
        // The common fields go first, followed by the template's own field entries in entry
        // sequence order.
        List<IntrField> result = new ArrayList<>(16);
        result.addAll(IntrField.getCommonField());
        // One row comes back per papertemplatefield entry. Each entry references either an
        // extension-model field or a dimension-model field, and the required and unique flags are
        // read from whichever side it references.
        String selectFields = "id,seller.id,purchaser.id,papertemplatefield.extmodelfield.extfield.id,papertemplatefield.dimmodelfield.dimension.id" +
                ",papertemplatefield.extmodelfield.isnecessary,papertemplatefield.extmodelfield.uniquecheck" +
                ",papertemplatefield.dimmodelfield.isnecessary,papertemplatefield.dimmodelfield.uniquecheck" +
                ",papertemplatefield.formula,papertemplatefield.executeseq,papertemplatefield.ismerge";
        //合并字段
        DynamicObjectCollection mergeFieldList = QueryServiceHelper.query("bcm_papertemplate",
                selectFields,
                new QFilter[]{new QFilter("id", "=", templateId)},
                "papertemplatefield.seq asc");
        //query ext
        Set<Long> extFieldIds = mergeFieldList.stream().map(item -> item.getLong("papertemplatefield.extmodelfield.extfield.id")).filter(e -> e != 0L).collect(Collectors.toSet());
        // Maps are keyed by field id so each entry row can find its converted field.
        Map<Long,IntrField> extFieldMap = queryIntrFieldByIds("ext",extFieldIds).stream().collect(Collectors.toMap(IntrField::getId, item->item));

        //query dim
        Set<Long> dimFieldIds = mergeFieldList.stream().map(item -> item.getLong("papertemplatefield.dimmodelfield.dimension.id")).filter(e -> e != 0L).collect(Collectors.toSet());
        Map<Long,IntrField> dimFieldMap = queryIntrFieldByIds("dim",dimFieldIds).stream().collect(Collectors.toMap(IntrField::getId, item->item));

        // Each entry row decorates the converted field with its formula, execution sequence,
        // join-key flag and required/unique flags.
        for (DynamicObject doc:  mergeFieldList) {
            //查询字段
            Boolean isExtField = Boolean.TRUE;
            // The extension lookup is tried first; if it misses, the entry is treated as a
            // dimension field and the dimension-model flags are used.
            IntrField field = extFieldMap.get(doc.getLong("papertemplatefield.extmodelfield.extfield.id"));
            if(field == null){
                field = dimFieldMap.get(doc.getLong("papertemplatefield.dimmodelfield.dimension.id"));
                isExtField = Boolean.FALSE;
            }
            //添加合并字段信息
            if(field != null){
                field.setFormula(doc.getString("papertemplatefield.formula"));
                field.setFormulaSeq(doc.getInt("papertemplatefield.executeseq"));
                field.setJoinKey(doc.getBoolean("papertemplatefield.ismerge"));
                if(isExtField){
                    field.setRequired(doc.getBoolean("papertemplatefield.extmodelfield.isnecessary"));
                    field.setUnique(doc.getBoolean("papertemplatefield.extmodelfield.uniquecheck"));
                }else{
                    field.setRequired(doc.getBoolean("papertemplatefield.dimmodelfield.isnecessary"));
                    field.setUnique(doc.getBoolean("papertemplatefield.dimmodelfield.uniquecheck"));
                }
                result.add(field);
            }
        }
        return result;
    }

    /**
     * queryIntrFieldByIds
     * @param fieldType 字段类型：ext，dim
     * @return
     */
    public static List<IntrField> queryIntrFieldByIds(String fieldType, Set<Long> fieldIds){
        List<IntrField> result =  new ArrayList<>(16);
        // An empty or null id set returns an empty list without querying.
        if(CollectionUtils.isEmpty(fieldIds)){
            return result;
        }
        // Any fieldType other than ext or dim also yields an empty list.
        if("ext".equals(fieldType)){
            String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
            DynamicObjectCollection fileds = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{new QFilter("id", "in", fieldIds)});
            if(fileds != null && fileds.size() > 0){
                for (DynamicObject filed : fileds){
                    result.add(convertExtField(filed));
                }
            }
        }else if("dim".equals(fieldType)){
            // Dimension rows carry no data type or enum columns; convertDimField fills fixed
            // values for those.
            String selectFields = "id,number,name,fieldmapped";
            DynamicObjectCollection fileds = QueryServiceHelper.query("bcm_dimension", selectFields, new QFilter[]{new QFilter("id", "in", fieldIds)});
            if(fileds != null && fileds.size() > 0){
                for (DynamicObject filed : fileds){
                    // The intercompany dimension is excluded, so it never becomes a column.
                    if(!DimTypesEnum.INTERCOMPANY.getNumber().equals(filed.getString("number"))) {// 维度类型不包含内部公司
                        result.add(convertDimField(filed));
                    }
                }
            }
        }
        return result;
    }

    /**
     * queryExtFieldByNumbers
     * @return
     */
    public static List<IntrField> queryExtFieldByNumbers(Long modelId ,Set<String> fieldNums){
        List<IntrField> result =  new ArrayList<>(16);
        String selectFields = "id,number,name,fieldmapped,datatype,exchange,enumitem.id";
        // Fields are matched by number and limited to the given model id, unlike
        // queryIntrFieldByIds, which matches by id alone.
        DynamicObjectCollection fileds = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{new QFilter("number", "in", fieldNums),new QFilter("model","=",modelId)});
        if(fileds != null && fileds.size() > 0){
            for (DynamicObject filed : fileds){
                result.add(convertExtField(filed));
            }
        }
        return result;
    }
    /**
     * 查询一条数据模型
     * @param param 参数
     * @param type  卖方、买方、全部类型
     * @return
     */
    private static String queryDataModel(IntrMergeParam param,int type){
        // The template must belong to the parameter's model id; otherwise no row is found.
        QFilter qFilter = new QFilter("model","=",param.getModel().p1);
        qFilter.and("id","=",param.getTemplateId());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_papertemplate", "id,seller.number,purchaser.number,mergenode.number", new QFilter[]{qFilter});
        if(dynamicObject != null){
            // Any type other than sellerType or purchaserType, including mergenodeType, selects
            // the merge-node number.
            String num = type == sellerType ? dynamicObject.getString("seller.number"):
                    type == purchaserType ? dynamicObject.getString("purchaser.number"):
                            dynamicObject.getString("mergenode.number");
            return num;
        }
        return null;
    }

    private static IntrField convertExtField(DynamicObject field){
        if(field != null){
            List<Object> enumList = null;
            // An enum item id of 0 means the field has no enumeration. Otherwise its values are
            // sorted by their string form, so the values 10 and 2 come out as 10 and then 2.
            if(field.getLong("enumitem.id") != 0L){
                DynamicObjectCollection enumItems = EnumItemServiceHelper.queryEnumValue(Sets.newHashSet(field.getLong("enumitem.id")));
                if(enumItems != null){
                    enumList = enumItems.stream().map(item -> item.get("enumvalue")).sorted(Comparator.comparing(Object::toString)).collect(Collectors.toList());
                }
            }
            // The show type is eunm whenever an enum list was built, even an empty one; it is null
            // otherwise.
            IntrField intrField = new IntrField(field.getLong("id"),field.getString("number"),field.getString("name"),field.getString("fieldmapped"),field.getString("datatype"),enumList,field.getString("exchange"),enumList == null? null:"eunm");
            return intrField;
        }
        return null;
    }

    private static IntrField convertDimField(DynamicObject field){
        if(field != null){
            String fieldmapped = field.getString("fieldmapped");
            // Without an explicit mapping, the lowercased dimension number becomes the storage
            // key, for example Entity becomes entity. The English locale keeps this lowercasing
            // independent of the server locale.
            if(kd.fi.bcm.fel.common.StringUtils.isEmpty(fieldmapped)){
                fieldmapped = field.getString("number").toLowerCase(Locale.ENGLISH);
            }
            // Dimension columns are always text with rate type NUM and show type F7.
            IntrField intrField = new IntrField(field.getLong("id"),field.getString("number"),field.getString("name"), fieldmapped, DataTypeEnum.TXT.getOIndex(),null,ExtRateTypeEnum.NUM.index,"F7");
            return intrField;
        }
        return null;
    }

    private static boolean checkParam(IntrMergeParam param){
        if(param == null || param.getEntity() == null || param.getCurrency() == null || param.getModel() == null ||
                param.getPeriod() == null || param.getYear() == null || param.getScenario() == null || param.getTemplateId() == null){
            return false;
        }
        return true;
    }

    /**
     * 根据单元格信息查询对应应抵销行数据
     * @param param 参数
     * @param row   内部交易一行单元格
     * @param fieldIndexMap 内部交易字段与列序号关系
     * @return
     */
    public static DynamicObject queryRowDataByCellValue(IntrMergeParam param,List<Cell> row, Map<String,Integer> fieldIndexMap){
        // Builds the same filter set as queryMergeData, minus the process condition, and then adds
        // one equality per head column taken from the row's cells.
        if(checkParam(param)){
            try {
                String dataModelNum = queryDataModel(param,mergenodeType);
                List<IntrField> heads = queryMergeFieldsForMerge(param.getTemplateId());
                if(heads.size() <= 0){
                    return  null;
                }
                String currency = param.getCurrency().p2;
                if(CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2) ){
                    currency = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1,param.getYear().p1,param.getPeriod().p1).getString("number");
                }
                QFBuilder qb = new QFBuilder();
                qb.add("modelnumber","=",param.getModel().p2);
                qb.add("datamodel","=",dataModelNum);
                qb.add("org","=",param.getEntity().p2);
                qb.add("scenario","=",param.getScenario().p2);
                qb.add("year","=",param.getYear().p2);
                qb.add("period","=",param.getPeriod().p2);
                qb.add("currency","=",currency);
                qb.add("extendsgroup","=", IntrReportHelper.getGroupNumByModelNum(param.getModel().p1.longValue(),dataModelNum));
                for (int i = 0; i < heads.size(); i++) {
                    IntrField head = heads.get(i);
                    //根据字段标识找到单元格数据并添加到查询条件中
                    Cell cell = row.get(fieldIndexMap.get(head.getNumber()));
                    //空值、日期及百分比字段不查询
                    if(cell.getValue() != null && (IntrConstant.DB_DIGITAL_DATA_TYPE.contains(head.getDataType())
                            || !kd.fi.bcm.fel.common.StringUtils.isEmpty(cell.getValue().toString()))
                            && !DataTypeEnum.DATETP.getOIndex().equals(head.getDataType())
                            && !DataTypeEnum.PROPORTION.getOIndex().equals(head.getDataType())){
                        // F7 cells match on the member number stored in the cell's user object,
                        // not on the displayed value.
                        if("F7".equals(head.getShowType())){
                            qb.add(head.getBoundField(),"=",cell.getUserObject("number"));
                        }else if(IntrConstant.DB_DIGITAL_DATA_TYPE.contains(head.getDataType()) && cell.getValue() instanceof BigDecimal){
                            qb.add(head.getBoundField(),"=",cell.getValue());
                        }else{
                            qb.add(head.getBoundField(),"=",cell.getValue().toString());
                        }
                    }
                }
                // Returns the id of a single matching row, or null when none matches.
                return QueryServiceHelper.queryOne("bcm_extenddata_bus","id",qb.toArray());
            }catch (Exception e){
                // Any exception inside the try is reported only through its message, wrapped in a
                // new KDBizException.
                throw new KDBizException(String.format(ResManager.loadKDString("查询失败："+"%s","QueryIntrDataService_02","fi-bcm-business",new Object[0]),e.getMessage()));
            }
        }else{
            throw new KDBizException(String.format(ResManager.loadKDString("参数有误："+"%s","QueryIntrDataService_01","fi-bcm-business",new Object[0]),param));
        }
    }

    /**
     * 校验是否存在内部交易数据
     * @param param 参数
     * @return
     */
    public static Boolean isExistIntrData(IntrMergeParam param){
        // Unlike the query methods, this does not run checkParam first, so the currency, entity,
        // year, period, model and scenario must all be non-null here.
        String currency = param.getCurrency().p2;
        if(CurrencyEnum.EC.getNumber().equals(param.getCurrency().p2) || CurrencyEnum.DC.getNumber().equals(param.getCurrency().p2) ){
            currency = OrgCurrencyServiceHelper.getCurrencyDynById(param.getEntity().p1,param.getYear().p1,param.getPeriod().p1).getString("number");
        }
        // The data model is resolved after the currency; both go into the same filter that
        // queryMergeData builds.
        String dataModelNum = queryDataModel(param,mergenodeType);
        QFBuilder qb = new QFBuilder();
        qb.add("modelnumber","=",param.getModel().p2);
        qb.add("datamodel","=",dataModelNum);
        qb.add("org","=",param.getEntity().p2);
        qb.add("scenario","=",param.getScenario().p2);
        qb.add("year","=",param.getYear().p2);
        qb.add("period","=",param.getPeriod().p2);
        qb.add("currency","=",currency);
        qb.add("extendsgroup","=", IntrReportHelper.getGroupNumByModelNum(param.getModel().p1.longValue(),dataModelNum));
        qb.add("process", "=", "EJE");
        // True when at least one merged EJE row exists for this model, org, scenario, year,
        // period, currency and extension group.
        Boolean result = QueryServiceHelper.exists("bcm_extenddata_bus", qb.toArray());
        return result;
    }
}
