package kd.fi.bcm.business.upgrade;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;

/**
 * <p>币别维度</p>
 */
@DataEntityTypeAttribute()
public class DimCurrencyEntity extends DimMemberEntity {
}
