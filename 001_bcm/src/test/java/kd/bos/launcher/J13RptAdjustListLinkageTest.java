/*
 * Covers the linkage and auto-elimination actions of the offset-entry list. open joins the base
 * data with the extra j13 files a test names, then chooses the page's members. click ticks rows
 * and fires a toolbar item after clearing the thread cache. Each test polls
 * bcm_adjustprogressentity until the adjustment thread has written its progress record or has
 * finished, then compares the stored failure text or the new entry line.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustdListPlugin;
import kd.fi.bcm.j08.J08Data;

/**
 * J13: the licensed list of offset entries started as J13RptAdjustListGateTest starts it, on j08/gateadjust.json and j13/adjlist.json
 * (ADJ-001 a normal entry of December with one line of E01), December of FY2026 picked as J13RptAdjustListEntriesTest picks it.
 */
class J13RptAdjustListLinkageTest {

    /**
     * A field initialiser gives each test its own plugin, because JUnit creates a new instance of
     * the class per test method.
     */
    private final RptAdjustdListPlugin plugin = new RptAdjustdListPlugin();

    /** The page behind the gate on the data and the files of j13/ given, December of FY2026 picked. */
    static RecordingView open(RptAdjustdListPlugin plugin, String... files) throws Exception {
        // The two base files come first and each named file follows with "../j13/" prepended. For
        // example, open(plugin, "linkage.json", "linkcreate.json") joins gateadjust.json,
        // adjlist.json, linkage.json and linkcreate.json in that order.
        String[] all = new String[files.length + 2];
        all[0] = "../j08/gateadjust.json";
        all[1] = "../j13/adjlist.json";
        for (int i = 0; i < files.length; i++) {
            all[i + 2] = "../j13/" + files[i];
        }
        RecordingView view = J13RptAdjustListGateTest.behindTheGate(J08Data.join(all), plugin);
        view.getModel().getDataEntity().set("scenario", BusinessDataServiceHelper.loadSingle(1201L, "bcm_scenemembertree"));
        view.getModel().getDataEntity().set("year", BusinessDataServiceHelper.loadSingle(1301L, "bcm_fymembertree"));
        view.getModel().getDataEntity().set("period", BusinessDataServiceHelper.loadSingle(1401L, "bcm_periodmembertree"));
        view.getModel().getDataEntity().set("cslscheme", BusinessDataServiceHelper.loadSingle(1101L, "bcm_cslscheme"));
        return view;
    }

    /** A toolbar item clicked with those rows ticked, as a request of its own (own thread cache); answers what the page did. */
    static String click(RptAdjustdListPlugin plugin, RecordingView view, String item, Long... rows) {
        // The selection is cleared first, so the rows named are the only ones sent.
        BillList list = view.getControl("billlistap");
        list.getSelectedRows().clear();
        for (Long row : rows) {
            list.getSelectedRows().add(new ListSelectedRow(row));
        }
        view.out.setLength(0);
        // Clearing ThreadCache keeps values cached during setup or an earlier event from answering
        // this click's lookups.
        ThreadCache.clear();
        plugin.itemClick(new ItemClickEvent(view.getControl("toolbarap"), item, item));
        return view.out.toString();
    }

    /**
     * ADJ-001's line on receivables 1122 / change type CT01 (linkage.json: the model's Account and ChangeType dimensions) falls in the target
     * row of enabled linkage LM01: the repeat check, run in the adjustment thread, warns of it in its progress record.
     */
    @Test
    void linkageRepeatCheckWarnsOfALineInATargetOfTheLinkage() throws Exception {
        assertTrue(click(plugin, open(plugin, "linkage.json"), "btn_checkTarLinkRepeat", 2001L).contains("operationtype=9"));
        QFilter told = new QFilter("failedlog", "like", "%联动设置%");
        // Polls up to 100 times at 50 ms intervals, about 5 s, and falls through to the assertion
        // if the record never appears.
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_adjustprogressentity", told.toArray()); i++) {
            Thread.sleep(50);
        }
        assertEquals("ADJ-001 : 分组号为1序号为1的分录在主附联动设置[LM01组1序号1]的目标联动类型中。",
                QueryServiceHelper.queryOne("bcm_adjustprogressentity", "failedlog", told.toArray()).getString("failedlog"));
    }

    /**
     * LM01 with a source row on 1122/CT01 (group 1) and a target row on payables 2202 (group 2, linkcreate.json): the linkage dialog's
     * answer on ADJ-001 (saved, one line of 100 on 1122) adds its linkage line 1-01 on 2202, of 100 on the credit side of that account.
     */
    @Test
    void createLinkageAddsTheTargetLineToTheEntry() throws Exception {
        RecordingView view = open(plugin, "linkage.json", "linkcreate.json");
        click(plugin, view, "btn_createlinkage", 2001L);
        // The cache is cleared again before the callback, which acts as a separate request after
        // the dialog closes.
        ThreadCache.clear();
        plugin.closedCallBack(new ClosedCallBackEvent(view, "confirm_creatlinkage", "1"));
        // The new line is found by its entrysource of 4.
        QFilter linked = new QFilter("entrysource", "=", 4);
        // The wait is on the operation-16 progress record having an end time, not just on the
        // record existing, so the line is queried only after the whole run has finished.
        QFilter ended = new QFilter("operationtype", "=", 16).and(new QFilter("endtime", "is not null", null));
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_adjustprogressentity", ended.toArray()); i++) {
            Thread.sleep(50);
        }
        DynamicObject line = QueryServiceHelper.queryOne("bcm_rptadjustdata", "adjust,groupnum,dseq,account.number,changetype.number,debit,summoney,linksource",
                linked.toArray());
        // Expects the line on entry 2001, group 1, sequence 1-01, on 2202/CT01, with a debit of
        // 100.00 and a summoney of −100.00, linked to source 1813.
        assertEquals("2001 1/1-01 2202/CT01 100.00/-100.00 1813", line.getLong("adjust") + " " + line.getString("groupnum") + "/" + line.getString("dseq") + " "
                + line.getString("account.number") + "/" + line.getString("changetype.number") + " " + line.getBigDecimal("debit") + "/"
                + line.getBigDecimal("summoney") + " " + line.getLong("linksource"));
    }

    /** The auto-elimination dialog's answer for E01 alone, whose December entries period is closed (periodclosed.json): E01 is refused in the progress record. */
    @Test
    void autoEliminationSkipsAnOrganisationWhosePeriodIsClosed() throws Exception {
        RecordingView view = open(plugin, "periodclosed.json");
        // The dialog answer for E01 is played by J13AutoElimTest's shared helper on this view.
        J13AutoElimTest.answerForE01(plugin, view);
        assertTrue(view.out.toString().contains("operationtype=14"), view.out.toString());
        // The record is found by any failure log that mentions E01.
        QFilter told = new QFilter("failedlog", "like", "%E01%");
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_adjustprogressentity", told.toArray()); i++) {
            Thread.sleep(50);
        }
        assertEquals("/**ERROR**/E01|Head office组织执行情况如下：Entity!E01组织期间未开启不能参与生成自动分录",
                QueryServiceHelper.queryOne("bcm_adjustprogressentity", "failedlog", told.toArray()).getString("failedlog"));
    }
}
