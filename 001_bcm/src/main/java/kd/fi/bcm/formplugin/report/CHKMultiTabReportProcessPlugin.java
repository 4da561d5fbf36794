/*
 * Abstract base for report processing pages. When a page is created, it rebuilds the report tabs
 * from a serialized postman passed in the page's custom parameters.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * Report processing pages: the tabs are opened from the postman the page is opened with
 * ("reportpostman").
 */
public abstract class CHKMultiTabReportProcessPlugin extends AbstractMultiReportPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Mock data creation stops here, so no tabs are built for it.
        if (isMockCreateNewData()) {
            return;
        }
        String serial = getFormCustomParam(KEY_POSTMAN);
        // With no postman parameter the page opens without tabs. Otherwise the bytes are
        // deserialized and cast, so the parameter must hold an AbstractReportPostman.
        if (!StringUtils.isEmpty(serial)) {
            initReportTabEnv((AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(serial));
        }
    }
}
