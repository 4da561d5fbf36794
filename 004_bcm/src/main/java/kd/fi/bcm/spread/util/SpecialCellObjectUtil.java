/*
 * Keeps lists of dimension members in a cell's user object under a key, as a serialized list of
 * strings laid out as dimension number|member number|dimension name|member name. Reading rebuilds
 * each entry as a DimMember with its Dimension. Adding deserializes the current list, appends one
 * entry and serializes it again, so entries keep insertion order and duplicates stay. Hide members
 * and extension members use separate keys.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class SpecialCellObjectUtil {
	public static final String HIDE_MEMBER = "hide_member";
	public static final String EXT_COL = "ext_col";
	public static final String EXT_MEMBER = "ext_mem";

	@SuppressWarnings("unchecked")
	public static List<IDimMember> getMembers(String key,Cell cell) {
		// An absent key yields null, not an empty list.
		if (cell.getUserObject().containsKey(key)) {
			String mss = (String) cell.getUserObject().get(key);
			List<String> memstrs = (List<String>) ObjectSerialUtil.deSerializedBytes(mss);
			List<IDimMember> mems = new ArrayList<IDimMember>(10);
			for (String m : memstrs) {
				String[] dm = m.split("\\|");
				for (int i = 0; i < dm.length; i++) {
					String s = dm[i];
					// A null field was concatenated as the text "null", so it is turned back into
					// null.
					if ("null".equals(dm[i]))
						dm[i] = null;
				}
				// Fields 2 and 0 are the dimension name and number, and fields 3 and 1 the member
				// name and number, in the order addMembers writes them.
				IDimension dim = new Dimension(dm[2], dm[0], null);
				DimMember member = new DimMember(dm[3], dm[1], null, dim);
				mems.add(member);
			}
			return mems;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static void addMembers(String key,Cell cell, IDimMember member) {
		List<String> ms = new ArrayList<String>(10);
		if (cell.getUserObject().containsKey(key)) {
			String mems = (String) cell.getUserObject().get(key);
			ms = (List<String>) ObjectSerialUtil.deSerializedBytes(mems);
		}
		ms.add(member.getDimension().getNumber() + '|' + member.getNumber() + '|' + member.getDimension().getName() + '|' + member.getName());
		cell.getUserObject().put(key, ObjectSerialUtil.toByteSerialized(ms));
	}

	public static void addHideMembers(Cell cell, IDimMember member) {
		addMembers(HIDE_MEMBER, cell, member);
	}

	public static List<IDimMember> getHideMembers(Cell cell) {
		return SpecialCellObjectUtil.getMembers(HIDE_MEMBER, cell);
	}


	public static void addExtDimMember(Cell cell, IDimMember member) {
		addMembers(EXT_MEMBER, cell, member);
	}

	public static List<IDimMember> getExtDimMembers(Cell cell) {
		return getMembers(EXT_MEMBER, cell);
	}
	
}
