/*
 * Adds a collector that sums BigDecimal values and counts null as zero.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * 扩展的收集器：对 BigDecimal 求和，空值按 0 计。
 */
public class ColletorsExt {

    private ColletorsExt() {
    }

    public static <T> Collector<T, ?, BigDecimal> summingBigDecimal(Function<? super T, BigDecimal> mapper) {
        // The reduction starts from ZERO, so an empty stream gives 0. For example, mapped values
        // 1, null and 2.5 sum as 1 + 0 + 2.5 = 3.5.
        return Collectors.reducing(BigDecimal.ZERO, t -> {
            BigDecimal v = mapper.apply(t);
            return v == null ? BigDecimal.ZERO : v;
        }, BigDecimal::add);
    }
}
