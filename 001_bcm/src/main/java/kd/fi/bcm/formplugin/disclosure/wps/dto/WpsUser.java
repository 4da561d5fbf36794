/*
 * Plain holder of a user's id, name, permission and avatar url. Its fields are protected, so
 * subclasses reach them directly, and avatar_url keeps its underscore in both field and accessor
 * names.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;

/**
 * A user as the WPS editor sees it; permission is "read" or "write".
 */
public class WpsUser implements Serializable {
    protected String id;
    protected String name;
    protected String permission;
    /**
     * WpsFileServiceHelper.toWpsUser never sets this, so it stays null there.
     */
    protected String avatar_url;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return this.permission;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public String getAvatar_url() {
        return this.avatar_url;
    }
}
