package kd.fi.bcm.formplugin.intergration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Copies a j26 store file under target/ (the launcher writes the store back into it) and reads it back. */
public final class J26Data {
    private J26Data() {
    }

    /** A file of resources/j26/, or of another folder when named ("j26r3/push.json"). */
    public static String copy(String resource) throws Exception {
        Path dir = Files.createDirectories(Paths.get("target", "j26"));
        Path file = Files.createTempFile(dir, resource.replace(".json", "").replace('/', '-'), ".json");
        try (InputStream in = J26Data.class.getResourceAsStream(resource.contains("/") ? "/" + resource : "/j26/" + resource)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file.toString();
    }

    /** Launcher.run of a form under its id with its plug-in on the store file, then the steps. */
    public static String form(String formId, Class<?> plugin, String data, String... steps) {
        String[] args = new String[4 + steps.length];
        args[0] = "form";
        args[1] = formId;
        args[2] = plugin.getName();
        args[3] = "data:" + data;
        System.arraycopy(steps, 0, args, 4, steps.length);
        return kd.bos.launcher.Launcher.run(args);
    }

    public static JSONObject read(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }
}
