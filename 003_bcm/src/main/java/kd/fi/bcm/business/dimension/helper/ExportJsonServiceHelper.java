/*
 * Exports a model's configuration data from the bcm database as nested JSON, and can store the
 * resulting text as a downloadable temporary file. getModel walks every entity name from
 * ModelDataClearUtils and drops those on the skip lists or without an existing table. It then
 * dispatches each remaining entity to one of three loaders, each keyed by a different link column.
 * Every loader ends in queryJsonByTable, which returns a table as an array whose first element is
 * the upper-cased column names and whose later elements are rows of string values. getJsonModel
 * follows the entity's metadata from the main table to its multilingual, multi-select, entry and
 * sub-entry tables.
 */
package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * json格式下载帮助类
 * 
 */
public class ExportJsonServiceHelper {
	// 不导出的数据库表
	private static Set<String> skipTable = Sets.newHashSet("t_bcm_report", "t_bcm_reportlist", "t_bcm_brexecinfo", "t_bcm_chkreport", "t_bcm_mergeprogress", "t_bcm_datacollectlog", "t_bcm_schemecollectlog", "t_bcm_datasource",
			"t_bcm_rptadjust", "t_bcm_issinglemap", "t_bcm_isproduct", "t_bcm_schemeeassign", "t_bcm_isgroupmap", "t_bcm_schemeexecuterec", "t_bcm_isbaseentlist", "t_bcm_taskcatalog", "t_bcm_taskconf", "t_bcm_userdistribute",
			"t_bcm_taskdisptem", "t_bcm_taskexplain", "t_bcm_taskforpre", "t_bcm_taskparam", "t_bcm_taskstatus", "t_bcm_checkrecord", "t_bcm_bizruleversion","t_bcm_dimmembermapping","t_bcm_iseasmap","t_bcm_memberperm","t_bcm_dimmapping","t_bcm_dimcombmapping","t_bcm_modelperm",
			"t_bcm_convertscheme","t_bcm_mergecontrolentity","t_bcm_rptadjustdata","t_bcm_entitynamerecord_l","t_bcm_entitybizrecord","t_bcm_entitynamerecord","t_bcm_adjustdatamapping","t_bcm_userselect","t_bcm_modelolap_record","t_bcm_datacollect","t_bcm_analysolusavelog","t_bcm_modelolap_record_l",
			"T_isv_xxx","t_bcm_invchangestatus","t_bcm_invrelation","t_bcm_status");
	// 不导出的实体
	private static Set<String> skipEntity =Sets.newHashSet("bcm_icmemberimp","bcm_entitymembertree_inh","bcm_entitymembertree_dc","bcm_entitymemberimp","bcm_accountmemberimp","bcm_changetypememberimp");

