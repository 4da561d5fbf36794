package kd.fi.bcm.j08;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Test input of j08 (jobs J8 to J16): records files of j08/ joined into one file under target/j08/, for the launcher's data: step. */
public final class J08Data {
    private J08Data() {
    }

    /** The model of j08/model.json with the records of the given files of j08/ (e.g. "r3/adjsetting.json") added; a row of a known id adds its fields to it. */
    public static Path model(String... resources) throws IOException {
        String[] all = new String[resources.length + 1];
        all[0] = "model.json";
        System.arraycopy(resources, 0, all, 1, resources.length);
        return join(all);
    }

    /** The records of the given files of j08/, joined in order (a row of a known id adds its fields to it). */
    public static Path join(String... resources) throws IOException {
        JSONObject all = new JSONObject();
        for (String resource : resources) {
            read(resource).forEach((entity, rows) -> {
                JSONArray list = rows instanceof JSONArray ? all.getJSONArray(entity) : null;
                if (list == null) {
                    all.put(entity, rows);
                    return;
                }
                for (Object row : (JSONArray) rows) {
                    JSONObject same = list.stream().map(JSONObject.class::cast)
                            .filter(r -> r.get("id") != null && r.get("id").equals(((JSONObject) row).get("id"))).findFirst().orElse(null);
                    if (same == null) {
                        list.add(row);
                    } else {
                        same.putAll((JSONObject) row);
                    }
                }
            });
        }
        Path dir = Paths.get("target", "j08");
        Files.createDirectories(dir);
        Path file = Files.createTempFile(dir, "r3", ".json");
        Files.write(file, all.toJSONString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static JSONObject read(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static JSONObject read(String resource) throws IOException {
        return read(Paths.get("src/test/resources/j08", resource));
    }
}
