// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dataentity.resource.cache;

import kd.bos.lang.Lang;

public class PromptWordCacheNew {
    public static String getPromptWord(String text, String resId, Lang lang, String project, Object... args) {
        return text;
    }
}
