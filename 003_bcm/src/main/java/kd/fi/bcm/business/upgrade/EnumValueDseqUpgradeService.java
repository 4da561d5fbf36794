/*
 * Gives a sequence number to every t_bcm_enumvalue row whose fseq is null or 0. It groups those
 * rows by enum item id, numbers them 1, 2, 3 and so on within each group in ascending fid order,
 * and writes the numbers back in batched updates. Rows that already have a nonzero fseq are not
 * read, so they keep their value.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.bcm.common.BCMConstant;

public class EnumValueDseqUpgradeService extends BcmUpgradeService {

	@Override
	public Map<String, Object> upgrade() {
		// 只找符合条件的枚举成员
		String sql = "select fid, fenumitemid, fseq from t_bcm_enumvalue where fseq is null or fseq = 0 order by fid";
		DataSet rows = DB.queryDataSet("select_all_enum_value", DBRoute.of("bcm"), sql);
		// Both maps are keyed by enum item id. The first maps each fid to its sequence number, and
		// the second keeps the list of fids to number.
		Map<Long, Map<Long, Integer>> eiId2evId2Seq = new HashMap<>(16);
		Map<Long, List<Long>> eiId2evIds = new HashMap<>(16);
		while (rows.hasNext()) {
			Row rowData = rows.next();
			Map<Long, Integer> evId2Seq = eiId2evId2Seq.computeIfAbsent(rowData.getLong("fenumitemid"),
					k -> new HashMap<>(16));
			List<Long> evIds = eiId2evIds.computeIfAbsent(rowData.getLong("fenumitemid"),
					k -> new ArrayList<>(16));

			evId2Seq.put(rowData.getLong("fid"), rowData.getInteger("fseq"));
			evIds.add(rowData.getLong("fid"));
		}
		// No matching rows means there is nothing to update.
		if (eiId2evId2Seq.size() == 0 || eiId2evIds.size() == 0) {
			return success();
		}
		Iterator<Map.Entry<Long, List<Long>>> iter = eiId2evIds.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Long, List<Long>> next = iter.next();
			Long key = next.getKey();
			List<Long> value = next.getValue();
			// Replacing the value of an existing key is not a structural change to the map, so the
			// open iterator is unaffected.
			List<Long> sortedEvs = value.stream().sorted().collect(Collectors.toList());
			eiId2evIds.put(key, sortedEvs);
		}
		Iterator<Map.Entry<Long, List<Long>>> iterator = eiId2evIds.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, List<Long>> next = iterator.next();
			List<Long> evIds = next.getValue();
			Map<Long, Integer> evIds2Seq = eiId2evId2Seq.get(next.getKey());
			if (evIds2Seq == null || evIds2Seq.size() == 0) {
				continue;
			}
			// Numbering restarts at 1 for each item. For fids 30, 12 and 21 of one item, the
			// result is 12→1, 21→2, 30→3.
			int seq = 1;
			for (Long evId : evIds) {
				evIds2Seq.put(evId, seq);
				seq++;
			}
		}
		String upSql = "update t_bcm_enumvalue set fseq = ? where fid = ?";
		List<Object[]> paramsList = new ArrayList<>();
		Iterator<Map<Long, Integer>> itemIterator = eiId2evId2Seq.values().iterator();
		while (itemIterator.hasNext()) {
			Map<Long, Integer> evId2Seq = itemIterator.next();
			Iterator<Map.Entry<Long, Integer>> valueIterator = evId2Seq.entrySet().iterator();
			while (valueIterator.hasNext()) {
				Map.Entry<Long, Integer> next = valueIterator.next();
				Object[] param = new Object[2];
				// The parameter order follows the placeholders: fseq first, then fid.
				param[0] = next.getValue();
				param[1] = next.getKey();
				paramsList.add(param);
				// Flushes every 1000 rows to keep each batch bounded. The remainder is sent after
				// the loops.
				if (paramsList.size() == 1000) {
					DB.executeBatch(BCMConstant.DBROUTE, upSql, paramsList);
					paramsList.clear();
				}
			}
		}
		if (paramsList.size() > 0) {
			DB.executeBatch(BCMConstant.DBROUTE, upSql, paramsList);
			paramsList.clear();
		}
		return success();
	}

}
