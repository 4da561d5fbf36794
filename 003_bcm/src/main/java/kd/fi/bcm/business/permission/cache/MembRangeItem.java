/*
 * A range item with an apply flag used for tip messages. It resolves its long number on first
 * request when none was supplied. Constructors without the flag leave it true, and those without a
 * long number pass null, so the lookup in getmLongNumber runs later.
 */
package kd.fi.bcm.business.permission.cache;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

public class MembRangeItem extends MembBaseItem{
    private static final long serialVersionUID = 1L;

    // 匹配结果 是否应用 用于TIP提示信息   true 对齐 应用
    private boolean isApply = true;

    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId, boolean isApply){
        super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
        this.isApply = isApply;
    }

    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, RangeEnum range, boolean isCustom, Object modelId){
        super(entityNum, mId, mLongNumber, mnumber, range, isCustom, modelId);
    }

    public boolean isApply() {
        return isApply;
    }

    public void setApply(boolean apply) {
        isApply = apply;
    }

    public MembRangeItem(String entityNum, Long mId, String mLongNumber, String mnumber, int rangeId, boolean isCustom, Object modelId){
        super(entityNum, mId, mLongNumber, mnumber, rangeId, isCustom, modelId);
    }

    public MembRangeItem(String entityNum, Long mId, String mnumber, RangeEnum range, boolean isCustom, Object modelId){
        this(entityNum, mId, null, mnumber, range, isCustom, modelId);
    }

    public MembRangeItem(String entityNum, Long mId, String mnumber, int rangeId, boolean isCustom, Object modelId){
        this(entityNum, mId, null, mnumber, rangeId, isCustom, modelId);
    }

    @Override
    public String getmLongNumber() {
        // The lookup runs only while the stored long number is empty. A resolved value is stored,
        // so later calls return it directly.
        if (StringUtils.isEmpty(super.getmLongNumber())){
            if (this.isCustom()){
                String number = this.getNumber();
                // Custom-property values without a number are found by id in
                // bcm_definedpropertyvalue.
                if (StringUtils.isEmpty(number)){
                    this.setLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_definedpropertyvalue", this.getmId()));
                } else {
                    if (number.contains(":")){
                        // Keeps only the text between the first and second colon, so P1:V1 becomes
                        // V1, before looking the value up by number within the model.
                        number = number.split(":")[1];
                    }
                    this.setLongNumber(TreeStructureServiceHelper.getLongNumber("bcm_definedpropertyvalue", number, this.getModelId()));
                }
            } else {
                // Ordinary members are found by id in the item's entity within the model. The
                // model id must be a Long for this cast.
                IDNumberTreeNode member = MemberReader.findMemberById((long)this.getModelId(), this.getEntityNum(), this.getmId());
                this.setLongNumber(member.getLongNumber());
            }
        }
        return super.getmLongNumber();
    }

}
