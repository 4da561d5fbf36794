/*
 * Exports the members of one dimension of a model into an Excel workbook. export finds the
 * dimension and writes the header through ExportUtil, then picks extra select fields by member
 * entity. It loads the members and lets setDynValue fill the exportList field with the rows to
 * write. It then builds lookup maps: share-to-storage ids, defined properties, scene currency
 * scales, account scales, permission classes, shield rules and enum names. getJsonObject turns
 * each member into a JSONObject with those maps, and ExportWriter writes it as a row. The
 * sExtendData and exportList fields are per-call state that export sets before the helpers read
 * them.
 */
package kd.fi.bcm.business.export.strategy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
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
import kd.fi.bcm.business.export.strategy.helper.DimShortNumAndFieldMap;
import kd.fi.bcm.business.export.strategy.helper.UserDefinedDimShortNumAndFieldMapCache;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyScaleEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @description: 维度成员引出excel
 */
public class DimensionMemberExportStrategy implements IExport {
    protected static final Log LOG = LogFactory.getLog(DimensionMemberExportStrategy.class);
    /**
     * Localised prefix passed to ExportUtil.genFullFileName to build the exported file name.
     */
    private final String exportPrefix = ResManager.loadKDString("引出数据_", "ExportExecute_0", "fi-bcm-business", new Object[0]);
    /**
     * Entity name of the member tree being exported, copied from extendData at the start of
     * export; setDynValue and getMatchEffDate compare it with bcm_entitymembertree, so it must be
     * set before they run.
     */
    private String sExtendData;
    /**
     * Column key under which the account member's scale from CurrencyScaleHandler is written.
     */
    private static final String ACCOUNTSCALE = "accountscale";


    /**
     * 此处对于自定义枚举中枚举的名称进行返回
     * 传入ENUM的Table名称List  需增加枚举获得名称
     */
    public static final Set<String> ENUM_NEED_NAME = Sets.newHashSet("bcm_accountmembertree","bcm_changetypemembertree","bcm_scenemembertree");

    // 待引出的成员列表
    private List<DynamicObject> exportList = new ArrayList<>(10);

