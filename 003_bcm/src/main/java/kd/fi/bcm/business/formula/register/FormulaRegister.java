/*
 * Maps formula names, case-insensitively, to a pair of a calculation handler class and a formula
 * model class, with one registry per account id from CacheKeyUtil.getAcctId(). The private
 * constructor fills the registry with the built-in formulas, the optional Excel formulas and the
 * formulas listed in the external formula configuration. The static lookups go through
 * getInstance() and, when a name is missing, trigger one reload of external formulas that is
 * guarded by a global cache flag. External formula registration also writes any missing parameter
 * catalogs and formula parameters to bcm_formulamultilingual under a distributed lock.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ADJCalculate;
import kd.fi.bcm.business.formula.calculate.BnCalculate;
import kd.fi.bcm.business.formula.calculate.CURRPERIODCalculate;
import kd.fi.bcm.business.formula.calculate.CURRYEARCalculate;
import kd.fi.bcm.business.formula.calculate.CvtCalculate;
import kd.fi.bcm.business.formula.calculate.DEspCalculate;
import kd.fi.bcm.business.formula.calculate.DvbCalculate;
import kd.fi.bcm.business.formula.calculate.EspCalculate;
import kd.fi.bcm.business.formula.calculate.ExcRateCalculate;
import kd.fi.bcm.business.formula.calculate.GETRATECalculate;
import kd.fi.bcm.business.formula.calculate.GetDimAttrCalculate;
import kd.fi.bcm.business.formula.calculate.GetInvActCalculate;
import kd.fi.bcm.business.formula.calculate.GetInvPerCalculate;
import kd.fi.bcm.business.formula.calculate.GetJLEntryCalculate;
import kd.fi.bcm.business.formula.calculate.GevCalculate;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.InvCalculate;
import kd.fi.bcm.business.formula.calculate.LENCalculate;
import kd.fi.bcm.business.formula.calculate.LyvCalculate;
import kd.fi.bcm.business.formula.calculate.MfCalculate;
import kd.fi.bcm.business.formula.calculate.NewRptInfoCalculate;
import kd.fi.bcm.business.formula.calculate.PCalculate;
import kd.fi.bcm.business.formula.calculate.PeriodCalculate;
import kd.fi.bcm.business.formula.calculate.PnCalculate;
import kd.fi.bcm.business.formula.calculate.RefCalculate;
import kd.fi.bcm.business.formula.calculate.VCalculate;
import kd.fi.bcm.business.formula.calculate.VDmCalculate;
import kd.fi.bcm.business.formula.calculate.VDmExCalculate;
import kd.fi.bcm.business.formula.calculate.VDmvCalculate;
import kd.fi.bcm.business.formula.calculate.VDsCalculate;
import kd.fi.bcm.business.formula.calculate.VDsExCalculate;
import kd.fi.bcm.business.formula.calculate.VSDmExCalculate;
import kd.fi.bcm.business.formula.calculate.VSDmvCalculate;
import kd.fi.bcm.business.formula.calculate.VSDsCalculate;
import kd.fi.bcm.business.formula.calculate.VSDsExCalculate;
import kd.fi.bcm.business.formula.calculate.XCalculate;
import kd.fi.bcm.business.formula.calculate.XSumByAreaCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ABSCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ANDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.AreaRefCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.CONCATCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.IFCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.IFERRORCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.LEFTCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MAXCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MIDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MINCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MonthCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.NUMBERVALUECalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ORCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.RIGHTCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ROUNDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ReferenceCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.SumCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.SumIfCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.YearCalculate;
import kd.fi.bcm.business.formula.calculate.external.ExternalFormulaCalculate;
import kd.fi.bcm.business.formula.model.ADJFormula;
import kd.fi.bcm.business.formula.model.ANDFormula;
import kd.fi.bcm.business.formula.model.BnFormula;
import kd.fi.bcm.business.formula.model.CURRPERIODFormula;
import kd.fi.bcm.business.formula.model.CURRYEARFormula;
import kd.fi.bcm.business.formula.model.CvtFormula;
import kd.fi.bcm.business.formula.model.DEspFormula;
import kd.fi.bcm.business.formula.model.DvbFormula;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.GetInvActFormula;
import kd.fi.bcm.business.formula.model.GetInvPerFormula;
import kd.fi.bcm.business.formula.model.GetJLEntryFormula;
import kd.fi.bcm.business.formula.model.GevFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.InvFormula;
import kd.fi.bcm.business.formula.model.LENFormula;
import kd.fi.bcm.business.formula.model.LyvFormula;
import kd.fi.bcm.business.formula.model.MfFormula;
import kd.fi.bcm.business.formula.model.NewRptInfoFormula;
import kd.fi.bcm.business.formula.model.PFormula;
import kd.fi.bcm.business.formula.model.PeriodFormula;
import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VDmvFormula;
import kd.fi.bcm.business.formula.model.VDsExFormula;
import kd.fi.bcm.business.formula.model.VDsFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.VSDmExFormula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.model.VSDsExFormula;
import kd.fi.bcm.business.formula.model.VSDsFormula;
import kd.fi.bcm.business.formula.model.XFormula;
import kd.fi.bcm.business.formula.model.XSumByAreaFormula;
import kd.fi.bcm.business.formula.model.excelformula.ABSFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;
import kd.fi.bcm.business.formula.model.excelformula.CONCATFormula;
import kd.fi.bcm.business.formula.model.excelformula.GETRATEFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFERRORFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.excelformula.LEFTFormula;
import kd.fi.bcm.business.formula.model.excelformula.MAXFormula;
import kd.fi.bcm.business.formula.model.excelformula.MIDFormula;
import kd.fi.bcm.business.formula.model.excelformula.MINFormula;
import kd.fi.bcm.business.formula.model.excelformula.MonthFormula;
import kd.fi.bcm.business.formula.model.excelformula.NUMBERVALUEFormula;
import kd.fi.bcm.business.formula.model.excelformula.ORFormula;
import kd.fi.bcm.business.formula.model.excelformula.RIGHTFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.excelformula.SumFormula;
import kd.fi.bcm.business.formula.model.excelformula.SumIfFormula;
import kd.fi.bcm.business.formula.model.excelformula.YearFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.exception.NotificationException;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * @ClassName : FormulaRegister
 * @Description : 公式注册类
 */
