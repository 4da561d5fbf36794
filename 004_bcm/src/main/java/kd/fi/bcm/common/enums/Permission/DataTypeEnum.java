/*
 * Maps the permission levels none, read and write to the string codes "1", "2" and "3", and turns
 * a stored code back into its constant.
 */
package kd.fi.bcm.common.enums.Permission;

import kd.bos.exception.KDBizException;

public enum DataTypeEnum {

    NO("no", "1"),READ("read","2"),WRITEIN("write","3");
    private String name;
    private String index;

    private DataTypeEnum(String name, String index){
        this.name = name;
        this.index = index;
    }

    /**
     * Scans the constants in declaration order and compares codes with equals, so "2" gives READ;
     * an unknown or null code falls through to a KDBizException.
     */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        DataTypeEnum[] enums = values();
        int count = enums.length;

        for(int i = 0; i < count; ++i) {
            DataTypeEnum datatypeenum = enums[i];
            if (datatypeenum.index.equals(index)) {
                return datatypeenum;
            }
        }

        throw new KDBizException("error account data type : " + index);
    }

    public String getName() {
        return this.name;
    }

    public String getIndex() {
        return this.index;
    }
}
