/*
 * Runs registered spreadsheet validators in turn over one adjustment model and sheet, and every
 * validator shares this executor's error catcher and operation context. Validators must be added
 * with addValidator before excute is called. Each validator is given the model and sheet just
 * before its validate call. Once the shared catcher reports failure, the remaining validators are
 * skipped.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashMap;
import java.util.List;

import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * @Description 调整表格校验器的执行
 */
public class AdjustSpreadValidatorExecute {

    private final AdjustOperationContext ctx;

    private final AdjustModel adjustModel;

    private final Sheet sheet;

    /**
     * Null until excute runs; then taken from the first executed validator whose getEffectRows
     * returns a non-null list, and never replaced after that.
     */
    private List<Integer> effectRowList;
    /**
     * 记录所有校验器
     */
    private final LinkedHashMap<Class<? extends AbstractSpreadValidator>, AbstractSpreadValidator> validators = new LinkedHashMap<>(16);
    /**
     * 报错处理
     */
    protected AdjustErrorCatcher errorCatcher;

    public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustModel adjustModel, Sheet sheet) {
        // A fresh context is built from the adjustment's model id when the caller supplies none.
        this(errorCatcher, new AdjustOperationContext(Long.valueOf(adjustModel.getModelId()))
            , adjustModel, sheet);
    }

    public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet) {
        this.adjustModel = adjustModel;
        this.sheet = sheet;
        this.ctx = ctx;
        this.errorCatcher = errorCatcher;
    }

    public AdjustErrorCatcher getErrorCatcher() {
        return errorCatcher;
    }

    public void addValidator(AbstractSpreadValidator validator) {
        validator.setErrorCatcher(getErrorCatcher());
        validator.setCtx(ctx);
        // The map is keyed by validator class, so adding a second instance of a class replaces the
        // first but keeps the first one's position in the run order.
        validators.put(validator.getClass(), validator);
    }

    public void excute() {
        validators.forEach((type, validator) -> {
            // forEach still visits every entry, but after the first reported error the rest do
            // nothing.
            if (isSuccess()) {
                // 设置校验数据
                validator.setCheckData(adjustModel, sheet);
                // 触发校验
                validator.validate();
                // 设置用于受影响的单元格
                if (effectRowList == null) {
                    effectRowList = validator.getEffectRows();
                }
            }
        });
    }

    public boolean isSuccess() {
        return getErrorCatcher().isSuccess();
    }

    public String getOperationKey() {
        return (String) ctx.getProperty("OperationKey");
    }

    public void setOperationKey(String operationKey) {
        // Old values are removed first so that the key holds only the new operation key.
        ctx.getUserObject().removeAll("OperationKey");
        ctx.addUserObject("OperationKey", operationKey);
    }

    public List<Integer> getEffectRows() {
        return effectRowList;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }
}
