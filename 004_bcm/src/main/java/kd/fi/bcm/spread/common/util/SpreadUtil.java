/*
 * Reads the integer "dataunit" user object stored on the first sheet of a serialized spread model,
 * returning 0 when the input string or that value is absent.
 */
package kd.fi.bcm.spread.common.util;

import kd.bos.util.StringUtils;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class SpreadUtil {
	
	public static int getSpreadModelDataUnit(String spreadstr){
		if(StringUtils.isEmpty(spreadstr)) return 0;
		 SpreadManager spreadManager= JsonSerializerUtil.toSpreadManager(spreadstr);
		 Object dataunit =spreadManager.getBook().getSheet(0).getUserObject("dataunit");
		 if(dataunit==null) return 0;
		return Integer.parseInt(dataunit.toString());
	}

}
