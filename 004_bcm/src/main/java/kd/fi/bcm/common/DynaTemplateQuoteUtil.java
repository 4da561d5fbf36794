/*
 * Passes member ids, a dimension id and a model to checkQuote of ITemplateQuoteCheck in the epm
 * application's eb service, returning its unboxed Boolean.
 */
package kd.fi.bcm.common;

import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

public class DynaTemplateQuoteUtil {

    public static boolean checkEpmDyTemplateQuote(Set<String> memberids, String dimensionID, String model) {
        return (Boolean) DispatchServiceHelper.invokeBizService("epm", "eb",
                "ITemplateQuoteCheck",
                "checkQuote",
                new Object[] { memberids, dimensionID , model });
    }
}
