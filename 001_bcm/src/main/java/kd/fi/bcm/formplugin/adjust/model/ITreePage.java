/*
 * Default methods let a page find the adjustment tree view and its page cache, build a TreeModel
 * from that cache, and route commands to the parent view, the current view, or both. getTreeModel
 * calls getTreeViewPageCache, which calls getTreeView. getTreeView returns the view itself when it
 * is the tree form. Otherwise it looks up the tree's page id in the page pool of a plugin's page
 * cache. The remaining defaults are empty hooks or return "0" or null, for implementing pages to
 * override.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * 树页面封装
 */
public interface ITreePage extends MainPage {

    /**
     * Shared keys: the tab container, the entity and template tab pages, their tree view controls,
     * and the page cache keys for each tree.
     */
    String tabap = "tabap";

    String tabpageap_entity = "myorg_tree";

    String tabpageap_template = "myreport_tree";

    String treeview_entity = "treeview_entity";

    String treeview_template = "treeview_template";

    String cache_treeorg = "cache_treeentity";

    String cache_treetemplate = "cache_treetemplate";

    // 手动调整勾选节点缓存
    String selectOrgPathStr = "selectOrgPathStr";
    String selectOrgIdStr = "selectOrgId";

    default void orgTreeNodeClick(TreeNodeEvent e){

    }

    default void templateTreeNodeClick(TreeNodeEvent e){

    }

    /**
     * "0" stands for "no template selected" until an implementer tracks a real selection.
     */
    default String getSelectTmpId(){
        return "0";
    }


    // 选择模板树节点
    default void templateTreeNodeCheck(Long templateId) {};

    default void setSelectTmpId(String selectTmpId){

    }

    default String getSelectOrgId() {return "0";}

    default void setSelectOrgId(String selectOrgId){

    }

    default void activeTreeTab(String tabkey){

    }

    default String getActiveTreeTabKey(){
        return null;
    };

    /**
     * 创建treeModel
     */
    default TreeModel<?> getTreeModel(IFormView view, String selectTabKey) {
        return TreeModel.toTreeModel(getTreeViewPageCache(view), selectTabKey);
    }

    /**
     * 获取树页面的缓存
     */
    default IPageCache getTreeViewPageCache(IFormView view) {
        IFormView tree = getTreeView(view);
        return tree.getPageCache();
    }

    /**
     * 获取树页面视图
     *
     * @param view
     * @return
     */
    default IFormView getTreeView(IFormView view) {
        //当前页面就是树页面
        if ("bcm_adjusttree_bottom".equals(view.getFormShowParameter().getFormId())) {
            return view;
        }
        //获取中间页面的pageCache
        FormViewPluginProxy curproxy = view.getService(FormViewPluginProxy.class);
        IPageCache iPageCache = null;
        // Every plugin is checked and each AbstractFormPlugin match overwrites the previous one,
        // so the cache of the last matching plugin wins.
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                iPageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }
        // Without such a plugin there is no page pool to search, so null is returned instead of a
        // view.
        if (iPageCache == null) {
            return null;
        }
        //获取树页面PageId
        Map<String, String> pagePool = getPagePool(iPageCache);
        // The page id is the key of the first pool entry whose value is the tree form id; if no
        // entry matches, findFirst().get() throws NoSuchElementException.
        return view.getView(pagePool.entrySet().stream().filter(p -> p.getValue().equals("bcm_adjusttree_bottom"))
                .findFirst().get().getKey());
    }

    //发送指令
    @Override
    default void sendMsg(IFormView curview, CommandParam com) {
        String receiver = com.getReceiver();
        // An empty receiver broadcasts: the parent gets the command first, then the current view
        // through MainPage's default.
        if (StringUtils.isEmpty(receiver)) {
            //同时通知父页面与当前页面
            sendMsgToParent(curview, com);
            MainPage.super.sendMsg(curview, com);
        } else if (curview.getParentView().getFormShowParameter().getFormId().equals(receiver)) {
            sendMsgToParent(curview, com);
        } else {
            MainPage.super.sendMsg(curview, com);
        }
    }

    default void sendMsgToParent(IFormView curview, CommandParam com) {
        // With no parent view there is nowhere to forward to, so the command is dropped.
        if (curview == null || curview.getParentView() == null) {
            return;
        }
        MainPage.super.sendMsg(curview.getParentView(), com);
        curview.sendFormAction(curview.getParentView());
    }

    String getSender();
}
