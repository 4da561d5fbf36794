/*
 * Checks the image upload dialog's confirm twice. Once it runs on a hand-built recording view with
 * an attachment bound to the panel, once through the launcher with a real file uploaded. Both read
 * the returned string back with ObjectSerialUtil.deSerializedBytes into a map of file fields. The
 * launcher run also checks the tip when nothing was uploaded.
 */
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
        // Filled by the overridden returnDataToParent, so the test can inspect what the dialog
        // hands back.
        Object[] returned = new Object[1];
        Map<String, Class<?>> controls = new HashMap<>();
        // The panel id is spelled attchment, as the dialog looks it up.
        controls.put("attchment", AttachmentPanel.class);
        RecordingView view = new RecordingView(controls, new kd.bos.base.BaseShowParameter()) {
            @Override
            public void returnDataToParent(Object data) {
                returned[0] = data;
            }
        };
        view.getFormShowParameter().setFormId("far_analysisupploadimage");
        // The calling page and the item id are page parameters the dialog is given, as an analysis
        // page would pass them.
        view.getFormShowParameter().setCustomParam("formId", "far_analysisdesign");
        view.getFormShowParameter().setCustomParam("pkId", "item1");
        AnalysisUploadImagePlugin plugin = new AnalysisUploadImagePlugin();
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        Map<String, Object> file = new HashMap<>();
        file.put("url", "http://files.test/logo.png");
        file.put("name", "logo.png");
        file.put("type", "png");
        // The bound entry's name and url are what come back, under fileName and url.
        view.<AttachmentPanel>getControl("attchment").bindData(Collections.singletonList(file));
        plugin.click(new EventObject(view.getControl("btn_confirm")));

        // The result is the serialized text, not the map itself.
        assertTrue(returned[0] instanceof String, String.valueOf(returned[0]));
        @SuppressWarnings("unchecked")
        Map<String, String> upload = (Map<String, String>) ObjectSerialUtil.deSerializedBytes((String) returned[0]);
        assertEquals("logo.png", upload.get("fileName"));
        assertEquals("http://files.test/logo.png", upload.get("url"));
    }

    /** The same through the launcher: a file uploaded into the dialog's panel is stored by the file service and handed back; none → 请上传文件. */
    @Test
    void anUploadedFileIsStoredAndHandedBack() throws Exception {
        java.nio.file.Path image = kd.fi.bcm.formplugin.J22Files.target("logo.png");
        // Three bytes are enough content; the test only checks the name and storage path handed
        // back.
        java.nio.file.Files.write(image, new byte[] {1, 2, 3});
        String out = kd.bos.launcher.Launcher.run("form", "far_analysisupploadimage", AnalysisUploadImagePlugin.class.getName(), "param:formId=\"far_analysisdesign\"",
                "param:pkId=\"1\"", "upload:attchment=" + image, "click:btn_confirm");
        // Takes the rest of the line after the returnDataToParent marker, which is the serialized
        // upload.
        String returnedText = out.substring(out.indexOf("returnDataToParent: ") + "returnDataToParent: ".length()).trim().split("\n")[0];
        @SuppressWarnings("unchecked")
        Map<String, String> upload = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(returnedText);
        assertTrue(upload.get("fileName").endsWith("logo.png"), upload.toString());
        // The file service keeps the upload under a temp file path, and the stored name ends with
        // the original file name.
        assertTrue(upload.get("filePath").contains("tempfile"), upload.toString());
        String none = kd.bos.launcher.Launcher.run("form", "far_analysisupploadimage", AnalysisUploadImagePlugin.class.getName(), "click:btn_confirm");
        assertEquals("showTipNotification: 请上传文件", none.trim());
    }
}
