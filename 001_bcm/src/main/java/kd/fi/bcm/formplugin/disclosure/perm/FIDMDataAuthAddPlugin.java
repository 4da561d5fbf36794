package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 数据权限设置（secreport）
 */
public class FIDMDataAuthAddPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener{
	
}
