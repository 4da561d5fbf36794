/*
 * Serializable description of one member by id, name and number. All three are strings and are
 * null until set.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;

public class MemberData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as text, so callers that need a numeric id must parse it.
     */
    private String id;

    private String name;

    private String number;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
