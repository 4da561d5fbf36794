package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.template.TemplateListPlugin;

/** J8: the report template list with T02 in two versions (round 8). */
class J08TemplateListR8Test {

    private static String list(String... steps) throws Exception {
        String[] args = {"form", "bcm_templatelist", TemplateListPlugin.class.getName(), "data:" + J08Data.model("templates.json", "tplversions.json"),
                "app:bcm", "param:KEY_MODEL_ID=1", "field:treecheckbox=boolean"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Launcher.run(all);
    }

    /** btn_showhistory lists T02's earlier version beside its newest; btn_hidehistory lists only the newest of each template. */
    @Test
    void historyShownListsEveryVersionAndHiddenOnlyTheNewest() throws Exception {
        // (a row ticked first, as the list's metadata would, names the list's entity)
        String out = list("select:billlistap=bcm_templateentity:80", "item:btn_showhistory", "list@billlistap:number,name", "item:btn_hidehistory", "list@billlistap:number,name");
        String shown = out.substring(out.indexOf("pageCache.remove: isHideHistory"), out.lastIndexOf("pageCache.put: isHideHistory = true"));
        assertTrue(shown.contains("row: {id=83, number=T02, name=Income V2}\nrow: {id=81, number=T02, name=Income}\n"), out);
        String hidden = out.substring(out.lastIndexOf("pageCache.put: isHideHistory = true"));
        assertTrue(hidden.contains("row: {id=80, number=T01, name=Balance}\nrow: {id=83, number=T02, name=Income V2}\nrow: {id=82, number=T03, name=Cash flow}\n")
                && !hidden.contains("id=81"), out);
    }

    /** btn_version: two ticked templates are refused; one opens the version list of its template group. */
    @Test
    void versionListOpensOnTheGroupOfTheOneTickedTemplate() throws Exception {
        String out = list("select:billlistap=bcm_templateentity:81,82", "item:btn_version", "select:billlistap=bcm_templateentity:83", "item:btn_version");
        assertTrue(out.contains("showTipNotification: 只允许选择一个模板进行版本化操作。\n"), out);
        assertTrue(out.endsWith("showForm: bcm_tplversionlist {group=8101}\n"), out);
    }
}
