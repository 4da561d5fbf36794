/*
 * Evaluates VDs formulas by pulling multidimensional data either from an EPM data set in the
 * current tenant or from a remote source environment, then writing the rows back into each
 * formula. During initFormula, each formula's first parameter selects a bcm_isngmodel record, and
 * a map from dimension short codes to dimension numbers is built from that record. During
 * execCalculate, the dimension filter parameter is translated through that map into query
 * parameters, and the query runs. The VDsFormula objects carry all state between the phases: the
 * record, the app type, the data set number, the EPM model id and the short-code map. Failures are
 * recorded with setException instead of being thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDsFormula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.model.VSDsFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.business.integrationnew.provider.standard2my.ModelDataProvider;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.lang3.StringUtils;

public class VDsCalculate extends AbstractCalculate<VDsFormula> {

    /**
     * Positions in the formula's parameter list: index 0 holds the connect tag that selects the
     * source record, index 1 the comma-separated dimension filter, and index 7 the with-name flag.
     */
    private static final int CONNECT_TAG_INDEX = 0;

    private static final int DIMS_INDEX = 1;

    private static final int GROUPBY_INDEX = 3;

    private static final int TOP_INDEX = 6;

    private static final int WITHNAME_INDEX = 7;

    /**
     * Compared with the record's apptype, where "1" and "2" go to the remote bcm path. They are
     * also passed to getValueEpm as fromType, meaning the current tenant or another tenant.
     */
    private static final String FROM_TYPE_SAMEUSER = "1";
    private static final String FROM_TYPE_OTHERUSER = "2";

    /**
     * The two steps must run in this order because getShortNumber2Num reads the record that
     * checkParams stores. Each step returns early if the formula already holds an exception.
     */
    @Override
    protected void initFormula() {
        // 1.公式参数校验:
        // 2.获取重要数据特征
        for (VDsFormula f : super.originalFormulas) {
            // 校验参数
            checkParams(f);
            // 获取模型重要特征
            getShortNumber2Num(f);
        }

    }

    @Override
    protected void execCalculate(List<VDsFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        formulas.forEach(formula -> {
            // 同租户数据源
            if (formula.isSelfDataSource()) {
                // In the current tenant only apptype "3" is served. Any other type records an
                // exception telling the user to use the consolidation system data source.
                if ("3".equals(formula.getAppType())) {
                    // epm数据源
                    getValueEpm(formula, FROM_TYPE_SAMEUSER);
                } else {
                    formula.setException(new InvalidParamException(
                        ResManager.loadKDString("同租户请使用合并体系数据来源。", "VDsExCalculate_0", "fi-bcm-business")));
                }
            } else { // 跨集团取集合数据
                // Across tenants, apptype "1" or "2" goes to the remote bcm query and "3" to the
                // remote EPM query. Any other apptype gets neither data nor an exception here.
                if (FROM_TYPE_SAMEUSER.equals(formula.getAppType())
                    || FROM_TYPE_OTHERUSER.equals(formula.getAppType())) {
                    // bcm数据源
                    getValueOtherBcm(formula);
                }
                if ("3".equals(formula.getAppType())) {
                    // epm数据源
                    getValueEpm(formula, FROM_TYPE_OTHERUSER);
                }
            }
        });

    }

    /**
     * Builds the filter from the dimension parameter only, queries through IntegrationUtil with
     * the source record, converts the reply into per-row maps and fills them back. On a failed
     * call it records an exception, logs, and returns without calling fillBack.
     */
    private void getValueOtherBcm(VDsFormula formula) {
        Map<String, Object> filter = getFilterMap(formula);
        // A needAllDims entry already placed by the filter is kept; otherwise the marker is added.
        if (!filter.containsKey("needAllDims")) {
            filter.put("needAllDims", "needAllDims");
        }
        Boolean needWithName = Boolean.FALSE;
        // The with-name flag is read only for VSDsFormula instances. A value of "1", compared
        // without case, means true; a blank or any other value leaves it false.
        if (formula instanceof VSDsFormula) {
            String withName = VSDmvFormula.getParam(formula, WITHNAME_INDEX);
            if (StringUtils.isNotBlank(withName)) {
                needWithName = withName.equalsIgnoreCase("1") ? Boolean.TRUE : Boolean.FALSE;
            }
        }
        Map<String, Object> olapResult;
        try {
            olapResult =
                    IntegrationUtil.getOtherSourceOlapData(formula.getIsNgmodel(), filter, needWithName);
        } catch (Exception e) {
            formula.setException(new InvalidParamException(
                    ResManager.loadKDString("调用获取多维数据失败。", "VDsCalculate_3", "fi-bcm-business")));
            log.error(String
                    .format(ResManager.loadKDString("调用获取多维数据失败。", "VDsCalculate_3", "fi-bcm-business"))
                            + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            return;
        }
        List<Map<String, Object>> result = changeReturnDataType(olapResult, needWithName);
        formula.fillBack(result);
    }

    /**
     * 转换为标准类型返回值
     */
    private List<Map<String, Object>> changeReturnDataType(Map<String, Object> olapResult, Boolean isWithName) {
        // Each data row lists one member per entry of "dimension" and then the value at index
        // needDims.size(). Rows whose value is null or a String are dropped. Example: dimension
        // [Entity, Account] and row [E01, A100, 12.5] give {Entity:{number:E01},
        // Account:{number:A100}, amount:12.5}.
        List<Map<String, Object>> returnList = new ArrayList<>(16);
        List<String> needDims = (List<String>) olapResult.get("dimension");
        List<List<Object>> olapData = (List<List<Object>>) olapResult.get("data");
        for (List<Object> list : olapData) {
            Object v = list.get(needDims.size());
            if (v == null || v instanceof String) {
                continue;
            }
            HashMap<String, Object> returnMap = new HashMap<>(16);
            for (int i = 0; i < needDims.size(); i++) {
                HashMap<String, Object> memberMap = new HashMap<>(16);
                // With names, each member cell is "number;name", and it is split on the semicolon.
                // For example, "E01;Head office" gives number E01 and name Head office.
                if (isWithName) {
                    String numberAndNameStr = (String) list.get(i);
                    String[] numberAndName = numberAndNameStr.split("\\;");
                    memberMap.put("number", numberAndName[0]);
                    memberMap.put("name", numberAndName[1]);
                } else {
                    memberMap.put("number", list.get(i));
                }
                returnMap.put(needDims.get(i), memberMap);
            }
            returnMap.put("amount", v);
            returnList.add(returnMap);
        }
        return returnList;
    }

    private Map<String, Object> getFilterMap(VDsFormula formula) {
        Map<String, Object> paraMap = new HashMap<>();
        String filterParam = getParam(formula, DIMS_INDEX);
        setParaMapByFilterParam(formula, paraMap, filterParam);
        return paraMap;
    }

    /**
     * Current-tenant queries go through getResBySameUserSameSource. Other-tenant queries go
     * through getOtherSourceBGCMOlapData with the source record. Either result is passed straight
     * to fillBack.
     */
    private void getValueEpm(VDsFormula formula, String fromType) {
        Map<String, Object> paraMap = getParaMap(formula, fromType);
        List<Map<String, Object>> res = null;
        if (FROM_TYPE_SAMEUSER.equals(fromType)) {
            res = ModelDataProvider.getResBySameUserSameSource(paraMap, null);
        } else {
            res = ModelDataProvider.getOtherSourceBGCMOlapData(formula.getIsNgmodel(), paraMap, null);
        }
        // 处理返回结果
        formula.fillBack(res);
    }

    /**
     * Model keys are set first, then dimension filters. Account defaults to the literal "Account"
     * when the filter left it unset, for example when its members were $all.
     */
    private Map<String, Object> getParaMap(VDsFormula formula, String fromType) {
        Map<String, Object> paraMap = new HashMap<>(16);
        setParaMapByModel(paraMap, formula.getEpmModelId(), formula, fromType);

        // 构建过滤条件
        String filterParam = getParam(formula, DIMS_INDEX);
        setParaMapByFilterParam(formula, paraMap, filterParam);
        if (paraMap.get("Account") == null) {
            paraMap.put("Account", "Account");
        }
        return paraMap;
    }

    /**
     * Each comma-separated entry is split by VSDmvFormula.splitDimAndMemb into a short dimension
     * code [0] and a member part [1]. The short code is translated through the formula's map into
     * the key, and the member list becomes the value. If any member equals $all, ignoring case,
     * the entry is skipped, so that dimension is not restricted. Example: short code mapped to
     * Account with member part {1001;1002} gives Account -> [1001, 1002].
     */
    private void setParaMapByFilterParam(VDsFormula formula, Map<String, Object> paraMap, String filterParam) {
        Map<String, String> short2Map = formula.getShortNumber2Num();
        List<String> dim2MemList = Lists.newArrayList(filterParam.split(","));
        String[] array = null;
        List<String> realDim = null;
        for (String dim : dim2MemList) {
            array = VSDmvFormula.splitDimAndMemb(dim);
            realDim = getRealDimVal(array[1]);
            boolean isAll = false;
            for (String str : realDim) {
                if ("$all".equalsIgnoreCase(str)) {
                    isAll = true;
                }
            }
            if (!isAll) {
                paraMap.put(short2Map.get(array[0]), realDim);
            }
        }
    }

    /**
     * A braced value is a set: "{a;b}" becomes [a, b] as a fixed-size list. Any other value
     * becomes a one-element list, e.g. "a" -> [a].
     */
    private List<String> getRealDimVal(String para) {
        if (para.startsWith("{") && para.endsWith("}")) {
            para = para.substring(1, para.length() - 1);
            return Arrays.asList(para.split(";"));
        }
        List<String> resList = new ArrayList<String>();
        resList.add(para);
        return resList;
    }

    /**
     * For the current tenant, the model number is the shownumber of the epm_model row with
     * epmModelId, and the data set number comes from the formula. For another tenant, both come
     * from the source record's modelsourcenum and number. The power, SpecificSymbol and
     * checkMember flags are always true.
     */
    private void setParaMapByModel(Map<String, Object> paraMap, Long epmModelId, VDsFormula formula,
            String fromType) {
        if (FROM_TYPE_SAMEUSER.equals(fromType)) {
            DynamicObject epmModel = QueryServiceHelper.queryOne("epm_model", "shownumber",
                    new QFilter[] {new QFilter("id", "=", epmModelId) });
            paraMap.put("model", epmModel.getString("shownumber"));
            paraMap.put("dataSetNumber", formula.getDataSetNumber());
        } else {
            DynamicObject isNgmodel = formula.getIsNgmodel();
            paraMap.put("model", isNgmodel.getString("modelsourcenum"));
            paraMap.put("dataSetNumber", isNgmodel.getString("number"));
        }
        paraMap.put("power", true);
        paraMap.put("SpecificSymbol", true);
        paraMap.put("checkMember", true);
    }

    private void checkParams(VDsFormula f) {
        if (f.hasException()) {
            return;
        }
        // Fewer than four parameters is rejected before any lookup, so getParam(f, 0) and
        // getParam(f, 1) stay within range afterwards.
        if (f.getParamList().size() < 4) {
            f.setException(new InvalidParamException(
                ResManager.loadKDString("参数个数少于4，请检查公式。", "VDmCalculate_1", "fi-bcm-business")));
            return;
        }

        String connectTag = getParam(f, CONNECT_TAG_INDEX);
        QFilter qf = new QFilter("connecttag", "=", connectTag);
        // Loads every field of the bcm_isngmodel entity so that later steps can read apptype,
        // usertype, datasource, password, number and the other fields. When several records share
        // the connect tag, the first one returned is used.
        DynamicObject[] isNgModels = BusinessDataServiceHelper.load("bcm_isngmodel",
            String.join(",", EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()),
            new QFilter[] {qf });
        if (isNgModels == null || isNgModels.length == 0) {
            f.setException(new InvalidParamException(
                ResManager.loadKDString("源体系不存在，请检查公式。", "VDsCalculate_1", "fi-bcm-business")));
            return;
        }
        f.setIsNgmodel(isNgModels[0]);

    }

    /**
     * A StringExpr parameter yields its literal value, and any other expression yields its
     * toString text. The initial " " is always replaced.
     */
    private String getParam(Formula f, int index) {
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr)modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }

    // 获取维度短码对应的标准编码
    private void getShortNumber2Num(VDsFormula f) {
        if (f.hasException()) {
            return;
        }
        DynamicObject isNgmodel = f.getIsNgmodel();
        // 判断是否是本集团
        boolean isSelfDataSource = checkIsSelfDataSource(isNgmodel);
        f.setSelfDataSource(isSelfDataSource);
        String appType = isNgmodel.getString("apptype");
        f.setAppType(appType);
        // In the current tenant only apptype "3" builds the map; otherwise the map stays unset and
        // execCalculate records the exception. Across tenants, "1" maps to CM, "2" to RPT, and any
        // other value to EB.
        if (isSelfDataSource) {
            // 获取 shortNumber to number
            if ("3".equals(appType)) {
                // 仅支持epm到epm数据集取数
                getShortNumber2NumSelfEpm(f);
            }
        } else {
            // 非本集团 远程调用源环境
            if (FROM_TYPE_SAMEUSER.equals(appType)) {
                getShortNumber2NumOtherBcm(f, ApplicationTypeEnum.CM.index);
            } else if (FROM_TYPE_OTHERUSER.equals(appType)) {
                getShortNumber2NumOtherBcm(f, ApplicationTypeEnum.RPT.index);
            } else {
                getShortNumber2NumOtherBcm(f, ApplicationTypeEnum.EB.index);
            }
        }
    }

    /**
     * 跨租户：远程调用源环境接口获取维度短码对应的标准编码
     */
    private void getShortNumber2NumOtherBcm(VDsFormula f, String applicationType) {
        // The stored password is decrypted with KAESEncrypter and used by DimMappingHelper to log
        // in to the source environment. The returned token is sent as the accessToken header.
        DynamicObject model = f.getIsNgmodel();
        f.setDataSetNumber(model.getString("number"));
        String dataSource = model.getString("datasource");
        String phoneNumber = model.getString("phonenumber");
        String userUrl = model.getString("userurl");
        // 密文密码解密
        KAESEncrypter encrypter = new KAESEncrypter();
        String password = encrypter.decode(model.getString("password"));
        // 获取token
        String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, password);
        Map<String, String> requestHeader = new HashMap<>(4);
        requestHeader.put("accessToken", loginToken);
        // 获取维度信息
        Map<String, Object> params = new HashMap<>();
        // CM and RPT send the record number and the report type to the cm dimensionInfo endpoint.
        // EB sends the model and data set numbers to the bgm modelMemberQuery endpoint instead.
        if (ApplicationTypeEnum.CM.index.equals(applicationType)
                || ApplicationTypeEnum.RPT.index.equals(applicationType)) {
            params.put("number", model.getString("number"));
            params.put("reportType", applicationType);
        } else if (ApplicationTypeEnum.EB.index.equals(applicationType)) {
            params.put("modelNumber", model.getString("modelsourcenum"));
            params.put("dataSetNumber", model.getString("number"));
        }
        try {
            // 调用源环境接口获取维度信息
            String fullUrl = userUrl + "/kapi/app/cm/dimensionInfo";
            if (ApplicationTypeEnum.EB.index.equals(applicationType)) {
                fullUrl = userUrl + "/kapi/app/bgm/modelMemberQuery";
            }
            String paramStr = JSONObject.toJSONString(params);
            // The last two arguments are 1000 and 1000 * 60 * 30 = 1,800,000.
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 1000 * 60 * 30);
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);
            // An unsuccessful reply records an exception and logs it, but processing continues,
            // and a map is still built from whatever data the reply carries.
            if (!res.getSuccess()) {
                f.setException(new InvalidParamException(
                    ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business")));
                log.error(String.format(
                    ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business")));
            }
            Map<String, String> shortNumber2Num = new HashMap<>(16);
            List<Map<String, Object>> data = (List<Map<String, Object>>)res.getData();
            if (data != null && data.size() > 0) {
                // Each returned entry contributes its shortnumber as the key and its number as the
                // value. A later entry with the same short number overwrites an earlier one.
                for (Map<String, Object> datum : data) {
                    shortNumber2Num.put(datum.get("shortnumber").toString(), datum.get("number").toString());
                }
            }
            f.setShortNumber2Num(shortNumber2Num);
        } catch (Exception e) {
            // Any exception from the login, the HTTP call, parsing or entry reading records an
            // exception and leaves the formula's map unset.
            f.setException(new InvalidParamException(
                ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business")));
            log.error(String.format(ResManager.loadKDString("调用获取维度信息接口失败。", "VDsCalculate_2", "fi-bcm-business")));
        }
    }

    /**
     * 同租户同数据源
     */
    private void getShortNumber2NumSelfEpm(VDsFormula f) {
        // The record's modelsource_id is an eb_dataset id. That data set supplies the data set
        // number and the EPM model id, and the epm_dimension rows of that model supply the
        // shortnumber to number pairs.
        DynamicObject isNgmodel = f.getIsNgmodel();
        Long modelsourceId = isNgmodel.getLong("modelsource_id");
        DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(modelsourceId, "eb_dataset");
        f.setDataSetNumber(dataSet.getString("number"));
        long epmModelId = dataSet.getLong("model_id");
        f.setEpmModelId(epmModelId);
        // 存储维度间关系
        QFilter qf = new QFilter("model", "=", epmModelId);
        DynamicObjectCollection epmModels =
                QueryServiceHelper.query("epm_dimension", "number,shortnumber", new QFilter[] {qf });
        // 维度shortnumber to number
        Map<String, String> shortNumber2Num = new HashMap<>(16);
        for (DynamicObject dynamicObject : epmModels) {
            shortNumber2Num.put(dynamicObject.getString("shortnumber"), dynamicObject.getString("number"));
        }
        f.setShortNumber2Num(shortNumber2Num);
    }

    private boolean checkIsSelfDataSource(DynamicObject isNgmodel) {
        // A source counts as the current tenant only when the request's account id equals the
        // record's datasource and its usertype is "1".
        String accountId = RequestContext.get().getAccountId();
        String userType = isNgmodel.getString("usertype");
        String dataSource = isNgmodel.getString("datasource");
        return accountId.equals(dataSource) && "1".equals(userType);
    }

}
