/*
 * Uploads a CSV to the attachment file service and asks downloadFile for it by path. The stored
 * file comes back as a JSON-quoted Base64 string; an unknown path gives null.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: the add-in downloads a stored attachment by its path (j26/excel-m02.json). */
class J28DownloadFileTest {

    @Test
    void aStoredFileComesBackWholeAndAMissingOneAsNothing() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel-m02.json"));
        byte[] text = "Entity;Account;FMONEY\r\nE1;A1;12.5\r\n".getBytes(StandardCharsets.UTF_8);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("push.csv", "/bcm/j28/push.csv", new ByteArrayInputStream(text)));
        // The answer is the Base64 of exactly the uploaded bytes, with the CRLF line endings kept.
        assertEquals("\"" + Base64.getEncoder().encodeToString(text) + "\"", request("downloadFile", "{\"remoteFilePath\":\"/bcm/j28/push.csv\"}"));
        // A missing path answers JSON null rather than an error.
        assertEquals("null", request("downloadFile", "{\"remoteFilePath\":\"/bcm/j28/gone.csv\"}"));
    }
}
