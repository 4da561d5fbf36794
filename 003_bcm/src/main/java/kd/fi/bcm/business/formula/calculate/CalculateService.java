/*
 * Parses spreadsheet-style formula expressions into a rewritten expression plus the formula
 * objects embedded in it, then calculates those formulas and evaluates the rewritten expression
 * against their results. Each parsed expression gets a CalcQueue that hands out its formulas level
 * by level. batchCalculate gathers each level from every pending queue, runs it through a handle
 * chosen by formula name, and copies values into resultMap. The engine built in the constructor
 * resolves names from resultMap, then from the context's external data provider, and otherwise
 * returns a placeholder. Callers add expressions first, then call batchCalculate, then evalExpress
 * or a trans2* method; clear or resetCalcCtx empties the shared maps so the service can be reused.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.factory.FormulaCalculateFactory;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.value.NotExistValue;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.OperationExpr;
import kd.fi.bcm.spread.formula.expr.OperationType;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public class CalculateService {

	/**
	 * Context shared with the calculate handles; the constructor stores this service in it under
	 * "calculateService".
	 */
	private ICalContext _ctx;
	private FormulaPoolManager poolMng;
	/**
	 * Static, so one parser instance serves every service.
	 */
	private static ExpressParser parser = new ExpressParser();
	/**
	 * Passed to the parser on each parse and reset by clear().
	 */
	private EncoderService coder;
	/**
	 * Keys are formula UUIDs holding raw values, and cell references holding CalcQueue objects
	 * that transVal unwraps.
	 */
	private final Map<String, Object> resultMap;
	private final Map<String, String> errorMsg;
	private final Map<String, String> logMsg;
	private FelCalculateEngine engine;
	/**
	 * Built lazily from poolMng by initUUID2FormulaMap or trans2FormulaEexprssByHandler, and
	 * emptied by clear().
	 */
	private Map<String, IFormula> uuid2FormalaMap;
	/**
	 * Queues that still have formulas to calculate; batchCalculate removes each one once its level
	 * reaches -1.
	 */
	private Map<ExpressStatus, CalcQueue> calcQueuePool = new HashMap<>();
	/**
	 * Returned by the engine for a name found neither in resultMap nor in the external provider.
	 */
	private final NotExistValue notExistValue = new NotExistValue(null);
	private final Value trueValue = new Value(true);

	private WatchLogger log = BcmLogFactory.getWatchLogInstance(true, this.getClass());

	private boolean ignoreError;

	private boolean openTrace;
	/**
	 * Filled only while openTrace is true, so tracing must be switched on before expressions are
	 * added.
	 */
	private Multimap<ExpressStatus, IFormula> traceMap = HashMultimap.create();
	/**
	 * Holds lowercase formula numbers; getCalculateHandle and setChildParseExpr compare against
	 * lowercased names.
	 */
	protected static Set<String> batchSupportFormulas = new HashSet<>(16);

	//是否输出计算耗时日志
	private boolean isLog = Boolean.TRUE;

	/**
	 * Registers the service in the context and installs a NestDataProvider only when the context
	 * has none. A null context is accepted, and the registration steps are then skipped.
	 */
	public CalculateService(ICalContext ctx) {
		this();
		this._ctx = ctx;
		if (_ctx != null) {
			this._ctx.setProperty("calculateService", this);
			if (this._ctx.getNestDataProvider() == null) {
				this._ctx.setNestDataProvider(new NestDataProvider(this));
			}
		}
	}

	public CalculateService() {
		poolMng = new FormulaPoolManager();
		coder = new EncoderService();
		resultMap = new HashMap<>();
		errorMsg = new HashMap<>(16);
		// Each constructor replaces the static set shared by all instances with the configured
		// formula numbers whose "isSupportedBatch" flag parses as true.
		batchSupportFormulas = FormulaConfig.getInstance()
				.getFormulaList()
				.stream()
				.filter(config -> Boolean.parseBoolean(config.get("isSupportedBatch")))
				.map(config -> config.get("number"))
				.map(String::toLowerCase)
				.collect(Collectors.toSet());
		logMsg = new HashMap<>(16);

		// 按名称取值：计算结果、外部数据或占位符
		engine = FelCalculateEngine.engine(name -> {
			// The name is matched case-insensitively and yields true whenever the context holds
			// any value for "rptignorerror", otherwise null.
			if (name.equalsIgnoreCase("rptignorerror")) {
				return this._ctx.getProperty("rptignorerror") != null ? trueValue : null;
			}
			// Calculated results win over external data. A cell-reference entry is a CalcQueue, so
			// transVal unwraps it to the queue's value first.
			if (resultMap.containsKey(name)) {
				return new Value(transVal(resultMap.get(name)));
			} else if (this._ctx != null && this._ctx.getExternalDataProvider() != null && this._ctx.getExternalDataProvider().get(name) != null) {
				//由外部提供数据，如缓存
				return new Value(this._ctx.getExternalDataProvider().get(name));
			} else {
				//返回占位符NotExistValue
				return notExistValue;
			}
		});
	}

	/**
	 * 转换结果处理
	 */
	public Object transVal(Object v) {
		// For a CalcQueue this returns its calculated value; any other object passes through
		// unchanged.
		if (v instanceof CalcQueue) {
			return CalcQueue.class.cast(v).getValue();
		} else {
			return v;
		}
	}

	public FelCalculateEngine getCalculateEngine() {
		return engine;
	}

	public ExpressStatus addCalculateExpress(String express) {
		return addCalculateExpress4Book(express, null);
	}

	/**
	 * 解析表达式并加入计算队列，结果以单元格引用为键
	 */
	public ExpressStatus addCalculateExpress4Book(String express, String cellReference) {
		// p1 is the rewritten expression the engine evaluates and p2 the formulas found in it; the
		// pair is pushed to poolMng so later UUID lookups can find those formulas.
		try {
			Pair<String, List<IFormula>> pair = parser.parse(express, coder);
			poolMng.push(pair.p2);
			ExpressStatus es = new ExpressStatus(pair.p1);
			CalcQueue cq = new CalcQueue(es, pair.p2, _ctx);
			// An expression with no formulas never enters calcQueuePool and is marked calculated
			// at once, so batchCalculate never visits it.
			if (!pair.p2.isEmpty()) {
				calcQueuePool.put(es, cq);
				setChildParseExpr(pair, es);
			} else {
				cq.setHasCalc(true);
			}
			// With no cell reference the queue is stored under the null key, which the next such
			// call overwrites.
			resultMap.put(cellReference, cq);
			// The formula handle sees every parsed formula before any calculation runs.
			if (this._ctx.getFormulaHandle() != null) {
				pair.p2.forEach(f -> this._ctx.getFormulaHandle().handle(f));
			}
			if (openTrace) {
				traceMap.putAll(es, pair.p2);
				es.setFormula(express);
			}
			return es;
		} catch (Exception e) {
			log.error("formula parse error", e);
			return new ExpressStatus(express, e);
		}

	}

	/**
	 * Records the UUIDs of the formulas whose lowercased name is in batchSupportFormulas.
	 */
	private void setChildParseExpr(Pair<String, List<IFormula>> pair, ExpressStatus es) {
		es.setChildParseExpr(pair.p2.stream()
				.filter(e -> batchSupportFormulas.contains(e.getName().toLowerCase(Locale.ENGLISH)))
				.map(e -> e.getUUID())
				.collect(Collectors.toList()));
	}

	/**
	 * Formulas with identical text map to one entry, and the UUID of the last one visited wins.
	 */
	public Map<String, String> getFormulaOldString2UUID() {
		Map<String, String> oldString2UUID = new HashMap<>();
		poolMng.forEach(e -> e.getValue().forEach(f -> {
			oldString2UUID.put(f.toString(), f.getUUID());
		}));
		return oldString2UUID;
	}


	/**
	 * Each pass takes the next level from every pending queue and calculates it as one pool, then
	 * marks finished queues. Marking happens after builtinBatchCalculate, so formulas a queue
	 * handed out in its last level are already computed. A pass that gathers nothing ends the
	 * loop; any queues still pending then get the cycle exception.
	 */
	public void batchCalculate() {
		if (isLog()) {
			log.startWatch();
		}
		int calcTotal = 0;
		FormulaPoolManager singleCalPool = new FormulaPoolManager();
		List<CalcQueue> finishCalcQueue = new ArrayList<>();
		boolean isCycleRefrenceCalc = false;
		while (!calcQueuePool.isEmpty()) {
			Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();

			CalcQueue cq = null;
			List<IFormula> fq = null;
			singleCalPool.clear();
			finishCalcQueue.clear();
			while (it.hasNext()) {
				Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
				if((cq = entry.getValue()) != null && (fq = cq.getNextCalcFormulas())!=null) {
					singleCalPool.push(fq);
				}
				if (cq != null && cq.getCurrentCalcLevel() == -1) {
					it.remove();
					finishCalcQueue.add(cq);
				}
			}
			// Formulas from all queues at the same pass are grouped by name, so each handle runs
			// once per pass.
			calcTotal += builtinBatchCalculate(singleCalPool);
			finishCalcQueue.forEach(q -> q.setHasCalc(true));
			if (singleCalPool.isEmpty()) {
				isCycleRefrenceCalc = true;
				break;
			}
		}
		if (isCycleRefrenceCalc && !calcQueuePool.isEmpty()) {
			Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算！", "CalculateService_1", "fi-bcm-business", new Object[0]));
			calcQueuePool.values().forEach(c -> c.setCycleRefrenceCalcException(cycleException));
		}
		if (isLog()) {
			log.infoEnd(String.format("计算[%d]个公式总耗时-->", calcTotal));
		}
	}


	/**
	 * isBatch为false时逐个队列计算
	 * @param isBatch
	 */
	public void batchCalculate(boolean isBatch) {
		// Unlike the batch form, each entry's formulas are calculated before the next entry is
		// visited, and a finished queue is marked at once. Per-handle timing is switched off here
		// and stays off afterwards.
		if (isBatch) {
			batchCalculate();
			return;
		}
		setLog(false);
		log.startWatch();
		int calcTotal = 0;
		FormulaPoolManager singleCalPool = new FormulaPoolManager();
		List<CalcQueue> finishCalcQueue = new ArrayList<>();
		boolean isCycleRefrenceCalc = false;
		while (!calcQueuePool.isEmpty()) {
			Iterator<Map.Entry<ExpressStatus, CalcQueue>> it = calcQueuePool.entrySet().iterator();
			CalcQueue cq = null;
			List<IFormula> fq = null;
			boolean hasCalcInPass = false;
			while (it.hasNext()) {
				singleCalPool.clear();
				finishCalcQueue.clear();
				Map.Entry<ExpressStatus, CalcQueue> entry = it.next();
				if((cq = entry.getValue()) != null && (fq = cq.getNextCalcFormulas())!=null) {
					singleCalPool.push(fq);
				}
				if (cq != null && cq.getCurrentCalcLevel() == -1) {
					it.remove();
					finishCalcQueue.add(cq);
				}
				if (!singleCalPool.isEmpty()) {
					hasCalcInPass = true;
				}
				// Runs with a one-entry pool, so formulas of different queues are never combined
				// into one handle call in this mode.
				calcTotal += builtinBatchCalculate(singleCalPool);
                finishCalcQueue.forEach(q -> q.setHasCalc(true));
			}
			// The cycle decision rests on whether any entry visited in the pass gathered formulas.
			if (!hasCalcInPass) {
				isCycleRefrenceCalc = true;
				break;
			}
		}
		if (isCycleRefrenceCalc && !calcQueuePool.isEmpty()) {
			Exception cycleException = new Exception(ResManager.loadKDString("公式存在循环依赖，无法计算！", "CalculateService_1", "fi-bcm-business", new Object[0]));
			calcQueuePool.values().forEach(c -> c.setCycleRefrenceCalcException(cycleException));
		}
		log.infoEnd(String.format("完成计算[%d]个公式", calcTotal));
	}

	protected Map<ExpressStatus, CalcQueue> getCalcQueuePool() {
		return calcQueuePool;
	}

	/**
	 * 根据poolMng中的数据按公式类型使用对应计算器计算
	 */
	@SuppressWarnings({"unchecked"})
	protected int builtinBatchCalculate(FormulaPoolManager poolMng) {
		// Recorder holds the running count because the lambda cannot change a local variable. For
		// example, a pool with three formulas under one name and two under another returns 5.
		Recorder<Integer> subtotal = new Recorder<>(0);
		poolMng.forEach(e -> {
			if (isLog()) {
				log.startWatch();
			}
			ICalculateHandle<IFormula> calculate = getCalculateHandle(e.getKey());
			// Each handle receives the context and the full list for its formula name before
			// calculate() runs.
			calculate.initEvn(this._ctx, e.getValue());
			calculate.calculate();
			subtotal.setRecord(subtotal.getRecord() + e.getValue().size());
			if (isLog()) {
				log.info(String.format("[%d]个[%s]公式计算耗时-->", e.getValue().size(), e.getKey()));
			}
		});
		// Results are copied only after every name group has been calculated.
		toMapResult(poolMng);
		return subtotal.getRecord();
	}

	/**
	 * When the context flag "is_calc_collect_single" is true and the name is batch-capable, a
	 * fresh CollectCalculate is created. Otherwise the factory supplies the handle, and a
	 * reflection failure surfaces as a KDBizException.
	 */
	@SuppressWarnings({"unchecked"})
	private <T extends ICalculateHandle<?>> T getCalculateHandle(String formulaName) {
		Boolean isCalcSingleCollect = (Boolean) this._ctx.getProperty("is_calc_collect_single");
		// 单条汇总计算且公式支持批量时，使用汇总计算器
		if (isCalcSingleCollect != null && isCalcSingleCollect && batchSupportFormulas.contains(formulaName.toLowerCase(Locale.ENGLISH))) {
			try {
				return (T) CollectCalculate.class.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new KDBizException(String.format("new instance class %s fail,cause:%s",
						CollectCalculate.class.getName(), e.getMessage()));
			}
		}
		return FormulaCalculateFactory.getCalculateHandle(formulaName);
	}

	/**
	 * batchCalculate runs every pending queue, not only this expression's, before the result is
	 * evaluated.
	 */
	public <T> T singleCalculate(String express) {
		ExpressStatus status = addCalculateExpress(express);

		batchCalculate();

		return evalExpress(status);
	}

	/**
	 * "allnull" is put into ThreadCache before evaluation and checked afterwards. The result
	 * becomes null only when the flag survives evaluation and the context sets
	 * "isDistinguish0AndNull" to true. A stored exception is returned as the value.
	 */
	@SuppressWarnings("unchecked")
	public <T> T evalExpress(ExpressStatus expr) {
		ThreadCache.put("allnull", true);
		T v = expr.hasException() ? (T) expr.getException() : (T) engine.calculate(expr.getParseExpr());
		boolean isnull = ThreadCache.exists("allnull");
		ThreadCache.remove("allnull");
		if (v instanceof Exception) {
			return v;
		}
		boolean isDis = _ctx.getProperty("isDistinguish0AndNull") != null && (Boolean) _ctx.getProperty("isDistinguish0AndNull");
		if (isDis && isnull) {
			return null;
		} else {
			return v;
		}
	}

	/**
	 * Each name in the rewritten expression is replaced by its current result, or by "0" when none
	 * exists. A parse failure returns the exception message instead of throwing.
	 */
	public String trans2EvalExpress(ExpressStatus status) {
		try {
			Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
			StringBuffer buffer = new StringBuffer();
			walk(buffer, expr, true);
			return buffer.toString();

		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * Each name is replaced by its formula object's string form; a UUID missing from the map is
	 * appended as "null".
	 */
	public String trans2FormulaEexprss(ExpressStatus status) {
		initUUID2FormulaMap();
		try {
			Expression expr = ExcelFormulaPaserHelper.parse(status.getParseExpr());
			StringBuffer buffer = new StringBuffer();
			walk(buffer, expr, false);
			return buffer.toString();

		} catch (Exception e) {
			return e.getMessage();
		}
	}

	private void initUUID2FormulaMap() {
		// Built once and reused; later pushes to poolMng are not picked up until clear() empties
		// the map, after which it is rebuilt on the next call.
		if (uuid2FormalaMap == null || uuid2FormalaMap.isEmpty()) {
			uuid2FormalaMap = new HashMap<>();
			poolMng.iterator()
					.forEachRemaining(e -> e.getValue().forEach(f -> uuid2FormalaMap.put(f.getUUID(), f)));
		}
	}

	/**
	 * Applies the default parameter handle and stores ReferenceFormula clones, but only when the
	 * map is still empty. If trans2FormulaEexprss has already built the map, these handled
	 * formulas are not used.
	 */
	public String trans2FormulaEexprssByHandler(ExpressStatus status) {
		if (uuid2FormalaMap == null || uuid2FormalaMap.isEmpty()) {
			uuid2FormalaMap = new HashMap<>();
			poolMng.iterator()
					.forEachRemaining(e -> e.getValue().forEach(f -> {
						if (this._ctx.getDefaultParamHandle() != null) {
							this._ctx.getDefaultParamHandle().handle(f);
						}
						if (f instanceof ReferenceFormula) {
							uuid2FormalaMap.put(f.getUUID(), ((ReferenceFormula) f).clone(true));
						} else {
							uuid2FormalaMap.put(f.getUUID(), f);
						}
					}));
		}
		return trans2FormulaEexprss(status);
	}

	/**
	 * Binary operands that are operations go through packOperationExprWalk, which decides on
	 * brackets. A unary operand is always bracketed, and literals and other nodes print
	 * themselves.
	 */
	private void walk(StringBuffer buffer, Expression expr, boolean isOutVal) {
		/**
		 * <pre>
		 * 处理运算符和运算对象耦合问题，判断优先级问题
		 * </pre>
		 */
		if (expr instanceof BinaryOperationExpr) {
			BinaryOperationExpr boexpr = (BinaryOperationExpr) expr;
			boolean isLowPriority = isLowPriorityOprt(boexpr);
			if (boexpr.getLeft() instanceof OperationExpr) {
				packOperationExprWalk(buffer, (OperationExpr) boexpr.getLeft(), isOutVal, isLowPriority);
			} else {
				walk(buffer, boexpr.getLeft(), isOutVal);
			}
			buffer.append(boexpr.getOperation());
			if (boexpr.getRight() instanceof OperationExpr) {
				// The left side flags a low-priority parent by its operator alone. The right side
				// flags one when comparePRI is negative, or when it is zero and the parent's type
				// code is the smaller.
				isLowPriority = OperationType.comparePRI(boexpr.getOperationType(), ((OperationExpr) boexpr.getRight()).getOperationType()) < 0
						|| OperationType.comparePRI(boexpr.getOperationType(), ((OperationExpr) boexpr.getRight()).getOperationType()) == 0
						&& boexpr.getOperationType() < ((OperationExpr) boexpr.getRight()).getOperationType();
				packOperationExprWalk(buffer, (OperationExpr) boexpr.getRight(), isOutVal, isLowPriority);
			} else {
				walk(buffer, boexpr.getRight(), isOutVal);
			}
		} else if (expr instanceof NameExpr) {
			if (isOutVal) {
				buffer.append(resultMap.get(expr.toString()) == null ? "0" : transVal(resultMap.get(expr.toString())));
			} else {
				buffer.append(uuid2FormalaMap.get(expr.toString()));
			}
		} else if (expr instanceof UnaryOperationExpr) {
			buffer.append(((UnaryOperationExpr) expr).getOperation());
			buffer.append('(');
			walk(buffer, ((UnaryOperationExpr) expr).getOperand(), isOutVal);
			buffer.append(')');
		} else {
			expr.output(buffer);
		}
	}

	/**
	 * For a binary child, brackets are added unless the child is * or / and the parent flag is
	 * low. For example, in 1+2 under *, the + child gets brackets, giving (1+2)*3. A left-nested
	 * 1+2 under + also gets them, giving (1+2)+3. A * child under a low + parent gets none, giving
	 * 1*2+3. A non-binary operation child is bracketed only when it is low and the parent flag is
	 * not.
	 */
	private void packOperationExprWalk(StringBuffer buffer, OperationExpr boexpr, boolean isOutVal, boolean isLowPriorityOnSuperior) {
		boolean isLowPriority = isLowPriorityOprt(boexpr) && !isLowPriorityOnSuperior;
		if (!isLowPriority && boexpr instanceof BinaryOperationExpr) {
			isLowPriority = !isLowPriorityOprt(boexpr) == !isLowPriorityOnSuperior;
		}
		if (isLowPriority) {
			buffer.append('(');
		}
		walk(buffer, boexpr, isOutVal);
		if (isLowPriority) {
			buffer.append(')');
		}
	}

	/**
	 * Any operator other than / and * counts as low priority, comparisons included.
	 */
	private boolean isLowPriorityOprt(OperationExpr oprt) {
		return !oprt.getOperation().equals("/") && !oprt.getOperation().equals("*");
	}

	/**
	 * Values are always written, while error and log texts only when non-null. Keys are UUIDs,
	 * matching the names the engine looks up.
	 */
	private void toMapResult(FormulaPoolManager poolMng) {
		poolMng.forEach(e -> e.getValue().forEach(f -> {
			resultMap.put(f.getUUID(), f.getValue());
			if (f.getExceptionMsg() != null) {
				errorMsg.put(f.getUUID(), f.getExceptionMsg());
			}
			if (f.getLogMsg() != null) {
				logMsg.put(f.getUUID(), f.getLogMsg());
			}
		}));
	}

	public Map<String, Object> getResultMap() {
		return resultMap;
	}

	public ICalContext get_ctx() {
		return _ctx;
	}

	/**
	 * 重置计算上下文;
	 */
	public void resetCalcCtx(ICalContext newCtx) {
		// Clears all state before swapping the context. The service registers itself only when the
		// context holds no "calculateService" value, and unlike the constructor it installs no
		// NestDataProvider.
		clear();
		this._ctx = newCtx;
		if (_ctx != null && _ctx.getProperty("calculateService") == null) {
			_ctx.setProperty("calculateService", this);
		}
	}

	/**
	 * Resetting the encoder along with the pools keeps newly parsed expressions from reusing stale
	 * entries.
	 */
	public void clear() {
		poolMng.clear();
		coder.reset();
		resultMap.clear();
		calcQueuePool.clear();
		errorMsg.clear();
		if (uuid2FormalaMap != null) {
			uuid2FormalaMap.clear();
		}
	}

	public FormulaPoolManager getPoolMng() {
		return poolMng;
	}

	/**
	 * Runs the sample below.
	 */
	public static void main(String[] args) {
		testCellRefNestFormulaCalc();
	}


	/**
	 * Each assignment to express overwrites the previous one, so only the last expression is added
	 * and calculated.
	 */
	protected static void normalFormulaCalc() {
		ICalContext ctx = new CalContext("CUBEweiy0314581578804632254464", "013", "FY2018", "M_M10", "Actual", "CNY");
		ctx.setProperty("BP", "IRpt");
		CalculateService service = new CalculateService(ctx);
		service.resultMap.put("A", 1);
		service.resultMap.put("B", 2);
		service.resultMap.put("C", 3);
		service.resultMap.put("D", 4);
		service.resultMap.put("E", 5);
		String express = "(-(V(V(\"A.R3011\"),\"FY.FY2099\",V(\"A.R3012\",V(\"A.R3013\")),\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")+V(\"A.R3012\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")))*V(\"A.R3013\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")/V(\"A.R3014\",\"FY.FY2018\",\"P.M_M10\",\"AT.EntityInput\",\"CT.YTD\",\"IC.ICNone\")";
		express = "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2<3,3,2))";
		express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),50,60)";
		express = "aBs(-8-abs(0.5-3))>11";
		express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),\"true\",60)";
		express = "IF(10=10,40,66)";
		express = "IF(and(or(8+0.5>=9,10>20),11>9),50,if(2>3,3,2))";
		express = "IF(and(or(abs(-1-0.5)>=-1,10>20),11>9),2>1,60)";
		express = "if(1>-1,  1>=0,false) ";

		ExpressStatus status = service.addCalculateExpress(express);
		service.batchCalculate();
		service.trans2EvalExpress(status);
	}


	/**
	 * The external provider supplies B1 to B3. The formula result is stored under the cell
	 * reference "A5", and the built text is not used further.
	 */
	protected static void testCellRefNestFormulaCalc() {
		ICalContext ctx = new CalContext();
		Map<String, Object> externalValues = new HashMap<>();
		externalValues.put("B1", 100);
		externalValues.put("B2", 200);
		externalValues.put("B3", 300);
		ctx.setExternalDataProvider(new IExternalDataProvider() {
			@Override
			public Object get(String key) {
				return externalValues.get(key);
			}


			@Override
			public boolean containsKey(String key) {
				return externalValues.containsKey(key);
			}
		});
		CalculateService service = new CalculateService(ctx);
		service.addCalculateExpress4Book("100*50%", "A5");

		service.batchCalculate();
		StringBuilder sb = new StringBuilder();
		service.resultMap.entrySet()
				.forEach(v -> sb.append(String.format("%s->%s\n", v.getKey(),
						v.getValue() instanceof CalcQueue ? CalcQueue.class.cast(v.getValue()).getValue() : v.getValue())));
	}

	/**
	 * Only stored and exposed here; no code in this class reads it.
	 */
	public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}

	public boolean isIgnoreError() {
		return ignoreError;
	}

	/**
	 * Keyed by formula UUID and filled by toMapResult.
	 */
	public Map<String, String> getErrorMsg() {
		return this.errorMsg;
	}

	public Map<String, String> getLogMsg() {
		return this.logMsg;
	}

	/**
	 * Must be set before expressions are added for traceMap and the original text to be recorded.
	 */
	public void setOpenTrace(boolean openTrace) {
		this.openTrace = openTrace;
	}

	/**
	 * Returns null when tracing is off or evaluation yields an exception. The status is evaluated
	 * a second time for the displayed value. Items are numbered from 0 in the multimap's iteration
	 * order.
	 */
	public DataTraceFrom getFormulaForTrace(ExpressStatus status) {
		if (openTrace) {
			if (this.evalExpress(status) instanceof Exception) {
				return null;
			}
			DataTraceFrom dc = new DataTraceFrom();
			Object v = this.evalExpress(status);
			dc.setM(v == null ? null : v.toString());
			dc.setD(status.getFormula());
			List<DataTraceFromItem> ld = new ArrayList<>();
			dc.setDf(ld);
			AtomicInteger i = new AtomicInteger();
			this.traceMap.get(status).forEach(f -> {
				DataTraceFromItem dci = new DataTraceFromItem();
				dci.setS(i.getAndIncrement());
				dci.setD(f.toString());
				dci.setV(f.getValue() != null ? f.getValue().toString() : null);
				ld.add(dci);
			});
			return dc;
		}
		return null;
	}

	/**
	 * 获取汇总公式的溯源信息
	 * @param rowcols 行列维度
	 * @param rowcolMemNum 成员长编码
	 * @param formulaGlDims 浮动维度
	 * @param glDimToBcmDim 浮动维度与BCM维度对照
	 * @param glDimBcmMem2GlMems key-浮动维度-BCM成员长编码 value-浮动维度成员集合
	 * @param isIntegrate 是否展开溯源到一个公式
	 */
	public DataTraceFrom getCollectFormulaForTrace(ExpressStatus status, List<String> rowcols, List<String> rowcolMemNum, Pair<List<String>, List<String>> formulaGlDims,
												   Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems, boolean isIntegrate) {
		// Builds the same trace as getFormulaForTrace, but swaps floating-parameter placeholders
		// for member lists. The main formula is always rewritten, while a traced item is rewritten
		// only when its text contains "@".
		if (!openTrace) {
			return null;
		}
		if (this.evalExpress(status) instanceof Exception) {
			return null;
		}
		DataTraceFrom dc = new DataTraceFrom();
		Object v = this.evalExpress(status);
		dc.setM(v == null ? null : v.toString());

		// 组装替换参数Map
		Map<String, String> floatParamMap = getFloatParamMap(rowcols, rowcolMemNum, formulaGlDims, glDimToBcmDim, glDimBcmMem2GlMems, isIntegrate);
		String formula = status.getFormula();
		formula = replaceFloatFormula(floatParamMap, formula);
		dc.setD(formula);
		List<DataTraceFromItem> ld = new ArrayList<>();
		dc.setDf(ld);
		AtomicInteger i = new AtomicInteger();
		this.traceMap.get(status).forEach(f -> {
			DataTraceFromItem dci = new DataTraceFromItem();
			dci.setS(i.getAndIncrement());
			String formulastr = f.toString();
			if (formulastr.contains("@")) {
				formulastr = replaceFloatFormula(floatParamMap, formulastr);
			}
			dci.setD(formulastr);
			dci.setV(f.getValue() != null ? f.getValue().toString() : null);
			ld.add(dci);
		});
		return dc;
	}

	/**
	 * 获取公式中的浮动参数值
	 */
	private static Map<String, String> getFloatParamMap(List<String> rowcols, List<String> rowcolMemNum,
														Pair<List<String>, List<String>> formulaGlDims, Map<String, String> glDimToBcmDim,
														HashMultimap<String, String> glDimBcmMem2GlMems, boolean isIntegrate) {
		// formulaGlDims.p1 and p2 are parallel lists of placeholder and floating dimension. Each
		// BCM dimension must appear in rowcols, or the lookup index is -1. For example, dimX
		// mapped to Entity at rowcols position 1 with member E1 reads key "dimX-E1". Members {a,b}
		// then give "dimX|a,b", or "dimX|@" when isIntegrate is set, and no members gives "dimX|".
		Map<String, String> floatParamMap = new HashMap<>(5);

		// 遍历获取替换参数
		for (int i = 0; i < formulaGlDims.p2.size(); i++) {
			String glDim = formulaGlDims.p2.get(i);
			String bcmDim = glDimToBcmDim.get(glDim);
			Set<String> glMemSet = glDimBcmMem2GlMems.get(glDim + "-" + rowcolMemNum.get(rowcols.indexOf(bcmDim)));
			int size = glMemSet.size();
			StringBuilder sb = new StringBuilder();
			sb.append(glDim).append("|");
			if (isIntegrate && size > 1) {
				sb.append("@");
			} else {
				int index = 0;
				for (String mem : glMemSet) {
					index++;
					sb.append(mem);
					if (size != index) {
						sb.append(",");
					}
				}
			}
			floatParamMap.put(formulaGlDims.p1.get(i), sb.toString());
		}
		return floatParamMap;
	}

	/**
	 * Plain text replacement in HashMap iteration order, which is unspecified, so placeholders
	 * should not overlap.
	 */
	private static String replaceFloatFormula(Map<String, String> floatParamMap, String formula) {
		for (Map.Entry<String, String> entry : floatParamMap.entrySet()) {
			formula = formula.replace(entry.getKey(), entry.getValue());
		}
		return formula;
	}

	public boolean isLog() {
		return isLog;
	}

	/**
	 * Set to false by batchCalculate(false); nothing in this class sets it back to true.
	 */
	public void setLog(boolean log) {
		isLog = log;
	}
}
