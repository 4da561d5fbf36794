/*
 * Floats the formulas of an investment work-paper spreadsheet (sheet 0 of the SpreadManager's
 * book) across one row or column per share relation, and later turns the floated rules into
 * calculable formulas and runs the sheet calculation. autoFloatFormula fills the shared context,
 * inserts the extra rows or columns, writes each relation's header cells, then for every float
 * step rewrites the formula area and the cells outside it; floatSheetFormula repeats only the
 * rewriting, without inserting or writing headers. The steps hand formulas to each other through
 * cell user-object keys: "fo" keeps the base formula, "ff" the floated rule, and "Of" a formula
 * captured on first calculation. calculateSpreadManagerFormulas resolves the "ff" rules through
 * resolveSpreadManagerFormulas and then calculates, using isNeedCalculate to pick cells. The
 * context object and the tempExpr field are shared state across all of these methods.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.business.invest.sheet.PositionInfo;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * @Description 投资底稿日常公式处理器
 */
public class InvestSpreadFormulaHandler {

    /**
     * Cell user-object key for the base formula before floating; every float step re-reads this
     * key, so running floatSheetFormula again after autoFloatFormula starts from the same source
     * and not from an already floated formula.
     */
    public final static String ORIGINAL_FORMULA = "fo"; // 原始公式
    /**
     * Key for the floated rule; resolveSpreadManagerFormulas reads it and writes the resolved
     * result as the live formula, leaving this key in place so resolving can be repeated.
     */
    public final static String FLOAT_FORMULA = "ff"; // 浮动公式
    /**
     * Set by isNeedCalculate on the first calculation of a formula cell that has no "ff" key; once
     * present it replaces the cell's live formula before each later calculation.
     */
    public final static String OUTAREA_FORMULA = "Of"; // 公式区外公式
    public final static String FORMULA_PROCESS = "fp";
    public final static String ELIM_ID = "eid";
    public final static String NEWDATA_2_0 = "NEWDATA_2.0"; // 是否2.0新数据
    /**
     * Only the presence of this key on sheet 0 matters: signNewData stores it with a null value
     * and isOldData tests containsKey.
     */
    public final static String NEWDATA = "NEWDATA"; // 是否新数据
    /**
     * Set to true on a cell whose resolve walk reported an investment parse error.
     */
    public final static String HAS_INV_PARSE_ERR = "hasInvParseErr"; // 投资解析异常
    public final static String USER_FORMULA = "user_formula"; // 是否手工修改过的公式
    /**
     * During floating, any non-null value keeps the user's cell content; during calculation, only
     * a value that parses as boolean true excludes the cell.
     */
    public final static String CELL_CHANGE_FLAG = "isChanged"; // 单元格的修改标识
    /**
     * Holds the most recently parsed expression; each parse in walkFloatFormulaCell and
     * resolveSpreadManagerFormulas overwrites it, so it only has meaning inside the step that set
     * it.
     */
    private Expression tempExpr; // 临时解析存储
    /**
     * Shared by every method here and passed into the InvestFormulaParseHelper walks; the entry
     * points overwrite its sheet, orientation and organisation before use.
     */
    private final InvestFormulaContext ctx; // 上下文

