/*
 * Defines the thirteen kinds of task activity, each with a string code, a multilingual name, a
 * status implementation class and the form id of the menu that opens it. getEnumByType turns a
 * stored code back into a constant. getRelaOper lists the operations an activity of a given type
 * may be tied to, and TaskActivityEnum pairs these with its own constants.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.taskmanage.status.AbstractStatus;
import kd.fi.bcm.business.taskmanage.status.ReportStatus;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 任务下的活动类别枚举
 */
public enum TaskActivityTypeEnum {

    PeriodManage("1", new MultiLangEnumBridge("期间管理", "TaskActivityTypeEnum_0", "fi-bcm-business"), AbstractStatus.class, "bcm_periodsetting"),
    YearCarry("2", new MultiLangEnumBridge("年初结转", "TaskActivityTypeEnum_1", "fi-bcm-business"), AbstractStatus.class, "bcm_carrylist"),
    ExchangeRate("3", new MultiLangEnumBridge("汇率管理", "TaskActivityTypeEnum_2", "fi-bcm-business"), AbstractStatus.class, "bcm_exchangerate_maintain"),
    Invest("4", new MultiLangEnumBridge("股权及权益信息维护", "TaskActivityTypeEnum_3", "fi-bcm-business"), AbstractStatus.class, "bcm_invsharerelalist"),
    InvestRelation("5", new MultiLangEnumBridge("合并所有权设置", "TaskActivityTypeEnum_4", "fi-bcm-business"), AbstractStatus.class, "bcm_invrelation_search"),
    Formula("6", new MultiLangEnumBridge("公式取数", "TaskActivityTypeEnum_5", "fi-bcm-business"), AbstractStatus.class, "bcm_datacollection"),
    Integration("7", new MultiLangEnumBridge("集成取数", "TaskActivityTypeEnum_6", "fi-bcm-business"), AbstractStatus.class, "bcm_isschemecollectlist2"),
    Report("8", new MultiLangEnumBridge("编制报表", "TaskActivityTypeEnum_7", "fi-bcm-business"), ReportStatus.class, "bcm_report_list"),
    /**
     * Declared between Report and Adjust though its code is "13"; lookups go by code, so
     * declaration order does not affect getEnumByType. Like Report it uses ReportStatus, while the
     * rest use AbstractStatus.
     */
    Check("13", new MultiLangEnumBridge("对账管理", "TaskActivityTypeEnum_12", "fi-bcm-business"), ReportStatus.class, "bcm_checkmainpage"),
    Adjust("9", new MultiLangEnumBridge("调整抵销分录", "TaskActivityTypeEnum_8", "fi-bcm-business"), AbstractStatus.class, "bcm_rptadjust_list"),
    Merge("10", new MultiLangEnumBridge("智能合并", "TaskActivityTypeEnum_9", "fi-bcm-business"), AbstractStatus.class, "bcm_mergecontrollist"),
    InveReport("11", new MultiLangEnumBridge("股权报告", "TaskActivityTypeEnum_10", "fi-bcm-business"), AbstractStatus.class, "bcm_invsharereport"),
    InvlimSheet("12", new MultiLangEnumBridge("调整抵销底稿", "TaskActivityTypeEnum_11", "fi-bcm-business"), AbstractStatus.class, "bcm_invlimsheetlist"),
    ;

    /**
     * 活动类型编码
     */
    private String type;

    /**
     * 活动类型对象
     */
    private MultiLangEnumBridge bridge;

    /**
     * 状态的实现类
     */
    private Class<AbstractStatus> statusClass;

    /**
     * 菜单FormId
     */
    private String menuFormId;


    /**
     * statusClass arrives as a raw Class and is stored in a Class<AbstractStatus> field, which
     * lets the constants pass either AbstractStatus.class or ReportStatus.class.
     */
    TaskActivityTypeEnum(String type, MultiLangEnumBridge bridge, Class statusClass, String menuFormId) {
        this.type = type;
        this.bridge = bridge;
        this.statusClass = statusClass;
        this.menuFormId = menuFormId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public MultiLangEnumBridge getBridge() {
        return bridge;
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Matches codes by exact string equality over all constants; a null or unknown code, such as
     * "14", throws KDBizException.
     */
    public static TaskActivityTypeEnum getEnumByType(String type) {
        for (TaskActivityTypeEnum e : TaskActivityTypeEnum.values()) {
            if (e.getType().equals(type)) {
                return e;
            }
        }
        throw new KDBizException("not found TaskActivityTypeEnum type : " + type);
    }

    /**
     * The result always starts with TaskRelaOperEnum.NULL, and only Merge adds three more, giving
     * four entries, which fits the initial capacity of 4. A null type returns the single-entry
     * list holding NULL.
     */
    public static List<TaskRelaOperEnum> getRelaOper(TaskActivityTypeEnum type) {
        List<TaskRelaOperEnum> list = new ArrayList<>(4);
        list.add(TaskRelaOperEnum.NULL);
        if(null != type){
            switch (type) {
                case Merge:
                    list.add(TaskRelaOperEnum.MergeEcSubmit);
                    list.add(TaskRelaOperEnum.MergePcSubmit);
                    list.add(TaskRelaOperEnum.MergeArchive);
                    break;
            }
        }
        return list;
    }

    public Class<AbstractStatus> getStatusClass() {
        return statusClass;
    }

    public String getMenuFormId() {
        return menuFormId;
    }
}
