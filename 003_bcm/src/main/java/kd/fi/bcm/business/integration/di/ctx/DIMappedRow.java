/*
 * Holds one group row of a combined mapping rule: its id, order, weight, negation flag and the
 * source conditions and target members it maps between. DIMappedBuilder creates it, sets its two
 * lists while they are still empty and then fills those lists in place.
 */
package kd.fi.bcm.business.integration.di.ctx;

import java.io.Serializable;
import java.util.List;

/**
 * 维度映射 一行的结构
 **/
public class DIMappedRow implements Serializable {
    private static final long serialVersionUID = 2023050417271314L;
    private Long id;
    private List<DIMappedRowSrc> srcMappedRow;
    private List<DIMappedRowTar> tarMappedRow;
    private int order;
    /**
     * Defaults to 1.0 when no weight is set; the builder also writes 1 for an empty weight.
     */
    private Double weight = 1.0d;
    /**
     * Set true by the builder when the row's compute operator is "-1".
     */
    private boolean isNegate = false;

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public List<DIMappedRowSrc> getSrcMappedRow() {
        return srcMappedRow;
    }

    public void setSrcMappedRow(List<DIMappedRowSrc> srcMappedRow) {
        this.srcMappedRow = srcMappedRow;
    }

    public List<DIMappedRowTar> getTarMappedRow() {
        return tarMappedRow;
    }

    public void setTarMappedRow(List<DIMappedRowTar> tarMappedRow) {
        this.tarMappedRow = tarMappedRow;
    }

    public boolean isNegate() {
        return isNegate;
    }

    public void setNegate(boolean negate) {
        isNegate = negate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
