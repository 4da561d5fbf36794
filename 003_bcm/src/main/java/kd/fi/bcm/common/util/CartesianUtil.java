/*
 * Builds combinations recursively, one list per layer, copying the prefix at each step so no
 * caller's list is changed.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

public class CartesianUtil {

    /**
     * Adds to result every combination taking one member from each list from layer on, each
     * prefixed by current; an empty list is skipped.
     */
    public static void descartes(List<List<String>> members, List<List<String>> result, int layer, List<String> current) {
        if (layer >= members.size()) {
            // An empty prefix is never added, so when every list is empty the result stays empty.
            if (!current.isEmpty()) {
                result.add(new ArrayList<>(current));
            }
            return;
        }
        List<String> layerMembers = members.get(layer);
        // Skipping an empty layer gives [[a,b],[],[x]] the combinations [a,x] and [b,x], not the
        // empty result a strict product would give.
        if (layerMembers.isEmpty()) {
            descartes(members, result, layer + 1, current);
            return;
        }
        for (String member : layerMembers) {
            List<String> next = new ArrayList<>(current);
            next.add(member);
            descartes(members, result, layer + 1, next);
        }
    }

    /**
     * Every combination taking one member from each array, in order.
     */
    public static List<List<String>> cartesianProduct(String[][] members) {
        List<List<String>> result = new ArrayList<>();
        List<List<String>> lists = new ArrayList<>(members.length);
        // Arrays become lists so descartes can be reused. An empty inner array is skipped as
        // above, and nulls inside an array are kept.
        for (String[] layer : members) {
            List<String> list = new ArrayList<>(layer.length);
            for (String member : layer) {
                list.add(member);
            }
            lists.add(list);
        }
        descartes(lists, result, 0, new ArrayList<>());
        return result;
    }
}
