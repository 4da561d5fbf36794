/*
 * Runs the disclosure variable editor through Launcher on model 22, which is passed as a quoted
 * string parameter. A text variable's text becomes its default value, and a number already used in
 * the model is refused. An enum variable is refused on each save until it has a number, an item
 * with both number and name, and a default item.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.disclosure.J17Data;

/**
 * J18: a model-level text variable is saved with the text as its default; a number already used in the model is refused.
 * On disclosure model 22 (j17/disclosure-j18.json): the variable editor's refusals of an incomplete enum variable.
 */
class J18VariableEditTest {

    /**
     * Saves one text variable (valuetype 1) with the given number, writing to the given data file,
     * so two calls on the same file see each other's writes.
     */
    private static String save(String data, String number) {
        return Launcher.run("form", "fidm_disc_variable", VariableEditPlugin.class.getName(), data, "app:fidm", "param:DISC_MODEL_ID=\"22\"",
                "set:number=" + number, "set:name=Greeting", "set:valuetype=1", "set:textareavalue=Hello", "item:btn_save");
    }

    @Test
    void textVariableIsSavedAndANumberIsUsedOnce() throws Exception {
        String data = J17Data.copy();
        String out = save(data, "V2");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n") && out.endsWith("returnDataToParent: OK\n"), out);
        assertTrue(out.contains("setValue: defaultvalue = Hello\n"), out);
        // V1 is already taken in the loaded data (the first save used V2). Cutting the output at
        // the last error keeps earlier lines out of the comparison.
        String dup = save(data, "V1");
        assertEquals("showErrorNotification: 编码重复。\n", dup.substring(dup.lastIndexOf("showErrorNotification")));
    }

    @Test
    void anEnumVariableIsSavedOnlyWithANumberAndItemsWithNumberNameAndADefault() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // One form session clicks save five times, filling in one more piece before each click, so
        // each refusal lines up with the piece still lacking. The item name is blanked once to
        // show that an item number alone is not enough.
        String out = Launcher.run("form", "fidm_disc_variable", VariableEditPlugin.class.getName(), data, "app:fidm", "param:DISC_MODEL_ID=\"22\"",
                "field:entryentity.isdefault=boolean", "set:name=Kind", "set:valuetype=5", "item:btn_save",
                "set:number=V5", "item:btn_save",
                "set:entryentity.enum_name[0]=Alpha", "item:btn_save",
                "set:entryentity.enum_number[0]=A", "set:entryentity.enum_name[0]=", "item:btn_save",
                "set:entryentity.enum_name[0]=Alpha", "item:btn_save");
        assertTrue(out.matches("(?s).*showErrorNotification: 请输入编码。\n.*showErrorNotification: 请输入枚举项。\n.*showErrorNotification: 请输入枚举项编码。\n"
                + ".*showErrorNotification: 请输入枚举项名称。\n.*showErrorNotification: 请设置一个默认枚举项。\n"), out);
        // Every save above was refused, so V5 must not reach the stored data.
        assertTrue(!J17Data.stored(data).contains("\"V5\""), J17Data.stored(data));
    }
}
