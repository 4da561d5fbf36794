package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.SchemeAssignPlugin;

/** J26: the scheme assignment page's list (j26r3/assign.json): the view chosen orders its columns. */
class J26SchemeAssignViewR12Test {

    @Test
    void theCompanyViewPutsTheCompanyColumnsFirst() throws Exception {
        String out = J26Data.form("bcm_schemeassign", SchemeAssignPlugin.class, J26Data.copy("j26r3/assign.json"), "param:KEY_MODEL_ID=\"2\"",
                "init:viewcombo=\"10\"", "columns@billlistap:scheme,entity,rangevalue", "set:viewcombo=20", "columns@billlistap:scheme,entity,rangevalue");
        assertTrue(out.endsWith("columns: [scheme, entity, rangevalue]\ncolumns: [entity, rangevalue, scheme]\n"), out);
    }
}
