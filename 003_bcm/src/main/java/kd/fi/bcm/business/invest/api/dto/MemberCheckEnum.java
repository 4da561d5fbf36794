/*
 * Defines the member checks that the request DTOs reference from @MemberExists and @MemberPerm.
 * Each constant binds a BiPredicate of (modelId, memberId) to a member tree entity and, for the
 * permission checks, a dimension number. The existence checks look the id up through MemberReader.
 * The permission checks put the single id in a set, filter it against the current user's writable
 * members from PermissionServiceImpl, and pass when the set is not empty. Null inputs pass both
 * kinds of check, and the permission checks also pass zero or negative ids.
 */
package kd.fi.bcm.business.invest.api.dto;

import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

public enum MemberCheckEnum {
    /**
     * 主体维度成员是否存在
     */
    ENTITY_EXISTS(((modelId, memberId) -> memberExists(modelId, memberId, "bcm_entitymembertree"))),

    /**
     * 场景维度成员是否存在
     */
    SCENARIO_EXISTS(((modelId, memberId) -> memberExists(modelId, memberId, "bcm_scenemembertree"))),

    /**
     * 年维度成员是否存在
     */
    YEAR_EXISTS(((modelId, memberId) -> memberExists(modelId, memberId, "bcm_fymembertree"))),

    /**
     * 期间维度成员是否存在
     */
    PERIOD_EXISTS(((modelId, memberId) -> memberExists(modelId, memberId, "bcm_periodmembertree"))),

    /**
     * 主体维度成员是否有写权限
     */
    ENTITY_HAVE_WRITE_PERM(((modelId, memberId) -> memberHaveWritePerm(modelId, memberId, PresetConstant.ENTITY_DIM, "bcm_entitymembertree"))),

    /**
     * 场景维度成员是否有写权限
     */
    SCENARIO_HAVE_WRITE_PERM(((modelId, memberId) -> memberHaveWritePerm(modelId, memberId, PresetConstant.SCENE_DIM, "bcm_scenemembertree"))),

    /**
     * 年维度成员是否有写权限
     */
    YEAR_HAVE_WRITE_PERM(((modelId, memberId) -> memberHaveWritePerm(modelId, memberId, PresetConstant.FY_DIM, "bcm_fymembertree"))),

    /**
     * 期间维度成员是否有写权限
     */
    PERIOD_HAVE_WRITE_PERM(((modelId, memberId) -> memberHaveWritePerm(modelId, memberId, PresetConstant.PERIOD_DIM, "bcm_periodmembertree"))),;
    

    /**
     * The second argument is typed Object. memberExists converts it with LongUtil, but
     * memberHaveWritePerm casts it to Long.
     */
    private BiPredicate<Long, Object> predicate;

    MemberCheckEnum(BiPredicate<Long, Object> predicate) {
        this.predicate = predicate;
    }

    public BiPredicate<Long, Object> getPredicate() {
        return predicate;
    }

    /**
     * A null model or member counts as existing, so absence is not reported from here.
     */
    private static boolean memberExists(Long modelId, Object memberId, String entityNumber) {
        if (Objects.isNull(modelId) || Objects.isNull(memberId)) {
            return true;
        }
        IDNumberTreeNode entityMember = MemberReader.findMemberById(modelId, entityNumber, LongUtil.toLong(memberId));
        IDNumberTreeNode baseTreeNode = entityMember;
        // Entity members must also resolve to a base tree node. An entity found in the tree whose
        // base node is NotFoundTreeNode fails. Other dimensions only need the lookup itself to
        // succeed.
        if ("bcm_entitymembertree".equals(entityNumber) && entityMember != IDNumberTreeNode.NotFoundTreeNode) {
            baseTreeNode = entityMember.getBaseTreeNode();
        }

        return entityMember != IDNumberTreeNode.NotFoundTreeNode && baseTreeNode != IDNumberTreeNode.NotFoundTreeNode;
    }

    /**
     * A null, zero or negative member or model id returns true without a permission lookup. A
     * memberId that is not a Long throws ClassCastException on the cast.
     */
    private static boolean memberHaveWritePerm(Long modelId, Object memberId, String dimNum, String entityNumber) {
        if (Objects.isNull(modelId) || Objects.isNull(memberId)
                || (Long) memberId == 0L || (Long) memberId < 0L || modelId == 0L || modelId < 0L) {
            return true;
        }

        // The set is mutable because retainReadWriteMembers filters it in place. An empty set
        // afterwards means the user lacks write permission.
        Set<Long> memberIds = Sets.newHashSet((Long) memberId);
        retainReadWriteMembers(modelId, dimNum, entityNumber, memberIds);
        return !memberIds.isEmpty();
    }

    /**
     * Resolves the dimension id from its number, asks the permission service which of the given
     * ids are writable, and removes every id not in that answer. For example, {5} stays {5} if 5
     * is writable and becomes {} otherwise. An empty input returns at once without calling the
     * service.
     */
    private static void retainReadWriteMembers(long modelId, String dimNum, String entity, Set<Long> memberIds) {
        if (CollectionUtils.isEmpty(memberIds)) {
            return;
        }
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);

        // 获取当前用户拥有的读写权限
        Set<Long> readWritePermissionIds = PermissionServiceImpl.getInstance(modelId)
                .matchWritePermMembers(dimId, entity, memberIds);
        memberIds.removeIf(memberId -> !readWritePermissionIds.contains(memberId));
    }
}
