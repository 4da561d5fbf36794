/*
 * Asks getFlowStatus for two entities in one scenario, year and period of model 3. It checks that
 * the answer maps each scenario_year_period_company key to whether that company's report is
 * submitted. The three fixtures are joined into one store before the launch.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.j08.J08Data;

/** J28: the add-in asks which companies' reports are submitted (j26/invcase.json, j26/invcase-cube.json; j26/flow.json: E1 submitted, E2 not). */
class J28FlowStatusTest {

    @Test
    void submittedCompaniesOfThePeriodAreTold() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}",
                "data:" + J08Data.join("../j26/invcase.json", "../j26/invcase-cube.json", "../j26/flow.json"));
        // the members by their (long) ids, as the add-in's request hands them on
        Map<String, Object> dims = new HashMap<>();
        // The two entity ids come back as E1 and E2 in the keys. Scenario, year and period stay
        // ids (31_32_36), while the company appears by its number.
        dims.put("entity", Arrays.asList(34L, 38L));
        dims.put("scenario", Arrays.asList(31L));
        dims.put("year", Arrays.asList(32L));
        dims.put("period", Arrays.asList(36L));
        Map<String, Object> param = new HashMap<>();
        param.put("modelid", 3L);
        param.put("dimparams", dims);
        String out = J26Data.request("getFlowStatus", param);
        // keyed scenario_year_period_company: E1 submitted (C), E2 still to do (B)
        assertEquals("{\"31_32_36_E1\":true,\"31_32_36_E2\":false}", out);
    }
}
