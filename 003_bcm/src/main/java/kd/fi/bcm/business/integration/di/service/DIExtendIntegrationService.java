/*
 * Runs one integration scheme whose targets include extend-model fields as well as model
 * dimensions, and writes the results to a per-period convert table. The constructor finds the
 * import and convert tables, splits the target fields into model dimensions (handleDims) and
 * extend fields, and loads the extend model. In a full run, execute imports source data and clears
 * earlier rows for this executeId. It then loads source rows into dsMap by primary key, and match
 * builds one target map per row in the context list under "databaseset". writeTables then writes
 * these maps in one transaction, and the output step runs. In export-only mode, execute instead
 * rereads the checked convert-table rows, rebuilds extend values and trace ids, updates them and
 * outputs. Most working data is shared through context custom params, and afterExecute clears it.
 */
package kd.fi.bcm.business.integration.di.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.integration.di.ctx.DICompare;
import kd.fi.bcm.business.integration.di.ctx.DIContextParam;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRow;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowSrc;
import kd.fi.bcm.business.integration.di.ctx.DIMappedRowTar;
import kd.fi.bcm.business.integration.di.output.DIExtendIntegrateOutPut;
import kd.fi.bcm.business.integration.di.provider.DIExtendDataProvider;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.provider.IDIDataProvider;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.di.DIOperationEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * @describe 成员拓展维集成服务
 */
