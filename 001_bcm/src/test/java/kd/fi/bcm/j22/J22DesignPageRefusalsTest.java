/*
 * Checks the design page's refusals: a component name that is too long on save, a data set filter
 * with no data set, and publishing a disabled template as a board. design fixes template 101 and
 * sends one custom event. The disabled case builds its own run for template 102 and clicks a
 * toolbar item instead. Each case checks both the message and that nothing else happened.
 */
package kd.fi.bcm.j22;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignPlugin;
import kd.fi.bcm.j08.J08Data;

/** J22: the design page's (far_analysisdesign, template T01 of j22/far_analysis_store.json) refusals. */
class J22DesignPageRefusalsTest {

    private static String design(Path data, String event) {
        // Every run loads template 101 and delivers exactly one event, with no further steps.
        return Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + data, "param:templateID=101", "param:number=\"T01\"",
                "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "custom:customcontrolap=" + event);
    }

    /** A component named with 51 characters is not saved (no module stored); a data set filter asked with no data set chosen
     * is told to choose one first. */
    @Test
    void aLongComponentNameAndAFilterWithoutDataSetAreRefused() throws Exception {
        Path data = J08Data.join("../j22/far_analysis_store.json");
        // 51 characters is one over the 50 the message states. The page and query configs are
        // complete, so the name is the only thing to refuse.
        String out = design(data, "EVENT_SAVE,{\"itemList\":[{\"id\":\"1\",\"name\":\"" + "N".repeat(51) + "\",\"type\":\"bar\"}],"
                + "\"pageConfig\":{\"id\":\"2\",\"number\":\"PageConfig\",\"type\":\"analysis_pageconfig\"},\"queryConfig\":{\"id\":\"3\",\"number\":\"QueryConfig\",\"type\":\"analysis_queryconfig\",\"dimList\":[]}}");
        assertTrue(out.contains("showErrorNotification: 组件名称长度不能超过50\n") && !out.contains("保存成功"), out);
        // Nothing saved is accepted as either no fidm_module key or an empty array.
        assertTrue(J08Data.read(data).get("fidm_module") == null || J08Data.read(data).getJSONArray("fidm_module").isEmpty(), out);
        // The filter event carries no dsId, which is what triggers the request to choose a data
        // set.
        out = design(J08Data.join("../j22/far_analysis_store.json"), "EVENT_DS_FILTER,{\"datesetFilterItems\":[]}");
        assertTrue(out.contains("showTipNotification: 请先选择“数据集”。\n") && !out.contains("showForm"), out);
    }

    /** Disabled template T02's design page does not publish it as a theme board (btn_themeanalysis): it is told the template is disabled. */
    @Test
    void aDisabledTemplateIsNotPublishedAsABoard() throws Exception {
        String out = Launcher.run("form", "far_analysisdesign", AnalysisDesignPlugin.class.getName(), "data:" + J08Data.join("../j22/far_analysis_store.json"),
                "param:templateID=102", "param:number=\"T02\"", "param:dmmodelid=11", "control:customcontrolap=kd.bos.ext.form.control.CustomControl", "item:btn_themeanalysis");
        // endsWith requires the disabled tip to be the final output line, and the absence of
        // showForm shows that no board was opened.
        assertTrue(out.endsWith("\nshowTipNotification: 当前数据为禁用状态。\n") && !out.contains("showForm"), out);
    }
}
