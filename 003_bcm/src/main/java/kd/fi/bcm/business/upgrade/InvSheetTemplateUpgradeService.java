/*
 * Converts equity extension-dimension groups of models not yet migrated into extension-dimension
 * models, and repoints investment elimination paper templates at them, all in one transaction
 * before the parent upgrade runs. Level-2 equity groups are read into a map keyed by group id, and
 * each entry gets a newly generated model id. The templates are rewritten with those ids. Then
 * model rows, their multilingual names and one field row per level-3 child are inserted. Writes
 * are buffered per statement, flushed once a buffer passes 2000 rows, and flushed again at the
 * end.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.UserUtils;

public class InvSheetTemplateUpgradeService extends BcmUpgradeService {

	@Override
	public Map<String, Object> upgrade() {
		// The template update and the inserts share this transaction, so a failure in any step
		// undoes all of them. The order matters because initExtModel relies on the ids that
		// upgradePaperThenGetIdMap assigned and wrote into the templates.
		try (TXHandle tx = TX.required("InvSheetTemplateUpgradeService")) {
			try {
				// 所有更新的模型ID
				List<Long> modelHadUpgrade = getModelHadUpgrade();

				// 修复单据引用异常的数据
				Map<Long, ExtendMember> idMap = upgradePaperThenGetIdMap(modelHadUpgrade);

				// 给投资穿透模型一些默认维度值
				initExtModel(idMap);

			} catch (Exception e) {
				// Rolling back before rethrowing also discards batches already sent by saveBatch;
				// the wrapped exception keeps the original message as its error text.
				tx.markRollback();
				log.error("InvSheetTemplateUpgradeService error", e);
				throw new KDBizException(e, new ErrorCode("error", e.getMessage()));
			}
		}
		// Reached only when the transaction block closes without an exception, since the catch
		// always rethrows.
		return super.upgrade();
	}

	// 根据模板中记录维度ID，更新维度模型，然后返回此次更新的所有数据
	private Map<Long, ExtendMember> upgradePaperThenGetIdMap(List<Long> modelHadUpgrade) {
		Map<Long, Long> modelIdMap = new HashMap<>(16);
		Map<Long, ExtendMember> idMap = new HashMap<>(16);
		// Only level-2 equity groups are read; each becomes one extension model, and its level-3
		// children later become that model's fields.
		String sql2 = "select fid,fnumber,fname,fmodelid from t_bcm_structofextend where flevel = 2 and fgrouptype = '"
				+ ExtendDimGroupType.EQUITY.getIndex() + "'";
		DataSet dataSet = DB.queryDataSet("select_getDefaultData_000", DBRoute.of("bcm"), sql2);
		while (dataSet != null && dataSet.hasNext()) {
			Row row = dataSet.next();
			long modelId = row.getLong("fmodelid");
			// Skips every group of a model that already has an extension model under any equity
			// group, so a repeated upgrade does not insert them again.
			if (modelHadUpgrade.contains(modelId)) {
				continue;
			}
			long id = row.getLong("fid");
			String number = row.getString("fnumber");
			String name = row.getString("fname");
			// The group numbered INVEST is the fallback for templates that carry no dimension id;
			// if a model has several such rows, the last one read wins.
			if ("INVEST".equals(number)) {
				modelIdMap.put(modelId, id);
			}
			// Keyed by the group fid; the id starts at 0 until fillExtModelId replaces it with the
			// new model id.
			ExtendMember extendMember = new ExtendMember(0L, modelId, number, name);
			idMap.put(id, extendMember);
		}
		// Ids must be filled before the template update, which writes extendMember.getId() into
		// the templates.
		fillExtModelId(idMap);
		// 更新单据模板
		updatePaperTemplate(modelIdMap, idMap);
		return idMap;
	}

	private void updatePaperTemplate(Map<Long, Long> modelIdMap, Map<Long, ExtendMember> idMap) {

		String longNumber = TemplateCatalogEnum.INVELIM.getLongnumber();
		// Matches templates whose catalog is the investment elimination catalog itself or any
		// catalog below it, via its long number followed by a dot.
		String sql = "select tbp.fid,tbp.fextdimid,tbp.fmodelid from t_bcm_papertemplate tbp ,t_bcm_papertplcatalog tbp2 where"
				+ " tbp.ftemplatecatalog = tbp2.fid and (tbp2.flongnumber = '" + longNumber + "' or tbp2.flongnumber like '" + longNumber + ".%')";

		// 更新模板的sql
		String updateSql = "UPDATE t_bcm_papertemplate SET fextdimid=? WHERE fid=?";

		DataSet dataSet = DB.queryDataSet("select_getDefaultData_001", DBRoute.of("bcm"), sql);

		List<Object[]> paramsList = new ArrayList<>(16);
		while (dataSet != null && dataSet.hasNext()) {
			Row row = dataSet.next();
			Long id = row.getLong("fid");
			Long extDimId = row.getLong("fextdimid");
			Long modelId = row.getLong("fmodelid");

			// A template with id 0 falls back to its model's INVEST group; if the model has none,
			// the lookup yields null and the template is skipped below.
			if (extDimId.equals(0L)) {// 模型不为空,维度模型为空
				extDimId = modelIdMap.get(modelId);
			}
			// Templates pointing at a group outside idMap, such as one of an already upgraded
			// model, stay unchanged. Example: fextdimid 0 and fmodelid 7, with modelIdMap mapping
			// 7 to 101 and idMap mapping 101 to a member with id 9001, queue fextdimid=9001 for
			// this template.
			ExtendMember extendMember = idMap.get(extDimId);
			if (Objects.isNull(extendMember)) {
				continue;
			}
			paramsList.add(new Object[] { extendMember.getId(), id });
			// Flushes only once the buffer exceeds 2000 rows; smaller remainders wait for saveAll
			// after the loop.
			saveBatch(paramsList, updateSql);
		}
		// 尝试保存剩下的
		saveAll(paramsList, updateSql);
	}

	// 给扩展维度生成一些ID
	private void fillExtModelId(Map<Long, ExtendMember> idMap) {
		// One global id per group, assigned in the map's iteration order; each id is stored on its
		// own member, so that order does not affect the result.
		long[] extModelIds = GlobalIdUtil.genGlobalLongIds(idMap.size());
		int i = 0;
		for (ExtendMember extendMember : idMap.values()) {
			extendMember.setId(extModelIds[i++]);
		}
	}

	// 查询已经更新好的模型
	private List<Long> getModelHadUpgrade() {
		List<Long> modelIds = new ArrayList<>(16);
		// A model counts as upgraded when any of its equity groups is referenced by the
		// fextendsgroup of an extendsmodel row.
		String sql = "select tbs.fmodelid fmodelid from t_bcm_structofextend tbs ,t_bcm_extendsmodel tbe "
				+ "where tbs.fid = tbe.fextendsgroup and tbs.fgrouptype = '" + ExtendDimGroupType.EQUITY.getIndex() + "'";
		DataSet dataSet = DB.queryDataSet("select_getDefaultData_002", DBRoute.of("bcm"), sql);
		while (dataSet != null && dataSet.hasNext()) {
			Row next = dataSet.next();
			modelIds.add(next.getLong("fmodelid"));
		}
		return modelIds;
	}

	// 更新扩展维度模型及其实体数据
	private void initExtModel(Map<Long, ExtendMember> idMap) {

		// Besides skipping needless work, this keeps the two helper queries from being built with
		// an empty IN list.
		if (idMap.isEmpty()) {
			return;
		}

		// 扩展维度模型多语言
		Map<Long, List<Pair<String, String>>> group2Name = getGroup2Name(idMap.keySet());

		// 穿透维度模型分组下的对应的维度成员ID
		Map<Long, List<Long>> group2ExtendMemberIds = getGroup2ExtendMemberIds(idMap.keySet());

		String[] stringIds;
		Date date = new Date();

		// 穿透模型的实体
		List<Object[]> modelParamList = new ArrayList<>(idMap.size());
		String modelSql = "INSERT INTO t_bcm_extendsmodel (fid, fmodelid, fnumber, fname, fextendsgroup, fdescription, fstatus, fenable, fcreatorid, fmodifierid, fcreatetime, fmodifytime) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

		// 穿透模型的扩展维度名称的实体
		List<Object[]> modelParamLList = new ArrayList<>(16);
		String modelLSql = "INSERT INTO t_bcm_extendsmodel_l (fpkid, fid, flocaleid, fname, fdescription) VALUES(?,?,?,?,?)";

		// 穿透模型的扩展维度字段的实体
		List<Object[]> fieldParamList = new ArrayList<>(16);
		String fieldSql = "INSERT INTO t_bcm_extmodelfield (fid, fextfield, fseq, fisnecessary, funiquecheck, fextmodelid) VALUES(?,?,?,?,?,?)";

		for (Map.Entry<Long, ExtendMember> extendEntry : idMap.entrySet()) {

			// 扩展维度模型分组id
			Long extendsGroupId = extendEntry.getKey();
			ExtendMember extendMember = extendEntry.getValue();
			Long id = extendMember.getId();
			Long modelId = extendMember.getModel();
			// Each model row gets an empty description, status C, enable flag 1 and the current
			// user as creator and modifier, and all rows share one timestamp.
			modelParamList.add(new Object[] { id, modelId, extendMember.getNumber(), extendMember.getName(),
					extendsGroupId, "", "C", "1", UserUtils.getUserId(), UserUtils.getUserId(), date, date});

			List<Pair<String, String>> list = group2Name.getOrDefault(extendsGroupId, new ArrayList<>());
			// A group with no rows in t_bcm_structofextend_l still gets its model, just with no
			// multilingual name rows.
			stringIds = GlobalIdUtil.genStringIds(list.size());
			for (int i = 0; i < list.size(); i++) {
				Pair<String, String> pair = list.get(i);
				// Each locale name of the group is copied to the new model under a fresh string
				// primary key, while fid ties the row to the model id.
				modelParamLList.add(new Object[] { stringIds[i], id, pair.p1, pair.p2, "" });
				saveBatch(modelParamLList, modelLSql);
			}

			List<Long> extendMemberIds = group2ExtendMemberIds.getOrDefault(extendsGroupId, new ArrayList<>());
			// One field row per level-3 child; fseq is the child's position in fseq order starting
			// at 0, and every field is marked necessary without a uniqueness check.
			long[] extModelIds = GlobalIdUtil.genGlobalLongIds(extendMemberIds.size());
			for (int i = 0; i < extendMemberIds.size(); i++) {
				// 扩展维度数据的ID
				long extendMemberId = extendMemberIds.get(i);

				fieldParamList.add(new Object[] { extModelIds[i], extendMemberId, i, true, false, id });
				saveBatch(fieldParamList, fieldSql);
			}
			saveBatch(modelParamList, modelSql);
		}

		// 尝试保存剩下的字段映射
		saveAll(fieldParamList, fieldSql);
		// 尝试保存剩下的多语言
		saveAll(modelParamLList, modelLSql);
		// 尝试保存剩下的穿透模型
		saveAll(modelParamList, modelSql);
	}

	// 获取扩展维度组ID 对应的下面 扩展维度数据
	// k 扩展维度模型的组 id
	// value 扩展维度数据的list
	private Map<Long, List<Long>> getGroup2ExtendMemberIds(Set<Long> groupIds) {

		// Groups with no level-3 children get no entry, so initExtModel inserts their model
		// without fields.
		String sql = "select fid,fparentid from t_bcm_structofextend where flevel =3 and fparentid in (%s) order by fseq ";
		Map<Long, List<Long>> group2ExtendMemberIds = new HashMap<>(16);
		StringJoiner joiner = new StringJoiner(",");
		for (Long groupId : groupIds) {
			joiner.add(groupId.toString());
		}
		// The ids are longs joined by commas, so groups 101 and 102 give fparentid in (101,102).
		String querySql = String.format(sql, joiner);

		DataSet dataSet = DB.queryDataSet("select_getDefaultData_003", DBRoute.of("bcm"), querySql);
		while (dataSet != null && dataSet.hasNext()) {
			Row next = dataSet.next();
			Long id = next.getLong("fid");
			Long parentId = next.getLong("fparentid");

			List<Long> idList = group2ExtendMemberIds.computeIfAbsent(parentId, key -> new ArrayList<>());
			idList.add(id);
		}
		return group2ExtendMemberIds;
	}

	// 获取扩展维度多语言名称
	private Map<Long, List<Pair<String, String>>> getGroup2Name(Set<Long> groupIds) {
		String sql = "select fid,flocaleid ,fname from t_bcm_structofextend_l where fid in (%s)";
		// key ： 扩展维度组的id
		// pair： local_id-name
		Map<Long, List<Pair<String, String>>> group2Name = new HashMap<>(16);
		StringJoiner joiner = new StringJoiner(",");
		for (Long groupId : groupIds) {
			joiner.add(groupId.toString());
		}
		String querySql = String.format(sql, joiner);

		DataSet dataSet = DB.queryDataSet("select_getDefaultData_004", DBRoute.of("bcm"), querySql);
		while (dataSet != null && dataSet.hasNext()) {
			Row next = dataSet.next();
			Long id = next.getLong("fid");
			String localeId = next.getString("flocaleid");
			String name = next.getString("fname");

			// A group with several locales gets several pairs, in the order the rows are read.
			List<Pair<String, String>> pairList = group2Name.computeIfAbsent(id, key -> new ArrayList<>());
			pairList.add(Pair.onePair(localeId, name));
		}
		return group2Name;
	}

	private void saveBatch(List<Object[]> fieldParamList, String fieldSql) {
		// The threshold is strict, so the flush happens when the 2001st row is added; clearing the
		// list lets the caller keep filling it.
		if (fieldParamList.size() > 2000) {
			DB.executeBatch(BCMConstant.DBROUTE, fieldSql, fieldParamList);
			fieldParamList.clear();
		}
	}

	/**
	 * Flushes whatever remains after the loops; an empty list sends nothing.
	 */
	private void saveAll(List<Object[]> paramList, String sql) {
		if (paramList.size() > 0) {
			DB.executeBatch(BCMConstant.DBROUTE, sql, paramList);
			paramList.clear();
		}
	}

	/**
	 * Holds one level-2 equity group's new model id, owning model, number and name; number and
	 * name go into the model insert unchanged.
	 */
	private static class ExtendMember {
		private long id;
		private long model;
		private Object number;
		private Object name;

		public ExtendMember(long id, long model, Object number, Object name) {
			this.id = id;
			this.model = model;
			this.number = number;
			this.name = name;
		}

		public long getId() {
			return id;
		}

		public long getModel() {
			return model;
		}

		public Object getNumber() {
			return number;
		}

		public Object getName() {
			return name;
		}

		public void setId(long id) {
			this.id = id;
		}

	}
}