    /**
     * Reads modelId (a Long), userDimId, schemeId and selectData (a list of member ids) from
     * outputParams and builds the sheet from them. It returns what ExportUtil.writeFile returns,
     * or null when no writer format could be built for the header.
     */
    @Override
    public String export(String routeAppId, long template, String formId, String extendData, Map<String, Object> outputParams) throws IOException {

        Long modelId = (Long) outputParams.get("modelId");
        // userDimId and schemeId may be any object or absent; they are turned into strings so the
        // later emptiness checks and Long.parseLong can work on them.
        String userDimId = outputParams.get("userDimId") == null ? null : outputParams.get("userDimId").toString();
        String schemeId = outputParams.get("schemeId") == null ? null : outputParams.get("schemeId").toString();
        Object selectData = outputParams.get("selectData");
        List<Long> dynamicObjects = selectData == null ? new ArrayList<>() : (List<Long>) selectData;
        this.sExtendData = extendData;
        long dimensionId;
        // A given user-defined dimension id wins; otherwise the dimension number is derived from
        // the entity name and resolved to an id within the model.
        if (StringUtils.isNotEmpty(userDimId)) {
            dimensionId = Long.parseLong(userDimId);
        } else {
            dimensionId = MemberReader.getDimensionIdByNum(modelId, DimEntityNumEnum.getNumberByEntieyNum(extendData));// 获取维度id
        }

        // Streaming workbook keeping at most 50000 rows in memory; older rows go to temporary
        // files, which are compressed here.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // Writes the header rows and returns the column fields and properties that drive both the
        // select list and ExportWriter.writeData; setHiddenColumn relies on the header being on
        // row index 2.
        ExportWriterFormat format = ExportUtil
                .getExportWriterFormatAndWriteHeadCustomized(wb, sheet, styles, routeAppId, formId, template,
                        extendData, modelId, dimensionId);
        if (format == null) {
            return null;
        }

        // Built once per export and shared by setHiddenColumn and getJsonObject, which maps
        // dimension short numbers on account dm_entry rows to column fields.
        DimShortNumAndFieldMap dimShortNumAndFieldMap = new DimShortNumAndFieldMap(modelId);
        // 设置隐藏列
        setHiddenColumn(sheet, dimShortNumAndFieldMap);

        // Pre-incremented before every write, so the first member lands on row index 4.
        int rowIndex = 3;
        // copyfrom feeds the storage-type-3 scale lookup in getJsonObject, and dseq is needed for
        // the load order.
        String selectFields = String.join(",", format.fields) + ",copyfrom,dseq";
        if ("bcm_accountmembertree".equals(extendData) && !selectFields.isEmpty()) {
            // Account members also need accountpart (for isaccountoffset), the dm_entry rows that
            // become range expressions, and business change records.
            selectFields = selectFields + ", accountpart, dm_entry, dm_val, dm_dim, dm_entry.seq, bizchangerds, bizchangerds.bizeffdate, bizchangerds.bizexpdate";
        } else if ("bcm_entitymembertree".equals(extendData) && !selectFields.isEmpty()) {
            // Entity members also need entitypart plus the business, name and currency change
            // record entries that getJsonObject flattens into text.
            selectFields = selectFields + ",entitypart,bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate,namechangerds,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,currencychangerds,currencychangerds.currencyrds,currencychangerds.currencyrds.number,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate";
            // 增加默认分录 start
            if (schemeId != null && !selectFields.contains("cslscheme")) {
                // cslscheme is added only when a scheme is given and the header has not already
                // selected it, so getJsonObject can fill cslschemegroup.
                selectFields = selectFields + ",cslscheme ";
            }
            // 增加默认分录 end
        } else if ("bcm_currencymembertree".equals(extendData) && !selectFields.isEmpty()) {
            // parent is requested so setExportProperties can drop members without a parent.
            selectFields = selectFields + ",parent";
        } else if ("bcm_periodmembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields = selectFields + ",parent";
        } else if ("bcm_fymembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields = selectFields + ",parent";
        } else if ("bcm_scenemembertree".equals(extendData) && !selectFields.isEmpty()) {
            selectFields += ",parent";
        }

        // 按模型过滤
        QFilter filterModel = new QFilter("model", "=", modelId);
        // This filter is replaced, not narrowed, when ids are selected, so an explicit selection
        // skips the status, dimension and scheme conditions.
        QFilter filter = new QFilter("model", "=", modelId);
        if (!dynamicObjects.isEmpty()) {
            filter = new QFilter("id", "in", dynamicObjects);
        } else {
            // Without a selection, only members with status C in the resolved dimension are
            // exported.
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("dimension", "=", dimensionId));

            // 只有实体成员引出才需要过滤汇率成员
            if ("bcm_entitymembertree".equals(extendData)) {
                // Exchange-rate members are left out of entity exports.
                filter.and(new QFilter("isexchangerate", "=", false));
                // 增加默认分录 start
                if (StringUtils.isNotEmpty(schemeId)) {
                    // The scheme root's longnumber used as a like-prefix picks the root and every
                    // scheme whose longnumber starts with it within the model. Entity members in
                    // those schemes are kept, as is the member numbered Entity.
                    DynamicObject schemeRoot = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_cslscheme");
                    QFilter cslFilter = new QFilter("longnumber", "like", schemeRoot.getString("longnumber") + "%");
                    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter[]{cslFilter, filterModel});
                    List<Long> schemeIds = schemes.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    // The root id is added as well, so the root scheme's members are always
                    // included.
                    schemeIds.add(LongUtil.toLong(schemeId));
                    filter.and(new QFilter("cslscheme", "in", schemeIds).or(new QFilter("number", "=", "Entity")));
                }
                // 增加默认分录 end

            }

        }

        // Loading ordered by level then dseq gives parents before children, which the tree walk in
        // setDynValue builds on.
        DynamicObject[] arrSeq = BusinessDataServiceHelper.load(extendData, selectFields, filter.toArray(), "level,dseq");
        setDynValue(arrSeq);

        // Ids of the members that survived setDynValue, used to look up their defined properties.
        List<Long> ids = exportList.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

        Map<Long, Long> shareIdToStorageIdMap = getShareToStorageId(exportList);

        // 获取维度成员的自定义属性
        Map<Long, String> idPropertyMap = getIdPropertyMap(extendData, ids, modelId, dimensionId);
        // Stays empty for trees other than the scene tree, so the scaletext lookup in
        // getJsonObject then finds nothing.
        Map<Long, String> idCurrencyScaleMap = new HashMap<>();
        if ("bcm_scenemembertree".equalsIgnoreCase(extendData)) {
            idCurrencyScaleMap = getIdCurrencyScale(modelId);
        }
        Map<String, Integer> accountScaleMap = new HashMap<>();
        if ("bcm_accountmembertree".equalsIgnoreCase(extendData)) {
            accountScaleMap = CurrencyScaleHandler.getAccountScale(modelId);
        }

        String fileName = ExportUtil.genFullFileName(template, extendData, exportPrefix);
        // Cache of loaded consolidation schemes by id, shared across rows so each scheme is loaded
        // once.
        Map<Long, DynamicObject> schemeParent = new HashMap<>();
        Map<Long, DynamicObject> id2permClass = null;
        //期间维度没有权限分类 不需要进行处理
        boolean hasPerm = "bcm_periodmembertree".equalsIgnoreCase(extendData) || "bcm_fymembertree".equalsIgnoreCase(extendData);
        if (!hasPerm) {
            id2permClass = getThisDimensionMemberPermClass(modelId, extendData);
        }

        // Filled as a side effect of getThisDimensionMemberShieldDim with non-share member numbers
        // to ids, so share members can reuse their storage member's shield rule.
        Map<String, Object> number2MemberIdMap = new HashMap<>(16);
        Map<Object, String> allRuleStrByMembers = getThisDimensionMemberShieldDim(modelId, dimensionId, extendData, number2MemberIdMap);
        Map<Long, String> enumMap = null;
        // Enum item names are loaded only for the trees listed in ENUM_NEED_NAME; for others
        // enumMap stays null.
        if (ENUM_NEED_NAME.contains(extendData)) {
            enumMap = mapEnum(modelId.longValue(), dimensionId);
        }
        for (DynamicObject dyn : exportList) {
            JSONObject jsonObject = getJsonObject(extendData, idCurrencyScaleMap, accountScaleMap, idPropertyMap, schemeParent, dyn, dimShortNumAndFieldMap, id2permClass, shareIdToStorageIdMap, allRuleStrByMembers, number2MemberIdMap, enumMap);
            // For user-defined trees with an enumitem column, that column's DataKey is set to name
            // before each write.
            boolean flag = "bcm_userdefinedmembertree".equals(extendData) && format.properties.containsKey("enumitem");
            if (flag) {
                ((Map) format.properties.get("enumitem")).put("DataKey", "name");
            }
            rowIndex++;
            ExportWriter.writeData(wb, sheet, styles, jsonObject, rowIndex, format, false, fileName, false);
        }
        // The user-defined short-number cache is cleared after the sheet is finished and before
        // the file is written.
        ExportUtil.postWriteSheet(wb, sheet);
        UserDefinedDimShortNumAndFieldMapCache.clear();
        return ExportUtil.writeFile(wb, fileName);
    }

    /**
     * This overload does no work and always returns null.
     */
    @Override
    public String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException {
        return null;
    }

    /**
     * Builds, per scene member id, a text of currency:scale pairs. It covers all currency members
     * of the model except Currency, EC, PC and DC, in dseq order. A currency listed in the scene's
     * scaleentry uses that scale, and any other uses CurrencyScaleEnum.TWOSCALE's value. Example:
     * currencies A and B with the scene saying A scale 4 give "A:4,B:" followed by the TWOSCALE
     * value. Currencies in scaleentry but not in that list are dropped.
     */
    private Map<Long, String> getIdCurrencyScale(Long modelId) {
        QFilter sceneFilter = new QFilter("model", QCP.equals, modelId);
        DynamicObject[] sceneObjs = BusinessDataServiceHelper.load("bcm_scenemembertree", "id,name,number,scaleentry,scaleentry.currency,scaleentry.scale", sceneFilter.toArray());
        Map<Long, Map<String, Object>> idCurrencyMap = new HashMap<>(16);
        Arrays.stream(sceneObjs).forEach(dyn -> {
            Map<String, Object> temp = new LinkedHashMap<>(16);
            dyn.getDynamicObjectCollection("scaleentry").forEach(e -> {
                // LinkedHashMap keeps the entry order, though the output order comes from curMap.
                temp.put(e.getString("currency.number"), e.getInt("scale"));
            });
            idCurrencyMap.put(dyn.getLong("id"), temp);
        });
        String selectFields = "id,name,number";
        QFilter modelFilter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter numberFilter = new QFilter("number", QCP.not_in, new String[]{"Currency", "EC", "PC", "DC"});
        DynamicObjectCollection currencyInfoList = QueryServiceHelper.query("bcm_currencymembertree", selectFields, new QFilter[]{modelFilter, numberFilter}, "dseq");
        Map<String, String> curMap = new LinkedHashMap<String, String>();
        if (CollectionUtils.isNotEmpty(currencyInfoList)) {
            for (DynamicObject currencyInfo : currencyInfoList) {
                String number = currencyInfo.getString("number");
                curMap.put(number, CurrencyScaleEnum.TWOSCALE.getValue());
            }
        }
        Map<Long, String> idCurrencyScaleMap = new HashMap<>(16);
        idCurrencyMap.forEach((k, v) -> {
            StringBuilder builder = new StringBuilder();
            curMap.forEach((sysNumber, sysScale) -> {
                if (v.containsKey(sysNumber)) {
                    builder.append(sysNumber).append(":").append(v.get(sysNumber)).append(",");
                } else {
                    builder.append(sysNumber).append(":").append(sysScale).append(",");
                }
            });
            // Removes the trailing comma left by the loop.
            idCurrencyScaleMap.put(k, builder.substring(0, builder.length() - 1));
        });
        return idCurrencyScaleMap;
    }

    /**
     * Groups the exported members by number and maps each share member's id to the id of the first
     * non-share member with the same number. Example: number N with storage id 5 and shares 8 and
     * 9 gives {8=5, 9=5}. Groups with only shares or only non-shares add nothing. The map lets
     * share members borrow their storage member's permission class.
     */
    private Map<Long, Long> getShareToStorageId(List<DynamicObject> exportList) {
        Map<Long, Long> shareIdToStorageId = new HashMap<>(16);
        // 根据number分组
        // 在引出的时候把共享的代码上附带对应的非共享的id 这样导入的时候成员跨模型导入比较好找到它的节点
        Map<String, List<DynamicObject>> sameNumberDys = exportList.stream().collect(Collectors.groupingBy(x -> x.getString("number")));
        for (Map.Entry<String, List<DynamicObject>> stringListEntry : sameNumberDys.entrySet()) {
            List<DynamicObject> sameGroup = stringListEntry.getValue();
            List<DynamicObject> storage = sameGroup.stream().filter(x -> !StorageTypeEnum.SHARE.index.equals(x.getString("storagetype"))).collect(Collectors.toList());
            List<DynamicObject> shares = sameGroup.stream().filter(x -> StorageTypeEnum.SHARE.index.equals((x.getString("storagetype")))).collect(Collectors.toList());
            // 共享成员和非共享成员都存在时，才把共享成员映射到非共享成员的id
            if (shares.isEmpty() || storage.isEmpty()) {
                continue;
            }
            Long storageId = storage.get(0).getLong("id");
            for (DynamicObject share : shares) {
                shareIdToStorageId.put(share.getLong("id"), storageId);
            }
        }
        return shareIdToStorageId;
    }

    /**
     * 引出的维度，设置隐藏无关
     */
    protected void setHiddenColumn(SXSSFSheet sheet, DimShortNumAndFieldMap dimShortNumAndFieldMap) {
        // Values of this map are header texts; any header cell whose text equals one of them gets
        // its column hidden.
        Map<String, String> efStr = dimShortNumAndFieldMap.getShouldHiddenDimShortNumAndFieldMap();
        // getLastCellNum is one past the last cell index, so the loop visits every header cell of
        // row index 2.
        int num = sheet.getRow(2).getLastCellNum();// 获取第三行 表头行
        for (int i = 0; i < num; i++) {
            SXSSFCell cell = sheet.getRow(2).getCell(i);
            if (efStr.containsValue(cell.getStringCellValue())) {
                sheet.setColumnHidden(i, true);
            }
        }
    }

    /**
     * Fills exportList through setExportProperties. It first tries to build a DimensionTree from
     * the loaded members and walks it depth-first, so each parent is added before its children. If
     * no tree is built, it keeps the level,dseq load order instead. An empty array adds nothing.
     */
    private void setDynValue(DynamicObject[] dync) {
        if (dync.length > 0) {
            DimensionTree<String, DynamicObject> tree = DimensionTree.createTreeFromDyn(dync);
            // All members come from one entity, so the first member's type tells which optional
            // properties exist.
            DataEntityPropertyCollection properties = dync[0].getDataEntityType().getProperties();
            // isaccountoffset is copied only when the entity has both accountpart and
            // isaccountoffset.
            boolean hasAccPart = properties.containsKey("accountpart") && properties.containsKey("isaccountoffset");
            // The current effective date is computed only for the entity tree, and only when it
            // has an effdate property.
            boolean hasEffDate = properties.containsKey("effdate") && sExtendData.equals("bcm_entitymembertree");
            boolean isEntity = sExtendData.equals("bcm_entitymembertree");
            if (tree != null) {
                tree.dfs(t -> {
                    DynamicObject data = t.getData();
                    setExportProperties(data, hasAccPart, hasEffDate, isEntity);
                });
            } else {
                for (DynamicObject dynamicObject : dync) {
                    setExportProperties(dynamicObject, hasAccPart, hasEffDate, isEntity);
                }
            }

        }
    }


    /**
     * Prepares one member for export. It copies accountpart's isaccountoffset to the member and,
     * when asked, replaces effdate with getMatchEffDate's result. It adds the member to exportList
     * unless it is the entity root numbered Entity or has no parent. So a root member with no
     * parent, such as a dimension's top node, is never exported.
     */
    private void setExportProperties(DynamicObject data, boolean hasAccPart, boolean hasEffDate, boolean isEntity) {
        DynamicObject accountpart = hasAccPart ? data.getDynamicObject("accountpart") : null;
        if (null != accountpart) {
            data.set("isaccountoffset", accountpart.get("isaccountoffset"));
        }
        // 当前生效日期字段赋值
        if (hasEffDate) {
            Date dEffDate = getMatchEffDate(data);
            data.set("effdate", dEffDate);
        }
        // 过滤掉顶层成员和没有父节点的成员
        if (!(isEntity && "Entity".equals(data.getString("number")))) {
            if (data.getDynamicObject("parent") != null) {
                exportList.add(data);
            }
        }
    }

    /**
     * 获取自定义属性列
     */
    private Map<Long, String> getIdPropertyMap(String entityName, Collection<Long> ids, long modelId, long dimensionId) {
        // Returns, per member id, the member's defined property values as "property:value;" pairs.
        // Example: a member whose dpropertyid1 is value 7, with property number P and value number
        // V, gets "P:V;". Members with no property values get an empty string.
        Map<Long, String> result = new HashMap<>(16);
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        // A dimensionId of 0 loads property values of the whole model.
        if (dimensionId != 0) {
            qf.and(new QFilter("dimension", QCP.equals, dimensionId));
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,number,propertyid.number pnumber", new QFilter[]{qf});
        Map<Long, String[]> propIdValueMap = new HashMap<>(16);
        for (DynamicObject dc : dcs) {
            String[] data = new String[2];
            data[0] = dc.getString("pnumber");
            data[1] = dc.getString("number");
            propIdValueMap.put(dc.getLong("id"), (data));
        }
        // id must stay first: the loop reads dpropertyid1 to dpropertyid10 by position 1 to 10.
        String selectFields = "id,dpropertyid1,dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";
        QFilter qfd = new QFilter("id", QCP.in, ids);
        QFilter[] qfsd = {qfd};
        DynamicObjectCollection dcsd = QueryServiceHelper.query(entityName, selectFields, qfsd);
        for (DynamicObject dyn : dcsd) {
            long id = dyn.getLong("id");
            StringBuilder sb = new StringBuilder();
            for (int propIndex = 1; propIndex <= 10; propIndex++) {
                long propId = dyn.getLong(propIndex);
                // 0 marks an empty property slot; ids not among this model's and dimension's
                // values are skipped.
                if (propId != 0) {
                    String[] ss = propIdValueMap.get(propId);
                    if (ss != null) {
                        sb.append(String.format("%s:%s;", ss[0], ss[1]));
                    }
                }
            }
            result.put(id, sb.toString());
        }
        return result;
    }

    /**
     * Maps enum item id to name for the model and dimension; a repeated id keeps the last name.
     */
    private static Map<Long, String> mapEnum(long modelId, long dimensionId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("dimension.id", "=", dimensionId);
        DynamicObjectCollection enumItems = QueryServiceHelper.query("bcm_enumitem", "id,name", qfBuilder.toArray());
        Map<Long, String> enumValueMap = new HashMap<>(8);
        enumItems.stream().forEach(x -> {
            String s = enumValueMap.put(x.getLong("id"), x.getString("name"));
        });
        return enumValueMap;
    }

    /**
     * 获取JsonObject
     */
    private JSONObject getJsonObject(String extendData, Map<Long, String> idCurrencyScaleMap, Map<String, Integer> accountScaleMap, Map<Long, String> idPropertyMap, Map<Long, DynamicObject> schemeParent, DynamicObject dyn, DimShortNumAndFieldMap dimShortNumAndFieldMap, Map<Long, DynamicObject> id2permClass, Map<Long, Long> shareIdToStorageIdMap, Map<Object, String> allRuleStrByMembers, Map<String, Object> number2MemberIdMap, Map<Long, String> enumMap) {

        // Serialising the DynamicObject and parsing it back gives a mutable fastjson object whose
        // entries can be replaced by plain export text.
        String f = SerializationUtils.toJsonString(dyn);
        JSONObject jsonObject = (JSONObject) JSON.parse(f);

        /*场景维度特殊处理*/
        if ("bcm_scenemembertree".equals(extendData)) {
            // Each scene period's base-data name is a multilingual map; it is replaced by the
            // value for the current locale.
            JSONArray jsonArray = jsonObject.getJSONArray("sceneperiod");
            if (jsonArray != null && !jsonArray.isEmpty()) {
                jsonArray.forEach(j -> {
                    JSONObject json1 = ((JSONObject) j);
                    JSONObject baseData = json1.getJSONObject("fbasedataid");
                    baseData.put("name", LocaleString.fromMap((Map<String, String>) baseData.get("name")).getLocaleValue());
                });
            }
            jsonObject.put("sceneperiod", jsonArray);

        }

        /*自定义枚举维度特殊处理*/
        if (ENUM_NEED_NAME.contains(extendData)) {
            // The enum item's name is overwritten from enumMap by id; an id missing from enumMap
            // sets the name to null.
            JSONObject json = jsonObject.getJSONObject("enumitem");
            if (null != json && null != json.getLong("id") && null != enumMap && enumMap.size() > 0) {
                json.put("name", enumMap.get(json.getLong("id")));
                jsonObject.put("enumitem", json);
            }
        }

        /*科目维度特殊处理*/
        if ("bcm_accountmembertree".equals(extendData)) {
            // Account members export an empty value column.
            jsonObject.put("value", "");
            if (accountScaleMap.get(dyn.getString("number")) != null) {
                jsonObject.put(ACCOUNTSCALE, accountScaleMap.get(dyn.getString("number")));
            }
            // dm_entry is always present here because account exports select it; an empty entry
            // list serialises as "[]" and is skipped.
            if (!"[]".equals(jsonObject.get("dm_entry").toString())) {
                JSONArray dmEntryArr = (JSONArray) jsonObject.get("dm_entry");
                if (null != dmEntryArr && !dmEntryArr.isEmpty()) {
                    dmEntryArr.forEach(dmEntry -> {
                        JSONObject dmEntryObject = (JSONObject) dmEntry;
                        if (dmEntryObject.size() != 0) {
                            String tempJson = (String) dmEntryObject.get("dm_val");
                            if (!"".equals(tempJson)) {
                                // dm_val holds a JSON array of member number and scope pairs,
                                // turned into a range expression by getCombination. That text goes
                                // into the column mapped from the entry dimension's short number.
                                // Entries whose short number maps to no column are dropped.
                                JSONArray dmvalJsom = JSON.parseArray(tempJson);
                                String str = getCombination(dmvalJsom);
                                JSONObject dmDimObj = (JSONObject) dmEntryObject.get("dm_dim");
                                String shortNumber = (String) dmDimObj.get("shortnumber");// 获取到缩写
                                String colName = dimShortNumAndFieldMap.getColFieldByDimShortNumber(
                                        shortNumber);// 获取到对应的列字段
                                if (colName != null) {
                                    jsonObject.put(colName, str);
                                }
                            }
                        }

                    });
                }
            }
            // Business change records become one "effective|expiry;" line per entry. Each date
            // keeps only the text before its first space, so a time part is dropped.
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            if (!"[]".equals(jsonObject.get("bizchangerds").toString())) {
                StringBuilder excelBiz = new StringBuilder();
                if (null != bizChangeRdsEntryArr && !bizChangeRdsEntryArr.isEmpty()) {
                    bizChangeRdsEntryArr.forEach(entry -> {
                        JSONObject bizEntryObject = (JSONObject) entry;
                        if (bizEntryObject.size() != 0) {
                            String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                            String bizExpDate = (String) bizEntryObject.get("bizexpdate");
                            if(!StringUtils.isEmpty(bizEffDate)){
                                excelBiz.append(bizEffDate.split(" ")[0]);
                                excelBiz.append("|");
                            }
                            if(!StringUtils.isEmpty(bizExpDate)){
                                excelBiz.append(bizExpDate.split(" ")[0]);
                            }
                            excelBiz.append(";\n");
                        }
                    });
                }
                jsonObject.put("bizchangerds", excelBiz.toString());
            }
        }

        if ("bcm_entitymembertree".equals(extendData)) {
            // For entity members with a scheme, the scheme's parent is written to cslschemegroup
            // as ordered JSON.
            JSONObject cslscheme = (JSONObject)jsonObject.get("cslscheme");
            // 合并报表新增默认分录
            if (cslscheme != null) {
                jsonObject.put("cslscheme", cslscheme);
                DynamicObject group;
                // The schemeParent cache keyed by scheme id means each scheme is loaded once per
                // export.
                if (schemeParent.get(cslscheme.getLong("id")) == null) {
                    group = BusinessDataServiceHelper.loadSingle(cslscheme.getLong("id"),
                            "bcm_cslscheme");
                    schemeParent.put(cslscheme.getLong("id"), group);
                } else {
                    group = schemeParent.get(cslscheme.getLong("id"));
                }
                jsonObject.put("cslschemegroup", JSONObjectUtil.parseObjectOrder(SerializationUtils.toJsonString(group.get("parent"))));
            }
            // isouterorg is read through entitypart only when entitypart is set.
            DynamicObject entitypart = dyn.getDynamicObject("entitypart");
            if (entitypart != null) {
                jsonObject.put("isouterorg", dyn.get("entitypart.isouterorg"));
            }
            // Entity business changes are written as "changetype|effective|expiry;" lines,
            // skipping empty parts and keeping only the date before the first space.
            JSONArray bizChangeRdsEntryArr = (JSONArray) jsonObject.get("bizchangerds");
            if (!"[]".equals(jsonObject.get("bizchangerds").toString())) {
                StringBuilder excelBiz = new StringBuilder();
                if (null != bizChangeRdsEntryArr && !bizChangeRdsEntryArr.isEmpty()) {
                    bizChangeRdsEntryArr.forEach(entry -> {
                        JSONObject bizEntryObject = (JSONObject) entry;
                        if (bizEntryObject.size() != 0) {
                            String changeType = (String) bizEntryObject.get("changetype");
                            String bizEffDate = (String) bizEntryObject.get("bizeffdate");
                            String bizExpDate = (String) bizEntryObject.get("bizexpdate");
                            if(StringUtils.isNotEmpty(changeType)) {
                                excelBiz.append(changeType).append("|");
                            }
                            if(StringUtils.isNotEmpty(bizEffDate)) {
                                excelBiz.append(bizEffDate.split(" ")[0]).append("|");
                            }
                            if(StringUtils.isNotEmpty(bizExpDate)) {
                                excelBiz.append(bizExpDate.split(" ")[0]);
                            }
                            excelBiz.append(";\n");
                        }
                    });
                }
                jsonObject.put("bizchangerds", excelBiz.toString());
            }


            // Name changes become "name|short name|effective|expiry;" lines, using the name and
            // short name for the current language.
            JSONArray nameChangeRdsEntryArr = (JSONArray) jsonObject.get("namechangerds");
            if (!"[]".equals(jsonObject.get("namechangerds").toString())) {
                StringBuilder excelName = new StringBuilder();
                if (null != nameChangeRdsEntryArr && !nameChangeRdsEntryArr.isEmpty()) {
                    nameChangeRdsEntryArr.forEach(entry -> {
                        JSONObject nameEntryObject = (JSONObject) entry;
                        if (nameEntryObject.size() != 0) {
                            // namerds and simplenamerds are multilingual maps keyed by the current
                            // language's name.
                            Object nameObj = ((JSONObject) nameEntryObject.get("namerds")).get(Lang.get().name());
                            Object simpleObj = ((JSONObject) nameEntryObject.get("simplenamerds")).get(Lang.get().name());
                            String nameRd = "";
                            if (null != nameObj) {
                                nameRd = nameObj.toString();
                            }
                            String nameEffDate = (String) nameEntryObject.get("nameeffdate");
                            String nameExpDate = (String) nameEntryObject.get("nameexpdate");

                            excelName.append(nameRd);
                            excelName.append("|");
                            excelName.append(simpleObj);
                            excelName.append("|");
                            if(StringUtils.isNotEmpty(nameEffDate)) {
                                excelName.append(nameEffDate.split(" ")[0]);
                                excelName.append("|");
                            }
                            if(StringUtils.isNotEmpty(nameExpDate)) {
                                excelName.append(nameExpDate.split(" ")[0]);
                            }
                            excelName.append(";\n");
                        }
                    });
                }
                jsonObject.put("namechangerds", excelName.toString());
            }


            // Currency changes become "currency number|effective|expiry;" lines; the number comes
            // from the nested currencyrds object when present.
            JSONArray currencyChangeRdsEntryArr = (JSONArray) jsonObject.get("currencychangerds");
            if (!"[]".equals(jsonObject.get("currencychangerds").toString())) {
                StringBuilder excelCurr = new StringBuilder();
                if (null != currencyChangeRdsEntryArr && currencyChangeRdsEntryArr.size() != 0) {
                    currencyChangeRdsEntryArr.forEach(Entry -> {
                        JSONObject currencyEntryObject = (JSONObject) Entry;
                        if (currencyEntryObject.size() != 0) {
                            String currEffDate = (String) currencyEntryObject.get("currencyeffdate");
                            String currExpDate = (String) currencyEntryObject.get("currencyexpdate");
                            if (currencyEntryObject.get("currencyrds") != null) {
                                String currency = ((JSONObject) currencyEntryObject.get("currencyrds")).getString("number");
                                if(StringUtils.isNotEmpty(currency)) {
                                    excelCurr.append(currency);
                                    excelCurr.append("|");
                                }
                            }
                            if(StringUtils.isNotEmpty(currEffDate)) {
                                excelCurr.append(currEffDate.split(" ")[0]);
                                excelCurr.append("|");
                            }
                            if(StringUtils.isNotEmpty(currExpDate)) {
                                excelCurr.append(currExpDate.split(" ")[0]);
                            }
                            excelCurr.append(";\n");
                        }
                    });
                }
                jsonObject.put("currencychangerds", excelCurr.toString());
            }
        }

        // The member's defined-property text from getIdPropertyMap is split into key and value
        // pairs, and each value goes into a column named after its key.
        String idString = jsonObject.getString("id");
        String strings = idPropertyMap.get(Long.valueOf(idString));
        Map<String, String> definedProps = ExportUtil.convertMultiKeyValuePairString(strings);
        if (MapUtils.isNotEmpty(definedProps)) {
            definedProps.forEach((key, value) -> {
                String newColName = ExportUtil.buildDefinedPropertyColumnName(key);
                jsonObject.put(newColName, value);
            });
        }
        // 存储类型为3时取copyfrom的id
        Integer storagetype = jsonObject.getInteger("storagetype");
        // For storage type 3 the copyfrom id replaces the member's own id, but only for the
        // scene-scale lookup below. If copyfrom is missing or its id is not a Long, the catch
        // falls back to the member's own id.
        if (null != storagetype && 3 == storagetype) {
            Map<String, Object> tempMap = (Map<String, Object>) jsonObject.get("copyfrom");
            try {
                idString = Long.toString((Long) tempMap.get("id"));
            } catch (Exception e) {
                idString = jsonObject.getString("id");
            }
        }
        // 如果获取到指定id的币种小数位数引出不为空，则进行跟新，否则保留原值
        if (idCurrencyScaleMap.containsKey(Long.valueOf(idString))) {
            String currencyScale = idCurrencyScaleMap.get(Long.valueOf(idString));
            if (null != currencyScale) {
                jsonObject.put("scaletext", currencyScale);
            }
        }
        // Permission classes are keyed by member id. A share member uses its storage member's id
        // from shareIdToStorageIdMap when such a mapping exists, then writes the class number to
        // sectoryclass.
        if (id2permClass != null) {
            Long memberId = dyn.getLong("id");
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype"))
                    && shareIdToStorageIdMap.size() > 0 && shareIdToStorageIdMap.get(memberId) != null) {
                memberId = shareIdToStorageIdMap.get(memberId);
            }
            DynamicObject permClass = id2permClass.get(memberId);
            if (permClass != null) {
                jsonObject.put("sectoryclass", permClass.getString("number"));
            }
        }
        // Shield rules exist only for non-share members, so a share member looks up the id of the
        // non-share member with the same number.
        if (allRuleStrByMembers != null && !allRuleStrByMembers.isEmpty()) {
            Long memberId = dyn.getLong("id");
            if (StorageTypeEnum.SHARE.index.equals(dyn.getString("storagetype"))) {
                memberId = (Long) number2MemberIdMap.get(dyn.getString("number"));
            }
            String rule = allRuleStrByMembers.get(memberId);
            if (rule != null) {
                jsonObject.put("shielddim", rule);
            }
        }

        return jsonObject;
    }

    /**
     * Wraps a member number in the function for its scope code. Code 10 gives the number alone,
     * and codes 20 to 70 and 90 give Child, Ichild, Descendant, Hierarchy, Sibling, Isibling or
     * Base. Each result ends with a semicolon. Example: value A with range 40 gives
     * "Descendant(A);". Any other code gives an empty builder.
     */
    private StringBuilder creatRangeStr(String value, String range) {
        StringBuilder str1 = new StringBuilder();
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
            default:
                break;
        }
        return str1;
    }

    /**
     * 将成员及范围拼接为范围表达式字符串
     */
    private String getCombination(JSONArray dmvalJsom) {
        // Joins the range strings of all non-null items. Example: A with scope 20 and B with scope
        // 10 give "Child(A);B;", and the last character is then cut to give "Child(A);B". An empty
        // result returns null.
        StringBuilder strBu = new StringBuilder();
        dmvalJsom.forEach(o -> {
            if (null != o) {
                JSONObject dObject = (JSONObject) o;
                String number = (String) dObject.get("number");
                String scope = (String) dObject.get("scope");
                strBu.append(creatRangeStr(number, scope));
            }
        });

        return strBu.length() == 0 ? null : strBu.substring(0, strBu.length() - 1);// 去除最后一个分号
    }

    /**
     * Parses effdate with the yyyy-MM-dd pattern, and a missing effdate gives the current time.
     * For the entity tree with business change records, the first record's bizeffdate is used
     * instead, with a null one also giving the current time. Parse errors are rethrown as
     * KDBizException.
     */
    private Date getMatchEffDate(DynamicObject data) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date sEffData;
        try {
            sEffData = data.getString("effdate") == null ? new Date(): format.parse(data.getString("effdate"));
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
        if (!sExtendData.equals("bcm_entitymembertree")) {
            return sEffData;
        } else {
            // 若业务变更有设置就取第一个，获取到的生效日期作为当前生效日期赋值
            if (data.getDynamicObjectCollection("bizchangerds") == null
                    || data.getDynamicObjectCollection("bizchangerds").isEmpty()) {
                return sEffData;
            } else {
                // A parsed or defaulted date is never null here, so the first record always
                // decides the result.
                for (DynamicObject bizchangerd : data.getDynamicObjectCollection("bizchangerds")) {
                    try {
                        sEffData = bizchangerd.getString("bizeffdate") == null ? new Date() : format.parse(bizchangerd.getString("bizeffdate"));
                    } catch (ParseException e) {
                        throw new KDBizException(e.getMessage());
                    }
                    if (sEffData != null) {
                        return sEffData;
                    }
                }
                return sEffData;
            }
        }
    }


    /**
     * Maps each member id (entityid) of the dimension to its permission class object;
     * getJsonObject writes that class's number.
     */
    private Map<Long, DynamicObject> getThisDimensionMemberPermClass(long modelId, String entityName) {
        DynamicObject[] allMemberPermClass = PermClassEntityHelper.getTotalDimensionPermissionClass(modelId, entityName);
        Map<Long, DynamicObject> memberId2permClass = new HashMap<>(16);
        for (DynamicObject memberPermClass : allMemberPermClass) {
            memberId2permClass.put(memberPermClass.getLong("entityid"), memberPermClass.getDynamicObject("permclass"));
        }
        return memberId2permClass;
    }

    /**
     * Reads all non-share members of the dimension from the MemberReader cache and records each
     * member's number to id in number2MemberIdMap. It then returns ShieldRuleBulider's rule
     * strings for those member ids. It returns null when there are no such members, which
     * getJsonObject checks before use.
     */
    private Map<Object, String> getThisDimensionMemberShieldDim(long modelId, long dimensionId, String entityName, Map<String, Object> number2MemberIdMap) {
        Set<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(DimEntityNumEnum.getNumberByEntieyNum(entityName), MemberReader.findModelNumberById(modelId)).stream().filter(m -> m.getStorageType() != StorageTypeEnum.SHARE).collect(Collectors.toSet());
        if (nodes.isEmpty()) {
            return null;
        }
        Set<Long> allMemberIds = new HashSet<>(nodes.size());
        nodes.forEach(node -> {
            allMemberIds.add(node.getId());
            number2MemberIdMap.put(node.getNumber(), node.getId());
        });
        return ShieldRuleBulider.getRuleStrByMemList(dimensionId, allMemberIds);
    }


}
