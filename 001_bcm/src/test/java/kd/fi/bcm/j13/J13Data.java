/*
 * Copies a classpath records file to a fresh temp file under target/<folder>, so each test writes
 * only its own copy, and parses such a file back into JSON.
 */
package kd.fi.bcm.j13;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Test input of jobs J13 to J16: a copy under target/ of a records file of j13/ (or of another folder), for the launcher's data: step. */
public final class J13Data {
    private J13Data() {
    }

    public static Path copy(String resource) throws IOException {
        return copy("j13", resource);
    }

    public static Path copy(String folder, String resource) throws IOException {
        Path dir = Paths.get("target", folder);
        Files.createDirectories(dir);
        // The resource name without .json becomes the prefix, so every call yields a new, distinct
        // file such as target/j13/adjsetting<random>.json.
        Path file = Files.createTempFile(dir, resource.replace(".json", ""), ".json");
        try (InputStream in = J13Data.class.getResourceAsStream("/" + folder + "/" + resource)) {
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // file.
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public static JSONObject read(Path file) throws IOException {
        // The whole file is decoded as UTF-8 before parsing.
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
