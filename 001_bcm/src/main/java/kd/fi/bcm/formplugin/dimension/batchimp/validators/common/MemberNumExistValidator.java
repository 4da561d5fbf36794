/*
 * Decides whether an import row's member code must already exist, based on the import type in
 * ImportContextHolder. A NEW row fails when its code exists or is too long. An OVERRIDE row fails
 * when its code does not exist. Any other import type passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 仅当操作类型为新增时，编码不能重复
 */
public class MemberNumExistValidator extends AbstractDimensionImportValidator {

	@Override
    public Optional<String> validate(ImportBillData billData) {
		// 新增时判断编码存在
        if (ImportOperateType.NEW == ImportContextHolder.getImportType()) {
            // Existence is checked before length, so a row that is both a duplicate and too long
            // reports only the duplicate message.
            if (isExitMemberNumber(billData)) {
                return Optional.of(ImportMsgUtils.existNumber());
            }
            if(RowDataExtUtil.checkNumberLength(billData)) {
            	return Optional.of(ImportMsgUtils.tooLongOfNumber());
            }
            // 覆盖判断编码不存在
        } else if (ImportOperateType.OVERRIDE == ImportContextHolder.getImportType()) {
            if (!isExitMemberNumber(billData)) {
                return Optional.of(ImportMsgUtils.notExistOverrideMember());
            }

        }
        return Optional.empty();
    }
	/**
	 * Share-type rows are matched through RowDataExtUtil.getExistingRecord. Other rows match when
	 * their "number" value is in the set of all non-share member numbers from PersistProxy.
	 */
	private boolean isExitMemberNumber(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        if(ImportHelper.isShareType(data)) {
        	return RowDataExtUtil.getExistingRecord(bill).isPresent();
        }
        Object number = data.get("number");
        return PersistProxy.instance.listAllNonShareMemberNumbers().contains(number);
    }
	
}
