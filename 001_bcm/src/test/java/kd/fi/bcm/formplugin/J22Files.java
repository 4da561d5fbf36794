/*
 * Gives each test its own file under target/j22. The target method builds a unique path and
 * creates its folder, and copy fills that path from a classpath resource, so runs that write the
 * data file back never touch the resource or each other's copies.
 */
package kd.fi.bcm.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Files of the J22 to J25 tests, all under target/j22/: fresh copies of the /j22/ test records, which a launcher run's data: file writes back. */
public final class J22Files {

    private J22Files() {
    }

    /** A new file name under target/j22/. */
    public static Path target(String name) throws IOException {
        // The System.nanoTime prefix gives repeated calls with the same name different files, such
        // as <n>-solution.txt.
        Path file = Paths.get("target", "j22", System.nanoTime() + "-" + name);
        Files.createDirectories(file.getParent());
        return file;
    }

    /** A fresh copy of the test resource /j22/&lt;resource&gt;. */
    public static Path copy(String resource) throws IOException {
        return copy("j22", resource);
    }

    /** A fresh copy of the test resource /&lt;folder&gt;/&lt;resource&gt;. */
    public static Path copy(String folder, String resource) throws IOException {
        Path file = target(resource);
        // getResourceAsStream returns null for a missing resource, so Files.copy then throws a
        // NullPointerException and no data file is written.
        try (InputStream in = J22Files.class.getResourceAsStream("/" + folder + "/" + resource)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
