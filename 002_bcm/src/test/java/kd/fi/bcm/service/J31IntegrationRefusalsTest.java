/*
 * Gathers the refusals of four integration services, each checked by the exact message it returns.
 * The run helper calls the batch entry service with an optional Entity and strips the exception
 * prefix, so messages compare directly. The first test switches fixture sets midway to pass the
 * parameter check and reach the org checks. The scheme-build test edits the model fixture before
 * calling, and the reopen-check call passes no data file.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J31: integration services' refusals. BatchEntryIntegrationMsService.execute refuses a call it can't place
 * (J31GlSchemeTest's batch entry run): a model of no shown number, a model with no parameters of the sample customer (bcm_hwparam), a legal model's call naming no org or an org of
 * no member; BatchIntegrationMsService.execute a period of no member; BuildIntegrationSchemeMsService.build a model without its
 * root scheme group; ReportToVoucherMsService.isAuditted a reopen check handed a value of the wrong type.
 */
class J31IntegrationRefusalsTest {

    /**
     * Adds Entity to the JSON body only when entity is non-null; for example, O9 appends
     * ,"Entity":"O9". The output is trimmed and the KDBizException prefix removed, leaving only
     * the message.
     */
    private static String run(String model, String entity) {
        return Launcher.run("service", "BatchEntryIntegrationMsService", "execute", "{\"model\":\"" + model
                + "\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"" + (entity == null ? "" : ",\"Entity\":\"" + entity + "\"") + "}")
                .trim().replace("exception: kd.bos.exception.KDBizException: ", "");
    }

    @Test
    void anUnknownModelOrOneWithoutParametersOrALegalModelsCallWithoutAKnownOrgIsRefused() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib"));
        // J34X matches no model, so the model refusal comes first. J34V exists, but this fixture
        // set lacks j29/J31_midentry, which leads to the parameter refusal.
        assertEquals("编码J34X的体系不存在，请检查体系编码参数", run("J34X", null));
        assertEquals("编码J34V的体系未在“参数设置-示例客户参数设置”中配置，请前往配置后重试", run("J34V", null));
        // the batch integration (no parameters needed) of a period of no member
        assertEquals("exception: kd.bos.exception.KDBizException: Period维度下不存在编码为M_M99的成员", Launcher.run("service", "BatchIntegrationMsService",
                "execute", "{\"model\":\"J34V\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M99\"}").trim());
        // The period refusal leaves no execution record for scheme 3480000000662, so queryOne
        // finds nothing.
        assertNull(QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "id", new QFilter("scheme", "=", 3480000000662L).toArray()));

        // Reloads with j29/J31_midentry and j29/J31_lgentry so that the parameter check passes and
        // the call reaches the Entity checks: first no Entity at all, then O9, which has no
        // member.
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl", "j29/J31_midlib", "j29/J31_midentry", "j29/J31_lgentry"));
        assertEquals("缺少“Entity”组织编码参数", run("J34V", null));
        assertEquals("编码O9的组织不存在，请检查组织编码参数", run("J34V", "O9"));
    }

    @Test
    void aSchemeBuildForAModelWithoutItsRootSchemeGroupIsRefusedAndBuildsNothing() {
        // J36SchemeAutoTest's build, the model's scheme group numbered other than root
        String data = J29Store.data("j29", "J29_model");
        // The data argument begins with data:, so that prefix is cut to reach the file path. The
        // file gets J36_scheme's records, and its first scheme catalog is renumbered G1 before the
        // store is written back.
        Path file = Paths.get(data.substring("data:".length()));
        JSONObject store = J29Store.withRecords(file, "j29/J36_scheme");
        store.getJSONArray("bcm_schemecatalog").getJSONObject(0).put("number", "G1");
        J29Store.write(file, store);
        assertEquals("exception: kd.bos.exception.KDBizException: 请维护体系下的方案组", Launcher.run("service", "BuildIntegrationSchemeMsService", "build",
                "{\"modelShowNumber\":\"J29M\",\"locationName\":\"L1\",\"companyCode\":\"O1\",\"yearNum\":\"FY2024\",\"periodNum\":\"M_M01\"}",
                data).trim());
        // No scheme numbered like SFM_L_% exists afterwards, which shows the refusal came before
        // any scheme was saved.
        assertNull(QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "like", "SFM_L_%").toArray()));
    }

    @Test
    void aReopenCheckHandedAnOrgOfAnotherTypeBlocksTheReopen() {
        // ReportToVoucherMsService.isAuditted(Map): the org as a number, not its code
        JSONObject out = JSONObject.parseObject(Launcher.run("service", "ReportToVoucherMsService", "isAuditted",
                "{\"org\":5,\"year\":\"2024\",\"period\":\"5\"}"));
        assertTrue(out.getBooleanValue("status") && out.getString("msg").startsWith("参数类型异常，不能反结账 java.lang.ClassCastException"), out.toString());
    }
}
