package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * Issue 47 (J22), round 17: the design page of template 101 with a table component on DS1, calculated from the cube
 * (j22/analytics_solution_store.json with j22/far_calc.json: Head office and All entities, 10 each).
 */
class J22AnalysisMendsR17Test {

    private static String refresh(String type, String request) throws Exception {
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(),
                "data:" + J08Data.join("../j22/analytics_solution_store.json", "../j22/far_calc.json"), "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=EVENT_ITEM_REFRESH,"
                + "{\"primaryKey\":\"k4\",\"item\":{\"id\":\"9\",\"type\":\"" + type + "\",\"dataset\":{\"id\":\"501\",\"request\":{" + request + "}}}}");
    }

    /** A custom order naming more members than the table has rows keeps the rows it names ahead of the others. */
    @Test
    void aCustomOrderKeepsTheRowsItNamesAheadOfTheOthers() throws Exception {
        String out = refresh("analysis_component_table", "\"TableColumns\":[{\"number\":\"Entity\",\"col_type\":\"1\"},{\"number\":\"FMONEY\",\"col_type\":\"2\"}],"
                + "\"TableSorts\":[{\"number\":\"Entity\",\"col_type\":\"1\",\"sort\":\"custom\",\"customValue\":\"North;South;East;West;Head office\"}]");
        int head = out.indexOf("\"Entity\":\"Head office\"");
        int all = out.indexOf("\"Entity\":\"All entities\"");
        assertTrue(head >= 0 && all > head, out);
    }

    /** A pie without a legend, its amounts sorted, is answered with its one unnamed slice. */
    @Test
    void aPieWithoutALegendSortedByAmountIsAnsweredWithItsOneSlice() throws Exception {
        String out = refresh("analysis_pie_chart_pie", "\"displayValueNumber\":\"FMONEY\",\"sortSelectY\":\"moneyAsc\"");
        assertTrue(out.matches("(?s).*\\{\"item\":\\{\"data\":\\[\\{\"value\":\\d+}],.*"), out);
    }
}
