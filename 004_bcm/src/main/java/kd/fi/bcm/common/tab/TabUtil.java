/*
 * Builds a tab container at runtime from a list of tab descriptions and pushes it into a form
 * view. One page is made per AbstractTabInfo, the container's metadata is sent under tabKey, and
 * then each new page is marked closable. An empty list gives a container with no pages and no
 * closable updates.
 */
package kd.fi.bcm.common.tab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;

public class TabUtil {


    /**
     * 多实例页签构建
     * @param tabInfos  页签数据
     * @param tabKey     tab容器的key
     * @param view   FormView对象
     *
     */
    public static void contructMultiTab(List<AbstractTabInfo> tabInfos, String tabKey, IFormView view) {
        TabAp tabap = new TabAp();
        tabap.setKey(tabKey);
        // The container's display name reuses tabKey.
        tabap.setName(new LocaleString(tabKey));
        tabap.setGrow(0);
        // Keys are collected in list order so the closable updates later cover exactly the pages
        // just added.
        List<String> keys = new ArrayList<>(tabInfos.size());
        for (Iterator<AbstractTabInfo> it = tabInfos.iterator(); it.hasNext();) {
            AbstractTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        // The busy tip is added to the generated metadata map before it is sent, so it reaches the
        // view in the same update.
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<String, Object>(1);
        // Only a "zh_CN" entry is set, filled by ResManager's localized lookup.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...","TabUtil_0","fi-bcm-common",new Object[0]));
        features.put("busyTip",busyTips);
        view.updateControlMetadata(tabKey, features);
        // One shared map is reused for every page, since each page gets the same setting.
        Map<String, Object> closeMap = new HashMap<>();
        closeMap.put("closable", Boolean.TRUE);
        // Runs after the container update that carries these pages, so each key points to a page
        // that is already there.
        keys.forEach(
                (String key) -> {
                    // 动态新增的tabPage 设置可关闭
                    view.updateControlMetadata(key,closeMap);
                }
        );
    }
}
