// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {
    Content get(String configKey, String id);

    class Content {
        private final String fileName;
        private final InputStream inputStream;

        public Content(String fileName, InputStream inputStream) { this.fileName = fileName; this.inputStream = inputStream; }
        public String getFileName() { return fileName; }
        public InputStream getInputStream() { return inputStream; }
    }
}
