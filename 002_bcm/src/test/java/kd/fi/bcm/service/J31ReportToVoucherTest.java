package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;

/** J31: the ledger asks, before it reopens a period, whether an org's reports are already submitted. */
class J31ReportToVoucherTest {

    @Test
    void aSubmittedReportOnACheckedTemplateBlocksReopeningItsPeriod() {
        long model = 3100000000001L;
        save("bcm_model", "id", model, "number", "J31M", "shownumber", "J31M");
        save("bcm_configsetting", "number", "CM018", "config", "1", "model", model);
        DynamicObject entityDim = save("bcm_dimension", "number", "Entity", "model", model);
        long org = save("bcm_entitymembertree", "number", "J31O1", "name", "Org 1", "model", model, "storagetype", "2", "dimension", entityDim).getLong("id");
        save("bcm_entitymembertree", "number", "J31O2", "name", "Org 2", "model", model, "storagetype", "2", "dimension", entityDim);
        long fy = save("bcm_fymembertree", "number", "FY2024", "model", model).getLong("id");
        long period = save("bcm_periodmembertree", "number", "M_M05", "model", model).getLong("id");
        long scene = save("bcm_scenemembertree", "number", "MRpt", "model", model).getLong("id");
        DynamicObject template = save("bcm_templateentity", "number", "J31T", "model", model, "ischeckstatus", "1");
        save("bcm_reportentity", "entity", org, "fyear", fy, "period", period, "scene", scene, "reportstatus", "D", "template", template);

        String out = Launcher.run("service", "ReportToVoucherMsService", "isAudittedBatch", "[\"J31O1\",\"J31O2\"]", "book", "2024", "5");
        assertEquals(com.alibaba.fastjson.JSON.parseObject("{\"J31O1\":true,\"J31O2\":false}"), com.alibaba.fastjson.JSON.parseObject(out));
    }
}
