// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dlock;

import java.util.Date;

public class DLockInfo {
    private final String key;
    private final String description;
    private final Date createTime = new Date();

    public DLockInfo(String key, String description) { this.key = key; this.description = description; }
    public String getKey() { return key; }
    public String getDescription() { return description; }
    public Date getCreateTime() { return createTime; }
    public String toString() { return key + " " + description + " " + createTime; }
}
