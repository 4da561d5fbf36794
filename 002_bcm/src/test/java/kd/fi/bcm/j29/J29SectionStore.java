/*
 * Builds the launcher's data argument for the j29 tests. read loads a classpath resource as UTF-8
 * text. data parses a store resource and lays each named j29 section file over it. It then writes
 * the result under target/j29-data and returns "data:" followed by that path.
 */
package kd.fi.bcm.j29;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The data files of the j29 tests, handed to the launcher. */
final class J29SectionStore {

    private J29SectionStore() {
    }

    static String read(String resource) throws Exception {
        return new String(Files.readAllBytes(Paths.get(J29SectionStore.class.getResource(resource).toURI())), StandardCharsets.UTF_8);
    }

    /** The launcher's data argument: the store of the resource with the sections of each j29/&lt;add&gt;.json set in it (a copy under target/). */
    static String data(String resource, String... adds) throws Exception {
        JSONObject store = JSON.parseObject(read(resource));
        for (String add : adds) {
            if (add != null) {
                // putAll replaces whole top-level sections, so an add's section wins over the
                // store's section, or an earlier add's, of the same key; rows are never merged.
                store.putAll(JSON.parseObject(read("/j29/" + add + ".json")));
            }
        }
        Path copy = Paths.get("target", "j29-data", resource.replace('/', '_') + "_" + String.join("_", adds) + ".json");
        Files.createDirectories(copy.getParent());
        Files.write(copy, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        return "data:" + copy;
    }
}
