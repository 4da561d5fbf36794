/*
 * Test helper for the disclosure tests. It copies a data resource into a new temp file under
 * target/j17 and returns it as a launcher data: argument. It also runs the launcher with extra
 * steps, and reads a data file back as JSON text with no whitespace. createTempFile gives every
 * copy a distinct name, so tests never share a store.
 */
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
        return copy("/j17/disclosure.json");
    }

    /** A fresh copy, under target/, of the given test resource. */
    public static String copy(String resource) throws Exception {
        Path dir = Files.createDirectories(Paths.get("target", "j17"));
        Path file = Files.createTempFile(dir, "disclosure", ".json");
        try (InputStream in = J17Data.class.getResourceAsStream(resource)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "data:" + file;
    }

    /** Runs the launcher with the given arguments followed by more steps. */
    public static String run(String[] args, String... steps) {
        // copyOf pads the array with nulls up to the full length; arraycopy then fills that tail
        // with the steps.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return kd.bos.launcher.Launcher.run(all);
    }

    /** The records a run wrote back to the data file of {@link #copy()}, as compact JSON text. */
    public static String stored(String data) throws Exception {
        // Strips the data: prefix to get the path back. Removing every whitespace character,
        // including any inside values, lets tests match fragments regardless of formatting.
        return new String(Files.readAllBytes(Paths.get(data.substring("data:".length()))), "UTF-8").replaceAll("\\s", "");
    }
}