public class FormulaRegister {

    //用于计算的公式类、对应的公式模型类注册表
    private final Map<String, Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>>> registers = new ConcurrentHashMap<>();
    // 不支持excel的公式
    private final List<String> excelNotSupportFormulas = new Vector<>();

    /**
     * One registry per account id, so formulas registered or unregistered for one account do not
     * affect another account's map.
     */
    private static final Map<String, FormulaRegister> instances = new ConcurrentHashMap<>();
    /**
     * One JVM-wide lock shared by all accounts; check uses it so that only one thread at a time
     * sets the global reload flag and reloads external formulas.
     */
    private static final ReentrantLock lock = new ReentrantLock();
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(FormulaRegister.class);

    /**
     * The whole registry is built here, so the first getInstance() call for an account pays for
     * instantiating every model class and for loading the external configuration.
     */
    private FormulaRegister() {
        initRegister();
    }

    /**
     * 初始化公式
     * 将计算时的公式处理类、公式模型类做映射关系保存
     */
    private void initRegister() {
        // 取数公式
        innerRegister("V", VCalculate.class, VFormula.class);
        // 汇率
        innerRegister("EXCRATE", ExcRateCalculate.class, ExcRateFormula.class);
        // 内部交易
        innerRegister("ADJ", ADJCalculate.class, ADJFormula.class);
        // 投资
        innerRegister(FormulaEnum.Inv.name().toUpperCase(Locale.ENGLISH), InvCalculate.class, InvFormula.class);
        // 对应公司投资
        innerRegister(FormulaEnum.Esp.name().toUpperCase(Locale.ENGLISH), EspCalculate.class, EspFormula.class);
        // 盈利
        innerRegister(FormulaEnum.Bn.name().toUpperCase(Locale.ENGLISH), BnCalculate.class, BnFormula.class);
        // 对应公司盈利
        innerRegister(FormulaEnum.Desp.name().toUpperCase(Locale.ENGLISH), DEspCalculate.class, DEspFormula.class);
        // 资本投资比例
        innerRegister(FormulaEnum.Getinvper.name().toUpperCase(Locale.ENGLISH), GetInvPerCalculate.class, GetInvPerFormula.class);
        // 资本投资金额
        innerRegister(FormulaEnum.Getinvact.name().toUpperCase(Locale.ENGLISH), GetInvActCalculate.class, GetInvActFormula.class);
        // 换算
        innerRegister("CVT", CvtCalculate.class, CvtFormula.class);
        //逻辑——如果
        innerRegister("IF", IFCalculate.class, IFFormula.class);
        // 逻辑——或
        innerRegister("OR", ORCalculate.class, ORFormula.class);
        // 逻辑——和
        innerRegister("AND", ANDCalculate.class, ANDFormula.class);
        // 绝对值
        innerRegister("ABS", ABSCalculate.class, ABSFormula.class);
        // 四舍五入
        innerRegister("ROUND", ROUNDCalculate.class, ROUNDFormula.class);
        // 参照
        innerRegister("REF", RefCalculate.class, RefFormula.class);
        // 单元格引用
        innerRegister("CELLREF", ReferenceCalculate.class, ReferenceFormula.class);
        // 多维引用
        innerRegister("AreaRef", AreaRefCalculate.class, AreaRefFormula.class);
        // 求和
        innerRegister("SUM", SumCalculate.class, SumFormula.class);
        // 符合条件求和
        innerRegister("SUMIF", SumIfCalculate.class, SumIfFormula.class);
        // 月
        innerRegister("MONTH", MonthCalculate.class, MonthFormula.class);
        //年
        innerRegister("YEAR", YearCalculate.class, YearFormula.class);
        //新旧报表服务
        innerRegister("NEWRPTINFO", NewRptInfoCalculate.class, NewRptInfoFormula.class);
        //mid
        innerRegister("MID", MIDCalculate.class, MIDFormula.class);
        //iferror
        innerRegister("IFERROR", IFERRORCalculate.class, IFERRORFormula.class);
        // 当前年
        innerRegister("CURRYEAR", CURRYEARCalculate.class, CURRYEARFormula.class);
        // 当前期间
        innerRegister("CURRPERIOD", CURRPERIODCalculate.class, CURRPERIODFormula.class);
        //获取汇率
        innerRegister("GETRATE", GETRATECalculate.class, GETRATEFormula.class);

        // 维值
        innerRegister("V_DM", VDmCalculate.class, VDmFormula.class);

        // 根据维度值取维度属性
        innerRegister("GET_DIM_ATTR", GetDimAttrCalculate.class, GetDimAttrFormula.class);

        // These keys are the enum names without upper-casing; the case does not matter because
        // innerRegister lower-cases every key, and the toUpperCase calls above have no effect on
        // the stored key either.
        innerRegister(FormulaEnum.P.name(), PCalculate.class, PFormula.class);
        innerRegister(FormulaEnum.Gev.name(), GevCalculate.class, GevFormula.class);
        innerRegister(FormulaEnum.Lyv.name(), LyvCalculate.class, LyvFormula.class);
        innerRegister(FormulaEnum.Dvb.name(), DvbCalculate.class, DvbFormula.class);
        innerRegister(FormulaEnum.Mf.name(), MfCalculate.class, MfFormula.class);
        innerRegister(FormulaEnum.Pn.name(), PnCalculate.class, PnFormula.class);

        // 多维映射 根据1个根据看其它维度值取维度值
        innerRegister("V_DM_V", VDmvCalculate.class, VDmvFormula.class);
        // 多维映射 根据多个维度映射其它维度取维度值
        innerRegister("VS_DM_V", VSDmvCalculate.class, VSDmvFormula.class);
        // 多维映射 根据1个维度映射其它维度取汇总值
        innerRegister("V_DM_EX", VDmExCalculate.class, VDmExFormula.class);
        // 多维映射 根据多个维度映射其它维度取汇总值
        innerRegister("VS_DM_EX", VSDmExCalculate.class, VSDmExFormula.class);

        // 多维映射 根据多个科目映射取科目
        innerRegister("VS_DS", VSDsCalculate.class, VSDsFormula.class);
        // 多维映射 根据1个根据看科目值取科目
        innerRegister("V_DS", VDsCalculate.class, VDsFormula.class);
        // 多维映射 根据1个科目映射取汇总数
        innerRegister("V_DS_EX", VDsExCalculate.class, VDsExFormula.class);
        // 多维映射 根据多个科目映射取汇总数，获取所有选取的科目的公式
        innerRegister("VS_DS_EX", VSDsExCalculate.class, VSDsExFormula.class);

        innerRegister("X", XCalculate.class, XFormula.class);

        //获取长债分录的公式
        innerRegister("GETJLENTRY", GetJLEntryCalculate.class, GetJLEntryFormula.class);

        innerRegister("NUMBERVALUE", NUMBERVALUECalculate.class, NUMBERVALUEFormula.class);

        innerRegister("PERIOD", PeriodCalculate.class, PeriodFormula.class);

        innerRegister("LEN", LENCalculate.class, LENFormula.class);

        innerRegister("XSUMBYAREA", XSumByAreaCalculate.class, XSumByAreaFormula.class);

        // The global parameter is read only once, when the account's registry is built; a later
        // change reaches an existing registry only through changeInnerRegisterFormulas.
        if (ConfigServiceHelper.getGlobalBoolParam("isTPEnableExcelFormula")){//如果开启excel公式，注册新的函数
            registerNewExcelFormulas();
        }
        //外部公式注册
        externalFormulaResister();
    }

