package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.model.ModelEdit;

/** J1: a new model takes the stored OLAP datasource (the stand-in's in-memory OLAP) as its own. */
class J01ModelEditTest {
    private static final String NO_OLAP = "showTipNotification: 无可用的OLAP服务，请联系系统管理员配置后重试。";

    @Test
    void newModelTakesTheAvailableOlapDatasource() throws Exception {
        String out = Launcher.run(J01Data.copy("olap"), "form", "bcm_model", ModelEdit.class.getName());
        assertTrue(out.contains("setValue: datasource = 7001"), out);
        assertFalse(out.contains(NO_OLAP), out);
    }

    @Test
    void withoutADatasourceTheUserIsTold() throws Exception {
        String out = Launcher.run(J01Data.copy("none"), "form", "bcm_model", ModelEdit.class.getName());
        assertTrue(out.contains(NO_OLAP), out);
        assertFalse(out.contains("setValue: datasource"), out);
    }
}
