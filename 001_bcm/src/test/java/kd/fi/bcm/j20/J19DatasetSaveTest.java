/*
 * Runs the single-value data set editor once per case, each time on a fresh copy. A valid base
 * sets source type, source model 100 and expression E.E01, then one field is broken and OK is
 * pressed. Every run must end in a KDBizException carrying that field's message, so each rule is
 * checked alone.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetSingleEditPlugin;

/** J19: saving a single-value data set refuses a missing code, a code or name over 50 characters, no source model, an empty default, an expression over 500 characters or of a wrong form, and a code of a wrong form. */
class J19DatasetSaveTest {

    @Test
    void theSaveRefusesEachFieldOutOfItsRule() throws Exception {
        // 51 letters, one over the 50-character limit.
        String long51 = new String(new char[51]).replace('\0', 'a');
        // E. plus 499 x's gives 501 characters, one over the 500 limit on the expression.
        String long501 = "E." + new String(new char[499]).replace('\0', 'x');
        // Each case pairs the one step that breaks the base with the exact message expected; the
        // first sets only a name, so the code stays empty.
        String[][] cases = {{"set:name=Revenue", "“数据集编码”不能为空。"},
            {"set:number=" + long51, "“数据集编码”长度不能超过50。"},
            {"set:name=" + long51, "“数据集名称”长度不能超过50。"},
            {"set:datasrcid=0", "“取数来源体系”不能为空。"},
            {"set:defvalue= ", "“缺省值”不能为空。"},
            {"set:expression=" + long501, "“维度组合”长度不能超过500。"},
            {"set:expression=E.E01#", "“维度组合”不能包含`~!@#%^&*()+=|':'\\[\\]<>/?~！@#￥%……&*（）——+|【】‘；：”“’。，、？等特殊字符。"},
            {"set:expression=E.", "请检查“维度组合”中的维度成员 E.。"},
            {"set:expression=E.All", "无法识别 “.All”，您想要使用的是 “$All”？"},
            {"set:expression=E.all", "无法识别 “.all”，您想要使用的是 “$all”？"},
            {"set:expression=E.{E01.a.b}", "数据集定义格式有误。"},
            {"set:expression=E.{E01.zz}", "请录入正确的范围。"},
            {"set:number=_ab", "编码只能包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不能以小数点、半角横线、半角下划线开头，小数点不可连续。"},
            {"set:number=123", "编码必须包含半角字母或半角下划线。"}};
        for (String[] c : cases) {
            // J17Data.copy runs inside the loop, so no case sees what an earlier case stored.
            String[] base = {"form", "fidm_dataset_single_edit", DatasetSingleEditPlugin.class.getName(), J17Data.copy("/j19/disclosure.json"), "app:fidm",
                "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:datasrctype=1", "set:datasrcid=100", "set:expression=E.E01"};
            // Only the first case starts with set:name=R; it sets the name alone. The others set
            // number DS2 and name Revenue first, so their own step overrides one of them.
            String[] steps = c[0].startsWith("set:name=R") ? new String[] {c[0], "click:btn_ok"}
                : new String[] {"set:number=DS2", "set:name=Revenue", c[0], "click:btn_ok"};
            String out = J17Data.run(base, steps);
            // The case's step heads the failure message, so the failing case can be told from the
            // rest.
            assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: " + c[1] + "\n"), c[0] + "\n" + out);
        }
    }
}
