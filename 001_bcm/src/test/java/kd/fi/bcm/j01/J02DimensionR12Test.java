package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimensionnew.ExtDimMemberEdit;

/** J2: the dimension page's code-table mapping opens in a tab of its own; an extended group left out of merging takes no offsetting. */
class J02DimensionR12Test {
    @Test
    void theCodeMappingOpensInANewTab() throws Exception {
        String out = J02MembersR11Test.dimensionPage(J01Data.copyWithExtra(), "item:setmapping");
        assertTrue(out.endsWith("showForm: bos_list bcm_bdmapping\n"), out);
    }

    @Test
    void aGroupLeftOutOfMergingLosesItsOffsetting() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_structofextend", ExtDimMemberEdit.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"8601\"", "param:parent=8602", "param:level=\"2\"", "param:opType=\"new\"", "field:disentry=entry",
                "field:isparticipmerge=boolean", "field:isaccountoffset=boolean", "set:isparticipmerge=true", "set:isaccountoffset=true",
                "set:isparticipmerge=false", "show:isaccountoffset", "set:isparticipmerge=true");
        assertTrue(out.endsWith("setValue: isaccountoffset = false\nsetEnable: [isaccountoffset] = false\nshow: isaccountoffset = false\n"
                + "setEnable: [isaccountoffset] = true\n"), out);
    }
}
