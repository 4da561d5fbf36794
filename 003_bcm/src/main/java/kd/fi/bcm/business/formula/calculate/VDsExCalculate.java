/*
 * Fetches extension-dimension data for formulas whose source is another consolidation system,
 * reached through a connect tag. initFormula checks each formula's parameter count and loads its
 * source record, then rejects same-tenant sources and, for app type "1", calls the remote
 * dimensionInfo endpoint to build the short-code-to-dimension-number map. execCalculate, for app
 * type "1" formulas, turns the dimension, extension and optional grouping, order, asc and top
 * parameters into the formula's params map. It then calls IntegrationUtil and fills the returned
 * rows back. Failures are recorded on the formula with setException instead of being thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDsExFormula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 获取其他系统取值
 */
public class VDsExCalculate extends AbstractCalculate<VDsExFormula> {

    /**
     * 连接标识
     */
    private final static int CONNECT_TAG_INDEX = 0;
    /**
     * 扩展维度
     */
    private final static int EXDIM_INDEX = 1;
    /**
     * 维度和成员
     */
    private final static int DIMS_INDEX = 2;
    /**
     * 扩展成员
     */
    private final static int EXMEMBER_INDEX = 3;
    /**
     * 分组维度
     */
    private final static int GROUP_INDEX = 4;
    /**
     * 排序维度
     */
    private final static int ORDER_INDEX = 5;
    /**
     * 是否升序
     */
    private final static int ASC_INDEX = 6;
    /**
     * top
     */
    private final static int TOP_INDEX = 7;


    /**
     * Order matters: checkParams sets isNgmodel, which getShortNumber2Num reads, and
     * getShortNumber2Num returns early when checkParams has already marked the formula, so a
     * missing source record is never dereferenced.
     */
    @Override
    protected void initFormula() {
        for (VDsExFormula f : originalFormulas) {
            checkParams(f);
            getShortNumber2Num(f);
        }

    }

    @Override
    protected void execCalculate(List<VDsExFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        formulas.forEach(
                formula -> {
                    // Only app type "1" is handled here; formulas with any other app type get no
                    // result from this method.
                    if ("1".equals(formula.getAppType())) {
                        //apptype为1时取标准bcm
                        getExDimValueOtherBcm(formula);
                    }
                }
        );
    }


