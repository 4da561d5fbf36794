/*
 * Validates a dataset's dimension-combination expression before it is used. The model/dataset
 * entry points load the dataset, find the single-value dataset that holds the expression and its
 * data source, and pass them to the string-level checkExpression. That method first substitutes
 * $var$ variables, then checks the allowed characters and the dim.member shape of each comma item,
 * and rejects .All/.all. It then checks dimensions and $cur against the model's dimension short
 * numbers, and checks brace member lists and ranges. Every failure is a KDBizException; shared
 * state is only the static patterns and lists below.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 公式校验帮助类
 */
public class DatasetExpressionHelper {

    /**
     * Marks parent_child organization codes; an entity member without it can trigger the tip in
     * checkDcParentChildPattern.
     */
    private static final String ORG_RELA_SIGN = "_";

    /**
     * Non-greedy, so "C.{C1;C2},P.{P1}" yields two matches, "{C1;C2}" and "{P1}", rather than one
     * span across both.
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");
    /**
     * Whole-expression whitelist: no leading underscore, and only letters, digits, '-', '_', '.',
     * ',', ';', braces, '$' and '+'; a space, as in "E.E1, C.DC", fails the match.
     */
    private static String validexp = "^(?!_)[A-Za-z0-9-_.,;{}$\\+\\-]+$";

    /**
     * Allowed suffixes after the dot in brace items, checked by checkValidRange.
     */
    private static final List<String> RANGE_NUMBER_LIST = Lists.newArrayList(RangeEnum.VALUE_10.getNumber(),
            RangeEnum.VALUE_20.getNumber(), RangeEnum.VALUE_30.getNumber(), RangeEnum.VALUE_40.getNumber(), RangeEnum.VALUE_50.getNumber(), RangeEnum.VALUE_60.getNumber(),
            RangeEnum.VALUE_70.getNumber(), RangeEnum.VALUE_90.getNumber(), RangeEnum.VALUE_110.getNumber());

    /**
     * Process members that, with currency DC, require parent_child entity codes; List.contains
     * makes the match case-sensitive.
     */
    private static final List<String> presetProcess = Lists.newArrayList(
            "CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");


