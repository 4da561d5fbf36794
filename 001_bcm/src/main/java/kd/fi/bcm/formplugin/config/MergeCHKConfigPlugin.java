/*
 * Maintains one model's merge-check exclusion setting. It is stored as an on/off switch in the
 * CM004 record of bcm_configsetting, plus a tree of the model's entity members in which unticked
 * rows are the excluded organizations. On bind, the member tree is queried and written into
 * treeentryentity, and tree rows already saved in entryentity are marked unticked. On save,
 * beforeDoOperation rebuilds entryentity from the unticked tree rows, and afterDoOperation stores
 * the switch, caches it and writes an operation log. An import sets a page-cache flag that makes
 * later binds skip the rebuild.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.listop.ImportData;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.config.ConfigModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description:合并校验排除组织配置
 */
public class MergeCHKConfigPlugin extends AbstractBaseFormPlugin {
    private static final String treeentryentity = "treeentryentity";
    /**
     * Boolean switch field; afterDoOperation saves it as 1 or 0 in the config column of CM004.
     */
    private static final String ISUSE = "isuse";
    private static final String CONFIG = "config";
    /**
     * Custom parameter holding the bcm_configsetting id that isUseVal reads the switch from.
     */
    private static final String BCMCONFIGID = "bcmconfigid";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the header from the record named by the id custom parameter before configway
        // decides whether the tree is visible.
        setBasicInfo();
        setTreeEntryVisable();//动态隐藏树形分录
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The export button opens the bcm_mergechkconfig list as an 800 by 700 modal in edit mode,
        // passing the current model id as KEY_MODEL_ID.
        if ("bar_export".equals(key)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setCustomParam("KEY_MODEL_ID", getModelId());
            parameter.setBillFormId("bcm_mergechkconfig");
            StyleCss css = new StyleCss();
            css.setHeight("700px");
            css.setWidth("800px");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getOpenStyle().setInlineStyleCss(css);
            parameter.setStatus(OperationStatus.EDIT);
            getView().showForm(parameter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick receives no clicks from the tbmain toolbar.
        this.addItemClickListeners("tbmain");
    }

    /**
     * 新旧参数处理方法
     *
     * @param bcmConfigId 参数配置ID
     * @return java.lang.Boolean
     **/
    private Boolean newParam(Long bcmConfigId) {
        // Starts false, so a missing record or any config value other than the string 1 yields
        // false.
        Boolean newParam = Boolean.FALSE;
        DynamicObject configDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bcmConfigId,
                "bcm_configsetting");
        if(configDynamicObject!=null){
            String configVal = configDynamicObject.getString(CONFIG);
            if ("1".equals(configVal)) {
                newParam = Boolean.TRUE;
            }
        }
        return newParam;
    }

    /**
     * 参数赋值
     **/
    private void isUseVal() {
        Long bcmConfigId = (Long) getFormCustomParam(BCMCONFIGID);
        // Without a bcmconfigid parameter the switch keeps whatever value setBasicInfo or the
        // model already gave it.
        if(bcmConfigId!=null){
            Boolean config = newParam(bcmConfigId);
            this.getModel().setValue(ISUSE, config);
        }

    }

