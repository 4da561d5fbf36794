/*
 * Builds data files for the launcher by merging further j01 resources into the j01 model, matching
 * rows by id. The result goes to a new file under target/, and the caller gets back a "data:"
 * argument. readStore reads that file again after a run, and id and find look rows up by a field
 * value.
 */
package kd.fi.bcm.j01;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * A test input: the model that J1 creates (/j01/model.json) with the records of /j01 files
 * added (a record with an id already there gets the added fields), written under target/ because the
 * launcher writes the store back.
 */
final class AddedRecordsData {
    private AddedRecordsData() {
    }

    static JSONObject model() throws Exception {
        return read("/j01/model.json");
    }

    /**
     * Names are applied in order, so a later file can overwrite fields an earlier one added.
     * putAll is shallow, so a nested object in an added row replaces the old one whole.
     */
    static String copy(String... names) throws Exception {
        JSONObject all = model();
        for (String name : names) {
            JSONObject add = read("/j01/" + name + ".json");
            for (String entity : add.keySet()) {
                JSONArray rows = all.getJSONArray(entity);
                // An entity the model lacks takes the added array as it is.
                if (rows == null) {
                    all.put(entity, add.getJSONArray(entity));
                    continue;
                }
                for (Object o : add.getJSONArray(entity)) {
                    JSONObject row = (JSONObject) o;
                    JSONObject old = find(rows, "id", row.getString("id"));
                    if (old == null) {
                        rows.add(row);
                    } else {
                        old.putAll(row);
                    }
                }
            }
        }
        Path dir = Paths.get("target", "j01");
        Files.createDirectories(dir);
        // The names plus nanoTime give each call its own file; ("a","b") writes
        // target/j01/a-b-<nanos>.json, so separate calls do not share a store.
        Path file = dir.resolve(String.join("-", names) + "-" + System.nanoTime() + ".json");
        // DisableCircularReferenceDetect writes a row object reached twice in full each time
        // instead of as a fastjson $ref.
        Files.write(file, JSON.toJSONString(all, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        return "data:" + file;
    }

    static JSONObject readStore(String dataArg) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataArg.substring("data:".length()))), StandardCharsets.UTF_8));
    }

    /**
     * Only the base model is searched, so a number that exists only in added files throws
     * IllegalArgumentException.
     */
    static long id(String entity, String number) throws Exception {
        JSONObject row = find(model().getJSONArray(entity), "number", number);
        if (row == null) {
            throw new IllegalArgumentException(entity + " " + number);
        }
        return row.getLongValue("id");
    }

    static JSONObject find(JSONArray rows, String key, String value) {
        for (Object o : rows) {
            // Values are compared as strings, so a numeric id 80 matches "80". The first match
            // wins, and null means there was none.
            if (value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject read(String res) throws Exception {
        try (InputStream in = AddedRecordsData.class.getResourceAsStream(res)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
