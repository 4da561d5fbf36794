/*
 * Rewrites the rule expressions stored in the entries of elimination templates. Every template
 * with a non-empty entry rule expression is loaded; each row's expression is parsed and walked by
 * handlerExpression, which changes V calls in place and raises a shared flag. A changed row gets
 * the re-serialized expression text, and all templates with at least one changed row are saved
 * together in one call.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 合并抵消分录-规则表达式-单分录
 */
public class InvElimRuleExprUpgradeService extends BcmUpgradeService {

    /**
     * For V functions that have no string parameter starting with "AT.", this inserts "AT.ATTotal"
     * as the second parameter and saves the affected templates. Any error is rethrown, so success
     * is reported only when the templates were processed.
     */
    @Override
    public Map<String, Object> upgrade() {
        String atExpr = "AT.ATTotal";
        try {
            DynamicObject[] allDatas = getInvElimList();
            if (allDatas.length > 0) {
                List<DynamicObject> saveDatas = new ArrayList<DynamicObject>();
                // One flag serves every row and is reset before each walk, so it reports only the
                // current row's expression.
                AtomicBoolean atbool = new AtomicBoolean(false);
                for (DynamicObject dyn : allDatas) {
                    DynamicObjectCollection entry = dyn.getDynamicObjectCollection("invelimtplentry");
                    boolean needSave = false;
                    for (DynamicObject row : entry) {
                        String exprsrc = row.getString("ruleexprsource");
                        Expression exprs = ExcelFormulaPaserHelper.parse(exprsrc);
                        atbool.set(false);
                        this.handlerExpression(exprs, atExpr, atbool);
                        if (atbool.get()) {
                            needSave = true;
                            // The text is regenerated from the parsed tree, so the parameter
                            // inserted during the walk appears in what is saved.
                            row.set("ruleexprsource", exprs.toString());
                        }
                    }
                    if (needSave) {
                        saveDatas.add(dyn);
                    }
                }
                if (!saveDatas.isEmpty()) {
                    // Nothing is saved until every template has been processed, so an error during
                    // parsing leaves all templates unchanged.
                    SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return success();
    }

    /**
     * Only function nodes and binary operations are visited: binary operations recurse into both
     * sides, while a function node is handled only when it is V, and its own arguments are not
     * searched further.
     */
    private void handlerExpression(Expression exprs, String at, AtomicBoolean atbool) {
        if ((Object) exprs instanceof FunctionExpr) {
            FunctionExpr funcexpr = (FunctionExpr) (Object) exprs;
            // Upper-casing with the English locale makes the name check case-insensitive, so "v"
            // is treated the same as "V".
            String func = funcexpr.getFuncionName().toUpperCase(Locale.ENGLISH);
            if ("V".equals(func)) {
                List<Object> params = funcexpr.getParameters();
                // Any string argument beginning with "AT." counts as already present, whatever
                // follows the prefix.
                boolean hasAT = params.stream().anyMatch(o -> {
                    if (o instanceof StringExpr) {
                        String str = ((StringExpr) o).getValue();
                        return str.startsWith("AT.");
                    }
                    return false;
                });
                if (!hasAT) {
                    // Index 1 places the new string right after the first argument, e.g. arguments
                    // [x, y] become [x, "AT.ATTotal", y].
                    params.add(1, new StringExpr(at));
                    atbool.set(true);
                }
            }
        } else if (exprs instanceof BinaryOperationExpr) {
            this.handlerExpression(((BinaryOperationExpr) exprs).getLeft(), at, atbool);
            this.handlerExpression(((BinaryOperationExpr) exprs).getRight(), at, atbool);
        }
    }

    private DynamicObject[] getInvElimList() {
        // Templates are loaded only when an entry's rule expression is neither null nor an empty
        // string.
        QFilter qf = new QFilter("invelimtplentry.ruleexprsource", "is not null", null);
        qf.and("invelimtplentry.ruleexprsource", "!=", "");
        DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_invelimtemplate", "id,billno,name,invelimtplentry.ruleexprsource", qf.toArray());
        return datas;
    }
}
