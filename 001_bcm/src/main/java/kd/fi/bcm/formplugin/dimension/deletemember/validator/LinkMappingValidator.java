/*
 * Blocks deletion when a linkage mapping in the context model uses any of the members in its entry
 * rows. A custom dimension is matched to column userdefinedN, N being its 1-based position in
 * getUserDimNums. Of system dimensions only Account, ChangeType and InternalCompany map to entry
 * columns, and every other system dimension passes at once. If a custom dimension is absent from
 * that list no filter is built and a KDBizException is thrown.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 成员删除的主附联动映射校验
 */
public class LinkMappingValidator extends AbstractDeleteMemberValidator{
	
	public LinkMappingValidator(DelMembContext delMembContext) {
		super(delMembContext);
	}

	@Override
	Optional<String> validate() {
		QFilter qModel = new QFilter("model", "=", ctx.getModelId());
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		String dimensionNum = ctx.getDimensionNum();
	
		if (null == SysDimensionEnum.getEnumByNumber(dimensionNum) ) {
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensionNum)) {
					// Position i maps to column i+1, e.g. the third custom dimension (i = 2) is
					// matched in entryentity.userdefined3.
					qUserDimsion = new QFilter("entryentity.userdefined"+(i+1), "in", ctx.getAllMemberIds());
					break;
				}
			}
		} else {
			Map<String,String> dimNumber2EntryCol = new HashMap<>(3);
			dimNumber2EntryCol.put("Account","account");
			dimNumber2EntryCol.put("ChangeType","changetype");
			dimNumber2EntryCol.put("InternalCompany","intercompany");
			// 若不属于上方的维度，则直接返回，表示没被使用。 
			if( !dimNumber2EntryCol.containsKey(dimensionNum)){
				return Optional.empty();
			}
			qDimension = new QFilter("entryentity."+ dimNumber2EntryCol.get(dimensionNum), "in", ctx.getAllMemberIds());
		}

		if (qDimension == null && qUserDimsion ==null) {
			throw new KDBizException(ResManager.loadKDString("主附联动的引用校验-没匹配上该维度。","DimensionDisplayList_155", SYSTEM_TYPE,new Object[0]));
		}
		// Exactly one of qDimension and qUserDimsion is non-null here; any matching row is enough,
		// so only an id is fetched.
		DynamicObject dy =QueryServiceHelper.queryOne("bcm_linkagemapping", "id", new QFilter[] { qModel,qDimension,qUserDimsion } );
		if (dy != null) {
			return Optional.of(ResManager.loadKDString("成员或者下级成员被主附联动设置引用，删除失败。", "DimensionDisplayList_64", SYSTEM_TYPE, new Object[0]));
		}
		return Optional.empty();
	}
}