    /**
     * 新的excel公式注册
     */
    private void registerNewExcelFormulas() {
        // MIN
        innerRegister("MIN", MINCalculate.class, MINFormula.class);
        // MAX
        innerRegister("MAX", MAXCalculate.class, MAXFormula.class);
        // LEFT
        innerRegister("LEFT", LEFTCalculate.class, LEFTFormula.class);
        // RIGHT
        innerRegister("RIGHT", RIGHTCalculate.class, RIGHTFormula.class);
        // CONCAT
        innerRegister("CONCAT", CONCATCalculate.class, CONCATFormula.class);
    }

    /**
     * 新的excel公式取消注册
     */
    private void unRegisterNewExcelFormulas(){
        // Removes only the entries in the registers map; any name that innerRegister added to
        // excelNotSupportFormulas stays in that list.
        unRegister("MIN");
        unRegister("MAX");
        unRegister("LEFT");
        unRegister("RIGHT");
        unRegister("CONCAT");
    }

    /**
     * 外部公式注册
     */
    public void externalFormulaResister() {
        // Each name from each configuration is mapped to the same generic external handler and
        // model pair. Because innerRegister skips names that are already present, an external name
        // that matches a built-in name keeps the built-in classes.
        ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(cfg -> {
            cfg.getAllFormulaNames().forEach(f -> {
                innerRegister(f, ExternalFormulaCalculate.class, ExternalFormula.class);
            });
        });
        // The configuration is loaded a second time here and passed on to write the multilingual
        // parameter data.
        List<ExternalFormulaConfig> configs = ExternalFormulaLoader.getInstance().loadExternalFormulaConfig();
        //补充多语参数的数据(外部公式参数放到formulamultilingual里面)
        genFormulamultilinguals(configs);
    }

