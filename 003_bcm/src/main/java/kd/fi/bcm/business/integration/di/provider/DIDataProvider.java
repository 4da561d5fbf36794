/*
 * Reads one execution's rows from the import level table that belongs to the context's schema,
 * fiscal year and period. The constructor resolves the table, the run's executeId, the metric
 * field names and the primary key. getSql builds a SELECT over the source dimension columns plus
 * the metric columns, filtered by that executeId. doLoadData wraps the result as rows of
 * name-to-value entries, while doLoadDataSet hands back the raw DataSet.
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

public class DIDataProvider extends AbstractDIDataProvider {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DIDataProvider.class);
	private String table_number;
	private String singleMetric;
	private String textMetric;
	private Long executeId;

	public DIDataProvider(DIIIntegrateContext ctx) {
		super(ctx);
		Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil
				.getLevelTable(_ctx.getSchema().p1, _ctx.getFy().p2, _ctx.getPeriod().p2);
		// Without a level table no rows can be read, so construction fails with a "no import
		// table" business error.
		if (levelTable.p1) {
			table_number = levelTable.p2.p1;
			executeId = (Long) _ctx.getCustomParam("executeId");
			log.info("DIDataProvider--table_number:"+ table_number);
			singleMetric = (String) _ctx.getCustomParam("singlemetric");
			textMetric = (String) _ctx.getCustomParam("textfield");
			List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
			// fexecuteid is removed so the first remaining key is the row key. Its name without
			// the first character is stored as "primaryKey" for later steps.
			primaryKeys.remove("fexecuteid");
			_ctx.putCustomParam("primaryKey",primaryKeys.get(0).substring(1));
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

	/**
	 * Column names are "f" plus the lowercased field, deduplicated by the Set; the key column
	 * comes last, which is why no trailing comma is left. With dims {Entity, Account},
	 * singleMetric "Amount" and a key column fid, the result is like "SELECT
	 * fentity,faccount,famount,fid FROM t WHERE fexecuteid = 5;", where the first three columns
	 * come out in hash order.
	 */
	private String getSql() {
		Set<String> needSelects = new HashSet<>(16);
		Set<String> srcFields = _ctx.getAllSrcDim();
		needSelects.addAll(srcFields);
		// 单一指标字段
		needSelects.add(singleMetric);
		// 文本字段
		if (StringUtils.isNotEmpty(textMetric)) {
			needSelects.add(textMetric);
		}
		StringBuilder selector = new StringBuilder();
		needSelects.forEach(s -> selector.append("f").append(s.toLowerCase()).append(","));
		List<String> primaryKeys = DB.getPrimaryKeys(BCMConstant.DBROUTE, table_number);
		primaryKeys.remove("fexecuteid");
		// The primary key is read again here, so "primaryKey" matches the table at query time.
		_ctx.putCustomParam("primaryKey",primaryKeys.get(0).substring(1));
		selector.append(primaryKeys.get(0));
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(selector).append(" FROM ").append(table_number);
		sql.append(" WHERE ").append("fexecuteid").append(" = ").append(executeId);
		sql.append(";");
		return sql.toString();
	}

	/**
	 * Reads every row eagerly and closes the DataSet. Each field name loses its first character
	 * (fentity becomes entity), and null or empty values are left out, so a missing value is an
	 * absent key rather than a null entry.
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
		String sql = getSql();
		// The DataSet is returned open; the caller owns it and must close it.
		return DB.queryDataSet(table_number, BCMConstant.DBROUTE, sql);
	}
}
