/*
 * Validates and inserts imported enum value rows for one model and dimension, both taken from the
 * form that opened the import. init must run first: it reads the model and dimension ids, maps
 * enum item names to ids, and picks the dimension entity name stored on each row. For each row,
 * beforeImportData runs invalidate, which checks model, dimension, item name, data type and value
 * format, and caches the item's highest existing dseq in ThreadCache. importData then saves the
 * row through addNew, which skips duplicate values and numbers the new row from that cached
 * counter.
 */
package kd.fi.bcm.formplugin.dimension;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description: 维度枚举导入插件
 **/
public class DemensionEnumImport extends AbstractBaseFormPlugin implements IImportPlugin {
    /**
     * Both ids come from the parent form's custom params in init, and stay 0 when no import config
     * is passed.
     */
    private Long modelId = 0L;
    private Long dimensionId = 0L;
    private String enumitemId;
    /**
     * addNew and buildNewDyn load and create rows of this entity; invalidate declares its own
     * local of the same name for the dimension lookup.
     */
    private String entityName = "bcm_enum_import";
    /**
     * Set in init to whichever dimension entity holds dimensionId, and written to every new row.
     */
    private String dimType = "";
    private DynamicObject[] createData;
    /**
     * Held per instance, so the name-to-id map belongs to this import and is replaced on each init
     * that has an import config.
     */
    private Map<String, Long> name2Ids = new HashMap<>(16);

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DemensionEnumImport.class);

    @Override
    public void init(Map<String, Object> importParams) {
        ImportConfig importConfig = (ImportConfig) importParams.get("ImportConf");
        if(null != importConfig) {
            // The params are read as strings, so Long.valueOf throws NumberFormatException if one
            // is missing or not numeric.
            this.modelId = Long.valueOf((String) importConfig.getView().getParentView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            this.dimensionId = Long.valueOf((String) importConfig.getView().getParentView().getFormShowParameter().getCustomParam("dimensionID"));
            enumitemId = importConfig.getView().getParentView().getPageCache().getAll().get("enumitemID");
            QFilter qFilter = new QFilter("model", QCP.equals, modelId);
            qFilter.and(new QFilter("dimension", QCP.equals, dimensionId));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_enumitem", "id,name", qFilter.toArray());
            // Collectors.toMap throws IllegalStateException if two enum items of this model and
            // dimension share a name.
            name2Ids = query.stream().collect(Collectors.toMap(x -> x.getString("name"), x -> x.getLong("id")));

            // Dimension ids found in the extension table mark rows as that type; every other id
            // falls back to the plain dimension table.
            if (QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[]{new QFilter("id", QCP.equals, dimensionId)})) {
                this.dimType = "bcm_dimension_ext";
            }else{
                this.dimType = "bcm_dimension";
            }
        }
    }

    /**
     * Returning false makes the framework skip the row, with the reason left in importlogs.
     */
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return invalidate(data, importlogs);
    }

    /**
     * The checks run in order, and the first failure appends one localized message and returns
     * false, so a row logs at most one reason.
     */
    private boolean invalidate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        // 1,判断model_number是否存在导入的值
        Object modelNumber = data.get("model_shownumber");
        if (modelNumber == null) {
            String msg = ResManager.loadKDString("体系不能为空！", "DemensionEnumImport_0", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // 2,判断model_number是否在系统中存在
        QFilter qFilter = new QFilter("shownumber", QCP.equals, modelNumber);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", qFilter.toArray());
        if (model == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "DemensionEnumImport_1", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false; // 数据错误,返回
        }
        // 3,判断model_number对应的model_id,是否和页面操作的model_id相等
        Object id = model.getLong("id");
        // model.getLong returns a primitive, which is boxed to Long here, so equals compares
        // values rather than references.
        if (!modelId.equals(id)) {
            String msg = ResManager.loadKDString("导入的体系编码和页面选择的体系编码不一致", "DemensionEnumImport_2", "fi-bcm-formplugin");
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false; // 数据错误,返回
        }
        // 4，判断model_number+dimension_num是否能查询到
        QFilter modelIdFilter = new QFilter("model", QCP.equals, modelId);
        Object dimensionNumber = data.get("dimension_number");
        QFilter dimensionNumberFilter = new QFilter("number", QCP.equals, dimensionNumber);
        String entityName = "bcm_dimension";
        // The dimension number "Extends" is looked up in the extension table, and every other
        // number in the plain dimension table.
        if("Extends".equals(dimensionNumber)){
            entityName = "bcm_dimension_ext";
        }
        // Only the first match is used, and no match falls through to the "dimension does not
        // exist" message at the end.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName,"id",new QFilter[]{modelIdFilter,dimensionNumberFilter});
        if(dynamicObjects != null && dynamicObjects.length > 0){
            // 5，判断model_number+dimension_num对应的dimensionid是否等于页面的dimension_id
            DynamicObject dimensionNumberModel = dynamicObjects[0];
            long localDimensionId = dimensionNumberModel.getLong("id");
            if(!dimensionId.equals(localDimensionId)){
                // 不等于，说明数据对应的维度id不是页面打开的维度，则报错
                String msg = ResManager.loadKDString("导入的维度和页面选择的维度不一致", "DemensionEnumImport_3", "fi-bcm-formplugin");
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false; // 数据错误,返回
            }
            // 相等的情况，开始枚举数据的判断
            // 6，判断枚举名称是否能查到数据
            QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
            QFilter dimensionFilter = new QFilter("dimension", QCP.equals, dimensionId);
            //模型，维度和名称共同才能唯一确定、
            Object name = data.get("name");
            // All enum items of the dimension are loaded and then filtered by exact name in
            // memory, because model, dimension and name together identify an item.
            DynamicObject[] dy = BusinessDataServiceHelper.load("bcm_enumitem", "id, name, datatype", new QFilter[]{modelFilter, dimensionFilter});

            List<DynamicObject> enumItem = null;
            if (dy != null && dy.length > 0) {
                enumItem = Arrays.stream(dy).filter(x -> name.equals(x.getString("name"))).collect(Collectors.toList());
                if (enumItem == null || enumItem.size() == 0) {
                    String msg = ResManager.loadKDString("当前环境没有对应的枚举项，请新增后再导入。","DemensionEnumImport_5", "fi-bcm-formplugin");
                    importlogs.add(new ImportLogger.ImportLog(msg));
                    return false; // 数据错误,返回
                }
            }else{
                String msg = ResManager.loadKDString("当前环境没有对应的枚举项，请新增后再导入。","DemensionEnumImport_5", "fi-bcm-formplugin");
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false; // 数据错误,返回
            }

            // The key joins model, dimension and item name, e.g. 10, 20 and "Rate" give
            // "10_20_Rate". buildNewDyn rebuilds the same key to read and advance the counter.
            String key = modelId+"_"+dimensionId+"_"+name;
            cacheDseqOfEnumItem(key, enumItem);

            // 7，判断导入的dataType是否和数据一致
            String dataType = enumItem.get(0).getString("datatype");
            Object type = data.get("datatype");
            if(!type.equals(dataType)){
                String msg = ResManager.loadKDString("导入的数据类型和页面数据类型不一致", "DemensionEnumImport_6", "fi-bcm-formplugin");
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false; // 数据错误,返回
            }

            // 8，判断枚举值是否正确
            // 4 日期需要判断是否是正确的日期格式
            // 1 货币 5 数值 这种数据需要判断是否是浮点型 文本不需要
            Object enumvalue = data.get("enumvalue");
            switch (dataType){
                case "1" :
                case "5" :
                    // 数字类型的，转成浮点型后，如果报错，则校验不通过
                    try {
                        // Double.parseDouble trims surrounding whitespace and accepts forms such
                        // as "1e3" or "NaN", so these pass this check.
                        Double.parseDouble(enumvalue.toString());
                    } catch (Exception e) {
                        String msg = ResManager.loadKDString("枚举值输入格式不正确", "DemensionEnumImport_7", "fi-bcm-formplugin");
                        importlogs.add(new ImportLogger.ImportLog(msg));
                        logger.error(e);
                        return false;
                    }
                    break;
                case "4" :
                    // 日期类型的，转成日期后，如果报错，则校验不通过
                    try {
                        // SimpleDateFormat is lenient by default, so "2023-02-30" parses and rolls
                        // over to March 2; this step only rejects text that cannot be parsed.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        String em = enumvalue.toString();
                        sdf.parse(em);
                        // 很多时候，Java日期格式解析无法精确到正确的日,输入的不符合规范的数据无法及时检验出来，需要再验证一层格式是否对
                        int indexOne = em.indexOf("-");
                        int indexTwo = em.indexOf("-",indexOne+1);
                        String  year = em.substring(0,indexOne);
                        String  month = em.substring(indexOne+1,indexTwo);
                        String  day = em.substring(indexTwo+1);
                        // isValid parses strictly, so a date like "2023-02-30" that passed the
                        // lenient parse is rejected here.
                        if(year.length() == 4 && month.length() == 2 && day.length() == 2 && isValid(em,"yyyy-MM-dd")){
                        }else{
                            String msg = ResManager.loadKDString("枚举值输入格式不正确", "DemensionEnumImport_7", "fi-bcm-formplugin");
                            importlogs.add(new ImportLogger.ImportLog(msg));
                            return false;
                        }
                    } catch (ParseException e) {
                        String msg = ResManager.loadKDString("枚举值输入格式不正确", "DemensionEnumImport_7", "fi-bcm-formplugin");
                        importlogs.add(new ImportLogger.ImportLog(msg));
                        logger.error(e);
                        return false;
                    }
                    break;
                default:
                    break;
            }
            // 以上都通过，说明数据校验正常
            return true;
        }
        // Reached only when no dimension matched the model and the imported dimension number.
        String msg = ResManager.loadKDString("导入的维度不存在", "DemensionEnumImport_4", "fi-bcm-formplugin");
        importlogs.add(new ImportLogger.ImportLog(msg));
        return false;
    }

    /**
     * The counter is seeded only when the key is absent, so later rows of the same item in this
     * thread keep the value buildNewDyn advanced. Example: existing max dseq 7 is cached as 7, and
     * the next two new rows get 8 and 9.
     */
    private void cacheDseqOfEnumItem(String key, List<DynamicObject> enumItem) {
        Object dseq = ThreadCache.get(key);
        if (dseq == null) {
            // 取dseq并缓存
            QFilter qf = new QFilter("enumitemid", QCP.equals, enumItem.get(0).getLong("id"));
            // Sorting by dseq descending makes the first row the maximum, and an item with no
            // values starts the counter at 0.
            DynamicObjectCollection evs = QueryServiceHelper.query("bcm_enumvalue", "dseq", qf.toArray(), "dseq desc");
            if (evs == null || evs.size() == 0) {
                ThreadCache.put(key, 0);
            } else {
                int maxDseq = evs.get(0).getInt("dseq");
                ThreadCache.put(key, maxDseq);
            }
        }
    }

    /**
     * Only the "new" import type writes data; any other type returns an empty list and saves
     * nothing.
     */
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String action = (String) option.get("importtype");
        List<Object> list = null;
        switch (action) {
            case "new":
                list = addNew(data, importlogs);
                return list;
            default:
                return new ArrayList<>(10);
        }
    }

    /**
     * 新增
     */
    private List<Object> addNew(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        ArrayList<Object> success = new ArrayList<>(10);
        // 同一环境已有相同主数据，不能新增，提示错误
        QFilter[] qFilters = getqFilters(data);
        // Loads the existing rows for this model, dimension and item name, so duplicates are
        // checked only within one enum item.
        DynamicObject[] dy = BusinessDataServiceHelper.load(entityName, "id,datatype,enumvalue", qFilters);

        //是否已经存在相同的枚举值
        List<DynamicObject> dys = Arrays.stream(dy).filter(x -> dataEquals(x.getString("enumvalue"), (String) data.get("enumvalue"), "1".equals(data.get("datatype")) || "5".equals(data.get("datatype")))).collect(Collectors.toList());
        // TX.required joins the current transaction or starts one. When an exception occurs, the
        // error is logged to importlogs and the transaction is marked for rollback.
        try (TXHandle tx = TX.required()) {
            try {
                if (dys == null || dys.size() == 0) {
                    //新增的
                    DynamicObject newDyn = buildNewDyn(data, false);
                    DynamicObject[] successIds = SaveServiceHelper.save(new DynamicObject[]{newDyn});
                    // The saved row's id is the only element returned, so an empty list means
                    // nothing was inserted.
                    success.add(successIds[0].get("id"));
                } else {
                    String msg = ResManager.loadKDString("本条数据已存在，无法新增", "DemensionEnumImport_8", "fi-bcm-formplugin");
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
                importlogs.add(new ImportLogger.ImportLog(ThrowableHelper.generateFirstThreadCauseMessageInfo(e1, 20)));
                tx.markRollback();
            }
        }
        return success;
    }


    private boolean dataEquals(String a, String b, boolean isCurrency) {
        boolean ans;
        if (isCurrency) {
            // compareTo ignores scale, so 2.0 and 2.00 are equal here, whereas BigDecimal.equals
            // would treat them as different.
            BigDecimal data1 = new BigDecimal(a);
            BigDecimal data2 = new BigDecimal(b);
            ans = data1.compareTo(data2) == 0;
        } else {
            // Other types compare exact text.
            ans = a.equals(b);
        }
        return ans;
    }

    /**
     * 构建新添的动态对象
     */
    private DynamicObject buildNewDyn(Map<String, Object> data, boolean isModify) {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(entityName);
        dyn.set("model", modelId);
        dyn.set("dimension", dimensionId);
        dyn.set("name", data.get("name"));
        dyn.set("datatype", data.get("datatype"));
        //设置维度的类型
        dyn.set("dimtype",dimType);

        //设置枚举项
        Long enumId = name2Ids.get(data.get("name"));
        dyn.set("enumitemid", enumId);

        //设置排序最大值,导入数据行,并缓存dseq
        int dseq = (int) ThreadCache.get(modelId + "_" + dimensionId + "_" + data.get("name")) + 1;
        dyn.set("dseq", dseq);
        // Writing back the incremented value makes the next row of the same item take the
        // following number.
        ThreadCache.put(modelId + "_" + dimensionId + "_" + data.get("name"), dseq);

        //判断是否是货币或数值类型，如果是，则格式化输出
        String datatype = (String) data.get("datatype");
        //处理浮点型重复校验问题
        try {
            // Numeric types are stored with two decimals, e.g. "2" becomes "2.00" and "1234.5"
            // becomes "1234.50", which keeps a stored form consistent with the numeric duplicate
            // check.
            if("1".equals(datatype) || "5".equals(datatype)){
                Object enumvalue = data.get("enumvalue");
                Double aDouble = Double.parseDouble(enumvalue.toString());
                DecimalFormat df = new DecimalFormat("0.00");
                String format = df.format(aDouble);
                dyn.set("enumvalue",format);
            }else {
                dyn.set("enumvalue", data.get("enumvalue"));
            }
        }catch (Exception e){
            dyn.set("enumvalue", data.get("enumvalue"));
            logger.error(e);
        }

        return dyn;
    }

    private QFilter[] getqFilters(Map<String, Object> data) {
        QFilter modelIdFilter = new QFilter("model", QCP.equals, modelId);
        QFilter dimensionFilter = new QFilter("dimension", QCP.equals, dimensionId);
        QFilter nameFilter = new QFilter("name", QCP.equals, data.get("name"));
        return new QFilter[]{modelIdFilter, dimensionFilter, nameFilter};
    }

    private static boolean isValid(final String date, String parttern) {
        // Pattern letter y is year-of-era, which a STRICT resolver cannot resolve without an era,
        // so it is swapped for u (proleptic year). This accepts "2024-02-29" and rejects
        // "2023-02-29".
        DateTimeFormatter ldt = DateTimeFormatter.ofPattern(parttern.replace("y","u")).withResolverStyle(ResolverStyle.STRICT);

        try {
            LocalDate parse = LocalDate.parse(date, ldt);
            return parse != null;
        } catch (Exception ex) {
            logger.error(ex);
            return false;
        }
    }

}
