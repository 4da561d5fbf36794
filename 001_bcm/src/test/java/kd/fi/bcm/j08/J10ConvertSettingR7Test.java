package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.convertscheme.ConvertSettingPlugin;

/** J10: conversion settings (round 7). */
class J10ConvertSettingR7Test {

    /**
     * A special conversion rate row (rate table R1 for scenario Actual) typed on the special-rate tab: refused without an execution
     * order, saved with one and shown again with its stored id.
     */
    @Test
    void specialRateRowIsSavedOnceItHasAnExecutionOrder() throws Exception {
        Path data = J08Data.model();
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data, "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:planentry.plan=bcm_exchangeratetable", "field:planentry.scenario=bcm_scenemembertree", "field:planentry.executionorder=int",
                "set:cvtdiffaudittrial=282", "item:bar_specialrate", "set:planentry.plan[0]=bcm_exchangeratetable:91",
                "set:planentry.scenario[0]=bcm_scenemembertree:221", "item:bar_save", "set:planentry.executionorder[0]=1", "item:bar_save");
        assertTrue(out.contains("showTipNotification: 设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。\nsetValue: executionorder[0] = 1\nshowSuccessNotification: 保存成功\n"), out);
        JSONArray rates = J08Data.read(data).getJSONArray("bcm_specialrate");
        assertEquals(1, rates.size());
        JSONObject rate = rates.getJSONObject(0);
        assertEquals("91/221/1/1", rate.getJSONObject("exchangerate").getString("id") + "/" + rate.getJSONObject("scenario").getString("id") + "/"
                + rate.getString("executionorder") + "/" + rate.getString("model"));
        assertTrue(out.contains("setValue: specialrateid[0] = " + rate.getString("id") + "\n"), out);
    }

    /** Closing with that row still without an execution order: Yes to saving is refused, so the page stays open and the next close asks again. */
    @Test
    void aRefusedSaveOnClosingKeepsThePageOpen() throws Exception {
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + J08Data.model(), "field:model=bcm_model",
                "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree", "field:convertaudittrial=bcm_audittrialmembertree",
                "field:planentry.plan=bcm_exchangeratetable", "field:planentry.scenario=bcm_scenemembertree", "field:planentry.executionorder=int",
                "set:cvtdiffaudittrial=282", "item:bar_specialrate", "set:planentry.plan[0]=bcm_exchangeratetable:91",
                "set:planentry.scenario[0]=bcm_scenemembertree:221", "closes:shown", "close", "confirm:save_confirm=Yes", "close");
        assertTrue(out.endsWith("showConfirm: 数据发生了变化，是否进行保存？ [save_confirm]\nshowTipNotification: 设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。\n"
                + "showConfirm: 数据发生了变化，是否进行保存？ [save_confirm]\n"), out);
    }
}
