/*
 * Converts a disclosure table component's JSON properties into the property JSON of an analysis
 * table. changeToAnalysisProporties acts only when the source has a "dataset" object. It turns
 * each entry of the source's table property array into a column object, marking the FMONEY column
 * as a measure and all others as dimensions. It then parses a fresh copy of the built-in table
 * template, passes it to the inherited setDataSet with the model ids, 0L and the dataset id, and
 * swaps the template's request TableColumns for the built list before serialising it. A source
 * without a dataset gives null.
 */
package kd.fi.bcm.formplugin.faranalysis.components.Table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.faranalysis.components.AbstractCompoments;

public class AbstarctTableComponenets extends AbstractCompoments {
    // Default analysis table component, filled with the disclosure dataset columns
    protected String properties = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"bkColor\":\"rgba(255,255,255, 1)\",\"digitalFormat\":{\"unit\":1,\"data\":\"0\",\"prefix\":\"\"," +
            "\"enableThousands\":false,\"suffix\":\"\",\"align\":\"center\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"tableModel\":{\"add\":true,\"total\":{\"name\":\"总计\",\"show\":false}," +
            "\"relationName\":[],\"edit\":false,\"isScroll\":false,\"show\":true,\"header\":[],\"relationId\":[],\"row\":{\"enableHG\":true,\"underline\":\"normal\",\"align\":\"center\",\"fontStyle\":\"normal\",\"enableHGW\":1," +
            "\"foreColor\":\"#000000\",\"backColorH\":\"#0398dd\",\"enableVG\":true,\"enableVGC\":\"#dddddd\",\"backColorB\":\"#f3f3f3\",\"enableHGC\":\"#dddddd\",\"fontSize\":14.4,\"enableVGW\":1,\"fontWeight\":\"normal\"," +
            "\"height\":44},\"tabDims\":\"\"},\"title\":{\"backColor\":\"#fff\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2a2a2a\",\"fontWeight\":\"normal\"}," +
            "\"showBorder\":true,\"visibles\":[true,true,true],\"borderOpacity\":1,\"borderWidth\":0,\"chartParameters\":false,\"opacity\":1,\"borderStyle\":\"dotted\"},\"level\":1,\"h\":450,\"active\":true,\"index\":1,\"pid\":\"0\",\"type" +
            "\":\"analysis_component_table\",\"title\":\"标题\",\"w\":500,\"name\":\"表格1\",\"x\":10,\"y\":10,\"id\":\"1650603599111247872\",\"dataset\":{\"number\":\"fdsf\",\"request\":{\"TableColumns\":[{\"number\":\"Year\",\"rename" +
            "\":\"财年\",\"name\":\"财年\",\"checked\":false,\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"FMONEY\",\"rename\":\"度量值\",\"name\":\"度量值\",\"checked\":false,\"id\":\"FMONEY\",\"type\":\"DM\",\"col_type\":\"2" +
            "\"}]},\"dimParams\":[],\"name\":\"fsdf\",\"datesetFilterItems\":[],\"id\":\"1629644529306962944\",\"detail\":[{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2023\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"}," +
            "{\"number\":\"FMONEY\",\"name\":\"度量值\",\"id\":\"FMONEY\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[]}}";
    /**
     * This is the only column id given the measure type "DM" and col_type "2" in the loop. The
     * comparison is case-sensitive.
     */
    protected static final String FMONEY = "FMONEY";

    public AbstarctTableComponenets(DynamicObject moduledy, String module) {
        super(moduledy, module);
    }


    @Override
    public String changeToAnalysisProporties(String fidmpro, Long dmModelId, Long dmSrcModelId,Long chapterId) {
        JSONObject fidmsrcobject = JSONObject.parseObject(fidmpro);
        if (fidmsrcobject.getJSONObject("dataset") != null) {
            // 0L is passed as the fallback argument for the dataset id that setDataSet receives
            // below.
            Long fidmDsId = DisclosureJsonHelper.getValue(fidmsrcobject, "dataset", "id", 0L);
            // The column list is built from scratch, so the template's two sample columns never
            // reach the output. Only the columns found in the source appear.
            JSONArray TableColumns = new JSONArray();
            JSONArray fidmsrcobjectTable = DisclosureJsonHelper.getJSONArray(fidmsrcobject, "table", "property");
            // Source columns are copied in their original order. For example, entries with column
            // "Year" and "FMONEY" become an LCD column with col_type "1" and a DM column with
            // col_type "2".
            for (int i = 0; i < fidmsrcobjectTable.size(); i++) {
                JSONObject tablecolobj = new JSONObject();
                JSONObject fidmtablecolobj = fidmsrcobjectTable.getJSONObject(i);
                tablecolobj.fluentPut("number", fidmtablecolobj.get("column"));
                // The source's default column name fills both rename and name, so each column
                // starts with its display name equal to that default.
                tablecolobj.fluentPut("rename", fidmtablecolobj.get("column_default_name"));
                tablecolobj.fluentPut("name", fidmtablecolobj.get("column_default_name"));
                tablecolobj.fluentPut("checked", "False");
                tablecolobj.fluentPut("id", fidmtablecolobj.get("column"));
                // getString("column") is compared with the constant itself as receiver. A missing
                // column value therefore falls into the dimension branch instead of failing.
                if (FMONEY.equals(fidmtablecolobj.getString("column"))){
                    tablecolobj.fluentPut("type", "DM");
                    tablecolobj.fluentPut("col_type", "2");
                }else {
                    tablecolobj.fluentPut("type", "LCD");
                    tablecolobj.fluentPut("col_type", "1");
                }

                TableColumns.add(tablecolobj);
            }

            // The template is parsed again on every call, so each conversion works on its own
            // object and the template text stays unchanged.
            JSONObject farPropObj = JSONObject.parseObject(properties);
            setDataSet(farPropObj, dmModelId, dmSrcModelId, 0L, fidmDsId);
            // replace succeeds because the template already holds a TableColumns key under
            // dataset.request. It runs after setDataSet, so the built list is what ends up in the
            // output.
            farPropObj.getJSONObject("dataset").getJSONObject("request").replace("TableColumns", TableColumns);
            return JSONObject.toJSONString(farPropObj);
        } else {
            return null;
        }

    }
}