	/**
	 * 导出指定模型下全部配置数据
	 * 
	 * @param entityName
	 * @param modelId
	 * @return json
	 */
	public static JSONObject getModel(String entityName, String modelId) {
		// Backed by a LinkedHashMap so that entity keys appear in the output in the order they
		// were processed.
		JSONObject jsonData = new JSONObject(new LinkedHashMap());
		Set<String> getAllEntityTable = ModelDataClearUtils.getAllEntityTable();
		String lowercaseEntity = "";
		for (String entity : getAllEntityTable) {
			lowercaseEntity = entity.toLowerCase(Locale.ENGLISH);
			// These three entities and the skipEntity set are left out by name, before any
			// metadata or database lookup is made for them.
			if ("bcm_analysischart".equalsIgnoreCase(lowercaseEntity) || "bcm_editdescription".equalsIgnoreCase(lowercaseEntity) || "bcm_upgradecontent".equalsIgnoreCase(lowercaseEntity)||skipEntity.contains(lowercaseEntity)) {
				continue;
			}
			String tableNumber = EntityMetadataCache.getDataEntityType(entity).getAlias();
			// The table alias is compared in lower case, because the skipTable entries are all
			// lower case.
			if(StringUtils.isEmpty(tableNumber)||skipTable.contains(tableNumber.toLowerCase(Locale.ENGLISH))) {
				continue;
			}	
			// 不存在继续循环,只导出存在表的数据
			boolean isExit = DB.exitsTable(new DBRoute("bcm"), tableNumber);
			if (!isExit) {
				continue;
			}
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
			// The model entity itself is matched on its primary key column fid. Any entity with a
			// "model" field is matched on that field's column alias instead. The two member-part
			// entities are reached through their parent trees. Entities matching none of these
			// branches are not exported.
			if (entity.equals("bcm_model")) {
				JSONObject strJson = getJsonModel(entity, modelId, "fid");
				jsonData.put(entity, strJson);
			} else if (mainEntityType.getAllFields().get("model") != null) {

				String columnName = mainEntityType.getProperties().get("model").getAlias();
				JSONObject strJson = getJsonModel(entity, modelId, columnName);
				jsonData.put(entity, strJson);
			}else if(entity.equals("bcm_entitymemberpart")) {
				JSONObject strJson = getApartJsonModel("bcm_entitymembertree",entity,modelId);
				jsonData.put(entity, strJson);
			}
			else if(entity.equals("bcm_structofaccountp")) {
				JSONObject strJson  = getRelJsonModel("bcm_accountmembertree",entity,modelId);
				jsonData.put(entity, strJson);
			}
		}
		// Runs after the loop, so the split table ends up as the last top-level key of the result.
		addSplitTables(modelId, jsonData);
		return jsonData;
	}

