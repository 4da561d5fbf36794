package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;

/** J8: the report template list's toolbar on a chosen template: disable, delete after confirming (not one with reports), reset its reports, copy. */
class J08TemplateListTest {

    private static String list(Path data, String id, String... steps) {
        String[] args = new String[8 + steps.length];
        System.arraycopy(new String[] {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + data, "app:bcm", "param:KEY_MODEL_ID=1",
                "field:treecheckbox=boolean", "select:billlistap=bcm_templateentity:" + id}, 0, args, 0, 8);
        System.arraycopy(steps, 0, args, 8, steps.length);
        return Launcher.run(args);
    }

    private static String rows(Path data, String entity, String field) throws Exception {
        return J08Data.read(data).getJSONArray(entity).stream().map(JSONObject.class::cast)
                .map(r -> r.getString("id") + (field == null ? "" : "=" + r.getString(field))).collect(Collectors.joining(","));
    }

    @Test
    void templatesAreDisabledDeletedAndTheirReportsReset() throws Exception {
        Path data = J08Data.model("templates.json", "reports.json");
        list(data, "80", "item:btn_disable");
        assertEquals("80=0,81=null,82=null", rows(data, "bcm_templateentity", "status"));

        assertTrue(list(data, "82", "item:btn_deltemplate").endsWith("showConfirm: 是否删除？ [deletetemplate_comfirm]\n"));
        list(data, "82", "item:btn_deltemplate", "confirm:deletetemplate_comfirm=Yes");
        assertEquals("80,81", rows(data, "bcm_templateentity", null));
        // a template with reports is not deleted: what holds it is shown
        assertTrue(list(data, "81", "item:btn_deltemplate", "confirm:deletetemplate_comfirm=Yes")
                .endsWith("showForm: bcm_deleteinfo_popup {KEY_MODEL_ID=1, templateId=[81]}\n"));
        assertEquals("80,81", rows(data, "bcm_templateentity", null));

        // the reset dialog's answer (RptEntryDeletePlugin): reports of T01 being compiled in FY2026 M01 go, completed ones stay
        String out = list(data, "80", "item:btn_reset", "closed:bcm_reportentry_delete={\"year\":[231],\"period\":[241],\"isresetreportprocess\":false}");
        assertTrue(out.contains("showForm: bcm_reportentry_delete {KEY_MODEL_ID=1}\nshowMessage: 状态重置成功，共重置1条记录。\n"), out);
        assertEquals("902=C,903=B", rows(data, "bcm_reportentity", "reportstatus"));
    }

    /** btn_clearrepeat: of a template's reports for one organisation, period and members, the last modified stays, the older one goes. */
    @Test
    void repeatedReportsOfATemplateAreCleared() throws Exception {
        Path data = J08Data.model("templates.json", "reports.json", "reports-modified.json");
        assertTrue(list(data, "80", "item:btn_clearrepeat").endsWith("showSuccessNotification: 成功删除1张重复记录\n"));
        assertEquals("902,903,904", rows(data, "bcm_reportentity", null));
    }

    /** barcopy: T01's copy is a new template (T01copy, status 0, version 1.0) whose sheet carries its name; a second copy would repeat that number and is refused. */
    @Test
    void copiedTemplateStartsAsANewOneAndItsNumberMayNotRepeat() throws Exception {
        Path data = J08Data.model("templates.json", "reports.json", "copy.json");
        assertTrue(list(data, "80", "item:barcopy").endsWith("showSuccessNotification: 复制成功。\n"));
        JSONObject copy = J08Data.read(data).getJSONArray("bcm_templateentity").getJSONObject(3);
        assertEquals("T01copy Balancecopy 0 1.0", copy.getString("number") + " " + copy.getString("name") + " " + copy.getString("status") + " " + copy.getString("versionnumber"));
        byte[] sheet = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(copy.getString("spreadjson").substring(6)))).readAllBytes();
        assertTrue(new String(sheet, java.nio.charset.StandardCharsets.UTF_8).contains("\"sheets\":{\"Balancecopy\":{\"name\":\"Balancecopy\"}}"));
        assertTrue(list(data, "80", "item:barcopy").endsWith("exception: kd.bos.exception.KDBizException: 所选数据复制时会产生重复的编码：（T01copy）请先修改编码。\n"));
    }
}
