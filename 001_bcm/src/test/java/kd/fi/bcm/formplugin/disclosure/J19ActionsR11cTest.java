package kd.fi.bcm.formplugin.disclosure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.j08.J08Data;

/**
 * J19 past the round's second wave: the dimension guide for a user who is no administrator of model 100, granted only South of Entity,
 * whose default is no permission (j19/member-perm.json, on j19/disclosure.json and j19/south.json).
 */
class J19ActionsR11cTest {
    private static final String PKG = "kd.fi.bcm.formplugin.disclosure.";

    @Test
    void theDimensionGuideShowsANonAdministratorOnlyTheMembersHeMayRead() throws Exception {
        String data = "data:" + J08Data.join("../j19/disclosure.json", "../j19/south.json", "../j19/member-perm.json");
        String out = Launcher.run("form", "fidm_dataset_dim_guide", PKG + "dataconfig.DataSetDimGuidePlugin", data, "app:fidm", "param:modelId=100",
                "init:viewcombo=\"self\"", "nodeclick:treeviewap=3000000001001", "tree:membertreeap");
        // Entity's default is no permission and only South is granted (read): North goes, Entity stays as South's parent
        assertTrue(out.endsWith("tree: membertreeap [0 全部成员 [2000 Entity Entity [2002 E02 South]]] focus=null\n"), out);
    }
}
