/*
 * Drives a list of formulas through a shared calculation flow that subclasses complete with
 * initFormula and execCalculate. initEvn must run first: it keeps the context and formulas, and
 * when a nested data provider exists it replaces nested function parameters with looked-up values
 * or rewritten expressions. calculate then evaluates binary-operation parameters with a lazily
 * built Fel engine, applies the context's default parameter handler and calls initFormula. Finally
 * it passes formulas without an exception to execCalculate in batches. Errors from evaluation,
 * initFormula and execCalculate are set on the formulas through setException instead of
 * propagating.
 */
package kd.fi.bcm.business.formula.calculate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.value.Value;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.ICustomerFormat;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.Functional;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

public abstract class AbstractCalculate<T extends Formula> implements ICalculateHandle<T> {

    protected ICalContext _ctx;
    protected List<T> originalFormulas;
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractCalculate.class);
    /**
     * Created on first use by getFelEngine and reused for every later parameter.
     */
    protected FelCalculateEngine engine;
    /**
     * Decides whether calculate evaluates parameters; initEvn takes it from the "cellCal"
     * property, defaulting to TRUE when that is absent.
     */
    protected Boolean cellCal;

    /**
     * 初始化
     *
     * @param ctx      上下文
     * @param formulas 公式
     */
    @Override
    public void initEvn(ICalContext ctx, List<T> formulas) {
        this._ctx = ctx;
        this.originalFormulas = formulas;
        cellCal= _ctx.getProperty("cellCal") == null ? Boolean.TRUE : (Boolean) _ctx.getProperty("cellCal");
        // Binding runs here, so calculate later works on parameters already filled or rewritten
        // from the nested data.
        this.handleNestParam();
    }

    @Override
    public void calculate() {
        try {
            originalFormulas.forEach(f -> {
                if(!f.hasException() && cellCal) {
                    // Only BinaryOperationExpr parameters are evaluated. The first error on a
                    // parameter that cannot accept one marks the formula and stops the loop, while
                    // an accepted error is stored as that parameter's value.
                    for (int i = 0; i < f.getParamList().size(); i++) {
                        ParamItem item = f.getParamList().get(i);
                        if (item.getParam() instanceof BinaryOperationExpr) {
                            Object va = getFelEngine().calculate(item.getParam().toString());
                            if (va instanceof Exception && !f.iSParamCanAccExp(i)) {
                                log.error(String.format("[%s][%s] calculate error!", f, item.getParam()), (Throwable) va);
                                f.setException((Exception) va);
                                break;
                            }
                            item.fixParam(va);
                        }
                    }
                }
                // The default handler runs for every formula, including those skipped above
                // because of an exception or a false cellCal.
                if (_ctx.getDefaultParamHandle() != null) {
                    _ctx.getDefaultParamHandle().handle(f);
                }
            });
            initFormula();
        } catch (Exception e) {
            originalFormulas.forEach(f -> {
                f.setException(e);
                log.error(String.format(this.getClass().getSimpleName() + "::initFormula() error:%s", f.toString()), e);
            });
        }

        // 每批次处理一定数量的公式
        List<T> execFormulas = new ArrayList<>();
        // Without a "dcsize" property all eligible formulas go into one batch. With it, a batch
        // runs as soon as it holds dcsize formulas, so 25 formulas with dcsize 10 run as batches
        // of 10, 10 and 5.
        boolean hasDcSize = _ctx.getProperty("dcsize") != null;
        int dcsize = hasDcSize ? (Integer) _ctx.getProperty("dcsize") : 10000;
        this.originalFormulas.forEach(f -> {
            // IFFormula instances are executed even when they already carry an exception.
            if (!f.hasException() || (f instanceof IFFormula)) {
                execFormulas.add(f);
                if (hasDcSize && execFormulas.size() >= dcsize) {
                    doCaculate(execFormulas);
                }
            }
        });
        if (!execFormulas.isEmpty()){
            doCaculate(execFormulas);
        }
    }

    private void doCaculate(List<T> execFormulas) {
        try {
            execCalculate(execFormulas); // 具体算法
        } catch (Exception e) {
            log.error(e);
            execFormulas.forEach(f -> {
                f.setException(e);
            });
            return;
        }finally{
            // Clearing in finally empties the shared list after each batch, failed or not, so
            // calculate can keep filling it for the next batch.
            execFormulas.clear();
        }
    }

    /**
     * 第一次处理，给出FormulaParam 与 ParamItem 的绑定关系，后续只需要填充返回值即可。
     */
    protected void handleNestParam() {
        if (_ctx.getNestDataProvider() == null) {
            return;
        }
        if (originalFormulas != null) {
            this.originalFormulas.forEach(f -> {
                walkFormulaParam(f);
            });
        }
    }

    private void walkFormulaParam(Formula f) {
        if (f.getParamList() != null) {
            // pIndex gives each parameter's position for hasHandleParamItemBySelf; once the
            // formula has an exception, its later parameters are skipped.
            int pIndex = -1;
            for (ParamItem p : f.getParamList()) {
                pIndex++;
                if (p.getParam() instanceof Expression && !f.hasException()) {
                    walkFormulaExpress(f, (Expression) p.getParam(), p, pIndex);
                }
            }
        }
    }

    private void walkFormulaExpress(Formula f, Expression exprs, ParamItem p, int pIndex) {

        if (Functional.class.isAssignableFrom(exprs.getClass())) {
            String uuid = exprs.getUUID();
            if (!f.hasHandleParamItemBySelf(p, pIndex)) {
                Object refValue = getRefValue(uuid, p);
                // Without "rptignorerror", a lookup error marks the parameter, keeps the first
                // exception on the formula and leaves the parameter unbound. With it, the message
                // is recorded and the parameter takes the zero constant.
                if (refValue instanceof Exception) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(exprs);
                    msg.append(':');
                    msg.append(((Exception) refValue).getMessage());
                    // 忽略错误，则该公式返回0
                    if (_ctx.getProperty("rptignorerror") == null) {
                        p.setErrorMsg(msg);
                        if (f.getException() == null) {
                            f.setException((Exception) refValue);
                        }
                        return;
                    } else {
                        f.setExceptionMsg(msg.toString());
                        refValue = BCMConstant.Zero;
                    }
                } else if (_ctx.getProperty("rptignorerror") != null && _ctx.getCalculateService().getErrorMsg().containsKey(uuid)) {
                    f.setExceptionMsg(_ctx.getCalculateService().getErrorMsg().get(uuid));
                }
                p.fixParam(refValue);
            }
        } else if (exprs instanceof BinaryOperationExpr || p.getParam() instanceof UnaryOperationExpr) {

            StringBuffer buffer = new StringBuffer();
            // The expression is written back to text with each nested function replaced by its
            // provider value, so the text can be parsed again as plain values.
            exprs.output(buffer, new ICustomerFormat() {

                @Override
                public void beforeOutput(Expression ex, StringBuffer sb) {

                }

                @Override
                public void afterOutput(Expression ex, StringBuffer sb) {

                }

                @Override
                public String formatOP(String op) {
                    return op;
                }

                @Override
                public boolean isOutputValueExpress() {
                    return true;
                }

                @Override
                public void outputValueOnNestExpress(Expression ex, StringBuffer sb) {
                    // BigDecimals are written in plain notation, strings in double quotes and
                    // other values as they are. On an error in ignore mode a 0 is written instead,
                    // and the message follows any existing exception message.
                    if (ex instanceof Functional) {
                        Object re = _ctx.getNestDataProvider().get(ex.getUUID());
                        if (re instanceof Exception) {
                            StringBuilder msg = new StringBuilder();
                            if (f.getException() != null) {
                                msg.append(f.getException().getMessage());
                                msg.append(';');
                            }
                            msg.append(ex);
                            msg.append(':');
                            msg.append(((Exception) re).getMessage());
                            if (_ctx.getProperty("rptignorerror") == null) {
                                p.setErrorMsg(msg);
                                if (f.getException() == null) {
                                    f.setException((Exception) re);
                                }
                            } else {
                                sb.append(BigDecimal.ZERO);
                                f.setExceptionMsg(msg.toString());
                            }
                        } else {
                            if (_ctx.getProperty("rptignorerror") != null && _ctx.getCalculateService().getErrorMsg().containsKey(ex.getUUID())) {
                                f.setExceptionMsg(_ctx.getCalculateService().getErrorMsg().get(ex.getUUID()));
                            }
                            if (re instanceof BigDecimal) {
                                sb.append(((BigDecimal) re).toPlainString());
                            } else if (re instanceof String) {
                                sb.append('"').append(re).append('"');
                            } else {
                                sb.append(re);
                            }
                        }
                    }
                }
            });

            // A parameter with an error keeps its original expression. Otherwise the rendered text
            // is parsed and replaces it, and a parse failure is set on the formula.
            if (f.hasException() || p.getErrorMsg() != null) {
                return;
            }

            try {
                p.fixParam(ExcelFormulaPaserHelper.parse(buffer.toString()));
            } catch (Exception e) {
                f.setException(e);
            }
        }
    }

    protected Object getRefValue(String uuid, ParamItem p) {
        String param = p.getParam().toString();
        // Every "$" is removed from the parameter text, so "$A$1" is also looked up as "A1".
        if (param.contains("$")) {
            param = param.replace("$", "");
        }
        // Lookup tries the nested provider by uuid, then by parameter text, then the external
        // provider in the same order. The first hit wins even if its value is an exception, and no
        // hit throws.
        if (isExistOnNestDataProvider(uuid)) {
            return _ctx.getNestDataProvider().get(uuid);
        } else if (isExistOnNestDataProvider(param)) {
            return _ctx.getNestDataProvider().get(param);
        } else if (isExistOnExternalDataProvider(uuid)) {
            return _ctx.getExternalDataProvider().get(uuid);
        } else if (isExistOnExternalDataProvider(param)) {
            return _ctx.getExternalDataProvider().get(param);
        }
        throw new RuntimeException(String.format("not fount relation param[%s] value in NestDataProvider.", param));
    }

    private boolean isExistOnNestDataProvider(String uuid) {
        return _ctx.getNestDataProvider() != null && _ctx.getNestDataProvider().containsKey(uuid);
    }

    private boolean isExistOnExternalDataProvider(String uuid) {
        return _ctx.getExternalDataProvider() != null && _ctx.getExternalDataProvider().containsKey(uuid);
    }

    protected abstract void execCalculate(List<T> formulas);

    protected abstract void initFormula();

    protected FelCalculateEngine getFelEngine() {
        if (engine == null) {
            // The resolver passes each variable name both as uuid and as parameter text, and wraps
            // the value it finds in a Value.
            engine = FelCalculateEngine.engine(name -> new Value(getRefValue(name, new ParamItem(name))));
        }
        return engine;
    }
}
