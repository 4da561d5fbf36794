/*
 * Serializable holder for one chart: the root node of the holding tree, which carries its children
 * and parent holders, plus the two display options from the chart constants.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.io.Serializable;

/**
 * 组织关系图数据模型
 *
 */
public class OrganizationChartData implements Serializable {
    /**
     * The chart service fills only this field; the two option fields stay null unless a caller
     * sets them.
     */
    private NodeModel rootNode; // 树根
    private ChartDataConst.MinShareHolding showMinShareHolding; // 显示最低持股
    private ChartDataConst.InitType type; // 初始化方式

    public NodeModel getRootNode() {
        return rootNode;
    }

    public void setRootNode(NodeModel rootNode) {
        this.rootNode = rootNode;
    }

    public ChartDataConst.MinShareHolding getShowMinShareHolding() {
        return showMinShareHolding;
    }

    public void setShowMinShareHolding(ChartDataConst.MinShareHolding showMinShareHolding) {
        this.showMinShareHolding = showMinShareHolding;
    }

    public ChartDataConst.InitType getType() {
        return type;
    }

    public void setType(ChartDataConst.InitType type) {
        this.type = type;
    }

}