	/**
	 * Adds the rows of t_bcm_structofaccount_s whose fid is the id of one of the model's account
	 * tree members. Unlike the other loaders, it stores the array directly under the table name at
	 * the top level, with no per-entity wrapper object. It returns with nothing added when the
	 * model has no account members or no matching rows.
	 */
	private static void addSplitTables(String modelId, JSONObject jsonData) {
		QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId));
		DynamicObjectCollection objects = QueryServiceHelper.query("bcm_accountmembertree", "id", range.toArray());
		if (objects.isEmpty()) {
			return;
		}
		JSONArray jsonArr = getJsonByTable("t_bcm_structofaccount_s", "fid", getSqlIds(objects, "id"));
		if (jsonArr == null || jsonArr.isEmpty()) {
			return;
		}
		jsonData.put("t_bcm_structofaccount_s", jsonArr);
	}

	//科目主表子表部分关联表单独取数据
	private static JSONObject getRelJsonModel(String mainEntity, String partEntity, String modelId) {
		JSONObject jsonObject = new JSONObject(new LinkedHashMap(16));
		QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId));
		DynamicObjectCollection objects = QueryServiceHelper.query(mainEntity, "id", range.toArray());
		if (objects.isEmpty()) {
			return null;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(partEntity);
		String tableName = dynamicObject.getDataEntityType().getAlias();
		if (StringUtils.isEmpty(tableName)) {
			return null;
		}
		JSONArray jsonArr = getJsonByTable(tableName, "freferid", getSqlIds(objects, "id"));
		if (jsonArr == null || jsonArr.isEmpty()) {
			return null;
		}
		jsonObject.put(tableName.toLowerCase(Locale.ENGLISH), jsonArr);
		return jsonObject;
	}

	//成员关联的上级部分单独取数据:取成员关联上级id不为空的
	private static JSONObject getApartJsonModel(String mainEntity, String partEntity, String modelId) {
		JSONObject jsonObject = new JSONObject(new LinkedHashMap(16));
		QFBuilder range = new QFBuilder("model", "=", LongUtil.toLong(modelId)).and(new QFBuilder("entitypart.id", "!=",0L));
	
		DynamicObjectCollection objects = QueryServiceHelper.query(mainEntity, "entitypart.id", range.toArray());
		if(objects.size()==0) {
			return null;	
		}
		
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(partEntity);
		String tableName = dynamicObject.getDataEntityType().getAlias();
		if (StringUtils.isEmpty(tableName)) {
			return null;
		}
		
		JSONArray jsonArr = getJsonByTable(tableName, "fid", getSqlIds(objects, "entitypart.id"));
		if (jsonArr == null || jsonArr.isEmpty()) {
			return null;
		}
		jsonObject.put(tableName.toLowerCase(Locale.ENGLISH), jsonArr);
		return jsonObject;
	}

	/**
	 * 下载配置数据
	 * 
	 * @param jsonData
	 * @param fileName
	 * @return
	 */
	public static String downloadJsonFile(String jsonData, String fileName) {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		
		try {
			outStream = new ByteArrayOutputStream();
			outStream.write(jsonData.getBytes());
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
		} catch (IOException e1) {
			throw new KDBizException(ThrowableHelper.toString(e1));
		}
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".json", inStream, 10000);
	}

	/**
	 * 
	 * @param entityName
	 * @param id
	 * @param field
	 * @return json
	 */
	private static JSONObject getJsonModel(String entityName, String id, String field) {
		JSONObject jsonObject = new JSONObject(new LinkedHashMap());
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
		String tableName = dynamicObject.getDataEntityType().getAlias();
		// 如果表名为空,直返回null值
		if (StringUtils.isEmpty(tableName)) {
			return null;
		}
		// This is the only query in the class that binds its value as a statement parameter. The
		// others pass a pre-quoted id list.
		JSONArray jsonArr = queryJsonByTable(tableName, field, "?", new Object[] { LongUtil.toLong(id) });
		if (jsonArr == null || jsonArr.isEmpty()) {
			return null;
		}
		
		List<String> ids = new ArrayList<String>();
		// Element 0 of the array is the header row, so the FID position found here indexes every
		// later data row.
		List<String> colNumbers = (List<String>) jsonArr.get(0);
		int index = colNumbers.indexOf("FID");
		//拿到所有的ID
		if (index != -1) {
		  for (int i = 1; i < jsonArr.size(); i++) { 
			  ids.add(((List<String>) jsonArr.get(i)).get(index)); 
		  } 
		} 
		// For example, main rows with FID 5 and 7 give "'5','7'". This is reused as the filter for
		// each multilingual, multi-select and entry table below.
		String strIds = getPlaceholder(ids);
		jsonObject.put(tableName.toLowerCase(Locale.ENGLISH), jsonArr);
		DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObject.getDataEntityType().getProperties();
		for (IDataEntityProperty iDataEntityProperty : dataEntityPropertyCollection) {
			if (iDataEntityProperty instanceof DynamicLocaleProperty) {
				String multialias = ((DynamicLocaleProperty) iDataEntityProperty).getItemType().getAlias();
				
				if (StringUtils.isNotEmpty(multialias)) {
					JSONArray jsonArrmulti = getJsonByTable(multialias, "FID", strIds);
					jsonObject.put(multialias.toLowerCase(Locale.ENGLISH), jsonArrmulti);
				}
			}

			if (iDataEntityProperty instanceof MulBasedataProp) {// 主表多选基础资料
				String multialias = ((MulBasedataProp) iDataEntityProperty).getItemType().getAlias();
				// 如果存在子表则导出数据
				if (StringUtils.isNotEmpty(multialias)) {
					
					JSONArray jsonArrmulti = getJsonByTable(multialias, "FID", strIds);
					jsonObject.put(multialias.toLowerCase(Locale.ENGLISH), jsonArrmulti);

				}
			}

			if (iDataEntityProperty instanceof EntryProp) {
				String alias = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getAlias();
				// The entry primary key is upper-cased so that it can be looked up in the
				// upper-cased header row returned by resultSetToJsonArry.
				String primaryKey = ((EntryProp) iDataEntityProperty).getDynamicCollectionItemPropertyType().getPrimaryKey().getAlias().toUpperCase(Locale.ENGLISH);
				List<String> fentryids = new ArrayList<String>();
				if (StringUtils.isNotEmpty(alias)) {
					JSONArray jsonArrentry = getJsonByTable(alias, "fid", strIds);
					if (jsonArrentry == null || jsonArrentry.isEmpty()) {
						// If an entry table has no rows, the continue moves straight to the next
						// main property, so that entry's multilingual and sub-entry tables are not
						// read.
						continue;
					}
					
					int primaryKeyIndex = ((List<String>) jsonArrentry.get(0)).indexOf(primaryKey);
					if (primaryKeyIndex != -1) {
						for (int i = 1; i < jsonArrentry.size(); i++) {
							fentryids.add(((List<String>) jsonArrentry.get(i)).get(primaryKeyIndex));
						}
					}
					
					jsonObject.put(alias.toLowerCase(Locale.ENGLISH), jsonArrentry);
				}

				DataEntityPropertyCollection entryCollection = ((EntryProp) iDataEntityProperty).getItemType().getProperties();
				for (IDataEntityProperty entry : entryCollection) {
					// 分录表多语言数据
					if (entry instanceof DynamicLocaleProperty) {
						String entitymultialias = ((DynamicLocaleProperty) entry).getItemType().getAlias();
						if (StringUtils.isNotEmpty(entitymultialias)) {
							// The entry multilingual table is filtered on the same column name as
							// the entry primary key, using the entry ids collected above.
							String strEntryIds = getPlaceholder(fentryids);
							JSONArray jsonArrentrymulti = getJsonByTable(entitymultialias, primaryKey, strEntryIds);
							jsonObject.put(entitymultialias.toLowerCase(Locale.ENGLISH), jsonArrentrymulti);

						}
					}

					if (entry instanceof SubEntryProp) {// 子分录
						List<String> fdetailids = new ArrayList<String>();
						String subentryAlias = ((SubEntryProp) entry).getItemType().getAlias();
						String sub_pk = ((SubEntryProp) entry).getItemType().getPrimaryKey().getAlias().toUpperCase(Locale.ENGLISH);
						if (StringUtils.isEmpty(subentryAlias)) {
							continue;
						}
						String strEntryIds = getPlaceholder(fentryids);
						// Sub-entry rows are linked to their entries through the entry primary key
						// column. The sub-entry primary key values collected next then drive the
						// sub-entry multilingual lookup.
						JSONArray jsonArrentrySub = getJsonByTable(subentryAlias, primaryKey, strEntryIds);
						if (jsonArrentrySub == null || jsonArrentrySub.isEmpty()) {
							continue;
						}
						int sub_pkIndex = ((List<String>) jsonArrentrySub.get(0)).indexOf(sub_pk);
						if (sub_pkIndex != -1) {
							for (int i = 1; i < jsonArrentrySub.size(); i++) {
								fdetailids.add(((List<String>) jsonArrentrySub.get(i)).get(sub_pkIndex));
							}
						}
						jsonObject.put(subentryAlias, jsonArrentrySub);
						DataEntityPropertyCollection subCols = ((SubEntryProp) entry).getItemType().getProperties();
						for (IDataEntityProperty col : subCols) {
							if (col instanceof DynamicLocaleProperty) {
								String submultialias = ((DynamicLocaleProperty) col).getItemType().getAlias();
								if (StringUtils.isNotEmpty(submultialias)) {
									String strDetailIds = getPlaceholder(fdetailids);
									JSONArray jsonArrentrySubmulti = getJsonByTable(submultialias, sub_pk, strDetailIds);
									jsonObject.put(submultialias.toLowerCase(Locale.ENGLISH), jsonArrentrySubmulti);
								}
							}
						}
					}
				}
			}
		}

		return jsonObject;
	}

	/**
	 * Quotes each id and joins them with commas, then removes the final comma. For example,
	 * ["3","4"] becomes "'3','4'".
	 */
	private static String getPlaceholder(List<String> ids) {
		StringBuilder strId = new StringBuilder();
		for (String id : ids) {
			strId.append('\'');
			strId.append(id);
			strId.append('\'').append(',');
		}
		return strId.substring(0, strId.length() - 1);
	}

	/**
	 * Works like getPlaceholder but reads the ids from a field of the query results and skips the
	 * value "0". For example, values 10, 0 and 12 give "'10','12'".
	 */
	private static String getSqlIds(DynamicObjectCollection objects, String field) {
		StringBuilder strId = new StringBuilder();
		for (DynamicObject obj : objects) {
			if ("0".equals(obj.getString(field))) {
				continue;
			}
			strId.append('\'');
			strId.append(obj.getString(field));
			strId.append('\'').append(',');
		}
		return strId.substring(0, strId.length() - 1);
	}

	/**
	 * 功能描述 结果集转JSONArray ,并将字段全部大写
	 * 
	 * @param result           结果集
	 * @return
	 * 
	 */
	public static JSONArray resultSetToJsonArry(DataSet result) {
		JSONArray array = new JSONArray();
		List<String> colNumbers = new ArrayList<String>();
		boolean putCol = false;
		while (result.hasNext()) {
			RowMeta row = result.getRowMeta();
			int columnCount = row.getFieldCount();
			if (!putCol) {
				for (int i = 0; i < columnCount; i++) {
					String field = row.getFieldName(i);
					colNumbers.add(field.toUpperCase(Locale.ENGLISH));
				}
				array.add(colNumbers);
				putCol = true;
			}
			Row rowData = result.next();
			int rowDataCount = rowData.size();
			List<String> values = new ArrayList<String>();
			if (columnCount == rowDataCount) {
				for (int i = 0; i < columnCount; i++) {
					// Every value is read as a string, so numbers and dates reach the JSON as
					// their string forms, or as null.
					String value = rowData.getString(i);
					values.add(value);
				}
				array.add(values);
			}
		}
		return array;
	}

	/**
	 * Used with a pre-built list of quoted values that is placed directly inside the in clause, so
	 * no statement parameters are passed.
	 */
	private static JSONArray getJsonByTable(String table, String field, String param) {
		return queryJsonByTable(table, field, param, null);
	}

	/**
	 * Selects all columns of the table, listed in upper case, where the given column is in param.
	 * When params is non-null, param is the "?" placeholder and the values are bound. Returns null
	 * when the table has no columns, and an empty array when nothing matches.
	 */
	private static JSONArray queryJsonByTable(String table, String field, String param, Object[] params) {
		String sql = "";
		JSONArray jsonArr = new JSONArray();
		List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, table);
		if (columnNames.size() <= 0) {
			return null;
		}
		String selectFields = String.join(",", columnNames).toUpperCase(Locale.ENGLISH);
		// The filter column is tested as a substring of the joined column list rather than as an
		// exact column name.
		if (selectFields.contains(field.toUpperCase(Locale.ENGLISH))) {
			if("t_bcm_dimension".equals(table.toLowerCase(Locale.ENGLISH))) {
				// Rows of t_bcm_dimension are sorted by fdseq, so the export lists them in that
				// sequence.
				sql = "select " + selectFields + " from " + table + " where " + field + " in (" + param + ") order by fdseq";
			}else {
				sql = "select " + selectFields + " from " + table + " where " + field + " in (" + param + ")";
			}
		}

		DataSet result = params == null
				? DB.queryDataSet(ExportJsonServiceHelper.class.getName(), BCMConstant.DBROUTE, sql)
				: DB.queryDataSet(ExportJsonServiceHelper.class.getName(), BCMConstant.DBROUTE, sql, params);
		// The data set is closed in the finally block whether or not reading the rows succeeds.
		try {
			if (result.hasNext()) {
				jsonArr = resultSetToJsonArry(result);
			}
		} finally {
			result.close();
		}
		return jsonArr;
	}
	
}