    public InvestSpreadFormulaHandler(InvestFormulaContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The order is fixed: the context must be filled first because getEffectiveSheet reads the
     * sheet from it, and rows or columns are inserted before the bounds and headers are computed,
     * since both depend on the enlarged sheet.
     */
    public void autoFloatFormula(SpreadManager sm, Long orgUnitId,
                                 List<InvLimSheetHeadInfo> relas, String spreadType) {
        // init
        initInvestFormulaContext(sm, orgUnitId, relas, spreadType);

        // 边界定位
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        p.resetFloatCount(ctx.getMaxFloatCount(), ctx.getRelas().size());

        // 表格扩展按层级.floatCount
        if (ctx.isFlowRow()) {
            // The template already holds one float row or column, so the count minus one is
            // inserted right after the formula start; for example, a count of 3 adds 2.
            getEffectiveSheet().insertRangeRows(0, p.endCol(),
                    p.formulaStartRow() + 1, p.maxInvFloatCount() - 1);
        } else getEffectiveSheet().insertRangeCols(0, p.endRow(),
                p.formulaStartCol() + 1, p.maxInvFloatCount() - 1);
        // The end bounds are refreshed after the insertion so that later range models cover the
        // newly added rows or columns.
        p.setEndRow(getEffectiveSheet().getMaxRowCount());
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());

        // 设置头部关系
        setInvestRelaHead(p);
        // A single calculation line is reused for every float step; each area method resets its
        // relative-cell flag, and the formula-area walk resets the offset when it finishes.
        InvCalcLine cal = new InvCalcLine();

        // 公式填充,自加一层的绝对引用
        for (int flowcount = 0; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            floatInsideFormulaArea(p, flowcount, cal);
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    /**
     * init context properties
     *
     * @param sm        SpreadManager
     * @param orgUnitId orgUnit Id
     * @param relas     List<InvLimSheetHeadInfo>
     * @param spreadType spreadType
     */
    private void initInvestFormulaContext(SpreadManager sm, Long orgUnitId,
                                          List<InvLimSheetHeadInfo> relas, String spreadType) {
        // This is set first because every later call reaches the sheet through the context.
        ctx.setSheet(sm);
        // Any spreadType other than the float-row code, including null, puts the context into
        // float-column mode.
        ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.
                FLOAT_ROW.getCode().equals(spreadType));
        ctx.setMergeOrgId(orgUnitId);
        ctx.setRelas(relas);
        // Read back by calculateSpreadManagerFormulas, which skips the calculation when this value
        // is 0.
        getEffectiveSheet().putUserObject("inv_relation_count", relas.size());

        // 标识该表格是新数据
        signNewData();
    }

    /**
     * set determine cells data
     *
     * @param p PositionInfo
     */
    private void setInvestRelaHead(PositionInfo p) {
        // 固定位置填值
        int offset = 1;
        // The offset starts at 1, so the first relation lands one row (float row) or one column
        // (float column) past the start, and each further relation takes the next one.
        for (InvLimSheetHeadInfo headInfo : ctx.getRelas()) {
            updateInvestRelaHead(p.startRow(), p.startCol(), offset, headInfo);
            offset++;
        }
    }

    /**
     * 公式区内浮动:
     * 规则:找到首行单元格公式,以首行为基准研究此行:
     * 1.首行无公式,有值,直接设置浮动行规则为值即可;
     * 2.首行有公式,用公式作用于单元格;
     *
     * @param p PositionInfo
     */
    private void floatInsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        // With the flag off, walkFloatFormulaCell parses only at offset 0, so every cell in the
        // range reuses the first cell's rule.
        cal.setHasRelativeCell(false);
        // 浮动-公式区
        RangeModel rangeModel = p.getFloatFormulaRangeModel(flowcount);
        // The head cell is the top-left cell of the float range; its row comes from Y_start and
        // its column from X_start.
        Cell headCell = getEffectiveSheet().getCell(rangeModel.getY_start(),
                rangeModel.getX_start(), false);
        if (headCell != null) {
            String formulaStr;
            // A manually changed head cell returns its backed-up "fo" formula instead of its
            // edited content; whichever text is chosen is then stored under "fo" as the base for
            // later steps, and an empty result stops the step.
            if (Objects.nonNull(headCell.getUserObject(CELL_CHANGE_FLAG)) ||
                    Objects.nonNull(headCell.getUserObject(USER_FORMULA))) {
                // 手工修改过的单元格取已备份的原始公式
                formulaStr = (String) headCell.getUserObject(ORIGINAL_FORMULA);
            } else {
                // getCellFormula tries "fo", then the live formula, then a non-empty, non-zero
                // value.
                formulaStr = getCellFormula(headCell, ORIGINAL_FORMULA);
            }
            // 首行公式为空时,则直接返回
            if (StringUtils.isEmpty(formulaStr)) return;

            // 将首行公式做为浮动基准
            headCell.getUserObject().put(ORIGINAL_FORMULA, formulaStr);

            // do-walk
            getEffectiveSheet().iteratorRangeCells(rangeModel, true, cell -> {

                // The walk locates the target cell through these coordinates.
                cal.setRow(cell.getRow());
                cal.setCol(cell.getCol());
                // 手工修改过的单元格保留用户内容
                if (Objects.nonNull(cell.getUserObject(CELL_CHANGE_FLAG)) ||
                        Objects.nonNull(cell.getUserObject(USER_FORMULA))) {
                    // A cell flagged as user formula keeps its formula text, and any other changed
                    // cell keeps its value as text; an empty result removes "ff" so that resolving
                    // leaves the cell alone. The live formula is then cleared, so only the "ff"
                    // copy remains.
                    String userFormula = (cell.getUserObject(USER_FORMULA) != null) ?
                            cell.getFormula() :
                            (cell.getValue() == null ? "" : cell.getValue().toString());
                    if (!StringUtils.isEmpty(userFormula)) {
                        cell.getUserObject().put(FLOAT_FORMULA, userFormula);
                    } else {
                        cell.getUserObject().remove(FLOAT_FORMULA);
                    }
                    cell.setFormula(null);
                }
                // 保证每个单元格都走了规则的id替换
                else if (headCell.hasFormula()) {
                    // The head cell's formula state decides the branch for the whole range, not
                    // the current cell's own formula.
                    walkFloatFormulaCell(ctx, cal, formulaStr);
                }
                // 首行无公式,直接写表达式即可
                else {
                    // When the head cell holds only a value, that text becomes every cell's float
                    // rule unchanged.
                    cell.setFormula(null);
                    cell.setUserObject(FLOAT_FORMULA, formulaStr);
                }
                // The offset counts cells within the range; only offset 0 triggers a fresh parse.
                cal.incrementOffset();
            });
            // The reset makes the next float step parse again from its own first cell.
            cal.resetOffSet();
        }
    }

