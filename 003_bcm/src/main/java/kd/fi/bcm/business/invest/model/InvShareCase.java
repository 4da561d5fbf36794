/*
 * Wraps share case records (entity bcm_invsharecase) keyed by their number, reading id, scope and
 * model from the backing DynamicObject and working out the current user's permission on the case.
 * Instances built in one batch share a single number-to-record map. When getModelId meets a record
 * without a model property, reBuildDelegate re-queries every record in that map, and each wrapper
 * then reads the reloaded objects. getPermEnum depends on getModelId, getScopeEnum and getId, and
 * keeps a non-null answer after the first call, as getScopeEnum does.
 */
package kd.fi.bcm.business.invest.model;

import com.google.common.collect.ArrayListMultimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.invest.helper.InvShareCaseHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.PermEnum;

/**
 * 投资共享情形.
 */
public class InvShareCase {
	public final static String ENTITY_ID = "bcm_invsharecase";
	public final static String ID = "id",
			NUMBER = "number",
			NAME = "Name";
	private final static String REMARK = "remark";
	public final static String SCOPE = "scope";
	private final static String CREATOR = "creator",
			CREATE_DATE = "createdate";
	public final static String MODIFIER = "modifier";
	private final static String MODIFY_DATE = "modifydate";
	public final static String MODEL = "model",
			PERM_CLASS = "permclass";

	/**
	 * Holds every column name constant above except PERM_CLASS.
	 */
	public static String[] ALL_FIELD = {
			ID, NUMBER, NAME, REMARK, SCOPE,
			CREATOR, CREATE_DATE, MODEL, MODIFIER, MODIFY_DATE
	};

	public final static String DEFAULT_INVEST = "defaultInvest";

	// >>> 属性
	private Map<String, DynamicObject> delegate;

	private String number;
	/**
	 * Both cached values stay null until their getter first runs and gets a non-null result.
	 */
	private PermEnum permEnum;
	private ScopeEnum scopeEnum;
	// <<< 属性

	public static String genCommSelectFields() { // 常用查询数据，不包括时间戳
		return "id,number,name";
	}

	public static InvShareCase genEntityBy(DynamicObject dynamicObject) { // 简易构造函数
		return new InvShareCase(dynamicObject);
	}

	/**
	 * Collectors.toMap throws IllegalStateException if two records share a number. The list
	 * follows the map's key order, not necessarily the input order, and every element shares the
	 * same map.
	 */
	public static List<InvShareCase> genEntityBy(Collection<DynamicObject> dynamicObjects) { // 批量的构造函数
		// number -> dy
		Map<String, DynamicObject> delegate = dynamicObjects.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
		return delegate.keySet().stream().map(number -> new InvShareCase(number, delegate)).collect(Collectors.toList());
	}

	/**
	 * The map holds just this record, so a rebuild here reloads only this one.
	 */
	public InvShareCase(DynamicObject dynamicObject) {
		this.number = dynamicObject.getString("number");
		this.delegate = new HashMap<>(1);
		this.delegate.put(this.number, dynamicObject);
	}

	public InvShareCase(String number, Map<String, DynamicObject> delegate) {
		this.number = number;
		this.delegate = delegate;
	}


	// >>> 功能
	public Long getId() { // delegate
		return this.delegate.get(this.number).getLong("id");
	}

	public ScopeEnum getScopeEnum() { // delegate
		// A scope string other than "0", "1" or "2" maps to null, which is not kept, so the lookup
		// repeats on every call; scope "2" gives PERM_CLASS, and that result is cached.
		return Optional.ofNullable(this.scopeEnum).orElseGet(() -> {
			this.scopeEnum = ScopeEnum.getScopeEnumByValue(this.delegate.get(this.number).getString("scope"));
			return this.scopeEnum;
		});
	}

