/*
 * Holds the hex colors and the label-and-color pairs that MergeStatusEnum's status tables point
 * to. Interface fields are implicitly public, static and final, so each pair is one shared
 * instance reused across columns; UNDONE, for example, appears in all seven. Each pair keeps a
 * multilingual label as p1 and one of the color constants as p2.
 */
package kd.fi.bcm.business.taskmanage.enums;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public interface MergeStatusMsg {
    String COL_BLUE_LIGHT = "#45DAD1";          //浅蓝
    String COL_BLUE_DARK = "#40A9FF";           //深蓝
    String COL_GREEN = "#73D13D";               //绿色
    String COL_RED = "#F57582";                 //红色
    String COL_YELLOW = "#FFA940";              //黄色
    String COL_PURPLE = "#9F69E2";              //紫色
    /**
     * No pair here uses it; MergeStatusEnum.getStatusColor falls back to the same literal when no
     * label matches.
     */
    String COL_DEFAULT = "#6682F5";             //默认



    /**
     * Labels within one column need to differ, because getStatusColor finds a color by comparing
     * loaded label text. Colors, by contrast, are shared: SUBMIT, AUDIT, FINISH, PASS and ARCHIVE
     * are all green.
     */
    Pair<MultiLangEnumBridge, String> UNDONE = Pair.onePair(new MultiLangEnumBridge("处理中", "MergeStatusMsg_1", "fi-bcm-business"), MergeStatusMsg.COL_BLUE_LIGHT);
    Pair<MultiLangEnumBridge, String> SUBMIT = Pair.onePair(new MultiLangEnumBridge("已提交", "MergeStatusMsg_2", "fi-bcm-business"), MergeStatusMsg.COL_GREEN);
    Pair<MultiLangEnumBridge, String> AUDIT = Pair.onePair(new MultiLangEnumBridge("已审核", "MergeStatusMsg_3", "fi-bcm-business"), MergeStatusMsg.COL_GREEN);
    Pair<MultiLangEnumBridge, String> PART_AUDIT = Pair.onePair(new MultiLangEnumBridge("部分审核", "MergeStatusMsg_4", "fi-bcm-business"), MergeStatusMsg.COL_BLUE_LIGHT);
    Pair<MultiLangEnumBridge, String> CALC = Pair.onePair(new MultiLangEnumBridge("需计算", "MergeStatusMsg_5", "fi-bcm-business"), MergeStatusMsg.COL_BLUE_DARK);
    Pair<MultiLangEnumBridge, String> FINISH = Pair.onePair(new MultiLangEnumBridge("已完成", "MergeStatusMsg_6", "fi-bcm-business"), MergeStatusMsg.COL_GREEN);
    Pair<MultiLangEnumBridge, String> CALCING = Pair.onePair(new MultiLangEnumBridge("计算中", "MergeStatusMsg_7", "fi-bcm-business"), MergeStatusMsg.COL_YELLOW);
    Pair<MultiLangEnumBridge, String> CHANGE = Pair.onePair(new MultiLangEnumBridge("配置变更", "MergeStatusMsg_8", "fi-bcm-business"), MergeStatusMsg.COL_PURPLE);
    Pair<MultiLangEnumBridge, String> FAIL = Pair.onePair(new MultiLangEnumBridge("失败", "MergeStatusMsg_9", "fi-bcm-business"), MergeStatusMsg.COL_RED);
    /**
     * The conversion variants PC_CALC and PC_CALCING reuse the colors of CALC and CALCING and
     * differ only in label.
     */
    Pair<MultiLangEnumBridge, String> PC_CALC = Pair.onePair(new MultiLangEnumBridge("需折算", "MergeStatusMsg_10", "fi-bcm-business"), MergeStatusMsg.COL_BLUE_DARK);
    Pair<MultiLangEnumBridge, String> PC_CALCING = Pair.onePair(new MultiLangEnumBridge("折算中", "MergeStatusMsg_11", "fi-bcm-business"), MergeStatusMsg.COL_YELLOW);
    Pair<MultiLangEnumBridge, String> NOT_CHK = Pair.onePair(new MultiLangEnumBridge("未检查", "MergeStatusMsg_12", "fi-bcm-business"), MergeStatusMsg.COL_BLUE_DARK);
    Pair<MultiLangEnumBridge, String> PASS = Pair.onePair(new MultiLangEnumBridge("通过", "MergeStatusMsg_13", "fi-bcm-business"), MergeStatusMsg.COL_GREEN);
    Pair<MultiLangEnumBridge, String> UNPASS = Pair.onePair(new MultiLangEnumBridge("不通过", "MergeStatusMsg_14", "fi-bcm-business"), MergeStatusMsg.COL_RED);
    Pair<MultiLangEnumBridge, String> NOT_ARCHIVE = Pair.onePair(new MultiLangEnumBridge("未归档", "MergeStatusMsg_15", "fi-bcm-business"), MergeStatusMsg.COL_BLUE_LIGHT);
    Pair<MultiLangEnumBridge, String> ARCHIVE = Pair.onePair(new MultiLangEnumBridge("已归档", "MergeStatusMsg_16", "fi-bcm-business"), MergeStatusMsg.COL_GREEN);


}
