/*
 * Runs data collection for one organisation of a model, scenario, year and period. For each report
 * template it finds or creates the report record, calculates the sheet's cell formulas and the
 * template's collection formulas, writes values to the cube and the report, and records error and
 * tip logs. excute is the entry point and calls calculateGroupByOrg, which runs templates in sort
 * order first and then the rest, inline through caculateByTemplate or as one new service per
 * template on a thread pool. collectFormulas and packFormulas gather formulas,
 * anayFloatAndCaculateFormula splits floating from fixed ones, and calculateOtherFormula or
 * collectFloatCal evaluates them while shared counters accumulate.
 */
package kd.fi.bcm.spread.datacollect;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integration.util.IntergrationUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DataCollectLogEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

/**
 * One instance handles one OrgDCContext. Its fields carry state between the templates of that run:
 * report records, the current sheet, the pending formula list and the counters. Methods are
 * therefore meant to be driven through excute rather than called on their own. When templates go
 * to the thread pool, calculateGroupByOrg builds a new instance for each one, so this code never
 * enters one instance from two threads.
 */
public class OrgDataCollectService {


    // 上下文
    private OrgDCContext _ctx;

    /**
     * Template ids in collection order, built on first use by sortTmp through getSortTempids. The
     * same id may appear more than once, and the list is empty when sorting is off.
     */
    private List<Long> sortTempids;// 排序易失性模板

    /**
     * Report records keyed by template id. checkModel loads it before any template runs, and
     * getNewReport and caculateByTemplate put the saved or edited record back so a later template
     * in the same run sees the current row. It stays null on the caculateWithoutTmp path.
     */
    private Map<Long, DynamicObject> reportMap;// 已经存在的报表编制记录

    /**
     * Used only by getDimensionText, so each dimension's short code is looked up at most once per
     * instance.
     */
    private Map<String, String> shortNumbers;// 维度编码与短码的映射

    /**
     * Filled once by getUnCollectTmp. packFormulas skips formulas of these templates, and
     * caculateByTemplate only returns a log for them.
     */
    private List<Long> unCollectTmp;// 币种流程已提交、不允许取数的模板

    private static final String NUMBER = "number";

    private static final String CURRENCY = "currency";

    private static final String DATA_FROM = "datafrom";

    private static final String TEMPLATE = "template";

    private static final String MODEL = "model";

    private static final String PERIOD = "period";

    private static final String ERROR = "error";

    private static final String SPREAD_JSON = "spreadjson";

    private static final String MEMBKEY = "membkey";

    private static final String DCHANGE_TYPE = "dchangetype";

    /**
     * Pending formulas. add and packFormulas append here. caculateByTemplate moves them into a
     * per-template multimap and clears the list, while caculateWithoutTmp groups whatever callers
     * added by organisation.
     */
    private List<AbstractFormula> formulas = new ArrayList<>();// 本次要计算的公式

    /**
     * Set once in the constructor, so every log row written by this instance carries the same
     * collect time.
     */
    private  Date collectTime;// 取数时间

    /**
     * Counts formulas that produced an error log. The log-saving paths add the full count before
     * cutting the list to batchlogsize, so this number can exceed the rows actually written.
     */
    private int failacctSum = 0;// 计算失败数量（不包括部分计算失败）

    /**
     * Counts tip (notification) logs in the same way that failacctSum counts errors.
     */
    private int tipLogSum = 0;// 提示日志数量

    /**
     * Grows by one for each value written or staged, including inside the sheet-iteration lambda
     * and the batch paths. calculateOtherFormula adds its local tally once at the end of a batch,
     * and excute copies the total into the context.
     */
    private AtomicInteger successacctSum = new AtomicInteger(0);// 计算成功的数量（包括部分计算失败）

    /**
     * Maps each dimension's short number to its number for the whole model. It is loaded once in
     * the constructor and passed to SpecialCalLogic.fixVFormulaHandle for every calculation
     * context.
     */
    private Map<String, String> dimNumMap;// 维度shortnumber和number的映射

    /**
     * checkCellCanCal never calculates a cell formula whose trimmed text starts with one of these
     * prefixes.
     */
    public static final String[] notCollectFormula = {"rptinfo", "rptdate"};

    /**
     * checkCellCanCal calculates a cell only when this checker's checkFormulaExits accepts its
     * formula.
     */
    private FormulaChecker formulaChecker; // 公式一级检查

    /**
     * Stages trace entries through saveCellDataTemp during a template. caculateByTemplate makes
     * them permanent with saveCellDataPremanent after the cube save.
     */
    private DataTrace2FromService dtfs;//数据追踪

    boolean isOpenTrace;

    /**
     * Batch threshold. BatchFormulaList calls calculateOtherFormula once its buffer reaches this
     * size. The value is also passed to saveSpreadData and to every calculation context. A global
     * "dcsize" setting replaces the default of 10000 and must be numeric.
     */
    private int dcsize = 10000;//整体批次

    /**
     * Number of log rows actually saved from each batch in calculateOtherFormula and saveFailLog.
     * With 1, five failing formulas in one batch add 5 to failacctSum but write only the first log
     * row.
     */
    private int batchlogsize = 1; // 错误日志批次

    /**
     * First sheet of the book being calculated. For a run started from an open report it is that
     * report's sheet; otherwise caculateByTemplate replaces it for each template with the parsed
     * report data.
     */
    private Sheet sheet; // sheet缓存，缺少维度取数公式使用

    /**
     * Book whose first sheet is calculated. It is taken from the context for report runs and
     * rebuilt for each template otherwise.
     */
    private SpreadManager spreadManager;

    private static WatchLogger LOGGER = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

    /**
     * Set to the first executed template when the run starts from a report, or through setTmpId on
     * the child services made for the thread pool. A nonzero value keeps calculateGroupByOrg from
     * sending templates to the pool again, and excute writes it into its failure log.
     */
    private long tmpId;// 执行前修改单个编制方案，记录模板id

    /**
     * Written in caculateByTemplate from the organisation's tree node. packFormulas uses it to
     * drop ACCT formulas for non-leaf organisations, and checkCellCanCal uses it to limit cells of
     * dimension-saved templates. It reads false until caculateByTemplate has run.
     */
    private boolean leaf = false;// 并发时单个线程分配的组织是否是末级

    /**
     * True only for report runs with the model's "isCalStaging" setting. Results are then marked
     * on the sheet through the "csv", "cic" and "cri" user objects instead of being written cell
     * by cell to the cube.
     */
    private boolean isCalStaging;//开启暂存时计算结果暂存到单元格中

