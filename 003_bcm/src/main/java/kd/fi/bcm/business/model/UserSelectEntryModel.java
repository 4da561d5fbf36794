/*
 * A mutable holder for one row of a saved selection, referenced from UserSelectModel's entry list.
 * Unlike the investment models, it is not serializable.
 */
package kd.fi.bcm.business.model;

import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;

/**
 * A row of a user's saved selection: its entry id, kind and data.
 */
public class UserSelectEntryModel {

    private String entityId;
    private String data;
    /**
     * Set directly as an enum. UserSelectEntryTypeEnum's lookup by code returns null for a code it
     * does not know.
     */
    private UserSelectEntryTypeEnum type;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public UserSelectEntryTypeEnum getType() {
        return type;
    }

    public void setType(UserSelectEntryTypeEnum type) {
        this.type = type;
    }
}