    /**
     * 内部公式注册方法
     * @param formulaName：公式名
     * @param handleClazz：用于计算的公式类
     * @param modelClazz：对应的公式模型类
     */
    private void innerRegister(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz,
                               Class<? extends IFormula> modelClazz) {
        // The first registration of a name wins: a later call with the same name, in any letter
        // case, is ignored and does not replace the handler or model classes.
        if (registers.containsKey(toLowerCase(formulaName))) {
            return;
        }
        // The mapping is stored before the model class is instantiated, so if instantiation fails
        // and the KDBizException below is thrown, the mapping is already in the registry.
        registers.put(toLowerCase(formulaName), Pair.onePair(handleClazz, modelClazz));

        try {
            // The model class is instantiated through its no-argument constructor only to ask
            // isExcelSupport(); the instance is then discarded.
            IFormula formula = modelClazz.newInstance();
            boolean excelSupport = formula.isExcelSupport();
            if (!excelSupport) {
                excelNotSupportFormulas.add(toLowerCase(formulaName));
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // Both reflection failures are rethrown as a business exception that names the model
            // class, which stops the registry constructor when it happens during initRegister.
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", modelClazz.getName(), e.getMessage()));
        }
    }

    /**
     * computeIfAbsent builds the registry, and so runs initRegister, the first time an account id
     * is seen; later calls for that account return the same instance.
     */
    private static FormulaRegister getInstance() {
        return instances.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new FormulaRegister());
    }

