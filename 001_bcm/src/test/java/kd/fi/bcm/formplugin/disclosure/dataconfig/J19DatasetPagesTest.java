/*
 * Each test runs one data-set form against a copy of the J19 data on model 100. Saves are checked
 * by reading the copied file back through J19Data.stored, and sometimes by a second run on the
 * same copy. The guide and the single-value editor exchange a member expression: the guide returns
 * it through returnDataToParent, and the editor takes it in a closed callback. The list tests
 * chain runs on one copy, so disabling a data set is what lets the later delete succeed.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.J19Data;

/** J19: the dimension guide builds a member expression, the editors save single- and multi-value data sets, previews show their rows or refuse, the list acts on data sets, the integration source opens read-only. */
class J19DatasetPagesTest {
    private static final String GUIDE = DataSetDimGuidePlugin.class.getName();

    @Test
    void guideTurnsTheChosenMembersIntoAnExpression() throws Exception {
        // Setting the view combo to self and adding all members picks E01 (North) of the Entity
        // dimension, which OK returns as E.{Entity;E01}.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", GUIDE, J19Data.copy(), "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "click:addallb", "click:btnok");
        assertTrue(out.contains("setValue: name[1] = North\n"), out);
        assertTrue(out.endsWith("returnDataToParent: E.{Entity;E01}\n"), out);
    }

    @Test
    void editorOpensTheGuideOnItsSourceModelAndTakesTheExpressionBack() throws Exception {
        // Typing datasrcid as long lets it be set to 100. The closed step plays the guide
        // returning E.{Entity;E01} under the close key dataset_guide_close.
        String out = Launcher.run("form", "fidm_dataset_single_edit", DatasetSingleEditPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "field:datasrcid=long", "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:datasrctype=1", "set:datasrcid=100",
                "set:expression=E.E01", "click:guide", "closed:dataset_guide_close=\"E.{Entity;E01}\"", "show:expression");
        // The guide is opened with the editor's current expression and model 100.
        assertTrue(out.contains("showForm: fidm_dataset_dim_guide {expression=E.E01, modelId=100}\n"), out);
        // The returned expression replaces E.E01 in the field.
        assertTrue(out.endsWith("show: expression = E.{Entity;E01}\n"), out);
    }

    @Test
    void guideReadsBackTheExpressionItWasGivenAndRefusesOtherVariables() throws Exception {
        // Given E.E01, the guide fills row 0 with that member. OK returns the expression
        // unchanged, in the short form it was given.
        String out = Launcher.run("form", "fidm_dataset_dim_guide", GUIDE, J19Data.copy(), "app:fidm", "param:modelId=100",
                "param:expression=\"E.E01\"", "click:btnok");
        assertTrue(out.contains("setValue: number[0] = E01\n") && out.contains("setValue: name[0] = North\n"), out);
        assertTrue(out.endsWith("returnDataToParent: E.E01\n"), out);
        // $Var$ names a variable member the guide cannot resolve, so opening fails.
        String variable = Launcher.run("form", "fidm_dataset_dim_guide", GUIDE, J19Data.copy(), "app:fidm", "param:modelId=100",
                "param:expression=\"E.$Var$\"");
        assertTrue(variable.endsWith("exception: kd.bos.exception.KDBizException: 包含其他变量成员无法解析\n"), variable);
    }

