/*
 * Enforces uniqueness for rows being saved into an extended data model. uniquecheck returns at
 * once when checking is off; otherwise it loads the model's unique fields and requires all of them
 * among the saved columns and dimensions. It then builds a composite key for each stored row, read
 * with the same fixed dimensions, and for each incoming row. Incoming rows whose key repeats a
 * stored key or an earlier incoming key are removed and recorded as error values. It throws unless
 * duplicates are to be ignored.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

/**
 * 拓展数据录入检查
 */
public class ExtDataCheckHelper {

	public static void uniquecheck(EDSaveComInfo saveComInfo) {
		if(!saveComInfo.isUniquecheck()) {
			return;
		}
		
		// Looks up the extended model by its number within the current model id.
		QFilter extModelFileter = new QFilter("number", "=", saveComInfo.getDatamodel());
		extModelFileter.and(new QFilter("model", "=", saveComInfo.getModelId()));
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id",
				new QFilter[] { extModelFileter });
		
		ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
		// The order of the field entries fixes the order of the parts in every key, so stored and
		// incoming keys are built from the same sequence.
		List<String> uniqueList = extModel.getFieldEntry().stream().filter(f -> f.getUniqueCheck())
				.map(f -> f.getNumber()).collect(Collectors.toList());
		
		// Columns come first and then dimensions; checkRepair reads each incoming row by position
		// in this list, so row values must follow this order.
		List<String> cols = new ArrayList<>();
		cols.addAll(Lists.newArrayList(saveComInfo.getCols()));
		cols.addAll(Lists.newArrayList(saveComInfo.getDims()));
		
		// With no unique fields, containsAll is true and checking goes on, but no keys are built
		// and no row is removed.
		if (!cols.containsAll(uniqueList))
			throw new KDBizException(
					ResManager.loadKDString("录入数据没有包含全部唯一性校验字段。", "ExtDataCheckHelper_1", "fi-bcm-business", new Object[0]));

		List<String> keys = getKeyFromDB(saveComInfo, uniqueList);
		checkRepair(saveComInfo, uniqueList, cols, keys);
		// This runs after rows have already been removed; when duplicates are ignored the method
		// returns normally, and the removed rows stay listed in the error values.
		if (!saveComInfo.getErrorvalues().isEmpty()) {
			if(saveComInfo.isUniquecheck() && !saveComInfo.isIgnoreuniquevalue()) {
				throw new KDBizException(String.format(ResManager.loadKDString("%s唯一性校验重复。", "ExtDataCheckHelper_2", "fi-bcm-business", new Object[0]),saveComInfo.getErrorvalues()));
			}
		}
	}

	/**
	 * Builds one key per stored row by joining the original values of the unique fields, each
	 * followed by "|"; with an empty field list it returns an empty list.
	 */
	private static List<String> getKeyFromDB(EDSaveComInfo saveComInfo, List<String> notNumUniques) {
		List<String> keys = new ArrayList<>(16);
		EdQueryComInfo queryCommand = buildQuery(saveComInfo);
		EDResultSet edResultSet = ExtDataServiceHelper.queryData(queryCommand);
		edResultSet.iteratorRows(row -> {
			StringBuilder sb = new StringBuilder();
			if (notNumUniques.size() > 0) {
				for (String unique : notNumUniques) {
					Object value = row.getOriginalValue(unique);
					packKey(sb, value);
				}
				keys.add(sb.toString());
			}
		});
		return keys;
	}

	/**
	 * With unique fields A and B, incoming rows ("x","y") and ("x","y") both give key "x|y|"; the
	 * first is kept and the second is removed from both value lists and added to the error values.
	 */
	private static void checkRepair(EDSaveComInfo saveComInfo, List<String> uniqueList, List<String> cols,
			List<String> dbkeys) {
		List<String> keys = new ArrayList<>(16);
		Iterator<Object[]> iterator = saveComInfo.getAllValues().iterator();
		while (iterator.hasNext()) {
			Object[] row = iterator.next();
			StringBuilder sb = new StringBuilder();
			if (uniqueList.size() > 0) {
				for (String unique : uniqueList) {
					if (!cols.contains(unique)) {
						continue;
					}
					Object value = row[cols.indexOf(unique)];
					packKey(sb, value);
				}
			} else
				continue;

			if (dbkeys.contains(sb.toString()) || keys.contains(sb.toString())) {
				// Removing through the iterator avoids a ConcurrentModificationException on
				// getAllValues; getValue() is a separate list and is cleared of the same row.
				iterator.remove();
				saveComInfo.getValue().remove(row);
				saveComInfo.addErrorvalues(row);
			} else {
				keys.add(sb.toString());
			}
		}
	}

	/**
	 * A null value appends "null", and so do the EDSaveComInfo.dateError marker and a numeric
	 * zero, so these three make the same key part and count as equal.
	 */
	private static void packKey(StringBuilder sb, Object value) {
		if (value instanceof Integer && EDSaveComInfo.dateError == (int) value) {
			sb.append("null").append("|");
		} else if (value instanceof Number && ((BigDecimal)value).compareTo(BigDecimal.ZERO)==0) {
			sb.append("null").append("|");
		}else {
			sb.append(value).append("|");
		}
	}

	/**
	 * Builds the query that reads the stored rows for comparison: the same show number, group and
	 * data model, each fixed dimension as a dimension filter, and the same columns and dimensions
	 * as the save.
	 */
	public static EdQueryComInfo buildQuery(EDSaveComInfo saveComInfo) {
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(saveComInfo.getShowNumber(), saveComInfo.getExtGroup(),
				saveComInfo.getDatamodel());
		for (Map.Entry<String, String> ss : saveComInfo.getfixedDimension().entrySet()) {
			edQueryComInfo.addDimFilter(ss.getKey(), ss.getValue());
		}
		edQueryComInfo.setExtselects(saveComInfo.getCols());
		edQueryComInfo.setDimselects(saveComInfo.getDims());
		return edQueryComInfo;
	}

}
