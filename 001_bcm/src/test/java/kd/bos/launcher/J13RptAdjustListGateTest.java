/*
 * Opens the offset-entry list in two phases: first through Launcher.run, which must report the
 * licence refusal, then by hand. In the second phase it builds a ListShowParameter and a
 * RecordingView with the list's controls, registers the plugin, and fires its lifecycle events in
 * host order before choosing model 1001 through propertyChanged. The other J13 list tests reuse
 * behindTheGate to get a page in that state.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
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
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.j13.J13Data;

/** J13: the licensed list of offset entries is refused under its id; behind the gate its toolbar needs the whole context. */
class J13RptAdjustListGateTest {

    @Test
    void refusedUnderItsIdAndBehindTheGateAnActionWantsTheWholeContext() throws Exception {
        RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();
        // Only the model is chosen here, so the scenario, year, period, scheme and organisation
        // view are still empty when btn_addnew is clicked.
        RecordingView view = behindTheGate(J13Data.copy("adjustlist.json"), plugin);
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), "btn_addnew", "btn_addnew"));
        assertTrue(view.out.toString().endsWith("showTipNotification: 体系、情景、财年、期间、组织视图为必选项。\n"), view.out.toString());
    }

    /** Refused under its id by the launcher; then the list's later events, as the host fires them once the licence passed, up to model 1001 chosen. */
    static RecordingView behindTheGate(Path data, RptAdjustdListPlugin plugin) throws Exception {
        // The same form id, plugin class and model parameter that are used by hand below, passed
        // through the launcher to prove it cancels the open.
        String out = Launcher.run("form", "bcm_rptadjustentry_offset", RptAdjustdListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1001");
        assertTrue(out.contains("cancelOpen: No licence."), out);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rptadjustentry_offset");
        parameter.setAppId("bcm");
        parameter.setCustomParam("KEY_MODEL_ID", 1001L);
        // Only these controls get typed instances. The RecordingView serves the toolbar and any
        // other key itself.
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("billlistap", BillList.class);
        controls.put("filtercontainerap", FilterContainer.class);
        controls.put("treeview_entity", TreeView.class);
        controls.put("entitysearchap", Search.class);
        controls.put("templatecatalog", BasedataEdit.class);
        controls.put("cslscheme", BasedataEdit.class);
        controls.put("body", SplitContainer.class);
        RecordingView view = new RecordingView(controls, parameter);
        // The plugin is registered with the view's plugin proxy and also given the view directly,
        // so it is reachable both through the view's events and through its own getView.
        view.getService(FormViewPluginProxy.class).registerPlugIn(plugin);
        plugin.setView(view);
        // The order initialize, registerListener, afterCreateNewData, afterBindData mirrors the
        // host's open sequence, and each step can rely on what the earlier one set up.
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view.getModel()));
        plugin.afterBindData(new EventObject(view));
        Object model = BusinessDataServiceHelper.loadSingle(1001L, "bcm_model");
        // The change event reports an old value of null and the loaded model as the new value at
        // row 0 of the data entity.
        PropertyChangedArgs change = new PropertyChangedArgs(view.getModel(), new DynamicProperty("model", Object.class, null),
                new ChangeData[] {new ChangeData(view.getModel().getDataEntity(), 0, null, model)});
        // The entity is updated before propertyChanged fires, so a handler reading the field sees
        // model 1001.
        view.getModel().getDataEntity().set("model", model);
        plugin.propertyChanged(change);
        return view;
    }
}
