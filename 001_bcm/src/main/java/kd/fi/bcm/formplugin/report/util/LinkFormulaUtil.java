/*
 * Builds the parameters that open linked query pages from report formula cells. getLinkPageParam
 * resolves the link target for a formula type and parses each expression, keeping the format
 * parameters of those that provide them under their UUIDs. It sends these to a microservice as
 * JSON together with the shared parameters and turns the reply into form show parameters. For
 * formula names starting with "acct", toJson first rewrites the year and period entries of the
 * caller's commParam map in place, in a fixed order, because setPeriod may replace or remove what
 * setScopePeriod stored. The getLinkQueryParameter overloads build the floating
 * bcm_rptlinkquerylist form directly.
 */
package kd.fi.bcm.formplugin.report.util;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.formula.register.ExternalFormulaServiceConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.IntExpr;

import org.apache.commons.lang.math.NumberUtils;

public class LinkFormulaUtil {

    /**
     * These formula types may proceed when no external service is registered for them; they are
     * compared ignoring case.
     */
    private static final List<String> supportInnerFormula = Arrays.asList("REF", "V");

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(false, LinkFormulaUtil.class);

    /**
     * 返回多个页面参数集合
     * @param type
     * @param formulas
     * @param commParam
     * @return
     */
    public static List<?> getLinkPageParam(String type, List<String> formulas, Map<String, Object> commParam) {

        // The type is lower-cased once, so the config lookup, the formula lookup and the JSON
        // formulaName all use the same form.
        type = type.toLowerCase(Locale.ENGLISH);
        // If the lookup throws, this default instance stays in place and supplies the fallback
        // values for any connection key the link method lacks.
        ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
        try {
            service = ExternalFormulaLoader.getInstance().getFormulaServiceConfig(type);
        } catch (Exception e) {
            log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            // 未注册外部公式服务时，仅继续处理支持的内部公式
            boolean isSupport = supportInnerFormula.stream().anyMatch(type::equalsIgnoreCase);
            if (!isSupport) {
                return new ArrayList<>();
            }
        }

        // A formula without a link method, or whose link method has no "method" key, yields an
        // empty list.
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(type);
        Map<String, String> lm = formula.getLinkMethod();
        if (lm == null || lm.isEmpty() || !lm.containsKey("method")) {
            return new ArrayList<>();
        }

        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Map<String, List<Object>> formulaStr = new HashMap<>();
        // An expression that fails to parse is logged and skipped. Only parsed formulas
        // implementing IFormatParam contribute, and a repeated UUID keeps the last one.
        for (String express : formulas){
            try {
                Pair<String, List<IFormula>> pair = parser.parse(express, coder);
                pair.p2.forEach(fp -> {
                    if (fp instanceof IFormatParam) {
                        formulaStr.put(fp.getUUID(), ((IFormatParam) fp).formatParam());
                    }
                });
            } catch (Exception e) {
                log.info("LinkFormulaUtil" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            }
        }

        // Each connection value from the link method takes precedence over the registered config.
        // "method" always comes from the link method, since its presence was checked above.
        String cloudId = lm.containsKey("cloudId") ? lm.get("cloudId") : service.getCloudId();
        String appId = lm.containsKey("appId") ? lm.get("appId") : service.getAppId();
        String servicename = lm.containsKey("service") ? lm.get("service") : service.getService();
        String method = lm.containsKey("method") ? lm.get("method") : service.getMethod();
        String clazzPath = lm.containsKey("clazzPath") ? lm.get("clazzPath") : service.getClazzPath();

        String paramJson = toJson(type, formulaStr, commParam);
        log.info("LinkFormulaUtil param: " + paramJson);
        Object result;
        // Whether the class-path call is used depends on the resolved class path, which may come
        // from the link method or the registered config.
        if (StringUtils.isNotEmpty(clazzPath)) {
            result = MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath, servicename, method, new Object[]{paramJson});
        } else {
            result = MsServiceHelper.invokeService(cloudId, appId, servicename, method, new Object[]{paramJson});
        }
        // A String reply is parsed as a JSON map, and an empty string gives an empty list. A List
        // reply is returned unchanged, and any other reply gives an empty list.
        if (result instanceof String) {
            log.info("LinkFormulaUtil result: " + result);
            List<FormShowParameter> ps = new ArrayList<>();
            if (StringUtils.isNotEmpty(result.toString())) {
                try {
                    Map<String, Object> resultMap = (Map<String, Object>) JSONUtils.cast(result.toString(), Map.class);
                    StringBuilder errMsg = new StringBuilder();
                    if (resultMap.get("error") != null) {
                        Object errorInfo = resultMap.get("error");
                        // Error entries are joined as "key:value，". For example, {"e1":"bad"}
                        // becomes "e1:bad" once the trailing separator is cut below.
                        if (errorInfo instanceof Map) {
                            Map<String, String> errorMap = (Map<String, String>) errorInfo;
                            errorMap.forEach((k,v) -> {
                                errMsg.append(k).append(":").append(v).append("，");
                            });
                        }

                    }
                    if (errMsg.length() > 0) {
                        throw new KDBizException(errMsg.substring(0, errMsg.length()-1));
                    }
                    // Each pageParam entry is a JSON string that is turned into one
                    // FormShowParameter.
                    List<String> params = (List<String>) resultMap.get("pageParam");
                    for (String param : params) {
                        ps.add(FormShowParameter.fromJsonString(param));
                    }
                } catch (IOException e) {
                    // The parse failure is reported with the raw reply text.
                    throw new KDBizException("cast to map exception:" + result);
                }
            }

            return ps;
        } else if (result instanceof List) {
            return (List<?>) result;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * commParam is embedded after any changes, so the caller's map also carries the rewritten fy
     * and period values. The param map is keyed by formula UUID.
     */
    private static String toJson(String formula, Map<String, List<Object>> paramMap, Map<String, Object> commParam) {
        JSONObject objJson = new JSONObject();
        String formulaName = formula.toLowerCase(Locale.ENGLISH);
        objJson.put("formulaName", formulaName);
        objJson.put("param", paramMap);
        if (formulaName.startsWith("acct")) {
            // 处理年度和期间参数
            setFy(commParam);
            setScopePeriod(commParam);
            setPeriod(commParam);
        }
        objJson.put("commParam", commParam);
        return objJson.toJSONString();
    }

    /**
     * "fy" must be present. Its text is resolved through the formula default-value rules and
     * stored back as an int.
     */
    private static void setFy(Map<String, Object> commParams) {
        String yearNum = commParams.get("fy").toString();
        IntExpr year = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum);
        commParams.put("fy", year.getValue().intValue());
    }

    /**
     * Only quarter or half-year periods, whose numbers contain "Q_Q" or "HF", get a scope. It is
     * read from the period member tree of the model as [effmonth, expmonth], the start and end
     * months.
     */
    private static void setScopePeriod(Map<String, Object> commParams) {
        long modelId = LongUtil.toLong(commParams.get("model"));
        String period = commParams.get("period").toString();
        if (StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))){
            QFilter modelFilter = new QFilter("model", "=", modelId);
            // 期间传参
            QFilter periodnumber = new QFilter("number", "=", period);
            DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "expmonth, effmonth", new QFilter[] {periodnumber, modelFilter});
            // 期间范围：起始月、结束月
            String[] scopePeriod = new String[]{periodObj.getString("effmonth"), periodObj.getString("expmonth")};
            commParams.put("scopePeriod", scopePeriod);
        }
    }

    /**
     * The raw period is kept in orignPeriod for the member-mapping lookup, while period may be
     * converted to a month first.
     */
    private static void setPeriod(Map<String, Object> commParams) {
        long modelId = LongUtil.toLong(commParams.get("model"));
        String period = commParams.get("period").toString();
        String orignPeriod = commParams.get("period").toString();
        if (StringUtils.isNotEmpty(period)) {
            if (period.contains("Q_Q") || period.contains("HF")){
            	//获取期间组件中HF和QQ的上下级关系
                QFilter modelFilter = new QFilter("model", "=", modelId);
                // 期间传参
                QFilter periodnumber = new QFilter("number", "=", period);
                DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expmonth, effmonth", new QFilter[] {periodnumber, modelFilter});
                // 取结束月作为月份期间
                period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ?  ("0" + periodObj.getString("expmonth")) : periodObj.getString("expmonth"));
            }
            // A standard period is stored as an int with its period type; anything else stores 0.
            if (PeriodUtils.isStandardPeriod(period)) {
                commParams.put("period", PeriodUtils.trans2IntPeriod(period));
                commParams.put("period_type", PeriodUtils.getPeriodType(period));
            } else {
                commParams.put("period", 0);
            }
            // original_period holds the converted period (for example "M_M06"), not the raw
            // quarter number.
            commParams.put("original_period", period);
            //查询期间维的成员映射
            Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("bcmdim", "=", periodDimId);
            DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity", "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model", qFilter.toArray());

            // Only the first mapping for the raw period within the period member tree is used. A
            // numeric mapped value becomes the int period and drops any scope. Otherwise
            // DataCollectUtil either supplies a range, stored as scopePeriod from its first two
            // entries with isAdjustPeriod set, or a single period string.
            for (DynamicObject memberDim : memberDims) {
                if (memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod) && memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {
                    orignPeriod = memberDim.getString("asstmember");
                    if (NumberUtils.isNumber(orignPeriod)) {
                        commParams.put("period", Integer.parseInt(orignPeriod));
                        commParams.remove("scopePeriod");
                    } else {
                        DataCollectUtil.dealScopePeriodByCommonDim(orignPeriod, null, periodList -> {
                            // 期间范围：起始、结束
                            String[] scopePeriod = new String[] {periodList.get(0), periodList.get(1)};
                            commParams.put("scopePeriod", scopePeriod);
                            commParams.put("isAdjustPeriod", true);
                        }, periodStr -> {
                            commParams.put("period", periodStr);
                            // 单一期间时移除范围参数
                            commParams.remove("scopePeriod");
                        });
                    }
                    break;
                }
            }

        }
    }

    /**
     * A null cell value is sent as "0.00"; the form opens floating.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String formulas, Object cellValue, String orgNum, String year, String period, Map<String, Object> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("formulas", formulas);
        parameter.setCustomParam("cellValue", cellValue == null ? "0.00" : cellValue.toString());
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }

    public static FormShowParameter getLinkQueryParameter(String dataTrace, String orgNum, String year, String period, Map<String, Object> ids) {
        // This overload always opens in the entity tab.
        return getLinkQueryParameter(true, dataTrace, orgNum, year, period, ids);
    }

    /**
     * This overload passes a data trace instead of formulas and a cell value, to the same floating
     * form.
     */
    public static FormShowParameter getLinkQueryParameter(boolean isEntityTab, String dataTrace, String orgNum, String year, String period, Map<String, Object> ids) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_rptlinkquerylist");
        parameter.setCustomParam("datatrace", dataTrace);
        parameter.setCustomParam("org", orgNum);
        parameter.setCustomParam("year", year);
        parameter.setCustomParam("period", period);
        parameter.setCustomParam("ids", ids);
        parameter.setCustomParam("isEntityTab", isEntityTab);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        return parameter;
    }

}
