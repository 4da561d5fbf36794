/*
 * Represents one spreadsheet cell: its runtime value sits in a CellData wrapper, next to a
 * formula, a span and a UserObject that carries dimension members and keyed flags. Identity is the
 * (row, col) pair alone, because equals and hashCode read only those two transient fields. Until a
 * position is set, every cell has -1/-1 and equals every other unplaced cell. setValue turns input
 * into a Variant and raises the change flag only when the stored value really differs;
 * overrideCellDataWithNewData applies the staged newValue through that same path. Member lookups,
 * replacements and display strings all work on the member list inside the UserObject, and a
 * dimension-number map built from it stays cached until clearMembersOfUserObject drops it.
 */
package kd.fi.bcm.spread.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.common.util.TypeConversionUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.CellData;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.SpanInfo;
import kd.fi.bcm.spread.model.UserObject;

/**
 * description: 单元格数据.data 包含了单元格运行时数据当前值operator【运算符】
 *
 */
public class Cell extends Domain {

	private static final long serialVersionUID = 1L;

	/**
	 * getValue, getVariant, valueToString, toJSon and toString all read through this holder and
	 * its getData().
	 */
	private CellData cellData = null;

	private String formula;

	private SpanInfo spanInfo;

	/**
	 * Besides member lists and assist dimensions, this bag holds the keyed values read below:
	 * "floatmember", "ext_col", "extrowpkid", "cid" and "locked".
	 */
	private UserObject userObject = new UserObject(0);

	/**
	 * setValue only ever sets this to true; it goes back to false only through setChangeVal.
	 */
	private boolean isChangeVal = false;

	protected boolean isMdDataDomain = false;

	/**
	 * Left out of JSON and Java serialization; because Domain is Serializable, Java
	 * deserialization does not rerun this initializer, so a restored cell has 0 here rather than
	 * -1.
	 */
	@JsonIgnore
	private transient int row = -1;
	@JsonIgnore
	private transient int col = -1;
	@JsonIgnore
	private transient DataTypeEnum cellDataType;
	/**
	 * 标识单元格是否位于行或列设置中
	 */
	@JsonIgnore
	private transient boolean isOnRowOrColSetting = true;

	/**
	 * Staged value that is only written into cellData when overrideCellDataWithNewData runs.
	 */
	@JsonIgnore
	private transient Object newValue; // 新的值，需要给单元格赋值的时候用

	/**
	 * Receives the last result computed by hashCode.
	 */
	@JsonIgnore
	private transient int _cachedHashCode = -1;

	/**
	 * 缓存UserObject中成员的维度编码与成员编码
	 */
	@JsonIgnore
	private transient Map<String, String> _cacheMemberFromUserObjectDimNumbers;

	public Cell() {
		// A new cell always starts with its own CellData, so the readers of cellData find a
		// holder.
		cellData = new CellData();
	}

	public CellData getCellData() {
		return cellData;
	}

	/**
	 * Both coordinates feed equals and hashCode, so moving a cell while it sits in a hash-based
	 * collection changes its bucket.
	 */
	public void setRowAndCol(int row, int col) {
		this.row = row;
		this.col = col;
	}

	@Deprecated
	public void setRow(int row) {
		this.row = row;
	}

	@Deprecated
	public void setCol(int col) {
		this.col = col;
	}

	@Override
	public int hashCode() {
		// Throws only when both coordinates exceed 32767; if just one is larger, its high bits
		// overlap the other's, and two cells may share a hash that equals still tells apart.
		if (row > 0x7fff && col > 0x7fff) {
			throw new KDBizException(
					String.format(ResManager.loadKDString("单元格的行，列组合数量超过了：%s", "Cell_0", "fi-bcm-common", new Object[0]), Integer.MAX_VALUE));
		}
		// Row goes into the upper 16 bits, XORed with col: row 3, col 5 gives 196608 ^ 5 = 196613.
		return _cachedHashCode = row << 16 ^ col;
	}

