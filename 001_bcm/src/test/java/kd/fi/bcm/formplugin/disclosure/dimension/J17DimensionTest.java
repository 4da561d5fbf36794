/*
 * All tests but the last read model100.json copied through J17Data, where disclosure model 22 is
 * built on model 100. The open helper starts the dimension manager with its two subordinate
 * checkboxes typed as booleans and appends each test's steps. Clicking a dimension node caches the
 * member form used for that dimension. The members are then shown as a tree in which each child's
 * pid is its parent's memberid.
 */
package kd.fi.bcm.formplugin.disclosure.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigEditPlugin;
import kd.fi.bcm.formplugin.disclosure.config.DMConfigListPlugin;
import kd.fi.bcm.formplugin.disclosure.model.DiscModelListPlugin;
import kd.fi.bcm.formplugin.disclosure.model.IsoModelListPlugin;

/**
 * J17: the dimensions of the model a disclosure model (22) is built on (bcm_model 100): DiscDimensionManagerPlugin lists them,
 * shows a dimension's members, the entity members of the focused organisation view, and exports; IsoModelListPlugin lists the
 * models that share the source model's data source; the model list deletes a model; a parameter is edited.
 */
class J17DimensionTest {

    /**
     * Returns a fresh copy on every call, so each run starts from the same stored state.
     */
    private static String data() throws Exception {
        return J17Data.copy("/j17/model100.json");
    }

