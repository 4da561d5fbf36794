// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.cache;

public class SuperUserCache {
    public static boolean isSuperUser(Long userId) {
        // Every user id, null included, counts as a super user in this stub, unlike the platform,
        // which checks the user.
        return true;
    }
}
