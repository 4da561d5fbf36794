/*
 * Result of a save-file request: WpsResult plus the saved file's metadata.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;

public class WpsSaveFileResult extends WpsResult implements Serializable {

    protected WpsFile file;

    public void setFile(WpsFile file)
    {
        this.file = file;
    }
    public WpsFile getFile()
    {
        return this.file;
    }

    public static WpsResult success() {
        return success(new WpsSaveFileResult());
    }

    /**
     * The cast holds only if fail returns a WpsSaveFileResult.
     */
    public static WpsSaveFileResult failEx(String errorInfo) {
        return (WpsSaveFileResult)fail(new WpsSaveFileResult(), errorInfo);
    }
}
