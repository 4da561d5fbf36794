/*
 * Wraps a big-number expression engine whose variables resolve through the calculation context.
 * Each variable name is fetched as an IValue and turned into an operand for the engine. calculate
 * normalises comparison syntax, evaluates the expression and returns failures as values instead of
 * throwing them.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import kd.bos.cache.ThreadCache;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.convert.convertor.calculate.ICalculateContext;
import kd.fi.bcm.business.formula.model.value.IValue;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.fel.FelEngine;
import kd.fi.bcm.fel.common.FelBuilder;
import kd.fi.bcm.fel.context.AbstractContext;
import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.exception.EvalException;

public class FelCalculateEngine {

	private ICalculateContext _ctx;

	public FelEngine getBigfel() {
		return bigfel;
	}

	private FelEngine bigfel;

	private static final DecimalFormat df = new DecimalFormat("0.0000");

	private FelCalculateEngine(ICalculateContext ctx) {
		this._ctx = ctx;
		this.bigfel = FelBuilder.bigNumberEngine(16);

		FelContext felctx = new AbstractContext() {

			public Object get(String name) {
				boolean isnull = false;
				IValue val = (IValue) FelCalculateEngine.this._ctx.get(name);
				Object value;
				// A name with no value resolves to the name itself, and a null value becomes zero.
				// Only non-null values clear the allnull thread-cache flag.
				if (val.isNotExist()) {
					value = name;
				} else if (val.isNumber()) {
					// BigDecial有精度限制
					value = val.ofValue() instanceof BigDecimal ? (BigDecimal) val.ofValue()
							: new BigDecimal(formatNumberString(val.ofValue()));
				} else if (val.isNull()) {
					isnull = true;
					value = BCMConstant.Zero;
				} else if (val.isExcepton()) {
					// Stored exceptions are rethrown unless the context holds rptignorerror, in
					// which case they count as zero.
					if (FelCalculateEngine.this._ctx.get("rptignorerror") == null) {
						if (val.ofValue() instanceof KDBizException) {
							throw (KDBizException) val.ofValue();
						} else if (val.ofValue() instanceof EvalException) {
							throw (EvalException) val.ofValue();
						} else {
							throw new RuntimeException((Exception) val.ofValue());
						}

					} else {
						value = BCMConstant.Zero;
					}
				} else {
					value = val.ofValue();
				}

				if (!isnull) {
					ThreadCache.remove("allnull");
				}

				return value;
			}
		};
		this.bigfel.setContext(felctx);

	}

	/**
	 * Synchronized because the shared DecimalFormat is not thread-safe. Doubles, longs and floats
	 * get four decimals, so 5L becomes "5.0000" and 1.23456 becomes "1.2346".
	 */
	public static synchronized String formatNumberString(Object v) {
		if (v instanceof Double) {
			return df.format((Double) v);
		} else if (v instanceof Long) {
			return df.format(((Long) v));
		} else if (v instanceof Float) {
			return df.format((Float) v);
		} else {
			return v.toString();
		}

	}

	/**
	 * 重置公式计算解析器上下文
	 *
	 * @param ctx
	 */
	public void resetFelContext(FelContext ctx) {
		this.bigfel.setContext(ctx);
	}

	public static FelCalculateEngine engine(ICalculateContext _ctx) {
		return new FelCalculateEngine(_ctx);
	}

	public Object calculate(String express) {

		try {
			String newExpress = express;
			// A lone '=' becomes '==' only when none of >=, <=, != or == occurs, so "a=b" becomes
			// "a==b" while "a>=b" is left alone; '<>' is then rewritten to '!='.
			if (newExpress.indexOf('=') > -1 && newExpress.indexOf(">=") < 0 && newExpress.indexOf("<=") < 0
					&& newExpress.indexOf("!=") < 0 && newExpress.indexOf("==") < 0) {
				newExpress = newExpress.replace("=", "==");
			}
			newExpress = newExpress.replace("<>", "!=");

			return this.bigfel.eval(newExpress);

		} catch (KDBizException | EvalException ex2) {

			return ex2;

		} catch (Exception e) {

			return new RuntimeException(e);
		}

	}
}
