/*
 * Drives the extended-data-model page (ExtendsModelPlugin on bcm_extendsmodel) through scripted
 * user steps and checks two things: the transcript that Launcher.run returns, and the rows left in
 * the store afterwards. Each run gets its data from J01Data.copy or J01Data.copyWithExtra,
 * sometimes with JSON fixtures layered on top. The model under test is LEASE (8301) under model
 * 7101, and its grid rows are Entity (0), Account (1), Contract (2) and Amount (3). A refused save
 * is shown by the tip being the transcript's last line and by the stored field count staying at 2.
 * An accepted save is shown by the success notification and by counting bcm_extmodelfield or
 * bcm_extmodeldim rows by extmodelid.
 */
package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.extend.ExtendsModelPlugin;

/**
 * J1: an extended data model opened from its list (focusId), with its dimension and extension fields in order.
 * <p>
 * J1 extended model action: a field change of a model that a disabled integration scheme uses is saved once the user confirms; closing asks only after a change and stores nothing.
 * <p>
 * J1 extended data model rule: a field that holds data is not taken out of the model.
 * <p>
 * J1 extended data model rule: every dimension field and at least one extension field stay required.
 * <p>
 * J1 extended data model used by an enabled integration scheme: its fields are not changed. A model is not saved with an empty row, nor without extension fields.
 * A new model is saved with the group's fields, and not under a number the model already has.
 * <p>
 * J1: an equity group's extended data model keeps a field an equity elimination paper template lays out.
 * <p>
 * J1: an extended data model's number is checked before saving: a leading dash (the pattern lets it by) and a space are refused;
 * an extension field picked for a second row is refused.
 */
class J01ExtendsModelTest {
    @Test
    void opensTheStoredExtendedModelWithItsFields() throws Exception {
        // The steps run in order: the params point the page at model 7101 and record 8301, then
        // show:entryentity prints the grid rows so that their order and flags can be matched as
        // text.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "show:entryentity");
        assertTrue(out.contains("setValue: number = LEASE"), out);
        // When an existing model is opened, the number field is disabled, so the stored number
        // can't be edited here.
        assertTrue(out.contains("setEnable: [number] = false"), out);
        assertTrue(out.contains("show: entryentity = [{field=组织, fieldnumber=Entity"), out);
        // The dimension rows come first and the extension fields last. Contract is required and
        // unique-checked, while Amount is neither.
        assertTrue(out.contains("{field=Contract, fieldnumber=contract, isnecessary=true, uniquecheck=true}, {field=Amount, fieldnumber=amount, isnecessary=false, uniquecheck=false}]"), out);
    }

