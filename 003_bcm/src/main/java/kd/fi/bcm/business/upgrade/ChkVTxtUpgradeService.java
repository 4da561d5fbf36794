/*
 * Fills in the range text and fixed-dimension text columns of check-formula settings from their
 * member-range rows, all inside one required transaction. upgrade loads the settings whose range
 * text is blank, together with their range rows, the set of existing model ids and every
 * dimension's number and short number. For each setting it then builds both texts and writes them
 * in one batch update. buildRangeTxt covers the scenario, entity and process dimensions, and
 * buildFixDimTxt covers every other dimension except period; both format members the same way.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.util.MemberRangeUtil;

import org.apache.commons.lang3.StringUtils;

public class ChkVTxtUpgradeService extends BcmUpgradeService{
	
	/**
	 * Holds, for each model, a pair of maps: dimension id to number, and number to id.
	 * getModelDimIDAndNumberMap fills it lazily, and it lasts for the life of this service
	 * instance.
	 */
	private HashMap<Long, Pair<Map<Long, String>, Map<String, Long>>> modelId2DimMap = new HashMap<>(16);

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> upgrade() {
		// The whole upgrade runs in one transaction, covering all reads and the batch update. Any
		// failure inside marks it for rollback, and the error is then rethrown as a KDBizException
		// carrying the original message.
		try (TXHandle tx = TX.required("ChkVTxtUpgradeService")) {
			try {
				HashMap<Long, ArrayList<ChkMember>> chkSetting = this.getChkSetting();
				Set<Long> modelIds = this.getAllModelId();
				HashMap<Long, Map<String, String>> dimId2DimPropertyMap = this.getDimId2DimPropertyMap();
				if (!chkSetting.isEmpty()) {
					SQLBuilder4RDB updateSql = new SQLBuilder4RDB();
					updateSql.append(
							"update t_bcm_chkformulasetting set fvrangetxt = ?,  fvfixdimtxt = ? where fid = ?");
					List<Object[]> paremList = new ArrayList<>(chkSetting.values().size());
					for (Map.Entry<Long, ArrayList<ChkMember>> entry : chkSetting.entrySet()) {
						// Every member of one setting carries the same fmodelid, taken from the
						// setting row, so the first member decides. Settings whose model id is not
						// in t_bcm_model are left untouched.
						if (!modelIds.contains((Long) entry.getValue().get(0).get("fmodelid"))) {
							continue;
						}
						String rangtxt = this.buildRangeTxt(entry.getValue(), dimId2DimPropertyMap);
						String fixDimtxt = this.buildFixDimTxt(entry.getValue(), dimId2DimPropertyMap);
						// The parameter order matches the placeholders: range text,
						// fixed-dimension text, then setting id. Either text is null when the
						// model number cannot be resolved, and that null is written to its column.
						paremList.add(new Object[] { rangtxt, fixDimtxt, entry.getKey() });
					}
					if (!paremList.isEmpty()) {
						DB.executeBatch(BCMConstant.DBROUTE, updateSql.toString(), paremList);
					}
				}
			} catch (Exception e) {
				tx.markRollback();
				log.error("勾稽设置升级历史数据 vrangetxt，vfixdimtxt失败！", e);
				throw new KDBizException(e.getMessage());
			}
		}
		return success();
	}
	
	
	/**
	 * Left-joins each setting to its range rows. A setting with n range rows yields n ChkMember
	 * entries under its fid, and one with no range rows yields a single entry. Rows whose
	 * fvrangetxt already holds non-blank text are skipped, so those settings are never rewritten.
	 * A null DataSet gives an empty map, which upgrade treats as nothing to do.
	 */
	private HashMap<Long, ArrayList<ChkMember>> getChkSetting() {
		SQLBuilder4RDB sql = new SQLBuilder4RDB();
		sql.append(
				"select t1.fid,fmodelid,fvfixdimtxt,fvrangetxt,t2.* from t_bcm_chkformulasetting t1 left join t_bcm_chkmembrange t2 on t1.fid =t2.fid");
		DataSet ds = DB.queryDataSet("query_chksetting_membrange", BCMConstant.DBROUTE, sql.toString(), null);
		HashMap<Long, ArrayList<ChkMember>> rsMap = new HashMap<>(16);
		while (ds != null && ds.hasNext()) {
			Row row = ds.next();
			if (!StringUtils.isEmpty(row.getString("fvrangetxt")) && !StringUtils.isBlank(row.getString("fvrangetxt"))) {
				continue;
			}
			ChkMember chkMember = new ChkMember();
			Long fid = row.getLong("fid");
			chkMember.put("fid", fid);
			chkMember.put("fmodelid", row.get("fmodelid"));
			chkMember.put("fentryid", row.get("fentryid"));
			// A setting without range rows has null range columns; its member keeps no id, scope
			// or dimension and is left out of both texts.
			if (row.getLong("fdimensionid") != null) {
				chkMember.setId(row.getLong("fmemberid"));
				chkMember.setScope(row.getInteger("fmembbound"));
				chkMember.setDimId(row.getLong("fdimensionid"));
			}
			chkMember.setMembboundtype(row.getString("fmembboundtype"));
			chkMember.setLimittype(row.getString("flimittype"));
			rsMap.computeIfAbsent(fid, v -> new ArrayList<ChkMember>()).add(chkMember);
		}
		return rsMap;
	}

	
	/**
	 * Reads every dimension of every model into a map from dimension id to its fid, fnumber,
	 * fshortnumber and fmodelid, all stored as strings. The builders read fnumber to classify a
	 * dimension and fshortnumber as its section label.
	 */
	private HashMap<Long, Map<String, String>> getDimId2DimPropertyMap() {
		String queryDimSql = "select fid,fnumber,fshortnumber,fmodelid from t_bcm_dimension";
		DataSet ds = DB.queryDataSet("query_chksetting_membrange", BCMConstant.DBROUTE, queryDimSql, null);
		HashMap<Long, Map<String, String>> dimid2DimproMap = new HashMap<>(16);
		while (ds.hasNext()) {
			Row row = ds.next();
			HashMap<String, String> dimProperty = new HashMap<>(4);
			dimProperty.put("fid", row.getString("fid"));
			dimProperty.put("fnumber", row.getString("fnumber"));
			dimProperty.put("fshortnumber", row.getString("fshortnumber"));
			dimProperty.put("fmodelid", row.getString("fmodelid"));
			dimid2DimproMap.put(row.getLong("fid"), dimProperty);
		}
		return dimid2DimproMap;
	}

	
	
	/**
	 * Builds the range text from scenario, entity and process members only. Members without a
	 * dimension id are dropped and the rest are grouped per dimension. Each section is a label, a
	 * colon, the members joined by commas, and a closing semicolon. Each member is the range
	 * number of its scope followed by its member number in brackets. For example, a process
	 * dimension with short number P and members A and B gives "P:r1[A],r2[B];", where r1 and r2
	 * come from MemberRangeUtil.getMemberRangeNumber. Sections follow the order of the grouping
	 * HashMap, which is not fixed.
	 */
	private String buildRangeTxt(ArrayList<ChkMember> membrList, HashMap<Long, Map<String, String>> dimId2DimProMap) {
		if (membrList.isEmpty()) {
			return null;
		}
		Long modelId = (Long) membrList.get(0).get("fmodelid");
		String modelNum = MemberReader.findModelNumberById(modelId);
		// The whole text is null when the model id has no model number, because members are looked
		// up by model number.
		if (StringUtils.isEmpty(modelNum)) {
			return null;
		}
		MemberReader.getDimDyoByModelId(modelId);
		this.getModelDimIDAndNumberMap(modelId);
		StringBuilder sb = new StringBuilder();
		Map<Long, List<ChkMember>> dim2MembrsMap = membrList.stream().filter(m -> Objects.nonNull(m.getDimId()))
				.collect(Collectors.groupingBy(ChkMember::getDimId));
		for (Map.Entry<Long, List<ChkMember>> entry : dim2MembrsMap.entrySet()) {
			Map<String, String> dimPropertys = dimId2DimProMap.get(entry.getKey());
			if (dimPropertys == null || dimPropertys.isEmpty()) {
				continue;
			}
			String dimNumber = dimPropertys.get("fnumber");
			if (!DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
					&& !DimTypesEnum.ENTITY.getNumber().equals(dimNumber)
					&& !DimTypesEnum.PROCESS.getNumber().equals(dimNumber)) {
				continue;
			}
			// Entity members are split by limit type. The INBOUND type is labelled ValidEntities
			// and any other type InvalidEntities, so one entity dimension can produce two
			// sections.
			if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
				Map<String, List<ChkMember>> orgMap = entry.getValue().stream()
						.collect(Collectors.groupingBy(ChkMember::getLimittype));
				for (Map.Entry<String, List<ChkMember>> limitTypeEntry : orgMap.entrySet()) {
					if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(limitTypeEntry.getKey())) {
						sb.append("ValidEntities").append(":");
					} else {
						sb.append("InvalidEntities").append(":");
					}
					List<String> memberList = new ArrayList<>(limitTypeEntry.getValue().size());
					for (ChkMember member : limitTypeEntry.getValue()) {
						IDNumberTreeNode dimMember = MemberReader.findMemberById(modelNum,
								ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
								Long.valueOf(member.getId()));
						memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "["
								+ dimMember.getNumber() + "]");
					}
					sb.append(String.join(",", memberList)).append(";");
				}
			} else {
				sb.append(dimPropertys.get("fshortnumber")).append(":");
				List<String> memberList = new ArrayList<>(entry.getValue().size());
				for (ChkMember member : entry.getValue()) {
					IDNumberTreeNode dimMember = MemberReader.findMemberById(modelNum,
							ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
							Long.valueOf(member.getId()));
					memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "["
							+ dimMember.getNumber() + "]");
				}
				sb.append(String.join(",", memberList)).append(";");
			}
		}

		return sb.toString();
	}


	/**
	 * Builds the fixed-dimension text in the same section format as buildRangeTxt. Every dimension
	 * except scenario, entity, process and period gets one section, labelled with its short
	 * number. A setting whose range rows cover only excluded dimensions yields an empty string
	 * rather than null.
	 */
	private String buildFixDimTxt(ArrayList<ChkMember> membrList, HashMap<Long, Map<String, String>> dimId2DimProMap) {
		if (membrList.isEmpty()) {
			return null;
		}
		Long modelId = (Long) membrList.get(0).get("fmodelid");
		String modelNum = MemberReader.findModelNumberById(modelId);
		if (StringUtils.isEmpty(modelNum)) {
			return null;
		}
		MemberReader.getDimDyoByModelId(modelId);
		this.getModelDimIDAndNumberMap(modelId);
		StringBuilder sb = new StringBuilder();
		Map<Long, List<ChkMember>> dim2MembrsMap = membrList.stream().filter(m -> Objects.nonNull(m.getDimId()))
				.collect(Collectors.groupingBy(ChkMember::getDimId));
		for (Map.Entry<Long, List<ChkMember>> entry : dim2MembrsMap.entrySet()) {
			Map<String, String> dimPropertys = dimId2DimProMap.get(entry.getKey());
			if (dimPropertys == null || dimPropertys.isEmpty()) {
				continue;
			}
			String dimNumber = dimPropertys.get("fnumber");
			if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)
					|| DimTypesEnum.ENTITY.getNumber().equals(dimNumber)
					|| DimTypesEnum.PROCESS.getNumber().equals(dimNumber)
					|| DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
				continue;
			}
			sb.append(dimPropertys.get("fshortnumber")).append(":");
			List<String> memberList = new ArrayList<>(entry.getValue().size());
			for (ChkMember member : entry.getValue()) {
				IDNumberTreeNode dimMember = MemberReader.findMemberById(modelNum,
						ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNumber), Long.valueOf(member.getId()));
				memberList.add(MemberRangeUtil.getMemberRangeNumber(member.getScope()) + "[" + dimMember.getNumber()
						+ "]");
			}
			sb.append(String.join(",", memberList)).append(";");

		}

		return sb.toString();
	}


	/**
	 * 返回模型下维度ID,NUMBER一一对应Map
	 */
	private Pair<Map<Long, String>, Map<String, Long>> getModelDimIDAndNumberMap(long modelid) {
		// Returns the cached pair for the model, asking MemberReader only on the first request for
		// each model id.
		Pair<Map<Long, String>, Map<String, Long>> dimIDAndNumberMap = modelId2DimMap.get(modelid);
		if (dimIDAndNumberMap == null) {
			dimIDAndNumberMap = MemberReader.getModelDimIDAndNumberMap(modelid);
			modelId2DimMap.put(modelid, dimIDAndNumberMap);
		}
		return dimIDAndNumberMap;

	}

	
	/**
	 * Collects the ids of all rows in t_bcm_model. upgrade uses this set to skip settings whose
	 * model is not listed.
	 */
	private Set<Long> getAllModelId() {
		SQLBuilder4RDB querySql = new SQLBuilder4RDB();
		querySql.append( "select fid from t_bcm_model");
		DataSet getAllModelId = DB.queryDataSet("getAllModelId", BCMConstant.DBROUTE, querySql.toString());
		HashSet<Long> ids = new HashSet<Long>(10);
		while (getAllModelId.hasNext()) {
			Row row = getAllModelId.next();
			ids.add(row.getLong("fid"));			
		}
		return ids;
	}

}
