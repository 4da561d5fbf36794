/*
 * Runs the change type list for model 1: once to read the listed row ids from the transcript, and
 * again to try deletes that must be refused.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: the change type list of a model shows its own non-preset types and each global preset number once (the earliest); deletion keeps presets and types in use. */
class J27InvChangeTypeListTest {

    @Test
    void listsOwnTypesAndTheEarliestGlobalPresetOfEachNumber() throws Exception {
        String out = J26Data.form("bcm_invchangetype", InvChangeTypeListPlugin.class, J26Data.copy("j27-changetypes.json"), "param:model=1", "list");
        List<String> ids = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("row: {id=")) {
                // Each listed row prints as row: {id=…, so the id is the text from index 9, just
                // past that prefix, up to the first comma.
                ids.add(line.substring(9, line.indexOf(',')));
            }
        }
        // 92 repeats preset PL01 later, 95 belongs to another model, 96 is a preset of the model itself
        assertEquals("[91, 93, 94]", ids.toString(), out);
    }

    @Test
    void refusesToDeleteAPresetOrATypeAnOrganisationUses() throws Exception {
        String data = J26Data.copy("j27-changetypes.json");
        // With 91 and 94 selected, preset 91 (number PL01) stops the whole delete, and the error
        // names it.
        String preset = J26Data.form("bcm_invchangetype", InvChangeTypeListPlugin.class, data, "param:model=1",
                "select:billlistap=bcm_invchangetype:91,94", "item:bar_del");
        assertTrue(preset.endsWith("showErrorNotification: [PL01]为预置数据，不可删除！\n"), preset);
        // U01 is a business change of organisation E1
        String used = J26Data.form("bcm_invchangetype", InvChangeTypeListPlugin.class, data, "param:model=1",
                "select:billlistap=bcm_invchangetype:94", "item:bar_del");
        // 94 on its own passes the preset check but is in use, so the delete fails and is reported
        // through a confirm dialog.
        assertTrue(used.endsWith("showConfirm: 删除失败。\n"), used);
    }
}
