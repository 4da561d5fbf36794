/*
 * Converts a chart's property JSON into a stacked bar chart configuration built from a fixed JSON
 * template held in a field. changeToAnalysisProporties parses the incoming text and reads the
 * dataset id and the axis and legend entries under specialMap. It then parses a fresh copy of the
 * template, lets the inherited setDataSet fill its dataset, overwrites five keys of
 * dataset.request and serializes the result. The template is reparsed on each call and the string
 * field is only read, so calls do not affect one another.
 */
package kd.fi.bcm.formplugin.faranalysis.components.Bar;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;

/**
 * 
 *  柱形图
 */
public class BarChart extends AbstractBarComponents{

	/**
	 * Hands both arguments straight to AbstractBarComponents; beyond the template, this class
	 * keeps no state of its own.
	 */
	public BarChart(DynamicObject moduleDy, String compomenttype) {
		super(moduleDy, compomenttype);
	}

	/**
	 * Template for the output: a stacked bar layout whose yAxis has type category and xAxis has
	 * type value, with sample series and a sample dataset block. Its dataset.request object must
	 * keep the keys xAxisNumber, yAxisNumber, xAxisReName, yAxisReName and legendNumber. The
	 * conversion uses Map.replace, which only overwrites keys already present and adds nothing
	 * otherwise.
	 */
	private String barproperties = "{\"c\":{\"showBack\":true,\"borderColor\":\"rgba(255,255,255, 1)\",\"chartModel\":{\"add\":true,\"relationName\":[],\"edit\":false,\"drillMem\":\"\",\"relationId\":[],\"drill\":false},\"bkColor\":\"rgba(255,255,255, 1)\",\"gridLineShow\":true,\"minWidth\":200,\"title\":{\"backColor\":\"#ffffff\",\"underline\":\"none\",\"show\":true,\"fontSize\":18,\"fontStyle\":\"normal\",\"align\":\"center\",\"foreColor\":\"#2a2a2a\",\"fontWeight\":\"normal\"},\"showBorder\":true,\"visibles\":[true,true,true],\"mainVerticalAxis\":\"true\",\"spindleSecondaryVertical\":\"false\",\"minHeight\":260,\"borderOpacity\":1,\"mainLevelMainShaft\":\"false\",\"form\":{\"dynamicItem\":[]},\"borderWidth\":0,\"spindleSecondaryLevel\":\"false\",\"chartParameters\":false,\"opacity\":1,\"borderStyle\":\"dotted\",\"config\":{\"rotate\":0,\"charts\":{\"yAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"data\":[\"1月\",\"2月\",\"3月\",\"4月\",\"5月\",\"6月\",\"7月\"],\"splitLine\":{\"show\":false},\"type\":\"category\",\"minorSplitLine\":{\"show\":false}}],\"xAxis\":[{\"axisLabel\":{\"rotate\":0,\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"splitLine\":{\"show\":true},\"type\":\"value\",\"minorSplitLine\":{\"show\":false}}],\"legend\":{\"orient\":\"horizontal\",\"show\":true,\"textStyle\":{\"color\":\"#000000\"},\"align\":\"auto\"},\"grid\":{\"x\":20,\"y\":60,\"y2\":20,\"x2\":20,\"containLabel\":true},\"series\":[{\"stack\":\"1\",\"data\":[100,200,300,400,500,600,700],\"name\":\"A部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[200,300,400,500,600,700,800],\"name\":\"B部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[300,400,500,600,700,800,900],\"name\":\"C部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"},{\"stack\":\"1\",\"data\":[400,500,600,700,800,900,1000],\"name\":\"D部门\",\"emphasis\":{\"focus\":\"series\"},\"label\":{\"position\":\"inside\"},\"type\":\"bar\"}],\"tooltip\":{\"appendToBody\":true,\"axisPointer\":{\"type\":\"shadow\"},\"trigger\":\"axis\"},\"textStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":\"12\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"label\":{\"rotate\":0,\"color\":\"#000000\",\"show\":true,\"fontSize\":14,\"align\":\"center\",\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"}},\"openStyle\":\"\",\"yLineRotate\":0,\"digitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":false,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"show\":true,\"nextLevelData\":\"\",\"top\":\"center\",\"xrotate\":0,\"xAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"xRotate\":0,\"map\":{\"dataDisplayMode\":0,\"mapColorConfigMode\":5,\"type\":\"china\",\"displayMode\":0},\"dashboard\":{\"datasetFormula\":[{},{},{},{}],\"data\":\"50\",\"max\":100,\"prefix\":\"\",\"datasetTypes\":[\"\",\"\",\"\",\"\"],\"suffix\":\"\",\"currencySymbols\":\"¥\",\"decimalPlace\":2,\"targetValueCount\":2,\"unit\":1,\"min\":0,\"enableThousands\":false,\"aimValues\":[30,70],\"digitalType\":\"digital\"},\"tagRotate\":0,\"waterfull\":{\"colors\":{\"summary\":\"#0c8fff\",\"up\":\"#1aab40\",\"down\":\"#d64554\"}},\"orient\":\"vertical\",\"yRotate\":0,\"xDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"yLDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"legendPos\":2,\"yDigitalFormat\":{\"unit\":1,\"data\":\"10000000.1234\",\"unitarea\":1,\"prefix\":\"\",\"enableThousands\":true,\"dataLabelType\":\"default\",\"suffix\":\"\",\"currencySymbols\":\"¥\",\"digitalType\":\"digital\",\"decimalPlace\":2},\"label\":\"\",\"sort\":\"\",\"yTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"tagTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"yAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"p\":4,\"unit\":1,\"xTextStyle\":{\"color\":\"#6f6f6f\",\"fontSize\":12,\"fontStyle\":\"normal\",\"fontWeight\":\"normal\"},\"left\":\"right\",\"yLAxisValue\":{\"min\":0,\"max\":0,\"enabled\":false},\"yLineSubRotate\":0}},\"level\":4,\"h\":320,\"active\":true,\"index\":6,\"pid\":\"0\",\"type\":\"analysis_bar_chart_stack_bar_chart\",\"title\":\"标题\",\"s\":\"\",\"w\":500,\"name\":\"堆积条形图1\",\"x\":530,\"y\":685,\"id\":\"1660786027087846400\",\"dataset\":{\"number\":\"DH026\",\"request\":{\"xAxisReName\":\"度量值- 1月\",\"yAxisReName\":\"组织\",\"yTitleShow\":false,\"sortSelectX\":\"\",\"sortSelectY\":\"\",\"xTitleShow\":false,\"legendNumber\":\"Account\",\"xAxisNumber\":\"Period='M_M01'\",\"ynameRotate\":0,\"xnameRotate\":0,\"yAxisNumber\":\"Entity\",\"yAxisLineNumbers\":[],\"yLineSubRotate\":0},\"dimParams\":[{\"valuetype\":4,\"number\":\"Period\",\"shortNumber\":\"P\",\"entityName\":\"bcm_periodmembertree\",\"name\":\"期间\",\"member\":{},\"id\":\"1635421751582186511\"}],\"name\":\"多行-带有变量$Cur-1\",\"datesetFilterItems\":[],\"id\":\"1635685797153740800\",\"detail\":[{\"number\":\"Account\",\"name\":\"科目\",\"member\":[\"R2009\",\"R2010\",\"R2011\"],\"id\":\"Account\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Year\",\"name\":\"财年\",\"member\":[\"FY2020\"],\"id\":\"Year\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Entity\",\"name\":\"组织\",\"member\":[\"C\",\"C1\",\"C2\"],\"id\":\"Entity\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Process\",\"name\":\"过程\",\"member\":[\"EIRpt\"],\"id\":\"Process\",\"type\":\"LCD\",\"col_type\":\"1\"},{\"number\":\"Period='M_M01'\",\"name\":\"度量值- 1月\",\"id\":\"Period='M_M01'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M02'\",\"name\":\"度量值- 2月\",\"id\":\"Period='M_M02'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M03'\",\"name\":\"度量值- 3月\",\"id\":\"Period='M_M03'\",\"type\":\"DM\",\"col_type\":\"2\"},{\"number\":\"Period='M_M04'\",\"name\":\"度量值- 4月\",\"id\":\"Period='M_M04'\",\"type\":\"DM\",\"col_type\":\"2\"}],\"type\":\"2\",\"varParams\":[]},\"switchXY\":false}";

	/**
	 * Returns the converted JSON text, or null when the input carries no dataset object.
	 */
	@Override
	public String changeToAnalysisProporties(String fidmProporties, Long dmModelId, Long sourceModelId, Long chapterId) {
		JSONObject fidmObject = JSONObject.parseObject(fidmProporties);
		// Only an input with a dataset object is converted; without one, control falls through to
		// return null, which callers must handle.
		if (fidmObject.getJSONObject("dataset")!=null) {
			// 0L is passed as the fallback argument for the dataset id, and an empty string is
			// passed for each specialMap lookup below.
			Long dataSetId = DisclosureJsonHelper.getValue(fidmObject, "dataset", "id", 0L);
			// The axes are crossed: specialMap y feeds the x-axis keys and specialMap x feeds the
			// y-axis keys. For example, an input with x = Entity and y = Period='M_M01' yields
			// yAxisNumber Entity and xAxisNumber Period='M_M01'. This puts the source x entry on
			// the template's category axis, which is the yAxis.
			String xAxisNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y", "");
			String xAxisName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "y_name", "");
			String yAxisNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x", "");
			String yAxisName = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "x_name", "");
			// The legend entry is copied unchanged to legendNumber.
			String legendNumber = DisclosureJsonHelper.getValue(fidmObject, "specialMap", "legend", "");
			//填充最新的数据
			JSONObject farObject = JSONObject.parseObject(barproperties);
			// setDataSet receives the two model ids, 0L and the dataset id read above. It runs
			// before the five replacements, so for those keys the values set below are what end up
			// in the output.
			setDataSet(farObject, dmModelId, sourceModelId, 0L, dataSetId);
			//x轴 y轴信息
			farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisNumber", xAxisNumber);
			farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisNumber", yAxisNumber);
			farObject.getJSONObject("dataset").getJSONObject("request").replace("xAxisReName", xAxisName);
			farObject.getJSONObject("dataset").getJSONObject("request").replace("yAxisReName", yAxisName);
			farObject.getJSONObject("dataset").getJSONObject("request").replace("legendNumber", legendNumber);
			// Serializes the whole template, so every other setting in it, such as the sample
			// series and the dataset detail list, reaches the output unchanged except where
			// setDataSet altered it.
			return JSONObject.toJSONString(farObject);
		}
		return null;
	}
	

}
