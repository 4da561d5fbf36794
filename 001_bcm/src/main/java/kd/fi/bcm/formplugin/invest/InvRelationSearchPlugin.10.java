package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Sets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin
        implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

    private String logDesc = "";

    /**
     * 获取当前焦点节点是否有写权限
     */
    private boolean focusNodeWritePerm() {
        long modelId = this.getModelId();
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // Any missing link (no tree control, no tree state or no focused node) gives false, so
        // write access is denied rather than assumed. Only the focused node is checked, as a
        // one-element set against the entity member tree.
        return Optional.ofNullable(this.<TreeView>getControl("tree_org")).map(TreeView::getTreeState)
                .map(TreeView.TreeState::getFocusNodeId).map(LongUtil::toLong)
                .map(focusNodeId -> PermissionServiceImpl.getInstance(modelId)
                        .isAllWritePerm(dimensionId, "bcm_entitymembertree", Sets.newHashSet(focusNodeId)))
                .orElseGet(() -> false);
    }

    /**
     * 校验当前选择组织的数据期间是否开启，未开启时提示
     */
    private boolean checksNodePeriodOpen() {
        long modelId = this.getModelId();
        // The organisation comes from the page cache key "nodeSelected", not from the tree focus,
        // so it is whatever was last stored there.
        String selectedNodeId = this.getPageCache().get("nodeSelected");
        Long selectedOrgId = LongUtil.toLong(selectedNodeId);
        IDNumberTreeNode node = MemberReader.findEntityMemberById(Long.valueOf(modelId), selectedOrgId);

        // checkDim is called before scenario, year and period are read from the model; keep new
        // reads after it.
        checkDim();
        DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        // Status is checked on the "datastatus" flag for this organisation number and the selected
        // scenario, year and period ids. A false result shows the tip and stops the operation.
        if (!PeriodSettingHelper.checkPeriodStatus(modelId, node.getNumber(), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 校验当前焦点节点是否为根节点 Entity
     */
    private boolean selectedIsRoot() {
        long modelId = this.getModelId();
        // With no focused node the id falls back to 0, which is then looked up like any other id.
        long orgId = Optional.ofNullable(this.getView().getControl("tree_org"))
                .map(control -> (TreeView) control)
                .map(TreeView::getTreeState)
                .map(TreeView.TreeState::getFocusNodeId)
                .map(LongUtil::toLong).orElseGet(() -> 0L);
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId));
        // This is an exact, case-sensitive match on the member number "Entity"; names and long
        // numbers are not compared.
        return "Entity".equals(entityMemberById.getNumber());
    }

    /**
     * Stores the current-locale name under the number; a repeated number keeps the last name
     * written.
     */
    private static void putNameByNumber(Map rltNumber2name, String number, ILocaleString name, Boolean isUse) {
        rltNumber2name.put(number, name.getLocaleValue());
    }

    private static void putEntryNameByNumber(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue());
    }

    private static void putStockNameByNumber(Map number2NameMap, String number, ILocaleString name, Boolean isUse) {
        String s = (String) number2NameMap.put(number, name.getLocaleValue());
    }

    private void logOperation(String opName, String result, DynamicObject model, DynamicObject scenario, DynamicObject year, DynamicObject period, String selectedNodeId) {
        // The prefix names the model by "shownumber", scenario, year and period by "number", and
        // the merge node by its long number, looked up from selectedNodeId within the given model.
        String f7Msg = String.format(ResManager.loadKDString("%1$s体系%2$s情景%3$s财年%4$s期间%5$s合并节点 ", "InvRelationSearchPlugin_33", "fi-bcm-formplugin"),
                model.getString("shownumber"),
                scenario.getString("number"),
                year.getString("number"),
                period.getString("number"), MemberReader.findEntityMemberById(Long.valueOf(model.getLong("id")), LongUtil.toLong(selectedNodeId)).getLongNumber());
        // logDesc goes between the prefix and the result text; it starts empty.
        this.writeLog(opName, f7Msg + logDesc + ResManager.loadKDString(result, "AbstractBaseListPlugin_7", "fi-bcm-formplugin"));
    }

    private void updateAdvancedControl(String number, ILocaleString name, Boolean isUse) {
        // Control keys are "advconap" plus the number, so number "1" targets "advconap1".
        Map<String, Object> map = new HashMap<>(2);
        map.put("text", name);
        this.getView().updateControlMetadata("advconap" + number, map);
        this.getView().setVisible(isUse, new String[]{"advconap" + number});
        // updateView runs last, after both the text and the visibility have been set on the
        // control.
        this.getView().updateView("advconap" + number);
    }

    /**
     * Immutable bundle of four callbacks: two tip actions, a step that adds to a QFBuilder for a
     * given DynamicObject, and a function from a string and a string list to a QFilter.
     */
    private static class HookFunction {
        private final Runnable checkErrorTipFun;
        private final Runnable nullOrgTipFun;
        private final BiConsumer<QFBuilder, DynamicObject> allChildFun;
        private final BiFunction<String, List<String>, QFilter> includeChildStructInfoFun;

        private HookFunction(Runnable checkErrorTipFun, Runnable nullOrgTipFun, BiConsumer<QFBuilder, DynamicObject> allChildFun, BiFunction<String, List<String>, QFilter> includeChildStructInfoFun) {
            this.checkErrorTipFun = checkErrorTipFun;
            this.nullOrgTipFun = nullOrgTipFun;
            this.allChildFun = allChildFun;
            this.includeChildStructInfoFun = includeChildStructInfoFun;
        }

        public Runnable getCheckErrorTipFun() {
            return checkErrorTipFun;
        }

        public Runnable getNullOrgTipFun() {
            return nullOrgTipFun;
        }

        public BiConsumer<QFBuilder, DynamicObject> getAllChildFun() {
            return allChildFun;
        }

        public BiFunction<String, List<String>, QFilter> getIncludeChildStructInfoFun() {
            return includeChildStructInfoFun;
        }
    }

    /**
     * Mutable context whose setters return this, so it can be filled in one chain. Getters return
     * whatever was set, or null if nothing was.
     */
    static class BuildResultCtx {
        private DynamicObject model;
        private DynamicObject year;
        private DynamicObject scenario;
        private DynamicObject period;
        private Date firstDate;
        private Date lastDate;
        private DynamicObject parent;
        private List<DynamicObject> allOrgs;
        private Map<String, String> orgNameByFYAndPeriod;
        private Map<String, DynamicObject> mcMap;

        public Date getFirstDate() {
            return firstDate;
        }

        public BuildResultCtx setFirstDate(Date firstDate) {
            this.firstDate = firstDate;
            return this;
        }

        public Date getLastDate() {
            return lastDate;
        }

        public BuildResultCtx setLastDate(Date lastDate) {
            this.lastDate = lastDate;
            return this;
        }

        public BuildResultCtx setModel(DynamicObject model) {
            this.model = model;
            return this;
        }

        public BuildResultCtx setYear(DynamicObject year) {
            this.year = year;
            return this;
        }

        public BuildResultCtx setScenario(DynamicObject scenario) {
            this.scenario = scenario;
            return this;
        }

        public BuildResultCtx setPeriod(DynamicObject period) {
            this.period = period;
            return this;
        }

        public BuildResultCtx setParent(DynamicObject parent) {
            this.parent = parent;
            return this;
        }

        public BuildResultCtx setAllOrgs(List<DynamicObject> allOrgs) {
            this.allOrgs = allOrgs;
            return this;
        }

        public BuildResultCtx setOrgNameByFYAndPeriod(Map<String, String> orgNameByFYAndPeriod) {
            this.orgNameByFYAndPeriod = orgNameByFYAndPeriod;
            return this;
        }

        public BuildResultCtx setMcMap(Map<String, DynamicObject> mcMap) {
            this.mcMap = mcMap;
            return this;
        }

        public DynamicObject getModel() {
            return model;
        }

        public DynamicObject getYear() {
            return year;
        }

        public DynamicObject getScenario() {
            return scenario;
        }

        public DynamicObject getPeriod() {
            return period;
        }

        public DynamicObject getParent() {
            return parent;
        }

        public List<DynamicObject> getAllOrgs() {
            return allOrgs;
        }

        public Map<String, String> getOrgNameByFYAndPeriod() {
            return orgNameByFYAndPeriod;
        }

        public Map<String, DynamicObject> getMcMap() {
            return mcMap;
        }
    }

    /**
     * Plain holder for one merge organisation: its number, object, name, currency and business
     * change type.
     */
    static class OrgToStruct {
        private String mergeOrgNumber;
        /**
         * 合并组织
         */
        private DynamicObject mergeOrg;
        private String mergeOrgName;
        private String orgCurrency;
        private String orgBizChangeType;

        public String getMergeOrgNumber() {
            return mergeOrgNumber;
        }

        public void setMergeOrgNumber(String mergeOrgNumber) {
            this.mergeOrgNumber = mergeOrgNumber;
        }

        public DynamicObject getMergeOrg() {
            return mergeOrg;
        }

        public void setMergeOrg(DynamicObject mergeOrg) {
            this.mergeOrg = mergeOrg;
        }

        public String getMergeOrgName() {
            return mergeOrgName;
        }

        public void setMergeOrgName(String mergeOrgName) {
            this.mergeOrgName = mergeOrgName;
        }

        public String getOrgCurrency() {
            return orgCurrency;
        }

        public void setOrgCurrency(String orgCurrency) {
            this.orgCurrency = orgCurrency;
        }

        public String getOrgBizChangeType() {
            return orgBizChangeType;
        }

        public void setOrgBizChangeType(String orgBizChangeType) {
            this.orgBizChangeType = orgBizChangeType;
        }
    }
}
