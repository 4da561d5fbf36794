/*
 * Saves new multi-value data sets whose first row lacks one field, and opens the preview of a data
 * set id that has no stored record. save opens the page on a fresh copy of the J19 records,
 * applies the row steps and always ends with btn_ok, so each case is judged by the save's message.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DataSetPreviewPlugin;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DateSetMultiValueEditPlugin;

/** J19: a multi-value data set's rows need a code and a formula (a picked single-value set for a data set row); a preview of a data set no longer stored is refused. */
class J19MultiValueRowsTest {

    private static String save(String... rowSteps) throws Exception {
        // seq is declared as an int field, and number and name are filled, so only the row steps
        // decide the outcome.
        String[] base = {"form", "fidm_dataset_multivalue_n", DateSetMultiValueEditPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
            "param:dmmodelid=\"100\"", "param:type=\"2\"", "field:entryentity.seq=int", "set:number=MV1", "set:name=Totals"};
        // Arrays.copyOf makes the array one slot longer; that slot is then set to the save click.
        String[] steps = java.util.Arrays.copyOf(rowSteps, rowSteps.length + 1);
        steps[rowSteps.length] = "click:btn_ok";
        return J17Data.run(base, steps);
    }

    @Test
    void aRowWithoutCodeOrFormulaIsRefusedWithItsRowNumber() throws Exception {
        // The row has no code. Only the start and end of the message are checked, so the row
        // number itself is not compared.
        String noCode = save("set:entryentity.formulaname[0]=Sum", "set:entryentity.formulatype[0]=2", "set:entryentity.formulatext[0]=1+1");
        assertTrue(noCode.contains("KDBizException: 请填写第 ") && noCode.endsWith(" 行“编码”。\n"), noCode);
        // Formula type 2 with no formula text is refused with the formula message.
        String noText = save("set:entryentity.formulanumber[0]=F1", "set:entryentity.formulatype[0]=2");
        assertTrue(noText.endsWith(" 行“取数公式”。\n"), noText);
        // Type 1 with text "x" but no single-value set picked is refused with the same formula
        // message.
        String noSet = save("set:entryentity.formulanumber[0]=F1", "set:entryentity.formulatype[0]=1", "set:entryentity.formulatext[0]=x");
        assertTrue(noSet.endsWith(" 行“取数公式”。\n"), noSet);
    }

    @Test
    void thePreviewOfADataSetNoLongerStoredIsRefused() throws Exception {
        // Id 5999 is not in the copied records.
        String out = Launcher.run("form", "fidm_previewds", DataSetPreviewPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
                "param:dmmodelid=\"100\"", "param:dataset_id=5999");
        // DMDataReader.getDataSet refuses before the page's own "查询不到数据集" check is reached
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 数据集数据不存在！\n"), out);
    }
}