    /**
     * 浮动:公式区外
     * 规则:找到单元格公式,递归遍历处理
     *
     * @param p PositionInfo
     */
    private void floatOutsideFormulaArea(PositionInfo p, int flowcount, InvCalcLine cal) {
        // Outside the formula area each formula cell is parsed on its own, which is why the flag
        // is turned on below for every cell visited.
        cal.setHasRelativeCell(false);
        RangeModel rangeModel = p.getNoFloatRangeModel(flowcount);
        getEffectiveSheet().iteratorRangeCells(rangeModel, false, tempCell -> {
            if (tempCell.hasFormula()) {
                // The "fo" backup is used when present; otherwise the current formula is saved
                // under "fo" before it is rewritten, since the relative rewrite must not be
                // applied on top of an earlier result.
                String formula = (String) tempCell.
                        getUserObject().get(ORIGINAL_FORMULA);
                // 相对位置不可以作于原数,需要备份原始公式
                if (StringUtils.isEmpty(formula)) {
                    formula = tempCell.getFormula();
                    tempCell.getUserObject().put(ORIGINAL_FORMULA, formula);
                }
                // This forces walkFloatFormulaCell to parse this cell's formula instead of reusing
                // the previous cell's rule.
                cal.setHasRelativeCell(true);
                cal.setCol(tempCell.getCol());
                cal.setRow(tempCell.getRow());
                walkFloatFormulaCell(ctx, cal, formula);
            }
        });
    }

    /**
     * 底稿表格公式浮动,重置加载数据
     *
     * @param sm        SpreadManager
     * @param orgUnitId org id
     * @param spreadType spreadType
     * @param floatCount int
     */
    public void floatSheetFormula(SpreadManager sm, Long orgUnitId,
                                  String spreadType, int floatCount) {
        // 清空避免脏数据
        ctx.clear();
        // Unlike autoFloatFormula, no relations are set, nothing is inserted and no header is
        // written; the caller's floatCount drives the float range.
        ctx.setSheet(sm);
        ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.
                FLOAT_ROW.getCode().equals(spreadType));
        ctx.setMergeOrgId(orgUnitId);

        // 标识该表格是新数据
        signNewData();

        // 边界定位
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        p.resetFloatCount(ctx.getMaxFloatCount(), floatCount);
        p.setEndRow(getEffectiveSheet().getMaxRowCount());
        p.setEndCol(getEffectiveSheet().getMaxColumnCount());

