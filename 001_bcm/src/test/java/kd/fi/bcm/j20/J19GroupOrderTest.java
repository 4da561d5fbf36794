/*
 * Opens the single data set edit page as a new type 2 data set on the expression E.E01,FY.FY2026
 * and checks which group and order fields it accepts. run fills the fixed fields and then appends
 * each case's own steps. details builds one typed details value that carries the group and order
 * fields inside it. Every case starts from a fresh copy of j19/disclosure.json.
 */
package kd.fi.bcm.j20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.J17Data;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetSingleEditPlugin;

/** J19: a multi-row data set's group fields must be dimensions of its expression, once each, and its order fields among the group fields (or, without any, among the expression's dimensions). */
class J19GroupOrderTest {

    private static String run(String data, String... steps) {
        // The number, name, source and expression are fixed here, so every case differs only in
        // its group and order steps.
        String[] base = {"form", "fidm_dataset_single_edit", DatasetSingleEditPlugin.class.getName(), data, "app:fidm", "field:datasrcid=long",
            "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:number=DS2", "set:name=Revenue", "set:datasrctype=1", "set:datasrcid=100",
            "set:expression=E.E01,FY.FY2026"};
        return J17Data.run(base, steps);
    }

    private static String details(String group, String order) {
        // Only the group and order fields vary; the expression matches the one in base, the
        // measure stays FMONEY and the last field is left empty.
        return "set:details=维度组合='E.E01,FY.FY2026', 度量值='FMONEY', 分组字段='" + group + "', 排序字段='" + order + "', 前几数据=''";
    }

    @Test
    void theSaveRefusesAGroupFieldTwiceOrNotOfTheExpressionAndKeepsGroupAndOrderFieldsThatFit() throws Exception {
        // A group field given twice is refused on save with the duplicate message naming E.
        String out = run(J17Data.copy("/j19/disclosure.json"), "set:groupby=E,E", "click:btn_ok");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: “维度组合”中的E,E 的 E重复 。\n"), out);
        // A group field that is not a dimension of the expression is refused on save.
        out = run(J17Data.copy("/j19/disclosure.json"), "set:groupby=Q", "click:btn_ok");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 无法识别“维度组合”中的Q 的 Q，请确认该维度存在 。\n"), out);
        String data = J17Data.copy("/j19/disclosure.json");
        // Group fields E,FY with order field FY fit, so the save succeeds and the stored record
        // keeps expression, groupby and orderby exactly as typed.
        out = run(data, "set:groupby=E,FY", "set:orderby=FY", "click:btn_ok");
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        String stored = J17Data.stored(data);
        assertTrue(stored.contains("\"expression\":\"E.E01,FY.FY2026\"") && stored.contains("\"groupby\":\"E,FY\",\"orderby\":\"FY\""), stored);
    }

    @Test
    void typedDetailsWithAnOrderFieldOutsideTheGroupFieldsOrTheExpressionAreRefused() throws Exception {
        // FY is in the expression but not among the group field E, so the save is refused and no
        // success notice is printed.
        String out = run(J17Data.copy("/j19/disclosure.json"), details("E", "FY"), "click:btn_ok");
        assertTrue(out.endsWith("exception: kd.bos.exception.KDBizException: 排序字段FY 不在分组字段E中 。\n") && !out.contains("保存成功"), out);
        // without group fields the order fields are checked against the expression's dimensions: told, and the unknown one dropped
        out = run(J17Data.copy("/j19/disclosure.json"), details("", "Q"));
        assertTrue(out.contains("setValue: orderby = Q\n") && out.contains("showErrorNotification: 无法识别“维度组合”中的Q 的 Q，请确认该维度存在 。\nsetValue: orderby = \n"), out);
        // A repeated order field, checked against the expression with no group fields, gives the
        // duplicate error.
        out = run(J17Data.copy("/j19/disclosure.json"), details("", "E,E"));
        assertTrue(out.contains("showErrorNotification: “维度组合”中的E,E 的 E重复 。\n"), out);
    }
}
