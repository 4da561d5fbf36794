/*
 * Describes seven status columns of a merge record, each with a code, a column key, a multilingual
 * column title and a table from stored status value to a shared label-and-color pair from
 * MergeStatusMsg. A caller finds a column with getEnumByCode and turns a stored value into display
 * text with getStatusName. It can then turn that text back into a color with getStatusColor. A
 * value missing from a table falls back to that table's "def" entry, so every table holds a "def"
 * key.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 合并状态枚举
 */
public enum MergeStatusEnum {

    /**
     * Any value absent from this table, null included, resolves to "def"; for example "C" shows
     * the SUBMIT label in green.
     */
    COL_FLOWSTATUS("1", "flowstatus", new MultiLangEnumBridge("默认币流程状态", "MergeStatusEnum_1", "fi-bcm-business"), new HashMap(4) {{
        put("def", MergeStatusMsg.UNDONE);
        put("B", MergeStatusMsg.UNDONE);
        put("C", MergeStatusMsg.SUBMIT);
    }}),

    COL_PCFLOWSTATUS("2", "pcflowstatus", new MultiLangEnumBridge("折算币流程状态", "MergeStatusEnum_2", "fi-bcm-business"), new HashMap(4) {{
        put("def", MergeStatusMsg.UNDONE);
        put("B", MergeStatusMsg.UNDONE);
        put("C", MergeStatusMsg.SUBMIT);
    }}),

    COL_ADJUSTSTATUS("3", "adjuststatus", new MultiLangEnumBridge("调整分录状态", "MergeStatusEnum_3", "fi-bcm-business"), new HashMap(4) {{
        put("def", MergeStatusMsg.UNDONE);
        put("0", MergeStatusMsg.AUDIT);
        put("1", MergeStatusMsg.PART_AUDIT);
    }}),

    COL_CALCULATESTATUS("4", "calculatestatus", new MultiLangEnumBridge("计算状态", "MergeStatusEnum_4", "fi-bcm-business"), new HashMap(8) {{
        put("def", MergeStatusMsg.UNDONE);
        put("A", MergeStatusMsg.UNDONE);
        put("B", MergeStatusMsg.CALC);
        put("C", MergeStatusMsg.FINISH);
        put("Z", MergeStatusMsg.CALCING);
        put("F", MergeStatusMsg.CHANGE);
        put("E", MergeStatusMsg.FAIL);
    }}),

    COL_PCCALCULATESTATUS("5", "pccalculatestatus", new MultiLangEnumBridge("折算状态", "MergeStatusEnum_5", "fi-bcm-business"), new HashMap(8) {{
        put("def", MergeStatusMsg.UNDONE);
        put("A", MergeStatusMsg.UNDONE);
        put("B", MergeStatusMsg.PC_CALC);
        put("C", MergeStatusMsg.FINISH);
        put("Z", MergeStatusMsg.PC_CALCING);
        put("F", MergeStatusMsg.CHANGE);
        put("E", MergeStatusMsg.FAIL);
    }}),

    COL_CHKSTATUS("6", "chkstatus", new MultiLangEnumBridge("校验结果", "MergeStatusEnum_6", "fi-bcm-business"), new HashMap(8) {{
        put("def", MergeStatusMsg.UNDONE);
        put("A", MergeStatusMsg.UNDONE);
        put("B", MergeStatusMsg.NOT_CHK);
        put("C", MergeStatusMsg.PASS);
        put("U", MergeStatusMsg.UNPASS);
    }}),

    /**
     * Unlike the other columns, an unknown archive value falls back to NOT_ARCHIVE, while "A" maps
     * to UNDONE.
     */
    COL_ARCHIVESTATUS("7", "archivestatus", new MultiLangEnumBridge("归档状态", "MergeStatusEnum_7", "fi-bcm-business"), new HashMap(4) {{
        put("def", MergeStatusMsg.NOT_ARCHIVE);
        put("A", MergeStatusMsg.UNDONE);
        put("B", MergeStatusMsg.NOT_ARCHIVE);
        put("D", MergeStatusMsg.ARCHIVE);
    }});


    /**
     * Codes "1" to "7" are unique among the constants, so getEnumByCode finds at most one match.
     */
    private String code;

    /**
     * 字段
     */
    private String colkey;

    /**
     * 状态名称对象
     */
    private MultiLangEnumBridge bridge;

    /**
     * 遍历出每一个状态值和对应的状态名称对象
     * p1：状态名称对象，p2：状态色
     */
    private Map<String/*statusValue*/, Pair<MultiLangEnumBridge/*statusName*/, String/*statusColor*/>> statusNames;


    MergeStatusEnum(String code, String colkey, MultiLangEnumBridge bridge, Map<String, Pair<MultiLangEnumBridge, String>> statusNames) {
        this.code = code;
        this.colkey = colkey;
        this.bridge = bridge;
        this.statusNames = statusNames;
    }

    public String getCode() {
        return code;
    }

    /**
     * Enum constants are single shared instances, so this change is seen by every caller and
     * changes which code getEnumByCode matches.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Scans every constant in declaration order; a null or unmatched code throws KDBizException
     * rather than returning null.
     */
    public static MergeStatusEnum getEnumByCode(String code) {
        for (MergeStatusEnum e : MergeStatusEnum.values()) {
            if (e.getCode().equals(code)) {
                return e;
            }
        }
        throw new KDBizException("not found MergeStatusEnum code : " + code);
    }

    public String getColkey() {
        return colkey;
    }

    public Map<String, Pair<MultiLangEnumBridge, String>> getStatusNames() {
        return statusNames;
    }

    /**
     * Example: COL_CALCULATESTATUS with "Z" gives the CALCING label, while "X" or null misses the
     * table and gives the "def" label from UNDONE.
     */
    public String getStatusName(String statusValue) {
        Pair<MultiLangEnumBridge, String> b = this.statusNames.get(statusValue);
        return null != b ? b.p1.loadKDString() : statusNames.get("def").p1.loadKDString();
    }

    /**
     * Works backwards from displayed text: each pair's label is loaded and compared with
     * statusName, and the first match supplies its color. Several keys share one pair, so repeated
     * entries give the same color. Example: on COL_CALCULATESTATUS the CALCING label yields
     * "#FFA940", while text matching no label yields "#6682F5".
     */
    public String getStatusColor(String statusName) {
        String color = "";
        for (Pair<MultiLangEnumBridge, String> e : statusNames.values()) {
            if (Objects.equals(statusName, e.p1.loadKDString())) {
                color = e.p2;
                break;
            }
        }
        // Also covers a matched pair whose color is empty.
        if (StringUtils.isEmpty(color)) {
            color = "#6682F5";
        }
        return color;
    }

}
