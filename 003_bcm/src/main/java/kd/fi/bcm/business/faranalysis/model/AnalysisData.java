/*
 * Serializable bean with what an analysis component needs to compute: the chapter id, the
 * component item and its query settings. Each is null until its setter is called.
 */
package kd.fi.bcm.business.faranalysis.model;

import java.io.Serializable;

/**
 * 分析组件计算参数：章节、组件及查询配置
 */
public class AnalysisData implements Serializable {

    /**
     * Fixed at 1, so serialized instances stay readable across builds that keep the same fields.
     */
    private static final long serialVersionUID = 1L;

    private Long chapterId;

    private ItemData item;

    private QueryData queryConfig;

    public Long getChapterId() {
        return chapterId;
    }

    public void setChapterId(Long chapterId) {
        this.chapterId = chapterId;
    }

    public ItemData getItem() {
        return item;
    }

    public void setItem(ItemData item) {
        this.item = item;
    }

    public QueryData getQueryConfig() {
        return queryConfig;
    }

    public void setQueryConfig(QueryData queryConfig) {
        this.queryConfig = queryConfig;
    }
}
