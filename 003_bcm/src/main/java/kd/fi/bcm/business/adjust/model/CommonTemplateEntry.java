package kd.fi.bcm.business.adjust.model;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * Holds one debit or credit line of a common template, with its formula or fixed value and the
 * row's dimension data.
 */
public class CommonTemplateEntry implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private boolean isBalanceLine;
    private DrCRDirectEnum dc;

    /**
     * hasFormula is true by default, so an entry that is never set up is treated as a formula
     * line.
     */
    private boolean hasFormula = true;
    private String orginFormula;
    private BigDecimal value;

    private List<String> floatFormulas;

    private Map<String, Object> rowData = Maps.newHashMap();

    public CommonTemplateEntry() {
    }

    /**
     * Is balance line boolean.
     *
     * @return the boolean
     */
    public boolean isBalanceLine() {
        return isBalanceLine;
    }

    /**
     * Sets balance line.
     *
     * @param balanceLine the balance line
     */
    public void setBalanceLine(boolean balanceLine) {
        isBalanceLine = balanceLine;
    }

    /**
     * Gets dc.
     *
     * @return the dc
     */
    public DrCRDirectEnum getDc() {
        return dc;
    }

    /**
     * Sets dc.
     *
     * @param dc the dc
     */
    public void setDc(DrCRDirectEnum dc) {
        this.dc = dc;

    }

    /**
     * Gets row data.
     *
     * @return the row data
     */
    public Map<String, Object> getRowData() {
        return rowData;
    }

    /**
     * Sets row data.
     *
     * @param rowData the row data
     */
    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    /**
     * Is has formula boolean.
     *
     * @return the boolean
     */
    public boolean isHasFormula() {
        return hasFormula;
    }

    /**
     * Sets has formula.
     *
     * @param hasFormula the has formula
     */
    public void setHasFormula(boolean hasFormula) {
        this.hasFormula = hasFormula;
    }

    /**
     * Gets orgin formula.
     *
     * @return the orgin formula
     */
    public String getOrginFormula() {
        return orginFormula;
    }

    /**
     * Sets orgin formula.
     *
     * @param orginFormula the orgin formula
     */
    public void setOrginFormula(String orginFormula) {
        this.orginFormula = orginFormula;
    }

    /**
     * Gets value.
     *
     * @return the value
     */
    public BigDecimal getValue() {
        return value;
    }

    /**
     * Sets value.
     *
     * @param value the value
     */
    public void setValue(BigDecimal value) {
        this.value = value;
    }

    /**
     * Gets float formulas.
     *
     * @return the float formulas
     */
    public List<String> getFloatFormulas() {
        if (this.floatFormulas == null) {
            // With no float formulas set, the single original formula is returned; that list
            // cannot be changed and may hold null.
            return Collections.singletonList(this.orginFormula);
        }
        return floatFormulas;
    }

    /**
     * Set float formulas.
     *
     * @param floatFormulas float formulas
     */
    public void setFloatFormulas(List<String> floatFormulas) {
        this.floatFormulas = floatFormulas;
    }

    @Override
    public CommonTemplateEntry clone() {
        try {
            CommonTemplateEntry entry = (CommonTemplateEntry)super.clone();
            // Copies rowData so the clone's map can change on its own; this throws
            // ClassCastException if rowData is not a HashMap.
            entry.setRowData((HashMap<String, Object>)((HashMap<String, Object>) this.getRowData()).clone());
            return entry;
        } catch (CloneNotSupportedException e) {
            // A clone failure is thrown as a business exception rather than replaced by a blank
            // copy.
            throw new KDBizException("CommonTemplateEntry.clone fail:" + e.getMessage());
        }
    }
}
