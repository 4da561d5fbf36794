/*
 * Blocks deletion when consolidation-ownership investment relations reference the members, and
 * lists where they occur. Only the entity and intercompany member trees are checked; any other
 * entity returns empty. Entity members match as investee company, plus their same-number
 * internal-company members as shareholder; intercompany members match as shareholder. Non-deleted
 * relations in the context model are first tested for existence, then queried and rendered as a
 * header followed by one row per distinct scenario, year, period and org combination.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

/**
 * 成员删除的合并所有权查询表引用校验
 *
 */
public class InvQueryValidator extends AbstractDeleteMemberValidator {

	public InvQueryValidator(DelMembContext ctx) {
		super(ctx);
	}

	@Override
	Optional<String> validate() {
		if ("bcm_entitymembertree".equals(ctx.getEntityId()) || "bcm_icmembertree".equals(ctx.getEntityId())) {
			long modelIdLong = ctx.getModelId();
			QFilter inQf;
			if ("bcm_entitymembertree".equals(ctx.getEntityId())) {
				inQf = new QFilter("investeecompany", "in", ctx.getAllMemberIds());
				/**
				 * 实体成员除作为被投资公司外，
				 * 还需检查其同编码的内部单位成员是否作为股东被引用。
				 */
				String modelNumber = MemberReader.findModelNumberById(modelIdLong);
				// Only stored entity members are used; each number is resolved to the
				// InternalCompany member with the same number in this model.
				Set<Long> icIds = ctx.getAllMemberIds().stream().map(id -> MemberReader.findEntityMemberById(modelIdLong, id)).filter(orgMember -> orgMember.getStorageType() == StorageTypeEnum.STORAGE).map(IDNumberTreeNode::getNumber).map(number -> MemberReader.findMemberByNumber(modelNumber, "InternalCompany", number)).map(IDNumberTreeNode::getId).collect(Collectors.toSet());
				if (!icIds.isEmpty()) {
					QFilter shareQf = new QFilter("shareholder", "in", icIds);
					inQf.or(shareQf);
				}
			} else {
				inQf = new QFilter("shareholder", "in", ctx.getAllMemberIds());
			}
			// isdelete is compared with the character '0', keeping only relations not marked
			// deleted; the same builder feeds both the existence check and the detail query.
			QFBuilder qfBuilder = new QFBuilder().add("model", "=", modelIdLong).and("isdelete", "=", '0').add(inQf);
			boolean exists = QueryServiceHelper.exists("bcm_invrelation", qfBuilder.toArray());
			if (exists) {
				ctx.setResultShowType(MemberDelete.SHOW_MESSAGE);
				String selectFields = "scenario.number sn,year.number yn,period.number pn,orgunit.number on";
				DynamicObjectCollection relations = QueryServiceHelper.query("bcm_invrelation", selectFields, qfBuilder.toArray());
				// LinkedHashSet keeps insertion order with the header first and drops duplicate
				// rows, e.g. two relations with the same four numbers give one line.
				Set<String> msg = new LinkedHashSet<>(relations.size());
				msg.add(ResManager.loadKDString("存在以下合并所有权投资关系数据：", "DimensionDisplayList_204", SYSTEM_TYPE, new Object[0]));
				String row = ResManager.loadKDString("【%1$s】【%2$s】【%3$s】【%4$s】", "DimensionDisplayList_205", SYSTEM_TYPE, new Object[0]);
				for (DynamicObject relation : relations) {
					msg.add(String.format(row, relation.getString("sn"), relation.getString("yn"), relation.getString("pn"), relation.getString("on")));
				}
				return Optional.of(String.join("\n", msg));
			}
		}
		return Optional.empty();
	}

	@Override
	public int getWeight() {
		// Returns a fixed weight of 30 in place of the inherited value.
		return 30;
	}
}