	@Override
	public boolean equals(Object obj) {
		// Value, formula and members play no part; two cells at the same position are equal.
		return obj instanceof Cell && ((Cell) obj).row == this.row && ((Cell) obj).col == this.col;
	}

	public boolean setValue(Object val) {
		// Input is normalized before the comparison, so Integer 5 and BigDecimal 5 both arrive as
		// BigDecimal-backed Variants.
		Variant temp = convert2Variant(val);// 转换
		Variant oldCellData = cellData.getData();
		// A missing Variant, a null one and an empty one all count as "no old value".
		boolean oldValIsNull = oldCellData == null || oldCellData.isNull() || oldCellData.isEmpty();// 原来的值为空、null、""
		// Three cases count as a change: filling an empty cell with a non-empty string form;
		// passing null over a non-empty value; or replacing a non-empty value with one of another
		// Variant type or one that is not equal. Writing "" or null into an empty cell changes
		// nothing.
		if ((oldValIsNull && val != null && StringUtils.isNotEmpty(val.toString())) // 原来的值为空，输入值非空
				|| (!oldValIsNull && val == null) // 原来的值非空，新值为空。
				|| (!oldValIsNull && (cellData.getData().getVt() != temp.getVt() || !temp.equals(oldCellData))) // 原值非空。新旧非相等
		) {
			isChangeVal = true;
			cellData.setData(temp);
		}
		// Returns the accumulated flag, so it can be true from an earlier change even when this
		// call wrote nothing.
		return isChangeVal;
	}

	/**
	 * 获取单元格所带成员的维度编码与成员编码映射，结果缓存以加速访问，没有成员时返回空映射
	 * 
	 * @return
	 */
	public Map<String, String> getMemberFromUserObjectDimNumbers() {
		// Built once. Members added later through addDim2UserObject or the replace methods do not
		// show here until clearMembersOfUserObject resets the cache.
		if (_cacheMemberFromUserObjectDimNumbers == null) {
			_cacheMemberFromUserObjectDimNumbers = new HashMap<String, String>();
			if (userObject.getMemberFromUserObject() != null) {
				for (IDimMember member : userObject.getMemberFromUserObject()) {
					// Members with no dimension are skipped; if two members share a dimension
					// number, the later one wins.
					if (member.getDimension() != null) {
						_cacheMemberFromUserObjectDimNumbers.put(member.getDimension().getNumber(), member.getNumber());
					}
				}
			}
		}
		return _cacheMemberFromUserObjectDimNumbers;
	}

	private Variant convert2Variant(Object val) {
		// A Long becomes an exact BigDecimal. Any other Number goes through toString, so Double
		// 0.1 becomes BigDecimal "0.1"; Double NaN or infinity makes the BigDecimal constructor
		// throw NumberFormatException.
		if (val instanceof BigDecimal) {
			return new Variant((BigDecimal) val);
		} else if (val instanceof Long) {
			return new Variant(new BigDecimal(((Long) val).longValue()));
		} else if (val instanceof Number) {
			return new Variant(new BigDecimal(val.toString()));
		} else if (val instanceof Variant && Variant.encryptVariant.equals(val)) {
			return (Variant) val;
		} else {
			return new Variant(val);
		}
	}

	public Object getValue() {
		return cellData.getData().getValue();
	}

	public Variant getVariant() {
		return cellData.getData();
	}

	public boolean isChangeVal() {
		return isChangeVal;
	}

	public void setChangeVal(boolean isChange) {
		this.isChangeVal = isChange;
	}

	public void setCellData(CellData cellData) {
		this.cellData = cellData;
	}

	public Object getUserObject(String key) {
		return userObject.getUserObject(key);
	}

	public UserObject getUserObject() {
		return userObject;
	}

	public void setUserObject(String key, Object val) {
		userObject.setUserObject(key, val);
	}

	public void removeUserObject(String key) {
		userObject.remove(key);
	}

