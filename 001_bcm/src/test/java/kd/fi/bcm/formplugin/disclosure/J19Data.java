package kd.fi.bcm.formplugin.disclosure;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A fresh copy, under target/j19/, of the disclosure records of the J19..J21 tests of round 3: the j17 records with the disclosure
 * model sharing its id (100) with its source model, as the model wizard makes it, plus the source model's Entity dimension.
 */
public final class J19Data {
    private J19Data() {
    }

    public static String copy() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target", "j19"));
        Path file = Files.createTempFile(dir, "disclosure", ".json");
        try (InputStream in = J19Data.class.getResourceAsStream("/j19/disclosure.json")) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "data:" + file;
    }

    /** The records a run wrote back to the data file of {@link #copy()}, as compact JSON text. */
    public static String stored(String data) throws Exception {
        return new String(Files.readAllBytes(Paths.get(data.substring("data:".length()))), "UTF-8").replaceAll("\\s", "");
    }
}
