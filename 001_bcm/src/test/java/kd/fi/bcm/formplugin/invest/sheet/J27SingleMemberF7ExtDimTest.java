package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J27: the member picker of investment split forms lists the dimension's members and refuses a parent member. */
class J27SingleMemberF7ExtDimTest {

    @Test
    void listsTheMembersAndRefusesTheParentMember() throws Exception {
        String data = J26Data.copy("j27-members.json");
        String out = Launcher.run("form", "bcm_singlememberf7", SingleMemberF7ExtDimPlugin.class.getName(), "data:" + data,
                "param:memberentity=bcm_entitymembertree", "param:KEY_MODEL_ID=1", "param:dimensionId=2", "click:btnok");
        assertEquals("pageCache.put: returnfields = id,number,name,dpropertyid1,dpropertyid1name\n"
                + "exception: kd.bos.exception.KDBizException: 请选择明细节点。\n", out);
    }
}
