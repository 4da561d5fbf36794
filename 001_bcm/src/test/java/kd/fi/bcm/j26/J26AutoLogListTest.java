/*
 * Checks that the automatic mapping log list's two toolbar items each open a list form,
 * bcm_dsmapping and then bcm_transformdebug, in the order they are clicked.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeAutoLogListPlugin;

/** J26: the automatic mapping log's toolbar opens the data source mappings and the transformation rules (j26/j26-scheme.json). */
class J26AutoLogListTest {

    @Test
    void theToolbarOpensTheMappingAndRuleLists() throws Exception {
        // Comparing the whole output shows that the lists:shown step and the clicks record nothing
        // but the two showForm calls.
        assertEquals("showForm: bos_list bcm_dsmapping\nshowForm: bos_list bcm_transformdebug\n", J26Data.form("bcm_isdimmap_autolog",
                ISSchemeAutoLogListPlugin.class, J26Data.copy("j26-scheme.json"), "lists:shown", "item:btn_linkdsmapping", "item:btn_transformrule"));
    }
}
