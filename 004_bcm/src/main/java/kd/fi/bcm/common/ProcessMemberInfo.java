/*
 * Holds preset attributes for process and audit-trail members, keyed by member number. Each value
 * is a map of attributes such as flongnumber, a "!"-separated path from the dimension root, and
 * fisleaf, 1 for a leaf and 0 otherwise. The static block parses two inline JSON strings at class
 * load. The getters return the live maps, so changes made through them are seen by every caller.
 * The setters swap in a whole new map.
 */
package kd.fi.bcm.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 流程及审计线索的预置成员信息
 */
public class ProcessMemberInfo {
    /**
     * These initial empty maps are replaced by the static block's parse results.
     */
    private static Map<String, Map<String, Object>> PROCESS_INFOS = new HashMap<>();
    private static Map<String, Map<String, Object>> AUDIT_INFOS = new HashMap<>();

    static {
        // Not every entry has the same attributes: EJE has flevel and fseq but no fisleaf, and
        // DADJ has only fseq, so a lookup of fisleaf can return null.
        String processdata = "{\"CCTotal\":{\"flongnumber\":\"Process!CCTotal\",\"fisleaf\":0},\"CCADJ\":{\"flongnumber\":\"Process!CCTotal!CCADJ\",\"fisleaf\":1},"
                + "\"CADJ\":{\"flongnumber\":\"Process!CCTotal!CC!CADJ\",\"fisleaf\":1},\"ARpt\":{\"flongnumber\":\"Process!CCTotal!CC!ARpt\",\"fisleaf\":0},\"Rpt\":{\"flongnumber\":\"Process!CCTotal!CC!ARpt!Rpt\",\"fisleaf\":0}," +
                "\"SCADJ\":{\"flongnumber\":\"Process!CT!ADJT!SCADJ\",\"fisleaf\":1},\"SCCADJ\":{\"flongnumber\":\"Process!CT!ADJT!SCCADJ\",\"fisleaf\":1}," +
                "\"CC\":{\"flongnumber\":\"Process!CCTotal!CC\",\"fisleaf\":0},\"ADJ\":{\"flongnumber\":\"Process!CCTotal!CC!ARpt!ADJ\",\"fisleaf\":1},\"IRpt\":{\"flongnumber\":\"Process!CCTotal!CC!ARpt!Rpt!IRpt\",\"fisleaf\":1}," +
                "\"CS\":{\"flongnumber\":\"Process!CCTotal!CC!ARpt!Rpt!CS\",\"fisleaf\":1},\"EJE\":{\"flongnumber\":\"Process!CCTotal!CC!EJE\",\"flevel \":4,\"fseq\":1},"+
                "\"DADJ\":{\"fseq\":4}}";
        // deleteWhitespace removes every whitespace character in the string, including those
        // inside keys, so "flevel " becomes flevel. The TypeReference keeps the nested generic
        // type for the parse.
        PROCESS_INFOS = JSONObject.parseObject(StringUtils.deleteWhitespace(processdata), new TypeReference<Map<String, Map<String, Object>>>() {
        });
        String auditdata = "{\"UTTotal\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal\",\"fisleaf\":0},"
                +"\"EntityInputTraDif\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!EntityInputTraDif\",\"fisleaf\":0},"
                +"\"DataCollection\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!EntityInputTraDif!DataCollection\",\"fisleaf\":1},"
                +"\"EntityInput\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!EntityInputTraDif!EntityInput\",\"fisleaf\":1},"
                +"\"TraDif\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!EntityInputTraDif!TraDif\",\"fisleaf\":1},"
                +"\"ADJE\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!ADJE\",\"fisleaf\":0},"
                +"\"CWP\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!ADJE!CWP\",\"fisleaf\":1},"
                +"\"ManualJournal\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!ADJE!ManualJournal\",\"fisleaf\":1},"
                +"\"AutoJournal\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!ADJE!AutoJournal\",\"fisleaf\":1},"
                +"\"LinkageJournal\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!ADJE!LinkageJournal\",\"fisleaf\":1},"
                +"\"AutoCWP\":{\"flongnumber\":\"AuditTrail!ATTotal!UTTotal!ADJE!AutoCWP\",\"fisleaf\":1}}";
        AUDIT_INFOS = JSONObject.parseObject(StringUtils.deleteWhitespace(auditdata), new TypeReference<Map<String, Map<String, Object>>>() {
        });
    }

    /**
     * Returns the field itself, not a copy.
     */
    public static Map<String, Map<String, Object>> getProcessInfos() {
        return PROCESS_INFOS;
    }

    /**
     * Replaces the whole map without checking it; passing null makes getProcessInfos return null.
     */
    public static void setProcessInfos(Map<String, Map<String, Object>> processInfos) {
        ProcessMemberInfo.PROCESS_INFOS = processInfos;
    }

    public static Map<String, Map<String, Object>> getAuditInfos() {
        return AUDIT_INFOS;
    }

    public static void setAuditInfos(Map<String, Map<String, Object>> auditInfos) {
        ProcessMemberInfo.AUDIT_INFOS = auditInfos;
    }

}
