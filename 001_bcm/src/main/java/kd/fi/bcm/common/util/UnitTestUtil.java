/*
 * Reads one custom parameter of the page and counts it as true only when its text parses as
 * "true", ignoring case; a missing parameter gives false.
 */
package kd.fi.bcm.common.util;

import kd.bos.form.IFormView;

/**
 * Tells whether a page was opened by a unit test run, which marks it with the custom parameter
 * "isunittest".
 */
public class UnitTestUtil {

    public static boolean checkUnitTestView(IFormView view) {
        Object flag = view.getFormShowParameter().getCustomParam("isunittest");
        return flag != null && Boolean.parseBoolean(flag.toString());
    }
}
