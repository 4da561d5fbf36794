package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.function.PentaConsumer;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.FormShowUtil;

/**
 * 
 *股权关系查询（主页面）
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
                              TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener { 
          
       /**
        * Toolbar keys that work without an organization selected in the tree. Any other key is
        * refused while the root node is focused.
        */
       private static final List<String> ORG_AGNOSTIC_WHITE_LIST = Lists.newArrayList("btn_mergemethod", "bar_invrelation", "set_invrelation",
				       "btn_relationlog","btn_exit");
    /**
     * Holds the description of the export now running. itemClick overwrites it before each
     * exportData call.
     */
    private String logDesc = "";

    @Override
    public void itemClick(ItemClickEvent evt) {
         super.itemClick(evt);
         String itemKey = evt.getItemKey();
         // Every button not in ORG_AGNOSTIC_WHITE_LIST needs a real organization, so when the tree
         // root is selected the click stops here. This covers save, refresh and import too.
         if (!ORG_AGNOSTIC_WHITE_LIST.contains(itemKey) && selectedIsRoot()) {
              getView().showErrorNotification(ResManager.loadKDString("请选择组织！", "InvRelationSearchPlugin_115", "fi-bcm-formplugin", new Object[0]));
              return;
         }
         if ("btn_save".equals(itemKey)) {
              if (!focusNodeWritePerm() || !checksNodePeriodOpen()) {
                   return;
              }
              // Both checks run before anything is shown, so the user sees the dynamic and static
              // ratio messages in one dialog.
              List<String> validateDynamicRs = validateDynamicStockRadio();
              List<String> validateStaticRs = validateStaticStockRadio();
              if (!validateDynamicRs.isEmpty() || !validateStaticRs.isEmpty()) {
                   List<String> validateMsg = new ArrayList<>(validateDynamicRs);
                   validateMsg.addAll(validateStaticRs);
                   showValidateMsg(getView(), validateMsg);
                   return;
              }
              // A true result means the merge structure failed validation and the save is
              // abandoned.
              if (validateMergeStruct()) {
                   return;
              }
              // On true, unsaved merge-source edits are thrown away by reloading "mergeentry" from
              // stored data before the tip is shown.
              if (validatorMergeData()) {
                   getModel().deleteEntryData("mergeentry");
                   loadMergeData();
                   getView().showTipNotification(ResManager.loadKDString("该组织的默认币已提交或已归档，不能修改合并数据来源。", "MergeDataSetListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              // The confirm opened here does not block. saveOp runs straight after, and the user's
              // answer arrives later through the "validateTemplationRef" callback.
              validateTemplationRef();
              saveOp();
         } else if ("btn_refresh".equals(itemKey)) {
              if (getDataChanged()) {
                   String msg = ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]);
                   getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshPage", this));
                   return;
              }
              refreshPage();
         } else if ("btn_recalculate".equals(itemKey)) {
              String selectedNodeId = (String)getPageCache().get("nodeSelected");
    
              // Recalculation needs a concrete organization: a missing, empty or root node id is
              // rejected.
              if (null == selectedNodeId || StringUtils.isEmpty(selectedNodeId) || ((AbstractTreeNode)TreeModel.toTreeModel(getPageCache(), "cache_treeentity").getRoot()).getId().equals(selectedNodeId)) {
                   getView().showTipNotification(ResManager.loadKDString("请选择重算的组织。", "InvRelationSearchPlugin_42", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              if (!InvRelationTypeHelper.haveUsingStaticRlt(getModelId())) {
                   getView().showTipNotification(ResManager.loadKDString("股权查询参数配置.预置持股类型或自定义持股类型不允许全空，至少需勾选1项。", "InvRelationSearchPlugin_61", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              FormShowParameter showParameter = new FormShowParameter();
              showParameter.setFormId("bcm_recalculateform");
              showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_recalculateform"));
              showParameter.getOpenStyle().setShowType(ShowType.Floating);
              FormShowUtil.openDynamicPage(getView(), "bcm_recalculateform", null, new CloseCallBack(this, "bcm_recalculateform"));
         } else if ("btn_mergemethod".equals(itemKey)) {
              if (null == getModel().getValue("model")) {
                   getView().showTipNotification(ResManager.loadKDString("请选择体系。", "InvRelationSearchPlugin_57", "fi-bcm-formplugin", new Object[0]));
                   return;
              }
              Map<String, Object> paramMap = new HashMap<>();
              paramMap.put("model", Long.valueOf(getModelId()));
              FormShowUtil.openDynamicPage(getView(), "bcm_methodsetting", paramMap, new CloseCallBack(this, "bcm_methodsetting"));
         } else if ("btn_import".equals(itemKey)) {
              String str = ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_invrelation", InvRelationSearchImportNewPlugin.class.getName(), str, "importdataback");
         } else if ("btn_export".equals(itemKey)) {
              String exportDesc = ResManager.loadKDString("导出（%1$s）", "InvRelationSearchPlugin_19", "fi-bcm-formplugin", new Object[0]);
              // The description must be set before each export, because two exports run back to
              // back with different labels.
              this.logDesc = String.format(exportDesc, new Object[] { ResManager.loadKDString("股权关系查询-静态股比", "InvRelationSearchPlugin_13", "fi-bcm-formplugin", new Object[0]) });
              super.exportData("bcm_invrelation", getQFilter());
              this.logDesc = String.format(exportDesc, new Object[] { ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]) });
              super.exportData("bcm_dynamicstockratio", getQfBuilder().toArray());
         } else if ("dyshareholdingimport".equals(itemKey)) {
              String selectedNodeId = (String)getPageCache().get("nodeSelected");
              Long selectedOrgId = Long.valueOf(LongUtil.toLong(selectedNodeId));
              String checkRs;
              if ((checkRs = checkF7(selectedOrgId)) != null) {
                   getView().showErrorNotification(checkRs);
                   return;
              }
              String str = ResManager.loadKDString("股权关系查询-动态股比", "InvRelationSearchPlugin_4", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_dynamicstockratio", "kd.fi.bcm.formplugin.invest.InvDynamicStockRadioImportPlugin", str, "importdataback");
         } else if ("structimport".equals(itemKey)) {
              String str = ResManager.loadKDString("合并架构信息", "InvRelationSearchPlugin_18", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_mergestructinfo", "kd.fi.bcm.formplugin.invest.MergeStructImportPlugin", str, "importdataback");
         } else if ("structexport".equals(itemKey)) {
              String title = ResManager.loadKDString("合并架构信息导出", "InvRelationSearchPlugin_52", "fi-bcm-formplugin", new Object[0]);
              FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "structexport_confirm"));
         } else if ("nodeimport".equals(itemKey)) {
              String str = ResManager.loadKDString("合并节点信息", "InvRelationSearchPlugin_50", "fi-bcm-formplugin", new Object[0]);
              super.invokeOperation("bcm_mergesetentity", "kd.fi.bcm.formplugin.invest.MergeNodeImportPlugin", str, "importdataback");
         } else if ("nodeexport".equals(itemKey)) {
              String title = ResManager.loadKDString("合并节点信息导出", "InvRelationSearchPlugin_51", "fi-bcm-formplugin", new Object[0]);
              FormShowUtil.openDynamicPage(getView(), title, "bcm_mergeinfoexport", null, new CloseCallBack(this, "nodeexport_confirm"));
         } else if ("btn_exit".equals(itemKey)) {
              // Both the plugin's own change flag and the model's flag count as unsaved data.
              if (getDataChanged() || getModel().getDataChanged()) {
                   getView().showConfirm(
                       ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]),
                       MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitTip", this));
              } else {
                   getView().close();
              }
         } else if (itemKey.startsWith("addentry")) {
              checkDim();
              addRow(itemKey);
         } else if (itemKey.startsWith("btn_linktemp")) {
              openTempList(itemKey);
         } else if ("btn_copydata".equals(itemKey)) {
              checkDim();
              // checkDim runs first. The title then reads names from year and period, so both are
              // expected to be filled.
              DynamicObject dyYear = (DynamicObject)getModel().getValue("year");
              DynamicObject dyPeriod = (DynamicObject)getModel().getValue("period");
              FormShowParameter showParameter = new FormShowParameter();
              showParameter.setFormId("bcm_mergestructcopy");
              String title = String.format(ResManager.loadKDString("从其他期间复制到%1$s%2$s", "InvRelationSearchPlugin_14",
                                                                   "fi-bcm-formplugin", new Object[0]), new Object[] { dyYear.getString("name"),
                              dyPeriod.getString("name") });
              Map<String, Object> paramMap = new HashMap<>();
              paramMap.put("model", Long.valueOf(getModelId()));
              paramMap.put("scenario", (Long)getModel().getValue("scenario_id"));
              paramMap.put("year", (Long)getModel().getValue("year_id"));
              paramMap.put("period", (Long)getModel().getValue("period_id"));
              FormShowUtil.openDynamicPage(getView(), title, "bcm_mergestructcopy", paramMap, new CloseCallBack(this, "bcm_mergestructcopy"));
         } else if ("showdelete100".equals(itemKey)) {
              openDeleteStockRadioList();
         } else if (itemKey.startsWith("showdelete")) {
              openDeleteList(itemKey);
         } else if ("bar_invrelation".equals(itemKey)) {
              openInvRelation();
         } else if ("set_invrelation".equals(itemKey)) {
              openInvRelation();
         } else if ("btn_relationlog".equals(itemKey)) {
              ListShowParameter listShowParameter = new ListShowParameter();
              listShowParameter.setFormId("bcm_invrelationloglist");
              IFormView parentView = getView().getParentView();
              // The log list opens in the parent view when one exists, otherwise in this view.
              openPage(listShowParameter, parentView == null ? getView() : parentView);
         }
    }

    @Override
    public void writeOperationLog(String opName, String result) {
         String operationExport = getOperationExport();
         // Only the export operation gets the extra context logging; every other operation uses
         // the base behaviour.
         if (!operationExport.equals(opName)) {
              super.writeOperationLog(opName, result);
              return;
         }
         // If any of model, scenario, year, period or the selected node is missing, consumerF7
         // skips the call and nothing is logged.
         consumerF7((model, scenario, year, period, selectedNodeId) -> _lambda$writeOperationLog$9(opName, result,
                   model, scenario, year, period, selectedNodeId));
    }

      
    /**
     * Passes the current model, scenario, year, period and selected node id to the consumer only
     * when all five are present. Otherwise it does nothing.
     */
    private void consumerF7(PentaConsumer<DynamicObject, DynamicObject, DynamicObject, DynamicObject, String> consumer) {
         String selectedNodeId = (String)getPageCache().get("nodeSelected");
         DynamicObject model = (DynamicObject)getModel().getValue("model");
         DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
         DynamicObject year = (DynamicObject)getModel().getValue("year");
         DynamicObject period = (DynamicObject)getModel().getValue("period");
         if (Objects.nonNull(model) && Objects.nonNull(scenario) && Objects.nonNull(year) && Objects.nonNull(period) && Objects.nonNull(selectedNodeId)) {
              consumer.accept(model, scenario, year, period, selectedNodeId);
         }
    }
    
    /**
     * One log service is shared by saveData and saveDynamicStockRadio, and its logs are written
     * once, after all four saves. The dirty flag is cleared last, so an exception in any earlier
     * step leaves the page marked as changed.
     */
    private void saveOp() {
         InvRelationLogService logService = getInvRelationLogService();
         saveData(logService);
         saveMergeDataSet();
         saveMergeStructInfo();
         saveDynamicStockRadio(logService);
         logService.saveLogs(InvRelationLogService.OperationEnum.PAGE_SAVE);
         rebuildList();
         getModel().setDataChanged(false);
    }
    
    /**
     * 
     *投资对已关联的权益抵销模板不是其当前变更类型的模板时，提示"***-->***投资对已关联变更类型为***的权益抵销模板"，
     * 并询问是否清除该关联。
     */
    private void validateTemplationRef() {
         DynamicObjectCollection rows = getModel().getEntryEntity("entryentity100");
         Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);

         StringJoiner msgStr = new StringJoiner("\n");

         rows.stream().forEach(row -> {
              String linktempids = row.getString("linktempid100");
              if (StringUtils.isBlank(linktempids)) {

                   return;
              }
              String[] ids = linktempids.split(";");
              Set<Long> idsets = (Set)Arrays.stream(ids).map(id -> Long.valueOf(LongUtil.toLong(id))).collect(Collectors.toSet());
              String changetype = row.getString("changetype.number");
              String shareholder = row.getString("shareholder100.number");
              String investeecompany = row.getString("investeecompany100.number");

              idsets.stream().forEach(id -> {
                   DynamicObject temp = (DynamicObject)tempsMap.get(id);
                   if (!InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized"))
                                   || StringUtils.isBlank(changetype) || !changetype.equals(temp.getString("invrelatypebase.number"))) {
                        String msg = String.format(ResManager.loadKDString("%1$s-->%2$s投资对已关联变更类型为%3$s的权益抵销模板,", "InvRelationSearchPlugin_112", "fi-bcm-formplugin", new Object[0]), new Object[] { shareholder,
                                        investeecompany, temp.getString("invrelatypebase.number") });
                        msgStr.add(msg);
                   }
              });
         });
         // A StringJoiner with no entries gives an empty string, so the confirm appears only if at
         // least one mismatch was found.
         if (!StringUtils.isBlank(msgStr.toString())) {
              msgStr.add(ResManager.loadKDString("是否清除该关联？", "InvRelationSearchPlugin_113", "fi-bcm-formplugin", new Object[0]));
              getView().showConfirm(msgStr.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("validateTemplationRef", this));
         }
    }
    
    /**
     * Uses the same match rule as validateTemplationRef and must stay in step with it. Each row
     * keeps only the matching templates, with ids rewritten ";"-joined and bill numbers
     * ","-joined. A row where nothing matches ends up with both fields empty.
     */
    private void clearNotRefTemplation() {
         DynamicObjectCollection rows = getModel().getEntryEntity("entryentity100");
         Map<Long, DynamicObject> tempsMap = getTemplationMap(rows);
         rows.stream().forEach(row -> {
              String linktempids = row.getString("linktempid100");
              if (StringUtils.isBlank(linktempids)) {
                   return;
              }
              String[] ids = linktempids.split(";");
              Set<Long> idsets = (Set)Arrays.stream(ids).map(id -> Long.valueOf(LongUtil.toLong(id))).collect(Collectors.toSet());
              String changetype = row.getString("changetype.number");
              StringJoiner linkNums = new StringJoiner(",");
              StringJoiner linkIds = new StringJoiner(";");
              idsets.stream().forEach(id -> {
                   DynamicObject temp = (DynamicObject)tempsMap.get(id);
                   if (!InvRelationTypeConstant.CatalogEnum.change_type.getCode().equals(temp.getString("invrelatypebase.categorized"))
                                   || StringUtils.isBlank(changetype) || !changetype.equals(temp.getString("invrelatypebase.number"))) {
                        return;
                   }
            
                   linkNums.add(temp.getString("billno"));
                   linkIds.add(String.valueOf(temp.getLong("id")));
              });
              row.set("linktempid100", linkIds.toString());
              row.set("linktemptxt100", linkNums.toString());
         });
    }
    
    /**
     * Gathers the ids from all rows into one set so a single query loads every template. Blank
     * link fields are skipped.
     */
    private Map<Long, DynamicObject> getTemplationMap(DynamicObjectCollection rows) {
         Set<Long> tempIds = new HashSet<>(16);
         rows.stream().forEach(row -> {
              String linktempids = row.getString("linktempid100");
              if (StringUtils.isBlank(linktempids)) {

                   return;
              }
              String[] ids = linktempids.split(";");
              Set<Long> idsets = (Set)Arrays.stream(ids).map(id -> Long.valueOf(LongUtil.toLong(id))).collect(Collectors.toSet());
              tempIds.addAll(idsets);
         });

         DynamicObjectCollection temps = QueryServiceHelper.query("bcm_invelimtemplate", "id,billno,invrelatypebase,invrelatypebase.id,invrelatypebase.number,invrelatypebase.categorized", new QFilter[] { new QFilter("id", "in", tempIds) }); 
         
         // If the query returns the same id twice, the first record is kept.
         Map<Long, DynamicObject> tempsMap = (Map)temps.stream().collect(Collectors.toMap(k -> Long.valueOf(k.getLong("id")), v -> v, (v1, v2) ->v1));
         return tempsMap;
    }
       
    /**
     * Builds the log context from the current model, scenario, year, period and selected node. The
     * node id is mapped through getEntityBaseMemberId before use.
     */
    private InvRelationLogService getInvRelationLogService() {
            DynamicObject modelDy = (DynamicObject)getModel().getValue("model");
            DynamicObject scenario = (DynamicObject)getModel().getValue("scenario");
            DynamicObject year = (DynamicObject)getModel().getValue("year");
            DynamicObject period = (DynamicObject)getModel().getValue("period");
            String orgIdStr = (String)getPageCache().get("nodeSelected");
            // Long.parseLong throws NumberFormatException when no node id is cached or the id is
            // not numeric.
            long orgId = Long.parseLong(orgIdStr);

        InvRelationLogContext ctx = new InvRelationLogContext(modelDy.getLong("id"),
        		 scenario.getLong("id"), year.getLong("id"), period.getLong("id"), 
        		 getEntityBaseMemberId(orgId));
        InvRelationLogService logService = InvRelationLogService.logWithStaticChange(ctx);
        return logService;
    }
}