    /**
     * 获取其他系统取值数据
     *
     * @param formula
     */
    private void getExDimValueOtherBcm(VDsExFormula formula) {
        // The filter goes into the formula's own params map, next to the keys
        // setParaMapByFilterParam writes ("extnumber", "filed", "groupby" and so on), and that
        // whole map is what the integration call receives.
        Map<String, Object> filter = getFilterMap(formula);
        Map<String, Object> params = formula.getParams();
        params.put("filter", filter);
        List<Map<String, Object>> olapResult = null;
        try {
            // 调接口
            olapResult = IntegrationUtil.getOtherSourceExDimData(formula.getIsNgmodel(), params);
        } catch (Exception e) {
            // Any exception from the call marks the formula with an InvalidParamException and
            // skips fillBack; the log line adds the first cause message from ThrowableHelper.
            formula.setException(new InvalidParamException(ResManager.loadKDString("调用获取拓展维数据失败。", "VDsExCalculate_1", "fi-bcm-business", new Object[0])));
            log.error(String.format(ResManager.loadKDString("调用获取拓展维数据失败。", "VDsExCalculate_1", "fi-bcm-business", new Object[0])) + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            return;
        }
        // 填充结果
        formula.fillBack(olapResult);
    }

    private Map<String, Object> getFilterMap(VDsExFormula formula) {
        Map<String, Object> paraMap = new HashMap<>();
        String dimsParam = getParam(formula, DIMS_INDEX);
        setParaMapByFilterParam(formula, paraMap, dimsParam);
        return paraMap;
    }

    /**
     * The parameter is split on commas, and VSDmvFormula.splitDimAndMemb splits each item into a
     * short code (array[0]) and member text (array[1]). The member text is resolved by
     * getRealDimVal and stored under the full dimension number looked up in short2Map. Items whose
     * member resolves to null are left out of the filter.
     */
    private void setParaMapByFilterParam(VDsExFormula formula, Map<String, Object> paraMap, String filterParam) {
        Map<String, String> short2Map = formula.getShortNumber2Num();
        // 维度和成员
        List<String> dim2MemList = Lists.newArrayList(filterParam.split(","));
        String[] array;
        List<String> realDim;
        for (String dim : dim2MemList) {
            array = VSDmvFormula.splitDimAndMemb(dim);
            realDim = getRealDimVal(array[0], array[1]);
            if (realDim != null) {
                paraMap.put(short2Map.get(array[0]), realDim);
            }
        }
        // 拓展分类
        formula.getParams().put("extnumber", getParam(formula, EXDIM_INDEX));
        // 拓展成员
        formula.getParams().put("filed", getParam(formula, EXMEMBER_INDEX));
        // Indexes 1 and 3 are always present because checkParams rejects fewer than four
        // parameters; indexes 4 to 7 are written only when the formula supplies them, so absent
        // keys stay out of params.
        int paramSize = formula.getParamList().size();
        if (paramSize > GROUP_INDEX) {
            formula.getParams().put("groupby", getParam(formula, GROUP_INDEX));
        }
        if (paramSize > ORDER_INDEX) {
            formula.getParams().put("orderby", getParam(formula, ORDER_INDEX));
        }
        if (paramSize > ASC_INDEX) {
            formula.getParams().put("asc", getParam(formula, ASC_INDEX));
        }
        if (paramSize > TOP_INDEX) {
            formula.getParams().put("top", getParam(formula, TOP_INDEX));
        }
    }

    /**
     * 解析维度成员参数
     *
     * @param dim
     * @param para
     * @return
     */
    private List<String> getRealDimVal(String dim, String para) {
        // Worked cases: "{A;B;C}" gives [A, B, C] as a fixed-size list; "$cur" on the entity
        // dimension gives a one-element list holding the context org; a plain "X" gives a
        // modifiable list [X].
        if (para.startsWith("{") && para.endsWith("}")) {
            // 转换多成员
            para = para.substring(1, para.length() - 1);
            return Arrays.asList(para.split(";"));
        } else if (para.startsWith("$")) {
            // 取变量表达式（转换成单成员）
            para = getDimensionVariable(dim, para);
            // A null result, which happens only when the context value for "$cur" is null, makes
            // the caller omit this dimension from the filter.
            return para == null ? null : Collections.singletonList(para);
        } else {
            // 单成员
            List<String> resList = new ArrayList<>();
            resList.add(para);
            return resList;
        }
    }

    /**
     * 获取代表成员
     *
     * @param curDimCode
     * @param curDimVal
     * @return
     */
    private String getDimensionVariable(String curDimCode, String curDimVal) {
        // Only "$cur", compared case-insensitively, is resolved, and only for the entity, year,
        // period, scenario and currency short codes. Any other "$" text, or "$cur" on another
        // dimension, is returned unchanged and used as a literal member.
        if ("$cur".equalsIgnoreCase(curDimVal)) {
            if (curDimCode.equalsIgnoreCase(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH))) {
                curDimVal = _ctx.getOrg();
            } else if (curDimCode.equalsIgnoreCase(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH))) {
                curDimVal = _ctx.getYear();
            } else if (curDimCode.equalsIgnoreCase(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH))) {
                curDimVal = _ctx.getPeriod();
            } else if (curDimCode.equalsIgnoreCase(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH))) {
                curDimVal = _ctx.getScenario();
            } else if (curDimCode.equalsIgnoreCase(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH))) {
                curDimVal = _ctx.getCurrency();
            }
        }
        return curDimVal;
    }


    private void checkParams(VDsExFormula f) {
        if (f.hasException()) {
            return;
        }
        // Indexes 0 to 3 are read without further bounds checks, so fewer than four parameters
        // must be rejected here. Indexes 4 to 7 are optional and are read later only when the
        // formula has them.
        if (f.getParamList().size() < 4) {
            f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于4，请检查公式。", "VDmCalculate_1", "fi-bcm-business", new Object[0])));
            return;
        }
        // 校验连接标识参数
        String connectTag = getParam(f, CONNECT_TAG_INDEX);
        // Loads the bcm_isngmodel record with all of its fields, because later steps read apptype,
        // usertype, datasource, number and userurl from it.
        QFilter qf = new QFilter("connecttag", "=", connectTag);
        DynamicObject[] isNgModels = BusinessDataServiceHelper.load("bcm_isngmodel", String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()), new QFilter[]{qf});
        // 源体系不存在，校验失败
        if (isNgModels == null || isNgModels.length == 0) {
            f.setException(new InvalidParamException(ResManager.loadKDString("源体系不存在，请检查公式。", "VDsCalculate_1", "fi-bcm-business", new Object[]{})));
            return;
        }
        // If several records share the connect tag, the first one returned is used.
        f.setIsNgmodel(isNgModels[0]);
    }


    /**
     * 获取指定位置的参数
     *
     * @param f
     * @param index
     * @return
     */
    private String getParam(Formula f, int index) {
        // There is no bounds check here, so callers must keep index below the parameter count. A
        // StringExpr yields its value; any other expression yields its toString.
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }


    /**
     * 获取维度缩写跟维度编码的map映射
     */
    private void getShortNumber2Num(VDsExFormula f) {
        if (f.hasException()) {
            return;
        }
        DynamicObject isNgmodel = f.getIsNgmodel();
        //校验是否是当前租户:当前登录的租户ID=当前模型数据的租户ID and 当前模型是 本租户类型=1
        boolean isSelfDataSource = checkIsSelfDataSource(isNgmodel);
        f.setSelfDataSource(isSelfDataSource);
        //取具体字段不取字典名称
        String appType = isNgmodel.getString("apptype");
        // The app type is stored even when the formula is rejected just below, and execCalculate
        // reads this stored value to decide whether a formula is handled.
        f.setAppType(appType);
        //同租户时报错，不同租户时调接口实时获取维度信息
        if (isSelfDataSource) {
            // A same-tenant source is an error for this formula type; only a different tenant goes
            // on to the remote dimension lookup.
            f.setException(new InvalidParamException(ResManager.loadKDString("同租户请使用合并体系数据来源。", "VDsExCalculate_0", "fi-bcm-business", new Object[0])));
        } else {
            if ("1".equals(appType)) {
                //不是同租户，apptype是标准bcm,调接口获取维度信息
                getShortNumber2NumOtherBcm(f);
            }
        }

    }

    private void getShortNumber2NumOtherBcm(VDsExFormula f) {
        // 获取取值的报表编码 number
        DynamicObject ngModel = f.getIsNgmodel();
        // The dataset number and the request body both come from the source record's "number"
        // field.
        f.setDataSetNumber(ngModel.getString("number"));
        // 获取token
        String loginToken = IntegrationUtil.getLoginToken(ngModel);
        // 调接口处理
        Map<String, String> requestHeader = new HashMap<>(4);
        // The token from IntegrationUtil.getLoginToken is sent as the accessToken header of the
        // remote call.
        requestHeader.put("accessToken", loginToken);
        Map<String, Object> params = new HashMap<>();
        params.put("number", (ngModel.getString("number")));
        params.put("reportType", ApplicationTypeEnum.CM.index);
        String fullUrl;
        try {
            // 调接口
            fullUrl = ngModel.getString("userurl") + "/kapi/app/cm/dimensionInfo";
            String paramStr = JSONObject.toJSONString(params);
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1800000);
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);
            // An unsuccessful response marks and logs the formula but does not return, so the map
            // below is still built from whatever data the response carries.
            if (!res.getSuccess()) {
                f.setException(new InvalidParamException(ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0])));
                log.error(String.format(ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0])));
            }
            //获取维度信息
            Map<String, String> shortNumber2Num = new HashMap<>(16);
            List<Map<String, Object>> data = (List<Map<String, Object>>) res.getData();
            if (data != null && data.size() > 0) {
                for (Map<String, Object> datum : data) {
                    // Each returned row maps its "shortnumber" to its "number"; a repeated short
                    // number keeps the last row. A row missing either key throws
                    // NullPointerException, which the catch below turns into the same failure.
                    shortNumber2Num.put(datum.get("shortnumber").toString(), datum.get("number").toString());
                }
            }
            // When the response has no data, an empty map is set, so later lookups in
            // setParaMapByFilterParam return null keys.
            f.setShortNumber2Num(shortNumber2Num);
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0])));
            log.error(String.format(ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business", new Object[0])));
        }
    }

    /**
     * 校验是否是当前租户:当前登录的租户ID=当前模型数据的租户ID and 当前模型是 本租户类型=1
     *
     * @param isNgmodel
     * @return
     */
    private boolean checkIsSelfDataSource(DynamicObject isNgmodel) {
        //当前登录的租户ID
        String accountId = RequestContext.get().getAccountId();
        String userType = isNgmodel.getString("usertype");
        String dataSource = isNgmodel.getString("datasource");
        // Same-tenant requires both that the login account id equals the record's datasource and
        // that usertype is "1"; a null datasource yields false.
        return accountId.equals(dataSource) && "1".equals(userType);
    }
}
