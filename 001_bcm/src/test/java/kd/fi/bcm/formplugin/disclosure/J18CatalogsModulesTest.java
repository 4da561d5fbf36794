/*
 * Exercises the disclosure catalog, template, component, variable, data-set, design and report
 * forms of model 22 through the launcher. Each test starts from its own copy of
 * disclosure-j18.json. Most tests run several forms one after another against the same data file,
 * so a later run sees what an earlier one saved. They check the transcript, and also the records
 * written back, through rows and row. Steps such as select, confirm and closed stand in for list
 * selections, answers to confirmations and values handed back by child forms, in the order listed.
 */
package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureDataCopy;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterCatalogEditPlugin;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterGroupPlugin;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterPlugin;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterListPlugin;
import kd.fi.bcm.formplugin.disclosure.chapter.ChapterRepositoryListPlugin;
import kd.fi.bcm.formplugin.disclosure.design.DataSetSelectPlugin;
import kd.fi.bcm.formplugin.disclosure.design.DatasetFilterEntryPlugin;
import kd.fi.bcm.formplugin.disclosure.module.ModuleCatalogEditPlugin;
import kd.fi.bcm.formplugin.disclosure.module.ModuleRepositityPlugin;
import kd.fi.bcm.formplugin.disclosure.module.ModuleRepositoryListPlugin;
import kd.fi.bcm.formplugin.disclosure.module.SectionListPlugin;
import kd.fi.bcm.formplugin.disclosure.template.ComponentEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateCatalogEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateCatalogSelectPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEdit4Copy;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateEditPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateListPlugin;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateSaveOp;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateSaveValidator;
import kd.fi.bcm.formplugin.disclosure.template.ValueTypeEditPlugin;
import kd.fi.bcm.formplugin.disclosure.variable.VariableListPlugin;
import kd.fi.bcm.formplugin.disclosure.wps.WpsDesignPlugin;
import kd.fi.bcm.formplugin.disclosure.wps.WpsReportCatViewPlugin;
import kd.fi.bcm.formplugin.disclosure.wps.WpsReportEditPlugin;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * J18 on disclosure model 22 (j17/disclosure-j18.json): the catalog trees of chapters (AbstractChapterTreePlugin),
 * templates (AbstractDiscTemplateTreePlugin) and components (AbstractModuleTreePlugin) with their catalog edit forms,
 * template copy and catalog pick, components, report slices, variables, the design page (AbstractDesignPlugin,
 * AbstractChapterPlugin through WpsDesignPlugin) and the report pages (AbstractReportEidtPlugin, AbstractReportViewPlugin).
 */
class J18CatalogsModulesTest {

    /**
     * Parses the whole stored file and returns one entity's array, or null when the store holds no
     * such entity.
     */
    private static JSONArray rows(String data, String entity) throws Exception {
        return JSONObject.parseObject(J17Data.stored(data)).getJSONArray(entity);
    }

    /**
     * Returns null both when the entity is absent and when no record has that id; the tests assert
     * deletions this way.
     */
    private static JSONObject row(String data, String entity, long id) throws Exception {
        JSONArray rows = rows(data, entity);
        return rows == null ? null : rows.stream().map(JSONObject.class::cast).filter(r -> r.getLongValue("id") == id).findFirst().orElse(null);
    }

