/*
 * Opens the DI scheme edit page on scheme 32 and deletes flow parameter rows, checking that a
 * preset row stays and a row the user added goes. The helper scheme puts the scheme and model
 * parameters before the caller's steps. Each run ends with show:entryentity, so the remaining rows
 * can be compared with PRESET.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.di.DISchemeEditPlugin;

/** J26: deleting a DI scheme's flow parameter rows (page and data as J26FlowParamTest: scheme 32, preset rows Entity, Year, Period, Currency). */
class J26DIPresetRowTest {

    /**
     * The four preset rows as the page prints them. Both cases must end with exactly this list, so
     * a deleted preset or a leftover user row fails the check.
     */
    private static final String PRESET = "show: entryentity = [{paramname=Entity, canbenull=1, issyspreset=0, srcparamnumber=, defaultvalue=, flowparam=1}, "
            + "{paramname=Year, canbenull=1, issyspreset=0, srcparamnumber=, defaultvalue=, flowparam=2}, "
            + "{paramname=Period, canbenull=1, issyspreset=0, srcparamnumber=, defaultvalue=, flowparam=3}, "
            + "{paramname=Currency, canbenull=1, issyspreset=0, srcparamnumber=, defaultvalue=, flowparam=4}]\n";

    private static String scheme(String... steps) throws Exception {
        String[] open = {"param:scheme=32", "param:KEY_MODEL_ID=1"};
        String[] all = java.util.Arrays.copyOf(open, open.length + steps.length);
        System.arraycopy(steps, 0, all, open.length, steps.length);
        return J26Data.form("bcm_discheme", DISchemeEditPlugin.class, J26Data.copy("j26/dischemes.json"), all);
    }

    @Test
    void aPresetRowIsKeptAndARowOfTheUsersDeleted() throws Exception {
        // Row index 3 is the Currency preset. Its delete must be cancelled with a tip, and all
        // four rows stay.
        String preset = scheme("select:entryentity=3", "op:deleteentry@entryentity", "show:entryentity");
        assertTrue(preset.endsWith("showTipNotification: 系统预置数据不可删除。\noperation: deleteentry cancelled\n" + PRESET), preset);
        // Five rows, with the fifth (index 4) renamed Mine. Only that row is deleted, and the list
        // falls back to the four presets.
        String own = scheme("rows:entryentity=5", "set:entryentity.paramname[4]=Mine", "select:entryentity=4", "op:deleteentry@entryentity",
                "show:entryentity");
        assertTrue(own.endsWith("operation: deleteentry entryentity 4 rows\n" + PRESET), own);
    }
}
