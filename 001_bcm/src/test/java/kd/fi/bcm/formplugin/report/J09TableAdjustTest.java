/*
 * Seeds an OLAP cube with a report value and an existing adjustment for one cell, opens the table
 * adjustment dialog on that cell, and checks both the displayed entry row and the value saved back
 * into the cube. cell writes one value through OlapServiceHelper.saveData and value reads one back
 * with an SQLBuilder query. open resets the fixture, calls a model service, seeds 100 on
 * IRpt/EntityInput and 7 on RAdj/CWP, and then drives the form. Both tests depend on that seeding
 * happening before the dialog reads the cube.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.launcher.Launcher;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * J9: the table adjustment dialog (bcm_tableadjustment) as CslReportProcessPlugin opens it on a selected report cell:
 * the report value and the adjustment already in the cube are shown, save writes the adjustment column back to the
 * adjusting process (RAdj) and audit trail (CWP) of the cube.
 */
class J09TableAdjustTest {

    /**
     * Dimension order for every cell coordinate and query; the member arrays passed in cell must
     * follow it position by position.
     */
    static final String[] DIMS = {"Entity", "Account", "Scenario", "Year", "Period", "Currency", "Process", "AuditTrail"};

    /**
     * Writes one FMONEY value to cube M01 at C01, account 1001, Actual, FY2026, M_M01, CNY; only
     * the process and audit trail members vary between calls.
     */
    static void cell(String process, String audit, String value) {
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(DIMS);
        info.setMeasures("FMONEY");
        CellSet cells = new CellSet(DIMS, new String[] {"FMONEY"});
        cells.set(new String[] {"C01", "1001", "Actual", "FY2026", "M_M01", "CNY", process, audit}, "FMONEY", new BigDecimal(value));
        OlapServiceHelper.saveData(info, cells, "M01", false, false);
    }

    /**
     * Returns the first matching FMONEY as plain text, or null when no row matches. Only account
     * and process are filtered, so with one seeded cell per process the first row is that cell.
     */
    static String value(String account, String process) {
        SQLBuilder sql = new SQLBuilder("M01");
        sql.addSelectField(DIMS);
        sql.addMeasures("FMONEY");
        sql.addFilter("Account", account);
        sql.addFilter("Process", process);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        // toPlainString keeps the value's scale, so the saved adjustment is compared as the text
        // 7.00.
        return rs.next() ? rs.getBigDecimal("FMONEY").toPlainString() : null;
    }

    static String open(String currency) throws Exception {
        Path data = Paths.get("target", "j09", "tableadjust.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j09/tableadjust.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // Calls getModelNumber of BCMToFSAMsService for model 1 on the fixture before the cube is
        // seeded.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "1", "data:" + data);
        // The report value 100 and the existing adjustment 7 sit on the same coordinates and
        // differ only in process and audit trail.
        cell("IRpt", "EntityInput", "100");
        cell("RAdj", "CWP", "7");
        // Maps account number 1001 to the display name Cash; the dialog receives the table
        // serialized and shows the name in the Account column.
        Table<String, String, String> names = HashBasedTable.create();
        names.put("Account", "1001", "Cash");
        // commonMember holds every dimension but Account, which comes from selectDimCell; the
        // currency is the only member the tests change.
        return Launcher.run("form", "bcm_tableadjustment", TableAdjustPlugin.class.getName(),
                "param:model=1", "param:cube=M01", "param:orgId=102",
                "param:selectDimCell=[{\"Account\":\"1001\"}]",
                "param:commonMember={\"Entity\":\"C01\",\"Scenario\":\"Actual\",\"Year\":\"FY2026\",\"Period\":\"M_M01\","
                        + "\"Currency\":\"" + currency + "\",\"Process\":\"IRpt\",\"AuditTrail\":\"EntityInput\"}",
                "param:dimMemNum2Name=" + ObjectSerialUtil.toByteSerialized(names),
                "show:entryentity", "click:btn_save");
    }

    @Test
    void showsTheCellsReportAndAdjustmentValuesAndSavesTheAdjustment() throws Exception {
        String out = open("CNY");
        assertTrue(out.contains("returnDataToParent: true"), out);
        // The row shows the report value 100 read from IRpt and the adjustment 7 read from RAdj.
        assertTrue(out.contains("show: entryentity = [{accountnumber=1001, Account=Cash, cellvalue=100, adjustdata=7}]"), out);
        // save wrote the adjustment column back to the cell of the row's account, on RAdj / CWP
        assertEquals("7.00", value("1001", "RAdj"));
    }

    /** A system currency (EC) of the report is turned into the org's own currency, per cell, as its own column. */
    @Test
    void aSystemCurrencyIsReadAsTheOrgsCurrency() throws Exception {
        // The seeded cells are in CNY, so 100 and 7 can only be found here if EC resolves to CNY
        // for org 102.
        String out = open("EC");
        assertTrue(out.contains("cellvalue=100, adjustdata=7"), out);
        assertTrue(out.contains("currencynumber=CNY"), out);
        assertTrue(out.contains("returnDataToParent: true"), out);
    }
}
