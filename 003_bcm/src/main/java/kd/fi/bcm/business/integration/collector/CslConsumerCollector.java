/*
 * Pulls source report data into the staging table t_ds_reportdata_eas by calling the ISC scheme
 * executor service. collect() takes the context's custom parameters and passes them to
 * getPullParam. That method wraps them into a JSON request naming the table, its 21 columns and
 * their column types, plus a filter on year, period, companies and currencies. The request is sent
 * to the service as a JSON string. The column list and the type map describe the same columns, so
 * any change must be made to both.
 */
package kd.fi.bcm.business.integration.collector;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.common.enums.integration.PeriodTypeEnum;

/**
 * 合并器-采集eas集团数据
 * 采集eas集团数据，然后存储在中间表
 */
public class CslConsumerCollector extends AbstractCollector{

	public CslConsumerCollector(IIntegrationContext ctx) {
		super(ctx);
	}

	@Override
	public Map<String, Object> collect() {
		// Calls the executor's execute method with the request string as its only argument. The
		// service's return value is dropped, so collect() hands back null.
		DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCSchemaExecutorService", "execute",
				new Object[] { getPullParam(ctx.getParam().getCustomParam()).toJSONString() });
		
		return null;
	}

	/**
	 * Builds a two-level request. The inner "data" object holds the table description and the
	 * filter. The outer object holds the sync and action flags and the solution from the custom
	 * parameters, which is null when that key is missing.
	 */
	private static JSONObject getPullParam(Map<String, Object> param) {
		JSONObject data = new JSONObject();
		data.put("columns", String.join(",", getMiddleTableColumns()));
		data.put("columnType", getMiddleTableColunType());
		data.put("tableName", getMiddleTableName());
		data.put("mainpk", "FSOID");
		data.put("filter", getIntegrationFilter(param));
		data.put("method", "1");
		JSONObject pullParam = new JSONObject();
		pullParam.put("data", data);
		pullParam.put("sync", "1");
		pullParam.put("action", "save");
		pullParam.put("solution", param.get("solution"));
		return pullParam;
	}

	/**
	 * 中间表字段
	 * 19个NVARCHAR2、1个NUMBER、1个TIMESTAMP
	 * @return
	 */
	private static List<String> getMiddleTableColumns() {
		// The order here is the order of the comma-joined "columns" string. There are 21 names,
		// and each one has an entry in getMiddleTableColunType.
		List<String> cols = new ArrayList<>(22);
		cols.add("FID");
		cols.add("FCOMPANY");
		cols.add("FCURRENCY");
		cols.add("FDATATYPE");
		cols.add("FRPTITEM");
		cols.add("FDATAELEMENT");
		cols.add("FPERIODTYPE");
		cols.add("FYEAR");
		cols.add("FPERIOD");
		cols.add("FAMOUNT");
		cols.add("FTEXT");
		cols.add("FDYNAITEM");
		cols.add("FRPTSRCTYPE");
		cols.add("FDYNAITEMNAME");
		cols.add("FMODIFYDATE");
		cols.add("FDIM1");
		cols.add("FDIM2");
		cols.add("FDIM3");
		cols.add("FDIM4");
		cols.add("FDIM5");
		cols.add("FDIM6");
		return cols;
	}

	private static JSONObject getMiddleTableColunType() {
		JSONObject type = new JSONObject();
		type.put("FID", "NUMBER");
		type.put("FCOMPANY", "NVARCHAR2");
		type.put("FCURRENCY", "NVARCHAR2");
		type.put("FDATATYPE", "NVARCHAR2");
		type.put("FRPTITEM", "NVARCHAR2");
		type.put("FDATAELEMENT", "NVARCHAR2");
		type.put("FPERIODTYPE", "NVARCHAR2");
		type.put("FYEAR", "NVARCHAR2");
		type.put("FPERIOD", "NVARCHAR2");
		type.put("FAMOUNT", "NVARCHAR2");
		type.put("FTEXT", "NVARCHAR2");
		type.put("FDYNAITEM", "NVARCHAR2");
		type.put("FRPTSRCTYPE", "NVARCHAR2");
		type.put("FDYNAITEMNAME", "NVARCHAR2");
		type.put("FMODIFYDATE", "TIMESTAMP(6)");
		type.put("FDIM1", "NVARCHAR2");
		type.put("FDIM2", "NVARCHAR2");
		type.put("FDIM3", "NVARCHAR2");
		type.put("FDIM4", "NVARCHAR2");
		type.put("FDIM5", "NVARCHAR2");
		type.put("FDIM6", "NVARCHAR2");
		return type;
	}

	private static String getMiddleTableName() {
		return "t_ds_reportdata_eas";
	}
	
	private static JSONObject getIntegrationFilter(Map<String, Object> param) {
		JSONObject p = new JSONObject();
		p.put("year", param.get("year"));
		p.put("period", param.get("period"));
		// The period type is fixed to monthly whatever the parameters say. The other four values
		// are copied as given, and each is null where its key is missing.
		p.put("periodType", PeriodTypeEnum.MONTHLY);
		p.put("companyNumbers", param.get("companyNumbers"));
		p.put("currencyNumbers", param.get("currencyNumbers"));
		return p;
	}
}
