/*
 * Adds the BPNone process member to consolidation models that lack one. upgrade lists all models
 * whose report type is CM and calls createBPNone for each model where DimensionServiceHelper finds
 * no BPNone member. createBPNone builds the member and its member tree node under the model's
 * Process root, saves both, then creates the member in the OLAP cube.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 合并模型缺少不区分过程成员(BPNone)时，补充创建该成员
 */
public class BPNoneUpgradeService extends BcmUpgradeService {

    public BPNoneUpgradeService() {
    }

    @Override
    public Map<String, Object> upgrade() {
        QFilter appfilter = new QFilter("reporttype", "=", ApplicationTypeEnum.CM.getOIndex());
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_model", "id,number", new QFilter[]{appfilter});
        for (DynamicObject mdoel : doc) {
            long modelId = mdoel.getLong("id");
            // The existence check per model makes a rerun skip models that already have the
            // member.
            if (!DimensionServiceHelper.existsBPNoneMember(modelId)) {
                createBPNone(modelId, mdoel.getString("number"));
            }
        }
        return success();
    }

    /**
     * Precondition: the model has a member tree node numbered Process, whose id and dimension the
     * new member is attached to.
     */
    private static void createBPNone(long modelId, String modelNum) {
        boolean isTrue = true;
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", "=", "Process");
        DynamicObject process = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id,dimension.id", new QFilter[]{filter, filter1});
        //维度成员
        DynamicObject member = ORM.create().newDynamicObject("bcm_processmember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        // Member and tree node each get a fresh global id.
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", "BPNone");
        member.set("name", ResManager.loadKDString("不区分过程", "BPNoneUpgradeService_0", "fi-bcm-business", new Object[0]));
        member.set("model", modelId);
        member.set("dimension", process.getLong("dimension.id"));
        //维度成员树
        DynamicObject memberTree = ORM.create().newDynamicObject("bcm_processmembertree");
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", "BPNone");
        memberTree.set("longnumber", "Process.BPNone");
        memberTree.set("name", ResManager.loadKDString("不区分过程", "BPNoneUpgradeService_0", "fi-bcm-business", new Object[0]));
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.getOIndex());
        memberTree.set("aggoprt", AggOprtEnum.SKIP.getSign());
        memberTree.set("model", modelId);
        memberTree.set("dimension", process.getLong("dimension.id"));
        memberTree.set("issysmember", 1);
        memberTree.set("isleaf", isTrue);
        memberTree.set("level", 2);
        memberTree.set("parent", process.getLong("id"));
        memberTree.set("dseq", 4);
        //保存成员
        SaveServiceHelper.save(new DynamicObject[]{member});
        SaveServiceHelper.save(new DynamicObject[]{memberTree});
        //Olap同步
        OlapServiceHelper.createMember(modelNum, "Process", "BPNone");
    }

}
