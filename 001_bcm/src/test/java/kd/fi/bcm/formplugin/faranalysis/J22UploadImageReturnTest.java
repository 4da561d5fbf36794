package kd.fi.bcm.formplugin.faranalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.launcher.RecordingView;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * J22 rule: the image upload dialog (far_analysisupploadimage, opened by an analysis page's "select image") hands back the
 * uploaded file serialized, as the page's selectImageReturn deserializes it. The launcher has no step for attachments, so
 * the test binds one to the dialog's panel and clicks confirm itself.
 */
class J22UploadImageReturnTest {

    @Test
    void theUploadedImageComesBackAsTheAnalysisPageReadsIt() {
        Object[] returned = new Object[1];
        Map<String, Class<?>> controls = new HashMap<>();
        controls.put("attchment", AttachmentPanel.class);
        RecordingView view = new RecordingView(controls, new kd.bos.base.BaseShowParameter()) {
            @Override
            public void returnDataToParent(Object data) {
                returned[0] = data;
            }
        };
        view.getFormShowParameter().setFormId("far_analysisupploadimage");
        view.getFormShowParameter().setCustomParam("formId", "far_analysisdesign");
        view.getFormShowParameter().setCustomParam("pkId", "item1");
        AnalysisUploadImagePlugin plugin = new AnalysisUploadImagePlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        Map<String, Object> file = new HashMap<>();
        file.put("url", "http://files.test/logo.png");
        file.put("name", "logo.png");
        file.put("type", "png");
        view.<AttachmentPanel>getControl("attchment").bindData(Collections.singletonList(file));
        plugin.click(new EventObject(view.getControl("btn_confirm")));

        assertTrue(returned[0] instanceof String, String.valueOf(returned[0]));
        @SuppressWarnings("unchecked")
        Map<String, String> upload = (Map<String, String>) ObjectSerialUtil.deSerializedBytes((String) returned[0]);
        assertEquals("logo.png", upload.get("fileName"));
        assertEquals("http://files.test/logo.png", upload.get("url"));
    }
}
