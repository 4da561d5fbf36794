/*
 * Shared base for investment-sheet formula handlers. Subclasses implement dealFormula to rewrite a
 * parsed expression for one calculation line. The walk helpers delegate to
 * InvestFormulaParseHelper. engineExpr walks an expression and evaluates its text with a
 * per-thread engine. walkSpecialExpress turns keyword arguments such as $HOLDERORG into the line's
 * holder, its investee or a currency from the entity tree. Holder lookups go through
 * queryHolderNode, which caches per thread and accepts only members below the context's merge
 * organization.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.List;
import java.util.Locale;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.FelCalculateEngine;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler {

    /**
     * These are the keywords walkSpecialExpress matches after upper-casing. The EC variants give
     * an entity's currency and the PC variants give its parent's currency. COMMONORGEC gives the
     * currency of the common ancestor of holder and investee.
     */
    public static final String HOLDERORG = "$HOLDERORG";
    public static final String INVESTORG = "$INVESTORG";
    public static final String INVESTORGEC = "$INVESTORGEC";
    public static final String INVESTORGPC = "$INVESTORGPC";
    public static final String HOLDERORGEC = "$HOLDERORGEC";
    public static final String HOLDERORGPC = "$HOLDERORGPC";
    public static final String COMMONORGEC = "$COMMONORGEC";


    protected AbstractFormulaHandler() {

    }

    /**
     * Rewrites expr for the line and returns either the mutated expression or a replacement. The
     * ESP, DESP and AREA handlers report bad input by returning a StringExpr message rather than
     * throwing.
     */
    public abstract Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);

    protected String handelParam(Object value) {
        // Null becomes the empty string. Otherwise toString is trimmed and every double quote is
        // removed, so a value printing as "ABC" with surrounding spaces gives ABC.
        return null == value ? "" : value.toString().trim().replace("\"","");
    }

    /**
     * Works on the normalised text, so a quoted empty string or pure whitespace counts as blank,
     * the same as null.
     */
    protected boolean isBlank(Object param) {
        String temp = handelParam(param);
        return StringUtils.isBlank(temp);
    }

    private String getErrorMsg() {
        return ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s","AbstractFormulaHandler_1","fi-bcm-business");
    }
    private String getSpecialExpress2() {
        return ResManager.loadKDString("无法找到共同父级","AbstractFormulaHandler_2","fi-bcm-business");
    }

    private String getSpecialExpress1() {
        return ResManager.loadKDString("投资公司为外部往来组织或者当前合并节点下找不到可用投资公司,请检查是否存在或者是否参与合并","AbstractFormulaHandler_3","fi-bcm-business");
    }

    /**
     * A StringExpr yields its stored value without evaluation. Anything else is walked while the
     * line's forceWalkPass flag is raised, rendered to text and calculated by one engine kept per
     * thread in ThreadCache. The flag is set back to false once calculate returns.
     */
    protected Object engineExpr(InvestFormulaContext ctx, InvCalcLine line, Expression expr){
        if(expr instanceof StringExpr){
            return ((StringExpr)expr).getValue();
        }
        line.setForceWalkPass(true);
        Object val = ThreadCache.get("engineExpr",
                () -> FelCalculateEngine.engine(Value::new)).calculate( walkExpress(ctx,expr,line).toString());
        line.setForceWalkPass(false);
        return val;
    }

    /**
     * A parse exception is not propagated. It becomes a StringExpr holding the localized message
     * with the formula and the cause, so callers can receive a StringExpr here.
     */
    protected Expression parseFormula(String formula) {
        Expression expr_Temp = null;
        try {
            expr_Temp = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            return new StringExpr(String.format(getErrorMsg(),formula, e.getMessage()));
        }
        return expr_Temp;
    }

    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, false);
    }

    protected Expression walkFloatExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        return walkExpress(ctx, expr, line, true);
    }

    protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line, boolean isFloatWalk) {
        if (isFloatWalk) {
            return InvestFormulaParseHelper.walkFloatExpress(ctx, expr, line);
        }
        return InvestFormulaParseHelper.walkExpress(ctx, expr, line);
    }

    /**
     * 处理公式特殊表达式
     */
    protected String walkSpecialExpress(InvestFormulaContext ctx, String specialExpress, InvCalcLine line){

        // A null keyword is returned as is. Text that matches no case also comes back unchanged,
        // keeping its original casing, because only the switch value is upper-cased.
        if (specialExpress != null){
            // Locale.ENGLISH keeps upper-casing independent of the default locale, so $holderorg
            // and holder both match.
            switch(specialExpress.toUpperCase(Locale.ENGLISH)) {
                case HOLDERORG:
                case "HOLDER":
                    specialExpress = line.getHolder();
                    line.setHasRelativeCell(true);
                    break;
                case INVESTORG:
                case "INVESTORG":
                    specialExpress = line.getInvest();
                    line.setHasRelativeCell(true);
                    break;
                case INVESTORGEC:
                    // Looks up the investee entity by number in the model. INVESTORGPC below takes
                    // the currency of that entity's parent instead.
                    specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest()).getCurrency();
                    line.setHasRelativeCell(true);
                    break;
                case INVESTORGPC:
                    specialExpress = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest()).getParent().getCurrency();
                    line.setHasRelativeCell(true);
                    break;
                case HOLDERORGEC:
                case "HOLDEREC":
                    // When no holder is found under the merge organization, the error text itself
                    // is returned as the value, and no parse error is marked on the line.
                    IDNumberTreeNode holderOrg = queryHolderNode(ctx, line.getHolder());
                    if (holderOrg == null) {
                        specialExpress = getSpecialExpress1();
                    } else {
                        specialExpress = holderOrg.getCurrency();
                    }
                    line.setHasRelativeCell(true);
                    break;
                case HOLDERORGPC:
                    holderOrg = queryHolderNode(ctx, line.getHolder());
                    if (holderOrg == null) {
                        specialExpress = getSpecialExpress1();
                    } else {
                        specialExpress = holderOrg.getParent().getCurrency();
                    }
                    line.setHasRelativeCell(true);
                    break;
                case COMMONORGEC:
                    // If the common long number of investee and holder is only the root Entity,
                    // the investee is looked up again under the merge organization and the
                    // comparison is repeated. A missing holder, a missing node or a root result
                    // sets hasInvParseErr; the early returns also skip setHasRelativeCell.
                    holderOrg = queryHolderNode(ctx, line.getHolder());
                    if (holderOrg == null) {
                        line.setHasInvParseErr(true);
                        specialExpress = getSpecialExpress1();
                    }else{
                        IDNumberTreeNode investOrg = MemberReader.findEntityMemberById(ctx.getModelNum(),line.getInvestId());
                        String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(),holderOrg.getLongNumber());
                        if ("Entity".equals(theSameParentLongNum)) {
                            investOrg = queryHolderNode(ctx, line.getInvest());
                            if (investOrg == null || IDNumberTreeNode.NotFoundTreeNode == investOrg) {
                                line.setHasInvParseErr(true);
                                return getSpecialExpress2();
                            } else {
                                theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrg.getLongNumber());
                            }
                        }
                        if ("Entity".equals(theSameParentLongNum)) {
                            line.setHasInvParseErr(true);
                            specialExpress = getSpecialExpress2();
                        } else {
                            // The member number is the last segment of the long number: for
                            // Entity!A!B it is B. Text with no ! is used whole, because
                            // lastIndexOf gives -1.
                            IDNumberTreeNode node =MemberReader.findEntityMemberByNum(ctx.getModelNum(), theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
                            if (node == null || IDNumberTreeNode.NotFoundTreeNode == node){
                                line.setHasInvParseErr(true);
                                return getSpecialExpress2();
                            }else{
                                specialExpress = node.getCurrency();
                            }
                        }
                    }
                    line.setHasRelativeCell(true);
                    break;
                default:
                    break;
            }
        }
        return specialExpress;
    }

    protected IDNumberTreeNode queryHolderNode(InvestFormulaContext ctx, String number) {
        // The cache is keyed by merge organization id and number within the thread. A candidate
        // qualifies only if its long number starts with the merge organization's long number plus
        // !, which excludes the merge organization itself, and if it passes the access check for
        // the context's model, scenario, year and period. The first match is returned, or null
        // when none qualifies.
        return ThreadCache.get("queryHolderNode_" + ctx.getMergeOrgId() + "_" + number, () -> {
            List<IDNumberTreeNode> resultList = MemberReader.findEntityMemberByPredicate(ctx.getModelNum(), number, node -> {
                return node.getLongNumber().startsWith(ctx.queryMergeOrg().getLongNumber() + "!") && InvestServiceHelper.checkOrgAccessFromPath(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), ctx.getMergeOrgId(), node.getId());
            });
            return resultList.isEmpty() ? null : resultList.get(0);
        });
    }

    abstract public String getName();
}
