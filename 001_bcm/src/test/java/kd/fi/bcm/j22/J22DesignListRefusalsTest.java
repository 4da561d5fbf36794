/*
 * Runs the design list form on the FAR app with one row selected and one toolbar item pressed,
 * keeping only the last output line. It then reads the store again to confirm that neither
 * template's status changed.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignListPlugin;
import kd.fi.bcm.j08.J08Data;

/** J22: the design list's (far_analysis_list) refusals on T01 (101, enabled) and T02 (102, disabled) of j22/far_analysis_store.json. */
class J22DesignListRefusalsTest {

    /**
     * The setup arguments come first and the caller's steps are appended after them, so selection
     * and item clicks run on a fully configured list. Only the final trimmed line is returned, so
     * the expected notification must be the last thing printed.
     */
    private static String last(Path data, String... steps) throws Exception {
        String[] list = {"form", "far_analysis_list", AnalysisDesignListPlugin.class.getName(), "data:" + data, "app:far", "cache:dmmodelid=11",
                "field:treecheckbox=boolean", "field:modelbd=fidm_model"};
        String[] run = new String[list.length + steps.length];
        System.arraycopy(list, 0, run, 0, list.length);
        System.arraycopy(steps, 0, run, list.length, steps.length);
        String[] lines = Launcher.run(run).trim().split("\n");
        return lines[lines.length - 1];
    }

    /** An enabled template is not enabled again, a disabled one not disabled again; nothing changes. */
    @Test
    void aStatusIsNotSetTwice() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json");
        assertEquals("showTipNotification: 该分析设计已经是启用状态。", last(data, "select:billlistap=fidm_template:101", "item:bar_enable"));
        assertEquals("showTipNotification: 该分析设计已经是禁用状态。", last(data, "select:billlistap=fidm_template:102", "item:bar_disable"));
        // Reading the joined data after both runs shows the statuses, in store order, are still
        // enabled then disabled. reduce(...).get() throws if fidm_template is empty.
        assertEquals("true false", J08Data.read(data).getJSONArray("fidm_template").stream().map(t -> ((JSONObject) t).getString("status"))
                .reduce((a, b) -> a + " " + b).get());
    }
}
