package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.workingpaper.WorkPaperQueryAnalysisPlugin;

/** J12: the working paper query's display of row members and of the column's organisation (round 9). */
class J12WorkingPapersR9Test {

    private static String paper(String... steps) throws Exception {
        String[] args = {"form", "bcm_wpqueryanalysis", WorkPaperQueryAnalysisPlugin.class.getName(),
                "data:" + J08Data.withPaper(false, "merge.json", "../j08r4/mergerun.json", "../j08r5/loan.json"), "app:bcm", "param:KEY_MODEL_ID=1",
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
}
