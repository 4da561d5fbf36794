/*
 * Prepares batch data collection for report formulas. packRefParam maps the gl dimensions each
 * formula reads onto report members of the float area and builds the lookups held in
 * RefParamResult. After the gl results come back keyed by child expression id, batchPackKeys
 * parses each formula, pairs each batch-capable child function with its result map, and translates
 * result keys through glMem2BcmMems into report members of the "@" dimensions, giving one PackKey
 * per distinct member list. canBatchCal applies the same function-level test beforehand.
 */
package kd.fi.bcm.spread.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class CollectCalculateHelp {
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CollectCalculateHelp.class);

	// 支持批量取数的函数（小写字母）
	public static final Set<String> batchSupportFormulas = FormulaConfig.getInstance().getFormulaList().stream()
			.filter(config -> Boolean.parseBoolean(config.get("isSupportedBatch")))
			.map(config -> config.get("number")).map(String::toLowerCase).collect(Collectors.toSet());

	/**
	 * 组装参数
	 *
	 * @param batchCalList
	 * @param glDimToBcmDim
	 * @return
	 */
	public static RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
		RefParamResult refParamResult = new RefParamResult();
		if (CollectionUtil.isEmpty(batchCalList)) {
			return refParamResult;
		}
		// Members are read only for the first formula's template and float area, so every formula
		// in the list is taken to share them.
		Map<String, Set<String>> dimToMembs =
				AnalysisFormulaUtil.getFloatDimmembMap(batchCalList.get(0).getTempleId(), batchCalList.get(0).getFloatarea());
		// 按照相同的gl 取数维度分组
		Set<List<String>> isSameGDim = new HashSet<>(10);
		for (AbstractFormula formula : batchCalList) {
			Pair<List<String>, List<String>> pair = getFormulaDimPair(formula.getFormulaStr());
			if (pair.p2.isEmpty()) {
				formula.setMsg("not support formula format.");
				continue;
			}
			Map<String, Set<String>> glDimToBcmMembs = new HashMap<>(10);
			boolean flag = false;
			// 遍历gl表取数维度，组装参数
			if (isSameGDim.add(pair.p2)) {
				for (String glDim : pair.p2) {
					// A gl dimension whose mapped report dimension has no members in the float
					// area stops this formula with a message, and none of its lookups are stored.
					if (!dimToMembs.containsKey(glDimToBcmDim.get(glDim))) {
						formula.setMsg(ResManager.loadKDString("请检查公式取数的维度映射配置。", "CollectCalculateHelp_1", "fi-bcm-business", new Object[0]));
						flag = true;
						break;
					}
					glDimToBcmMembs.put(glDim, dimToMembs.get(glDimToBcmDim.get(glDim)));
				}
				if (!flag) {
					HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
					Map<String, Set<String>> refParam = Maps.newHashMap();
					// The callback ignores its last two arguments and turns the result, keyed
					// "glDim-bcmMem", into the two lookups, which are then merged into
					// refParamResult.
					HashMultimap<String, String> glDimBcmMem2GlMems = AnalysisFormulaUtil.getAssgrpMapValue(glDimToBcmMembs,
							(result, glDim, value) -> createRefParam(result, glDimToBcmDim, glDimToBcmMembs, glMem2BcmMems, refParam));
					refParamResult.setRefParam(refParam);
					refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
					refParamResult.setGlMem2BcmMems(glMem2BcmMems);
				}
			}
		}
		return refParamResult;
	}

	/**
	 * 构建查询参数
	 *
	 * @param result
	 * @param glDimToBcmDim
	 * @param glDimToBcmMembs
	 * @param glMem2BcmMems
	 * @param refParam
	 */
	private static void createRefParam(HashMultimap<String, String> result, Map<String, String> glDimToBcmDim,
									   Map<String, Set<String>> glDimToBcmMembs, HashMultimap<String, String> glMem2BcmMems,
									   Map<String, Set<String>> refParam) {
		// Each key must contain a hyphen, and the first one splits gl dimension from report
		// member. Example: key "A-X1" with members {g1, g2} and A mapped to B adds "A-g1" and
		// "A-g2" pointing to "B-X1" and puts g1 and g2 under A in refParam.
		if (null != result) {
			// <glDim-bcmMem, gl成员>
			for (String key : result.keySet()) {
				int index = key.indexOf("-");
				String glDim = key.substring(0, index);
				String bcmMem = key.substring(index + 1);
				String bcmDim = glDimToBcmDim.get(glDim);
				Set<String> numbers = result.get(key);
				// 科目-财务成员
				for (String number : numbers) {
					// 科目-报表成员
					glMem2BcmMems.put(glDim + "-" + number, bcmDim + "-" + bcmMem);
					// 科目-科目
					refParam.computeIfAbsent(glDim, e -> new HashSet<>()).add(number);
				}
			}
		}
	}


	/**
	 * view: 集合科目取值
	 *
	 * @param expressStatusList
	 * @param formulas
	 * @param collectResultSet
	 * @param modelId
	 * @param glMem2BcmMems     key 取数维度+科目，value取值维度+科目
	 * @param failFormula
	 * @return
	 */
	public static List<IPackKey> batchPackKeys(List<ExpressStatus> expressStatusList, List<AbstractFormula> formulas, Map<String, Object> collectResultSet, Long modelId,
											   HashMultimap<String, String> glMem2BcmMems, List<AbstractFormula> failFormula) {
		// A set, so formulas producing the same member list yield one PackKey.
		Set<List<String>> bcmDimMems = new HashSet<>(16);
		List<String> referenceBcmDimList = Lists.newArrayList();
		// expressStatusList must line up with formulas by index; entry i gives the child
		// expression ids of formula i.
		for (int i = 0; i < formulas.size(); i++) {
			List<String> childParseExpr = expressStatusList.get(i).getChildParseExpr();
			AbstractFormula formula = formulas.get(i);
			List<Map<String, Object>> formulaResultList = getFormulaResulaList(formula, childParseExpr, collectResultSet);
			// A formula whose results carried a message is recorded as failed; it still goes on to
			// contribute keys only when model parameter CM014 has ISSTRINGCHECK on.
			if (StringUtils.isNotEmpty(formula.getMsg())) {
				failFormula.add(formula);
				if (!ConfigServiceHelper.getBoolChildParam(modelId,
						"CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber())) {
					continue;
				}
			}
			Expression expression = getExpression(formula);
			if (null == expression) {
				// Checked so a formula already recorded above is not added twice.
				if (StringUtils.isEmpty(formula.getMsg())) {
					failFormula.add(formula);
				}
				formula.setMsg("not support formula format.");
				continue;
			}
			// Overwritten on each pass, so every PackKey built below uses the list from the last
			// formula that reached this line.
			referenceBcmDimList = bcmDimReference(formula);
			List<Pair<List<String>, List<String>>> childFormulaPair = new ArrayList<>(10);
			// Filled in walk order, which must match childParseExpr order, since results are
			// paired with these entries by index.
			walkFormula(expression, e -> getChildFormulaPair(e, childFormulaPair));
			// 获取指针维度对应的成员
			bcmDimMems.addAll(getBcmMemFromFormulaResult(formulaResultList, referenceBcmDimList, childFormulaPair, glMem2BcmMems));
		}
		// 获取最终的取值维度的成员
		List<IPackKey> packKeys = new ArrayList<>(16);
		for (List<String> bcmMems : bcmDimMems) {
			packKeys.add(new PackKey(bcmMems, referenceBcmDimList));
		}
		return packKeys;
	}

	private static Expression getExpression(AbstractFormula f) {
		Expression exp = null;
		try {
			exp = ExcelFormulaPaserHelper.parse(f.getFormulaStr());
		} catch (Exception e) {
			// A parse failure is logged and null is returned; callers skip a null expression.
			log.error(e);
		}
		return exp;
	}

	/**
	 * Picks the row/column dimension at each position whose member is "@"; e.g. rowcols [X, Y, Z]
	 * with members [m1, @, @] gives [Y, Z].
	 */
	private static List<String> bcmDimReference(AbstractFormula formula) {
		String[] rowcols = formula.getRowcols();
		String[] rowcolMemNum = formula.getRowcolMemNum();
		List<String> referenceBcmDimList = Lists.newArrayList();
		for (int i = 0; i < rowcolMemNum.length; i++) {
			if ("@".equals(rowcolMemNum[i])) {
				referenceBcmDimList.add(rowcols[i]);
			}
		}
		return referenceBcmDimList;
	}

	public static void walkFormula(Expression exp, Consumer<FunctionExpr> consumer) {
		// The handler does nothing for binary operation nodes and hands each function node to the
		// consumer; with a null consumer nothing is collected.
		ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
			if (e instanceof BinaryOperationExpr) {
				return;
			}
			if (e instanceof FunctionExpr && null != consumer) {
				consumer.accept((FunctionExpr) e);
			}
		});
	}

	private static void getChildFormulaPair(FunctionExpr e, List<Pair<List<String>, List<String>>> childFormulaPair) {
		// Only functions in the registry's Excel-unsupported set that are in batchSupportFormulas
		// and contain "@" contribute a pair.
		if (FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
				&& !isNotBatchCalFormula(e)) {
			Pair<List<String>, List<String>> pair = getFormulaDimPair(e.toString());
			childFormulaPair.add(pair);
		}
	}

	private static boolean isNotBatchCalFormula(FunctionExpr e) {
		return !batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) || e.toString().indexOf("@") == -1;
	}

	/**
	 * 从字符串类型的取数公式，获取取数维度列表和成员维度列表
	 *
	 * @param formulaStr 字符串类型的取数公式
	 * @return
	 */
	public static Pair<List<String>, List<String>> getFormulaDimPair(String formulaStr) {
		// generateFloatAcctDy fills the two empty lists in place; callers read p2 as the gl
		// dimensions the formula reads.
		Pair<List<String>, List<String>> pair =
				Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
		AnalysisFormulaUtil.generateFloatAcctDy(
				formulaStr, pair);
		return pair;
	}

	private static List<List<String>> getBcmMemFromFormulaResult(List<Map<String, Object>> formulaResultList, List<String> referenceBcmDimList,
																 List<Pair<List<String>, List<String>>> childFormulaPair, HashMultimap<String, String> glMem2BcmMems) {
		List<List<String>> bcmMemList = new ArrayList<>(16);
		// 遍历所有公式结果
		for (int j = 0; j < formulaResultList.size(); j++) {
			List<String> glIndex = childFormulaPair.get(j).p2;
			for (String glDimMem : formulaResultList.get(j).keySet()) {
				// The pipe is escaped because split takes a regex; each key holds one member per
				// gl dimension, e.g. "g1|h2".
				String[] split = glDimMem.split("\\|"); // 按照'|'拆分各维度成员
				Map<String, String> map = Maps.newHashMap(); // map内存储的是：key--科目报表维度，val--科目报表成员
				List<String> memsList = Lists.newArrayList();
				// A key whose member count differs from the child function's gl dimensions cannot
				// be mapped position by position, so the batch is stopped.
				if (split.length != glIndex.size()) {
					throw new KDBizException(String.format("result dim not correct: result dim size %d, formula dim size %d", split.length, glIndex.size()));
				}
				for (int i = 0; i < split.length; i++) {
					// Each value "bcmDim-bcmMem" is split at its first hyphen; when two gl members
					// reach the same report dimension, the later put wins.
					glMem2BcmMems.get(glIndex.get(i) + "-" + split[i]).forEach(bcm2Mems -> {
						int index = bcm2Mems.indexOf("-");
						map.put(bcm2Mems.substring(0, index), bcm2Mems.substring(index + 1));
					});
				}
				// 期望的维度是@表示的维度
				referenceBcmDimList.forEach(dim -> memsList.add(map.get(dim)));
				bcmMemList.add(memsList);
			}
		}
		return bcmMemList;
	}

	/**
	 * 获取公式结果列表
	 *
	 * @param formula
	 * @param childParseExpr
	 * @param collectResultSet
	 * @return
	 */
	private static List<Map<String, Object>> getFormulaResulaList(AbstractFormula formula, List<String> childParseExpr, Map<String, Object> collectResultSet) {
		List<Map<String, Object>> formulaResultList = Lists.newArrayList();
		// One entry per child id; a failed or absent result still adds an empty map so positions
		// stay aligned with the child pairs.
		for (String childUUID : childParseExpr) {
			Object v = collectResultSet.get(childUUID);
			if(v instanceof Map){
				Map<String, Object> value = (Map)v;
				formulaResultList.add(value);
			}else if(v instanceof Exception){
				formula.setMsg("value exception : " + v);
				formulaResultList.add(Maps.newHashMap());
			}else {
				// Reached for null and for any value that is neither a Map nor an Exception; the
				// last failing child's message is the one kept.
				formula.setMsg("calculate fail: result value is null.");
				formulaResultList.add(Maps.newHashMap());
			}
		}
		return formulaResultList;
	}

	/**
	 * 是否支持批量取数公式
	 *
	 * @param f
	 * @return
	 */
	public static Boolean canBatchCal(AbstractFormula f) {
		// Starts true, so a formula without any Excel-unsupported function counts as
		// batch-capable.
		AtomicBoolean canBatchCal = new AtomicBoolean(true);
		Expression expression = getExpression(f);
		if (null == expression) {
			return false;
		}
		walkFormula(expression, e -> excuteCanBatchCal(e, canBatchCal));
		return canBatchCal.get();
	}

	private static void excuteCanBatchCal(FunctionExpr e, AtomicBoolean canBatchCal) {
		// Once false the flag is never set back, so one function failing the test rules out the
		// whole formula.
		if (FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) && canBatchCal.get()) {
			canBatchCal.set(batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
					&& e.toString().indexOf("@") != -1);
		}
	}
}
