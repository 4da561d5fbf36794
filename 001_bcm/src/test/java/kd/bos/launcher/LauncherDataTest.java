package kd.bos.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

/** What a data file hands the project, read through project code. */
class LauncherDataTest {

    static String copy(String name) throws Exception {
        Path data = Paths.get("target", "stubs", name + ".json");
        Files.createDirectories(data.getParent());
        Files.copy(Paths.get("src/test/resources/stubs", name + ".json"), data, StandardCopyOption.REPLACE_EXISTING);
        return "data:" + data;
    }

    /** Cube cells of the file's "_olap" section are read by the model's queries, and kept for the next run. */
    @Test
    void cubeCellsOfTheDataFileAreQueriedAndKept() throws Exception {
        String data = copy("olap");
        String[] query = {"service", "AifsMsService", "query", "{\"model\":\"M9\",\"Entity\":\"O2\",\"Account\":\"A1\",\"Year\":\"FY2024\"}",
                "[\"Entity\",\"Account\",\"Year\"]", data};
        assertEquals("7", Launcher.run(query).trim());
        assertEquals("7", Launcher.run(query).trim());
    }
}
