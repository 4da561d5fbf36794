package kd.fi.bcm.k4;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Test input of k4: a copy under target/ of a records file of k4/, for the launcher's data: step. */
final class K4Data {
    private K4Data() {
    }

    static Path copy(String resource) throws IOException {
        Path dir = Paths.get("target", "k4");
        Files.createDirectories(dir);
        Path file = Files.createTempFile(dir, resource.replace(".json", ""), ".json");
        try (InputStream in = K4Data.class.getResourceAsStream("/k4/" + resource)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    static JSONObject read(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
