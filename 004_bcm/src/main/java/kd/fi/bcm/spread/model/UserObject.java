/*
 * Keyed bag of extra data attached to a spreadsheet row, column or cell, built on HashMap so any
 * key can be stored. Dimension members collect in a list under KEY_DIM_FLAG, created on first use.
 * Assist members are flattened to a string under DIM_ASSIST and parsed back into new Dimension and
 * DimMember objects. A redirect flag is held by the mere presence of MEMB_HASREDIRECT.
 */
package kd.fi.bcm.spread.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;

/**
 * 电子表格模型行/列user属性
 *  
 */
public class UserObject extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public UserObject(int size) {
		super(size);
	}

	public UserObject() {
		this(0);
	}

	public Object getUserObject(String key) {
		return get(key);
	}

	public void setUserObject(String key, Object val) {
		put(key, val);
	}

	public void clearAllUserObject() {
		clear();
	}

	/**
	 * 添加维度
	 *
	 */
	public void addDim2UserObject(IDimMember dim) {
		// Creates the list lazily, so the key stays absent until the first member arrives;
		// duplicates are appended as given.
		if (!containsKey("KEY_DIM_FLAG"))
			put("KEY_DIM_FLAG", new ArrayList<IDimMember>());
		((List) get("KEY_DIM_FLAG")).add(dim);
	}

	/**
	 * 添加维扩展属性
	 *
	 */
	public void addExt2UserObject(Object dim) {
		// Replaces any earlier extension value rather than collecting them.
		put("KEY_EXT_FLAG", dim);
	}

	public List<IDimMember> getMemberFromUserObject() {
		// Returns the live list, or null when no member was ever added.
		return (List) get("KEY_DIM_FLAG");
	}

	/**
	 * 拷贝某个单元格里面的维度信息
	 * 
	 */
	public void copyDimMember2UserObject(Cell other) {
		// Appends the other cell's members to this list without removing duplicates, so copying
		// from the same cell twice lists each of its members twice.
		if (other != null && other.getUserObject("KEY_DIM_FLAG") != null) {
			List<IDimMember> members = other.getMemberFromUserObject();
			if (!containsKey("KEY_DIM_FLAG")) {
				List<IDimMember> dims = new ArrayList<IDimMember>();
				put("KEY_DIM_FLAG", dims);
			}
			getMemberFromUserObject().addAll(members);
		}
	}

	/**
	 * 设置辅助维成员
	 * 
	 */
	public void setAssistDim(List<IDimMember> dims) {
		put("DIM_ASSIST", formatDimMember(dims));
	}

	/**
	 * 设置单元格指标含有重定向公式
	 * 
	 */
	public void setHasRedirectMem(boolean hasRedirectMem) {
		if (hasRedirectMem) {
			// Only true is stored; false removes the key, which is why hasRedirectMem tests for
			// presence.
			put("MEMB_HASREDIRECT", hasRedirectMem);
		} else {
			remove("MEMB_HASREDIRECT");
		}
	}

	/**
	 * 单元格是否含有重定向公式
	 * 
	 */
	public boolean hasRedirectMem() {
		return get("MEMB_HASREDIRECT") != null;
	}

	/**
	 * 获取辅助维成员
	 */
	public List<IDimMember> getAssistDim() {
		String serial = (String) get("DIM_ASSIST");
		List<IDimMember> members = new ArrayList<IDimMember>(2);
		if (StringUtils.isNotEmpty(serial)) {
			// dim|dimmember;dim|dimmember
			String[] dimSplits = serial.split(";");
			for (String s : dimSplits) {
				String[] membSplits = s.split("\\|");
				Dimension d = new Dimension(null, membSplits[0], "");
				DimMember m = new DimMember(null, membSplits[1], null, d);
				members.add(m);
			}
		}
		return members;
	}

	/**
	 * 转成字符串
	 */
	public static String formatDimMember(List<IDimMember> dims) {
		Objects.requireNonNull(dims);
		// For example, members x in dimension D1 and y in D2 give D1|x;D2|y, the form getAssistDim
		// parses back.
		return Joiner.on(';').join(Lists.transform(dims, d -> formatDimMember(d)));
	}

	public static String formatDimMember(IDimMember d) {
		return d.getDimension().getNumber() + '|' + d.getNumber();
	}

	@Override
	public String toString() {
		return ToStringHelper.deepToString(this);
	}
}
