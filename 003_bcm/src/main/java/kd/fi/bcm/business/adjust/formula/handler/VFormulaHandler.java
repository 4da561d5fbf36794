/*
 * Rebuilds the arguments of the V function as one dim.member string for each dimension of the
 * context, in the context's dimension order. Arguments written as dim.member are collected into a
 * map keyed by dimension short number, with period and year values translated to concrete members.
 * Every dimension without a member then gets a default from the context, the calculation line or
 * its template. For the Entity dimension the code also resolves source and target currencies and,
 * the first time a pair is seen on this thread, calls ConvertServiceHelper.convert4InvElim. The
 * map is shared by the dealEmptyFormula calls, so each dimension is resolved once and then reused.
 */
package kd.fi.bcm.business.adjust.formula.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CalcLine;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(AdjustOperationContext ctx, Expression expr, CalcLine line) {
        List<Object> params = ((FunctionExpr) expr).getParameters();
        Map<String, Object> paramMap = new HashMap<>(16);
        // Null and non-string arguments are dropped, as is any string that does not split into
        // exactly two parts. A later argument for the same dimension overwrites an earlier one.
        params.stream().filter(Objects::nonNull).forEach(param -> {
            if (param instanceof StringExpr) {
                String[] splitArr = VFormula.splitDimAndMemb(handelParam(param));
                if (splitArr.length == 2)
                    paramMap.put(splitArr[0], dealNotEmptyFormula(ctx, splitArr[0], handelParam(splitArr[1]), line));
            }
        });
        // The original argument list is cleared in place and refilled, so the returned expression
        // is the same object with one argument per dimension.
        params.clear();
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            String memNum = dealEmptyFormula(ctx, dim, paramMap, line);
            // 处理汇率转换
            if ("Entity".equals(dim.getNumber())) {
                String processNum = dealEmptyFormula(ctx,
                        ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                // A relation-process entity member has the form parent_child, as built by
                // dealEmptyFormula. For example, P1_C1 looks up C1, and P1 serves as the parent;
                // without an underscore the whole number is looked up.
                String[] orgPath = memNum.split("_");
                IDNumberTreeNode orgTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgPath.length > 1 ? orgPath[1] : memNum);
                String srcCurrency = orgTree.getCurrency();
                String cvtCurrency = dealEmptyFormula(ctx,
                        ctx.getSctx().getDimensionByNumber("Currency"), paramMap, line);
                IDNumberTreeNode parentTree = null;
                // For a relation process, the source currency comes from the parent part of the
                // entity number rather than from the entity itself.
                if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                    parentTree = MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgPath[0]);
                    srcCurrency = parentTree.getCurrency();
                }
                // EC resolves to the entity's own currency. DC resolves by process: for RAdj it
                // takes the currency of the line's unit org, or of its parent when the unit org is
                // a leaf. For a relation process whose parent part is not "Entity" it takes the
                // parent's currency, and otherwise the entity's currency. Any other value is kept
                // as written.
                if ("EC".equals(cvtCurrency)) {
                    cvtCurrency = orgTree.getCurrency();
                }
                else if ("DC".equals(cvtCurrency)) {
                    if ("RAdj".equals(processNum)) {
                        cvtCurrency = (line.getUnitOrgTreeNode().isLeaf() ? line.getUnitOrgTreeNode().getParent()
                                : line.getUnitOrgTreeNode()).getCurrency();
                    }
                    else {
                        if (parentTree != null && OrgRelaProcessMembPool.isRelaProcess(processNum)
                                && !"Entity".equals(orgPath[0])) {
                            cvtCurrency = parentTree.getCurrency();
                        }
                        else {
                            cvtCurrency = orgTree.getCurrency();
                        }
                    }

                }
                // Stores the resolved currency so that the Currency dimension, when its argument
                // is built after this point, uses the concrete code.
                paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), cvtCurrency);
                // Conversion runs only when the entity was found and addConvertKey accepts the
                // currency pair.
                if (!IDNumberTreeNode.NotFoundTreeNode.equals(orgTree) && addConvertKey(memNum, srcCurrency, cvtCurrency)) {
                    ConvertServiceHelper.convert4InvElim(Pair.onePair(ctx.getModelId(), ctx.getModelNum()),
                            Pair.onePair(orgTree.getId(), memNum), Pair.onePair(ctx.getFyId(), ctx.getFyNum()),
                            Pair.onePair(ctx.getPeriodId(), ctx.getPeriodNum()),
                            Pair.onePair(ctx.getScenarioId(), ctx.getScenariodNum()), Pair.onePair(
                                    MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), srcCurrency).getId(), srcCurrency),
                            Pair.onePair(
                                    MemberReader.findCurrencyMemberByNum(ctx.getModelNum(), cvtCurrency).getId(), cvtCurrency), true);
                }
            }
            params.add(packDimAndMemb(dim.getShortnum(), memNum));
        }
        return expr;
    }

    /**
     * Returns true only the first time a given entity and currency pair is seen in the thread
     * cache, and only when both currencies are non-empty and differ. For example, E1(A->B) is
     * stored as a key, so a second call with the same values returns false.
     */
    private boolean addConvertKey(String orgNum, String srcCurrency, String cvtCurrency) {
        String packKey = String.format("%s(%s->%s)", orgNum, srcCurrency, cvtCurrency);
        if (!StringUtils.isEmpty(srcCurrency) && !StringUtils.isEmpty(cvtCurrency) && !srcCurrency.equals(cvtCurrency)
                && !ThreadCache.exists(packKey)) {
            ThreadCache.put(packKey, "");
            return true;
        }
        return false;
    }

    /**
     * 将期间、年度维度成员的相对表达式转换为具体成员
     */
    private String dealNotEmptyFormula(AdjustOperationContext ctx, String dimShortNum, String value, CalcLine line) {
        // Period and year values are resolved by PeriodUtils relative to the context's year and
        // period. When no concrete member comes back, the value is kept as written; other
        // dimensions are only cleaned.
        if (DimTypesEnum.PERIOD.getShortNumber().equals(dimShortNum)) {
            Optional<String> op = PeriodUtils.trans2SpecificPeriod(ctx.getModelNum(), ctx.getFyNum(), ctx.getPeriodNum(), value, true);
            if (op.isPresent()) {
                value = op.get();
            }
        }
        else if (DimTypesEnum.YEAR.getShortNumber().equals(dimShortNum)) {
            Optional<String> op = PeriodUtils.trans2SpecificFy(ctx.getModelNum(), ctx.getFyNum(), value);
            if (op.isPresent()) {
                value = op.get();
            }
        }
        return handelParam(value);
    }

    /**
     * 为成员为空的维度补充默认成员
     */
    private String dealEmptyFormula(AdjustOperationContext ctx, Dimension dim, Map<String, Object> paramMap,
                                    CalcLine line) {
        // A non-empty member already in the map is returned as it is; every result is stored back
        // so later lookups reuse it.
        String value = handelParam(paramMap.get(dim.getShortnum()));
        if (StringUtils.isEmpty(value)) {
            switch (dim.getNumber()) {
                case "Period":
                    value = ctx.getPeriodNum();
                    break;
                case "Year":
                    value = ctx.getFyNum();
                    break;
                case "Scenario":
                    value = ctx.getScenariodNum();
                    break;
                // Resolves Process first through this same method, which also stores it in the
                // map. For a relation process the entity becomes parentNumber_childNumber of the
                // line's org, for example P1_C1.
                case "Entity": {
                    String process = dealEmptyFormula(ctx,
                            ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
                    if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                        value = node.getParent().getNumber() + "_" + node.getNumber();
                    }
                    else {
                        value = node.getNumber();
                    }
                }
                    break;
                case "Currency": {
                    String process = dealEmptyFormula(ctx,
                            ctx.getSctx().getDimensionByNumber("Process"), paramMap, line);
                    // A relation process takes the currency of the line's unit org; any other
                    // process takes the currency of the entity found by the line's org id.
                    if (OrgRelaProcessMembPool.isRelaProcess(process)) {
                        value = line.getUnitOrgTreeNode().getCurrency();
                    }
                    else {
                        IDNumberTreeNode node = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getOrgId());
                        value = node.getCurrency();
                    }
                }
                    break;
                case "Process":
                    value = line.getTmp().getProcess();
                    break;
                // Other dimensions take the member id from the line entry's row data, keyed by
                // dimension number. If that is missing, the id comes from the template's first
                // common dimension entry for the same dimension; it is then looked up in that
                // dimension's members.
                default: {
                    Long memId = (Long) line.getEntry().getRowData().get(dim.getNumber());
                    if (memId == null) {
                        Optional<CommDimensionEntry> first = line.getTmp().getCommDimensionEntries().stream()
                                .filter(comm -> dim.getNumber().equals(comm.getDimension().getNumber())).findFirst();
                        if (first.isPresent() && first.get().getMember() != null) {
                            memId = first.get().getMember().getId();
                        }
                    }
                    IDNumberTreeNode memNode = MemberReader.findMemberById(ctx.getModelId(),
                            MemberReader.getEntityNumberByDim(ctx.getModelNum(), dim.getNumber()), memId);
                    value = memNode.getNumber();
                }
                    break;
            }
        }
        paramMap.put(dim.getShortnum(), value);
        return value;
    }

    /**
     * 将维度及其成员封装为StringExpr
     */
    private StringExpr packDimAndMemb(String dim, String memb) {
        // Cleans the combined text, so dimension A and member x become A.x with any quotes and
        // outer spaces removed.
        return new StringExpr(handelParam(dim + '.' + memb));
    }

    @Override
    public String getName() {
        return "V";
    }
}
