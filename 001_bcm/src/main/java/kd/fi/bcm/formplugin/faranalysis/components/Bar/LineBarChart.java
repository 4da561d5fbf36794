/*
 * Converts a disclosure chart's JSON properties into the JSON for a combined bar-and-line analysis
 * chart. The conversion starts from a built-in template, fills in the dataset, then copies the
 * source's axis and legend mappings into the template's request object. The template is parsed
 * fresh on each call, so edits never touch the stored string. The result is returned as a JSON
 * string, or null when the source has no dataset object.
 */
package kd.fi.bcm.formplugin.faranalysis.components.Bar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

/**
 * 折线柱状图
 */
public class LineBarChart extends AbstractBarComponents {
    /**
     * Default chart template in JSON. Under config.charts it holds two value y-axes and one
     * category x-axis. It has four bar series sharing stack "1" and one line series with
     * yAxisIndex 1, which draws the line against the second y-axis. dataset.request holds the
     * seven keys that changeToAnalysisProporties overwrites: xAxisNumber, yAxisNumber,
     * xAxisReName, yAxisReName, yAxisLineNumbers, yAxisLineReName and legendNumber. Removing or
     * renaming any of them stops the matching mapping from being written, because Map.replace only
     * updates keys that already exist.
     */
    protected String lineproperties = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"chartModel\":{\"add\":true,\"relationName\":[],\"edit\":false,\"drillMem\":\"\",\"relationId\":[],\"drill\":false},\"bkColor\":\"rgba(207, 108, 108,0.38)\",\"gridLineShow\":true,\"minWidth\":200,\"title\":{\"backColor\":\"#ffffff\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2a2a2a\",\"fontWeight\":\"normal\"},\"showBorder\":true,\"visibles\":[true,true,true],\"mainVerticalAxis\":\"false\",\"spindleSecondaryVertical\":\"false\",\"minHeight\":260,\"borderOpacity\":1,\"mainLevelMainShaft\":\"true\",\"borderWidth\":0,\"spindleSecondaryLevel\":\"false\",\"chartParameters\":false,\"opacity\":0.38,\"borderStyle\":\"dotted\",\"config\":{\"rotate\":0,\"charts\":{\"yAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"nameRotate\":0,\"splitLine\":{\"show\":true},\"name\":\"\",\"nameGap\":40,\"nameLocation\":\"middle\",\"type\":\"value\",\"minorSplitLine\":{\"show\":false}},{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"nameRotate\":0,\"splitLine\":{\"show\":false},\"name\":\"\",\"nameGap\":30,\"nameLocation\":\"middle\",\"type\":\"value\"}],\"xAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"data\":[\"1月\",\"2月\",\"3月\",\"4月\",\"5月\",\"6月\",\"7月\"],\"nameRotate\":0,\"splitLine\":{\"show\":false},\"name\":\"\",\"nameGap\":25,\"nameLocation\":\"middle\",\"type\":\"category\",\"minorSplitLine\":{\"show\":false}}],\"columnarShow\":true,\"brokenLineShow\":true,\"legend\":{\"orient\":\"horizontal\",\"columnarShow\":true,\"brokenLineShow\":true,\"show\":true,\"textStyle\":{\"color\":\"#000000\"},\"align\":\"auto\"},\"grid\":{\"x\":20,\"y\":60,\"y2\":20,\"x2\":20,\"containLabel\":true},\"series\":[{\"stack\":\"1\",\"data\":[100,200,300,400,500,600,700],\"name\":\"A部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[200,300,400,500,600,700,800],\"name\":\"B部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[300,400,500,600,700,800,900],\"name\":\"C部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[400,500,600,700,800,900,1000],\"name\":\"D部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"data\":[0.1,0.2,0.3,0.4,0.5,0.6,0.7],\"name\":\"A板块\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"line\",\"yAxisIndex\":1}],\"tooltip\":{\"appendToBody\":true,\"axisPointer\":{\"type\":\"shadow\"},\"trigger\":\"axis\"},\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"label\":{\"rotate\":0,\"color\":\"#000000\",\"show\":true,\"fontSize\":14,\"align\":\"center\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"openStyle\":\"\",\"yLineRotate\":0,\"digitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":false,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"show\":true,\"nextLevelData\":\"\",\"top\":\"center\",\"xrotate\":0,\"xAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"xRotate\":0,\"map\":{\"dataDisplayMode\":0,\"mapColorConfigMode\":5,\"type\":\"china\",\"displayMode\":0},\"dashboard\":{\"datasetFormula\":[{},{},{},{}],\"data\":\"50\",\"max\":100,\"prefix\":\"\",\"datasetTypes\":[\"\",\"\",\"\",\"\"],\"suffix\":\"\",\"currencySymbols\":\"¥\",\"decimalPlace\":2,\"targetValueCount\":2,\"unit\":1,\"min\":0,\"enableThousands\":false,\"aimValues\":[30,70],\"digitalType\":\"digital\"},\"tagRotate\":0,\"waterfull\":{\"colors\":{\"summary\":\"#0c8fff\",\"up\":\"#1aab40\",\"down\":\"#d64554\"}},\"orient\":\"vertical\",\"yRotate\":0,\"xDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"yLDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"legendPos\":2,\"yDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"label\":\"\",\"sort\":\"\",\"yTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"tagTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"yAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"p\":4,\"unit\":1,\"xTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"left\":\"right\",\"yLAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"yLineSubRotate\":0}},\"level\":6,\"h\":320,\"active\":true,\"index\":1,\"pid\":\"0\",\"type\":\"analysis_bar_chart_bar_polyline_stack\",\"title\":\"标题\",\"s\":\"\",\"w\":500,\"name\":\"折线堆积柱状图6\",\"x\":400,\"y\":290,\"id\":\"1655139195464729600\",\"dataset\":{\"number\":\"DH018\",\"request\":{\"xAxisReName\":\"组织\",\"yAxisReName\":\"度量值- 1月\",\"yTitleShow\":false,\"sortSelectX\":\"\",\"sortSelectY\":\"\",\"xTitleShow\":false,\"yAxisLineReName\":\"度量值- 2月\",\"legendNumber\":\"Account\",\"xAxisNumber\":\"Entity\",\"ynameRotate\":0,\"xnameRotate\":0,\"yAxisNumber\":\"Period='M_M01'\",\"yAxisLineNumbers\":[\"Period='M_M02'\"],\"yLineSubRotate\":0},\"dimParams\":[],\"name\":\"多行-函数$ALL\",\"datesetFilterItems\":[],\"id\":\"1635661117239862272\",\"detail\":[{\"number\":\"Account\",\"name\":\"科目\",\"member\":[\"R2009\",\"R2010\",\"R2011\"],\"id\":\"Account\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2020\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Entity\",\"name\":\"组织\",\"member\":[\"C\",\"C1\",\"C2\"],\"id\":\"Entity\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Process\",\"name\":\"过程\",\"member\":[\"EIRpt\"],\"id\":\"Process\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Period='M_M01'\",\"name\":\"度量值- 1月\",\"id\":\"Period='M_M01'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M02'\",\"name\":\"度量值- 2月\",\"id\":\"Period='M_M02'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M03'\",\"name\":\"度量值- 3月\",\"id\":\"Period='M_M03'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M04'\",\"name\":\"度量值- 4月\",\"id\":\"Period='M_M04'\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[{\"valuetype\":\"1\",\"number\":\"QJBL002\",\"entryentity\":[{\"id\":\"1635658947736117249\",\"enum_number\":\"\"}],\"dimmembertype\":\"\",\"name\":\"全局变量-组织\",\"defaultvalue\":\"{C;C1;C2}\",\"disc_dim\":\"\"},{\"valuetype\":\"4\",\"number\":\"QJBL003\",\"defaultvalueid\":\"1635421751682805794\",\"entryentity\":[{\"id\":\"1635659171787449345\",\"enum_number\":\"\"}],\"dimmembertype\":\"bcm_fymembertree\",\"name\":\"全局变量-财年维度\",\"dim\":{\"valuetype\":4,\"number\":\"Year\",\"shortNumber\":\"FY\",\"entityName\":\"bcm_fymembertree\",\"name\":\"财年\",\"id\":\"1635421751582186519\"},\"defaultvalue\":\"FY2020\",\"disc_dim\":\"1635421751582186519\"}]},\"switchXY\":false}";

