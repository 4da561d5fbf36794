/*
 * Base class for one dimension's member tree during upgrade. Subclasses build the tree through
 * children and parent, and ORM attributes expose the simple properties so createDyn and updateDyn
 * can copy them into DynamicObject rows. saveDyn merges new rows with loaded ones: it drops new
 * rows whose number already exists, writes member and OLAP records for the rest, leaves out rows
 * to delete, orders rows by this tree's pre-order, recomputes dseq and isleaf, saves, deletes and
 * calls afterSave. modelId, dimensionId, modelNumber and dimNumber are state that saveDyn's
 * helpers read, so they must be set first.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.ComplexPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * 维度实体类
 */
@DataEntityTypeAttribute
public abstract class DimMemberEntity {
	private String name;

	private String number;

	private String storagetype;

	private String aggoprt;

	/**
	 * Starts empty, so getAllNumbers on a node with no children added returns an empty list;
	 * setChildren may replace it with null, which getAllNumbers also handles.
	 */
	private List<DimMemberEntity> children = new ArrayList<>(10);

	private DimMemberEntity parent;

	private String longNumber;

	private boolean isleaf;

	private int level;

	private int dseq;

	private long modelId;

	private long dimensionId;

	private String modelNumber;

	private String dimNumber;

	public DimMemberEntity() {
	}

	/**
	 * Matching is case-sensitive: "Process" is accepted while "process" throws KDBizException, and
	 * a null dim throws NullPointerException from the String switch.
	 */
	public static IDataEntityType getDataEntityType(String dim) {
		Class<?> clazz = null;
		switch (dim) {
			case "Process":
				clazz = DimProcessEntity.class;
				break;
			case "AuditTrail":
				clazz = DimAuditTrailEntity.class;
				break;
			case "Currency":
				clazz = DimCurrencyEntity.class;
				break;
			default:
				break;
		}
		if (clazz == null) {
			throw new KDBizException("Not supported dimension: " + dim);
		}
		return OrmUtils.getDataEntityType(clazz);
	}

	/**
	 * For boolean only "0" gives false, so "1", "" and null all give true; long and int use
	 * valueOf, which throws NumberFormatException on null or non-numeric text; any other type goes
	 * to ConvertUtils.
	 */
	public static Object convertValue(Class<?> propertyType, String value) {
		if (propertyType == String.class) {
			return value;
		}
		if (propertyType == boolean.class) {
			return !"0".equals(value);
		}
		if (propertyType == long.class) {
			return Long.valueOf(value);
		}
		if (propertyType == int.class) {
			return Integer.valueOf(value);
		}
		return ConvertUtils.convert(value, propertyType);
	}

