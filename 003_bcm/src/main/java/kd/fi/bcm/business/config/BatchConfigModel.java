/*
 * Builds the one bcm_adjustbiztypeconfig row of a parameter for a model, filling one entry for
 * each BusinessTypeEnum constant except the first. Each entry takes its value, preset name, shown
 * name and description from that constant.
 */
package kd.fi.bcm.business.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.BusinessTypeEnum;

/**
 * Child settings of a parameter (bcm_adjustbiztypeconfig): one entry per preset business type.
 */
public class BatchConfigModel {

    private final String number;

    public BatchConfigModel(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject[] toDy(Object modelId) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_adjustbiztypeconfig");
        dy.set("model", modelId);
        dy.set("number", number);
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        BusinessTypeEnum[] types = BusinessTypeEnum.values();
        // Starting at 1 leaves out the first enum constant; for example, five constants give four
        // entries.
        for (int i = 1; i < types.length; i++) {
            DynamicObject entry = entries.addNew();
            entry.set("businesstypevalue", types[i].getName());
            entry.set("presetname", types[i].getText());
            // The shown name starts equal to the preset name, and every entry starts visible.
            entry.set("showname", types[i].getText());
            entry.set("entrydescription", types[i].getDescription());
            entry.set("isshow", Boolean.TRUE);
        }
        // The result is returned as an array, which lets ConfigModel take its first element next
        // to its own row.
        return new DynamicObject[]{dy};
    }
}
