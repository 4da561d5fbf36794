/*
 * Loads every member of the model from the given entity and maps ids to numbers and parent numbers
 * to sets of child numbers. It then searches breadth-first from the source member's number down
 * through its children. The graph is keyed by number, so shared copies of a member, which carry
 * the same number, merge their children into one node. Reaching the target parent's number means
 * sharing would place the member under its own descendant, and that number is returned.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks that sharing a member under a new parent keeps the member tree free of cycles: the new
 * parent may not be the member itself or lie below it, counting shared copies as the same member.
 */
public class DimensionCircleCheckAlgorithm {

    private DimensionCircleCheckAlgorithm() {
    }

    /** The number of the target parent when sharing the source under it would make a cycle. */
    public static Optional<String> check(long modelId, String entityName, long sourceId, long targetParentId) {
        Map<Long, String> numbers = new HashMap<>();
        Map<String, Set<String>> children = new HashMap<>();
        for (DynamicObject member : QueryServiceHelper.query(entityName, "id,number,parent.number", new QFilter[]{new QFilter("model", "=", modelId)})) {
            numbers.put(member.getLong("id"), member.getString("number"));
            String parent = member.getString("parent.number");
            // Members without a parent number add no edge.
            if (parent != null) {
                children.computeIfAbsent(parent, k -> new HashSet<>()).add(member.getString("number"));
            }
        }
        String source = numbers.get(sourceId);
        String target = numbers.get(targetParentId);
        // An unknown source or target id is reported as no cycle rather than an error.
        if (source == null || target == null) {
            return Optional.empty();
        }
        Set<String> seen = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(source);
        while (!queue.isEmpty()) {
            String number = queue.poll();
            // The source itself is checked first, so sharing a member under itself is reported.
            // Example: with A over B over C, sharing A under C visits A, B, C and returns C.
            if (number.equals(target)) {
                return Optional.of(target);
            }
            // The seen set stops a number from being expanded twice, so cycles already present in
            // the data cannot loop forever.
            if (seen.add(number)) {
                queue.addAll(children.getOrDefault(number, new HashSet<>()));
            }
        }
        return Optional.empty();
    }
}
