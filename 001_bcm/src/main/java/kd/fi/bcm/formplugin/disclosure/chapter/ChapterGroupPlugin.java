package kd.fi.bcm.formplugin.disclosure.chapter;

import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * @description 披露报告目录基础页面插件
 */
public class ChapterGroupPlugin extends AbstractBaseBasicPlugIn {

}
