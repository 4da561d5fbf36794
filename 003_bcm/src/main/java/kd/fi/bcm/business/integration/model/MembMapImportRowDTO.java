/*
 * Carries one row of a member-mapping import template: its order, weight ratio, calculate flag,
 * and the target and source dimension values.
 */
package kd.fi.bcm.business.integration.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 成员映射导入模板行模型
 *
 */
public class MembMapImportRowDTO {
    /**
     * 序号
     */
    private int order;

    /**
     * 比例
     */
    private double weight;
    /**
     * 是否计算
     */
    private int calculate;
    /**
     * 目标维度成员值
     */
    private List<MembMapDimValueDTO> targetValue = new ArrayList<MembMapDimValueDTO>(16);
    /**
     * Starts as an empty list like targetValue, so callers can add source values without a null
     * check; the setters replace the list with the one passed in.
     */
    private List<MembMapDimValueDTO> sourceValue = new ArrayList<MembMapDimValueDTO>(16);

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getCalculate() {
        return calculate;
    }

    public void setCalculate(int calulate) {
        this.calculate = calulate;
    }

    public List<MembMapDimValueDTO> getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(List<MembMapDimValueDTO> targetValue) {
        this.targetValue = targetValue;
    }

    public List<MembMapDimValueDTO> getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(List<MembMapDimValueDTO> sourceValue) {
        this.sourceValue = sourceValue;
    }
}
