/*
 * Runs the template record-info form on a copy of the j08 records store and asks only for
 * templates 80 and 81. It then checks that the model header is set and locked, and in which order
 * the record ids are listed. The store is copied under target/ first because the launcher writes
 * the data file back.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J8: the report records of templates about to be deleted (TemplateListPlugin shows it with the template ids). */
class J08TemplateRecordInfoTest {

    @Test
    void recordsOfTheGivenTemplatesInTemplateOrderNewestPeriodFirst() throws Exception {
        Path data = Paths.get("target", "j08", "records.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/records.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The list argument names the columns to print. Each row line starts "row: {id=", so the
        // id is the text from position 9 up to the first comma: "row: {id=303, ..." gives "303".
        String out = Launcher.run("form", "bcm_templaterecordinfo", TemplateOrganizationRecordInfoPlugin.class.getName(), "data:" + data,
                "param:KEY_MODEL_ID=1", "param:templateId=[80,81]",
                "list:id,template.id,template.number,template.sequence,template.versionnumber,fyear.number,period.number");
        // The model is set from KEY_MODEL_ID and locked before any row is listed, so these two
        // lines must lead the output.
        assertTrue(out.startsWith("setValue: model = 1\nsetEnable: [model] = false\n"), out);
        // T02 (sequence 1) before T01 (sequence 2), February before January; T03 was not asked for
        assertEquals(Arrays.asList("303", "302", "301"), Arrays.stream(out.split("\n")).filter(l -> l.startsWith("row: {id="))
                .map(l -> l.substring(9, l.indexOf(','))).collect(Collectors.toList()));
    }
}
