/*
 * Result of a get-user request: WpsResult plus a list of users, with the same success and failEx
 * factories as the other result types.
 */
package kd.fi.bcm.formplugin.disclosure.wps.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WpsGetUserResult extends WpsResult implements Serializable {
    private List<WpsUser> users;

    /**
     * Starts with an empty list, so getUsers returns null only after setUsers(null).
     */
    public WpsGetUserResult() {
        users = new ArrayList<>(2);
    }

    public void setUsers(List<WpsUser> users) {
        this.users = users;
    }

    public List<WpsUser> getUsers() {
        return this.users;
    }

    public static WpsResult success() {
        return success(new WpsGetUserResult());
    }

    public static WpsGetUserResult failEx(String errorInfo) {
        return (WpsGetUserResult)fail(new WpsGetUserResult(), errorInfo);
    }

}
