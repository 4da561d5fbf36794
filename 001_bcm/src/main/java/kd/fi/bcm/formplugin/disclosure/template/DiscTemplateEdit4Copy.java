/*
 * Handles the OK button of the copy dialog for a disclosure template. It checks the new number and
 * name, rejects a number already used in the same model, then loads the template named by the
 * templateId parameter and copies it. If the classname parameter names the analysis design list,
 * AnalysisCommonOperateHelper makes the copy and a success tip is shown; otherwise
 * DiscTemplateUtil makes the copy. In both cases Boolean.TRUE is returned to the parent and the
 * dialog closes.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.EventObject;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;

public class DiscTemplateEdit4Copy extends AbstractFormPlugin {
    /**
     * Value of the classname custom parameter that sends a copy to the analysis helper.
     */
    private static final String CLASSNAME_ANALYSISDESIGN = "kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        if("btnok".equals(key)){

            String newNumber = this.getModel().getValue("number").toString();
            String newName = this.getModel().getValue("name").toString();
            // Both the number and the name must be non-empty.
            if(!StringUtils.isNotEmpty(newNumber) || !StringUtils.isNotEmpty(newName)){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u548c\u540d\u79f0\u3002", "DiscTemplateEdit4Copy_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The number may contain only ASCII letters, digits, '.' and '-'. The extra checks
            // below also reject a leading '.' or '-' and any '..'. Example: "A-1.2" passes, while
            // ".A", "-A" and "A..B" fail.
            String regEx="^(?!_)[-a-zA-Z0-9.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(newNumber);
            if(!matcher.matches() ||newNumber.contains("..")
                    || newNumber.startsWith(".")|| newNumber.startsWith("-")){
                this.getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u53ea\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\uff0c\u4e0d\u53ef\u4ee5\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e0d\u53ef\u8fde\u7eed\u3002", "DiscTemplateEdit4Copy_0", "fi-bcm-formplugin", new Object[0]),5000);
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long modelId = (Long) customParams.get("modelId");
            Object templateId = customParams.get("templateId");
            Object sourceClassName = customParams.get("classname");
            // Numbers only need to be unique within a model, not across models.
            QFilter qf = new QFilter("model","=",modelId);
            qf.and("number","=",newNumber);
            if(QueryServiceHelper.exists("fidm_template",qf.toArray())){
                this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u5b58\u5728\u76f8\u540c\u7f16\u7801\u7684\u6570\u636e\uff0c\u8bf7\u4fee\u6539\u3002", "DiscTemplateEdit4Copy_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // The source template is loaded by the id passed in from the opening form.
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(templateId,"fidm_template");
            if (CLASSNAME_ANALYSISDESIGN.equals(sourceClassName)){
                AnalysisCommonOperateHelper.copyTempalte(templateDy, newNumber, newName);
                this.getView().showSuccessNotification(ResManager.loadKDString("\u590d\u5236\u6210\u529f\u3002", "AnalysisDesignListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }else{
                // Unlike the analysis branch, this branch shows no success tip.
                DiscTemplateUtil.copyTempalte(templateDy, newNumber, newName);
            }

            // TRUE tells the parent that a copy was made.
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }

}
