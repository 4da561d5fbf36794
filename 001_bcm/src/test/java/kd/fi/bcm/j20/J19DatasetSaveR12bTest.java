package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetSingleEditPlugin;

/** J19: saving a single-value data set refuses a missing code, a code or name over 50 characters, no source model, an empty default and an expression over 500 characters. */
class J19DatasetSaveR12bTest {

    @Test
    void theSaveRefusesEachFieldOutOfItsRule() throws Exception {
        String long51 = new String(new char[51]).replace('\0', 'a');
        String long501 = "E." + new String(new char[499]).replace('\0', 'x');
        String[][] cases = {{"set:name=Revenue", "“数据集编码”不能为空。"},
            {"set:number=" + long51, "“数据集编码”长度不能超过50。"},
            {"set:name=" + long51, "“数据集名称”长度不能超过50。"},
            {"set:datasrcid=0", "“取数来源体系”不能为空。"},
            {"set:defvalue= ", "“缺省值”不能为空。"},
            {"set:expression=" + long501, "“维度组合”长度不能超过500。"}};
        for (String[] c : cases) {
            String[] base = {"form", "fidm_dataset_single_edit", DatasetSingleEditPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
                "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:datasrctype=1", "set:datasrcid=100", "set:expression=E.E01"};
            String[] steps = c[0].startsWith("set:name=R") ? new String[] {c[0], "click:btn_ok"}
                : new String[] {"set:number=DS2", "set:name=Revenue", c[0], "click:btn_ok"};
            String out = J17Data.run(base, steps);
            assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: " + c[1] + "\n"), c[0] + "\n" + out);
        }
    }
}
