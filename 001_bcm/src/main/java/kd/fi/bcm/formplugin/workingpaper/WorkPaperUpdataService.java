/*
 * Loads the template record by the model's id and saves it back once. It copies the layout fields
 * when the report layout is empty and always clears the old-template flag.
 */
package kd.fi.bcm.formplugin.workingpaper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;

/**
 * Upgrades working paper templates saved in the old format: a template without report layout
 * takes its own layout as report layout, and is marked as new.
 */
public class WorkPaperUpdataService {

    public static boolean updateWorkPaperTemplate(TemplateModel template) {
        DynamicObject dyna = BusinessDataServiceHelper.loadSingle(template.getId(), "bcm_templateentity");
        // A template not found in storage returns false and saves nothing.
        if (dyna == null) {
            return false;
        }
        // An existing report layout is kept; only an empty one is filled, and rptspreadjson is
        // copied only in that same case.
        if (StringUtils.isEmpty(dyna.getString("rptdata"))) {
            dyna.set("rptdata", dyna.getString("data"));
            dyna.set("rptspreadjson", dyna.getString("spreadjson"));
        }
        // The flag is cleared and saved even when nothing was copied, so repeated calls return
        // true and leave the layout as it was.
        dyna.set("isoldtemplate", false);
        SaveServiceHelper.save(new DynamicObject[]{dyna});
        return true;
    }
}
