/*
 * Opens the solution page once on a fresh copy of analytics_solution_no_cube.json and checks the
 * recorded calls as multi-line fragments. Because of this, each contains check fixes both the
 * values and the order of adjacent calls. The last two checks require that no error was shown at
 * all.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J23: the analytics solution page (bcm_analyticssolutiondata) opened on the user's model: with no stored solution it builds the
 * default one (accounts on the rows, process on the columns, the user's year/scenario/currency and the roots of the other
 * dimensions on the page), queries the (empty) cube of the model's data source and opens its dimension designer.
 */
class J23AnalyticsSolutionPageTest {

    /**
     * Copies the store the way J22Files.copy does and returns the ready data: argument; a new copy
     * per call keeps the page's write-back out of the resource.
     */
    private static String store() throws Exception {
        Path file = Paths.get("target", "j22", System.nanoTime() + "-analytics_solution_store.json");
        Files.createDirectories(file.getParent());
        try (InputStream in = J23AnalyticsSolutionPageTest.class.getResourceAsStream("/j22/analytics_solution_no_cube.json")) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "data:" + file;
    }

    @Test
    void thePageShowsTheSolutionData() throws Exception {
        // The field: and control: steps declare, for this run, the model field's base data type
        // and the control type of pagedimpanel.
        String out = Launcher.run("form", "bcm_analyticssolutiondata", AnalyticsSolutionDataPlugin.class.getName(), store(),
                "param:model=1", "field:model=bcm_model", "control:pagedimpanel=Container");
        assertTrue(out.contains("setValue: model = 1\npageCache.put: KEY_MODEL_ID = 1\npageCache.put: KEY_MODEL_NUMBER = M01\n"), out);
        assertTrue(out.contains("setValue: solutionname = 默认方案\n"), out);
        assertTrue(out.contains("setValue: year = 71\nsetValue: scenario = 22\nsetValue: period = 90007\nsetValue: entity = 100\nsetValue: currency = 91\n"), out);
        // One row dimension and one column dimension, matching accounts on the rows and process on
        // the columns.
        assertTrue(out.contains("pageCache.put: rowDimSize = 1\npageCache.put: colDimSize = 1\n"), out);
        assertTrue(out.contains("showForm: bcm_analyticsdimdesign {model=1, modelNumber=M01}\n"), out);
        assertTrue(out.contains("showTipNotification: 本次查询无多维数据，请切换方案或修改维度成员后重试。\n"), out);
        assertTrue(out.contains("client.invokeControlMethod: report.setSheetName[默认方案]\n"), out);
        // A cube with no data gives only a tip here; an error notification or an exception line
        // fails the test.
        assertFalse(out.contains("showErrorNotification"), out);
        assertFalse(out.contains("exception:"), out);
    }
}
