/*
 * Shows multi-row dataset results in a read-only dynamic grid. After new data is created, it reads
 * the serialized "result" form parameter as a list of maps. It builds one text column per key of
 * the first row, then creates entry rows and fills them by index. A key written as sign=name uses
 * sign as the field key and name as the caption. FMONEY is always moved to the last column.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 数据集多行数据展示界面
 */
public class DatasetMultiLineShowPlugin extends AbstractBaseDMListPlugin implements DynamicPage {

    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * Matched case-insensitively against plain column keys; the stored key's own casing is kept as
     * the field key.
     */
    private static final String FMONEY = "FMONEY";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a result parameter the grid is left with no columns.
        String result = (String) getFormCustomParam("result");
        if(result == null || result.isEmpty()){
            return;
        }

        List<Map<String, Object>> dataList = (List<Map<String, Object>>) deSerializedBytes(result);
        if(dataList == null || dataList.isEmpty()){
            return;
        }

        // Columns come only from the first row's keys; other rows are written with the same key
        // rule.
        List<String> cols = new ArrayList<>(32);
        cols.addAll(dataList.get(0).keySet());
        createTable(cols);

        // Adds one row fewer than the list size; the loop below writes row indexes starting at 0.
        if(dataList.size() > 1){
            getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, dataList.size() - 1);
        }

        // The index advances only for non-empty maps, so three maps with an empty middle one fill
        // rows 0 and 1 and leave row 2 blank.
        int index = 0;
        for(Map<String, Object> dataMap : dataList){
            if(dataMap == null || dataMap.isEmpty()){
                continue;
            }

            for(Map.Entry<String, Object> data : dataMap.entrySet()){
                // The part before '=' is the field key, matching the sign used when the columns
                // were built.
                getModel().setValue(data.getKey().split("=")[0], data.getValue(), index);
            }
            index += 1;
        }
    }

    private List<String> createTable(List<String> cols) {
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(KEY_ENTRYENTITY);
        LocaleString width = new LocaleString("10%");
        int editStyle = 1;
        boolean isContainFmoney = false;
        String fmoneyKey = FMONEY;

        for (String param : cols) {
            String name;
            String sign;
            if(param.contains("=")){
                String[] split = param.split("=");
                sign = split[0];
                name = split[1];
            }else{
                // A plain FMONEY key is held back so it can be appended after all other columns.
                if(FMONEY.equalsIgnoreCase(param)){
                    isContainFmoney = true;
                    fmoneyKey = param;
                    continue;
                }
                name = param;
                sign = param;
            }
            TextEditElement textEditElement = createTextEditElement(name, sign,  width, editStyle);
            // Replaces the "new,edit,view" lock set in createTextEditElement with "new,edit".
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(sign);
        }

        if(isContainFmoney){
            // 将Fmoney放到最后一列
            TextEditElement textEditElement = createTextEditElement(FMONEY, fmoneyKey,  width, editStyle);
            textEditElement.setLock("new,edit");
            entry.addElement(textEditElement);
            colNames.add(fmoneyKey);
        }

        page.addEntry(entry);
        // The page is registered on the view and then applied so the new entry columns render.
        setPage(getView(), page);
        page.updatePage(getView());

        return colNames;
    }

    private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        textEditElement.setLock("new,edit,view");
        return textEditElement;
    }


    @Override
    public String getModelSign() {
        return "";
    }
}
