// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private String className;
    private LocaleString content;
    private boolean closeable;
    private Object config;

    public Tips() {
    }

    public Tips(String type, String className, LocaleString content, boolean closeable, Object config) {
        this.type = type;
        this.className = className;
        this.content = content;
        this.closeable = closeable;
        this.config = config;
    }

    public String getType() {
        return type;
    }

    public LocaleString getContent() {
        return content;
    }

    public Object getConfig() {
        return config;
    }
}
