// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);
    String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);
    String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds);
    InputStream getInputStream(String url);
    boolean exists(String url);
    void remove(String url);
}
