package kd.fi.bcm.formplugin.disclosure.dataconfig;

import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 数据集向导插件
 */
public class DatasetGuidePlugin extends AbstractBaseDMFormPlugin implements DynamicPage {

}
