/*
 * Builds fetch-formula text from stored data-set definitions and parses it back into dimension and
 * member lists. getFormulaMapByDataSetEx loads the data sets and sends type "1" to the single-row
 * builder and type "2" to the multi-row builder. These read the definition record, resolve the
 * source model through getModelInfo and assemble a V_DM_V, V_DM_EX, VS_DM_V or VS_DM_EX call
 * string. Each formula then goes through variable substitution, range expansion and $CUR
 * replacement, in that order. Other public methods query the rows of a multi data set to list
 * related single data sets, row numbers and multi-row formula texts. The only instance state is a
 * FIDMDimService, used when filling missing dimensions.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.FormulaExceptionEnum;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据集->表达式工具类：分为两类
 * -转化为公共表达式（V_DM_V）与指定模型表达式（V_DM_EX）
 * -转化为合并平台表达式（VS_DM_V）与指定模型表达式（VS_DM_EX）
 **/
public class DataSetTurnFormulaUtil {

    private static final Log log = LogFactory.getLog(DataSetTurnFormulaUtil.class);
    /**
     * Comma plus opening quote, used to start each quoted argument; the builders append the
     * closing quote themselves.
     */
    private static final String commaSeparator = ",\"";
    /**
     * Bare comma, used in place of commaSeparator when an optional argument is null, leaving that
     * argument slot empty.
     */
    private static final String separator = ",";
    /**
     * Call names written into the formula text: the V_ names come from the single-row builder and
     * the VS_ names from the multi-row builder, and the EX variants are used when the record has a
     * valid extendsmodelid.
     */
    public static final String V_DM_V = "V_DM_V";
    public static final String V_DM_EX = "V_DM_EX";
    public static final String VS_DM_V = "VS_DM_V";
    public static final String VS_DM_EX = "VS_DM_EX";
    /**
     * Per-instance service that fillMissedParams calls to get the short numbers of the source
     * model's dimensions.
     */
    private FIDMDimService fidmDimService = new FIDMDimService();
    /**
     * Non-greedy, so each brace group matches separately: "E.{a;b},P.{c}" gives two matches, not
     * one match running from the first "{" to the last "}".
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");


    /**
     * 拼接 多数据集成的表达式文本
     * 配置数据集 已指定模型 则公式为 V_DM_EX 未指定模型则公式为 V_DM_V
     *
     * @param dataSetIds
     * @return key: dataSet, val:formular
     */
    public Map<Long, String> getFormulaMapByDataSet(List<Long> dataSetIds, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                    boolean isWithName, Long chapterId) {
        // Flattens the richer result of getFormulaMapByDataSetEx to the formula text alone; a null
        // entry becomes an empty string, and data sets skipped there are absent here.
        Map<Long, String> formulaMap = new HashMap<>(dataSetIds.size());
        Map<Long, Object> formulaMapEx = getFormulaMapByDataSetEx(dataSetIds, params, dimDefaultMembers, isWithName, chapterId);
        if (formulaMapEx != null) {
            for (Map.Entry<Long, Object> entry : formulaMapEx.entrySet()) {
                String formular = "";
                Map val = (Map) entry.getValue();
                if (val != null) {
                    formular = val.get("formular").toString();
                }
                formulaMap.put(entry.getKey(), formular);
            }
        }
        return formulaMap;
    }

    /**
     * 拼接 多数据集成的表达式文本
     * 配置数据集 已指定模型 则公式为 V_DM_EX 未指定模型则公式为 V_DM_V
     *
     * @param dataSetIds
     * @return key: dataSet, val:formular
     */
    public Map<Long, Object> getFormulaMapByDataSetEx(List<Long> dataSetIds, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                      boolean isWithName, Long chapterId) {
        // Null or empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(dataSetIds))
            return new HashMap<>();

        Map<Long, Object> formulaMap = new HashMap<>(dataSetIds.size());
        // The result is keyed by each loaded record's id, so duplicate ids in the input collapse
        // to one entry.
        DynamicObject[] dyns = DMDataReader.getDataSets(dataSetIds);
        Map<String, Object> formularData = new LinkedHashMap<>(2);
        for (DynamicObject dyn : dyns) {
            String datasetType = dyn.getString("type");
            Long datasetId = dyn.getLong("id");
            // Type "1" is a single-row definition and "2" a multi-row one; any other type gives
            // null, so that data set is left out of the result.
            if (datasetType.equalsIgnoreCase("1")) {
                //非多行公式
                formularData = getSingleFormulaType(datasetId, dyn.getString("discmodel.modelsourcetype"), isWithName, params);
            } else if (datasetType.equalsIgnoreCase("2")) {
                formularData = getMultiLineFormulaType(datasetId, isWithName);
            } else
                formularData = null;
            // The builders also return null, for example for an unknown source type or an empty
            // formula; such data sets are skipped.
            if (formularData!=null){
                String formular = formularData.get("formular").toString();
                // Variables are replaced first so that the range and $CUR steps see the
                // substituted member text; range expansion needs the model number from the
                // formula's first argument, and $CUR replacement runs last with the caller's
                // default members.
                formular = getFormulaReplaceVars(datasetId, formular, params, chapterId);
                formular = handleRange(formular);
                formular = handleCurAndEC(formular, dimDefaultMembers);
                log.info(String.format("getFormulaMapByDataSet: dateSetID= %s formula= %s", datasetId, formular));
                // The processed text is written back into the same map, which still holds the
                // "model" entry that getFormulaTextByDataSet reads.
                formularData.put("formular", formular);
                formulaMap.put(datasetId, formularData);
            }
        }
        return formulaMap;
    }

