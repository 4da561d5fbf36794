/*
 * Shows a catalog tree in a dialog and moves the rows selected in the parent view's list into the
 * catalog node that has focus. `beforeBindData` builds the tree through `initTree` and caches the
 * root as JSON under `TREEROOT`. The search box reads that cached JSON back to open every node and
 * focus the first name that matches. Clicking `bar_add` reads the focused node id and moves the
 * rows with the routine chosen by the `entryentity` custom parameter. It then returns that id to
 * the parent view and closes.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;

public class TemplateMovePlugin extends AbstractBaseFormPlugin {
    protected static final String ROWLIST = "rowlist";
    protected static final String FOCUS = "focus";
    protected static final String TREEROOT = "treeroot";
    protected static final String TEMPLATECATALOG = "templatecatalog";
    public static final String CUSTOM_QFITER = "template_customQfiter";
    public static final String ROOT_NODE_ID = "rootNodeId";
    /**
     * Builds a localized label on each call; the two getters below work the same way for the
     * success and failure words.
     */
    private static final String getOperationMove(){
        return ResManager.loadKDString("移动", "TemplateMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusSuccess(){
        return ResManager.loadKDString("成功", "TemplateMovePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static final String getOperationStstusFail(){
        return ResManager.loadKDString("失败", "TemplateMovePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();


        Search se = (Search) this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The null or empty check runs before `trim`, so text made only of spaces gets
                // through and is trimmed to "". Every node name contains "", so such text matches
                // every node.
                if (event.getText()==null||"".equals(event.getText())){
                    TemplateMovePlugin.this.getPageCache().put(ROWLIST,null);
                    TemplateMovePlugin.this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }else {
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());}
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are registered, but `click` acts only on `bar_add`.
        this.addClickListeners(new String[]{

                "bar_add","bar_cancel"
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }

    /**
     * Builds the catalog tree from the form's custom parameters. A serialized filter passed under
     * `CUSTOM_QFITER` wins. Otherwise the filter is built from the `cataLogType` JSON array and
     * ORed with `parent.id = 0`, so rows whose parent id is 0 are also read.
     */
    private void initTree() {
        TreeNode templatecatalog = new TreeNode();
        String algoKey = this.getClass().getName();
        String modelID = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String entityName = (String) getView().getFormShowParameter().getCustomParam("cataLogEntryentity");
        String selectFields = "id,name,number,parent";
        QFilter customQfilter;
        if(getView().getFormShowParameter().getCustomParam(CUSTOM_QFITER)!=null){
            customQfilter = (QFilter) deSerializedBytes((String) getView().getFormShowParameter().getCustomParam(CUSTOM_QFITER));
        }else {
            customQfilter = ReportListUtil.fromJsonArrayToQFilter((JSONArray) (getView().getFormShowParameter().getCustomParam("cataLogType"))).or("parent.id", "=", 0);
        }
        String headid = (String) getView().getFormShowParameter().getCustomParam(ROOT_NODE_ID);
        Map<String, Object> extendParam = new HashMap<>(16);

        // The `rootNodeId` is passed only when it is non-empty. Only without it is the root text
        // replaced by `getRootName`.
        if(StringUtils.isNotEmpty(headid)){
            extendParam.put(ROOT_NODE_ID,headid);
        }

        TemplatePermCrossUtil.buildOldTemplateTree(this.getPageCache(), LongUtil.toLong(modelID), templatecatalog,algoKey,entityName,selectFields,customQfilter,extendParam);
        if (StringUtils.isEmpty(headid)){
            templatecatalog.setText(getRootName());
        }
        // If building left the root without an id, the method returns before any node is added or
        // the root is cached under `TREEROOT`.
        if (StringUtils.isEmpty(templatecatalog.getId())) {
            return;
        }
        TreeView tree = (TreeView)this.getControl(TEMPLATECATALOG);
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
        // `searchMember` reads this JSON back, so a search works on a copy of the tree as it was
        // built here.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(templatecatalog));
    }

    /**
     * Chooses the root label from the `pluginName` parameter. Any other value, null included,
     * falls through to the entry-category label.
     */
    protected String getRootName() {

        if ("kd.fi.bcm.formplugin.template.TemplateListPlugin".equals(getView().getFormShowParameter().getCustomParam("pluginName"))) {
            return ResManager.loadKDString("模板分类", "TemplateMovePlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        else if ("kd.fi.bcm.formplugin.invest.changecase.InvChangeDataCaseSettingListPlugin".equals(getView().getFormShowParameter().getCustomParam("pluginName"))) {
            return ResManager.loadKDString("方案分类", "TemplateMovePlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        return ResManager.loadKDString("分录分类", "AdjModelMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "bar_add":
                movetemplate();
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

    }

    /**
     * Moves the selected rows into the focused node. The selected rows are serialized into the
     * parent's page cache under `selectData` before any move runs. The set removes duplicate keys,
     * so a number selected twice is passed once.
     */
    private void movetemplate() {
        TreeView    tree = (TreeView) getControl(TEMPLATECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String newnodeId = (String) map.get("id");
        String entryentity = (String)getView().getFormShowParameter().getCustomParam("entryentity");
        BillList billList = (BillList)getView().getParentView().getControl("billlistap");
        getView().getParentView().getPageCache().put("selectData",toByteSerialized(billList.getSelectedRows()));
        Set<Object> reportNumbers = new HashSet<>();
        // Template and change-case rows are keyed by number and investment templates by bill
        // number. Analysis helpers pass primary keys straight through. An `entryentity` value that
        // matches no case moves nothing, but the node id is still returned and the dialog closes.
        switch (entryentity) {

            case "bcm_templateentity":
                billList.getSelectedRows().forEach(p -> {
                    reportNumbers.add(p.getNumber());
                });
                TemplateUtil.moveReportTemplate(getModelId(),reportNumbers,newnodeId);
                break;
            case "bcm_invelimtemplate":
                billList.getSelectedRows().forEach(p -> {
                    reportNumbers.add(p.getBillNo());
                });
                TemplateUtil.moveInvTemplate(getModelId(),reportNumbers,newnodeId);
                break;
            case "bcm_invchangecaseentity":
                billList.getSelectedRows().forEach(p -> {
                    reportNumbers.add(p.getNumber());
                });
                TemplateUtil.moveChangCaseTemplate(getModelId(),reportNumbers,newnodeId);
                break;
            case "bcm_rptadjust":
                // Adjustment rows first pass the permission and scene-version validators. The bill
                // count is set to the size of the selection. Only the ids in `getSuccessPkIds` are
                // loaded and get the new `templatecatalog`, and the full result is then shown in
                // the parent view.
                OperationResult op=AdjustmentServiceHelper.checkAdjustByValidator(this.getModelId(), Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).collect(Collectors.toList()), e1 -> {
                    // 设置选择数量
                    e1.getValidateResult().setBillCount(billList.getSelectedRows().size());
                    // 表权校验
                    e1.addValidator(new AdjustCheckPermValidator());
                    // 是否可保存
                    e1.addValidator(new AdjustSceneVersionValidator());
                });
                QFBuilder qfBuilder = new QFBuilder("id", "in", op.getSuccessPkIds());
                DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_rptadjust","templatecatalog", qfBuilder.toArray());
                Arrays.stream(dos).forEach(p->{p.set("templatecatalog",newnodeId);});
                SaveServiceHelper.save(dos);
                ShowOperationMsgUtil.showOperationResultMulti(op,"",getView().getParentView(),"");
                break;
            case "bcm_analysishelper":
                TemplateUtil.moveAnalysisHelperTemplate(getModelId(),billList.getSelectedRows().getPrimaryKeyValues(),newnodeId);
                break;

        }
        // The parent view receives the target node id before this dialog closes.
        getView().returnDataToParent(newnodeId);
        this.getView().close();

    }



    /**
     * Joins the iterator's elements in parentheses, separated by a comma and a space. For example,
     * 1 then 2 gives "(1, 2)", and an iterator with no elements gives "()". It uses up the
     * iterator.
     */
    public String toListString(Iterator<Object> iterator) {
        if (! iterator.hasNext()) {
            return "()";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (;;) {
            Object e = iterator.next();
            sb.append(e);
            if (! iterator.hasNext()) {
                return sb.append(')').toString();
            }
            sb.append(',').append(' ');
        }
    }

    /**
     * Collects the nodes that match in pre-order. It then collects all nodes with "" (which
     * matches every name), marks them all opened and pushes them to the control so that every
     * branch shows.
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("treeroot"),TreeNode.class);
        TreeView mTree = (TreeView)this.getControl(TEMPLATECATALOG);
        List<TreeNode> treeNodes = new ArrayList<>();
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<>();
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode :alltreeNodes){
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);

        // The matches are cached under `ROWLIST` with `FOCUS` at index 0. The first match in
        // pre-order gets the focus.
        if (!treeNodes.isEmpty()) {
            this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));

            TreeNode asd = treeNodes.get(0);
            this.getPageCache().put(FOCUS, "0");


            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "TemplateMovePlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Walks the tree depth-first, parent before children, and adds each node whose text holds
     * `text` as a case-insensitive substring. It appends to the list passed in and returns that
     * same list.
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }

        if (node.getChildren() != null) {
            for (TreeNode child:node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }

}
