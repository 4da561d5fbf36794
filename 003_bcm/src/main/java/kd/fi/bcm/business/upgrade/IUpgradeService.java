/*
 * Declares the upgrade contract. Implementors must supply doExcuteUpgrade, which reports its
 * outcome as a boolean. afterSaveData is an optional hook with an empty default, and both
 * deprecated getters default to null.
 */
package kd.fi.bcm.business.upgrade;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.db.tx.TXHandle;

/**
 * 升级接口
 *
 */
public interface IUpgradeService {

    /**
     * 获取相关升级数据逻辑
     *
     * @return 待执行函数
     */
    @Deprecated
    default Consumer<TXHandle> getRelaUpateDataComumer() {
        return null;
    }


    /**
     * 真正执行升级
     *
     * @return 执行结果
     */
    boolean doExcuteUpgrade();

    /**
     * 保存数据后执行
     */
    default void afterSaveData() {
    }

    /**
     * 获取OLAP命令集
     *
     * @return 命令集
     */
    @Deprecated
    default List<OlapComandDataInfo> getOlapUpateComand() {
        return null;
    }
}
