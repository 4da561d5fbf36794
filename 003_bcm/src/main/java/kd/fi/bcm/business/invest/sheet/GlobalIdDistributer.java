package kd.fi.bcm.business.invest.sheet;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.stream.Collectors;

import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 全局id分发器, 提供全局的id分发服务
 *
 */
public class GlobalIdDistributer {
    /**
     * 全局id对象缓存对象, 批量存入
     */
    private Queue<Long> idPool = new LinkedList<>();

    private Queue<String> idStringPool = new LinkedList<>();

    /**
     * The batch size is held per instance and set from row and column counts; for example
     * 20 rows by 30 columns at 0.75 gives 450.
     */
    private static float DEFAULT_LOAD_FACTOR = 0.75f;

    private int defaultBatchCount = 500;

    public GlobalIdDistributer() {
    }

    public GlobalIdDistributer(int rowCount, int colCount, float loadFactor) {
        // The product is computed in int before scaling, so very large row and column counts can
        // overflow; a batch size below one is raised to one.
        defaultBatchCount = Math.max(1, (int) (rowCount * colCount * loadFactor));
    }

    public GlobalIdDistributer(int rowCount, int colCount) {
        defaultBatchCount = Math.max(1, (int) (rowCount * colCount * DEFAULT_LOAD_FACTOR));
    }

    /**
     * 获得长整型id, 批量生成id, 用完再取
     *
     * @return 长整型id
     */
    public long getLongId() {
        // The pool is refilled only when empty, one batch at a time.
        if (idPool.size() == 0) {
            long[] longIds = GlobalIdUtil.genGlobalLongIds(defaultBatchCount);
            idPool.addAll(Arrays.stream(longIds).boxed().collect(Collectors.toList()));
        }
        return idPool.poll();
    }

    /**
     * 获取字符串id, 批量生成id, 用完再取
     *
     * @return 字符串id
     */
    public String getStringId() {
        if (idStringPool.size() == 0) {
            String[] StringIds = GlobalIdUtil.genStringIds(defaultBatchCount);
            idStringPool.addAll(Lists.newArrayList(StringIds));
        }
        return idStringPool.poll();
    }


}
