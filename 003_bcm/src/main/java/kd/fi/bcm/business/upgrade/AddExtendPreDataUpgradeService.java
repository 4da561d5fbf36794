/*
 * Adds a transaction-difference item under the Extends!INTR branch of each model's extension
 * structure that lacks one, then links it into the INTR_CONSOL extends model. upgrade() first
 * loads per-model lookups: models already holding Extends!INTR!INTR_000, existing sequences,
 * textext field mappings and the Extends!INTR parent id. It then walks the extension dimension
 * rows and builds insert parameters for an enum item, its two enum values, an extension member and
 * a structure node, each with a zh_CN localized row. All eight batches are written in one
 * transaction. After that transaction closes, updateExtendsModel() adds the model-field link and
 * fills blank descriptions.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @Description 1.为所有有附加维的方案添加交易差异项扩展维度-缺省为否，名称为是，否 2.为所有有科目扩展维的方案中科目扩展维添加交易差异项节点-缺省为否
 */
public class AddExtendPreDataUpgradeService extends BcmUpgradeService {

	private static final String FI_BCM_BUSINESS = "fi-bcm-business";

	/**
	 * Every localized (_l) row built in this file is written for this single locale.
	 */
	private static final String LOCALE_ID = "zh_CN";

	private static final String ENUM_ITEM_NAME = ResManager.loadKDString("是否差额",
			"AddExtendPreDataUpgradeService_0", FI_BCM_BUSINESS, new Object[0]);
	
	private static final String ENUM_VALUE_YES = ResManager.loadKDString("是",
			"AddExtendPreDataUpgradeService_1", FI_BCM_BUSINESS, new Object[0]);

	private static final String ENUM_VALUE_NO = ResManager.loadKDString("否",
			"AddExtendPreDataUpgradeService_2", FI_BCM_BUSINESS, new Object[0]);

	private static final String EXTEND_FIELD_NAME = ResManager.loadKDString("交易差额项",
			"AddExtendPreDataUpgradeService_3", FI_BCM_BUSINESS, new Object[0]);
	
	private static final String DESCRIPTTION = ResManager.loadKDString("系统预置",
			"AddExtendPreDataUpgradeService_4", FI_BCM_BUSINESS, new Object[0]);
	

