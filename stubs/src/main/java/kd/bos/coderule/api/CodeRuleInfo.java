// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {
    private String entityName;
    private Boolean isAddView = Boolean.TRUE;
    private Boolean isModifiable = Boolean.TRUE;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Boolean getIsAddView() {
        return isAddView;
    }

    public Boolean getIsModifiable() {
        return isModifiable;
    }
}
