/*
 * Imports archived consolidation-model data from a JSON document into database tables and rebuilds
 * the matching OLAP structures. The JSON maps entity names to objects whose keys are table names
 * and whose values are arrays: element 0 is the column-name header and each later element is a row
 * aligned with it. importSave walks the known entity tables, reads column metadata through
 * getDataInfo and hands each table to importData, which converts values by column type, removes
 * rows with the same keys through deleteBatch, then batch-inserts. changeModelPerm, createCube and
 * getCubeName each reparse the same JSON and read the bcm_model header and first data row;
 * loadTextFileString fetches that JSON text from the temp file cache.
 */
package kd.fi.bcm.business.dimension.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.model.ImportDataInfo;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.util.StringUtil;

/**
 * 
 * 归档数据导入服务
 * 
 *
 */
public class ImportJsonServiceHelper {

	/**
	 * Column type names handled as text; lookups are case-sensitive, so both upper- and lower-case
	 * spellings are listed.
	 */
	private static final Set<String> strDataTypes = Sets.newHashSet("CHAR", "VARCHAR2", "NVARCHAR2", "VARCHAR",
			"NVARCHAR", "NCHAR", "char", "varchar", "bpchar");
	/**
	 * Markers for a NOT NULL column; getDataInfo writes "N" for such columns.
	 */
	private static final Set<String> nullAble = Sets.newHashSet("N", "NO");
	/**
	 * Types whose values are parsed with strToDate.
	 */
	private static final Set<String> dateDataTypes = Sets.newHashSet("DATE", "TIMESTAMP","timestamp","datetime");
	/**
	 * Decimal types, always converted to BigDecimal whatever their scale.
	 */
	private static Set<String> decDataTypes=Sets.newHashSet("decimal","DECIMAL","numeric");
	/**
	 * Integer and number types; how their values are converted depends on the reported scale.
	 */
	private static final Set<String> numDataTypes = Sets.newHashSet("INT", "NUMBER", "INTEGER", "FLOAT","bigint","int","int2","int4","int8");
	/**
	 * Audit time columns whose imported value is always replaced by the current time; matched
	 * case-sensitively against the header name.
	 */
	private static final Set<String> changeDateFields = Sets.newHashSet("FMODIFYTIME","FCREATETIME","FMODIFYDATE","FCREATEDATE");
	
	
	/** 
	   * Description: 导入数据到表中
	   * @param table 表名
	   * @param jsonArr 数据
	   * @param entity 实体名称
	   * @param infoMap 表字段属性
	   */
	@SuppressWarnings({"unchecked" })
	private static void importData(String table,JSONArray jsonArr,String entity,Map<String, ImportDataInfo> infoMap)
	{
		//获取字段名称数据
		List<String> columnNames= JSONObject.parseArray(((JSONArray) jsonArr.get(0)).toJSONString(), String.class);				
		// Keeps only header columns that exist in the target table, since infoMap is keyed by
		// upper-cased column names; the row loop skips the same columns, so value count equals
		// placeholder count.
		List<String> newColumnNames = columnNames.stream().filter(p->infoMap.containsKey(p)).collect(Collectors.toList());
		String fields = String.join(",", newColumnNames);
		StringBuilder strflag = new StringBuilder();
		for(String col:newColumnNames){
			strflag.append("?,");
		}
		// Drops the trailing comma, e.g. three columns give "?,?,?"; if no header column matches
		// the table, strflag is empty and substring throws.
		String conditions=strflag.substring(0, strflag.length()-1);
		String sql="insert into "+table+" ("+fields+")  values ("+conditions+")";
		List<Object[]> conditionList=new ArrayList<>(10);
		List<Object> vList=new ArrayList<>(newColumnNames.size());
		// Row 0 is the header, so data starts at index 1; null or empty rows are skipped.
		for(int i=1;i<jsonArr.size();i++) {
			JSONArray jsonArray = (JSONArray)jsonArr.get(i);
			if(null!=jsonArray&&jsonArray.size()>0) {
				// vList is reused for each row; toArray below copies it, so every batch entry
				// stays independent.
				vList.clear();
				for (int j = 0; j <jsonArray.size(); j++) {
					Object value = (String) jsonArray.get(j);
					// Index j refers to the full header, not the filtered list, so each row must
					// be aligned with row 0.
					String field=columnNames.get(j);
					if(infoMap.get(field)==null) {
						continue;
					}
					//处理非空字段
					if(value==null&&nullAble.contains(infoMap.get(field).getNullAble())) {
						// A null in a NOT NULL column is filled: strings get the column default or
						// a single space, numbers the default or 0, dates the current time, other
						// types 0.
						if(strDataTypes.contains(infoMap.get(field).getDataType())) {
							 value =null!=infoMap.get(field).getDataDefault()? infoMap.get(field).getDataDefault() :" ";
						}else if(numDataTypes.contains(infoMap.get(field).getDataType())) {
							 value =null!=infoMap.get(field).getDataDefault()? infoMap.get(field).getDataDefault() :0;
						}else if(dateDataTypes.contains(infoMap.get(field).getDataType())) {
							 value =getSQLDate(TimeServiceHelper.now());
						}else {
							 value=0;
						}
					}
					//处理数字类型
					if(value!=null&&numDataTypes.contains(infoMap.get(field).getDataType())) {
						// Scale arrives as text from getDataInfo. Scale "0" gives a Long ("42"
						// becomes 42L); scale "2" gives a BigDecimal with trailing zeros stripped
						// ("1.50" becomes 1.5); any other scale keeps the BigDecimal built from
						// the double.
						if("0".equals(infoMap.get(field).getScale())) {
							value=Long.valueOf(value.toString());
						}else if("2".equals(infoMap.get(field).getScale())) {
							value =BigDecimal.valueOf(Double.parseDouble(value.toString())).stripTrailingZeros();
						}else {
							value =BigDecimal.valueOf(Double.parseDouble(value.toString()));
						}
					}
					//处理小数类型
					if(value!=null&&decDataTypes.contains(infoMap.get(field).getDataType())) {
						value =BigDecimal.valueOf(Double.parseDouble(value.toString()));
					}
					// 处理日期类型
					if(value!=null&&dateDataTypes.contains(infoMap.get(field).getDataType())) {
						// Date values must be "yyyy-MM-dd HH:mm:ss"; anything else aborts with
						// KDBizException from strToDate.
						value=strToDate(value.toString());
					}
					//已这几个字段特殊处理
					if(changeDateFields.contains(field)) {
						// Applied after type conversion, so audit times and creator/modifier ids
						// reflect the importing session, not the archive.
						value=getSQLDate(TimeServiceHelper.now());
					}else if("fcreatorid".equalsIgnoreCase(field)||"fmodifierid".equalsIgnoreCase(field)){
						value=Long.valueOf(RequestContext.get().getUserId());
					}
					//对bcm_model 特殊处理创建人 	修改人 	数据源
					if("t_bcm_model".equalsIgnoreCase(table)) {
						if("fdatasource".equalsIgnoreCase(field)) {
							 // The model number comes from the first data row only; that cube's
							 // catalog cache is cleared before an OLAP data source is chosen, and
							 // a result of 0 aborts the whole import.
							 int index=((JSONArray) jsonArr.get(0)).indexOf("FNUMBER");
							 if(index!=-1) {
								 String cubeName=((JSONArray) jsonArr.get(1)).getString(index);
								 ModelDataClearUtils.reMoveCatalogCache(cubeName);
								 Long dataSource = OlapServiceHelper.selectDatasource(true);
								 if(dataSource.equals(0L)) {
									 throw new KDBizException(ResManager.loadKDString("无可用的OLAP服务，请联系系统管理员配置后重试。", "ImportJsonServiceHelper_1", "fi-bcm-business"));
								 }
								 value=dataSource;
							 }
						}else if("fcreatorid".equalsIgnoreCase(field)||"fmodifierid".equalsIgnoreCase(field)){
							value=Long.valueOf(RequestContext.get().getUserId());
						}
					}
					// A null value is still added so positions stay aligned with the placeholders.
					vList.add(value);}	
				conditionList.add(vList.toArray());
			}
		}
		// Existing rows with the same keys are deleted right before the insert, so importing the
		// same archive again replaces rows instead of duplicating them; with no data rows nothing
		// is deleted or inserted.
		if(conditionList.size()>0) {
			 deleteBatch(jsonArr,table,entity,infoMap);
			 DB.executeBatch(BCMConstant.DBROUTE, sql, conditionList);
		 }
	}
	/**
	 * Entry point for saving the archive. Entities with no data, and bcm_modelperm, are skipped;
	 * changeModelPerm writes that entity itself. Each table is imported at most once across all
	 * entities, tracked by lower-cased name, and tables that are empty in the JSON or absent from
	 * the database are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static void importSave(String json) {
		JSONObject jsonObject = JSONObject.parseObject(json,Feature.OrderedField);
		Set<String> getAllEntityTable = ModelDataClearUtils.getAllEntityTable();
		 Set<String> executeTables=new HashSet<>(64);
		 Map<String, ImportDataInfo> infoMap;
		    for(String strEntityName:getAllEntityTable) {
		    	JSONObject entityData = jsonObject.getJSONObject(strEntityName);
			    if(entityData==null ||entityData.isEmpty()||"bcm_modelperm".equals(strEntityName)) {
			    	continue;
			    }
			    /*导入数据到表中    设置导入表字段缓存*/
			    for (Map.Entry<String, Object> entry : entityData.entrySet()) {
			    	   String table= entry.getKey();
			    	   if(executeTables.contains(table.toLowerCase(Locale.ENGLISH))) {
			    		   continue;
			    	   }
			   		   JSONArray jsonArr =(JSONArray)entry.getValue();
			   		   if(jsonArr.isEmpty()||!DB.exitsTable(BCMConstant.DBROUTE, table)) {
			   			   continue;
			   		   }
				       List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, table);
				       // Metadata keys are upper-cased, so header names must match the column
				       // names in upper case.
				       infoMap = getDataInfo(table.toUpperCase(Locale.ENGLISH),columnNames);
					   importData(table, jsonArr,strEntityName,infoMap);
					   executeTables.add(table.toLowerCase(Locale.ENGLISH));
		       }  	
		    }
		   
	}
	
    /**
     * 获取表字段属性
     * @param table
     * @return
     */
	private static Map<String, ImportDataInfo> getDataInfo(String table, List<String> columnNames){
		// Runs a select over the listed columns only to read ResultSetMetaData; rows are never
		// fetched. Nullability 0 (no nulls) maps to "N", anything else to "Y"; precision and scale
		// are stored as strings, and no default value is set here.
		Map<String,ImportDataInfo> dataMap=new HashMap<String, ImportDataInfo>(20);
		String sql = "select "+StringUtil.join(columnNames.toArray(), ",")+" from " +table;
		DB.query(BCMConstant.DBROUTE, sql, x->{
			ResultSetMetaData metaData = x.getMetaData();
			int columnCount = metaData.getColumnCount();
			for (int i = 1; i <= columnCount; i++) {
			String columnType = metaData.getColumnTypeName(i);
			String columnName = metaData.getColumnName(i);
			int isNullable =  metaData.isNullable(i);
			int scale =  metaData.getScale(i);
			int precision = metaData.getPrecision(i); 
			String nullable = 0==isNullable?"N":"Y";
			ImportDataInfo info = new ImportDataInfo();
			info.setColumnName(columnName.toUpperCase(Locale.ENGLISH));
			info.setDataType(columnType);
			info.setNullAble(nullable);
			info.setDataLength(precision+"");
			info.setScale(scale+"");
			dataMap.put(columnName.toUpperCase(Locale.ENGLISH), info);
		   }
		   // The callback's return value is unused; dataMap is filled as a side effect.
		   return null;
		});   
		return dataMap;
	}
	
	

	/**
	 * 归档模型创建后，删除对应权限数据，对权限进行修改
	 * 
	 * @param json 导入的json数据
	 */
	public static String changeModelPerm(String json) {
		// Reads the model FID from the first t_bcm_model row, loads or creates its bcm_modelperm
		// record, resets audit fields to the current user and time and replaces all entries with a
		// single one. Returns the model id as text, or null when the header has no FID.
		JSONObject jsonObject = JSONObject.parseObject(json,Feature.OrderedField);
		JSONObject modelObj = (JSONObject) jsonObject.get("bcm_model");
		JSONArray model = (JSONArray) modelObj.getJSONArray("t_bcm_model").get(0);
		int index=model.indexOf("FID");
		if(index!=-1) {
			Long modelid =Long.parseLong(((JSONArray) modelObj.getJSONArray("t_bcm_model").get(1)).getString(index));
			QFilter filter = new QFilter("model","=", modelid);
			DynamicObject modelPerm = BusinessDataServiceHelper.loadSingle("bcm_modelperm", "id,model,createtime,modifytime,creator,modifier,username,modelpermentry,modelpermentry.seq,modelpermentry.etype,modelpermentry.eusers", new QFilter[] { filter });
			if(modelPerm == null) {
				modelPerm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
				modelPerm.set("id", DBServiceHelper.genGlobalLongId());
				modelPerm.set("model",modelid);
			}
			
			RequestContext tx = RequestContext.get();
			String userId = tx.getUserId();
			Date time = getSQLDate(TimeServiceHelper.now());
			modelPerm.set("createtime",time);
			modelPerm.set("modifytime", time);
			modelPerm.set("creator", userId);
			modelPerm.set("modifier", userId);
			modelPerm.set("username", tx.getUserName());
			DynamicObjectCollection permEntrys = modelPerm.getDynamicObjectCollection("modelpermentry");
			// Clears prior entries so only the entry added below remains.
			permEntrys.clear();
			//导入用户不是未登录用户则只给当前用户分配权限，否则给ierp用户赋权
			if(!"0".equals(tx.getUserId())&&!StringUtils.isEmpty(tx.getUserId())){
				DynamicObject permEntry = new DynamicObject(permEntrys.getDynamicObjectType());
				permEntry.set("id", DBServiceHelper.genGlobalLongId());
				permEntry.set("seq", 2);
				permEntry.set("etype", "bos_user");
				permEntry.set("eusers", tx.getUserId());
				permEntrys.add(permEntry);
			}else {
				DynamicObject dyuser = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,name", new QFilter("number", "=", "13466739").toArray());
				Long ierpid = dyuser.getLong("id");
				String username = dyuser.getString("name");
				modelPerm.set("creator",ierpid);
				modelPerm.set("modifier", ierpid);
				modelPerm.set("username", username);
				
				DynamicObject permEntry1 = new DynamicObject(permEntrys.getDynamicObjectType());
				permEntry1.set("id", DBServiceHelper.genGlobalLongId());
				permEntry1.set("seq", 1);
				permEntry1.set("etype", "bos_user");
				permEntry1.set("eusers", ierpid);
				permEntrys.add(permEntry1);
			
			}
			// Saves the header and its entries together.
			SaveServiceHelper.save(new DynamicObject[] {modelPerm});
			return modelid+"";
		}else {
			return null;
		}
	
	}
	
	/**
	 * 相同编码权限数据赋权
	 */
	public static void addAllRootPermByUser(String modelid) {
		// A null id from changeModelPerm means there was no model, so nothing is granted.
		if(modelid!=null){
			BcmFunPermissionHelper.addAllRootPermByUser(String.valueOf(modelid), RequestContext.get().getUserId(), ApplicationTypeEnum.CM); // 赋权
		}
	}
	
	private static Date strToDate(String str) {
		// A new formatter per call, because SimpleDateFormat keeps mutable parsing state; a parse
		// failure becomes a KDBizException carrying the exception text.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date =null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		return getSQLDate(date);
	}
	
	

	private static Date getSQLDate(java.util.Date now) {
	
		// Keeps the full millisecond value, including time of day, although java.sql.Date prints
		// only the date part.
		return new Date(now.getTime());
	}

	/**
	 * CM创建归档模型    创建维度成员   创建自定义树信息
	 * @param json 导入的json数据
	 */
	public static void createCube(String json ) {
		// Creates the cube schema from the model row, then creates dimension members for every row
		// of t_bcm_dimension. Member numbers for a user-defined tree stored in
		// t_bcm_structofdefined are queried from saved bcm_userdefinedmembertree data, so
		// importSave must already have run; all other dimensions take numbers from their member
		// table in the JSON.
		JSONObject jsonObject = JSONObject.parseObject(json,Feature.OrderedField);
		JSONObject modelObj = (JSONObject) jsonObject.get("bcm_model");
		JSONObject dimensionObj = (JSONObject) jsonObject.get("bcm_dimension");
		
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		JSONArray model = (JSONArray) modelObj.getJSONArray("t_bcm_model").get(0);
		JSONArray model_L = (JSONArray) modelObj.getJSONArray("t_bcm_model_l").get(0);
		
		int idIndex = model.indexOf("FID");
		int numberIndex = model.indexOf("FNUMBER");
		int nameIndex = model_L.indexOf("FNAME");
		int shownumberIndex = model.indexOf("FSHOWNUMBER");
		// Model number, name and show number are all required; if any column is missing, no cube
		// or member is created.
		if(numberIndex!=-1&&nameIndex!=-1&&shownumberIndex!=-1) {
			String id=((JSONArray) modelObj.getJSONArray("t_bcm_model").get(1)).getString(idIndex);
			String cube_catalog = ((JSONArray) modelObj.getJSONArray("t_bcm_model").get(1)).getString(numberIndex);
			String name = ((JSONArray) modelObj.getJSONArray("t_bcm_model_l").get(1)).getString(nameIndex);
			String shownumber= ((JSONArray) modelObj.getJSONArray("t_bcm_model").get(1)).getString(shownumberIndex);
			
			dy.set("number", cube_catalog);
			dy.set("name", name);
			dy.set("shownumber", shownumber);
			OlapServiceHelper.createCubeSchemes(dy);
			//创建维度成员
			JSONArray dimensionArr = dimensionObj.getJSONArray("t_bcm_dimension");
			JSONArray dimension =(JSONArray)dimensionArr.get(0);
			int number = dimension.indexOf("FNUMBER");
			int dimensionidIndex=dimension.indexOf("FID");
			int  shortNumber= dimension.indexOf("FSHORTNUMBER");
			int  memberModel= dimension.indexOf("FMEMBERMODEL");
			int  memberTable= dimension.indexOf("FMEMBERTABLE");
			for(int i=1;i<dimensionArr.size();i++) {			
				String dimensionNumber = ((JSONArray) dimensionArr.get(i)).getString(number);
				String dimensionid=((JSONArray) dimensionArr.get(i)).getString(dimensionidIndex);
				String dimensionShortNumber=((JSONArray) dimensionArr.get(i)).getString(shortNumber);
				String dimensionModel=((JSONArray) dimensionArr.get(i)).getString(memberModel);
				String tableName=((JSONArray) dimensionArr.get(i)).getString(memberTable).toLowerCase(Locale.ENGLISH);
				// FMEMBERMODEL names the entity key in the JSON and FMEMBERTABLE, lower-cased, the
				// table key beneath it.
				JSONObject treeObj = (JSONObject) jsonObject.get(dimensionModel);
				JSONArray tableArr=(JSONArray) treeObj.get(tableName);
				JSONArray tableArrNum=(JSONArray) tableArr.get(0);
				int numIndex=tableArrNum.indexOf("FNUMBER");
				int longnumIndex=tableArrNum.indexOf("FLONGNUMBER");
				
				Set<Object> numbers = new HashSet<Object>(tableArr.size());
				//特殊处理层次和表名字段
				if(dimensionModel.equals("bcm_userdefinedmembertree")&&"t_bcm_structofdefined".equals(tableName)) {
					QFilter fdimensionid=new QFilter("dimension", "=", Long.valueOf(dimensionid));
					QFilter fmodelid=new QFilter("model", "=", Long.valueOf(id));
					DynamicObjectCollection col = QueryServiceHelper.query("bcm_userdefinedmembertree", "number,parent", new QFilter[] { fmodelid, fdimensionid });
					Set<String> userdefined=new HashSet<String>(16);
					for(DynamicObject dynamicObject:col) {
						userdefined.add(dynamicObject.getString("number"));
					}
					OlapServiceHelper.batchCreateDimensionSchemes(cube_catalog, dimensionNumber,dimensionShortNumber, userdefined.toArray(new String[0]));
				}else {
					for(int j=1;j<tableArr.size();j++) { 
						numbers.add(((JSONArray) tableArr.get(j)).getString(numIndex));
						// Entity trees also send a number derived from each member's long number
						// by OlapPresetHelper.getDeriveNum; the set drops duplicates.
						if(dimensionModel.equals("bcm_entitymembertree")) {
							numbers.add(OlapPresetHelper.getDeriveNum(((JSONArray) tableArr.get(j)).getString(longnumIndex)));
						}
					
					}
					OlapServiceHelper.batchCreateDimensionSchemes(cube_catalog, dimensionNumber,dimensionShortNumber,numbers.toArray(new String[0]));
				
				}		
			}
	}
}
	/**
	 * Returns the model number from the first t_bcm_model row, or null when the header lacks
	 * FNUMBER.
	 */
	public static String getCubeName(String json) {
		JSONObject jsonObject = JSONObject.parseObject(json, Feature.OrderedField);
		JSONObject modelObj = (JSONObject) jsonObject.get("bcm_model");
		JSONArray model = (JSONArray) modelObj.getJSONArray("t_bcm_model").get(0);
		int index=model.indexOf("FNUMBER");
		if(index!=-1) {
			return  ((JSONArray) modelObj.getJSONArray("t_bcm_model").get(1)).get(index).toString();
		}else {
			return null;
		}
	}
	
	/**
	 * json文件转字符串
	 * @param fileUrl
	 * @return
	 */
	public static String loadTextFileString(String fileUrl) {
		// Reads configKey and id from the URL query, fetches the content from the temp file cache,
		// reads it in 8 KB chunks up to 500 MB and decodes it as UTF-8. Any failure while reading
		// is rethrown as KDBizException.
		TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream inStream = null;
		int len = 0;
		byte[]bt;
		try {
	        String[] queryParams = (new URL(fileUrl)).getQuery().split("&");
	        Map<String, String> downloadFileParams = new LinkedHashMap<>(queryParams.length);
	        for (String queryParam : queryParams) {
	            // Each parameter is split on "="; one without "=" throws and is reported through
	            // the catch below.
	            String[] p = queryParam.split("=");
	            downloadFileParams.put(p[0], p[1]);
	        }

	        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
	        inStream = content.getInputStream();
	        final int maxLen = 500*1024*1024;
	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        byte[] buffer = new byte[8192];
	        int temp;
			  
	        while ((temp = inStream.read(buffer)) != -1){
				  // Compares against the remaining room instead of len + temp, so the check cannot
				  // overflow; e.g. with 100 bytes left, an 8192-byte read throws.
				  if (temp > maxLen - len) {
					  throw new IOException("file size exceeds " + maxLen + " bytes");
				  }
				  out.write(buffer, 0, temp);
				  len += temp;
			  }
	        bt = out.toByteArray();
		} catch (Exception e) {
			throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
		}finally {
			// Errors on close are ignored so they do not hide the result or the earlier exception.
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception e) {
			}
		}
		try {
			// len equals bt.length here, since every byte written was also counted.
			return new String(bt,0,len,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new KDBizException(e,
					ErrorCodeUtils.getSystemErrorCode(ResManager.loadKDString("字符集无法识别", "ImportJsonServiceHelper_2", "fi-bcm-business")));
		}		
	}
	
	
	/** 
	   * Description:表数据删除实现
	   */
	private static void deleteBatch(JSONArray jsonArr,String table,String entityName, Map<String, ImportDataInfo> infoMap) {
		// When the table is the entity's main table, rows are removed through DeleteServiceHelper
		// using their FID values, parsed as Long when possible and kept as text otherwise. Other
		// tables are cleared by direct SQL on the first key column present, in the order FPK, FID,
		// FENTRYID, DETAILID; e.g. a header with FID and FENTRYID deletes by FID. With none of
		// these, nothing is deleted.
		String tableName = EntityMetadataCache.getDataEntityType(entityName).getAlias();
	    if (table.equalsIgnoreCase(tableName)) {
	        Object[] ids = new Object[jsonArr.size()];
	        int j = 0;
	        int index=((JSONArray) jsonArr.get(0)).indexOf("FID");
			if(index!=-1){
				 for(int i=1;i<jsonArr.size();i++) {
				  try {
		              ids[j] =Long.valueOf(((JSONArray) jsonArr.get(i)).getString(index));
					}catch (Exception e) {
						ids[j] =((JSONArray) jsonArr.get(i)).getString(index);
					}
		              j++;
		          }
			 }
	         
	         // Returns early so the main table never takes the direct-SQL path.
	         DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityName), ids);
	         return;
	     }
	    
		int fpkIndex = ((JSONArray) jsonArr.get(0)).indexOf("FPK");
		int entryIdIndex = ((JSONArray) jsonArr.get(0)).indexOf("FENTRYID");
		int fidIndex = ((JSONArray) jsonArr.get(0)).indexOf("FID");
		int detailIdIndex = ((JSONArray) jsonArr.get(0)).indexOf("DETAILID");
		String fieldName = null;
		int fieldIndex = -1;
		if (fpkIndex != -1) {
			fieldName = "FPK";
			fieldIndex = fpkIndex;
		} else if (fidIndex != -1) {
			fieldName = "FID";
			fieldIndex = fidIndex;
		} else if (entryIdIndex != -1) {
			fieldName = "FENTRYID";
			fieldIndex = entryIdIndex;
		} else if (detailIdIndex != -1) {
			fieldName = "DETAILID";
			fieldIndex = detailIdIndex;
		}
		if (fieldName != null) {
			List<Object> params = getPrimaryKeys(jsonArr, fieldIndex, fieldName,infoMap);
			if (!params.isEmpty()) {
				// One placeholder per key, e.g. three keys give "delete from t where FID
				// in(?,?,?)".
				String sql = String.format("delete  from %s where %s in(%s)", table, fieldName,
						Joiner.on(',').join(Lists.transform(params, p -> "?")));
				DB.execute(BCMConstant.DBROUTE, sql, params.toArray());
			}
		}
	}
	/**
	 * 获取主键值列表，数字类型字段转为Long
	 */
	private static List<Object> getPrimaryKeys(JSONArray jsonArr, int colIndex, String colName, Map<String, ImportDataInfo> infoMap) {
		// Collects key values from every data row, skipping nulls; numeric columns become Long,
		// others stay strings. colName is one of the upper-case key names, matching infoMap's
		// upper-cased keys.
		List<Object> ids = new ArrayList<>(jsonArr.size() - 1);
		Object realTypeVal = null;
		for (int i = 1; i < jsonArr.size(); i++) {
			String val = ((JSONArray) jsonArr.get(i)).getString(colIndex);
			if(val!=null) {
				if(numDataTypes.contains(infoMap.get(colName).getDataType())) {
					realTypeVal =Long.valueOf(val);
				}else {
					realTypeVal =val;
				}
				ids.add(realTypeVal);
			}
		}
		return ids;
	}

}