        InvCalcLine cal = new InvCalcLine();
        // 公式填充,自加一层的绝对引用
        for (int flowcount = 0; flowcount <= p.maxExtendFloatCount(); flowcount++) {
            // 处理表格浮动公式区
            floatInsideFormulaArea(p, flowcount, cal);
            // 处理表格浮动公式区外
            floatOutsideFormulaArea(p, flowcount, cal);
        }
    }

    public void addEndRowOrCol(int floatCount, int startRow, int startCol) {
        // A float count of 1 is treated as 2; for example, with startRow 5, a count of 1 inserts
        // at row 7 and a count of 3 inserts at row 8, one row or column each time.
        floatCount = (floatCount == 1) ? floatCount + 1 : floatCount;
        // 表格扩展，新增下一行或列
        if (ctx.isFlowRow()) {
            getEffectiveSheet().insertRangeRows(0, ctx.getMaxFloatCount(),
                    startRow + floatCount, 1);
        } else {
            getEffectiveSheet().insertRangeCols(0, ctx.getMaxFloatCount(),
                    startCol + floatCount, 1);
        }
    }

    public void updateInvestRelaHead(int startRow, int startCol,
                                     int offset, InvLimSheetHeadInfo headInfo) {
        // The head length depends on the sheet's "dimSetting_V2.0" setting, and the last three
        // head slots hold the organisation, the shareholder and the invested company; for example,
        // a length of 5 gives offsets 2, 3 and 4.
        int sheetHeadLength = InvestConstant.getSheetHeadLength(
                (String) getEffectiveSheet().getUserObject("dimSetting_V2.0"));
        int investedCompanyOffSet = sheetHeadLength - 1;
        int shareholderOffSet = investedCompanyOffSet - 1;
        int orgOffSet = shareholderOffSet - 1;
        if (ctx.isFlowRow()) {
            dealDimensionCellValue(startRow + offset, startCol + orgOffSet,
                    "Entity", ctx.getMergeOrgId());
            dealDimensionCellValue(startRow + offset, startCol + shareholderOffSet,
                    "InternalCompany", headInfo.getShareholderId());
            dealDimensionCellValue(startRow + offset, startCol + investedCompanyOffSet,
                    "Entity", headInfo.getInvestedCompanyId());
            // The relation-type cell sits at offset 0 of the head, on the relation's own row in
            // float-row mode or on its own column in float-column mode.
            signRelationType(startRow + offset, startCol, headInfo);
        } else {
            dealDimensionCellValue(startRow + orgOffSet, startCol + offset,
                    "Entity", ctx.getMergeOrgId());
            dealDimensionCellValue(startRow + shareholderOffSet, startCol + offset,
                    "InternalCompany", headInfo.getShareholderId());
            dealDimensionCellValue(startRow + investedCompanyOffSet, startCol + offset,
                    "Entity", headInfo.getInvestedCompanyId());
            signRelationType(startRow, startCol + offset, headInfo);
        }
    }

    private void signRelationType(int row, int col, InvLimSheetHeadInfo headInfo) {
        // The type and catalog are keyed by the enum simple names, and resetInvCalcLine reads
        // these same keys back from the header cell.
        Cell cell = getEffectiveSheet().getCell(row, col);
        // 标识显示的名称
        cell.setValue(headInfo.getRelationTypeName());
        // 标识来自于哪一个关系类型
        cell.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
        // 标识来自于哪一个关系分类
        cell.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(),
                headInfo.getCategorized());
    }

    /**
     * For a cell at offset 0, or when the relative-cell flag is on, the formula is parsed and
     * walked, and the result becomes the line's rule; otherwise the rule from the previous parse
     * is written unchanged to the cell's "ff" key.
     */
    private void walkFloatFormulaCell(InvestFormulaContext ctx, InvCalcLine cal, String formula) {
        if (StringUtils.isEmpty(formula)) return;
        // The cell is located from the coordinates already set on the line, so callers must set
        // the row and column before calling.
        Cell cell = getEffectiveSheet().getCell(cal.getRow(), cal.getCol(), true);
        // 仅首个单元格或相对引用单元格重新解析,其余沿用上次的规则
        if (cal.getOffset() == 0 || cal.hasRelativeCell()) {
            try {
                // 表达式解析
                tempExpr = ExcelFormulaPaserHelper.parse(formula);
                // An empty parse returns before the "ff" key is written, leaving both the cell and
                // the line's previous rule unchanged.
                if (ObjectUtils.isEmpty(tempExpr)) return;
                // tree walk
                tempExpr = InvestFormulaParseHelper.walkFloatExpress(ctx, tempExpr, cal);
                cal.setRuleExpr(tempExpr.toString());
            } catch (Exception e) {
                // On failure the rule becomes the formatted error text; it is stored as "ff" and
                // reused by later cells at a non-zero offset in the same range.
                cal.setRuleExpr(String.format(getErrorMsg(), formula, ThrowableHelper.toString(e)));
            }
        }
        // 设置单元格的浮动结果
        cell.getUserObject().put(FLOAT_FORMULA, cal.getRuleExpr());
    }

    /**
     * 计算底稿中的公式 流程
     *
     * @param orgUnitId org id
     * @param sm SpreadManager
     * @return List<String>
     */
    public List<String> calculateSpreadManagerFormulas(Long orgUnitId, SpreadManager sm) {
        // init
        ctx.clear();
        ctx.setMergeOrgId(orgUnitId);
        ctx.setSheet(sm);

        // 浮动行or列
        String spreadFlowType = sm.getBook().getSheet(0).getUserObject().get("spreadtype") + "";
        // The "spreadtype" value is concatenated with an empty string, so a missing value becomes
        // "null" and selects float-column mode.
        ctx.setFlowRow(InvSheetTemplateConstant.SpreadTypeEnum.
                FLOAT_ROW.getCode().equals(spreadFlowType));

        // init calc context
        CalContext calContext = new InvestCalContext(ctx.getModelNum(), ctx.queryMergeOrg().getNumber(),
                ctx.getFyNum(), ctx.getPeriodNum(), ctx.getScenariodNum(), ctx.queryMergeOrg().getCurrency());
        // These properties give the calculation the IDs that match the numbers passed to the
        // constructor above.
        calContext.setProperty("cslscheme", ctx.getCslschemeId());
        calContext.setProperty("model", ctx.getModelId());
        calContext.setProperty("modelId", ctx.getModelId());// modelid
        calContext.setProperty("yearId", ctx.getFyId());//yearid
        calContext.setProperty("periodId", ctx.getPeriodId());//periodid
        calContext.setProperty("scenarioId", ctx.getScenarioId());//scenarioid
        calContext.setProperty("orgId", orgUnitId);//orgid
        calContext.setProperty("orgUnitNumber", MemberReader.
                findEntityMemberById(ctx.getModelNum(), orgUnitId).getNumber());//orgUnitNumber

        // 自定义解析:header公式
        resolveSpreadManagerFormulas(ctx);

        // 无关联关系的参与方 直接return
        Integer count = (Integer) getEffectiveSheet().getUserObject("inv_relation_count");
        // Resolving runs before this check, so formulas are converted even when no calculation
        // follows; a missing count (null) still calculates.
        if (count != null && count == 0) return Collections.emptyList();

        // do-calculate
        return ReportCalculateHelper.calculateSheet(sm.getBook().getSheet(0), calContext,
                this::isNeedCalculate, errorMsg -> {
                });
    }

    /**
     * 表格计算前,转换所有公式
     *
     * @param ctx InvestFormulaContext
     */
    public void resolveSpreadManagerFormulas(InvestFormulaContext ctx) {
        // 老数据忽略
        if (isOldData()) return;
        // Here the bounds come straight from the template positions, with no float-count reset,
        // and the scan covers the formula start through to the end of the sheet.
        PositionInfo p = new PositionInfo(getEffectiveSheet(), ctx.isFlowRow());
        InvCalcLine line = new InvCalcLine();
        ctx.getSheet().getBook().getSheet(0).iteratorRangeCells(p.formulaStartRow(), p.
                        endRow(), p.formulaStartCol(), p.endCol(), cell -> {
                    // Unlike getCellFormula, a plain cell value is never treated as a formula
                    // here.
                    String formula = getRealCellFormula(cell, FLOAT_FORMULA);
                    if (StringUtils.isNotEmpty(formula)) {
                        try {
                            // 设置行列
                            resetInvCalcLine(ctx, line, cell);
                            // 表达式解析
                            tempExpr = ExcelFormulaPaserHelper.parse(formula);
                            // An empty parse or a plain string literal clears the live formula, so
                            // text-only float rules are not calculated.
                            if (ObjectUtils.isEmpty(tempExpr) || tempExpr instanceof StringExpr) {
                                cell.setFormula(null);
                                return;
                            }
                            // tree walk
                            tempExpr = InvestFormulaParseHelper.walkExpress(ctx, tempExpr, line);
                            // The resolved formula replaces the live formula, while "ff" is kept
                            // so the resolve can be run again.
                            cell.setFormula(tempExpr.toString());

                            // 标识该计算在本次中曾发生投资异常
                            if (line.isHasInvParseErr()) {
                                cell.setUserObject(HAS_INV_PARSE_ERR, true);
                            }
                        } catch (Exception e) {
                            // On failure the live formula becomes the error text, embedding the
                            // formula the cell held before the resolve.
                            cell.setFormula(String.format(getErrorMsg(), cell.getFormula(),
                                    ThrowableHelper.toString(e)));
                        }
                    }
                }
        );
    }

    /**
     * 根据有无该值判断是老数据
     *
     * @return boolean
     */
    private boolean isOldData() {
        return !ctx.getSheet().getBook().getSheet(0).getUserObject().containsKey(NEWDATA);
    }

    private void signNewData() {
        // Both keys are stored with null values; only their presence is checked later.
        ctx.getSheet().getBook().getSheet(0).putUserObject(NEWDATA, null);
        ctx.getSheet().getBook().getSheet(0).putUserObject(NEWDATA_2_0, null);
    }

    /**
     * 重置单元格对应的计算行信息
     *
     * @param ctx   InvestFormulaContext
     * @param line  InvCalcLine
     * @param cell  Cell
     */
    private void resetInvCalcLine(InvestFormulaContext ctx, InvCalcLine line, Cell cell) {
        // set 重置出错
        line.setLaspPeriod4Esp(null);
        // One line object is reused for every cell, so the per-cell error state and last-period
        // data are cleared first.
        line.setLastPeriod4V(null);
        line.setHasInvParseErr(false);
        // set row/col
        line.setRow(cell.getRow());
        line.setCol(cell.getCol());

        Sheet sheet = ctx.getSheet().getBook().getSheet(0);
        String spreadType = ctx.isFlowRow() ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode()
                : InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode();
        // The iterator service finds the header cells of this cell's relation; its orientation
        // follows the context's float mode.
        InvPaperSheetIteratorService iteratorService = new InvPaperSheetIteratorService(sheet, spreadType);
        // set holder&&invest
        iteratorService.findHeadCells(line.getRow(), line.getCol(),
                (rltCell, orgCell, shareholderCell, investedCell, accCell) -> {
                    // The IDs are read only when both the shareholder and invested header cells
                    // carry an "id", which dealDimensionCellValue writes.
                    if (Objects.nonNull(shareholderCell.getUserObject("id")) &&
                            Objects.nonNull(investedCell.getUserObject("id"))) {
                        line.setHolderId((Long) shareholderCell.getUserObject("id"));
                        line.setInvestId((Long) investedCell.getUserObject("id"));
                    }
                    // 设置关系类型与分类
                    line.setRelationType((String) rltCell.getUserObject().get(InvRelaTypeEnum.class.getSimpleName()));
                    line.setCatalog((String) rltCell.getUserObject().get(InvRelationTypeConstant.CatalogEnum.class.getSimpleName()));
                });
        // dimension number
        line.setHolder(MemberReader.findMemberById(ctx.getModelId(), "bcm_icmembertree",
                line.getHolderId()).getNumber());
        // The holder number comes from the internal-company member tree by model ID, and the
        // invested company from the entity members of the model number resolved from that ID.
        line.setInvest(MemberReader.findEntityMemberById(MemberReader.findModelNumberById(
                Long.valueOf(ctx.getModelId())), line.getInvestId()).getNumber());
    }

    /**
     * cell是否可计算判断
     *
     * @param cell Cell
     * @return Boolean
     */
    private Boolean isNeedCalculate(Cell cell) {
        // cell value isEmpty --->setValue null
        Object value = cell.getValue();
        // An empty string value is cleared to null before calculation.
        if (value instanceof String && StringUtils.isEmpty((String) value)) {
            cell.setValue(null);
        }

        // 计算时启用公式区外的表达式
        if (Objects.nonNull(cell.getUserObject(OUTAREA_FORMULA)) && cell.hasFormula()) {
            // The "Of" restore runs before the capture below, so on the first pass the live
            // formula is copied to "Of" and "ff", and every later pass restores it from "Of".
            cell.setFormula((String) cell.getUserObject(OUTAREA_FORMULA));
        }

        // dataload
        if (Objects.isNull(cell.getUserObject(FLOAT_FORMULA)) && cell.hasFormula()) {
            cell.setUserObject(OUTAREA_FORMULA, cell.getFormula());
            cell.setUserObject(FLOAT_FORMULA, cell.getFormula());
        }

        // 依据是否改变过单元格,决定是否参与计算
        boolean needCalculate = cell.hasFormula() && (!cell.getUserObject().containsKey(CELL_CHANGE_FLAG)
                || !Boolean.parseBoolean(cell.getUserObject().get(CELL_CHANGE_FLAG).toString()));
        // The cell is calculated only when it has a formula and its change flag is absent or not
        // "true"; for example, "false" still calculates.
        return needCalculate;
    }

    private String getErrorMsg() {
        // The first placeholder takes the formula and the second takes the failure text.
        return ResManager.loadKDString("公式%1$s解析失败,失败原因：%2$s",
                "InvestSpreadFormulaHandler_0", "fi-bcm-business", new Object[0]);
    }

    private void dealDimensionCellValue(int r, int c, String dimNum, Long memId) {
        // The member is looked up in the dimension named by dimNum; if it is not found, the cell
        // is left untouched.
        IDNumberTreeNode memTree = MemberReader.findMemberById(ctx.getModelNum(),
                MemberReader.getEntityNumberByDim(ctx.getModelNum(), dimNum), memId);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(memTree)) {
            Cell cell = getEffectiveSheet().getCell(r, c);
            // The number becomes the visible value, and the number, ID and name are also stored
            // for later lookup by resetInvCalcLine.
            cell.setValue(memTree.getNumber());
            cell.setUserObject("number", memTree.getNumber());
            cell.setUserObject("id", memId);
            cell.setUserObject("name", memTree.getName());
        }
    }

    private Sheet getEffectiveSheet() {
        // Every read and write in this handler targets the first sheet of the book.
        return ctx.getSheet().getBook().getSheet(0);
    }

    /**
     * 获取单元格公式
     *
     * @param cell Cell
     * @return String
     */
    public static String getCellFormula(Cell cell) {
        // Reads the floated rule ("ff"), falling back the same way as the two-argument form.
        return getCellFormula(cell, FLOAT_FORMULA);
    }

    /**
     * get cell formula by formulaType
     *
     * @param cell Cell
     * @param formulaType String
     * @return String
     */
    public static String getCellFormula(Cell cell, String formulaType) {
        // The fallback chain is the user-object key, then the live formula, then the cell value.
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) {
            formula = cell.getFormula();
        }
        if (formula == null) {
            Object value = cell.getValue();
            if (value != null && !StringUtils.isEmpty(value.toString())) {
                // A BigDecimal value of zero yields null, while a non-zero value is formatted with
                // two decimals; for example, 1.5 becomes "1.50".
                if (cell.getValue() instanceof BigDecimal) {
                    // 数值为0时不作为公式
                    if (BigDecimal.ZERO.compareTo((BigDecimal) cell.getValue()) != 0) {
                        formula = String.format("%.2f", cell.getValue());
                    }
                } else {
                    // Any other non-empty value is returned as its string form.
                    formula = cell.getValue().toString();
                }
            }
        }
        return (formula == null) ? null : formula.toString();
    }

    /**
     * Returns the user-object key or the live formula only, and null when both are missing.
     */
    public static String getRealCellFormula(Cell cell, String formulaType) {
        Object formula = cell.getUserObject(formulaType);
        if (formula == null) formula = cell.getFormula();
        return (formula == null) ? null : formula.toString();
    }
}
