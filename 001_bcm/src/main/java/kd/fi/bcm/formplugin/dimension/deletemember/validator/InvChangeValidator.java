/*
 * Refuses deletion of dimension members that equity-change or shareholding data still points to.
 * validate turns a true result from validateHandle into the localized failure message and
 * otherwise returns empty. validateHandle checks only system dimensions: entity members are
 * matched as investee company in change entries and, failing that, in share relations together
 * with their same-number internal-company members as shareholder; intercompany members are matched
 * as shareholder in both tables.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 成员删除的股权变动引用校验
 */
public class InvChangeValidator extends AbstractDeleteMemberValidator {

	public InvChangeValidator(DelMembContext ctx) {
		super(ctx);
	}

	@Override
	Optional<String> validate() {
		if (validateHandle()) {
			return Optional.of(ResManager.loadKDString("成员或者下级成员被股权关系权益变动引用，删除失败。", "DimensionDisplayList_67", SYSTEM_TYPE, new Object[0]));
		}
		return Optional.empty();
	}

	/**
	 * 校验
	 */
	public boolean validateHandle() {
		long modelIdLong = ctx.getModelId();
		QFilter qModel = new QFilter("model", "=", modelIdLong);
		// Custom dimensions have no enum entry, so they skip both branches and pass.
		if (null != SysDimensionEnum.getEnumByNumber(ctx.getDimensionNum())) {
			if (DimTypesEnum.ENTITY.getNumber().equals(ctx.getDimensionNum())) {
				QFilter qFilter = new QFilter("investeecompany", "in", ctx.getAllMemberIds());
				boolean exists = QueryServiceHelper.exists("bcm_invchangeentry", new QFilter[] { qModel, qFilter });
				/**
				 * 实体成员被股权变动引用时直接报错，
				 * 否则再检查实体成员及其同编码的内部单位成员是否被股权关系引用。
				 */
				if (exists) {
					return true;
				} else {
					String modelNumber = MemberReader.findModelNumberById(modelIdLong);
					// Only entity members with storage type STORAGE are mapped; each is looked up
					// by its number among the model's InternalCompany members, e.g. entity number
					// E01 yields the internal company numbered E01.
					Set<Long> icIds = ctx.getAllMemberIds().stream().map(id -> MemberReader.findEntityMemberById(modelIdLong, id)).filter(orgMember -> orgMember.getStorageType() == StorageTypeEnum.STORAGE).map(IDNumberTreeNode::getNumber).map(number -> MemberReader.findMemberByNumber(modelNumber, "InternalCompany", number)).map(IDNumberTreeNode::getId)
							.collect(Collectors.toSet());
					if (!icIds.isEmpty()) {
						QFilter shareQf = new QFilter("shareholder", "in", icIds);
						qFilter.or(shareQf);
					}
				}
				// Reached only when no change entry matched; the investee condition, widened by
				// the shareholder condition when icIds is non-empty, is applied to share
				// relations.
				return QueryServiceHelper.exists("bcm_invsharerela", new QFilter[] { qModel, qFilter });
			} else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(ctx.getDimensionNum())) {
				QFilter qFilter = new QFilter("shareholder", "in", ctx.getAllMemberIds());
				// Share relations are queried first; change entries are queried only if no share
				// relation matches.
				return QueryServiceHelper.exists("bcm_invsharerela", new QFilter[] { qModel, qFilter }) || QueryServiceHelper.exists("bcm_invchangeentry", new QFilter[] { qModel, qFilter });
			}
		}
		return false;
	}

}
