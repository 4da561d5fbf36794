/*
 * Clears stored OLAP data by building and running a script whose expression sets the given
 * scenario to null, limited to the given currency, process, entity, year and period members and,
 * when a scope is passed, to each of its filter dimensions.
 */
package kd.fi.bcm.business.olap.verify;

import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.computing.ScopeInfo;

/**
 * 
 * @Description 清空olap数据
 */
public class OlapDataCleanServiceHelper {

	public static void cleanOlapData(String modelNum, String entity, String scenario, String year, String period, String currency, String process, ScopeInfo scope) {

		RunScriptBuilder run = new RunScriptBuilder(modelNum);
		run.appendV(new PairList().addPair(PresetConstant.SCENE_DIM, scenario));
		run.appendEqualSign();
		run.appendStr("null");
		run.endRunExpress();
		run.addDimensionScope(PresetConstant.CURRENCY_DIM, currency);
		run.addDimensionScope(PresetConstant.PROCESS_DIM, process);
		run.addDimensionScope(PresetConstant.ENTITY_DIM, entity);
		run.addDimensionScope(PresetConstant.FY_DIM, year);
		run.addDimensionScope(PresetConstant.PERIOD_DIM, period);
		if (scope != null) {
			scope.getFilters().iterator().forEachRemaining(e -> {
				// Each scope filter adds one more restriction with all of its member values.
				run.addDimensionScope(e.getName(), e.getValues().toArray(new String[e.getValues().size()]));
			});
		}
		run.runScript();
		
		
	}

}
