/*
 * Evaluates the formulas in a spreadsheet sheet through CalculateService and writes the results
 * back into the cells. calculateSheet reads model and global configuration flags and installs a
 * data provider for the sheet, using the invest variant when the context comes from invest. It
 * then walks the cells, either all of them or the RangeModel stored under "range". Numeric
 * formulas are scaled at once, and the others are registered as expressions keyed by cell
 * position. After one batchCalculate, each registered cell can get a log row and weak-check errors
 * before it receives its value. The log rows are saved together, the service is cleared, and the
 * registered positions are returned.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.sheet.formula.InvestDefaultFormulaValueHandle;
import kd.fi.bcm.business.invest.sheet.formula.InvestSheetDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class ReportCalculateHelper {

	public static final String TRACESIGN = "datatrace";
	public static String RANGE = "range";
	private static final String SCENARIO = "scenario";
	private static final String YEAR = "year";
	private static final String PERIOD = "period";
	private static final String ORG = "org";
	public static final String FORMULA_FAIL_FLAG = "formula_fail";
	/**
	 * Accepts every formula cell.
	 */
	public static List<String> calculateSheet(Sheet sheet, ICalContext ctx) {
		return calculateSheet(sheet, ctx, c -> true);
	}
	
	/**
	 * With no error consumer, weak-check messages are dropped.
	 */
	public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function) {
		return calculateSheet(sheet, ctx, function,null);
	}
	private static final Log LOGGER = LogFactory.getLog(ReportCalculateHelper.class);
	
	public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function,Consumer<ErrorMsg> error) {
		/**
		 * 公式计算时是否区分0和null, 想要区分时，返回true;不想区分时，返回false
		 */
		boolean iSDistZeroAndNull = ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isDistinguish0AndNull");
		ctx.setProperty("isDistinguish0AndNull", ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "isDistinguish0AndNull"));
		CalculateService service = new CalculateService(ctx);
		boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
		service.setOpenTrace(isOpenTrace);
		// 公式校验模型级别参数配置获取
		long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
		boolean openCm001 = ConfigServiceHelper.getBoolChildParam(modelId, "CM014",
				AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		service.setIgnoreError(openCm001);
		if(ctx.isFromInvest()) {
			ctx.setDefaultParamHandle(new InvestDefaultFormulaValueHandle(ctx));
			ctx.setExternalDataProvider(new InvestSheetDataProvider(sheet));
		}else {
			ctx.setExternalDataProvider(new SheetDataProvider(sheet));
		}

		List<String> cellAxis = new ArrayList<String>(10);
		Map<String, ExpressStatus> es = new HashMap<String, ExpressStatus>(16);

		// A purely numeric formula on a sheet without a "dataunit" user object fails when this
		// null is unboxed for Math.pow.
		final Integer dataunit = (Integer) sheet.getUserObject("dataunit");
		Consumer<Cell> consumer = cell -> {
			if (cell.hasFormula() && (function.apply(cell))) {
				// Numeric formulas skip the engine and are not added to the returned positions.
				// Example: formula "12.5" with dataunit 3 becomes 12.5 × 10^3 = 12500.
				if(StringUtil.checkNumber(cell.getFormula())){
					//公式为纯数字时按数据单位换算
					BigDecimal formulaData=new BigDecimal(cell.getFormula());
					Variant right = new Variant(Math.pow(10, dataunit));
					cell.setValue(new Variant(formulaData).multiply(right).toBigDecimal());
				}else{
					String forumla = cell.getFormula();
					String axis = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					cellAxis.add(axis);
					// The ExpressStatus is stored by position so the loop below can evaluate,
					// check and trace the same expression.
					es.put(axis, service.addCalculateExpress4Book(forumla, axis));
				}
			}
		};
		
		// If a range is set, only the cells inside that RangeModel's rows and columns are visited.
		if(ctx.getProperty(RANGE) != null){
			RangeModel rm = (RangeModel)ctx.getProperty(RANGE);
			sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), consumer);
		}else{
			sheet.iteratorCells(consumer);
		}
		// A single parser is reused to re-parse each registered expression, both for the log
		// lookup and for the weak check.
		Parser formalParser  = new AntlrParser(service.getCalculateEngine().getBigfel());
		
		DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id",
				new QFilter[] { new QFilter("number", "=", ctx.getCubeNumber()) });
		boolean isStringCheck = ConfigServiceHelper.getBoolChildParam(model.getLong("id"), "CM014",
				AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		
		Map<String, String> logMsgMap = service.getLogMsg();
		List<DynamicObject> logMsgs = new ArrayList<DynamicObject>(10);
		// Ids for the log rows; the org entry holds the entity's base member id rather than its
		// own id. This lookup runs even when the sheet has no formula cells.
		Map<String, Long> paramIds = collectLogParams(ctx.getCubeNumber(), 
				ctx.getYear(), ctx.getPeriod(), ctx.getScenario(), ctx.getOrg());
		if (!cellAxis.isEmpty()) {
			// Every expression is computed together here before any value is read back, so
			// evalExpress below only reads results.
			service.batchCalculate();
			cellAxis.forEach(axis -> {
				Point p = ExcelUtils.pos2Point(axis);
				//如果开启该配置项，则公式校验日志级别报错中判断有无本次公式的提示日志；若有，则写进
				if (!logMsgMap.isEmpty() && ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(),"calErrorLogLevel")) {
					FelNode accts = formalParser.parse(es.get(axis).getParseExpr());
					//获取单元格
					Cell cell = sheet.getCell(p.y, p.x);
					int cid = cell.getUserObject("cid", 0);
					//获取本次公式的提示日志记录
					String logStr = logMsgMap.get(accts.toString());
					if(StringUtils.isNotEmpty(logStr)){
						logMsgs.add(DataCollectServiceHelper.getLog(cell.getFormula(), (Long) ctx.getProperty("templateId"),
								paramIds.get(ORG), cid, modelId,
								paramIds.get(PERIOD), paramIds.get(SCENARIO), paramIds.get(YEAR), logStr,axis));
					}
				}
				
				// The weak check runs only when string checking is enabled, the context is not
				// from invest, and the expression has no stored exception. Any exception during
				// parsing or checking becomes an ErrorMsg instead of stopping the loop.
				if (isStringCheck && !ctx.isFromInvest() && es.get(axis).getException() == null) {
					Cell cell = sheet.getCell(p.y, p.x);
					int cid = cell.getUserObject("cid", 0);
					try {
						FelNode accts = formalParser.parse(es.get(axis).getParseExpr());
						StringBuffer sb = new StringBuffer();
						FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
						if (error != null && sb.length() > 0)
							error.accept(new ErrorMsg(axis, cell.getFormula(), sb.toString(), cid));
					} catch (Exception e) {
						if (error != null)
							error.accept(new ErrorMsg(axis, sheet.getCell(p.y, p.x).getFormula(), e.getMessage(), cid));
					}
				}
				Object v = service.evalExpress(es.get(axis));
				Cell cell = sheet.getCell(p.y, p.x);
				// The failure flag from an earlier run is cleared before the new result is
				// written. Only a Throwable result in the invest branch sets it again.
				cell.removeUserObject(FORMULA_FAIL_FLAG);
				if(ctx.isFromInvest()) {
					String formula = service.trans2FormulaEexprssByHandler(es.get(axis));
					// If the handler's text is "null", the original formula is kept; a recorded
					// invest parse error also forces the original formula.
					formula = formula.equals("null") ? es.get(axis).getFormula() : formula;
					Object hasInvParseErr = cell.getUserObject("hasInvParseErr");
					if (Objects.nonNull(hasInvParseErr)) {
						formula = es.get(axis).getFormula();
						cell.removeUserObject("hasInvParseErr");
					}
					cell.setFormula(formula);
					formula = service.trans2EvalExpress(es.get(axis));
					cell.setUserObject("fp", formula);
					if(v instanceof CalcQueue) {
						v = CalcQueue.class.cast(v).getValue();
					}else if (v instanceof Throwable) {
						v = AdjustmentServiceHelper.toString_Adj((Throwable) v);
						cell.setUserObject(FORMULA_FAIL_FLAG, true);
						// If the error text is longer than 1024 bytes, it is cut to at most 1024
						// characters before being stored as value and "fp".
						if(1024 < v.toString().getBytes().length) {
							v = v.toString().substring(0, Math.min(1024, v.toString().length()));
						}
						cell.setUserObject("fp", v);
					}
					cell.setValue(v);
				}else {
					cell.setValue(v instanceof CalcQueue ? CalcQueue.class.cast(v).getValue() : v);
					// 不区分0和null且计算结果为0时，标记单元格值已变更
					if (cell.getValue()  instanceof Number  &&  !iSDistZeroAndNull && ((Number)cell.getValue()).doubleValue() == 0) {
						cell.setChangeVal(true);
					}
					if(isOpenTrace) {
						DataTraceFrom dc = service.getFormulaForTrace(es.get(axis));	
						if(dc!=null) {
							sheet.getCell(p.y, p.x).setUserObject(TRACESIGN, dc);
						}
					}
				}
			});
		}
		if(!logMsgs.isEmpty()){
			// Every row is saved in one write, using the type of the first row.
			BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());
		}

		// The service is cleared after every cell is evaluated. The returned list holds only the
		// positions of engine-evaluated formulas.
		service.clear();
		return cellAxis;
	}
	
	/**
	 * Each of the four members must exist in the cube, otherwise reading its id throws.
	 */
	private static Map collectLogParams(String cube, String yearNum, String periodNum, String scenarioNum,
			String orgNum){
		IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(cube, scenarioNum);
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(cube, yearNum);
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, periodNum);
		IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, orgNum);
		Map<String, Long> result = new HashMap<>(4);
		result.put(SCENARIO, scenario.getId());
		result.put(YEAR, fy.getId());
		result.put(PERIOD, period.getId());
		result.put(ORG, TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
		return result;
	}
}