    @Override
    public void afterBindData(EventObject e) {

        // Import sets this flag in beforeDoOperation; while it is present, binds leave the tree
        // and the imported rows as they are instead of rebuilding them.
        if (getPageCache().get("flag") != null) {
            return;
        }
        // The tree must be filled before the switch is applied, because setIsChkUseEnable writes
        // every tree row that exists at that moment.
        refrushBillList();
        isUseVal();
        setIsChkUseEnable((Boolean) this.getModel().getValue(ISUSE));
        //修改信息默认值
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(treeentryentity);
        DynamicObjectCollection entryDcs = this.getModel().getEntryEntity("entryentity");
        // Saved exclusions are collected as org ids. Each tree row whose memberid matches is
        // unticked and gets a modifier and a date, both taken from the first saved row.
        if (!entryDcs.isEmpty()) {
            List<Long> ls = Lists.newArrayList();
            for (DynamicObject entryDc : entryDcs) {
                ls.add(entryDc.getLong("org.id"));
            }
            for (int i = 0; i < dcs.size(); i++) {
                if (ls.contains(dcs.get(i).getLong("memberid"))) {
                    this.getModel().setValue("treemodifier", entryDcs.get(0).getDynamicObject("entrymodifier"), i);
                    this.getModel().setValue("treemodifydate", entryDcs.get(0).getDate("entrymodifydate"), i);
                    this.getModel().setValue("ischkuse", false, i);
                }
            }
        }

        //动态隐藏树形分录
        setTreeEntryVisable();
        this.getView().updateView(treeentryentity);

        // View mode hides saving and importing and disables the flexpanelap4 panel; edit mode only
        // locks configway, name and description.
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, "bar_save");
            this.getView().setVisible(false, "bar_import");
            getView().setEnable(false, "flexpanelap4");
        }
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            getView().setEnable(false, "configway");
            getView().setEnable(false, "name");
            getView().setEnable(false, "description");
        }
    }

    /**
     * 设置单据的基本信息
     *
     */
    private void setBasicInfo() {
        // Does nothing without an id parameter; with one, the record is read field by field, so it
        // must exist.
        if (this.getFormCustomParam("id") == null) {
            return;
        }
        long id = (Long) this.getFormCustomParam("id");
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_configsetting");
        this.getModel().setValue("number", dy.getString("number"));
        this.getModel().setValue("name", dy.getString("name"));
        this.getModel().setValue(ISUSE, dy.getString(CONFIG));
        this.getModel().setValue("description", dy.getString("description"));
        this.getModel().setValue("model", getModelId());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // On save the exclusion rows are rebuilt from scratch. Unticked tree rows are copied in
        // only when configway is 1 and the switch is on; otherwise the entry is left empty.
        if (e.getSource() instanceof Save) {
            if ("1".equals(this.getModel().getValue("configway")) && (Boolean) this.getModel().getValue(ISUSE)) {
                DynamicObjectCollection dcs = this.getModel().getEntryEntity(treeentryentity);
                // The rows are written between beginInit and endInit, so these setValue calls run
                // in init mode rather than as user edits.
                this.getModel().beginInit();
                this.getModel().deleteEntryData("entryentity");
                List<DynamicObject> ls = Lists.newArrayList();
                for (DynamicObject dc : dcs) {
                    // Unticked rows are the excluded organizations. For example, with three tree
                    // rows of which only the second is unticked, one entry row is created holding
                    // that row's memberid, the current user and the current time.
                    if (!dc.getBoolean("ischkuse")) {
                        ls.add(dc);
                    }
                }
                if (ls.size() > 0) {
                    this.getModel().batchCreateNewEntryRow("entryentity", ls.size());
                    for (int i = 0; i < ls.size(); i++) {
                        this.getModel().setValue("org", ls.get(i).getLong("memberid"), i);
                        // usestatus receives the same member id as org.
                        this.getModel().setValue("usestatus", ls.get(i).getLong("memberid"), i);
                        this.getModel().setValue("entrymodifier", RequestContext.getOrCreate().getUserId(), i);
                        this.getModel().setValue("entrymodifydate", TimeServiceHelper.now(), i);
                    }
                }
                this.getModel().endInit();
            } else {
                this.getModel().deleteEntryData("entryentity");
            }
            // Pushes the rebuilt entry into the model cache before the save proceeds.
            this.getModel().updateCache();

        } else if (e.getSource() instanceof ImportData) {
            // Marks the page so that the bind following the import keeps the imported data.
            this.getPageCache().put("flag", "1");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After a save, this model's CM004 record is loaded. Its name and description are reset to
        // the translated enum texts, config is set to 1 or 0 from the switch, and modifier and
        // time are stamped before it is saved.
        if ("save".equals(key)) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
            qfBuilder.add("number", "=", "CM004");
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "name,config,description,modifier,modifytime", qfBuilder.toArray());

            dy.set("name", LanguageUtil.getName(ConfigEnum.CM004.getName(), ConfigModel.getLanguageTranslate(ConfigEnum.CM004.getName(), "CM004")));
            dy.set("config", ((Boolean) this.getModel().getValue(ISUSE)) ? 1 : 0);
            dy.set("description", LanguageUtil.getName(ConfigEnum.CM004.getDescription(), ConfigModel.getLanguageTranslateDesc(ConfigEnum.CM004.getDescription(), "CM004")));
            dy.set("modifier", RequestContext.getOrCreate().getUserId());
            dy.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dy});
            ConfigServiceHelper.cacheIt(getModelId(), "CM004", dy.get("config"));
            IFormView parentView = this.getView().getParentView();
            // The log is written only when the form has a parent view. The message holds CM004,
            // its name, the enabled or disabled text and the success text.
            if (dy != null && parentView != null) {
                String result = (dy.getBoolean("config") ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName());
                OperationLogUtil.writeOperationLog(parentView, OpItemEnum.ISOPEN.getName(), "CM004 " + ConfigEnum.CM004.getName() + "," + result + ResultStatusEnum.SUCCESS.getName(), getModelId());
            }
        }
        // The changed flag is cleared after every operation, so the form is not treated as
        // modified afterwards.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Toggling the switch drops the saved exclusions and ticks or unticks every tree row to
        // match. The tick boxes stay editable only when the switch is on.
        if (ISUSE.equals(key)) {
            this.getModel().deleteEntryData("entryentity");
            boolean isuse = (Boolean) e.getChangeSet()[0].getNewValue();
            setIsChkUseEnable(isuse);
        } else if ("configway".equals(key)) {
            setTreeEntryVisable();
        }
    }

    /**
     * @Description 动态隐藏树形分录
     **/
    private void setTreeEntryVisable() {
        // configway 0 hides the tree; any other value, null included, shows it.
        if ("0".equals(this.getModel().getValue("configway"))) {
            this.getView().setVisible(false, treeentryentity);
        } else {
            this.getView().setVisible(true, treeentryentity);
        }
    }

    /**
     * @Description 设置树形分录只读
     **/
    private void setIsChkUseEnable(boolean isuse) {
        // Each row's ischkuse is set to the switch value and made editable only when that value is
        // true; turning the switch off therefore unticks and locks every row.
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getView().getControl(treeentryentity);
        int size = this.getModel().getEntryEntity(treeentryentity).size();
        this.getModel().beginInit();
        for (int i = 0; i < size; i++) {
            treeEntryGrid.getModel().setValue("ischkuse", isuse, i);
            treeEntryGrid.getView().setEnable(isuse, i, "ischkuse");
        }
        this.getModel().endInit();
        this.getView().updateView(treeentryentity);
    }

    /**
     * 刷新组织树形分录
     */
    private void refrushBillList() {
        DynamicObjectCollection doc = getAllEntity();
        OrgTreeBill orgTreeBill = buildOrgTreeBill(doc);
        fillTreeEntries(orgTreeBill);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag so that closing the form does not ask to save.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    private void fillTreeEntries(OrgTreeBill orgTreeBill) {
        // Starts at -1 so that the first root gets row index 0.
        Counter counter = new Counter(-1);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Column order here must match the value order in fillDynaEntryByVs.
        TableValueSetter vs = new TableValueSetter(new String[]{"orgtree", "orgnumber", "ischkuse", "treemodifier", "treemodifydate", "memberid", "id", "pid", "seq"});
        orgTreeBill.nodes.forEach(n -> {
            counter.count++;
            // Roots get pid 0 and seq 1, while children are numbered from 0 within their parent.
            fillDynaEntryByVs(vs, n, 0, 1);
            n.setRowIndex(counter.count);
            // Rows are added depth first. For a root A with children B and C, where B has a child
            // D, the row indexes are A 0, B 1, D 2, C 3 and the seq values are A 1, B 0, D 0, C 1.
            buildOneRootTree(counter, vs, n);
        });
        model.batchCreateNewEntryRow(treeentryentity, vs);
        model.endInit();
    }

    private void buildOneRootTree(Counter counter, TableValueSetter vs, OrgTreeNode parentNode) {
        // 递归构建子节点，并设置行号与同级序号
        Counter cSeq = new Counter(0);
        parentNode.children.forEach(node -> {
            counter.count++;
            fillDynaEntryByVs(vs, node, parentNode.orgId, cSeq.count);
            node.setRowIndex(counter.count);
            cSeq.count++;

            buildOneRootTree(counter, vs, node);
        });
    }

    /**
     * memberid and id both receive the org id, so a row's pid refers to its parent row's id.
     */
    private void fillDynaEntryByVs(TableValueSetter vs, OrgTreeNode node, Object pid, int seq) {
        List<Object> values = new ArrayList<Object>();
        values.add(node.orgName);
        values.add(node.orgNum);
        values.add(node.ischkuse);
        values.add(node.modifyId);
        values.add(node.modifyDate);
        values.add(node.orgId);
        values.add(node.orgId);
        values.add(pid);
        values.add(seq);
        vs.addRow(values.toArray());
    }

    /**
     * Works in two passes so that a parent listed after its child is still found. The first pass
     * maps every id to a node in query order. The second links each node under its parent, or adds
     * it as a root when the parent id is not among the rows.
     */
    private OrgTreeBill buildOrgTreeBill(DynamicObjectCollection doc) {
        OrgTreeBill convertSchemeBill = new OrgTreeBill();

        Map<Object, OrgTreeNode> map = new LinkedHashMap<>();
        for (DynamicObject org : doc) {
            OrgTreeNode node = new OrgTreeNode();
            assemRecordNode(org, node);
            map.put(org.getLong("id"), node);
        }
        for (DynamicObject org : doc) {
            OrgTreeNode node = map.get(org.getLong("id"));
            OrgTreeNode pNode = map.get(org.getLong("parent"));
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            } else {
                convertSchemeBill.add(node);
            }
        }
        return convertSchemeBill;
    }

    private void assemRecordNode(DynamicObject org, OrgTreeNode orgTreeNode) {
        orgTreeNode.orgId = org.getLong("id");
        orgTreeNode.orgNum = org.getString("number");
        orgTreeNode.orgName = org.getString("name");
        // Overrides the field default of true, so freshly built rows start unticked until
        // setIsChkUseEnable applies the switch.
        orgTreeNode.ischkuse = false;
    }

    /**
     * Only this model's entity members that are not exchange-rate members, ordered by dseq, which
     * fixes the order of roots and siblings.
     */
    private DynamicObjectCollection getAllEntity() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", getModelId());
        qfBuilder.add("isexchangerate", "=", false);
        return QueryServiceHelper
                .query("bcm_entitymembertree", "id,number,name,parent", qfBuilder.toArray(), "dseq");
    }

    /**
     * Holds the root nodes of the member tree in the order buildOrgTreeBill found them.
     */
    static class OrgTreeBill implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<OrgTreeNode> nodes = new ArrayList<>();

        void add(OrgTreeNode node) {
            this.nodes.add(node);
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

    /**
     * One member of the tree; its children keep the order in which buildOrgTreeBill added them.
     */
    static class OrgTreeNode implements Serializable {

        private static final long serialVersionUID = 1L;
        private Object orgId;
        private String orgNum;
        private String orgName;
        private boolean ischkuse = true;
        private Object modifyId;
        private Date modifyDate;
        private OrgTreeNode parent;

        private int rowIndex = 0;

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setParent(OrgTreeNode parent) {
            this.parent = parent;
        }

        public OrgTreeNode getParent() {
            return parent;
        }

        private List<OrgTreeNode> children = new ArrayList<>();

        void addChild(OrgTreeNode child) {
            this.children.add(child);
        }

        public void setModifyId(Object modifyId) {
            this.modifyId = modifyId;
        }

        public void setModifyDate(Date modifyDate) {
            this.modifyDate = modifyDate;
        }

        @Override
        public String toString() {
            return ToStringHelper.reflectionToString(this);
        }
    }

    /**
     * Mutable int holder, because the lambdas in fillTreeEntries and buildOneRootTree cannot
     * reassign a captured local int.
     */
    static class Counter {

        private int count = 0;

        Counter(int initVal) {
            this.count = initVal;
        }
    }
}
