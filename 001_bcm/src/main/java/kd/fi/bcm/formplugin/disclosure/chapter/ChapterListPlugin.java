package kd.fi.bcm.formplugin.disclosure.chapter;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description 披露报告目录节点列表插件
 */
public class ChapterListPlugin extends AbstractListPlugin {

}
