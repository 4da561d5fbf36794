/*
 * Prepares the stores that the launcher loads in these tests. Each data file is copied from the
 * test classpath into target/ and handed to the launcher as a data: argument. withRecords and
 * write let a test combine or edit a copy and then pass the same argument. save adds single
 * records through the platform save service.
 */
package kd.fi.bcm.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records of the tests of J29..J36, saved in the host's in-memory data store. */
final class J29Store {

    private J29Store() {
    }

    /**
     * The launcher argument that loads the store from the test data file j29/&lt;name&gt;.json (a copy under
     * target/, since the launcher writes the store back to it after the run).
     */
    static String data(String name) {
        return data("j29", name);
    }

    /** The same for the test data file &lt;dir&gt;/&lt;name&gt;.json. */
    static String data(String dir, String name) {
        // The copy lives under target/<dir>-data, so a run that writes its store back never
        // touches the classpath resource.
        Path copy = Paths.get("target", dir + "-data", name + ".json");
        try (InputStream in = J29Store.class.getResourceAsStream("/" + dir + "/" + name + ".json")) {
            Files.createDirectories(copy.getParent());
            // REPLACE_EXISTING overwrites the copy on each call, so every caller starts from the
            // original file even after an earlier run rewrote it.
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The argument is the prefix data: followed by the copy's path. Callers strip these five
        // characters to get the path back.
        return "data:" + copy;
    }

    /**
     * The launcher argument of the store of j29/J34_invpaper.json with the records of j29/&lt;name&gt;.json added in
     * order (a record of an id already there takes the added fields; a section "_..." is set), the investment template's
     * sheet put in.
     */
    static String merged(String sheet, String... names) {
        String data = data("j29", "J34_invpaper");
        JSONObject store = withRecords(Paths.get(data.substring("data:".length())), names);
        // Only the first paper template row takes the sheet, and a null sheet sets its data field
        // to null.
        store.getJSONArray("bcm_papertemplate").getJSONObject(0).put("data", sheet);
        // The merged store overwrites the copy, so the returned argument loads the merged records.
        write(Paths.get(data.substring("data:".length())), store);
        return data;
    }

    /** The store of the file with the records of j29/&lt;name&gt;.json (or &lt;dir&gt;/&lt;name&gt;) added as {@link #merged(String, String...)} adds them. */
    static JSONObject withRecords(Path file, String... names) {
        try {
            JSONObject store = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            for (String name : names) {
                // A name with a slash picks its directory, and any other name reads from j29.
                // Worked: j29/J31_gl reads j29/J31_gl.json, and J34_invsheet reads
                // j29/J34_invsheet.json, because indexOf gives -1 and -1 + 1 keeps the whole name.
                String dir = name.contains("/") ? name.substring(0, name.indexOf('/')) : "j29";
                // Each added file is itself copied through data, and substring(5) drops the data:
                // prefix from the answer.
                JSONObject add = JSON.parseObject(new String(Files.readAllBytes(Paths.get(data(dir, name.substring(name.indexOf('/') + 1)).substring(5))),
                        StandardCharsets.UTF_8));
                for (String entity : add.keySet()) {
                    // Sections whose key starts with an underscore, and entities the store lacks,
                    // are replaced whole by the added value.
                    if (entity.startsWith("_") || !store.containsKey(entity)) {
                        store.put(entity, add.get(entity));
                        continue;
                    }
                    JSONArray rows = store.getJSONArray(entity);
                    for (Object o : add.getJSONArray(entity)) {
                        JSONObject row = (JSONObject) o;
                        // Rows merge by id. A row with a matching id takes every added field over
                        // its own; otherwise an empty row is appended and filled. A second added
                        // row with the same id therefore lands in that same row.
                        rows.stream().map(r -> (JSONObject) r).filter(r -> r.getLong("id").equals(row.getLong("id"))).findFirst()
                                .orElseGet(() -> { rows.add(new JSONObject()); return rows.getJSONObject(rows.size() - 1); }).putAll(row);
                    }
                }
            }
            // With no names, the store comes back exactly as read, so a caller can edit a section
            // and write it back.
            return store;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Path file, JSONObject store) {
        try {
            // Writes the store as compact JSON in UTF-8, replacing the file's contents.
            Files.write(file, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Saves one record of the entity, its fields given as name/value pairs, and answers it. */
    static DynamicObject save(String entity, Object... kv) {
        // kv must alternate field names and values; an odd length ends in an index error on the
        // last name.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
}
