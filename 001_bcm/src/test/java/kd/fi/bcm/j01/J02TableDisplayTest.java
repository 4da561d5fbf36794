/*
 * Drives the dimension list page for the Account dimension, switches it to the table display
 * through the show-config callback, and checks the rows the list prints. The transcript is cut at
 * its first row line, so the count and the row checks look only at listed rows.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionDisplayList;

/** J2 table display: the chosen dimension's members listed without their shared copies, each row's defined property values in its status column. */
class J02TableDisplayTest {
    @Test
    void j02TheTableDisplayListsTheAccountsWithoutSharedCopiesAndShowsTheirPropertyValues() throws Exception {
        // j01/property.json: the value North (北区, 8834) of Account's property Region; j01/tablelist.json: R1003 takes it as its first
        // property, AR has a shared copy (8851) under R1038; the list's fields are those the page's rows are read by
        String out = Launcher.run(J01Data.copyWithExtra("/j01/property.json", "/j01/tablelist.json"), "form", "bcm_dimensionlist",
                DimensionDisplayList.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "field:model=bcm_model", "app:bcm",
                "nodeclick:treeviewap=" + J01Data.id("bcm_dimension", "Account"), "item:showconfig", "closed:show_config_callback=\"show_table\"",
                "list@billlistapcom:number,storagetype,status,dpropertyid1.name");
        // Everything before the first row line is page traffic; the +1 skips the newline in front
        // of it, so each piece of the split is one row.
        String rows = out.substring(out.indexOf("\nrow: ") + 1);
        // Twenty rows are expected with AR's shared copy left out; the message argument prints the
        // rows when the count fails.
        assertEquals(20, rows.split("\n").length, rows);
        // The status column holds R1003's property value with a trailing semicolon, while the
        // dpropertyid1.name column holds the same value bare.
        assertTrue(rows.contains("row: {id=" + J01Data.id("bcm_accountmembertree", "R1003") + ", number=R1003, storagetype=2, status=北区;, dpropertyid1.name=北区}\n"), rows);
        // A member with no property value gets an empty status and a null name column, not a
        // missing row.
        assertTrue(rows.contains("row: {id=" + J01Data.id("bcm_accountmembertree", "Cash") + ", number=Cash, storagetype=4, status=, dpropertyid1.name=null}\n"), rows);
        // 8851 is the shared copy's id, so its absence from every row shows the copy was not
        // listed.
        assertFalse(rows.contains("id=8851"), rows);
    }
}
