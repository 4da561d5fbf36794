/*
 * Resolves a dimension member to the member that stands in for it, and picks the F7 selector type
 * for a dimension. A member is redirected only when model parameter CM043 is on, its member tree
 * is in the supported set, and it is a non-leaf with dynamic storage. It must also have a non-zero
 * associated storage member that can be found; otherwise the original node is returned. All public
 * lookups, whether from a DynamicObject, a node or an id, end in the same check.
 */
package kd.fi.bcm.business.adjust.util;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

public class AdjustDimRedirectHelper {
    /**
     * The five member-tree entity numbers whose members can be redirected.
     */
    private static final Set<String> supportDim=Sets.newHashSet("bcm_accountmembertree",
            "bcm_icmembertree",
            "bcm_userdefinedmembertree",
            "bcm_mycompanymembertree",
            "bcm_rulemembertree");

    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String entityNumber, DynamicObject dy) {
        // The member is looked up by the id field of the given object.
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityNumber, dy.getLong("id"));
        return getRedirectChildMember(modelId, entityNumber, node);
    }

    private static IDNumberTreeNode getRedirectChildMember(long modelId, String entityNumber, IDNumberTreeNode node) {
        // The model parameter is checked first, and the conditions short-circuit left to right.
        if(ConfigServiceHelper.getBoolParam(modelId,"CM043")&& supportDim.contains(entityNumber) && !node.isLeaf() && StorageTypeEnum.DYNAMIC == node.getStorageType()&&node.getAssoStoreMem()!=null&&node.getAssoStoreMem()!=0){
            IDNumberTreeNode redirectDim = MemberReader.findMemberById(modelId, entityNumber,node.getAssoStoreMem());
            // If the associated member cannot be found, the original node is returned.
            if(redirectDim != IDNumberTreeNode.NotFoundTreeNode){
                return redirectDim;
            }
        }
        return node;
    }

    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String entityNumber, IDNumberTreeNode memNode) {
        return getRedirectChildMember(modelId, entityNumber, memNode);
    }

    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String entityNumber,long memId) {
       return getParentRedirectChildMember(modelId,entityNumber, MemberReader.findMemberById(modelId, entityNumber, memId));
    }

    public static SingleF7TypeEnum getSingeF7Type(String dimNum){
        // Dimensions without redirect support offer leaf members only; the others use the common
        // selector.
        return isNoSupportRedirct(dimNum)?SingleF7TypeEnum.LEAF:SingleF7TypeEnum.COMMON;
    }

    public static boolean isSupportRedirct(String dimNum){
        // The dimension number is mapped to its member entity number before checking the supported
        // set.
        return supportDim.contains(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum));
    }

    public static boolean isNoSupportRedirct(String dimNum){
        return !isSupportRedirct(dimNum);
    }
}
