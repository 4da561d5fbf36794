/*
 * Lists seven SingleF7 types, each with a localized name and an integer value from 1 to 7;
 * getSingleF7TypeByVal maps a value back to its constant. The private static helpers supply the
 * names.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SingleF7TypeEnum {

    /**
     * Each name is loaded once while the constants are created; static helper methods can be
     * called at that point, whereas static fields declared after the constants would still be
     * unset.
     */
    COMMON(getCOMMON(),1),
    LEAF(getLEAF(),2),
    NOLEAF(getNOLEAF(),3),
    ROOT(getROOT(),4),
    CUSTOM(getCUSTOM(),5),
	EXT_DIM(getExtDim(),6),
	DM(getDM(),7);

    private String name;
    private int val;

    SingleF7TypeEnum(String name, int val) {
        this.name = name;
        this.val = val;
    }


    public String getName() {
        return name;
    }

    public int getVal() {
        return val;
    }

    /**
     * Any value outside 1 to 7, such as 0, raises RuntimeException instead of returning null.
     */
    public static SingleF7TypeEnum getSingleF7TypeByVal(int val) {
        for(SingleF7TypeEnum p : SingleF7TypeEnum.values()) {
            if (p.getVal() == val) {
                return p;
            }
        }
        throw new RuntimeException("error permEnum value : " + val);
    }

    private static String getCOMMON() {
        return ResManager.loadKDString("标准", "SingleF7TypeEnum_0", "fi-bcm-common");
    }
    private static String getLEAF() {
        return ResManager.loadKDString("明细", "SingleF7TypeEnum_1", "fi-bcm-common");
    }
    private static String getNOLEAF() {
        return ResManager.loadKDString("非明细", "SingleF7TypeEnum_2", "fi-bcm-common");
    }
    private static String getROOT() {
        return ResManager.loadKDString("根节点", "SingleF7TypeEnum_3", "fi-bcm-common");
    }
    private static String getCUSTOM() {
        return ResManager.loadKDString("自定义", "SingleF7TypeEnum_4", "fi-bcm-common");
    }
	private static String getExtDim() {
		return ResManager.loadKDString("拓展维", "SingleF7TypeEnum_5", "fi-bcm-common");
	}
	private static String getDM() {
		return ResManager.loadKDString("披露", "SingleF7TypeEnum_6", "fi-bcm-common");
	}
}
