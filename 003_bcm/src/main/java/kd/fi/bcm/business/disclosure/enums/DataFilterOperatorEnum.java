/*
 * Defines the comparison operators a data filter can use, each pairing a localized label with the
 * operator text it stores, such as "=" or "is not null". getByType maps stored text back to a
 * constant, and getItems offers every operator as a combo-box option. getDimItems offers only
 * equality and inequality.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DataFilterOperatorEnum {
	
	equals(new MultiLangEnumBridge("等于", "DataFilterOperatorEnum_0","fi-bcm-business"), "="),
	not_equals(new MultiLangEnumBridge("不等于", "DataFilterOperatorEnum_1","fi-bcm-business"), "!="),
	large_than(new MultiLangEnumBridge("大于", "DataFilterOperatorEnum_2","fi-bcm-business"), ">"),
	large_equals(new MultiLangEnumBridge("大于等于", "DataFilterOperatorEnum_3","fi-bcm-business"), ">="),
	less_than(new MultiLangEnumBridge("小于","DataFilterOperatorEnum_4","fi-bcm-business"), "<"),
	less_equals(new MultiLangEnumBridge("小于等于", "DataFilterOperatorEnum_5","fi-bcm-business"), "<="),
	is_null(new MultiLangEnumBridge("为空", "DataFilterOperatorEnum_6","fi-bcm-business"), "is null"),
	not_null(new MultiLangEnumBridge("不为空", "DataFilterOperatorEnum_7","fi-bcm-business"), "is not null");

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    DataFilterOperatorEnum(MultiLangEnumBridge nameBridge, String type) {
        this.type = type;
        this.nameBridge=nameBridge;
    }

	public String getType() {
        return this.type;
    }

	public String getName() {
		return nameBridge.loadKDString();
	}

	/**
	 * Matching is exact and case-sensitive, so "IS NULL" or " = " returns null rather than a
	 * constant.
	 */
	public static DataFilterOperatorEnum getByType(String type) {
		for (DataFilterOperatorEnum value : DataFilterOperatorEnum.values()) {
			if (value.getType().equals(type)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Items follow declaration order, giving eight options whose values are the operator strings;
	 * for example, the large_equals label carries the value ">=".
	 */
	public static List<ComboItem> getItems() {
		List<ComboItem> list  = new ArrayList<>(2);
		for (DataFilterOperatorEnum value : DataFilterOperatorEnum.values()) { 
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(value.getName()));
			item.setValue(value.type);
			list.add(item);
		}
		return list;
	}
	
	/**
	 * Restricts the choices to the two constants listed here, so a dimension filter offers "=" and
	 * "!=" but no ordering or null checks.
	 */
	public static List<ComboItem> getDimItems() {
		List<ComboItem> list  = new ArrayList<>(2);
		DataFilterOperatorEnum[] datas={DataFilterOperatorEnum.equals,DataFilterOperatorEnum.not_equals};
		for (DataFilterOperatorEnum value : datas) { 
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(value.getName()));
			item.setValue(value.type);
			list.add(item);
		}
		return list;
	}

}
