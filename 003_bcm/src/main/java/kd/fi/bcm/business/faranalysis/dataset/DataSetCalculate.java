/*
 * Resolves the formulas of one data set into concrete expressions, then hands them to a
 * type-specific IDataSet for evaluation. The constructor loads the data set row, picks the
 * IDataSet through DataSetStrategy, and scans each formula's parameter expression. That scan
 * collects referenced variables, dimensions marked $cur and dimensions marked $all. dbHandler must
 * run before getResult: it fills variable values from the variable table and fails on any left
 * null. getResult then rewrites formulaMap in place (variables, member ranges, $cur, drilling or
 * linkage) and passes it to dataSet.getResult.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.disclosure.enums.FormulaExceptionEnum;
import kd.fi.bcm.business.faranalysis.enums.MoudleLinkageEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.faranalysis.model.AnaLysisDataHandler;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 解析数据集公式
 */
public abstract class DataSetCalculate {

    protected Long dataSetId;

    /**
     * Row from fidm_dataset; it stays null when the id is invalid or matches no row, and then
     * getResult returns an empty map.
     */
    protected DynamicObject ds;

    //存取variable参数值<变量，默认值>
    protected Map<String, Object> varParams = Maps.newHashMapWithExpectedSize(16);
    //存取维度的当前成员 <维度，默认成员>
    protected Map<String, Object> dimMembers = Maps.newHashMapWithExpectedSize(16);
    //存储使用了汇总符的维度
    protected Set<String> hasAllDim = Sets.newHashSetWithExpectedSize(16);
    /**
     * Formula text keyed by id, taken from the IDataSet; every resolution step overwrites entries
     * with rewritten text, so a second getResult call starts from already-resolved formulas.
     */
    protected Map<Long, String> formulaMap;

    protected IDataSet dataSet;
    protected Long chapterId;
    private static final String CUR = "$cur";
    private static final String ALL = "$all";
    /**
     * Matches a variable reference such as $rate_1$; callers drop the first and last character to
     * get the variable number "rate_1".
     */
    private static final Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");
    /**
     * Non-greedy, so "{a;b},{c}" yields two matches rather than one spanning both groups.
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");
    private boolean isWithName = true;

    protected DataSetCalculate(Long dataSetId) {
        this.dataSetId = dataSetId;
        // Only a valid id triggers loading; otherwise ds, dataSet and formulaMap remain null.
        if(LongUtil.isvalidLong(dataSetId)){
            this.initDataSet();
        }
    }

    /**
     * 根据数据集ID获取数据集信息
     */
    private void initDataSet() {
        ds = queryDataSetById(dataSetId);
        if (Objects.isNull(ds)) {
            return;
        }
        // Order matters: paramsHandler reads formulaMap, and setHasAllDim must follow it so the
        // IDataSet receives the filled $all set.
        dataSet = DataSetStrategy.getStrategy(ds, isWithName);
        formulaMap = dataSet.getFormulaMap();
        paramsHandler();
        dataSet.setHasAllDim(hasAllDim);
    }


