/*
 * Validates rows that import extension members, whose longnumber is split on '!' into two segments
 * (a row that must carry grouptype "1" or "3", storage type "1" and data type "3") or three
 * segments (a row under such a parent, storage type "2"). After checking code, parent, permission
 * class and enum item, three-segment rows are checked against the parent's per-type limit through
 * checkMaxMappingField. That method also claims the first free column (textextN, numextN or
 * dateextN) for the member. It keeps per-thread state in ThreadCache, keyed by dimension id and by
 * dimension id plus parent number. Later rows in the same thread therefore see columns already
 * claimed by earlier rows.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.extend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 扩展字段基础校验器
 */
public class ExtendsCommonValidator extends AbstractDimensionImportValidator {
	
	/**
	 * checkMaxMappingField sets its local type to one of these tags, which selects the limit, the
	 * cached list and the prefix used for the row.
	 */
	private static final String EXTFIELD_NUM = "ExtField_Num";
	private static final String EXTFIELD_TEXT = "ExtField_Text";
	private static final String EXTFIELD_DATE = "ExtField_Date";
	
	/**
	 * Claimed column names are prefix plus a 1-based position, for example "textext" + 3 gives
	 * textext3.
	 */
	private static final String textPrefix = "textext";
	private static final String numPrefix = "numext";
	private static final String datePrefix = "dateext";
	
	
	

    @Override
	public Optional<String> validate(ImportBillData bill) {
		Map<String, Object> data = bill.getData();
		Long dimId = ImportContextHolder.getImportContext().getImportDimension().getLong("id");
		String number = data.get("number").toString();
    	String longnumber = data.get("longnumber").toString();
    	// The parent cell is parsed as JSON and its "number" entry is compared with the longnumber
    	// segments below.
    	String parentNum = SilentJSONUtils.cast(data.get("parent").toString(),LinkedHashMap.class).get("number").toString();
    	String datatype = String.valueOf(data.get("datatype"));
    	// Operate on longnumber
    	
    	String[] longSplits = longnumber.split(String.valueOf('!'));
    	
    	
    	// Example: "G01!F01" has two segments; "ROOT!G01!F01" has three, and then number must
    	// equal F01 and the parent G01.
    	if(longSplits.length < 2 || longSplits.length > 3) {
    		return Optional.of(ImportMsgUtils.longnumberFormatIllegal());
    	}
    	if(!number.equals(longSplits[longSplits.length-1])) {
    		// 校验编码是否与longnumber的最后一位一致
    		return Optional.of(ImportMsgUtils.longnumberOfNumFormatIllegal());
    	}
    	
    	if(!parentNum.equals(longSplits[longSplits.length-2])){
    		// 校验父节点编码是否与longnumber的倒数第二位一致
    		return Optional.of(ImportMsgUtils.longnumberOfParNumFormatIllegal());
    	}
    	// The length check runs only after the longnumber checks, so format errors are reported
    	// first.
    	if(RowDataExtUtil.checkNumberLength(bill)) {
        	return Optional.of(ImportMsgUtils.tooLongOfNumber());
        }
    	// Operate on data
    	if(longSplits.length == 2) {
    		// 存储方式
    		if(!"1".equals(data.get("storagetype").toString())) {
    			return Optional.of(ImportMsgUtils.bizStoreTypeFormatIllegal());
    		}
    		// 数据类型
    		if(!"3".equals(data.get("datatype").toString())){
    			return Optional.of(ImportMsgUtils.bizDatatypeFormatIllegal());
    		}
    		// 分组类型
    		if(Objects.isNull(data.get("grouptype"))) {
    			return Optional.of(ImportMsgUtils.groupTypeIllegal());
    		}else {
    			if(!"1".equals(data.get("grouptype").toString()) && !"3".equals(data.get("grouptype").toString())){
    				return Optional.of(ImportMsgUtils.groupTypeValueIllegal());
    			}
    		}
    		
    	}else {
    		// 校验存储方式字段
    		if(!"2".equals(data.get("storagetype").toString()))
    			return Optional.of(ImportMsgUtils.fieldStoreTypeFormatIllegal());
    	}
    	
    	// 权限类
		if (data.get("permclass") != null) {
			
			// A blank permclass cell is skipped; a non-blank one must name a permission class that
			// BatchImportReadOnlyCache finds for the model.
			if(!StringUtils.isEmpty(String.valueOf(data.get("permclass")))) {
				String permNumber = SilentJSONUtils.cast(data.get("permclass").toString(),LinkedHashMap.class).get("number").toString();
				DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getPermClass(permNumber, getModelId());
				if (modelNumberClassEntity == null) {
				    return Optional.of(ImportMsgUtils.importInvalidPermClass());
				}
			}
		}
    	//枚举项
		if(data.get("enumitem") != null && StringUtils.isNotEmpty(String.valueOf(data.get("enumitem")))){
			String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(),LinkedHashMap.class).get("name").toString();
			DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getEnumItem(enumName, dimId);
			if (modelNumberClassEntity == null) {
				return Optional.of(ImportMsgUtils.importInvalidEnumItem());
			}
		}else if("6".equals(datatype)) {
			return Optional.of(ImportMsgUtils.importInvalidEnumItemValue());
		}
   		
