/*
 * Runs forms through Launcher.run, which takes the run kind, a form id, a plugin class name and
 * step arguments, and returns the recorded calls as text. The second test chains two runs over the
 * same data file, so the pk printed by the save is what the second run opens.
 */
package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.disclosure.base.DisclosureDataCopy;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisListPlugin;

class LauncherFormTest {

    @Test
    void aLicensedListOpenedUnderItsFormIdIsRefused() {
        assertEquals("cancelOpen: No licence.", Launcher.run("form", "far_myanalysislist", MyAnalysisListPlugin.class.getName()).trim());
    }

    @Test
    void aFormSavedWithOpSaveIsReadBackByASecondRun() throws Exception {
        Path data = Paths.get("target", "launcher-form-save.json");
        // The stub is copied afresh on every run, so a record saved by an earlier run cannot
        // change the pk or the values read back.
        Files.copy(Paths.get("src/test/resources/stubs/disclosure.json"), data, StandardCopyOption.REPLACE_EXISTING);
        String saved = Launcher.run("form", "fidm_data_copy", DisclosureDataCopy.class.getName(), "set:number=AB1", "set:name=Copy", "op:save", "data:" + data);
        // Only the digits after the form id are captured; the second run opens that record with a
        // pk: step.
        Matcher m = Pattern.compile("operation: save fidm_data_copy (\\d+)").matcher(saved);
        assertTrue(m.find(), saved);
        String read = Launcher.run("form", "fidm_data_copy", DisclosureDataCopy.class.getName(), "pk:" + m.group(1), "show:number", "show:name", "data:" + data);
        assertEquals("show: number = AB1\nshow: name = Copy", read.trim());
    }
}
