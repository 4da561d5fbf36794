/*
 * At class load, resolves the schema constant meaning "on" from whichever poi-ooxml classes are
 * present, for use as a boolean attribute value.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.lang.reflect.Field;

/**
 * 以反射的方式使用不同版本的poi-ooxml
 */
public class PoiOoxmlUpdateUtil {
    private static Object on;

    static {
        // Tries the newer STOnOff1.ON first, then the older STOnOff.TRUE; if neither loads, class
        // initialization fails.
        try {
            Class<?> STOnOff1Class = Class.forName("org.openxmlformats.schemas.officeDocument.x2006.sharedTypes.STOnOff1");
            Field onField = STOnOff1Class.getField("ON");
            on = onField.get(STOnOff1Class);
        } catch (Exception e) {
            try {
                // 较早版本中使用STOnOff.TRUE
                Class<?> STOnOff1Class = Class.forName("org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff");
                Field onField = STOnOff1Class.getField("TRUE");
                on = onField.get(STOnOff1Class);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Unchecked cast: the caller's target type must accept the resolved constant.
     */
    public static <T> T getOn() {
        return (T) on;
    }
}
