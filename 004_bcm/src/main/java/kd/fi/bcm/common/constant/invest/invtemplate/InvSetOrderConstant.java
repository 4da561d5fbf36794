/*
 * Field keys for the record that stores a fetch order per template and group within a model, with
 * a fixed select list.
 */
package kd.fi.bcm.common.constant.invest.invtemplate;

import kd.bos.dataentity.resource.ResManager;

public final class InvSetOrderConstant {
    public static final String ENTITY_TYPE = "bcm_datafetchorderentity";
    public static final String ID = "id";
    public static final String MODEL = "model";//模型
    public static final String SETORDER = "setorder";//顺序
    public static final String TEMPLATE = "template";//模板
    public static final String GROUP = "group";//分组

    private InvSetOrderConstant() {
        throw new IllegalStateException(ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common", new Object[] { getClass().getName() }));
    }

    /**
     * Returns a literal rather than joining the constants above, so renaming a constant will not
     * change this five-field list.
     */
    public static String getSelectFields()
    {
        return "id,model,template,setorder,group";

    }


}