	public void clearAllUserObject() {
		userObject.clearAllUserObject();
	}

	/**
	 * The cast is unchecked, so a stored value of another type fails with ClassCastException where
	 * the caller uses the result, for example in getCellId if "cid" holds a Long.
	 */
	public <T> T getUserObject(String key, T defaultValue) {
		Object v = getUserObject(key);
		return v == null ? defaultValue : (T) v;
	}

	/**
	 * 将维度成员添加到UserObject中
	 * 
	 * @param member
	 */
	public void addDim2UserObject(IDimMember member) {
		userObject.addDim2UserObject(member);
	}

	/**
	 * 将扩展值添加到UserObject
	 * 
	 * @param value
	 */
	public void addExt2UserObject(Object value) {
		userObject.addExt2UserObject(value);
	}

	/**
	 * 添加多个维度至userobject的dimensions属性中
	 * 
	 * @param members
	 */
	public void addDims2UserObject(List<IDimMember> members) {
		for (IDimMember m : members) {
			addDim2UserObject(m);
		}
	}

	/**
	 * 替换成员维度
	 * 
	 * @param members
	 */
	public void replaceDims2UserObject(List<IDimMember> members) {
		// Does nothing when the cell has no member list. It keeps the existing order and swaps in
		// an incoming member only where its dimension number matches; incoming members of other
		// dimensions are dropped, never appended. Cell [Entity:E1, Account:A1] with input
		// [Account:A2, Period:P1] becomes [Entity:E1, Account:A2].
		if (getMemberFromUserObject() == null) {
			return;
		}
		List<IDimMember> membs = new ArrayList<>(4);
		// Collectors.toMap throws IllegalStateException if two incoming members share a dimension
		// number.
		Map<String, IDimMember> dim2Membs = members.stream()
				.collect(Collectors.toMap(k -> k.getDimension().getNumber(), v -> v));
		for (int i = 0; i < getMemberFromUserObject().size(); i++) {
			Dimension dimension = (Dimension) getMemberFromUserObject().get(i).getDimension();
			if (dim2Membs.containsKey(dimension.getNumber())) {
				membs.add(dim2Membs.get(dimension.getNumber()));
			} else {
				membs.add(getMemberFromUserObject().get(i));
			}
		}
		// The rebuilt list is copied back into the same list object the UserObject holds; the
		// cached dimension-number map is not reset.
		getMemberFromUserObject().clear();
		getMemberFromUserObject().addAll(membs);
	}

