/*
 * Reads fields of a bcm_reportlistentity row selected by template id and group id. getRptInfo
 * loads one field and returns its value, the locale text of a multilingual value, or, for
 * template.data, a unit label. That label comes from calling SpreadUtil.getSpreadModelDataUnit by
 * reflection and mapping the code through getDataUnitName. getRptInfoDyc queries several columns
 * at once for the date formula.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表公式帮助类
 * 
 *
 */
public class RptFormulaUtil {

	/**
	 * Names are lower case, as RptFormulaContext lower-cases the function name before matching.
	 */
	public static final List<String> rptformulas = Collections.unmodifiableList(
			Arrays.asList("rptinfo", 
					"rptdate",
					"newrptinfo",
					"get_dim_attr"));
			
	public static <T> T getRptInfo(Long templateId, String field,String groupId) {
		T result = null;
		// A null or empty field returns null without querying.
		if (field == null || field.isEmpty()) {
			return result;
		}
		QFilter templateIdf = new QFilter("template", "=", templateId);
		QFilter groupIdf=new QFilter("groupid", "=", groupId);
		// Both filters must match; when no row matches, dyc is null and null is returned.
		DynamicObject dyc = BusinessDataServiceHelper.loadSingle("bcm_reportlistentity",field,
				new QFilter[] { templateIdf,groupIdf});
		if (dyc != null) {
			if("template.data".equals(field)){
				String template=dyc.getString("template.data");
				// The spread utility is resolved by class name at runtime, and
				// getSpreadModelDataUnit is invoked as a static method, with a null receiver and
				// the template string as its argument.
				Class<?> spreadModel = TypesContainer.getOrRegister("kd.fi.bcm.spread.common.util.SpreadUtil");
				Method getSpreadModelDataUnit;
				try {
					getSpreadModelDataUnit = spreadModel.getMethod("getSpreadModelDataUnit", String.class);
					// The returned unit code is cast to int, turned into a string and mapped to a
					// label, e.g. 3 maps to the RptFormulaUtil_2 resource.
					int dataunit = (int) getSpreadModelDataUnit.invoke(null, template);
					return (T) getDataUnitName(Integer.toString(dataunit));
				} catch (NoSuchMethodException e) {
					// Each of the three reflection failures is rethrown as a KDBizException built
					// from the same localized message.
					throw new KDBizException(
							String.format(ResManager.loadKDString("获取报表字段%1$s错误，template:%2$s,groupid:%3$s","RptFormulaUtil_0" ,"fi-bcm-business", new Object[0]), template,field,groupId));
				} catch (IllegalAccessException e) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("获取报表字段%1$s错误，template:%2$s,groupid:%3$s","RptFormulaUtil_0" ,"fi-bcm-business", new Object[0]), template,field,groupId));
				} catch (InvocationTargetException e) {
					throw new KDBizException(
							String.format(ResManager.loadKDString("获取报表字段%1$s错误，template:%2$s,groupid:%3$s","RptFormulaUtil_0" ,"fi-bcm-business", new Object[0]), template,field,groupId));
				}
			}
			// Multilingual fields arrive as OrmLocaleValue, detected by simple class name, and are
			// unwrapped with getLocaleValue so the caller receives text rather than the wrapper.
			if(dyc.get(field) !=null &&dyc.get(field).getClass().getSimpleName().equals("OrmLocaleValue")) {
				result=(T)((OrmLocaleValue)dyc.get(field)).getLocaleValue();
			}else{
				result = (T) dyc.get(field);
			}
		}
		return result;
	}


	/**
	 * Maps a unit code to its localized label; null and "0" share a label, and an unknown code
	 * such as "5" is returned unchanged.
	 */
	private static  String getDataUnitName(String unit){
		if(unit==null){
			return ResManager.loadKDString("元表","RptFormulaUtil_1", "fi-bcm-business", new Object[0]);
		}
		switch (unit) {
			case "0":
				return ResManager.loadKDString("元表","RptFormulaUtil_1", "fi-bcm-business", new Object[0]);
			case "3":
				return ResManager.loadKDString("千元表","RptFormulaUtil_2", "fi-bcm-business", new Object[0]);
			case "4":
				return ResManager.loadKDString("万元表","RptFormulaUtil_3", "fi-bcm-business", new Object[0]);
			case "6":
				return ResManager.loadKDString("百万元表","RptFormulaUtil_4", "fi-bcm-business", new Object[0]);
			case "7":
				return ResManager.loadKDString("千万元表","RptFormulaUtil_6", "fi-bcm-business", new Object[0]);
			case "8":
				return ResManager.loadKDString("亿元表","RptFormulaUtil_5", "fi-bcm-business", new Object[0]);
		}
		return unit;
	}
	/**
	 * 获取片段特殊处理对象
	 * @param templateId
	 * @param selectField
	 * @return
	 */
	public static DynamicObject getRptInfoDyc(Long templateId, String selectField,String groupId) {
		// Same empty-selection guard as getRptInfo.
		if (selectField == null || selectField.isEmpty()) {
			return null;
		}
		QFilter templateIdf = new QFilter("template", "=", templateId);
		QFilter groupIdf=new QFilter("groupid", "=", groupId);
		// Columns of the returned row are addressed by the dotted names given in selectField, such
		// as period.effmonth.
		DynamicObject dyc = QueryServiceHelper.queryOne("bcm_reportlistentity",selectField,
				new QFilter[] { templateIdf ,groupIdf});
		return dyc;
	}

}