	/**
	 * Any exception is rethrown by the outer catch as a KDBizException, so a failed run does not
	 * reach super.upgrade().
	 */
	@Override
	public Map<String, Object> upgrade() {
		try {

			// 所有的维度扩展维
			String sql0 = "select fid, fmodelid from t_bcm_dimension_ext";
			// Each extension dimension row is one candidate for the set of inserts built in the
			// main loop below.
			DataSet dsDims = DB.queryDataSet("select_get_all_extends_dim", DBRoute.of("bcm"), sql0, null);

			// 有交易差异项的方案ID集合
			String longnumber = "Extends!INTR!INTR_000";
			String sql1 = "select fmodelid from t_bcm_structofextend where flongnumber = ?";
			DataSet ds = DB.queryDataSet("select_getPreINTR_000", DBRoute.of("bcm"), sql1,
					new Object[] { longnumber });

			// Models listed here already contain the INTR_000 node and are skipped in the main
			// loop, so a second run does not add a duplicate node.
			Set<Long> ids = new HashSet<>(16);
			if (ds != null && ds.hasNext()) {
				while (ds.hasNext()) {
					ids.add(ds.next().getLong("fmodelid"));
				}
			}

			// 扩展维最大序号
			String sql7 = "select fseq,fmodelid from t_bcm_structofextend";
			DataSet dsSeqs = DB.queryDataSet("select_dseq_all_dim", DBRoute.of("bcm"), sql7, null);
			// Collects all fseq values per model; the maximum plus one becomes the sequence of the
			// new node.
			Map<Long, List<Integer>> dseqMap = new HashMap<>(16);
			if (dsSeqs != null && dsSeqs.hasNext()) {
				while (dsSeqs.hasNext()) {
					Row next = dsSeqs.next();
					dseqMap.computeIfAbsent(next.getLong("fmodelid"), key -> new ArrayList<>(16))
							.add(next.getInteger("fseq"));
				}
			}

			// 文本扩展字段最大序号
			String sql8 = "select fmodelid,ffieldmapped from t_bcm_structofextend where flongnumber like ?";
			DataSet dsFileds = DB.queryDataSet("select_ffieldmapped_all_dim", DBRoute.of("bcm"), sql8,
					new Object[] { "Extends!INTR!INTR_%" });
			Map<Long, List<String>> fieldmapps = new HashMap<>(32);
			if (dsFileds != null && dsFileds.hasNext()) {
				while (dsFileds.hasNext()) {
					Row next = dsFileds.next();
					fieldmapps.computeIfAbsent(next.getLong("fmodelid"), key -> new ArrayList<>(16))
							.add(next.getString("ffieldmapped"));
				}
			}
			// Keeps only mappings that contain "textext", so the later substring(7) parse sees the
			// numeric suffix. A model left with an empty list is skipped by the main loop. Only
			// existing keys are replaced, so the map is not structurally changed while it is
			// iterated.
			for (Map.Entry<Long, List<String>> entry : fieldmapps.entrySet()) {
				Long k = entry.getKey();
				List<String> value = entry.getValue();
				value = value.stream().filter(x -> x.contains("textext")).collect(Collectors.toList());
				fieldmapps.put(k, value);
			}

			// Extends!INTR 父节点Id
			String sql9 = "select fid,fmodelid from t_bcm_structofextend where flongnumber = ?";
			DataSet ds4 = DB.queryDataSet("select_parentid_all_dim", DBRoute.of("bcm"), sql9,
					new Object[] { "Extends!INTR" });
			// The Extends!INTR node id becomes fparentid of the new node. If a model has several
			// such rows, the last one read wins.
			Map<Long, Long> parentMaps = new HashMap<>(32);
			if (ds4 != null && ds4.hasNext()) {
				while (ds4.hasNext()) {
					Row next = ds4.next();
					parentMaps.put(next.getLong("fmodelid"), next.getLong("fid"));
				}
			}

			// 枚举项
			String sql2 = "insert into t_bcm_enumitem (fid,fname,fdatatype,fdimensionid,fmodelid,fissysenumitem) values (?,?,?,?,?,?)";
			String sql2l = "insert into t_bcm_enumitem_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)";

			// 枚举值
			String sql3 = "insert into t_bcm_enumValue (fid,fname,fenumvalue,fdatatype,fdimensionid,fmodelid,fenumitemid,fissysenumvalue) values (?,?,?,?,?,?,?,?)";
			String sql3l = "insert into t_bcm_enumvalue_l (fpkid,fid,flocaleid,fenumvalue) values (?,?,?,?)";

			// 扩展维成员
			String sql4 = "insert into t_bcm_membofextend (fid,fname,fnumber,fsimplename,fdimensionid,fmodelid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstatus,fenable) values (?,?,?,?,?,?,?,?,?,?,?,?)";
			String sql4l = "insert into t_bcm_membofextend_l (fpkid,fid,flocaleid,fname,fsimplename) values (?,?,?,?,?)";

			// 扩展维父母树
			String sql5 = "insert into t_bcm_structofextend (fid,fname,fnumber,fdescription,fmodelid,fisleaf,flevel,fissysmember,fdimensionid,fmemberid,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fstoragetype,fdatatype,fvalue,fexchange,fentryrate,fstatus,fenable,fseq,ffieldmapped,flongnumber,fsimplename,fparentid,fdisablerid,fdpropertyid1,fdpropertyid2,fdpropertyid3,fdpropertyid4,fdpropertyid5,fdpropertyid6,fdpropertyid7,fdpropertyid8,fdpropertyid9,fdpropertyid10,fcopyfrom) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			String sql5l = "insert into t_bcm_structofextend_l (fpkid,fid,flocaleid,fname,fdescription,fsimplename) values (?,?,?,?,?,?)";

			// Pairs each insert statement with its parameter batch; the batches are only executed
			// after the loop has finished.
			Map<String, List<Object[]>> sql2params = new HashMap<>(16);

			List<Object[]> enumitemPars = new ArrayList<>(32);
			List<Object[]> enumitemlPars = new ArrayList<>(32);

			List<Object[]> enumValuePars = new ArrayList<>(32);
			List<Object[]> enumValuelPars = new ArrayList<>(32);

			List<Object[]> memPars = new ArrayList<>(32);
			List<Object[]> memlPars = new ArrayList<>(32);

			List<Object[]> treePars = new ArrayList<>(32);
			List<Object[]> treelPars = new ArrayList<>(32);

			String[] names = { ENUM_VALUE_YES, ENUM_VALUE_NO };

			Date date = new Date();

			while (dsDims != null && dsDims.hasNext()) {
				Row next = dsDims.next();
				long dimId = next.getLong("fid");
				long modelId = next.getLong("fmodelid");
				
				if(ids.contains(modelId)) {
					continue;
				}
				List<Integer> modelSeqs = dseqMap.get(modelId);
				List<String> modelMappeds = fieldmapps.get(modelId);
				Long modelParentId = parentMaps.get(modelId);
				// A model without sequences, field mappings or an Extends!INTR parent (missing or
				// zero id) gets no rows at all, since no node could be attached.
				if (modelSeqs == null || modelSeqs.isEmpty() || modelMappeds == null || modelMappeds.isEmpty()
						|| modelParentId == null || modelParentId == 0) {
					continue;
				}

				// 枚举项
				Long enumitemId = GlobalIdUtil.genGlobalLongId();
				// The enum item is flagged as a system item (1) and tied to this dimension and
				// model. Its id is reused as fenumitemid of both enum values and as fvalue of the
				// new structure node.
				Object[] params2 = { enumitemId, ENUM_ITEM_NAME, "3", dimId, modelId, 1 };
				enumitemPars.add(params2);
				String enumitem_lid = GlobalIdUtil.genStringId();
				Object[] params2_l = { enumitem_lid, enumitemId, LOCALE_ID, ENUM_ITEM_NAME };
				enumitemlPars.add(params2_l);

				// 枚举值: 是 否
				for (int i = 0; i < 2; i++) {
					Object[] paramArr = new Object[8];
					paramArr[0] = GlobalIdUtil.genGlobalLongId();
					paramArr[1] = ENUM_ITEM_NAME;
					paramArr[2] = names[i];
					paramArr[3] = "3";
					paramArr[4] = dimId;
					paramArr[5] = modelId;
					paramArr[6] = enumitemId;
					paramArr[7] = 1;
					enumValuePars.add(paramArr);
					String enumvalue_lid = GlobalIdUtil.genStringId();
					Object[] params3_l = { enumvalue_lid, paramArr[0], LOCALE_ID, names[i] };
					enumValuelPars.add(params3_l);
				}

				// 扩展维成员
				long currUserId = 1L;
				Long memId = GlobalIdUtil.genGlobalLongId();
				// The member uses number INTR_000 with status "C" and enable "1"; its id becomes
				// fmemberid of the structure node.
				Object[] params4 = { memId, EXTEND_FIELD_NAME, "INTR_000", EXTEND_FIELD_NAME, dimId, modelId, currUserId,
						date, currUserId, date, "C", "1" };
				memPars.add(params4);
				String mem_lid = GlobalIdUtil.genStringId();
				Object[] params4_l = { mem_lid, memId, LOCALE_ID, EXTEND_FIELD_NAME, EXTEND_FIELD_NAME };
				memlPars.add(params4_l);

				// 扩展维父母树
				Integer dseq = 0;
				// Dseq 取值+1 最大值
				// The new node goes after the highest existing sequence in the model, e.g. seqs
				// {1, 4, 2} give dseq 5.
				Optional<Integer> max = modelSeqs.stream().max(Comparator.comparing(x -> x));
				if (max.isPresent()) {
					dseq = max.get() + 1;
				} else {
					continue;
				}

				// ffieldmapped 取值最大值+1 格式为textext1
				String fieldmapped = "";
				// substring(7) removes the seven-letter "textext" prefix. For example, mappings
				// textext2 and textext7 parse to 2 and 7, the maximum is 7, and the new node gets
				// textext8. The list is known to be non-empty here, so get(0) is a valid seed for
				// the reduce.
				List<Integer> collects = modelMappeds.stream().map(x -> Integer.parseInt(x.substring(7)))
						.collect(Collectors.toList());
				Integer maxNum = collects.stream().reduce(collects.get(0), Integer::max);
				fieldmapped = "textext" + (maxNum + 1);

				Long memTreeId = GlobalIdUtil.genGlobalLongId();
				// The node is a leaf at level 3, flagged as a system member, stored as
				// StorageTypeEnum.STORAGE, with data type "6" and fvalue pointing at the enum
				// item. It hangs under modelParentId with long number Extends!INTR!INTR_000. The
				// twelve trailing zeros fill fdisablerid, the ten fdpropertyid columns and
				// fcopyfrom.
				Object[] paramMemTree = { memTreeId, EXTEND_FIELD_NAME, "INTR_000", EXTEND_FIELD_NAME, modelId, "1", 3,
						1, dimId, memId, currUserId, date, currUserId, date,
						StorageTypeEnum.STORAGE.getOIndex(), "6", enumitemId, "0", "0", "C", "1", dseq, fieldmapped,
						"Extends!INTR!INTR_000", EXTEND_FIELD_NAME, modelParentId, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
				treePars.add(paramMemTree);
				String tree_lid = GlobalIdUtil.genStringId();
				Object[] params5_l = { tree_lid, memTreeId, LOCALE_ID, EXTEND_FIELD_NAME, EXTEND_FIELD_NAME,
						EXTEND_FIELD_NAME };
				treelPars.add(params5_l);
			}

			sql2params.put(sql2, enumitemPars);
			sql2params.put(sql2l, enumitemlPars);
			sql2params.put(sql3, enumValuePars);
			sql2params.put(sql3l, enumValuelPars);
			sql2params.put(sql4, memPars);
			sql2params.put(sql4l, memlPars);
			sql2params.put(sql5, treePars);
			sql2params.put(sql5l, treelPars);

			// All eight batches share this transaction. They run in HashMap iteration order, not
			// the order of the put calls, and empty batches are not sent.
			TXHandle tx = TX.required("AddExtendPreDataUpgradeService_save_predata");
			try {
				sql2params.forEach((sql, batch) -> {
					if (batch != null && !batch.isEmpty()) {
						DB.executeBatch(DBRoute.of("bcm"), sql, batch);
					}
				});
			} catch (Exception ex) {
				// Marking rollback before close makes the transaction discard any batches that
				// were already executed.
				tx.markRollback();
				throw new KDBizException(ex,
						ErrorCodeUtils.getSystemErrorCode("Failed to save predata: " + ex.getMessage()), new Object[0]);
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			// 将交易差额项加入INTR_CONSOL扩展模型字段，并补全INTR_CONSOL、INTR_SALE、INTR_PURCHASE的描述
			updateExtendsModel();
		} catch (Exception e) {
			throw new KDBizException(e,
					ErrorCodeUtils.getSystemErrorCode("Failed to upgrade predata: " + e.getMessage()), new Object[0]);
		}
		// This line is reached only after the inserts and updateExtendsModel() have both completed
		// without an exception.
		return super.upgrade();
	}


	/**
	 * Links each model's INTR_000 structure node to that model's INTR_CONSOL extends model,
	 * skipping models without an INTR_000 node and pairs that are already linked. It then sets the
	 * preset description on INTR_CONSOL, INTR_SALE and INTR_PURCHASE extends models whose
	 * description is a single space.
	 */
	private void updateExtendsModel() {
		DataSet ds2 = DB.queryDataSet("update_getINTR_000ID", DBRoute.of("bcm"),
				"select fid, fmodelid from t_bcm_structofextend where fnumber = 'INTR_000'", null);
		HashMap<Long, Long> idMap = Maps.newHashMapWithExpectedSize(16);
		while(ds2 != null && ds2.hasNext()) {
			Row row = ds2.next();
			Long id = row.getLong("fid");
			Long modelId = row.getLong("fmodelid");
			// If a model has several INTR_000 rows, the id read last is the one that gets linked.
			idMap.put(modelId, id);
		}
		DataSet ds = DB.queryDataSet("update_getINTR_CONSOLExtendModel", DBRoute.of("bcm"),
				"select fid, fmodelid from t_bcm_extendsmodel where fnumber = 'INTR_CONSOL'", null);
		List<Object[]> params = Lists.newArrayListWithExpectedSize(32);
		while (ds != null && ds.hasNext()) {
			Row row = ds.next();
			Long id = row.getLong("fid");
			Long modelId = row.getLong("fmodelid");
			Long fieldID = idMap.get(modelId);
			if(fieldID == null) {
				continue;
			}
			// This query runs once per INTR_CONSOL model. Any existing row for the pair means the
			// link is present, and nothing is inserted.
			DataSet ds3 = DB.queryDataSet("update_getINTR_000xtendModel", DBRoute.of("bcm"),
					"select fid from t_bcm_extmodelfield where fextmodelid = ? and fextfield = ?",
					new Object[] { id, fieldID });
			if(ds3 != null && ds3.hasNext()) {
				continue;
			}
			// New links are always given fseq 0.
			Object[] param = { GlobalIdUtil.genGlobalLongId(), id, fieldID, 0 };
			params.add(param);
		}
		DB.executeBatch(DBRoute.of("bcm"),
				"insert into t_bcm_extmodelfield(fid,fextmodelid,fextfield,fseq) values(?,?,?,?)",
				params);
		// Only descriptions stored as exactly one space are treated as blank and filled.
		DataSet ds4 = DB.queryDataSet("update_getINTR_CONSOLExtendModel", DBRoute.of("bcm"),"select fid from t_bcm_extendsmodel where fnumber in ('INTR_CONSOL','INTR_SALE','INTR_PURCHASE') and fdescription = ' '",null);
		List<Object> ids = Lists.newArrayListWithExpectedSize(16);
		while(ds4 != null && ds4.hasNext()) {
			ids.add(ds4.next().get("fid"));
		}
		if(ids.size() > 0){
			SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
			// Single quotes in the description are doubled to keep the SQL string literal intact.
			// The fids are joined with commas into the IN list, and the size check above keeps
			// that list from being empty.
			updateSql.append("update t_bcm_extendsmodel set fdescription = '"+DESCRIPTTION.replace("'", "''")+"' where fid in (").append(Joiner.on(",").join(ids)).append(")");
			DB.execute(DBRoute.of("bcm"),updateSql.toString());
		}
	}
}
