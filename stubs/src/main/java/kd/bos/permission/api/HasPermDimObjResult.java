// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HasPermDimObjResult implements Serializable {
    private boolean allDimObjPerm = true;
    private List<Long> hasPermDimObjs = new ArrayList<>();

    public HasPermDimObjResult() {
    }

    public HasPermDimObjResult(boolean allDimObjPerm, List<Long> hasPermDimObjs) {
        this.allDimObjPerm = allDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    public boolean hasAllDimObjPerm() {
        return allDimObjPerm;
    }

    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
