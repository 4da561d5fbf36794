/*
 * Drives a report-processing page on top of the multi-tab report base class: it picks which
 * toolbar buttons show, handles toolbar and context-menu actions, and runs the save, collection,
 * adjustment and locking flows. The branch taken depends on two things: the "processtype" custom
 * parameter and whether the current entity is a non-leaf node (isCsl). Saves split in two. For a
 * non-leaf entity whose audit trail resolves to ATTotal, the spread JSON is fetched from the
 * client and finished in actionSaveSpreadJson. Every other save goes to the base class, and
 * CSTE/EntityInput data is then copied on by run scripts. State passes between calls through
 * page-cache flags (notSave, tabkey_selected, readytoselect, the OLD_DATA snapshot, lock keys) and
 * ThreadCache entries (save2refresh, Offset, isTop). An edit mutex keyed on org, template,
 * scenario, year, period and currency is requested on dimension change and tab switch, and
 * released when the page is released.
 */
package kd.fi.bcm.formplugin.report.csl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.model.SelectCell;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.AnalysisMemberUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;

/**
 * @see kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin
 */
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage {
    /**
     * TXT, NUMBER and NUMBER_UNLEAF are the three group keys of the map built by getAllData and
     * read by doCleanData. They hold text cells, numeric cells whose members are all leaf, and
     * numeric cells with at least one non-leaf or label member.
     */
    private static final String TXT = "txt";
    private static final String NUMBER = "number";
    private static final String NUMBER_UNLEAF = "number_unleaf";
    /**
     * Page-cache key under which anchor stores the serialized getAllData snapshot; it is written
     * only when isCsl is true.
     */
    private static final String OLD_DATA = "oldData";
    /**
     * Page-cache key holding the tab the user tried to switch to while the save confirmation is
     * open; afterSwitchChangeValue consumes it and selects that tab.
     */
    private static final String READYTOSELECT = "readytoselect";
    private static final String BTN_SCHEMECOLLECT = "btn_schemecollect";
    private static final String BTN_COLLECT = "btn_collect";
    /**
     * Keys passed to TemplateFloatUtil.isTrue in afterLoadReport; they decide whether the text
     * float area and the null-or-zero float area are hidden.
     */
    private static final String ISHIDEFLOATTEXT ="isHideText";
    private static final String ISHIDEFLOATNULLORZERO="isHideNullOrZero";
    /**
     * Currency members that dealCurrencyByProcess replaces with the concrete currency returned by
     * TransMemberUtil for the current process.
     */
    private static final List<String> SYSCURRENCY = Arrays.asList("PC","EC","DC");
    /**
     * Processes for which tableAdjust is allowed; checked against the common Process member and,
     * when Process sits on rows or columns, against each selected cell.
     */
    private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt","ERpt","IRpt","Rpt");
    /**
     * ChangeType members that stop tableAdjust when they appear in the common members.
     */
    private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");
    private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
    /**
     * User-object key marking a cell as part of an extension row; its value identifies the row,
     * and tableAdjust treats the value "0" as no usable row.
     */
    private static final String EXTROWPKID = "extrowpkid";
    private static final String EXT_MODEL_NUMBER = "extModelNumber";
    private static final String EXT_COLS = "extModelExtColsNumber";
    /**
     * Page-cache key for the tab that was selected before a CSL tab switch; if the save triggered
     * by that switch fails, actionSaveSpreadJson re-activates this tab.
     */
    private static final String TABKEY_LASTSELECTED = "tabkey_lastselected";
    /**
     * One-shot flag: when "true", the next reportTabSelected call removes it and returns at once.
     * It is set before actionSaveSpreadJson re-activates the previous tab, so that programmatic
     * switch is not handled as a user switch.
     */
    private static final String FIRE_TAB_SELECT_LISTENER = "isNotFireTabSelectListener";
    /**
     * Set to "true" when requestMutex fails; while it is set, releaseOldMutexLock releases
     * nothing.
     */
    private static final String PAGECACHE_LOCKED = "pageCache_locked";
    /**
     * Suffix appended to page id and template number to build the key under which the held mutex
     * key is stored in the main view's page cache.
     */
    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    /**
     * Every toolbar button this plugin manages. initBtnState hides all of them first, then shows
     * either the rpt set or the cs set.
     */
    private static final String[] all = {"btn_mergeext", "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt",
            "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "query_export",
            "btn_more_normal", "btn_calculate", "btn_modify", "btn_offset", "btn_refresh", "btn_more"};
    /**
     * Buttons shown for a plain report: processtype not "rpt" on a non-leaf entity, and not CSTE.
     */
    private static final String[] rpt = {"btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "btn_more_normal", "btn_refresh", "btn_viewversioindata"};
    /**
     * Buttons shown for a non-leaf entity or CSTE. configControl then adjusts btn_save,
     * btn_modify, btn_offset and the collect button.
     */
    private static final String[] cs = {"btn_mergeext", "btn_save", "btn_offset", "btn_refresh", "btn_more", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "btn_viewversioindata"};

    /**
     * Returns the view's entity id with a suffix chosen by the "processtype" custom parameter,
     * e.g. entity id X with "cste" gives "X_cste" and with "query" gives "X_query"; any other
     * value, or no parameter, returns X unchanged.
     */
    @Override
    public String getPermEntityId() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        String entityId = getView().getEntityId();
        if (type != null) {
            if ("cste".equals(type.toString())) {
                entityId = entityId + "_cste";
            } else if ("query".equals(type.toString())) {
                entityId = entityId + "_query";
            }
        }
        return entityId;
    }

    /**
     * True only when processtype is "rpt" and the current entity is not a leaf node. Most branches
     * in this class (default process, anchoring, save path, auto-offset rules) key off this value.
     */
    @Override
    protected boolean isCsl() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "rpt".equals(type.toString()) && !isLeafNodeOfEntity();
        }
        return false;
    }

    @Override
    protected void refreshReport() {
        // 保存后触发的刷新不关闭数据集缓存
        if (!ThreadCache.exists("save2refresh")) {
            // Closing the dataset cache drops cursors and cached datasets, so a refresh right
            // after a save (marked by save2refresh in actionSaveSpreadJson) keeps them for reuse.
            closeDataSetCache();
        }
        super.refreshReport();
        // Button visibility and save enablement are recomputed after every refresh because they
        // depend on the entity, process and read-only state of the reloaded report.
        initBtnState();
        setSaveBtnEnabe();
        // Rows and columns left without data are cleared first, and the sequence column is
        // regenerated afterwards. Formula values are then written back into the data.
        AutoFloatLogicImpl.clearNoDataRC(getSpreadModel(), this);
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel());
        updateFrontFormulaToData();
        // 裁剪表格多余的行列
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isCutTable")) {
            // The sheet keeps 10 spare rows and 5 spare columns beyond its used size. For example,
            // with 120 used rows and 12 used columns, deletion starts at row 130 and column 17.
            // The fixed 2000 and 52 are the second arguments passed to the client deletions.
            int maxRowCount = getEffectiveSheet().getMaxRowCount() + 10;
            int maxColumnCount = getEffectiveSheet().getMaxColumnCount() + 5;
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
            easyInvoker.batchDelCol(maxColumnCount, 52);
            easyInvoker.batchDelRow(maxRowCount, 2000);
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Released after the base close handling so datasets held for this page are not left open.
        closeDataSetCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The open-report lock is taken per page id and released in the finally block even
            // when loading throws. Any exception is rethrown as KDBizException carrying the first
            // cause message, with 30 passed as the limit argument.
            BcmDLockUtil.lockOpenReport(getView().getPageId());
            super.afterCreateNewData(e);
            if (ConfigServiceHelper.isHwApp()) {
                this.getView().setVisible(false, "reporttab");
            }
            // Builds busy-tip metadata for btn_save: a timeout entry with time 1 that applies to
            // itemClick, plus controlLoading true. The map is applied to the button through
            // updateControlMetadata.
            Map<String, Object> btnMetadataMap = Maps.newHashMap();
            Map<String, Object> timeout = Maps.newHashMap();
            Map<String, Object> busyTip = Maps.newHashMap();
            timeout.put("time", 1);
            timeout.put("methods", Lists.newArrayList("itemClick"));
            busyTip.put("timeout", timeout);
            btnMetadataMap.put("busyTip", busyTip);
            btnMetadataMap.put("controlLoading", true);
            getView().updateControlMetadata("btn_save", btnMetadataMap);
            // The dimension panel visibility comes from the isShowDim setting and defaults to
            // visible.
            setDimVisible(isVisible("isShowDim", true));
            // 隐藏拓展相关按钮
            if (isRPT()) {
                // The extension sync and show-more buttons are hidden for the RPT application;
                // btn_offset is hidden in all cases.
                hideBtn("btn_extdata2olap", "ext_showmore");
            }
            hideBtn("btn_offset");
        } catch (Exception ex) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex,30));
        } finally {
            BcmDLockUtil.unLockOpenReport(getView().getPageId());
        }
    }

    /**
     * 判断当前审计线索成员是否为ATTotal
     */
    private boolean isATTotal() {
        // Reads the audit trail member number straight from the spread filter; returns false when
        // it is anything other than ATTotal, including when it is absent.
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        return "ATTotal".equals(audi);
    }

    /**
     * Like isATTotal, but first swaps the filter member for its associated storage member when one
     * is configured. For example, if member A is associated to ATTotal, isATTotal is false but
     * this returns true, so saving follows the ATTotal path.
     */
    private boolean isATTotal4Save(){
        String audi = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // 存在关联存储成员时取关联成员
        Table<String, String, String> table = AssoStorageMemUtil.getAllAssoMembers(getModelNumber());
        if (table.get(DimTypesEnum.AUDITTRIAL.getNumber(),audi) != null){
            audi = table.get(DimTypesEnum.AUDITTRIAL.getNumber(),audi);
        }
        return "ATTotal".equals(audi);
    }

    @Override
    protected DynamicObject getProcessDefaultMember() {
        // For a non-leaf entity the default process is EIRpt, loaded from the current model's
        // process tree; other cases use the base default.
        if (isCsl()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add("number", "=", "EIRpt");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", qf.toArray());
            return dyna;
        } else {
            return super.getProcessDefaultMember();
        }
    }

    @Override
    protected DynamicObject getAuditTrialDefaultMember() {
        // For CSTE the default audit trail member is EntityInput of the current model, loaded with
        // only id, number, name and dimension.
        if (isCSTE()) {
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", getModelId());
            qf.add("number", "=", "EntityInput");
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
            return dyna;
        } else {
            return super.getAuditTrialDefaultMember();
        }
    }


    /**
     * Called only from the cs branch of initBtnState. It keeps save enabled, disables modify,
     * hides offset, and shows the collect button only for CSTE.
     */
    private void configControl() {
        setRPTEnable(true, "btn_save");
        setRPTEnable(false, "btn_modify"); // cs 禁止修改
        hideBtn("btn_offset");
        getView().setVisible(isCSTE(), BTN_COLLECT);
    }

    /**
     * 报表加载后
     */
    @Override
    protected void afterLoadReport() {
        // With no entity selected, nothing is loaded, including the base handling and the OLD_DATA
        // snapshot.
        if (noEntity()) {
            return;
        }
        super.afterLoadReport();
        // The snapshot is taken right after load so the stored OLD_DATA reflects the values as
        // loaded.
        anchor();
        // The all-float area is always hidden after load. The text and null-or-zero float areas
        // are hidden only when the model's float settings enable them.
        FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);
        if(TemplateFloatUtil.isTrue(ISHIDEFLOATTEXT,false,getApplicationType(),String.valueOf(getModelId()))){
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", this.getClientViewProxy(), false);
        }
        if(TemplateFloatUtil.isTrue(ISHIDEFLOATNULLORZERO,false,getApplicationType(),String.valueOf(getModelId()))){
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", this.getClientViewProxy(), false);
        }
    }


    /**
     * 初始化按钮状态
     */
    @Override
    protected void initBtnState() {
        // Without an entity the whole toolbar is hidden and no other button rule is applied.
        if (noEntity()) {
            getView().setVisible(false, "toolbarap"); // 无组织时隐藏工具栏
            return;
        }
        getView().setVisible(true, "toolbarap");
        // The order matters: every managed button is hidden, the rpt or cs set is shown, then the
        // base class adjusts. Read-only, blacklist and application rules run after the base call,
        // so they have the last word.
        if (!isCsl() && !isCSTE()) {
            getView().setVisible(false, all);
            getView().setVisible(true, rpt);
        } else {
            getView().setVisible(false, all);
            getView().setVisible(true, cs);
            // Data collection shows in the cs branch only when either the isConInput or the
            // isConInputWithOutDim model parameter is on.
            if ((ConfigServiceHelper.getBoolParam(getModelId(), "isConInput") || ConfigServiceHelper.getBoolParam(getModelId(),"isConInputWithOutDim"))) {
                getView().setVisible(true, "btn_datacollect");
            }
            configControl();
        }
        getView().setVisible(false, "ebimport", "ebexport", "btn_datatrace");
        super.initBtnState();
        // For a read-only organisation, the edit and batch actions are disabled after the base
        // call so they stay disabled whatever the base set.
        boolean isOnlyRead = isOrgRead();
        if (isOnlyRead) {
            setRPTEnable(false, "btn_save", "btn_batchoprt", "btn_allcomplete", "btn_allweaving", "btn_allcommit",
                    "btn_allback", "btn_allclean", "btn_ybcarried", "allclean", "floatmember", "btn_ybcarried", BTN_SCHEMECOLLECT,
                    "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview", "btn_copyhis"); //只读时禁用
        }
        // Feature blacklist checks hide conversion (CMTra), scheme collection (CMMI) and
        // open-in-Excel (CMlist) when those features are listed.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            getView().setVisible(false, "btn_convert");
        }

        if(BlackListUtils.hasFeatureInCm("CMMI")){
            getView().setVisible(false, BTN_SCHEMECOLLECT);
        }

        if(BlackListUtils.hasFeatureInCm("CMlist")){
            getView().setVisible(false, new String[]{"btn_openexcel"});
        }

        if (ConfigServiceHelper.isHwApp()) {
            getView().setVisible(false, "btn_datacollect", "linkquery", "btn_ybcarried", "btn_copyhis", "btn_convert");
            getView().setVisible(false, "btn_batchoprt");
        } else {
            getView().setVisible(false, "btn_link_integration");
        }

        //判断是否显示公式取数日志
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(getTemplateModel(),orgId);
        //未开启新个人模板或组织已有个人模板数据时隐藏
        if(!ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate") || (orgTemplate!=null && !StringUtils.isEmpty(orgTemplate.getString("data")))){
            getView().setVisible(false,"bar_formulalogview");
        }

        String bizAppId = getBizAppId();

        // The analysis helper button is hidden when the page runs under the RPT application.
        if(StringUtil.equals(bizAppId,ApplicationTypeEnum.RPT.getAppnum())){
            getView().setVisible(false,new String[]{"btn_analysishelper"});
        }
    }

    /**
     * 维度跳转前，若数据区域的值会被修改，则还原为原值并取消跳转
     */
    @Override
    protected boolean checkbyRedirectMembers(NotifyEvent e) {
        // Returns true and cancels the redirect only when some posted cells had to be put back to
        // their stored values; otherwise returns false and the redirect goes ahead.
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        // Starts start at 1000000 and ends at 0, so the first posted cell replaces all four. For
        // example, cells at (r3,c2) and (r5,c4) give rows 3..5 and columns 2..4.
        Recorder<Integer> x_start = new Recorder<>(1000000);
        Recorder<Integer> x_end = new Recorder<>(0);
        Recorder<Integer> y_start = new Recorder<>(1000000);
        Recorder<Integer> y_end = new Recorder<>(0);
        data.getValues().stream().forEach(c -> {
            x_start.setRecord(Math.min((Integer) c.get("c"), x_start.getRecord()));
            y_start.setRecord(Math.min((Integer) c.get("r"), y_start.getRecord()));
            x_end.setRecord(Math.max((Integer) c.get("c"), x_end.getRecord()));
            y_end.setRecord(Math.max((Integer) c.get("r"), y_end.getRecord()));
        });
        // The area is found from the top-left posted cell. If that cell lies outside any data
        // area, or inside an extension area, the redirect is not checked.
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(y_start.getRecord(), x_start.getRecord());
        if (ps == null || ps.getExtendInfo() != null) {
            return false;
        }
        reportStyleHandle.setRangeModel(new RangeModel(x_start.getRecord(), x_end.getRecord(), y_start.getRecord(), y_end.getRecord()));
        // statusControlRedirect returns the cells in the range whose edited values must be
        // reverted.
        List<Map<String, Object>> cells = reportStyleHandle.statusControlRedirect(false, true);
        if (!cells.isEmpty()) {
            // Stored values are scaled to the display unit by dividing by 10^unitSize. For
            // example, unitSize 3 turns 12500 into 12.5. Dividing by a power of ten always ends,
            // so BigDecimal.divide needs no rounding mode here.
            int unitSize = getReportUnitInfo();
            BigDecimal unit = BigDecimal.TEN.pow(unitSize);
            List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
            for (Map<String, Object> cell : cells) {
                Integer r = (Integer) cell.get("r");
                Integer c = (Integer) cell.get("c");
                Cell sCell = getEffectiveSheet().getCell(r, c);
                // Cells with an Excel-only formula are skipped. So are cells with no react member
                // when the filter has no react fix member either, since redirecting does not
                // change them.
                if ((sCell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sCell.getFormula())) || (!sCell.hasReactMember() && !getSpreadModel().getFilter().isHasReactFixMember())) {
                    continue;
                }
                Object value = sCell.getValue();
                LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                cellMap.put("r", r);
                cellMap.put("c", c);
                // Only numeric DEFAULT or CURRENCY cells are rescaled; text, non-numeric strings
                // and unit 0 pass the value through unchanged.
                if (unitSize != 0 && value != null
                        && (getCellDataType(sCell) == DataTypeEnum.DEFAULT || getCellDataType(sCell) == DataTypeEnum.CURRENCY)
                        && StringUtil.checkNumber(value.toString())) {
                    if (value instanceof String) {
                        cellMap.put("v", new BigDecimal(value.toString()).divide(unit));
                    } else {
                        cellMap.put("v", ((BigDecimal) value).divide(unit));
                    }
                } else {
                    cellMap.put("v", value);
                }
                clearvalues.add(cellMap);
            }
            // When at least one cell was reverted, the old values are pushed to the client and the
            // triggering event is cancelled.
            if (!clearvalues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
                e.setCancel(true);
                return true;
            }
        }
        return false;
    }

    @Override
    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    /**
     * 执行刷新数据逻辑
     */
    @Override
    protected void actionRefresh() {
        super.actionRefresh();
        // The snapshot is re-taken after each refresh so it matches the values now shown.
        anchor();
    }

    @Override
    protected void itemClickFresh() {
        // When the page carries isTop, "0" is put into ThreadCache for the refresh. The close and
        // convert confirmation flags are removed so the refresh does not act on them.
        if (getPageCache().get("isTop") != null) {
            ThreadCache.put("isTop", "0");
        }
        getPageCache().remove("isClosePageConfirm");
        getPageCache().remove("before_convert_change_confirm");
        refresh();
        setICMemeberBackgroundColor();
        controlSpreadStyle(null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base class handles the click first; the switch below adds only this page's actions,
        // and unknown keys fall to default.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_refresh":
                itemClickFresh();
                break;
            case "btn_modify":
                // Re-switches to the tab already recorded as selected and reloads the report,
                // which rebuilds it from its template.
                super.switchTab(getPageCache().get("tabkey_selected"));
                super.loadReport();
                break;
            case "btn_offset":
                // Offset deletion is allowed only when the model has an audit trail dimension and
                // the current member is ATTotal; otherwise the user is told to switch.
                if (isExistAuditTrailDimension() && isATTotal()) {
                    // The Offset flag in ThreadCache marks the coming refresh as an offset pass.
                    // The cached spread model is discarded in both caches so the rebuild starts
                    // from the template's report JSON and data.
                    ThreadCache.put("Offset", true);
                    getPageCache().remove(KEY_SPREAD_MODEL);
                    ThreadCache.remove(KEY_SPREAD_MODEL);
                    getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(), getTemplateModel().getRptData());
                    getCurrentTabModel().cache();
                    SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
                    // The rebuilt spread keeps the current filter and the dataunit of the old
                    // sheet, so members and scaling match what the user saw.
                    newsm.setFilter(getSpreadModel().getFilter());
                    // 传递数量单位信息
                    newsm.getBook().getSheet(0).getUserObject().put("dataunit",getEffectiveSheet().getUserObject("dataunit"));
                    spread = newsm;
                    reloadReportSchema();
                    refreshReport();
                    updateClientSpreadValues();
                    // The success message is chosen by whether a "cwp" entry was placed in
                    // ThreadCache during the refresh; without it the user is told there were no
                    // offset rows to delete.
                    if(ThreadCache.get("cwp") != null){
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","CslReportProcessPlugin_3", "fi-bcm-formplugin"));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前报表没有指定抵销列或不存在可删除的已抵销行。","CslReportProcessPlugin_4", "fi-bcm-formplugin"));
                    }
                    anchor();
                    break;
                } else {
                    // 非数据汇总页签
                    getView().showTipNotification(ResManager.loadKDString("请先切换到数据汇总","CslReportProcessPlugin_5", "fi-bcm-formplugin"));
                }
                break;
            case "btn_allclean":
                actionAllClean();
                break;
            case BTN_SCHEMECOLLECT:
            case BTN_COLLECT:
                actionSchemeCollect();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "bar_formulalogview":
                beforeShowFormulaLogView();
                break;
            case "bar_cvtformulaview":
                beforeShowCvtFormulaView();
                break;
            case "ext_showmore": //拓展展示更多
                extDataShowMore();
                break;
            case "btn_extdata2olap": //拓展同步多维
                // Extension sync is refused when the data period is closed or not open, or the
                // consolidation flow is submitted or archived. Non-extension reports return
                // silently.
                if (checkPeriodCanNotSave()) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (checkECSubmitStatus()) {
                    getView().showTipNotification(ResManager.loadKDString("智能合并流程状态已提交或已归档，无法进行操作。"
                            , "CslReportProcessPlugin_293", "fi-bcm-formplugin"));
                    return;
                }

                if (!isExtReport()) {
                    return;
                }
                execExtData2OlapBizRule();
                refresh();
                getView().showSuccessNotification(ResManager.loadKDString("执行完成，可在规则执行情况中查看日志。",
                        "CslReportProcessPlugin_294", "fi-bcm-formplugin"));
                break;
            case "btn_analysishelper":
                    openAnalysisHelperView(false);
                break;
            case "btn_openexcel":
                getView().showTipNotification(ResManager.loadKDString("请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。",
                        "ReportListPlugin_90", "fi-bcm-formplugin"));
                // Builds the report JSON for the current template only and downloads the URL that
                // EPMUtils produces for it.
                JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
                getView().download(epmUrl);
                break;
            case "btn_mergeext"://数据汇总
                extTY();
                break;
            case "btn_saveversion": //表样数据保存版本
                beforeshowReportVersionSaveView();
                break;
            case "btn_viewversioindata": //表样数据查看版本
                showReportVersionView();
                break;
            default:
                break;
        }
        // After any toolbar action, the attachment panel is redrawn if the annotation tab
        // currently shows attachments.
        Tab reporttab = getControl("annotatetab");
        if ("attachment".equals(reporttab.getCurrentTab())) {
            showAttachmentPanel();
        }
    }

    private void extDataShowMore() {
        // The next page of extension data is loaded at the selected start cell.
        int r = getSpreadSelector().getStartRow();
        int c = getSpreadSelector().getStartCol();
        //展示更多时提示数据加载中请稍后
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(this.getClientViewProxy(), "report", this.getView());
        viewHandle.setPlugin(this);
        String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(), getTemplateModel(), viewHandle);
        modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
        // Old sequence info is cleared before paging, and the sequence column is regenerated
        // afterwards. Only the changed sequence cells are pushed to the client.
        AutoFloatUtil.clearOldSeqInfo(getSpreadModel());
        modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), getSpreadModel(), r, c, getOrgRelaMembSupplier());
        //显示更多处理完数据后重新生成序号列
        List<Map<String, Object>> maps = AutoFloatUtil.reGenerateSeqCol(getSpreadModel());
        if(CollectionUtils.isNotEmpty(maps)){
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", maps);
        }
        // The spread model is cached before styles are re-applied, so the status handler and later
        // requests read the extended model.
        cacheSpreadModel();
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();
        this.getView().hideLoading();
    }





    @Override
    protected boolean isExtReport() {
        boolean isExtReport = false;
        // True when the template saves by dimension and at least one area has extension info;
        // plain templates and models without an area manager return false.
        if (getTemplateModel().isSaveByDim() && getSpreadModel().getAreaManager() != null) {
            // 是多维模板，并且存在拓展区域
            for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    isExtReport = true;
                }
            }
        }
        return isExtReport;
    }

    @Override
    protected boolean isCanClearExtReport() {
        // 录入类审计线索成员
        Set<String> inputATs = Sets.newHashSet("EntityInput", "DataCollection");
        // 获取当前模型下的所有审计线索成员
        DynamicObjectCollection atDoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", getModelId())});
        //数据来源为表式调整的审计线索成员
        Set<String> cwpAt = atDoc.stream().filter(d -> d.getString("datasource").equals(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m -> m.getString("number")).collect(Collectors.toSet());
        // 获取当前公共维度成员信息
        Map<DimTypesEnum, Object> commonIdParams = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        Map<String, String> commonMemberMap = getCommonMemberMap();
        Long orgId = (Long) commonIdParams.get(DimTypesEnum.ENTITY);
        Long sceneId = (Long) commonIdParams.get(DimTypesEnum.SCENARIO);
        Long yearId = (Long) commonIdParams.get(DimTypesEnum.YEAR);
        Long periodId = (Long) commonIdParams.get(DimTypesEnum.PERIOD);
        String currencyNum = (String) commonNumParams.get(DimTypesEnum.CURRENCY);
        String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
        //币别为EC或DC时转换为实际币别
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNumber, currencyNum, yearId, periodId);
            currencyNum = pair.p2;
        }
        //组织是否自动折算
        boolean isAutoConvert = (Boolean) ExchangeQueryService.queryOrgRate(getModelId(), orgId, sceneId, yearId, periodId).get("isautoconvert");
        String at = commonMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String entyNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(getModelNumber(), entyNum);
        // isEC means the resolved currency equals the entity's own currency. The pair computed
        // next, with year and period 0, is used only by the RAdj rule.
        boolean isEC = currencyNum.equals(orgNode.getCurrency());
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId,processNumber, currencyNum,0L,0L);
        boolean isPOrg = isLeafOrLabel(DimTypesEnum.ENTITY.getNumber(), entyNum);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                //判断当前拓展模型是否参与合并
                String extGroup = positionInfo.getExtendInfo().getExtGroup();
                QFilter modelQF = new QFilter("model.id", "=", getModelId());
                QFilter numQF = new QFilter("number", "=", extGroup);
                // Whether the extension group takes part in consolidation is read from its
                // structure record for each extension area.
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "isparticipmerge", new QFilter[]{modelQF, numQF});
                boolean isInMerge = dy.getBoolean("isparticipmerge");
                //是否可整表清除
                boolean isCanCLear = false;
                // Clear is allowed in these cases. EIRpt in the organisation currency under an
                // input audit trail: always for a non-leaf org, and for a leaf or label org only
                // if the group is not in consolidation. IRpt in another currency under an input
                // audit trail: always for a non-leaf org, and for a leaf org only if also not
                // auto-converted and not in consolidation. Example: a leaf org, EIRpt, own
                // currency, EntityInput, isparticipmerge true is blocked.
                if (!isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at)) {
                    isCanCLear = true;
                }
                if (isPOrg && "EIRpt".equals(processNumber) && isEC && inputATs.contains(at) && !isInMerge) {
                    isCanCLear = true;
                }
                if (!isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at)) {
                    isCanCLear = true;
                }
                if (isPOrg && "IRpt".equals(processNumber) && !isEC && inputATs.contains(at) && !isAutoConvert && !isInMerge) {
                    isCanCLear = true;
                }
                // ERAdj + 表式调整审计线索
                if ("ERAdj".equals(processNumber) && cwpAt.contains(at)) {
                    isCanCLear = true;
                }
                // RAdj + 非本位币 + 表式调整审计线索
                if (!orgNode.getCurrency().equals(pair.p2) && "RAdj".equals(processNumber) && cwpAt.contains(at)) {
                    isCanCLear = true;
                }
                // The first extension area that fails blocks the clear; later areas are not
                // checked.
                if (!isCanCLear) {
                    getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。",
                            "AbstractMultiReportPlugin_92", "fi-bcm-formplugin"));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void closeDataSetCache() {
        try {
            // The cached JSON maps each org-template key to a map from data model number to
            // dataset cache id; every id is closed. Both the page cache and ThreadCache copies are
            // removed even when nothing was cached.
            String seriaStr = getPageCache().get("datamodel2datasetcacheid");
            if (StringUtils.isNotEmpty(seriaStr)) {
                Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = SerializationUtils.fromJsonString(seriaStr, Map.class);
                for (Map<String, String> dataModelNum2CacheId : orgtemp2ModelNum2CacheId.values()) {
                    for (String value : dataModelNum2CacheId.values()) {
                        DataSetUtil.close(value);
                    }
                }
            }
            getPageCache().remove("datamodel2datasetcacheid");
            getPageCache().remove("originRange2Cursors");
            ThreadCache.remove("datamodel2datasetcacheid");
            ThreadCache.remove("originRange2Cursors");
        } catch (Exception e) {
            // Failures only log, so closing or refreshing the page is never stopped by a dataset
            // that cannot be closed.
            log.error(e);
        }
    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Long orgId = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p1;
        Long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        Long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;
        Long currencyId = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber()).p1;
        // isonlyquery "true" yields ReportFormType 0; any other value, or none, yields 1.
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        Map<String, Long> pageDimensions = new HashMap<>(16);
        // Page and filter members are turned into ids through the member cache; members not found
        // are left out of the JSON.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                pageDimensions.put(dimNum, numberTreeNode.getId());
            }
        });
        Map<String, Long> filterDimensions = new HashMap<>(16);
        getSpreadModel().getFilter().getFilterDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                filterDimensions.put(dimNum, numberTreeNode.getId());
            }
        });
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        reportObject.put("YearId", yearId);
        reportObject.put("PeriodId", periodId);
        reportObject.put("CurrencyId", currencyId);
        reportObject.put("ScenarioId", sceneId);
        reportObject.put("ReportFormType", "true".equals(isOnlyQuery) ? 0 : 1);
        reportObject.put("PageDimensions", pageDimensions);
        reportObject.put("FilterDimensions", filterDimensions);
        return reportObject;
    }

    /**
     * 执行拓展数据同步多维业务规则
     */
    protected void execExtData2OlapBizRule() {
        // The rules run only when business rules are enabled, the commit state allows them, and
        // getBizRuleExecParam returns a value. That last check means the period must be open, the
        // flow not submitted, and the report neither committed nor completed.
        if (!willExecuteBizRule()) {
            return;
        }
        if (isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return;
        }
        //获取公共维度中的过程成员和币别成员
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        if (processMemberPair == null) {
            return;
        }
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        if (currencyMemberPair == null) {
            return;
        }
        String processNumber = processMemberPair.p2;
        //获取当前组织对应的币别
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // Without a currency for the entity in the current year and period, the ids are logged and
        // nothing runs.
        DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long)idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        if (currencyDynaObj == null) {
            log.warn(idMap.toString());
            return;
        }
        // In the organisation currency, any of EIRpt, ERAdj or ERpt triggers both the EIRpt and
        // the ERAdj rules in that order. For example, ERpt in the org's own currency runs EIRpt
        // then ERAdj, not ERpt.
        if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt"))
                && currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            //本位币下执行EIRpt和ERAdj的规则
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("EIRpt");
            log.info("Report_ExtData2OlapBizRule, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, EIRpt exec end");
            param = getBizRuleExecParam("ERAdj");
            log.info("Report_ExtData2OlapBizRule, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, ERAdj exec end");
        } else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt"))
                && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            //非本位币下执行IRpt和RAdj的规则
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("IRpt");
            log.info("Report_ExtData2OlapBizRule, IRpt exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, IRpt exec end");
            param = getBizRuleExecParam("RAdj");
            log.info("Report_ExtData2OlapBizRule, RAdj exec start");
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_ExtData2OlapBizRule, RAdj exec end");
        } else {
            //其余情况按当前过程执行
            BizRuleExecStarter.execBizRuleWhenExtData2Olap(getTemplateId(), param, ModelUtil.queryApp(getView()));
        }
        // A failed operation-log write is logged only and does not undo or fail the sync.
        try {
            writeLog(ResManager.loadKDString("拓展数据同步多维",
                    "CslReportProcessPlugin_291", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%s :操作成功。", "CslReportProcessPlugin_28", "fi-bcm-formplugin"), getTemplateModel().getName()));
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void beforeShowFormulaView() {
        // Asks the client for the current spread JSON. The client answers through invokeAction,
        // which calls showFormulaView with that JSON, so the view always opens on the client's
        // latest state.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    private void beforeshowReportVersionSaveView() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showReportVersionSaveView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void showReportVersionSaveView(String json) {
        // Receives the client JSON via invokeAction; its close callback id is bcm_reportversion,
        // the same one used by the version view.
        FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本","CslReportProcessPlugin_297", "fi-bcm-formplugin"));
        formShowParameter.setFormId("bcm_reportversion");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
        this.getView().showForm(formShowParameter);
    }

    public void showReportVersionView() {
        // The version view opens only when the report has a saved version. Otherwise the user gets
        // a tip and no form opens.
        FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_reportversionview");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion"));
        //查询表样是否有版本数据
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        if(verrpt==null){
            this.getView().showTipNotification(ResManager.loadKDString("当前报表没有版本数据。","CslReportProcessPlugin_296", "fi-bcm-formplugin"));
            return;
        }
        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        formShowParameter.setCustomParam("sheetname", getEffectiveSheet().getSheetName());
        this.getView().showForm(formShowParameter);
    }
    public void showFormulaView(String json) {
        // isfloat tells the formula view whether the report has extension or float areas.
        FormShowParameter formShowParameter = buildCommonFormShowParameter(json, ShowType.Modal);
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setCustomParam("isreport", true);
        formShowParameter.setCustomParam("isfloat", DynamicUtils.isExtOrFloatReport(getSpreadModel()));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tempformula_view"));
        this.getView().showForm(formShowParameter);
    }


    /**
     * 构建公式查看等界面的公共参数
     */
    public FormShowParameter buildCommonFormShowParameter(String json, ShowType showType) {
        // Passes both number and id forms of the common dimensions. The id map must hold Long
        // values for year, period, scenario, entity and currency because they are unboxed to long.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(showType);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("orgNum", getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY));
        // orgid is the entity's base member id, while reportOrgId below is the entity id as shown
        // on the report.
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
        formShowParameter.setCustomParam("orgid", Long.toString(orgId));
        formShowParameter.setCustomParam("tmpid", String.valueOf(getTemplateId()));
        formShowParameter.setCustomParam("modelNumber", getModelNumber());
        formShowParameter.setCustomParam("period", getCurrentReportCommonParam("number").get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("year", getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        //解析公式需要的维度id
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        long yearId = (long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (long) idparam.get(DimTypesEnum.SCENARIO);
        long reportOrgId = (long) idparam.get(DimTypesEnum.ENTITY);
        long cyId = (long) idparam.get(DimTypesEnum.CURRENCY);
        formShowParameter.setCustomParam("yearId", yearId);
        formShowParameter.setCustomParam("periodId", periodId);
        formShowParameter.setCustomParam("sceneId", sceneId);
        formShowParameter.setCustomParam("reportOrgId", reportOrgId);
        formShowParameter.setCustomParam("cyId", cyId);
        return formShowParameter;
    }

    /**
     * 版本数据差异对比
     */
    public void compareverdata() {
        // The selected start cell goes under both row/col and selrow/selcol. The version-compare
        // form opens only when the report has a saved version.
        FormShowParameter formShowParameter = buildCommonFormShowParameter("", ShowType.Modal);
        formShowParameter.setFormId("bcm_versiondatacompare");
        formShowParameter.setCustomParam("row", getSpreadSelector().getStartRow());
        formShowParameter.setCustomParam("col", getSpreadSelector().getStartCol());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_versiondatacompare"));
        //查询表样是否有版本数据
        DynamicObject verrpt = ReportVersionDataHandle.getRptReportVersion(formShowParameter);
        if(verrpt==null){
            this.getView().showTipNotification(ResManager.loadKDString("当前报表没有版本数据。","CslReportProcessPlugin_296", "fi-bcm-formplugin"));
            return;
        }
        SpreadSelector selector = getSpreadSelector();
        if (selector != null) {
            Integer row = selector.getStartRow();
            Integer col = selector.getStartCol();
            formShowParameter.setCustomParam("selrow", row);
            formShowParameter.setCustomParam("selcol", col);
            formShowParameter.setCustomParam("value", getEffectiveSheet().getCell(row, col).getValue());
            Map<String, Object> cellInfo = this.getCellInfo(true, true);
            // showMessage carries the cell's info text when getCellInfo finds one for the
            // selection.
            if (cellInfo != null) {
                formShowParameter.setCustomParam("showMessage", cellInfo.get("infoText").toString());
            }
        }
        formShowParameter.setCustomParam("rptverid", verrpt.getLong("id"));
        this.getView().showForm(formShowParameter);
    }
    private void beforeShowFormulaLogView() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaLogView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }


    public void showFormulaLogView(String json) {
            // The json argument from the client is replaced. The formula log view gets the
            // template's report JSON with the personal template formulas and locks of the entity's
            // base member merged in.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_formula_log_view");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
            String orgNumber = getCurrentReportCommonParam4StringKey("number").get(DimTypesEnum.ENTITY.getNumber()).toString();
        // Uses the template's report data when it is non-empty, otherwise its plain data.
        String spreadSerial = StringUtils.isNotEmpty(getTemplateModel().getRptData())?getTemplateModel().getRptData(): getTemplateModel().getData();
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
        List<Cell> cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, getTemplateModel().getModelId(), getTemplateModel().getId(), orgId, true);
        json = getTemplateModel().getRptSpreadJson();
        json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), json);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(sm));
            formShowParameter.setCustomParam("json", json);
            formShowParameter.setCustomParam("reportStatus", getCurrentReportStatus());
            formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
            formShowParameter.setCustomParam("orgId", Long.toString(orgId)); //组织基础成员Id
        formShowParameter.setCustomParam("orgNumber", orgNumber);
            formShowParameter.setCustomParam("periodId", getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
            formShowParameter.setCustomParam("yearId", getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
            formShowParameter.setCustomParam("scenarioId", getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * 锁定或放开报表工具栏
     *
     * @param success
     */
    @Override
    protected void lockToolbar(boolean success) {
        // One switch for every editing action. mutexControl calls it with false when the lock
        // request fails, and confirmCallBack calls it with true after a forced unlock.
        setRPTEnable(success, "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_batchoprt", "btn_check", "btn_datacollect",
                "btn_modify", "btn_checkupchk", "btn_selectdynaitem", "btn_postil", "btn_convert", "btn_dataunit", "linkquery", "query_export",
                "btn_datatrace", "btn_more", "btn_more_normal", "btn_calculate", "btn_refresh", "ebexport", "ebimport");
    }

    private void beforeShowCvtFormulaView() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showCvtFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }


    @Override
    public void setRPTEnable(Boolean value, String... ctlkeys) {
        // Keeps the notSave page-cache flag in step with btn_save. For example,
        // setRPTEnable(false, "btn_save") stores notSave, so isCanSave returns false and tab
        // switches no longer offer to save.
        super.setRPTEnable(value, ctlkeys);
        if (Arrays.asList(ctlkeys).contains("btn_save")) {
            if (value) {
                getPageCache().remove("notSave");
            } else {
                getPageCache().put("notSave", "0");
            }
        }
    }


    public void showCvtFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempcvtformula_view");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(getSpreadModel()));
        // The scenario is passed only when the page's data model has a scenario member field.
        if (getModel().getDataEntityType().getProperties().containsKey("bcm_scenemembertree")) {
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
            formShowParameter.setCustomParam("convert2scenarioid", scenario.getString("id"));
            formShowParameter.setCustomParam("convert2scenarionumber", scenario.getString("number"));
        }


        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("json", json);
        this.getView().showForm(formShowParameter);
    }



    /**
     * 查询支持单表采集的方案Id，并按组织、场景、年、期间过滤
     * @return 方案Ids
     */
    private List<Long> getSchemeIds() {
        // Scheme candidates are those linked to any version of the current template, plus the
        // model's EAS2NG schemes. The filters below each shrink the same list in place, in this
        // order.
        Long modelid = getModelId();
        Collection<Long> allVersionTemplateIds = TemplateUtils.getAllVersionTemplateIds(Sets.newHashSet(getTemplateId()));
        List<Long> schmeIds = IntegrationUtil.querySchemeIdsByTemplateIds(modelid, Sets.newHashSet(allVersionTemplateIds));

        schmeIds.addAll(IntegrationUtil.querySchemeIdsByEAS2NG(modelid));
        filterSchemeAssignOrg(schmeIds);
        filterSchemeByScenarioAndDate(schmeIds);
        filterSchemeSupportSingleRptCollect(schmeIds);
        return schmeIds;
    }


    /**
     * 单表采集
     */
    private void actionSchemeCollect() {
        // Each check throws KDBizException, so a failing one stops the action before the scheme
        // list opens.
        Long modelid = getModelId();
        // 开启周期管控时校验数据期间状态
        handlePeriodManager(modelid);

        // 校验当前组织的写入权限
        checkOrgMemberPerm(modelid);

        // 合并节点需切换至CSTE过程
        checkProcess();

        // 校验智能合并流程状态
        checkMergeECFlowstatusOfOrg(modelid);

        // 校验组织版本化
        handleEntVersion(modelid);

        // 获取过滤后的方案
        List<Long> schmeIds = getSchemeIds();

        // The list opens as a single-select lookup limited to the filtered ids; the chosen row
        // comes back in closedCallBack under btn_schemecollect.
        if (!schmeIds.isEmpty()) {

            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setMultiSelect(false);
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setBillFormId("bcm_isscheme");
            showParameter.setShowTitle(false);
            showParameter.setMultiSelect(false);
            showParameter.setLookUp(true);
            showParameter.setCustomParam("modelid", modelid);
            showParameter.setFormId("bcm_inte_listf7");
            ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("id", "in", schmeIds));
            showParameter.getListFilterParameter().setQFilters(filters);
            showParameter.setCloseCallBack(new CloseCallBack(this, "btn_schemecollect"));
            this.getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有支持单表采集的集成方案需要执行。", "CslReportProcessPlugin_12", "fi-bcm-formplugin"));
        }

    }

    private void handleEntVersion(Long modelid) {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        // Collection is refused when MergeControlHelper.isQuoteLocked reports true for the current
        // scenario, year, period and entity.
        boolean isEnver = MergeControlHelper.isQuoteLocked(modelid,scene.p1, yearPair.p1,periodPair.p1, entityPair.p1);
        if (isEnver) {
            throw new KDBizException(ResManager.loadKDString("当前组织未版本化，不能执行采集。", "IntegrateDispatcher2_6", "fi-bcm-business"));
        }

    }

    private void filterSchemeSupportSingleRptCollect(List<Long> schmeIds) {
        if (schmeIds.isEmpty()) {
            return;
        }
        // Keeps only schemes whose source product is one of the two listed products. The list is
        // rebuilt from the loaded rows, so its order can change.
        QFBuilder qf = new QFBuilder("id", "in", schmeIds);
        qf.add("issrc.number", "in", new String[]{IntegrateProductEnum.EASREPProduct.getNumber(), IntegrateProductEnum.EASACCProduct.getNumber()});
        DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_isscheme", "id", qf.toArray());
        schmeIds.clear();
        for (DynamicObject dyn : dyns) {
            schmeIds.add(dyn.getLong("id"));
        }
    }

    private void handlePeriodManager(Long modelid) {
        // Checked only when the model parameter CM012 is on; a null data status counts as not
        // open.
        boolean periodManage = ConfigServiceHelper.getBoolParam(modelid, "CM012");
        if (periodManage) {
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            Boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelid, entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            if (dataStatus == null || !dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin"));
            }
        }
    }

    private void checkMergeECFlowstatusOfOrg(Long modelid) {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
        Pair<Long, String> currencyRealPair = currencyPair;
        // For any currency other than EC, the entity's configured currency is looked up to compare
        // with.
        if (!"EC".equals(currencyPair.p2)) {
            Map<Long, Pair<Long, String>> currencyDynaByOrgId = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelid, new Long[]{entityPair.p1});
            currencyRealPair = Pair.onePair(currencyDynaByOrgId.get(entityPair.p1).p1, currencyDynaByOrgId.get(entityPair.p1).p2);
        }
        Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelid, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
        // If the entity's consolidation flow is not in a submitted or archived state, collection
        // goes ahead.
        if (orgSet.isEmpty()) {
            return;
        }
        // With the flow submitted or archived, EC, DC and the entity's own currency are blocked.
        // Any other currency, such as a translated one, is still allowed.
        if ("EC".equals(currencyPair.p2) || "DC".equals(currencyPair.p2) || currencyRealPair.p2.equals(currencyPair.p2)) {
            throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提交或已归档，不能执行采集。", "CslReportProcessPlugin_13", "fi-bcm-formplugin"));
        }
    }

    private void checkOrgMemberPerm(Long modelid) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // When the model is in the user's set from getLimitedModelListByUser, the write-permission
        // check is skipped.
        if (modelIds.contains(modelid)) {
            return;
        }
        Pair<Long, String> entityPair = getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid, DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> orgIds = new HashSet<Long>(2);
        orgIds.add(entityPair.p1);
        if (!PermissionServiceImpl.getInstance(modelid).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
            throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14", "fi-bcm-formplugin"));
        }
    }

    private void checkProcess() {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entityPair.p1);
        // A non-leaf entity needs Process CSTE among the common members. If Process is not a
        // common member the value is null, so the check throws as well.
        if (!org.isLeaf()) {
            Map<String, String> commonMap = getCommonMemberMap();
            String process = commonMap.get("Process");
            if (!"CSTE".equals(process)) {
                // 报表是合并节点的时候，过程非CSTE不允许采集
                throw new KDBizException(ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。", "CslReportProcessPlugin_27", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 按场景、年、期间、组织过滤方案
     *
     * @param schemeIds
     */
    private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String entity = map.get(DimTypesEnum.ENTITY).toString();
        // After the scenario and date filter, the list is narrowed by single-member mappings on
        // the year, entity and period dimensions, each using the current member number.
        IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenario, period, year, schemeIds);

        //年
        IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.YEAR.getNumber()), schemeIds, year);
        //组织
        IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), schemeIds, entity);
        //期间
        IntegrationUtil.filterIdSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PERIOD.getNumber()), schemeIds, period);

    }

    /**
     * 过滤出分配范围包含当前组织的方案
     *
     * @param schmeIds
     */
    public void filterSchemeAssignOrg(List<Long> schmeIds) {
        // An empty list returns at once and skips the query.
        if (schmeIds.isEmpty()) {
            return;
        }
        String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range";
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, new QFilter("scheme", "in", schmeIds).toArray());
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Set<Long> temp = new HashSet<Long>();
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn == null) {
                continue;
            }
            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;
            // An assignment row names either an entity or, when entity is empty, a custom property
            // value; rows with neither, or with no scheme, are skipped.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyvalue)) {
                    continue;
                }
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                            RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
            // The range is expanded and a scheme is kept when any expanded member number equals
            // the current entity number. Kept ids go through a set, so each scheme appears once.
            rangItem.matchItems(c -> {
                if (org.apache.commons.lang3.StringUtils.equals(entityPair.p2, c.number)) {
                    temp.add(schemeDyn.getLong("id"));
                }
            });
        }
        schmeIds.clear();
        schmeIds.addAll(temp);
    }


    /**
     * 维度选择变更时的处理逻辑
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A change counts as a data change for the shortcut selector and for any property whose
        // name starts with "bcm".
        boolean isChangeData = "shortcut_select".equals(e.getProperty().getName()) || (e.getProperty().getName().startsWith("bcm"));
        if (isChangeData && getSpreadSelector(false) != null) {
            // The selected cell is saved before the base handler reloads the report and
            // re-selected afterwards; -1 in either coordinate means nothing to restore.
            getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        }
        super.propertyChanged(e);
        if (isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1) {
            selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());
        }
        // After the switch the cache is pushed, the template-update tip is checked, and the mutex
        // is requested again for the new member combination.
        forcePushCache();
        showTipsUpdateTemplate();
        //切换页面时，需重新请求互斥锁
        mutexControl();
    }

    @Override
    public void updateClientSpreadValues() {
        super.updateClientSpreadValues();
        // Only a non-leaf entity re-takes the OLD_DATA snapshot after values are pushed to the
        // client.
        if (isCsl()) {
            anchor();
        }
    }

    @Override
    public void actionSave() {

        // The permission check runs first. If checkmodelWhenSave reports a problem, the loading
        // mask is removed and nothing is saved.
        checkPerm("btn_save");
        if (checkmodelWhenSave()) {
            this.getView().hideLoading();
            return;
        }
        // For a non-leaf entity whose audit trail resolves to ATTotal, the save asks the client
        // for the spread JSON. The save then completes in actionSaveSpreadJson, and any failure
        // sets isSaveFail.
        if (isCsl() && isATTotal4Save()) {
            log.startWatch();
            try {
                invokeSaveSpreadJsonEvent();
            } catch (Throwable t) {
                getPageCache().put("isSaveFail", "true");
                getView().showErrorNotification(t.getMessage());
                log.error("actionSave------------" + ThrowableHelper.toString(t));
            }
        } else {
            super.actionSave();
            // After a normal save under CSTE/EntityInput, and only when the entity's merge data
            // source is CSTE, the saved data is copied on to IRpt.
            if (isCSTE_EntityInput() && checkMergeDataSource()) {
                //CSTE + EntityInput 下把数据搬运到对应过程
                if (MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
                    runAuditTrailProcess("CSTE", "IRpt");
                } else {
                    runAuditTrailProcess("CSTE", "CT");
                    runAuditTrailProcess("CT", "IRpt");
                }
                //重置转换数据状态
                Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
                ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(), Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString())
                        , Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
            }
        }
    }

    protected boolean isCSTE_EntityInput() {
        // Reads Process and AuditTrail from the common members only; if either sits on rows or
        // columns this is false.
        Map<String, String> commonMap = getCommonMemberMap();
        if ("CSTE".equals(commonMap.get("Process")) && "EntityInput".equals(commonMap.get("AuditTrail"))) {
            return true;
        }
        return false;
    }

    @Override
    public void actionSaveSpreadJson(String spreadJson) {
        boolean isSuccess;
        try {
            // save2refresh in ThreadCache makes the refresh after this save keep the dataset cache
            // (see refreshReport).
            saveRecord(spreadJson);
            if (isCsl() && isATTotal4Save()) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功", "CslReportProcessPlugin_30", "fi-bcm-formplugin"));
            }
            anchor();
            setModified(false);
            isSuccess = true;
            ThreadCache.put("save2refresh",1);
        } catch (Throwable t) {
            // On failure, isSaveFail is set, and the message is shown only when the throwable
            // carries one.
            getPageCache().put("isSaveFail", "true");
            if (!StringUtils.isEmpty(t.getMessage())) {
                getView().showErrorNotification(t.getMessage());
            }
            log.error("actionSave------------" + ThrowableHelper.toString(t));
            isSuccess = false;
        }
        String selectKey = getPageCache().get("tabkey_selected");
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        // A selected tab that differs from the current tab info means this save was triggered by a
        // tab switch. On success the new tab is refreshed. On failure the last tab is restored and
        // the flag suppresses the listener for that re-activation.
        if (tabInfo != null && selectKey != null && !selectKey.equals(tabInfo.getTabKey())) {
            if (isSuccess) {
                actionRefresh();
            } else {
                String tabkey = getPageCache().get(TABKEY_LASTSELECTED);
                getPageCache().put("tabkey_selected", tabkey);
                getPageCache().remove(TABKEY_LASTSELECTED);
                Tab tab =this.getControl("reporttab");
                getPageCache().put(FIRE_TAB_SELECT_LISTENER, "true");
                tab.activeTab(tabkey);
            }
        } else if (isSuccess && !"true".equals(this.getPageCache().get("is_confirmsave_closetab"))) {
            if (getPageCache().get("notrefresh") == null) {
                actionRefresh();
                controlSpreadStyle(null);
            } else {
                getPageCache().remove("notrefresh");
            }
        }
        this.getView().hideLoading();
        this.afterSaveReportData();
        //关闭页面前的保存确认
        if(isTrueFlagInCache("isClosePageConfirm")){
            this.getView().close();
            getPageCache().remove("isClosePageConfirm");
        }
        afterSwitchChangeValue(false);
        String shortcutchangevalues = getPageCache().get("shortcutchangevalue");
        if (shortcutchangevalues != null) {
            String[] value = shortcutchangevalues.split(";");
            loadReportDataSelectScheme(value[0], true);
            getPageCache().remove("shortcutchangevalue");
        }
        //保存之后执行完成
        if (getPageCache().get("afsa_cmp") != null) {
            complete();
            getPageCache().remove("afsa_cmp");
        }
        if (getPageCache().get("isTop") != null) {
            getPageCache().remove("isTop");
        }

    }

    /**
     * 保存报表记录
     *
     * @param spreadJson
     */
    private void saveRecord(String spreadJson) {
        // Saves with no extra parameter and false as the last flag, as required by
        // saveReportRecord.
        saveReportRecord(spreadJson, null, false);
    }


    @Override
    protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems) {
        List<Tuple<String, String>> viewTuples = MDDataHandleService.genTuples(sm.getFilter().getViewPointDomain());//维度编码,成员编码
        List<Tuple<String, String>> pageTuples = MDDataHandleService.genTuples(sm.getFilter().getPageDomain());
        String cubecatalog = getModelNumber();
        // Member lists are rebuilt only when MDDataHandleService says the company member must move
        // from page/view into the row/column combination; otherwise newmems is returned unchanged.
        boolean isMoveMC = MDDataHandleService.moveMC2RCFromPV(cubecatalog, viewTuples, pageTuples);
        if (isMoveMC) {
            Table<String, String, String> assoMembs = MDDataHandleService.getAssoMembs(cubecatalog);
            // The org number starts as the filter's entity; a cell's Entity member replaces it
            // when Entity is not a common dimension.
            Recorder<String> orgNum = new Recorder<>(sm.getFilter().getDimMember(DimTypesEnum.ENTITY.getNumber()));
            String mcNum = sm.getFilter().getDimMember(DimTypesEnum.MYCOMPANY.getNumber());
            boolean isMCInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.MYCOMPANY.getNumber());
            boolean isOrgInPV = sm.getFilter().isDimInCommonFilter(DimTypesEnum.ENTITY.getNumber());
            // CM043 is read once per cube and memoised in ThreadCache.
            boolean isOpen = ThreadCache.get(cubecatalog+ ConfigEnum.CM043.getNumber(), () -> ConfigServiceHelper.getBoolParam(cubecatalog, ConfigEnum.CM043.getNumber()));
            ps.getAreaRange().split(":");
            List<RangeModel> rangeModels = ps.getFloatDataArea();
            // Only changed multidimensional cells whose values may be cleared are rebuilt. Cells
            // carrying a temporary member keep newmems as passed.
            if (cell.isMdDataDomain() && cell.isChangeVal() && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
                // 单元格成员中是否存在临时成员
                boolean hasTempMember = false;
                if (cell.getMemberFromUserObject() != null) {
                    hasTempMember = cell.getMemberFromUserObject().stream().anyMatch(IDimMember::isTemp);
                }
                if (!hasTempMember && (cell.hasReactMember() || isOpen)) {
                    List<String> arrs = new ArrayList<>();
                    int mcIndex = -1;
                    if (cell.getMemberFromUserObject() != null) {
                        for (IDimMember m : cell.getMemberFromUserObject()) {
                            if (m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())) {
                                // mcIndex is the position the MyCompany number is about to take in
                                // arrs, so later code can overwrite it in place.
                                mcIndex = arrs.size();
                            }
                            //记录单元格上的组织
                            if (!isOrgInPV && m.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                                orgNum.setRecord(m.getNumber());
                            }
                            //存在关联存储成员时使用关联成员
                            if (!m.getDimension().getNumber().equals(DimTypesEnum.MYCOMPANY.getNumber())
                                    && assoMembs.contains(m.getDimension().getNumber(), m.getNumber()) &&
                                    org.apache.commons.lang3.StringUtils.isNotEmpty(assoMembs.get(m.getDimension().getNumber(), m.getNumber()))) {
                                arrs.add(assoMembs.get(m.getDimension().getNumber(), m.getNumber()));
                                continue;
                            }
                            arrs.add(m.getNumber());
                        }
                    }
                    // Without CM043, arrs holds only the cell's own (associated) members and no
                    // MyCompany value is added or replaced.
                    if (isOpen) {
                        if (PositionInfo.isInArea(rangeModels, cell)) {
                            if (isMCInPV) {
                                // 区域内，公共维度中的MC按基准点设置转换
                                if ("MyCompany".equals(mcNum)) {
                                    // Inside a float area with MyCompany in the common filter, the
                                    // base point's auto-conversion setting picks the value: MCNone
                                    // as is, the related-entity variable becomes the org number,
                                    // and anything else keeps mcNum.
                                    BasePointInfo basePoint = ps.getBasePoint(cell);
                                    String bpCovertNum = MDDataHandleService.getMCConvertNum(basePoint.getMyCompanyAutoConvent(), cubecatalog);
                                    if (bpCovertNum.equals("MCNone")) {
                                        arrs.add(bpCovertNum);
                                    } else if (bpCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                        arrs.add(orgNum.getRecord());
                                    } else {
                                        arrs.add(mcNum);
                                    }
                                } else {
                                    arrs.add(mcNum);
                                }
                            } else {
                                //公共维度中没有MC
                                BasePointInfo basePoint = ps.getBasePoint(cell);
                                if (basePoint != null) {
                                    BasePointInnerLineInfo mcLine = basePoint.getBasePointInnerLineInfo().stream().filter(l -> "MyCompany".equals(l.getDimension().getNumber())).findFirst().orElse(null);
                                    // Without MyCompany in the common filter, the cell's MyCompany
                                    // entry is replaced by the org number only when the base
                                    // point's MyCompany line is floated, hidden and takes its
                                    // value from Entity.
                                    if(mcIndex!=-1 && mcLine!=null && mcLine.isFloated()&&mcLine.isIshide()&&"Entity".equals(mcLine.getNumberfrom())){
                                        // MC取自组织时使用组织成员
                                        arrs.set(mcIndex, orgNum.getRecord());
                                    }
                                }
                            }
                        } else {//区域外
                            if (isMCInPV) {
                                if ("MyCompany".equals(mcNum)) {
                                    // Outside float areas the MyCompany-to-MyCompany association
                                    // decides the value. For example, an association to the
                                    // related-entity variable adds the org number, one to the
                                    // current variable keeps mcNum, and any other value is used
                                    // directly.
                                    String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                    if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                        arrs.add(orgNum.getRecord());
                                    } else if (dimCovertNum.equals(SystemVarsEnum.CURRENT.getNumber())) {
                                        arrs.add(mcNum);
                                    } else {
                                        arrs.add(dimCovertNum);
                                    }
                                } else {
                                    arrs.add(mcNum);
                                }
                            } else if(mcIndex!=-1 && "MyCompany".equals( arrs.get(mcIndex))) {
                                // 公共维度中没有MC时，按MC的关联存储设置处理
                                String dimCovertNum = assoMembs.get("MyCompany", "MyCompany");
                                if (dimCovertNum.equals(SystemVarsEnum.RELATE_ENTITY.getNumber())) {
                                    arrs.set(mcIndex, orgNum.getRecord());
                                }
                            }
                        }
                    }
                    newmems = arrs;
                }

            }
        }
        return newmems;
    }

    @Override
    protected BizRuleExecParam getBizRuleExecParam() {
        // Returns null, so no rules run, when the period cannot be saved, the flow is submitted,
        // the report is committed or completed, or there is no entity.
        if (checkPeriodCanNotSave() || checkECSubmitStatus() || getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status()) || getCurrentReportStatus().equals(
                ReportStatusEnum.COMPLETE.status())) {
            return null;
        }
        if (noEntity()) {
            return null;
        }
        BizRuleExecParam p = super.getBizRuleExecParam();
        // 合并节点且审计线索为ATTotal时，带入审计线索参数CWP
        if (isCsl() && isATTotal() && p != null) {
            p.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"CWP"});
        }
        return p;
    }


    @Override
    protected void reportTabSelected(TabSelectEvent evt) {
        try {
            // Tab switching holds the same per-page open-report lock as page creation and always
            // releases it.
            BcmDLockUtil.lockOpenReport(getView().getPageId());
            if (isTrueFlagInCache(FIRE_TAB_SELECT_LISTENER)) {
                getPageCache().remove(FIRE_TAB_SELECT_LISTENER);
                return;
            }
            // With unsaved changes, save allowed, not in view mode, a non-MSN template and
            // permission, the target tab is parked and a save confirmation is shown instead of
            // switching.
            if (isCanSave() && isModified() && !isView() && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType() && isHasPerm()) {
                getPageCache().put(READYTOSELECT, evt.getTabKey());//记录准备切换的页签
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16",
                        "fi-bcm-formplugin", new Object[0]), "change_confirm");

            } else {
                checkRep = true;
                super.reportTabSelected(evt);
                if (isCsl()) {
                    // For a non-leaf entity, the newly selected tab is remembered so a failed save
                    // on the next switch can restore it.
                    getPageCache().put(TABKEY_LASTSELECTED, getPageCache().get("tabkey_selected"));
                }
                //切换页面时，需重新请求互斥锁
                mutexControl();
            }
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
        } finally {
            BcmDLockUtil.unLockOpenReport(getView().getPageId());
        }
    }


    @Override
    public boolean isCanSave() {
        // Save is allowed unless setRPTEnable disabled btn_save, which stores the notSave flag.
        return getPageCache().get("notSave") == null;
    }


    @Override
    protected void showTipsUpdateTemplate() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        // Only for processtype "rpt" and a report that already exists (non-zero id).
        if (type == null || !"rpt".equals(type.toString())) {
            return;
        }
        Date modifyTime = getTemplateModel().getModifyTime();
        ReportTabInfo reportTabInfo = getCurrentReportTabInfo();
        Object reportId = reportTabInfo.getReportId();
        if (reportId == null || LongUtil.toLong(reportId) == 0) {
            return;
        }
        DynamicObject object = null;
        //查询失败时不提示
        try {
            object = QueryServiceHelper.queryOne("bcm_reportentity", "modifytime,reportstatus", new QFilter[]{new QFilter("id", "=", reportId)});
        } catch (Exception ignored) {
        }
        if (object != null) {
            Date date = object.getDate("modifytime");
            // The tip shows for 3000 when the template was modified after the report and the
            // report is neither committed nor completed.
            if (!ReportStatusEnum.COMMIT.status().equals(object.getString("reportstatus")) && !ReportStatusEnum.COMPLETE.status().equals(object.getString("reportstatus")) && modifyTime.after(date)) {
                getView().showTipNotification(ResManager.loadKDString("报表模板已更新，建议退出编制页面，在编制列表界面对报表进行状态重置，获取最新的模板。",
                        "CslReportProcessPlugin_23", "fi-bcm-formplugin", new Object[0]), 3000);
            }
        }
    }

    @Override
    protected void afterDealFloatData() {
       super.afterDealFloatData();
       // 合并节点执行自动抵销规则
        if (isCsl()) {
            // For a non-leaf entity, after float data is handled the save rules run again with the
            // AutoCWP audit trail member added. The parameter comes straight from the base class,
            // so this class's period and status checks are not applied.
            BizRuleExecParam param = super.getBizRuleExecParam();
            param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AutoCWP"});
            BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param,ModelUtil.queryApp(getView()));
        }
    }

    @Override
    protected void saveCvtData2Null() {
        if (isView()) {
            return;
        }
        String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(),DimTypesEnum.PROCESS.getNumber());
        // Only IRpt and CS are cleared; view mode and other processes leave the data untouched.
        if(StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))){
            Map<String, Map<String, ? extends Object>> allData = getAllData();
            Map<String, String> commonMemberMap = getCommonMemberMap();
            List<String> dimAll = getAllDim();
            // 币别为EC或DC时转换为实际币别
            if (CurrencyEnum.EC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))
                    || CurrencyEnum.DC.number.equals(commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber()))) {
                String currencyNumber = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
                String processNumber = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, processNumber, currencyNumber,0L,0L);
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
            }
            //清空折算差额审计线索下的数据
            doCleanData(allData, commonMemberMap, dimAll);
        }
    }

    private void runAuditTrailProcess(String sourceBPNum, String targetBPNum) {
        // Builds a run script that sets (EntityInput, target process) equal to (ATTotal, source
        // process) for the current scope.
        RunScriptBuilder run = new RunScriptBuilder(getModelNumber());
        run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "EntityInput")
                .addPair(PresetConstant.PROCESS_DIM, targetBPNum));
        run.appendEqualSign();

        run.appendV(new PairList().addPair(PresetConstant.AUDITTRIAL_DIM, "ATTotal")
                .addPair(PresetConstant.PROCESS_DIM, sourceBPNum));
        run.endRunExpress();
        //页/区
        getCommonMemberMap().forEach((d, m) -> addRunScope(sourceBPNum, run, d, m));
        //表
        commonFilterMap().forEach((d, mid) -> {
            String dimnum = DimEntityNumEnum.getNumberByEntieyNum(d);
            if (!getCommonMemberMap().containsKey(dimnum)) {
                String m =MemberReader.findMemberById(getModelId(), d, mid).getNumber();
                addRunScope(sourceBPNum, run, dimnum, m);
            }
        });
        run.runScript();
    }

    private void addRunScope(String sourceBPNum, RunScriptBuilder run, String dimnum, String memnum) {
        // System currencies are resolved against the source process. Audit trail and process are
        // left out of the scope because the script itself fixes them.
        if (DimTypesEnum.CURRENCY.getNumber().equals(dimnum)
                && CurrencyTool.isTransCurrency(memnum)) {
            String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, sourceBPNum, memnum,0L,0L).p2;
            run.addDimensionScope(DimTypesEnum.CURRENCY.getNumber(), new String[]{cur});
        } else if (!PresetConstant.AUDITTRIAL_DIM.equals(dimnum) && !PresetConstant.PROCESS_DIM.equals(dimnum)) {
            run.addDimensionScope(dimnum, new String[]{memnum});
        }
    }


    protected void anchor() {
        // Serializes the current data-area values as the OLD_DATA baseline; for a leaf entity
        // nothing is stored.
        if (isCsl())
            getPageCache().put(OLD_DATA, toByteSerialized(getAllData()));
    }

    private void doCleanData(Map<String, Map<String, ? extends Object>> allData, Map<String, String> commonMemberMap, List<String> dimAll) {
        // Keys from all three groups are merged; with no multidimensional cells nothing is
        // written.
        Set<String> cells = new HashSet<>(16);
        cells.addAll(allData.get(NUMBER).keySet());
        cells.addAll(allData.get(NUMBER_UNLEAF).keySet());
        cells.addAll(allData.get(TXT).keySet());
        if (cells.isEmpty()) {
            return;
        }
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{measure});
        info.setDimensions(dimAll.toArray(new String[0]));
        CellSet cellSets = new CellSet(dimAll.toArray(new String[0]), new String[]{measure});

        // The target audit trail is the convert-difference member of the model's base convert
        // formula; every cleared combination uses it instead of the cell's own audit trail.
        String cvtAt = ConvertSchemeServiceHelper.getBaseConvertFormula(getModelId(), 0L).getCvtDiffAudittrial();
        cells.forEach(k -> {
            List<String> difMembers = new ArrayList<>(10);
            //审计线索替换为折算差额审计线索
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.putAll(commonMemberMap);
            // A key such as "D1:M1,D2:M2" is split back into dimension/member pairs laid over the
            // common members. Members are then listed in model dimension order, and a null value
            // is written for that combination.
            String[] ds = k.split(",");
            for (String dim : ds) {
                String[] pair = dim.split(":");
                memberMap.put(pair[0], pair[1]);
            }
            dimAll.forEach(d -> {
                if (d.equals(PresetConstant.AUDITTRIAL_DIM)) {
                    difMembers.add(cvtAt);
                } else {
                    difMembers.add(memberMap.get(d));
                }
            });
            cellSets.set(difMembers.toArray(new String[0]), measure, null);
        });
        // All null values are written in one OLAP save against the model's cube.
        OlapServiceHelper.saveData(info, cellSets, getModelNumber(), true, false);
    }

    private Map<String, String> getCommonMemberMap() {
        Map<String, String> commonMemberMap = new HashMap<>();
        // Page members go in first and view-point members second, so a view-point member wins when
        // both hold the same dimension. The map is a new mutable copy, which callers may change.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m ->
                commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m ->
                commonMemberMap.put(m.getDimension().getNumber(), m.getNumber()));
        return commonMemberMap;
    }

    private List<String> getAllDim() {
        List<String> allDim = new ArrayList<>();
        //维度顺序
        QueryServiceHelper.query("bcm_dimension", "number", new QFilter[]{new QFilter("model", "=", getModelId())}, "dseq").forEach(e -> allDim.add(e.getString("number")));
        return allDim;
    }

    /**
     * 获取数据区域内多维单元格的数据，按数值（明细/非明细成员）和文本分组
     */
    private Map<String, Map<String, ? extends Object>> getAllData() {
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData = new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            String[] range = p.getAreaRange().split(":");
            // pos2Point gives column first and row second, so the loops run rows [1] and columns
            // [0] over each area range such as "B3:D10".
            int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
            for (int r = startXY[1]; r <= endXY[1]; r++) {
                for (int c = startXY[0]; c <= endXY[0]; c++) {
                    Cell cell = getEffectiveSheet().getCell(r, c);
                    if (!isDiffableCell(cell)) {
                        continue;
                    }
                    sb.setLength(0);
                    //按维度编码排序拼接成员组合
                    cell.getMemberFromUserObject().stream().sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber())).forEach(m ->
                            sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append(','));
                    // A numeric cell counts as leaf only when none of its members is non-leaf or
                    // label.
                    boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m -> isNoneLeafOrLableMember(m));
                    if (sb.length() > 0) {
                        if (!cell.getVariant().isNumber()) {
                            // deleteCharAt removes the trailing comma left by the join. Text cells
                            // store the value's string or null.
                            txtData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getValue() != null ? cell.getValue().toString() : null);
                        } else if (isLeaf) {
                            numberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                        } else {
                            unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                        }
                    }
                }
            }
        }
        data.put(NUMBER, numberData);
        data.put(NUMBER_UNLEAF, unleafNumberData);
        data.put(TXT, txtData);
        return data;
    }

    /**
     * 是否为带维度成员的多维数据单元格
     *
     * @param cell
     * @return
     */
    private boolean isDiffableCell(Cell cell) {
        // Only multidimensional data cells with at least one member take part in snapshots and
        // clearing.
        return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty();
    }

    /**
     * closedCallBack
     * btn_schemecollect : 单表采集
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (BTN_SCHEMECOLLECT.equals(actionId) && evt.getReturnData() != null) {
            // The table is cleared before collection, so the collected values replace what was
            // there.
            callBackAllClean(); // 采集前先清数
            Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
            IDataModel model = getModel();
            Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
            Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
            Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
            Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
            Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());
            DynamicObject currencyDim = model.getDataEntity().getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();
            //传递方案
            DynamicObjectCollection col = new DynamicObjectCollection();
            for (DynamicObject scheme : BusinessDataServiceHelper.load(selectRows.stream().map(row -> row.getPrimaryKeyValue()).toArray(),
                    MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
                col.add(scheme);
            }
            // Collection needs entity, period and year from the common members and a currency
            // member on the data model; otherwise the user is told which members are missing.
            if (entityPair != null && periodPair != null && yearPair != null && currencyDim != null) {
                try {
                    Pair<Long, String> _currencyPair = Pair.onePair(currencyDim.getLong("id"), currencyDim.getString("number"));
                    //未能同步完成时转入后台执行
                    if (!IntegrateDispatcher2.submitTask(true, entityPair.p1, col, _currencyPair, Pair.onePair(getModelId(), getModelNumber()), scene, currencyPair, yearPair, periodPair,
                            Sets.newHashSet(getTemplateId()), ctx -> {
                                ctx.putCustomParam("isFromProcess", Boolean.TRUE);
                                ctx.putCustomParam("pageDomain", getSpreadModel().getFilter().getPageDomain());
                                ISSchemeDataCollectHelper.collectRpt(ctx, this);
                            })) {
                        getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志", "CslReportProcessPlugin_16", "fi-bcm-formplugin"), 3000);
                        return;
                    }
                } catch (Exception e) {
                    getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
                    return;
                }
                // After synchronous collection the report is refreshed and then saved through the
                // post-calculation spread JSON path.
                refresh();
                invokeSaveSpreadJsonAfterCalculate();
                getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看", "CslReportProcessPlugin_17", "fi-bcm-formplugin"), 3000);
            } else {
                getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币别", "CslReportProcessPlugin_18", "fi-bcm-formplugin"));
            }
            // 操作日志
            Set<String> numbers = col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
            writeLog(ResManager.loadKDString("集成取数", "CslReportProcessPlugin_25", "fi-bcm-formplugin"),
                    String.format(ResManager.loadKDString("体系，方案编码：%s，执行成功", "CslReportProcessPlugin_26", "fi-bcm-formplugin"), numbers));
        }

        if ("import".equals(actionId) && evt.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin"));
            refresh();
        } else if ("extty_callback".equals(actionId)) {
            extTYCallback();
        }

        if ("bcm_tableadjustment_exten".equals(actionId) && evt.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_4", "fi-bcm-formplugin"));
            refresh();
        }

        // After a quick table adjustment, save rules run, current-period or YTD data and the
        // opening-period carry are generated, and the report is refreshed.
        if ("bcm_tableadjustment".equals(actionId) && evt.getReturnData() != null) {
            execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
            generateDataOfCurrPeriodOrYDT();
            generateBeginPeriodCarry();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_4", "fi-bcm-formplugin"));
            refresh();
        }
    }

    /**
     * 当前组织的合并数据来源是否为CSTE
     *
     * @return
     */
    private boolean checkMergeDataSource() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        QFBuilder builder = new QFBuilder();
        Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", orgid);
        // The merge setting is looked up by the base member, using copyfromId when it is non-zero.
        Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
        builder.add("org", "=", baseId);
        builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
        builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
        builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
        builder.add("model", "=", getModelId());
        DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());
        return dot != null && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
    }


    /**
     * 将可用的Filter放开
     */
    @Override
    protected void setPageComponentEnable() {
        for (IDimension page : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
            // Page selectors other than Entity follow whether an entity exists.
            if (!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())) {
                setRPTEnable(!noEntity(), f7key);
            } else {
                Set<String> nums = getSpreadModel().getFilter().getFilterDomain().getDimensions().stream().map(d -> d.getNumber()).collect(Collectors.toSet());
                // The Entity selector among page dimensions is enabled only in the Hw application
                // and only when Entity is not also a filter dimension; the filter loop below
                // always enables filter selectors.
                if (!nums.contains(page.getNumber())) {       // 组织不在过滤维度中
                    setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
                }
            }
        }
        for (IDimension page : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()), page.getNumber());
            setRPTEnable(true, f7key);
        }
        setRPTEnable(!noEntity(), "shortcut_select");
    }

    @Override
    protected void afterSwitchChangeValue(boolean addTabListener) {
        String tapkey = getPageCache().get(READYTOSELECT);
        // Runs only when a tab switch was parked by the save confirmation; the data is marked
        // unmodified so the switch does not prompt again.
        if (StringUtils.isNotEmpty(tapkey)) {
            setModified(false);
            getPageCache().remove(READYTOSELECT);
            forcePushCache();//把最新的数据推到浏览器当中
            Tab reporttab =this.getControl("reporttab");
            if (reporttab != null) {
                if (addTabListener) {
                    // The listener is re-registered only when the caller asks, then the parked tab
                    // is selected.
                    reporttab.addTabSelectListener(this::reportTabSelected);
                }
                reporttab.selectTab(tapkey);
            }
        }
    }


    /**
     * 获取互斥key
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // EC and DC are swapped for the entity's real currency, so EC and the same currency chosen
        // by number share one lock.
        if("EC".equals(currency) || "DC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year, Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        //是否为仅查看的场景
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");
        // The key is the MD5 of the seven comma-joined values. A missing isonlyquery is formatted
        // as "null", so query-only and editing pages hold separate locks.
        return kd.fi.bcm.fel.common.StringUtils.stringToMD5(String.format("%s,%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency, isOnlyQuery));
    }

    /**
     * 报表互斥锁定管理
     */
    @Override
    protected void mutexControl() {
        if (!isNeedMutexLock()) {
            return;
        }
        String mutexKey = getMutexKey();
        // A refused request locks the toolbar and the whole sheet; a granted one leaves the
        // current UI state as it is.
        boolean success = requestMutex(mutexKey);
        if (!success) {
            //未请求成功，按钮不可编辑，单元格锁定
            lockToolbar(success);
            lockSheet(!success);
        }
    }

    private boolean requestMutex(String mutexKey) {
        String oldkey = getLocalMutexKey();
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        //已持有同一个key时继续复用
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_reportentity", opDesc) || mutexKey.equals(oldkey);
        if (!mutex) {
            // On refusal, the previously held key is released before the locked flag is set, so it
            // is still freed; the lock owner's name is shown when the service returns lock info.
            releaseOldMutexLock(oldkey);
            getPageCache().put(PAGECACHE_LOCKED,"true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_reportentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看",
                        "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            // On success the locked flag is cleared, the new key is recorded, and a different old
            // key is released so one page never holds two locks.
            getPageCache().remove(PAGECACHE_LOCKED);
            //记录当前持有的锁
            setLocalMutexKey(mutexKey);
            if (!mutexKey.equals(oldkey)) {
                releaseOldMutexLock(oldkey);
            }
        }
        return mutex;
    }

    @Override
    protected void setLocalMutexKey(String mutexKey) {
        // Stored in the main view's page cache under page id plus template number plus the suffix,
        // so each template on each page tracks its own lock.
        getView().getMainView().getPageCache().put(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);

    }

    @Override
    protected String getLocalMutexKey() {
        return getView().getMainView().getPageCache().get(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
    }

    /**
     * 是否需要互斥锁
     *
     * @return
     */
    @Override
    protected boolean isNeedMutexLock() {
        // Locking applies only when global parameter P001 is on, a mutexisolation parameter was
        // passed, and a main view exists to hold the key.
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(getMutexCacheKey())) {
            return false;
        }
        return !ObjectUtils.isEmpty(getView().getMainView());
    }

    //释放互斥锁
    protected void releaseOldMutexLock(String key) {
        String locked = getPageCache().get(PAGECACHE_LOCKED);
        // 不为空且上次没有锁定才释放
        if (StringUtils.isNotEmpty(key) && StringUtils.isEmpty(locked)) {
            if (!isNeedMutexLock()) {
                return;
            }
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(key, "bcm_reportentity", opDesc);
            if (key.equals(getLocalMutexKey())) {
                setLocalMutexKey(null);
            }
        }
    }

    /**
     * 强制释放按钮，需要进行提示
     */
    @Override
    public void forceReleaseMutex() {
        if (!isNeedMutexLock()) {
            return;
        }
        // Confirmation is offered only when the application cache under mutexisolation holds an
        // entry for this page's key.
        Map<String, String> mutexCache = AppCacheServiceHelper.get(getMutexCacheKey(), Map.class);
        if (mutexCache != null && mutexCache.containsKey(getMutexKey())) {
            getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "",
                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    @Override
    protected String getMutexCacheKey() {
        return (String) getView().getFormShowParameter().getCustomParam("mutexisolation");
    }


    /**
     * 关闭页面时释放锁
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        String mutexHolder = getLocalMutexKey();
        // When the page goes away, the lock it still holds is released.
        if (mutexHolder != null) {
            releaseOldMutexLock(mutexHolder);
        }
    }


    /**
     * 强制释放按钮点击事件回调
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if ("forceReleaseMutex".equals(callBackId)) {
            String mutexCacheKey = getMutexKey();
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            // After a successful forced release the toolbar and sheet are unlocked, the lock is
            // requested again for this page, and its key is recorded.
            boolean success = MutexServiceHelper.release(getMutexKey(), "bcm_reportentity", opDesc);
            if (success) {
                lockToolbar(true);
                lockSheet(false);
                requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 全表单元格锁定或解锁
     *
     * @param islock 锁定或解锁
     */
    private void lockSheet(boolean islock) {
        Sheet sheet = this.getEffectiveSheet();
        if (islock) {
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            // Locks or unlocks everything from (0,0) across the sheet's maximum row and column
            // counts.
            easyInvoker.lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        } else {
            SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            easyInvoker.unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
        }
    }


    /**
     * 当前币别转换后是否不等于组织本位币
     * @return
     */
    @Override
    protected boolean isPC() {
        String queryCurrency;
        DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
                ? this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        DynamicObject process = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_processmembertree")
                ? this.getModel().getDataEntity().getDynamicObject("bcm_processmembertree") : null;
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        // Without a currency or process field on the data model, or without ids or an entity, the
        // base decision is used.
        if (currency == null || process == null || ids == null) {
            return super.isPC();
        }
        Object entity = ids.get(DimTypesEnum.ENTITY);
        if (entity == null) {
            return super.isPC();
        } else {
            DynamicObject orgCurrency = this.getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
            if (orgCurrency != null) {
                queryCurrency = orgCurrency.getString("number");
            } else {
                queryCurrency = null;
            }
            Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (Long) entity, process.getString("number"),
                    currency.getString("number"),0L,0L);
            // Returns true when the currency after translation by process differs from the
            // entity's own currency. If that currency cannot be found, the result is true.
            return !OrgAndCurbyOrgId.p2.equals(queryCurrency);
        }
    }
    /**
     * 添加右键菜单
     */
    @Override
    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        super.setSpreadCommonStyle(invoker);
        // The operation-trace item appears only with global parameter P004 on and a model
        // administrator. The quick table-adjust item appears only for dimension-saved templates
        // outside query mode. Item keys match the public methods queryOlapOp and tableAdjust.
        if (ConfigServiceHelper.getGlobalBoolParam("P004") && MemberPermHelper.isModelAdmin(getModelId())) {
            invoker.addContextMenuItem("queryOlapOp",ResManager.loadKDString("多维操作记录追溯", "CslReportProcessPlugin_29", "fi-bcm-formplugin"),new String[]{"viewport"});
        }
        if(getTemplateModel().isSaveByDim() && !isFromQuery()){
            invoker.addContextMenuItem("tableAdjust",ResManager.loadKDString("快捷表式调整", "AbstractMultiReportPlugin_238", "fi-bcm-formplugin", new Object[0]),new String[]{"viewport"});
        }
    }

    public void queryOlapOp(){
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null) {
            return;
        }
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_traceolapop");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens the trace page in a new main tab, passing the selected cell's dimension-to-member
        // map.
        formparam.setCustomParam("comb", cellInfo.get("dimNumber2MembNumber"));
        formparam.setCustomParam("cube", getModelNumber());
        formparam.setCustomParam("modelid", String.valueOf(getModelId()));
        this.getView().showForm(formparam);
    }

    @Override
    protected void initDefaultFirstFilterDomain(ORM orm) {
        super.initDefaultFirstFilterDomain(orm);
    }

    /**
     * 打开或刷新分析小助手
     */
    private void openAnalysisHelperView(boolean isCellSelect){
        // isCellSelect true comes from cell selection and only refreshes a helper already open;
        // false comes from the toolbar and opens one.
        String pageId = getPageCache().get("AnalysisHelperPageId");
        // 选择单元格触发时，未打开过分析小助手则不处理
        if(pageId == null && isCellSelect){
            return;
        }
        IFormView helperView = getView().getMainView().getView(pageId);
        if (helperView == null && isCellSelect){
            getPageCache().remove("AnalysisHelperPageId");
            return;
        }
        boolean isOpenForm = helperView == null;
        Map<String, String> commonMemberMap = getCommonMemberMap();
        // 币别转换
        dealCurrency(commonMemberMap);
        SpreadSelector selector = getSpreadSelector();
        Map<String, Map<String, String>> selectedCellsInfoMap = Maps.newLinkedHashMapWithExpectedSize(3);
        List<Map<String, Integer>> selections = selector.getSelections();
        // When opening, a bad cell or a failed permission check throws through buildExceptionMsg.
        // When refreshing, the message is passed to the open helper in errorMsg.
        String errorMsg = checkAndBuildCells(isOpenForm, commonMemberMap, selector, selectedCellsInfoMap, selections);
        // Cells with identical member maps are folded to one before the checks below.
        selectedCellsInfoMap = getDuplicateRemovalSelectCellsInfoMap(selectedCellsInfoMap);
        if (StringUtils.isEmpty(errorMsg)){//单元格校验通过
            QueryStatusCommandInfo queryStatusCommandInfo = new QueryStatusCommandInfo(MemberReader.findModelNumberById(getModelId()));
            new ReportStyleHandle(this).addCommonDimensions(queryStatusCommandInfo);
            errorMsg = QueryAnalysisPermHelper.checkPermForAnalysisHelper(queryStatusCommandInfo, commonMemberMap, selectedCellsInfoMap, false);
            if (StringUtils.isNotEmpty(errorMsg)){//权限校验不通过
                buildExceptionMsg(isOpenForm,errorMsg);
            }
        }
        //选择单元格成员是否只有一个变动维度，同时返回变动维度编码
        Pair<Boolean, List<String>> checkResult = AnalysisPageServiceHelper.isHaveOnlyOneChangeDim(selectedCellsInfoMap,getModelId());
        if (isOpenForm){
            boolean has = checkResult.p1;
            // The helper opens only when the selection varies in a single dimension. The
            // row/column dimensions passed are every model dimension not among the common members.
            if (!has){
                //多变动维度提示
                getView().showTipNotification(ResManager.loadKDString("所选单元格中的变动维度多于两个，请重新选择。", "AbstractMultiReportPlugin_251", "fi-bcm-formplugin", new Object[0]));
                return;
            }else {
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter("model", "=", getModelId()).toArray());
                Map<Object, DynamicObject> dimMap = doc.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                List<String> dimNums = dimMap.values().stream().map(o -> o.getString("number")).collect(Collectors.toList());
                dimNums.removeAll(commonMemberMap.keySet());
                FormShowParameter param = new FormShowParameter();
                OpenStyle openStyle = param.getOpenStyle();
                openStyle.setShowType(ShowType.Floating);
                openStyle.setFloatingDirection(FloatingDirection.BottomRight);
                param.setFormId("bcm_analysis_helper");
                String newPageId = getPageIdAndCache(getPageCache(), "bcm_analysis_helper");
                getPageCache().put("AnalysisHelperPageId",newPageId);
                param.setPageId(newPageId);
                // 选择的单元格信息
                param.setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap));
                // 变动维度
                param.setCustomParam("changeDim", checkResult.p2);
                // 是否多变动维度
                param.setCustomParam("isMutilchangeDim", !has);
                // rowColDims:行和列的维度
                param.setCustomParam("rowColDims", ObjectSerialUtil.toByteSerialized(dimNums));
                //模型id
                param.setCustomParam("KEY_MODEL_ID", getModelId());
               getView().showForm(param);
            }

        }else {
            //分析小助手已打开，只需刷新
            CommandParam com1 = new CommandParam("bcm_cslreportprocess", "bcm_analysis_helper", "refresh", isCellSelect);
            helperView.getFormShowParameter().setCustomParam("selectedCellsInfoMap", ObjectSerialUtil.toByteSerialized(selectedCellsInfoMap)); // 选择的单元格信息
            helperView.getFormShowParameter().setCustomParam("changeDim", checkResult.p2); // 变动维度
            helperView.getFormShowParameter().setCustomParam("isMutilchangeDim", !checkResult.p1); // 是否多变动维度
            helperView.getFormShowParameter().setCustomParam("errorMsg", errorMsg); // 错误信息
            sendMsg(getView(),com1);
        }
    }

    /**
     * 校验单元格，不通过直接返回错误信息然后提示
     */
    private String checkAndBuildCells(boolean isOpenForm, Map<String, String> commonMemberMap, SpreadSelector selector, Map<String, Map<String, String>> selectedCellsInfoMap, List<Map<String, Integer>> selections) {
        String errorMsg = "";
        // With several selection ranges only the start cell of each is checked; a single range is
        // walked cell by cell. Both stop at the first error.
        if (!CollectionUtils.isEmpty(selections)){//多段选
            for (Map<String,Integer> selection : selections) {
                errorMsg = processCell(selection.get("row"), selection.get("col"), isOpenForm, selectedCellsInfoMap, commonMemberMap);
                if (StringUtils.isNotEmpty(errorMsg)){//有错误就跳出循环
                    break;
                }

            }
        }else {
            boolean isEnd = false;
            for (int i = selector.getStartRow(); i < selector.getEndRow() +1; i++) {
                if(isEnd){
                    break;
                }
                for (int j = selector.getStartCol(); j <selector.getEndCol() +1 ; j++) {
                    errorMsg = processCell(i,j, isOpenForm,selectedCellsInfoMap,commonMemberMap);
                    if (StringUtils.isNotEmpty(errorMsg)){
                        isEnd = true;
                        break;
                    }
                }
            }
        }
        return errorMsg;
    }

    // 公共处理
    private String processCell(int row, int col, boolean isOpenForm, Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap) {
        Cell cell = getEffectiveSheet().getCell(row,col);
        // Only multidimensional data cells are accepted; the first other cell ends the walk with
        // an error.
        if (!cell.isMdDataDomain()) {
            // 非多维数据单元格
            return buildExceptionMsg(isOpenForm,ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin", new Object[0]));
        }
        //记录选择单元格成员信息
        generateCellAllDimInfo(selectedCellsInfoMap, commonMemberMap, cell);
        return "";
    }

    // 组装异常信息内容
    private String buildExceptionMsg(boolean isOpenForm, String exceptionMsg){
        // While opening, errors become exceptions; on refresh the text is returned so the helper
        // can show it.
        if (isOpenForm){
            throw new KDBizException(exceptionMsg);
        }
        return exceptionMsg;
    }


    private Map<String, Map<String, String>> getDuplicateRemovalSelectCellsInfoMap(Map<String, Map<String, String>> selectedCellsInfoMap) {
        // 去掉维度组合重复的单元格
        Map<String, Map<String, String>> selectedCellsInfoMapDuplicate = Maps.newLinkedHashMapWithExpectedSize(3);
        for (Map.Entry<String, Map<String, String>> mapE : selectedCellsInfoMap.entrySet()) {
            // A cell is kept only if no earlier cell has an equal member map; the first position
            // wins and insertion order is kept.
            if (!selectedCellsInfoMapDuplicate.containsValue(mapE.getValue())){
                selectedCellsInfoMapDuplicate.put(mapE.getKey(), mapE.getValue());
            }
        }
        return selectedCellsInfoMapDuplicate;
    }

    // 获取单元格所有维度关系
    private void generateCellAllDimInfo(Map<String, Map<String, String>> selectedCellsInfoMap, Map<String, String> commonMemberMap, Cell cell) {
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        if (memberList != null) {
            // Common members come first and the cell's members overwrite them, so the map holds
            // the full combination keyed by dimension number.
            Map<String, String> dimValueMap = Maps.newLinkedHashMapWithExpectedSize(16);
            dimValueMap.putAll(commonMemberMap);
            for (IDimMember dimMember : memberList) {
                String dimNumber = dimMember.getDimension().getNumber();
                String number = dimMember.getNumber();
                dimValueMap.put(dimNumber,number);
            }
            selectedCellsInfoMap.put(ExcelUtils.xy2Pos(cell.getCol(),cell.getRow()),dimValueMap);
        }
    }

    @Override
    protected void checkAndSendMsgToAnalysisHelper() {
        openAnalysisHelperView(true);
    }

    /**
     *  锁定公式取数
     */
    public void lockCalculate() {
        checkPerm("lockcalculate");
        SelectCell selectCell = getSelectCell();
        // Only formula cells without a lock message qualify. A selection holding only extension
        // cells gets its own tip instead of the generic one.
        List<Cell> selectCellWithFormulaWithoutLock = selectCell.getSelectCellWithFormulaWithoutLock();
        if(selectCell.getExtSelectCell()!=null && selectCellWithFormulaWithoutLock == null  && selectCell.getSelectOtherCell() == null){
            getView().showTipNotification(ResManager.loadKDString("拓展数据区域不支持该操作。", "AbstractMultiReportPlugin_240", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if(selectCellWithFormulaWithoutLock == null){
            getView().showTipNotification(ResManager.loadKDString("无可锁定公式取数的单元格。", "AbstractMultiReportPlugin_241", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = selectCellWithFormulaWithoutLock.size();
        int flag = size -1;
        // Each qualifying cell is flagged with lockFormula, and its axis is joined with '|' for
        // the log, e.g. "B3|B4".
        for (int i = 0; i < size; i++) {
            Cell cell = selectCellWithFormulaWithoutLock.get(i);
            cell.setUserObject("lockFormula",true);
            sb.append(cell.getExcelAxis());
            if(i!=flag){
                sb.append("|");
            }
        }
        // The model is cached and the status bar updated before the log entry is written.
        cacheSpreadModel();
        setReportStausBar(null);
        getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", "AbstractMultiReportPlugin_243", "fi-bcm-formplugin", new Object[0]));
        saveOpLog(ResManager.loadKDString("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin", new Object[0]),ResManager.loadKDString("%1s,%2s,%3s,%4s 锁定单元格:%5s", "CslReportProcessPlugin_31", "fi-bcm-formplugin", new Object[0]),sb);
    }

    /**
     *  解锁公式取数
     */
    public void unLockCalculate() {
        checkPerm("unlockcalculate");
        SelectCell lockFormulaCell = getLockFormulaCell();
        // Only cells already flagged with lockFormula and without a lock message are unlocked.
        List<Cell> lockFormulaCells = lockFormulaCell.getLockFormulaCell();
        if(lockFormulaCells == null){
            getView().showTipNotification(ResManager.loadKDString("无可解锁公式取数的单元格。", "AbstractMultiReportPlugin_242", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        StringBuilder sb = new StringBuilder();
        int size = lockFormulaCells.size();
        int flag = size -1;
        for (int i = 0; i < size; i++) {
            Cell cell = lockFormulaCells.get(i);
            cell.removeUserObject("lockFormula");
            sb.append(cell.getExcelAxis());
            if(i!=flag){
                sb.append("|");
            }
        }
        cacheSpreadModel();
        setReportStausBar(null);
        getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "AbstractMultiReportPlugin_244", "fi-bcm-formplugin", new Object[0]));
        saveOpLog(ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", new Object[0]),ResManager.loadKDString("%1s,%2s,%3s,%4s 解锁单元格:%5s", "CslReportProcessPlugin_32", "fi-bcm-formplugin", new Object[0]),sb);
    }

    private void saveOpLog(String opKey,String op, StringBuilder sb) {
        Map<DimTypesEnum, Object> commonNumParams = getCurrentReportCommonParam("number");
        String yearNum = (String)commonNumParams.get(DimTypesEnum.YEAR);
        String periodNum = (String)commonNumParams.get(DimTypesEnum.PERIOD);
        String orgNum = (String)commonNumParams.get(DimTypesEnum.ENTITY);
        // The message pattern receives year, period and entity numbers, the template name and the
        // joined cell axes, in that order.
        writeLog(opKey, String.format(op, yearNum,periodNum,orgNum,template.getName(),sb));
    }

    public SelectCell getSelectCell() {
        SelectCell selectCell = new SelectCell();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
             // Each selected cell lands in one bucket: extension cells first, then formula cells
             // with no lock message, and everything else last.
             Cell cell  = sheet.getCell(i,j);
             if(cell == null){
                 continue;
             }
             if(cell.getUserObject(EXTROWPKID) != null){
                 selectCell.addExtCell(cell);
                 continue;
             }
             if(cell.hasFormula() && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell,false,false,null))){
                 selectCell.addCellWithFormulaWithoutLock(cell);
                 continue;
             }
             selectCell.addOtherCell(cell);
            }
        }
        return selectCell;
    }

    public SelectCell getLockFormulaCell() {
        SelectCell selectCell = new SelectCell();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell  = sheet.getCell(i,j);
                if(cell == null){
                    continue;
                }
                if(cell.getUserObject("lockFormula") != null && StringUtils.isEmpty(reportStyleHandle.getLockMsg(cell,false,false,null))){
                    selectCell.addLockFormulaCell(cell);
                }
            }
        }
        return selectCell;

    }

    /**
     * 快捷表式调整
     */
    public void tableAdjust(){
        Map<String, Object> selectColNumAndExtModelNum = new HashMap<>();
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        // 按锁定检查结果标记单元格
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                Cell cell  = sheet.getCell(i,j);
                if(checkAndTipCellLock(cell,false)){
                    cell.setUserObject("canTableAdjust","1");
                }
            }
        }

        List<Map<String, String>> selectDimCell = getSelectCellDim(selectColNumAndExtModelNum);
        // The kind of the whole selection is taken from the first returned map; getSelectCellDim
        // returns nothing for a mixed selection.
        boolean isExtCell = ((Map) selectDimCell.stream().findFirst().orElseGet(HashMap<String, String>::new)).containsKey(EXTROWPKID);
        //合并节点不支持对拓展数据执行快捷表式调整
        boolean leafNodeOfEntity = isLeafNodeOfEntity();
        if(!leafNodeOfEntity && isExtCell){
            getView().showTipNotification(ResManager.loadKDString("目前拓展数据暂不支持在合并节点执行快捷表式调整。", "AbstractMultiReportPlugin_234",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //选择拓展数据时，过滤掉无有效拓展行的记录
        if(isExtCell){
            // Extension rows whose id is "0" have no stored record and are dropped.
            selectDimCell = selectDimCell.stream().filter(map -> map.containsKey(EXTROWPKID) && !"0".equals(map.get(EXTROWPKID))).collect(Collectors.toList());
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", getModelId());
        // The model needs a child of ADJE whose data source is table adjustment, since adjusted
        // values are stored under it.
        Long adjeId = MemberReader.findMemberByNumber(getModelNumber(), "AuditTrail", "ADJE").getId();
        qfBuilder.add("parent", "=", adjeId);
        qfBuilder.add("datasource","=",DataSourceEnum.TABLEADJUSTMENT.index);
        boolean exists = QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray());
        if(!exists){
            this.getView().showTipNotification(ResManager.loadKDString("缺失数据来源为表式调整的审计线索成员，不可表式调整。",
                    "AbstractMultiReportPlugin_232", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem :
                commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        // A dimension missing from the common members is assumed to be on rows or columns and is
        // checked per cell.
        boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
        boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
        boolean prossOnRowCol = !commonMemberMap.containsKey("Process");

        if (!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process"))) {
            this.getView().showTipNotification(ResManager.loadKDString("过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。",
                    "AbstractMultiReportPlugin_232", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))) {
            this.getView().showTipNotification(ResManager.loadKDString("变动类型是BFLY，不可表式调整。",
                    "AbstractMultiReportPlugin_232", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        String cube = getModelNumber();
        Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
        Table<String, String, String> allAssoMembers = ThreadCache.get("assoMembInModel" + cube,
                () -> AssoStorageMemUtil.getAllAssoMembers(cube));
        Map<DimTypesEnum, Object> commonParamNumber = getCurrentReportCommonParam("number");
        // Cells are kept when year, period and process fit, and for dimension cells also when the
        // combination is numeric and every member (or its associated member) is storable. The
        // checks rewrite CurrentYear/CurrentPeriod and associated members in the maps.
        selectDimCell = selectDimCell.stream().filter(e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e))
                .filter(e -> isExtCell || dateTypeCheck(e,commonMemberMap)) //是数值单元格
                .filter(e -> isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name)) //成员及其关联成员可存储
                .collect(Collectors.toList());

        if (selectDimCell.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可执行表式调整的数据记录，请重新选择单元格。",
                    "AbstractMultiReportPlugin_233", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //根据过程处理币别
        dealCurrencyByProcess(commonMemberMap);

        //打开界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("cube", cube);
        showParameter.setCustomParam("selectDimCell", selectDimCell);
        showParameter.setCustomParam("commonMember", commonMemberMap); //公共维度

        // The member names gathered during the checks are sent along so the adjustment form can
        // show names without another lookup.
        showParameter.setCustomParam(DIMMEM_NUM2NAME, ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
        showParameter.setCustomParam("orgId", getCurrentOrgInfo().p1);

        // Dimension cells open the standard adjustment form, extension cells the extension form
        // with the extension model and columns. The callback ids match the branches in
        // closedCallBack.
        if (!isExtCell) {
            showParameter.setFormId("bcm_tableadjustment");
            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment"));
        } else {
            showParameter.setFormId("bcm_tableadjustment_exten");
            showParameter.setCustomParam(EXT_MODEL_NUMBER, selectColNumAndExtModelNum.get(EXT_MODEL_NUMBER));
            showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get(EXT_COLS)));
            showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment_exten"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map<String, String> e, Table<String, String, String> dimMemNum2Name) {
        // Stops at the first member that cannot be saved; earlier members may already have been
        // swapped to their associated members in the map.
        Boolean canSave = true;
        for (Map.Entry<String, String> dim2mem : e.entrySet()) {
            canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name);
            if (!canSave){
                break;
            }
        }
        return canSave;
    }

    private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers, Map.Entry<String, String> dim2mem, Table<String, String, String> dimMemNum2Name) {
        String dimNum = dim2mem.getKey();
        String memNum = dim2mem.getValue();
        if ("Entity".equals(dimNum)) {
            // Entity values are stored as "number|id", so only the part before '|' is looked up.
            memNum = memNum.split("\\|")[0];
        }

        IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
        // Process and AuditTrail are always accepted; only their names are recorded.
        if ("Process".equals(dimNum) || "AuditTrail".equals(dimNum)) {
            dimMemNum2Name.put(dimNum, memNum, member.getName());
            return true;
        } else if (StorageTypeEnum.LABEL == member.getStorageType() || StorageTypeEnum.DYNAMIC == member.getStorageType()) {
            return false;
        } else {
            String number = member.getNumber();
            dimMemNum2Name.put(dimNum, memNum, member.getName());
            String assoMemNum = allAssoMembers.get(member.getDimNumber(), number);
            if (StringUtils.isNotEmpty(assoMemNum)) {
                IDNumberTreeNode assoMember = MemberReader.findMemberByNumber(cube, dimNum, assoMemNum);
                if (StorageTypeEnum.LABEL == assoMember.getStorageType() || StorageTypeEnum.DYNAMIC == assoMember.getStorageType()) {
                    return false;
                }
                dimMemNum2Name.put(dimNum, assoMemNum, assoMember.getName());
                // The map entry is swapped to the associated member, so the adjustment is stored
                // where the data actually lives.
                dim2mem.setValue(assoMemNum);
            }
            return true;
        }
    }

    /**
     * 公共维度与单元格成员组成的组合，必须是数值类型
     * @param e
     * @param commonMap
     * @return
     */
    private boolean dateTypeCheck(Map<String, String> e,Map<String, String> commonMap){
        HashMap<String, String> dim2mems = new HashMap<>();
        // Cell members override common ones, and the type is read for the full combination.
        // DEFAULT, UNCURRENCY and CURRENCY count as numeric.
        dim2mems.putAll(commonMap);
        dim2mems.putAll(e);

        DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(getModelId(), dim2mems, dataTypeMap);
        return DataTypeEnum.DEFAULT == typeEnum || DataTypeEnum.UNCURRENCY == typeEnum || DataTypeEnum.CURRENCY == typeEnum;
    }

    private static boolean yearAndPeriodAndProcessCheck(boolean yearOnRowCol, boolean periodOnRowCol, boolean processOnRowCol, Map<DimTypesEnum, Object> commonParamNumber, Map<String, String> e) {
        boolean yearResult = true;
        boolean periodResult = true;
        boolean processResult = true;

        // On rows or columns, CurrentYear is replaced by the common year number; any other year
        // must equal it. Period works the same way with CurrentPeriod.
        if (yearOnRowCol) {
            Object yearNum = e.get(DimTypesEnum.YEAR.getNumber());

            if ("CurrentYear".equals(yearNum)) {
                e.put(DimTypesEnum.YEAR.getNumber(),commonParamNumber.get(DimTypesEnum.YEAR).toString());
            } else {
                yearResult = commonParamNumber.get(DimTypesEnum.YEAR).equals(yearNum);
            }
        }

        if (periodOnRowCol) {
            Object periodNum = e.get("Period");
            if ("CurrentPeriod".equals(periodNum)) {
                e.put("Period",commonParamNumber.get(DimTypesEnum.PERIOD).toString());
            } else {
                periodResult = commonParamNumber.get(DimTypesEnum.PERIOD).equals(periodNum);
            }
        }

        // Process on rows or columns must be one of the adjustable processes.
        if (processOnRowCol) {
            Object processNum = e.get("Process");
            processResult = CAN_ADJUST_PROCESS.contains(processNum);
        }

        return yearResult && periodResult && processResult;
    }

    /**
     * 币别为系统币别时，按过程转换为实际币别
     * @param commonMemberMap
     */
    private void dealCurrencyByProcess(Map<String, String> commonMemberMap) {
        // Only when Currency, Entity and Process are all common members is a system currency
        // replaced by the concrete one for the process.
        if (commonMemberMap.containsKey("Currency") && commonMemberMap.containsKey("Entity") && commonMemberMap.containsKey("Process")){
            String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
            if (SYSCURRENCY.contains(curNum)) {
                long orgId = getCurrentOrgInfo().p1;
                long modelId = getModelId();
                String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId,orgId,bpNum,curNum,0L,0L);
                commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
            }
        }
    }

    private List<Map<String, String>> getSelectCellDim(Map<String, Object> selectColNumAndExtModelNum) {
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        List<Map<String, String>> selectDimCell = new ArrayList<>();
        String cube = getModelNumber();

        boolean isSelectDimCell = false;
        boolean isSelectExtCell = false;

        SpreadManager sm = getSpreadModel();
        String extModelNumber;
        List<String> extCols;
        int firstExtColFlag = -1;
        long modelId = getModelId();
        for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
            extCols = new ArrayList<>();
            for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                // Once both extension cells and dimension cells have been seen, an empty list is
                // returned, because one adjustment cannot mix them.
                if (isSelectDimCell && isSelectExtCell) {
                    return ListUtils.EMPTY_LIST;
                }

                Cell cell = sheet.getCell(i, j);

                // Cells marked by tableAdjust are skipped and unmarked here, so the mark never
                // outlives one call.
                if (cell.getUserObject("canTableAdjust") != null) {
                    //已标记的单元格清除标记后跳过
                    cell.removeUserObject("canTableAdjust");
                } else if (cell.getUserObject(EXTROWPKID) != null) {
                    isSelectExtCell = true;
                    //记录选择单元格的拓展行信息
                    Map<String, String> map = new HashMap<>(16);

                    DataTypeEnum cellDataType = CellDataTypeUtil.getCellDataType(modelId, cell,getPageCache(),sm,dataTypeMap);
                    // Only numeric extension cells are kept. The extension model and header
                    // columns come from the first row that has them; other rows add only their row
                    // ids.
                    if(DataTypeEnum.DEFAULT ==  cellDataType || DataTypeEnum.UNCURRENCY == cellDataType || DataTypeEnum.CURRENCY == cellDataType){
                        String extrowpkid = String.valueOf(cell.getUserObject(EXTROWPKID));
                        map.put(EXTROWPKID, extrowpkid);
                        selectDimCell.add(map);

                        if (firstExtColFlag == -1 || firstExtColFlag == i) {
                            extModelNumber = sm.getExtModelNumber(i, j);
                            extCols.add(sm.getExtHeadCol2(i, j));
                            selectColNumAndExtModelNum.put("extModelNumber", extModelNumber);
                            selectColNumAndExtModelNum.put("extModelExtColsNumber", extCols);
                            firstExtColFlag = i;
                        }
                    }

                } else if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                    isSelectDimCell = true;
                    Map<String, String> map = new HashMap<>(16);
                    List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
                    for (DimMember mem : dims) {
                        if ("Entity".equals(mem.getDimension().getNumber())) {
                            IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(cube, mem.getPar_SonNum());
                            // Entity is stored as "number|id", using the id of the entity found by
                            // its parent-son number.
                            map.put(mem.getDimension().getNumber(), mem.getNumber() + "|" + entity.getId());
                        } else {
                            map.put(mem.getDimension().getNumber(), mem.getNumber());
                        }
                    }
                    selectDimCell.add(map);
                }

            }
        }

        if (isSelectExtCell) {
            // Extension entries are deduplicated by row id and sorted by its string order, one
            // entry per extension row.
            selectDimCell = selectDimCell.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(map -> map.get(EXTROWPKID)))), ArrayList::new));
        }
        return selectDimCell;
    }

    /**
     * 检查并修正隐藏成员
     * @param cell 检查单元格
     * @param addMem 新增或者修改
     */
    @Override
    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        SpreadManager sm = getSpreadModel();
        // The period supplier is cached on the spread model before hidden members are checked;
        // setMsgBack2Cell prepares it the same way.
        ReportSpecialVariableUtil.cachePeriodSupplier(sm,getPeriodRelaMembSupplier());
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell,addMem);
    }

    /**
     * 获取检查定位的单元格
     * @return
     */
    @Override
    public Cell getCHKReportFixCell() {
        String chk_selectcell = getPageCache().get("chk_SelectCell");
        if(org.apache.commons.lang3.StringUtils.isEmpty(chk_selectcell)){
            return null;
        }
        // The cache holds "row@col" and is consumed once. A 1x1 selector at that cell is stored so
        // later selection reads point at it.
        int row = Integer.parseInt(chk_selectcell.split("@")[0]);
        int col = Integer.parseInt(chk_selectcell.split("@")[1]);
        getPageCache().remove("chk_SelectCell");
        SpreadSelector selector = new SpreadSelector(row,col,1,1);
        String sj = ObjectSerialUtil.toByteSerialized(selector);
        getPageCache().put("spread_selector",sj);
        return getEffectiveSheet().getCell(row,col);
    }

    @Override
    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        SpreadManager sm = getSpreadModel();
        ReportSpecialVariableUtil.cachePeriodSupplier(sm,getPeriodRelaMembSupplier());
        return TemplateFloatUtil.setMsgBack2Cell(getModelId(),sm,r,c,entitynumber,noUpdateSeq,isnewMem,null,null);
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // Binds the shortcut key "A" with all three flags set to true to showDetailMsg.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDetailMsg", "A", true, true, true);
    }

    public void showDetailMsg() {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        Map<String, String> cellInfo = getCellDimMemberMap(cell, false);
        // Cells with no member map open nothing; otherwise the cross-dimension analysis text is
        // shown in a modal form.
        if (cellInfo == null) {
            return;
        }
        String msg = AnalysisMemberUtil.analyMember(getModelId(), cell, getSpreadModel(), cellInfo);
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", msg);
        this.getView().showForm(formparam);
    }

    /**
     * 数据汇总
     */
    private void extTY(){
        if (checkPeriodCanNotSave()) { // 周期关闭的校验提示
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The progress form opens first with this page id, then the merge thread starts in the
        // pool. Completion arrives through the extty_callback close callback.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress"); // 进度表单界面
        param.setCaption(ResManager.loadKDString("数据汇总", "CslReportProcessPlugin_295", "fi-bcm-formplugin", new Object[0]));
        String pageId = this.getView().getPageId();
        param.setCustomParam("ppageId", pageId); // 父页面标识
        param.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "extty_callback");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
        ExtMergeThread dt = new ExtMergeThread(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), pageId);
        ThreadPoolService.runExtMergeThread(() -> dt.run());
    }

    private void extTYCallback() {
        // An exterror entry in the page cache is shown as a tip; otherwise the report refreshes
        // the same way as the refresh button.
        Object error = this.getPageCache().get("exterror");
        if(error!=null){
            this.getView().showTipNotification(error.toString());
        }else{
            if (getPageCache().get("isTop") != null) {
                ThreadCache.put("isTop", "0");
            }
            getPageCache().remove("isClosePageConfirm");
            getPageCache().remove("before_convert_change_confirm");
            refresh();
            setICMemeberBackgroundColor();
            controlSpreadStyle(null);
        }

    }
}
