/*
 * Validates and evaluates virtual-dimension formulas whose first parameter names a model by show
 * number and whose second is a comma-separated list of dimension.member pairs. initFormula groups
 * the formulas by that model parameter, checks the parameter count and the model, fills in default
 * and "<dim>None" members until every cube dimension appears, checks that count and that each
 * member exists, and then marks formulas whose member combination has a no-permission business
 * status. execCalculate sorts each formula's pairs by cube dimension sequence, regroups by model,
 * and runs one OLAP query per model; every formula then reads its own values from that shared
 * result. Failures are recorded with setException, and each validation step skips a formula that
 * already carries one. Several steps rewrite the second parameter in place, so their order
 * matters.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 虚拟维度计算器
 */
public class VDmCalculate extends AbstractCalculate<VDmFormula> {
    /**
     * 体系编码索引
     */
    private static final int MODEL_INDEX = 0;
    /**
     * 维度和成员参数索引
     */
    private static final int DIMS_INDEX = 1;

    public VDmCalculate() {
    }

    /**
     * Runs once over originalFormulas before calculation; per model group, each formula goes
     * through the per-formula checks, and then the whole group goes through the permission check.
     */
    @Override
    protected void initFormula() {
        Map<ParamItem, List<VDmFormula>> formulaGroupByCube = groupFormulasByModel(originalFormulas);
        for (List<VDmFormula> formulas : formulaGroupByCube.values()) {
            String cube = "";
            // 维度短编码映射维度编码
            Map<String, String> shortNumber2Num = new HashMap<>(16);
            if (formulas != null && formulas.size() > 0) {
                // All formulas in a group share the same model parameter, so the first formula's
                // cube serves the group; if that formula already has an exception, getCube returns
                // "" and the short-number map stays empty.
                cube = getCube(formulas.get(0));
                if (StringUtils.isNotEmpty(cube)) {
                    shortNumber2Num = getShortNumber2Num(cube);
                }
                // The number of cube dimensions, which checkDimParamSize compares against each
                // formula's pair count once the defaults have been filled in.
                int size = shortNumber2Num.size();
                for (Formula f : formulas) {
                    // checkParams must run first because the later steps read parameter 1, and
                    // handleDefaultParamVal must run before checkDimParamSize because the count
                    // check counts the completed list, not what the user typed.
                    checkParams(f);
                    handleDefaultParamVal(f, shortNumber2Num);
                    checkDimParamSize(f, size);
                    checkMemberIsExit(f, shortNumber2Num, cube);
                }
                // Runs after the per-formula checks so that it only sees formulas whose dimension
                // list is complete and whose members exist.
                checkMemberPerm(formulas, shortNumber2Num, cube);
            }
        }
    }

    /**
     * Sorting is done before grouping so that every formula handed to caculateOlapValue already
     * lists its pairs in cube dimension order.
     */
    @Override
    protected void execCalculate(List<VDmFormula> formulas) {
        if (formulas.isEmpty()) {
            return;
        }
        // 参数排序
        sortFormulaParamList(formulas);
        Map<ParamItem, List<VDmFormula>> formulaGroup = groupFormulasByModel(formulas);
        if (formulaGroup.size() == 0) {
            return;
        }
        formulaGroup.entrySet().forEach(model -> {
            // The group key is turned back into a cube number through its string form, the same
            // show number that getCube reads from parameter 0.
            String cube = MemberReader.findModelNumberByShowNum(model.getKey().toString());
            Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
            Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
            // Orders dimension numbers by their cube sequence; for example, if dimension X has
            // sequence 3 and Y has 1, Y sorts before X. A dimension number missing from
            // memberNum2Dseq would fail on unboxing.
            TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
            caculateOlapValue(cube, shortNumber2Num, kvMap, model.getValue());
        });
    }

    /**
     * 根据体系进行分组
     *
     * @param formulas 当前已经过滤出要执行计算的公式
     * @return Map<ParamItem, List < VDmFormula>>
     */
    private Map<ParamItem, List<VDmFormula>> groupFormulasByModel(List<VDmFormula> formulas) {
        // Groups by the ParamItem itself, so formulas end up in one group only as far as ParamItem
        // equality treats their model parameters as equal.
        Map<ParamItem, List<VDmFormula>> formulaGroup = formulas.stream()
                .collect(Collectors.groupingBy(formula -> formula.getParamList().get(MODEL_INDEX)));
        return formulaGroup;
    }

