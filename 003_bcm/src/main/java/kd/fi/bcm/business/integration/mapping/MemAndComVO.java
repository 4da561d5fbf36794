/*
 * Carries one mapping record: the source and target member nodes, a processing type and a
 * dimension-mapping id. The two node lists start empty and grow only through addSource and
 * addTarget. The type is set at construction and can be replaced later, while dimMapId stays 0
 * until setDimMapId is called. The outer class and its nested Node both implement Serializable, so
 * any field added here must be serializable as well.
 */
package kd.fi.bcm.business.integration.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MemAndComVO implements Serializable {
    private static final long serialVersionUID = 1L;
    // 来源维度值列表
    private List<Node> sourcePro = new ArrayList<>();
    // 目标维度值列表
    private List<Node> targetPro = new ArrayList<>();

    // 处理类型
    private VOEnum type;

    private long dimMapId;

    /**
     * Only the type is stored here; the two lists begin empty whatever sizes are passed in.
     */
    public MemAndComVO(int srcSize, int targetSize, VOEnum type) {
        this.type = type;
    }

    /**
     * Appends in call order with no duplicate check, so the same member can appear twice.
     */
    public void addSource(String number, String name, String entityName, long id) {
        sourcePro.add(new Node(number, name, entityName, id));
    }

    public void addTarget(String number, String name, String entityName, long id) {
        targetPro.add(new Node(number, name, entityName, id));
    }

    public long getDimMapId() {
        return dimMapId;
    }

    public void setDimMapId(long dimMapId) {
        this.dimMapId = dimMapId;
    }

    /**
     * One member entry; its four values are fixed at construction because there are no setters.
     */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        private String number;
        private String name;
        private String entityName;
        private long id;

        public Node(String number, String name, String entityName, long id) {
            this.number = number;
            this.name = name;
            this.entityName = entityName;
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getEntityName() {
            return entityName;
        }

        public long getId() {
            return id;
        }
    }

    public static enum VOEnum {
        M, C1, C2, C3
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter this record.
     */
    public List<Node> getSourcePro() {
        return sourcePro;
    }

    public List<Node> getTargetPro() {
        return targetPro;
    }

    public VOEnum getType() {
        return type;
    }

    public void setType(VOEnum type) {
        this.type = type;
    }

}
