/*
 * A member defined by a colon-separated common-field string instead of a stored member: the string
 * is kept as the number and the id is null. Its display name and its getDimMember map are built by
 * CreateCommonFieldUtil from the parts of that string. Ids are resolved through the dimension's
 * member model, with the model id converted from text by LongUtil.
 */
package kd.fi.bcm.business.scheme.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;

public class PrefPropertyDimensionMember extends AbstractDimensionMember implements Serializable {
	private String commonField;


	public PrefPropertyDimensionMember(Dimension dimension, String commonField,int scope) {
		// The id passed up is null, which is why getDimMember is overridden below instead of using
		// the inherited version.
		super(dimension, commonField,null, scope);
		this.commonField = commonField;
	}


	@Override
	public Set<String> resolveItems(String modelId) {
		return null;
	}

	@Override
	public Set<Long> resolveItemIds(String modelId) {

		// The model id arrives as text and is converted to a Long before the lookup.
		return CreateCommonFieldUtil.analysisCommonFiled(dimension.getMembermodel(),commonField,LongUtil.toLong(modelId));
	}

	public String getName(){
		// Splits on every colon; all the resulting parts go to CreateCommonFieldUtil.getName.
		String[] strs = commonField.split(":");
		return CreateCommonFieldUtil.getName(strs);
	}

	public String getCommonField() {
		return commonField;
	}

	@Override
	public String toString(Map<String, String> dimensionMemberMap) {

		StringBuilder sb = new StringBuilder();
		sb.append(getName());
		if (this.scope != 0 && this.scope != 10) {
			sb.append(ResManager.loadKDString("的", "SysPropertyDimensionMember_0", "fi-bcm-business", new Object[0]))
					.append(RangeEnum.getRangeByVal(this.scope).getName());
		}
		sb.append(';');
		return sb.toString();
	}

	@Override
	public Map<String, String> getDimMember() {

		Map<String,String> map = new HashMap<>();
		// strs[1] is read below, so commonField must contain at least one colon.
		String[] strs = commonField.split(":");

		String pid = CreateCommonFieldUtil.getField(strs[0], dimension.getMembermodel());
		
		// For commonField "a:b", pid is getField("a", member model) and the id is pid followed by
		// "b"; the scope is always reported as "10", whatever this.scope holds.
		map.put("id",pid+strs[1]);
		map.put("scope","10");
		map.put("number",commonField);
		map.put("name",CreateCommonFieldUtil.getName(strs));
		map.put("pid",pid);

		return map;
	}
}
