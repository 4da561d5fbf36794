/*
 * Drives the intercompany history list and the inner-trade template designer through Launcher.run.
 * Launcher.run takes a flat list of string steps and returns a transcript, and the tests assert on
 * the end of that transcript. The steps name the form, the plugin, the data file, the params, the
 * field bindings and the client actions. Fields and traced rows are handed over byte-serialized,
 * as the list's opener passes them. Sheets go gzip-compressed through the actionSave callback,
 * which the save button asks the client to call. Records are checked after the run by reading the
 * same data file back with J08Data.read, since saves are written into it.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.innertrade.report.IntrHistoryPlugin;
import kd.fi.bcm.formplugin.papertemplate.innertrade.InnerTradeTemplatePlugin;

/** J11: the inner-trade template save on the sheet the client hands back (refused without an extended data area, saved once designed); the history of intercompany rows (IntrHistoryPlugin), opened with the fields and the rows to trace, serialized as its opener hands them. */
class J11IntercompanyTest {

    @Test
    void historyListsTheTracedRowsOfTheOrgInTimeOrder() throws Exception {
        // The returned path is both the model data the page reads and the store it writes to.
        Path data = J08Data.model("intrhistory.json");
        // A single TEXT field bound to the amount column, so its cells are listed as stored rather
        // than as a picker's number|name.
        IntrField amount = new IntrField(11L, "INTR_AMT", "Amount", "amount", "1", null, null, "TEXT");
        // The one traced row holds only oporg. Since a row's pairs are all required, every org's
        // rows with opposite org C02 qualify, in any period.
        Map<String, Object> traced = new HashMap<>();
        traced.put("oporg", "C02");
        // The field bindings tell the page which member trees its header fields look up.
        // list@billlistap prints only the named columns of each listed row.
        String out = Launcher.run("form", "bcm_intrhistory", IntrHistoryPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:entity=102", "param:scenario=221", "param:year=231", "param:period=241", "param:currency=263",
                "param:datamodel=IM01", "param:fields=" + ObjectSerialUtil.toByteSerialized(Collections.singletonList(amount)),
                "param:queryData=" + ObjectSerialUtil.toByteSerialized(Arrays.asList(traced)),
                "field:model=bcm_model", "field:entity=bcm_entitymembertree", "field:scenario=bcm_scenemembertree", "field:currency=bcm_currencymembertree",
                "select:billlistap=bcm_intrhistorydata:1", "list@billlistap:org,oporg,year,period,amount");
        // the period cell shows the member's name (M_M02 is no member of the model: shown as stored)
        assertTrue(out.endsWith("row: {id=2, org=C01, oporg=C02, year=FY2026, period=January, amount=10}\n"
                + "row: {id=1, org=C01, oporg=C02, year=FY2026, period=M_M02, amount=30}\n"), out);
    }

    /** Save asks the client for the sheet; on the sheet (compressed, as the client sends it) a template without an extended data area is refused. */
    @Test
    void templateSavedFromTheClientsSheetNeedsAnExtendedDataArea() throws Exception {
        Path data = J08Data.join("intrmodel.json");
        // An empty dataTable and no area objects, so the sheet carries no extended data area.
        String sheet = "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"Sales\":{\"name\":\"Sales\",\"rowCount\":\"200\",\"columnCount\":\"20\","
                + "\"data\":{\"dataTable\":{}}}}}";
        // item:btn_save only asks the client for the sheet. invoke:actionSave then plays the
        // client's compressed reply through the same callback.
        String out = Launcher.run("form", "bcm_papertemplate", InnerTradeTemplatePlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:templatecatalog=51", "param:number=\"IT01\"", "param:mutiname=\"Sales\"", "param:usage=\"0\"",
                "item:btn_save", "invoke:actionSave=" + ObjectSerialUtil.compress4GZip(sheet));
        // The refusal directly follows the sheet request, so nothing from the save ran after the
        // check.
        assertTrue(out.endsWith("getSpreadJson[{callback=invokeAction, invokemethod=actionSave}]\nexception: kd.bos.exception.KDBizException: 请先设置“拓展数据区域”。\n"), out);
        // The refusal must leave no IT01 record. The table may be missing altogether when nothing
        // was ever saved, hence the containsKey test first.
        assertTrue(!J08Data.read(data).containsKey("bcm_papertemplate") || J08Data.read(data).getJSONArray("bcm_papertemplate").stream()
                .noneMatch(t -> "IT01".equals(((com.alibaba.fastjson.JSONObject) t).getString("number"))));
    }

