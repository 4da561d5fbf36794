// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.lang;

import java.util.Locale;
import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        Lang l = RequestContext.get().getLang();
        return l == null ? zh_CN : l;
    }

    public static Lang from(String s) {
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(s) || l.getLangTag().equalsIgnoreCase(s)) return l;
        }
        return null;
    }

    public String getLangTag() { return name().replace('_', '-'); }
    public Locale getLocale() { return Locale.forLanguageTag(getLangTag()); }
}
