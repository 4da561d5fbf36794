/*
 * Field keys of the bcm_linkadjust_mapping entity, held as string constants.
 */
package kd.fi.bcm.common.adjust;

import kd.bos.dataentity.resource.ResManager;

public class LinkAdjustMappingConstant {
   public final static String ENTITY_TYPE="bcm_linkadjust_mapping";
   public final static  String ID="id";
   public final static  String MODEL="model";
   public final static  String LINKID="linkid";
   public final static  String ELIM="elim";
   public final static  String ELIMENTRY="elimentry";
   public final static  String BIZTYPE="biztype";

    /**
     * Any attempt to create an instance, reflection included, fails with an IllegalStateException
     * whose localized message carries this class name.
     */
    private LinkAdjustMappingConstant() {
        throw new IllegalStateException(
                ResManager.loadKDString("%s类为常量类，无法继承和实例化。", "FormPluginConstant_0", "fi-bcm-common",
                        getClass().getName()));
    }
}
