/*
 * Maps a dispatch type to a newly created operator, so each step gets its own model, period and
 * warning state. MERGE, FOMULAR and COPYINVEST are supported; any other type raises a business
 * exception that names it.
 */
package kd.fi.bcm.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.DispatchTypeEnum;

/**
 * Gives a new operator for the dispatch type of a plan step.
 */
public class OperatorStrategy {

    public static Operator getStrategy(DispatchTypeEnum type) {
        switch (type) {
            case MERGE:
                return new IntelligentMergeOperator();
            case FOMULAR:
                return new FormulaCollectionOperator();
            case COPYINVEST:
                return new CopyInvestOperator();
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的调度操作：%s", "OperatorStrategy_0",
                        "fi-bcm-formplugin", new Object[0]), type.getName()));
        }
    }
}
