/*
 * Opens the mapping list with nothing ticked and fires export and then copy. It checks that each
 * one only shows a tip, with no download and no copied mapping in the store.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.J22Files;
import kd.fi.bcm.formplugin.linkagemapping.LinkageMappingListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J25: the mapping list (bcm_linkagemappinglist, LM-01 of j22/linkage_list_mappings.json) exports and copies only ticked mappings. */
class J25ListRefusalsTest {

    @Test
    void exportAndCopyWantAMappingTicked() throws Exception {
        Path data = J22Files.copy("linkage_list_mappings.json");
        // The last slot is left blank and filled with the action before each run, so both runs
        // share the same head.
        String[] list = {"form", "bcm_linkagemappinglist", LinkageMappingListPlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"",
                "field:model=bcm_model", "field:scenario=bcm_scenemembertree", "field:includenomapping=boolean", "cache:selectFocusTemplateId=NOTEMPLATEID123456", ""};
        list[list.length - 1] = "item:bar_export";
        String out = Launcher.run(list);
        // With no row ticked, export stops at the select-a-record tip and no download line
        // appears.
        assertTrue(out.endsWith("\nshowTipNotification: 请选择记录。\n") && !out.contains("download"), out);
        list[list.length - 1] = "item:bar_copy";
        out = Launcher.run(list);
        assertTrue(out.contains("\nshowTipNotification: 请选择要复制的记录。\n") && !out.contains("复制成功"), out);
        // The store still holds its single mapping, so the refused copy wrote nothing.
        assertEquals(1, J08Data.read(data).getJSONArray("bcm_linkagemapping").size());
    }
}
