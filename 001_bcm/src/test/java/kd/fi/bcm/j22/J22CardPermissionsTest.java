/*
 * Runs the home card content form and the component library backup form through Launcher against a
 * store that adds a hidden permission class, module roles and card permissions. Assertions read
 * the F7 filter text, tips and cancel messages from the output, and check that the store gained no
 * card link. One test swaps in card_save_only.json and another swaps in library_closed.json,
 * changing which permission items the roles hold.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.apphome.FarPublishContentPlugin;
import kd.fi.bcm.formplugin.faranalysis.moudle.ModuleReportityBakPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J22: the analysis model 11 of j22/far_analysis_store.json (library component MOD1 of j22/far_variables_module.json) with the hidden
 * permission class 950 of j22/far_permclass.json,
 * which j22/far_module_roles.json puts on module catalog 911; user 1's role R1 is assigned on model 11 only (user 2's on model 12) and holds the
 * view item of far_publishcardcontent, not its save item.
 */
class J22CardPermissionsTest {

    /**
     * Four files joined: the analysis store, the library component, permission class 950 and the
     * role assignments placing it on catalog 911.
     */
    private static Path data() throws Exception {
        return J08Data.join("../j22/far_analysis_store.json", "../j22/far_variables_module.json", "../j22/far_permclass.json", "../j22/far_module_roles.json");
    }

    /** The model picker of a home card's content offers the FAR and shared models the user's roles are on; the catalog picker of a component saved to the library leaves out catalogs without rights. */
    @Test
    void theCardsModelAndTheComponentsCatalogPickersLeaveOutWhatTheUserHasNoRightsIn() throws Exception {
        Path data = data();
        String card = Launcher.run("form", "far_publishcardcontent", FarPublishContentPlugin.class.getName(), "data:" + data, "app:far", "param:card=900",
                "cache:dmmodelid=11", "field:dmmodel=fidm_model", "f7:dmmodel");
        // Expected filter: apptype 3 or 2, and only model id 11, the one model on which this
        // user's role is assigned.
        assertTrue(card.endsWith("f7: dmmodel fidm_model {} [] [apptype in [3, 2], id in [11]]\n"), card);
        String module = Launcher.run("form", "far_module_reportity_bak", ModuleReportityBakPlugin.class.getName(), "data:" + data, "app:far", "param:modelId=11",
                "field:catalog=fidm_modulecatalog", "f7:catalog");
        // Catalog 911 carries the hidden permission class, so the catalog filter excludes it next
        // to model 11 and catalogtype 1.
        assertTrue(module.endsWith("f7: catalog fidm_modulecatalog {} [] [model = 11 and (catalogtype = 1) and (id not in [911])]\n"), module);
    }

    /**
     * Confirming a home card's content (far_publishcardcontent, confirm) needs the save item: a user whose roles hold the view item only is told
     * to get it, and the chosen component MOD1 is not bound; with the save item only (j22/card_save_only.json) the form does not open.
     */
    @Test
    void aCardIsNotConfirmedWithoutTheSavePermission() throws Exception {
        Path data = data();
        String out = Launcher.run("form", "far_publishcardcontent", FarPublishContentPlugin.class.getName(), "data:" + data, "app:far", "param:card=900",
                "cache:dmmodelid=11", "field:dmmodel=fidm_model", "click:moduleanalysis", "select:billlistap=fidm_modulerepository:920", "click:confirm");
        // The role holds only the view item, so confirm must stop at the save tip, and no data may
        // go back to the opener.
        assertTrue(out.endsWith("\nshowTipNotification: 请先配置发布首页卡片保存权限\n") && !out.contains("returnDataToParent"), out);
        // A missing far_moduleandcard array shows that no link from MOD1 to card 900 was written.
        assertNull(J08Data.read(data).get("far_moduleandcard"));
        String saveOnly = Launcher.run("form", "far_publishcardcontent", FarPublishContentPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/far_module_roles.json", "../j22/card_save_only.json"), "app:far", "param:card=900");
        // This store grants the save item without the view item. The form cancels its opening with
        // the view message and nothing else is output.
        assertTrue(saveOnly.trim().equals("cancelOpen: 您没有当前卡片的查看权限"), saveOnly);
    }

    /** The component tab of a home card's content lists the library only for users whose roles on the source model hold its view item (only role R9 does, j22/library_closed.json). */
    @Test
    void theComponentTabOfACardIsRefusedWithoutTheLibrarysViewItem() throws Exception {
        String out = Launcher.run("form", "far_publishcardcontent", FarPublishContentPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json",
                "../j22/far_module_roles.json", "../j22/library_closed.json"), "app:far", "param:card=900", "cache:dmmodelid=11", "field:dmmodel=fidm_model", "click:moduleanalysis");
        // Only role R9 holds the library's view item here, so the component tab throws the
        // no-permission exception before listing contenttype moduleanalysis.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 您没有此操作权限。\n") && !out.contains("contenttype = moduleanalysis"), out);
    }
}
