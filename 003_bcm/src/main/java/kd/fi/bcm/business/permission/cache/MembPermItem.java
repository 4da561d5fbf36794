/*
 * A permission rule item: the member and range data of MembBaseItem plus the permission type it
 * grants. It is ordered by a string sort key so it can be kept in a TreeSet.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;

import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;

public class MembPermItem extends MembBaseItem implements Serializable, Comparable<MembPermItem> {
    private static final long serialVersionUID = 1L;
    // 权控
    private PermEnum permType;

    public MembPermItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, PermEnum permType,
                        boolean isCustom, Object modelId) {
        super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
        this.permType = permType;
    }

    public PermEnum getPermType() {
        return permType;
    }

    /**
     * compare返回0时TreeSet视为重复对象，不予入列
     *
     * @param o
     * @return
     */
    @Override
    public int compareTo(MembPermItem o) {
        // The concatenated keys are compared as strings. Items that differ only in entity number,
        // member id or long number compare equal and collapse into one set entry.
        return this.getSortKey().compareTo(o.getSortKey());
    }

    // 模型、是否自定义属性、成员编码、范围、权限类型拼接的排序键
    private String getSortKey() {
        return String.format("%s%s%s%s%s", getModelId(), isCustom(), getNumber(), getRange(), permType.getValue());
    }

    @Override
    public String toString() {
        return String.format("%s, permType%s", super.toString(), permType);
    }
}
