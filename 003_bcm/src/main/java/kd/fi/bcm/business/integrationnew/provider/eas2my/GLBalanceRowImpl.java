/*
 * Collects general-ledger balance rows into a multimap from a string key to RealRow, so one key
 * can hold several rows in insertion order. newRow keys each row by its "Account" value, while
 * addRow takes the key from the caller. get reads the rows for one key, and all reads every row.
 * RealRow keeps the caller's map itself, so later changes to that map show through.
 */
package kd.fi.bcm.business.integrationnew.provider.eas2my;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class GLBalanceRowImpl implements IRow {

    private ArrayListMultimap<String, GLBalanceRowImpl.RealRow> fieldValues = ArrayListMultimap.create();

    @Override
    public List<GLBalanceRowImpl.RealRow> get(String mappedKey) {
        // Guava returns a live list, which is empty rather than null for an unknown key.
        return fieldValues.get(mappedKey);
    }

    public GLBalanceRowImpl.RealRow newRow(Map<String, Object> fieldValues) {
        GLBalanceRowImpl.RealRow realRow = new GLBalanceRowImpl.RealRow(fieldValues);
        // A non-String "Account" value throws ClassCastException here.
        String index = (String) fieldValues.get("Account");
        this.fieldValues.put(index, realRow);
        return realRow;
    }

    public void addRow(String key, Map<String, Object> fieldValues) {
        GLBalanceRowImpl.RealRow realRow = new GLBalanceRowImpl.RealRow(fieldValues);
        this.fieldValues.put(key, realRow);
    }


    public Collection<RealRow> all() {
        return fieldValues.values();
    }

    public static class RealRow {

        private Map<String, Object> _fieldValues;

        public RealRow() {
            _fieldValues = new HashMap<>();
        }

        public RealRow(Map<String, Object> _fieldValues) {
            this._fieldValues = _fieldValues;
        }

        public <T> T get(String mappedKey) {
            return (T) _fieldValues.get(mappedKey);
        }

        public Set<String> keySet() {
            return _fieldValues.keySet();
        }
    }

    @Override
    public Set<String> getKeySet() {
        return null;
    }
}
