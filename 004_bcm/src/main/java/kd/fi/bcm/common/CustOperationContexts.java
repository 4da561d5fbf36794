/*
 * Tags the current OperationContext with one of three custom form ids so later code can tell
 * integration, EPM and management-report work apart, creating and installing a context when none
 * exists. decideTargetFormId reads a context back and maps one report-process form onto the
 * management-report id.
 */
package kd.fi.bcm.common;

import java.util.Objects;

import kd.bos.context.OperationContext;
import kd.fi.bcm.fel.common.StringUtils;

public class CustOperationContexts {

    public static final String CONTEXT_FORM_INTEGRATE = "custoc_integrate";
    public static final String CONTEXT_FORM_EPM = "custoc_epm";
    public static final String CONTEXT_FORM_MAN_REPORT = "cust_man_report";

    public static void setCustFormIdForIntegrate() {
        setCustFormId(CONTEXT_FORM_INTEGRATE, false);
    }

    public static void setCustFormIdForEPM() {
        setCustFormId(CONTEXT_FORM_EPM, false);
    }

    public static void setCustFormIdForManReport() {
        setCustFormId(CONTEXT_FORM_MAN_REPORT, false);
    }

    /**
     * A "bcm_" form id is replaced only when isForce is set, and none of the three public setters
     * passes it, so through them an existing bcm_ id is always kept. For example, "bcm_x" stays as
     * it is, while "abc" becomes custoc_integrate after setCustFormIdForIntegrate.
     */
    private static void setCustFormId(String custFormId, boolean isForce) {
        OperationContext oc = OperationContext.get();
        if(Objects.isNull(oc)) {
            oc = new OperationContext();
            OperationContext.set(oc);
        }

        // 已是bcm_表单时仅在强制时覆盖
        if(StringUtils.isEmpty(oc.getFormId()) || (!oc.getFormId().startsWith("bcm_"))) {
            oc.setFormId(custFormId);
        }
        else {
            if(isForce) {
                oc.setFormId(custFormId);
            }

        }
    }

    /**
     * Returns "" for a null context and otherwise the context's form id. The exception is
     * bcm_cslreportprocess whose form name contains "报表编制", which is reported as cust_man_report.
     */
    public static String decideTargetFormId(OperationContext context){
        if(Objects.isNull(context)){
            return "";
        }
        String targetFormId = context.getFormId();
        if("bcm_cslreportprocess".equals(context.getFormId()) && context.getFormName().contains("报表编制")){
            targetFormId = CONTEXT_FORM_MAN_REPORT;
        }
        return targetFormId;
    }
}
