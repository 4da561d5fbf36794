/*
 * Reports, for each organization number, whether any merge status of its matching members in a
 * model, scene, year and period has a submitted flow. isSubmittedBatch turns the numbers into the
 * member ids cached in bcm_entitymembertree, then asks McStatus for the status of those ids.
 * isSubmitted wraps it for a single number.
 */
package kd.fi.bcm.business.allinone.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.common.util.QFBuilder;

public final class AllInOneUtils {

    /**
     * 单纯查询当前组织是否被填报下级组织合并数据是否已提交
     */
    public static boolean isSubmitted(Long modelId, String orgNumber, Long scene, Long year, Long period) {
        // The key is always present because the batch method seeds every requested number, so
        // unboxing the result cannot hit a missing entry.
        return isSubmittedBatch(modelId, Collections.singleton(orgNumber), scene, year, period).get(orgNumber);
    }

    /**
     * 单纯批量查询当前组织是否被填报下级组织合并数据是否已提交
     */
    public static Map<String, Boolean> isSubmittedBatch(Long modelId, Collection<String> orgNumbers, Object scene, Object year, Object period) {
        Map<String, Set<Long>> orgNumbIdMap = new HashMap(orgNumbers.size());

        QFBuilder qf = new QFBuilder();
        qf.add("model.id", "=", modelId);
        qf.add("number", "in", orgNumbers);

        //组织转化为id，id转回组织
        BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id, number", qf.toArray()).forEach((k, v) -> {
            Long oid = v.getLong("id");
            String number = v.getString("number");
            // One number can match several member ids, so the ids are grouped per number before
            // the status lookup.
            Set<Long> ids = orgNumbIdMap.computeIfAbsent(number, k0 -> new HashSet(4));
            ids.add(oid);
        });

        Map<String, Boolean> result = new HashMap(orgNumbers.size());
        // Seeded with false so numbers that match no member, or whose members have no submitted
        // flow, still appear in the result.
        orgNumbers.forEach(e -> {
            Boolean b = result.put(e, Boolean.FALSE);
        });

        orgNumbIdMap.forEach((k, v) -> {
            Map<Long, McStatus> mc = McStatus.batchGetMcStatus(modelId, v, scene, year, period);
            for (Map.Entry<Long, McStatus> m : mc.entrySet()) {
                if (m.getValue().getFlow().isSubmit()) {
                    result.put(k, true);
                    break;
                }
            }
        });
        return result;
    }
}
