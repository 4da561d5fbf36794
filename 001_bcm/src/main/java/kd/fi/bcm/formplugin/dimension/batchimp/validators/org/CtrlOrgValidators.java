/*
 * Validates the controlling-company (ctrlorg) field of one imported organization row, returning an
 * error message or an empty Optional. The parent check comes first: if any stored member or
 * pending import row names the parent as its ctrlorg, the row is rejected, and share-type rows
 * need no further checks. For other rows, independent legal entities may not name a ctrlorg.
 * Non-independent rows must not be named as a ctrlorg by another member. If they have children,
 * they must name a ctrlorg that exists and is independent; if they are leaves, they must leave it
 * blank. A valid ctrlorg that is already stored gets its id attached to the row; a ctrlorg still
 * waiting in the batch gets a listener registered instead.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.CtrlOrgImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 归属公司字段校验
 * 1.需检查父成员是否被其他成员指定为控制归属公司，若是，则不可在其下添加成员
 * 2-1.若为共享成员不做其他检查
 * 2-2.若为非共享成员：
 * 2-21.当前成员为独立法人组织
 *      不允许设置控制归属公司
 * 2-22.当前成员为子公司(非独立法人组织)
 *      a.当前成员已被其他成员指定为控制归属公司时，不允许
 *      b.当前成员组织无下属组织，此时不允许指定控制归属公司
 *      c.当前成员组织有下属组织，那么存在归属关系。
 *        当前导入归属为空，则提示需指定
 *        当前导入不为空，检查指定的控制归属公司是否存在且为独立法人组织
 */
public class CtrlOrgValidators extends AbstractDimensionImportValidator {

	@Override
	public int getWeight() {
		return 0;
	}

