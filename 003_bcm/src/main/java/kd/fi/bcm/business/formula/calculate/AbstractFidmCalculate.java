/*
 * Prepares formulas whose parameters name a model by show number and list dimension members as
 * comma-separated "dim.member" items, then uses the prepared state to build query filters and to
 * filter query results. initFormula runs initParams on each formula. initParams resolves the cube
 * and short-number map, validates every item, fills default process members, optionally resolves
 * an (entity, process) to currency map and narrows the entity item, sorts the items, and stores
 * all of this on the formula. getSqlFilterDims and resetZeroByOrgCurrency later read that stored
 * state. Failures are stored on the formula as exceptions, and each init step returns early once
 * one is set.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.disclosure.util.DmCurrencyUtil;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.FidmCommonFormula;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.expr.StringExpr;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * description: 集团合并系统计算抽象
 */
public abstract class AbstractFidmCalculate<T extends FidmCommonFormula> extends AbstractCalculate<FidmCommonFormula> {


    /**
     * Separator inside entity members written as parent_child; such composite numbers are kept as
     * PC orgs and matched against row entity numbers in resetZeroByOrgCurrency.
     */
    public static final String ORG_RELA_SIGN = "_";

    /**
     * Compared case-sensitively when choosing valid entities in checkMemberIsExit, but
     * case-insensitively in resetZeroByOrgCurrency.
     */
    private static final String DC = "DC";

    // 默认有预设流程的组
    private static final List<String> presetProcess = Lists.newArrayList("CCTotal", "CCADJ", "CC", "EJE", "PRPT", "CADJ", "ARPT", "ADJ", "Rpt", "IRpt", "RAdj");

    /**
     * Process members used when a formula gives no BP member or uses BP.$all; they are appended to
     * any BP members already collected.
     */
    protected static final List<String> detailoricess = Lists.newArrayList("CCADJ", "EJE", "CADJ", "ADJ", "Rpt", "IRpt", "EIRpt", "ERAdj");

    /**
     * Failures that initParams detects are recorded on each formula instead of being thrown.
     */
    @Override
    protected void initFormula() {
        originalFormulas.forEach(f -> {
            initParams(f);
        });
    }

