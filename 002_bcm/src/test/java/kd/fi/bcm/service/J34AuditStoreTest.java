package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;

/** J34: what an audit writes through SQL: the bill's status, and its rows recomputed into the cube. */
class J34AuditStoreTest {

    @Test
    void auditingABillMarksItAuditedAndPutsItsRowsIntoTheCubeByTheAccountsDirections() {
        // ADJ001 of O1 (j30/J34_adjust.json): A1 (debit account) debit 100, A2 (credit account) credit 100
        JSONObject out = JSON.parseObject(Launcher.run("service", "AdjustMsService", "audit", J34AdjustAuditTest.PARAM,
                J29Store.data("j30", "J34_adjust")));
        assertEquals(1, out.getIntValue("successCount"), out.toString());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(3450000000501L, "bcm_rptadjust");
        assertEquals("3", bill.getString("status"));

        SQLBuilder sql = new SQLBuilder("J34A");
        sql.addSelectField("Entity", "Account", "Process");
        sql.addMeasures("FMONEY");
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        List<String> cells = new ArrayList<>();
        while (rs.next()) {
            cells.add(rs.getString("Entity") + " " + rs.getString("Account") + " " + rs.getString("Process") + " " + rs.getBigDecimal("FMONEY").stripTrailingZeros().toPlainString());
        }
        cells.sort(null);
        assertEquals("[O1 A1 RAdj 100, O1 A2 RAdj 100]", cells.toString());
    }
}
