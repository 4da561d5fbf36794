// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.Map;

public abstract class CommandInfo implements Serializable {
    private Map<Object, Object> extProperties;

    public Map<Object, Object> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<Object, Object> extProperties) {
        this.extProperties = extProperties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (extProperties == null ? "" : extProperties.toString());
    }
}
