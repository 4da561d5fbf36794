/*
 * Opens the default value page with one Account row and picks R1003 as its default. The fixture
 * file marks dimensions hidden with a boolean flag. The test then hides Entity and Account
 * directly in the store before pressing save. The save must be refused with a tip about the
 * account dimension, and nothing may be written.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.MemberDefaultValuePlugin;

/** J2: a dimension hidden after the default value page opened stops the save of a default on it; one hidden with no row on it does not. */
class J02DefaultHiddenTest {
    @Test
    void aDefaultOnADimensionHiddenSinceOpeningIsNotSaved() throws Exception {
        // j01/ishide.json: the dimensions' hidden flag as a boolean; the page as J02DimensionPagesTest opens it and the default it picks (Account R1003);
        // then Entity (no row) and Account are hidden in the store
        String data = J01Data.copyWithExtra("/j01/ishide.json");
        // The field: steps give each header field and entry column its type. The two store: steps
        // come after the page has opened and the default has been picked. That order matters: the
        // refusal under test is for a dimension hidden since the page opened.
        String out = Launcher.run(data, "form", "bcm_memberdefaultvalue", MemberDefaultValuePlugin.class.getName(), "field:model=bcm_model",
                "field:usedinmenu=text", "field:scope=text", "field:entryentity.dimension=text", "field:entryentity.hiden=boolean",
                "field:entryentity.defaultvalue=text", "field:entryentity.defaultvalueid=text", "field:entryentity.defaultnumber=text", "init:scope=\"1\"",
                "rows:entryentity=1", "set:usedinmenu=bcm_adjustoffset_entry", "select:entryentity=0", "set:entryentity.dimension[0]=Account",
                "closed:cellF7=record:bcm_accountmembertree:" + J01Data.id("bcm_accountmembertree", "R1003"),
                "store:bcm_dimension:" + J01Data.id("bcm_dimension", "Entity") + ".ishide=true",
                "store:bcm_dimension:" + J01Data.id("bcm_dimension", "Account") + ".ishide=true", "item:bar_save");
        // The tip must appear and no success text may follow it, so a save that went ahead after
        // showing the tip would still fail the test.
        assertTrue(out.contains("showTipNotification: 科目维度已被隐藏，不可保存。\n") && !out.contains("保存成功"), out);
        // A null array means no bcm_defaultvalue row was ever written, not even an empty list.
        assertTrue(J01Data.store(data).getJSONArray("bcm_defaultvalue") == null, out);
    }
}