    @Test
    void multiLinePreviewShowsOneRowPerResultRow() throws Exception {
        // Two result rows; the LinkedHashMap keeps the key order FMONEY then Entity, which the
        // shown output repeats.
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] r : new String[][] {{"12.5", "North"}, {"7", "South"}}) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("FMONEY", r[0]);
            row.put("Entity", r[1]);
            rows.add(row);
        }
        // The rows reach the form byte-serialised inside the result parameter.
        String out = Launcher.run("form", "fidm_preview_multi_line", DatasetMultiLineShowPlugin.class.getName(), "app:fidm", "rows:entryentity=1",
                "param:result=\"" + ObjectSerialUtil.toByteSerialized(rows) + "\"", "show:entryentity");
        // Both result rows are shown with their values as given, 12.5 and 7, in the original row
        // order.
        assertTrue(out.endsWith("show: entryentity = [{FMONEY=12.5, Entity=North}, {FMONEY=7, Entity=South}]\n"), out);
    }

    /**
     * Saves a single-value data set with the given number and expression on source model 100, with
     * default value 0, and returns the run's output.
     */
    private static String single(String data, String number, String expression) {
        return Launcher.run("form", "fidm_dataset_single_edit", DatasetSingleEditPlugin.class.getName(), data, "app:fidm", "field:datasrcid=long",
                "param:dmmodelid=\"100\"", "param:type=\"1\"", "set:number=" + number, "set:name=Revenue", "set:datasrctype=1", "set:datasrcid=100",
                "set:expression=" + expression, "set:defvalue=0", "click:btn_ok");
    }

    @Test
    void singleValueDataSetIsSavedWhenItsExpressionNamesDimensionsOfTheSourceModel() throws Exception {
        String data = J19Data.copy();
        // E is a dimension of model 100, so this save succeeds.
        String out = single(data, "DS2", "E.E01");
        // After saving, the preview button and its label become visible.
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n") && out.contains("setVisible: [preview, previewlabel] = true\n"), out);
        String stored = J19Data.stored(data);
        // Captures the new data set's generated id for the preview run below.
        java.util.regex.Matcher saved = java.util.regex.Pattern.compile(".*\\{\"id\":(\\d+),\"discmodel\":100,\"type\":\"1\",\"number\":\"DS2\".*").matcher(stored);
        assertTrue(saved.matches(), stored);
        // The dimension number is stored empty, and the value is FMONEY, the single value the
        // editor filled in.
        assertTrue(stored.matches(".*\"datasrctype\":\"1\",\"datasrcid\":100,\"dimnum\":\"\",\"expression\":\"E.E01\",\"value\":\"FMONEY\".*"), stored);
        // read in the next run: its chapter, never set, reads 0 as the file's other data sets type it
        String preview = Launcher.run("form", "fidm_previewds", DataSetPreviewPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=\"100\"",
                "param:dataset_id=" + saved.group(1));
        assertTrue(preview.contains("pageCache.put: datasetChapterId = 0\npageCache.put: datasetChapterId = 0\n"), preview);
        // Q is not a dimension of model 100, so the save throws and names Q.
        assertTrue(single(J19Data.copy(), "DS3", "Q.Q1").endsWith("exception: kd.bos.exception.KDBizException: 无法识别“维度组合”中的维度 Q，请确认该维度在体系中 。\n"));
        // DS1 already exists in the J19 data, so that number is refused.
        assertTrue(single(J19Data.copy(), "DS1", "E.E01").endsWith("exception: kd.bos.exception.KDBizException: 编码 DS1 已存在。\n"));
    }

    @Test
    void multiValueDataSetIsSavedOnItsDisclosureModelWithItsFormulas() throws Exception {
        // One copy shared by the save and the stored check.
        String data = J19Data.copy();
        String form = DateSetMultiValueEditPlugin.class.getName();
        // One formula row of type 2 with the text 1+1; row fields are addressed as
        // entryentity.field[index].
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", form, data, "app:fidm", "param:dmmodelid=\"100\"", "param:type=\"2\"",
                "set:number=MV1", "set:name=Totals", "set:entryentity.formulanumber[0]=F1", "set:entryentity.formulaname[0]=Sum",
                "set:entryentity.formulatype[0]=2", "set:entryentity.formulatext[0]=1+1", "click:btn_ok");
        assertTrue(out.contains("showSuccessNotification: 保存成功。\n"), out);
        // The data set and its formula rows are read back from the file.
        String stored = J19Data.stored(data);
        assertTrue(stored.matches(".*\\{\"id\":\\d+,\"discmodel\":100,\"type\":\"2\",\"number\":\"MV1\".*"), stored);
        assertTrue(stored.contains("\"number\":\"F1\",\"name\":\"Sum\",\"formulatype\":\"2\",\"formulatext\":\"1+1\""), stored);
        // No formula rows are given, so the save throws.
        String empty = Launcher.run("form", "fidm_dataset_multivalue_n", form, J19Data.copy(), "app:fidm", "param:dmmodelid=\"100\"",
                "param:type=\"2\"", "set:number=MV2", "set:name=None", "click:btn_ok");
        assertTrue(empty.endsWith("exception: kd.bos.exception.KDBizException: 多值数据集公式不能为空\n"), empty);
    }

    @Test
    void multiValueRowOfTypeOneTakesTheSingleValueDataSetPicked() throws Exception {
        // Type 1 on row 0 makes a click on formulatext open the list picker. The closed step
        // returns single-value data set 5002, whose id fills the single field.
        String out = Launcher.run("form", "fidm_dataset_multivalue_n", DateSetMultiValueEditPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:dmmodelid=\"100\"", "param:type=\"2\"", "set:entryentity.formulatype[0]=1", "row:entryentity=0", "click:formulatext",
                "closed:fidm_dataset_single_0=rows:fidm_dataset_single:5002", "show:entryentity");
        assertTrue(out.contains("showForm: bos_listf7\n"), out);
        // formulatext shows DS1, the number of data set 5002 in the J19 data.
        assertTrue(out.endsWith("show: entryentity = [{formulatype=1, formulatext=DS1, single=5002}]\n"), out);
    }

    @Test
    void previewNeedsItsDataSetAndModel() throws Exception {
        String preview = DataSetPreviewPlugin.class.getName();
        // Without dataset_id, the model is cached as realModelId before the missing id throws.
        String noSet = Launcher.run("form", "fidm_previewds", preview, J19Data.copy(), "app:fidm", "param:dmmodelid=\"100\"");
        assertTrue(noSet.contains("pageCache.put: realModelId = 100\n") && noSet.endsWith("KDBizException: “数据集ID”不能为空。\n"), noSet);
        // Without dmmodelid, the model check fails first.
        String noModel = Launcher.run("form", "fidm_previewds", preview, J19Data.copy(), "app:fidm", "param:dataset_id=5001");
        assertTrue(noModel.endsWith("KDBizException: “体系”不能为空。\n"), noModel);
    }

    @Test
    void anIntegrationSourceOfThisDataCenterOpensReadOnlyOnItsSourceModel() throws Exception {
        // Opens integration source 5 with its datasource control given as a ComboEdit.
        String out = Launcher.run("form", "bcm_isngmodel", ISNgModelEditPlugin.class.getName(), J19Data.copy(), "app:fidm",
                "param:id=\"5\"", "control:datasource=kd.bos.form.field.ComboEdit");
        // Source M9 is shown and is_same_data_source is cached as true.
        assertTrue(out.contains("setValue: modelsource = M9\n") && out.contains("pageCache.put: is_same_data_source = true\n"), out);
        assertTrue(out.contains("setVisible: [modelsource] = true\n"), out);
        // Every connection and identity field is disabled, which leaves the form read-only.
        assertTrue(out.contains("setEnable: [radio1, radio2, userurl, datasource, phonenumber, password, apptype, modelsource, modelsourcenum, number, name, connecttag] = false\n"), out);
    }

    /**
     * Runs the data-set list on model 100 with data set 5001 ticked, then the given steps.
     */
    private static String list(String data, String... steps) {
        String[] args = {"form", "fidm_datasetlist", DatasetListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=100",
                "select:billlistap=fidm_dataset:5001"};
        // Grows the argument array and copies the steps after the fixed head, in their given
        // order.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    @Test
    void listOpensTheTickedDataSetAndDeletesItOnlyOnceDisabled() throws Exception {
        String data = J19Data.copy();
        // Copy opens the single-value editor for 5001 with scope 1, type 1 and isCopy true.
        assertTrue(list(data, "item:btn_copy").endsWith(
                "showForm: fidm_dataset_single_edit {dmmodelid=100, dataset_id=5001, scope=1, type=1, dataset=null, isCopy=true}\n"));
        assertTrue(list(data, "item:btn_preview").endsWith("showForm: fidm_previewds {dmmodelid=100, dataset_id=5001}\n"));
        // Data set 5001 is still enabled, so delete is refused even after confirming.
        assertTrue(list(data, "item:btn_del", "confirm:delete_dataset_confirm=Yes").endsWith("showTipNotification: 已启用的数据集不可删除。\n"));
        // Disabling 5001 in the shared copy is what lets the next delete succeed.
        assertTrue(list(data, "item:btn_disable").endsWith("showSuccessNotification: 禁用成功。\n"));
        String out = list(data, "item:btn_del", "confirm:delete_dataset_confirm=Yes");
        assertTrue(out.endsWith("showSuccessNotification: 成功删除1条数据。\n"), out);
        String stored = J19Data.stored(data);
        // The delete removes the data set and its single-value rows, so neither array is left in
        // the stored file.
        assertTrue(!stored.contains("\"fidm_dataset\":[") && !stored.contains("\"fidm_dataset_single\":["), stored);
    }
}
