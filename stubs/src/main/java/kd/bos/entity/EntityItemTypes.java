// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityItemTypes {
    public static String toJsonString(IDataEntityType type) {
        StringBuilder sb = new StringBuilder("{\"name\":\"").append(type.getName()).append("\",\"properties\":[");
        int i = 0;
        for (IDataEntityProperty p : type.getProperties()) {
            sb.append(i++ == 0 ? "" : ",").append('"').append(p.getName()).append('"');
        }
        return sb.append("]}").toString();
    }
}