    /**
     * Order matters: the show number must be read before the cube is resolved, and the
     * short-number map must exist before items are validated. Sorting runs only on a formula that
     * passed every check, because it looks each dimension up in the cube's sequence map.
     */
    protected void initParams(FidmCommonFormula f) {
        if (f.hasException()) return;
        if (f.getParamList().size() < 2) {
            f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于2，请检查公式。", "AbstractFidmCalculate_1", "fi-bcm-business",new Object[0])));
            return;
        }
        // The cached model lookup below only checks that a model with this show number exists; its
        // loaded fields are not used.
        String showNumber = getParam(f, getModelIndex());

        Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "number", new QFBuilder().add("model.shownumber", "=", showNumber).toArray()));
        if (!model.isPresent()) {
            f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "AbstractFidmCalculate_2", "fi-bcm-business",new Object[0])));
            return;
        }
        // getCube may record an exception and return an empty string; the validation steps below
        // check hasException before doing work.
        String cube = getCube(f);
        Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
        f.setShownumbner(showNumber);
        f.setCube(cube);
        f.setShortNumber2Num(shortNumber2Num);
        // 处理默认参数
        handleDefaultParamVal(f, shortNumber2Num);
        checkMemberIsExit(f, shortNumber2Num, cube);
        // 维度公式排序
        if (!f.hasException()) sortFormulaParamList(f);
        // Stored even when validation failed, since this line has no exception guard.
        Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
        f.setMemberNum2Dseq(memberNum2Dseq);
    }

    //校验公式维度成员是否合法，存在，获取流程等维度
    private void checkMemberIsExit(FidmCommonFormula f, Map<String, String> shortNumber2Num, String cube) {
        // Braces are stripped and members are split on ';', so "E.{A;B}" yields members A and B.
        // Entity, currency and process members are collected for the currency resolution that
        // follows.
        if (!f.hasException()) {
            String dimAndMembers = getParam(f, getDimsIndex());
            String[] dim2MemArr = dimAndMembers.split(",");
            List<String> entitys = new ArrayList<>(8), currencys = new ArrayList<>(8), processs = new ArrayList<>(8);

            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                if (splitArr[1].startsWith("{") && splitArr[1].endsWith("}")) {
                    splitArr[1] = splitArr[1].substring(1, splitArr[1].length() - 1);
                }
                String[] memSplitArr = splitArr[1].split(";");
                //存在关键字DC EC PC
                // 表示需要对公式对应的组织币种<组织+流程,币种>的映射处理
                if ("C".equalsIgnoreCase(splitArr[0]) && Arrays.stream(memSplitArr).anyMatch(s -> s.equalsIgnoreCase("ec") || s.equalsIgnoreCase("dc") || s.equalsIgnoreCase("pc"))) {
                    f.setUseEcDcPcStr(Boolean.TRUE);
                }

                for (String memItem : memSplitArr) {
                    IDNumberTreeNode member = null;
                    // 组织成员为 父组织_子组织 形式时，按子组织编码查找成员
                    if ("E".equalsIgnoreCase(splitArr[0]) && memItem.contains(ORG_RELA_SIGN)) {
                        // Splits at the first '_', so "P_A_B" gives parent "P" and child "A_B".
                        int index = memItem.indexOf(ORG_RELA_SIGN);
                        String parentnumber = memItem.substring(0, index);
                        String orgnumber = memItem.substring(index + 1);
                        member = MemberReader.findMemberByNumber(cube, DimEntityNumEnum.ENTITY.getNumber(), orgnumber);
                        // The child lookup result, not this parent check, decides below whether
                        // the member counts as found.
                        checkParentChild(parentnumber, member);
                    } else {
                        // An unknown short number cannot reach here, because getFormulaDim2member
                        // already rejected it.
                        member = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(splitArr[0]), memItem);
                    }
                    //校验成员是否合法的同时,记录公式中使用$all的维度
                    if ("$all".equalsIgnoreCase(memItem)) {
                        // $all is recorded per dimension and is neither validated nor collected,
                        // so BP.$all leaves processs without that member.
                        f.addAllCols(splitArr[0]);
                    } else {
                        // The first unknown member stops validation; later items, the BP defaults
                        // and the currency handling below are skipped.
                        if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
                            f.setException(new InvalidParamException("Member \"" + memItem + "\" not found"));
                            return;
                        }
                        if ("E".equalsIgnoreCase(splitArr[0])) {
                            entitys.add(memItem);
                        } else if ("C".equalsIgnoreCase(splitArr[0])) {
                            currencys.add(memItem);
                        } else if ("BP".equalsIgnoreCase(splitArr[0])) {
                            processs.add(memItem);
                        }
                    }
                }
            }

            //如果流程成员为空或者 BP.$ALL
            if (processs.size() == 0 || f.getMemberinAllCols("BP")) {
                // Example: items "E.A,C.DC" without a BP item gain
                // "BP.{CCADJ;EJE;CADJ;ADJ;Rpt;IRpt;EIRpt;ERAdj}" through changeDimParam.
                processs.addAll(detailoricess);
                changeDimParam(f, "BP", processs);
            }

            // 使用EC/DC/PC关键字且组织不是$all时，按组织和流程解析币种并调整组织参数
            if (f.getUseEcDcPcStr() == Boolean.TRUE && !f.getMemberinAllCols("E")) {
                // Entity members, including parent_child forms, are kept on the formula for the DC
                // lookup in resetZeroByOrgCurrency.
                f.addPCOrgs(entitys.toArray(new String[0]));
                // Returns a map keyed by (entity, process), whose values are read as currency
                // collections. The last flag is true when processs is empty or BP is $all.
                MultiKeyMap<String, Object> orgCurrencyMap = DmCurrencyUtil.handleECDC(f.getCube(), entitys, currencys, processs, (processs.size() == 0 || f.getMemberinAllCols("BP")));
                f.addCurrency(currencys.toArray(new String[0]));
                // 重新调整公式组织参数
                // 如果结果币种包含DC, 并且流程成员是 $ALL 则认为公式所有组织都会参与计算
                List<String> validEntitys = currencys.contains(DC) && f.getMemberinAllCols("BP") == Boolean.TRUE ? entitys : getEntitysFormMap(orgCurrencyMap);
                changeDimParam(f, "E", validEntitys);
                // Read later by getSqlFilterDims and resetZeroByOrgCurrency.
                f.setOrgCurrencymap(orgCurrencyMap);
            }


        }
    }

    //从<组织,流程>->币种映射中取出组织
    public List<String> getEntitysFormMap(MultiKeyMap<String, Object> orgCurrencyMap) {
        // An entity paired with several processes appears once. List order follows HashSet
        // iteration and is not fixed.
        Set entitys = new HashSet<>(orgCurrencyMap.size());
        for (MultiKey<? extends String> entry : orgCurrencyMap.keySet()) {
            entitys.add(entry.getKey(0));
        }
        return Lists.newArrayList(entitys);
    }

    /**
     * Rewrites one item of the dimension parameter: one value becomes "dim.x" and several become
     * "dim.{x;y}". A dimension not present is appended in braces even for one value, so "E.A,C.DC"
     * with BP and [EJE] gives "E.A,C.DC,BP.{EJE}". An empty dimension or an empty value list
     * leaves the formula unchanged.
     */
    public void changeDimParam(FidmCommonFormula f, String dim, List<String> value) {
        String dimAndMembers = getParam(f, getDimsIndex());
        if (StringUtils.isEmpty(dim) || value.size() == 0) return;
        boolean containBp = Boolean.FALSE;
        StringBuilder sb = new StringBuilder(dim);
        sb.append(".");
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        for (int i = 0; i < dim2MemList.size(); i++) {
            String s = dim2MemList.get(i);
            if (StringUtils.isEmpty(s)) continue;
            String[] arrays = VSDmvFormula.splitDimAndMemb(s);
            if (Objects.equals(dim, arrays[0])) {
                containBp = Boolean.TRUE;
                if (value.size() == 1) sb.append(value.get(0));
                else {
                    sb.append("{");
                    sb.append(String.join(";", value));
                    sb.append("}");
                }
                // 如果成员未更改,则跳过
                if (Objects.equals(arrays[1], sb.toString())) return;
                dim2MemList.set(i, sb.toString());
            }
        }

        if (!containBp) {
            sb.append("{");
            sb.append(String.join(";", value));
            sb.append("}");
            dim2MemList.add(sb.toString());
        }
        // Removing and re-inserting at the same index keeps the other parameters in their
        // positions.
        f.getParamList().remove(getDimsIndex());
        f.getParamList().add(getDimsIndex(), new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }

    /**
     * Replaces the dimension parameter with the given items joined by ',', without validation;
     * sortFormulaParamList uses it after reordering.
     */
    public void changeDimParam(Formula f, List<String> dim2MemList) {
        f.getParamList().remove(getDimsIndex());
        f.getParamList().add(getDimsIndex(), new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }

    /**
     * Translates formula short numbers into the cube's full dimension numbers; initParams stores
     * it on the formula.
     */
    public Map<String, String> getShortNumber2Num(String cube) {
        return MemberReader.getDimensionShortNumber2NumberMap(cube);
    }

    /**
     * Returns an empty string when the formula already has an exception or the lookup throws. A
     * thrown lookup is reported with the same model-not-found message that initParams uses.
     */
    public String getCube(FidmCommonFormula f) {
        String cube = "";
        try {
            if (!f.hasException()) {
                String showNumber = getParam(f, getModelIndex());
                cube = MemberReader.findModelNumberByShowNum(showNumber);
            }
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "AbstractFidmCalculate_2", "fi-bcm-business",new Object[0])));
        }
        return cube;
    }

    /**
     * 获取Sql过滤成员,将原始的维度 短编码: 成员 转换为 维度名称 : 成员
     *
     * @param f                公式参数
     * @param shortNumber2Num  维度短码转换
     * @param dimAndMembers    维度成员
     * @return HashMultimap 成员映射关系
     */
    public HashMultimap<String, String> getSqlFilterDims(FidmCommonFormula f, Map<String, String> shortNumber2Num, String dimAndMembers) {
        // When EC/DC/PC keywords were used, the currency item is replaced by the union of every
        // currency in the stored map, so "C.DC" can expand to currencies resolved for any entity.
        // HashMultimap keeps each distinct dimension-member pair once.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        String[] arrays = null;
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        String realDimVal = null;
        Set<String> currencys = new HashSet<>(16);
        for (String s : dim2MemList) {
            if (StringUtils.isEmpty(s)) continue;
            arrays = VSDmvFormula.splitDimAndMemb(s);
            realDimVal = getRealDimVal(arrays[1]);
            String[] realDimValArr = realDimVal.split(";");
            MultiKeyMap map = f.getOrgCurrencymap();
            if (f.getUseEcDcPcStr() == Boolean.TRUE && "C".equalsIgnoreCase(arrays[0])
                    && Objects.nonNull(map) && map.values().size() > 0) {
                // Each map value is cast to a collection of currency strings; the union set
                // persists across items within the call.
                map.values().forEach(p -> currencys.addAll((Collection<? extends String>) p));
                realDimValArr = currencys.toArray(new String[0]);
            }
            for (String realDimValStr : realDimValArr) {
                // Keyed by full dimension number, which is looked up through the short-number map.
                dim2MembMap.put(shortNumber2Num.get(arrays[0]), realDimValStr);
            }
        }
        return dim2MembMap;
    }

    /**
     * Strips one pair of surrounding braces only when both are present; "{A" is returned
     * unchanged.
     */
    private String getRealDimVal(String curDimVal) {
        if (curDimVal.startsWith("{") && curDimVal.endsWith("}")) {
            curDimVal = curDimVal.substring(1, curDimVal.length() - 1);
        }
        return curDimVal;
    }

    /**
     * 获取Sql过滤成员,将原始的维度 短编码: 成员 转换为 维度名称 : 成员
     *
     * @param f                公式参数
     * @param shortNumber2Num  维度短码转换
     * @param dimAndMembers    维度成员
     * @param userdefinedims   自定义维度成员
     * @return HashMultimap 成员映射关系
     */
    public HashMultimap<String, String> getSqlFilterDims(FidmCommonFormula f, Map<String, String> shortNumber2Num, String dimAndMembers, Map<String, String> userdefinedims) {
        // Works like the three-argument form, with two additions. The full dimension number can be
        // remapped through userdefinedims, and map values that are not HashSets are added through
        // toString. An empty parameter yields an empty multimap.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        if (StringUtils.isEmpty(dimAndMembers)) return dim2MembMap;
        String[] arrays = null;
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        Set<String> currencys = new HashSet<>(16);
        for (String s : dim2MemList) {
            if (StringUtils.isEmpty(s)) continue;
            arrays = VDmFormula.splitDimAndMemb(s);
            String left = shortNumber2Num.get(arrays[0]);
            // Only keys present in userdefinedims are remapped; other dimensions keep the cube's
            // number.
            if (userdefinedims.containsKey(left)) left = userdefinedims.get(left);
            String right = arrays[1];
            String para = right.startsWith("{") && right.endsWith("}") ? right.substring(1, right.length() - 1) : right;
            Collection<String> members = Arrays.asList(para.split(";"));
            MultiKeyMap map = f.getOrgCurrencymap();
            if (f.getUseEcDcPcStr() == Boolean.TRUE && "C".equalsIgnoreCase(arrays[0])
                    && Objects.nonNull(map) && map.values().size() > 0) {
                map.values().forEach(p -> {
                    if (p instanceof HashSet) {
                        currencys.addAll((HashSet<? extends String>) p);
                    } else {
                        currencys.add(p.toString());
                    }
                });
                members = currencys;
            }
            addMembers(members, dim2MembMap, left);
        }
        return dim2MembMap;
    }

    private void addMembers(Collection<String> members, HashMultimap<String, String> dim2MembMap, String left) {
        //EIRpt流程按IRpt流程取数
        for (String member : members) {
            // Process member EIRpt is queried as IRpt; both the dimension and member comparisons
            // ignore case.
            if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(left) && "EIRpt".equalsIgnoreCase(member)){
                dim2MembMap.put(left, "IRpt");
                continue;
            }
            dim2MembMap.put(left, member);
        }
    }

    public Map<ParamItem, List<FidmCommonFormula>> groupFormulas(List<FidmCommonFormula> formulas) {
        // Grouping uses the ParamItem at the model position as key, so it follows ParamItem's
        // equals and hashCode.
        Map<ParamItem, List<FidmCommonFormula>> formulaGroup = formulas.stream().collect(Collectors.groupingBy(formula -> formula.getParamList().get(getModelIndex())));
        return formulaGroup;
    }

    /**
     * Position of the model show-number parameter in a formula's parameter list, supplied by each
     * subclass.
     */
    abstract int getModelIndex();

    /**
     * Position of the comma-separated "dim.member" parameter, supplied by each subclass.
     */
    abstract int getDimsIndex();

    public void sortFormulaParamList(FidmCommonFormula formula) {
        // Orders items by the cube's sequence for their short numbers; with E at 1 and C at 3,
        // "C.DC,E.A" becomes "E.A,C.DC". Items added for BP defaults or entity narrowing are
        // placed in order too.
        Map<String, Integer> dimOrderMap = MemberReader.getMemberShortNum2Dseq(formula.getCube());
        String dimAndMembers = getParam(formula, getDimsIndex());
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));

        dim2MemList.sort((p1, p2) -> {
            String s1 = VDmFormula.splitDimAndMemb(p1)[0];
            String s2 = VDmFormula.splitDimAndMemb(p2)[0];
            return dimOrderMap.get(s1) - dimOrderMap.get(s2);
        });
        changeDimParam(formula, dim2MemList);
    }

    public String getParam(FidmCommonFormula f, int index) {
        String paramStr;
        // Returns the literal text of a StringExpr parameter, otherwise the parameter's toString;
        // the index must lie within the parameter list.
        ParamItem modelParam = f.getParamList().get(index);
        if (modelParam.getParam() instanceof StringExpr) {
            paramStr = ((StringExpr) modelParam.getParam()).getValue();
        } else {
            paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }

    //处理默认参数
    private void handleDefaultParamVal(FidmCommonFormula f, Map<String, String> shortNumber2Num) {
        // Only the validation runs; the dimension-to-member map that is returned is discarded.
        if (!f.hasException()) {
            getFormulaDim2member(f, shortNumber2Num);
        }
    }

    //公式维度:成员合法校验
    private Map<String, String> getFormulaDim2member(FidmCommonFormula f, Map<String, String> shortNumber2Num) {
        // Each item must split into exactly two parts with a short number known to the cube; the
        // first failure records an error naming that item. A later item for the same dimension
        // overwrites an earlier one in the map. Runtime errors during splitting are logged and
        // reported as a format error.
        Map<String, String> formulaDim2member = new HashMap<>(16);
        String dimAndMembers = getParam(f, getDimsIndex());
        if (kd.bos.util.StringUtils.isEmpty(dimAndMembers)) {
            f.setException(new InvalidParamException(String.format(ResManager.loadKDString("维度参数不能为空。", "AbstractFidmCalculate_3", "fi-bcm-business",new Object[0]))));
            return null;
        }

        String[] dim2MemArr = dimAndMembers.split(",");
        try {
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                if (splitArr.length != 2 || !shortNumber2Num.containsKey(splitArr[0])) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]", "AbstractFidmCalculate_4", "fi-bcm-business",new Object[0]), item)));
                    return formulaDim2member;
                }
                formulaDim2member.put(splitArr[0], splitArr[1]);
            }
        } catch (Exception e) {
            f.setException(new InvalidParamException(ResManager.loadKDString("参数格式错误。", "AbstractFidmCalculate_5", "fi-bcm-business",new Object[0])));
            log.error(e);
            return null;
        }
        return formulaDim2member;
    }

    public void checkParentChild(String parentnumber, IDNumberTreeNode baseOrg) {
        // Returns early when the parent number matches the parent of the node or of one of its
        // shared nodes; a null node returns at once.
        if (baseOrg == null)
            return;
        if (Objects.nonNull(baseOrg.getParent()) && Objects.equals(baseOrg.getParent().getNumber(), parentnumber))
            return;
        if (Objects.nonNull(baseOrg.getShareNodes())) {
            for (IDNumberTreeNode node : baseOrg.getShareNodes()) {
                if (Objects.nonNull(node.getParent()) && Objects.equals(node.getParent().getNumber(), parentnumber)) {
                    return;
                }
            }
        }
    }

    //按实体币种置零
    public void resetZeroByOrgCurrency(MDResultSet rs, FidmCommonFormula formula) {
        // Compacts the fetched rows in place, keeping those whose currency is in the target set
        // for their (entity, process) pair. The rest of the buffer is nulled and the cursor is
        // reset. Runs only for non-empty result sets of formulas flagged for EC/DC/PC keywords.
        if (Objects.isNull(rs) || rs.getCount() == 0 ||
                !Objects.equals(formula.getUseEcDcPcStr(), Boolean.TRUE))
            return;
        // Kept rows are written from index 0 in read order.
        Row[] mergerRows = new Row[rs.getFetchSize()];
        String cubeNumber = formula.getCube();

        MultiKeyMap orgCurrencymap = formula.getOrgCurrencymap();
        // When the formula's map is null or empty, a fresh local map is used, so sets computed
        // below are cached only for this call. Otherwise they are written into the formula's own
        // map and reused by later calls.
        if (formula.getUseEcDcPcStr() == Boolean.TRUE
                && (Objects.isNull(orgCurrencymap) || orgCurrencymap.size() == 0)) {
            orgCurrencymap = new MultiKeyMap();
        }
        // Without a process column, the process key is an empty string for every row.
        int processIndex = rs.getMetaData().getColIndex(DimTypesEnum.PROCESS.getNumber());
        rs.beforeFirst();
        Set<String> currencys = formula.getCurrencys();
        int i = 0;
        while (rs.next()) {
            Row row = rs.getRow();
            String orgNum = row.getString(DimTypesEnum.ENTITY.getNumber());
            // A row without an entity number ends the method before the rows are copied back or
            // the cursor is reset.
            if (StringUtils.isEmpty(orgNum))
                return;
            String currencyNum = row.getString(DimTypesEnum.CURRENCY.getNumber());
            String processNum = processIndex >= 0 ? row.getString(DimTypesEnum.PROCESS.getNumber()) : "";
            Object targetCurency = orgCurrencymap.get(orgNum, processNum);

            // On a miss, each formula currency is translated for this entity and process by
            // TransMemberUtil, taking the pair's second element, and the resulting set is cached.
            // Example: currencies {EC}, entity A, process X gives the translation through A's
            // node.
            if (Objects.isNull(targetCurency)) {
                Set<String> mycurrencys = new HashSet<>(16);
                for (String currency : currencys) {
                    // For preset-process groups with DC, the currency is resolved through each
                    // recorded "parent_child" entity whose child number equals this row's entity
                    // number. A plain entity number does not contain "_", so it never matches
                    // here.
                    if (presetProcess.contains(processNum) && DC.equalsIgnoreCase(currency)) {
                        Set<String> pcorgs = formula.getPCOrgs();
                        for (String org : pcorgs) {
                            if (org.contains(ORG_RELA_SIGN) && org.substring(org.indexOf(ORG_RELA_SIGN) + 1).equals(orgNum)) {
                                IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(cubeNumber, org);
                                Pair<String, String> transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber, entityNode.getId(), processNum, currency, 0L, 0L);
                                mycurrencys.add(transCur.p2);
                            }
                        }
                    } else {
                        // Non-DC currencies, and any currency in non-preset processes, are
                        // translated with the row's own entity node.
                        IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(cubeNumber, orgNum);
                        Pair<String, String> transCur = TransMemberUtil.transOrgAndCurbyOrgId(cubeNumber, entityNode.getId(), processNum, currency, 0L, 0L);
                        mycurrencys.add(transCur.p2);
                    }
                }
                targetCurency = mycurrencys;
                orgCurrencymap.put(orgNum, processNum, mycurrencys);
            }

            // Rows whose currency is not in the target set are dropped from the buffer.
            if (((HashSet<String>) targetCurency).contains(currencyNum))
                mergerRows[i++] = row;
        }
        // Slots after the last kept row are cleared so that dropped rows do not remain.
        while (i < rs.getFetchSize()) {
            mergerRows[i++] = null;
        }
        // Overwrites the result set's row array up to the fetch size with the compacted buffer;
        // the cursor reset then lets callers read from the first kept row.
        System.arraycopy(mergerRows, 0, rs.getRows(), 0, rs.getFetchSize());
        rs.beforeFirst();
    }
}
