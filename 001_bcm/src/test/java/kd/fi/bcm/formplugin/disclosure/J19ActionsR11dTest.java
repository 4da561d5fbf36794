package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/** J17 dimension page past round 11's third wave, on j17/model100.json and j19/entity-branch.json (North's child Branch). */
class J19ActionsR11dTest {
    @Test
    void theDimensionPagesRefreshOpensAgainTheRowsTheUserHadExpanded() throws Exception {
        String out = Launcher.run("form", "fidm_dimension", "kd.fi.bcm.formplugin.disclosure.dimension.DiscDimensionManagerPlugin", "data:"
                + J08Data.join("../j17/model100.json", "../j19/entity-branch.json"), "app:fidm", "events:new", "param:dmmodelid=22",
                "field:dmmodel=fidm_model", "field:includesubordinates=boolean", "field:includeextsubordinates=boolean", "nodeclick:treeviewap=302",
                "expand:treeentryentity=1", "item:baritemrefresh", "show:treeentryentity");
        // the refresh rebuilds the organisation from the store (two levels: Group, North), then loads North's children again: Branch is back
        String refresh = out.substring(out.indexOf("pageCache.put: keepTree = true"));
        assertTrue(refresh.contains("pageCache.put: select = 302\n") && refresh.contains("pageCache.put: keepTree = false\n")
                && refresh.matches("(?s).*\\{number=Branch, .*longnumber=Group!North!Branch, .*id=3024, isgroupnode=false, pid=3023}]\n"), out);
    }
}