    /**
     * Passes the module object and component type to the base class unchanged and keeps no state
     * of its own.
     */
    public LineBarChart(DynamicObject moduleDy, String compomenttype) {
        super(moduleDy, compomenttype);
    }

    /**
     * Takes the disclosure chart's JSON and the model ids and returns the analysis chart JSON
     * built from lineproperties. It returns null when the source has no "dataset" object.
     * fidmProporties must parse to a JSON object, because its "dataset" key is read right away.
     */
    @Override
    public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
        // The source JSON is parsed into its own object and is only read from here on. All edits
        // go to the template copy made below.
        JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
        // This check decides the method's result: without a dataset object no chart is built, and
        // the caller gets the null at the end.
        if (fidmObject.getJSONObject("dataset") != null) {
            // The dataset id is read with 0L as the last argument. The value is passed on to
            // setDataSet with the model ids.
            Long dataSetId = DisclosureJsonHelper.getValue(fidmObject, "dataset", "id", 0L);

            // The axis mappings come from the source's "specialMap" object. "x"/"x_name" become
            // the category axis, "y"/"y_name" the bar measure, "y1"/"y1_name" the line measure,
            // and "columnarlegend" the legend dimension. Each is read with an empty string as the
            // last argument.
            String xAxisNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x", "");
            String xAxisName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x_name", "");
            String yAxisNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y", "");
            String yAxisName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y_name", "");
            String yAxisLineNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y1", "");
            String yAxisLineName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y1_name", "");
            String legendNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "columnarlegend", "");

