/*
 * Copies a disclosure variable or template under a new number and name entered in a dialog.
 * Clicking OK checks that both fields are filled and that the number has a valid format. copyData
 * then looks for the number in the target entity within the same model and calls DiscTemplateUtil
 * to make the copy. After a successful copy the dialog returns true to its parent and closes. The
 * model id, copy type and source id all come from the opener's custom parameters.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DisclosureCopyEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateUtil;

/**
 * @description 复制披露设计
 */
public class DisclosureDataCopy extends AbstractFormPlugin {

    /**
     * 保存按钮
     */
    private static final String btnok = "btnok";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click handles no other control.
        this.addClickListeners(btnok);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case btnok:
                Save();
                break;
            default:
                break;
        }
    }

    /**
     * 执行保存事件
     */
    private void Save() {
        String newNumber = this.getModel().getValue("number").toString();
        String newName = getModel().getValue("name").toString();
        if (StringUtils.isEmpty(newNumber) || StringUtils.isEmpty(newName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码和名称。", "DisclosureDataCopy_2", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // check 编码
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if (!(matcher.matches() && !newNumber.contains("..") && !newNumber.startsWith(".") && !newNumber.startsWith("-"))) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "DisclosureDataCopy_0", "fi-bcm-formplugin", new Object[0]), 5000);
            return;
        }
        // On a duplicate number the dialog stays open so the user can enter another number.
        if (copyData(newNumber, newName)) {
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }

    /**
     * 实体复制
     *
     * @param newNumber
     * @param newName
     * @return
     */
    private boolean copyData(String newNumber, String newName) {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("dmmodelid");
        String type = (String) this.getView().getFormShowParameter().getCustomParam("copyType");
        Long copyId = (Long) this.getView().getFormShowParameter().getCustomParam("copyId");

        // The copy type decides the entity, and a number counts as a duplicate only within the
        // same model.
        if (DisclosureCopyEnum.Variable.getType().equals(type)) {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", newNumber);
            if (QueryServiceHelper.exists("fidm_disc_variable", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DisclosureDataCopy_1", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            DiscTemplateUtil.copyVariable(copyId, newNumber, newName);
            return true;
        } else if (DisclosureCopyEnum.Template.getType().equals(type)) {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("number", "=", newNumber);
            if (QueryServiceHelper.exists("fidm_template", qf.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同编码的数据，请修改。", "DisclosureDataCopy_1", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            // Templates are copied from the full loaded object, while variables are copied by id
            // alone.
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(copyId, "fidm_template");
            if (templateDy != null) {
                DiscTemplateUtil.copyTempalte(templateDy, newNumber, newName);
            }
            return true;
        } else {
            // Any copy type other than variable or template throws instead of returning false.
            throw new KDBizException(ResManager.loadKDString("未实现此实体复制业务。", "DisclosureDataCopy_3", "fi-bcm-formplugin", new Object[0]));
        }
    }
}
