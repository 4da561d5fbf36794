/*
 * Helpers for entity long numbers, which are member numbers joined by "!" from the root down, used
 * by checks between companies. batchQueryCommonParent reads both companies' long numbers from the
 * check context and finds their deepest shared ancestor with getCommonParentLongNumber. It
 * resolves that ancestor on the entity tree through findEntityByLongNumber, which also searches
 * the share nodes of a member that sits under several parents. The other methods derive prefixes,
 * direct children or parent–child pairs from long numbers, or a base id from a DynamicObject.
 */
package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 特殊处理多父节点
 */
public class EntityServiceHelper {

    /**
     * 获取copyFrom基础实体的id
     */
    public static Long getBaseEntityId(DynamicObject dynaObj) {
        // A copy points back to its source through copyfrom. A null or zero copyfrom means the
        // object is its own base, so its own id is returned.
        Long copyfrom = dynaObj.getLong("copyfrom.id");
        if (copyfrom != null && copyfrom != 0L) {
            return copyfrom;
        }
        return dynaObj.getLong("id");
    }


    /**
     * 批量获取企业之间的共同父级
     */
    public static Map<EntityKey, Pair<Long, String>> batchQueryCommonParent(ICheckContext ctx, Set<EntityKey> abSet) {
        Set<String> noMergeNumbers = ctx.getNoMerge();
        Map<EntityKey, Pair<Long, String>> resultMap = new HashMap<>(16);
        Map<String, Pair<Long, String>> parentCache = new HashMap<>(16);
        String modelNumber = MemberReader.findModelNumberById(ctx.getModel().p1);
        for (EntityKey key : abSet) {
            Pair<Long, String> myPair = ctx.getSortedOrgByChangeType().get(key.getMycompany());
            Pair<Long, String> opPair = ctx.getSortedOrgByChangeType().get(key.getCompany());
            // Pairs where either company has no long number in the context are left out of the
            // result.
            if (myPair == null || StringUtils.isEmpty(myPair.p2) || opPair == null || StringUtils.isEmpty(opPair.p2)) {
                continue;
            }

            // 遍历两个长编码共同的父级
            String commonParentLongNumber = getCommonParentLongNumber(noMergeNumbers, myPair.p2, opPair.p2);
            if (StringUtils.isEmpty(commonParentLongNumber)) {
                continue;
            }

            boolean pass = true;
            // 不是合并企业的校验，企业间必须要在同一分组内
            if (!ctx.isCompany()) {
                pass = commonParentLongNumber.equals(ctx.getEntity().p3);
            }
            if (!pass) {
                continue;
            }

            // Many pairs share an ancestor, so each ancestor long number is resolved on the tree
            // only once per call.
            Pair<Long, String> parentPair = parentCache.get(commonParentLongNumber);
            if (parentPair == null) {
                IDNumberTreeNode comParentNode = findEntityByLongNumber(modelNumber, commonParentLongNumber);
                parentPair = Pair.onePair(comParentNode.getId(), comParentNode.getNumber());
                parentCache.put(commonParentLongNumber, parentPair);
            }
            // 共同父级在树上存在
            if (pass && parentPair.p1 != -1L) {
                resultMap.put(key, parentPair);
            }
        }

        return resultMap;
    }

    private static String getCommonParentLongNumber(Set<String> noMergeNumbers, String longNum1, String longNum2) {
        String[] split1 = longNum1.split("!");
        String[] split2 = longNum2.split("!");
        // Example: "Entity!G!A" and "Entity!G!B" share the prefix [Entity, G], so the common
        // parent is "Entity!G".
        int length = Math.min(split2.length, split1.length);
        List<String> comParent = new ArrayList<>(length - 1);
        for (int i = 0; i < length; i++) {
            if (split1[i].equals(split2[i])) {
                comParent.add(split1[i]);
            } else {
                break;
            }
        }
        int start = comParent.size();
        // When one path equals the other or is a prefix of it, the shorter path's last segment is
        // dropped so that the result is a strict ancestor. For example, "Entity!G" with
        // "Entity!G!A" gives "Entity". A single shared segment is kept as it is.
        if (length == start && start > 1) {
            comParent.remove(comParent.size() - 1);
        }
        String parent = String.join("!", comParent);
        // 共同父级以下的路径中存在不可合并的关系时，不返回共同父级
        for (int i = comParent.size(); i < split1.length; i++) {
            if (noMergeNumbers.contains(split1[i - 1] + "!" + split1[i])) {
                return null;
            }
        }
        // On the second path every link below the common parent is checked as well.
        for (int i = comParent.size(); i < split2.length; i++) {
            if (noMergeNumbers.contains(split2[i - 1] + "!" + split2[i])) {
                return null;
            }
        }
        return parent;
    }

