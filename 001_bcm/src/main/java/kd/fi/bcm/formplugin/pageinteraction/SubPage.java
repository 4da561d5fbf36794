package kd.fi.bcm.formplugin.pageinteraction;

/** 子页面：嵌在主页面中，与主页面互发指令 */
public interface SubPage extends DynamicPage {
}
