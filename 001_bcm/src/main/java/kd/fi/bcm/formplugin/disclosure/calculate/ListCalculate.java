/*
 * Builds table rows for a list view: each row holds the member names of the configured dimension
 * fields plus the summed, formatted value of each configured sum column. getMultiRow maps
 * configured names to dataset columns, then for each sum column groups the dataset by all fields,
 * sums that column and merges the result into rows keyed by the fields' member names. Rows are
 * returned under list, with an empty-data message when none were built.
 */
package kd.fi.bcm.formplugin.disclosure.calculate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description : 列表页计算
 */
public class ListCalculate  extends AbstractCalculate {
    /**
     * Separator appended after each member name to form the row key, for example Org1_Acct1_.
     */
    protected String keyAndString = "_";

    public ListCalculate(Long dmModelId, Object sourceData, JSONObject moduleProperties, List<DatasetFilterItem> filterItems) {
        super(dmModelId, sourceData, moduleProperties, filterItems);
    }

    @Override
    public Map<String, Object> getMultiRow() {
        JSONObject specialMap = moduleProperties.getJSONObject("specialMap");
        Map<String, Object> returnData = new HashMap<>(2);
        List<Map<String, String>> list = new ArrayList<>(2);
        returnData.put("list", list);
        Map<String, String> columnConvertMap = new HashMap<>(2);
        List<String> sourceSumColumns = new ArrayList<>(2);
        List<String> newSumColumns = new ArrayList<>(2);
        // Sum columns come from y, keeping the first occurrence of each configured name and
        // dropping names with no dataset column; columnConvertMap maps the dataset name back so
        // rows are keyed by configured names.
        if(specialMap.get("y")!=null) {
            String[] soucreSums = (String[]) specialMap.get("y");

            for (String oldSum : soucreSums) {
                String newSum = getDataSetColumnName(oldSum);
                if (!(StringUtil.isEmptyString(newSum)) && !(sourceSumColumns.contains(oldSum))) {
                    sourceSumColumns.add(oldSum);
                    newSumColumns.add(newSum);
                    columnConvertMap.put(newSum, oldSum);
                }
            }
        }
        String[] souceFields = (String[]) specialMap.get("fields");
        List<String> newfields = new ArrayList<>(2);
        // A field that is also a sum column is not used for grouping, so its value only appears as
        // a sum.
        for (String oldfield : souceFields) {
            String newfield = getDataSetColumnName(oldfield);
            if (!(StringUtil.isEmptyString(newfield)) && !(sourceSumColumns.contains(oldfield))) {
                newfields.add(newfield);
                columnConvertMap.put(newfield, oldfield);
            }
        }
        DataSet dataSet = getDataSet();
        try {
            // If either check fails, returnData goes back as is, already holding the empty list.
            if (fieldNull(returnData, dataSet, newSumColumns.toArray(new String[0]))
                || fieldNull(returnData, dataSet, newfields.toArray(new String[0]))) {
                return returnData;
            }
            // Keyed by the joined member names of a row, so the pass for a later sum column finds
            // the row created by an earlier pass.
            Map<String,Map<String,String>> checkRow=new HashMap<>(2);
          // With no sum column this loop does not run and the list stays empty. Example: fields
          // [org, acct], sums [amt1, amt2]: the amt1 pass creates row Org1_Acct1_ with amt1 = 10
          // and amt2 = 0; the amt2 pass finds that key and sets amt2 = 5.
          for(String newSum : newSumColumns) {
              dataSet.copy().groupBy(newfields.toArray(new String[0])).sum(newSum).finish().forEach(e -> {
                  Map<String, String> row = new HashMap<>(newfields.size() + newSumColumns.size());
                  StringBuilder keyBuilder = new StringBuilder();
                  for (String newfield : newfields) {
                      String memberVal = getMemberName(e.getString(newfield), newfield);
                      keyBuilder.append(memberVal);
                      keyBuilder.append(keyAndString);
                      row.put(columnConvertMap.get(newfield), memberVal);
                  }
                  if(checkRow.containsKey(keyBuilder.toString())){
                      // The freshly built row is discarded for the stored one, which already has
                      // the field values and the other sums.
                      row=checkRow.get(keyBuilder.toString());
                      row.put(columnConvertMap.get(newSum), numberFormat(CalculateHelper.convertValueToDecimal(e.getString(newSum),getDataFormart("dataFormat","table"))));
                  }else{
                      // A new row starts with every sum at zero, so a combination that appears for
                      // only one sum column still shows 0 in the others; it is added to list once,
                      // in first-seen order.
                      for(String sum:newSumColumns){
                          row.put(columnConvertMap.get(sum), numberFormat(BigDecimal.ZERO));
                      }
                      row.put(columnConvertMap.get(newSum), numberFormat(CalculateHelper.convertValueToDecimal(e.getString(newSum),getDataFormart("dataFormat","table"))));
                      checkRow.put(keyBuilder.toString(),row);
                      list.add(row);
                  }

              });
          }
        } finally {
            dataSet.close();
        }
        if (CollectionUtils.isEmpty(list)) {
            setDataNullErrorMsg(returnData);
        }
        return returnData;
    }


    /**
     * Builds a DecimalFormat from the table dataFormat node on each call and renders the number
     * with it.
     */
    private String numberFormat(BigDecimal number){
        DecimalFormat df = new DecimalFormat(CalculateHelper.getNumberFormatCode(getDataFormart("dataFormat","table")));
        return df.format(number);
    }
}
