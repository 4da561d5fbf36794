/*
 * Picks the component class for a report module from its "type" code, returning null for any code
 * that has no mapping.
 */
package kd.fi.bcm.formplugin.faranalysis.components;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.disclosure.module.ModuleServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.components.Bar.AbstractBarComponents;
import kd.fi.bcm.formplugin.faranalysis.components.Bar.BarChart;
import kd.fi.bcm.formplugin.faranalysis.components.Bar.LineBarChart;
import kd.fi.bcm.formplugin.faranalysis.components.Pie.AbstractPieComponents;
import kd.fi.bcm.formplugin.faranalysis.components.Table.AbstarctTableComponenets;

/**
 * 
* @description 报表转分析对象实体生成工厂方法
 */

public class CompomentsFactory {
	
	
	public static AbstractCompoments getInstance(DynamicObject moduleDy){
		String moduleType = moduleDy.getString("type");
		AbstractCompoments compoments = null;
		// Codes outside FIDMCOMBOITEM are rejected at this point, which keeps the index lookup in
		// setDataSet within the list.
		if(!ModuleServiceHelper.FIDMCOMBOITEM.contains(moduleType)) {
			return null;
		}
		// Several codes share one class, for example 2, 6 and 7 all map to AbstractBarComponents,
		// and 4 and 5 map to BarChart.
		switch(moduleType){
			case "2":
			case "6":
			case "7":
				compoments=new AbstractBarComponents(moduleDy,moduleType);
				break;
			case "12": 
			case "13":
				compoments=new LineBarChart(moduleDy,moduleType);
				break;
			case "14":
				compoments = new AbstarctTableComponenets(moduleDy,moduleType);
				break;
			case "3":
			case "8":
				compoments = new AbstractPieComponents(moduleDy,moduleType);
				break;
			case "4":
			case "5":
				compoments = new BarChart(moduleDy,moduleType);
				break;
			// A code that is listed in FIDMCOMBOITEM but has no case here also leaves the result
			// null, so callers must handle null.
			default :
        		break;
		}
		return compoments;
	}
	
	
	
}
