/*
 * Loads one execution's rows from the import level table for the context's schema, fiscal year and
 * period. It works like the standard data provider but selects only source dimension columns plus
 * the row key, with no metric or text fields. The constructor resolves the table name and
 * executeId and fails when no level table exists. Rows are read eagerly into a name-to-value row
 * set. loadDataSet yields null on this provider, so rows come only through loadData.
 */
package kd.fi.bcm.business.integration.di.provider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.ctx.DIIIntegrateContext;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdDataSet;
import kd.fi.bcm.business.integrationnew.provider.standard2my.StdMdRow;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DIExtendDataProvider extends AbstractDIDataProvider {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIExtendDataProvider.class);
	private String table_number;
	private Long executeId;

	public DIExtendDataProvider(DIIIntegrateContext ctx) {
		super(ctx);
		Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(_ctx.getSchema().p1
				, _ctx.getFy().p2, _ctx.getPeriod().p2);
		if (levelTable.p1) {
			table_number = levelTable.p2.p1;
			executeId = (Long) _ctx.getCustomParam("executeId");
			log.info("DIExtendDataProvider--table_number:"+ table_number);
		} else {
			throw new KDBizException(ResManager.loadKDString("不存在导入表", "DIDataProvider_0", "fi-bcm-business"
					, new Object[] {}));
		}
	}

	@Override
	protected IDataSet<IRow> doLoadData() {
		String sql = getSql();
		return buildResultSet(sql);
	}

	private String getSql() {
		Set<String> needSelects = new HashSet<>(16);
		Set<String> srcFields = _ctx.getAllSrcDim();
		needSelects.addAll(srcFields);
		StringBuilder selector = new StringBuilder();
		needSelects.forEach(s -> selector.append("f").append(s.toLowerCase()).append(","));
		List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
		primaryKeys.remove("fexecuteid");
		// The first key other than fexecuteid, without its leading character, is stored as
		// "primaryKey" in the context.
		_ctx.putCustomParam("primaryKey",primaryKeys.get(0).substring(1));
		selector.append(primaryKeys.get(0));
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(selector).append(" FROM ").append(table_number);
		sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId);
		sql.append(";");
		return sql.toString();
	}

	/**
	 * Field names lose their first character and empty or null values are dropped, so a missing
	 * value is an absent key; the DataSet is closed before returning.
	 */
	private StdMdDataSet buildResultSet(String sql) {
		StdMdDataSet rowSet = new StdMdDataSet();
		try (DataSet dataSet = DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				StdMdRow mdRow = new StdMdRow();
				for (Field field : dataSet.getRowMeta().getFields()) {
					Object v = row.get(field.getName());
					if (v != null && StringUtils.isNotEmpty(v.toString())) {
						mdRow.put(field.getName().substring(1), v);
					}
				}
				rowSet.addRow(mdRow);
			}
		}
		return rowSet;
	}

	@Override
	protected DataSet doLoadDataSet() {
		return null;
	}
}