	/**
	 * True as soon as any cell member shares a dimension number with any given member; false when
	 * the cell has no member list.
	 */
	public boolean isMembUserObjContainMember(List<IDimMember> members) {
		if (getMemberFromUserObject() == null) {
			return false;
		}
		for (IDimMember member : getMemberFromUserObject()) {
			Dimension dimension = (Dimension) member.getDimension();
			for (IDimMember dimMember : members) {
				if (dimension.getNumber().equals(dimMember.getDimension().getNumber())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isMembUserObjContainMember(IDimMember newMember) {
		if (getMemberFromUserObject() == null) {
			return false;
		}
		for (IDimMember member : getMemberFromUserObject()) {
			Dimension dimension = (Dimension) member.getDimension();
			if (dimension.getNumber().equals(newMember.getDimension().getNumber())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 替换成员维度
	 * 
	 * @param newMember
	 */
	public void replaceDims2UserObject(IDimMember newMember) {
		// Every cell member of the new member's dimension is replaced in place; if none matches,
		// the list keeps its old content and the new member is not added.
		if (getMemberFromUserObject() == null) {
			return;
		}
		/** 移动dim，先定位*/
		List<IDimMember> membs = new ArrayList<>(4);
		for (int i = 0; i < getMemberFromUserObject().size(); i++) {
			Dimension dimension = (Dimension) getMemberFromUserObject().get(i).getDimension();
			if (newMember.getDimension().getNumber().equals(dimension.getNumber())) {
				membs.add(newMember);
			} else {
				membs.add(getMemberFromUserObject().get(i));
			}
		}
		getMemberFromUserObject().clear();
		getMemberFromUserObject().addAll(membs);
	}

	/**
	 * Returns the first member whose dimension number equals dimNum, or null when no member
	 * matches or the cell has no member list.
	 */
	public DimMember getMemb4UserObject(String dimNum) {
		if (getMemberFromUserObject() == null) {
			return null;
		}
		for (int i = 0; i < getMemberFromUserObject().size(); i++) {
			Dimension dimension = (Dimension) getMemberFromUserObject().get(i).getDimension();
			if (dimNum.equals(dimension.getNumber())) {
				return (DimMember) getMemberFromUserObject().get(i);
			}
		}
		return null;
	}

	public List<IDimMember> getMemberFromUserObject() {
		return userObject.getMemberFromUserObject();
	}

	public List<IDimMember> getMemberUserObject() {
		// When there is no member list, a fresh empty list comes back; adding to it does not
		// attach anything to the cell.
		return userObject.getMemberFromUserObject() == null ? new ArrayList<>(16)
				: userObject.getMemberFromUserObject();
	}

	public List<IDimMember> getMemberFromUserObjectWithAssistDim() {
		// Builds a new list each call: default members first, then assist members.
		List<IDimMember> allDim = new ArrayList<>(4);
		List<IDimMember> defDim = this.getMemberFromUserObject();
		if (defDim != null) {
			allDim.addAll(defDim);
		}
		allDim.addAll(this.getAssistMembers());
		return allDim;
	}

	public void setAssistDim(List<IDimMember> dims) {
		userObject.setAssistDim(dims);
	}

	public void setHasReactMember(boolean hasRedirectMem) {
		userObject.setHasRedirectMem(hasRedirectMem);
	}

	public boolean hasReactMember() {
		return userObject.hasRedirectMem();
	}

	public List<IDimMember> getAssistMembers() {
		return userObject.getAssistDim();
	}

	public void copyDimMember2UserObject(Cell other) {
		userObject.copyDimMember2UserObject(other);
	}

	public SpanInfo getSpanInfo() {
		return this.spanInfo;
	}

	public void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean hasFormula() {
		return StringUtils.isNotEmpty(this.formula);
	}

	public boolean isMdDataDomain() {
		return isMdDataDomain;
	}

	public void setMdDataDomain(boolean isMdDataDomain) {
		this.isMdDataDomain = isMdDataDomain;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public String getExcelAxis() {
		return ExcelUtils.xy2Pos(col, row);
	}

	/**
	 * 根据 Cell 的维度和成员信息来 格式化显示 格式：[维度1!成员1|CODE;维度2!成员2|CODE2]
	 */
	public String displayDimMsg() {
		return formatDimMsg(getMemberFromUserObject());
	}

	/**
	 * Dimension name "Account", member "Cash", number "1001" gives "[Account!Cash|1001]". Several
	 * members are joined by ';' and the last ';' is deleted before ']'. A null or empty list gives
	 * "".
	 */
	public static String formatDimMsg(List<IDimMember> members) {
		StringBuilder sb = new StringBuilder();
		if (members != null && !members.isEmpty()) {
			sb.append('[');
			for (IDimMember mem : members) {
				sb.append(mem.getDimension().getName()).append('!').append(mem.getName()).append('|')
						.append(mem.getNumber()).append(';');
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append(']');
		}
		return sb.toString();
	}

	/**
	 * 按浮动成员显示模式格式化维度成员信息
	 * 
	 * @return
	 */
	public String displayDimMsg(int pattern) {
		// Side effect: whenever at least one member exists, the cell is marked with "floatmember",
		// which isFloatMember reads.
		List<IDimMember> members = getMemberFromUserObject();
		StringBuilder sb = new StringBuilder();
		if (members != null && !members.isEmpty()) {
			// A single member gets no dimension prefix except in the default pattern; SIMPLENAME
			// falls back to the full name when the simple name is null or empty.
			if (members.size() == 1) {
				IDimMember member = members.get(0);
				switch (PositionInfo.FloatMemDisplayPattern.getPattern(pattern)) {
				case NAMEANDNUMBER:
					sb.append(member.getNumber()).append('|').append(member.getName());
					break;
				case NAME:
					sb.append(member.getName());
					break;
				case NUMBER:
					sb.append(member.getNumber());
					break;
				case SIMPLENAME:
					sb.append((member.getSimpleName() == null || member.getSimpleName().isEmpty()) ? member.getName()
							: member.getSimpleName());
					break;
				default:
					sb.append(member.getDimension().getName()).append('!').append(member.getName()).append('|')
							.append(member.getNumber());
					break;
				}
			} else {
				// With several members, NAMEANDNUMBER writes number before name, while the default
				// writes name before number; both prefix the dimension name. NAME and NUMBER drop
				// the prefix.
				switch (PositionInfo.FloatMemDisplayPattern.getPattern(pattern)) {
				case NAMEANDNUMBER:
					for (IDimMember mem : members) {
						sb.append(mem.getDimension().getName()).append('!').append(mem.getNumber()).append('|')
								.append(mem.getName()).append(';');
					}
					sb.deleteCharAt(sb.length() - 1);
					break;
				case NAME:
					for (IDimMember mem : members) {
						sb.append(mem.getName()).append(';');
					}
					sb.deleteCharAt(sb.length() - 1);
					break;
				case NUMBER:
					for (IDimMember mem : members) {
						sb.append(mem.getNumber()).append(';');
					}
					sb.deleteCharAt(sb.length() - 1);
					break;
				case SIMPLENAME:
					for (IDimMember mem : members) {
						sb.append(mem.getDimension().getName()).append('!')
								.append((mem.getSimpleName() == null || mem.getSimpleName().isEmpty()) ? mem.getName()
										: mem.getSimpleName())
								.append(';');
					}
					sb.deleteCharAt(sb.length() - 1);
					break;
				default:
					for (IDimMember mem : members) {
						sb.append(mem.getDimension().getName()).append('!').append(mem.getName()).append('|')
								.append(mem.getNumber()).append(';');
					}
					sb.deleteCharAt(sb.length() - 1);
					break;
				}
			}
			// 标记单元格显示为浮动成员
			setUserObject("floatmember", Boolean.TRUE);
		}
		return sb.toString();
	}

	public void clearMembersOfUserObject() {
		// The member list is cleared only when the UserObject has "KEY_DIM_FLAG"; the
		// dimension-number cache is dropped in every case, so the next lookup rebuilds it.
		if (userObject.containsKey("KEY_DIM_FLAG")) {
			getMemberFromUserObject().clear();
		}
		this._cacheMemberFromUserObjectDimNumbers = null;
	}

	/**
	 * Member numbers in member order; an empty array when there is no member list.
	 */
	public String[] toSaveFormat() {
		List<String> arrs = new ArrayList<>();
		if (getMemberFromUserObject() != null) {
			for (IDimMember m : getMemberFromUserObject()) {
				arrs.add(m.getNumber());
			}
		}
		return arrs.toArray(new String[] {});
	}

	public String valueToString() {
		Variant val = cellData.getData();
		// A missing Variant gives ""; dates are rendered through TypeConversionUtils.objToDate.
		if (val == null) {
			return "";
		} else if (val.isNumber()) {
			return val.toString();
		} else if (val.isDate()) {
			return TypeConversionUtils.objToDate(val).toString();
		} else {
			return val.toString();// 其他类型直接返回字符串
		}
	}

	public String toJSon() {
		return cellData.toJSon();
	}

	/**
	 * 将当前的newValue赋值给cellData
	 */
	@JsonIgnore
	public void overrideCellDataWithNewData() {
		// Goes through setValue, so change detection applies; newValue is not cleared afterwards.
		this.setValue(this.newValue);
	}

	@JsonIgnore
	public Object getNewValue() {
		return newValue;
	}

	@JsonIgnore
	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}

	@JsonIgnore
	public DataTypeEnum getCellDataType() {
		return cellDataType;
	}

	@JsonIgnore
	public void setCellDataType(DataTypeEnum cellDataType) {
		this.cellDataType = cellDataType;
	}

	@JsonIgnore
	public boolean isOnRowOrColSetting() {
		return isOnRowOrColSetting;
	}

	@Override
	public String toString() {
		// Row and column are not part of this text.
		return MoreObjects.toStringHelper("")
				.add("value", cellData.getData())
				.add("formula",formula)
				.add("isChangeVal",isChangeVal)
				.add("isMDData",isMdDataDomain)
				.add("userObject",userObject)
				.toString();
	}

	public boolean isNullValue() {
		// Also counts a value as null when its string form is empty after BCMStringUtil.trim.
		return getValue() == null || BCMStringUtil.trim(getValue().toString()).isEmpty();
	}

	/**
	 * 判断单元格是否显示为浮动成员
	 */
	public boolean isFloatMember() {
		Object userObject = this.getUserObject("floatmember");
		// A stored value that is not a Boolean throws ClassCastException here.
		return userObject != null ? (boolean) userObject : false;
	}

	/***
	 * 返回CellUserObject中业务场景留存的ext_col
	 * @return
	 */
	public String getEXTColNumber() {
		// Gives "" when no "ext_col" value is stored.
		Object userObject = this.getUserObject("ext_col");
		return userObject != null ? userObject.toString() : "";
	}

	/***
	 * 返回CellUserObject中业务场景留存的extrowpkid
	 * @return
	 */
	public Long getEXTROWPKID() {
		// Gives 0L both when the key is missing and when the stored value is not a Long, so
		// Integer 5 also yields 0L.
		Object userObject = this.getUserObject("extrowpkid");
		if (userObject != null) {
			if (userObject instanceof Long){
				return (Long) userObject;
			}
			return 0L;
		}
		return 0L;
	}

	/***
	 * 返回CellUserObject中业务场景留存的ext_col
	 * @return
	 */
	public String getEXTUserObject() {
		// Reads the same "ext_col" key as getEXTColNumber and returns the same result.
		Object userObject = this.getUserObject("ext_col");
		return userObject != null ? userObject.toString() : "";
	}

	/**
	 *  根据维度顺序获取成员key
	 * @param rowColDims  行列扩展下的维度
	 * @return
	 */
	public String[] getMemberKey(List<IDimension> rowColDims) {
		// Result follows the order of rowColDims, with null where the cell has no member of that
		// dimension. Dimensions [Account, Entity] and members [Entity:E1] give [null, "E1"].
		// Without a member list, the method returns null rather than an empty array.
		Map<String, String> mem2dim = new HashMap<String, String>(16);
		if (getMemberFromUserObject() != null) {
			getMemberFromUserObject().forEach(member -> {
				mem2dim.put(member.getDimension().getNumber(), member.getNumber());
			});
			List<String> newMems = new ArrayList<>(rowColDims.size());
			for (IDimension dim : rowColDims) {
				newMems.add(mem2dim.get(dim.getNumber()));
			}
			return newMems.toArray(new String[newMems.size()]);
		}
		return null;
	}

	public Integer getCellId(){
		// Gives -1 when no "cid" is stored.
		return getUserObject("cid",-1);
	}

	public void setCellId(Integer cellId){
		userObject.put("cid",cellId);
	}

	/**
	 * 判断当前单元格是否为锁定状态
	 * @return
	 */
	public boolean isLock(){
		// Gives false when no "locked" flag is stored.
		return getUserObject("locked",false);
	}

	/**
	 * 设置单元格锁定标识
	 * @param isLock
	 */
	public void setLock(boolean isLock){
		userObject.put("locked",isLock);
	}

}
