/*
 * Validates a row's "shielddim" cell, a comma-separated list of dimension short codes. A non-null
 * value is accepted only when the row matches an existing record. Share storage then skips the
 * check, and dynamic or label storage is rejected. Any other storage type must list only short
 * codes the model defines; the short code of the dimension being imported is removed before the
 * comparison.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.google.common.collect.HashBiMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 可执行动态计算校验
 * 可执行动态计算公式中的维度格式支持：A,B,C,D
 */
public class ShieldRuleContentValidator extends AbstractDimensionImportValidator {

	
	@Override
	public Optional<String> validate(ImportBillData billData) {
		Optional<DynamicObject> dyOp = RowDataExtUtil.getExistingRecord(billData);
		Map<String, Object> data = billData.getData();
		Object shieldDim = data.get("shielddim");
		// With no existing record, any non-null shielddim is rejected, so the field can only be
		// set on members that already exist.
		if(dyOp.isPresent()) {
			if(shieldDim != null) {
				String storageType = (String) data.get("storagetype");
				if(StorageTypeEnum.SHARE.index.equals(storageType)) {
					return Optional.empty();
				} else if(StorageTypeEnum.DYNAMIC.index.equals(storageType) || StorageTypeEnum.LABEL.index.equals(storageType)) {
					return Optional.of(ResManager.loadKDString("动态计算或标签类型不可设置'不可执行动态计算维度'。",
			     			 "ShieldRuleContentValidator_3", "fi-bcm-formplugin", new Object[0]));
				} else {
					Set<String> systemDimShortNumberSet = getSystemHasDims();
			     	Set<String> excelDimShortNumberSet = excelDimsFormatFilter(shieldDim,getModelId(),getDimensionId());
			     	// containsAll on the filtered set means one unknown code is enough to reject
			     	// the whole row.
			     	if(!systemDimShortNumberSet.containsAll(excelDimShortNumberSet)) {
	     				return Optional.of(ResManager.loadKDString("维度简码不存在。",
	     				     	      "ShieldRuleContentValidator_1","fi-bcm-formplugin", new Object[0]));
	     			}
				}
			}
		} else {
			if (shieldDim != null){
				return Optional.of(ResManager.loadKDString("不可执行动态计算字段仅支持覆盖修改，不支持新增。",
						"ShieldRuleContentValidator_2", "fi-bcm-formplugin", new Object[0]));
			}
		}
        return Optional.empty();
	}
	
	/**
	 * Splits on commas without trimming, so "A, B" yields " B", which has to match a short code
	 * exactly. The current dimension's short code is found by inverting the model's
	 * short-code-to-number map with a Guava HashBiMap, which throws if two short codes map to one
	 * number. That code is then removed. Example: "A,B,C" while importing the dimension whose
	 * short code is B gives {A, C}.
	 */
	public static Set<String> excelDimsFormatFilter(Object srcExcelSets, Object modelId, long dimensionId) {
		String[] dims = ((String)srcExcelSets).split(",");
		Set<String> res = new HashSet<String>(Arrays.asList(dims));
		String modelNum = MemberReader.findModelNumberById(modelId);
		
		// 获取正向对照关系
		Map<String, String> dimShortNumber2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        
        HashBiMap<String, String> dimShortNUmberAndNum = HashBiMap.create(dimShortNumber2Num);
        
        // 通过维度id获取维度number
        String dimNum = MemberReader.getDimensionNumById(dimensionId);
        // 通过逆对照关系获取当前维度的简码
        String dimShortNum = dimShortNUmberAndNum.inverse().get(dimNum);
        
        res.remove(dimShortNum);
        
		return res;
	}
	
	/**
	 * The key set of the model's short-code-to-number map is the full set of short codes the model
	 * defines.
	 */
	private Set<String> getSystemHasDims() {
		String modelNumber = MemberReader.findModelNumberById(getModelId());
		Map<String, String> shortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
		return shortNumber2NumberMap.keySet();
	}
}