	/**
	 * 成员名称
	 **/
	@SimplePropertyAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 成员编码
	 **/
	@SimplePropertyAttribute(name = "number")
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * 存储类型
	 **/
	@SimplePropertyAttribute(name = "storagetype")
	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}

	/**
	 * 聚合公式
	 **/
	@SimplePropertyAttribute(name = "aggoprt")
	public String getAggoprt() {
		return aggoprt;
	}

	public void setAggoprt(String aggoprt) {
		this.aggoprt = aggoprt;
	}

	/**
	 * parent
	 **/
	@ComplexPropertyAttribute(name = "parent")
	public DimMemberEntity getParent() {
		return parent;
	}

	public void setParent(DimMemberEntity parent) {
		this.parent = parent;
	}

	/**
	 * children
	 **/
	@CollectionPropertyAttribute(collectionItemPropertyType = DimMemberEntity.class, name = "children")
	public List<DimMemberEntity> getChildren() {
		return children;
	}

	public void setChildren(List<DimMemberEntity> children) {
		this.children = children;
	}

	@SimplePropertyAttribute(name = "longnumber")
	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	@SimplePropertyAttribute(name = "isleaf")
	public boolean isIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	@SimplePropertyAttribute(name = "level")
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@SimplePropertyAttribute(name = "dseq")
	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}

	/**
	 * Stored under the field name "model", which is the name the filters in this class use;
	 * likewise dimensionId is stored as "dimension".
	 */
	@SimplePropertyAttribute(name = "model")
	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	@SimplePropertyAttribute(name = "dimension")
	public long getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(long dimensionId) {
		this.dimensionId = dimensionId;
	}

	/**
	 * Only simple properties with a non-null value on this node are copied; complex and collection
	 * properties such as parent and children are skipped, so tree links are not written here.
	 */
	protected DynamicObject createDyn(MainEntityType dt, final IDataEntityType clrType) {
		DynamicObject dyn = (DynamicObject) dt.createInstance();

		DataEntityPropertyCollection properties = clrType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (!(property instanceof ISimpleProperty)) {
				continue;
			}
			Object value = property.getValue(this);
			// 设置属性值到dyn中
			if (value != null) {
				dyn.set(property.getName(), value);
			}
		}

		// Runs after the copy, so the generated id and member and the issysmember flag overwrite
		// any copied value under those names.
		setDefaultValue(dyn);
		return dyn;
	}

	protected void setDefaultValue(DynamicObject dyn) {
		DimensionServiceHelper.initDimensionDyObject(dyn);
		// id and member get separate generated ids; saveNewOlap later uses member as the id of the
		// matching member record.
		dyn.set("id", GlobalIdUtil.genGlobalLongId());
		dyn.set("member", GlobalIdUtil.genGlobalLongId());
		dyn.set("issysmember", 1);
	}

	/**
	 * The change flag latches: properties before the first difference are not written, and from
	 * the first difference on every non-null new value is written, even an equal one. Example:
	 * with name, number, level where only number differs, name is skipped, number and level are
	 * written, and true is returned.
	 */
	public boolean updateDyn(DynamicObject dyn, final IDataEntityType clrType) {
		boolean result = false; // 默认不需要更新
		DataEntityPropertyCollection properties = clrType.getProperties();
		for (IDataEntityProperty property : properties) {
			if (!(property instanceof ISimpleProperty)) {
				continue;
			}
			String name = property.getName();
			Object newValue = property.getValue(this);
			Object oldValue = dyn.get(name);
			// A reference field holds a DynamicObject, so its id is compared with this node's long
			// value.
			if (oldValue instanceof DynamicObject) {
				// 属性值时基础资料时，取id
				oldValue = ((DynamicObject) oldValue).getLong("id");
			}
			if (!result) {
				result = needUpdateValue(newValue, oldValue);
			}
			if (result && newValue != null) {
				// A multilingual field keeps its other language texts; only the zh_CN text is
				// replaced with the new string.
				if (oldValue instanceof OrmLocaleValue) {
					// 属性值时多语言时，设置oldValue的中文属性
					OrmLocaleValue localeValue = (OrmLocaleValue) oldValue;
					localeValue.setLocaleValue_zh_CN((String) newValue);
					dyn.set(name, localeValue);
				} else {
					dyn.set(name, newValue);
				}
			}
		}
		return result;
	}

	/**
	 * A null new value never causes an update and a missing old value always does; otherwise the
	 * check follows the old value's type and casts the new value to that same type, so both must
	 * share a boxed type.
	 */
	private boolean needUpdateValue(Object newValue, Object oldValue) {
		// 空值不用保存
		if (newValue == null) {
			return false;
		}
		// 旧数据村不存在时，直接返回
		if (oldValue == null) {
			return true;
		}

		if (oldValue instanceof OrmLocaleValue) {
			OrmLocaleValue localeValue = (OrmLocaleValue) oldValue;
			String cnValue = localeValue.getLocaleValue_zh_CN();
			return !cnValue.equals(newValue);
		}
		if (oldValue instanceof String) {
			String strValue = (String) oldValue;
			return !strValue.equals(newValue);
		}
		if (oldValue instanceof Long) {
			return ((Long) oldValue).longValue() != ((Long) newValue).longValue();
		}
		if (oldValue instanceof Boolean) {
			return ((Boolean) oldValue).booleanValue() != ((Boolean) newValue).booleanValue();
		}
		if (oldValue instanceof Integer) {
			return ((Integer) oldValue).intValue() != ((Integer) newValue).intValue();
		}

		// Any other type is compared by its toString text.
		return !oldValue.toString().equals(newValue.toString());
	}

	/**
	 * Comma-separated field list that includes id and parent besides the simple properties
	 * declared above.
	 */
	protected String getSelectField() {
		return "id,name,number,parent,storagetype,aggoprt,longnumber,isleaf,level,dseq,model,dimension";
	}

	// 获取替换的编码，key为新编码，value旧编码
	protected Map<String, List<String>> getNewOldNumberMap() {
		// Empty in the base class; saveNewOlap adds the keys to the numbers created in OLAP, and
		// the values are not read in this class.
		return new HashMap<>(16);
	}

	// 获取需要替换数据的number
	protected List<String> getReplaceNumbers() {
		// Empty in the base class and not called within this class.
		return new ArrayList<>(10);
	}

	// 获取需要删除数据的number
	protected List<String> getDeleteNumbers() {
		// The base returns an empty list, so saveDyn keeps every loaded row; each listed number is
		// dropped from the saved rows and removed by deleteDimensions.
		return new ArrayList<>(10);
	}

	// 设置默认数据源
	protected void setDefaultDataSource(List<DynamicObject> load) {
	}

	/**
	 * Matches by number only; afterwards needNews holds just rows whose number is absent from
	 * load, so a number is not inserted twice.
	 */
	protected void filterBeforeSave(List<DynamicObject> load, List<DynamicObject> needNews) {
		Set<String> alreadyHasNumber = load.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
		needNews.removeIf(x -> alreadyHasNumber.contains(x.get("number"))); // 移除老版本有的, 防止遍历冲突
	}

	/**
	 * This node must be the tree root, since its pre-order numbers drive the sort, and the four
	 * shared fields must be set.
	 */
	public void saveDyn(List<DynamicObject> load, List<DynamicObject> needNews, UpgradeContext context) {
		filterBeforeSave(load, needNews);
		// 新数据需要放到olap里面，值中心树库里面
		saveNewOlap(modelNumber, dimNumber, needNews);

		// Runs after new rows are filtered and before rows are sorted and saved, so defaults it
		// puts on loaded rows are saved below.
		setDefaultDataSource(load);

		// 需要删除的编码，从load中
		List<String> deleteNumbers = getDeleteNumbers();
		// Loaded rows whose number is in deleteNumbers are left out of the tree and the save and
		// are removed later by deleteDimensions.
		List<DynamicObject> list = load.stream().filter(x -> !deleteNumbers.contains(x.getString("number")))
				.collect(Collectors.toList());

		List<DynamicObject> updates = new ArrayList<>(needNews);
		updates.addAll(list);
		// 从这个接口获取编码的顺序
		List<String> allNums = getAllNumbers(this);
		// Maps each number to its pre-order position; a repeated number keeps its last position.
		Map<String, Integer> numIdxMap = new HashMap<>(16);
		for (int i = 0; i < allNums.size(); i++) {
			numIdxMap.put(allNums.get(i), i);
		}
		// Rows whose number is not in the tree or ends with "None" go after all others, and
		// List.sort is stable so they keep their input order. Example: positions A=0, C=2 plus an
		// extra XNone give A, C, XNone. The subtraction cannot overflow because positions are
		// non-negative list indexes.
		updates.sort((a, b) -> {
			String aNum = a.getString("number");
			String bNum = b.getString("number");
			Integer aidx = numIdxMap.get(aNum);
			Integer bidx = numIdxMap.get(bNum);

			// 解决都是None后缀无法排序
			boolean x = aidx == null || aNum.endsWith("None");
			boolean y = bidx == null || bNum.endsWith("None");
			if (x && y) {
				return 0;
			} else if (x) {
				return 1;
			} else if (y) {
				return -1;
			}

			return aidx - bidx;
		});

		DimensionTree<String, DynamicObject> treeFromDyn = DimensionTree
				.createTreeFromDyn(updates.toArray(new DynamicObject[0]));
		// The root gets dseq 1; obj is the pre-order list of every row in the tree and is handed
		// to afterSave.
		List<DynamicObject> obj = update(treeFromDyn, 1);

		// Existing rows are saved before new ones, and empty lists are skipped.
		if (list.size() > 0) {
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}
		if (needNews.size() > 0) {
			SaveServiceHelper.save(needNews.toArray(new DynamicObject[needNews.size()]));
		}

		// 删除编码
		deleteDimensions(deleteNumbers, context);
		afterSave(obj);
	}

	/**
	 * Pre-order list of descendant numbers, without the starting node. Example: a root with
	 * children A (child A1) and B gives A, A1, B.
	 */
	protected List<String> getAllNumbers(DimMemberEntity entity) {
		List<String> result = new ArrayList<String>(10);
		List<DimMemberEntity> children = entity.getChildren();
		if (children != null) {
			for (DimMemberEntity child : children) {
				result.add(child.getNumber());
				result.addAll(getAllNumbers(child));
			}
		}
		return result;

	}

	/**
	 * Empty hook receiving every row placed in the tree, called after saves, deletes and the model
	 * repair.
	 */
	protected void afterSave(List<DynamicObject> obj) {
	}

	/**
	 * The query runs before the delete so ids and numbers of removed members can be recorded in
	 * context; process, audittrail and currency (any case) each fill their own map, other
	 * dimensions record nothing but are still deleted, and the model is repaired last.
	 */
	protected void deleteDimensions(List<String> deleteNumbers, UpgradeContext context) {
		QFilter[] filters = { new QFilter("model", "=", modelId), new QFilter("number", "in", deleteNumbers) };
		String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber.toLowerCase(Locale.ENGLISH));
		DynamicObjectCollection saveToContext = QueryServiceHelper.query(entityName, "id, number", filters);
		if ("process".equals(dimNumber.toLowerCase(Locale.ENGLISH))) {
			for (DynamicObject delMember : saveToContext) {
				context.getDel_bps().put(delMember.getString("number"), delMember.getLong("id"));
			}
		} else if ("audittrail".equals(dimNumber.toLowerCase(Locale.ENGLISH))) {
			for (DynamicObject delMember : saveToContext) {
				context.getDel_at().put(delMember.getString("number"), delMember.getLong("id"));
			}
		} else if ("currency".equals(dimNumber.toLowerCase(Locale.ENGLISH))) {
			for (DynamicObject delMember : saveToContext) {
				context.getDel_c().put(delMember.getString("number"), delMember.getLong("id"));
			}
		}
		DeleteServiceHelper.delete(entityName, filters);
		DynamicComputingServiceHelper.repairModelByDim(modelNumber, dimNumber, true);
	}

	/**
	 * Sets dseq to the node's 1-based position among its siblings, marks it leaf when children is
	 * null or empty, and returns the node followed by all its descendants in pre-order.
	 */
	private List<DynamicObject> update(DimensionTree<String, DynamicObject> root, int dseq) {
		List<DynamicObject> result = new ArrayList<>(10);
		DynamicObject data = root.getData();
		result.add(data);
		data.set("dseq", dseq);

		List<DimensionTree<String, DynamicObject>> children = root.getChildren();
		boolean isleaf = children == null || children.size() == 0;
		data.set("isleaf", isleaf);

		if (children != null) {
			int ddseq = 1;
			for (DimensionTree<String, DynamicObject> child : children) {
				result.addAll(update(child, ddseq));
				ddseq++;
			}
		}
		return result;

	}

	/**
	 * cubeNumber receives modelNumber from saveDyn.
	 */
	private void saveNewOlap(String cubeNumber, String dimNumber, List<DynamicObject> needNews) {
		Set<String> numbers = new HashSet<>(16);
		List<DynamicObject> memberList = new ArrayList<>(needNews.size());
		// The member entity number is the tree entity number with "tree" removed.
		String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber.toLowerCase(Locale.ENGLISH))
				.replace("tree", "");
		MainEntityType dt = MetadataServiceHelper.getDataEntityType(entityNumber);
		for (DynamicObject treeDyn : needNews) {
			DynamicObject member = (DynamicObject) dt.createInstance();
			DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
			String number = treeDyn.getString("number");
			// Uses the tree row's member value as id, tying each member record to its tree row.
			member.set("id", treeDyn.getLong("member"));
			member.set("number", number);
			member.set("name", treeDyn.getString("name"));
			member.set("model", modelId);
			member.set("dimension", dimensionId);
			memberList.add(member);
			numbers.add(number);
		}
		// Runs even when needNews is empty, saving an empty array.
		SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));

		// The set removes duplicates between new numbers and replacement keys before they are
		// created in OLAP.
		numbers.addAll(getNewOldNumberMap().keySet());
		OlapServiceHelper.batchCreateDimensionMembers(cubeNumber, dimNumber, numbers.toArray(new String[0]));
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.modelNumber = modelNumber;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

}
