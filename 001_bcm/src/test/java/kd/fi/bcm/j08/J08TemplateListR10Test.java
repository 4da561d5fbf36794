package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;

/** J8: the report template list (round 10). */
class J08TemplateListR10Test {

    /** The new template's basic information handed back (T04, version 1) opens it, new, in the designer beside the list. */
    @Test
    void newTemplateOpensInTheDesigner() throws Exception {
        TemplateModel template = new TemplateModel();
        template.setId(84L);
        template.setNumber("T04");
        template.setName("Cash flow");
        template.setVersionNumber(BigDecimal.ONE);
        template.setIsOldTemplate(false);
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.model("templates.json"), "app:bcm",
                "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "nodeclick:templatecatalog=71", "item:btn_addcustomtemplate",
                "closed:bcm_templateentity=\"" + ObjectSerialUtil.toByteSerialized(template) + "\"");
        Matcher shown = Pattern.compile("\nparent.showForm: bcm_multiviewtemplate \\{List_entry=true, rank=null, listPageID=\\S+, isNew=true, KEY_MODEL_ID=1, "
                + "template_model=([^,}]+)\\}\n").matcher(out);
        assertTrue(shown.find(), out);
        TemplateModel opened = ObjectSerialUtil.deSerializedBytes(shown.group(1));
        assertEquals("84 T04 Cash flow", opened.getId() + " " + opened.getNumber() + " " + opened.getName());
    }

    /** T02 held by reports is not deleted; the hold notice's answer (T02) opens its organisations' report records. */
    @Test
    void heldTemplatesRecordsOpenFromTheDeleteNotice() throws Exception {
        String out = Launcher.run("form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.model("templates.json", "reports.json"), "app:bcm",
                "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:81", "item:btn_deltemplate",
                "confirm:deletetemplate_comfirm=Yes", "closed:showRecord=[81]");
        assertTrue(out.endsWith("showForm: bcm_deleteinfo_popup {KEY_MODEL_ID=1, templateId=[81]}\nshowForm: bcm_organizationrecord {KEY_MODEL_ID=1, templateId=[81]}\n"), out);
    }
}
