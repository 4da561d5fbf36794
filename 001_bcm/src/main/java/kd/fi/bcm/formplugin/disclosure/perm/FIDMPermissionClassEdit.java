package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.base.AbstractBasePlugIn;

/**
 * @Description 披露权限类别详情界面
 */
public class FIDMPermissionClassEdit extends AbstractBasePlugIn{
	
}
