/*
 * Drives the share-case basedata field on a form view, whose control key is fixed as "sharecase".
 * It narrows the selectable cases by model, resets the field to the model's default case when a
 * model is picked, rolls back a cleared value and reads the chosen case id. All methods act on the
 * same view and control key.
 */
package kd.fi.bcm.business.invest.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.model.InvShareCase;

public class InvShareCaseF7Com {

    private IFormView view;
    private String sign;

    public InvShareCaseF7Com(IFormView view) {
        this.view = view;
        this.sign = "sharecase";
    }

    /**
     * Replaces the control's filter list with the single scope filter of the model.
     */
    public void registerF7Filter(long modelId) {
        // 注册方案范围过滤条件
        BasedataEdit shareCase = (BasedataEdit) view.getControl(sign);
        QFilter modelFilter = InvShareCaseHelper.getScopeFilter(modelId);
        ArrayList<QFilter> filters = Lists.newArrayList(modelFilter);
        shareCase.setQFilters(filters);
    }

    /**
     * Uses setQFilter with the model filter from the share-case set helper, unlike the list form
     * used by registerF7Filter.
     */
    public void registerModelFilter(long modelId) {
        // 添加体系过滤条件
        QFilter model = InvShareCaseSetHelper.getModelFilter(modelId);
        BasedataEdit shareCase = (BasedataEdit) view.getControl(sign);
        shareCase.setQFilter(model);
    }

    public void resetDefaultShareCase(String modelSign) {
        // When no model is chosen, the share-case field is left as it is.
        Object value = view.getModel().getValue(modelSign);
        if (value == null) {
            return;
        }
        DynamicObject modelDy = (DynamicObject) value;
        InvShareCase invShareCase = InvShareCaseHelper.getDefaultCaseBy(modelDy.getLong("id"));
        // The value is set between beginInit and endInit, so no change events fire for the field;
        // updateView then refreshes it on screen.
        view.getModel().beginInit();
        view.getModel().setValue(sign, invShareCase.getId());
        view.getModel().endInit();
        view.updateView(sign);
    }

    public void registerActionAfterModelChange(String modelSign) {
        // 体系变化后重置默认方案
        BasedataEdit modelEdit = (BasedataEdit) view.getControl(modelSign);
        // Fires after an F7 pick on the model control, not on every change of its value.
        modelEdit.addAfterF7SelectListener(afterF7SelectEvent -> resetDefaultShareCase(modelSign));
    }

    public void propertyChanged(PropertyChangedArgs e, Consumer<DynamicObject> func) {
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
        if (newValue == null) {
            // 回滚
            view.getModel().setValue(sign, changeSet[0].getOldValue());
        } else {
            func.accept(newValue);
        }
    }
    
    public long getShareCaseId(){
        DynamicObject shareCase = (DynamicObject) view.getModel().getValue(sign);
        // Returns 0 when no case is chosen.
        return shareCase == null ? 0l : shareCase.getLong("id");
    }

}