    private static String open(String... steps) throws Exception {
        // The fixed head of every dimension-manager run; the two checkbox fields are typed as
        // booleans.
        String[] head = {"form", "fidm_dimension", DiscDimensionManagerPlugin.class.getName(), data(), "app:fidm", "param:dmmodelid=22",
                "field:includesubordinates=boolean", "field:includeextsubordinates=boolean"};
        // Steps follow the head in the order given.
        String[] all = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, all, head.length, steps.length);
        return Launcher.run(all);
    }

    @Test
    void aDimensionShowsItsMembersAndExportsThemThroughTheTemplatePicker() throws Exception {
        // Node 301 uses the scene member form; bar_export then exports the member selected in the
        // shown tree.
        String out = open("nodeclick:treeviewap=301", "show:treeentryentity", "item:bar_export");
        assertTrue(out.contains("pageCache.put: memberformCache = bcm_scenemembertree\n"), out);
        // The root Scenario carries memberid 3011, and its child Actual points back to it through
        // pid.
        assertTrue(out.matches("(?s).*show: treeentryentity = \\[\\{number=Scenario, .*memberid=3011, .*\\{number=Actual, .*pid=3011}]\n.*"), out);
        // two import templates of the member form: the picker is shown for the selected member
        assertTrue(out.endsWith("showForm: bcm_selectexporttemplate {selectData=[3011], billFormId=bcm_scenememberimp, modelId=100, schemeId=null, TemplateType=IMPT}\n"), out);
    }

    @Test
    void theEntityDimensionShowsTheMembersOfTheFirstEnabledOrganisationView() throws Exception {
        // Node 302 is the entity dimension.
        String out = open("nodeclick:treeviewap=302", "show:treeentryentity");
        // Organisation view 52 is cached as the clicked tree node.
        assertTrue(out.contains("pageCache.put: csltreenodeclick = 52\n"), out);
        // Group (memberid 3022) is the root, with North under it.
        assertTrue(out.matches("(?s).*show: treeentryentity = \\[\\{number=Group, .*memberid=3022, .*\\{number=North, .*pid=3022}]\n"), out);
    }

    @Test
    void theInternalCompanyDimensionListsTheMembersUnderItsFocusedTreeNode() throws Exception {
        // (select: names the list's entity, as its metadata does)
        String out = open("nodeclick:treeviewap=303", "select:billlistap=bcm_icmembertree:3032", "list@billlistap:number,name");
        // The split container that holds the member list is shown for this dimension.
        assertTrue(out.contains("setVisible: [splitcontainerap1] = true\n"), out);
        // Rows 3031 and 3032 are listed, with only the requested number and name beside the id.
        assertTrue(out.endsWith("row: {id=3031, number=ICEntity, name=IC entities}\nrow: {id=3032, number=ICNorth, name=IC North}\n"), out);
    }

    @Test
    void theExtensionDimensionShowsItsStructureAndListsItsTopLevels() throws Exception {
        String out = open("nodeclick:treeviewap=309", "select:extdimbilllistap=bcm_structofextend:3092", "list@extdimbilllistap:number,name");
        // The extension flag is cached, and its structure form is used as the member form.
        assertTrue(out.contains("pageCache.put: isExtDim = true\n"), out);
        assertTrue(out.contains("pageCache.put: memberformCache = bcm_structofextend\n"), out);
        // The rows of the extension structure list.
        assertTrue(out.endsWith("row: {id=3091, number=ExtRoot, name=Ext root}\nrow: {id=3092, number=Ext1, name=Ext one}\n"), out);
    }

    @Test
    void withoutADisclosureModelTheToolbarAsksForOne() throws Exception {
        // No dmmodelid parameter is given, so refreshing shows the missing-model tip.
        String out = Launcher.run("form", "fidm_dimension", DiscDimensionManagerPlugin.class.getName(), data(), "app:fidm",
                "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "item:baritemrefresh");
        assertTrue(out.endsWith("showTipNotification: “体系”不能为空。\n"), out);
    }

    @Test
    void theModelsOfTheSameDataSourceAreListedThatTheUserMaySee() throws Exception {
        // Refresh reloads the models that share the source model's data source.
        String out = Launcher.run("form", "fidm_isomodel", IsoModelListPlugin.class.getName(), data(), "app:fidm", "param:dmmodelid=22",
                "item:btn_refresh", "show:entryentity");
        // M1 (user's model permission) and the budget model B1; M3 of the same source has no permission for user 1
        assertTrue(out.matches("(?s).*show: entryentity = \\[\\{number=M1, .*datasource=Source1, .*apptype=合并体系}, \\{number=B1, .*apptype=预算体系}]\n"), out);
    }

    @Test
    void aDisabledModelIsDeletedWithItsAdministratorButNotTheCurrentOne() throws Exception {
        String data = data();
        // Deleting 22, the current model, is refused with a tip. Deleting 23 asks for confirmation
        // and succeeds once confirmed.
        String out = Launcher.run("form", "fidm_modellist", DiscModelListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "select:billlistap=fidm_model:22", "item:btn_delete", "select:billlistap=fidm_model:23", "item:btn_delete", "confirm:btn_delete=Yes");
        assertTrue(out.endsWith("showTipNotification: 当前模型不可删除。\nshowConfirm: 确认是否删除 [btn_delete]\nshowSuccessNotification: 删除成功。\n"), out);
        String stored = J17Data.stored(data);
        // Model 23 and record 930 are gone from the file, while model 22 stays.
        assertTrue(stored.contains("\"id\":22,") && !stored.contains("\"id\":23,") && !stored.contains("\"id\":930,"), stored);
    }

    @Test
    void theFileEditingParameterIsSavedAndListedByItsCaption() throws Exception {
        // Plain J17 data, not model100.json.
        String data = J17Data.copy();
        // Setting 1 selects the caption that the list later shows for FIDM01.
        String save = Launcher.run("form", "fidm_configsetting", DMConfigEditPlugin.class.getName(), data, "app:fidm", "param:modelId=0",
                "param:paramNumber=FIDM01", "set:config=1", "click:btnsave");
        assertTrue(save.endsWith("returnDataToParent: true\n"), save);
        // the list opens the editor of the clicked row and lists the saved value when it comes back
        String list = Launcher.run("form", "fidm_config", DMConfigListPlugin.class.getName(), data, "app:fidm", "rowclick:entryentity=0",
                "closed:fidm_configsetting=true", "show:entryentity");
        // The list opens the editor for row 0, and once the closed step reports true it shows the
        // save notice.
        assertTrue(list.contains("showForm: fidm_configsetting {paramNumber=FIDM01, modelId=0}\nshowSuccessNotification: 保存成功。\n"), list);
        // FIDM01 now shows the caption of setting 1 in place of its default.
        assertTrue(list.contains("{number=FIDM01, name=文件编辑方式, configname=在线WPS文档,"), list);
    }
}
