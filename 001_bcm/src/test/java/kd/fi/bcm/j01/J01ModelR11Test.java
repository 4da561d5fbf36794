package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.model.ModelUpgradeLogPlugin;

/** J1 model upgrade refused while the model's OLAP server has no dynamic computing (round 10's can't; stand-in fcd563a2). */
class J01ModelR11Test {
    @Test
    void j01NoUpgradeRunsWhileTheModelsOlapServerHasNoDynamicComputing() throws Exception {
        // j01r11/nodynamic.json: cube M1's server without dynamic computing; started as J01ModelPagesTest starts the upgrade
        String out = Launcher.run(J01Data.copyWithExtra("/j01r11/nodynamic.json"), "form", "bcm_modelupgradelog", ModelUpgradeLogPlugin.class.getName(),
                "param:KEY_MODEL_ID=\"7101\"", "param:upgradeid=9001", "set:enableyear=FY2026", "click:btn_start");
        assertTrue(out.endsWith("showTipNotification: 当前体系数据源不支持动态计算，无法升级。请先通知运维人员升级动态计算数据源，以支持动态计算。\n"), out);
        // with it every step runs (status 1)
        assertTrue(QueryServiceHelper.query("bcm_upgradestatus", "status", new QFilter("model", "=", 7101L).toArray()).stream()
                .noneMatch(x -> x.getInt("status") == 1), out);
    }
}
