// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.fileservice.enums.PreviewParams;

/** Attachments kept in memory by path (the launcher's data file keeps them between runs); there is no preview (conversion) service. */
public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** The documents by path. */
    public static Map<String, byte[]> files() {
        return FILES;
    }

    private static final FileService ATTACHMENTS = new FileService() {
        private final Map<String, byte[]> files = FILES;

        public String upload(FileItem item) {
            String path = item.getPath();
            if (item.isCreateNewFileWhenExists() && files.containsKey(path)) {
                int dot = path.lastIndexOf('.');
                String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path, ext = path.substring(base.length());
                for (int i = 1; files.containsKey(path); i++) path = base + "(" + i + ")" + ext;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                InputStream in = item.getInputStream();
                for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                files.put(path, out.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return path;
        }

        public InputStream getInputStream(String path) {
            byte[] b = files.get(path);
            return b == null ? null : new ByteArrayInputStream(b);
        }

        public boolean exists(String path) { return files.containsKey(path); }
        public void delete(String path) { files.remove(path); }

        public Map<String, Object> preview(String fileName, String path, String userAgent) {
            Map<String, Object> r = new HashMap<>();
            r.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            return r;
        }
    };

    public static FileService getAttachmentFileService() { return ATTACHMENTS; }
}
