/*
 * Checks that ChinaComparator orders Chinese names by pinyin, so 阿 (a) comes before 李 (li), and 张
 * (zhang) comes before 赵 (zhao).
 */
package kd.fi.bcm.spread.common.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ChinaComparatorTest {

    @Test
    void sortsChineseByPinyin() {
        List<String> names = Arrays.asList("张三", "李四", "王五", "阿明", "赵六");
        // A list from Arrays.asList has a fixed size but can still be sorted in place.
        names.sort(ChinaComparator.getInstance());
        assertEquals(Arrays.asList("阿明", "李四", "王五", "张三", "赵六"), names);
    }
}
