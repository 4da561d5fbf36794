/*
 * Extends the report adjustment template with what a general adjustment needs: an execute order, a
 * currency id that only counts for some processes, and the template sheet's rows turned into
 * CommonTemplateEntry objects. loadDynaObj2Model loads the stored fields through the parent and
 * parses the data into a SpreadManager. It then reads the data again as serialized bytes to
 * collect the entries. Afterwards it clears the spread json, the data and both times, leaving
 * getEntries and getSpreadManager as what remains of the sheet. Merge node and org scope are only
 * held for callers here.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class CommonAdjustTemplateModel extends RptAdjustTemplateModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private IDNumberTreeNode mergeNode;
    private Set<Long> orgScope;
    private List<CommonTemplateEntry> entries;
    private SpreadManager spreadManager;
    public static final String EXECUTEORDER = "executeorder";

    /**
     * Gets execute oreder.
     *
     * @return the execute oreder
     */
    public BigDecimal getExecuteOreder() {
        // A null order reads as 99999, so a template loaded without an order reports that number
        // rather than null.
        return get(EXECUTEORDER) == null ? BigDecimal.valueOf(99999) : (BigDecimal) get(EXECUTEORDER);
    }

    /**
     * Sets execute order.
     *
     * @param order the order
     */
    public void setExecuteOrder(BigDecimal order) {
        put(EXECUTEORDER, order);
    }

    @Override
    public long getCvtBeforeCurrencyId() {
        // The stored currency only counts when OrgRelaProcessMembPool treats the process as a
        // related one; any other process gives 0, whatever is stored.
        if (OrgRelaProcessMembPool.isRelaProcess(getProcess())) {
            return get("cvtbeforecurrency", Long.valueOf(0L)).longValue();
        }
        return 0L;
    }

    @Override
    public void loadDynaObj2Model(DynamicObject dyna) {
        super.loadDynaObj2Model(dyna);
        setExecuteOrder(dyna.getBigDecimal(EXECUTEORDER));
        spreadManager = JsonSerializerUtil.toSpreadManager((String) dyna.get("data"));
        // Must run before setData(null) below, because it reads the data again through getData.
        collectSpreadDataFromTemplate();
        // 完成后置空这些字段
        setSpreadJson(null);
        setData(null);
        setModifyTime(null);
        setCreateTime(null);
    }

    /**
     * Row 0 holds the headers that createOrGetIndexMap turns into a key-to-column map, and rows 1
     * through getMaxRowCount hold the data. A row becomes an entry only when it is not empty and
     * at least one of its cells is base data.
     */
    private void collectSpreadDataFromTemplate() {
        entries = new ArrayList<>();
        // Deserializes the stored data itself rather than reusing the field parsed from JSON, and
        // reads only the first sheet.
        SpreadManager spreadManager = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(getData());
        Sheet sheet = spreadManager.getBook().getSheet(0);
        Map<String, Integer> orGetIndexMap = createOrGetIndexMap(sheet);
        Collection<Integer> values = orGetIndexMap.values();
        if (orGetIndexMap.containsKey("Entity")) {
            // 排除实体属性列
            values.remove(orGetIndexMap.get("Entity"));
        }
        int maxRow = sheet.getMaxRowCount();
        boolean isHasDimData = Boolean.FALSE;
        for (int i = 1; i <= maxRow; i++) {
            isHasDimData = Boolean.FALSE;
            if (!isEmptRow(sheet, i, values)) {
                CommonTemplateEntry commonTemplateEntry = new CommonTemplateEntry();
                for (Map.Entry<String, Integer> letterIndexEntry : orGetIndexMap.entrySet()) {
                    Cell cell = sheet.getCell(i, letterIndexEntry.getValue());
                    // A debit or credit column with a value or formula sets the direction: debit
                    // gives BORROW_PLUS_lOAN_MINUS and credit gives BORROW_MINUS_lOAN_PLUS. A
                    // formula is kept as text; otherwise the value is converted to BigDecimal.
                    if ("debit".equals(letterIndexEntry.getKey()) || "credit".equals(letterIndexEntry.getKey())) {
                        // 当前行的借方、贷方科目设置为空时，跳过该列
                        if (cell == null || (cell.getValue() == null && !cell.hasFormula())) {
                            continue;
                        }
                        // 借方、贷方
                        commonTemplateEntry.setDc("debit".equals(letterIndexEntry.getKey()) ? DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS : DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS);
                        // 是否是平衡科目
                        commonTemplateEntry.setBalanceLine("1".equals(cell.getUserObject("isBlanceLine")));
                        commonTemplateEntry.setHasFormula(cell.hasFormula());
                        if (commonTemplateEntry.isHasFormula()) {
                            commonTemplateEntry.setOrginFormula(cell.getFormula());
                        } else {
                            commonTemplateEntry.setValue(InvestUtils.convertToBigDecimal(cell.getValue()));
                        }
                    } else if (cell != null && cell.getUserObject("entitysign", "").startsWith("bcm_")) {
                        // 如果是基础资料
                        commonTemplateEntry.getRowData().put(letterIndexEntry.getKey(), cell.getUserObject("membid"));
                        isHasDimData = Boolean.TRUE;
                    } else if (cell != null) {
                        // 基本回写数据
                        commonTemplateEntry.getRowData().put(letterIndexEntry.getKey(), cell.getValue());
                    }
                }
                // Rows holding only debit, credit or plain values are dropped here.
                if (isHasDimData) {
                    entries.add(commonTemplateEntry);
                }
            }
        }
    }

    /**
     * 判断该行是否为空(只需要判断给定的列索引)
     *
     * @param sheet
     * @param row
     * @param cols，给定的列索引
     * @return
     */
    private static boolean isEmptRow(Sheet sheet, Integer row, Collection<Integer> cols) {
        // A row is empty when every given column is blank, meaning no text, no member and no
        // formula. A cell whose value contains = or -- also counts as blank. With an empty column
        // set allMatch is true, so every row counts as empty.
        return cols.stream().allMatch(colIndex -> {
            Cell cell = sheet.getCell(row, colIndex);
            if ((cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) && (cell.getMemberFromUserObject() == null) && !cell.hasFormula()) {
                return true;
            }
            if (cell.getValue() != null && (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
                return true;
            }
            return false;
        });
    }

    /**
     * Create or get index map map.
     *
     * @param effectiveSheet the effective sheet
     * @return the map
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        // Scans header row 0 across all columns and maps only cells that have an entitysign. Signs
        // starting with bcm_, except bcm_mergenode, are keyed by the number of the cell's first
        // dimension. Any other sign, the empty one included, is keyed by itself. A later column
        // with the same key replaces the earlier index.
        Map<String, Integer> indexMap = new HashMap<>(16);
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell != null && cell.getUserObject("entitysign") != null) {
                String sign = (String) cell.getUserObject("entitysign");
                // 基础资料用编码作为KEY
                if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !("bcm_mergenode".equals(sign))) {
                    indexMap.put(cell.getDimension(0).getNumber(), i);
                } else {
                    indexMap.put(sign, i);
                }
            }
        }
        return indexMap;
    }

    /**
     * Gets org scope.
     *
     * @return the org scope
     */
    public Set<Long> getOrgScope() {
        return orgScope;
    }

    /**
     * Sets org scope.
     *
     * @param orgScope the org scope
     */
    public void setOrgScope(Set<Long> orgScope) {
        this.orgScope = orgScope;
    }

    /**
     * Gets entries.
     *
     * @return the entries
     */
    public List<CommonTemplateEntry> getEntries() {
        return entries;
    }

    @Override
    public String getProcess() {
        return super.getProcess();
    }

    /**
     * Sets merge node.
     *
     * @param mergeNode the merge node
     */
    public void setMergeNode(IDNumberTreeNode mergeNode) {
        this.mergeNode = mergeNode;
    }

    /**
     * Gets merge node.
     *
     * @return the merge node
     */
    public IDNumberTreeNode getMergeNode() {
        return mergeNode;
    }

    /**
     * Gets spread manager.
     *
     * @return the spread manager
     */
    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

}
