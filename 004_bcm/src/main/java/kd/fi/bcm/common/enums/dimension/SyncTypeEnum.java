/*
 * Lists how a dimension is synchronized (none, manual or automatic) as the codes "0" to "2", and
 * converts between a code and its display name in both directions.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 多维维度同步类型枚举
 * 
 */
public enum SyncTypeEnum {
	 	NO_SYNC(new MultiLangEnumBridge("不同步", "SyncTypeEnum_0", "fi-bcm-common"), "0"),
	 	MANUAL_SYNC(new MultiLangEnumBridge("手工同步", "SyncTypeEnum_1", "fi-bcm-common"), "1"),
	 	AUTO_SYNC(new MultiLangEnumBridge("自动同步", "SyncTypeEnum_2", "fi-bcm-common"), "2");

	    private MultiLangEnumBridge bridge;
	    private String type;

	    private SyncTypeEnum(MultiLangEnumBridge bridge, String type) {
	        this.bridge = bridge;
	        this.type = type;
	    }
	    
	    public String getName() {
	        return bridge.loadKDString();
	    }

	    public String getType() {
	        return type;
	    }
	    /**
	     * 根据type获取name
	     */
	    public static String getNameByType(String type) {
	    	SyncTypeEnum[] ft = SyncTypeEnum.values();
	        for (SyncTypeEnum t : ft) {
	            // A null type throws NullPointerException, and an unknown code yields an empty
	            // string.
	            if (type.equals(t.type)) {
	                return t.getName();
	            }
	        }
	        return "";
	    }
	    
	    /**
	     * 通过名称，获取类型,默认不同步
	     * @return 同步类型
	     */
	    public static String getTypeByName(String name) {
	    	SyncTypeEnum[] ft = SyncTypeEnum.values();
	        for (SyncTypeEnum t : ft) {
	            // Matching uses getName, the text loaded through the bridge at call time, so a
	            // name must equal that text exactly; any other name falls back to "0", and a null
	            // name throws NullPointerException.
	            if (name.equals(t.getName())) {
	                return t.getType();
	            }
	        }
	        return NO_SYNC.type;
	    }

}