public class DIExtendIntegrationService extends AbstractDIIntegrateService {
    
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, DIExtendIntegrationService.class);
    
    /**
     * Context custom-param key for the list of per-row target maps that match fills and
     * writeTables consumes.
     */
    private static final String DATA_SET = "databaseset";
    
    /**
     * Wildcard in mapping conditions and targets; an empty source value is also treated as this
     * wildcard.
     */
    private static final String ALL = "*";
    
    /**
     * A target member with this value makes the row fail the check, the same as an empty target,
     * when olapstatus is set.
     */
    private static final String IGNORE = "IGNORE";
    
    /**
     * Column suffixes: _s for copies of source fields, _t for target dimension members, _sum for
     * extend field values.
     */
    private static final String S_SUFFIX = "_s";
    
    private static final String T_SUFFIX = "_t";
    
    private static final String FILED_SUM = "_sum";
    
    /**
     * Scenario, year and period are never looked up in mappings; repairTarget fills them from the
     * context.
     */
    private static final List<String> notNeedMatch = Arrays.asList(DimEntityNumEnum.SCENARIO.getNumber(), DimEntityNumEnum.YEAR.getNumber(), DimEntityNumEnum.PERIOD.getNumber());
    
    // integrate operation
    private DIOperationEnum operation;
    
    /**
     * Scopes every delete, insert, query and update on the convert, mapping-trace and import
     * tables to this run.
     */
    private Long executeId;
    
    /**
     * Raw import table, read again in export-only mode to refill extend values of group head rows.
     */
    private String impTable;
    
    private String convertTable;
    
    /**
     * Name of the source field that keys dsMap and is stored as impid in each target map and
     * convert row.
     */
    private String primaryKey;
    
    // 模型的所有维度
    List<String> allDim;
    
    // 集成输入源
    Map<Object, IRow> dsMap;
    
    private Set<String> allTarFields;
    
    // allTarFields & allDim
    private List<String> handleDims;
    
    /**
     * Target fields that are not model dimensions; each one becomes a "<field>_sum" column holding
     * its value.
     */
    private List<String> extendFields;
    
    /**
     * Maps each extend field to the source field holding its value; those source fields are left
     * out of the _s copy columns.
     */
    private Map<String, String> singleDimMapExtend;
    
    /**
     * Extend fields whose values are parsed as BigDecimal and summed when rows are grouped.
     */
    private Set<String> isNumericalValue;
    
    private ExtendsModel extendsModel;
    
    // 每次查询条数
    private static final int MAX_BATCH_QUERYNUMS = 10000;
    
    /**
     * Order matters here: handleDims needs allDim and allTarFields, extendFields needs handleDims,
     * and getIsNumericalValue needs extendsModel.
     */
    public DIExtendIntegrationService(DIIIntegrateContext ctx) {
        super(ctx);
        // The result is (found, (import table, convert table)) for the scheme, fiscal year and
        // period; without a convert table the service cannot run.
        Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2,
                _ctx.getPeriod().p2);
        if (levelTable.p1) {
            impTable = levelTable.p2.p1;
            convertTable = levelTable.p2.p2;
            // A convert table already put in the context by the caller is kept.
            if (_ctx.getCustomParam("convertTable") == null) {
                _ctx.putCustomParam("convertTable", convertTable);
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("不存在转换表", "DIIntegrationService_12", "fi-bcm-business", new Object[] {}));
        }
        // With no operation given, the run is a full execution.
        operation = _ctx.getCustomParam("operation") == null ? DIOperationEnum.OpExecuteAll : (DIOperationEnum) _ctx.getCustomParam("operation");
        executeId = (Long) _ctx.getCustomParam("executeId");
        allDim = DimensionServiceHelper.getAllDim(_ctx.getModel().p1);
        allTarFields = _ctx.getAllTarDim();
        this.singleDimMapExtend = _ctx.getSingleDimMapExtend();
        // Filtering allDim keeps the model's dimension order, which then fixes the order of the _t
        // columns and the grouping key.
        handleDims = allDim.stream().filter(allTarFields::contains).collect(Collectors.toList());
        extendFields = allTarFields.stream().filter(f -> !handleDims.contains(f)).collect(Collectors.toList());
        Long extendModelId = BusinessDataServiceHelper.loadSingle(ctx.getSchema().p1, "bcm_isscheme", "extendsmodel.id").getLong("extendsmodel.id");
        this.extendsModel = new ExtendsModel(extendModelId);
        // Shared through the context for other integration steps; releaseSpace removes it again.
        _ctx.putCustomParam("extendModel", extendsModel);
        this.isNumericalValue = getIsNumericalValue();
    }
    
    @Override
    public void execute() {
        // Each phase appends its elapsed time to logMsg, which ends up in the context as
        // spendTimeMessage.
        log.startWatch();
        StringBuilder logMsg = new StringBuilder();
        StopWatch sw = new StopWatch();
        sw.start();
        // Export-only skips import, matching and writeTables; exportOnly itself runs the output
        // step.
        if (operation == DIOperationEnum.OpExport) {
            exportOnly();
            // 添加导出耗时
            log.info(String.format(ResManager.loadKDString("集成方案[%s]导出耗时", "DIIntegrationService_0", "fi-bcm-business", new Object[] {}), _ctx.getSchema().p2));
            appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("导出耗时:", "DIIntegrationService_1", "fi-bcm-business", new Object[] {}));
            sw.stop();
            return;
        }
        // 前置
        beforeExecute();
        log.info(String.format(ResManager.loadKDString("集成方案[%s]预处理耗时", "DIIntegrationService_2", "fi-bcm-business", new Object[] {}), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("预处理耗时:", "DIIntegrationService_3", "fi-bcm-business", new Object[] {}));
        IDataSet<IRow> ds = _provider.loadData();
        primaryKey = (String) _ctx.getCustomParam("primaryKey");
        log.info(String.format(ResManager.loadKDString("集成方案[%1$s]查询数据耗时,源数据条数为%2$s", "DIIntegrationService_4", "fi-bcm-business", new Object[] {}),
                _ctx.getSchema().p2, ((StdMdDataSet) ds).getSize()));
        logMsg.append(String.format(ResManager.loadKDString("查询数据条数为:%s", "DIIntegrationService_5", "fi-bcm-business", new Object[] {}), ((StdMdDataSet) ds).getSize()));
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("查询数据耗时:", "DIIntegrationService_6", "fi-bcm-business", new Object[] {}));
        // Collectors.toMap throws on a repeated key, so every loaded row must carry a distinct
        // primary key value.
        this.dsMap = ((StdMdDataSet) ds).getRows().stream()
                .collect(Collectors.toMap(r -> r.get(primaryKey), r -> r));
        // Drops the data set reference so the rows stay reachable only through dsMap, which
        // writeCheckTable empties row by row.
        ds = null;
        // 执行转换
        dsMap.forEach((k, row) -> match(row));
        log.info("DIExtendIntegrationService.countNotMatchNum: " + (_ctx.getCustomParam("countNotMatchNum") == null ? "0" :  _ctx.getCustomParam("countNotMatchNum").toString()));
        log.info(String.format(ResManager.loadKDString("集成方案[%s]匹配过程耗时", "DIIntegrationService_7", "fi-bcm-business", new Object[] {}), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("匹配过程耗时:", "DIIntegrationService_8", "fi-bcm-business", new Object[] {}));
        // 写dims和customMapping到校验表 + mappingtrace
        writeTables();
        log.info(String.format(ResManager.loadKDString("集成方案[%s]写入反差表耗时", "DIIntegrationService_9", "fi-bcm-business", new Object[] {}), _ctx.getSchema().p2));
        appendSpendTimeMessage(sw, logMsg, ResManager.loadKDString("写入校验表耗时:", "DIIntegrationService_10", "fi-bcm-business", new Object[] {}));
        // 写数据池表
        if (operation == DIOperationEnum.OpExecuteAll) {
            this._output.output();
        }
        log.info(String.format(ResManager.loadKDString("集成方案[%s]输出olap耗时", "DIIntegrationService_11", "fi-bcm-business", new Object[] {}), _ctx.getSchema().p2));
        // 后置
        afterExecute();
        sw.stop();
        // Timing text already put in the context, for example by the output step, is kept after
        // this run's own timing text.
        String outputSpend = _ctx.getCustomParam("spendTimeMessage") == null ? "" : (String) _ctx.getCustomParam("spendTimeMessage");
        _ctx.putCustomParam("spendTimeMessage", logMsg.append(outputSpend).toString());
    }
    
    /**
     * 1、生成idnew 2、写校验表 3、映射轨迹表
     */
    private void writeTables() {
        // 只有执行集成才写表
        if (operation == DIOperationEnum.OpExport) {
            // Guards direct calls; execute already returns before this in export mode.
            return;
        }
        // The list built by setDataSet4Check; with no matched rows nothing is written.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
        if (ObjectUtils.isEmpty(rows)) {
            return;
        }
        // The id step and both writes share one transaction; any throwable marks it for rollback
        // and is rethrown as KDBizException with the first 30 cause lines.
        try (TXHandle tx = TX.required()) {
            try {
                // 1、idnew
                setIDnew(rows);
                // 2、写mappingtrace
                if (!ConfigServiceHelper.getGlobalBoolParam("di_notWriteMappingTrace")) {
                    writeMappingTable(rows, executeId);
                }
                // 3、写校验表
                writeCheckTable(rows);
            } catch (Throwable t) {
                tx.markRollback();
                log.error("--doExecute--:\n" + ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
            }
        }
    }
    
    /**
     * 匹配逻辑
     *
     * @param row
     */
    @Override
    public void match(IRow row) {
        // 目标成员缓存，全部成员都找得到，则行匹配成功，简单映射表缓存
        Map<String, Object> targetMap = new HashMap<>(16);
        // The map collects "<dim>_t" members, "<field>_sum" values, impid, msg, mappingid and
        // matchingstatus. matchingstatus stays true unless some dimension finds neither a simple
        // mapping nor a default mapping.
        targetMap.put("matchingstatus", true);
        // 先直接匹配
        for (String dim : handleDims) {
            // Putting a null key marks the dimension as handled, so both mapping passes skip it;
            // repairTarget fills it later.
            if (notNeedMatch.contains(dim)) {
                // 场景、年、期间无需匹配
                targetMap.put(dim.toLowerCase() + T_SUFFIX, null);
            }
            // The first simple mapping row that matches wins. Because one mapping row may set
            // several target dimensions, later dimensions that are already present are skipped.
            if (!targetMap.containsKey(dim.toLowerCase() + T_SUFFIX) && _ctx.getSimpleMappingByKey(dim) != null) {
                for (DIMappedRow simpleRow : _ctx.getSimpleMappingByKey(dim)) {
                    if (matchRow(row, simpleRow, targetMap)) {
                        break;
                    }
                }
            }
        }
        
        // 其次，去拿维度的默认映射
        for (String dim : handleDims) {
            // Dimensions not set by any simple mapping fall back to the first default member of
            // the dimension.
            if (targetMap.containsKey(dim.toLowerCase() + T_SUFFIX)) {
                continue;
            }
            // Without a default mapping, the row is marked unmatched but the loop goes on, so the
            // other dimensions are still filled.
            if (ObjectUtils.isEmpty(_ctx.getDefMapping().get(dim))) {
                targetMap.put("matchingstatus", false);
                continue;
            }
            String tarMem = _ctx.getDefMapping().get(dim).get(0);
            // 按组织是否末级确定过程成员
            if (dim.equals(DimTypesEnum.PROCESS.getNumber()) && DimTypesEnum.PROCESS.getNumber().equals(tarMem)) {
                String orgNum = (String) targetMap.get(DimTypesEnum.ENTITY.getNumber().toLowerCase() + T_SUFFIX);
                tarMem = MemberReader.findEntityMemberByNum(_ctx.getModel().p2, orgNum).isLeaf() ? "EIRpt" : "CSTE";
            }
            targetMap.put(dim.toLowerCase() + T_SUFFIX, tarMem);
        }
        // Overwrites the null scenario, year and period entries with the context's member numbers.
        repairTarget(targetMap);
        // Numeric extend fields are parsed to BigDecimal, so null becomes 0 and text throws. Other
        // fields keep the raw source value.
        extendFields.forEach(f -> {
            if (isNumericalValue.contains(f)) {
                targetMap.put(f.toLowerCase() + FILED_SUM, getNumericalValue(f, row.get(singleDimMapExtend.get(f))));
            } else {
                targetMap.put(f.toLowerCase() + FILED_SUM, row.get(singleDimMapExtend.get(f)));
            }
        });
        // 通用
        targetMap.put("impid", row.get(primaryKey));
        setDataSet4Check(targetMap);
        if (!(Boolean) targetMap.get("matchingstatus")) {
            countNotMatchNum();
        }
    }
    
    private void repairTarget(Map<String, Object> targetMap) {
        // p2 holds the member number, the same form the mapping passes store.
        targetMap.put(SysDimensionEnum.Scenario.getNumber().toLowerCase() + T_SUFFIX, _ctx.getScene().p2);
        targetMap.put(SysDimensionEnum.Year.getNumber().toLowerCase() + T_SUFFIX, _ctx.getFy().p2);
        targetMap.put(SysDimensionEnum.Period.getNumber().toLowerCase() + T_SUFFIX, _ctx.getPeriod().p2);
    }
    
    // 判断两个refactorrow组成的行能否匹配上
    private boolean matchRow(IRow r, DIMappedRow mappedRow, Map<String, Object> targetMap) {
        // 目标星形
        String starTar = "";
        // 能到这一步，上一层肯定已经校验过，所有的维度都要匹配
        for (DIMappedRowSrc src : mappedRow.getSrcMappedRow()) {
            // 来源行的key和value
            String srcKey = src.getKey();
            // Each source condition of the mapping row must hold. A missing or empty source value
            // becomes "*", so it only passes a condition whose own value is "*".
            String v = r.get(srcKey) == null ? "" : r.get(srcKey).toString();
            if (StringUtils.isEmpty(v)) {
                v = ALL;
            }
            // 只要不匹配直接返回false
            if (!ALL.equals(src.getValue().get(0)) && !ALL.equals(v)) {
                // 可能存在*,case sensitive
                if (!DICompare.isMatch(src, v)) {
                    return false;
                }
            } else if (!ALL.equals(src.getValue().get(0)) && ALL.equals(v)) {
                // A concrete condition against an empty source value cannot match.
                return false;
            } else {
                // A wildcard condition records the source value for a "*" target. With several
                // wildcard conditions the last one wins, and an empty source gives "".
                starTar = ALL.equals(v) ? "" : v;
            }
        }
        // 映射轨迹表，目标行要匹配上的映射id
        Long mappingId = 0L;
        // 来源匹配了，才考虑目标
        for (DIMappedRowTar tar : mappedRow.getTarMappedRow()) {
            String dimNum = tar.getKey();
            String tarLowerNum = dimNum.toLowerCase() + T_SUFFIX;
            // 过滤已经匹配过的维度
            if (targetMap.get(tarLowerNum) != null) {
                continue;
            }
            // 目标映射上的维度，只要有，就说明上一行的映射表是匹配上的
            mappingId = mappedRow.getId();
            String value = tar.getValue();
            // A "*" target takes the member whose number equals the wildcard source value,
            // ignoring case; for example source "ab01" gives "AB01" if that member exists. A
            // missing member stores "" and adds a message capped at 2000 characters.
            if (ALL.equals(value)) {
                IDNumberTreeNode m = MemberReader.findMemberByIgnorCaseNumber(_ctx.getModel().p2, dimNum, starTar);
                targetMap.put(tarLowerNum, m == null ? "" : m.getNumber());
                // 星号不改变主流程，这里关于目标的判断放外面
                if (m == null) {
                    String msg = (String) targetMap.getOrDefault("msg", "");
                    msg += String.format(ResManager.loadKDString("目标%1$s维度'%2$s'成员不存在;", "DIIntegrationService_16", "fi-bcm-business", new Object[] {}), dimNum, starTar);
                    targetMap.put("msg", msg.length() > 2000 ? msg.substring(0, 2000) : msg);
                }
            } else {
                targetMap.put(tarLowerNum, value);
            }
        }
        // 到这一步，目标也全匹配上了
        if (mappingId != 0L) {
            Set<Long> mid = (Set<Long>) targetMap.getOrDefault("mappingid", new HashSet<Long>());
            mid.add(mappingId);
            targetMap.put("mappingid", mid);
        }
        // Returns true even when every target dimension was already filled, which still stops the
        // caller's search for this dimension.
        return true;
    }
    
    private void setDataSet4Check(Map<String, Object> targetMap) {
        // The list is created on first use and kept in the context, so maps stay in dsMap
        // iteration order.
        List<Map<String, Object>> rows = _ctx.getCustomParam(DATA_SET) == null ? new ArrayList<>(10) : (List<Map<String, Object>>) _ctx.getCustomParam(DATA_SET);
        rows.add(targetMap);
        _ctx.putCustomParam(DATA_SET, rows);
    }
    
    @Override
    protected void beforeExecute() {
        super.beforeExecute();
        // Only full execution pulls source data through the product-specific import service and
        // records its filter log in the context.
        if (DIOperationEnum.OpExecuteAll == operation) {
            // 采集源数据
            Map<String, Object> result = DIImportDataFactory.getImportDataService(_ctx.getSrcProduct().getNumber())
                    .importData(_ctx.getSchema().p1, executeId, _ctx.getModel().p1, _ctx.getScene().p1, _ctx.getFy().p1,
                            _ctx.getPeriod().p1, _ctx.getCurrency().p1, _ctx.getOrg().p1,
                            (String) _ctx.getCustomParam(DIContextParam.SERVICE_PARAM));
            // 过滤过程日志
            writeFilterLog2Ctx(result);
        }
        // 删除转换表和映射轨迹数据
        deleteConvertDataByExeId(executeId, convertTable);
        deleteMappingDataByExeId(executeId);
    }
    
    @Override
    protected void afterExecute() {
        // 优化内存空间占用
        releaseSpace();
    }
    
    private void releaseSpace() {
        // Runs after output so the row maps, extend model, mappings and value list are no longer
        // held by the context.
        _ctx.putCustomParam(DATA_SET, null);
        _ctx.putCustomParam("extendModel", null);
        // 清除所有映射缓存，包括简单映射、拓展映射、清洗映射
        _ctx.clearAllMapping();
        // 集成输出所用到的值
        _ctx.setValueList(null);
    }
    
    /**
     * 写入集成反差表
     * @param rows
     */
    private void writeCheckTable(List<Map<String, Object>> rows) {
        // Column order: _t per handled dimension, _sum per extend field, then idnew through
        // olapstatus; olapstatus is last so idx_olap marks it.
        List<String> fields = new ArrayList<>(20);
        handleDims.forEach(dim -> fields.add(dim.toLowerCase() + T_SUFFIX));
        extendFields.forEach(f -> fields.add(f.toLowerCase() + FILED_SUM));
        fields.add("idnew");
        fields.add("impid");
        fields.add("matchingstatus");
        fields.add("msg");
        fields.add("executeid");
        fields.add("traceid");
        fields.add("olapstatus");
        int idx_olap = fields.size() - 1;
        // 拼接原始查询字段
        List<String> allSrcFields = new ArrayList<>(_ctx.getAllSrcDim());
        // Lowercased source fields, minus the ones that feed extend fields, become the _s copy
        // columns.
        List<String> allSrcDims4Table = allSrcFields.stream().filter(d -> !singleDimMapExtend.containsValue(d)).map(String::toLowerCase).collect(Collectors.toList());
        List<Object[]> obParams = new ArrayList<>(rows.size());
        // One flag reused across rows; it is reset to true after each row that failed.
        Recorder<Boolean> need = new Recorder<>(true);
        rows.forEach(r -> {
            // Written into the map so the field loop below picks it up like any other column.
            r.put("executeid", executeId);
            List<Object> l = new ArrayList<>(fields.size() * 2);
            fields.forEach(f -> {
                // Left null here; handleSums fills traceid and may change olapstatus for full
                // execution.
                if (f.equalsIgnoreCase("traceid") || f.equalsIgnoreCase("olapstatus")) {
                    l.add(null);
                } else if (f.endsWith(FILED_SUM)) {
                    l.add(r.get(f));
                } else {
                    Object obj = r.get(f);
                    // The row fails the check when any _t member is empty, null or IGNORE, or
                    // matchingstatus is false. For example, an account_t of "IGNORE" gives
                    // olapstatus "0".
                    if (((ObjectUtils.isEmpty(obj) || IGNORE.equalsIgnoreCase(obj.toString())) && f.endsWith(T_SUFFIX))
                            || ("matchingstatus".equals(f) && !(Boolean) obj)) {
                        need.setRecord(false);
                    }
                    l.add(obj);
                }
            });
            if (need.getRecord()) {
                l.set(idx_olap, "1");
            } else {
                l.set(idx_olap, "0");
                need.setRecord(true);
            }
            allSrcDims4Table.forEach(f -> {
                l.add(dsMap.get(r.get("impid")).get(f));
            });
            // Frees the source row once copied. Each impid is looked up only once, so a repeated
            // impid would find no row.
            dsMap.remove(r.get("impid"));
            obParams.add(l.toArray());
        });
        fields.addAll(allSrcDims4Table.stream().map(dim -> dim + S_SUFFIX).collect(Collectors.toList()));
        // Only full execution checks required fields, groups rows and builds the value list before
        // insertion.
        if (obParams.size() > 0 && operation == DIOperationEnum.OpExecuteAll) {
            handleSums(obParams, fields, idx_olap);
        }
        // 拼接字段名称
        List<String> insertFields = new ArrayList<>(fields.size());
        // Table columns carry an "f" prefix, for example account_t is stored as faccount_t.
        fields.forEach(f -> insertFields.add("f" + f));
        // 写入集成反差表
        insertData(obParams, insertFields, convertTable);
    }
    
    /**
     * 签收集成数据
     */
    private void exportOnly() {
        // 字段 sum + all
        List<String> fields = new ArrayList<>(20);
        // Same column layout as the convert table minus the match details; olapstatus is last and
        // impid second to last, and the index constants depend on this.
        handleDims.forEach(dim -> fields.add(dim.toLowerCase() + T_SUFFIX));
        extendFields.forEach(f -> fields.add(f.toLowerCase() + FILED_SUM));
        fields.add("idnew");
        fields.add("traceid");
        fields.add("impid");
        fields.add("olapstatus");
        int idx_olap = fields.size() - 1;
        int idx_impid = fields.size() - 2;
        // 签收数据查询语句
        String sql = getSql4OnlyExport(fields, executeId);
        IDataSet<IRow> ds = queryCheckTable4Export(convertTable, sql);
        // 待更新重复行的sum
        List<Object[]> obParams = new ArrayList<>(10);
        List<Object[]> obParamsSum = new ArrayList<>(10);
        List<Object> impids = new ArrayList<>(10);
        ds.forEach(r -> {
            List<Object> l = new ArrayList<>(fields.size());
            // A row whose idnew equals its traceid was the head of a group. Its _sum values are
            // cleared and refilled from the import table because the stored head holds summed
            // values. The row maps drop empty columns, so a row without a traceid takes the other
            // branch.
            if (r.get("idnew").equals(r.get("traceid"))) {
                fields.forEach(f -> {
                    if (f.endsWith(FILED_SUM) || f.equals("traceid")) {
                        l.add(null);
                    } else {
                        l.add(r.get(f));
                    }
                });
                impids.add(r.get("impid"));
                obParamsSum.add(l.toArray());
            } else {
                // 其余直接更新
                fields.forEach(f -> l.add(f.equals("traceid") ? null : r.get(f)));
                obParams.add(l.toArray());
            }
        });
        // Head rows are appended after the other rows once their extend values are restored.
        if (impids.size() > 0) {
            repairSumRows(obParams, obParamsSum, impids, fields, idx_impid);
        }
        try (TXHandle tx = TX.required()) {
            try {
                // 签收完成修改状态值
                handleSums(obParams, fields, idx_olap);
                Pair<List<Object[]>, List<String>> updateParamsPair = handleUpdateParams(obParams, fields);
                updateData(updateParamsPair.p1, updateParamsPair.p2, convertTable);
            } catch (Throwable e) {
                // When the context's "complete" param is set to "complete", the error message is
                // rethrown as is, without marking rollback first.
                if ("complete".equals(_ctx.getCustomParam("complete"))) {
                    throw new KDBizException(e.getMessage());
                }
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
        // Output runs after the update transaction has closed.
        this._output.output();
    }
    
    // 修复sum的行
    private void repairSumRows(List<Object[]> obParams, List<Object[]> obParamsSum, List<Object> impids, List<String> fields, int idx_impid) {
        // 从原始数据表查询拓展模型字段
        List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, impTable);
        primaryKeys.remove("fexecuteid");
        String pk = primaryKeys.get(0);
        String pkField = pk.substring(1);
        
        // Batches of 10000 ids keep each IN clause to at most 10000 placeholders.
        List<List<Object>> partition = Lists.partition(impids, MAX_BATCH_QUERYNUMS);
        StdMdDataSet rowSet = new StdMdDataSet();
        for (List<Object> list : partition) {
            String sql4Impid = getSql4Impid(pk, list);
            rowSet.addAll(queryCheckTable4Export(impTable, sql4Impid, list.toArray()).getRows());
        }
        // Import rows keyed by their primary key value; each head row's impid must be one of these
        // values.
        Map<Object, IRow> collect = rowSet.getRows().stream()
                .collect(Collectors.toMap(r -> r.get(pkField), r -> r));
        Map<String, Integer> metricIndex = new HashMap<>(10);
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            if (f.endsWith(FILED_SUM)) {
                metricIndex.put(f.replace(FILED_SUM, ""), i);
            }
        }
        obParamsSum.forEach(params -> {
            IRow iRow = collect.get(params[idx_impid]);
            // 指标填充
            extendFields.forEach(f -> params[metricIndex.get(f.toLowerCase())] = isNumericalValue.contains(f)
                    ? getNumericalValue(f, iRow.get(singleDimMapExtend.get(f))) : iRow.get(singleDimMapExtend.get(f)));
        });
        obParams.addAll(obParamsSum);
    }
    
    /**
     * Selects the extend source columns plus the key for this run. The IN list has one placeholder
     * per id, for example "in (?,?,?)" for three ids.
     */
    private String getSql4Impid(String pk, List<Object> ids) {
        // 字段语句
        StringBuilder sql = new StringBuilder();
        StringBuilder selector = new StringBuilder();
        singleDimMapExtend.values().forEach(d -> {
            selector.append("f").append(d).append(",");
        });
        selector.append(pk);
        sql.append("SELECT ").append(selector);
        sql.append(" FROM ").append(impTable);
        sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId);
        sql.append(" AND ").append(pk).append(" in (").append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(")");
        sql.append(";");
        return sql.toString();
    }
    
    private String getSql4OnlyExport(List<String> fields, Long executeId) {
        // 字段语句
        StringBuilder sql = new StringBuilder();
        StringBuilder selector = new StringBuilder();
        fields.forEach(d -> {
            selector.append("f").append(d).append(",");
        });
        // 过滤0
        sql.append("SELECT ").append(selector.substring(0, selector.length() - 1));
        sql.append(" FROM ").append(convertTable);
        sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId).append(" AND ").append("folapstatus").append(" = '1' ");
        sql.append(";");
        return sql.toString();
    }
    
    /**
     * queryCheckTable4Export
     *
     * @param table 查询表
     * @param sql   查询语句
     * @return StdMdDataSet
     */
    private StdMdDataSet queryCheckTable4Export(String table, String sql, Object... params) {
        StdMdDataSet rowSet = new StdMdDataSet();
        try (DataSet dataSet = DB.queryDataSet(table, BCMConstant.DBROUTE, sql, params)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                StdMdRow mdRow = new StdMdRow();
                for (Field field : dataSet.getRowMeta().getFields()) {
                    Object v = row.get(field.getName());
                    // 空、null 值不处理，防止污染引擎
                    if (v != null && kd.bos.util.StringUtils.isNotEmpty(v.toString())) {
                        mdRow.put(field.getName().substring(1), v);
                    }
                }
                rowSet.addRow(mdRow);
            }
        }
        return rowSet;
    }
    
    /**
     * 构建更新参数
     *
     * @param obParams obParams
     * @param fields   fields
     * @return Pair
     */
    private Pair<List<Object[]>, List<String>> handleUpdateParams(List<Object[]> obParams, List<String> fields) {
        // 更新指标、traceid
        List<String> reFields = new ArrayList<>(10);
        // Column order is the extend values, traceid, olapstatus, then idnew. idnew must stay last
        // because updateData turns it into the WHERE clause.
        extendFields.forEach(f -> reFields.add(f.toLowerCase() + FILED_SUM));
        reFields.add("traceid");
        reFields.add("olapstatus");
        reFields.add("idnew");
        List<Object[]> reParams = new ArrayList<>(10);
        obParams.forEach(params -> {
            List<Object> l = new ArrayList<>(reFields.size());
            // 移除非reFields字段
            reFields.forEach(ref -> {
                // Copies each wanted value by name lookup, so the parameter order follows reFields
                // and not the convert-table layout.
                for (int i = 0; i < fields.size(); i++) {
                    if (ref.equals(fields.get(i))) {
                        l.add(params[i]);
                    }
                }
            });
            reParams.add(l.toArray());
        });
        reFields.forEach(f -> f = "f" + f);
        return Pair.onePair(reParams, reFields);
    }
    
    /**
     * datebase : 修改流水数据
     *
     * @param obParams
     * @param fieldList
     * @param table
     */
    private void updateData(List<Object[]> obParams, List<String> fieldList, String table) {
        // executeBatch would get no rows, so the statement is not built.
        if (obParams.isEmpty()) {
            return;
        }
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ").append(table).append(" set ");
        //xxx=? update子语句
        StringBuilder sqlParam = new StringBuilder();
        // Names are prefixed here. With fields a_sum, traceid, olapstatus, idnew the statement
        // becomes "update t set fa_sum=?,ftraceid=?,folapstatus=? where fidnew=?", after the
        // trailing comma is cut when idnew is reached.
        fieldList.forEach(f -> {
            if (!("f" + f).equalsIgnoreCase("fidnew")) {
                sqlParam.append("f").append(f).append("=").append("?").append(",");
            } else {
                sqlParam.delete(sqlParam.length() - 1, sqlParam.length()).append(" where ").append("f").append(f).append("=").append("?");
            }
        });
        updateSql.append(sqlParam);
        DB.executeBatch(DBRoute.of("bcm"), updateSql.toString(), obParams);
    }
    
    /**
     * 记录未匹配success条数
     */
    private void countNotMatchNum() {
        // A context Integer starting at 1, logged by execute after matching.
        _ctx.putCustomParam("countNotMatchNum", _ctx.getCustomParam("countNotMatchNum") == null ? 1 : ((Integer) _ctx.getCustomParam("countNotMatchNum")) + 1);
    }
    
    @Override
    protected IDIDataProvider<IDataSet<IRow>> getDataProvider() {
        return new DIExtendDataProvider(_ctx);
    }
    
    @Override
    protected IOutput getOutput() {
        return new DIExtendIntegrateOutPut(_ctx);
    }
    
    private void handleSums(List<Object[]> obParams, List<String> fields, int idx_olap) {
        // Field positions are looked up by name because the convert and export layouts differ.
        Map<String, Integer> metricIndex = new HashMap<>(10);
        Map<String, Integer> tarDimIndex = new HashMap<>(10);
        Map<String, Integer> otherIndex = new HashMap<>(10);
        for (int i = 0; i < fields.size(); i++) {
            String f = fields.get(i);
            if (f.endsWith(T_SUFFIX)) {
                tarDimIndex.put(f.replace(T_SUFFIX, ""), i);
            } else if (f.equalsIgnoreCase("idnew") || f.equalsIgnoreCase("traceid")) {
                otherIndex.put(f, i);
            } else if (f.endsWith(FILED_SUM)) {
                metricIndex.put(f.replace(FILED_SUM, ""), i);
            }
        }
        Map<String, Integer> allTarIndex = new LinkedHashMap<>(10);
        Map<String, Integer> trueMetricIndex = new HashMap<>(metricIndex.size());
        // Keyed by the original field names: dimensions first in handleDims order, then extend
        // fields. This order sets the grouping key and the value item properties.
        handleDims.forEach(t -> allTarIndex.put(t, tarDimIndex.get(t.toLowerCase())));
        extendFields.forEach(e -> {
            allTarIndex.put(e, metricIndex.get(e.toLowerCase()));
            trueMetricIndex.put(e, metricIndex.get(e.toLowerCase()));
        });
        // 拓展字段是否必填
        Map<String, Boolean> field2IsNecessary = new HashMap<>(2);
        // 当前方案指标是否是唯一的
        Boolean isUnique = checkUnique(field2IsNecessary);
        // Required-field failures are marked first, so failed rows are left out of grouping and of
        // the value list.
        resetDatasStatusByExtend(obParams, allTarIndex, idx_olap, field2IsNecessary);
        // 集成独特逻辑
        if (isUnique) {
            // With a unique check, rows sharing all non-numeric targets collapse into one head;
            // otherwise every passing row is its own head.
            getUniQueDatas(obParams, allTarIndex, trueMetricIndex, otherIndex, idx_olap);
        } else {
            setTraceId(obParams, otherIndex, idx_olap);
        }
        buildValueList(obParams, allTarIndex, otherIndex, idx_olap);
    }
    
    private void buildValueList(List<Object[]> obParams, Map<String, Integer> allTarIndex, Map<String, Integer> otherIndex, int idx_olap) {
        ValueList values = _ctx.getValueList();
        obParams.forEach(params -> {
            // Only rows that passed the check and are their own trace head (traceid set from their
            // idnew) become value items, so each group is emitted once with its summed values.
            if (!params[idx_olap].equals("1")) {
                return;
            }
            if (params[otherIndex.get("traceid")] == params[otherIndex.get("idnew")]) {
                ValueItem valueItem = new ValueItem();
                allTarIndex.forEach((k, v) -> valueItem.setProperty(k, params[v]));
                valueItem.setProperty("idnew", params[otherIndex.get("idnew")]);
                values.addValue(valueItem);
                _ctx.setValueList(values);
            }
        });
    }
    
    private void setTraceId(List<Object[]> obParams, Map<String, Integer> otherIndex, int idx_olap) {
        obParams.forEach(params -> {
            // 校验通过
            if (!params[idx_olap].equals("1")) {
                return;
            }
            // Without grouping, every passing row points its traceid at its own idnew.
            params[otherIndex.get("traceid")] = params[otherIndex.get("idnew")];
        });
    }
    
    /**
     * @return 是否是唯一值
     */
    private Boolean checkUnique(Map<String, Boolean> field2IsNecessary) {
        // Stays false when the model has no field entries.
        Boolean isUnique = Boolean.FALSE;
        for (FieldEntry entry : extendsModel.getFieldEntry()) {
            field2IsNecessary.put(entry.getNumber(), entry.getIsNecessary());
            if (entry.getUniqueCheck()) {
                isUnique = Boolean.TRUE;
            }
        }
        return isUnique;
    }
    
    private Set<String> getIsNumericalValue() {
        // 每个字段对应的数据类型
        Map<String, String> fieldNumber2DataType = new HashMap<>(4);
        // Data type of each extend field as the model stores it.
        extendsModel.getExtFieldEntry().forEach(e -> fieldNumber2DataType.put(e.getExtField().getNumber(), e.getExtField().getDataType()));
        // 如果是枚举类型获取他的枚举类型，再去看，字符串类型无法求和，数字类型可以求和
        List<String> enumFields = new ArrayList<>(4);
        for (Map.Entry<String, String> entry : fieldNumber2DataType.entrySet()) {
            if (entry.getValue().equals(DataTypeEnum.ENUMTP.getOIndex())) {
                enumFields.add(entry.getKey());
            }
        }
        // 对于枚举 枚举数据类型获取，无枚举项按txt处理
        if (!enumFields.isEmpty()) {
            // Enum fields take the data type of their enum item in this model; a field without an
            // enum item counts as text and so is not summed.
            QFilter qf_enumFieldDataType = new QFilter("model", "=", _ctx.getModel().p1);
            qf_enumFieldDataType.and("number", "in", enumFields);
            BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "number, enumitem", qf_enumFieldDataType.toArray()).values().forEach(e -> {
                DynamicObject enumitem = e.getDynamicObject("enumitem");
                String field = e.getString("number");
                if (enumitem != null) {
                    fieldNumber2DataType.put(field, enumitem.getString("datatype"));
                } else {
                    fieldNumber2DataType.put(field, DataTypeEnum.TXT.getOIndex());
                }
            });
        }
        // Currency, non-currency, proportion and default types count as numeric.
        Set<String> isNumericalValue = new HashSet<>(4);// 是数值类型的字段：货币、非货币、比例、默认
        fieldNumber2DataType.forEach((k, v) -> {
            if (v.equals(DataTypeEnum.CURRENCY.getOIndex()) || v.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || v.equals(DataTypeEnum.PROPORTION.getOIndex())
                    || v.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                isNumericalValue.add(k);
            }
        });
        return isNumericalValue;
    }
    
    // 结合纬度和指标必填两个东西，直接看此行能不能放到values和data中（不给agg时）
    private void resetDatasStatusByExtend(List<Object[]> obParams, Map<String, Integer> allTarIndex, int idx_olap, Map<String, Boolean> field2IsNecessary) {
        obParams.forEach(params -> {
            // Rows already failed are skipped; one blank required field is enough to fail a row.
            if (!params[idx_olap].equals("1")) {
                return;
            }
            for (Map.Entry<String, Boolean> entry : field2IsNecessary.entrySet()) {
                String fieldNumber = entry.getKey();
                // 不是必填，允许为空
                if (!entry.getValue() && allTarIndex.get(fieldNumber) == null) {
                    continue;
                }
                int index = allTarIndex.get(fieldNumber);
                // 已经设置过必填，值为必填，检查字段值是否为空
                Object fieldVaule = params[index];
                if (entry.getValue() && (fieldVaule == null || kd.fi.bcm.fel.common.StringUtils.isBlank(fieldVaule.toString()))) {
                    params[idx_olap] = "0";
                    break;
                }
            }
        });
    }
    
    private BigDecimal getNumericalValue(String fieldNumber, Object fieldVaule) {
        // 空值按0处理
        if (fieldVaule == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(fieldVaule.toString());
        } catch (Exception e) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("集成源字段[%s]的值不是数值类型，请与拓展成员的数据类型一致，或者修改拓展成员的数据类型。", "XExtendOutPut_0", "fi-bcm-business",
                            new Object[] {}), fieldNumber));
        }
    }
    
    // 提取唯一集成数据
    private void getUniQueDatas(List<Object[]> obParams, Map<String, Integer> allTarIndex, Map<String, Integer> metricIndex, Map<String, Integer> otherIndex,
            int idx_olap) {
        // 每条数据的唯一键，多个唯一键值分别放在map中记录
        Map<String, Object[]> uniqueKey2Value = new HashMap<>(4);
        // Skips rows that failed the check, so they neither start nor join a group.
        obParams.forEach(params -> {
            if (!params[idx_olap].equals("1")) {
                return;
            }
            // 每条数据拼接组装map的key
            StringBuilder sb = new StringBuilder();
            // Key built from the non-numeric targets in allTarIndex order, each followed by a
            // comma; a null value appears as "null".
            allTarIndex.forEach((tar, idx) -> {
                if (!isNumericalValue.contains(tar)) {
                    sb.append(params[idx]).append(",");
                }
            });
            String uniqueKey = sb.toString();
            // A later row with the same key adds its numeric values into the head's array in place
            // and takes the head's traceid. For example, amounts 10 and 5 leave the head at 15.
            if (uniqueKey2Value.containsKey(uniqueKey)) {
                // 如果已经有了相同的 从map中取出
                Object[] sumRow = uniqueKey2Value.get(uniqueKey);
                // 设置各个指标的值
                metricIndex.forEach((tar, idx) -> {
                    // 金额型，占比型，默认（数字型字符串）直接累加
                    if (isNumericalValue.contains(tar)) {
                        sumRow[idx] = ((BigDecimal) sumRow[idx]).add((BigDecimal) params[idx]);
                    }
                });
                params[otherIndex.get("traceid")] = sumRow[otherIndex.get("traceid")];
            } else {
                // 没有记录过的
                params[otherIndex.get("traceid")] = params[otherIndex.get("idnew")];
                uniqueKey2Value.put(uniqueKey, params);
            }
        });
    }
}