    /**
     * 数据集模型解析
     * 提取数据集公式中的变量值及维度当前成员值
     */
    private void paramsHandler() {

        formulaMap.values().forEach(v -> {
            // p2 is the position of the parameter expression within the part list built by
            // getParamIndexExp; -1 means the formula has none and adds nothing to the collected
            // sets.
            Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(v);
            if (pair.p2 == -1) {
                return;
            }

            List<String> formulaPartList = new LinkedList<>();
            FormulaCheckUtil.getParamIndexExp(v, formulaPartList);

            //解析下标处是否有使用变量或维度的当前成员
            String cur = formulaPartList.get(pair.p2);

            Matcher matcher = VARIABLE_REGEX.matcher(cur);
            while (matcher.find()) {
                // For "$year$" this stores key "year" with a null value, a placeholder that
                // dbHandler must replace or checkParam will reject.
                String varNumber = cur.substring(matcher.start() + 1, matcher.end() - 1);
                varParams.put(varNumber, null);
            }
            //处理$cur关键字
            if (isContainKeyword(cur, CUR)) {
                // The parameter expression is a comma-separated list of dimension.member terms;
                // each term is tested on its own so only dimensions actually using $cur are
                // recorded.
                String[] exps = cur.split(",");
                for (String exp : exps) {
                    if (isDimContainKeyword(exp, CUR)) {
                        //以防简写不是d_xx格式，需要简码转大写，
                        //根据exp.indexOf(.)截取的字符串内可以包含空格，去掉即可
                        String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                        dimMembers.put(shortNumber, null);
                    }
                }
            }

            //处理$all关键字
            if (isContainKeyword(cur, ALL)) {
                // Same term split as for $cur; these dimension keys end up in hasAllDim, which
                // initDataSet hands to the IDataSet.
                String[] exps = cur.split(",");
                for (String exp : exps) {
                    if (isDimContainKeyword(exp, ALL)) {
                        //以防简写不是d_xx格式，需要简码转大写，
                        //根据exp.indexOf(.)截取的字符串内可以包含空格，去掉即可
                        String shortNumber = exp.substring(0, exp.indexOf('.')).trim().toUpperCase(Locale.ENGLISH);
                        hasAllDim.add(shortNumber);
                    }
                }
            }
        });

    }

    /**
     * 查表，变量处理
     */
    protected void dbHandler(Long chapterId) {
        //查询数据集变量
        QFilter qFilter = new QFilter("model", "=", ds.getLong("discmodel"))
                .and("number", "in", varParams.keySet());
        // Rows come sorted by scope ascending; if two matching rows share a number, the one
        // processed later overwrites the earlier value in varParams.
        DynamicObjectCollection dyns = QueryServiceHelper.query("fidm_disc_variable", "id,name,number,defaultvalue,valuetype,scope,chapterid,dimmembertype", new QFilter[]{qFilter}, "scope asc");
        //当变量范围为整个报告时，默认使用，为章节时，公式表达式所属章节包含该变量则使用
        for (DynamicObject dyn : dyns) {
            String valueType = dyn.getString("valuetype");
            if (Objects.equals("1", dyn.getString("scope"))) {
                buildVarParam(dyn, valueType);
            } else {
                // A non-report-scoped variable is used only when its chapter equals the given
                // chapterId; an invalid chapterId therefore ignores all such rows.
                if (LongUtil.isvalidLong(chapterId) && Objects.equals(chapterId, dyn.getLong("chapterid"))) {
                    buildVarParam(dyn, valueType);
                }
            }
        }
        // A variable referenced in a formula but with no usable row here still maps to null and
        // makes checkParam throw.
        checkParam(varParams);
    }

