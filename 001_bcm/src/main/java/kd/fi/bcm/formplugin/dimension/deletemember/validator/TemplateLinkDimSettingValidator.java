/*
 * Blocks deletion when any report template entity lists one of the members in its filter member
 * entries, returning the localized failure message.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 成员删除的报表联动维引用设置的引用校验
 *
 */
public class TemplateLinkDimSettingValidator extends AbstractDeleteMemberValidator {

	public TemplateLinkDimSettingValidator(DelMembContext delMembContext) {
		super(delMembContext);
	}

	@Override
	Optional<String> validate() {
		// Only member ids are matched, with no model condition, so a reference from any template
		// entity counts.
		QFilter qModel = new QFilter("filtermembentry.filtermembid", "in", ctx.getAllMemberIds());
		if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{qModel})) {
			return Optional.of(ResManager.loadKDString("成员被报表联动维成员设置引用，删除失败。","DimensionDisplayList_188", SYSTEM_TYPE,new Object[0]));
		}
		return Optional.empty();
	}
}
