/*
 * Lists the commit states of a chapter, each pairing a localized display name with a one-letter
 * stored code. Lookups scan values() in declaration order and compare codes exactly. getItems
 * turns every state into combo-box options whose value is that code.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum ChapterCommitStatusEnum {
	INIT(new MultiLangEnumBridge("未提交", "ChapterCommitStatusEnum_0","fi-bcm-business"), "A"),
	COMMIT( new MultiLangEnumBridge("已提交", "ChapterCommitStatusEnum_1","fi-bcm-business"), "B"),
	SENDBACK(new MultiLangEnumBridge("已打回", "ChapterCommitStatusEnum_2","fi-bcm-business"), "C");

    private final String type;
    private final MultiLangEnumBridge nameBridge;

	ChapterCommitStatusEnum(MultiLangEnumBridge nameBridge, String type) {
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
	 * Returns null when no code matches, including for a null argument, because equals on a
	 * non-null code returns false for null.
	 */
	public static ChapterCommitStatusEnum getByType(String type) {
		for (ChapterCommitStatusEnum value : ChapterCommitStatusEnum.values()) {
			if (value.getType().equals(type)) {
				return value;
			}
		}
		return null;
	}
	
	/**
	 * Unlike getByType, this returns an empty string instead of null for an unknown code, so
	 * callers can display the result without a null check.
	 */
	public static String getNameByType(String type) {
		for (ChapterCommitStatusEnum value : ChapterCommitStatusEnum.values()) {
			if (value.getType().equals(type)) {
				return value.getName();
			}
		}
		return "";
	}

	public static List<ComboItem> getItems() {
		List<ComboItem> list  = new ArrayList<>(2);
		for (ChapterCommitStatusEnum value : ChapterCommitStatusEnum.values()) { 
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(value.getName()));
			item.setValue(value.type);
			list.add(item);
		}
		return list;
	}

}
