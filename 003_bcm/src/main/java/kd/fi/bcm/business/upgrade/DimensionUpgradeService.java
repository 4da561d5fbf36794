/*
 * Adds one fixed system member to every model whose reporttype equals the index of
 * ApplicationTypeEnum.CM, unless that model already has it. A subclass must fill paramMap in
 * initParamMap, which upgrade calls first. The keys read are metaMemberTree, metaMember,
 * memberNumber, memberName, memberParentNumber and memberSeq. For each model that lacks the
 * member, createATNone finds the parent member, builds a member row and a member-tree row under
 * it, and saves both.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public abstract class DimensionUpgradeService extends BcmUpgradeService {

	/**
	 * All entity names and member values used below come from this map, so every key listed must
	 * be set by the subclass.
	 */
	protected Map<String, String> paramMap = new HashMap<>(16);

	@Override
	public Map<String, Object> upgrade() {
		initParamMap();
        QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex());
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appfilter});
		for (DynamicObject model : doc) {
			long modelId = model.getLong("id");
			// This existence check lets the step run again without creating the member twice.
			if (!DimensionServiceHelper.existsDimensionMember(modelId, paramMap.get("metaMemberTree"), paramMap.get("memberNumber"))) {
				createATNone(modelId, model.getString("number"));
			}
		}
		return success();
	}

	protected abstract void initParamMap();

	private void createATNone(long modelId, String modelNum) {
		boolean isTrue = true;
        QFilter filter = new QFilter("model", "=", modelId);
		QFilter filter1 = new QFilter("number", "=", paramMap.get("memberParentNumber"));
		// The parent is looked up by model and by memberParentNumber. Its dimension id and its own
		// id are then copied onto the new rows.
		DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache(paramMap.get("metaMemberTree"), "id,dimension.id", new QFilter[]{filter, filter1});
		DynamicObject member = ORM.create().newDynamicObject(paramMap.get("metaMember"));
		// 添加组织信息
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		member.set("id", GlobalIdUtil.genGlobalLongId());
		member.set("number", paramMap.get("memberNumber"));
		member.set("name", paramMap.get("memberName"));
		member.set("model", modelId);
		member.set("dimension", process.getLong("dimension.id"));
		DynamicObject memberTree = ORM.create().newDynamicObject(paramMap.get("metaMemberTree"));
		DimensionServiceHelper.initDimensionDyObject(memberTree);
		memberTree.set("id", GlobalIdUtil.genGlobalLongId());
		memberTree.set("member", member);
		memberTree.set("number", paramMap.get("memberNumber"));
		// The long number joins the parent number and the member number with '!'. For parent "P"
		// and member "M" it is "P!M".
		memberTree.set("longnumber", paramMap.get("memberParentNumber") + '!' + paramMap.get("memberNumber"));
		memberTree.set("name", paramMap.get("memberName"));
		memberTree.set("storagetype", StorageTypeEnum.UNSHARE.getOIndex());
		memberTree.set("aggoprt", AggOprtEnum.SKIP.getSign());
		memberTree.set("model", modelId);
		memberTree.set("dimension", process.getLong("dimension.id"));
		memberTree.set("issysmember", 1);
		memberTree.set("isleaf", Boolean.valueOf(isTrue));
		memberTree.set("level", Integer.valueOf(2));
		memberTree.set("parent", Long.valueOf(process.getLong("id")));
		// memberSeq is parsed with Integer.valueOf, so it must be numeric text.
		memberTree.set("dseq", Integer.valueOf(paramMap.get("memberSeq")));
		// The member is saved first because the tree row refers to it through its member field.
		SaveServiceHelper.save(new DynamicObject[]{member});
		SaveServiceHelper.save(new DynamicObject[]{memberTree});
	}
}
