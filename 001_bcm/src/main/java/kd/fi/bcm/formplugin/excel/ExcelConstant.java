/*
 * Holds method names in a read-only set, so adding at run time throws
 * UnsupportedOperationException. Matching is by exact, case-sensitive name.
 */
package kd.fi.bcm.formplugin.excel;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExcelConstant {

    /** Add-in requests that concern no model, so no model permission is checked for them. */
    public static final Set<String> CHECK_MODEL_WHITELIST = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "checkLicense", "getModelList", "getEpmServerVersion", "getVersion", "getEpmClientLatest",
            "getEpmClientList", "downloadFile", "getEpmClientPackageInfoByVersion")));
}