            // start from the default chart template and overwrite the request mapping
            JSONObject farObject = JSONObject.parseObject(lineproperties);
            // The template stores line measures as an array, so the single source value is wrapped
            // in one. For example, "y1" = "Period='M_M02'" gives ["Period='M_M02'"], and an empty
            // value gives [""].
            JSONArray yAxisLineNumbers = new JSONArray();
            yAxisLineNumbers.add(yAxisLineNumber);
            // setDataSet runs before the request edits, so those edits are applied to whatever
            // dataset and request objects are in farObject after it returns. The 0L argument is
            // passed as given.
            setDataSet(farObject, dmModelId, sourceModelId, 0L, dataSetId);
            // Each line goes through getJSONObject("dataset") and getJSONObject("request") again
            // and uses Map.replace. replace writes only when the key already exists, so a key
            // missing from the request leaves that mapping out without any error. The lines are
            // independent, so their order does not affect the result.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisNumber", xAxisNumber);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisNumber", yAxisNumber);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisReName", xAxisName);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisReName", yAxisName);
            // The whole template array is swapped for the one-element array built above. For
            // example, a template value of ["Period='M_M02'"] becomes the source's line measure
            // alone, so the chart has exactly one line measure.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisLineNumbers", yAxisLineNumbers);
            farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisLineReName", yAxisLineName);
            // The source's columnarlegend value replaces the template's legend dimension, which
            // sets how the bars are split into series.
            farObject.getJSONObject("dataset").getJSONObject("request").replace("legendNumber", legendNumber);

            // Serializes the edited template. Every part of lineproperties that was not
            // overwritten, such as colours, sizes and sample series, is carried into the result
            // unchanged.
            return JSONObject.toJSONString(farObject);
        }
        // Reached only when the source JSON has no "dataset" object. The caller has to handle a
        // null result instead of a JSON string.
        return null;
    }
}
