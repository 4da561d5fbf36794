/*
 * Pairs each bcm entity name with the property path that leads from that entity to its model. Of
 * the 19 entries, 15 point straight at a model field. The task explain and task param entries go
 * through taskcatalog.model. The preset fetch and task template entries go through
 * taskconfig.model.
 */
package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ModelAboutConstant {

    /**
     * Each element is a two-item array: index 0 is the entity name and index 1 the dotted field
     * path. The wrapper rejects adding, removing or replacing entries, and the list keeps the
     * order shown.
     */
    public static final List<String[]> strs = Collections.<String[]>unmodifiableList(Arrays.asList(
            /** 业务规则 */
            new String[] { "bcm_bizruleentity", "model" },
            /** 业务规则目录 */
            new String[] { "bcm_bizrulecatalog", "model" },
            /** 人员控制权 */
            new String[] { "bcm_userselect", "model" },
            /** 属性值 */
            new String[] { "bcm_definedpropertyvalue", "model" },
            /** 枚举方案 */
            new String[] { "bcm_enumitem", "model" },
            /** 枚举值 */
            new String[] { "bcm_enumvalue", "model" },
            /** 报表分析 */
            new String[] { "bcm_reportlistentity", "model" },
            /** 模板 */
            new String[] { "bcm_templateentity", "model" },
            /** 模板目录 */
            new String[] { "bcm_templatecatalog", "model" },
            /** 取数公式 */
            new String[] { "bcm_dimensionseq", "model" },
            /** 分录方案引用 */
            new String[] { "bcm_distributionentity", "model" },
            /** 填报说明 */
            new String[] { "bcm_taskexplain", "taskcatalog.model" },
            /** 填报参数 */
            new String[] { "bcm_taskparam", "taskcatalog.model" },
            /** 预置取数参数 */
            new String[] { "bcm_taskforpre", "taskconfig.model" },
            /** 报表 */
            new String[] { "bcm_tasktem", "taskconfig.model" },
            /** 分录取数 */
            new String[] { "bcm_userdistribute", "model" },
            /** 任务目录 */
            new String[] { "bcm_taskcatalog", "model" },
            /** 填报任务 */
            new String[] { "bcm_taskconfig", "model" },
            /** 任务状态 */
            new String[] { "bcm_taskstatus", "model" }));
}
