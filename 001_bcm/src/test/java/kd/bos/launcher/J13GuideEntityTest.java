/*
 * Checks the licence refusal through the launcher, then builds the list's show parameters as the
 * guide page passes them: the guide flag and a serialised map holding model 1001 and entity 1501.
 * It fires the host's events and a change of the model field by hand, then reads the organisations
 * the plugin put into the page cache.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.j08.J08Data;

/** J13: the list of offset entries opened from the guide page of model 1001 (j08/gateadjust.json) starts on the guide's entity. */
class J13GuideEntityTest {

    @Test
    void theListOpenedFromTheGuideStartsOnTheGuidesEntity() throws Exception {
        assertTrue(Launcher.run("form", "bcm_rptadjustentry_offset", RptAdjustdListPlugin.class.getName(), "data:" + J08Data.join("../j08/gateadjust.json",
                "../j13/adjlist.json"), "app:bcm", "param:KEY_MODEL_ID=1001").contains("cancelOpen: No licence."));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rptadjustentry_offset");
        parameter.setAppId("bcm");
        parameter.setCustomParam("KEY_MODEL_ID", 1001L);
        // The map is serialised with ObjectSerialUtil, and the cached selection is read back with
        // the same helper.
        Map<String, Object> common = new HashMap<>();
        common.put("model", 1001L);
        common.put("entity", 1501L);
        parameter.setCustomParam(GuidePageUtils.FROM_GUIDE_PAGE, "true");
        parameter.setCustomParam(GuidePageUtils.COMMON_GUIDE_PAGE, ObjectSerialUtil.toByteSerialized(common));
        // Registers the control types the view hands out, keyed by the control keys the plugin
        // asks for.
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", BillList.class);
        controls.put("filtercontainerap", FilterContainer.class);
        controls.put("treeview_entity", TreeView.class);
        controls.put("entitysearchap", Search.class);
        controls.put("templatecatalog", BasedataEdit.class);
        controls.put("cslscheme", BasedataEdit.class);
        controls.put("body", SplitContainer.class);
        RecordingView view = new RecordingView(controls, parameter);
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.afterBindData(new EventObject(view));
        // The model is set on the data entity and the change event is fired by hand, with old
        // value null and the loaded model as new value, as the host would after a field edit.
        Object model = BusinessDataServiceHelper.loadSingle(1001L, "bcm_model");
        view.getModel().getDataEntity().set("model", model);
        plugin.propertyChanged(new PropertyChangedArgs(view.getModel(), new DynamicProperty("model", Object.class, null),
                new ChangeData[] {new ChangeData(view.getModel().getDataEntity(), 0, null, model)}));
        // Entity id 1501 from the guide map comes back as the string "1501" in a one-item list.
        assertEquals(Arrays.asList("1501"), ObjectSerialUtil.deSerializedBytes(view.getPageCache().get("selectorgs")));
    }
}
