/*
 * Holds the name and bytes of an uploaded document; the array is stored and returned as given,
 * with no copy made.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;

/**
 * A new version of a file uploaded by the WPS editor.
 */
public class WpsSaveFileInput implements Serializable {
    private String fileName;
    private byte[] fileData;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public byte[] getFileData() {
        return this.fileData;
    }
}
