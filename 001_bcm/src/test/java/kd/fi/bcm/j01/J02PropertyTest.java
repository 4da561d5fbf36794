/*
 * Opens the defined-property edit form in EDIT status for Account's property 8831 and blanks its
 * name before adding. The test checks the refusal tip and compares the stored bcm_definedproperty
 * array with a fresh copy of the same data.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DefinedPropertyEdit;

/** J2: a defined property renamed to blanks is refused and keeps its name. */
class J02PropertyTest {
    @Test
    void aPropertyIsNotRenamedToBlanks() throws Exception {
        // j01/property.json: Account's property Region (8831), opened for edit as J02MembersTest does
        String data = J01Data.copyWithExtra("/j01/property.json");
        // The name is set to two spaces, so what gets refused is a name that is blank but not
        // empty.
        String out = Launcher.run(data, "form", "bcm_definedpropertyedit", DefinedPropertyEdit.class.getName(), "status:EDIT", "param:KEY_MODEL_ID=\"7101\"",
                "param:dimensionID=\"" + J01Data.id("bcm_dimension", "Account") + "\"", "param:definedpropertyKeyID=\"8831\"", "field:name=locale",
                "set:name=  ", "click:bar_add");
        assertTrue(out.endsWith("showTipNotification: 属性值不能为空。\n"), out);
        // The expected side is a fresh copy of property.json that was never run, so any write the
        // page made to bcm_definedproperty would make the two strings differ.
        assertEquals(J01Data.store(J01Data.copyWithExtra("/j01/property.json")).getJSONArray("bcm_definedproperty").toString(),
                J01Data.store(data).getJSONArray("bcm_definedproperty").toString());
    }
}
