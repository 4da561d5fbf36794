/*
 * Runs the single-member picker with its plug-in twice, each time on fresh member data, once
 * confirming a detail row and once a parent row, and compares the whole recorded output of each
 * run.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: the member picker of investment split forms returns a detail member with its first property, and refuses a parent member. */
class J27SingleMemberF7ExtDimTest {

    /**
     * The member file is copied anew on every call, so the two runs never share data; row picks
     * which tree entry btnok confirms.
     */
    private static String pick(int row) throws Exception {
        return J26Data.form("bcm_singlememberf7", SingleMemberF7ExtDimPlugin.class, J26Data.copy("j27-members.json"),
                "param:memberentity=bcm_entitymembertree", "param:KEY_MODEL_ID=1", "param:dimensionId=2", "row:treeentryentity=" + row, "click:btnok");
    }

    @Test
    void returnsADetailMemberAndRefusesTheParent() throws Exception {
        // Every run first caches the return fields, so each expected output is this line followed
        // by the run's final event.
        String opened = "pageCache.put: returnfields = id,number,name,dpropertyid1,dpropertyid1name\n";
        assertEquals(opened + "returnDataToParent: {name=Company 1, number=E1, id=12, dpropertyid1=PV1, dpropertyid1name=Domestic}\n", pick(1));
        assertEquals(opened + "exception: kd.bos.exception.KDBizException: 请选择明细节点。\n", pick(0));
    }
}
