/*
 * Static lookups that turn the field set of an extended model into IntrField objects from two
 * sources. Custom fields come from bcm_extmodelfield and are tagged "ext"; dimensions come from
 * bcm_extmodeldim and are tagged "dim". List methods merge both sources and sort by sequence.
 * Single lookups query the ext table first, fall back to the dim table, and return null when
 * neither matches.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class ExtDimHelper {

	/**
	 * The common buy/sell fields are appended after the sorted model fields, so they always come
	 * last and are not reordered.
	 */
	public static List<IntrField> getTmpFieldInludeBuySelll(Long extModelId) {
		List<IntrField> tmpFields = getTmpFields(extModelId, null);
		List<IntrField> commonFileds = IntrField.getCommonField();
		tmpFields.addAll(commonFileds);
		return tmpFields;
	}
	/**
	 * Passing null names means no name filter: every custom and dimension field of the model is
	 * returned.
	 */
	public static List<IntrField> getTmpFieldByExtModelId(Long extModelId) {
		List<IntrField> tmpFields = getTmpFields(extModelId, null);
		return tmpFields;
	}

	/**
	 * A null or empty fieldNames set adds no name filter. A non-empty set is matched against
	 * extfield.name on one side and dimension.name on the other.
	 */
	public static List<IntrField> getTmpFields(Long extModelId, Set<String> fieldNames) {
		QFBuilder extBuilder = new QFBuilder();
		extBuilder.add("extmodelid", "=", extModelId);
		if(CollectionUtils.isNotEmpty(fieldNames)){
			extBuilder.add("extfield.name", "in", fieldNames);
		}

		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("extmodelid", "=", extModelId);
		if (CollectionUtils.isNotEmpty(fieldNames)){
			dimBuilder.add("dimension.name", "in", fieldNames);
		}
		return getTmpFields(extBuilder.toArray(), dimBuilder.toArray());
	}

	public static List<IntrField> getTmpFields(QFilter[] extFieldQFilter, QFilter[] dimFieldQFilter) {
		List<IntrField> result = new ArrayList<>(16);
		// Custom fields are loaded in sequence order with extfield.number as the tiebreak; their
		// data type comes from the field itself.
		DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
				"id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				extFieldQFilter, "sequence,extfield.number");
		if (extmodelfield != null) {
			for (DynamicObject extField : extmodelfield) {
				result.add(new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
						extField.getString("extfield.number"), extField.getString("extfield.name"),
						extField.getString("extfield.datatype"), extField.getInt("sequence")));
			}
		}
		// Dimension rows are appended after all custom rows; the merged list is then ordered by
		// the sort below.
		result.addAll(getDimFieldsQFilter(dimFieldQFilter));

		// List.sort is stable, so rows with equal sequence keep custom-before-dimension order, and
		// null sequences go first. Example: ext seq 2 plus dim seq 1 gives the dim field first.
		result.sort(Comparator.comparing(IntrField::getSeq,Comparator.nullsFirst(Comparator.naturalOrder())));
		return result;
	}

	/***
	 * 获取维度字段信息
	 * @param extModelId
	 * @return
	 */
	public static List<IntrField> getDimFields(Long extModelId) {
		// Filters on the model id alone; the company and counterparty dimensions are still dropped
		// downstream.
		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("extmodelid", "=", extModelId);

		return getDimFieldsQFilter(dimBuilder.toArray());
	}

	/**
	 * refIds are row ids of bcm_extmodeldim, not dimension ids.
	 */
	public static List<IntrField> getDimFieldByRefIds(Set<Long> refIds) {
		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("id", "in", refIds);

		return getDimFieldsQFilter(dimBuilder.toArray());
	}
	/**
	 * 获取维度字段信息
	 * @param dimFieldQFilter
	 * @return
	 */
	private static List<IntrField> getDimFieldsQFilter(QFilter[] dimFieldQFilter) {
		// Every dimension field is given the TXT data type index, since dimensions carry no
		// datatype column here.
		List<IntrField> result = new ArrayList<>(16);
		DynamicObjectCollection extmodeldim = QueryServiceHelper.query("bcm_extmodeldim",
				"id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				dimFieldQFilter, "sequence");
		if (extmodeldim != null) {
			for (DynamicObject dimField : extmodeldim) {
				String dimNum = dimField.getString("dimension.number");
				// This exclusion applies only to list queries; the single-field lookups below
				// return these dimensions if asked.
				if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum) || DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)){//公司、交易对手 此两个字段忽略
					continue;
				}
				result.add(new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
						dimNum, dimField.getString("dimension.name"),
						DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence")));
			}
		}
		return result;
	}

	/**
	 * fieldRefId is a row id from either link table; when both tables match, the ext row is
	 * returned.
	 */
	public static IntrField getTmpFieldByRefId(Long fieldRefId) {
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
				"id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				new QFilter("id", "=", fieldRefId).toArray());
		if (extField != null) {
			return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"), extField.getString("extfield.name"),
					extField.getString("extfield.datatype"), extField.getInt("sequence"));
		}

		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
				"id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				new QFilter("id", "=", fieldRefId).toArray());
		if (dimField != null) {
			return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
					dimField.getString("dimension.number"), dimField.getString("dimension.name"),
					DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence"));
		}
		return null;
	}

	/**
	 * fieldId is a base field or dimension id, not bound to any model, so the result has no ref
	 * id, datatype or sequence.
	 */
	public static IntrField getTmpFieldById(Long fieldId) {
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,name",
				new QFilter("id", "=", fieldId).toArray());
		if (extField != null) {
			return new IntrField(extField.getLong("id"), null, "ext", extField.getString("number"),
					extField.getString("name"), null);
		}
		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name",
				new QFilter("id", "=", fieldId).toArray());
		if (dimField != null) {
			return new IntrField(dimField.getLong("id"), null, "dim", dimField.getString("number"),
					dimField.getString("name"), null);
		}
		return null;
	}

	/**
	 * 获取扩展字段或维度的关联关系数据信息
	 *
	 * @param extModelId 模型id
	 * @param fieldId 被关联的字段id(维度id或者自定义字段id)
	 * @return IntrField
	 */
	public static IntrField getTmpFieldInfoById(Long extModelId,Long fieldId) {
		// Scoped to one model and keyed by base field id. The IntrField is built without a data
		// type, unlike getTmpFieldByNum, which sets one.
		QFBuilder extBuilder = new QFBuilder();
		extBuilder.add("extmodelid", "=", extModelId);
		extBuilder.add("extfield.id", "=", fieldId);
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
				"id,extfield.id,extfield.number,extfield.name,sequence,isnecessary,uniquecheck",extBuilder.toArray());
		if (extField != null) {
			return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"), extField.getString("extfield.name"),
					extField.getInt("sequence"));
		}

		QFBuilder dimBuilder = new QFBuilder();
		dimBuilder.add("extmodelid", "=", extModelId);
		dimBuilder.add("dimension.id", "=", fieldId);
		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
				"id,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",dimBuilder.toArray());
		if (dimField != null) {
			return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
					dimField.getString("dimension.number"), dimField.getString("dimension.name"),
					dimField.getInt("sequence"));
		}
		return null;
	}

	public static IntrField getTmpFieldByNum(Long extModelId, String number) {
		// The same model filter is reused for both queries; custom fields are matched on
		// extfield.number and dimensions on dimension.number.
		QFilter modelQf = new QFilter("extmodelid", "=", extModelId);
		DynamicObject extField = QueryServiceHelper.queryOne("bcm_extmodelfield",
				"id,extmodelid,extfield.id,extfield.number,extfield.name,extfield.datatype,sequence,isnecessary,uniquecheck",
				new QFilter[] { modelQf, new QFilter("extfield.number", "=", number) });
		if (extField != null) {
			return new IntrField(extField.getLong("extfield.id"), extField.getLong("id"), "ext",
					extField.getString("extfield.number"), extField.getString("extfield.name"),
					extField.getString("extfield.datatype"), extField.getInt("sequence"));
		}

		DynamicObject dimField = QueryServiceHelper.queryOne("bcm_extmodeldim",
				"id,extmodelid,dimension.id,dimension.number,dimension.name,sequence,isnecessary,uniquecheck",
				new QFilter[] { modelQf, new QFilter("dimension.number", "=", number) });
		if (dimField != null) {
			return new IntrField(dimField.getLong("dimension.id"), dimField.getLong("id"), "dim",
					dimField.getString("dimension.number"), dimField.getString("dimension.name"),
					DataTypeEnum.TXT.getOIndex(), dimField.getInt("sequence"));
		}
		return null;
	}

}
