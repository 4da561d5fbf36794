package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.invest.InvChangeTypeListPlugin;

/** J27: deleting a change type from the list of model 1 (j26/j27-changetypes.json; j26r10/changetypeuse.json: U03 a relation type of paper template PT09). */
class J27ChangeTypeDeleteR10bTest {

    @Test
    void aTypeOnlyAPaperTemplateUsesIsNotDeleted() throws Exception {
        String data = J26Data.copy("j27-changetypes.json", "j26r10/changetypeuse.json");
        String used = J26Data.form("bcm_invchangetype", InvChangeTypeListPlugin.class, data, "param:model=1",
                "select:billlistap=bcm_invchangetype:97", "item:bar_del");
        // the paper template's use alone refuses it: no organisation uses U03
        assertTrue(used.endsWith("showConfirm: 删除失败。\n"), used);
    }
}
