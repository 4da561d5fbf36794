/*
 * Holds the two option enums of the organization chart, one for whether the smallest holdings are
 * shown and one for how the tree first opens, and each enum has a lookup from its constant name.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.io.Serializable;

/**
 * 组织关系图常量
 *
 */
public class ChartDataConst implements Serializable {

    public enum MinShareHolding implements Serializable {
        show, // 显示
        hide; // 不显示

        /**
         * Compares the name exactly and case-sensitively with each constant, so "show" gives show,
         * while "Show", null or an unknown name gives null.
         */
        public static MinShareHolding getMinShareHoldingByName(String name) {
            for (MinShareHolding value : values()) {
                if (value.toString().equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

    public enum InitType implements Serializable {
        all, // 全部展开
        fold; // 折叠指定层

        public static InitType getInitTypeByName(String name) {
            for (InitType value : values()) {
                if (value.toString().equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }

}