	@Override
	public Optional<String> validate(ImportBillData bill) {
		// 验证模型下父组织是否被其他成员指定为控制归属公司(无论共享还是非共享，只要被指定，则提示不允许添加)
		Optional<DynamicObject> parentOpt = RowDataExtUtil.getParent(bill);
		// Requires that the parent was resolved for this row earlier; an empty Optional here makes
		// get() throw NoSuchElementException.
		DynamicObject parent = parentOpt.get();
		Long parentId = parent.getLong("id");
		String parentNumber = ImportHelper.getNumber(parent);
		if (checkMemberIsAssignedCtrlByOther(parentId, parentNumber)) {
			return Optional.of(ImportMsgUtils.noPermitAddChildOnCtrlOrg());
		}

		Optional<String> failMsg = Optional.empty();

		// 类型为共享无需检查
		if (ImportHelper.isShareType(bill.getData())) {
			return failMsg;
		}

		// 从导入数据中获取当前成员的归属公司，是否独立法人
		Object numberPropVal = ImportHelper.getImportBillProp(bill, "number");
		String orgNumber = numberPropVal.toString();
		Object ctrlOrgPropVal = ImportHelper.getImportBillProp(bill, "ctrlorg.number");
		String specificCtrlOrgField = ctrlOrgPropVal.toString();
		Object isIndependentLegalObj = ImportHelper.getImportBillProp(bill, "isindependentorg");
		// An empty string counts as false; any other value must be a Boolean, or the cast throws
		// ClassCastException.
		boolean isIndependentLegal = StringUtils.isEmpty(isIndependentLegalObj.toString()) ? false : (Boolean) isIndependentLegalObj;

		if (isIndependentLegal) {
			// 1.独立法人组织不允许设置归属公司
			if (!StringUtils.isEmpty(specificCtrlOrgField)) {
				failMsg = Optional.of(ImportMsgUtils.notPermitCtrlOrgOnDependentOrg());
			}
		} else {
			// 2-22.当前成员为子公司(非独立法人组织)
			// 2-1.要先验证，该模型下是否已有成员将当前成员指定为控制归属公司
			if (!isIndependentLegal && checkMemberIsAssignedCtrlByOther(RowDataExtUtil.getId(bill), orgNumber)) {
				// A member that others already name as their ctrlorg would stop qualifying as one
				// once it is non-independent, so the row fails before its children are examined.
				return Optional.of(ImportMsgUtils.notAllowDisableCtrlOrg());
			}
			if (checkOrgHasChildren(bill)) {
				if (StringUtils.isEmpty(specificCtrlOrgField)) {
					failMsg = Optional.of(ImportMsgUtils.needSpecificCtrOrgOnIndependLegalAndIsParent());
				} else {
					// 2.a 查询特定的legal是否为独立法人？若不是，则不允许填写
					boolean existCtrlOrg = false,ctrlOrgIsIndependentLegal = false;
					// 2-2先查询导入上下文中是否存在该控制归属公司，不存在再查询数据库
					Optional<ImportBillData> ctrlBillData =
							ImportContextHolder.getAllWaitingImportData().stream().filter(x -> specificCtrlOrgField.equals(ImportHelper.getImportBillProp(x, "number").toString()))
							.findFirst();
					// Rows waiting in the same batch are checked first, so an org imported
					// together with this row is judged by its imported isindependentorg value, not
					// its stored one. Only if no waiting row has that number is the database
					// queried.
					if (!ctrlBillData.isPresent()) {
						Optional<DynamicObject> ctrlOrgDy = PersistProxy.instance.getNonShareMember(specificCtrlOrgField, false);
						if (ctrlOrgDy.isPresent()) {
							existCtrlOrg = true;
							// Example: the ctrlorg number C01 is not in the batch but is stored
							// with isindependentorg true, so both flags become true and the row
							// passes to the id-attachment step.
							ctrlOrgIsIndependentLegal = ctrlOrgDy.get().getBoolean("isindependentorg");
							LOG.info(String.format("ctrl_org_validator query db current member: %s, legal number: %s, value: %s", orgNumber, specificCtrlOrgField, ctrlOrgIsIndependentLegal));
						} else {
							existCtrlOrg = false;
							ctrlOrgIsIndependentLegal = false;
						}
					} else {
						existCtrlOrg = true;
						ctrlOrgIsIndependentLegal = ImportHelper.getImportBillBooleanProp(ctrlBillData.get(), "isindependentorg");
						LOG.info(String.format("ctrl_org_validator query import context current member: %s, legal number: %s, value: %s, rawvalue: %s", orgNumber, specificCtrlOrgField, ctrlOrgIsIndependentLegal, SerializationUtils.toJsonString(ctrlBillData.get().getData())));
					}
					if (!existCtrlOrg) {
						failMsg = Optional.of(ImportMsgUtils.notExistForCtrlOrg());
					} else {
						if (!ctrlOrgIsIndependentLegal) {
							failMsg = Optional.of(ImportMsgUtils.notIndependLegalForCtrlOrg());
						} else {
							// The database is queried again even when the ctrlorg came from the
							// batch. If it is stored, its id is attached now. If it exists only as
							// a pending row, the subscriber is keyed by this row's id and the
							// ctrlorg number, so the link can be completed after that org imports.
							Optional<DynamicObject> ctrlOrgDy = PersistProxy.instance.getNonShareMember(specificCtrlOrgField, false);
							if (ctrlOrgDy.isPresent()) {
								RowDataExtUtil.addCtrlOrgId(bill, ctrlOrgDy.get());
							} else {
								// 注册回调，等待控制归属公司导入成功后再处理当前组织
								CtrlOrgImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill), specificCtrlOrgField, bill);
							}
						}
					}
				}
			} else {
				if (!StringUtils.isEmpty(specificCtrlOrgField)) {
					// A non-independent leaf has nothing to be controlled, so naming a ctrlorg is
					// rejected.
					failMsg = Optional.of(ImportMsgUtils.notPermitOnNonDependenLegalButIsLeaf());
				}
			}
		}
		return failMsg;
	}

	/**
	 * 当前组织是否存在下属组织，或数据导入模板中存在依赖它的组织
	 */
	private boolean checkOrgHasChildren(ImportBillData bill) {
		// Returns true when the database lists child members of this id. Otherwise it returns true
		// only if another pending row depends on this row's number.
		long curMemberId = RowDataExtUtil.getId(bill);
		// 数据库校验有子组织
		List<DynamicObject> child = PersistProxy.instance.listChildMembers(curMemberId);
		if (CollectionUtils.isNotEmpty(child)) {
			return true;
		}
		return ImportContextHolder.checkNumberIsDepended(ImportHelper.getImportBillProp(bill, "number").toString());
	}

	/**
	 * 是否已被其他成员指定为控制公司
	 *
	 * @param memberId:     当前成员Id
	 * @param memberNumber: 当前成员编码
	 * @return 是 / 否
	 */
	private boolean checkMemberIsAssignedCtrlByOther(long memberId, String memberNumber) {
		// Stored members are compared by id through their ctrlorg base data, and the batch is
		// scanned only if none matches. In pending rows, a Map ctrlorg is compared by number; any
		// other value is compared as a string with the id, e.g. id 1001 matches "1001".
		return PersistProxy.instance.listAllMembers(false).stream().filter(x -> Objects.equals(memberId, ImportHelper.getBaseDataIdCompatible(x, "ctrlorg"))).findFirst().isPresent()
				|| ImportContextHolder.getAllWaitingImportData().stream().filter(x -> {
			Object ctrlOrgValue = x.getData().get("ctrlorg");
			// ctrlOrgValue为Map时按编码比较，否则按id比较
			if (ctrlOrgValue instanceof Map) {
				return memberNumber.equals(ImportHelper.getImportBillProp(x, "ctrlorg.number").toString());
			}
			return Objects.nonNull(ctrlOrgValue) && String.valueOf(memberId).equals(ctrlOrgValue.toString());
		}).findFirst().isPresent();
	}
}