    public static void reExternalFormulaResister() {
        // The three cache entries are cleared before re-registering. Re-registering only adds
        // names not yet present, so external names that were dropped from the configuration stay
        // registered in this account's map.
        GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[]{"externalFormulaConfig", "getRptFormulaList", "getRptShowFxPlanelFormulaList"});
        FormulaRegister.getInstance().externalFormulaResister();
    }

    /**
     * 根据要注册的外部公式，生成多语参数数据
     */
    private void genFormulamultilinguals(List<ExternalFormulaConfig> configs) {
        // The distributed lock keeps concurrent registrations from inserting the same multilingual
        // rows twice. If the lock is not obtained within 3000 ms, the block is skipped and nothing
        // is written.
        try (DLock lock = DLock.create("bcm_formulamultilingual")) {
            if (lock.tryLock(3000L)) {
                try {
                    // Maps catalog number to name; when two configurations use the same catalog
                    // number, the later name replaces the earlier one.
                    Map<String, String> catalogMap = new HashMap<>(16);
                    //获取参数类别名称和编码
                    for (ExternalFormulaConfig config : configs) {
                        for(ExternalFormulaCatlog catlog:config.getCatlogs()){
                            catalogMap.put(catlog.getNumber(),catlog.getName());
                        }
                    }
                    // Only catalogs whose number is not yet stored as a paramnumber are generated
                    // below. For example, with catalogs A and B configured and only A stored, a
                    // row is generated only for B.
                    QFilter qf = new QFilter("paramnumber", "in", catalogMap.keySet());
                    DynamicObjectCollection catalogs = QueryServiceHelper.query("bcm_formulamultilingual", "paramnumber", qf.toArray());
                    Set<String> catalogNumbers = catalogs.stream().map(catalog -> catalog.getString("paramnumber")).collect(Collectors.toSet());
                    List<DynamicObject> formulamultilinguals = new ArrayList<>(16);
                    //不存在的外部公式参数组，生成数据
                    catalogMap.keySet().stream().filter(catalog -> !catalogNumbers.contains(catalog)).forEach(catalog -> {
                        String catalogName = catalogMap.get(catalog);
                        formulamultilinguals.add(FormulaUtils.genFormulamuDy(catalog, catalogName));
                    });

                    //获取外部公式参数信息
                    Map<String, Map<String, Object>> formulaParamsMap = new HashMap<>(16);
                    // Configurations with no formulas are skipped. Each formula map is keyed by
                    // its number lower-cased with the English locale, so two formulas whose
                    // numbers differ only in case end up with the later one.
                    configs.stream().filter((cfg) -> cfg.getFormulas().size() > 0).forEach((cfg) -> {
                        cfg.getFormulas().forEach((formula) -> {
                            formulaParamsMap.put(((String) formula.get("number")).toLowerCase(Locale.ENGLISH), formula);
                        });
                    });
                    // The lower-cased numbers are compared with the stored number values, and
                    // parameter rows are generated only for formulas that have no stored number.
                    QFilter qFilter = new QFilter("number", "in", formulaParamsMap.keySet());
                    DynamicObjectCollection formualNumDys = QueryServiceHelper.query("bcm_formulamultilingual", "number", qFilter.toArray());
                    Set<String> numbers = formualNumDys.stream().map((f) -> f.getString("number")).collect(Collectors.toSet());
                    //不存在的参数，生成数据
                    formulaParamsMap.keySet().stream().filter((fnumber) -> !numbers.contains(fnumber)).forEach((f) -> {
                        Map<String, Object> formula = formulaParamsMap.get(f);
                        formulamultilinguals.addAll(FormulaUtils.genFormulamultilinguals(formula));
                    });
                    // Catalog rows and parameter rows are saved in one batch, and the first row's
                    // entity type is used for all of them; the size check skips the save, and
                    // avoids get(0), when nothing is missing.
                    if (formulamultilinguals.size() > 0) {
                        BusinessDataWriter.save(formulamultilinguals.get(0).getDataEntityType(), formulamultilinguals.toArray());
                    }
                } catch (Exception exception) {
                    // Any failure while querying or saving is logged and not rethrown, so the
                    // registration of handler classes done earlier still stands.
                    log.error(exception);
                } finally {
                    // Releases the lock only on the path where tryLock succeeded; the
                    // try-with-resources then closes the DLock in both cases.
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Registers a formula in the current account's registry with the same first-registration-wins
     * rule as the built-in formulas.
     */
    public static void register(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz,
                                Class<? extends IFormula> modelClazz) {
        getInstance().innerRegister(formulaName, handleClazz, modelClazz);
    }

    /**
     * Removes the name in any case from the current account's map only; it does not touch
     * excelNotSupportFormulas.
     */
    public static void unRegister(String formulaName) {
        getInstance().registers.remove(toLowerCase(formulaName));
    }

    /**
     * The map is read directly first; only on a miss does check run, and it either makes the name
     * present or throws, so the second lookup's p1 access does not hit a null pair.
     */
    public static Class<? extends ICalculateHandle<?>> getCalculateClazz(String formulaName) {
        Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>> classPair = getInstance().registers.get(
                toLowerCase(formulaName));
        if (classPair != null) {
            return classPair.p1;
        }
        check(formulaName);
        return getInstance().registers.get(toLowerCase(formulaName)).p1;
    }

    /**
     * Same lookup-then-check path as getCalculateClazz, returning the model class from p2 instead
     * of the handler class from p1.
     */
    public static Class<? extends IFormula> getFormulaModelClazz(String formulaName) {
        Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>> classPair = getInstance().registers.get(
                toLowerCase(formulaName));
        if (classPair != null) {
            return classPair.p2;
        }
        check(formulaName);
        return getInstance().registers.get(toLowerCase(formulaName)).p2;
    }

    /**
     * 检查指定的公式名称，不存在时尝试重新注册外部公式，仍不存在则报错
     * @param formulaName
     */
    private static void check(String formulaName) {
        // Existence is tested again after each step because another thread may have reloaded the
        // external formulas in the meantime.
        if (!existFormula(formulaName)) {
            // The flag lives in the global common cache, so once any thread sets it, later misses
            // skip the reload. For example, an unknown name FOO triggers one reload and then
            // throws; a following unknown name BAR throws at once without another reload while the
            // flag stays in the cache.
            Object regiesterTag = GlobalCacheServiceHelper.getCommonCache().getIfPresent("regiesterTag");
            if (regiesterTag == null) {
                try {
                    // Inside the lock, the name and the flag are checked again so that of several
                    // threads missing the same name, only the first one performs the reload.
                    lock.lock();
                    if (!existFormula(formulaName)) {
                        regiesterTag = GlobalCacheServiceHelper.getCommonCache().getIfPresent("regiesterTag");
                        if (regiesterTag == null) {
                            // The flag is set before reloading, so a failure inside
                            // reExternalFormulaResister still leaves the flag set and stops
                            // further automatic reloads.
                            GlobalCacheServiceHelper.getCommonCache().replaceCache("regiesterTag", Boolean.valueOf(true));
                            // The reload acts on the current account's registry, which is also the
                            // one the lookup reads.
                            reExternalFormulaResister();
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
            // This runs whether or not a reload happened in this call; a name still absent ends in
            // a NotificationException with a localized message that contains the formula name.
            if (!existFormula(formulaName)) {
                String errorMsg = String.format(
                        ResManager.loadKDString("%s 公式不存在，如为二开公式，请在执行日志列表页面重新注册。", "ExternalFormulaLoader_2",
                                "fi-bcm-business", new Object[0]), new Object[] { formulaName });
                throw new NotificationException(errorMsg);
            }
        }
    }

    /**
     * Looks the name up in lower case in the current account's registry, the same normalization
     * used for every stored key.
     */
    private static boolean existFormula(String formulaName) {
        return getInstance().registers.containsKey(toLowerCase(formulaName));
    }

    /**
     * The English locale keeps lower-casing independent of the server's default locale, so keys
     * such as IF or AreaRef always map to the same stored string.
     */
    private static String toLowerCase(String s) {
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取已注册的公式名
     * @return
     */
    public static List<String> getRegistFormula() {
        // Returns a new list of the stored keys, which are all lower-case, so changes to the list
        // do not change the registry.
        return new ArrayList<>(getInstance().registers.keySet());
    }

    /**
     * 获取excel不支持的公式的列表
     * @return
     */
    public static List<String> getExcelNotSupportFormulas(){
        // Returns the registry's own synchronized Vector and not a copy, so entries appended by
        // later registrations show up in lists that callers already hold.
        return getInstance().excelNotSupportFormulas;
    }

    /**
     * 个性化参数中对新的公式控制开关进行处理
     */
    public static void changeInnerRegisterFormulas(boolean isEnable){
        // Acts only on the current account's registry. Enabling again keeps the existing entries
        // because innerRegister skips names that are already present; disabling removes the five
        // names from the map.
        if (isEnable){
            getInstance().registerNewExcelFormulas();
        }else{
            getInstance().unRegisterNewExcelFormulas();
        }
    }
}