    /**
     * 计算cube上公式传入的所有值
     *
     * @param cube             体系编码
     * @param shortNumber2Num  维度短编码映射维度编码
     * @param kvMap            按维度顺序排序的待查询维度&成员
     * @param formulas         待计算公式list
     */
    private void caculateOlapValue(String cube,
                                   Map<String, String> shortNumber2Num,
                                   TreeMap<String, Collection<String>> kvMap,
                                   List<VDmFormula> formulas) {
        // Starts from an empty map so that only this model's dimensions reach the query.
        kvMap.clear();
        // 待SQL查询的维度&成员
        HashMultimap<String, String> dim2MembMap = getSqlFilterDims(shortNumber2Num, formulas);
        // Copying the multimap into the TreeMap puts the dimensions into cube sequence order,
        // which is the order used for the select fields and filters below.
        dim2MembMap.asMap().forEach((k, v) -> kvMap.put(k, v));

        // One query covers every formula of the model: each dimension's filter is the union of the
        // members that any formula asks for. For example, formulas naming members a and b on the
        // same dimension give that dimension the filter {a, b}.
        SQLBuilder sql = new SQLBuilder(cube);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        kvMap.forEach((k, v) -> {
            sql.addSelectField(k);
            sql.addFilter(k, v.toArray(new String[0]));
        });
        // The result is flattened into a map, and each formula's fillBack picks its own cells out
        // of this shared map.
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        Map<String, Object> result = rs.asMap();
        /**
         * 数据结果按公式回写
         */
        formulas.forEach(f -> f.fillBack(result));
    }

