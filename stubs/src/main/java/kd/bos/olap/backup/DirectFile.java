// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.backup;

public class DirectFile {
    private final String path;

    public DirectFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
