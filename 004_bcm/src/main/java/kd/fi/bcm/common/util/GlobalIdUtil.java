/*
 * Passes each ID request to the platform: batches of long IDs come from DB, while a single long ID
 * and single or batched string IDs come from DBServiceHelper. Nothing is kept between calls.
 */
package kd.fi.bcm.common.util;

import kd.bos.db.DB;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 获取ID工具类 调用了基础平台工具
 */
public class GlobalIdUtil {

    /**
     * 返回一组long类型的id
     *
     * @param count
     * @return
     */
    public static long[] genGlobalLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }

    /**
     * 返回基础平台的id
     *
     * @return
     */
    public static long genGlobalLongId() {
        return DBServiceHelper.genGlobalLongId();
    }

    /**
     * 返回string类型的对象
     *
     * @return
     */
    public static String genStringId() {

        return DBServiceHelper.genStringId();
    }

    /**
     * 返回一些string类型的对象
     *
     * @param count
     * @return
     */
    public static String[] genStringIds(int count) {

        return DBServiceHelper.genStringIds(count);
    }

}
