package kd.fi.bcm.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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
        Path copy = Paths.get("target", dir + "-data", name + ".json");
        try (InputStream in = J29Store.class.getResourceAsStream("/" + dir + "/" + name + ".json")) {
            Files.createDirectories(copy.getParent());
            Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return "data:" + copy;
    }

    /** Saves one record of the entity, its fields given as name/value pairs, and answers it. */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }
}
