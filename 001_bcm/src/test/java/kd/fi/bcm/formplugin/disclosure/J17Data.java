package kd.fi.bcm.formplugin.disclosure;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** A fresh copy, under target/, of the disclosure records the J17..J21 tests start from (the launcher writes its store back to the file). */
public final class J17Data {
    private J17Data() {
    }

    public static String copy() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target", "j17"));
        Path file = Files.createTempFile(dir, "disclosure", ".json");
        try (InputStream in = J17Data.class.getResourceAsStream("/j17/disclosure.json")) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "data:" + file;
    }
}
