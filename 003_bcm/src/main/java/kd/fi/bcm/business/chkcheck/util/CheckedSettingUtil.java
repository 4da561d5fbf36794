/*
 * Helpers for check settings: one turns a dimension number and limit type into a localized range
 * label, the other decides whether two entity ids stand for the same organization by comparing
 * their member numbers.
 */
package kd.fi.bcm.business.chkcheck.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.collections.CollectionUtils;

public class CheckedSettingUtil {

    /**
     * Entity with limitType 2 gives the exception-org label, entity with any other limitType the
     * applicable-org label; scenario and process have their own labels, and any other dimension
     * yields an empty string.
     */
    public static String convertDim2ChkRange(String dimNumber,int limitType){

        if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)&&limitType==2) {
            return ResManager.loadKDString("例外组织范围","CheckUpChkImportPlugin_30",
                    "fi-bcm-formplugin", new Object[0]);
        } else if(DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            return ResManager.loadKDString("组织适用范围","CheckUpChkImportPlugin_27",
                    "fi-bcm-formplugin", new Object[0]);
        } else if(DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
            return ResManager.loadKDString("情景","CheckUpChkImportPlugin_26",
                    "fi-bcm-formplugin", new Object[0]);
        } else if(DimTypesEnum.PROCESS.getNumber().equals(dimNumber)) {
            return ResManager.loadKDString("过程","CheckUpChkImportPlugin_28",
                    "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    public static boolean checkOrg(long modelId, long org1, long org2) {
        if (org1 == org2)
            return true;
        IDNumberTreeNode orgNode1 = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(org1));
        IDNumberTreeNode orgNode2 = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(org2));
        // The model's cached tree is tried first; only when both nodes are found are their numbers
        // compared, so different ids with equal numbers count as the same org.
        if (orgNode1 != IDNumberTreeNode.NotFoundTreeNode && orgNode2 != IDNumberTreeNode.NotFoundTreeNode)
            return orgNode1.getNumber().equals(orgNode2.getNumber());
        // Otherwise the entity member table is queried by id alone, without the model; true needs
        // exactly two rows with equal numbers, so a missing id gives false.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter[] { new QFilter("id", "in", new long[] { org1, org2 }) });
        if (CollectionUtils.isNotEmpty(orgs) && orgs.size() == 2 && orgs.get(0).getString("number").equals(orgs.get(1).getString("number")))
            return true;
        return false;
    }
}
