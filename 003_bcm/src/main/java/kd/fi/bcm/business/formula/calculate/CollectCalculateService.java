/*
 * Wraps a CalculateService so that collect (summary) formulas can be calculated. calculateCollect
 * runs the batch-capable formulas once and keeps their results. evalExpress then calculates the
 * pending formulas once per distinct pack key and evaluates an expression, while the handler
 * installed on the context sends results to the caller's handler.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.formula.register.FormulaConfig;

/**
 * 对汇总公式计算的封装
 *
 */
public class CollectCalculateService {

	private final ICalContext _ctx;
	
	private final CalculateService _cs;
	
	/**
	 * Pack keys already calculated; a repeated key skips recalculation.
	 */
	private Set<IPackKey> haveCalcKey = new HashSet<>();
	
	private Map<String, Object> collectResultSet = new HashMap<>(16);
	
	/**
	 * Results indexed by the formula's text, which the installed handler uses to look up a
	 * formula's value.
	 */
	private Map<String, Object> formula2result = new HashMap<>(16);
	
	private ICollectResultHandle collectResultHandle = null;
	
	private IPackKey currPackKey;

	/**
	 * Static and replaced by every constructor call, so all instances share the latest set of
	 * lower-cased formula numbers marked isSupportedBatch.
	 */
	protected static Set<String> batchSupportFormulas = new HashSet<>(16);
	
	public CollectCalculateService(ICalContext ctx) {
		this._ctx = ctx;
		this._cs = new CalculateService(ctx);
		batchSupportFormulas = FormulaConfig.getInstance().getFormulaList().stream()
				.filter(config -> Boolean.parseBoolean(config.get("isSupportedBatch"))).map(config -> config.get("number"))
				.map(String::toLowerCase).collect(Collectors.toSet());
		// The handler stays fixed on the context. It forwards to whichever handler the last
		// evalExpress call supplied, and does nothing while none is set.
		this._ctx.setCollectResultHandle(new ICollectResultHandle() {
			@Override
			public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
				if (collectResultHandle != null) {
					collectResultHandle.handle(collects, dynaKey, formula, ctx);
				}
			}

			@Override
			public void handle(IFormula formula, ICalContext ctx) {
				// Results are forwarded only after evalExpress has set a current pack key.
				if (currPackKey != null) {
					this.handle(formula2result.get(formula.toString()), currPackKey, formula, ctx);
				}
			}
		});
	}
	
	public CalculateService get_cs() {
		return _cs;
	}

	public ExpressStatus addCollectCalculateExpress(String express) {
		return this._cs.addCalculateExpress(express);
	}
	
	/**
	 * The is_calc_collect flag is true only while the batch runs. Results are read before clear,
	 * because clear empties the service's pending state.
	 */
	public void calculateCollect() {
		this._ctx.setProperty("is_calc_collect", Boolean.TRUE);
		FormulaPoolManager allFpm = this._cs.getPoolMng();
		FormulaPoolManager calcFpm = new FormulaPoolManager();
		// Only formulas whose pool key is a batch-capable formula number are calculated here.
		allFpm.forEach(f -> {
			if (batchSupportFormulas.contains(f.getKey().toLowerCase(Locale.ENGLISH)))
				calcFpm.push(f.getValue());
		});
		_cs.builtinBatchCalculate(calcFpm);
		calcFpm.forEach(e -> {
			Map<String, Object> resultMap = this._cs.getResultMap();
			for (IFormula f : e.getValue()) {
				Object v = resultMap.get(f.getUUID());
				collectResultSet.put(f.getUUID(), v);
				formula2result.put(f.toString(), v);
			}
		});
		this._cs.clear();
		this._ctx.setProperty("is_calc_collect", Boolean.FALSE);
	}
	
	private void calculateSingleCollect() {
		this._ctx.setProperty("is_calc_collect_single", Boolean.TRUE);
		this._cs.batchCalculate();
		this._ctx.setProperty("is_calc_collect_single", Boolean.FALSE);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T evalExpress(ExpressStatus expr, IPackKey dynaKey, ICollectResultHandle collectResultHandle) {
		// The key and handler are set before calculating, because the context handler reads both
		// while formulas are calculated.
		currPackKey = dynaKey;
		this.collectResultHandle = collectResultHandle;
		// Set.add returns false for a key seen before, so each distinct key is calculated only
		// once.
		if (haveCalcKey.add(dynaKey)) {
			calculateSingleCollect();
		}
		// An expression that failed to parse returns its exception instead of a value.
		return (T) (expr.hasException() ? expr.getException() : _cs.getCalculateEngine().calculate(expr.getParseExpr()));
	}

	public void reset(){
		_cs.clear();
	}

	public Map<String, Object> getCollectResultSet() {
		return collectResultSet;
	}

	public void setCollectResultSet(Map<String, Object> collectResultSet) {
		this.collectResultSet = collectResultSet;
	}
	
}
