package kd.fi.bcm.formplugin.disclosure.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

/** J18: the template save operation checks the report-name rule rows and stops at the first incomplete one. */
class J18TemplateSaveTest {

    @Test
    void aNameRuleRowWithoutItsSeparatorStopsTheSave() throws Exception {
        String record = Paths.get(getClass().getResource("/j17/template-namerule-incomplete.json").toURI()).toString();
        String out = Launcher.run("operation", "fidm_template", "save", record, DiscTemplateSaveOp.class.getName());
        assertEquals("validation: 第2行存在必录项未录入。\noperation: save refused\n", out);
    }
}
