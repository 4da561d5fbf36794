/*
 * Asks getEnumValueByModelId for a model's values, first for one dimension and then for all of
 * them. The test checks the order and that another model's value is left out.
 */
package kd.fi.bcm.j26;

import static kd.fi.bcm.formplugin.intergration.J26Data.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/** J28: the add-in asks a model's enumeration values (j26/excel-m02.json; j26/enumvalues.json: model 1's values of dimensions 7 and 8, one of model 2). */
class J28EnumValuesTest {

    @Test
    void theValuesOfTheModelsDimensionComeNewestFirst() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/excel-m02.json", "j26/enumvalues.json"));
        // Only dimension 7's two values come back, 602 before 601, so the higher id is first.
        assertEquals("[{\"dataType\":1,\"dimensionId\":7,\"enumItemId\":70,\"id\":602,\"name\":\"Unlisted\",\"value\":\"U\"},"
                + "{\"dataType\":1,\"dimensionId\":7,\"enumItemId\":70,\"id\":601,\"name\":\"Listed\",\"value\":\"L\"}]",
                request("getEnumValueByModelId", "{\"modelId\":1,\"dimensionId\":7}"));
        // without a dimension: all of model 1's values
        assertEquals(3, JSON.parseArray(request("getEnumValueByModelId", "{\"modelId\":1}")).size());
    }
}
