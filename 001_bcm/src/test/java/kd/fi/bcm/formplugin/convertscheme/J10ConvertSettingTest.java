/*
 * Opens the conversion settings on a copy of the j08 model data and presses save twice. The first
 * save, with no difference member chosen, is refused. The second follows setting the balance and
 * that member, and the stored formula is then read back from the data file.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;

/** J10: conversion settings of the user's current model (saved user selection), base settings saved. */
class J10ConvertSettingTest {

    @Test
    void baseSettingsAreSavedOnceTheDifferenceMemberIsChosen() throws Exception {
        // A fixed path, replaced on every run, so the checked formula can only come from this run.
        Path data = Paths.get("target", "j08", "convertsetting.json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/j08/model.json"), data, StandardCopyOption.REPLACE_EXISTING);
        // The first bar_save has no difference member and must end on the tip; the second comes
        // after set:cvtdiffaudittrial=282 and must succeed.
        String out = Launcher.run("form", "bcm_convertsetting", ConvertSettingPlugin.class.getName(), "data:" + data,
                "field:model=bcm_model", "field:exchagerate=bcm_exchangeratetable", "field:cvtdiffaudittrial=bcm_audittrialmembertree",
                "field:convertaudittrial=bcm_audittrialmembertree", "item:bar_save", "set:balance_radio=2", "set:cvtdiffaudittrial=282",
                "item:bar_save");
        // the stored base settings are shown
        assertTrue(out.contains("setValue: balance_radio = 1\nsetValue: profitloss_radio = 2\nsetValue: rights_radio = 3\n"), out);
        assertTrue(out.contains("showTipNotification: 请选择折算差成员。\nshowSuccessNotification: 保存成功\n"), out);
        // Any stored bcm_basecvtformula entry matches if it has balance 2, convert model "0",
        // difference member 282 and exchange rate 91. No step sets the exchange rate, so 91 must
        // come from the stored data.
        boolean saved = JSON.parseObject(new String(Files.readAllBytes(data), "UTF-8")).getJSONArray("bcm_basecvtformula").stream()
                .map(o -> (JSONObject) o).anyMatch(f -> f.getIntValue("balance") == 2 && "0".equals(f.getString("convertmodel"))
                        && f.getJSONObject("cvtdiffaudittrial") != null && f.getJSONObject("cvtdiffaudittrial").getLongValue("id") == 282L
                        && f.getJSONObject("exchangerate").getLongValue("id") == 91L);
        assertTrue(saved, out);
    }
}
