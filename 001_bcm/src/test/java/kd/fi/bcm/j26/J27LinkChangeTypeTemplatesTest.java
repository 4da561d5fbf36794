/*
 * Drives the relation search page through J27DirectOver100Test's search helper to check how the
 * link template button treats the dynamic ratio rows it is given. Both runs share one base script.
 * The script declares the shareholder, investee and change type fields and fills rows 0 and 1 with
 * the same pair. Only row 1's change type differs between the runs. With differing types the page
 * must stop on a tip. With equal ones it must open the change type's template list and write the
 * picked id into every selected row.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * J27: templates linked to dynamic ratio rows (btn_linktemp100) of the relation search (page and data as J27DirectOver100Test;
 * j26/twotypes.json: a second change type BD002).
 */
class J27LinkChangeTypeTemplatesTest {

    @Test
    void rowsOfTwoChangeTypesAreRefusedRowsOfOneGetTheTemplatePickedInItsList() throws Exception {
        // twotypes.json adds the second change type, so id 47 is available beside 46.
        String data = J27DirectOver100Test.data("twotypes.json");
        String[] rows = {"field:entryentity100.shareholder100=bcm_icmembertree", "field:entryentity100.investeecompany100=bcm_entitymembertree",
            "field:entryentity100.changetype=bcm_invchangetype", "set:entryentity100.shareholder100[0]=bcm_icmembertree:40",
            "set:entryentity100.investeecompany100[0]=bcm_entitymembertree:38", "set:entryentity100.changetype[0]=bcm_invchangetype:46",
            "set:entryentity100.shareholder100[1]=bcm_icmembertree:40", "set:entryentity100.investeecompany100[1]=bcm_entitymembertree:38"};
        // Row 1 gets type 47 against row 0's 46, and both rows are selected. The output must
        // therefore end on the refusal tip, with no list form shown after it.
        String two = J27DirectOver100Test.search(data, concat(rows, "set:entryentity100.changetype[1]=bcm_invchangetype:47",
                "select:entryentity100=0,1", "item:btn_linktemp100"));
        assertTrue(two.endsWith("showTipNotification: 所选投资对变更类型不一致，请重新选择。\n"), two);
        // Both rows now carry 46. The closed step answers the template list as if row 604 of the
        // template base had been chosen, and that id is expected in both rows.
        String one = J27DirectOver100Test.search(data, concat(rows, "set:entryentity100.changetype[1]=bcm_invchangetype:46",
                "select:entryentity100=0,1", "item:btn_linktemp100", "closed:bcm_invtemplist=rows:bcm_invelimtemplatebase:604"));
        // the list of BD001's templates (categorized 1: change types); the one picked is linked to both rows
        assertTrue(one.contains("showForm: bcm_invtemplist {periodId=36, scenario=31, invrelatype=100, model=3, categorized=1, invrelatypeNumber=BD001, "
                + "orgId=39, yearId=32}\n"), one);
        assertTrue(one.contains("setValue: linktempid100[0] = 604;\n") && one.contains("setValue: linktempid100[1] = 604;\n"), one);
    }

    /**
     * Builds a new array with b after a and leaves both inputs as they were. copyOf pads the tail
     * with nulls, and arraycopy then overwrites them.
     */
    private static String[] concat(String[] a, String... b) {
        String[] all = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
