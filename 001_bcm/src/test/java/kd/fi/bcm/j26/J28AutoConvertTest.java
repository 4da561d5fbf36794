/*
 * Asks getTemplateIsAutoConvert for two entities under M02's preset rate scheme and checks that
 * one is converted automatically and the other is not.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: whether a template's entity is converted automatically (j26/excel-m02.json + j26/rate.json: M02's preset rate scheme). */
class J28AutoConvertTest {

    /**
     * Only the entity varies. Model, scene, year and period ids are fixed, and the raw result is
     * returned for comparison with a Boolean.
     */
    private static Object autoConvert(long entityId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "getTemplateIsAutoConvert");
        // This method takes capitalised keys, unlike the camel-case keys of the other add-in
        // requests.
        params.put("param", JSON.parse("{\"ModelId\":3000000000002,\"EntityId\":" + entityId + ",\"SceneId\":260,\"YearId\":261,\"PeriodId\":262}"));
        return ExcelDispatcher.getInstance().invoke(params);
    }

    @Test
    void theEntitiesUnderThePresetRateSchemeAreConvertedAutomaticallyButThoseOfLevelTwo() throws Exception {
        // no special or base rate scheme: the preset member RatePreset is the scheme; E3 is of level 2
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel-m02.json", "j26/rate.json"));
        // Entity 201 is converted automatically; 202 is not.
        assertEquals(true, autoConvert(201L));
        assertEquals(false, autoConvert(202L));
    }
}
