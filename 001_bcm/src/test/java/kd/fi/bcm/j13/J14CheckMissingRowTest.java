/*
 * Opens the check page with record 7999 ticked or clicked even though it is absent from the data.
 * It checks that each action ends with the page's refusal as the last output. The helper copies
 * the data for every call and appends the case's steps after the form, data and model arguments.
 */
package kd.fi.bcm.j13;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.check.CheckMainPagePlugin;

/**
 * J14 CheckMainPagePlugin: a check record ticked on the page but deleted meanwhile (7999, not in j13/checkrecord.json) stops the action with
 * the page's refusal, which the host shows.
 */
class J14CheckMissingRowTest {

    private static String page(String... steps) throws Exception {
        // An ArrayList is needed because the list from Arrays.asList cannot grow.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_checkmainpage", CheckMainPagePlugin.class.getName(), "data:" + J13Data.copy("checkrecord.json"),
                "app:bcm", "param:KEY_MODEL_ID=1001", "init:createtype=\"1\""));
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    /** The record's link clicked. */
    @Test
    void linkOfADeletedRecordRefused() throws Exception {
        String out = page("hyperlink:billlistap=number,bcm_checkrecord:7999");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 选中记录已删除，请刷新\n"), out);
    }

    /** The detail report asked for a stored record and a deleted one. */
    @Test
    void detailExportWithADeletedRecordRefused() throws Exception {
        String out = page("select:billlistap=bcm_checkrecord:7001,7999", "item:btn_exportdetail");
        // No bos_jobform in the output means the refusal came before the export job form was
        // opened.
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 选中记录已删除，请刷新\n") && !out.contains("bos_jobform"), out);
    }

    /** A batch fetch of the larger side on a deleted record (the page first tips that no model is chosen on it). */
    @Test
    void batchFetchOfADeletedRecordRefused() throws Exception {
        // The batch fetch ends with its own message, which differs from the link and export
        // refusal.
        String out = page("select:billlistap=bcm_checkrecord:7999", "item:btn_batchfetchbig");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 对账记录已删除，请刷新后重试。\n"), out);
    }
}