    	// The member id keys the column mapping that checkMaxMappingField stores in ThreadCache.
    	long memId = Long.parseLong(data.get("id").toString());
    	
    	// 校验上限
    	if(longSplits.length == 3) {
    		// 校验上限，判定存在数据的方法
    		
    		Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
    		if(existingDy.isPresent()) {
    			// 已存在的成员
	    		DynamicObject dynamicObject = existingDy.get();
	    		
	    		String oldDatatype = dynamicObject.getString("datatype");
	    		// For an existing member, the limit, column and data checks run only when the data
	    		// type changes; an unchanged type passes without them.
	    		if(!datatype.equals(oldDatatype)) {
		    		// An enum type "6" is replaced by its enum item's own datatype, so the pool is
		    		// chosen by that datatype.
		    		if("6".equals(datatype)) {
		    			// 根据枚举项获取映射值
		    			String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(),LinkedHashMap.class).get("name").toString();
		    			datatype = BatchImportReadOnlyCache.getEnumItem(enumName, dimId).getString("datatype");
					}
		    		// 校验该维度非共享节点的上限， 若存在共享则校验共享节点的上限
	    			List<DynamicObject> shareMembers = PersistProxy.instance.listShareMembers(ImportHelper.getNumber(dynamicObject));
	    			for(DynamicObject shareMember : shareMembers) {
	    				long shareId = shareMember.getLong("id");
	    				String shareParNum = shareMember.getString("parent.number");
	    				// 判定共享节点对应父节点的上限是否符合
	    				if(!checkMaxMappingField(datatype, shareId,shareParNum,dimId)) {
		    				return Optional.of(ImportMsgUtils.importOverstepMaxLimitOfShare());
	    				}
	    			}
	    			// 非共享节点
	    			if(!checkMaxMappingField(datatype, memId, parentNum,dimId)) {
	    				return Optional.of(ImportMsgUtils.importOverstepMaxLimit());
	    			}
	    			// Even within the limits, a type change is refused when business data already
	    			// refers to the member.
	    			if(checkHavedData(data)) {
	    				return Optional.of(ImportMsgUtils.importInvalidDatatype());
	    			}
	    		}
    		// 成员不存在，直接校验上限
    		} else if (longSplits.length == 3) {
    			
    			// Same enum-to-datatype replacement as for existing members, for a member not yet
    			// stored.
    			if("6".equals(datatype)) {
	    			// 根据枚举项获取映射值
	    			String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(),LinkedHashMap.class).get("name").toString();
	    			datatype = BatchImportReadOnlyCache.getEnumItem(enumName, dimId).getString("datatype");
	    		}
    			
