// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.api;

import java.util.Set;

public interface PermissionService {
    Set<String> getRoles(Long userId, Long modelId);
}
