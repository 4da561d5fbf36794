/*
 * Holds the state that upgrade services share during one system upgrade. The cube, the model id
 * and the dynamic calculation time are fixed by the constructor. The maps of deleted base tables,
 * entries and calculation schemes, and the per-service execution status, start empty. Their
 * getters return the live maps, so services record into them in place and later readers of the
 * same context see those entries.
 */
package kd.fi.bcm.business.upgrade;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 体系升级执行时的上下文环境
 *
 */
public class UpgradeContext implements Serializable {

    private String cube;
    private long modelId;

    /**
     * 记录删除的底表
     */
    private Map<String,Long> del_bps = new HashMap<>(16);
    /**
     * 删除的分录
     */
    private Map<String,Long> del_at = new HashMap<>(16);
    /**
     * 删除的计算方案
     */
    private Map<String,Long> del_c = new HashMap<>(16);
    /**
     * 动态计算日期
     */
    private Date dycal_time;

    /**
     * 升级服务的执行状态
     */
    private Map<String,AbstractUpgradeService.ExcuteEnum> serviceNum2status = new HashMap<>(16);


    public UpgradeContext(String cube,long modelId,Date dycal_time) {
        this.cube = cube;
        this.modelId = modelId;
        this.dycal_time = dycal_time;
    }

    public Date getDycal_time() {
        return dycal_time;
    }

    public Map<String, Long> getDel_bps() {
        return del_bps;
    }

    public Map<String, Long> getDel_at() {
        return del_at;
    }

    public Map<String, Long> getDel_c() {
        return del_c;
    }

    public String getCube() {
        return cube;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * This returns the map itself rather than a copy, so a status written by one service is
     * visible to anything reading it later through the same context.
     */
    public Map<String, AbstractUpgradeService.ExcuteEnum> getServiceNum2status() {
        return serviceNum2status;
    }
}
