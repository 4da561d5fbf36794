/*
 * Maps the progress states of an adjustment operation to int codes with localized labels: running
 * 1, integrating 2, failed 3, succeeded 5, and two recompute phases 6 and 7. Code 4 has no
 * constant.
 */
package kd.fi.bcm.common.enums.adjust;

import java.util.Arrays;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 调整分录操作状态枚举类
 *
 */
public enum AdjustOperationStatusEnum {
//    操作状态  操作中:1 ; 成功:5 ; 失败:3 ; 数据整合中:2;维度更新中:6;数据重算中:7
    STARTSTATUS(1, new MultiLangEnumBridge("进行中",
        "AdjustOperationStatusEnum_0", "fi-bcm-common")),
    INTEGRATESTATUS(2,new MultiLangEnumBridge("数据整合中",
        "AdjustOperationStatusEnum_1", "fi-bcm-common")),
    ERRORSTATUS(3, new MultiLangEnumBridge("失败",
        "AdjustOperationStatusEnum_2", "fi-bcm-common")),
    SUCCESSSTATUS(5, new MultiLangEnumBridge("成功",
        "AdjustOperationStatusEnum_3", "fi-bcm-common")),
    RECOMPUTEOLAPORGSTATUS(6, new MultiLangEnumBridge("OlapOrgNum更新中",
        "AdjustOperationStatusEnum_5", "fi-bcm-common")),
    RECOMPUTEDATASTATUS(7, new MultiLangEnumBridge("数据重算中",
        "AdjustOperationStatusEnum_8", "fi-bcm-common"));

    private AdjustOperationStatusEnum(int status,MultiLangEnumBridge bridge){
        this.status=status;
        this.bridge=bridge;
    }

    private int status;
    private String text;
    private MultiLangEnumBridge bridge;


    public int getStatus(){
        return this.status;
    };

    public String getText(){
        return bridge.loadKDString();
    }

    /**
     * Looks up a constant by code. A code with no constant, such as 4, makes get() throw
     * NoSuchElementException.
     */
    public static AdjustOperationStatusEnum getStatusByIndex(int status){
        return Arrays.stream(values()).filter(p->p.status == status).findFirst().get();
    }
}
