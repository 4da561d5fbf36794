package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/** J19: the single-value data set editor: only types 1 and 2 open it, and a save without a data source is refused. */
class J19DatasetEditTest {
    private static final String FORM = DatasetSingleEditPlugin.class.getName();

    @Test
    void anUnknownDatasetTypeIsRefused() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_single_edit", FORM, J17Data.copy(), "param:dmmodelid=\"22\"", "param:type=\"3\"");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 数据集类型错误。\n"), out);
    }

    @Test
    void aSaveWithoutADataSourceIsRefused() throws Exception {
        String out = Launcher.run("form", "fidm_dataset_single_edit", FORM, J17Data.copy(), "param:dmmodelid=\"22\"", "param:type=\"1\"",
                "set:number=DS1", "set:name=Data set 1", "click:btn_ok");
        assertTrue(out.contains("setValue: singlevalue = FMONEY\n"), out);
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: “数据来源”不能为空。\n"), out);
    }
}
