/*
 * Converts dimension and member data from queries or the template model into the spread model's
 * Dimension and DimMember objects. The third constructor argument is always null.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** 维度、成员数据转为表格模型对象 */
public class ObjectConvertUtils {

    /** 维度数据（id,number,name），或成员数据上的 dimension.* 字段 */
    public static IDimension toIDimension(DynamicObject dimension) {
        // A row that has dimension.number is read through its dimension.* fields, so one method
        // serves both dimension rows and member rows.
        String prefix = dimension.containsProperty("dimension.number") ? "dimension." : "";
        return new Dimension(dimension.getString(prefix + "name"), dimension.getString(prefix + "number"), null);
    }

    public static IDimension toIDimension(kd.fi.bcm.business.template.model.Dimension dimension) {
        return new Dimension(dimension.getName(), dimension.getNumber(), null);
    }

    public static IDimMember toDimMember(DynamicObject member, IDimension dimension) {
        DimMember dimMember = new DimMember(member.getString("name"), member.getString("number"), null, dimension);
        // The id is set only when the row was queried with an id field.
        if (member.containsProperty("id")) {
            dimMember.setId(member.getLong("id"));
        }
        return dimMember;
    }
}
