/*
 * Result of a get-file request, extending WpsResult with the file, the user and that user's
 * permissions.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;

public class WpsGetFileResult extends WpsResult implements Serializable {
    protected WpsFile file;
    protected WpsUser user;
    protected UserAcl userAcl;

    public void setFile(WpsFile file)
    {
        this.file = file;
    }
    public WpsFile getFile()
    {
        return this.file;
    }
    public void setUser(WpsUser user)
    {
        this.user = user;
    }
    public WpsUser getUser()
    {
        return this.user;
    }

    public void setUserAcl(UserAcl userAcl)
    {
        this.userAcl = userAcl;
    }
    public UserAcl getUserAcl()
    {
        return this.userAcl;
    }

    /**
     * Declared as WpsResult, so callers must cast before they can use setFile or setUser.
     */
    public static WpsResult success() {
        return success(new WpsGetFileResult());
    }

    /**
     * The cast holds only if fail returns a WpsGetFileResult, such as the fresh instance it is
     * given.
     */
    public static WpsGetFileResult failEx(String errorInfo) {
        return (WpsGetFileResult)fail(new WpsGetFileResult(), errorInfo);
    }
}
