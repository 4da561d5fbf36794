/*
 * Lists the activities a task can contain, each tied to an activity type, a related operation, two
 * boolean switches and an optional name of its own. Most activities match one type with operation
 * NULL. The Merge type has four activities: a plain one plus one each for the two submit
 * operations and archiving. Those are exactly the operations TaskActivityTypeEnum.getRelaOper
 * returns for Merge. The display name comes from the activity's own bridge when set, otherwise
 * from its type.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.Objects;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 任务下的活动枚举
 */
public enum TaskActivityEnum {

    PeriodManage(TaskActivityTypeEnum.PeriodManage, TaskRelaOperEnum.NULL, false, true, null),
    YearCarry(TaskActivityTypeEnum.YearCarry, TaskRelaOperEnum.NULL, true, true, null),
    ExchangeRate(TaskActivityTypeEnum.ExchangeRate, TaskRelaOperEnum.NULL, false, false, null),
    Invest(TaskActivityTypeEnum.Invest, TaskRelaOperEnum.NULL, false, false, null),
    InvestRelation(TaskActivityTypeEnum.InvestRelation, TaskRelaOperEnum.NULL, false, false, null),
    Formula(TaskActivityTypeEnum.Formula, TaskRelaOperEnum.NULL, true, false, null),
    Integration(TaskActivityTypeEnum.Integration, TaskRelaOperEnum.NULL, true, false, null),
    Report(TaskActivityTypeEnum.Report, TaskRelaOperEnum.NULL, true, true, null),
    Adjust(TaskActivityTypeEnum.Adjust, TaskRelaOperEnum.NULL, true, true, null),
    Merge(TaskActivityTypeEnum.Merge, TaskRelaOperEnum.NULL, true, true, null),
    /**
     * These three need their own bridge because they share the Merge type, whose name alone would
     * not tell them apart.
     */
    MergeEcSubmit(TaskActivityTypeEnum.Merge, TaskRelaOperEnum.MergeEcSubmit, true, true, new MultiLangEnumBridge("智能合并-默认币提交", "TaskActivityEnum_0", "fi-bcm-business")),
    MergePcSubmit(TaskActivityTypeEnum.Merge, TaskRelaOperEnum.MergePcSubmit, true, true, new MultiLangEnumBridge("智能合并-折算币提交", "TaskActivityEnum_1", "fi-bcm-business")),
    MergeArchive(TaskActivityTypeEnum.Merge, TaskRelaOperEnum.MergeArchive, true, true, new MultiLangEnumBridge("智能合并-归档", "TaskActivityEnum_2", "fi-bcm-business")),
    InveReport(TaskActivityTypeEnum.InveReport, TaskRelaOperEnum.NULL, false, false, null),
    InvlimSheet(TaskActivityTypeEnum.InvlimSheet, TaskRelaOperEnum.NULL, false, false, null),
    Check(TaskActivityTypeEnum.Check, TaskRelaOperEnum.NULL, true, true, null),

    ;



    /**
     * 活动类型
     */
    private TaskActivityTypeEnum type;

    /**
     * 活动类型对应的操作（填值时，活动和操作要对应）
     */
    private TaskRelaOperEnum oper;


    /**
     * 是否启用合并规则
     */
    private boolean isapplymerge;

    /**
     * 是否启用明细数据
     */
    private boolean isapplydetail;

    /**
     * 活动名称对象
     */
    private MultiLangEnumBridge bridge;

    TaskActivityEnum(TaskActivityTypeEnum type, TaskRelaOperEnum oper, boolean isapplymerge, boolean isapplydetail, MultiLangEnumBridge bridge) {
        this.type = type;
        this.oper = oper;
        this.isapplymerge = isapplymerge;
        this.isapplydetail = isapplydetail;
        this.bridge = bridge;
    }

    public TaskActivityTypeEnum getType() {
        return type;
    }

    /**
     * Changes the shared constant for every caller; getNameLocaleString then falls back to the new
     * type's name when no bridge of its own is set.
     */
    public void setType(TaskActivityTypeEnum type) {
        this.type = type;
    }

    public TaskRelaOperEnum getOper() {
        return oper;
    }

    /**
     * Example: Report has no bridge, so it shows the Report type's label, while MergePcSubmit
     * shows its own label.
     */
    public Object getNameLocaleString() {
        MultiLangEnumBridge b = Objects.nonNull(bridge) ? bridge : type.getBridge();
        return b.loadKDString();
    }

    public void setBridge(MultiLangEnumBridge bridge) {
        this.bridge = bridge;
    }

    public boolean isIsapplymerge() {
        return isapplymerge;
    }

    public boolean isIsapplydetail() {
        return isapplydetail;
    }
}
