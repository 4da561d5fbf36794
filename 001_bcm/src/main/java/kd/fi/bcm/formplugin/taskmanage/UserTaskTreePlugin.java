/*
 * Shows, for one organization, a flat tree of user task info nodes and reports the selection to
 * the parent report list page through commands. Parameters arrive either as the form's custom
 * params on creation or as the "refresh" command. refreshPage stores the model, organization,
 * cycle flag, status flag and the scenario, year and period IDs in the page cache. initTree then
 * reads them back to load user tasks, their task records and infos, keep only infos whose cycle
 * flag matches, and build the nodes. It then focuses one node and sends the click message, so the
 * cache must be filled before initTree runs.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModelFilterMemEntry;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 报表列表中审批流树表插件
 */
public class UserTaskTreePlugin extends AbstractBaseFormPlugin implements SubPage, TreeNodeClickListener {

    private static final String TREEVIEW = "treeview";
    private static final String SHOWTYPE = "showtype";
    private static final String CF_CTSTATUS = "combofield_ct";

    private static final String ORGID = "ORGID";
    private static final String IS_CYCLETABLE = "isCycletable";
    private static final String IS_CTSTATUS = "isCTStatus";
    private static final String DIMF7ID = "DIMF7ID";
    /**
     * Dimension numbers in a fixed scenario, year, period order; they are the keys read from the
     * refresh params and checked one by one in initTree.
     */
    private static final List<String> dimF7KeyMap = Lists.newArrayList(
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber());

