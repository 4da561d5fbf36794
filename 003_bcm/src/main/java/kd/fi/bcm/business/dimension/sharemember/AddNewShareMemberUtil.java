/*
 * Creates and saves a shared copy of a process dimension member under another parent. The source
 * is cloned and placed one level below the target parent. It is marked as a system member with
 * shared storage and given the parent's long number plus "!" plus its own number. It is linked
 * back to its source through copyfrom and then saved.
 */
package kd.fi.bcm.business.dimension.sharemember;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * @description 新增共享成员工具类
 */
public class AddNewShareMemberUtil {

    public static void addNewProcessShareMember(DynamicObject sourceProcessMember, DynamicObject targetProcessParentMember) {
        DynamicObject newShareProcessMember = (DynamicObject)OrmUtils.clone(sourceProcessMember, false, true);
        newShareProcessMember.set("parent", targetProcessParentMember);
        newShareProcessMember.set("level", targetProcessParentMember.getInt("level") + 1);
        newShareProcessMember.set("issysmember", 1);
        newShareProcessMember.set("storagetype", StorageTypeEnum.SHARE.index);
        newShareProcessMember.set("longnumber", targetProcessParentMember.getString("longnumber") + '!' + sourceProcessMember.getString("number"));
        // copyfrom is a new object of the member's own type that holds only the source id, which
        // is enough to reference the source member.
        DynamicObject copyfrom = new DynamicObject(newShareProcessMember.getDynamicObjectType());
        copyfrom.set("id", sourceProcessMember.getString("id"));
        newShareProcessMember.set("copyfrom", copyfrom);
        SaveServiceHelper.save(new DynamicObject[]{newShareProcessMember});
    }


}