    /**
     * The design page of a new inner-trade template (data model 5's area from B3, the base info's scenario), the given steps, the field names
     * typed into the area's row (from column D on), then the save answered with the client's sheet, on the given data.
     */
    static String[] design(Path data, String steps, String... fields) {
        // Plays the data model dialog's answer: merge node 5 and an area starting at B3.
        Map<String, Object> dataModel = new HashMap<>();
        dataModel.put("mergenode", 5L);
        dataModel.put("newAreaPointStart", "B3");
        // The base info dialog's scenario entry: id 221, which a successful save copies into
        // bcm_tmplscenario.
        Map<String, Object> scenario = new HashMap<>();
        scenario.put("id", 221L);
        scenario.put("scope", "10");
        scenario.put("isexcept", "0");
        Map<String, Object> baseInfo = new HashMap<>();
        // The scenario list is byte-serialized as a map whose "items" holds the entries.
        baseInfo.put("tmpl_scene_cache", ObjectSerialUtil.toByteSerialized(Collections.singletonMap("items", Arrays.asList(scenario))));
        StringBuilder cells = new StringBuilder();
        // Each field name becomes a cell on zero-based row 2 (sheet row 3), at column 3 + i. For
        // "Org", "BizType" that gives c=3 and c=4, i.e. D3 and E3.
        for (int i = 0; i < fields.length; i++) {
            // The comma goes before every cell but the first, so the values array stays valid
            // JSON.
            cells.append(i == 0 ? "" : ",").append("{\"r\":2,\"c\":").append(3 + i).append(",\"v\":\"").append(fields[i]).append("\"}");
        }
        String sheet = "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"Sales\":{\"name\":\"Sales\",\"data\":{\"dataTable\":{}}}}}";
        // Joined with spaces and split on them, so no step may contain a space. An empty steps
        // adds no empty step. Dialog answers come before the typed cells and the save, and the
        // data file comes last.
        return ("form bcm_papertemplate " + InnerTradeTemplatePlugin.class.getName() + " app:bcm param:KEY_MODEL_ID=1 param:templatecatalog=51"
                + " param:number=\"IT01\" param:mutiname=\"Sales\" param:usage=\"0\" closed:bcm_papertpl_datamodel=\"" + ObjectSerialUtil.toByteSerialized(dataModel)
                + "\" closed:baseinfo_setting=\"" + ObjectSerialUtil.toByteSerialized(baseInfo) + "\" " + (steps.isEmpty() ? "" : steps + " ") + "spread:UPDATE_MULVALUE={\"values\":[" + cells
                + "]} tabselect:tabview=tab_style item:btn_save invoke:actionSave=" + ObjectSerialUtil.compress4GZip(sheet) + " data:" + data).split(" ");
    }

    /**
     * A new inner-trade template laid out as the designer does it (data model 5's area from B3, field names typed into it, the base
     * info's scenario) is saved from the client's sheet with its area, data model and scenario; without the business type field
     * (INTR_001) it is refused.
     */
    @Test
    void designedTemplateIsSavedWithItsAreaAndScenarioAndWantsTheBusinessTypeField() throws Exception {
        // J08Data.join merges the listed files into one data file for the run.
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json");
        // With only Org typed no business type field lies in the area, so the save is refused.
        assertTrue(Launcher.run(design(data, "", "Org")).endsWith("exception: kd.bos.exception.KDBizException: 没有选择业务类型字段，请重新选择。\n"));
        String out = Launcher.run(design(data, "", "Org", "BizType"));
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        JSONObject template = J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0);
        // Three stored values packed into one string, so one failure shows them all. The area
        // spans B3:F3 and the merge node is kept as 5.
        assertEquals("IT01 B3:F3 5", template.getString("number") + " " + template.getString("areapoint") + " " + template.getLong("mergenode"));
        JSONObject stored = J08Data.read(data).getJSONArray("bcm_tmplscenario").getJSONObject(0);
        // The scenario row is tied to the template through its group id, with scenario 221 from
        // the base info answer.
        assertEquals(template.getLong("group") + " 221", stored.getLong("groupid") + " " + stored.getLong("scenario"));
    }

    // J11: inner-trade template design.
    /**
     * The check function set in its dialog (bcm_mffunctionset's answer) is kept by the template: a merge template with it must hold the
     * difference field INTR_000 (Org) and is refused without it; with it the template is saved with the function (j08/mfformula.json
     * declares the template's field for it, as the host's metadata does).
     */
    @Test
    void checkFunctionWantsTheDifferenceFieldAndIsSavedWithTheTemplate() throws Exception {
        Path data = J08Data.join("extfields.json", "intrmodel.json", "intrfield.json", "mfformula.json");
        // Plays the check function dialog's answer (formula CHK1). design puts it before the cells
        // are typed.
        String function = "closed:bcm_mffunctionset={\"formula\":\"CHK1\"}";
        assertTrue(Launcher.run(design(data, function, "BizType"))
                .endsWith("exception: kd.bos.exception.KDBizException: “对账设置”已设置，模板字段必须包含“INTR_000 交易差额项”成员。\n"));
        String out = Launcher.run(design(data, function, "Org", "BizType"));
        assertTrue(out.endsWith("showSuccessNotification: 保存成功。\n"), out);
        // The function is stored on the template record itself, under mfformula.
        assertEquals("CHK1", J08Data.read(data).getJSONArray("bcm_papertemplate").getJSONObject(0).getString("mfformula"));
    }
}