    /**
     * 结构化报告内容服务令牌-取数表达式
     *
     * @param datasetId
     * @param params
     * @param dimDefaultMembers
     * @param isWithName
     * @param chapterId
     * @return
     */
    public Map<String, Object> getFormulaTextByDataSet(Long datasetId, Map<String, Object> params, Map<String, String> dimDefaultMembers,
                                                       boolean isWithName, Long chapterId) {
        // Returns null when no formula is produced or the text is empty, and also when any step
        // throws, after logging the error.
        Map<String, Object> formular = new HashMap<>(1);
        String formularText = "";
        try {
            Map<Long, Object> formulaMap = getFormulaMapByDataSetEx(Collections.singletonList(datasetId), params, dimDefaultMembers, isWithName, chapterId);
            if (formulaMap == null || formulaMap.size() == 0 || formulaMap.get(datasetId) == null)
                return null;
            Map formulaData = (Map) formulaMap.get(datasetId);
            formularText = formulaData.get("formular").toString();
            if (StringUtils.isEmpty(formularText))
                return null;
            formularText = formulaData.get("formular").toString();
            //收集维度成员信息
            Map model = (Map) formulaData.get("model");
            Long modelId = LongUtil.toLong(model.get("id"));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // Dimension records of the model, matched below by short number against the prefixes
            // found in the formula text.
            Collection<DynamicObject> dimInfos = BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,number,shortnumber,name",
                    new QFilter[]{new QFilter("model", "=", modelId)}).values();

            List<Map<String, Object>> dimList = new ArrayList<>(2);
            // Splitting on double quotes separates the call arguments, commas then separate
            // dimension items, and a dot separates short number from member. For
            // V_DM_V("M1","E.A1,FY.2019",...) the quoted piece yields "E.A1" and "FY.2019", giving
            // short numbers E and FY with members A1 and 2019.
            String[] formularParam = formularText.split("\"");
            for (String param : formularParam) {
                String[] dimParams = param.split(",");
                for (String dimParam : dimParams) {
                    String[] dimData = dimParam.split("\\.");
                    // Tokens without a dot, such as the call name, commas between arguments or
                    // empty arguments, are skipped.
                    if (dimData.length < 2)
                        continue;
                    // The prefix is uppercased and compared exactly with the stored short number;
                    // a prefix that is not a dimension of this model is skipped.
                    String shortNumber = dimData[0].trim().toUpperCase();
                    String memberStr = dimData[1].trim();
                    List<Map<String, String>> memberList = new ArrayList<>(2);
                    DynamicObject findDim = dimInfos.stream().filter(dimInfo -> dimInfo.getString("shortnumber").equals(shortNumber)).findAny().orElse(null);
                    if (findDim == null)
                        continue;
                    String dimNumber = findDim.getString("number");
                    Map<String, Object> item = new HashMap<>(2);
                    item.put("id", findDim.getString("id"));
                    item.put("number", findDim.getString("number"));
                    item.put("name", findDim.getString("name"));
                    item.put("shortNumber", findDim.getString("shortnumber"));
                    item.put("type", "0");
                    if (StringUtils.isNotEmpty(memberStr)) {
                        // A member list like {A1;A2} is taken from inside the braces and split on
                        // ";"; list members that cannot be resolved in the model are dropped.
                        if (memberStr.contains("{") || memberStr.contains(";")) {
                            List<String> lines = matchStr(memberStr, EXPRESSION_CHECK_MULTI_MUMBER_REGEX);
                            for (String lineStr : lines) {
                                for (String m : lineStr.split(";")) {
                                    Map<String, String> member = getMemberInfo(modelNumber, dimNumber, m);
                                    if (member != null)
                                        memberList.add(member);
                                }
                            }
                        } else {
                            // A single unresolved member is still reported, with an empty id and
                            // its raw text as both number and name, so a value such as an
                            // unsubstituted placeholder stays visible to the caller.
                            Map<String, String> member = getMemberInfo(modelNumber, dimNumber, memberStr);
                            if (member == null) {
                                member = Maps.newHashMapWithExpectedSize(16);
                                member.put("id", "");
                                member.put("number", memberStr);
                                member.put("name", memberStr);
                            }
                            memberList.add(member);
                        }
                        // The "member" key is set only when the member text is non-empty, but the
                        // dimension item is added to dimList either way.
                        item.put("member", memberList);
                    }
                    dimList.add(item);
                }
            }
            formular.put("text", formularText);
            formular.put("model", formulaData.get("model"));
            formular.put("dimList", dimList);
        } catch (Exception ex) {
            log.error("dm getFormulaTextByDataSet error:", ex);
            formular = null;
        }
        return formular;
    }

    //获取成员信息
    private Map<String, String> getMemberInfo(String modelNumber, String dimNumber, String memberNumber) {
        // Returns null both when the lookup yields null and when it yields the NotFoundTreeNode
        // sentinel; the id is returned as a string.
        IDNumberTreeNode sourceMember = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        if (sourceMember == null || IDNumberTreeNode.NotFoundTreeNode.equals(sourceMember))
            return null;
        Map<String, String> member = Maps.newHashMapWithExpectedSize(16);
        member.put("id", sourceMember.getId().toString());
        member.put("number", sourceMember.getNumber());
        member.put("name", sourceMember.getName());
        return member;
    }

    /**
     * 范围成员替换为成员
     *
     * @param formula
     * @return
     */
    private String handleRange(String formula) {
        // Expands "member.range" entries inside brace groups into the concrete member numbers they
        // cover; formulas with no brace group are returned unchanged.
        if (StringUtils.isEmpty(formula)) return formula;
        //匹配{}括号包围内容
        List<String> list = matchStr(formula, EXPRESSION_CHECK_MULTI_MUMBER_REGEX);
        if (list.isEmpty()) return formula;
        //获取模型编号
        String modelNumber = formula.substring(formula.indexOf("(") + 2, formula.indexOf(",") - 1);
        DynamicObject model = ModelUtil.getModel(modelNumber);

        Map<String, String> needReplaceMap = Maps.newHashMap();
        for (String multiMumber : list) {
            // A group with no dot holds plain member numbers and needs no expansion.
            if (!multiMumber.contains(".")) {
                continue;
            }
            String[] split = multiMumber.split(";");
            //定位成员列表所属的维度
            int index = getFirstIndex(formula, multiMumber);
            int firstIndex = formula.substring(0, index).lastIndexOf(",");
            String dim = formula.substring(firstIndex + 1, index - 2);
            dim = dim.replace('"', ' ').trim();
            String dimNumber = DimTypesEnum.getDimNumber(dim, model.getLong("id"));
            String entityNum = DimensionServiceHelper.getDimMembEntityNumByShortNum(dim);
            for (String s : split) {
                if (s.contains(".")) {
                    // Splits "A1.Base" into the member number and the range, which RangeEnum
                    // resolves by number or name; matchItems collects the numbers of all matched
                    // members into a set, so duplicates vanish and order is not kept.
                    String[] memberAndRange = s.split("\\.");
                    Set<String> result = Sets.newHashSet();
                    new MembRangeItem(entityNum,
                            MemberReader.findMemberByNumber(model.getString("number"), dimNumber
                                    , memberAndRange[0]).getId(), memberAndRange[0],
                            RangeEnum.getRangeByNumberOrName(memberAndRange[1]), false, Long.valueOf(model.getLong("id")))
                            .matchItems(c -> result.add(c.number));
                    String replaceStr = String.join(";", result);
                    // When a range matches nothing it throws if it is the only entry of its group;
                    // otherwise, if it is followed by ";" in the formula, the separator is removed
                    // too, so {A1.Base;B2} becomes {B2} rather than {;B2}.
                    if (StringUtils.isEmpty(replaceStr)) {
                        if (split.length == 1)
                            throw new KDBizException(ResManager.loadKDString("未找到符合条件的成员。", "DataSetTurnFormulaUtil_3", "fi-bcm-business", new Object[0]));
                        char c = formula.charAt(DataSetTurnFormulaUtil.getFirstIndex(formula, s) + s.length());
                        if (Objects.equals(c, ';')) {
                            needReplaceMap.put(s + ";", replaceStr);
                            continue;
                        }
                    }
                    needReplaceMap.put(s, replaceStr);
                }
            }
        }
        // Replacements are applied only after all groups are scanned, so the positions found above
        // are taken on the unmodified formula; String.replace changes every occurrence of each
        // key.
        for (Map.Entry<String, String> needReplace : needReplaceMap.entrySet()) {
            formula = formula.replace(needReplace.getKey(), needReplace.getValue());
        }
        return formula;
    }

    /**
     * Returns each match without its first and last character, so "{a;b}" yields "a;b".
     */
    private List<String> matchStr(String str, Pattern pattern) {
        Matcher matcher = pattern.matcher(str);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {
            String findStr = matcher.group();
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * Knuth–Morris–Pratt search giving the same result as oldStr.indexOf(childStr): the first
     * start index, -1 when absent and 0 for an empty childStr.
     */
    public static int getFirstIndex(String oldStr, String childStr) {
        int i, j, oldLength, childLength;
        oldLength = oldStr.length();
        childLength = childStr.length();
        if (0 == childLength)
            return 0;
        // pi[i] is the length of the longest proper prefix of childStr[0..i] that is also its
        // suffix; for "abab" it is [0,0,1,2].
        int[] pi = new int[childLength];
        j = 0;
        for (i = 1; i < childLength; i++) {
            while (j > 0 && childStr.charAt(i) != childStr.charAt(j))
                j = pi[j - 1];
            if (childStr.charAt(i) == childStr.charAt(j)) {
                j++;
            }
            pi[i] = j;
        }
        j = 0;
        // On a mismatch j falls back through pi instead of restarting, so the text is scanned once
        // without moving i backwards.
        for (i = 0; i < oldLength; i++) {
            while (j > 0 && oldStr.charAt(i) != childStr.charAt(j))
                j = pi[j - 1];
            if (oldStr.charAt(i) == childStr.charAt(j)) {
                j++;
            }
            if (j == childLength) {
                // i is the position of the last matched character, so the match starts childLength
                // - 1 characters earlier.
                return i - childLength + 1;
            }
        }
        return -1;
    }

    /**
     * 把公式的值单元格表达式中的维度成员中的$CUR值替换成正确的维度成员
     *
     * @param formula           值单元格表达式
     * @param dimDefaultMembers 指定的维度,维度当前成员
     * @return
     */
    private String handleCurAndEC(String formula, Map<String, String> dimDefaultMembers) {
        // Rewrites only the dimension-combination argument of the formula, resolving $CUR entries
        // against dimDefaultMembers.
        if (StringUtils.isEmpty(formula))
            return formula;
        /**
         * V_DM_V("bcm_note",
         *         "SCOPE.$ENTITY,FY.2019,P.2019M1,VERSION.{BudgetVersion_None;BudgetVersion01;BudgetVersion02},CURRENCY.CNY"
         *         ,"AMOUNT","","","")
         */
        String formulaExp = null;
        List<String> formulaPartList = new LinkedList<>();
        Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(formula);
        // p2 is the position of the dimension-combination argument; -1 means there is none, so the
        // formula is returned as is.
        if (pair.p2 == -1)
            return formula;
        FormulaCheckUtil.getParamIndexExp(formula, formulaPartList);
        //取第二个参数,即维度组合表达式
        formulaExp = handleFormulaCur(formulaPartList.get(0), formulaPartList.get(pair.p2), dimDefaultMembers);
        // String.replace swaps every occurrence of the original argument text for the rewritten
        // one.
        formula = formula.replace(formulaPartList.get(pair.p2), formulaExp);
        return formula;
    }


    /**
     * 处理需要带$CUR的维度成员。如：SCOPE.$ENTITY,SCOPE.{$ENTITY},FY.2015;2016;{$cur-1},XX.2015;2016,P.{2015M1;2015M2;2015M11}
     * step1 替换$CUR分为两种情况:维度成员为$CUR,时间维度成员带$CUR偏移
     * step2 $CUR成员单个成员
     * step3 $CUR偏移计算
     * step4 结果返回
     *
     * @param
     * @return
     */
    private String handleFormulaCur(String shownumber, String formulaExpression, Map<String, String> memberMap) {
        // Each comma-separated item is split into dimension and member; an item without both parts
        // throws a parameter error naming the item.
        if (StringUtils.isEmpty(formulaExpression))
            return formulaExpression;

        //维度成员组合 ,分割
        String[] dims = formulaExpression.split(",");
        List<String> dimsList = new ArrayList<>(16);
        String cur = StringUtils.EMPTY;
        Object offset = 0;
        for (String dim : dims) {//每一个是一条维度
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            if (dimMember.length < 2)
                throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.FORMULA_EXPRESSION_ERROR.getName(), dim));
            String right = dimMember[1];
            String para;
            // Braces are stripped before splitting on ";" and put back when rebuilding, but only
            // when more than one member remains.
            if (right.startsWith("{") && right.endsWith("}"))
                para = right.substring(1, right.length() - 1);
            else
                para = right;
            Collection<String> members = Arrays.asList(para.split(";"));
            List<String> dimvaluemembers = new ArrayList<>(members.size());
            for (String menber : members) {
                // A bare $cur, in any case, becomes the default member stored under this
                // dimension's short number; a missing default throws.
                if ("$cur".equalsIgnoreCase(menber)) {//如果是$CUR的，只有没有偏移的
                    if (memberMap.containsKey(dimMember[0])) {
                        dimMember[1] = memberMap.get(dimMember[0]);
                        dimvaluemembers.add(dimMember[1]);
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else if (menber.toLowerCase().contains("$cur") && DmPeriodAndFyUtil.validCur(menber)) {//如果是$CUR-1,$CUR+1的，
                    if (!Objects.equals(dimMember[0], "FY") && !Objects.equals(dimMember[0], "P"))
                        throw new KDBizException(
                                String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员 %s。", "DataSetTurnFormulaUtil_2", "fi-bcm-business", new Object[0]), dimMember[0]));
                    Object off = DmPeriodAndFyUtil.getCurOffset(menber);
                    if (off instanceof Integer)
                        offset = off;
                    if (memberMap.containsKey(dimMember[0])) {
                        cur = memberMap.get(dimMember[0]);
                        dimvaluemembers.add(DmPeriodAndFyUtil.getPeriodOrFyByOffset(shownumber,dimMember[0], cur, offset));
                    } else {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else //正常的成员直接添加
                    dimvaluemembers.add(menber);
            }

            //最后添加回来，要确定是否是单个，列表,  {店面.SZ01;店面.SZ02},必须再次加上{}，因为是列表
            StringBuilder sb = new StringBuilder();
            sb.append(dimMember[0]).append(".");
            // For example "FY.{2019;$cur}" with FY mapped to 2020 becomes "FY.{2019;2020}", while
            // "E.{$cur}" becomes "E.X" without braces when X is the default.
            if (dimvaluemembers.size() > 1)
                sb.append("{").append(Joiner.on(";").join(dimvaluemembers)).append("}");
            else
                sb.append(dimvaluemembers.get(0));
            dimsList.add(sb.toString());
        }

        String newexpression = Joiner.on(",").join(dimsList);
        return newexpression;
    }

    /**
     * 取值单元格公式替换变量
     *
     * @param datasetId 数据集Id
     * @param formula   公式
     * @param params    参数
     * @return 返回替换变量之后的公式
     */
    private String getFormulaReplaceVars(Long datasetId, String formula, Map<String, Object> params, Long chapterId) {
        // Variables are $name$ tokens of letters, digits and underscores, so "SCOPE.$ENTITY" with
        // no closing "$" is not treated as a variable.
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        Pattern VARIABLE_REGEX = Pattern.compile("\\" + "$" + "[a-zA-Z0-9_]+" + "\\" + "$");
        // With params given, values come from params; otherwise the data set's own variables for
        // this chapter are loaded and only the names found there are replaced, leaving the others
        // as written.
        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        if (CollectionUtils.isEmpty(params)) {
            DataSetExtService dataSetExtService = new DataSetExtService();
            dsVars = dataSetExtService.getDataSetVars(Collections.singletonList(datasetId), chapterId);
        } else
            dsVars = params;

        Matcher m = VARIABLE_REGEX.matcher(formula);
        String replacedFormula = formula;
        // checkDimRepeat runs once on the raw formula and again after each substitution, with the
        // replaced token passed so a dimension repeated by that variable's value can be tied to
        // it.
        FormulaCheckUtil.checkDimRepeat(replacedFormula, null);
        while (m.find()) {
            // Match positions come from the original formula while replacements accumulate in
            // replacedFormula; since String.replace changes every occurrence, a variable used
            // twice is fully replaced at its first match.
            String replacedString = formula.substring(m.start(), m.end());
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            boolean isReplace = false;
            if (replaceFlag) {
                replacedFormula = replacedFormula.replace(replacedString, params.get(varNumber).toString());
                isReplace = true;
            } else if (dsVars.containsKey(varNumber)) {
                replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
                isReplace = true;
            }
            if (isReplace)
                FormulaCheckUtil.checkDimRepeat(replacedFormula, "$" + varNumber + "$");
        }
        return replacedFormula;
    }


    /**
     * 替换变量
     *
     * @param formula
     * @param datasetId
     * @param params
     * @return
     */
    public String getReplacedVar(String formula, Long datasetId, Map<String, Object> params) {
        // Same $name$ substitution as getFormulaReplaceVars but without duplicate-dimension
        // checks, loading data-set variables without a chapter; the single-row builder uses it on
        // the raw expression.
        if (StringUtils.isEmpty(formula)) {
            return formula;
        }
        Pattern VARIABLE_REGEX = Pattern.compile("\\" + "$" + "[a-zA-Z0-9_]+" + "\\" + "$");
        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        if (CollectionUtils.isEmpty(params)) {
            DataSetExtService dataSetExtService = new DataSetExtService();
            dsVars = dataSetExtService.getDataSetVars(Collections.singleton(datasetId));
        } else
            dsVars = params;

        Matcher m = VARIABLE_REGEX.matcher(formula);
        String replacedFormula = formula;
        while (m.find()) {
            String originNumber = formula.substring(m.start(), m.end());
            String replacedString = originNumber;
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            if (replaceFlag) {
                replacedFormula = replacedFormula.replace(replacedString, params.get(varNumber).toString());
            } else if (dsVars.containsKey(varNumber)) {
                replacedFormula = replacedFormula.replace(replacedString, dsVars.get(varNumber).toString());
            }
        }
        return replacedFormula;
    }


    /**
     * 根据合并数据集查找合并单体数据集
     *
     * @param mulId
     * @return
     */
    public Map<Long, String> getRelatedSingleDataSetIdFromId(Long mulId, CalculateService service, DataSetCalculateHelper helper) {
        // Collects single data sets that a multi data set depends on: rows of formulatype "1"
        // reference one directly, and rows of type "2" carry formula text that the helper parses
        // for its needs.
        Map<Long, String> singleIds = new HashMap<>();
        QFilter qfilter = new QFilter("dataset", "=", mulId).and("formulatype", "in", Lists.newArrayList("1", "2"));
        DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{qfilter}).toArray(new DynamicObject[0]);
        // Sorting puts all type "1" rows first, so when a type "2" formula names the same id its
        // entry from putAll overwrites the row number recorded earlier.
        List<DynamicObject> newDyns = Arrays.stream(dyns).sorted(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return Integer.parseInt(o1.getString("formulatype")) - Integer.parseInt(o2.getString("formulatype"));
            }
        }).collect(Collectors.toList());
        for (DynamicObject dyn : newDyns) {
            if ("1".equals(dyn.getString("formulatype"))) {
                Long id = dyn.getLong("single.dataset.id");
                String number = dyn.getString("number");
                // A type "1" row with no referenced data set id is logged and skipped instead of
                // adding a null or zero key.
                if (id == null || id == 0) {
                    log.error("dm getRelatedSingleDataSetIdFromId single.dataset.id error:" + id);
                    continue;
                }
                singleIds.put(id, number);
            } else {
                Map<Long, String> needCals = helper.getExpressionNeeds(dyn.getString("formulatext"), dyn.getLong("dataset.discmodel.id"), service);
                singleIds.putAll(needCals);
            }
        }
        return singleIds;
    }

    /**
     * Maps each row number of the multi data set to its referenced single data set number, or to
     * an empty string for rows that are not type "1"; a repeated row number keeps the last row
     * read.
     */
    public Map<String, String> getDataSetNumbers(Long mulId) {
        Map<String, String> numbers = new HashMap<>(8);
        QFilter qfilter = new QFilter("dataset", "=", mulId);
        DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{qfilter}).toArray(new DynamicObject[0]);
        for (DynamicObject dyn : dyns) {
            if ("1".equals(dyn.getString("formulatype"))) {
                numbers.put(dyn.getString("number"), dyn.getString("single.dataset.number"));
            } else {
                numbers.put(dyn.getString("number"), "");
            }
        }
        return numbers;
    }

    /**
     * 根据合并数据集 查找所有的多行公式
     *
     * @param mulId
     * @return
     */
    public Map<String, String> getCalDataSetFromId(Long mulId) {
        // Maps row number to formula text for the type "2" rows of the multi data set.
        Map<String, String> cals = new HashMap<>(16);
        QFilter qfilter = new QFilter("dataset", "=", mulId);
        QFilter typefilter = new QFilter("formulatype", "=", "2");
        DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{qfilter, typefilter}).toArray(new DynamicObject[0]);
        for (DynamicObject dyn : dyns) {
            String number = dyn.getString("number");
            cals.put(number, dyn.getString("formulatext"));
        }
        return cals;
    }


    /**
     * 多行取值公式类型
     *
     * @return
     */
    private Map<String, Object> getMultiLineFormulaType(Long datasetId, boolean isWithName) {
        // Returns null for an unknown source type; otherwise the result holds "formular" and
        // "model", like the single-row builder.
        Map<String, Object> result = new LinkedHashMap<>(2);
        DynamicObject multiLineDyn = DMDataReader.getSingleDS(datasetId);
        String dataSrcType = multiLineDyn.getString("datasrctype");
        Long extendsmodelid = multiLineDyn.getLong("extendsmodelid");
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(dataSrcType);
        if (Objects.isNull(typeEnum))
            return null;
        // getModelInfo throws for integration sources and for a missing model, so its errors
        // surface before the switch.
        Map<String, Object> modelInfo = getModelInfo(dataSrcType, multiLineDyn.getLong("datasrcid"));
        String showNumber = modelInfo.get("number").toString();//暂时取编号不取名称
        String formular = "";
        switch (typeEnum) {
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case COMPONENT:
            case RPT_MODEL:
                // A valid extends model switches to the VS_DM_EX form, which names both the source
                // model and the extends model; otherwise VS_DM_V uses the record's expression,
                // value, grouping and sorting fields.
                if (LongUtil.isvalidLong(extendsmodelid)) {//存在取值模型，则使用指定模型取值函数
                    formular = createVEXFormulaString(showNumber, VS_DM_EX, multiLineDyn);
                } else {
                    formular = createVSDMFormulaString(multiLineDyn, VS_DM_V, isWithName, showNumber);
                }
                break;
            case INTEGRATION_SCHEME:
                break;
            case INTEGRATED_DATA_SOURCE:
                throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
            default:
                return null;
        }
        result.put("formular", formular);
        result.put("model", modelInfo);
        return result;
    }

    /**
     * Produces VS_DM_V("M1","expr","value","groupby","orderby","asc","top"); a null field among
     * value, groupby, orderby or asc leaves an empty slot with a bare comma, and a null top is
     * omitted.
     */
    private String createVSDMFormulaString(DynamicObject multiLineDyn, String formulaType, boolean isWithName, String formulaName) {
        String expression = multiLineDyn.getString("expression");
        String queryField = multiLineDyn.getString("value");
        String groupBy = multiLineDyn.getString("groupby");
        String orderBy = multiLineDyn.getString("orderby");
        String OneOrZero = multiLineDyn.getString("asc");
        String top = multiLineDyn.getString("top");
        String[] expressionList = expression.split("\\,");
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType).append("(\"").append(formulaName).append("\"");
        sb.append(commaSeparator).append(StringUtils.join(expressionList, ",")).append("\"");
        if (queryField != null) {
            sb.append(commaSeparator).append(queryField).append("\"");
        } else {
            sb.append(separator);
        }
        if (groupBy != null) {
            sb.append(commaSeparator).append(groupBy).append("\"");
        } else {
            sb.append(separator);
        }
        if (orderBy != null) {
            sb.append(commaSeparator).append(orderBy).append("\"");
        } else {
            sb.append(separator);
        }
        if (OneOrZero != null) {
            sb.append(commaSeparator).append(OneOrZero).append("\"");
        } else {
            sb.append(separator);
        }
        if (!Objects.isNull(top)) {
            sb.append(commaSeparator).append(top).append("\"");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 单行取值公式类型
     *
     * @return
     */
    private Map<String, Object> getSingleFormulaType(Long datasetId, String modelSourceType, boolean isWithName, Map<String, Object> params) {
        // Only merge, current and report model sources produce a formula; the integrated data
        // source throws, and any other type leaves the text empty so null is returned.
        Map<String, Object> result = new LinkedHashMap<>(2);
        DynamicObject singleDyn = DMDataReader.getSingleDS(datasetId);
        String dataSrcType = singleDyn.getString("datasrctype");
        Map<String, Object> modelInfo = getModelInfo(dataSrcType, singleDyn.getLong("datasrcid"));
        String showNumber = modelInfo.get("number").toString();//暂时取编号不取名称
        String formular = "";
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equalsIgnoreCase(dataSrcType) || DataSrcTypeEnum.CURRENT_MODEL.getType().
                equalsIgnoreCase(dataSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equalsIgnoreCase(dataSrcType)) {
            Long extendsmodelid = singleDyn.getLong("extendsmodelid");
            if (LongUtil.isvalidLong(extendsmodelid)) {//存在取值模型，则使用指定模型取值函数
                formular = createVEXFormulaString(showNumber, V_DM_EX, singleDyn);
            } else {
                // Variables are substituted before missing dimensions are filled, so the dimension
                // map built in fillMissedParams sees the dimension items that variable values
                // supply.
                String originExp = getReplacedVar(singleDyn.getString("expression"), datasetId, params);
                String expression = fillMissedParams(modelSourceType, singleDyn.getString("datasrctype"), originExp, singleDyn.getString("defvalue")
                        , singleDyn.getLong("datasrcid"));
                formular = createVDMORVDSFormulaString(singleDyn, expression, V_DM_V, isWithName, showNumber);
            }
        } else if (DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equalsIgnoreCase(dataSrcType))
        {
            throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
        }
        if (StringUtils.isEmpty(formular))
            return null;
        result.put("formular", formular);
        result.put("model", modelInfo);
        return result;
    }

    /**
     * Writes V_DM_V("M1","expr","",""); the closing quote and the two empty trailing arguments are
     * appended only for V_DM_V.
     */
    private String createVDMORVDSFormulaString(DynamicObject singleDyn, String expression, String formulaType, boolean isWithName, String showNumber) {
        //V_DM_V("bcm_note","SCOPE.$ENTITY,FY.2019,P.2019M1,VERSION.{BudgetVersion_None;BudgetVersion01;BudgetVersion02},CURRENCY.CNY","","")
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType).append("(\"").append(showNumber).append("\"").append(commaSeparator);
        String[] expressionList = expression.split("\\,");
        sb.append(StringUtils.join(expressionList, ","));
        if (V_DM_V.equalsIgnoreCase(formulaType))
            sb.append("\",\"\",\"\")");
        return sb.toString();
    }


    /**
     * 拼接指定模型的公式
     * V_DM_EX("HolidayDaysModel","bcm_schedule",
     * "SCOPE.$ENTITY,FY.2019,P.2019M01,CURRENCY.CNY,VERSION.BudgetVersion01,PROCESS.$PROCESS"
     * ,"AMOUNT","PROJECT.$ALL,ITEM.$ALL","","")
     *
     * @param dyn DynamicObject
     * @return V_DM_EX("HolidayDaysModel","bcm_schedule",
     * "SCOPE.$ENTITY,FY.2019,P.2019M01,CURRENCY.CNY,VERSION.BudgetVersion01,PROCESS.$PROCESS"
     * ,"AMOUNT","PROJECT.$ALL,ITEM.$ALL","","")
     */
    private String createVEXFormulaString(String showNumber, String formula, DynamicObject dyn) {
        // Builds eight quoted arguments: show number, extends model number, filtered expression,
        // value, filtered groupby, filtered orderby, asc and top.
        String expression = filterFormulaStringForExModel(dyn.getString("expression"));
        String value = dyn.getString("value");
        String groupby = filterFormulaStringForExModel(dyn.getString("groupby"));
        String orderby = filterFormulaStringForExModel(dyn.getString("orderby"));

        StringBuilder sb = new StringBuilder();
        sb.append(formula).append("(\"");
        sb.append(showNumber).append("\",\"");
        sb.append(dyn.getString("extendsmodelnumber")).append("\",\"");
        sb.append(expression).append("\",\"");
        sb.append(value).append("\",\"");
        sb.append(groupby).append("\",\"");
        sb.append(orderby).append("\",\"");
        sb.append(dyn.getString("asc")).append("\",\"");
        sb.append(dyn.getString("top"));
        sb.append("\")");
        return sb.toString();
    }

    //过滤指定模型表达式的维度
    private String filterFormulaStringForExModel(String expression) {
        // Keeps only items whose uppercased prefix is the short number of entity, year, period,
        // scenario, currency, process or audit trail; empty input gives "", and input with no such
        // item gives "E.$ALL".
        String result = "";
        if (StringUtils.isEmpty(expression))
            return result;
        List<String> data = new ArrayList<>(2);
        List<String> limitDims = Arrays.asList(DimTypesEnum.ENTITY.getShortNumber(), DimTypesEnum.YEAR.getShortNumber(),
                DimTypesEnum.PERIOD.getShortNumber(), DimTypesEnum.SCENARIO.getShortNumber(), DimTypesEnum.CURRENCY.getShortNumber(),
                DimTypesEnum.PROCESS.getShortNumber(), DimTypesEnum.AUDITTRIAL.getShortNumber());
        for (String dimItem : expression.split(",")) {
            String[] dimStrs = dimItem.split("\\.");
            if (dimStrs.length < 1)
                continue;
            if (limitDims.contains(dimStrs[0].toUpperCase().trim()))
                data.add(dimItem);
        }
        if (data.size() == 0)
            data.add("E.$ALL");
        return String.join(",", data);
    }

    /**
     * 根据公式文本获取维度字符串；
     *
     * @param formulatext
     * @return
     */
    public static Map<String, String> getDimMapbyFormula(String formulatext) {
        // Keeps item order; items that do not split into exactly two parts are dropped, a repeated
        // dimension keeps its first position with its last member, and an exception inside the
        // loop yields an empty map.
        Map<String, String> formulaDim2member = new LinkedHashMap<>(16);
        String[] dim2MemArr = formulatext.split(",");
        try {
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                if (splitArr.length == 2)
                    formulaDim2member.put(splitArr[0], splitArr[1]);
            }
            return formulaDim2member;
        } catch (Exception e) {
            return new HashMap<>(0);
        }
    }

    /**
     * 取值单元格时，需要把缺少的维度补齐，缺少的维度取默认成员
     *
     * @param expression 原始的公式
     * @return
     */
    private String fillMissedParams(String modelSourceType, String datasrctype, String expression, String type, Long modelId) {

        // The service returns the source model id, the member entity name and a map from short
        // number to dimension number for the model's dimensions.
        Map<String, String> formulaDim2member = getDimMapbyFormula(expression);
        Set<String> dimKeys = formulaDim2member.keySet();
        Tuple<Long, String, Map<String, String>> result = fidmDimService.getShortNumbers(modelSourceType, datasrctype, modelId, "");
        Map<String, String> shortNumber2Num = result.p3;
        String entityname = result.p2;
        Long sourceModelId = result.p1;

        //补齐缺少的维度
        for (Map.Entry<String, String> num : shortNumber2Num.entrySet()) {
            String shortnumber = num.getKey();
            if (!dimKeys.contains(shortnumber)) {
                String number = getDefaultMemberNumber(sourceModelId, type, shortnumber, num.getValue(), entityname);
                if (StringUtils.isNotEmpty(number))
                    formulaDim2member.put(shortnumber, number);
            }
        }
        //恢复字符串
        return formulaDim2member.entrySet().stream().map(s -> s.getKey() + "." + s.getValue())
                .collect(Collectors.joining(","));
    }



    /**
     * 获取默认的成员编号
     *
     * @param modelId
     * @param type
     * @param shortnumber
     * @param dimnumber
     * @param entityname
     * @return
     */
    public String getDefaultMemberNumber(Long modelId, String type, String shortnumber, String dimnumber, String entityname) {
        // With model id 0 nothing is queried: type "1" gives the short number plus "None" (for FY,
        // "FYNone") and other types give the dimension number itself.
        if (modelId == 0) {
            if ("1".equals(type))
                return shortnumber + "None";
            return dimnumber;
        }
        //维度实体
        String entity = DatasetServiceHelper.getDimMembEntityNumByDimNum(dimnumber, entityname.startsWith("bcm"));
        //维度
        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimnumber, modelId, entityname);
        // Type "1" prefers the "<short>None" member and falls back to the dimension root (parent
        // 0); other types prefer the root and fall back to "<short>None"; an empty string means
        // neither exists.
        if ("1".equals(type)) {//指定的是None
            String number = shortnumber + "None";
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("number", "=", number);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            if (QueryServiceHelper.exists(entity, qfBuilder.toArray()))
                return number;
            //不存在None时，直接取根节点
            qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            qfBuilder.add("parent", "=", 0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number", qfBuilder.toArray());
            if (Objects.nonNull(obj))
                return obj.getString("number");
            return "";
        } else {//只需要根节点即可
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            qfBuilder.add("parent", "=", 0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number", qfBuilder.toArray());
            if (Objects.nonNull(obj))
                return obj.getString("number");

            //再次检查一下有没有None
            String number = shortnumber + "None";
            qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension", "=", dim.getLong("id"));
            qfBuilder.add("number", "=", number);
            if (QueryServiceHelper.exists(entity, qfBuilder.toArray()))
                return number;
            return "";
        }
    }

    /**
     * 获取数据源信息
     *
     * @param dataSrcType（DataSrcTypeEnum类型值，取Type属性）
     * @param datasrcid
     * @return 模型：id/number/name/dataSrcType
     */
    private Map<String, Object> getModelInfo(String dataSrcType, Long datasrcid) {
        // Any failure, including an integration source type or a model that cannot be loaded, is
        // logged and rethrown as a single data-source-missing business exception.
        Map<String, Object> result = new LinkedHashMap<>(2);
        try {
            if (Objects.equals(dataSrcType, DataSrcTypeEnum.INTEGRATION_SCHEME.getType()) || Objects.equals(dataSrcType, DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType()))
                throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
            else {
                QFilter idf = new QFilter("id", "=", datasrcid);
                DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id,name,number,shownumber", new QFilter[]{idf});
                // The id is stored as a string and "number" takes the model's shownumber field,
                // which the builders write as the formula's first argument.
                result.put("id", datasrcid.toString());
                result.put("number", model.getString("shownumber"));
                result.put("name", model.getString("name"));
                result.put("dataSrcType", dataSrcType);
            }
        } catch (Exception ex) {
            log.error("getModelInfo fail dataSrcType=" + dataSrcType + ",datasrcid=" + datasrcid, ex);
            throw new KDBizException(ResManager.loadKDString("数据源不存在或已被删除,请检查数据源。", "DataSetTurnFormulaUtil_4", "fi-bcm-business", new Object[0]));
        }
        return result;
    }


}
