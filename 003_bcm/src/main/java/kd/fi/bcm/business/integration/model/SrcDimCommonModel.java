/*
 * Serializable result of picking a dimension member. It holds a boxed id with number and name
 * strings, all null until set.
 */
package kd.fi.bcm.business.integration.model;

import java.io.Serializable;

/**
 * 维度成员选择结果：成员id、编码及名称
 */
public class SrcDimCommonModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so null means not set rather than 0.
     */
    private Long id;

    private String number;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
