// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.script.util;

import kd.bos.script.ScriptInfo;

public class SimpleScriptInfo implements ScriptInfo {
    private final String name;
    private final String content;

    public SimpleScriptInfo(String name, String content) { this.name = name; this.content = content; }
    public String getName() { return name; }
    public String getContent() { return content; }
}
