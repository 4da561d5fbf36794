/*
 * Builds an analytics solution entry in memory, serializes it with ObjectSerialUtil into a file,
 * and hands it to the designer as the parent page's solution_serial cache entry. The tests then
 * check what the designer shows and caches. The third test does not use the launcher for the pick
 * step: it wires a RecordingView to the plugin directly and calls closedCallBack the way the
 * picker returns.
 */
package kd.fi.bcm.formplugin.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.J22Files;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * J23: the dimension designer of an analytics solution, opened from the solution page (bcm_analyticssolutiondata), which
 * hands it the model and keeps the solution serialized in its own page cache.
 */
class J23DimDesignerTest {

    private static DynamicObject dimension(long id, String number, String shortNumber) {
        DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        dim.set("id", id);
        dim.set("number", number);
        dim.set("shortnumber", shortNumber);
        return dim;
    }

    /** The solution as the solution page caches it: entity 101 on the page axis, accounts 41 and 42 (members alone) on the rows. */
    static Path solution() throws Exception {
        return solution(false);
    }

    /**
     * withColumns adds a Process axis with member 61. solution() leaves it out, so the designer's
     * check for missing column members is reached.
     */
    static Path solution(boolean withColumns) throws Exception {
        DynamicObject so = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
        so.set("solutionnumber", "AS01");
        so.set("solutionname", "Cash by entity");
        DynamicObject page = so.getDynamicObjectCollection("pagedim").addNew();
        page.set("dimid", dimension(30, "Entity", "E"));
        page.set("menberid", "101");
        page.set("orderindex", 1);
        DynamicObject row = so.getDynamicObjectCollection("rowdim").addNew();
        row.set("rowdimid", dimension(31, "Account", "A"));
        // Comma-separated row members, each written as id;10. The designer must cache this text
        // unchanged as accountmulCache.
        row.set("rowmenberid", "41;10,42;10");
        row.set("roworderindex", 1);
        if (withColumns) {
            DynamicObject col = so.getDynamicObjectCollection("coldim").addNew();
            col.set("columndimid", dimension(32, "Process", "BP"));
            col.set("columnmenberid", "61;10");
            col.set("colorderindex", 1);
        }
        Path file = J22Files.target("solution.txt");
        // The serialized text is written as UTF-8, and the caller passes the file path after an @
        // in parentcache:solution_serial=@.
        Files.write(file, ObjectSerialUtil.toByteSerialized(so).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void theSolutionOfTheParentPageIsShownOnItsAxes() throws Exception {
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_store.json"),
                "param:model=1", "parentcache:solution_serial=@" + solution());
        assertTrue(out.contains("setValue: solutionnumber = AS01\nsetValue: solutionname = Cash by entity\n"), out);
        // The shown record for member 101 comes from the data file's store, which supplies its
        // number Entity_E01 and its name; the solution holds only the id.
        assertTrue(out.contains("setValue: entity = bcm_entitymembertree{id=101, number=Entity_E01, name=Head office"), out);
        assertTrue(out.contains("setValue: accountmul = 1001 Cash; 2001 Debt;\n"), out);
        assertTrue(out.contains("pageCache.put: accountmulCache = 41;10,42;10\n"), out);
    }

    /** Apply (btn_ok): a solution with members on every axis goes back to the solution page; without columns the designer asks for them. */
    @Test
    void applyHandsTheSolutionBackOnlyWithMembersOnEveryAxis() throws Exception {
        // parentform names the solution page, so the apply step has a page to hand the solution
        // back to. Each run below gets its own fresh store copy.
        String out = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_store_properties.json"),
                "param:model=1", "parentform:bcm_analyticssolutiondata", "parentcache:solution_serial=@" + solution(true), "click:btn_ok");
        assertTrue(out.contains("setValue: processmul = "), out);
        assertTrue(!out.contains("showTipNotification"), out);
        String noColumns = Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_store_properties.json"),
                "param:model=1", "parentcache:solution_serial=@" + solution(false), "click:btn_ok");
        // The tip must be the last recorded call, so apply stops there when the solution has no
        // column members.
        assertTrue(noColumns.endsWith("showTipNotification: 请给列维选择维度成员！\n"), noColumns);
    }

    /** A row field's picker (showMulTiF7) hands back a property value and then a plain member: each is read as what it is. */
    @Test
    void pickedPropertyValuesAndMembersAreEachReadAsWhatTheyAre() throws Exception {
        // The first run's output is not checked. The steps that follow build and use a view of
        // their own.
        Launcher.run("form", "bcm_analyticsdimdesign", DimDesignerControlPlugin.class.getName(), "data:" + J22Files.copy("analytics_store_properties.json"), "param:model=1");
        kd.bos.base.BaseShowParameter show = new kd.bos.base.BaseShowParameter();
        show.setFormId("bcm_analyticsdimdesign");
        show.setCustomParam("model", 1L);
        kd.bos.launcher.RecordingView view = new kd.bos.launcher.RecordingView(new java.util.HashMap<>(), show);
        // accountmul is added as a String property so the plugin's setValue on it has a field to
        // write to.
        view.getModel().getDataEntityType().addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("accountmul", String.class, null));
        DimDesignerControlPlugin plugin = new DimDesignerControlPlugin();
        plugin.setView(view);
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("picked");
        for (String column : new String[] {"c0", "c1", "number", "name", "id", "range", "pid"}) {
            type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(column, Object.class, null));
        }
        kd.bos.dataentity.entity.DynamicObjectCollection picked = new kd.bos.dataentity.entity.DynamicObjectCollection(type, null);
        // Values follow the column order above, since they are set by property index. The row with
        // pid 70 comes back marked isProp; the row with an empty pid is read as the member 1001
        // Cash, id 41.
        Object[][] rows = {{"", "", "P1", "Big", "801", 10, "70"}, {"", "", "1001", "Cash", "41", 10, ""}};
        for (Object[] row : rows) {
            DynamicObject o = picked.addNew();
            for (int i = 0; i < row.length; i++) {
                o.set(type.getProperties().get(i).getName(), row[i]);
            }
        }
        // The picked collection is passed back under the action id accountmul, the field the
        // picked values belong to.
        plugin.closedCallBack(new kd.bos.form.events.ClosedCallBackEvent(plugin, "accountmul", picked));
        assertEquals(".Size.P1,1001 Cash;", view.getModel().getValue("accountmul"));
        // The cache keeps ids in picked order, joined by a comma: 801;10 tagged isProp for the
        // property value, then 41;10 for the member.
        assertEquals("801;10;isProp,41;10", view.getPageCache().get("accountmulCache"));
    }
}
