package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/**
 * J31: BatchEntryIntegrationMsService.execute refuses a call it can't place (J31GlSchemeR6Test's batch entry run): a model of no
 * shown number, a model with no parameters of the sample customer (bcm_hwparam), a legal model's call naming no org or an org of
 * no member.
 */
class J31BatchEntryRefusalsR11cTest {

    private static String run(String model, String entity) {
        return Launcher.run("service", "BatchEntryIntegrationMsService", "execute", "{\"model\":\"" + model
                + "\",\"Scenario\":\"MRpt\",\"Year\":\"FY2024\",\"Period\":\"M_M01\"" + (entity == null ? "" : ",\"Entity\":\"" + entity + "\"") + "}")
                .trim().replace("exception: kd.bos.exception.KDBizException: ", "");
    }

    @Test
    void anUnknownModelOrOneWithoutParametersOrALegalModelsCallWithoutAKnownOrgIsRefused() {
        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29r6/J31_gl", "j29r6/J31_midlib"));
        assertEquals("编码J34X的体系不存在，请检查体系编码参数", run("J34X", null));
        assertEquals("编码J34V的体系未在“参数设置-示例客户参数设置”中配置，请前往配置后重试", run("J34V", null));

        Launcher.run("service", "BCMToFSAMsService", "getModelNumber", "3480000000001",
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29r6/J31_gl", "j29r6/J31_midlib", "j29r6/J31_midentry", "j29r10/J31_lgentry"));
        assertEquals("缺少“Entity”组织编码参数", run("J34V", null));
        assertEquals("编码O9的组织不存在，请检查组织编码参数", run("J34V", "O9"));
    }
}
