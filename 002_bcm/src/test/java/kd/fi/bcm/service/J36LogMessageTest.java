/*
 * The tests wrap each log body in a message envelope and send it to the consumer together with the
 * search fixture's data argument. They then read the file's _search object, which maps each index
 * name to its stored documents keyed by document id. A message without _esindex is expected to be
 * discarded rather than indexed. Both indexed messages write into the same file, so the final read
 * sees the results of both.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J36: MQConsumerFacade's log messages written into the search server (j29/J36_search: an empty one). */
class J36LogMessageTest {

    /**
     * The data arguments are appended after the three fixed launcher arguments. The DOTALL regex
     * keeps only the first "message: <word> 1" line and drops any other output; if nothing
     * matches, the whole output is returned unchanged.
     */
    private static String consume(String type, String body, String... data) {
        String message = "{\"messageType\":\"" + type + "\",\"sendMessage\":" + body + "}";
        return Launcher.run(java.util.stream.Stream.concat(java.util.stream.Stream.of("message", "kd.fi.bcm.business.mq.consumer.MQConsumerFacade", message),
                java.util.stream.Stream.of(data)).toArray(String[]::new)).replaceAll("(?s).*(message: \\w+ 1).*", "$1");
    }

    @Test
    void anAuditSummaryAndAnOperationLogAreIndexedUnderTheirIndexAndAMessageWithoutOneIsDiscarded() throws Exception {
        String data = J29Store.data("j29", "J36_search");
        // content is itself a JSON string, so its quotes are escaped once for the string and again
        // for the Java literal.
        assertEquals("message: ack 1", consume("Type_Audit_Summary_Log", "{\"_esindex\":\"bcm_audit_j29\",\"content\":\"{\\\"a\\\":1}\"}", data));
        // an operation log as MQCommonPublisher.publishOpEventLog sends it: its id becomes the document's id, its index made with the op_log mapping
        assertEquals("message: ack 1", consume("Type_Op_event_Log", "{\"_esindex\":\"bcm_oplog_j29\",\"content\":\"{\\\"_id\\\":\\\"OP1\\\","
                + "\\\"modelNumber\\\":\\\"J29M\\\",\\\"opCategory\\\":2,\\\"startTime\\\":\\\"2024-05-01T10:00:00.000Z\\\",\\\"opUserId\\\":\\\"1\\\"}\"}", data));
        // With no _esindex the consumer reports discard, and nothing is added to the search data.
        assertEquals("message: discard 1", consume("Type_Audit_Summary_Log", "{\"content\":\"{}\"}", data));
        JSONObject search = JSON.parseObject(new String(Files.readAllBytes(Paths.get(data.substring("data:".length()))), "UTF-8")).getJSONObject("_search");
        // values() is used because the audit document's id is not known; the index is expected to
        // hold just this one document.
        assertEquals("[{\"a\":1}]", search.getJSONObject("bcm_audit_j29").values().toString());
        JSONObject op = search.getJSONObject("bcm_oplog_j29").getJSONObject("OP1");
        // _id reads null because the id became the document's key and is not kept inside the
        // stored document, while opCategory stays the number 2.
        assertEquals("J29M 2 2024-05-01T10:00:00.000Z null", op.getString("modelNumber") + " " + op.get("opCategory") + " " + op.getString("startTime")
                + " " + op.get("_id"));
    }
}