    @Test
    void aChapterCatalogIsAddedUnderTheFocusedOneMovedUpAndDeletedWithItsChaptersMovedUp() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String list = ChapterRepositoryListPlugin.class.getName();
        // Clicking catalog 72 focuses it, so add new opens the catalog form with 72 as parent and
        // the list's model 22.
        String add = Launcher.run("form", "fidm_chapterrepository", list, data, "app:fidm", "param:dmmodelid=22", "nodeclick:catalog_tree=72", "click:btn_addnew");
        assertTrue(add.endsWith("showForm: fidm_chaptergroup {parent=72, model=22, catcalogType=1, type=add, entity=fidm_chaptergroup}\n"), add);
        String edit = Launcher.run("form", "fidm_chaptergroup", ChapterCatalogEditPlugin.class.getName(), data, "app:fidm", "param:parent=72",
                "param:model=22", "param:catcalogType=1", "param:type=add", "set:number=G11", "set:name=Notes", "op:save");
        // The regex captures the new record's id from the save line and requires
        // returnDataToParent to hand back that same id in a list; the new catalog is given
        // sequence 1.
        assertTrue(edit.matches("(?s).*setValue: sequence = 1\n.*operation: save fidm_chaptergroup (\\d+)\nreturnDataToParent: \\[\\1]\n"), edit);
        // Catalog 73 is focused, moved up, then deleted, with the confirmation answered Yes.
        String move = Launcher.run("form", "fidm_chapterrepository", list, data, "app:fidm", "param:dmmodelid=22", "nodeclick:catalog_tree=73",
                "click:btn_up", "click:btn_delete", "confirm:deletecatalog_comfirm=Yes");
        assertTrue(move.contains("showSuccessNotification: 删除成功。\n"), move);
        // After 73 moves up, 72 ends at sequence 2. Then 73 is gone, and its chapter 502 now
        // points at group 71.
        assertEquals(2, row(data, "fidm_chaptergroup", 72).getIntValue("sequence"));
        assertEquals(null, row(data, "fidm_chaptergroup", 73));
        assertEquals("71", row(data, "fidm_chapter", 502).getString("group"));
        // the root is not deleted
        String root = Launcher.run("form", "fidm_chapterrepository", list, data, "app:fidm", "param:dmmodelid=22", "click:btn_delete");
        assertTrue(root.endsWith("showTipNotification: 根节点不能删除。\n"), root);
    }

    @Test
    void theRootChapterCatalogKeepsItsNameAndSavesOnlyItsInstruction() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // pk:71 opens the existing root catalog instead of a new one.
        String out = Launcher.run("form", "fidm_chaptergroup", ChapterCatalogEditPlugin.class.getName(), data, "app:fidm", "param:model=22",
                "pk:71", "set:instruction=Top", "op:save");
        assertTrue(out.contains("setEnable: [name] = false\n"), out);
        // The save operation ends cancelled after 71 is returned, yet the next check finds the
        // instruction stored.
        assertTrue(out.endsWith("returnDataToParent: [71]\noperation: save cancelled\n"), out);
        assertEquals("Top", row(data, "fidm_chaptergroup", 71).getString("instruction"));
        String list = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "click:btn_modify");
        // Modify with no node clicked opens the root for editing, with a null parent.
        assertTrue(list.endsWith("showForm: fidm_chaptergroup {parent=null, model=22, catcalogType=1, type=edit, entity=fidm_chaptergroup}\n"), list);
    }

    @Test
    void aChapterIsDeletedFromTheRepositoryOnlyOnceDisabled() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The same selection is repeated before each toolbar item.
        String select = "select:billlistap=fidm_chapter:502";
        // Order matters: a delete while enabled is refused, then the chapter is disabled, then the
        // second delete removes it.
        String out = Launcher.run("form", "fidm_chapterrepository", ChapterRepositoryListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                select, "item:bar_delete", "confirm:callbackid_del_confirm=Yes", select, "item:bar_disable", select, "item:bar_delete",
                "confirm:callbackid_del_confirm=Yes");
        assertTrue(out.contains("showTipNotification: 章节【Chap2】已启用，不可删除。\n"), out);
        assertTrue(out.contains("showSuccessNotification: 禁用成功。\n"), out);
        assertTrue(out.contains("showSuccessNotification: 成功删除1条数据。\n"), out);
        assertEquals(null, row(data, "fidm_chapter", 502));
    }

    @Test
    void aTemplateIsPreviewedAndGeneratedFromTheListAndDeletedOnlyOnceDisabled() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        String select = "select:billlistap=fidm_template:11";
        // Preview and generate run first. The first delete is refused, the template is then
        // disabled with confirmation, and the last delete succeeds.
        String out = Launcher.run("form", "fidm_templatelist", DiscTemplateListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", select, "item:bar_preview", select, "item:bar_generatereport", select, "item:bar_delete",
                "confirm:deleteTemplate_comfirm=Yes", select, "item:bar_disable",
                "confirm:disableTempalte_comfirm=Yes", select, "item:bar_delete", "confirm:deleteTemplate_comfirm=Yes");
        // Both forms get the same parameter map, including type=generate, and the two showForm
        // lines must be adjacent.
        String params = " {classname=" + DiscTemplateListPlugin.class.getName() + ", templateId=11, type=generate, modelId=22}\n";
        assertTrue(out.contains("showForm: fidm_report_preview" + params + "showForm: fidm_report_generate" + params), out);
        assertTrue(out.contains("showTipNotification: 当前模板已启用，请先禁用后再删除。\n"), out);
        assertTrue(out.contains("showSuccessNotification: 禁用成功。\n"), out);
        assertTrue(out.contains("showSuccessNotification: 删除成功。\n"), out);
        assertEquals(null, row(data, "fidm_template", 11));
    }

    @Test
    void theCopyDialogCopiesAVariableUnderAFreeNumber() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // copyType is a quoted string. The same array runs twice, so the second run repeats number
        // V5.
        String[] copy = {"form", "fidm_data_copy", DisclosureDataCopy.class.getName(), data, "app:fidm", "param:dmmodelid=22", "param:copyId=701",
                "param:copyType=\"1\"", "set:number=V5", "set:name=Var5", "click:btnok"};
        assertTrue(Launcher.run(copy).endsWith("returnDataToParent: true\n"));
        assertTrue(J17Data.stored(data).contains("\"number\":\"V5\",\"name\":\"Var5\",\"scope\":\"1\""), J17Data.stored(data));
        // The second copy is refused because V5 already exists from the first run.
        assertTrue(Launcher.run(copy).endsWith("showTipNotification: 已存在相同编码的数据，请修改。\n"));
    }

    @Test
    void aTemplateCatalogIsAddedForTheListsModelAndPickedFromTheCatalogPicker() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Clicking catalog 63 makes it the parent of the new catalog form.
        String add = Launcher.run("form", "fidm_templatelist", DiscTemplateListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "init:treecheckbox=false", "nodeclick:templatecatalog=63", "click:btn_addnew");
        assertTrue(add.endsWith("showForm: fidm_tmplcatalog {parent=63, model=22, catcalogType=1, type=add, entity=fidm_tmplcatalog}\n"), add);
        String edit = Launcher.run("form", "fidm_tmplcatalog", DiscTemplateCatalogEditPlugin.class.getName(), data, "app:fidm", "param:parent=63",
                "param:model=22", "param:catcalogType=1", "param:type=add", "set:number=TC3", "set:name=Monthly", "op:save");
        assertTrue(edit.matches("(?s).*operation: save fidm_tmplcatalog (\\d+)\nreturnDataToParent: \\[\\1]\n"), edit);
        // focusnodeid names 62, but focusing 63 in the tree decides the result: 63 with its parent
        // 61.
        String pick = Launcher.run("form", "fidm_tmplcatalogselect", DiscTemplateCatalogSelectPlugin.class.getName(), data, "app:fidm",
                "param:modelId=22", "param:focusnodeid=\"62\"", "focus:treeviewap=63", "click:btn_confirm");
        assertTrue(pick.endsWith("returnDataToParent: {id=63, text=Quarterly, parentid=61}\n"), pick);
    }

    @Test
    void aTemplateIsCopiedWithItsChaptersUnderANewNumberOnlyOnce() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The same copy arguments run twice; the second run hits the existing number T9.
        String[] copy = {"form", "fidm_templatecopy", DiscTemplateEdit4Copy.class.getName(), data, "app:fidm", "param:modelId=22", "param:templateId=11",
                "param:classname=" + DiscTemplateListPlugin.class.getName(), "set:number=T9", "set:name=Copy9", "click:btnok"};
        assertTrue(Launcher.run(copy).endsWith("returnDataToParent: true\n"));
        // The copy carries chapter C1 over, now attached to template T9.
        assertTrue(rows(data, "fidm_chapter").stream().map(JSONObject.class::cast)
                .anyMatch(c -> "C1".equals(c.getString("number")) && "T9".equals(c.getJSONObject("template").getString("number"))), J17Data.stored(data));
        assertTrue(Launcher.run(copy).endsWith("showTipNotification: 已存在相同编码的数据，请修改。\n"));
    }

    @Test
    void aTemplatesNameRuleRowsAreAddedTypedMovedAndSavedWithTheValueTypeCode() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Two name-rule rows are added. Row 0 gets dimentity and a value type from the picker, row
        // 1 gets tnmname, and moveup with row 1 selected swaps the two before the save operation.
        String out = Launcher.run("form", "fidm_template", DiscTemplateEditPlugin.class.getName(), data, "app:fidm", "field:defmembentry=fidm_defmemb[]",
                "field:parammembentry=fidm_parammemb[]", "field:reportnamedefined=entry", "param:modelId=22", "param:templateCatalogId=62",
                "set:number=T2", "set:name=Notes", "item:addnew", "item:addnew", "select:reportnamedefined=0", "set:reportnamedefined.fieldname[0]=dimentity",
                "click:valuetype", "closed:value_type_edit=\"编码\"", "set:reportnamedefined.breakcombo[0]=-", "select:reportnamedefined=1",
                "set:reportnamedefined.fieldname[1]=tnmname", "set:reportnamedefined.breakcombo[1]=_", "item:moveup",
                "op:save=" + DiscTemplateSaveOp.class.getName());
        // Clicking valuetype on a dimension field opens the picker with nametype dim, and the
        // picker's closed value fills row 0's value type.
        assertTrue(out.contains("showForm: fidm_comboitem {nametype=dim}\nsetValue: valuetype[0] = 编码\n"), out);
        assertTrue(out.matches("(?s).*operation: save fidm_template (\\d+)\nreturnDataToParent: \\1\n"), out);
        JSONArray rules = rows(data, "fidm_template").stream().map(JSONObject.class::cast).filter(t -> "T2".equals(t.getString("number"))).findFirst()
                .get().getJSONArray("reportnamedefined");
        assertEquals("tnmname", rules.getJSONObject(0).getString("fieldname"));
        // After the move, the former row 0 sits at index 1. It is stored as value type 1 with desq
        // 1, not as the text the picker returned.
        assertEquals("dimentity/1/1", rules.getJSONObject(1).getString("fieldname") + "/" + rules.getJSONObject(1).getString("valuetype") + "/"
                + rules.getJSONObject(1).getString("desq"));
    }

    @Test
    void theTemplateSaveValidatorRefusesANameRuleRowWithoutItsField() throws Exception {
        // The record file goes straight to the save operation with the validator; row 2 lacks its
        // field, so the save is refused.
        String record = Paths.get(getClass().getResource("/j17/template-rule-nofield.json").toURI()).toString();
        String out = Launcher.run("operation", "fidm_template", "save", record, DiscTemplateSaveValidator.class.getName());
        assertEquals("validation: 第2行存在必录项未录入。\noperation: save refused\n", out);
    }

    @Test
    void componentCatalogsAndComponentsAreListedAddedAndEdited() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The list shows number and name for catalog 82's rows, add new opens a catalog form under
        // 82, and the number hyperlink opens component 601.
        String list = Launcher.run("form", "fidm_modulerepositorylist", ModuleRepositoryListPlugin.class.getName(), data, "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:catalog=82", "list:number,name", "click:btn_addnew",
                "hyperlink:billlistap=number,fidm_modulerepository:601");
        // the list shows the clicked catalog's own components (the plug-in's catalog filter), not slice S1 of another catalog
        assertTrue(list.contains("row: {id=601, number=CP1, name=Comp1}\n"
                + "showForm: fidm_modulecatalog {parent=82, model=22, catcalogType=1, type=add, entity=fidm_modulecatalog}\n"), list);
        assertTrue(list.endsWith("showForm: fidm_modulerepository {isModelOnlyRead=false, moduleid=601}\n"), list);
        String catalog = Launcher.run("form", "fidm_modulecatalog", ModuleCatalogEditPlugin.class.getName(), data, "app:fidm", "param:parent=82",
                "param:model=22", "param:catcalogType=1", "param:type=add", "set:number=MC2", "set:name=Texts", "op:save");
        assertTrue(catalog.matches("(?s).*operation: save fidm_modulecatalog (\\d+)\nreturnDataToParent: \\[\\1]\n"), catalog);
        // pk:601 edits the existing component, so the save keeps id 601.
        String module = Launcher.run("form", "fidm_modulerepository", ModuleRepositityPlugin.class.getName(), data, "app:fidm", "param:moduleid=601",
                "param:dmmodelid=22", "pk:601", "set:name=Comp1b", "op:save");
        assertTrue(module.endsWith("operation: save fidm_modulerepository 601\nreturnDataToParent: 601\n"), module);
        assertEquals("Comp1b", row(data, "fidm_modulerepository", 601).getString("name"));
        // a deleted component catalog hands its components to its parent
        String delete = Launcher.run("form", "fidm_modulerepositorylist", ModuleRepositoryListPlugin.class.getName(), data, "app:fidm",
                "param:dmmodelid=22", "init:treecheckbox=false", "nodeclick:catalog=82", "click:btn_delete", "confirm:deletecatalog_comfirm=Yes");
        assertTrue(delete.contains("showSuccessNotification: 删除成功。\n"), delete);
        assertEquals(null, row(data, "fidm_modulecatalog", 82));
        // Catalog 82 was deleted, so component 601 now points at 81.
        assertEquals("81", row(data, "fidm_modulerepository", 601).getString("catalog"));
    }

    @Test
    void aReportAreaIsSavedAsAComponentAndADisclosureModuleAndListedAsASlice() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // This form runs under app bcm with model 100. The sheet is passed serialized, and catalog
        // is typed as a reference field.
        String[] save = {"form", "fidm_componentedit", ComponentEditPlugin.class.getName(), data, "app:bcm", "param:KEY_MODEL_ID=100", "param:templateId=91",
                "param:selectedarea=A1:C3", "param:pageDimension=\"[{\\\"dim_number\\\":\\\"Entity\\\"}]\"",
                "param:sheet=" + ObjectSerialUtil.toByteSerialized(new Sheet("Sheet1")), "field:catalog=fidm_modulecatalog", "set:number=CP2",
                "set:name=Comp2", "set:catalog=82", "click:btn_confrim"};
        String out = Launcher.run(save);
        assertTrue(out.endsWith("returnDataToParent: true\n"), out);
        JSONObject module = rows(data, "fidm_modulerepository").stream().map(JSONObject.class::cast).filter(m -> "CP2".equals(m.getString("number")))
                .findFirst().get();
        // A component saved from a report area is stored with type 10 and keeps the page
        // dimensions in its properties.
        assertEquals("10", module.getString("type"));
        assertTrue(module.getString("properties").contains("\"reportDims\":[{\"dim_number\":\"Entity\"}]"), module.toString());
        // Index length-4 is the set:number step; S1 is already used by a slice, so the save is
        // refused.
        save[save.length - 4] = "set:number=S1";
        assertTrue(Launcher.run(save).endsWith("showErrorNotification: 编码重复。\n"));
        // the report slices of the model (the old-version modules of type 10 point at their component)
        String slices = Launcher.run("form", "fidm_sectionlist", SectionListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=\"100\"",
                "item:btn_refresh", "show:entryentity");
        assertTrue(slices.contains("{modulenumber=S1, modulename=Slice1, modulecatename=Tables, description=old slice, creator=null, createtime=null, "
                + "templatenumber=RT1, templatename=Balance, selectedarea=A1:C3}"), slices);
    }

    @Test
    void theValueTypePickerReturnsTheClickedType() {
        // The first commit, with nothing selected, gives a tip. Clicking node 4 caches it as the
        // focus, and the second commit returns its text.
        String out = Launcher.run("form", "fidm_comboitem", ValueTypeEditPlugin.class.getName(), "param:nametype=dat", "click:btn_commit",
                "nodeclick:treeviewap=4", "click:btn_commit");
        assertTrue(out.endsWith("showTipNotification: 请选择一个值类型。\npageCache.put: focusNodeId = 4\nreturnDataToParent: 月+日\n"), out);
    }

    @Test
    void aVariableOpensOnceAndIsCopiedAndDeletedFromTheList() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The hyperlink opens variable 701, then it is copied and deleted in turn, each after
        // reselecting it.
        String out = Launcher.run("form", "fidm_disc_variablelist", VariableListPlugin.class.getName(), data, "app:fidm", "param:dmmodelid=22",
                "hyperlink:billlistap=number,fidm_disc_variable:701", "select:billlistap=fidm_disc_variable:701", "item:btn_copy", "select:billlistap=fidm_disc_variable:701", "item:btn_delete",
                "confirm:callbackid_del_confirm=Yes");
        assertTrue(out.contains("pageCache.put: DISC_MODEL_ID = 22\npageCache.put: KEY_MODEL_ID = 22\n"
                + "showForm: fidm_disc_variable {formId=fidm_disc_variable, DISC_MODEL_ID=22, varscop=1, pkId=701}\nshowSuccessNotification: 复制成功。\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 成功删除1条数据。\n"), out);
        // Joins all numbers starting with V1: only V1copy is left, so the copy was kept and the
        // original removed.
        assertEquals("V1copy", rows(data, "fidm_disc_variable").stream().map(JSONObject.class::cast).map(v -> v.getString("number"))
                .filter(n -> n.startsWith("V1")).reduce((a, b) -> a + "," + b).get());
    }

    @Test
    void aChapterDataSetOpensTheEditorOfItsType() throws Exception {
        // Index 7 is the set:type step; type 3 opens the multivalue data set editor.
        String[] open = {"form", "fidm_datasetselect", DataSetSelectPlugin.class.getName(), J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:DISC_MODEL_ID=\"22\"", "param:chapterid=501", "set:type=3", "click:btnok"};
        assertTrue(Launcher.run(open).endsWith("showForm: fidm_dataset_multivalue_n {chapterid=501, dmmodelid=22, scope=2, KEY_MODEL_ID=22, type=3}\n"));
        // An empty type is refused with the business exception.
        open[7] = "set:type=";
        assertTrue(Launcher.run(open).endsWith("exception: kd.bos.exception.KDBizException: 请选择“数据集类型”。\n"));
    }

    @Test
    void aDataSetFilterRowIsBuiltFromTheDataSetsColumnsAndThePickedMemberAndASavedOneRefusesATypedMember() throws Exception {
        // The filter JSON the dialog is expected to return for the new row.
        String filter = "[{\"link\":\"and\",\"dimensionId\":301,\"dimensionNumber\":\"Scenario\",\"condition\":\"=\",\"memberId\":3012,"
                + "\"memberNumber\":\"Actual\",\"value\":\"Actual\"}]";
        // The control and field declarations make dimension a combo edited as text.
        String[] head = {"form", "fidm_dsfilter_entry", DatasetFilterEntryPlugin.class.getName(), J17Data.copy("/j17/disclosure-j18.json"), "app:fidm",
                "param:KEY_MODEL_ID=22", "param:dmmodelid=22", "param:datasetId=5001", "control:entryentity.dimension=ComboEdit",
                "field:entryentity.dimension=text"};
        // a new row: the data set's column Scenario (members [Actual] of its formula), "=", the member handed back by the member picker
        String out = J17Data.run(head, "rows:entryentity=1", "row:entryentity=0", "set:entryentity.link[0]=and", "set:entryentity.dimension[0]=301",
                "set:entryentity.condition[0]==", "click:value", "closed:singleMemberF7=record:bcm_scenemembertree:3012", "click:btnok");
        // The data set's columns are cached on open, Scenario first, with its formula's members.
        assertTrue(out.contains("pageCache.put: COLUMNLIST = [{\"number\":\"Scenario\",\"id\":\"301\",\"name\":\"Scenario\",\"type\":\"LCD\","
                + "\"member\":[\"Actual\"],\"col_type\":\"1\"},{\"number\":\"FMONEY\","), out);
        assertTrue(out.endsWith("returnDataToParent: " + filter + "\n"), out);
        // the saved filter is shown again; a member typed over the picked one is refused
        out = J17Data.run(head, "param:filter=" + JSON.toJSONString(filter), "row:entryentity=0", "set:entryentity.value[0]=Budget", "click:btnok");
        assertTrue(out.contains("setValue: membernumber[0] = Actual\n"), out);
        assertTrue(out.endsWith("行“筛选值”录入的 “Budget” 与维度成员F7页面选项不一致。\n"), out);
    }

    @Test
    void onTheDesignPageAChapterIsCommittedAndOnlyDeletedAfterItIsSentBack() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // The shared head opens template 11's design page with chapter 501 focused in the tree.
        String[] head = {"form", "fidm_wpsdesign", WpsDesignPlugin.class.getName(), data, "app:fidm", "tab:tabap6=chapter_all", "param:templateID=11",
                "param:KEY_MODEL_ID=22", "param:fileName=Tmpl1", "nodeclick:treechapterlist=501"};
        // The chapter is committed, base info opened, then delete is refused because the chapter
        // is committed.
        String commit = J17Data.run(head, "item:btn_commit_item", "item:btn_baseinfo", "click:btn_delchapter", "confirm:btn_delchapter=Yes");
        assertTrue(commit.contains("showSuccessNotification: 提交成功。\n"), commit);
        assertTrue(commit.contains("showForm: fidm_template {templateId=11}\n"), commit);
        assertTrue(commit.contains("showTipNotification: 该章节已提交，需打回才能删除。\n"), commit);
        // A second run on the same data sends the chapter back, so the delete now succeeds.
        String delete = J17Data.run(head, "item:btn_sendback_item", "click:btn_delchapter", "confirm:btn_delchapter=Yes");
        assertTrue(delete.contains("showSuccessNotification: 打回成功。\n"), delete);
        assertTrue(delete.contains("showSuccessNotification: 删除成功。\n"), delete);
        assertEquals(null, row(data, "fidm_chapter", 501));
    }

    @Test
    void aTemplateChapterIsSavedAsALibraryChapterOfTheChosenCatalog() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // saveas opens chapter 501, showing its C1/Chap1, and saves a new chapter under group 72.
        String out = Launcher.run("form", "fidm_chapter", ChapterPlugin.class.getName(), data, "app:fidm", "param:chapterId=501", "param:KEY_MODEL_ID=22",
                "param:dmmodelid=22", "param:chapter_operate=saveas", "set:number=L1", "set:name=Lib1", "set:group=fidm_chaptergroup:72", "op:save");
        assertTrue(out.contains("setValue: number = C1\nsetValue: name = Chap1\n"), out);
        Matcher saved = Pattern.compile("operation: save fidm_chapter (\\d+)\n").matcher(out);
        assertTrue(saved.find(), out);
        JSONObject chapter = row(data, "fidm_chapter", Long.parseLong(saved.group(1)));
        // The new chapter keeps number L1, group 72, and template 0.
        assertEquals("L1/72/0", chapter.getString("number") + "/" + chapter.getJSONObject("group").getString("id") + "/" + chapter.getString("template"));
    }

    @Test
    void aReportChapterIsFinalizedInTheEditorAndTheReportSubmittedFromItsView() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // Finalize and chapter info run on report 33's editor.
        String edit = Launcher.run("form", "fidm_wpsreport_edit", WpsReportEditPlugin.class.getName(), data, "app:fidm", "tab:tabap=chapter_all",
                "param:report_id=33", "param:KEY_MODEL_ID=22", "param:dmmodelid=22", "item:btn_finalize", "item:btn_chapter_info");
        assertTrue(edit.contains("showSuccessNotification: 定稿成功。\n"), edit);
        assertTrue(edit.endsWith("showForm: fidm_chapter {isReportChapterBaseInfo=1, perm=1}\n"), edit);
        // Finalizing marks the first chapter entry as checked.
        assertTrue(row(data, "fidm_report", 33).getJSONArray("entryentity").getJSONObject(0).getBooleanValue("ischeck"));
        // Submit opens the flow commit page, and its closed callback returns the remark.
        String view = Launcher.run("form", "fidm_wpsreportcatview", WpsReportCatViewPlugin.class.getName(), data, "app:fidm", "param:KEY_MODEL_ID=22",
                "param:report_id=33", "item:btn_baseinfo", "item:btn_submit", "closed:updateReportStatuscallBackId_A={\"remark\":\"ok\"}");
        assertTrue(view.contains("showForm: fidm_report_baseinfo {modelId=22, report_id=33, reportperm=null}\n"
                + "showForm: fidm_flowcommitpage {info=您正在对名称为 Report1 的报告进行提交，是否继续？}\n"), view);
        assertTrue(view.endsWith("showSuccessNotification: 流程操作成功。\n"), view);
        // After the flow operation, the report's status is stored as 2.
        assertEquals("2", row(data, "fidm_report", 33).getString("status"));
    }

    @Test
    void theChapterCatalogPageAndChapterListShowTheirRecords() throws Exception {
        String data = J17Data.copy("/j17/disclosure-j18.json");
        // pk:72 saves the existing group under its own id.
        String group = Launcher.run("form", "fidm_chaptergroup", ChapterGroupPlugin.class.getName(), data, "app:fidm", "pk:72", "set:name=Group1b", "op:save");
        assertTrue(group.endsWith("operation: save fidm_chaptergroup 72\n"), group);
        String list = Launcher.run("form", "fidm_chapter", ChapterListPlugin.class.getName(), data, "app:fidm", "list:number,name");
        // assertEquals requires exactly these two rows and nothing else in the transcript.
        assertEquals("row: {id=501, number=C1, name=Chap1}\nrow: {id=502, number=C2, name=Chap2}\n", list);
    }
}