    /**
     * checkCellCanCal skips a data cell whose member for one of these dimensions differs from the
     * template's member.
     */
    private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),DimTypesEnum.YEAR.getNumber());//按场景、年校验的维度

    /**
     * Model setting CM014. When on, the context ignores errors, calculateOtherFormula runs weak
     * format checks, and checkCM014 keeps formulas that already carry a message.
     */
    boolean isStringCheck = true;

    /**
     * Enables extra error logs in calculateOtherFormula, built from the calculation service's
     * per-expression messages.
     */
    boolean errorLogLevel = false;//取数错误日志级别是否开启

    /**
     * When set, floating formulas accepted by CollectCalculateHelp.canBatchCal go through
     * collectFloatCal instead of being expanded one member at a time.
     */
    boolean openBatchCal = false;//是否开启批量计算

    /**
     * When false, a numeric zero is stored as null, so zero and empty look the same. When true,
     * zero is kept, and a null result is saved as empty instead of being logged.
     */
    boolean iSDistZeroAndNull = false;//取数0值空值区分参数

    /**
     * Model setting CM043. It turns on the MyCompany redirection applied in calculateOtherFormula,
     * collectSheetToSave and collectFloatCal.
     */
    boolean isAutoConventMyCompany = false;//CM043

    /**
     * A context that carries a SpreadManager marks a run started from an open report. Staging,
     * trace, business rules and thread submission all behave differently on this test.
     */
    private boolean isFromRpt() {
    //从报表进入取数时上下文带spreadmanager
    return _ctx.getSpreadManager() != null;
  }

    /**
     * Reads everything the run needs once: the open report's first sheet if there is one, the
     * model's dimension map, and the trace, batch and model flags. The context must already carry
     * the model, the spread manager and the executed templates before construction.
     */
    public OrgDataCollectService(OrgDCContext _ctx) {
        super();
        this._ctx = _ctx;
        // 报表取数，使用当前sheet维度信息
        spreadManager = _ctx.getSpreadManager();
        if (spreadManager != null) {
            sheet = spreadManager.getBook().getSheet(0);
        }
        collectTime = TimeServiceHelper.now();
        shortNumbers = new HashMap<>();
        dimNumMap = new HashMap<>();
        // One query loads every dimension of the model. Only shortnumber and number are kept, and
        // a repeated short number overwrites the earlier entry.
        QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension"
            , new QFBuilder().add("model.number", "=", _ctx.getModelNum()).toArray())
            .forEach(e -> dimNumMap.put(e.getString("shortnumber"), e.getString(NUMBER)));
        formulaChecker = new FormulaChecker();
        dtfs = new DataTrace2FromService(_ctx.getModelId());
        isOpenTrace = ConfigServiceHelper
            .getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        String bcm_dcsize = getSize("dcsize");
        if(!StringUtils.isEmpty(bcm_dcsize)){
          dcsize = Integer.parseInt(bcm_dcsize);
        }
        // For report runs the first executed template is remembered. It is written into the
        // failure log in excute and checked before thread submission in calculateGroupByOrg.
        if (isFromRpt() && _ctx.getAllExcuteTempIds() != null){
          tmpId = _ctx.getAllExcuteTempIds().get(0);
        }
        // Staging needs a spread manager to hold results, so it also requires isFromRpt.
        isCalStaging = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isCalStaging") && isFromRpt();
        isStringCheck = ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(), "CM014",AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
        errorLogLevel = ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "calErrorLogLevel");
        openBatchCal = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), ConfigEnum.IS_OPEN_BATCH_CAL.getNumber());
        iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isDistinguish0AndNull");
        isAutoConventMyCompany = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "CM043");
    }

    /**
     * Reads a global setting row (model 0) by number from the cached config table. An absent row
     * returns an empty string, which the constructor treats as "keep the default".
     */
    private String getSize(String number) {
      QFBuilder qf = new QFBuilder();
      qf.add(MODEL, "=", 0L);
      qf.add(NUMBER, "=", number);
      DynamicObject bcm_dcsizeDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", qf.toArray());
      if(bcm_dcsizeDy != null){
        return bcm_dcsizeDy.getString("config");
      }
      return "";
    }

    /**
     * The currency-flow check runs on first use and is then reused. checkCurrencyMcstatus iterates
     * getAllExcuteTempIds, so the first call must come after that list has been filled by
     * checkModel or the caller.
     */
    public List<Long> getUnCollectTmp() {
        // 延迟初始化
        if (unCollectTmp == null) {
          unCollectTmp = checkCurrencyMcstatus();
        }
        return unCollectTmp;
    }

    /**
     * 添加待计算的公式
     */
    public void add(AbstractFormula model) {
        // No check happens here; packFormulas has already turned invalid rows into logs before
        // calling this.
        formulas.add(model);
    }

    /**
     * 取数执行主要逻辑，完成后回写编制方案状态
     */
    public void excute() {
        // Prepares the context (ignore-error flag, organisations without permission, rate
        // organisations), runs calculateGroupByOrg and copies the counters into the context. Any
        // exception becomes one failure log for the base organisation and tmpId, with the fail
        // count set to 1. The finally block always runs, so leftover executing or ready records
        // are closed and the group record gets its end time even after a failure.
        try {
            _ctx.setIgnoreError(isStringCheck);
            _ctx.setNoPermOrgs(MemberPermHelper.getNoPermMemberNums("bcm_entitymembertree",MemberReader.getDimensionIdByNum(_ctx.getModelId(), "Entity"),_ctx.getModelId()));
            // Entities whose long number contains "RateEntity" give their number, and all others
            // map to null, so the set holds the rate entities plus at most one null.
            _ctx.setRateOgrs(MemberReader.getAllNodeByDimNum("Entity",_ctx.getModelNum())
                .stream().map(e2->{
                if (e2.getLongNumber().contains("RateEntity")){
                    return e2.getNumber();
                }
                return null;
            }).collect(Collectors.toSet()));
            calculateGroupByOrg();
            _ctx.setFailacctSum(failacctSum);
            _ctx.setTipLogSum(tipLogSum);
            _ctx.setSuccessacctSum(successacctSum.get());
            //报表生成错误等情况捕获
        } catch (Exception ex) {
            // An exception from any template ends the remaining templates of this organisation,
            // and only this one summary log is written for it.
            DynamicObject dy = DataCollectServiceHelper.getLog(_ctx,
                String.format(ResManager.loadKDString("批量取数失败：%s", "OrgDataCollectService_0",
                    "fi-bcm-business", new Object[0]), DataCollectUtil.getErrorMsg(ex)));
            dy.set("org", _ctx.getBaseOrgId());
            dy.set(TEMPLATE, this.tmpId);
            SaveServiceHelper.save(new DynamicObject[]{dy});
            _ctx.setFailacctSum(1);
            //总是执行环节，成功或失败都修改编制方案状态
        } finally {
            // Records of templates that never reached markComplete, for example because an
            // exception stopped the run, still move from EXCUTING or READY to EXECUTED here, with
            // modifier and time set.
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(MODEL, "=", _ctx.getModelId());
            qfBuilder.add("scenario", "=", _ctx.getScenarioId());
            qfBuilder.add("fy", "=", _ctx.getFyId());
            qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
            qfBuilder.add("org", "=", _ctx.getBaseOrgId());
            qfBuilder.add("template.id", "in", _ctx.getAllExcuteTempIds());
            qfBuilder.add("collectstatus", "in", new char[]{DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index});
            DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_datacollect", "collectstatus,modifydate,modifier",qfBuilder.toArray());
            if (cols != null && cols.length > 0) {
                for (DynamicObject dynamicObject : cols) {
                    dynamicObject.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
                    dynamicObject.set("modifydate", TimeServiceHelper.now());
                    dynamicObject.set("modifier", RequestContext.get().getUserId());
                }
                SaveServiceHelper.save(cols);
            }
            // A nonzero group ties this run to bcm_collectrecord rows. Every matching row gets the
            // end time, and a row count other than one is only written to the log.
            if(_ctx.getGroup() != 0){
              QFilter qFilter = new QFilter(MODEL, "=", _ctx.getModelId())
                  .and("group", "=", _ctx.getGroup());
              DynamicObject[] record = BusinessDataServiceHelper.load("bcm_collectrecord", "model, count, remainder, createtime, endtime, group, creator.name", qFilter.toArray());
              if(record.length > 0){
                for (DynamicObject dynamicObject : record) {
                  dynamicObject.set("endtime", new Date());
                }
                BusinessDataWriter.update(record[0].getDataEntityType(), record);
              }
              if(record.length != 1){
                logger.error(String.format("bcm_datacollect group error groupid %d count %d", _ctx.getGroup(), record.length));
              }
            }
        }
    }

    /**
     * Marks one template's collection record as executed right after it finishes, so progress
     * shows before the whole run ends. It expects the record for this model, scenario, year,
     * period, organisation and template to exist. Unlike the finally block in excute, it does not
     * set the modifier.
     */
    private void markComplete(long tmpId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL, "=", _ctx.getModelId());
        qfBuilder.add("scenario", "=", _ctx.getScenarioId());
        qfBuilder.add("fy", "=", _ctx.getFyId());
        qfBuilder.add(PERIOD, "=", _ctx.getPeriodId());
        qfBuilder.add("org", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", tmpId);
        DynamicObject dynamicObject =  BusinessDataServiceHelper.loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,startdate",qfBuilder.toArray());
        dynamicObject.set("collectstatus", DataCollectRecordEnum.EXECUTED.index);
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * Evaluates a batch of parsed formulas with CalculateService in two passes. The first pass
     * registers each AcctJudgeFormula expression, and batchCalculate evaluates them together. The
     * second pass reads each result, applies the zero, null and text-type rules, saves values,
     * records trace data and gathers logs. Formulas of other types are ignored. Logs are saved and
     * counters updated once at the end.
     */
    private void calculateOtherFormula(long tmpId,
                                       int accountreclass,
                                       List<AbstractFormula> allformulas,
                                       String currency,
                                       Sheet sheet) {
        ICalContext ctx = getCalCtx(accountreclass, tmpId, currency);
        // 公式计算时从sheet中取单元格数据
        ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        ctx.setProperty("isDistinguish0AndNull", iSDistZeroAndNull);
        CalculateService service = new CalculateService(ctx);
        service.setOpenTrace(isOpenTrace);

        Map<String, String> dim2Number = new HashMap<>();
        // dim2Number is the same map object passed to fixVFormulaHandle; the first pass below
        // clears it and fills it with each formula's members just before that formula is
        // registered.
        SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);

        // Lower-cased copies of the per-template member maps, so writing row and column members
        // into them below does not change the maps in _ctx.
        Map<Long, Map<String, String>> ctxmap = getTmpMemberMap();
        AtomicInteger success = new AtomicInteger();
        IDNumberTreeNode truePeriod;
        // Period member resolved by id. Its number is written into the template's member map after
        // each registration.
        truePeriod = MemberReader.findPeriodMemberById(ctx.getCubeNumber(), this._ctx.getPeriodId());
        service.setIgnoreError(isStringCheck);
        List<DynamicObject> logs = new ArrayList<>(10);
        List<DynamicObject> tipLogs = new ArrayList<>(10);
        for (AbstractFormula f : allformulas) {
            // Messages left by earlier checks are dropped, so every AcctJudgeFormula in the batch
            // is registered and evaluated again.
            f.setMsg(null);
            if(f instanceof AcctJudgeFormula){
                String forstr = f.getFormulaStr();
                if(isStringCheck){
                  f.setMsg(null);
                }
                if (StringUtils.isEmpty(f.getMsg())) {
                    Map<String, String> c = ctxmap.get(f.getTempleId());
                    dim2Number.clear();
                    // Row and column members are merged only when both arrays have the same
                    // length. The per-template map c keeps members written by earlier formulas of
                    // the same template, and this merge overwrites matching keys.
                    if (c != null && f.getRowcolMemNum().length == f.getRowcols().length) {
                        for (int i = 0; i < f.getRowcols().length; i++) {
                            c.put(f.getRowcols()[i].toLowerCase(Locale.ENGLISH), f.getRowcolMemNum()[i]);
                        }
                        dim2Number.putAll(c);
                    }
                    ((AcctJudgeFormula) f).setResultStatus(service.addCalculateExpress(forstr));
                    _ctx.getComMemMaps().get(f.getTempleId()).put("Period", truePeriod.getNumber());
                }
            }
        }
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin batchCalculate", ctx.getOrg(), tmpId));
        // All expressions registered above are calculated in this single call; evalExpress below
        // only reads the results.
        service.batchCalculate();
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: end batchCalculate", ctx.getOrg(), tmpId));
        // Parses each formula's parse expression into a FelNode. Its string form is the key of the
        // service's log messages, and the node feeds the weak format check.
        Parser formalParser = new AntlrParser(service.getCalculateEngine().getBigfel());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmpId);
        Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(ctx.getCubeNumber()));
        boolean myCompanyInPage = false;
        boolean isMyCompanyInPage = false;
        // MyCompany counts as on the page only when CM043 is on and the template's members include
        // that dimension. isMyCompanyInPage further requires the page member to be MyCompany
        // itself.
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())){
            myCompanyInPage = true;
            isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
        }
        Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
        Map<String, String> logMsgMap = service.getLogMsg();
        List<DynamicObject> logMsgs = new ArrayList<>(10);
        // Expression-level logs are produced only when the service returned messages and the
        // model's calErrorLogLevel setting is on.
        boolean logLevel = !logMsgMap.isEmpty() && errorLogLevel;
        for (AbstractFormula f : allformulas) {
            if (f instanceof AcctJudgeFormula && StringUtils.isEmpty(f.getMsg())) {
                ExpressStatus resultStatus = ((AcctJudgeFormula) f).getResultStatus();
                FelNode accts = formalParser.parse(resultStatus.getParseExpr());
                if(logLevel){
                  // key是取数公式表达式
                  String logStr = logMsgMap.get(accts.toString());
                  if(StringUtils.isNotEmpty(logStr)){
                    logMsgs.add(getLog(f.getFormulaStr(), logStr, f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
                  }else {
                    if(CollectionUtils.isNotEmpty(resultStatus.getChildParseExpr()) && resultStatus.getChildParseExpr().size() > 1){
                      // 多个子表达式时取第一个有日志的
                      for (String childExpr : ((AcctJudgeFormula) f).getResultStatus().getChildParseExpr()) {
                          String childLog = logMsgMap.get(childExpr);
                          if(StringUtils.isNotEmpty(childLog)){
                              logMsgs.add(getLog(f.getFormulaStr(), childLog, f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
                              break;
                          }
                      }
                    }
                  }
                }
                Object result = f.getResult();
                f.setMsg(null);
                // With the string check on, weakCheckFormar checks a formula whose evaluation
                // raised no exception. Any message it gives marks a weak failure but does not stop
                // the value from being saved.
                if(isStringCheck){
                    StringBuffer sb = new StringBuffer();
                    ExpressStatus ex = ((AcctJudgeFormula) f).getResultStatus();
                    if (ex.getException() == null) {
                        try {
                            FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                            f.setMsg(sb.toString());
                            sb.setLength(0);
                        } catch (Exception e) {
                            f.setMsg(e.getMessage());
                            logger.error("parse formal error:\n" + e);
                        }
                    }
                }
                Object res = service.evalExpress(((AcctJudgeFormula) f).getResultStatus());;
                DataTraceFrom dc = service.getFormulaForTrace(((AcctJudgeFormula) f).getResultStatus());
                // myCompanyInPage can only be true when isAutoConventMyCompany is, so this holds
                // for every result that is not an exception. dealFormulaMyCompany rewrites the
                // formula's members before they are used to save.
                if ((!myCompanyInPage || isAutoConventMyCompany && myCompanyInPage) && !(res instanceof Exception)){
                    dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, f, _ctx.getOrg());
                }
                // Numeric result. With the zero/null distinction off, 0.0 is stored as null, so a
                // formula returning 0 clears the target; with it on, 0.0 is saved. The local
                // result keeps the double for the context result map.
                if (res instanceof Number) {
                    double value = ((Number) service.evalExpress(((AcctJudgeFormula) f).getResultStatus())).doubleValue();
                    if(!iSDistZeroAndNull && value == 0.0){
                        f.setResult(null);
                    }else{
                        f.setResult(value);
                    }
                    result = value;
                    // A weak-check message is logged and then cleared, because saveOneSpread
                    // writes only when the message is empty. A save failure is logged only when no
                    // weak log was written, and the formula counts as a success only when neither
                    // happened.
                    boolean weakFailed = StringUtils.isNotEmpty(f.getMsg());
                    if (weakFailed) {
                        logs.add(getLog(f));
                    }
                    f.setMsg(null);
                    saveOneSpread(f);
                    if (!weakFailed) {
                        if (StringUtils.isNotEmpty(f.getMsg())) {
                            logs.add(getLog(f));
                        } else {
                            success.getAndIncrement();
                        }
                    }
                    traceFormula(f, tmpId, dc);
                } else if (res instanceof Exception) {
                    String msg = DataCollectUtil.getErrorMsg((Exception) res);
                    f.setMsg(msg);
                    //返回提示收集到tip
                    collectExceptionLogs(logs, tipLogs, f, res);
                } else if (res == null) {
                    // With the distinction on, an empty result is written as null and traced. With
                    // it off, it is reported as an empty value and nothing is saved.
                    if(iSDistZeroAndNull){
                        f.setMsg(null);
                        f.setResult(null);
                        saveOneSpread(f);
                        traceFormula(f, tmpId, dc);
                    }else{
                        f.setMsg(ResManager
                            .loadKDString("取值为空。", "OrgDataCollectService_1", "fi-bcm-business",
                                new Object[0]));
                        logs.add(getLog(f));
                    }
                } else {
                    // 返回字符类型处理
                    String value = service.evalExpress(((AcctJudgeFormula) f).getResultStatus()).toString();
                    // A text result is checked against the target's data type only in runs with
                    // dimensions. The lookup merges page members with the formula's row and column
                    // members. A non-text cell type produces a log and skips saving and the result
                    // map.
                    if (_ctx.isHasDim()) {
                        Map<String, String> rowColMems = new HashMap<>(10);
                        rowColMems.putAll(comMemMap);
                        int i = 0;
                        while (i < f.getRowcols().length) {
                            rowColMems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
                            i = i + 1;
                        }
                        //校验单元格的数据类型
                        DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(_ctx.getModelId(), rowColMems, cachemap);
                        if(DataTypeEnum.TXT != typeEnum){
                            logs.add(getLog(f.getFormulaStr(), String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), value),
                                    f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getCellID()));
                            continue;
                        }
                    }
                    result = value;
                    f.setMsg(null);
                    DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), value, f.getOrgMemberNum(), _ctx, dcsize);
                    traceFormula(f, tmpId, dc);
                    success.getAndIncrement();
                }
                // Runs without dimensions expose each result in the context's result map, keyed by
                // formula text; a later formula with the same text overwrites an earlier one.
                if (!_ctx.isHasDim()) {
                    _ctx.getResult().put(f.getFormulaStr(), result);
                }

            }
        }
        _ctx.setCachemap(cachemap);
        // Every failure is counted, but only the first batchlogsize rows are written. The entity
        // type for saving comes from the first row.
        if (!logs.isEmpty()) {
            failacctSum += logs.size();
            logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
        }
        if (!tipLogs.isEmpty()) {
            tipLogSum += tipLogs.size();
            tipLogs = tipLogs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
        }
        if(!logMsgs.isEmpty()){
            logMsgs = logMsgs.stream().limit(batchlogsize).collect(Collectors.toList());
            BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());
        }
        successacctSum.set(successacctSum.get() + success.get());
    }

    /**
     * Chooses a formula's MyCompany member from its autoConvent value. NO uses the MyCompany
     * association in assoMembs, or MyCompany when none exists; MCNONE gives "MCNone"; ECUR gives
     * orgNum; any other value keeps MyCompany. "$Cur" also falls back to MyCompany. For example,
     * ECUR with orgNum "E01" returns "E01". "$ECur" is returned unchanged and left to the callers.
     */
    private static String getRedirectMyCompany(Table<String, String, String> assoMembs, AbstractFormula f, String orgNum) {
        String redirectMyCompany = "MyCompany";
        if (PositionInfo.MyCompanyAutoConvent.NO.getIndex() == f.getAutoConvent()){
            redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
        } else if (PositionInfo.MyCompanyAutoConvent.MCNONE.getIndex() == f.getAutoConvent()){
            redirectMyCompany = "MCNone";
        } else if (PositionInfo.MyCompanyAutoConvent.ECUR.getIndex() == f.getAutoConvent()){
            redirectMyCompany = orgNum;
        }
        if ("$Cur".equals(redirectMyCompany))redirectMyCompany = "MyCompany";
        return redirectMyCompany;
    }

    /**
     * Builds the calculation context for one template. A nonzero tmpId replaces the currency
     * argument with the template's own currency, and tmpId 1 (used by caculateWithoutTmp) skips
     * the template lookup. Process is read from the template's member map, so comMemMaps must
     * contain tmpId. The parent entity number, ignore-error flag, batch size, calculation flags
     * and permission and rate sets are passed to the formula engine.
     */
    private ICalContext getCalCtx(int accountreclass, long tmpId, String currency) {
        if(tmpId != 0){ // 指定模板时取模板对应的币种
            currency =  _ctx.getCurrency(tmpId);
        }
        ICalContext ctx = new CalContext(_ctx.getModelNum(), _ctx.getOrg(), _ctx.getFyNum(), _ctx.getPeriodNum(), _ctx.getScenariodNum(), currency);

        ctx.setProperty("accountreclass", accountreclass);

        ctx.setProperty("orgpnumber", MemberReader.findEntityMemberById(_ctx.getModelNum(),_ctx.getOrgId()).getParent().getNumber());
        if(_ctx.isIgnoreError()){
             ctx.setProperty("rptignorerror", true);
        }
        ctx.setProperty("orgId", LongUtil.toLong(_ctx.getOrgId()));
        ctx.setProperty("dcsize", dcsize);
        // The context flag is the inverse of the model's "cellCal" setting.
        ctx.setProperty("cellCal", !ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "cellCal"));
        ctx.setProperty("calErrorLogLevel", errorLogLevel);
        if (tmpId != 1) {
          TemplateModel template = TemplateServiceHelper.getTemplateModelById(tmpId);
          ctx.setProperty("template", template.getNumber());
          ctx.setProperty("templateId", tmpId);
          ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), _ctx.getComMemMaps().get(tmpId).get("Process"));
        }
        ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(),
                _ctx.getComMemMaps().get(tmpId).get("Process"));
        ctx.setProperty("noPermOrgs",_ctx.getNoPermOrgs());
        ctx.setProperty("rateOrgs",_ctx.getRateOgrs());
        return ctx;

    }

    // 保存公式的数据追溯
    private void traceFormula(AbstractFormula f, long temId, DataTraceFrom dc) {
        // Builds the full member set of one saved formula: the template's fixed save dimensions,
        // overlaid with the formula's row and column members. For a translated currency,
        // transOrgAndCurbyOrgId gives the entity and currency to store, but an entity given on the
        // row or column wins. The entry is only staged; caculateByTemplate makes it permanent. A
        // SaveCommandInfo must exist for the template.
        if (!isOpenTrace || dc == null) {
            return;
        }
      SaveCommandInfo info = _ctx.getTemCmdInfos().get(temId);
      Map<String, String> mems = new HashMap<>(f.getRowcols().length);
      info.getFixedDimensions().forEach(fix->{
                mems.put(fix.getName(), fix.getValue());
        });
        String originalOrg = null;
        for(int i = 0; i<f.getRowcols().length;i++){
            mems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
            if(f.getRowcols()[i].equals(DimTypesEnum.ENTITY.getNumber())){
              originalOrg = f.getRowcolMemNum()[i];
            }
        }
        if(CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))){
            Pair<String, String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelId(), _ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()), mems.get(DimTypesEnum.CURRENCY.getNumber()), 0, 0);
            mems.put(DimTypesEnum.ENTITY.getNumber(),p.p1);
            mems.put(DimTypesEnum.CURRENCY.getNumber(),p.p2);
        }
        if(originalOrg != null) {//保存原始组织
          mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
        }
        dtfs.saveCellDataTemp(mems, dc, 1);
    }

    /**
     * Copies every per-template member map with dimension numbers lower-cased under
     * Locale.ENGLISH, so the keys do not depend on the server locale. Values and template ids stay
     * unchanged.
     */
    private Map<Long, Map<String, String>> getTmpMemberMap() {
      // 维度编码转为小写
        Map<Long, Map<String, String>> allmap = new HashMap<>(_ctx.getComMemMaps().size());
        for (Map.Entry<Long, Map<String, String>> mp : _ctx.getComMemMaps().entrySet()) {
            Map<String, String> map = new HashMap<>(mp.getValue().size());
            for (Map.Entry<String, String> m : mp.getValue().entrySet()) {
                map.put(m.getKey().toLowerCase(Locale.ENGLISH), m.getValue());
            }
            allmap.put(mp.getKey(), map);
        }
        return allmap;
    }

    /**
     * Runs in one of two modes. Without templates, all pending formulas are evaluated directly.
     * Otherwise checkModel first fills the executed templates and reportMap, which sortTmp relies
     * on. Templates in sort order run next, then the remaining ones run inline or on the thread
     * pool. Logs from inline templates are saved before any thread starts.
     */
    private void calculateGroupByOrg() {
        if (_ctx.isWithoutTmp()) {
            caculateWithoutTmp();
        } else {
            boolean openMq = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber());
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
            List<Long> tmpids = new ArrayList<>(_ctx.getComMemMaps().keySet());
            checkModel(orgNode, tmpids);
            List<DynamicObject> logs = new ArrayList<>(10);
            List<DynamicObject> tipLogs = new ArrayList<>(10);
            //按排序逐模板执行
            for (int i = 0; i< getSortTempids().size(); i++) {
                long tmp = getSortTempids().get(i);
                if (_ctx.getAllExcuteTempIds().contains(tmp)) {
                    Pair<List<DynamicObject>, List<DynamicObject>> logPair = caculateByTemplate(tmp);
                    logs.addAll(logPair.p1);
                    tipLogs.addAll(logPair.p2);
                    if (getSortTempids().lastIndexOf(tmp) <= i) {
                        markComplete(tmp);
                    }
                }
            }
            // 执行其余未排序的模板
            List<Long> openThreadTmps = new ArrayList<>();
            for (Long tmp : _ctx.getAllExcuteTempIds()) {
                // A template outside the sort order runs when this is a recollection, when no
                // explicit selection exists, or when it was selected.
                if((_ctx.isReCollect()|| _ctx.getRealselectTmp() == null || _ctx.getRealselectTmp().contains(tmp)) && !getSortTempids().contains(tmp)){
                  // Thread submission needs MQ calculation enabled, a non-report run and tmpId 0.
                  // Child services receive their template through setTmpId, and a nonzero tmpId
                  // keeps them on the inline path.
                  if(openMq && !isFromRpt() && tmpId == 0){
                    openThreadTmps.add(tmp);
                  }else{
                    Pair<List<DynamicObject>, List<DynamicObject>> logPair = caculateByTemplate(tmp);
                    logs.addAll(logPair.p1);
                    tipLogs.addAll(logPair.p2);
                    // 模板执行完回写状态
                    markComplete(tmp);
                  }
                }
            }
            //提交多线程前先保存日志
            if (!logs.isEmpty()) {
              BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
              this.failacctSum += logs.size();
            }
            if (!tipLogs.isEmpty()) {
              BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
              this.tipLogSum += tipLogs.size();
            }
            if(openThreadTmps.size() > 0){
              try {
                // The latch waits until every submitted template has finished, whether or not it
                // succeeded. Each child builds its own service and context, so its counters and
                // logs stay in that child's context and are not added here.
                CountDownLatch latch = new CountDownLatch(openThreadTmps.size());
                for(Long tmp: openThreadTmps){
                  ThreadPoolService.runDataCollectThread(() -> {
                    try{
                      OrgDataCollectService ocs = new OrgDataCollectService(getTmpCtx(tmp));
                      ocs.setTmpId(tmp);
                      ocs.excute();
                    }catch (Exception e){
                      throw new KDBizException(tmp+ "datacollect error");
                    }finally {
                      latch.countDown();
                    }
                  });
                }
                latch.await();
              }catch (Exception e){
                throw new KDBizException("datacollect error");
              }
            }
        }
    }

    /**
     * Builds the context for one threaded template: same model, scenario, year, period and
     * organisation, sorting off, recollection on, and the template as the only executed and
     * selected id, so the child runs it through the unsorted inline path. It shares the data-type
     * cache and the permission and rate sets. No spread manager is set, so the child acts as a
     * non-report run.
     */
    private OrgDCContext getTmpCtx(long tmpId) {
      OrgDCContext dct = new OrgDCContext(
              SimpleItem.newOne(_ctx.getModelId(),_ctx.getModelNum()),
              SimpleItem.newOne(_ctx.getScenarioId(),_ctx.getScenariodNum()),
              SimpleItem.newOne(_ctx.getFyId(),_ctx.getFyNum()),
              SimpleItem.newOne(_ctx.getPeriodId(),_ctx.getPeriodNum()),
              SimpleItem.newOne(_ctx.getOrgId(),_ctx.getOrg())
      );
      dct.setBaseOrgId(_ctx.getBaseOrgId());
      dct.setWithoutTmp(false);
      dct.setSort(false);
      dct.setReCollect(true);
      dct.setHasDim(_ctx.isHasDim());
      dct.setAllExcuteTempIds(Collections.singletonList(tmpId));
      dct.setRealselectTmp(Collections.singleton(tmpId));
      dct.setGroup(_ctx.getGroup());
      dct.setCachemap(_ctx.getCachemap());
      dct.setNoPermOrgs(_ctx.getNoPermOrgs());
      dct.setRateOgrs(_ctx.getRateOgrs());
      return dct;
    }

    /**
     * Runs one template end to end. It sets the status to executing, deletes old logs, and returns
     * only a log for blocked templates. Otherwise it finds or creates the report record, picks the
     * sheet, collects formulas, calculates cell formulas, saves cell values and trace, serialises
     * the sheet into the record, evaluates collected formulas, and saves the record and cube cell
     * set. Business rules run for non-report runs. Returns error and tip logs for the caller to
     * save.
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> caculateByTemplate(Long tmp) {
        LOGGER.startWatch();
        DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.EXCUTING.index,
            _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(),
            _ctx.getBaseOrgId(), tmp, _ctx.getGroup());
        deleteDateCollectLog(tmp);
        List<DynamicObject> logs = new ArrayList<>(10);
        Pair<List<DynamicObject>, List<DynamicObject>> pairLogs = new Pair<>(logs, new ArrayList<>(10));
        // Templates whose default or translated currency flow is already submitted are not
        // calculated; only a log is returned, and the finally block in excute closes their record
        // later.
        if (getUnCollectTmp().contains(tmp)) {
            DynamicObject log = DataCollectServiceHelper.getLog(_ctx, ResManager
                .loadKDString("取数失败：默认币或折算币流程状态为已经提交，不能重新执行取数！", "OrgDataCollectService_6", "fi-bcm-business",
                    new Object[0]));
            log.set("org", _ctx.getBaseOrgId());
            logs.add(log);
            pairLogs.p1.addAll(logs);
            return pairLogs;
        }
        TemplateModel t = TemplateServiceHelper.getTemplateModelById(tmp);
        // 模板-报表map为一对一关系
        DynamicObject record = reportMap.get(t.getId());
        // The currency comes from the template's page member. An empty value or "EC" means the
        // organisation's EC, and "DC" is translated through the EIRpt process for this year and
        // period.
        String currency = null;
        if(this._ctx.getComMemMaps().get(t.getId()) != null){
          currency = _ctx.getComMemMaps().get(t.getId()).get(DimTypesEnum.CURRENCY.getNumber());
        }
        if (StringUtils.isEmpty(currency)|| "EC".equals(currency)) {
            currency = this._ctx.getEc();
        }
        if ("DC".equals(currency)) {
            Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(), "EIRpt", "DC", _ctx.getFyId(), _ctx.getPeriodId());
            currency = msg.p2;
        }
        // 组织下自定义模板
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(t, _ctx.getBaseOrgId());
        boolean hasReport = true;
        // When no record is known yet, a distributed lock keyed on model, scenario, year, period,
        // currency and organisation guards the lookup and creation, and the record is queried
        // again inside the lock. Zero rows create and save a new record, one row is reused, and
        // more than one is an error. If the lock is not obtained in time, record stays null and
        // template data is used.
        if (record == null) {
          long curid = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(),currency).getId();
          String reportLock = BcmDLockUtil.getReportLockKey(_ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), curid, _ctx.getBaseOrgId());
          try (DLock reportLock0 = DLock.create(reportLock).fastMode()) {
            if (reportLock0.tryLock(BcmDLockUtil.reportEntityWaitTime)){
              try {
                DynamicObject[] doc = queryRecord(tmp, currency);
                if (doc.length == 0) {
                  hasReport = false;
                  record = getNewReport(_ctx.getBaseOrgId(), t, orgTemplate);
                  if (record.getLong(CURRENCY) == 0L) {
                    record.set(CURRENCY, curid);
                  }
                } else if (doc.length == 1){
                    record = doc[0];
                } else {
                    throw new KDBizException(
                        ResManager
                            .loadKDString("存在多条报表编制记录", "OrgDataCollectService_9",
                                "fi-bcm-business", new Object[0]));
                }
              } catch (Exception e){
                throw new KDBizException(e.getMessage());
              } finally {
                reportLock0.unlock();
              }
            }
          }
        }
        // The organisation's own template supplies data and spread JSON only for a newly created
        // report whose own template holds data. Otherwise getValue reads the record and falls back
        // to the template.
        String data = (hasReport || orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString("data"))) ?
                getValue(record, t, "data") : orgTemplate.getString("data");
        String json = (hasReport || orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString(SPREAD_JSON))) ?
                getValue(record, t, SPREAD_JSON) : orgTemplate.getString(SPREAD_JSON);
        // Non-report runs drop the previous template's book so each template parses its own;
        // report runs keep calculating the open report's sheet.
        if (!isFromRpt()) {
            spreadManager = null;
            sheet = null;
        }

        //灵活模板
      if (spreadManager == null) {
        // With the new own-template option and no stored own-template data, this organisation's
        // formulas and locks are loaded into the parsed book, and the spread JSON is rebuilt from
        // the affected cells.
        if (!hasReport && ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate")
                && (orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data")))) {
          spreadManager = JsonSerializerUtil.toSpreadManager(data);
          List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager, _ctx.getModelId(), t.getId(), _ctx.getBaseOrgId(), true);
          sheet = spreadManager.getBook().getSheet(0);
          json = SpecialCalLogic.dealSpreadJson(cells, spreadManager.getBook().getSheet(0).getSheetName(), json);
        } else {
          spreadManager = JsonSerializerUtil.toSpreadManager(data);
          sheet = spreadManager.getBook().getSheet(0);
        }
      }
        Multimap<Long, AbstractFormula> tempformula = HashMultimap.create();
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId());
        leaf = entity.isLeaf();
        boolean isConInput = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInput");
        boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInputWithOutDim");
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin collectFormulas", entity.getNumber(), t.getNumber()));
        // Formulas are collected only for dimension-saved templates, at a leaf organisation or
        // when consolidated input is on without the "without dimension" option. They are then
        // regrouped by template, and the shared list is cleared for the next template.
        if (t.isSaveByDim() &&  (leaf || (isConInput && !isConInputWithDim))) {
            collectFormulas(t);
            for (AbstractFormula f : formulas) {
                tempformula.put(f.getTempleId(), f);
            }
            formulas.clear();
        }
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish collectFormulas", entity.getNumber(), t.getNumber()));
        ICalContext ctx = getCalCtx(Integer.parseInt(t.getAccountreclass()), tmp, currency);
        //计算公式公共维度获取
        DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
        String commonDimension = dimensionMapModel.getCommonDimen(_ctx.getComMemMaps().get(tmp));
        ctx.setCommonDimension(commonDimension );
        List<ViewPointDimensionEntry> viewPointDimensionEntries = t.getViewPointDimensionEntries();
        List<PageDimensionEntry> pageDimensionEntries = t.getPageDimensionEntries();
        HashMultimap<String, String> dimMapKeyAsCommonAssist = dimensionMapModel.getDimMapKeyAsCommonAssist(viewPointDimensionEntries, pageDimensionEntries, _ctx.getComMemMaps().get(tmp));
        if (dimMapKeyAsCommonAssist.size()>0){
          ctx.setProperty("commonAssistDim" ,dimMapKeyAsCommonAssist );
        }
        ctx.setProperty("deleteOrg", dimensionMapModel.isReplaceOrg());
        // dimmems is the template's member map as SpecialCalLogic builds it. checkCellCanCal
        // resets numbers to it for every calculated cell and adds the cell's members; numbers is
        // also the map given to fixVFormulaHandle for this context.
        Map<String, String> dimmems = SpecialCalLogic.getDim2NumberLowCase(_ctx, t.getId(), _ctx.getOrg());
        Map<String, String> numbers = new HashMap<>();
        SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, numbers);
        // 替换公式中的组织
        SpecialCalLogic.replaceOrgFormula(tempformula.get(tmp), sheet);
        // The predicate decides for each cell whether its formula is calculated. Every calculation
        // error becomes an error log with the cell's dimensions, formula and cell id, appended
        // after collectSheetToSave runs.
        ReportCalculateHelper.calculateSheet(sheet, ctx, cell
            -> checkCellCanCal(dimmems, numbers, cell, t.isSaveByDim(), isConInput, isConInputWithDim), errorMsg -> {
            DynamicObject log1 = DataCollectServiceHelper.getLog(_ctx, errorMsg.getError());
            log1.set("dims", errorMsg.getDims());
            log1.set("datafrom", errorMsg.getFormula());
            log1.set(TEMPLATE, tmp);
            log1.set("org", _ctx.getBaseOrgId());
            log1.set("cellid", errorMsg.getCellid());
            logs.add(log1);
        });
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish calculateSheet", entity.getNumber(), t.getNumber()));
        pairLogs = collectSheetToSave(tmp, t);
        pairLogs.p1.addAll(logs);
        // Trace entries are taken from the cells before the sheet is serialised into the record
        // below.
        collectDataTrace(tmp, sheet);
        // A null record means the report lock was not obtained; cell values are already saved, but
        // no report record is written.
        if (record == null) {
          return pairLogs;
        }
        if(ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))){
          record.set("reportstatus", "B");
        }
        // The filter is detached while serialising, so the stored report holds all rows, and
        // reattached afterwards for further use of the same book.
        FilterView filterView = spreadManager.getFilter();
        spreadManager.setFilter(null);//保存报表时去除筛选
        record.set("data", JsonSerializerUtil.toJson(spreadManager));
        spreadManager.setFilter(filterView);
        record.set("spreadjson", json);
        record.set("modifier", _ctx.getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("reporttype", ReportType.NORMAL.index);
        reportMap.put(t.getId(), record);
        // Snapshot of the success count, compared after the formula pass to see whether this
        // template produced new values.
        int beforeflostsus = successacctSum.get();
        if(isCalStaging && beforeflostsus > 0){
          //开启暂存时标记计算结果写入单元格
          spreadManager.getBook().getSheet(0).putUserObject("cic", true);//开启CalToCell Status(cal to cic)
        }
        if (tempformula.containsKey(tmp)) {
            List<AbstractFormula> log = anayFloatAndCaculateFormula(tmp, Integer.parseInt(t.getAccountreclass()), tempformula.get(tmp), currency, sheet);
            if (log.size() > 0) {
                saveLog(log);
            }
            LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish anayFloatAndCaculateFormula", entity.getNumber(), t.getNumber()));
        }
        // Without staging the record is always saved. With staging it is saved only when this
        // template added successes, and then with data and spread JSON cleared; its id is placed
        // on the sheet as "cri".
        if(!isCalStaging){
          SaveServiceHelper.save(new DynamicObject[] {record});
        } else if(successacctSum.get() > beforeflostsus) {
          //有正确取值，清理报表数据后保存
          record.set("data", null);
          record.set("spreadjson", null);
          SaveServiceHelper.save(new DynamicObject[] {record});
          spreadManager.getBook().getSheet(0).putUserObject("cri", record.getLong("id"));//Record id
        }
        // For dimension-saved templates the prepared cell set is written to the cube. When a
        // Process fixed dimension exists, a "DC" currency is replaced by the currency translated
        // for that process, year and period.
        if (t.isSaveByDim() && _ctx.getTemCmdInfos().containsKey(t.getId())) {
            SaveCommandInfo info = _ctx.getTemCmdInfos().get(t.getId());
            String bpNum = null;
            for(FixedDimension ff : info.getFixedDimensions()){
                if(DimTypesEnum.PROCESS.getNumber().equals(ff.getName())){
                    bpNum = ff.getValue();
                }
            }
            if(bpNum != null){
                for(int i = 0; i< info.getFixedDimensions().size(); i++){
                    FixedDimension ff = info.getFixedDimensions().get(i);
                    if (DimTypesEnum.CURRENCY.getNumber().equals(ff.getName()) && "DC".equals(ff.getValue())) {
                        info.getFixedDimensions().remove(ff);
                        Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), _ctx.getOrgId(), bpNum, "DC", _ctx.getFyId(), _ctx.getPeriodId());
                        info.addfixedDimension(new String[]{DimTypesEnum.CURRENCY.getNumber(), msg.p2});
                    }
                }
            }
            // The cell set is removed from the context as it is saved, so each template's set is
            // written once.
            if(_ctx.getTemCellSets().get(t.getId()) != null){
              OlapServiceHelper
                .saveData(info, _ctx.getTemCellSets().remove(t.getId()), _ctx.getModelNum());
            }
            //保存数据追溯
            dtfs.saveCellDataPremanent();
            //非报表取数时执行业务规则
            if(!isFromRpt()){
                excuteBizRules(currency, t.getId());
            }
        }
        LOGGER.infoEnd(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateByTemplate", _ctx.getOrg(), tmpId));
        return pairLogs;
    }

  /**
   * Loads the normal-type report records for the exact model, scenario, year, period, currency
   * number, organisation and template. caculateByTemplate accepts zero or one result.
   */
  private DynamicObject[] queryRecord(Long tmp, String currency) {
    QFBuilder qfBuilder = new QFBuilder();
    qfBuilder.add("model", "=", _ctx.getModelId());
    qfBuilder.add("scene", "=", _ctx.getScenarioId());
    qfBuilder.add("fyear", "=", _ctx.getFyId());
    qfBuilder.add("period", "=", _ctx.getPeriodId());
    qfBuilder.add("currency.number", "=",currency );
    qfBuilder.add("entity", "=", _ctx.getBaseOrgId());
    qfBuilder.add("template.id", "=", tmp);
    qfBuilder.add("reporttype", "=", ReportType.NORMAL.index);
    DynamicObject[] doc = BusinessDataServiceHelper.load("bcm_reportentity",
        "template.id,currency,spreadjson,data,reportstatus,modifytime,modifier, reporttype", qfBuilder.toArray());
    return doc;
  }

    /**
     * Removes all earlier collection logs of this organisation and template, so the log table
     * shows the current run. The delete filter does not include year or period.
     */
    private void deleteDateCollectLog(Long tmp) {
        QFilter deleteQf = new QFilter("org", "=", _ctx.getBaseOrgId());
        deleteQf.and(TEMPLATE, "=", tmp);
        // 删除原有日志
        DeleteServiceHelper.delete("bcm_datacollectlog", deleteQf.toArray());
    }

    private void collectDataTrace(Long tmp, Sheet sheet) {
      // Skipped under staging. Every cell with a "datatrace" user object loses it. Data cells
      // whose object is a DataTraceFrom first stage a trace entry: the template's members overlaid
      // with the cell's, entity and currency translated, and the cell's own entity kept when
      // present. Other object types are only logged.
      if (isOpenTrace && !isCalStaging) {
        sheet.iteratorCells(cell -> {
          if (cell.getUserObject().containsKey("datatrace")) {
            if (cell.isMdDataDomain()) {
              if(cell.getUserObject("datatrace") instanceof DataTraceFrom){
                DataTraceFrom dc = (DataTraceFrom) cell.getUserObject("datatrace");
                Map<String, String> map = new HashMap<>(_ctx.getComMemMaps().get(tmp));
                //记录原始组织
                Recorder<String> originalOrg = new Recorder<>(null);
                cell.getMemberFromUserObject().forEach(m -> {
                  map.put(m.getDimension().getNumber(), m.getNumber());
                  if (m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                    originalOrg.setRecord(m.getNumber());
                  }
                });
                Pair<String, String> p = TransMemberUtil
                    .transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(),
                        map.get(DimTypesEnum.PROCESS.getNumber()), map.get(DimTypesEnum.CURRENCY.getNumber()), 0, 0);
                map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
                map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                if (originalOrg.getRecord() != null) {//保存原始组织
                  map.put(DimTypesEnum.ENTITY.getNumber(), originalOrg.getRecord());
                }
                dtfs.saveCellDataTemp(map, dc, 1);
              }else{
                logger.info("OrgDataCollectService cell.get(datatrace) class: " + cell.getUserObject("datatrace").getClass() + " value: " + cell.getUserObject("datatrace").toString());
              }
            }
            cell.getUserObject().remove("datatrace");
          }
        });
      }
    }

    // 收集模板的取数公式
    public void collectFormulas(TemplateModel templateModel) {
        // When the organisation has its own template, formulas come only from that template's
        // book, or from the base template with own-template formulas loaded under the new option,
        // and the method returns. Otherwise formulas defined in integration for this template and
        // organisation are packed first, then those in the template's sheet. packFormulas puts the
        // results into the formulas list.
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(templateModel, _ctx.getBaseOrgId());
        if (orgTemplate != null) {
             SpreadManager spreadManager = null;
            if(ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate") && StringUtil.isEmptyString(orgTemplate.getString("data"))) {
                spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
                SpecialCalLogic.loadMyTemplateFormulasAndLocks(spreadManager, templateModel.getModelId(), templateModel.getId(), _ctx.getBaseOrgId(), true);
            }else {
                String data = orgTemplate.getString("data");
                if (StringUtils.isEmpty(data)) {
                    throw new KDBizException(
                            ResManager.loadKDString("后台模型数据为空。", "OrgDataCollectService_11", "fi-bcm-business",
                                    new Object[0]));
                }
                spreadManager = JsonSerializerUtil.toSpreadManager(data);
            }
            packFormulas(AnalysisFormulaUtil.getFormulaDyo(spreadManager,templateModel.getId(),_ctx.getCurrency(templateModel.getId()),true));
            return;
        }
         Set<String> formulaIds = IntergrationUtil.getAcctByTemplateAndOrg(Long.toString(templateModel.getId()),
                 String.valueOf(_ctx.getModelId()),
                 String.valueOf(_ctx.getBaseOrgId()));//查询模板取数定义的公式
         if(formulaIds.size() > 0){
             QFilter filter = new QFilter("id", "in", formulaIds);
             List<DynamicObject> ruleList = new ArrayList<>(formulaIds.size());
             String fields = "id,datafrom,template,dimkey,membkey,currency,cellid,floatarea";
             ruleList.addAll(QueryServiceHelper.query("bcm_intergration_entity", fields, filter.toArray()));
             packFormulas(ruleList);
         }
        packFormulas(AnalysisFormulaUtil.getFormulaDyo(JsonSerializerUtil.toSpreadManager(templateModel.getRptData()),templateModel.getId(),_ctx.getCurrency(templateModel.getId()),true));
    }

    /**
     * Turns formula rows into parsed formulas. It silently skips rows without text, ACCT formulas
     * for non-leaf organisations and templates with a submitted currency flow, and it fills Year,
     * Period, Scenario and Currency into the template's member map. Definition errors and
     * checkDimMember messages are written as error logs through saveLog. The remaining formulas
     * are added for calculation.
     */
    public void packFormulas(List<DynamicObject> ruleList) {
        if (CollectionUtils.isEmpty(ruleList)) {
            return;
        }
        List<AbstractFormula> failformula = new ArrayList<>(10);
        AccountCheckParser checkParser = new AccountCheckParser();
        Set<String> lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
        for (DynamicObject dy : ruleList) {
            String formulaStr = dy.getString("datafrom");
            if (StringUtils.isEmpty(formulaStr)) {
                continue;
            }
            //非末级组织跳过ACCT公式
            if(!leaf){
              AtomicBoolean containAcct = new AtomicBoolean(false);
                functionTypeCheck(formulaStr, containAcct, startsWithAcct());
                if(containAcct.get()){
                    continue ;
                }
            }
            Long templeteId = dy.getLong(TEMPLATE);
            if (getUnCollectTmp() != null && getUnCollectTmp().contains(templeteId)) {
                continue;
            }
            Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
            // Keys are split on "|", so dimension key "Account|ChangeType" with member key
            // "A100|YTD" gives two parallel lists. checkDimMember may replace relative year or
            // period members in the member list.
            List<String> rowcols = Arrays.asList(dy.getString("dimkey").split("\\|"));
            List<String> rowcolMemNum = Arrays.asList(dy.getString("membkey").split("\\|"));
            String errormsg = checkDimMember(pageviewdimemberNum, rowcols, rowcolMemNum, lossAndCashflowAccountSet);
            Map<String, Object> params = new HashMap<>();
            params.put("fyear", _ctx.getFyNum());
            params.put(PERIOD, _ctx.getPeriodNum());
            params.put("orgNum", _ctx.getOrg());
            params.put("currency", dy.getString("currency"));
            _ctx.getComMemMaps().get(templeteId).put("Year", _ctx.getFyNum());
            _ctx.getComMemMaps().get(templeteId).put("Period", _ctx.getPeriodNum());
            _ctx.getComMemMaps().get(templeteId).put("Scenario", _ctx.getScenariodNum());
            String cyNumber = _ctx.getCurrency(templeteId);
            // The currency falls back to the organisation's EC only when the row has no currency
            // (null or "0") and the template has none either.
            if((params.get(CURRENCY) == null || "0".equals(params.get(CURRENCY).toString())) && (cyNumber == null || cyNumber.isEmpty())){
                cyNumber = _ctx.getEc();
            }
            _ctx.getComMemMaps().get(templeteId).put("Currency", cyNumber);
            AbstractFormula formulaModel = ParseFormula.parse(formulaStr,params,checkParser);
            formulaModel.setTempleId(templeteId);
            formulaModel.setOrgMemberId(_ctx.getBaseOrgId());
            formulaModel.setOrgMemberNum(_ctx.getOrg());
            if(dy.get("cellid") != null) {
                formulaModel.setCellID(dy.getInt("cellid"));
            }
            //非浮动区域填写了带@的公式
            if("dimkey".equals(dy.getString("dimkey"))){
                // A row whose dimension key is the literal "dimkey" is logged with the
                // non-float-area message and is not calculated.
                formulaModel.setMsg(ResManager.loadKDString("取数公式定义有误，可能原因：非浮动区域填写了带@类型公式", "OrgDataCollectService_7", "fi-bcm-business", new Object[0]));
                formulaModel.setRowcols(rowcols.toArray(new String[]{}));
                formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[]{}));
                failformula.add(formulaModel);
                continue;
            }
            if(_ctx.isHasDim() && StringUtils.isEmpty(dy.getString("dimkey"))){
                errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：取数公式缺少必要参数，浮动行取数公式缺少核算维度及“@”符号定义。", "OrgDataCollectService_3",
                        "fi-bcm-business", new Object[0]);
                formulaModel.setMsg(errormsg);
            }
            // A member key containing @ marks a floating target. The formula must also contain @
            // to be kept as floating with its float area; otherwise it is logged as a fixed
            // formula in a float report.
            if (dy.get(MEMBKEY)!= null && dy.getString(MEMBKEY).contains("@")) {
                if(dy.getString(DATA_FROM).contains("@")){
                    formulaModel.setFloatarea(dy.getString("floatarea"));
                }else{
                    errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：浮动报表填写了固定公式", "OrgDataCollectService_4", "fi-bcm-business", new Object[0]);
                    formulaModel.setMsg(errormsg);
                }
            }
            formulaModel.setRowcols(rowcols.toArray(new String[]{}));
            formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[]{}));
            if(StringUtils.isNotEmpty(errormsg)){
                formulaModel.setMsg(errormsg);
                failformula.add(formulaModel);
                continue;
            }
            add(formulaModel);
        }
        saveLog(failformula);
    }

    /**
     * Predicate for functionTypeCheck. It treats each tested node as a FunctionExpr and matches
     * function names that start with "ACCT".
     */
    private static Predicate startsWithAcct() {
        return e -> {
              return ((FunctionExpr) e).getFuncionName().startsWith("ACCT");
            };
    }

    private static Predicate containParamFloatFormula() {
        // Matches function names, lower-cased, against the list from
        // DataCollectUtil.getCanParamFloatFormulaNums; the list is read once when the predicate is
        // built.
        List<String> canFloatFormulaNums = DataCollectUtil.getCanParamFloatFormulaNums();
        return e -> {
            return canFloatFormulaNums.contains(((FunctionExpr) e).getFuncionName().toLowerCase());
        };
    }

    /**
     * 判断单元格公式是否需要计算
     */
    private Boolean checkCellCanCal(Map<String, String> dimmems, Map<String, String> numbers
        , Cell cell, boolean saveByDim, boolean isConInput, boolean isConInputWithDim) {
        // Decides for ReportCalculateHelper whether a cell formula is calculated. Locked cells
        // never are. For dimension-saved templates at non-leaf organisations, cells are allowed
        // only under consolidated input, and even then ACCT formulas (isConInput) and data cells
        // (isConInputWithDim) are excluded. Floating, dimension-attribute and journal-entry
        // formulas and the notCollectFormula prefixes are skipped. The formula must pass
        // formulaChecker, and a data cell must match the template's Scenario and Year.
        AtomicBoolean containAcct = new AtomicBoolean(false);
        if (cell.getUserObject("lockFormula") != null) {
            return false;
        }
        // 维度模板非末级组织
        if (saveByDim && !leaf) {
            if (isConInput || isConInputWithDim) {
                if (isConInput) {
                    functionTypeCheck(cell.getFormula(), containAcct, startsWithAcct());
                    if(containAcct.get()){
                        return false;
                    }
                }
                if(isConInputWithDim && cell.isMdDataDomain()){
                    return false;
                }
            } else {
                return false;
            }
        }
        if (cell.getFormula().contains("@")) {
            //跳过浮动公式
            return false;
        }
        if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")){
            return false;
        }
        for (String formula : notCollectFormula) {
          if(cell.getFormula().trim().startsWith(formula)) {
            return false;
          }
        }
      // numbers starts from the template's members and is overlaid with the cell's, so calculation
      // sees the cell's full coordinates. A data cell whose Scenario or Year differs from the
      // template's is not calculated, except for Year "CurrentYear". A template Scenario "Actual"
      // with a cell on "Budget" returns false. Comparison uses lower-cased dimension keys.
      if(formulaChecker.checkFormulaExits(cell.getFormula())){
        numbers.clear();
        numbers.putAll(dimmems);
        if (cell.isMdDataDomain()) {
          for (IDimMember mem : cell.getMemberFromUserObject()) {
            String dimNum = mem.getDimension().getNumber();
            if(!(DimTypesEnum.YEAR.getNumber().equalsIgnoreCase(dimNum) && "CurrentYear".equalsIgnoreCase(mem.getNumber()))
                && CELLDIMS.contains(dimNum) && !mem.getNumber().equals(numbers.get(dimNum.toLowerCase(Locale.ENGLISH)))){
              return false;
            }
            numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), mem.getNumber());
          }
        }
        return true;
      }
      return false;
    }

  /**
   * Walks every formula cell after calculation. Data cells outside float areas whose value changed
   * are checked with checkDimMember and logged if that fails. Otherwise they get MyCompany
   * adjusted, zero turned to null unless distinguished and text checked against the cell type, and
   * are saved or flagged "csv" under staging. Other cells with exceptions are logged; those
   * without @ count as successes. Exception values are cleared so they are not stored in the
   * report.
   */
  private Pair<List<DynamicObject>, List<DynamicObject>> collectSheetToSave(Long tmp, TemplateModel t) {
        List<DynamicObject> logs = new ArrayList<>(10);
        List<DynamicObject> tipLogs = new ArrayList<>(10);
        Set<String> lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
        Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
        Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
        String cube = MemberReader.findModelNumberById(t.getModelId());
        Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        boolean myCompanyInPage = false;
        String redirectMyCompany = "";
        boolean entityInPage = false;
        List<ViewPointDimensionEntry> viewDimension = t.getViewPointDimensionEntries();
        // Entity counts as on the page if it appears in the view point, the page dimensions or the
        // page properties.
        if (!viewDimension.isEmpty()) {
            for (ViewPointDimensionEntry dimEntry : viewDimension) {
                if(null!=dimEntry.getDimension()){
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            List<PageDimensionEntry> pageDimension = t.getPageDimensionEntries();
            if (!pageDimension.isEmpty()) {
                for (PageDimensionEntry dimEntry : pageDimension) {
                    String dimNum = dimEntry.getDimension().getNumber();
                    if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                        entityInPage = true;
                    }
                }
            }
        }
        if (!entityInPage) {
            List<PageDimPropEntry> pagePropEntries = t.getPagePropEntries();
            for (PageDimPropEntry v : pagePropEntries) {
                Dimension dimension = v.getDimension();
                if (dimension != null && DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())) {
                    entityInPage = true;
                }
            }
        }
        // With MyCompany on the page as MyCompany itself, its association decides the member.
        // "$ECur" becomes this organisation when Entity is on the page, "$Cur" becomes MyCompany,
        // and any other association is used as it is.
        if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())){
            myCompanyInPage = true;
            if("MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()))){
                redirectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                if ("$ECur".equals(redirectMyCompany) && entityInPage){
                    redirectMyCompany = _ctx.getOrg();
                }
                if ("$Cur".equals(redirectMyCompany))redirectMyCompany = "MyCompany";
            }
        }

        boolean finalMyCompanyInPage = myCompanyInPage;
        String finalRedirectMyCompany = redirectMyCompany;
        boolean finalEntityInPage = entityInPage;
        sheet.iteratorCells(cell -> {
            if (cell.hasFormula()) {
                int cid = cell.getUserObject("cid", 0);
                if (cell.isMdDataDomain() && !cell.getFormula().contains("@") && cell.isChangeVal()) {//非浮动单元格
                    List<String> rowcols = new ArrayList<>();
                    List<String> rowcolMemNum = new ArrayList<>();
                    //循环取出，填入集合
                    cell.getMemberFromUserObject().forEach(m -> {
                        rowcols.add(m.getDimension().getNumber());
                        rowcolMemNum.add(m.getNumber());
                    });
                    String errormsg = checkDimMember(_ctx.getComMemMaps().get(t.getId()), rowcols, rowcolMemNum, lossAndCashflowAccountSet);
                    if (StringUtils.isNotEmpty(errormsg)) {
                        logs.add(getLog(cell.getFormula(), errormsg, tmp, rowcols.toArray(new String[] {}), rowcolMemNum.toArray(new String[] {}), cid));
                    } else if (cell.getValue() instanceof Exception) {
                        DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, rowcols.toArray(new String[] {}), rowcolMemNum.toArray(new String[] {}), cid);
                        collectExceptionLogs(logs, tipLogs, cell, log);
                    } else {
                        Object value = cell.getValue();
                        if (isAutoConventMyCompany) {
                            // A MyCompany fixed on the page is appended as an extra coordinate. It
                            // is the redirected member when Entity is on the page, the cell's own
                            // Entity member for an unresolved "$ECur", and otherwise the
                            // redirected member.
                            if (finalMyCompanyInPage && StringUtils.isNotEmpty(finalRedirectMyCompany)) {
                                if(finalEntityInPage){
                                    rowcolMemNum.add(finalRedirectMyCompany);
                                } else if ("$ECur".equals(finalRedirectMyCompany)){
                                    int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                    rowcolMemNum.add(rowcolMemNum.get(index));
                                }else{
                                    rowcolMemNum.add(finalRedirectMyCompany);
                                }
                                rowcols.add(DimTypesEnum.MYCOMPANY.getNumber());
                            }
                            // A MyCompany given by the cell's rows or columns as "MyCompany" is
                            // replaced in place by its association. "$ECur" resolves to this
                            // organisation when Entity is on the page, else to the cell's Entity
                            // member.
                            if (!finalMyCompanyInPage){
                                int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                                if (myCompanyIndex!=-1 && "MyCompany".equals(rowcolMemNum.get(myCompanyIndex))){
                                    String rediectMyCompany = assoMembs.contains(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") ? assoMembs.get(DimTypesEnum.MYCOMPANY.getNumber(), "MyCompany") : "MyCompany";
                                    if ("$ECur".equals(rediectMyCompany)){
                                        if(finalEntityInPage){
                                            rediectMyCompany = _ctx.getOrg();
                                        }else{
                                            int index = rowcols.indexOf(DimTypesEnum.ENTITY.getNumber());
                                            rediectMyCompany = rowcolMemNum.get(index);
                                        }
                                    }
                                    if ("$Cur".equals(rediectMyCompany))rediectMyCompany = "MyCompany";
                                    rowcolMemNum.set(myCompanyIndex, rediectMyCompany);
                                }
                            }
                        }
                        // 返回字符类型处理
                        if (cell.getValue()!=null && !(cell.getValue() instanceof Number)) {
                            Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
                            memberFromUserObjectDimNumbers.putAll(comMemMap);
                            int myCompanyIndex = rowcols.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
                            if (myCompanyIndex!=-1){
                                memberFromUserObjectDimNumbers.put(DimTypesEnum.MYCOMPANY.getNumber(), rowcolMemNum.get(myCompanyIndex));
                            }
                            //校验单元格的数据类型
                            DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(t.getModelId(), memberFromUserObjectDimNumbers,
                                    cachemap);
                            if(DataTypeEnum.TXT != typeEnum){
                                logs.add(getLog(cell.getFormula(), String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "OrgDataCollectService_10", "fi-bcm-business", new Object[0]), cell.getValue()),
                                        tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cid));
                                cell.setValue(null);
                                return;
                            }
                        } else if(!iSDistZeroAndNull && cell.getValue() != null && ((Number) cell.getValue()).doubleValue() == 0.0){
                            value = null;
                        }

                        if (!isCalStaging) {
                          DataCollectServiceHelper.saveSpreadData(t.getId(), rowcols.toArray(new String[] {}), rowcolMemNum.toArray(new String[] {}), value, _ctx.getOrg(), _ctx, dcsize);
                        } else {
                          cell.setUserObject("csv", true);//开启CellSetValue Status(csv)
                        }
                        successacctSum.incrementAndGet();
                    }
                } else if (cell.getValue() instanceof Exception) {
                    // Cells outside the first branch that hold an exception are logged and cleared
                    // without any save.
                    DynamicObject log = getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception) cell.getValue()), tmp, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()), cid);
                    collectExceptionLogs(logs, tipLogs, cell, log);
                    cell.setValue(null);
                } else if(!cell.getFormula().contains("@")){
                    // Cells outside the first branch that are not floating and hold no exception
                    // count as successes, even though nothing is saved for them here.
                    successacctSum.incrementAndGet();
                }
                if(cell.getValue() instanceof Exception){
                    cell.setValue(null);
                }
            }
        });
        _ctx.setCachemap(cachemap);
        return new Pair<>(logs, tipLogs);
    }

    private void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, AbstractFormula f, Object res) {
        // A formula whose result is a NotificationException becomes a tip log; any other result
        // becomes an error log.
        if (res instanceof NotificationException) {
            tipLogs.add(getTipLog(f));
        } else {
            logs.add(getLog(f));
        }
    }

    private static void collectExceptionLogs(List<DynamicObject> logs, List<DynamicObject> tipLogs, Cell cell, DynamicObject log) {
        // The same split for cells, decided by the cell's value. The type field of the prepared
        // log row is set to match.
        if (cell.getValue() instanceof NotificationException) {
            log.set("type", DataCollectLogEnum.TIP.index);
            tipLogs.add(log);
        } else {
            log.set("type", DataCollectLogEnum.ERROR.index);
            logs.add(log);
        }
    }

    private void excuteBizRules(String cur, long tid) {
      // Runs the template's save-time business rules for the EIRpt process first. Only when that
      // returns true does it run the ERAdj rules for the same organisation, year, period, scenario
      // and currency.
      BizRuleExecParam eiprtParam = getBizRuleExecParam(cur, "EIRpt");
      logger.info("Report_Refresh, EIRpt exec start");
      boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(tid, eiprtParam, ApplicationTypeEnum.CM);
      logger.info("Report_Refresh, EIRpt exec end");
      //EIRpt执行成功后执行ERAdj
      if(bizRuleExcResult){
        BizRuleExecParam eradjParam = getBizRuleExecParam(cur, "ERAdj");
        logger.info("Report_Refresh, ERAdj exec start");
        BizRuleExecStarter.execBizRule(tid, eradjParam, ApplicationTypeEnum.CM, null);
        logger.info("Report_Refresh, ERAdj exec end");
      }
    }

    private BizRuleExecParam getBizRuleExecParam(String cur, String process) {
      // Fills the common parameters with id and number pairs. Entity, currency and process are
      // resolved through MemberReader and must exist in the model.
      BizRuleExecParam p = new BizRuleExecParam(_ctx.getModelNum());
      IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(),_ctx.getOrg());
      IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(),cur);
      p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM,orgnode.getId(),_ctx.getOrg());
      p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM,_ctx.getFyId(),_ctx.getFyNum());
      p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM,_ctx.getPeriodId(),_ctx.getPeriodNum());
      p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM,_ctx.getScenarioId(),_ctx.getScenariodNum());
      p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM,curnode.getId(),curnode.getNumber());
      p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM,MemberReader.findMemberByNumber(_ctx.getModelNum(),PresetConstant.PROCESS_DIM,process).getId(),process);
      return p;
    }

    private String getValue(DynamicObject record, TemplateModel t, String field) {
        // Reads the record's field first. If the record is null or the field is empty, data and
        // spread JSON fall back to the template, and any other field stays empty.
        String value = record == null ? null : record.getString(field);
        if (StringUtils.isEmpty(value)) {
            if (SPREAD_JSON.equals(field)) {
                value = t.getRptSpreadJson();
            } else if ("data".equals(field)) {
                value = t.getRptData();
            }
        }
        return value;
    }

    /**
     * 初始化执行模板和已有的报表编制记录
     */
    private void checkModel(IDNumberTreeNode orgNode, List<Long> tmpids) {
        // Defaults the executed templates to every template in the member maps when the caller
        // gave none, and loads reportMap once. Both must happen before getSortTempids and
        // caculateByTemplate use them.
        if (_ctx.getAllExcuteTempIds() == null) {
            _ctx.setAllExcuteTempIds(tmpids);
        }
        if (reportMap == null) {
            reportMap = DataCollectServiceHelper.getReports(_ctx, orgNode.getId(), orgNode.getNumber(),
                _ctx.getAllExcuteTempIds());
        }
    }

    /**
     * 不区分报表直接计算
     */
    private void caculateWithoutTmp() {
      // Groups pending formulas by organisation number and evaluates each group with
      // calculateOtherFormula and no sheet. The currency comes from the member map under template
      // id 0 when present. The call passes tmpId 1 and accountreclass 0; tmpId 1 makes getCalCtx
      // skip the template lookup.
      Multimap<String, AbstractFormula> orgformula = HashMultimap.create();
        for (AbstractFormula f : formulas) {
            orgformula.put(f.getOrgMemberNum(), f);
        }
        for (String org : orgformula.keySet()) {
            String cur = null;
            if(_ctx.getComMemMaps().containsKey(0L)){
              cur = _ctx.getComMemMaps().get(0L).get(DimTypesEnum.CURRENCY.getNumber());
            }
            calculateOtherFormula(1, 0, Lists.newArrayList(orgformula.get(org)), cur, null);
        }
    }

    /**
     * 新建报表编制记录
     */
    private DynamicObject getNewReport(long orgId, TemplateModel t,
                                       DynamicObject orgTemplate) {
        // Creates a report record in weaving state for the organisation, template and template
        // currency, and saves it at once. Data comes from the organisation's own template when
        // that has any, else from the template. The saved copy goes into reportMap and is
        // returned, so later updates act on the stored row.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        record.set("fyear", _ctx.getFyId());
        record.set(PERIOD, _ctx.getPeriodId());
        record.set("scene", _ctx.getScenarioId());
        record.set(CURRENCY, _ctx.getCurrencyId(t.getId()));
        record.set("entity", orgId);
        record.set(MODEL, _ctx.getModelId());
        record.set(TEMPLATE, t.getId());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", TimeServiceHelper.now());
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        String data = (orgTemplate == null || StringUtil.isEmptyString(orgTemplate.getString("data"))) ? getValue(record, t, "data") : orgTemplate.getString("data");
        record.set("data", data);
        Object[] save = BusinessDataWriter.save(record.getDataEntityType(), new Object[] {record});
        reportMap.put(t.getId(), (DynamicObject) save[0]);
        return (DynamicObject) save[0];
    }

    private DynamicObject getTipLog(AbstractFormula f) {
        // Builds the error-style row for the formula and retypes it as a tip.
        DynamicObject log = getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(),
            f.getRowcolMemNum(), f.getCellID());
        log.set("type", DataCollectLogEnum.TIP.index);
        return log;
    }

    private DynamicObject getLog(AbstractFormula f) {
        return getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(),
            f.getRowcolMemNum(), f.getCellID());
    }

    private DynamicObject getLog(String formula, String error, long tmpId,
                                 String point, int cellid) {
        // For cell-based logs, the position string from ExcelUtils.xy2Pos is stored as the
        // dimensions text.
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        log.set("dims", point);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols,
                                 String[] rowcolMemNum, int cellid) {
        // The dimensions text is the template's page members from getDimensionText, followed by
        // ",short:member" for each row and column pair. Page text P with Account=A100 gives
        // "P,<Account short code>:A100". When the two arrays differ in length, the row is returned
        // without dimensions.
        DynamicObject log = packLog(formula, error, tmpId, cellid);
        StringBuilder dims = new StringBuilder(getDimensionText(tmpId, _ctx.getOrg()));
        if (rowcolMemNum.length != rowcols.length) {
            return log;
        }
        for (int i = 0; i < rowcols.length; i++) {
            dims.append(',').append(DimTypesEnum.getShortNumberByNumber(rowcols[i])).append(':')
                .append(rowcolMemNum[i]);
        }
        log.set("dims", dims.toString());
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    private DynamicObject packLog(String formula, String error, long tmpId, int cellid) {
        // Fills the fields shared by every collection log. The error text is cut to its first 2000
        // characters, and the type starts as ERROR for callers to change.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
        log.set(MODEL, _ctx.getModelId());
        log.set("collecttime", collectTime);
        log.set("collector", _ctx.getUserId());
        log.set("fy", _ctx.getFyId());
        log.set(PERIOD, _ctx.getPeriodId());
        log.set("scenario", _ctx.getScenarioId());
        if (StringUtils.isNotEmpty(error)) {
            log.set(ERROR, error.length() > 2000 ? error.substring(0, 2000) : error);
        }
        log.set(DATA_FROM, formula);
        log.set(TEMPLATE, tmpId);
        log.set("org", _ctx.getBaseOrgId());
        log.set("cellid", cellid);
        log.set("type", DataCollectLogEnum.ERROR.index);
        return log;
    }

    private void saveOneSpread(AbstractFormula f) {
        // Writes a formula's result only when it has no message. Any exception while saving is
        // logged and becomes the "save to report failed" message, which calculateOtherFormula then
        // reports.
        try {
            if (StringUtils.isEmpty(f.getMsg())) {
                DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(), f.getResult(), f.getOrgMemberNum(), _ctx, dcsize);
            }
        } catch (Exception e) {
            logger.error("saveOneSpread error:\n" + e);
            f.setMsg(ResManager
                .loadKDString("存入报表失败", "OrgDataCollectService_8", "fi-bcm-business", new Object[0]));
        }
    }

    public void saveLog(List<AbstractFormula> formulas) {
        // Writes one error log per formula and adds all of them to failacctSum, without the
        // batchlogsize limit used elsewhere.
        List<DynamicObject> logs = new ArrayList<>();
        formulas.forEach(f -> logs.add(getLog(f)));
        if(!logs.isEmpty()){
          BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
        }
        this.failacctSum += formulas.size();
    }

    public int getFailacctSum() {
        return failacctSum;
    }

    public int getSuccessacctSum() {
        return successacctSum.get();
    }

    public List<AbstractFormula> getFormulas() {
        return formulas;
    }

    /**
     * 批量收集公式，达到批次大小时计算
     */
    private class BatchFormulaList {
        /**
         * Buffers formulas for one template and calls calculateOtherFormula with the stored
         * template, reclass, currency and sheet whenever dcsize is reached. run flushes the rest
         * and must be called once at the end. add checks after each formula, addAll only after the
         * whole collection, so addAll of 25000 formulas with dcsize 10000 runs one batch of 25000.
         */
        private List<AbstractFormula> acctFloatList = new ArrayList<>();
        private long tmp;
        private int accountreclass;
        private String currency;
        private Sheet sheet;

        int size() {
            return acctFloatList.size();
        }

        BatchFormulaList(long tmp, int accountreclass, String currency, Sheet sheet){
            this.tmp = tmp;
            this.accountreclass = accountreclass;
            this.currency = currency;
            this.sheet = sheet;
        }
        
        void add(AbstractFormula formula) {
            acctFloatList.add(formula);
            checkAndRun();
        }

        void addAll(Collection<? extends AbstractFormula> c) {
            acctFloatList.addAll(c);
            checkAndRun();
        }
        
        private void checkAndRun() {
            if (acctFloatList.size() >= dcsize) {
                run();
            }
        }
        
        private void run() {
            // An empty buffer does nothing; the buffer is cleared after each run, so no formula is
            // calculated twice.
            if(!acctFloatList.isEmpty()) {
                LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin calculateOtherFormula", _ctx.getOrg(), tmpId));
                calculateOtherFormula(tmp, accountreclass, acctFloatList, currency, sheet);
                LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: end calculateOtherFormula", _ctx.getOrg(), tmpId));
                acctFloatList.clear();
            }
        }
    }

    public static void analyNotAcctFormula(BatchFormulaList acctFloatList,
                                           AbstractFormula formula, Map<String, Set<String>> dimToMembs) {
        // Expands a non-ACCT formula that floats on exactly one dimension: each member replaces
        // every "@" in the formula text and member key. Members {A, B} with member key "X|@" give
        // two formulas with member keys "X|A" and "X|B". Other dimension counts produce nothing.
        if (dimToMembs.size() == 1) {
            for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
                for (String floatMember : entry.getValue()) {
                    String datafrom = formula.getFormulaStr();
                    datafrom = datafrom.replaceAll("@", floatMember);
                    String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
                    membkey = membkey.replaceAll("@", floatMember);
                    AbstractFormula dy = getFloatFormula(formula, datafrom, membkey);
                    acctFloatList.add(dy);
                }
            }
        }
    }

    /**
     * 参数浮动公式逐层展开
     */
    public static void analyParamFloatFormula(List<String> dims, Map<String, Set<String>> dim2mems, Map<String, List<String>> dim2params, AbstractFormula formula
            , int layer, BatchFormulaList resultFormulas, List<AbstractFormula> logs) {
        // Expands a formula floating on several dimensions one layer at a time. For the layer's
        // dimension it finds the parameter written as "param|@", writes "param|member" for each
        // member and puts that member in the dimension's position, recursing to the last layer,
        // whose results go to the batch. Two dimensions with 2 and 3 members give 6 formulas. A
        // missing mapping logs and stops that branch.
        int dimSize = dims.size();
        if (layer == dimSize) {
            return;
        }
        String formulaStr = formula.getFormulaStr();
        String dim = dims.get(layer);
        List<String> params = dim2params.get(dim);
        int paramIndex = getParamIndex(formula, logs, formulaStr, params);
        if (paramIndex == -1) return;
        String param = params.get(paramIndex);
        String regex = param + "\\|@";
        String[] rowcolMemNum = formula.getRowcolMemNum();
        List<String> rowcols = Arrays.asList(formula.getRowcols());
        int index = rowcols.indexOf(dim);
        int layerIndex = dimSize - 1;
        for (String mem : dim2mems.get(dim)) {
            String tmpFormula = formulaStr.replaceAll(regex, param + "|" + mem);
            String[] cloneRowColMem = rowcolMemNum.clone();
            cloneRowColMem[index] = mem;
            AbstractFormula newFormula = getFloatFormula(formula, tmpFormula, cloneRowColMem);
            if (layer == layerIndex) {
                // 最终输出结果
                resultFormulas.add(newFormula);
            } else {
                //继续处理下一层
                analyParamFloatFormula(dims, dim2mems, dim2params, newFormula, layer + 1,
                        resultFormulas, logs);
            }
        }
    }

    private static int getParamIndex(AbstractFormula formula, List<AbstractFormula> logs,
                                     String formulaStr, List<String> params) {
        //判断是否维度有参数映射，公式是否包括参数语法
        if (CollectionUtils.isEmpty(params)) {
            return returnErrorIndex(formula, logs, ResManager.loadKDString("参数缺少维度映射", "OrgDataCollectService_14", "fi-bcm-business", new Object[0]));
        }
        for (int i = 0; i < params.size(); i++) {
            String param = params.get(i);
            if (formulaStr.contains(param + "|@")) {
                return i;
            }
        }
        if (formulaStr.contains("@")) {
            return returnErrorIndex(formula, logs, ResManager.loadKDString("参数缺少维度映射", "OrgDataCollectService_14", "fi-bcm-business", new Object[0]));
        }
        return returnErrorIndex(formula, logs, ResManager.loadKDString("维度缺少参数映射", "OrgDataCollectService_16", "fi-bcm-business", new Object[0]));
    }

    private static int returnErrorIndex(AbstractFormula formula, List<AbstractFormula> logs, String msg) {
        // Records a copy of the formula carrying the message, and returns -1 so the caller can
        // stop early.
        AbstractFormula logDy = genFormulaLog(formula, formula.getFormulaStr(), msg);
        logs.add(logDy);
        return -1;
    }

    /**
     * 检查公式中是否有满足条件的函数
     *
     * @param formula formula
     */
    private static void functionTypeCheck(String formula, AtomicBoolean isCheck, Predicate predicate) {
      // Parses the formula with the Excel formula parser and lets AnalysisFormulaUtil set isCheck
      // when a function matches the predicate. A parse failure is only logged, and a null
      // expression is passed on.
      Expression exp = null;
      try {
        exp = ExcelFormulaPaserHelper.parse(formula);
      } catch (Exception e) {
        logger.error(e);
      }
      AnalysisFormulaUtil.functionTypeCheckByExpression(exp, isCheck, predicate);
    }

    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String membkey) {
        // Re-parses the replaced text with the base formula's parameters and splits the
        // "|"-separated member key; an empty key gives one empty member.
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(membkey.split("\\|"));
        return formulaModel;
    }

    public static AbstractFormula getFloatFormula(AbstractFormula baseFormula, String datafrom, String[] cloneRowColMem) {
        AbstractFormula formulaModel = genFormula(baseFormula, datafrom);
        formulaModel.setRowcolMemNum(cloneRowColMem);
        return formulaModel;
    }

    private static AbstractFormula genFormula(AbstractFormula baseFormula, String datafrom) {
        // Carries over template, organisation, row and column dimensions, cell id and autoConvent.
        // The member list and the message are not carried over; callers set them.
        AbstractFormula formulaModel = ParseFormula.parse(datafrom, baseFormula.getParams(), new AccountCheckParser());
        formulaModel.setTempleId(baseFormula.getTempleId());
        formulaModel.setOrgMemberId(baseFormula.getOrgMemberId());
        formulaModel.setOrgMemberNum(baseFormula.getOrgMemberNum());
        formulaModel.setRowcols(baseFormula.getRowcols());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setCellID(baseFormula.getCellID());
        formulaModel.setAutoConvent(baseFormula.getAutoConvent());
        return formulaModel;
    }

    /**
     * 区分浮动与非浮动公式并计算
     */
    private List<AbstractFormula> anayFloatAndCaculateFormula(long tmp, int accountreclass,
        Collection<AbstractFormula> allformulas, String currency, Sheet sheet) {
        // Splits a template's formulas. Those with a float area and @ are floating, each getting
        // an autoConvent decided once per float area; the rest are calculated as they are.
        // Batchable floating formulas go to collectFloatCal. The others are expanded through
        // generateFloatAcctDy into a BatchFormulaList, the fixed ones are appended, and run
        // flushes the remainder. Returns expansion error formulas for the caller to log.
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: begin anayFloatAndCaculateFormula", _ctx.getOrg(), tmp));
        List<AbstractFormula> floatAcctList = new ArrayList<>();
        List<AbstractFormula> acctList = new ArrayList<>(allformulas);
        List<AbstractFormula> batchCalList = new ArrayList<>();
        DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
        Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
      HashMap<String, Integer>  formulaArea2AutoConvent = new HashMap<>(16);
        allformulas.forEach(f->{
          // 处理浮动公式
          String floatarea = f.getFloatarea();
          if (StringUtils.isNotEmpty(floatarea)) {
            // 相同的浮动区域只计算一次
            BasePointInfo base = null;
            PositionInfo position = null;
            if ( f.getFormulaStr().contains("@")) {
              // The first formula of an area looks for the base point whose original dynamic range
              // contains the area, and the outcome is cached per area. When no base point is found
              // nothing is cached, so the next formula of that area searches again.
              if (!formulaArea2AutoConvent.containsKey(floatarea)){
                for (PositionInfo positionInfo : spreadManager.getAreaManager()
                    .getPostionInfoSet()) {
                  for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    String spreadArea = basePointInfo.getOriginalDynaRange();
                    if (SpreadAreaUtil.isInArea(floatarea, spreadArea)) {
                      base = basePointInfo;
                      position = positionInfo;
                      break;
                    }
                  }
                  if (base != null) {
                    break;
                  }
                }
                if (base == null) {
                  f.setMsg("Float area not exist");
                } else {
                  boolean myCompanyInRowCol = Arrays.asList(f.getRowcols())
                          .contains(DimTypesEnum.MYCOMPANY.getNumber());
                  // When MyCompany is among the formula's dimensions, a hidden floated MyCompany
                  // line whose numbers come from Entity means ECUR, which uses the row's entity;
                  // anything else gives -1, no conversion. Otherwise the base point's setting
                  // applies only when CM043 is on.
                  if(myCompanyInRowCol){
                   BasePointInnerLineInfo mcLine =  base.getBasePointInnerLineInfo().stream().filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
                   if(mcLine != null && mcLine.isFloated() && mcLine.isIshide() && "Entity".equals(mcLine.getNumberfrom())){
                     f.setAutoConvent(PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                     formulaArea2AutoConvent.put(floatarea,PositionInfo.MyCompanyAutoConvent.ECUR.getIndex());
                   }else {
                     f.setAutoConvent(-1);
                     formulaArea2AutoConvent.put(floatarea,-1);
                   }
                  }else {
                    if (isAutoConventMyCompany) {
                      int autoConvent = base.getMyCompanyAutoConvent(position).getIndex();
                      f.setAutoConvent(autoConvent);
                      formulaArea2AutoConvent.put(floatarea,autoConvent);
                    }else {
                      f.setAutoConvent(-1);
                      formulaArea2AutoConvent.put(floatarea,-1);
                    }
                  }
                }
              }else {
                f.setAutoConvent(formulaArea2AutoConvent.get(floatarea));
              }
              // 浮动公式
              if(openBatchCal && CollectCalculateHelp.canBatchCal(f)){
                batchCalList.add(f);
              } else {
                floatAcctList.add(f);
              }
              acctList.remove(f);
            }
          }
        });
        // 可批量计算的浮动公式
        if(batchCalList.size() > 0){
          collectFloatCal(tmp, accountreclass, currency, batchCalList, glDimToBcmDim);
        }
        BatchFormulaList acctFloatList = new BatchFormulaList(tmp, accountreclass, currency, sheet);
        List<AbstractFormula> logs = new ArrayList<>(16);
        for (AbstractFormula formula : floatAcctList) {
            Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(formula.getTempleId(),
                formula.getFloatarea());
            Map<String, List<String>> floatDim2ParamMap = AnalysisFormulaUtil.getFloatDim2ParamMap(_ctx.getModelId());
            List<List<String>> dimValue = new ArrayList<>();
            logs.addAll(generateFloatAcctDy(glDimToBcmDim, acctFloatList, formula, dimToMembs,dimValue,floatDim2ParamMap));
        }
        //非浮动公式直接计算
        acctFloatList.addAll(acctList);
        //计算剩余公式
        acctFloatList.run();
        return logs;
    }

    /**
     * 批量计算浮动公式
     */
    private void collectFloatCal(long tmp, int accountreclass, String currency, List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
      // Calculates batchable floating formulas grouped by float area. Areas with the same floating
      // scope share one CollectCalculateService: their formulas build the reference parameters,
      // are registered, and are calculated in one calculateCollect. Each returned pack key then
      // fills the formulas' @ members, collectValue2Olap saves the values, and trace data is
      // staged. Failures and tips are saved at the end.
      Map<String, List<AbstractFormula>> formulaByArea = batchCalList.stream()
            .collect(Collectors.groupingBy(formula -> formula.getFloatarea()));
      TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(tmp);
      Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope =  formulaByArea.keySet().stream().collect(Collectors.toMap(area -> area, area -> AnalysisFormulaUtil.getFloatDimmScope(templateModel, area)));
      Map<String,List<String>> sameScopeArea = groupAreaByFloatDim(area2scope);
      LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish groupAreaByFloatDim %d", _ctx.getOrg(), tmp,sameScopeArea.size()));
      Table<String, String, String> assoMembs = ThreadCache.get("assoMembInModel", () -> AssoStorageMemUtil.getAllAssoMembers(_ctx.getModelNum()));
      boolean myCompanyInPage = false;
      boolean isMyCompanyInPage = false;
      Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
      if (isAutoConventMyCompany && comMemMap.containsKey(DimTypesEnum.MYCOMPANY.getNumber())){
          myCompanyInPage = true;
          isMyCompanyInPage = "MyCompany".equals(comMemMap.get(DimTypesEnum.MYCOMPANY.getNumber()));
      }
      List<AbstractFormula> failFormula = Lists.newArrayList();
      List<AbstractFormula> tipFormula = Lists.newArrayList();
      List<DynamicObject> logs = new ArrayList<>(10);
      for(List<String> areas: sameScopeArea.values()){
        List<AbstractFormula> formulaList = new ArrayList<>(16);
        for(String area: areas){
          //按区域计算
          formulaList.addAll(formulaByArea.get(area));
        }
        RefParamResult refParamResult = CollectCalculateHelp.packRefParam(
            formulaList, glDimToBcmDim);
        // A group without reference parameters has nothing to fetch and is skipped.
        if(refParamResult.getRefParam() == null || refParamResult.getRefParam().isEmpty()){
          continue;
        }
        CollectCalculateService collectCalculateService = getCollectCalculateService(tmp,
            accountreclass, currency, refParamResult);

        List<Pair<List<ExpressStatus>, List<AbstractFormula>>> statusAndBatchFormuls =  addBatchFormula(formulaByArea,
                failFormula, tipFormula, areas, collectCalculateService);
        collectCalculateService.calculateCollect();
        Map<String, Object> collectResultSet = collectCalculateService.getCollectResultSet();
        ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
        for(Pair<List<ExpressStatus>, List<AbstractFormula>> statusAndBatchFormul: statusAndBatchFormuls){
          List<ExpressStatus> statusList = statusAndBatchFormul.p1;
          List<AbstractFormula> batchCalFromula = statusAndBatchFormul.p2;
          List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFromula,
              collectResultSet, _ctx.getModelId(), refParamResult.getGlMem2BcmMems(), failFormula);
          batchCalFromula = checkCM014(batchCalFromula);
          if(batchCalFromula.isEmpty()){
            continue;
          }
          LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: finish batchCaculateFormula, statusListSize %d", _ctx.getOrg(), tmp, batchCalFromula.size()));
          HashMap<String, String> protoComMems = new HashMap<>(16);
          Map<String, String> comMems = _ctx.getComMemMaps().get(tmp);
          for(Map.Entry<String, String> entry: comMems.entrySet()){
            String dim = entry.getKey();
            if(ObjectUtils.equals(dim, batchCalFromula.get(0).getRowcols())){
              continue;
            }
            protoComMems.put(dim, entry.getValue());
          }
          Map<Integer, Pair<List<String>,  List<String>>> index2formulaGlDim = new HashMap<>(10);

          for(int i = 0; i < batchCalFromula.size(); i++){
            Pair<List<String>, List<String>> pair = CollectCalculateHelp.getFormulaDimPair(batchCalFromula.get(i).getFormulaStr());
            index2formulaGlDim.put(i, pair);
          }
          // When the Entity coordinate itself floats, the organisation is known only per pack key,
          // so MyCompany is resolved per key further down; otherwise it is resolved once per
          // formula just below.
          boolean isEntityFloat = false;
          int entityIndex = -1;
          if (!batchCalFromula.isEmpty()) {
            AbstractFormula f = batchCalFromula.get(0);
            ArrayList<String> rowcolList = new ArrayList<>(10);
            String[] rowcols =f.getRowcols();
            CollectionUtils.addAll(rowcolList, rowcols);
            entityIndex = rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber());
            if (entityIndex!=-1) {
                ArrayList<String> rowcoMemlList = new ArrayList<>(10);
                String[] rowcolMemNum = f.getRowcolMemNum();
                CollectionUtils.addAll(rowcoMemlList, rowcolMemNum);
                String entityNum = rowcoMemlList.get(entityIndex);
                isEntityFloat = "@".equals(entityNum);
            }
          }
          if (!isEntityFloat) {
              for (AbstractFormula formula : batchCalFromula) {
                  if (!myCompanyInPage || (myCompanyInPage && isAutoConventMyCompany)) {
                      dealFormulaMyCompany(assoMembs, myCompanyInPage, isMyCompanyInPage, formula, _ctx.getOrg());
                  }
              }
          }
          LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template %s: packKyesSize : %d个", _ctx.getOrg(), tmp, packKeys.size()));
          // For each key, the service is reset and the formulas registered again, and each formula
          // is evaluated with that key's members. statusList is refilled in the order of
          // batchCalFromula, so index i refers to the same formula in both.
          for(IPackKey key: packKeys){
            statusList.clear();
            collectCalculateService.reset();
            collectCalculateService.get_cs().setOpenTrace(isOpenTrace);
            for(AbstractFormula formula: batchCalFromula){
              statusList.add(collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr()));
            }
              String orgNum = getOrgNum(batchCalFromula, isEntityFloat, entityIndex, (PackKey)key);
              for(int i = 0; i < statusList.size(); i++){
              AbstractFormula formula = batchCalFromula.get(i);
              String[] rowcols = formula.getRowcols();
              String[] rowcolMemNum = formula.getRowcolMemNum();
              String[] dimMems = fillDimMems(rowcolMemNum, (PackKey)key);
              // With Entity floating, MyCompany coordinates are rebuilt for each key from that
              // key's organisation.
              if ((!myCompanyInPage || (myCompanyInPage && isAutoConventMyCompany)) && isEntityFloat && StringUtils.isNotEmpty(orgNum)) {
                  Pair<List<String>, List<String>> pair = dealMycompanyByRowCol(assoMembs, myCompanyInPage, isMyCompanyInPage, orgNum, formula, rowcols, dimMems);
                  rowcols = pair.p1.toArray(new String[0]);
                  dimMems = pair.p2.toArray(new String[0]);
              }
              String formulaStr = formula.getFormulaStr();
              Object value = collectCalculateService.evalExpress(statusList.get(i) , key, handle);
              if (value instanceof Exception) {
                formula.setMsg(((Exception)value).getMessage());
                failFormula.add(formula);
              } else {
                collectValue2Olap(tmp, rowcols, logs, dimMems, formulaStr, value);
                //收集数据追溯
                collectTraceData(statusList.get(i),collectCalculateService,
                    protoComMems, rowcols, dimMems,
                    index2formulaGlDim.get(i),
                    glDimToBcmDim, refParamResult.getGlDimBcmMem2GlMems());
                //错误信息收集
                collectErrorMesg(tmp, logs, statusList, collectCalculateService, i,
                    rowcols, dimMems, formulaStr);
              }
            }
            //计算成功数计数
            if(successacctSum.get() == 0 && logs.size() == 0){
              successacctSum.addAndGet(formulaList.size());
            }
          }
        }
        LOGGER.info(String.format("bcm_calculateByTemplate %s entity's template finish packKey calculate", _ctx.getOrg(), tmp));
      }
      saveFailLog(failFormula, logs);
      saveTipLog(tipFormula);
    }

  private List<Pair<List<ExpressStatus>,List<AbstractFormula>>> addBatchFormula(
      Map<String, List<AbstractFormula>> formulaByArea, List<AbstractFormula> failFormula,
      List<AbstractFormula> tipFormula, List<String> areas,
      CollectCalculateService collectCalculateService) {
    // Registers each area's formulas with the shared service in area order, and returns for each
    // area the registered statuses paired with their formulas. Rejected formulas go to the fail or
    // tip lists.
    List<Pair<List<ExpressStatus>,List<AbstractFormula>>> statusAndBatchFormuls = new ArrayList<>(10);
    for(String area: areas){
      List<ExpressStatus> statusList = new ArrayList<>(10);
      List<AbstractFormula> batchCalFromula = new ArrayList<>(10);
      collectCalFormula(formulaByArea.get(area), collectCalculateService, statusList,
          batchCalFromula, failFormula, tipFormula);
      Pair<List<ExpressStatus>,List<AbstractFormula>> pair = new Pair<>(statusList, batchCalFromula);
      statusAndBatchFormuls.add(pair);
    }
    return statusAndBatchFormuls;
  }

  private static Map<String, List<String>>  groupAreaByFloatDim(
      Map<String, Map<String, List<DynaMembScopeInfo>>> area2scope) {
    //按浮动范围相同的区域分组
    Map<String,List<String>>  sameScopeArea = new HashMap<>(16);
    ArrayList<String> sameArea = new ArrayList<>();
    for(Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> entity: area2scope.entrySet()){
        Map<String, List<DynaMembScopeInfo>> scope = entity.getValue();
        Set<String> dims = scope.keySet();
        String area = entity.getKey();
        for(Map.Entry<String, Map<String, List<DynaMembScopeInfo>>> entityScope: area2scope.entrySet()){
          String scopeArea = entityScope.getKey();
          if(sameArea.contains(scopeArea)){
            continue;
          }
          if(ObjectUtils.equals(area, scopeArea)){
            sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>(10)).add(scopeArea);
            sameArea.add(scopeArea);
            continue;
          }
          Map<String, List<DynaMembScopeInfo>> scopeValue = entityScope.getValue();
          Set<String> scopeDims = scopeValue.keySet();
          // Scopes are equal when they have the same set of dimensions and each dimension's scope
          // list holds the same elements. Every dimension must match before the area is added,
          // and it is added only once.
          if(dims.size() == scopeDims.size() && dims.containsAll(scopeDims)){
            boolean sameScope = true;
            for(String dim: dims){
              List<DynaMembScopeInfo> scopeInfos = scope.get(dim);
              List<DynaMembScopeInfo> dynaMembScopeInfos = scopeValue.get(dim);
              if(!(scopeInfos.size() == dynaMembScopeInfos.size() && scopeInfos.containsAll(dynaMembScopeInfos))){
                sameScope = false;
                break;
              }
            }
            if(sameScope){
              sameScopeArea.computeIfAbsent(area, e -> new ArrayList<>()).add(scopeArea);
              sameArea.add(scopeArea);
            }
          }
        }
    }
    return sameScopeArea;
  }


  private Pair<List<String>, List<String>> dealMycompanyByRowCol(
      Table<String, String, String> assoMembs, boolean myCompanyInPage,
      boolean isMyCompanyInPage, String orgNum, AbstractFormula formula, String[] rowcols,
      String[] dimMems) {
    // Returns new dimension and member lists for one key. With MyCompany on the page as MyCompany,
    // a MyCompany coordinate is appended from getRedirectMyCompany. With MyCompany off the page
    // and conversion enabled, an existing MyCompany member is replaced by the key's organisation.
    List<String> rowcolList = new ArrayList<>(10);
    List<String> rowcolMemNumlist = new ArrayList<>(10);
    CollectionUtils.addAll(rowcolList, rowcols);
    CollectionUtils.addAll(rowcolMemNumlist, dimMems);
    if (isMyCompanyInPage) {
        rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
        String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
        rowcolMemNumlist.add(redirectMyCompany);
    }else if(!myCompanyInPage && formula.getAutoConvent() != -1){
        int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
        if (myCompanyIndex!=-1) {
            rowcolMemNumlist.set(myCompanyIndex, orgNum);
        }
    }
    return new Pair<>(rowcolList, rowcolMemNumlist);
  }

  private String getOrgNum(List<AbstractFormula> batchCalFromula, boolean isEntityFloat, int entityIndex, PackKey key) {
    // For entity-floating formulas, the organisation is the Entity member after the first
    // formula's @ members are filled from the key. Otherwise it is an empty string, which turns
    // off per-key MyCompany handling.
    String orgNum = "";
    if (isEntityFloat) {
          AbstractFormula formula = batchCalFromula.get(0);
          String[] rowcolMemNum = formula.getRowcolMemNum();
          String[] dimMems = fillDimMems(rowcolMemNum, key);
          orgNum = dimMems[entityIndex];
    }
    return orgNum;
  }

  private static void dealFormulaMyCompany(Table<String, String, String> assoMembs,
                                           boolean myCompanyInPage, boolean isMyCompanyInPage,
                                           AbstractFormula formula, String org1) {
        // Adjusts the formula's own dimension and member arrays, and leaves them unchanged when
        // MyCompany is on the page and already among the dimensions. The organisation is the
        // formula's Entity member if present, else org1. With MyCompany on the page as MyCompany,
        // a coordinate is appended, with "$ECur" meaning that organisation. When MyCompany is off
        // the page and conversion is not -1, an existing MyCompany member becomes the
        // organisation.
        ArrayList<String> rowcolList = new ArrayList<>(10);
        String[] rowcols = formula.getRowcols();
        CollectionUtils.addAll(rowcolList, rowcols);
        if (myCompanyInPage && rowcolList.contains(DimTypesEnum.MYCOMPANY.getNumber())) {
            return;
        }
        boolean entityInPageView = true;
        if (rowcolList.contains(DimTypesEnum.ENTITY.getNumber())) {
            entityInPageView = false;
        }
        ArrayList<String> rowcolMemNumlist = new ArrayList<>(10);
        String[] rowcolMemNum = formula.getRowcolMemNum();
        CollectionUtils.addAll(rowcolMemNumlist, rowcolMemNum);
        String orgNum = entityInPageView ? org1 : rowcolMemNumlist.get(rowcolList.indexOf(DimTypesEnum.ENTITY.getNumber()));
        if (isMyCompanyInPage) {
            rowcolList.add(DimTypesEnum.MYCOMPANY.getNumber());
            String redirectMyCompany = getRedirectMyCompany(assoMembs, formula, orgNum);
            if ("$ECur".equals(redirectMyCompany)) {
                redirectMyCompany = orgNum;
            }
            rowcolMemNumlist.add(redirectMyCompany);
        }else if (!myCompanyInPage && formula.getAutoConvent() != -1) {
            int myCompanyIndex = rowcolList.indexOf(DimTypesEnum.MYCOMPANY.getNumber());
            if (myCompanyIndex != -1) {
                rowcolMemNumlist.set(myCompanyIndex, orgNum);
            }
        }
        formula.setRowcols(rowcolList.toArray(new String[0]));
        formula.setRowcolMemNum(rowcolMemNumlist.toArray(new String[0]));
    }
    private void collectTraceData(ExpressStatus status,
      CollectCalculateService collectCalculateService, HashMap<String, String> protoComMems,
      String[] rowcols, String[] rowcolMemNum,
      Pair<List<String>, List<String>> formulaGlDims,
      Map<String, String> glDimToBcmDim,
      HashMultimap<String, String> glDimBcmMem2GlMems) {
    // Clones the common members for each value so trace entries do not share a map. It overlays
    // the concrete coordinates, translates entity and currency for a translated currency while
    // keeping an explicit entity, and stages the entry.
    HashMap<String, String> mems = (HashMap<String, String>) protoComMems.clone();
    if (isOpenTrace) {
        DataTraceFrom dc = collectCalculateService.get_cs().getCollectFormulaForTrace(status, Arrays.asList(rowcols),
            Arrays.asList(rowcolMemNum),
            formulaGlDims, glDimToBcmDim, glDimBcmMem2GlMems, false);
        if (dc != null) {
            String originalOrg = null;
            for (int j = 0; j < rowcols.length; j++) {
                mems.put(rowcols[j], rowcolMemNum[j]);
                if (rowcols[j].equals(DimTypesEnum.ENTITY.getNumber())) {
                    originalOrg = rowcolMemNum[j];
                }
            }
            if (CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))) {
                Pair<String, String> p = TransMemberUtil
                    .transOrgAndCurbyOrgId(_ctx.getModelId(), _ctx.getOrgId(),
                        mems.get(DimTypesEnum.PROCESS.getNumber()),
                        mems.get(DimTypesEnum.CURRENCY.getNumber()),
                        0, 0);
                mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
                mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
            }
            if (originalOrg != null) {
                mems.put(DimTypesEnum.ENTITY.getNumber(), originalOrg);
            }
            dtfs.saveCellDataTemp(mems, dc, 1);
        }
    }
  }

  private void collectErrorMesg(long tmp, List<DynamicObject> logs,
      List<ExpressStatus> statusList, CollectCalculateService collectCalculateService, int i,
      String[] rowcols, String[] dimMems, String formulaStr) {
    // Adds at most one log per formula, for the first child expression that has a message in the
    // service's error map.
    Map<String, String> errorMsg = collectCalculateService.get_cs().getErrorMsg();
    if(errorMsg.size() == 0){
      return;
    }
    for(String e:statusList.get(i).getChildParseExpr()){
      if(errorMsg.get(e) != null){
        logs.add(getLog(formulaStr, errorMsg.get(e), tmp, rowcols, dimMems, 0));
        break;
      }
    }
  }

  private List<AbstractFormula> checkCM014(List<AbstractFormula> batchCalFromula) {
    // With the string check on, every formula is kept; otherwise formulas that already carry a
    // message are dropped.
    return batchCalFromula.stream().filter(formula -> isStringCheck || formula.getMsg() == null).collect(Collectors.toList());
  }

  private void saveFailLog(List<AbstractFormula> failFormula, List<DynamicObject> logs) {
    // Counts every value log but writes only batchlogsize of them, then logs every failed formula
    // through saveLog, which counts those too.
    if(!logs.isEmpty()){
      this.failacctSum += logs.size();
      logs = logs.stream().limit(batchlogsize).collect(Collectors.toList());
      BusinessDataWriter.save(logs.get(0).getDynamicObjectType(), logs.toArray());
    }
    saveLog(failFormula);
  }

  private void saveTipLog(List<AbstractFormula> tipFormula) {
    // Writes one tip log per formula and adds them to tipLogSum.
    List<DynamicObject> tipLogs = new ArrayList<>(10);
    tipFormula.forEach(f->{
      tipLogs.add(getTipLog(f));
    });
    if(!tipLogs.isEmpty()){
      BusinessDataWriter.save(tipLogs.get(0).getDynamicObjectType(), tipLogs.toArray());
    }
    this.tipLogSum += tipLogs.size();
  }

  private void collectCalFormula(List<AbstractFormula> batchCalList,
      CollectCalculateService collectCalculateService, List<ExpressStatus> statusList,
      List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula,
      List<AbstractFormula> tipFormula) {
    // A formula that arrives with a message is a failure. A registration exception sets the
    // message: a NotificationException makes the formula a tip, anything else a failure. Only
    // registered formulas are paired with their status, keeping both lists aligned by index.
    for(AbstractFormula formula: batchCalList){
      if(StringUtils.isNotEmpty(formula.getMsg())){
        failFormula.add(formula);
      } else {
        ExpressStatus expressStatus = collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr());
        if(expressStatus.hasException()){
          formula.setMsg(expressStatus.getException().getMessage());
          if(expressStatus.getException() instanceof NotificationException){
            tipFormula.add(formula);
            continue;
          }
          failFormula.add(formula);
          continue;
        }
        statusList.add(expressStatus);
        batchCalFromula.add(formula);
      }
    }

  }

  private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
      // Fills the @ placeholders of a copy from left to right with the key's non-empty members:
      // ["A100","@","@"] with key members ["X","","Y"] gives ["A100","X","Y"]. Extra members are
      // ignored, and unfilled @ stay.
      String[] cloneMems = rowcolMemNum.clone();
    for (String bcmMem : key.getBcmMems()) {
      if (StringUtil.isEmptyString(bcmMem)) {
        continue;
      }
      for (int j = 0; j < cloneMems.length; j++) {
        if ("@".equals(cloneMems[j])) {
          cloneMems[j] = bcmMem;
          break;
        }
      }
    }
    return cloneMems;
  }

  private void collectValue2Olap(long tmp, String[] rowcols, List<DynamicObject> logs,
      String[] cloneMems, String formulaStr, Object value) {
    // Numeric zero is saved as null here, and every saved value counts as a success.
    if (value instanceof Exception) {
      logs.add(getLog(formulaStr, DataCollectUtil.getErrorMsg((Exception) value), tmp, rowcols,
          cloneMems, 0));
    } else if( value instanceof Number && ((Number)value).doubleValue() == 0.0){
      DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, null,
          _ctx.getOrg(), _ctx, dcsize);
      successacctSum.getAndIncrement();
    }else {
      DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, value,
          _ctx.getOrg(), _ctx, dcsize);
      successacctSum.getAndIncrement();
    }
  }

  private ICollectResultHandle getiCollectResultHandle(
      Map<String, String> glDimToBcmDim, RefParamResult refParamResult) {
    // Handles collect results. When collects is a map, the pack key supplies the lookup keys.
    // Several keys mean the member maps to several GL members, so their values are summed as
    // BigDecimal and the formula gets the "maps several members" message, with any conversion
    // error attached. A single key takes its value directly.
    ICollectResultHandle handle = new ICollectResultHandle() {
        @Override
        public void handle(Object collects, IPackKey dynaKey, IFormula formula,
            ICalContext ctx) {
          if (collects instanceof Map) {
            List<String> keys = (List<String>) dynaKey.getKey(formula, glDimToBcmDim,
                refParamResult.getGlDimBcmMem2GlMems());
            BigDecimal value = BigDecimal.ZERO;
            if(keys.size() > 1){
              //多个key时求和
              String msg = String.format(
                  ResManager.loadKDString("%s 映射多个核算维度成员。", "OrgDataCollectService_12",
                      "fi-bcm-business", new Object[0]), ((PackKey) dynaKey).getBcmMems());
              formula.setExceptionMsg(msg);
              for(String key: keys){
                try{
                  Object v =  ((Map) collects).get(key);
                  if(v != null){
                    BigDecimal amount = NumberUtil.toBigDecimal(v);
                    value = value.add(amount);
                  }
                }catch (Exception e){
                  formula.setException(e);
                }
              }
              formula.setValue(value);
            } else {
              formula.setValue(((Map) collects).get(keys.get(0)));
            }
          }
        }
      };
    return handle;
  }

  private CollectCalculateService getCollectCalculateService(long tmp, int accountreclass,
      String currency, RefParamResult refParamResult) {
    // Uses the same context as calculateOtherFormula, with the sheet as data provider, plus the
    // reference parameters that tell the collect service what to fetch.
    ICalContext ctx = getCalCtx(accountreclass, tmp, currency);
    ctx.setExternalDataProvider(new SheetDataProvider(sheet));
    ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
    CollectCalculateService collectCalculateService = new CollectCalculateService(ctx);
    return collectCalculateService;
  }

  /**
     * 核算维度或核算组浮动.
     *
     */
    private static List<AbstractFormula> generateFloatAcctDy(Map<String, String> glDimToBcmDim,
                                                             BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs,List<List<String>> dimValue,Map<String, List<String>> floatDim2ParamMap) {
        // Expands one floating formula. A non-ACCT formula on one floating dimension goes to
        // analyNotAcctFormula; on several, it needs a parameter-float function for
        // analyParamFloatFormula, else gets a "single float only" log. For ACCT formulas, names
        // parsed from the formula are mapped to floating dimensions and member combinations built;
        // each combination gives replacements and one concrete formula, added when no @ remains.
        // Returns log formulas.
        List<AbstractFormula> logs = new ArrayList<>();
        String acct = formula.getFormulaStr();
        AtomicBoolean isAcct = new AtomicBoolean(false);
        functionTypeCheck(acct, isAcct, startsWithAcct());
        // 普通公式处理
        if(!isAcct.get()) {
            //单维度非acct轴下取数处理
            if (dimToMembs.size() == 1) {
                analyNotAcctFormula(acctFloatList,formula,dimToMembs);
                return logs;
            }
            AtomicBoolean isParamFloatFormula =new AtomicBoolean(false);
            functionTypeCheck(acct, isParamFloatFormula, containParamFloatFormula());
            if(!isParamFloatFormula.get()){
                AbstractFormula logDy = genFormulaLog(formula, acct, ResManager.loadKDString("公式只支持单个浮动", "OrgDataCollectService_13", "fi-bcm-business", new Object[0]));
                logs.add(logDy);
            }else{
                analyParamFloatFormula(new ArrayList(dimToMembs.keySet()), dimToMembs, floatDim2ParamMap,formula, 0,acctFloatList,logs);
            }
            return logs;
        }
        // 解析核算维度及对应核算组，计算核算组笛卡尔积
        Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
        AnalysisFormulaUtil.generateFloatAcctDy(acct,pair);
        List<String> bcmDimSeq = new ArrayList<>();//维度顺序
        Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
        // Each name in p2 that maps to a floating dimension adds that dimension's members as one
        // axis of dimValue the first time. Later names that map to the same dimension only record
        // that axis index, so they reuse its member.
        for(String key : pair.p2) {
            if(dimToMembs.get(glDimToBcmDim.get(key)) != null){
                List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
                if(!bcmDimSeq.contains(glDimToBcmDim.get(key))){
                    bcmDimSeq.add(glDimToBcmDim.get(key));
                    dimValue.add(floatMembs);
                }else{
                    gldim2DimIndex.put(key,bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
                }
            }
        }
        if(dimValue.isEmpty()){
            return logs;
        }
        List<List<String>> result = new ArrayList<>();
        // descartes builds every combination of one member per axis: axes {a, b} and {x} give [a,
        // x] and [b, x].
        AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
        List<HashMultimap<String,String>> replaces = Lists.newArrayListWithExpectedSize(10);
        //维度成员集合
        Map<String,Set<String>> assgrpToDimvalueMap = new HashMap<>();
        for(List<String> list : result) {
            for (int i =0 ;i< list.size();i++) {
                    assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i),k-> new HashSet<>()).add(list.get(i));
            }
            for(Map.Entry<String,Integer> entry:gldim2DimIndex.entrySet()){
                for (int i =0 ;i< pair.p2.size();i++) {
                        if (pair.p2.get(i).equals(entry.getKey())) {
                            assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
                        }
                }
            }
        }
        HashMultimap<String,String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap,null);
        Set<String> glDims = new HashSet<>();
        for(List<String> list : result) {
                HashMultimap<String, String> group = HashMultimap.create();
                for (int i = 0; i < list.size(); i++) {
                        String key = String.join("-",pair.p2.get(i), list.get(i));
                        Set<String> vals = orgToAssgrpMap.get(key);
                        for(String val : vals) {
                            group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, list.get(i)));
                            glDims.add(pair.p1.get(i));
                        }
                }
                for(Map.Entry<String,Integer> entry:gldim2DimIndex.entrySet()){
                    for (int i = 0; i < pair.p2.size(); i++) {
                            if (pair.p2.get(i).equals(entry.getKey())) {
                                String s = list.get(entry.getValue());
                                String key = String.join("-",pair.p2.get(i),s);
                                Set<String> vals = orgToAssgrpMap.get(key);
                                for (String val : vals) {
                                    group.put(pair.p1.get(i), String.join("|", pair.p2.get(i), val, s));
                                    glDims.add(pair.p1.get(i));
                                }
                            }
                    }
                }
                if(group.size() > 0) {
                    replaces.add(group);
                }
        }
        // Expansion stops without any formulas unless every entry of p1 received at least one
        // replacement.
        if(pair.p1.size() != glDims.size()){
            return logs;
        } else {
            for (String s : pair.p1) {
                if(!glDims.contains(s)){
                    return logs;
                }
            }
        }
        String dimkey = Joiner.on("|").join(
            formula.getRowcols());
        String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
        // For each replacement set, @ members in the member key become the mapped member. Each p1
        // entry in the formula text becomes "name|values", with several values joined by commas
        // plus a message. The member key gets a trailing "|", which the later split drops.
        for(HashMultimap<String,String> replace : replaces) {
            String errorMsg="";
            String[] dims = dimkey.split("\\|");
            String[] mems = membkey.split("\\|");
            String datafrom = formula.getFormulaStr();
            String notAcctFloatMem=" ";//存放非轴上的成员
            for (Map.Entry<String, String> entry : replace.entries()) {
                String[] params = entry.getValue().split("\\|");
                for (int i = 0; i < mems.length; i++) {
                    if ("@".equals(mems[i])) {
                        for(Map.Entry<String,String> dimentry : glDimToBcmDim.entrySet()) {
                            if (dimentry.getKey().equals(params[0]) && dims[i].equals(dimentry.getValue())) {
                                String param = params[2];
                                notAcctFloatMem = params[2];
                                mems[i] = param;
                            }
                        }
                    }
                }
                StringBuilder astMembStr = new StringBuilder(String.join("|", params[0], params[1]));
                for(String v:replace.get(entry.getKey())){
                    String[] subparams = v.split("\\|");
                    if(params[0].equals(subparams[0])&&(!params[1].equals(subparams[1]))){
                        astMembStr.append(",");
                        astMembStr.append(subparams[1]);
                        errorMsg=String.format(ResManager.loadKDString("%s 映射多个核算维度成员。", "OrgDataCollectService_12",
                            "fi-bcm-business", new Object[0]),params[2]);
                    }
                }
                datafrom = datafrom.replace(entry.getKey(), astMembStr.toString());
            }
            // Any @ left in the text becomes the last member placed into the member key, or a
            // single space if none was placed.
            if (datafrom.contains("@")){
                datafrom = datafrom.replace("@", notAcctFloatMem);
            }
            String memberkey = String.join("|", mems);
            if (StringUtils.isNotEmpty(memberkey)) memberkey +="|";
            if(StringUtils.isNotEmpty(errorMsg)){
                AbstractFormula logDy = getFloatFormula(formula, datafrom, memberkey);
                logDy.setMsg(errorMsg);
                logs.add(logDy);
            }
            AbstractFormula dy = getFloatFormula(formula, datafrom, memberkey);
            if(!dy.getFormulaStr().contains("@")){
                acctFloatList.add(dy);
            }
        }
        return logs;
    }

    private static AbstractFormula genFormulaLog(AbstractFormula formula, String acct, String msg) {
        // Copies the formula with an empty member key and the message, for use only as a log
        // entry.
        AbstractFormula logDy = getFloatFormula(formula, acct,"");
        logDy.setMsg(msg);
        return logDy;
    }

    private List<Long> getSortTempids() {
        // The sort order is computed on first use.
        if (sortTempids == null) {
            sortTmp();
        }
        return sortTempids;
    }

    private void sortTmp() {
        // When sorting is on, reads the groups of the executed templates, the highest collection
        // order among them, and every ordered group up to that order, ascending. Each group maps
        // to the template version valid for this year and period. Recollection uses all of them;
        // otherwise templates whose report is weaving and not selected are dropped. Groups without
        // a template are skipped, and the result is never null.
        if (_ctx.isSort()) {
            // 先查出所有模板下的组
            Set<Long> groupIds = getGroupIds();
            // 查出bcm_datacollectorder中最大的setorder
            int maxNum = getMaxNum(groupIds);
            // 查出排序内的所有组
            DynamicObjectCollection allSortGroups = getAllSortGroups(maxNum);
            // 查询组与最新模板的关系
            Map<String, Long> map = getMap();
            List<Long> isReCollectTempIds = new ArrayList<>(10);
            List<Long> isNotReCollectTempIds = new ArrayList<>(10);
            List<Long> isWeavingTempIds = new ArrayList<>(10);
            for (DynamicObject sortGroup : allSortGroups) {
                String group = sortGroup.getString("group");
                // 组对应的模板
                Long templateid = map.get(group);
                if (templateid == null) {
                    continue;
                }
                isReCollectTempIds.add(templateid);
                isNotReCollectTempIds.add(templateid);
                String reportStatus = ReportStatusEnum.UNWEAVE.status();
                if (reportMap.get(templateid) != null) {
                    reportStatus = reportMap.get(templateid).getString("reportstatus");
                }
                // Only templates whose report is weaving and that are not in the explicit
                // selection are recorded; removeAll below then removes every occurrence of them.
                if (_ctx.getRealselectTmp() != null && _ctx.getRealselectTmp().contains(templateid) || StringUtils.isEmpty(reportStatus) || !reportStatus.equals(ReportStatusEnum.WEAVING.status())) {
                    continue;
                }
                isWeavingTempIds.add(templateid);
            }
            isNotReCollectTempIds.removeAll(isWeavingTempIds);
            if (_ctx.isSort()) {
                if (_ctx.isReCollect()) {
                    sortTempids = isReCollectTempIds;
                } else {
                    sortTempids = isNotReCollectTempIds;
                }
            }
        }
        if (sortTempids == null) {
            sortTempids = new ArrayList<>();
        }
    }

    private Set<Long> getGroupIds() {
        // 查询执行模板所属的组
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter idQFilters = new QFilter("id", "in", _ctx.getAllExcuteTempIds());
        String selectFields = "id,group";
        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[]{modelQFilter, idQFilters}, null);
        Set<Long> groupIds = Sets.newHashSet();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        return groupIds;
    }

    private int getMaxNum(Set<Long> groupIds) {
        // setorder is read as a string and parsed. The result starts at 1, so no rows, or only
        // orders below 1, give 1.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        QFilter groupQFilter = new QFilter("group", "in", groupIds);
        String selectFields = "id,setorder";
        DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter, groupQFilter}, "setorder asc");
        int maxNum = 1;
        for (DynamicObject temp : allGroupTemp) {
            int setorder = Integer.parseInt(temp.getString("setorder"));
            maxNum = setorder > maxNum ? setorder : maxNum;
        }
        return maxNum;
    }

    private DynamicObjectCollection getAllSortGroups(int maxNum) {
        // Not limited to the groups found earlier: every ordered group of the model up to maxNum
        // is returned in ascending order.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String selectFields = "id,group,template";
        QFilter maxQFilter = new QFilter("setorder", "<=", maxNum);
        return QueryServiceHelper.query("bcm_datacollectorder", selectFields, new QFilter[]{modelQFilter, maxQFilter}, "setorder asc");
    }

    private Map<String, Long> getMap() {
        // Maps each group to the template version valid for this year and period. When several
        // templates share a group, the last one in query order wins, and templates without a valid
        // version are left out.
        QFilter modelQFilter = new QFilter("model", "=", _ctx.getModelId());
        String queryFields = "id,group";
        DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity", queryFields, new QFilter[]{modelQFilter}, null);
        Set<Long> templateIds = Sets.newHashSet();
        for (DynamicObject template : tempIds) {
            templateIds.add(template.getLong("id"));
        }
        Map<Long, Long> source2Right = TemplateUtils.getRightTplIdByVersioned(_ctx.getModelId(),
            _ctx.getFyId(), _ctx.getPeriodId(), templateIds);
        Map<String, Long> map = new HashMap<>(10);
        for (DynamicObject template : tempIds) {
            Long sourceTempId = template.getLong("id");
            Long rightTempId = source2Right.get(sourceTempId);
            if (rightTempId != null) {
                map.put(template.getString("group"), rightTempId);
            }
        }
        return map;
    }

    public String getDimensionText(Long temid, String orgNum) {
        // Joins the template's page members as "short:member", skipping Entity, year and period;
        // Scenario Actual and Currency CNY give "<S code>:Actual,<C code>:CNY". Short codes come
        // from DimTypesEnum, or from bcm_dimension for other dimensions, and are cached. The
        // trailing comma is removed.
        StringBuilder sb = new StringBuilder();
        for (String dimNum : _ctx.getComMemMaps().get(temid).keySet()) {
            if (PresetConstant.ENTITY_DIM.equals(dimNum)
                || PresetConstant.FY_DIM.equals(dimNum)
                || PresetConstant.PERIOD_DIM.equals(dimNum)) {
                continue;
            }
            if (!shortNumbers.containsKey(dimNum)) {
                String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
                if (StringUtils.isEmpty(shortNumber)) {
                    QFilter qf1 = new QFilter("model", "=", _ctx.getModelId());
                    QFilter qf2 = new QFilter(NUMBER, "=", dimNum);
                    DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension",
                        "ShortNumber", new QFilter[]{qf1, qf2});
                    shortNumber = dim.getString("ShortNumber");
                }
                shortNumbers.put(dimNum, shortNumber);
            }
            String shortNumber = shortNumbers.get(dimNum);
            sb.append(shortNumber).append(':')
                .append(_ctx.getComMemMaps().get(temid).get(dimNum)).append(',');
        }
        return sb.toString().substring(0, sb.lastIndexOf(","));
    }

    /**
     * 维度取数成员判断
     *
     * @param pageview pageview
     * @param rowcols    rowcols
     * @param rowcolMemNum rowcolMemNum
     * @param lossAndCashflowAccountSet lossAndCashflowAccountSet
     * @return 错误信息，无错误时为null
     */
    public String checkDimMember(Map<String, String> pageview, List<String> rowcols,
        List<String> rowcolMemNum, Set<String> lossAndCashflowAccountSet) {
        // The first pass rewrites relative year (CurrentYear, LastYear) and period (CurrentPeriod,
        // LastPeriod) members in place, and stops at the first currency whose flow is submitted.
        // Then ChangeType and Account are taken from the page, else from the rows. A YTD scenario
        // with CurrentPeriod, or a current-period scenario with YTD, is an error for loss or
        // cash-flow accounts. Returns null when no rule fails.
        String errormsg = null;
        String memb;
        String dimKey;
        for (int i = 0; i < rowcols.size(); i++) {
          memb = rowcolMemNum.get(i);
          dimKey = rowcols.get(i);
          if (dimKey.equals(PresetConstant.FY_DIM)) {
            if("CurrentYear".equals(memb) || "LastYear".equals(memb)){
              rowcolMemNum.set(i, PeriodUtils.trans2SpecificFy(_ctx.getModelNum(), _ctx.getFyNum(), memb).orElse(memb));
            }
          } else if(dimKey.equals(PresetConstant.PERIOD_DIM)){
            if("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb)){
              rowcolMemNum.set(i, PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(), _ctx.getPeriodNum(), memb, false).get());
            }
          }
          // The flow check receives the member as read before any relative-period rewrite.
          if (checkMcStatus(dimKey, memb)) {
            return String.format(
                ResManager.loadKDString("%s流程已经提交", "OrgDataCollectService_5", "fi-bcm-business",
                    new Object[0]), memb);
          }

        }
        String changetypeMemberNum = null;
        String accountMemberNum = null;
        for(Map.Entry<String, String> entry: pageview.entrySet()){
          String key = entry.getKey();
          String value = entry.getValue();
          if(key.equals(DimTypesEnum.CHANGETYPE.getNumber())){
            changetypeMemberNum = value;
          }else if(key.equals(DimTypesEnum.ACCOUNT.getNumber())){
            accountMemberNum = value;
          }
        }

        if(changetypeMemberNum == null){
          changetypeMemberNum = getMemberNumber(DimTypesEnum.CHANGETYPE.getNumber(), rowcols, rowcolMemNum);
        }
        if(accountMemberNum == null){
          accountMemberNum = getMemberNumber(DimTypesEnum.ACCOUNT.getNumber(), rowcols, rowcolMemNum);
        }
        if("YTD".equals(changetypeMemberNum) || "CurrentPeriod".equals(changetypeMemberNum)){
          // The scenario's change type is cached in the thread cache under the scenario id.
          DynamicObject sceneMember =  ThreadCache.get(_ctx.getScenarioId(), () -> {
            QFilter qf = new QFilter("id", "=", _ctx.getScenarioId());
            return QueryServiceHelper.queryOne("bcm_scenemembertree", DCHANGE_TYPE, new QFilter[]{qf});
          });
          if(DChangeTypeEnum.YTD.getIndex().equals(sceneMember.getString(DCHANGE_TYPE)) && "CurrentPeriod".equals(changetypeMemberNum)){
            if(accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)){
              errormsg = FormulaMessage.getYtdMseeage();
            }
          }else if(DChangeTypeEnum.CurrentPeriods.getIndex().equals(sceneMember.getString(DCHANGE_TYPE)) && "YTD".equals(changetypeMemberNum)){
            if(accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)){
              errormsg = FormulaMessage.getCurrentperiodMseeage();
            }
          }
        }
        return errormsg;
    }

  /**
     * 查询币种流程已提交的模板
     */
    public List<Long> checkCurrencyMcstatus() {
        // Lists executed templates whose page Currency member belongs to a submitted flow. Only
        // the Currency key can match, so each template is added at most once.
        List<Long> unCollectTmp = new ArrayList<>();
        for (Long templeteId : _ctx.getAllExcuteTempIds()) {
            Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
            Set<Map.Entry<String, String>> pageview = pageviewdimemberNum.entrySet();
            for(Map.Entry<String, String> entry : pageview) {
                if (checkMcStatus(entry.getKey(), entry.getValue())) {
                    unCollectTmp.add(templeteId);
                }
            }
        }
        return unCollectTmp;
    }

  /**
     * 判断币种维度成员流程状态
     *
     * @param key   key
     * @param value value
     */
    public boolean checkMcStatus(String key, String value) {
      // EC, as the literal or the organisation's actual EC number, follows the default flow. PC,
      // as the literal or the actual PC, follows the convert flow. Any other dimension or member
      // returns false.
      if("Currency".equals(key)) {
        // 默认币已经提交也不能执行
        if ("EC".equals(value) || _ctx.getEc().equals(value)) {
          return _ctx.getMc().getFlow().isSubmit();
        } else if ("PC".equals(value) || (_ctx.getPc() != null && _ctx.getPc().equals(value))) {
          return _ctx.getMc().getConvertFlow().isSubmit();
        }
      }
        return false;
    }

  public void setTmpId(long tmpId) {
    this.tmpId = tmpId;
  }

  public static Set<String> getLossAndCashflowAccountType(long modelId) {
    // Numbers of the model's loss and cash-flow accounts, loaded through the common cache under a
    // per-model key. Returns null when the model has none, which callers treat as no restriction.
    return GlobalCacheServiceHelper.getCommonCache()
        .getOrLoad(Joiner.on("_").join("getLossAndCashflowAccountSet", modelId),
            () -> {
              QFBuilder qfBuilder = new QFBuilder();
              qfBuilder.add(new QFilter("model.id", "=", modelId));
              qfBuilder.add(new QFilter("accounttype", "in",
                  Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
              DynamicObjectCollection dys = QueryServiceHelper
                  .query("bcm_accountmembertree", "number,accounttype", qfBuilder.toArray());
              if (dys.size() > 0) {
                Set<String> accountTypeEnumSet = new HashSet<>(dys.size());
                for (DynamicObject dy : dys) {
                  accountTypeEnumSet.add(dy.getString(NUMBER));
                }
                return accountTypeEnumSet;
              }
              return null;
            });
  }

  public static String getMemberNumber(String dimNumber, List<String> rowcols,
      List<String> rowcolMemNum) {
    // Returns the member at the last position whose dimension equals dimNumber:
    // ["Account","Account"] with ["A1","A2"] gives "A2". Returns null when the dimension is
    // absent.
    int index = -1;
    int j = rowcols.size();
    for (int i = 0; i < j; i++) {
      if (dimNumber.equals(rowcols.get(i))) {
        index = i;
      }
    }
    if (index != -1) {
      return rowcolMemNum.get(index);
    }
    return null;
  }
}
