/*
 * Lists data label options, each pairing a code with a localized caption. getComboItem builds
 * combo-box options from a caller-chosen subset and always starts with the NULL option, whose code
 * is "0".
 */
package kd.fi.bcm.business.disclosure.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum DatalabelEnum {

	/**
	 * Codes mix numeric strings for the two visibility choices with short placement keywords for
	 * the rest, so getNumber can return either form.
	 */
	NULL("0", new MultiLangEnumBridge("不显示", "DatalabelEnum_0","fi-bcm-business")),
	DISPLAY("1", new MultiLangEnumBridge("显示", "DatalabelEnum_1","fi-bcm-business")), 
	BESTFIT("bestFit", new MultiLangEnumBridge("最佳匹配", "DatalabelEnum_2","fi-bcm-business")),  
	B("b", new MultiLangEnumBridge("居下", "DatalabelEnum_3","fi-bcm-business")), 
	CTR("ctr", new MultiLangEnumBridge("居中", "DatalabelEnum_4","fi-bcm-business")),  
	INBASE("inBase", new MultiLangEnumBridge("轴内侧", "DatalabelEnum_5","fi-bcm-business")),
	INEND("inEnd", new MultiLangEnumBridge("居内", "DatalabelEnum_6","fi-bcm-business")),  
	L("l", new MultiLangEnumBridge("居左", "DatalabelEnum_7","fi-bcm-business")), 
	OUTEND("outEnd", new MultiLangEnumBridge("居外","DatalabelEnum_8","fi-bcm-business")),  
	R("r", new MultiLangEnumBridge("居右", "DatalabelEnum_9","fi-bcm-business")),  
	T("t", new MultiLangEnumBridge("居上", "DatalabelEnum_10","fi-bcm-business")), ;

    private final String number;
    private final MultiLangEnumBridge bridge;

    DatalabelEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

	public String getName() {
        return bridge.loadKDString();
    }

    public String getNumber() {
        return number;
    }
    
    /**
     * Capacity is enums.length plus one for the leading NULL entry. With no arguments the list
     * holds only NULL, and passing NULL again adds a second identical option. For example,
     * getComboItem(CTR, INEND) yields the values "0", "ctr" and "inEnd" in that order.
     */
    public static List<ComboItem> getComboItem(DatalabelEnum ...enums){
    	List<ComboItem> list = new ArrayList<>(enums.length+1);
    	list.add(new ComboItem(new LocaleString(NULL.getName()), NULL.getNumber()));
    	for(DatalabelEnum e : enums) {
    		list.add(new ComboItem(new LocaleString(e.getName()), e.getNumber()));
    	}
    	return list;
    	
    }
}
