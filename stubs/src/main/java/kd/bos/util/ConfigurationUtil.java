// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.util;

import java.util.function.BiConsumer;

public class ConfigurationUtil {
    public static void observeChange(String key, BiConsumer<String, String> listener) { }
}
