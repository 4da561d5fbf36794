package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * Issue 47 (J19), round 17: the multi-line data set 5001 of j19/multiline.json (Entity E01 and E02 turned into columns) with
 * j19/multiline-no-members.json, where no member list is kept for the column dimension.
 */
class J19DatasetMendsR17Test {

    /** A column dimension without a member list turns every member of the rows into a column. */
    @Test
    void aColumnDimensionWithoutAMemberListTurnsEveryMemberIntoAColumn() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure-cube.json", "../j19/multiline.json", "../j19/multiline-no-members.json");
        String out = Launcher.run("form", "fidm_previewds", "kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetPreviewPlugin", data, "app:fidm",
                "param:dmmodelid=\"100\"", "param:dataset_id=5001");
        String shown = "showForm: fidm_preview_multi_line {result=";
        int at = out.indexOf(shown);
        String rows = at < 0 ? out : String.valueOf((Object) kd.fi.bcm.common.util.ObjectSerialUtil.deSerializedBytes(
                out.substring(at + shown.length(), out.indexOf(", dmmodelid=100}"))));
        assertEquals("[{Process=IRpt;null, E01;North=12.5, E02;South=100}]", rows);
    }
}