    /**
     * Page cache key for the last focused node id; initTree uses it to restore focus after
     * rebuilding, and a clean message stores "0" here.
     */
    private static final String KEY_FOCUS_USERTASKINFO_ID = "KEY_FOCUS_USERTASKINFO_ID";
    /**
     * Joins member ids in getUsertaskNodeKey, e.g. "11_22_33".
     */
    private static final String ID_SEP="_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Initial load takes the same path as the refresh command, using the custom params the
        // form was opened with.
        this.refreshPage(this.getView().getFormShowParameter().getCustomParams());
    }


    @Override
    public void dealMsg(CommandParam com) {

        if (Objects.equals(com.getOperation(), "refresh")) {
            // The refresh command carries its parameter map as the first element of its parameter
            // list; the cast is unchecked.
            this.refreshPage((Map<String, Object>) com.getParam().get(0));//操作入参一定是Map<String, Object>
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = this.getControl(TREEVIEW);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String, Object> selectNode = treeState.getFocusNode();
        sendMsgByClickTreeNode(selectNode);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case CF_CTSTATUS: {
                // A status combo change is only forwarded to the parent page; the tree is not
                // rebuilt.
                this.sendMsgByCTStatus();
                break;
            }
            case SHOWTYPE: {
                TreeView tree = this.getControl(TREEVIEW);
                // The focus is captured before initTree deletes all nodes, so the same node can be
                // focused again after the names are rebuilt for the new show type.
                Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
                initTree(this.getModelId(), getUserTaskOrgId());
                focusTreeNode(tree, focusNode);
                break;
            }
        }
    }

    private Long getUserTaskOrgId() {
        String orgId = this.getPageCache().get(ORGID);
        // Returns 0 when no organization has been cached yet.
        return StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0l;
    }

    private void refreshPage(Map<String, Object> params) {
        //模型
        Long modelId = (Long) params.get("KEY_MODEL_ID");
        //组织
        Object orgIdObj = params.get("orgId");
        // Without an orgId nothing changes: no cache writes, label, tree rebuild or message.
        if (null == orgIdObj) {
            return;
        }
        // Going through String.valueOf accepts a Long, Integer or numeric String; anything
        // non-numeric throws NumberFormatException.
        Long orgId = Long.valueOf(String.valueOf(orgIdObj));
        String orgName = (String) params.get("orgName");
        //循环表或非循环表
        Boolean isCycletable = (Boolean) params.get(IS_CYCLETABLE);
        // Defaults: not a cycle table, and status true; isCycletable and isCTStatus fall back to
        // the same values when the cache is empty.
        isCycletable = null != isCycletable ? isCycletable : Boolean.FALSE;
        //进行中和已完成
        Boolean isCTStatus = (Boolean) params.get(IS_CTSTATUS);
        isCTStatus = null != isCTStatus ? isCTStatus : Boolean.TRUE;
        //1.pagecache
        Map<String, Long> dimF7IdMap = new HashMap<>(4);
        // The cache is written only when a model id is given; otherwise initTree works with values
        // left by an earlier refresh.
        if (null != modelId) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            this.getPageCache().put(ORGID, String.valueOf(orgId));
            this.getPageCache().put(IS_CYCLETABLE, String.valueOf(isCycletable));
            this.getPageCache().put(IS_CTSTATUS, String.valueOf(isCTStatus));
            //场景year、周期
            dimF7KeyMap.stream().forEach(e -> {
                // A dimension missing from the params is stored as 0, so the map always holds all
                // three keys.
                dimF7IdMap.put(e, null != params.get(e) ? Long.parseLong(String.valueOf(params.get(e))) : 0l);
            });
            // Stored as a serialized string and read back by getDimF7IdMap.
            this.getPageCache().put(DIMF7ID, toByteSerialized(dimF7IdMap));
        }
        //1.组织
        this.setOrglabel(orgName);
        //刷树
        this.initTree(modelId, orgId);
        //2.隐藏进行中和已完成
        this.getView().setVisible(isCycletable, CF_CTSTATUS);
        //3.控制下拉框状态
        this.getModel().beginInit();
        this.setValue(CF_CTSTATUS, String.valueOf(isCTStatus));
        this.getModel().endInit();
        this.getView().updateView(CF_CTSTATUS);

    }

    private void setOrglabel(String orgName) {
        Label label = this.getControl("orglabel");
        label.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113", "fi-bcm-formplugin", new Object[0]), orgName));
    }

    private void initTree(Long modelId, Long orgId) {

        TreeView tree = this.getControl(TREEVIEW);
        // Clearing first means every early return below leaves an empty tree.
        tree.deleteAllNodes();

        Map<String, Long> dimF7IdMap = this.getDimF7IdMap();
        // Finds the first of scenario, year and period whose id fails LongUtil.isvalidLong; if any
        // does, the parent is sent the clean message.
        String nullDim = dimF7KeyMap.stream().filter(e -> !LongUtil.isvalidLong(dimF7IdMap.get(e))).findFirst().orElseGet(() -> null);
        if (StringUtils.isNotEmpty(nullDim)) {
            sendMsgByClean();
            return;
        }
        //1. 任务集
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimF7IdMap);
        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTaskByReport(modelId, orgId, taskrecordIds);
        if (CollectionUtils.isEmpty(usertaskList)) {
            sendMsgByClean();
            return;
        }
        //1.usertask
        Set<Long> usertaskIds = usertaskList.stream().map(e -> e.getId()).collect(Collectors.toSet());
        // Narrowed to the task records the loaded user tasks actually reference, so the record map
        // below loads only those.
        taskrecordIds = usertaskList.stream().map(e -> e.getTaskrecord()).collect(Collectors.toSet());
        //3. taskrecord map
        Map<Long, TaskRecordModel> taskRecordMap = UserTaskHelper.loadTaskRecordMap(taskrecordIds);
        //usertaskinfo 批量加载
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(usertaskIds, null, true);
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            sendMsgByClean();
            return;
        }
        String oldSelectNodeId = this.getPageCache().get(KEY_FOCUS_USERTASKINFO_ID);
        TreeNode selectNode = null;
        //循环表或非循环表
        boolean isCycletable = isCycletable();
        // Maps (task record id, activity id) to that activity's cycle flag.
        MultiKeyMap isCycletableMap = UserTaskHelper.getActCyclableByRecord(taskrecordIds);
        //显示类型
        String showType = (String) this.getValue(SHOWTYPE);
        //生成usertask节点的子节点Map
        Map<String, List<Map<String, String>>> usertaskChildNodeMap = new HashMap<>(usertaskList.size());
        for (UserTaskInfoModel usertaskinfo : usertaskinfoList) {
            String usertaskId = String.valueOf(usertaskinfo.getUsertask());
            Long taskrecordId = usertaskinfo.getUserTaskModel().getTaskrecord();
            // An info is kept only when its flag equals the page's flag; a pair missing from the
            // map yields null, which never equals a boolean, so the info is dropped.
            if (!Objects.equals(isCycletable, isCycletableMap.get(taskrecordId, Long.valueOf(usertaskinfo.getActivity())))) {
                continue;
            }
            // Infos are grouped by user task, but every node gets parent "0", so the tree is flat;
            // HashMap iteration decides the group order.
            List<Map<String, String>> list = usertaskChildNodeMap.computeIfAbsent(usertaskId, (k) -> new ArrayList<>(10));
            Map<String, String> usertaskinfoNode = new HashMap<>(8);
            String usertaskinfoId = String.valueOf(usertaskinfo.getId());
            usertaskinfoNode.put("id", usertaskinfoId);
            usertaskinfoNode.put("name", this.getUsertaskinfoNodeName(usertaskinfo, taskRecordMap.get(taskrecordId), showType));
            usertaskinfoNode.put("parentid", "0");
            usertaskinfoNode.put("type", "usertaskinfo");
            list.add(usertaskinfoNode);
            // Focus returns to the previously selected info if it is still in the tree.
            if (Objects.equals(usertaskinfoId, oldSelectNodeId)) {
                selectNode = new TreeNode("0", usertaskinfoId, "");
            }
        }
        List<Map<String, String>> treeList = new ArrayList<>(10);

        for (Map.Entry<String, List<Map<String, String>>> e : usertaskChildNodeMap.entrySet()) {
            treeList.addAll(e.getValue());
        }
        //树
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        treeRoot.setText("root");
        treeRoot.setParentid("");
        // Attaches to the root every list entry whose parentid is "0", then expands all nodes.
        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        BCMTreeUtils.spreadAllNode(treeRoot);
        tree.addNode(treeRoot);
        // With no earlier selection still present, the first child is focused.
        if (null == selectNode && CollectionUtils.isNotEmpty(treeRoot.getChildren())) {
            selectNode = new TreeNode("0", treeRoot.getChildren().get(0).getId(), "");
        }
        if (null != selectNode) {
            tree.focusNode(selectNode);
            this.sendMsgByClickTreeNode(tree.getTreeState().getFocusNode());
        } else {
            sendMsgByClean();
        }

    }

    /**
     * Builds a (key, label) pair from a task record's filter members: scenario goes to slot 0,
     * year to 1, any other dimension to 2. With scenario 11/A, year 22/B and period 33/C it gives
     * ("11_22_33", "A B C"). Slots never filled, or members not found, join as "null", and several
     * non-scenario, non-year dimensions overwrite slot 2 in list order.
     */
    public Pair<String, String> getUsertaskNodeKey(TaskRecordModel taskRecordModel) {
        List<TaskRecordModelFilterMemEntry> list = taskRecordModel.getTaskRecordModelFilterMemEntry();

        String[] members = new String[Math.max(3, list.size())];
        String[] ids = new String[Math.max(3, list.size())];
        for (TaskRecordModelFilterMemEntry member : list) {
            String dimNumber = member.getDimensionNumber();
            String membermodel = member.getDimensionMembermodel();
            Long memberId = member.getMemberId();
            IDNumberTreeNode memberNode = MemberReader.findMemberById(this.getModelId(), membermodel, memberId);
            if (null != memberNode) {
                int index = getFilterdimIndex(dimNumber);
                members[index] = memberNode.getName();
                ids[index] = String.valueOf(memberId);
            }
        }
        return Pair.onePair(String.join(ID_SEP, ids), String.join(" ", members));
    }

    private String getUsertaskinfoNodeName(UserTaskInfoModel usertaskinfo, TaskRecordModel recordModel, String showType) {
        String status = usertaskinfo.getStatus();
        // An empty status gives empty brackets in the node name.
        String statusName = StringUtils.isNotEmpty(status) ? TaskStatusEnum.getEnumByCode(status).getName() : "";
        String taskNumber = recordModel.getTaskTemplateModel().getNumber();
        String taskName = recordModel.getTaskTemplateModel().getName();
        StringBuilder taskInfo = new StringBuilder();
        // Show type "1" is name only, "2" is number only and "3" is both; any other value adds no
        // task text.
        switch (showType) {
            //1-仅任务名称
            case "1": {
                taskInfo.append(taskName).append(" ");
                break;
            }
            //仅任务编码
            case "2": {
                taskInfo.append(taskNumber).append(" ");
                break;
            }
            //任务编码+任务名称
            case "3": {
                taskInfo.append(taskNumber).append(" ").append(taskName).append(" ");
                break;
            }
        }
        // E.g. show type "3", number T01, name Close and activity Review give "[status] T01 Close
        // Review".
        return String.format("[%s] %s%s", statusName, taskInfo, usertaskinfo.getActivityModel().getActNameString());
    }


    private int getFilterdimIndex(String dimnumber) {
        if (Objects.equals(SysDimensionEnum.Scenario.getNumber(), dimnumber)) return 0;
        if (Objects.equals(SysDimensionEnum.Year.getNumber(), dimnumber)) return 1;
        // Every dimension other than scenario and year falls into the last slot.
        return 2;
    }


    private void sendMsgByClean() {

        // The "0" id tells the parent there is no selection: it receives usertaskinfoId 0, no
        // template ids and the NULL relevant operation.
        Map<String, Object> selectNode = new HashMap<>(1);
        selectNode.put("id", "0");
        sendMsgByClickTreeNode(selectNode);
    }


    private void sendMsgByClickTreeNode(Map<String, Object> selectNode) {

        //1.记录上一次选择的节点
        String usertaskinfoId = (String) selectNode.get("id");
        // Stored even for "0", so the next initTree has no old node to restore and falls back to
        // the first node.
        this.getPageCache().put(KEY_FOCUS_USERTASKINFO_ID, usertaskinfoId);
        //发送消息
        String relevantop = TaskRelaOperEnum.NULL.getCode();
        List<Long> templateIds;
        // Only a valid id loads the info and its activity's relevant operation and template ids;
        // otherwise the defaults above are sent.
        if (LongUtil.isvalidLong(usertaskinfoId)) {
            UserTaskInfoModel userTaskInfoModel = UserTaskInfoModel.dynToModel(Long.valueOf(usertaskinfoId));
            relevantop = userTaskInfoModel.getActivityModel().getRelevantop().getCode();
            templateIds = TaskRecordServiceHelper.getTaskRecordTemplateIds(this.getModelId(),
                    this.getUserTaskOrgId(), userTaskInfoModel, false);
        } else {
            templateIds = Collections.emptyList();
        }
        Map<String, Object> params = new HashMap<>(8);
        // Long.valueOf throws if the node id is not numeric.
        params.put("usertaskinfoId", Long.valueOf(usertaskinfoId));
        params.put("usertask_templateids", templateIds);
        params.put("SUB_PAGEID_USERTASK_REFRESH_FLAG", Boolean.FALSE.toString());
        params.put("usertask_relevantop", relevantop);
        this.sendMsg("bcm_usertasktree_clicktask", params);

    }

    private void sendMsgByCTStatus() {

        String isCTStatus = (String) this.getValue(CF_CTSTATUS);
        this.sendMsg("bcm_usertasktree_ctstatus", isCTStatus);

    }

    private void sendMsg(String operation, Object param) {

        // Every command goes from this page ("bcm_usertasktree") to "bcm_report_list", with the
        // operation naming the event.
        CommandParam backCom = new CommandParam("bcm_usertasktree", "bcm_report_list", operation, param);
        this.sendMsg(this.getView(), backCom);
    }


    private void focusTreeNode(TreeView tree, Map<String, Object> selectNode) {
        if (null == selectNode) {
            return;
        }

        // Rebuilds a TreeNode from the focus map's id, text and parentid so the tree can focus it
        // again.
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        tree.focusNode(node);
    }

    //循环表||非循环表
    private boolean isCycletable() {

        String seria = this.getPageCache().get(IS_CYCLETABLE);
        // Defaults to false when nothing is cached, matching refreshPage's default.
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : false;

    }

    //已完成||进行中
    private boolean isCTStatus() {

        String seria = this.getPageCache().get(IS_CTSTATUS);
        // Defaults to true when nothing is cached, matching refreshPage's default.
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : true;
    }

    //场景、年、周期ID
    private Map<String, Long> getDimF7IdMap() {
        String seria = this.getPageCache().get(DIMF7ID);
        // Returns an empty map when refreshPage has not cached the dimension ids.
        return StringUtils.isNotEmpty(seria) ? (Map<String, Long>) deSerializedBytes(seria) : Collections.emptyMap();
    }


}
