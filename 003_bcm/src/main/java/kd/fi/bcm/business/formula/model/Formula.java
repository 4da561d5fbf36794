/*
 * Abstract base for formula models. It stores the parameter list passed to initParam, the computed
 * value or an exception, a UUID, a calculation level and message strings, and leaves getName,
 * getKey and fillBack to subclasses. getValue returns the exception in place of the value once one
 * is set. toString and formatParam render the parameters for display and for outside use.
 */
package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.external.IFormatParam;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 公式模型基类
 *
 */
public abstract class Formula implements IFormula, IFormatParam {
    private Object value;
    private ParamList params;
    private Exception exception;
    protected ICalContext ctx;
    private String uuid;
    private int calcLevel = 0;  //计算层次
    private String exceptionMsg;
    private String logMsg;


    @Override
    public void initParam(ParamList params) {
        this.params = params;
    }


    @Override
    public <T> T getValue() {
        // The exception takes precedence: once setException has stored a non-null exception,
        // callers get that exception back, cast to T, even if a value was set as well.
        return hasException() ? (T) exception : (T) value;
    }

    @Override
    public ParamList getParamList() {
        return params;
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getUUID() {
        return this.uuid;
    }

    @Override
    public String toString() {
        // initParam must run first because params is read directly. Numbers and booleans are
        // written bare and everything else is wrapped in double quotes, so a formula X with
        // parameters 1, A and true prints X(1,"A",true).
        List<String> list = params.stream().map(p -> {
            if(p.getParam() instanceof Number ||  p.getParam() instanceof Boolean){
                return p.toString();
            } else {
                StringBuilder temp=new StringBuilder("\"");
                temp.append(p.toString());
                temp.append("\"");
                return temp.toString();
            }
        }).collect(Collectors.toList());
        return getName() + "(" + String.join(",", list) + ")";
    }

    public String toBizRuleFormulaString(String formulaName) {
        // Renders the parameters exactly as toString does, but uses the caller's name in place of
        // getName().
        List<String> list = params.stream().map(p -> {
            if(p.getParam() instanceof Number ||  p.getParam() instanceof Boolean){
                return p.toString();
            } else {
                StringBuilder temp=new StringBuilder("\"");
                temp.append(p.toString());
                temp.append("\"");
                return temp.toString();
            }
        }).collect(Collectors.toList());
        return formulaName + "(" + String.join(",", list) + ")";
    }

    @Override
    public void setCalcLevel(int level) {
        this.calcLevel = level;
    }

    @Override
    public int getCalcLevel() {
        return this.calcLevel;
    }

    @Override
    public String getExceptionMsg() {
        return exceptionMsg;
    }

    @Override
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    @Override
    public String getLogMsg() {
        return logMsg;
    }

    @Override
    public void setLogMsg(String logMsg) {
        this.logMsg = logMsg;
    }

    @Override
    public List<Object> formatParam() {
        // Adds one entry per parameter: a StringExpr adds its own value, any other object its
        // toString, and null an empty string, so the list length always equals the parameter
        // count.
        List<Object> params = new ArrayList<>();
        this.getParamList().forEach(pitem -> {
            Object p = pitem.getParam();
            if(p instanceof StringExpr) {
                params.add(((StringExpr) p).getValue());
            } else if(p != null){
                params.add(p.toString());
            } else {
                params.add("");
            }
        });
        return params;
    }

    public boolean iSParamCanAccExp(int index) {
        // Returns false for any index unless a subclass overrides it.
        return false;
    }
}
