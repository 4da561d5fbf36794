/*
 * Converts a bar-chart component's JSON properties into the JSON layout this analysis component
 * uses. changeToAnalysisProporties parses the incoming properties and, only when they contain a
 * dataset object, takes a fresh parse of the built-in template. It passes that copy to the
 * inherited setDataSet with the model and dataset ids. It then overwrites the template's axis and
 * legend bindings with values read from the input's specialMap and serializes the result; input
 * without a dataset yields null.
 */
package kd.fi.bcm.formplugin.faranalysis.components.Bar;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.faranalysis.components.AbstractCompoments;

/**
 * Not declared abstract, so it can be instantiated directly; the only behaviour it adds to
 * AbstractCompoments is the conversion override below.
 */
public class AbstractBarComponents extends AbstractCompoments{
	/**
	 * Fixed template for every converted chart: a clustered bar chart with sample axis and series
	 * data, plus a dataset block whose request object holds the xAxisNumber, yAxisNumber,
	 * xAxisReName, yAxisReName and legendNumber keys that the conversion overwrites. Apart from
	 * those keys and whatever setDataSet writes, every style and sample setting is carried over
	 * unchanged.
	 */
	private String properties = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"chartModel\":{\"add\":true,\"relationName\":[],\"edit\":false,\"drillMem\":\"\",\"relationId\":[],\"drill\":false},\"bkColor\":\"rgba(255,255,255, 1)\",\"gridLineShow\":true,\"minWidth\":200,\"title\":{\"backColor\":\"#ffffff\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2a2a2a\",\"fontWeight\":\"normal\"},\"showBorder\":true,\"visibles\":[true,true,true],\"mainVerticalAxis\":\"false\",\"spindleSecondaryVertical\":\"false\",\"minHeight\":260,\"borderOpacity\":1,\"mainLevelMainShaft\":\"true\",\"borderWidth\":0,\"spindleSecondaryLevel\":\"false\",\"chartParameters\":false,\"opacity\":1,\"borderStyle\":\"dotted\",\"config\":{\"rotate\":0,\"charts\":{\"yAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"nameRotate\":0,\"splitLine\":{\"show\":true},\"name\":\"\",\"nameGap\":40,\"nameLocation\":\"middle\",\"type\":\"value\",\"minorSplitLine\":{\"show\":false}}],\"xAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"data\":[\"1月\",\"2月\",\"3月\",\"4月\",\"5月\",\"6月\",\"7月\"],\"nameRotate\":0,\"splitLine\":{\"show\":false},\"name\":\"\",\"nameGap\":25,\"nameLocation\":\"middle\",\"type\":\"category\",\"minorSplitLine\":{\"show\":false}}],\"legend\":{\"orient\":\"horizontal\",\"show\":true,\"textStyle\":{\"color\":\"#000000\"},\"align\":\"auto\"},\"grid\":{\"x\":20,\"y\":60,\"y2\":20,\"x2\":20,\"containLabel\":true},\"series\":[{\"data\":[100,200,300,400,500,600,700],\"name\":\"A部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"data\":[200,300,400,500,600,700,800],\"name\":\"B部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"data\":[300,400,500,600,700,800,900],\"name\":\"C部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"data\":[400,500,600,700,800,900,1000],\"name\":\"D部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"}],\"tooltip\":{\"appendToBody\":true,\"axisPointer\":{\"type\":\"shadow\"},\"trigger\":\"axis\"},\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"label\":{\"rotate\":0,\"color\":\"#000000\",\"show\":true,\"fontSize\":14,\"align\":\"center\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"openStyle\":\"\",\"yLineRotate\":0,\"digitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":false,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"show\":true,\"nextLevelData\":\"\",\"top\":\"center\",\"xrotate\":0,\"xAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"xRotate\":0,\"map\":{\"dataDisplayMode\":0,\"mapColorConfigMode\":5,\"type\":\"china\",\"displayMode\":0},\"dashboard\":{\"datasetFormula\":[{},{},{},{}],\"data\":\"50\",\"max\":100,\"prefix\":\"\",\"datasetTypes\":[\"\",\"\",\"\",\"\"],\"suffix\":\"\",\"currencySymbols\":\"¥\",\"decimalPlace\":2,\"targetValueCount\":2,\"unit\":1,\"min\":0,\"enableThousands\":false,\"aimValues\":[30,70],\"digitalType\":\"digital\"},\"tagRotate\":0,\"waterfull\":{\"colors\":{\"summary\":\"#0c8fff\",\"up\":\"#1aab40\",\"down\":\"#d64554\"}},\"orient\":\"vertical\",\"yRotate\":0,\"xDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"yLDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"legendPos\":2,\"yDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"label\":\"\",\"sort\":\"\",\"yTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"tagTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"yAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"p\":4,\"unit\":1,\"xTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"left\":\"right\",\"yLAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"yLineSubRotate\":0}},\"level\":5,\"h\":320,\"active\":true,\"index\":1,\"pid\":\"0\",\"type\":\"analysis_bar_chart_bar_areata\",\"title\":\"标题\",\"s\":\"\",\"w\":395,\"name\":\"簇状柱状图5\",\"x\":0,\"y\":290,\"id\":\"1655138558752604160\",\"dataset\":{\"number\":\"DH009\",\"request\":{\"xAxisReName\":\"组织\",\"yAxisReName\":\"度量值- 1月\",\"yTitleShow\":false,\"sortSelectX\":\"\",\"sortSelectY\":\"\",\"xTitleShow\":false,\"legendNumber\":\"Account\",\"xAxisNumber\":\"Entity\",\"ynameRotate\":0,\"xnameRotate\":0,\"yAxisNumber\":\"Period='M_M01'\",\"yAxisLineNumbers\":[]},\"dimParams\":[],\"name\":\"多行-前10数据-期间为度量列\",\"datesetFilterItems\":[],\"id\":\"1635642608858439680\",\"detail\":[{\"number\":\"Account\",\"name\":\"科目\",\"member\":[\"R2009\",\"R2010\",\"R2011\"],\"id\":\"Account\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2020\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Entity\",\"name\":\"组织\",\"member\":[\"C\",\"C1\",\"C2\"],\"id\":\"Entity\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Process\",\"name\":\"过程\",\"member\":[\"EIRpt\"],\"id\":\"Process\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Period='M_M01'\",\"name\":\"度量值- 1月\",\"id\":\"Period='M_M01'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M02'\",\"name\":\"度量值- 2月\",\"id\":\"Period='M_M02'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M03'\",\"name\":\"度量值- 3月\",\"id\":\"Period='M_M03'\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[]},\"switchXY\":false}";

	/**
	 * Hands the module record and component type string straight to the base class; no state of
	 * its own is set here.
	 */
	public AbstractBarComponents(DynamicObject moduleDy,
			String compomenttype) {
		super(moduleDy,compomenttype);
	}

	/**
	 * Takes the incoming properties JSON plus the target model id, source model id and chapter id;
	 * chapterId is not read in this override.
	 */
	@Override
	public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
		JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
		// The dataset object is the gate: without it nothing can be bound, so control falls
		// through to the null return instead of emitting the template with its sample bindings.
		if (fidmObject.getJSONObject("dataset") != null) {
			// The dataset id is read from dataset.id, with 0L passed as the helper's default
			// argument.
			Long dataSetId = DisclosureJsonHelper.getValue(fidmObject, "dataset", "id",0L);
			// The x, y and legend bindings and their display names all come from the input's
			// specialMap, each read with an empty-string default; for example a specialMap of {x:
			// Entity, x_name: Org} gives xAxisNumber Entity and xAxisName Org.
			String xAxisNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x","");
			String xAxisName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x_name","");
			String yAxisNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y","");
			String yAxisName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y_name","");
			String legendNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "legend","");
			// Parsed anew on every call so the edits below change only this call's copy and never
			// the shared template string.
			JSONObject farObject = JSONObject.parseObject(properties);
			// Called before the request edits below, so any dataset content it writes is in place
			// before the bindings are set; 0L is passed as its third id argument.
			setDataSet(farObject,dmModelId,sourceModelId,0L,dataSetId);
			//替换xy轴取数
			farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisNumber",xAxisNumber);
			farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisNumber",yAxisNumber);
			// Display names go into the ReName keys, replacing the template's sample axis labels.
			farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisReName",xAxisName);
			farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisReName",yAxisName);
			// Replaces the template's Account legend binding with the specialMap legend value.
			farObject.getJSONObject("dataset").getJSONObject("request").replace("legendNumber",legendNumber);
			// Serialized back to a string, which is what callers of this override receive.
			return JSONObject.toJSONString(farObject);
		}
		// Reached only when the input had no dataset object.
		return null;
	}
}