    /**
     * @param shortNumber2Num  键大小写不敏感
     */
    private HashMultimap<String, String> getSqlFilterDims(Map<String, String> shortNumber2Num,
                                                          List<VDmFormula> formulas) {
        // HashMultimap removes duplicates, so a member requested by several formulas appears only
        // once in the filter.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        for (VDmFormula f : formulas) {
            String[] arrays = null;
            // Parameter 1 is the completed pair list written by the init steps, so it normally
            // holds one pair per cube dimension.
            String dimAndMembers = getParam(f, DIMS_INDEX);
            List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
            for (String s : dim2MemList) {
                // Skips empty entries such as the one a trailing or doubled comma produces.
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                arrays = VDmFormula.splitDimAndMemb(s);
                // Translates the short number to the dimension number the OLAP query expects. The
                // map is case-insensitive, so the upper-casing does not change the lookup.
                dim2MembMap.put(shortNumber2Num.get(arrays[0].toUpperCase(Locale.ENGLISH)), arrays[1]);
            }
        }
        return dim2MembMap;
    }

    /**
     * 将参数中的维度成员参数按照cube排序
     *
     * @param formulas All of formulas
     */
    private void sortFormulaParamList(List<VDmFormula> formulas) {
        // Rewrites each formula's pair list in cube dimension order, for example "Y.m2,X.m1"
        // becomes "X.m1,Y.m2" when X has the lower sequence.
        formulas.forEach(f -> {
            // Copies the sequence map into a case-insensitive map so that pairs written in lower
            // case still find their dimension.
            Map<String, Integer> dimOrderMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            dimOrderMap.putAll(MemberReader.getMemberShortNum2Dseq(getCube(f)));
            String dimAndMembers = getParam(f, DIMS_INDEX);
            List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
            dim2MemList.sort((p1, p2) -> {
                String s1 = VDmFormula.splitDimAndMemb(p1)[0];
                String s2 = VDmFormula.splitDimAndMemb(p2)[0];
                // Looks up the short number in a case-insensitive copy of getMemberShortNum2Dseq,
                // so an unknown short number gives null and a NullPointerException when unboxed.
                return dimOrderMap.get(s1) - dimOrderMap.get(s2);
            });
            // Replaces parameter 1 with the sorted list, joined again by commas.
            changeDimParam(f, dim2MemList);
        });
    }

    /**
     * get Cube
     *
     * @param f formula object
     * @return Cube number
     */
    private String getCube(Formula f) {
        // Returns "" when the formula already has an exception or when resolving the show number
        // throws; in the second case the formula is marked as having an unknown model.
        String cube = "";
        try {
            if (!f.hasException()) {
                String showNumber = getParam(f, MODEL_INDEX);
                cube = MemberReader.findModelNumberByShowNum(showNumber);
            }
        } catch (Exception e) {
            // 设置异常, 并跳过该次计算
            f.setException(new InvalidParamException(
                    ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_0", "fi-bcm-business", new Object[0])));
        }
        return cube;
    }

    /**
     * 校验--维度成员参数个数是否正确
     *
     * @param f      验证的公式的
     * @param dimCount 体系维度的个数
     */
    private void checkDimParamSize(Formula f, int dimCount) {
        // Catches both missing and duplicated dimensions only by count. For example, with 10 cube
        // dimensions, a completed list of 11 pairs (a dimension given twice plus all the others)
        // is rejected.
        if (!f.hasException()) {
            String dimStr = getParam(f, DIMS_INDEX);
            // Splitting "A.x,B.y" on commas gives 2 entries, one per pair.
            String[] split = dimStr.split(",");
            if (split.length != dimCount) {
                f.setException(new InvalidParamException(ResManager.loadKDString("参数个数与体系维度数量不同，请检查公式。", "VDmCalculate_9", "fi-bcm-business", new Object[0])));
            }
        }
    }

    /**
     * 校验--数量、编码检查
     *
     * @param f 校验的公式
     */
    private void checkParams(Formula f) {
        // Guards the later steps, which read parameters 0 and 1 without checking the list size.
        if (!f.hasException()) {
            // 参数数量检查
            if (f.getParamList().size() < 2) {
                // Returning here stops the model lookup, which would otherwise read a parameter
                // that might not exist.
                f.setException(new InvalidParamException(
                        ResManager.loadKDString("参数个数少于2，请检查公式。", "VDmCalculate_7", "fi-bcm-business", new Object[0])));
                return;
            }
            // 模型编码检查
            String showNumber = getParam(f, MODEL_INDEX);
            // Looks up a bcm_model record by show number through the cache; no match yields null,
            // and Optional turns that into absent.
            Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.
                    loadSingleFromCache("bcm_model", "number", new QFBuilder()
                            .add("model.shownumber", "=", showNumber)
                            .toArray()));
            if (!model.isPresent()) {
                f.setException(new InvalidParamException(
                        ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_2", "fi-bcm-business", new Object[0])));
                return;
            }
        }
    }

    /**
     * 获取参数
     * 索引为0的参数是体系
     * 索引为1的参数是公式维度参数
     *
     * @param f     公式信息
     * @param index 参数索引
     * @return 返回参数字符串
     */
    private String getParam(Formula f, int index) {
        // A StringExpr contributes its raw value; any other expression falls back to its toString,
        // so the initial " " is always replaced.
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
     * 默认参数值处理
     *
     * @param f               公式实体
     * @param shortNumber2Num 短编码 - 短号 映射
     */
    private void handleDefaultParamVal(Formula f, Map<String, String> shortNumber2Num) {
        // Completes parameter 1 in two passes: first the context-based defaults for the fixed
        // dimension types, then "<dim>None" for every cube dimension that is still missing.
        if (!f.hasException()) {
            // 公式里维度参数是要以短号作为key
            Map<String, String> formulaDim2member = getFormulaDim2member(f, shortNumber2Num);
            // A null map means parameter 1 is empty or could not be parsed, and an exception is
            // already set, so no defaults are added.
            if (formulaDim2member == null) {
                return;
            }
            // fillDefaultParamItem adds its keys to formulaDim2member, and fillMissParamItem
            // relies on those keys so that it does not append the same dimensions a second time.
            fillDefaultParamItem(formulaDim2member, f);
            fillMissParamItem(shortNumber2Num, f, formulaDim2member);
        }
    }

    /**
     * 获取公式中的维度成员映射 (key:短编码大写, value:成员编码)
     */
    private Map<String, String> getFormulaDim2member(Formula f, Map<String, String> shortNumber2Num) {
        // Keys are upper-cased short numbers and values are member numbers, so a later pair for
        // the same dimension overwrites an earlier one.
        Map<String, String> formulaDim2member = new HashMap<String, String>(16);
        // 解析公式
        String dimAndMembers = getParam(f, DIMS_INDEX);
        // An empty dimension parameter is rejected outright, since nothing could be completed from
        // it.
        if (StringUtils.isEmpty(dimAndMembers)) {
            f.setException(new InvalidParamException(
                    String.format(ResManager.loadKDString("维度参数不能为空。", "VDmCalculate_4", "fi-bcm-business", new Object[0]))));
            return null;
        }
        // Each comma-separated entry is expected to split into exactly a short number and a
        // member.
        String[] dim2MemArr = dimAndMembers.split(",");
        try {
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                // Rejects an entry that does not split into two parts or whose short number is not
                // a dimension of the cube; the lookup ignores case.
                if (splitArr.length != 2 || !shortNumber2Num.containsKey(splitArr[0].toUpperCase(Locale.ENGLISH))) {
                    f.setException(new InvalidParamException(
                            String.format(ResManager.loadKDString("非法参数[%s]", "VDmCalculate_5", "fi-bcm-business", new Object[0]), item)));
                    // Returns the pairs parsed so far rather than null, so handleDefaultParamVal
                    // still goes on to fill defaults for this formula.
                    return formulaDim2member;
                }
                formulaDim2member.put(splitArr[0].toUpperCase(Locale.ENGLISH), splitArr[1]);
            }
        } catch (Exception e) {
            // Any exception thrown while splitting marks the formula as having a format error and
            // is logged.
            f.setException(new InvalidParamException(
                    ResManager.loadKDString("参数格式错误。", "VDmCalculate_6", "fi-bcm-business", new Object[0])));
            log.error(e);
            return null;
        }
        return formulaDim2member;
    }

    /**
     * 获取根据cube缓存的维度order
     *
     * @param cube 体系编码
     * @return 根据cube的dim在体系维度的order值
     */
    private Map<String, Integer> getDimOrdMapByCache(String cube) {
        // Returns the cached short-number-to-sequence map of the cube as it is, without the
        // case-insensitive copy that sortFormulaParamList makes.
        return MemberReader.getMemberShortNum2Dseq(cube);
    }

    /**
     * 根据体系从缓存中获取维度映射(短编码->短号)
     *
     * @param cube 查询体系编码
     * @return 维度Maps & 短编码(大小写不敏感)=>短号
     */
    private Map<String, String> getShortNumber2Num(String cube) {
        // Lookups ignore case, so "ct" and "CT" find the same dimension number.
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(cube);
        // Copying into a CASE_INSENSITIVE_ORDER TreeMap keeps one entry per short number
        // regardless of letter case.
        Map<String, String> dimensionShortNumber2NumberTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        dimensionShortNumber2NumberTreeMap.putAll(dimensionShortNumber2NumberMap);
        return dimensionShortNumber2NumberTreeMap;
    }

    /**
     * 填充默认的参数维度&成员
     * (维度,公司,年,期间,情景,币种,流程,审计轨迹,变动类型)
     *
     * @param formulaDim2member 公式传入的 公司,年,期间,情景,币种,流程,审计轨迹,变动类型 维度参数
     */
    private void fillDefaultParamItem(Map<String, String> formulaDim2member, Formula f) {
        // For each of the eight fixed dimension types missing from the formula, appends
        // "SHORT.member" to the list and records the key. Entity, year, period, scenario and
        // currency come from the calculation context; the others fall back to constants.
        Set<String> dimKeys = formulaDim2member.keySet();
        String dimAndMembers = getParam(f, DIMS_INDEX);
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));

        // dimKeys is a live view of formulaDim2member, so the puts below also show up in it.
        if (!dimKeys.contains(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getOrg());
            formulaDim2member.put(DimTypesEnum.ENTITY.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getOrg());
        }
        if (!dimKeys.contains(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getYear());
            formulaDim2member.put(DimTypesEnum.YEAR.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getYear());
        }
        if (!dimKeys.contains(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getPeriod());
            formulaDim2member.put(DimTypesEnum.PERIOD.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getPeriod());
        }
        if (!dimKeys.contains(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getScenario());
            formulaDim2member.put(DimTypesEnum.SCENARIO.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getScenario());
        }
        if (!dimKeys.contains(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getCurrency());
            formulaDim2member.put(DimTypesEnum.CURRENCY.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getCurrency());
        }
        if (!dimKeys.contains(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            // PROCESS falls back to "IRpt" when the context has no value. That branch, like
            // AUDITTRIAL and CHANGETYPE, also records the key in formulaDim2member.
            if (_ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()) != null) {
                dim2MemList.add(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()));
                formulaDim2member.put(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH), _ctx.getProperty(DimTypesEnum.PROCESS.getShortNumber()));
            } else {
                dim2MemList.add(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + "IRpt");
                formulaDim2member.put(DimTypesEnum.PROCESS.getShortNumber().toUpperCase(Locale.ENGLISH), "IRpt");
            }
        }
        // Audit trail and change type have no context lookup and always default to the constant
        // members.
        if (!dimKeys.contains(DimTypesEnum.AUDITTRIAL.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.AUDITTRIAL.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + "EntityInput");
            formulaDim2member.put(DimTypesEnum.AUDITTRIAL.getShortNumber().toUpperCase(Locale.ENGLISH), "EntityInput");
        }
        if (!dimKeys.contains(DimTypesEnum.CHANGETYPE.getShortNumber().toUpperCase(Locale.ENGLISH))) {
            dim2MemList.add(DimTypesEnum.CHANGETYPE.getShortNumber().toUpperCase(Locale.ENGLISH) + "." + "YTD");
            formulaDim2member.put(DimTypesEnum.CHANGETYPE.getShortNumber().toUpperCase(Locale.ENGLISH), "YTD");
        }
        // Writes the extended list back, so fillMissParamItem reads it including the defaults.
        changeDimParam(f, dim2MemList);
    }

    /**
     * 补全缺失的维度成员
     *
     * @param shortNum2Num        数据库的 维度短编码-> 维度短号 映射
     * @param formulaShortNum2Num 公式的 维度短编码-> 维度短号 映射
     */
    private void fillMissParamItem(Map<String, String> shortNum2Num, Formula f, Map<String, String> formulaShortNum2Num) {

        // 解析公式
        String dimAndMembers = getParam(f, DIMS_INDEX);
        // Reads the list that fillDefaultParamItem just wrote, which includes the defaults.
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        // Iterates over every cube dimension known to the short-number map, in its
        // case-insensitive order.
        Set<String> dimKeys = shortNum2Num.keySet();
        Set<String> formulaDimKeys = formulaShortNum2Num.keySet();
        dimKeys.forEach(dim -> {
            // Any cube dimension still missing from the formula gets its own "<dim>None" member,
            // e.g. "CT" becomes "CT.CTNone". Dimensions already defaulted are recorded in
            // formulaDim2member and are not appended again here.
            if (!formulaDimKeys.contains(dim.toUpperCase())) {
                dim2MemList.add(dim + '.' + dim + "None");
            }
        });

        // Replaces parameter 1 in place at the same index, exactly as changeDimParam does.
        f.getParamList().remove(DIMS_INDEX);
        f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }

    /**
     * 检查维度下的成员是否存在
     *
     * @param f               验证的公式
     * @param shortNumber2Num 维度短编码 : 短号
     */
    private void checkMemberIsExit(Formula f, Map<String, String> shortNumber2Num, String cube) {
        // Checks every pair even after one fails, so a formula with several unknown members has
        // setException called once for each of them.
        if (!f.hasException()) {
            // 解析公式维度参数
            String dimAndMembers = getParam(f, DIMS_INDEX);
            String[] dim2MemArr = dimAndMembers.split(",");

            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                // The pair's short number is mapped to the dimension number, and the member is
                // then looked up in that dimension of the cube.
                IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(splitArr[0].toUpperCase(Locale.ENGLISH)), splitArr[1]);
                // Treats both a null result and the NotFoundTreeNode sentinel as a missing member.
                if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                    f.setException(new InvalidParamException("Member \"" + splitArr[1] + "\" not found"));
                }
            }
        }
    }

    /**
     * 检查维度成员组合权限 --- 查询获取当前无权限的维度组合
     *
     * @param shortNumber2Num 查询体系维度短编码-短号映射
     * @param cube            体系编码
     * @param formulas        体系上的公式
     */
    private void checkMemberPerm(List<VDmFormula> formulas, Map<String, String> shortNumber2Num, String cube) {
        // Sends a single business-status query per model covering every formula without an
        // exception, and marks each formula whose member combination comes back with a
        // NoPermControl status.
        if (formulas.size() > 0) {
            // The first valid formula fixes the order of the cross dimensions. It already holds a
            // full pair list, because checkDimParamSize rejected every other length.
            VDmFormula vDmFormula = formulas.stream().filter(f -> !f.hasException()).findFirst().orElse(null);
            if (vDmFormula == null) {
                return;
            }

            String dimstr = getParam(vDmFormula, DIMS_INDEX);
            // Pairs are split on "." here rather than with VDmFormula.splitDimAndMemb.
            String[] dim2nums = dimstr.split(",");

            List<String> dimsOrder = new ArrayList<>(16);
            for (String dim2num : dim2nums) {
                String[] dimAndMem = dim2num.split("\\.");
                // dim Short Number
                dimsOrder.add(shortNumber2Num.get(dimAndMem[0]));
            }
            // The query asks only for the NoPermControl status type, over the cross dimensions in
            // dimsOrder.
            QueryStatusCommandInfo queryInfo = new QueryStatusCommandInfo(cube);
            queryInfo.setCrossDimensions(dimsOrder);
            queryInfo.setBizStatusQueryTypes(
                    Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));


            // Maps each member combination key to the formulas that use it.
            HashMap<String, List<VDmFormula>> formulaDims2formula = new HashMap<>(16);
            for (VDmFormula formula : formulas) {
                if (formula.hasException()) {
                    continue;
                }
                String dimStr = getParam(formula, DIMS_INDEX);
                List<String> mems = new ArrayList<>(16);
                // Keying by dimension number lets formulas list their pairs in any order; mems is
                // then rebuilt in dimsOrder order.
                HashMap<String, String> dimNum2memNum = new HashMap<>(16);
                for (String dim2num : dimStr.split("\\,")) {
                    String[] dimAndMem = dim2num.split("\\.");
                    dimNum2memNum.put(shortNumber2Num.get(dimAndMem[0]), dimAndMem[1]);
                }

                for (String dim : dimsOrder) {
                    mems.add(dimNum2memNum.get(dim));
                }
                // One cross-member row is added per valid formula, and rows may repeat when
                // formulas share members.
                queryInfo.addCrossMembers(mems);
                // The key is the members joined with "|" in dimsOrder order. It must match the
                // keyPacker below so status results line up with formulas; two formulas with
                // identical members share a key, and all of them are kept under it.
                formulaDims2formula.computeIfAbsent(String.join("|", mems), k -> new ArrayList<>()).add(formula);
            }
            // Builds the status result key from a dimension-to-member map in getCrossDimensions
            // order, the same layout as the formula keys above, e.g. "e1|2024|M01".
            queryInfo.setKeyPacker(membs -> {
                List<String> list = new ArrayList<>();
                queryInfo.getCrossDimensions().forEach(dim -> list.add(membs.get(dim)));
                return String.join("|", list);
            });
            BizStatusContext bsCTX = new BizStatusContext(queryInfo);

            //匹配无权操作
            Map<String, StatusResult> result = BizStatusServer.queryStatus(bsCTX);
            // Only keys returned by the status query are matched, and every formula filed under a
            // matching key gets the no-permission exception.
            result.forEach((key, status) -> {
                if (formulaDims2formula.containsKey(key)) {
                    formulaDims2formula.get(key).forEach(formula ->
                            formula.setException(new InvalidParamException(ResManager.loadKDString("公式中的维度组合无权。", "VDmCalculate_8", "fi-bcm-business", new Object[0]))));
                }
            });
        }
    }

    /**
     * 根据维度用逗号拼接成一个成员, 替换公式中原有的成员
     */
    private void changeDimParam(Formula f, List<String> dim2MemList) {
        // Removes parameter 1 and inserts the joined list at the same index, leaving parameter 0
        // and any later parameters in their positions.
        f.getParamList().remove(DIMS_INDEX);
        f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }

}
