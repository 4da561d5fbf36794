package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** J36: a rule script's Journal.open with a template catalog and a description (data j29/J34R_model: catalog root only). */
class J36JournalOpenR11bTest {

    @Test
    void aJournalOpenedWithCatalogAndDescriptionKeepsBothAndAnUnknownCatalogIsRefused() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3470000000001", J29Store.data("j29", "J34R_model"));
        String write = "var j = new Journal(ctx); j.open('R8', 'Accrual', 'ATNone', '%s', 'month-end accrual'); j.insert(50, 'Account@A1', 1); j.submit();";
        assertEquals("AdjCatalog number is error!!!", J36ScriptWriteR10Test.run(String.format(write, "C9")).get(1L));
        assertEquals(Collections.emptyMap(), J36ScriptWriteR10Test.run(String.format(write, "root")));
        DynamicObject head = QueryServiceHelper.queryOne("bcm_rptadjust", "description,templatecatalog.number",
                new QFilter("number", "=", "R_JL_ERAdj_O1_202402_R8").toArray());
        assertEquals("month-end accrual root", head.getString("description") + " " + head.getString("templatecatalog.number"));
    }
}
