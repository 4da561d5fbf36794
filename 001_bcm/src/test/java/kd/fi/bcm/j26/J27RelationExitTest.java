/*
 * Checks that the exit button closes the relation search at once when nothing changed, and asks
 * first after an edit. It reuses J27DirectOver100Test's page driver and subgroup data.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J27: leaving the relation search (page and data as J27OrgTreeClickTest): at once when nothing changed, else after asking. */
class J27RelationExitTest {

    @Test
    void exitClosesAtOnceOrAfterYesOverAChange() throws Exception {
        String data = J27DirectOver100Test.data("subgroup.json");
        assertTrue(J27DirectOver100Test.search(data, "closes:shown", "item:btn_exit").endsWith("close: bcm_invrelationsearch\n"));
        // The ismerge field is declared boolean before it is set, and that edit counts as a data
        // change. The first answer is No, the pages step then logs the open pages, and Yes finally
        // closes the page.
        String changed = J27DirectOver100Test.search(data, "closes:shown", "field:ismerge=boolean", "set:ismerge=true", "item:btn_exit",
                "confirm:exitTip=No", "pages", "confirm:exitTip=Yes");
        // No keeps the page open (pages prints before the close)
        assertTrue(changed.endsWith("pageCache.put: dataChange = 1\nshowConfirm: 有未保存的数据，是否继续操作 [exitTip]\npages: []\nclose: bcm_invrelationsearch\n"),
                changed);
    }
}
