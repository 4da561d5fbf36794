/*
 * Shows a selectable tree of value types and returns the chosen one's name to the calling form.
 * The form parameter nametype picks the options: "dim" gives number and name, "dat" gives day,
 * month plus day and year plus month plus day, and any other value gives none. The option list is
 * kept in the page cache. A node click records its id there, and the commit button looks that id
 * up in the list, returns the option's displayed name through returnDataToParent and closes the
 * view.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ValueTypeEditPlugin  extends AbstractBaseFormPlugin implements TreeNodeClickListener {
    private static final String FOCUSNODEID = "focusNodeId";
    private static final String TREELIST = "treelist";

    /**
     * Routes the commit button's clicks to click and the tree's node clicks to treeNodeClick.
     */
    public void registerListener(EventObject e) {
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        Button commit = (Button)this.getView().getControl("btn_commit");
        commit.addClickListener(this);
        treeView.addTreeNodeClickListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTreeDm();
    }

    /**
     * Builds the tree from a flat list of maps holding id, number, name and parentid; every option
     * hangs under head node "0", whose text is the localized value type label.
     */
    private void initTreeDm() {
        String nametype = (String)this.getFormCustomParam("nametype");
        String headid = "";
        String headName = "";
        this.getPageCache().get("focusnodeid");
        TreeNode combolEdit = new TreeNode();
        List<Map<String, String>> treeList = new ArrayList<>(16);
        Map<String, String> headNode = new HashMap<>(16);
        headNode.put("id", "0");
        headNode.put("number", "");
        headNode.put("name", "");
        headNode.put("parentid", "");
        if ("dim".equals(nametype)) {
            Map<String, String> number = new HashMap<>(16);
            number.put("id", "1");
            number.put("number", "number");
            number.put("name", ResManager.loadKDString("编码", "ValueTypeEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
            number.put("parentid", "0");
            Map<String, String> name = new HashMap<>(16);
            name.put("id", "2");
            name.put("number", "name");
            name.put("name", ResManager.loadKDString("名称", "ValueTypeEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            name.put("parentid", "0");
            treeList.add(number);
            treeList.add(name);
        } else if ("dat".equals(nametype)) {
            Map<String, String> day = new HashMap<>(16);
            day.put("id", "3");
            day.put("number", "day");
            day.put("name", ResManager.loadKDString("日", "ValueTypeEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            day.put("parentid", "0");
            Map<String, String> md = new HashMap<>(16);
            md.put("id", "4");
            md.put("number", "md");
            md.put("name", ResManager.loadKDString("月+日", "ValueTypeEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
            md.put("parentid", "0");
            Map<String, String> ymd = new HashMap<>(16);
            ymd.put("id", "5");
            ymd.put("number", "ymd");
            ymd.put("name", ResManager.loadKDString("年+月+日", "ValueTypeEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
            ymd.put("parentid", "0");
            treeList.add(day);
            treeList.add(md);
            treeList.add(ymd);
        }

        // The list is cached before the head node is appended, so the commit lookup only sees the
        // options themselves.
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        headid = "0";
        headName = ResManager.loadKDString("值类型", "ValueTypeEditPlugin_5", "fi-bcm-formplugin", new Object[0]);
        combolEdit.setId(headid);
        combolEdit.setText(headName);
        combolEdit.setParentid("");
        this.getPageCache().put("focusnodeid", headid);
        this.getPageCache().put("headnodeid", headid);
        treeList.add(headNode);
        BCMTreeUtils.setEntryNode(combolEdit, treeList, headid);
        BCMTreeUtils.spreadAllNode(combolEdit);
        TreeView tree = (TreeView)this.getControl("treeviewap");
        tree.addNode(combolEdit);
        // The root is hidden, so the options show as top-level nodes.
        tree.setRootVisible(false);
    }

    /**
     * Only btn_commit is handled. No selection, or the head node "0", shows a tip and keeps the
     * form open. The reply is the option's localized name, not its number; for example, node "4"
     * returns the month plus day label. If the id is not in the cached list, the view closes
     * without returning data.
     */
    public void click(EventObject evt) {
        String opkey = ((Control)evt.getSource()).getKey();
        if ("btn_commit".equals(opkey)) {
            TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
            String focusNodeId = this.getPageCache().get("focusNodeId");
            if (focusNodeId == null || "0".equals(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一个值类型。", "ValueTypeEditPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            List<Map<String, String>> treeList = SerializationUtils.fromJsonString(this.getPageCache().get("treelist"), List.class);

            for (Map<String, String> treeNode : treeList) {
                if (focusNodeId.equals(treeNode.get("id"))) {
                    String name = treeNode.get("name");
                    this.getView().returnDataToParent(name);
                    break;
                }
            }

            this.getView().close();
        }

    }

    public void treeNodeClick(TreeNodeEvent evt) {
        // Stores the clicked node id under the same key that click reads when committing.
        this.getPageCache().put("focusNodeId", evt.getNodeId().toString());
    }

    protected void exitAndReturn(IDataModel iDataModel) {
    }
}
