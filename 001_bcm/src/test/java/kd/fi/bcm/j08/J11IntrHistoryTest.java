/*
 * Opens the intercompany history list for one fixed context (model 1, entity 102, scenario 221,
 * year 231, period 241, currency 263, data model IM01) through open, with each test's steps
 * appended. The fields and the traced rows are passed byte-serialized. The tests check the listed
 * columns and rows, or the refusal raised when either param is missing. Member display is checked
 * both for the common buyer field and for a picker field bound to another column.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.innertrade.report.IntrHistoryPlugin;

/**
 * J11: the intercompany history list (IntrHistoryPlugin) with the common seller/buyer fields (shown as F7: number|name) and two
 * traced rows (each row's pairs and-ed, the rows or-ed); refused without the rows to trace or without the fields.
 */
class J11IntrHistoryTest {

    private static String open(Path data, String... steps) {
        // The fixed head sets the context params and the member trees of the header fields. The
        // tests' steps are appended after it, so they run on the opened context.
        List<String> args = new ArrayList<>(Arrays.asList("form", "bcm_intrhistory", IntrHistoryPlugin.class.getName(), "data:" + data, "app:bcm",
                "param:KEY_MODEL_ID=1", "param:entity=102", "param:scenario=221", "param:year=231", "param:period=241", "param:currency=263",
                "param:datamodel=IM01", "field:model=bcm_model", "field:entity=bcm_entitymembertree", "field:scenario=bcm_scenemembertree",
                "field:currency=bcm_currencymembertree"));
        // An empty steps list opens the page with neither fields nor queryData.
        args.addAll(Arrays.asList(steps));
        return Launcher.run(args.toArray(new String[0]));
    }

    @Test
    void tracedRowsShowTheBuyerAsNumberAndName() throws Exception {
        Path data = J08Data.model("intrhistory.json", "intrhistory-partners.json");
        // The common fields come first: the seller on entity and the buyer on internalcompany, as
        // the column headers asserted below show.
        List<IntrField> fields = new ArrayList<>(IntrField.getCommonField());
        fields.add(new IntrField(11L, "INTR_AMT", "Amount", "amount", "1", null, null, "TEXT"));
        // Row one needs oporg C02 and period M_M01 together; row two needs oporg C03 in any
        // period. A stored row is listed if it matches either one.
        Map<String, Object> january = new HashMap<>();
        january.put("oporg", "C02");
        january.put("period", "M_M01");
        Map<String, Object> anyPeriod = new HashMap<>();
        anyPeriod.put("oporg", "C03");
        // columns@billlistap prints the list's columns, so the headers taken from the fields are
        // checked too.
        String out = open(data, "param:fields=" + ObjectSerialUtil.toByteSerialized(fields),
                "param:queryData=" + ObjectSerialUtil.toByteSerialized(Arrays.asList(january, anyPeriod)), "columns@billlistap:org",
                "select:billlistap=bcm_intrhistorydata:1", "list@billlistap:org,internalcompany,oporg,year,period,amount");
        // G01 is a member (Group HQ); C09 is none and stays as stored; row 1 (C02, February) and row 4 (org C02) are not listed
        assertTrue(out.endsWith("columns: [org, entity 销售方, internalcompany 采购方, amount Amount]\n"
                + "row: {id=2, org=C01, internalcompany=G01|Group HQ, oporg=C02, year=FY2026, period=January, amount=10}\n"
                + "row: {id=3, org=C01, internalcompany=C09, oporg=C03, year=FY2026, period=January, amount=99}\n"), out);
        // With fields given but no queryData the page refuses instead of listing everything.
        assertTrue(open(data, "param:fields=" + ObjectSerialUtil.toByteSerialized(fields), "select:billlistap=bcm_intrhistorydata:1", "list@billlistap:org")
                .endsWith("exception: kd.bos.exception.KDBizException: 找不到查询数据信息，请检查数据。\n"));
        // With neither param the missing-fields message is the one reported.
        assertTrue(open(data).endsWith("exception: kd.bos.exception.KDBizException: 找不到字段信息，请检查数据。\n"));
    }

    /** A field of the template shown as F7 whose number (the dimension, Entity) differs from its column (org) shows that column's member as number and name. */
    @Test
    void aPickerFieldBoundToAnotherColumnShowsItsMemberAsNumberAndName() throws Exception {
        Path data = J08Data.model("intrhistory.json", "intrhistory-partners.json");
        List<IntrField> fields = new ArrayList<>(IntrField.getCommonField());
        // Field 12 reuses the first common field's data type and is a picker (F7), but its number
        // Entity is bound to the org column.
        fields.add(new IntrField(12L, "Entity", "Organisation", "org", IntrField.getCommonField().get(0).getDataType(), null, null, "F7"));
        Map<String, Object> january = new HashMap<>();
        // Only the period is traced, so both January rows (2 and 3) qualify whatever their
        // partners.
        january.put("period", "M_M01");
        String out = open(data, "param:fields=" + ObjectSerialUtil.toByteSerialized(fields),
                "param:queryData=" + ObjectSerialUtil.toByteSerialized(Arrays.asList(january)), "select:billlistap=bcm_intrhistorydata:1", "list@billlistap:org");
        assertTrue(out.endsWith("row: {id=2, org=C01|Company A}\nrow: {id=3, org=C01|Company A}\n"), out);
    }
}