    /**
     * 校验表达式中成员及范围的正确性
     *
     * @param dmModelId       模型Id
     * @param datasetId       数据集id
     * @param datasetMutiId   多列数据集id
     * @param varParams       变量参数
     */
    public static void checkExpression(Long dmModelId, Long datasetId, Long datasetMutiId, Map<String, Object> varParams) {
        // 判断数据集是否为空
        DynamicObject dataSet = DMDataReader.getDataSet(datasetId);
        // A missing dataset is not an error; nothing is checked.
        if(Objects.isNull(dataSet)){
            return;
        }

        String oriExpression;
        String datasrctype;
        Long datasrcid;
        // The model must exist; its model.id is the default data source id for the checks.
        DynamicObject fidmmodel = DMDataReader.getModel(dmModelId);
        String modelsourcetype = fidmmodel.getString("modelsourcetype");
        datasrcid = fidmmodel.getLong("model.id");


        // Type "3" is a multi-column dataset, whose expression lives in the referenced
        // single-value dataset.
        if(dataSet.getString("type").equalsIgnoreCase("3")) { //数据集类型为多列数据集
            // A multi-column dataset requires a positive multi-value row id.
            if(Objects.isNull(datasetMutiId) || datasetMutiId <= 0L){
                throw new KDBizException(ResManager.loadKDString("多值数据集公式不能为空", "DatasetExpressionHelper_1", "fi-bcm-formplugin", new Object[]{}));
            }
            DynamicObject datasetMuti = DMDataReader.getMultiDataSetValue(datasetMutiId, true);
            // Only rows defined through a single-value dataset are checked; other formula types
            // pass unchecked.
            if ("1".equals(datasetMuti.getString("formulatype"))) { //定义方式为单值数据集
                Long singleDatasetId = datasetMuti.getLong("single.dataset.id"); //单值数据集Id
                String singleDatasetName = datasetMuti.getString("single.dataset.name"); //单值数据集名称
                DynamicObject singleDyn = DMDataReader.getSingleDS(singleDatasetId, false);

                if(Objects.isNull(singleDyn)){
                    return;
                }

                oriExpression = singleDyn.getString("expression");
                datasrctype = singleDyn.getString("datasrctype");
                // Takes the single dataset's datasrcid as stored, whereas the single-column branch
                // keeps model.id when datasrcid is not positive.
                datasrcid = singleDyn.getLong("datasrcid");
                try {
                    // isShowTips is false here, so the DC/PC tip check never runs from these entry
                    // points.
                    checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid, false, varParams);
                } catch (KDBizException kdEx) {
                    // Prefixes the dataset name so the user sees which referenced dataset failed.
                    throw new KDBizException(singleDatasetName + ":" + kdEx.getMessage());
                }
            }
        }else { //数据集类型为单列数据集
            DynamicObject singleDyn = DMDataReader.getSingleDS(datasetId, false);

            if(Objects.isNull(singleDyn)){
                return;
            }

            oriExpression = singleDyn.getString("expression");
            datasrctype = singleDyn.getString("datasrctype");
            Long datasrcidEx = singleDyn.getLong("datasrcid");

            // Fallback example: datasrcid 0 keeps the model's model.id; datasrcid 123 replaces it.
            if(Objects.nonNull(datasrcidEx) && datasrcidEx > 0L){
                datasrcid = datasrcidEx;
            }

            checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid, false, varParams);
        }
    }



    /**
     * 单值数据集/多值数据集批量校验
     * @param dmModelId 模型id
     * @param datasetId 数据集id
     */
    public static void checkExpression(Long dmModelId, Long datasetId) {
        // With null varParams, only the model's own variable values are substituted.
        checkExpression(dmModelId, datasetId, null);
    }


    /**
     * 单值数据集/多值数据集批量校验
     * @param dmModelId 模型id
     * @param datasetId 数据集id
     * @param varParams 变量参数
     */
    public static void checkExpression(Long dmModelId, Long datasetId, Map<String, Object> varParams) {
        String oriExpression;
        String datasrctype;
        Long datasrcid;

        // 判断数据集是否为空
        DynamicObject dataSet = DMDataReader.getDataSet(datasetId);
        if(Objects.isNull(dataSet)){
            return;
        }
        DynamicObject fidmmodel = DMDataReader.getModel(dmModelId);
        String modelsourcetype = fidmmodel.getString("modelsourcetype");
        datasrcid = fidmmodel.getLong("model.id");
        if(dataSet.getString("type").equalsIgnoreCase("3")) {
            // Loads every multi-value row of the dataset; the first failing row stops the loop
            // with its exception.
            DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{
                    new QFilter("dataset", "=", datasetId)
            }).toArray(new DynamicObject[]{});

            for (DynamicObject dyn : dyns) {
                if ("1".equals(dyn.getString("formulatype"))) {
                    Long singleDatasetId = dyn.getLong("single.dataset.id"); //单值数据集Id
                    String singleDatasetName = dyn.getString("single.dataset.name"); //单值数据集名称
                    DynamicObject singleDyn = DMDataReader.getSingleDS(singleDatasetId, false);

                    // A missing referenced dataset skips just this row, unlike the early return
                    // used elsewhere.
                    if (Objects.isNull(singleDyn)) {
                        continue;
                    }

                    oriExpression = singleDyn.getString("expression");
                    datasrctype = singleDyn.getString("datasrctype");
                    datasrcid = singleDyn.getLong("datasrcid");
                    try {
                        checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid, false, varParams);
                    } catch (KDBizException kdEx) {
                        throw new KDBizException(singleDatasetName + ":" + kdEx.getMessage());
                    }
                }
            }
        }else {
            DynamicObject singleDyn = DMDataReader.getSingleDS(datasetId, false);

            if(Objects.isNull(singleDyn)) {
                return;
            }

            oriExpression = singleDyn.getString("expression");
            datasrctype = singleDyn.getString("datasrctype");
            Long datasrcidEx = singleDyn.getLong("datasrcid");

            if(Objects.nonNull(datasrcidEx) && datasrcidEx > 0L){
                datasrcid = datasrcidEx;
            }

            checkExpression(oriExpression, modelsourcetype, dmModelId, datasrctype, datasrcid, false, varParams);
        }
    }


    /**
     * 公式单点校验，解析公式时使用
     *
     * @param oriExpression    公式表达式
     * @param modelsourcetype  模型中维度构成来源
     * @param fidmmodelId      模型Id
     * @param datasrctype      数据源类型 1 -总账 2 - 管报
     * @param modelId          模型或管报Id
     * @param isShowTips       是否显示校验提示
     */
    public static void checkExpression(String oriExpression, String modelsourcetype, Long fidmmodelId, String datasrctype, Long modelId, boolean isShowTips, Map<String, Object> varParams){
        // Variables are replaced first, so the whitelist and all later checks see substituted
        // member values.
        String expression = getReplacedVar(oriExpression ,fidmmodelId, varParams);

        Pattern p = Pattern.compile(validexp);
        Matcher m = p.matcher(expression);
        if (!m.matches()) {
            throw new KDBizException(ResManager.loadKDString("“维度组合”不能包含`~!@#%^&*()+=|':'\\[\\]<>/?~！@#￥%……&*（）——+|【】‘；：”“’。，、？等特殊字符。",
                    "DatasetSingleNewPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }

        // The split ignores braces, so "C.{C1,C2}" splits into "C.{C1" and "C2}", and the second
        // item fails the dot check.
        String[] expressions = expression.split(",");
        if (expressions != null && expressions.length > 0) {
            for (String exp : expressions) {
                if(!exp.contains(".")){
                    throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度成员 %s，请确认是否包含.分隔符 。",
                            "DatasetSingleNewPlugin_25", "fi-bcm-formplugin", new Object[0]),exp));
                }
                // "E." and ".E1" are rejected because one side of the separator is empty.
                if(exp.startsWith(".") || exp.endsWith(".")){
                    throw new KDBizException(String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员 %s。",
                            "DatasetSingleNewPlugin_26", "fi-bcm-formplugin", new Object[0]),exp));
                }
            }
        }

        // The .All rejection is skipped whenever .AllYear appears anywhere in the expression, so
        // FY.AllYear passes.
        if (!expression.contains(".AllYear") && expression.contains(".All")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.All”，您想要使用的是 “$All”？",
                    "DatasetSingleNewPlugin_32", "fi-bcm-formplugin", new Object[0]));
        }
        if (expression.contains(".all")) {
            throw new KDBizException(ResManager.loadKDString("无法识别 “.all”，您想要使用的是 “$all”？",
                    "DatasetSingleNewPlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
        //是否存在与与体系不对应，维度不存在
        checkValidDims(expression, modelsourcetype, datasrctype, modelId, isShowTips);
        // 维度成员的周期开始到结束
        checkMultiMumber(expression);
    }


    /**
     * 替换变量
     *
     * @param formula      公式
     * @param fidmmodelId  模型Id
     * @return  替换后的公式
     */
    public static String getReplacedVar(String formula, Long fidmmodelId){
        // Uses only the model's stored variable values, without caller overrides.
        return getReplacedVar(formula, fidmmodelId, null);
    }


    /**
     * 替换变量
     *
     * @param formula           公式
     * @param fidmmodelId       模型Id
     * @param varParams         参数变量信息
     * @return 替换后的公式
     */
    public static String getReplacedVar(String formula, Long fidmmodelId, Map<String, Object> varParams){
        // Null or empty formulas, and ids LongUtil rejects, are returned unchanged without any
        // lookup.
        if(StringUtils.isEmpty(formula) || !LongUtil.isvalidLong(fidmmodelId)){
            return formula;
        }
        // Matches $name$ tokens only; $cur and $all have no closing '$' and are left as they are.
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");

        // Map of the model's dataset variable names to their values.
        Map<String, Object> dsVars = new kd.fi.bcm.business.disclosure.DatasetServiceHelper().queryDatasetsVariable(fidmmodelId);

        // Caller values override only variables the model already defines; unknown keys are
        // ignored.
        if(Objects.nonNull(varParams)){
            Set<Map.Entry<String, Object>> set = varParams.entrySet();
            for(Map.Entry<String, Object> entry : set){
                if(dsVars.containsKey(entry.getKey())){
                    dsVars.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // Matches are found on the original formula while replacements go into a copy, so match
        // offsets stay valid.
        Matcher m = VARIABLE_REGEX.matcher(formula);
        String originFormula = formula;
        String replacedFormula = originFormula;
        while(m.find()){
            String originNumber = formula.substring(m.start(), m.end());
            String replacedString = originNumber;
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            // An undefined variable is an error rather than being left in the text.
            if(!dsVars.containsKey(varNumber)){
                throw new KDBizException(
                        String.format(ResManager.loadKDString("无法识别“维度组合”中的变量 %s，请确认该变量存在 。",
                                "DatasetSingleNewPlugin_31", "fi-bcm-formplugin", new Object[0]), replacedString));
            }

            // String.replace swaps every occurrence, e.g. "E.$org$" with org→E01 gives "E.E01";
            // later matches of the same token just repeat it.
            replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
        }

        return replacedFormula;
    }

    /**
     * 校验是否存在与体系不对应的维度
     *
     * @param expression       维度组合 如：C.{C1;C2},Rpt.BDITEM
     * @param modelsourcetype  模型中维度构成来源 1 - 根据体系维度构成 2 - 根据数据源维度构成 3 - 根据数据模型选择维度构成
     * @param datasrctype      数据源类型 1 -总账 2 - 管报
     * @param modelId          模型或管报Id
     * @param isShowTips       是否显示校验提示
     */
    public static void checkValidDims(String expression, String modelsourcetype, String datasrctype, Long modelId, boolean isShowTips) {
        // Each comma item is one dimension.member pair; the code uses split index 0 as the
        // dimension and index 1 as the member part.
        String[] expressions = expression.split(",");
        // The p3 map of the result has the dimension short numbers valid for this model source and
        // data source as keys.
        Tuple<Long, String, Map<String,String>> result  = new FIDMDimService().getShortNumbers(modelsourcetype, datasrctype, modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        List<String>  entitys = new ArrayList<>(8);
        List<String>  currencys = new ArrayList<>(8);
        List<String>  processs = new ArrayList<>(8);
        for (String exp : expressions) {
            String[] values = VDmExFormula.splitDimAndMemb(exp);
            if(!shortNumber2Num.containsKey(values[0]) ){ //判断维度是否在维度体系中
                throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的维度 %s，请确认该维度在体系中 。",
                        "DatasetSingleNewPlugin_30", "fi-bcm-formplugin", new Object[0]),values[0]));
            }
            // Strips braces so a member list can be split on ';', e.g. "C.{C1;C2}" gives C1 and
            // C2.
            if(values[1].startsWith("{") && values[1].endsWith("}")){
                //获取多维度成员的单个信息
                values[1]= values[1].substring(1, values[1].length() - 1);
            }
            String[] memSplitArr = values[1].split(";");
            for(String memItem : memSplitArr){

                // Bare $cur is filled in with the current period later, so it is not validated or
                // collected.
                if("$cur".equalsIgnoreCase(memItem)){ // $Cur带出当期参数，无需校验
                    continue;
                }
                // Offset forms containing $cur are validated by DmPeriodAndFyUtil.validCur and
                // allowed only under FY or P; that comparison is case-sensitive.
                if(memItem.toLowerCase().contains("$cur")){
                    //判断$cur前后偏移格式是否正确
                    if(!DmPeriodAndFyUtil.validCur(memItem)){
                        throw new KDBizException(String.format(ResManager.loadKDString("无法识别“维度组合”中的成员 %s，请确认$cur格式。", "DatasetSingleNewPlugin_47", "fi-bcm-formplugin", new Object[0]),values[1]));
                    }
                    //只有期间和财年支持使用$cur
                    if(!(Objects.equals(values[0], "FY") || Objects.equals(values[0], "P"))){
                        throw new KDBizException(String.format(ResManager.loadKDString("%s中$cur偏移公式仅支持财年期间。", "DatasetExpressionHelper_2", "fi-bcm-formplugin", new Object[0]),values[1]));
                    }
                }

                // Entity, currency and process members are collected for the DC/PC tip check;
                // other dimensions are not.
                if("E".equalsIgnoreCase(values[0])){
                    entitys.add(memItem);
                }else if("C".equalsIgnoreCase(values[0])){
                    currencys.add(memItem);
                }else if("BP".equalsIgnoreCase(values[0])){
                    processs.add(memItem);
                }

            }
        }

        if(isShowTips){
            checkDcParentChildPattern(entitys,currencys,processs);
        }

    }

    /**
     * 检出字符串中是否存在特定字符串
     *
     * @param expression 维度表达式
     */
    public static void checkMultiMumber(String expression){
        // findMultiMumber returns an empty list when there are no braces, so this guard returns
        // early.
        List<String> multiMumberList = findMultiMumber(expression);
        if(multiMumberList == null || multiMumberList.isEmpty()){
            return;
        }

        for (String multiMumber : multiMumberList){
            if(multiMumber == null || multiMumber.isEmpty()){
                continue;
            }

            // A comma inside braces means ';' was intended as the list separator.
            if(multiMumber.contains(",")){
                throw new KDBizException(ResManager.loadKDString("非法字符“,”，您想要使用的是“;”。",
                        "DatasetSingleNewPlugin_36", "fi-bcm-formplugin", new Object[0]));
            }

            // Only brace lists with a dot carry member.range items to validate.
            if(multiMumber.contains(".")){
                checkValidRange(multiMumber);
            }
        }
    }


    /**
     * Raises a tip through ErrorCode "tips" rather than a plain message, letting callers tell
     * these advisory warnings from hard errors.
     */
    public static void checkDcParentChildPattern(List<String> entitys, List<String> currencys, List<String> processs) {
        //针对逻辑进行拆分
        //如果既不存在DC也不存在PC
        if( !currencys.contains("DC") && !currencys.contains("PC")){
            return;
        }

        // 如果DC，检查下是否存在过程全成员 ，parent-children模式有校验
        if(currencys.contains("DC") && processs.size()==0){
            String errInfo= ResManager.loadKDString("当前公式中过程维度缺失默认查询所有明细过程数据；但是公式中币种DC和某些过程组合需要组织父_子格式编码，请检查确认,如果不影响请忽略。",
                    "DatasetSingleNewPlugin_51", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(new ErrorCode("tips", errInfo));
        }

        // True if any entity member lacks "_"; with no entity members it is false and no tip
        // follows.
        Boolean flag=
                entitys.stream().anyMatch(s->!s.contains(ORG_RELA_SIGN));
        //情况1:公司过程使用父_子公司 非父_子
        if(flag && (currencys.contains("PC") ||
                (
                        currencys.contains("DC") && (
                                processs.size()==0||
                                        processs.stream().anyMatch(s->presetProcess.contains(s) || s.equalsIgnoreCase("$all"))
                                )
                )
        )){
            String errInfo= ResManager.loadKDString("当币种存在DC且过程为非ERpt及其子成员或者币种存在PC时需要父_子格式,否则会取不到该组织的DC币别数据，如果不影响请忽略。",
                    "DatasetSingleNewPlugin_50", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(new ErrorCode("tips", errInfo));
        }
    }



    /**
     * 校验维度成员的周期开始到结束
     * {cur.startpr;endpr}
     * @param multiMumber
     */
    public static void checkValidRange(String multiMumber){
        // Each ';' item with a dot must be exactly member.range; items without a dot are not
        // checked.
        String[] split = multiMumber.split(";");
        for (String s : split) {
            if(s.contains(".")){
                String[] memberAndRange= s.split("\\.");
                // "cur.X.Y" splits into three parts and is rejected as a format error.
                if(memberAndRange.length!=2){
                    throw new KDBizException(ResManager.loadKDString("数据集定义格式有误。",
                            "DatasetSingleNewPlugin_45", "fi-bcm-formplugin", new Object[0]));
                }
                //校验范围范围选择列表
                if(!RANGE_NUMBER_LIST.contains(memberAndRange[1])){
                    throw new KDBizException(ResManager.loadKDString("请录入正确的范围。",
                            "DatasetSingleNewPlugin_46", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 查询公式中多维度
     * {FY2022}IS.NETPROFIT
     * @param expression
     * @return
     */
    public static List<String> findMultiMumber(String expression) {
        // Returns the inner text of each brace pair, e.g. "C.{C1;C2}" gives ["C1;C2"]; "{}" gives
        // an empty string.
        Matcher matcher = EXPRESSION_CHECK_MULTI_MUMBER_REGEX.matcher(expression);
        List<String> list = new ArrayList<>(8);
        while(matcher.find()){
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }


    /**
     * 获取公式中的维度列表
     *
     * @param originExp     原始公式
     * @param modelId       模型Id
     * @return  公式中维度列表
     */
    public static List<String> getExpressionDimList(String originExp, Long modelId){
        // Substitutes only the model's variables before extracting dimensions.
        String exp = getReplacedVar(originExp, modelId);
        String[] array = exp.split(",");
        if (array != null && array.length > 0) {
            List<String>  list = new ArrayList<>(8);
            for (String ele : array) {
                // Items without a dot are skipped; dimensions keep expression order, and
                // duplicates are kept.
                if(ele.contains(".")){
                    String[] pairs = VDmFormula.splitDimAndMemb(ele);
                    list.add(pairs[0]);
                }
            }
            return list;
        }

        return new ArrayList<>(8);
    }
}
