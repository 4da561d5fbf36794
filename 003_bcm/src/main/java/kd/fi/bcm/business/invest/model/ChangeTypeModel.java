/*
 * Copies the fields of a change-type record into a serializable object, filling a default sequence
 * from OrgBizChangeTypeEnum and exposing the related change type's number in place of its own
 * number when one is set.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ChangeTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ChangeTypeModel.class);

    private long id;
    private int seq;
    private String number;
    private String name;
    private boolean isdefault;
    private String change;
    private String relatedChangeType;

    public ChangeTypeModel(DynamicObject changeTypeDy) {
        // A null record leaves every field at its default: id and seq 0, isdefault false, strings
        // null, so change() returns "0".
        if (changeTypeDy == null) {
            return;
        }
        id = changeTypeDy.getLong("id");
        number = changeTypeDy.getString("number");
        name = changeTypeDy.getString("name");
        change = changeTypeDy.getString("change");
        seq = changeTypeDy.getInt("dseq");
        OrgBizChangeTypeEnum orgBizTypeEnum = OrgBizChangeTypeEnum.getEnumByValue4Rule(number);

        // 默认值设置
        isdefault = changeTypeDy.getBoolean("isdefault");
        // A stored sequence of 0 on a default type is replaced by the enum's default sequence when
        // the number maps to an enum value.
        if (seq == 0 && isdefault && orgBizTypeEnum != null) {
            seq = orgBizTypeEnum.getDefaultDseq();
        }
        // If reading the related type throws, the error is logged and relatedChangeType stays
        // null, so getRealChangeType() falls back to number.
        try {
            relatedChangeType = changeTypeDy.getString("relatedchangetype.number");
        } catch (Throwable t) {
            LOG.error(t);
        }
    }

    public long getId() {
        return id;
    }

    public String name() {
        return name;
    }

    public boolean isdefault() {
        return isdefault;
    }

    public String change() {
        return StringUtil.isEmptyString(change) ? "0" : change;
    }

    public int seq() {
        return seq;
    }

    public String number() {
        return number;
    }

    public String relatedChangeType() {
        return relatedChangeType;
    }

    public String getRealChangeType() {
        return this.relatedChangeType == null ? this.number : this.relatedChangeType;
    }

    public ChangeTypeModel setSeq(int seq) {
        this.seq = seq;
        return this;
    }
}
