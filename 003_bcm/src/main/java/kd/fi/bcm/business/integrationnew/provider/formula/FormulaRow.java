/*
 * Parses one returned cell. The key string is split into a formula key plus alternating dimension
 * and number fragments, and the raw value is unpacked into a value, a number flag or an error
 * text. All of this is settled in the constructor, and the getters only read it back.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * webservice返回的单元格数据
 */
public class FormulaRow implements IRow {
    private String formulaKey;
    private Object formulaValue;
    private boolean isNumber;//可以抓取数据的
    private List<String> fitNumber;//数字匹配截取数字
    private List<String> fitDim;//数字匹配截取维度

    private String error;//eas返回的error
    private DataTraceFrom dataTraceFrom;


    public FormulaRow(String formulaKey, Object formulaValue) {
        //formulaKey以|分隔：首段为公式key，其后维度与数字交替出现
        String[] keys = formulaKey.split("\\|");
        // A key with no | keeps its whole text and leaves fitDim and fitNumber null, so callers
        // must check for null rather than for empty lists.
        if (keys.length == 1)
            this.formulaKey = formulaKey;
        else {
            this.formulaKey = keys[0];
            fitDim = new ArrayList<>(10);
            fitNumber = new ArrayList<>(10);
            // Odd positions after the key go to fitDim and even ones to fitNumber; for example
            // "K|D1|N1|D2" gives key K, dims [D1, D2] and numbers [N1].
            for (int i = 1; i < keys.length; i++) {
                if (i % 2 == 1)
                    fitDim.add(keys[i]);
                else
                    fitNumber.add(keys[i]);
            }
        }
        // Map values are tried by key "1", then "2", then "-1". Only "1" marks the row as a
        // number, "2" keeps the value as non-numeric, and "-1" becomes the error text with
        // formulaValue left null.
        if (formulaValue instanceof Map) {
            Object value = ((Map) formulaValue).get("1");
            if (value != null) {
                isNumber = true;
                this.formulaValue = value;
            } else {
                value = ((Map) formulaValue).get("2");
                if (value != null)
                    this.formulaValue = value;
                else {
                    value = ((Map) formulaValue).get("-1");
                    error = value.toString();
                }
            }
        } else if (formulaValue instanceof BigDecimal) {//非 map 对象，数字时为bigdecimal
            // A bare BigDecimal counts as a number; any other non-map value is dropped, leaving
            // formulaValue null and isNumber false.
            isNumber = true;
            this.formulaValue = formulaValue;
        }
    }

    public Object getFormulaValue() {
        return formulaValue;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    @Override
    public <T> T get(String mappedKey) {
        // Only these two names are recognised; any other key returns null.
        if ("formulaKey".equals(mappedKey))
            return (T) formulaKey;
        else if ("formulaValue".equals(mappedKey))
            return (T) formulaValue;
        else
            return null;
    }

    public boolean isNumber() {
        return isNumber;
    }

    public List<String> getFitDim() {
        return fitDim;
    }

    public List<String> getFitNumber() {
        return fitNumber;
    }

    public String getError() {
        return error;
    }

    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String toString() {
        return "FormulaRow{" +
                "formulaKey='" + formulaKey + '\'' +
                ", formulaValue=" + formulaValue +
                ", isNumber=" + isNumber +
                ", fitNumber='" + fitNumber + '\'' +
                ", fitDim='" + fitDim + '\'' +
                ", error='" + error + '\'' +
                '}';
    }

    @Override
    public Set<String> getKeySet() {
        return null;
    }
}
