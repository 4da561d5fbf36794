/*
 * Takes a clicked member and the members of every other dimension, and finds the clicked member's
 * children in the member cache. It queries their money values in one OLAP query with all other
 * dimensions fixed. Each child then becomes a row copied from memberMap, with the clicked
 * dimension replaced.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Drill-down of a traced value along one dimension for the spreadsheet add-in.
 */
public class DataTraceApiHelper {

    /**
     * Rows of the members under the clicked member of clickDimNumber (direct children, or all
     * descendants when isContainSon), each with the other dimensions of memberMap and its value as
     * "fMoney". Rows without a value are left out unless unfoldAllRow. Nothing is returned when
     * the traced value fMoney is empty.
     */
    public List<Map<String, Object>> getDataTraceChilds(long modelId, String clickDimNumber, Map<String, Object> memberMap,
            Object fMoney, boolean isContainSon, boolean unfoldAllRow) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        Object clicked = memberMap.get(clickDimNumber);
        // Without a member for clickDimNumber in memberMap there is nothing to drill, so the empty
        // list is returned as well.
        if (fMoney == null || clicked == null) {
            return rows;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The member is found by its number in the model's member cache, and its children come
        // from that tree node.
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, clickDimNumber, clicked.toString());
        List<IDNumberTreeNode> childs = isContainSon ? node.getAllChildren() : node.getChildren();
        if (childs == null || childs.isEmpty()) {
            return rows;
        }
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SQLBuilder sql = new SQLBuilder(modelNumber);
        for (Map.Entry<String, Object> entry : memberMap.entrySet()) {
            // Every other dimension with a value becomes an equality filter; dimensions with null
            // values are left unfiltered.
            if (!entry.getKey().equals(clickDimNumber) && entry.getValue() != null) {
                sql.addFilter(entry.getKey(), entry.getValue().toString());
            }
        }
        // A single filter on all child numbers lets one query return a value per child.
        sql.addFilter(clickDimNumber, childs.stream().map(IDNumberTreeNode::getNumber).toArray(String[]::new));
        sql.addSelectField(clickDimNumber);
        sql.addMeasures(money);
        Map<String, BigDecimal> values = new HashMap<>(childs.size());
        MDResultSet set = OlapServiceHelper.queryData(sql);
        while (set.next()) {
            // Keys are member numbers. A child with no result row has no entry and is treated as
            // having no value.
            values.put(set.getString(clickDimNumber), set.getBigDecimal(money));
        }
        for (IDNumberTreeNode child : childs) {
            BigDecimal value = values.get(child.getNumber());
            // With unfoldAllRow false, both missing and zero values are skipped: values 0, null
            // and 12.5 keep only the 12.5 child. With it true, every child appears and missing
            // ones show 0.
            if (!unfoldAllRow && (value == null || value.signum() == 0)) {
                continue;
            }
            // Each row starts as a copy of memberMap, so it keeps the other dimensions and any
            // extra keys the caller sent.
            Map<String, Object> row = new HashMap<>(memberMap);
            row.put(clickDimNumber, child.getNumber());
            row.put("name", child.getName());
            row.put("isLeaf", child.isLeaf());
            row.put("fMoney", value == null ? BigDecimal.ZERO : value);
            rows.add(row);
        }
        return rows;
    }
}