    			if(!checkMaxMappingField(datatype, memId, parentNum,dimId)) {
    				return Optional.of(ImportMsgUtils.importOverstepMaxLimit());
    			}
    			// Runs after checkMaxMappingField, which has stored this member's column name
    			// (empty for a grouptype "3" parent) in ThreadCache under dimId. That name and the
    			// parent's grouptype go to ExtDimensionHelper.checkIsExistOfField, and a false
    			// result rejects the row.
    			DynamicObject parGroupType = PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(parentNum)).get(0);
    			// 在当前单次sheet线程中获取到维度id+mem id，获取该id对应当前维度下该节点的扩展字段，判定其对应的父节点的类型是否符合，若不符合，则返回错误
    			if(ThreadCache.get(dimId) != null) {
    				if(((Map<Long,String>)ThreadCache.get(dimId)).get(memId) !=null) {
    				String fieldName = ((Map<Long,String>)ThreadCache.get(dimId)).get(memId);
    					if(!ExtDimensionHelper.checkIsExistOfField(fieldName, parGroupType.getString("grouptype"))) {
    						return Optional.of(ImportMsgUtils.fieldNameIsNull());
    					}
    				}
    			}
    		}
    	}
    	
       return Optional.empty();
	}
    
    /**
     * Either kind of reference counts: extension data found by member id under the model's
     * shownumber and the row's extparent, or invest extension members found by number.
     */
    private boolean checkHavedData(Map<String, Object> data) {
    	// 1、获取导入模型
    	String shownumber = ImportContextHolder.getImportContext().getImportModel().getString("shownumber");
    	long memId = Long.parseLong(data.get("id").toString());
    	String number = data.get("number").toString();
		// 2、判定是否存在业务数据的引用情况
    	boolean existDataOfExt = ExtDataServiceHelper.isExistDataOfExt(shownumber,Collections.singletonList(memId),(DynamicObject)data.get("extparent"));
    	boolean existDataOfInvestExtMem = ExtDataServiceHelper.isExistDataOfInvestExtMem(shownumber,"",Collections.singletonList(number));
    	return existDataOfExt || existDataOfInvestExtMem;
    }
    
	/**
     * 通过最大值限制判断母型对应字段
     */
    private boolean checkMaxMappingField(String datatype,long id,String parentNum,long dimId) {
    	// Returns false when the parent's pool for the row's data type is full; otherwise it
    	// claims a column for the member. Used columns include existing children whose own
    	// datatype is in the pool, enum children whose enum item datatype is in the pool, and
    	// columns already claimed in this thread for the same dimension and parent.
    	List<String> dataFieldArray = new ArrayList<>();
    	List<String> txts = new ArrayList<String>(16);
    	List<String> nums = new ArrayList<String>(16);
    	List<String> dates = new ArrayList<String>(16);
    	Map<Long, String> id2Mapping = new HashMap<>(16);
    	// id2Mapping is the thread-wide map from member id to column name for this dimension. A
    	// fresh map is used on the first call and is stored back at the end.
    	if(ThreadCache.get(dimId) != null) {
    		id2Mapping = (Map<Long, String>) ThreadCache.get(dimId);
    	}
    	String type = "";
    	
    	DynamicObject parGroupType = PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(parentNum)).get(0);
    	
    	String grouptype = parGroupType.getString("grouptype");
    	
    	// A grouptype "3" parent maps the member to an empty column name, which the caller later
    	// reads back from ThreadCache.
    	if("3".equals(grouptype)) {
    		// 分组类型为3时，无需对文本、数值、日期等上限进行判定
    		id2Mapping.put(id, "");
    		return true;
    	}
    	
    	Integer numMax = 0;
		Integer textMax = 0;
		Integer dateMax = 0;
    	// Only the returned tuple is used: p1 is the number limit, p2 the text limit and p3 the
    	// date limit for the parent's group type.
    	Tuple<Integer, Integer,Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax,grouptype);
    	numMax = tuple.p1;
    	textMax = tuple.p2;
    	dateMax = tuple.p3;
    	
    	List<DynamicObject> childDy = BatchImportReadOnlyCache.getDatatype(dimId,parentNum);
    	List<String> dataTypeEnums = new ArrayList<String>(16);
    	// Currency, uncurrency, proportion and default share the number pool; text and date each
    	// have their own. Any other datatype leaves type empty, so no pool branch runs, and the
    	// method stores the caches and returns true.
    	if(datatype.equals(DataTypeEnum.TXT.getOIndex())) {
    		dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
    		
    		dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax);
    		type = EXTFIELD_TEXT;
    	}else if(datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || 
    			datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex()) || 
    			datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || 
    			datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
    		dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(),DataTypeEnum.UNCURRENCY.getOIndex(),DataTypeEnum.PROPORTION.getOIndex(),DataTypeEnum.DEFAULT.getOIndex()));
    		dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax);
    		type = EXTFIELD_NUM;
    	}else if(datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
    		dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
    		dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax);
    		type = EXTFIELD_DATE;
    	}
    	
    	
    	List<DynamicObject> results = null;
    	if(childDy == null) {
    		results = new ArrayList<DynamicObject>(0);
    	}else {
    		// Existing children count toward the pool by their own data type; enum children are
    		// counted below through their enum item's data type.
    		results = childDy.stream().filter(x -> dataTypeEnums.contains(x.getString("datatype"))).collect(Collectors.toList());
    	}
    	
    	// fieldmapped starts with the columns of matching children. Enum children and cached
    	// claims are appended to it, and the free column is sought against it.
    	List<String> fieldmapped = results.stream().map(x -> (String)x.get("fieldmapped")).collect(Collectors.toList());
    	
    	List<DynamicObject> enumDatatypes = BatchImportReadOnlyCache.getEnumDatatype(dimId);
    	
    	List<DynamicObject> enumDatas = null;
    	if(childDy == null) {
    		enumDatas = new ArrayList<DynamicObject>(0);
    	}else {
    		// Enum children whose enum item data type matches the pool are added here.
    		enumDatas = childDy.stream().filter(out -> enumDatatypes.stream().anyMatch(in -> out.getLong("enumitem.id") == in.getLong("id")))
					 				  .filter(dt -> dataTypeEnums.contains(dt.getString("enumitem.datatype")))
					 				  .collect(Collectors.toList());
    	}
    	
    	int sum = results.size();
    	if(enumDatas != null && enumDatas.size() > 0) {
    		sum += enumDatas.size();
 		   fieldmapped.addAll(enumDatas.stream().map(x -> (String)x.get("fieldmapped")).collect(Collectors.toList()));
    	}
    	
    	// 在缓存中获取已有的文本、数字、日期映射字段
		   Object texts = ThreadCache.get(dimId+parentNum+"txts");
		   Object numes = ThreadCache.get(dimId+parentNum+"nums");
		   Object dat   = ThreadCache.get(dimId+parentNum+"dates");
		   if(texts != null) txts = (List<String>) texts;
		   if(numes != null) nums = (List<String>) numes;
		   if(dat != null) dates = (List<String>) dat;
		   if(EXTFIELD_TEXT.equals(type)) {
	    		sum += txts.size();
	    		fieldmapped.addAll(txts);
	    		// The test is >=. Example: with textMax 5 and 4 columns in use, the row passes and
	    		// claims a column, making 5, so the next text row under this parent fails.
	    		if(sum >= textMax) {
	    			return false;
	    		}
	    		
	    		// 在剔除的映射字段，在sql字段集合中找到没有被映射的第一个字段
	    		for(int i=1;i<=dataFieldArray.size();i++) {
	    			if(!fieldmapped.contains(dataFieldArray.get(i-1))) {
	    				id2Mapping.put(id,textPrefix+i);
	    				txts.add(textPrefix+i);
	    				break;
	    			}
	    		}
	    	
	    	}else if(EXTFIELD_NUM.equals(type)) {
	    		sum += nums.size();
	    		fieldmapped.addAll(nums);
	    		if(sum >= numMax) {
	    			return false;
	    		}
	    		
	    		// Same first-free scan over the number pool.
	    		for(int i=1;i<=dataFieldArray.size();i++) {
	    			if(!fieldmapped.contains(dataFieldArray.get(i-1))) {
	    				id2Mapping.put(id,numPrefix+i);
	    				nums.add(numPrefix+i);
	    				break;
	    			}
	    		}
	    	}else if(EXTFIELD_DATE.equals(type)) {
	    		sum += dates.size();
	    		fieldmapped.addAll(dates);
	    		if(sum >= dateMax) {
	    			return false;
	    		}
	    		
	    		// 在剔除的映射字段，在sql字段集合中找到没有被映射的第一个字段
	    		for(int i=1;i<=dataFieldArray.size();i++) {
	    			if(!fieldmapped.contains(dataFieldArray.get(i-1))) {
	    				id2Mapping.put(id,datePrefix+i);
	    				dates.add(datePrefix+i);
	    				break;
	    			}
	    		}
	    	}
		   
	    	// Writing all four entries back lets later rows in the same thread see this claim. The
	    	// caller's ThreadCache.get(dimId) lookup depends on this having run first.
	    	ThreadCache.put(dimId, id2Mapping);
	    	ThreadCache.put(dimId+parentNum+"txts", txts);
	    	ThreadCache.put(dimId+parentNum+"nums", nums);
	    	ThreadCache.put(dimId+parentNum+"dates", dates);
    	return true;
    }
    
}
