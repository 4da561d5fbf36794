// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() { return fileName; }
    public String getPath() { return path; }
    public InputStream getInputStream() { return inputStream; }
    public boolean isCreateNewFileWhenExists() { return createNewFileWhenExists; }
    public void setCreateNewFileWhenExists(boolean b) { this.createNewFileWhenExists = b; }
}
