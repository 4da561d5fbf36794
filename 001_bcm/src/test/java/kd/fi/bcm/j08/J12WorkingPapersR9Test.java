package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;

/** J12: the working paper query's display of row members and of the column's organisation, the designer's display of row members and a row member picked in its cell (round 9). */
class J12WorkingPapersR9Test {

    static String paper(String... steps) throws Exception {
        String[] args = {"form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(),
                "data:" + J08Data.withPaper(false, "merge.json", "mergerun.json", "loan.json"), "app:bcm", "param:KEY_MODEL_ID=1",
                "cache:KEY_MODEL_ID=1", "param:reportpostman=" + J08ReportSheetsTest.postman(81L), "param:yearId=231", "param:periodId=241",
                "param:scenarioId=221", "param:schemeId=0"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_row_name / btn_row_numname: the row accounts are shown by name, then by number and name, and the choice kept for the tab. */
    @Test
    void rowMembersAreShownByTheChosenDisplay() throws Exception {
        String out = paper("item:btn_row_name", "item:btn_row_numname");
        assertTrue(out.contains("pageCache.put: cache_showtype81|102 = btn_row_name\n"
                + "client.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account}, {r=2, c=0, v=null}, {r=3, c=0, v=Cash}, {r=4, c=0, v=None}]]\n"), out);
        assertTrue(out.contains("pageCache.put: cache_showtype81|102 = btn_row_numname\n"
                + "client.invokeControlMethod: report.updataValue[[{r=1, c=0, v=Account Account}, {r=2, c=0, v=null}, {r=3, c=0, v=1001 Cash}, {r=4, c=0, v=ANone None}]]\n"), out);
    }

    /** btn_name / btn_numsimple: the column's organisation (C01, short name CA) is shown by name, then by number and short name. */
    @Test
    void columnOrganisationIsShownByTheChosenDisplay() throws Exception {
        String out = paper("item:btn_name", "item:btn_numsimple");
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, c=1, v=Company A}]]\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.updataValue[[{r=2, c=1, v=C01 CA}]]\n"), out);
    }

    /** Designer btn_name / btn_number: the row members laid out down column A (children of the Account root, in their order) are shown by name, then by number. */
    @Test
    void designerShowsTheLaidOutRowMembersByNameOrNumber() throws Exception {
        String out = J12WorkingPapersR7Test.designer("Accounts", "item:btn_name", "item:btn_number");
        String shown = out.substring(out.indexOf("setValue: showtype = btn_name\n"));
        assertTrue(shown.startsWith("setValue: showtype = btn_name\nclient.invokeControlMethod: template_spread.updataValue[[{r=1, v=Accounts, c=0}, "
                + "{r=2, v=None, c=0}, {r=3, v=Cash, c=0}]]\n"), shown);
        assertTrue(shown.contains("setValue: showtype = btn_number\nclient.invokeControlMethod: template_spread.updataValue[["
                + "{r=1, v=Account, c=0}, {r=2, v=ANone, c=0}, {r=3, v=1001, c=0}]]\n"), shown);
    }

    /** Designer spreadF7Click on a row member cell (A3) opens the Account member picker; the member picked (1001 Cash) replaces the cell's member. */
    @Test
    void designerRowMemberPickedInItsCellF7ReplacesTheCellsMember() throws Exception {
        String out = J12WorkingPapersR7Test.designer("Accounts", "spreadf7:2,0", "closed:cellF7=record:bcm_accountmembertree:212");
        assertTrue(out.contains("showForm: bos_listf7\n"), out);
        assertTrue(out.contains("pageCache.remove: f7select\n") && out.contains("client.invokeControlMethod: template_spread.updataValue[[{r=2, v=1001 Cash, c=0}]]\n"), out);
    }
}
