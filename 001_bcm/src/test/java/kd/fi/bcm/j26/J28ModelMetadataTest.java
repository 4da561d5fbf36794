/*
 * Reads model 7's metadata through several add-in requests on the addin-meta fixture and checks
 * that model 8's rows are left out. Most answers are JSON arrays whose rows are compared by their
 * number field through numbers. The file-entry answer is instead an object keyed by entity name,
 * and its rows keep their fields under values.
 */
package kd.fi.bcm.j26;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.excel.ExcelPlugin;
import kd.fi.bcm.formplugin.intergration.J26Data;

/**
 * J28: the add-in reads a model's property values, extension dimensions and their members changed since a time, its dimensions' member
 * fields, its template catalogs and file entries (model 7 of j26/addin-meta.json; rows of model 8 beside them).
 */
class J28ModelMetadataTest {

    /**
     * Joins each row's number in order with commas, so order matters: PV2,PV1 is not PV1,PV2. An
     * empty array gives an empty string.
     */
    private static String numbers(String answer) {
        JSONArray rows = JSON.parseArray(answer);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            text.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("number"));
        }
        return text.toString();
    }

    @Test
    void propertyValuesExtensionDimensionsAndMembersChangedSinceAreThoseOfTheModel() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/addin-meta.json"));
        // property values newest first, or those of one dimension
        assertEquals("PV2,PV1", numbers(J26Data.request("getPropertyByModelId", "{\"modelId\":7}")));
        // With dimensionId 86 the answer narrows to that dimension's property values, here PV1
        // alone, and its name comes through with it.
        String ofDimension = J26Data.request("getPropertyByModelId", "{\"modelId\":7,\"dimensionId\":86}");
        assertEquals("PV1", numbers(ofDimension));
        assertEquals("Domestic", JSON.parseArray(ofDimension).getJSONObject(0).getString("name"));
        assertEquals("EX1", numbers(J26Data.request("getDimensionExtendByModelId", "{\"modelId\":7}")));
        // of EX1's members only X2 changed after March
        String members = J26Data.request("getDimExtendMembersByModelId", "{\"modelId\":7,\"dimensionId\":91,\"modifyTime\":\"2026-03-01 00:00:00\"}");
        assertEquals("X2", numbers(members));
        assertEquals(true, JSON.parseArray(members).getJSONObject(0).getBoolean("isparticipmerge"));
    }

    @Test
    void memberFieldsOfTheModelsDimensionsAndItsCatalogsAndFileEntries() throws Exception {
        Launcher.run("webapi", ExcelPlugin.class.getName(), "{\"method\":\"checkLicense\"}", "data:" + J26Data.copy("j26/addin-meta.json"));
        // the fields of the Currency dimension's member entity
        JSONArray fields = JSON.parseArray(J26Data.request("getDimProperties", "{\"modelId\":7}"));
        assertEquals("id,number,name,model,storagetype", fields.stream().map(f -> ((JSONObject) f).getString("number")).collect(Collectors.joining(",")));
        assertEquals("Currency", fields.getJSONObject(4).getString("dimensionNumber"));
        assertEquals("String", fields.getJSONObject(4).getString("type"));
        // catalogs in their sequence, and the file entries
        JSONObject entries = JSON.parseObject(J26Data.request("getDocumentFileEntity", 7L));
        assertEquals("C1,C2", entries.getJSONArray("bcm_templatecatalog").stream().map(c -> ((JSONObject) c).getJSONObject("values").getString("number"))
                .collect(Collectors.joining(",")));
        JSONObject file = entries.getJSONArray("bcm_filelistentity").getJSONObject(0).getJSONObject("values");
        assertEquals("F1", file.getString("number"));
        // templatecatalog holds the catalog's id (982), not its number, so it is read as a long.
        assertEquals(982L, file.getLongValue("templatecatalog"));
    }
}
