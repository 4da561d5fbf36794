/*
 * Drives the cell mapping page through its group setting button. It checks that the setting the
 * dialog hands back is written at once into the stored mapping JSON beside the existing cell pair.
 * uploadWorkbook supplies the workbook the sheet page reads, and groupSettingClosed builds the
 * close event that returns the setting. J26IntegrationTest reuses both helpers, so their output
 * must stay as it is.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.intergration.J26Data;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.ISSchemeCellMapppingSpreadPlugin;

/** J26: the cell mapping page's group setting for export (j26/cell-xls.json: sheet mapping 9 of S01, its saved pair B3 <- B2). */
class J26GroupSettingTest {

    /** The scheme's workbook, which the sheet page beside the template reads. */
    static void uploadWorkbook() throws Exception {
        // The try block closes both the workbook and the buffer. The bytes are copied out with
        // toByteArray before the upload, so the uploaded stream does not depend on the closed
        // buffer.
        try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream xls = new ByteArrayOutputStream()) {
            book.createSheet("Balance").createRow(0).createCell(0).setCellValue("Cash");
            book.write(xls);
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("S01.xls", "/bcm/S01.xls", new ByteArrayInputStream(xls.toByteArray())));
        }
    }

    /** The step by which the group setting dialog hands back one setting, as the host hands the Java list. */
    static String groupSettingClosed() throws Exception {
        // One triple is one group setting: left, middle, and a pair on the right. The saved JSON
        // checked below shows them as left, middle, right.p1 and right.p2.
        List<Triple<String, String, Pair<String, String>>> setting = new ArrayList<>();
        setting.add(Triple.of("Entity", "E1", Pair.onePair("Account", "A1")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole list is Java-serialized and then Base64-encoded into the object: payload.
        // ObjectOutputStream throws NotSerializableException unless Triple and Pair are
        // serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(setting);
        }
        return "closed:bcm_isgroupsetting4export=object:" + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    void theGroupSettingConfirmedIsSavedWithTheMapping() throws Exception {
        uploadWorkbook();
        String data = J26Data.copy("j26/cell-xls.json");
        J26Data.withSpread(data);
        String page = J26Data.form("bcm_iscellmapping", ISSchemeCellMapppingPlugin.class, data, "param:sheetmappingid=\"9\"", "param:scheme=\"7\"",
                "param:KEY_MODEL_ID=\"6\"", "child:bcm_iscellmappingspread=" + ISSchemeCellMapppingSpreadPlugin.class.getName(), "item:btn_groupsetting", groupSettingClosed());
        // The dialog opens with the model id, template 51, and no earlier group setting.
        assertTrue(page.contains("showForm: bcm_isgroupsetting4export {modelId=6, template_id=51, groupSetting=null}\n"), page);
        assertTrue(page.endsWith("showSuccessNotification: 保存成功\n"), page);
        // saved at once with the mapping's pair
        String saved = J26Data.read(data).getJSONArray("bcm_iscellmappingdata").getJSONObject(0).getString("mappingjson");
        assertTrue(saved.contains("{\"2#1\":[\"1#1\",\"[36,1]\"]}")
                && saved.contains("\"groupSetting\":[{\"left\":\"Entity\",\"middle\":\"E1\",\"right\":{\"p1\":\"Account\",\"p2\":\"A1\"}}]"), saved);
    }
}
