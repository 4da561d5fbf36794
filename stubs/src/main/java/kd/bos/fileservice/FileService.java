// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.Map;

public interface FileService {
    String upload(FileItem item);
    InputStream getInputStream(String path);
    boolean exists(String path);
    void delete(String path);
    Map<String, Object> preview(String fileName, String path, String userAgent);
}
