/*
 * Lists the ways a document can be opened, each pairing a localized display name with a stored
 * code "0", "1" or "2". getByType maps a stored code back to its constant. getItems turns every
 * constant into a combo-box option whose value is that code, so the codes a combo stores are the
 * ones getByType accepts.
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 文档打开模式枚举
 */
public enum OpenWordEnum {

    WEBOFFICE(new MultiLangEnumBridge("WEBOFFICE","OpenWordEnum_0", "fi-bcm-business"), "0"),
    WPS(new MultiLangEnumBridge("在线WPS文档","OpenWordEnum_1", "fi-bcm-business"), "1"),
    WPSPLUGIN(new MultiLangEnumBridge("WPS客户端","OpenWordEnum_2", "fi-bcm-business"), "2");

    private final String type;
    private final MultiLangEnumBridge nameBridge;

    OpenWordEnum(MultiLangEnumBridge nameBridge, String type) {
        this.type = type;
        this.nameBridge = nameBridge;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Scans values() in order and returns the first match. An unmatched or null type yields null
     * rather than an exception, so callers must check the result.
     */
    public static OpenWordEnum getByType(String type) {
        for (OpenWordEnum value : OpenWordEnum.values()) {
            if (value.getType().equals(type)) {
                return value;
            }
        }
        return null;
    }

    public static List<ComboItem> getItems() {
        List<ComboItem> list = new ArrayList<>(2);
        for (OpenWordEnum value : OpenWordEnum.values()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(value.getName()));
            item.setValue(value.type);
            list.add(item);
        }

        return list;
    }
}