    /**
     * 获取前两级长编码
     * @param longnumber
     * @return 前两级长编码
     */
    public static String getSecondLongNumber(String longnumber) {
        // For example, "Entity!G!A" gives "Entity!G", and a single segment gives "Entity".
        String[] arr = longnumber.split("!");
        if (arr.length >= 2) {
            return arr[0] + "!" + arr[1];
        } else {
            return "Entity";
        }
    }

    /**
     * Collects every proper prefix. "Entity!G!A" gives {"Entity", "Entity!G"}, and a single
     * segment gives {"Entity"}.
     */
    public static Set<String> getParentLongNumber(String longnumber) {
        Set<String> result = new HashSet<>(16);
        String[] arr = longnumber.split("!");
        if (arr.length >= 2) {
            List<String> entity = new ArrayList<>(16);
            for (int i = 0; i < arr.length - 1; i++) {
                entity.add(arr[i]);
                result.add(String.join("!", entity));
            }
        } else {
            result.add("Entity");
        }
        return result;
    }

    /**
     * @param mergeLongNumber (ParentEntity)
     * @param longnumber      (Entity!ParentEntity!A0)
     * @return (Entity!ParentEntity)
     */
    public static String getMergeDirectLongNumber(String mergeLongNumber, String longnumber) {
        if (mergeLongNumber == null || longnumber == null) {
            return "";
        }

        String[] arr = longnumber.split("!");
        String[] mergeArr = mergeLongNumber.split("!");
        // Only the segment count of mergeLongNumber is used, not its text. With "Entity!G" and
        // "Entity!G!A!B", the first three segments "Entity!G!A" are returned. If longnumber is not
        // longer, "Entity" is returned.
        if (arr.length - mergeArr.length >= 1) {
            List<String> entity = new ArrayList<>(16);
            for (int i = 0; i < mergeArr.length + 1; i++) {
                entity.add(arr[i]);
            }
            return String.join("!", entity);
        } else {
            return "Entity";
        }
    }


    /**
     * 返回实体和对应的父实体
     */
    public static Set<String> trans2WithParentEntity(ICheckContext ctx, Set<String> entities) {
        // Each entry is the last two segments joined by "_"; for example, "Entity!G!A" gives
        // "G_A". Numbers with no long number in the context, or with only one segment, add
        // nothing, and repeated pairs collapse in the set.
        Set<String> relaEntities = new HashSet<>(16);
        entities.forEach(num -> {
            Pair<Long, String> pair = ctx.getSortedOrgByChangeType().get(num);
            if (pair != null && StringUtils.isNotEmpty(pair.p2)) {
                String[] arr = pair.p2.split("!");
                int length = arr.length;
                if (length >= 2) {
                    relaEntities.add(arr[length - 2] + "_" + arr[length - 1]);
                }
            }
        });
        return relaEntities;
    }
    // 校验内部链前先判断传入的长编码在树上是否存在
    public static IDNumberTreeNode findEntityByLongNumber(String modelNum, String longNumber) {
        if (StringUtils.isBlank(longNumber)) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        String[] splits = longNumber.split("!");
        // Only the last segment is looked up by number. The full long number then selects either
        // the main node or one of its share nodes, and NotFoundTreeNode is returned when none of
        // them matches.
        String number = splits[splits.length - 1];

        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, PresetConstant.ENTITY_DIM, number);
        if (longNumber.equals(node.getLongNumber())) {
            return node;
        }
        for (IDNumberTreeNode shareNode : node.getShareNodes()) {
            if (longNumber.equals(shareNode.getLongNumber())) {
                return shareNode;
            }
        }
        return IDNumberTreeNode.NotFoundTreeNode;
    }
}