    @Test
    void savingKeepsItsFieldsAndTakesTheNewDescription() throws Exception {
        // Only the description is changed before bar_save, so the child rows should come back
        // exactly as stored.
        String out = Launcher.run(J01Data.copy("model"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "set:description=changed", "item:bar_save");
        assertTrue(out.contains("showSuccessNotification: 保存成功。"), out);
        assertEquals("changed", QueryServiceHelper.queryOne("bcm_extendsmodel", "description", new QFilter("id", "=", 8301L).toArray()).getString("description"));
        // Two field rows and two dimension rows remain, so saving rewrote the children of 8301
        // without duplicating or dropping any.
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bcm_extmodeldim", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01AFieldDroppedFromAModelADisabledSchemeUsesIsSavedOnceConfirmed() throws Exception {
        // j01/isscheme.json: the disabled scheme IS01 on extended model 8301; rows: Entity, Account, contract, amount
        String out = Launcher.run(J01Data.copyWithExtra("/j01/isscheme.json"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save",
                "confirm:extendmodel_save=Yes");
        // The confirm is raised under the key extendmodel_save and names the scheme IS01. The
        // scripted Yes answer lets the save carry on.
        assertTrue(out.contains("showConfirm: 该模型已被【IS01】集成方案引用，修改完成后需对应修改集成方案的配置或重建集成方案。请确认是否修改？ [extendmodel_save]\n"), out);
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // One field row is left: amount was removed and contract stayed.
        assertEquals(1, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01ClosingAsksOnlyOnceAFieldChangedAndLeavesTheModelAsStored() throws Exception {
        // bar_close is clicked twice: first with nothing changed, then after row 3 is deleted.
        // Only the second click should ask.
        String out = Launcher.run(J01Data.copyWithExtra(), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "item:bar_close", "select:entryentity=3", "item:deleterow", "item:bar_close", "confirm:bar_close=Yes");
        // Splitting on "showConfirm" gives one more piece than there are occurrences, so length -
        // 1 counts the confirms. A count of exactly 1 means the first, unchanged close did not
        // ask.
        assertEquals(1, out.split("showConfirm").length - 1, out);
        assertTrue(out.endsWith("showConfirm: 用户已更改的内容不会保存，是否仍然退出？ [bar_close]\n"), out);
        // Answering Yes closes the page without saving, so both fields are still stored.
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01AnExtendedDataModelKeepsAFieldThatHoldsData() throws Exception {
        // j01/extdata.json: field Amount (8202) mapped on numext1, and a data row of the model LEASE holding 5 there; rows: Entity, Account, Contract, Amount
        String out = Launcher.run(J01Data.copyWithExtra("/j01/extdata.json"), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save");
        // The tip is the last line, so no save followed it. The field count below confirms that
        // nothing was removed.
        assertTrue(out.endsWith("showTipNotification: 当前拓展数据模型已有数据，不能减少或删除字段。\n"), out);
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    /**
     * Runs one page from J01Data.copyWithExtra(), selects the row, clears its isnecessary flag,
     * saves, and returns the transcript. Each call gets its own data.
     */
    private static String untick(int row) throws Exception {
        // rows of LEASE (8301): Entity, Account, Contract (required), Amount; the page takes the change on the selected row
        return Launcher.run(J01Data.copyWithExtra(), "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "select:entryentity=" + row, "set:entryentity.isnecessary[" + row + "]=false", "item:bar_save");
    }

    @Test
    void j01AnExtendedDataModelKeepsItsDimensionFieldsAndOneExtensionFieldRequired() throws Exception {
        String tip = "showTipNotification: 必录项设置要求包含所有多维字段及至少一个拓展字段。\n";
        // Row 0 is the dimension Entity, and clearing the required flag on any dimension row is
        // refused.
        String entity = untick(0);
        assertTrue(entity.endsWith(tip), entity);
        // Row 2 is Contract, the model's only required extension field. Clearing it would leave no
        // extension field required, so the save is refused.
        String contract = untick(2);
        assertTrue(contract.endsWith(tip), contract);
        // The stored field row 8401 still reads isnecessary true, so the refused save wrote
        // nothing.
        assertTrue(QueryServiceHelper.queryOne("bcm_extmodelfield", "isnecessary", new QFilter("id", "=", 8401L)
                .toArray()).getBoolean("isnecessary"), contract);
    }

    @Test
    void j01AFieldIsNotDroppedFromAModelAnEnabledSchemeUses() throws Exception {
        // j01/isscheme.json: scheme IS01 on extended model 8301, here enabled (j01/isschemeon.json); rows: Entity, Account, contract, amount
        String data = J01Data.copyWithExtra("/j01/isscheme.json", "/j01/isschemeon.json");
        String out = Launcher.run(data, "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301", "select:entryentity=3", "item:deleterow", "item:bar_save");
        // disabled, the user is asked and the field dropped (as above)
        assertTrue(out.endsWith("showTipNotification: 引用该模型的集成方案已启用，不允许新增或删除字段\n"), out);
        // Both field rows are still stored: no confirm was offered and nothing was removed.
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01AModelWithAnEmptyRowOrWithoutExtensionFieldsIsNotSaved() throws Exception {
        // rows: Entity, Account, contract, amount
        String data = J01Data.copyWithExtra();
        // Holds the arguments shared by both runs. J01Data.concat joins the data, these arguments
        // and the run's own steps into one argument list.
        String[] page = {"form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301"};
        // addrow appends a blank row, and saving with that row present is refused.
        String empty = Launcher.run(J01Data.concat(data, page, "item:addrow", "item:bar_save"));
        assertTrue(empty.endsWith("showTipNotification: 字段设置缺失内容。\n"), empty);
        // Selecting rows 2 and 3 removes both extension fields and leaves only the two dimensions.
        String noExtension = Launcher.run(J01Data.concat(data, page, "select:entryentity=2,3", "item:deleterow", "item:bar_save"));
        assertTrue(noExtension.endsWith("showTipNotification: 请添加拓展字段成员。\n"), noExtension);
        // Neither refused run changed the stored children of 8301.
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
        assertEquals(2, QueryServiceHelper.query("bcm_extmodeldim", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }

    @Test
    void j01ANewModelIsSavedWithTheGroupsFieldsButNotUnderANumberTaken() throws Exception {
        // what its opener hands a new model (the opener is not in the tree; as the page reads them): the group, and rows whose second value is a field
        DynamicObject group = new DynamicObject(new DynamicObjectType("bcm_structofextend"));
        // The group object the page reads from its group param. It is serialized with
        // ObjectSerialUtil and passed inside quotes.
        group.set("id", 8101L);
        group.set("number", "G1");
        group.set("grouptype", "1");
        DynamicObjectCollection fields = new DynamicObjectCollection();
        // Each pass builds a bcm_extfield and wraps it in a bcm_structofextend_field row with the
        // same id. 8201 becomes contract with datatype "1", and 8202 becomes amount with datatype
        // "3".
        for (long id : new long[] {8201L, 8202L}) {
            DynamicObject field = new DynamicObject(new DynamicObjectType("bcm_extfield"));
            field.set("id", id);
            field.set("number", id == 8201L ? "contract" : "amount");
            field.set("name", id == 8201L ? "Contract" : "Amount");
            field.set("datatype", id == 8201L ? "1" : "3");
            DynamicObject row = new DynamicObject(new DynamicObjectType("bcm_structofextend_field"));
            row.set("id", id);
            row.set("extfield", field);
            fields.add(row);
        }
        String data = J01Data.copyWithExtra();
        // There is no focusId, so the page opens a new model built from the group and field
        // params. The new model is named Leases 2, and its row 0 is made required.
        String[] page = {"form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
            "param:group=\"" + ObjectSerialUtil.toByteSerialized(group) + "\"", "param:field=\"" + ObjectSerialUtil.toByteSerialized(fields) + "\"",
            "set:name=Leases 2", "select:entryentity=0", "set:entryentity.isnecessary[0]=true"};
        // LEASE is already a model number in this group, so the save is refused.
        String taken = Launcher.run(J01Data.concat(data, page, "set:number=LEASE", "item:bar_save"));
        assertTrue(taken.endsWith("showTipNotification: 体系下已存在相同模型编码。\n"), taken);
        String out = Launcher.run(J01Data.concat(data, page, "set:number=LEASE2", "item:bar_save"));
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // The saved model's extendsgroup points back to the group 8101 handed in.
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,extendsgroup", new QFilter("number", "=", "LEASE2").toArray());
        assertEquals(8101L, saved.getLong("extendsgroup"), out);
        // Each field row is turned into "extfield isnecessary" and the results are sorted and
        // joined with commas, so query order doesn't matter. For example, contract (8201) was
        // marked required on row 0 and amount (8202) was not, giving "8201 true,8202 false".
        assertEquals("8201 true,8202 false", QueryServiceHelper.query("bcm_extmodelfield", "extfield,isnecessary", new QFilter("extmodelid", "=", saved.getLong("id")).toArray())
                .stream().map(f -> f.getLong("extfield") + " " + f.getBoolean("isnecessary")).sorted().reduce((a, b) -> a + "," + b).get(), out);
        // The refused run under LEASE added no second model with that number.
        assertEquals(1, QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter("number", "=", "LEASE").toArray()).size());
    }

    @Test
    void aFieldLaidOutByAnEquityPaperTemplateIsKept() throws Exception {
        // j01/equitytmpl.json: group G1 (8101) an equity group; paper template EQ1 on LEASE (8301), its account layout naming Amount (8202)
        String out = Launcher.run(J01Data.copyWithExtra("/j01/extdata.json", "/j01/equitytmpl.json"), "form", "bcm_extendsmodel",
                ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301",
                "select:entryentity=1", "item:deleterow", "item:bar_save");
        // The tip is the transcript's last line, so the save did not go through.
        assertTrue(out.endsWith("showTipNotification: 当前拓展数据模型删除的字段已被权益抵销底稿模板引用，不能修改字段。\n"), out);
    }

    @Test
    void aNumberStartingWithADashOrHoldingASpaceIsRefused() throws Exception {
        String data = J01Data.copyWithExtra();
        String[] page = {"form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"", "param:focusId=8301"};
        // The same tip is expected for both refused numbers.
        String tip = "showTipNotification: 拓展模型编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。\n";
        String dash = Launcher.run(J01Data.concat(data, page, "set:number=-LEASE", "item:bar_save"));
        assertTrue(dash.endsWith(tip), dash);
        String space = Launcher.run(J01Data.concat(data, page, "set:number=LEASE 2", "item:bar_save"));
        assertTrue(space.endsWith(tip), space);
        // Neither refused number reached the store.
        assertEquals(0, QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter("number", "in", new String[] {"-LEASE", "LEASE 2"}).toArray()).size());
    }

    @Test
    void anExtensionFieldPickedTwiceIsRefused() throws Exception {
        // what the field picker hands back (as J01ModelTest): the model's extension field contract (8201), already its third row
        DynamicObject contract = new DynamicObject(new DynamicObjectType("bcm_extmodelfieldsetting"));
        // Uses the same id as the model's stored extension field contract, with typecode 0 as the
        // picker returns it.
        contract.set("id", 8201L);
        contract.set("typecode", 0);
        contract.set("number", "contract");
        contract.set("name", "Contract");
        contract.set("datatype", "1");
        String data = J01Data.copyWithExtra();
        // addrow appends an empty row, and click:field opens the picker. closed:selectField hands
        // the serialized contract back to the page, so contract appears on two rows when bar_save
        // runs.
        String out = Launcher.run(data, "form", "bcm_extendsmodel", ExtendsModelPlugin.class.getName(), "param:KEY_MODEL_ID=\"7101\"",
                "param:focusId=8301", "item:addrow", "click:field", "closed:selectField=\"" + ObjectSerialUtil.toByteSerialized(contract) + "\"", "item:bar_save");
        assertTrue(out.endsWith("showTipNotification: 相同拓展字段成员不允许重复添加。\n"), out);
        // The refused save left the two stored field rows as they were.
        assertEquals(2, QueryServiceHelper.query("bcm_extmodelfield", "id", new QFilter("extmodelid", "=", 8301L).toArray()).size());
    }
}
