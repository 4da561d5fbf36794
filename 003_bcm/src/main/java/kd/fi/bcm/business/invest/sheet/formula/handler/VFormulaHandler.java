/*
 * Rewrites a V formula call in an investment sheet so that it carries one "dimension.member"
 * string argument for each dimension of the scheme context, in that context's order. dealFormula
 * hands the call's arguments to getParseParamMap. That method evaluates and splits each argument,
 * resolves special member expressions and fills defaults for entity, process, FS, currency, year
 * and period. It then converts year and period, drills the entity down through
 * handleEntityByProcess and maps the DC/EC currency codes. Per-thread caches hold entity nodes and
 * the controlling holding-company scheme. When the entity cannot be resolved, the line is flagged
 * through setHasInvParseErr and a localized message takes the member's place.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.elimination.InvElimGenerateService;
import kd.fi.bcm.business.invest.model.CtrlHoldingCompanyScheme;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvFsfetchType;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VFormulaHandler extends AbstractFormulaHandler {

    @Override
    public Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
        // The argument list is changed in place and the same expr is returned, so the caller's
        // function call now carries the rebuilt arguments.
        List<Object> params = ((FunctionExpr) expr).getParameters();
        Map<String, Object> paramMap = getParseParamMap(ctx, line, params);
        // Clearing must happen only after getParseParamMap has read every original argument;
        // otherwise nothing would be parsed.
        params.clear();
        Object dimValue = null;
        for (Dimension dim : ctx.getSctx().getDimensions()) {
            dimValue = paramMap.get(dim.getShortnum());

            // A dimension with no argument gets its default. For a dimension type with no rule and
            // no matching Dimension, dealEmptyFormula returns "", giving an argument such as
            // "XX.".
            if (dimValue == null) {
                dimValue = dealEmptyFormula(ctx, dim.getShortnum(), line);
            }

            // Example: shortnum "P" with value "M12" becomes a StringExpr built from
            // handelParam("P.M12").
            params.add(packDimAndMemb(dim.getShortnum(), dimValue.toString()));
        }
        return expr;

    }

    /**
     * Builds a map from dimension shortnum to member text. Insertion order follows the arguments,
     * then the defaults added below.
     */
    private Map<String, Object> getParseParamMap(InvestFormulaContext ctx, InvCalcLine line, List<Object> params) {
        Map<String, Object> paramMap = new LinkedHashMap<>(16);


        String dimShortNum = null, dimValue = null;
        for (Object param : params) {
            if (param == null) {
                continue;
            }
            // Each argument is evaluated by the engine first, so a nested expression is reduced to
            // text before it is split into dimension and member.
            param = engineExpr(ctx, line, (Expression) param).toString();
            String[] splitArr = VFormula.splitDimAndMemb(handelParam(param));
            // Only arguments that split into exactly two parts are used; anything else is silently
            // ignored.
            if (splitArr.length == 2) {
                dimShortNum = splitArr[0];
                // The FS value is a drill-down mode setting, not a member. It therefore skips the
                // special-expression resolution that members go through.
                if ("FS".equals(dimShortNum)) {
                    dimValue = handelParam(splitArr[1]);
                } else {
                    dimValue = dealNotEmptyFormula(ctx, dimShortNum, handelParam(splitArr[1]), line, paramMap);
                }
                // A later argument for the same dimension overwrites an earlier one.
                paramMap.put(handelParam(dimShortNum), dimValue);
            }
        }
        // computeIfAbsent both stores the default in the map and returns it, because the steps
        // below need these values.
        String entityNum = paramMap.computeIfAbsent(DimTypesEnum.ENTITY.getShortNumber(),
                (key) -> dealEmptyFormula(ctx, DimTypesEnum.ENTITY.getShortNumber(), line)).toString();
        String processNum = paramMap.computeIfAbsent(DimTypesEnum.PROCESS.getShortNumber(),
                (key) -> dealEmptyFormula(ctx, DimTypesEnum.PROCESS.getShortNumber(), line)).toString();
        // An empty FS default lets handleEntityByProcess choose the drill-down mode from the
        // holder and invest organizations.
        String fsConfig = paramMap.computeIfAbsent("FS", (key) -> "").toString();
        String currencyNum = paramMap.computeIfAbsent(DimTypesEnum.CURRENCY.getShortNumber(),
                (key) -> dealEmptyFormula(ctx, DimTypesEnum.CURRENCY.getShortNumber(), line)).toString();
        String fyNum = paramMap.computeIfAbsent(DimTypesEnum.YEAR.getShortNumber(),
                (key) -> dealEmptyFormula(ctx, DimTypesEnum.YEAR.getShortNumber(), line)).toString();
        String periodNum = paramMap.computeIfAbsent(DimTypesEnum.PERIOD.getShortNumber(),
                (key) -> dealEmptyFormula(ctx, DimTypesEnum.PERIOD.getShortNumber(), line)).toString();
        // 年和期间公式化解
        Tuple<Long, Long> yearAndPeriod = InvElimGenerateService.cvtPeriodAndYear(ctx.getModelId(),
                ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId(), fyNum, periodNum);
        // cvtPeriodAndYear combines the context's current year and period ids with the formula
        // text to get target ids. These ids are then turned back into member numbers for the map.
        paramMap.put(DimTypesEnum.YEAR.getShortNumber(), MemberReader
                .findFyMemberById(ctx.getModelNum(), yearAndPeriod.item1).getNumber());
        paramMap.put(DimTypesEnum.PERIOD.getShortNumber(), MemberReader
                .findPeriodMemberById(ctx.getModelNum(), yearAndPeriod.item2).getNumber());

        // 组织下穿与公司下穿
        entityNum = handleEntityByProcess(ctx, line, entityNum, new SimpleItem(line.getHolderId(), line.getHolder()),
                new SimpleItem(line.getInvestId(), line.getInvest()), processNum, fsConfig.trim());
        // The entity is resolved before the currency, because the DC/EC codes are read from the
        // drilled-down entity member.
        paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), entityNum);

        // 币种处理
        currencyNum = handleCurrencyByProcess(ctx, processNum, entityNum, currencyNum);
        paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), currencyNum);

        return paramMap;
    }

    /**
     * "DC" gives the parent's currency when the process is "RAdj" and the entity's own currency
     * otherwise. "EC" always gives the entity's own currency. Any other code is returned
     * unchanged.
     */
    private String handleCurrencyByProcess(InvestFormulaContext ctx, String processNum, String entityNum,
                                           String currencyNum) {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(ctx.getModelNum(), entityNum);
        if ("DC".equals(currencyNum)) {
            return "RAdj".equals(processNum) ? orgNode.getParent().getCurrency() : orgNode.getCurrency();
        } else if ("EC".equals(currencyNum)) {
            return orgNode.getCurrency();
        }
        return currencyNum;
    }

    /**
     * 过程维度为关联过程时，按下穿方式解析组织维度成员
     * 业务字段：
     * ctx：上下文
     * line：公式行
     * entityNum： 当前维度为组织的公式字符
     * holder：持有方
     * invest：被投方
     * processNum：过程维度下的公式字符
     * fsConfig：下穿公式下的配置的下穿方式，为空时按组织是否为持有方或被投方决定
     * 关键逻辑：
     * 1、过程维度如果是关联过程，才需要处理下穿
     * 2、共同父级下穿：获取持有方（holder）和被投方（invest）或当前组织的共同父节点
     * 3、取共同父节点下包含当前组织的直接下级
     * 4、否则取当前组织的父子成员编码
     * 5、判断是否存在，不存在，失败，异常处理；否则返回结果
     */
    public String handleEntityByProcess(InvestFormulaContext ctx, InvCalcLine line, String entityNum,
                                        SimpleItem holder, SimpleItem invest, String processNum, String fsConfig) {
        // Only relation processes need drill-down; any other process keeps the entity text as
        // given.
        if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
            try {
                if (StringUtils.isBlank(fsConfig)) {
                    // Example: with holder "A", invest "B" and entity "C", the entity is neither
                    // party, so the direct-super mode is chosen. An entity equal to "A" or "B"
                    // uses the common-parent mode.
                    fsConfig = !holder.getNumber().equals(entityNum) && !invest.getNumber().equals(entityNum) ? InvFsfetchType.DIRECT_SUPER.getCode() : InvFsfetchType.COMMON_PARENT.getCode();
                }
                if (InvFsfetchType.COMMON_PARENT.getCode().equals(fsConfig)) {
                    // Nodes are cached per thread under the bare member number. The entity lookup
                    // in the fallback branch below uses the same key.
                    IDNumberTreeNode holdCompanyNode = ThreadCache.get(holder.getNumber(), () -> getEntityNodeByNum(ctx, ctx.getMergeOrgId(), holder.getNumber()));
                    IDNumberTreeNode invCompanyNode = ThreadCache.get(invest.getNumber(), () -> getEntityNodeByNum(ctx, ctx.getMergeOrgId(), invest.getNumber()));
                    IDNumberTreeNode entityNode = ThreadCache.get(entityNum, () -> getEntityNodeByNum(ctx, ctx.getMergeOrgId(), entityNum));
                    boolean flag = false;
                    // If any of the three organizations is missing under the merge organization,
                    // no common parent can be computed and the line is flagged.
                    if (holdCompanyNode == IDNumberTreeNode.NotFoundTreeNode || invCompanyNode == IDNumberTreeNode.NotFoundTreeNode || entityNode == IDNumberTreeNode.NotFoundTreeNode) {
                        flag = true;
                    } else {
                        // When the entity is the holder itself, the common parent is taken between
                        // holder and invest; otherwise between holder and entity.
                        String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(holdCompanyNode.getLongNumber(), (entityNode == holdCompanyNode) ? invCompanyNode.getLongNumber() : entityNode.getLongNumber());
                        if (StringUtils.isNotEmpty(theSameParentLongNum) && !"Entity".equals(theSameParentLongNum)) {
                            // Example: a common parent long number "Entity!G!H" yields "H". The
                            // direct child of "H" on the entity's path becomes the result.
                            theSameParentLongNum = AdjustCheckServiceHelper.getParentDirectChild(theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1), entityNode.getLongNumber());
                        }
                        // The assignment inside the condition sets flag. A blank result or the
                        // root "Entity" counts as failure.
                        if (!(flag = StringUtils.isBlank(theSameParentLongNum) || "Entity".equals(theSameParentLongNum))) {
                            return theSameParentLongNum;
                        }
                    }
                    if (flag) {
                        line.setHasInvParseErr(true);
                        return ResManager.loadKDString("无法找到共同父级", "VFormulaHandler_1", "fi-bcm-business", new Object[0]);
                    }
                    return entityNum;
                }
                // Any mode other than common parent uses the entity node's parent-son number. A
                // null or not-found node produces the failure message.
                Optional<String> optional = Optional.ofNullable(ThreadCache.get(entityNum, () -> getEntityNodeByNum(ctx, ctx.getMergeOrgId(), entityNum))).filter((e1) -> (e1 != IDNumberTreeNode.NotFoundTreeNode)).map((e1) -> e1.getParent_SonNumber());
                if (!optional.isPresent()) {
                    line.setHasInvParseErr(true);
                    return ResManager.loadKDString("父子解析失败", "VFormulaHandler_2", "fi-bcm-business", new Object[0]);
                }
                return optional.get();
            } catch (Exception e) {
                line.setHasInvParseErr(true);
                return ResManager.loadKDString("父子解析失败", "VFormulaHandler_2", "fi-bcm-business", new Object[0]);
            }
        }
        return entityNum;
    }


    /**
     * queryEffectiveOrg turns the number into the organization id that is effective under pId for
     * the context's model, scenario, year and period. The tree node is then read by that id.
     */
    private IDNumberTreeNode getEntityNodeByNum(InvestFormulaContext ctx, Long pId, String number) {
        return MemberReader.findEntityMemberById(Long.valueOf(ctx.getModelId()), InvestServiceHelper
                .queryEffectiveOrg(Long.valueOf(ctx.getModelId()), Long.valueOf(ctx.getScenarioId()),
                        Long.valueOf(ctx.getFyId()), Long.valueOf(ctx.getPeriodId()), pId, number));
    }

    private String dealNotEmptyFormula(InvestFormulaContext ctx, String dimShortNum, String value, InvCalcLine line,
                                       Map<String, Object> paramMap) {
        if (DimTypesEnum.ENTITY.getShortNumber().equals(dimShortNum)) {
            // The $INVESTORG check is made on the raw text (ignoring case) before
            // walkSpecialExpress replaces it.
            boolean isInvestOrg = "$INVESTORG".equalsIgnoreCase(value);
            value = walkSpecialExpress(ctx, value, line);
            if (isInvestOrg) {
                // When a controlling holding company is found, it replaces the entity. The
                // audit-trial dimension then defaults to "ATTotal", unless an earlier argument
                // already set it; a later one still overwrites it.
                String ctrlOrg = getHoldingCompanyMap(ctx).searchCtrlHoldingCompany(value);

                if (StringUtils.isNotEmpty(ctrlOrg)) {
                    value = ctrlOrg;
                    if (!paramMap.containsKey(DimTypesEnum.AUDITTRIAL.getShortNumber())) {
                        // 这里对审计调整进行赋值
                        paramMap.put(DimTypesEnum.AUDITTRIAL.getShortNumber(), "ATTotal");
                    }
                }
            }
        } else {
            value = walkSpecialExpress(ctx, value, line);
        }
        return handelParam(value);
    }

    /**
     * Cached per thread under a fixed key, so the scheme built from the first context seen in the
     * thread is reused for later calls.
     */
    private CtrlHoldingCompanyScheme getHoldingCompanyMap(InvestFormulaContext ctx) {
        return ThreadCache.get("getHoldingCompanyMap",
                () -> new CtrlHoldingCompanyScheme(Long.valueOf(ctx.getModelId()),
                        ctx.getCslschemeId(), Long.valueOf(ctx.getScenarioId()), Long.valueOf(ctx.getFyId()),
                        Long.valueOf(ctx.getPeriodId())));
    }

    /**
     * Returns the default member for a dimension the formula did not name. Unlisted dimension
     * types fall back to the dimension's number plus "None", and unknown shortnums give "".
     */
    private String dealEmptyFormula(InvestFormulaContext ctx, String dimShortNum, InvCalcLine line) {
        DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByShowNumber(dimShortNum);
        if (Objects.nonNull(dimTypesEnum)) {
            switch (dimTypesEnum) {
                case SCENARIO:
                    return ctx.getScenariodNum();
                case CURRENCY:
                    return ctx.queryMergeOrg().getCurrency();
                case PERIOD:
                    // A period stored on the line takes precedence over the context's current
                    // period.
                    if (StringUtils.isNotEmpty(line.getLastPeriod4V())) {
                        return line.getLastPeriod4V();
                    } else {
                        return ctx.getPeriodNum();
                    }
                case AUDITTRIAL:
                    return "EntityInput";
                case DATASORT:
                    return "Actual";
                case PROCESS:
                    return "Rpt";
                case MULTIGAAP:
                    return "PRCGAAP";
                case YEAR:
                    return ctx.getFyNum();
                case INTERCOMPANY:
                    return "ICNone";
                default:
                    Dimension dim = ctx.getSctx().getDimensionByShortNum(dimShortNum);
                    if (dim != null) {
                        return dim.getNumber() + "None";
                    }
            }
        }
        return "";
    }

    private StringExpr packDimAndMemb(String dim, String memb) {
        // Dimension and member are joined with '.' before handelParam is applied to the whole
        // string.
        return new StringExpr(handelParam(dim + '.' + memb));
    }

    @Override
    public String getName() {
        // Returns "V" as this handler's name.
        return "V";
    }
}
