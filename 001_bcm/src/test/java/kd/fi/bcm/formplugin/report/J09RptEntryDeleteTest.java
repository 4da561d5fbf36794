/*
 * Runs the report-record reset dialog against a copy of its fixture, either clicking OK on a
 * record or opening the year and period pickers, and checks the prompts, the data handed back to
 * the list and the picker filters. The open helper always puts six fixed arguments first and the
 * test's steps after them, so the steps run on the form loaded with the given pk.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J9: the reset dialog of report records (bcm_reportentry_delete), as TemplateListPlugin "btn_reset" opens it: the chosen years and
 * periods go back to the list, which resets the records (TemplateListPlugin.deleteReportData reads the same keys).
 */
class J09RptEntryDeleteTest {

    private static String open(String pk, String... steps) throws Exception {
        Path data = Paths.get("target", "j08", "rptentrydelete.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/rptentrydelete.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The array is sized for the six fixed arguments plus every step, and the steps are copied
        // in from index 6 in their given order.
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_reportentry_delete", RptEntryDeletePlugin.class.getName(), "data:" + data,
                "param:KEY_MODEL_ID=\"1\"", "pk:" + pk}, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return Launcher.run(args);
    }

    @Test
    void confirmedResetHandsTheChosenYearsAndPeriodsBack() throws Exception {
        // pk 1 has a year and period chosen, so OK reaches the del confirm, and the answer Yes
        // lets the dialog hand its data back.
        String out = open("1", "click:btn_ok", "confirm:del=Yes");
        assertTrue(out.contains("showConfirm: 确定将所选模板、财年、期间的被打回或编制中报表记录状态重置为未编制？ [del]"), out);
        // Year and period come back as one-element id lists (231 and 241), with the process-reset
        // flag false.
        assertTrue(out.contains("returnDataToParent: {period=[241], year=[231], isresetreportprocess=false}"), out);
    }

    @Test
    void withoutAYearNothingIsAsked() throws Exception {
        // pk 2 has no year, so OK stops at a tip; that tip being the final output shows that
        // neither the confirm nor a handback follows.
        assertTrue(open("2", "click:btn_ok").endsWith("showTipNotification: 请选择财年期间。\n"));
    }

    /* J9: the reset dialog of report records (bcm_reportentry_delete). */
    /**
     * f7 period: with FY2026 chosen the period list offers the model's ordinary periods below the root (not the relative ones) or the
     * adjusting periods used in FY2026; the year list offers the years below the root, not the relative ones.
     */
    @Test
    void periodListOffersAdjustingPeriodsOnlyOfTheChosenYear() throws Exception {
        Path data = Paths.get("target", "j08", "rptentrydelete-r8.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/rptentrydelete.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The f7 steps only open the pickers, so the output records the filter each one builds.
        String out = Launcher.run("form", "bcm_reportentry_delete", RptEntryDeletePlugin.class.getName(), "data:" + data, "param:KEY_MODEL_ID=\"1\"", "pk:1",
                "f7:period", "f7:year");
        // The period filter joins two branches with or: model 1's non-root, non-adjusting periods
        // except the relative members, or model 1's adjusting periods whose useyear holds FY2026,
        // the year chosen on pk 1. Each branch carries model = 1 on its own.
        assertTrue(out.contains("f7: period null {} [] [] filter=model = 1 and (isadjust != 1) and (parent != 0) and (number not in [LastPeriod, CurrentPeriod,"
                + " LastYear, CurrentYear, AllYear]) or (model = 1 and (isadjust = 1) and (useyear like %FY2026%))\n"), out);
        // The year filter has no adjust or useyear part, only model, non-root and the same
        // excluded members, and it must be the last output.
        assertTrue(out.endsWith("f7: year null {} [] [] filter=model = 1 and (parent != 0) and (number not in [LastPeriod, CurrentPeriod, LastYear, CurrentYear,"
                + " AllYear])\n"), out);
    }
}
