/*
 * Builds an IntegrateEntity for one org/scheme pair of model J34V, sends it as a Type_Integration
 * message and runs the consumer on a store merged from three fixtures. The test then checks the
 * execute record's status and reads the resulting cube cell through J31GlSchemeTest.cell. All ids
 * must match the merged fixtures, or the consumer has no scheme to run.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** J36: the consumer's integration message, as MQCommonPublisher.publishDataIntegration queues one organisation's schemes. */
class J36IntegrationMessageTest {

    @Test
    void anIntegrationMessageRunsTheOrgsLedgerSchemeIntoTheCube() {
        IntegrateEntity entity = new IntegrateEntity();
        entity.setModel(3480000000001L, "J34V");
        entity.setScene(3480000000151L, "MRpt");
        entity.setYear(3480000000131L, "FY2024");
        entity.setPeriod(3480000000141L, "M_M01");
        entity.setCurrency(3480000000275L, "CNY");
        entity.setIsFromSchedule(false);
        entity.addOrgSchemePair(3480000000101L, "O1", 3480000000413L, "IS1");
        // The entity is byte-serialized, then JSON-encoded, and sent alongside isEntryIntergate
        // set to false.
        String message = "{\"messageType\":\"Type_Integration\",\"sendMessage\":{\"intEntity\":" + JSON.toJSONString(ObjectSerialUtil.toByteSerialized(entity))
                + ",\"isEntryIntergate\":false}}";
        assertEquals("message: ack 1", Launcher.run("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", message,
                J29Store.merged(null, "J34_invsheet", "J31_exec", "j29/J31_gl")).trim());
        // the run of O1's IS1 (j29/J31_gl.json) is done and its ledger balance is in the cube
        assertEquals(3, QueryServiceHelper.queryOne("bcm_isschemeexecuterec", "collectstatus", null).getInt("collectstatus"));
        assertEquals("O1 A1 FY2024 M_M01 MRpt IRpt ICNone CNY 250", J31GlSchemeTest.cell());
    }
}
