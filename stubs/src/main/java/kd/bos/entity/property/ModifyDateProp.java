// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    public ModifyDateProp() {
        propertyType = java.util.Date.class;
    }
}
