package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J31: rules of the integration services that refuse or block a run. */
class J31ServiceRulesR10Test {

    @Test
    void aSubmittedMergeFlowBlocksReopeningAPeriodOfAnOrgWithoutASubmittedReport() throws Exception {
        // j29r3/J31_unclose: J31O2 has no report; j29r10/J31_flow: its CNY merge flow of FY2024/M_M05 is submitted (C)
        String data = J29Store.data("j29r3", "J31_unclose");
        Path file = Paths.get(data.substring("data:".length()));
        J29Store.write(file, J29Store.withRecords(file, "j29r10/J31_flow"));
        assertEquals("true", Launcher.run("service", "ReportToVoucherMsService", "isAuditted", "J31O2", "book", "2024", "5", data).trim());
        ReportToVoucherMsService service = (ReportToVoucherMsService) kd.fi.bcm.ServiceFactoryImpl.getService("ReportToVoucherMsService");
        Map<String, Object> param = new HashMap<>();
        param.put("year", "2024");
        param.put("period", "5");
        param.put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-05-31"));
        param.put("org", "J31O2");
        Map<String, Object> blocked = service.isAuditted(param);
        assertEquals("true J31M MRpt FY2024 M_M05 J31O2 流程已提交不允许反结账，不能反结账。", blocked.get("status") + " " + blocked.get("msg"));
    }
}
