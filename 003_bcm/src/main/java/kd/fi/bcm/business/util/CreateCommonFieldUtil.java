/*
 * Builds synthetic "common field" tree nodes (account use, account type, inner-organisation flag)
 * as string maps and turns chosen nodes back into member ids of a model. Each child node id is one
 * field-kind digit followed by the enum index or flag value, and its number is "field:value".
 * analysisId splits such ids by first digit, getField maps that digit to a field name for the
 * given tree, and each field's values become an "in" filter on the member load. buildF7SaveData
 * and analysisCommonFiled start from "field:value" strings instead, so getAccountField maps both
 * ways between digit and field name.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AccountUseEnum;
import kd.fi.bcm.common.enums.IsICEntityEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class CreateCommonFieldUtil {

	/**
	 * 获取所有常用字段成员
	 * 
	 * @param dimensionKey
	 *            维度成员树标识
	 */
	public static List<Map<String, String>> getMembList(String dimensionKey) {
		// Any key other than the account or entity tree returns an empty list; the account tree
		// here gets only the account-type parent and its children.
		List<Map<String, String>> menberList = new ArrayList<>();
		if ("bcm_accountmembertree".equals(dimensionKey)) {
			menberList.addAll(getAccountType4TreeNode());
			menberList.addAll(getAccountTypeList4TreeNode());
		} else if ("bcm_entitymembertree".equals(dimensionKey)) {
			menberList.addAll(getIsICEntityTreeNode());
			menberList.addAll(getEntityList4TreeNode());
		}
		return menberList;
	}

	/**
	 * 科目树科目用途节点
	 */
	public static List<Map<String, String>> getAccountUse4TreeNode() {
		List<Map<String, String>> menberList = new ArrayList<>();
		Map<String, String> memberMap = new HashMap<String, String>();
		// A root node (parentid "0"); its children use parentid "1" and ids of "1" plus the enum
		// index.
		memberMap.put("id", "1"); //$NON-NLS-1$
		memberMap.put("number", "accountuse");
		memberMap.put("name", ResManager.loadKDString("科目用途", "CreateCommonFieldUtil_0", "fi-bcm-business")); //$NON-NLS-1$ //$NON-NLS-2$
		memberMap.put("parentid", "0"); //$NON-NLS-1$
		memberMap.put("storagetype", null); //$NON-NLS-1$
		memberMap.put("propertyid", null); //$NON-NLS-1$
		menberList.add(memberMap);
		return menberList;
	}

	/**
	 * 科目树科目类型节点
	 */
	public static List<Map<String, String>> getAccountType4TreeNode() {
		List<Map<String, String>> menberList = new ArrayList<>();
		Map<String, String> memberMap = new HashMap<String, String>();
		// Root for account types; children get parentid "2" and ids "2" plus index, matching
		// getAccountField("2") = "accounttype".
		memberMap.put("id", "2"); //$NON-NLS-1$
		memberMap.put("number", "accounttype");
		memberMap.put("name", ResManager.loadKDString("科目类型", "CreateCommonFieldUtil_1", "fi-bcm-business")); //$NON-NLS-1$ //$NON-NLS-2$
		memberMap.put("parentid", "0"); //$NON-NLS-1$
		memberMap.put("storagetype", null); //$NON-NLS-1$
		memberMap.put("propertyid", null); //$NON-NLS-1$
		menberList.add(memberMap);
		return menberList;
	}

	/**
	 * 组织树是否内部往来组织节点
	 */
	public static List<Map<String, String>> getIsICEntityTreeNode() {
		List<Map<String, String>> menberList = new ArrayList<>();
		Map<String, String> memberMap = new HashMap<String, String>();
		// Id "1" is also used by account use, so the digit only means something together with the
		// tree key passed to getField.
		memberMap.put("id", "1"); //$NON-NLS-1$
		memberMap.put("number", "isinnerorg");
		memberMap.put("name", ResManager.loadKDString("是否内部往来组织", "CreateCommonFieldUtil_2", "fi-bcm-business")); //$NON-NLS-1$ //$NON-NLS-2$
		memberMap.put("parentid", "0"); //$NON-NLS-1$
		memberMap.put("storagetype", null); //$NON-NLS-1$
		memberMap.put("propertyid", null); //$NON-NLS-1$
		menberList.add(memberMap);
		return menberList;
	}

	/**
	 * 科目用途节点
	 */
	public static List<Map<String, String>> getAccountUseList4TreeNode() {
		List<Map<String, String>> menberList = new ArrayList<>(AccountUseEnum.getAccountUseEnums().size());
		for (AccountUseEnum accountUseEnum : AccountUseEnum.getAccountUseEnums()) {
			Map<String, String> memberMap = new HashMap<String, String>();
			// For index 5 the id is "15" and the number "accountuse:5"; analysisId later drops the
			// leading "1" to recover "5".
			memberMap.put("id", "1" + accountUseEnum.index); //$NON-NLS-1$
			memberMap.put("number", "accountuse:" + accountUseEnum.index);
			memberMap.put("name", accountUseEnum.getName()); //$NON-NLS-1$
			memberMap.put("parentid", "1"); //$NON-NLS-1$
			memberMap.put("storagetype", null); //$NON-NLS-1$
			memberMap.put("propertyid", null); //$NON-NLS-1$
			menberList.add(memberMap);
		}
		return menberList;
	}

	/**
	 * 科目类型节点
	 */
	public static List<Map<String, String>> getAccountTypeList4TreeNode() {
		List<Map<String, String>> menberList = new ArrayList<>(AccountTypeEnum.getAccountTypeEnums().size());
		for (AccountTypeEnum accountTypeEnum : AccountTypeEnum.getAccountTypeEnums()) {
			Map<String, String> memberMap = new HashMap<String, String>();
			// Index 3 gives id "23" and number "accounttype:3".
			memberMap.put("id", "2" + accountTypeEnum.index); //$NON-NLS-1$
			memberMap.put("number", "accounttype:" + accountTypeEnum.index);
			memberMap.put("name", accountTypeEnum.getName()); //$NON-NLS-1$ 
			memberMap.put("parentid", "2"); //$NON-NLS-1$
			memberMap.put("storagetype", null); //$NON-NLS-1$
			memberMap.put("propertyid", null); //$NON-NLS-1$
			menberList.add(memberMap);
		}
		return menberList;
	}

	/**
	 * 是否内部往来组织
	 */
	public static List<Map<String, String>> getEntityList4TreeNode() {
		List<Map<String, String>> menberList = new ArrayList<>();
		Map<String, String> memberMap = new HashMap<String, String>();

		// Kind digit "1" plus flag value: "11" means yes and "10" means no, under parent "1".
		memberMap.put("id", "11"); //$NON-NLS-1$
		memberMap.put("number", "isinnerorg:1");
		memberMap.put("name", ResManager.loadKDString("是", "CreateCommonFieldUtil_3", "fi-bcm-business")); //$NON-NLS-1$ //$NON-NLS-2$
		memberMap.put("parentid", "1"); //$NON-NLS-1$
		memberMap.put("storagetype", null); //$NON-NLS-1$
		memberMap.put("propertyid", null); //$NON-NLS-1$
		menberList.add(memberMap);

		memberMap = new HashMap<String, String>();
		memberMap.put("id", "10"); //$NON-NLS-1$
		memberMap.put("number", "isinnerorg:0");
		memberMap.put("name", ResManager.loadKDString("否", "CreateCommonFieldUtil_4", "fi-bcm-business")); //$NON-NLS-1$ //$NON-NLS-2$
		memberMap.put("parentid", "1"); //$NON-NLS-1$
		memberMap.put("storagetype", null); //$NON-NLS-1$
		memberMap.put("propertyid", null); //$NON-NLS-1$
		menberList.add(memberMap);

		return menberList;
	}

	/**
	 * 成员是否为常用字段成员（仅看第一个成员 id 的位数）
	 */
	public static boolean isCommonField(Set<Long> memIdS) {
		// Returns after the first element, so only one id decides; an id under 4 digits, such as
		// 21, counts as a common field node, and an empty set gives false.
		for (Iterator iterator = memIdS.iterator(); iterator.hasNext();) {
			Long memId = (Long) iterator.next();
			if (String.valueOf(memId).length() < 4) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 根据常用字段成员获取归属该常用字段成员的所有成员 id
	 * 
	 * @param idls
	 *            常用字段成员 id，首位为字段类型，其余为字段值，例如 21、22
	 */
	public static Set<Long> getAllMembByCommonField(String memberModel, Set<Long> idls, long model) {
		// Ids become strings so the first digit can be split from the value.
		Set<String> ids = new HashSet<>(idls.size());
		for (Long idl : idls) {
			ids.add(String.valueOf(idl));
		}

		// For the account tree {21, 22, 13} becomes accounttype -> {1, 2} and accountuse -> {3}.
		Map<String, Set<String>> filedToIds = analysisId(ids, memberModel);

		QFBuilder qfBuilder = new QFBuilder();
		// The model filter is always added; with an empty id set it is the only filter.
		qfBuilder.add("model.id", "=", model);
		// Each field adds its own "in" filter on the property of that name.
		for (Map.Entry<String, Set<String>> entry : filedToIds.entrySet()) {
			qfBuilder.add(entry.getKey(), "in", entry.getValue());
		}

		DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel, "id", qfBuilder.toArray());

		Set<Long> memIds = new HashSet<>(dys.length);
		for (DynamicObject dy : dys) {
			memIds.add(dy.getLong("id"));
		}

		return memIds;
	}

	/**
	 * 解析类型转为 各字段的 Id：例如{11 22} 转为 {accountuse:[1] accounttype:[2]}
	 */
	public static Map<String, Set<String>> analysisId(Set<String> ids, String memberModel) {
		Map<String, Set<String>> filedToIds = new HashMap<>();

		for (String id : ids) {
			// In "23" the kind is "2" and the value "3"; in the entity tree kind "1" maps to
			// isinnerorg.
			String filedKind = String.valueOf(id.charAt(0));
			String fieldNumber = getField(filedKind, memberModel);
			Set<String> set = filedToIds.get(fieldNumber);
			if (set != null) {
				set.add(id.substring(1));
			} else {
				Set<String> fieldIds = new HashSet<>();
				fieldIds.add(id.substring(1));
				filedToIds.put(fieldNumber, fieldIds);
			}
		}

		return filedToIds;
	}

	public static String getField(String str, String memberModel) {
		// Only the account tree uses the account mapping; every other model key falls to the
		// entity mapping.
		if ("bcm_accountmembertree".equals(memberModel)) {
			return getAccountField(str);
		}

		return getEntityField(str);
	}

	/**
	 * 构造 F7SaveData 数据
	 */
	public static void buildF7SaveData(String entity, String commonField, Map<String, List<Map<String, String>>> f7datas, String key) {
		Map<String, String> map = new HashMap<>();

		// The field must contain a colon, or strs[1] is out of range.
		String[] strs = commonField.split(":");

		// The field name maps back to its digit: "accounttype:3" on the account tree gives pid "2"
		// and id "23"; "isinnerorg:1" gives pid "1" and id "11".
		String pid = getField(strs[0], entity);
		map.put("id", pid + strs[1]);
		map.put("scope", "10");
		map.put("number", commonField);
		map.put("name", getName(strs));
		map.put("pid", pid);

		// The map is appended under key in the caller's f7datas, creating the list on first use.
		List<Map<String, String>> datas = f7datas.get(key);
		if (datas == null) {
			datas = new ArrayList<>();
			datas.add(map);
			f7datas.put(key, datas);
		} else {
			datas.add(map);
		}
	}

	/**
	 * 解析常用字段 例如：accountuse:1;accountuse:2;accounttype:5
	 * 
	 * @param commonField
	 *            常用字段
	 */
	public static Set<Long> analysisCommonFiled(String entity, String commonField, Long modleId) {

		// "accountuse:1;accountuse:2;accounttype:5" groups into accountuse in [1, 2] and
		// accounttype in [5], alongside the model filter.
		String[] strs = commonField.split(";");

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=", modleId);

		Map<String, List<String>> filterMap = new HashMap<>();
		for (String str : strs) {
			String[] strings = str.split(":");
			// Entries without a colon add no filter.
			if (strings.length > 1) {
				if (filterMap.containsKey(strings[0])) {
					filterMap.get(strings[0]).add(strings[1]);
				} else {
					List<String> list = new ArrayList<>();
					list.add(strings[1]);
					filterMap.put(strings[0], list);
				}
			}
		}

		for (Map.Entry<String, List<String>> entry : filterMap.entrySet()) {
			qfBuilder.add(entry.getKey(), "in", entry.getValue());
		}

		DynamicObject[] dys = BusinessDataServiceHelper.load(entity, "id", qfBuilder.toArray());

		Set<Long> set = new HashSet<>(dys.length);
		for (DynamicObject dy : dys) {
			set.add(dy.getLong("id"));
		}

		return set;
	}

	public static String getAccountField(String str) {
		// Maps both ways: digit to field name and field name to digit; anything else gives an
		// empty string.
		switch (str) {
		case "1":
			return "accountuse";
		case "2":
			return "accounttype";
		case "accountuse":
			return "1";
		case "accounttype":
			return "2";
		}
		return "";
	}

	/**
	 * Only "1" maps to "isinnerorg"; every other input, including "isinnerorg", maps to "1".
	 */
	public static String getEntityField(String str) {
		if ("1".equals(str)) {
			return "isinnerorg";
		}
		return "1";
	}

	public static Enum<?> getEnum(String[] str) {
		// Any prefix other than the two account fields is looked up as IsICEntityEnum.
		switch (str[0]) {
		case "accountuse":
			return AccountUseEnum.getEnum(str[1]);
		case "accounttype":
			return AccountTypeEnum.getEnum(str[1]);
		}
		return IsICEntityEnum.getEnum(str[1]);
	}

	public static String getName(String[] str) {
		// With a value part the enum's own name is returned.
		if (str.length > 1) {
			Enum<?> enumObj = getEnum(str);

			if (enumObj instanceof AccountUseEnum) {
				return ((AccountUseEnum) enumObj).getName();
			} else if (enumObj instanceof AccountTypeEnum) {
				return ((AccountTypeEnum) enumObj).getName();
			} else {
				return ((IsICEntityEnum) enumObj).getName();
			}
		}

		// With only a field part the group label is returned, the entity label for any unknown
		// field.
		switch (str[0]) {
		case "accountuse":
			return ResManager.loadKDString("科目用途", "CreateCommonFieldUtil_0", "fi-bcm-business"); //$NON-NLS-1$ //$NON-NLS-2$
		case "accounttype":
			return ResManager.loadKDString("科目类型", "CreateCommonFieldUtil_1", "fi-bcm-business"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return ResManager.loadKDString("是否往来组织", "CreateCommonFieldUtil_2", "fi-bcm-business"); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
