/*
 * Converts a disclosure component's JSON properties into the property JSON of an analysis pie
 * chart. changeToAnalysisProporties parses the source, and acts only when it holds a "dataset"
 * object. It reads the dataset id and the legend and detail values under "specialMap", parses a
 * fresh copy of the built-in pie template, and hands it to the inherited setDataSet with the two
 * model ids, 0L and that dataset id. It then overwrites the request's legend and display-value
 * fields and serialises the result. A source without a dataset gives null, and subclasses inherit
 * the protected template field.
 */
package kd.fi.bcm.formplugin.faranalysis.components.Pie;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.faranalysis.components.AbstractCompoments;

public class AbstractPieComponents extends AbstractCompoments {
    // Default analysis pie chart component, filled with the disclosure dataset settings
    protected String properties = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"chartModel\":{\"add\":true,\"relationName\":[],\"edit\":false,\"drillMem\":\"\",\"relationId\":[],\"drill\":false}," +
            "\"bkColor\":\"rgba(255,255,255, 1)\",\"minWidth\":200,\"title\":{\"backColor\":\"#ffffff\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2a2a2a\",\"fontWeight\":\"normal\"}" +
            ",\"showBorder\":true,\"visibles\":[true,true,true],\"minHeight\":260,\"borderOpacity\":1,\"borderWidth\":0,\"chartParameters\":false,\"opacity\":1,\"borderStyle\":\"dotted\",\"config\":{\"axisValue\":{\"min\":0,\"max\":0," +
            "\"enabled\":false},\"tagRotate\":0,\"rotate\":0,\"waterfull\":{\"colors\":{\"summary\":\"#0c8fff\",\"up\":\"#1aab40\",\"down\":\"#d64554\"}},\"orient\":\"vertical\",\"openStyle\":\"\",\"digitalFormat\":{\"unit\":1,\"data\":\"" +
            "10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":false,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"show\":true,\"" +
            "xDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\"," +
            "\"decimalPlace\":2},\"yLDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\"" +
            ",\"digitalType\":\"digital\",\"decimalPlace\":2},\"legendPos\":4,\"yDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\"," +
            "\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"label\":\"\",\"sort\":\"\",\"nextLevelData\":\"\",\"yTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":" +
            "\"normal\",\"fontWeight\":\"normal\"},\"tagTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"p\":4,\"unit\":1,\"xTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\"," +
            "\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"top\":\"center\",\"left\":\"right\",\"map\":{\"dataDisplayMode\":0,\"mapColorConfigMode\":5,\"type\":\"china\",\"displayMode\":0},\"dashboard\":{\"datasetFormula\":[{},{}," +
            "{},{}],\"data\":\"50\",\"max\":100,\"prefix\":\"\",\"datasetTypes\":[\"\",\"\",\"\",\"\"],\"suffix\":\"\",\"currencySymbols\":\"¥\",\"decimalPlace\":2,\"targetValueCount\":2,\"unit\":1,\"min\":0,\"enableThousands\":" +
            "false,\"aimValues\":[30,70],\"digitalType\":\"digital\"}}},\"level\":1,\"h\":320,\"active\":true,\"index\":1,\"pid\":\"0\",\"type\":\"analysis_pie_chart_pie\",\"title\":\"标题\",\"s\":\"\"," +
            "\"w\":500,\"name\":\"饼图1\",\"x\":10,\"y\":10,\"id\":\"1650069526856952832\",\"dataset\":{\"number\":\"fdsf\",\"request\":{\"displayValueNumber\":\"FMONEY\",\"yTitleShow\":true,\"sortSelectX\":\"\",\"sortSelectY\":" +
            "\"\",\"xTitleShow\":true,\"legendNumber\":\"Year\",\"ynameRotate\":0,\"xnameRotate\":0,\"yAxisLineNumbers\":[]},\"dimParams\":[],\"name\":\"fsdf\",\"datesetFilterItems\":[],\"id\":" +
            "\"1629644529306962944\",\"detail\":[{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2023\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"FMONEY\",\"name\":\"度量值\"," +
            "\"id\":\"FMONEY\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[]},\"switchXY\":false}";

    /**
     * Both arguments go to the superclass unchanged, and this class keeps no other state.
     */
    public AbstractPieComponents(DynamicObject moduledy, String module) {
        super(moduledy, module);
    }

    @Override
    public String changeToAnalysisProporties(String fidmpro, Long dmModelId, Long dmSrcModelId,Long chapterId) {
        // The whole source component is parsed with fastjson, so its nested "dataset" and
        // "specialMap" objects can be read by key below.
        JSONObject fidmsrcobject = JSONObject.parseObject(fidmpro);
        // The dataset check is the only guard. A component with no "dataset" object is not
        // converted, and the caller receives null from the else branch.
        if (fidmsrcobject.getJSONObject("dataset") != null) {
            // 0L is passed as the fallback argument for the dataset id, and the id is later handed
            // to setDataSet as its last argument.
            Long fidmDsId = DisclosureJsonHelper.getValue(fidmsrcobject, "dataset", "id", 0L);
            // Both specialMap values use "" as their fallback. For example, a source whose
            // specialMap has legend "Year" and detail "FMONEY" yields exactly those two strings
            // for the request fields set below.
            String fidmSpeMapLegend = DisclosureJsonHelper.getValue(fidmsrcobject, "specialMap", "legend", "");
            String fidmSpeMapDetail = DisclosureJsonHelper.getValue(fidmsrcobject, "specialMap", "detail", "");
            // The template string is parsed again on every call. Each conversion therefore edits
            // its own JSONObject and starts from the same defaults, and the field's text is never
            // changed.
            JSONObject farPropObj = JSONObject.parseObject(properties);
            // The template is handed to setDataSet before the request fields are overwritten. Any
            // request values that call leaves in place are then replaced by the two lines below.
            setDataSet(farPropObj, dmModelId, dmSrcModelId, 0L, fidmDsId);
            // JSONObject.replace only changes keys that already exist. The template defines
            // legendNumber and displayValueNumber under dataset.request, so both are always
            // overwritten, even with "" when specialMap lacks them.
            farPropObj.getJSONObject("dataset").getJSONObject("request").replace("legendNumber", fidmSpeMapLegend);
            farPropObj.getJSONObject("dataset").getJSONObject("request").replace("displayValueNumber", fidmSpeMapDetail);
            // The returned string is the filled template, not the source JSON. Other source keys
            // are not copied over.
            return JSONObject.toJSONString(farPropObj);
        } else {
            return null;
        }

    }
}
