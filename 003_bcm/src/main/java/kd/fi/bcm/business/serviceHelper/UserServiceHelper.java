/*
 * Adds cached bos_user lookups by id or account number to the platform user helper it extends.
 * Each lookup builds a single filter and loads one record through
 * BusinessDataServiceHelper.loadSingleFromCache.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 用户工具类，目前考虑缓存，可能需要时效性的数据请使用kd.bos.servicehelper.user.UserServiceHelper方法.
 *
 */
public class UserServiceHelper extends kd.bos.servicehelper.user.UserServiceHelper {

    private static final String ID = "id";

    /**
     * 根据userid查询username.
     *
     * @param userid
     * @return
     */
    public static String getUsernameByUserid(Object userid) {
        // The id is converted to a long first, so both string and numeric ids match; only the name
        // field is loaded and read from the cached record.
        QFilter filter = new QFilter(ID, "=", ConvertUtil.convertObjToLong(userid));
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name", new QFilter[]{filter}).getString("name");
    }

    /**
     * 根据用户账号获取用户对象
     *
     * @param userNum      账号
     * @param selectFields 选择字段
     * @return
     */
    public static DynamicObject getUserByUserNum(Object userNum, String selectFields) {
        // The account number is compared in its string form, so any object whose toString matches
        // the number works.
        QFBuilder qfBuilder = new QFBuilder("number", "=", userNum.toString());
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qfBuilder.toArray());
    }

    /**
     * 根据用户id获取用户对象
     *
     * @param userid       用户id
     * @param selectFields 选择字段
     * @return
     */
    public static DynamicObject getUserByUserId(Object userid, String selectFields) {
        // Unlike getUsernameByUserid, the id is passed as given, without conversion to long.
        QFilter filter = new QFilter(ID, "=", userid);
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, new QFilter[]{filter});
    }
}