	public long getModelId() {
		DynamicObject dynamicObject = this.delegate.get(this.number);
		// 此处的model，有可能是model或者model_id
		if (!dynamicObject.getDataEntityType().getProperties().containsKey("model")) {
			// reBuildDelegate replaces the map entries with records re-queried by their ids, so
			// the read below sees the fresh object.
			this.reBuildDelegate();
		}

		// Must fetch again, because the local variable still points at the record that was just
		// replaced.
		dynamicObject = this.delegate.get(this.number);
		IDataEntityProperty property = dynamicObject.getDataEntityType().getProperties().get("model");
		// A simple property holds the id value itself; otherwise the id is read from the model_id
		// key.
		if (property instanceof DynamicSimpleProperty) {
			return dynamicObject.getLong("model");
		}
		return dynamicObject.getLong("model_id");
	}

	public PermEnum getPermEnum() { // 首次调用时计算并缓存
		return Optional.ofNullable(this.permEnum).orElseGet(() -> {
			this.setPermEnum();
			return this.permEnum;
		});
	}

	/**
	 * 慎用。除权限外，其他属性应该从InvShareCase调用
	 */
	public DynamicObject getDynamicObject() {
		// Returns the current map entry, which getModelId can replace, so a reference kept from
		// earlier may be the old record.
		return this.delegate.get(this.number);
	}

	private void setPermEnum() {
		Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
		// READWRITE stands unless both checks below pass: the model is outside the user's limited
		// model set and the scope is PERM_CLASS.
		this.permEnum = PermEnum.READWRITE;
		if (!limitedModelListByUser.contains(this.getModelId()) && this.getScopeEnum() == ScopeEnum.PERM_CLASS) {
			long currentUserId = UserServiceHelper.getCurrentUserId();
			ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_invsharecase", String.valueOf(this.getModelId()), String.valueOf(currentUserId));
			Set<String> strings = map.keySet();
			for (String permValue : strings) {
				// The first permission key whose id list holds this case decides; if none does,
				// READWRITE stays.
				if (map.get(permValue).contains(this.getId())) {
					// 权限
					int val = Math.abs(Integer.parseInt(permValue) - 4);
					this.permEnum = PermEnum.getPermTypeByVal(val);
					break;
				}
			}
		}
	}

	private void reBuildDelegate() {
		// Each record's primary key is cast to Long, so a key of another type fails with
		// ClassCastException.
		List<Long> ids = this.delegate.entrySet().stream().map(Map.Entry::getValue).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
		DynamicObjectCollection dynamicObjects = InvShareCaseHelper.queryBy(ids);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Stores each record under its number, overwriting the old entry; entries the query
			// does not return keep their previous object.
			String number = dynamicObject.getString("number");
			this.delegate.put(number, dynamicObject);
		}
	}
	// <<< 功能

	public enum ScopeEnum {
		ALL_USER("0", new MultiLangEnumBridge("所有人", "InvShareCase_0", "fi-bcm-business")), // 开放所有人
		SELF("1", new MultiLangEnumBridge("仅自己", "InvShareCase_1", "fi-bcm-business")), // 仅自己
		PERM_CLASS("2", new MultiLangEnumBridge("按权限类", "InvShareCase_2", "fi-bcm-business")); // 按权限类开放

		private String value;
		private MultiLangEnumBridge nameBridge;

		ScopeEnum(String value, MultiLangEnumBridge nameBridge) {
			this.value = value;
			this.nameBridge = nameBridge;
		}

		public String getValue() {
			return value;
		}

		public String getName() {
			return this.nameBridge.loadKDString();
		}

		/**
		 * Returns null when no constant matches, including for a null value.
		 */
		public static ScopeEnum getScopeEnumByValue(String value) {
			ScopeEnum[] values = ScopeEnum.values();
			for (ScopeEnum scopeEnum : values) {
				if (scopeEnum.getValue().equals(value)) {
					return scopeEnum;
				}
			}
			return null;
		}
	}
}