    /**
     * 插入变量值
     */
    private void buildVarParam(DynamicObject dyn, String valueType) {
        // valuetype is parsed as an int, so a non-numeric value throws NumberFormatException here.
        if (VariableTypeEnum.ENUM.getCode() == Integer.parseInt(valueType)) {
            DynamicObjectCollection enumCollection = QueryServiceHelper.query("fidm_disc_variable", "entryentity.enum_number enumnum," +
                    "entryentity.enum_name enumname,entryentity.isdefault isenumdefault", new QFilter[]{new QFilter("id", "=", dyn.getLong("id"))});
            for (DynamicObject enumInfo : enumCollection) {
                // The entry flagged default supplies the value; with several defaults the last one
                // read wins, and with none the variable stays null.
                if (enumInfo.getBoolean("isenumdefault")) {
                    varParams.put(dyn.getString("number"), enumInfo.getString("enumnum"));
                }
            }
        } else if (VariableTypeEnum.DIM.getCode() == Integer.parseInt(valueType)) {
            String entity = dyn.getString("dimmembertype");
            String defaultvalue = dyn.getString("defaultvalue");
            // For a dimension variable defaultvalue holds a member id, which is resolved within
            // the data set's model and the entity named by dimmembertype.
            IDNumberTreeNode member = MemberReader.findMemberById(ds.getLong("discmodel"),
                    entity, LongUtil.toLong(defaultvalue));
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, member)) {
                // An unknown member leaves the variable null, so checkParam later reports it.
                return;
            }
            varParams.put(dyn.getString("number"), member.getNumber());
        } else {
            // Any other value type uses defaultvalue text unchanged.
            varParams.put(dyn.getString("number"), dyn.getString("defaultvalue"));
        }
    }

    /**
     * 判断表达式中的维度成员是否包含关键字，例如d_org.$cur
     */
    private static boolean isDimContainKeyword(String expression, String keyword) {
        if (expression == null) {
            return false;
        }
        // A term without a dot has no member part and cannot carry the keyword.
        if (expression.indexOf('.') < 0) {
            return false;
        }

        String[] dimstr = VDmFormula.splitDimAndMemb(expression);
        String values = dimstr[1];
        //先去掉维度成员{}
        String para = values.startsWith("{") && values.endsWith("}") ? values.substring(1, values.length() - 1) : values;
        Collection<String> members = Arrays.asList(para.split(";"));
        // Containment, not equality, so both "$cur" and "$cur-1" in "d_p.{a;$cur-1}" make this
        // true.
        if (members.stream().anyMatch((s) -> s.toLowerCase().contains(keyword))) {
            return true;
        }
        return false;
    }

    /**
     * 判断公式中是否包含关键字，按包含方式匹配，例如:$cur+1
     */
    private static boolean isContainKeyword(String expression, String keyword) {
        if (StringUtils.isEmpty(expression)) {
            return false;
        }
        // Case-insensitive test on the whole expression; it serves as a cheap prefilter before
        // each term is checked with isDimContainKeyword.
        if (expression.toLowerCase().contains(keyword)) {
            return true;
        }
        return false;
    }

    /**
     * 根据数据集Id获取数据集信息
     */
    private DynamicObject queryDataSetById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("fidm_dataset",
                "id,name,number,type,discmodel,chapterId", new QFilter[]{filter});
    }

    /**
     * 公式中当前维度成员替换
     */
    private void handleCur() {
        // With no $cur dimensions collected, formulas are left unchanged.
        if (CollectionUtils.isEmpty(dimMembers)) {
            return;
        }

        String formula = null;
        String formulaExp = null;
        List<String> formulaPartList = new LinkedList<>();
        for (Map.Entry<Long, String> map : formulaMap.entrySet()) {
            // The part list is reused across formulas, so it must be emptied before each parse.
            formulaPartList.clear();
            formula = map.getValue();
            //获取配置的执行引擎的下标
            Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(formula);
            if (pair.p2 == -1) {
                continue;
            }

            FormulaCheckUtil.getParamIndexExp(formula, formulaPartList);
            //解析表达式，将$cur替换为维度的当前成员
            formulaExp = this.handleFormulaCur(formulaPartList.get(0), formulaPartList.get(pair.p2), dimMembers);
            //替换公式
            formula = formula.replace(formulaPartList.get(pair.p2), formulaExp);
            formulaMap.put(map.getKey(), formula);
        }
    }

    /**
     * 表达式中当前维度成员替换
     */
    private String handleFormulaCur(String shownumber, String formulaExpression, Map<String, Object> memberMap) {
        if(org.apache.commons.lang3.StringUtils.isEmpty(formulaExpression)){
            return formulaExpression;
        }

        String[] dims = formulaExpression.split(",");
        List<String> dimsList = new ArrayList<>(16);

        String cur = "";
        Object offset = 0;
        for (String dim : dims) {
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            // A term that does not split into dimension and member parts is rejected with
            // FORMULA_EXPRESSION_ERROR naming the term.
            if (dimMember.length < 2) {
                throw new KDBizException(BosErrorCode.paramError,
                        String.format(FormulaExceptionEnum.FORMULA_EXPRESSION_ERROR.getName(), dim));
            }

            // Uppercased and trimmed to match the keys paramsHandler stored in dimMembers.
            String dimKey = dimMember[0].trim().toUpperCase(Locale.ENGLISH);
            String right = dimMember[1];
            String para = right.startsWith("{") && right.endsWith("}") ? right.substring(1, right.length() - 1) : right;
            Collection<String> members = Arrays.asList(para.split(";"));

            List<String> dimvaluemembers = new ArrayList<>(members.size());
            for (String menber : members) {
                // CUR 关键字 判等，不用判重，避免误用
                if ("$cur".equalsIgnoreCase(menber)) {
                    // A dimension using $cur that has no entry in memberMap aborts with
                    // DIM_NO_DEFAULT_MEMBER.
                    if (memberMap.containsKey(dimKey)) {
                        dimMember[1] = (String) memberMap.get(dimKey);
                        dimvaluemembers.add(dimMember[1]);
                    } else {
                        throw new KDBizException(BosErrorCode.paramError,
                                String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else if (menber.toLowerCase().contains(CUR) && DmPeriodAndFyUtil.validCur(menber)) {
                    //带偏移量的$cur只支持财年和期间维度
                    if (!Objects.equals(dimKey, "FY") && !Objects.equals(dimKey, "P")) {
                        throw new KDBizException(String.format(ResManager.loadKDString("请检查“维度组合”中的维度成员 %s。", "DataSetTurnFormulaUtil_2", "fi-bcm-business", new Object[0]), dimMember[0]));
                    }
                    Object off = DmPeriodAndFyUtil.getCurOffset(menber);
                    if (off instanceof Integer) {
                        offset = off;
                    }
                    if (memberMap.containsKey(dimKey)) {
                        cur = (String) memberMap.get(dimKey);
                        dimvaluemembers.add(DmPeriodAndFyUtil.getPeriodOrFyByOffset(shownumber, dimKey, cur, offset));
                    } else {
                        throw new KDBizException(BosErrorCode.paramError,
                                String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(), dimMember[0]));
                    }
                } else {
                    dimvaluemembers.add(menber);
                }
            }

            StringBuilder sb = new StringBuilder();
            // The dimension part is written untrimmed, so the original spacing and case before the
            // dot survive.
            sb.append(dimMember[0]);
            sb.append(".");
            // Several members are re-wrapped in braces: with D_ORG mapped to "A", "d_org.{$cur;x}"
            // becomes "d_org.{A;x}", while "d_org.$cur" becomes "d_org.A".
            if (dimvaluemembers.size() > 1) {
                sb.append("{");
                sb.append(Joiner.on(";").join(dimvaluemembers));
                sb.append("}");
            } else {
                sb.append(dimvaluemembers.get(0));
            }

            dimsList.add(sb.toString());
        }

        // Terms are rejoined in their original order with commas.
        return Joiner.on(",").join(dimsList);
    }

    /**
     * 公式中变量替换
     * $variable$ 替换为变量值
     */
    private void getFormulaReplaceVars() {
        if (CollectionUtils.isEmpty(varParams)) {
            return;
        }
        for (Map.Entry<Long, String> formula : formulaMap.entrySet()) {
            //匹配公式中的变量
            Matcher m = VARIABLE_REGEX.matcher(formula.getValue());
            //所有变量赋值后的完整公式串
            String replacedFormula = formula.getValue();
            //校验维度是否重复
            FormulaCheckUtil.checkDimRepeat(replacedFormula, null);
            while (m.find()) {
                //单个变量值
                String replacedString = formula.getValue().substring(m.start(), m.end());
                //变量名
                String varNumber = formula.getValue().substring(m.start() + 1, m.end() - 1);
                if (!varParams.containsKey(varNumber)) {
                    continue;
                }
                //替换公式的某个变量值
                replacedFormula = replacedFormula.replace(replacedString, varParams.get(varNumber).toString());
                FormulaCheckUtil.checkDimRepeat(replacedFormula, "$" + varNumber + "$");
            }

            formulaMap.put(formula.getKey(), replacedFormula);
        }
    }

    /**
     * 按指定格式匹配字符串
     *
     * @param str     匹配的字符串
     * @param pattern 匹配的规则
     * @return 返回匹配到的字符串 不会自动去重
     */
    private List<String> matchStr(String str, Pattern pattern) {
        Matcher matcher = pattern.matcher(str);
        List<String> list = new ArrayList<>(8);
        while (matcher.find()) {

            String findStr = matcher.group();
            // 取结果时去除边界符
            list.add(findStr.substring(1, findStr.length() - 1));
        }
        return list;
    }

    /**
     * 组件类数据集 多成员替换
     */
    private void handleRange() {
        String formula = null;
        for (Map.Entry<Long, String> map : formulaMap.entrySet()) {
            formula = map.getValue();
            List<String> list = matchStr(formula, EXPRESSION_CHECK_MULTI_MUMBER_REGEX);
            if (list.isEmpty()) {
                continue;
            }

            // The model number sits quoted between the first "(" and the first ","; for
            // FDMGET("M01",... this yields M01.
            String modelNumber = formula.substring(formula.indexOf("(") + 2, formula.indexOf(",") - 1);

            DynamicObject model = ModelUtil.getModel(modelNumber);

            Map<String, String> needReplaceMap = Maps.newHashMap();
            for (String multiMumber : list) {
                // Brace content without a dot holds plain members, not range items, and is left as
                // is.
                if (!multiMumber.contains(".")) {
                    continue;
                }
                String[] split = multiMumber.split(";");

                int index = getFirstIndex(formula, multiMumber);
                //获取维度所在的开始下标
                int firstIndex = formula.substring(0, index).lastIndexOf(",");
                //截取出维度简码
                String dim = formula.substring(firstIndex + 1, index - 2);
                dim = dim.replace('\"', ' ').trim();
                //获取维度编码
                String dimNumber = DimTypesEnum.getDimNumber(dim, model.getLong("id"));
                //根据简码获取维度成员实体编码
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByShortNum(dim);

                for (String s : split) {
                    if (s.contains(".")) {
                        // Each "member.range" item is split into member number and range keyword;
                        // items without a dot stay unchanged.
                        String[] memberAndRange = s.split("\\.");
                        Set<String> result = Sets.newHashSet();
                        //将获取到的维度成员，到维度当中匹配数据并按条件返回成员
                        new MembRangeItem(entityNum, MemberReader.findMemberByNumber(model.getString("number"),
                                dimNumber, memberAndRange[0]).getId(),
                                memberAndRange[0], RangeEnum.getRangeByNumberOrName(memberAndRange[1]), false,
                                model.getLong("id")).matchItems(item -> {
                            result.add(item.number);
                        });
                        // The set removes duplicates and imposes no order, so expanded members may
                        // appear in any order.
                        String replaceStr = String.join(";", result);
                        // 无数据时返回空字符串，此处处理，防止维度重复
                        if (org.apache.commons.lang3.StringUtils.isEmpty(replaceStr)) {
                            //当维度成员为单个表达式，并匹配不到成员
                            if (split.length == 1) {
                                throw new KDBizException(ResManager.loadKDString("未找到符合条件的成员。", "DataSetTurnFormulaUtil_3", "fi-bcm-business", new Object[0]));
                            } else {
                                // 需要判断;号的位置
                                char c = formula.charAt(getFirstIndex(formula, s) + s.length());
                                if (Objects.equals(c, ';')) {
                                    //有多个表达式时匹配不到成员时连同;号一起去掉该成员
                                    needReplaceMap.put(s + ";", replaceStr);
                                    continue;
                                }
                            }
                        }
                        // Reached also when an empty result is not followed by ';', so that item
                        // is replaced by an empty string alone.
                        needReplaceMap.put(s, replaceStr);
                    }
                }
            }
            // Replacements are collected first and applied only after every brace group is
            // scanned, so earlier edits do not shift the indexes computed above.
            for (Map.Entry<String, String> needReplace : needReplaceMap.entrySet()) {
                formula = formula.replace(needReplace.getKey(), needReplace.getValue());
            }
            formulaMap.put(map.getKey(), formula);
        }
    }

    /**
     * KMP算法获取子字符串位于原字符串的下标
     *
     * @param oldStr   原字符串
     * @param childStr 子字符串
     * @return 返回子字符串位于原字符串中第一次出现的下标
     */
    private static int getFirstIndex(String oldStr, String childStr) {
        int oldLength = oldStr.length();
        int childLength = childStr.length();

        // An empty pattern matches at position 0.
        if (childLength == 0) {
            return 0;
        }
        //部分匹配表
        int[] pi = new int[childLength];
        //构造部分匹配表
        int j = 0;
        // pi[i] is the length of the longest proper prefix of childStr ending at i that is also a
        // suffix; for "abab" it is [0,0,1,2].
        for (int i = 1; i < childLength; i++) {
            while (j > 0 && childStr.charAt(i) != childStr.charAt(j)) {
                j = pi[j - 1];
            }
            if (childStr.charAt(i) == (childStr.charAt(j))) {
                j++;
            }
            pi[i] = j;
        }
        //根据已得部分匹配值计算
        j = 0;
        for (int i = 0; i < oldLength; i++) {
            // On a mismatch j falls back through pi instead of rescanning oldStr, so each
            // character of oldStr is read once.
            while (j > 0 && oldStr.charAt(i) != childStr.charAt(j)) {
                //KMP算法核心点
                j = pi[j - 1];
            }
            if (oldStr.charAt(i) == childStr.charAt(j)) {
                j++;
            }
            // A full match returns its start index; -1 below means the pattern does not occur.
            if (j == childLength) {
                return i - childLength + 1;
            }
        }
        return -1;

    }



    /**
     * 获取返回结果
     */
    public Object getResult(AnaLysisDataHandler dataHandler) {
        Map<String, Object> returnData = new HashMap<>();

        // Without a loaded data set no resolution runs and an empty map is returned.
        if (Objects.isNull(ds)) {
            return returnData;
        }

        //公式中变量替换
        this.getFormulaReplaceVars();
        //多成员范围展开为具体成员
        this.handleRange();
        //例如：FDMGET(d_org.$cur,... ->FDMGET(d_org.member1,...
        this.handleCur();
        //处理钻取等场景数据
        this.handlerData(dataHandler);

        return dataSet.getResult(formulaMap);
    }

    /**
     * 处理操作数据
     */
    private void handlerData(AnaLysisDataHandler dataHandler) {
        // Without a handler, formulas reach the IDataSet unchanged by drilling or linkage.
        if (Objects.isNull(dataHandler)) {
            return;
        }
        if (Objects.equals(dataHandler.getLinkageEnum(), MoudleLinkageEnum.DRILLING)) {
            dataSet.drillingData(formulaMap, dataHandler.getParam());
        }
        if (Objects.equals(dataHandler.getLinkageEnum(), MoudleLinkageEnum.LINKAGE)) {
            // Linkage also receives the dimensions that used $cur.
            dataSet.linkageData(formulaMap, dataHandler.getParam(), dimMembers.keySet());
        }
    }

    /**
     * 检查校验
     */
    private void checkParam(Map<String, Object> params) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // The first variable still holding null aborts with an error naming that variable.
            if (Objects.isNull(entry.getValue())) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前组件变量值%s有误，请修改变量值。", "AnalysisServiceHelper_10", "fi-bcm-business", new Object[0]), entry.getKey()));
            }
        }
    }

}
