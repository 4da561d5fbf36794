/*
 * Stamps audit fields on a DynamicObject from the current request user and server time. create
 * fills creator, modifier and both times; modifi fills only the modifier and modify time.
 */
package kd.fi.bcm.business.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * description: create/modify 通用信息
 *
 */
public class CommonSqlMsgUtil {

    public static void create(DynamicObject object){
        // 设置修改人、创建人及时间
        object.set("modifier", RequestContext.get().getUserId());
        object.set("creator",RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
        object.set("createtime", TimeServiceHelper.now());
    }

    public static void modifi(DynamicObject object){
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }
}
