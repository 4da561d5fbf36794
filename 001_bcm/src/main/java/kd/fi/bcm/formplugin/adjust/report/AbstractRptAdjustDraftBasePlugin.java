/*
 * Provides the shared form-plugin behaviour for a spreadsheet-based adjustment entry page. It
 * parses cell input into dimension members and validates them, derives debit, credit, amount and
 * rate columns, numbers groups and sequences, and writes the header and its row records. Cell
 * edits arrive through spread events, are split into dimension, amount and other columns, and pass
 * through the dimension and amount update methods before calMoney recomputes the totals. Toolbar
 * clicks in itemClick drive saving, submitting, workflow steps, grouping and linkage generation. A
 * save has two phases: invokeSaveEvent caches the target status and asks the client for the spread
 * JSON with invokemethod actionSave or actionTempSave, and those methods then write to the
 * database. Shared state lives in the page cache and in the cached adjustment model, and several
 * protected methods return fixed defaults here so that subclasses can override them.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import java.util.EventObject;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import java.util.ArrayList;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustBalanceCheckService;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation;
import kd.fi.bcm.business.adjust.operation.AdjustFlowOperation;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ContextMenuItemNamesEnum;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;
import com.google.common.collect.Sets;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.operation.AdjustAutoAuditOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import com.google.common.collect.Lists;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import java.util.Locale;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.model.IDimMember;
import kd.bos.bill.OperationStatus;
import kd.bos.form.MessageTypes;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import java.util.StringJoiner;
import java.util.stream.IntStream;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import java.text.DecimalFormat;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.common.enums.JournalTypeEnum;

/**
 * Serves as the form plugin for the adjustment spreadsheet page, and also as its single-member F7
 * handler, F7 select listener and after-spread-event handler. Nearly every method reads and
 * rewrites the same three things: sheet cells, page-cache entries and the cached adjustment model.
 * The workflow and save methods re-cache the model with cacheAdjustModel after changing it, so
 * later requests see the change.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {
    /**
     * Page-cache key for the operation permission flag. setOperationPerm and getOperationPerm
     * write and read the same text as a literal, so renaming this constant alone has no effect.
     */
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";

    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";

    /**
     * Key of the spread control. getSpreadKey and most client calls below pass the same text as a
     * literal, so the control on the form must keep this key.
     */
    protected static final String SPREAD_KEY = "adjustreport";
    /**
     * Callback ids that match the action_back branch of confirmCallBack and the action_audit
     * branch of closedCallBack; those branches compare against literals.
     */
    private static final String action_back = "action_back";
    private static final String action_audit = "action_audit";

    /**
     * Names of page-cache or parameter entries. SHOW_NUMBER matches the showNumber entry that both
     * save paths remove after a successful write.
     */
    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    protected static final String SHOW_NUMBER = "showNumber";

    /**
     * Field names that copyDyObject copies from the row template into each new adjustment-data
     * record. Only names listed here reach the row records.
     */
    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process", "audittrail", "entity",
            "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};

    /**
     * Toolbar keys for switching the journal type. itemClick and changeJournalType compare against
     * the same literals.
     */
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    /**
     * Page-cache key of the serialized map from extra-currency column signs, for example
     * debit_USD, to column indexes. getMuitlCurrencyIndexMap builds this map once per page.
     */
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";
    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";
    /**
     * Page-cache key of a sort marker, which refreshSpreadData removes after reloading the sheet.
     */
    public static final String CACHE_SORT_FLAG = "sortFlag";

    /**
     * Status codes that afterCreateNewData displays with the audit status text and that
     * lockAuditedSheet locks. Membership is tested with contains, so the order of the list has no
     * effect.
     */
    protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

    /**
     * Column signs handed to the base class through getNoNeedManualChangedColNumSet. The set is
     * wrapped as unmodifiable so that no caller can change this shared static set.
     */
    private static final Set<String> noNeedManualChangedColNumSet = Collections.unmodifiableSet(new HashSet<String>(16) {
        private static final long serialVersionUID = 1L;

        {
            add("entryrowtype");
            add("entrysource");
            add("linksource");
            add("ischanged");
        }
    });


    /**
     * The label is loaded on every call rather than stored, so it follows the language of the
     * current request.
     */
    private String getConvertDiffText() {
        return ResManager.loadKDString("折算差", "AbstractRptAdjustDraftBasePlugin_1", "fi-bcm-formplugin");
    }

    private String getRateDiffText() {
        return ResManager.loadKDString("汇率差", "AbstractRptAdjustDraftBasePlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Registers SpreadDataModel as the ISpreadAction service and the spread listeners for this
     * view. On a page opened from a copy, it then hides linkage creation.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 注册Spread服务类
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        // 注册Spread监听事件
        initSpreadListener();
        // A parent page id that starts with copyFrom hides btn_createlinkage, so linkage cannot be
        // created from that page.
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(Boolean.FALSE, new String[]{"btn_createlinkage"});
        }
    }

    @Override
    protected Set<String> getNoNeedManualChangedColNumSet() {
        return noNeedManualChangedColNumSet;
    }

    /**
     * 处理影响数据填充至spread
     *
     * @param postDataInfoList【r：行号,c：列号,v：值】
     */
    @Override
    protected void handleUpdateMulvalueAfterEvent(List<LinkedHashMap<String, Object>> postDataInfoList) {
        // With no posted changes there is nothing to apply. Returning here also skips marking the
        // page as modified.
        if (postDataInfoList == null || postDataInfoList.isEmpty()) {
            return;
        }
        // The scheme context lists the dimension numbers of the model. Its number map decides
        // whether a column sign is a dimension, and its dimensions are added to the update order
        // below.
        SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
        // Maps a column index to the sign of its header, for example Account, debit or debit_USD.
        // Columns that have no sign are ignored below.
        Map<Integer, String> signMap = AdjustModelUtil.createOrGetSignMap(getEffectiveSheet());
        // 存放每行需要更新的值
        Table<Integer, Integer, Object> dimMemDataTable = HashBasedTable.create();
        // 汇总行部分数据（借、贷、本币等）
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        // 其他数据
        Table<Integer, Integer, Object> otherDataTable = HashBasedTable.create();
        // 需更新行数据
        String sign = null;
        Object value = null;
        Set<Integer> rows = new HashSet<>(16);
        // Sorts each posted cell into three tables keyed by row and column. Example:
        // {r:3,c:2,v:'1001'}, where column 2 is signed Account, goes into both the dimension table
        // and the summary table. A debit cell goes only into the summary table, and a description
        // cell goes into the other table. A null value becomes an empty string, so clearing a cell
        // is still applied.
        for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
            int row = Integer.parseInt(postDataInfo.get("r").toString());
            int col = Integer.parseInt(postDataInfo.get("c").toString());
            sign = signMap.get(col);
            if (sign != null) {
                value = Objects.isNull(postDataInfo.get("v")) ? ""
                        : postDataInfo.get("v");
                if (sctx.getNumberMap().containsKey(sign)) {
                    dimMemDataTable.put(row, col, value);
                    // Account, ChangeType, Entity and Currency also drive the amount columns. A
                    // change to any of them therefore reruns the money calculation for its row,
                    // even when no amount was posted.
                    if ("Account".equals(sign) || "ChangeType".equals(sign)
                            || "Entity".equals(sign)
                            || "Currency".equals(sign)) {
                        summoryDataTable.put(row, col, value);
                    }
                } else if (sign.startsWith("debit")
                        || sign.startsWith("credit")
                        || sign.startsWith("summoney")
                        || sign.startsWith("cvtbefore")
                        || sign.startsWith("rate")) {
                    // Debit, credit, amount, pre-conversion and rate columns are matched by
                    // prefix, which also covers their currency-suffixed forms such as debit_USD.
                    summoryDataTable.put(row, col, value);
                } else {
                    otherDataTable.put(row, col, value);
                }
                // Every posted row with a known sign is flagged as changed at the end, whichever
                // table its cell went into.
                rows.add(row);
            }
        }

        // The update order matters. The Account cascade fills other dimensions, and Entity fills
        // Currency and the merge node. Dimensions later in this set are applied afterwards, so
        // values the user pasted for them overwrite what the cascades filled. The LinkedHashSet
        // keeps this order and ignores duplicates when the scheme's dimensions repeat Account,
        // Entity or Currency.
        final Set<String> toUpdateDimSet = new LinkedHashSet<String>() {
            {
                add("Account");//科目
                add("bcm_mergenode");//合并维
                add("Entity");//组织
                add("Currency");//币别
                for (Dimension dim : sctx.getDimensions()) {// 其他自定义维度
                    add(dim.getNumber());
                }
            }
        };
        // 依次更新维度、汇总行、其他数据
        Integer dimIndex = 0;
        // Dimensions that have no column on this sheet are skipped. A dimension with no posted
        // cells gives an empty column map, which handleMutiUpdateDimensionValue ignores.
        for (String dimNum : toUpdateDimSet) {
            // 某单据体若 不存在该维，则不进行修改
            if ((dimIndex = createOrGetIndexMap().get(dimNum)) != null) {
                // 仅流程为RAdj时才修改币别维度
                if ("RAdj".equals(getAdjustModel().getProcess())
                        || !"Currency".equals(dimNum)) {
                    // Currency edits are applied only when the process is RAdj. For other
                    // processes the Currency column is locked by restAjustLockCell and filled by
                    // the Entity cascade.
                    handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
                }
            }
        }
        // Amounts are updated after all dimension updates, so the direction and row currency they
        // read come from the new Account, Entity and Currency cells.
        handleMutiUpdateSummuryValue(summoryDataTable);
        // 其他数据
        otherDataTable.cellSet().forEach(p -> getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(),
                p.getColumnKey(), p.getValue()));
        // Flags the rows as changed. addChangeDataSign also fills a missing entry source and
        // recomputes the totals.
        addChangeDataSign(rows.toArray(new Integer[0]));
        this.setModifyStatus(true);
    }

    /**
     * 批量处理更新汇总行部分
     */
    protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
        // An empty index map means the sheet layout has not been built yet, so there are no amount
        // columns to recalculate.
        if (CollectionUtils.isEmpty(createOrGetIndexMap().keySet())) {
            return;
        }
        // 借、贷、本币等部分
        Integer debitIndex = createOrGetIndexMap().get("debit");
        Integer creditIndex = createOrGetIndexMap().get("credit");
        Integer summoneyIndex = createOrGetIndexMap().get("summoney");
        Integer rateIndex = createOrGetIndexMap().get("rate");
        // 构造"通用维"的固定维度组合
        Map<String, Long> dimComb = createCommonDimComb();
        // Common-dimension members are the same on every row, so the combination above is built
        // once and copied into each row. The extra-currency list stays null until the first row
        // that needs it.
        List<DimMember> mutiCurrList = null;
        // 重复使用该对象
        ConvertMoneyNode moneyNode = new ConvertMoneyNode();
        // One money node is reused for all rows and is cleared at the end of every iteration,
        // before the next row fills it.
        for (Integer row : groupDataTable.rowKeySet()) {
            Map<Integer, Object> rowData = groupDataTable.row(row);
            // Fills the base columns first: account, direction, currency, debit, credit, amount
            // and rate. Each value comes from the cell, or from the newly posted value when there
            // is one.
            fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
            // In the multi-currency layout, the node also carries the pre-conversion amounts and
            // one child node per extra currency, and the input reader resolves them together.
            // isMultiCurrencySave returns false in this class, so only overriding subclasses reach
            // this branch.
            if (this.isMultiCurrencySave()) {
                // 填充被折算币别
                CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
                fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);

                if (mutiCurrList == null) {
                    mutiCurrList = getMultipleCurrency(false);
                }
                // 多币填充
                for (DimMember curMem : mutiCurrList) {
                    CurrencyMoneyNode cvtAfterNode = moneyNode.getOtherMoneyNode(curMem.getNumber());
                    fillCurrencyMoneyNodeSummoney(row, curMem.getNumber(), rowData, cvtAfterNode);
                }

                // 维度重新放入
                moneyNode.getDimComb().putAll(dimComb);
                // 处理自定义维度
                for (SpreadDimensionEntry spread : this.getAdjustModel().getSpreadDimensionEntries()) {
                    // Each spread dimension's member id on this row completes the dimension
                    // combination used by the conversion, next to the common members copied above.
                    Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
                    moneyNode.getDimComb().put(spread.getDimension().getNumber(),
                            (Long) this.getEffectiveSheet().getCell(row, dimIndex).getUserObject("membid"));
                }

                // From here on, the node returned by the reader is used. Its error message is
                // collected under this row so that it appears with the other row errors.
                moneyNode = this.getInputMemberReader().resolveConvertInputMoney(moneyNode);
                this.getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());

                // 回填被折算币列
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"),
                        moneyNode.getCvtBeforMoneyNode().getRealDebit());
                // The resolved figures are written back into the pre-conversion, base and
                // per-currency columns and replace the values already in those cells.
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"),
                        moneyNode.getCvtBeforMoneyNode().getRealCredit());
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"),
                        moneyNode.getCvtBeforMoneyNode().getRealSummoney());

                // 回填本币列数据
                this.getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
                this.getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
                this.getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
                this.getAdjustSheetHandler().setCellValue(row, rateIndex, moneyNode.getRate());

                // 回填外币发生额
                moneyNode.getOtherMoneyNodeMap().forEach((curNum, otherNode) -> {
                    this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("debit" + "_" + curNum),
                            otherNode.getRealDebit());// 借方
                    this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("credit" + "_" + curNum),
                            otherNode.getRealCredit());// 贷方
                    this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("summoney_" + curNum),
                            otherNode.getRealSummoney());// 本币
                    this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate_" + curNum),
                            otherNode.getRate());// 汇率
                });

            } else {
                // In the single-currency layout, the pre-conversion and rate columns are cleared
                // so that no conversion figures remain. Only the base debit, credit and amount are
                // resolved and written back.
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"), null);
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforecredit"), null);
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforesummoney"),
                        null);
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("rate"), null);

                this.getInputMemberReader().resolveInputMoney(moneyNode);
                this.getAdjustSheetHandler().setCellValue(row, debitIndex, moneyNode.getRealDebit());
                this.getAdjustSheetHandler().setCellValue(row, creditIndex, moneyNode.getRealCredit());
                this.getAdjustSheetHandler().setCellValue(row, summoneyIndex, moneyNode.getRealSummoney());
            }
            // Resets the shared node before the next row.
            moneyNode.clear();
        }

        // Totals are recomputed once after all rows, not once per row.
        calMoney();
    }

    /**
     * Maps each common dimension number to its selected member id. An unselected dimension maps to
     * 0 rather than being left out, so every common dimension appears in the combination.
     */
    private Map<String, Long> createCommonDimComb() {
        Map<String, Long> commonMemMap = new HashMap<>(16);

        for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
            commonMemMap.put(com.getDimension().getNumber(),
                    com.getMember() == null ? 0L : com.getMember().getId());
        }

        return commonMemMap;
    }

    /**
     * Loads one currency's debit, credit, amount and rate into the node, and curNum decides which
     * columns are read. cvtbefore reads the pre-conversion columns with the model's pre-conversion
     * currency. A number such as USD reads debit_USD, credit_USD, summoney_USD and rate_USD. Null
     * or empty reads the base columns with the row's resolved currency. Values posted in rowData
     * override the cell values that are read first.
     */
    private void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData, CurrencyMoneyNode moneyNode) {
        Integer debitIndex = null;
        Integer creditIndex = null;
        Integer summoneyIndex = null;
        Integer rateIndex = null;
        if ("cvtbefore".equals(curNum)) {
            debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
            creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
            summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");

            // The pre-conversion columns have no rate column. rateIndex therefore stays null, and
            // the node's rate is not touched in this mode.
            curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), this.getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
        } else if (StringUtils.isNotEmpty(curNum)) {
            debitIndex = createOrGetIndexMap().get("debit" + "_" + curNum);
            creditIndex = createOrGetIndexMap().get("credit" + "_" + curNum);
            summoneyIndex = createOrGetIndexMap().get("summoney_" + curNum);
            rateIndex = createOrGetIndexMap().get("rate_" + curNum);
        } else {
            debitIndex = createOrGetIndexMap().get("debit");
            creditIndex = createOrGetIndexMap().get("credit");
            summoneyIndex = createOrGetIndexMap().get("summoney");
            rateIndex = createOrGetIndexMap().get("rate");

            // The base columns take their currency from the row. resloveRowCurrency turns the EC
            // or DC placeholder into the entity's actual currency.
            curNum = resloveRowCurrency(row).p2;
        }

        // The account number comes from the member number stored on the Account cell, not from its
        // displayed text.
        moneyNode.setAccNum((String) this.getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber"));
        // 处理借贷方向
        DimMemberNode accNode = this.getInputMemberReader().resolveSingleDimMemInputValue("Account",
                moneyNode.getAccNum());
        // If the account cannot be resolved, or has no debit/credit direction, the method returns
        // and the node gets no currency and no amounts.
        if (accNode == null || DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
            return;
        }

        moneyNode.setCurrencyNumber(curNum);
        // Starts from the values already in the cells. A row where only the Account changed
        // therefore keeps its debit and credit, and only the amount is derived again.
        moneyNode.setDebit(this.getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
        moneyNode.setCredit(this.getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));

        // 若存在当前分录信息
        if (rowData.containsKey(debitIndex)) {
            // A posted debit clears the credit and marks the node as changed; a posted blank
            // clears only the debit. Credit is checked after debit, so when both sides are posted
            // with values, the credit is kept and the debit becomes null.
            Object value = rowData.get(debitIndex);
            if (value == null || !kd.bos.util.StringUtils.isNotEmpty(value.toString())) {
                moneyNode.setDebit(null);
            } else {
                moneyNode.setIschanged(true);
                moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
                moneyNode.setCredit(null);
            }
        }
        if (rowData.containsKey(creditIndex)) {
            Object value = rowData.get(creditIndex);
            if (value == null || !kd.bos.util.StringUtils.isNotEmpty(value.toString())) {
                moneyNode.setCredit(null);
            } else {
                moneyNode.setIschanged(true);
                moneyNode.setCredit(InvestUtils.convertToBigDecimal(rowData.get(creditIndex)));
                moneyNode.setDebit(null);
            }
        }

        // The amount follows the account direction: debit minus credit for a debit-direction
        // account, credit minus debit otherwise. Example: debit 100 and credit 30 give 70 on a
        // debit account and -70 on a credit account.
        moneyNode.setSummoney(
                moneyNode.isDebitDirect(getModelId()) ? moneyNode.getDebit().add(moneyNode.getCredit().negate()) : moneyNode.getCredit().add(moneyNode.getDebit().negate())
        );

        // A posted amount replaces the derived one, so a value typed directly into the amount
        // column is kept.
        if (rowData.containsKey(summoneyIndex)) {
            Object value = rowData.get(summoneyIndex);
            BigDecimal summory = InvestUtils.convertToBigDecimal(rowData.get(summoneyIndex));
            if (value != null || summory != null) {
                moneyNode.setSummoney(summory);
            }
        }

        // Only the base and currency-suffixed modes have a rate column. A posted rate overrides
        // the rate stored in the cell.
        if (rateIndex != null) {
            moneyNode.setRate(this.getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
            if (rowData.containsKey(rateIndex)) {
                moneyNode.setRate(InvestUtils.convertToBigDecimal(rowData.get(rateIndex)));
            }
        }
    }

    /**
     * 处理更新单行维度值
     */
    private void handleUpdateDimensionValue(String dimNum, int row, Object inputValue) {
        // Wraps one row into the batch form. The account, entity and merge-node cascades use it to
        // set or clear one dependent cell, and that cell can cascade again.
        handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));
    }

    private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
        Integer dimIndex = createOrGetIndexMap().get(dimNum);
        // Nothing is updated when the column is missing or there are no values.
        if (dimIndex == null || dimMemMap == null || dimMemMap.isEmpty()) {
            return;
        }
        // The header's entitysign names the member tree of the column and selects the follow-up
        // cascade below.
        String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
        // A blank input resolves to null and clears the cell. Any other input is parsed and
        // validated; a failed validation also gives null, and the cell is cleared after the error
        // is collected.
        for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
            int row = entry.getKey();
            // 解析输入值对应的维度成员，空值时为null
            DimMemberNode dimMemNode = (Objects.isNull(entry.getValue()) ||
                    kd.bos.util.StringUtils.isEmpty(entry.getValue().toString())) ?
                    null :
                    resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
            // The cell gets its new member before the cascade runs, because the cascades read the
            // row's other cells and may rewrite them.
            Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
            switch (entitySign) {
                case "bcm_entitymembertree":
                    doUpEntityCellAfterOperation(dimCell, dimMemNode);//组织变更后属性的处理
                    break;
                case "bcm_mergenode":
                    doUpMergeCellAfterOperation(dimCell, dimMemNode);//合并维变更后属性处理
                    break;
                case "bcm_accountmembertree":
                    doUpAccountCellAfterOperation(dimCell, dimMemNode);
                    break;
                default:
                    break;
            }
            // Hook called for every updated dimension cell, including cleared ones. It is empty in
            // this class.
            afterF7ValueChanged(dimCell);
        }
    }
    /**
     * 设置维度单元格值及成员信息
     */
    public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
        Cell dimCell = null;
        if (dimMemNode == null) {
            dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, null);
            dimCell.clearAllUserObject();//清除
            dimCell.clearMembersOfUserObject();
            dimCell.getDimensions().clear();
        } else {
            dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, dimMemNode.toString());
            dimCell.clearAllUserObject();
            dimCell.clearMembersOfUserObject();
            dimCell.getDimensions().clear();
            dimCell.setUserObject("membid", dimMemNode.getId());
            dimCell.setUserObject("membname", dimMemNode.getName());
            dimCell.setUserObject("membnumber", dimMemNode.getNumber());
            kd.fi.bcm.spread.model.Dimension dim = (kd.fi.bcm.spread.model.Dimension) getHeader(dimIndex).getDimension(0);
            dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
            dimCell.addDim2UserObject(new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, dim));
            dimCell.addDimension(dim);
        }
        return dimCell;
    }

    /**
     * Applies the account's dimension-validity settings to the same row. Example: if the account
     * allows only ChangeType C1, ChangeType is set to C1. If it allows C1 and C2 and the row holds
     * C3, ChangeType is cleared; if the row holds C1, it is left as is. A cleared account changes
     * nothing.
     */
    private void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
        if (dimMemNode == null) {
            return;
        }
        // 通过科目直接处理维度值填充
        Map<String, Set<Long>> accMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(dimMemNode.getId(), getModelId());
        accMap.forEach((otherDimNum, memIds) -> {
            if (memIds.size() == 1) {
                // 仅一个值，直接填充
                handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memIds.iterator().next());
            } else if (memIds.size() > 0) {
                // Only dimensions that have a column can be checked. Other dimensions in the
                // validity map are ignored here.
                Integer index = createOrGetIndexMap().get(otherDimNum);
                if (index != null) {
                    // 多个值，判断若之前维度成员值不存于内，则进行清空
                    Long memId = (Long) this.getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membid");
                    if (memId != null && !memIds.contains(memId)) {
                        handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
                    }
                }
            }
        });
    }

    /**
     * Clearing the merge node also clears Entity. A new merge node stores its default currency on
     * the cell, as id_number under ec and as an id under orgCurrency. It then re-applies the
     * Entity cell's current text, so the entity is validated again and its currency cascade runs
     * again.
     */
    private void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
        if (dimMemNode == null) {
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
        } else {
            DimMemberNode defCurNode = this.getInputMemberReader().resolveSingleDimMemInputValue("Currency",
                    dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (defCurNode != null) {
                mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
                //更新默认记账币别
                mergeCell.setUserObject("orgCurrency", defCurNode.getId());
            }
            String entityOldValue = this.getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"), java.lang.String.class);
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
        }
    }


    /**
     * Sets the currency data from the new entity. Clearing the entity clears Currency. Otherwise
     * ec stores the entity's currency and pc its conversion currency, both as id_number, for
     * example 12_USD, and orgCurrency keeps only the id.
     */
    private void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode orgAfterDimMemNode) {
        DimMemberNode curMemNode, cvtCurMemNode;
        if (orgAfterDimMemNode == null) {
            handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
        } else {
            curMemNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),
                    orgAfterDimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (curMemNode != null) {
                orgCell.setUserObject("ec",
                        curMemNode.getId() + "_" + curMemNode.getNumber());
                orgCell.setUserObject("orgCurrency",curMemNode.getId());
            }

            cvtCurMemNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(),
                    orgAfterDimMemNode.getProperty("cvtcurrency"));
            if (cvtCurMemNode != null) {
                orgCell.setUserObject("pc",
                        cvtCurMemNode.getId() + "_" + cvtCurMemNode.getNumber());
            }
            // 合并节点
            if (getAdjustModel().isMergeinspread()) {
                //未选择时默认复制
                if (getEffectiveSheet().getCell(orgCell.getRow(), createOrGetIndexMap().get("bcm_mergenode")) == null){
                    // When the merge node is shown in the sheet, an empty merge cell is filled
                    // with the entity's parent number.
                    handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(),
                            orgAfterDimMemNode.getProperty("parentnumber"));
                }
            }
            // The Currency column is set only when the sheet has one. For related processes, the
            // currency of the model's merge entity is used instead of the row entity's own
            // currency.
            if (isCurrInSpread()) {
                //数据来源为过程调整时,使用合并主体默认货币
                if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
                     DimMemberNode entityCurMemNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(),getAdjustModel().getMergeId());
                     if (entityCurMemNode!=null){
                        handleUpdateDimensionValue("Currency", orgCell.getRow(),entityCurMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                     }
                }else {
                    handleUpdateDimensionValue("Currency", orgCell.getRow(),
                            orgAfterDimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
                }
            }
        }
    }

    /**
     * Replaces the related-entity system variable with the MyCompany member whose number equals
     * the row entity's number. Any other member is returned unchanged, and so is the variable when
     * the row's entity is unset or 0. The caller then drops remaining system variables, so an
     * unset entity makes this input fail to parse.
     */
    private DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
        DimMemberNode node = null;
        if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
            Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
            Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
            Long orgId = (Long) cell.getUserObject("membid");
            if (orgId != null && orgId != 0) {
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId);
                String number = MemberReader.findModelNumberById(getModelId());
                IDNumberTreeNode t = MemberReader.findMemberByNumber(number, DimTypesEnum.MYCOMPANY.getNumber(),
                        orgNode.getNumber());
                node = new DimMemberNode(t.getId(), t.getName(), t.getNumber());
                node.setLeaf(t.isLeaf());
                node.setStorageType(t.getStorageType());
                node.setShowName(dimMemberNode.isShowName());
                node.setShowNumber(dimMemberNode.isShowNumber());
                return node;
            }
        }
        return dimMemberNode;
    }

    /**
     * Parses one cell input into a single member and runs the dimension-specific checks in order.
     * Each check removes failing candidates from the shared set through validateInputValue, so
     * later checks see only the remaining candidates. The first check that fails records its
     * message for the row and returns null, which clears the cell.
     */
    private DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {

        Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);

        // 维度成员转换
        if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            // Member redirection is skipped while the page is first loading, so members loaded
            // with the page stay as stored.
            dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNum))
                    .collect(Collectors.toSet());
        }
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            dimMemSet = dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row))
                    .filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
        }

        // An empty set means the input could not be parsed, or every MyCompany candidate was a
        // system variable.
        if (dimMemSet.isEmpty()) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。","AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]), dimNum, input));
            return null;
        }
        // Taken before filtering, so the messages below still name the first parsed candidate
        // after the set has been emptied.
        DimMemberNode tempNode = dimMemSet.iterator().next();

        if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getStorageType() != StorageTypeEnum.LABEL)) {
            getErrorCatcher().collectMsg(row, String
                    .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。","AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
            return null;
        }

        // Every dimension except Entity requires a detail (leaf) member. The leaf rules for Entity
        // depend on the process and are checked further down.
        if (!"Entity".equals(dimNum) && !validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
            getErrorCatcher().collectMsg(row,
                    String.format(ResManager.loadKDString("%s 维度请选择明细成员。","AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]), dimNum));
            return null;
        }

        // Write permission is required on every column except the entity column under a related
        // process, which is not checked here.
        if (!("bcm_entitymembertree".equals(entitySign)
                && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess()))) {
            if (!validateInputValue(dimMemSet, dimMemberNode -> checkDimMemPerm(dimNum, dimMemberNode.getId()))) {
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权限或者只读成员。","AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                return null;
            }
        }

        // Account members are checked in this order: calculated members are rejected, then text,
        // date and enum data types, then accounts with no debit or credit direction.
        if ("Account".equals(dimNum)) {
            if (!validateInputValue(dimMemSet,
                    dimMemberNode -> !ConfigServiceHelper.resolverConfigParam(dimMemberNode.getProperty("iscaltype")))) {
                getErrorCatcher().collectMsg(row,
                        String.format(ResManager.loadKDString("%s为计算类成员，不可录入。","AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]),
                                tempNode.getNumber()));
                return null;
            }

            if (!validateInputValue(dimMemSet,
                    dimMemberNode -> !DataTypeEnum.TXT.index.equals(dimMemberNode.getProperty("datatype"))
                            && !DataTypeEnum.DATETP.index.equals(dimMemberNode.getProperty("datatype"))
                            && !DataTypeEnum.ENUMTP.index.equals(dimMemberNode.getProperty("datatype")))) {
                getErrorCatcher().collectMsg(
                        row,
                        String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。","AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]), tempNode.getNumber(),
                                DataTypeEnum.getDataTypeEnumByIndex(tempNode.getProperty("datatype")).getName()));
                return null;
            }

            if (!validateInputValue(dimMemSet,
                    dimMemberNode -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMemberNode.getProperty("drcrdirect")))) {
                getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                return null;
            }
        } else if ("Entity".equals(dimNum)) {
            // An entity must have both its own currency and its conversion currency, because the
            // Entity cascade and the EC/PC resolution read both.
            if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode
                    .getProperty(DimTypesEnum.CURRENCY.getNumber()) != null && dimMemberNode.getProperty("cvtcurrency") != null)) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。","AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return null;
            }

            // Under a related process, the entity must lie below the header entity: its long
            // number must start with the header's long number followed by '!'. Example: header A!B
            // accepts A!B!C but rejects A!BX and A!B itself.
            if (OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
                String plongnumber = ((DynamicObject) this.getModel().getValue("entity")).getString("longnumber");
                if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty("longnumber").toString()
                        .startsWith(plongnumber + '!'))) {
                    getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。","AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                    return null;
                }
            } else {
                // For the DADJ and DEJE processes the entity must be a non-leaf node. For every
                // other process that is not related, only the quote-lock check follows.
                if (("DADJ".equals(this.getAdjustModel().getProcess()) || "DEJE".equals(this.getAdjustModel().getProcess()))
                        && !validateInputValue(dimMemSet, dim -> !dim.isLeaf())) {
                    getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点","AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
                    return null;
                }
                // Entities locked for the model's scenario, year and period are rejected with the
                // scenario-version message.
                if (!validateInputValue(dimMemSet, dimMemberNode -> !MergeControlHelper.isQuoteLocked(
                        this.getAdjustModel().getModelId(), this.getAdjustModel().getScenarioId(),
                        this.getAdjustModel().getYearId(), this.getAdjustModel().getPeriodId(), dimMemberNode.getId()))) {
                    getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg(
                                tempNode == null ? input : tempNode.getNumber(), this.getCtx().getFyNum(),
                                this.getCtx().getPeriodNum()));
                    return null;
                }
            }
        } else if ("AuditTrail".equals(dimNum)) {
            // An audit trail member must have data source 3 and must be allowed by the row
            // account's validity settings.
            if (!validateInputValue(dimMemSet, dimMemberNode -> "3".equals(dimMemberNode.getProperty("datasource").toString()))) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。","AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin", new Object[0]));
                return null;
            }

            if (!validateInputValue(dimMemSet, dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。","AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                return null;
            }
        } else if ("Currency".equals(dimNum)) {
            // A currency must be a leaf and must not be one of the placeholders PC, EC or DC. The
            // DC comparison ignores case, while PC and EC must match exactly.
            if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.isLeaf() && !dimMemberNode.getNumber().equals("PC") && !dimMemberNode.getNumber().equals("EC") && !dimMemberNode.getNumber().equalsIgnoreCase("DC"))) {
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币别不能为EC DC PC","AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin", new Object[0]));
                return null;
            }
        } else {
            // Any other dimension only needs to be allowed by the row account's validity settings.
            // With no account, or no setting for the dimension, every member passes.
            if (!validateInputValue(dimMemSet, dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
                getErrorCatcher().collectMsg(row, String
                        .format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。","AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
                return null;
            }
        }

        // When several candidates remain, the iteration order of the set decides which one is
        // used.
        return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();
    }

    /**
     * Read permission is enough for Entity under a related process. Every other case needs write
     * permission on the member.
     */
    private Boolean checkDimMemPerm(String dimNum, Long id) {
        if ("Entity".equalsIgnoreCase(dimNum)
                && OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
            return PermissionServiceImpl.getInstance(getModelId()).hasWriteOrReadPerm(
                    MemberReader.getDimensionIdByNum(getModelId(), dimNum),
                    id);
        }else {
            return PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(
                    MemberReader.getDimensionIdByNum(getModelId(), dimNum),
                    id);
        }
    }

    // Drops the members failing the check; true if any remain
    private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
        // The removal works on the caller's own set, so later checks in resolveMemberMsgByInput
        // see only the survivors, and a set that has been emptied stays empty.
        dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
        return dimMemSet.size() > 0;
    }

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // A cancelled column-to-row conversion leaves the totals and the modified flag as they
        // were.
        if (e.isCancel()) {
            return;
        }
        // Rows have moved, so the totals are recomputed, the page is marked modified and destory
        // runs.
        calMoney();
        setModifyStatus(true);
        destory();
    }
    
    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    @Override
    protected void addChangeDataSign(Integer... row) {
        super.addChangeDataSign(row);
        for (int r : row) {
            if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"),
                    Integer.class) == null) {
                getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"),
                        Integer.toString(isLinkPage() ? 4 : 3));
            }
        }
        calMoney();
        setModifyStatus(true);
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Only value updates mark the page as modified; other spread actions leave the flag
        // unchanged.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName){
            setModifyStatus(true);
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {

    }

    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        // Passes the edited cell's coordinates and value to handleUpdateCellvalue.
        handleUpdateCellvalue(cell.getRow(), cell.getCol(), cell.getValue());
    }

    /**
     * An empty allowed set means the account sets no restriction for this dimension. Example: an
     * allowed set of {C1, C2} accepts C1 and rejects C3, and an empty set accepts both.
     */
    protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
        Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
        return dimValList.isEmpty() || dimValList.contains(memeberNum);
    }

    /**
     * Turns the account's allowed member ids for one dimension into member numbers, looked up in
     * that dimension's member tree. An account with no settings for the dimension gives an empty
     * set.
     */
    protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        Set<String> result = new HashSet<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId,
                getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            accountDimValMap.get(dimnumber).forEach(p -> {
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(),
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
                result.add(memNode.getNumber());
            });
        }
        return result;
    }

    protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
        // The header row and the Account column itself are never restricted.
        if (row == 0 || "Account".equalsIgnoreCase(dimnumber)) {
            return new HashSet<>(2);
        }
        Map<String, Integer> indexMap = createOrGetIndexMap();
        // The account's member id is read only when the cell carries a member. An account that was
        // typed but never resolved therefore imposes no restriction.
        int accountIndex = indexMap.get("Account");
        Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
        if (accountCell.getUserObject().getMemberFromUserObject() != null
                && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
            Object membid = accountCell.getUserObject("membid");
            if (membid != null) {
                return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
            }
        }
        return new HashSet<>(2);
    }

    @Override
    public void spreadF7Click(int row, int col) {

    }

    public void spreadF7LookUpData(LookUpDataArgs args) {

    }

    protected void spreadF7LookUpDataFilter(QFilter filter,LookUpDataArgs args) {

    }

    /**
     * A member picked from the F7 list is parsed like typed input, using its number, and destory
     * runs afterwards.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
        destory();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Clears the adjustment model and spread fields before the base creates the page data, so
        // both are rebuilt for this page.
        adjust = null;
        spread = null;
        super.afterCreateNewData(e);
        cacheSpreadModel();

        // maxgroup comes from an earlier cached value, or else from the form parameter. It is
        // stored back even when it is null.
        String maxgroup = this.getPageCache().get("maxgroup");
        if (maxgroup == null && this.getFormCustomParam("maxgroup") != null) {
            maxgroup = this.getFormCustomParam("maxgroup").toString();
        }
        this.getPageCache().put("maxgroup", maxgroup);
        if(getAdjustModel() != null){
            // Statuses listed in interseq display the audit status text; any other status displays
            // its own text.
            if(interseq.contains(getAdjustModel().getStatus())){
                setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
            }else {
                RptAdjustStatusEnum statusByVal = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus());
                setDisplayContent(statusByVal.text());
            }
        }

    }



    /**
     * Always hides the paste variants, rich text, and column insertion and deletion, so columns
     * cannot be inserted or deleted from the menu. Committed, ratified and audited entries also
     * lose row insertion, pasting and row deletion.
     */
    protected void hideContextMenuItems() {
        // 设置隐藏菜单
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormula, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteOptions, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValues, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteValuesFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteFormulaFormatting, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany, HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.richText, HideContextMenuItemsMethod.ISHIDE.k(), true));
        if (null != getAdjustModel()) {
            if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus()) || RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
                    || RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
                MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
                MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.pasteAll, HideContextMenuItemsMethod.ISHIDE.k(), true));
                MenuItems.add(MapInitHelper.ofMap(HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows, HideContextMenuItemsMethod.ISHIDE.k(), true));
            }
        }
        // Sends the hide list to the client. It then enables the toolbar items, allows pasting
        // beyond the selected range and turns off pasting Excel styles.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "adjustreport", true);
        //允许超区域粘贴
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        //禁止从excel粘贴样式到Spread
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (null == getAdjustModel()) return;

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (null == this.getAdjustModel()) {
            return;
        }
        // Unsaved changes lead to a save prompt only when the user can save. That requires a page
        // that is not a link page with linkage source 0, operation permission, btn_save permission
        // (treated as granted when absent), and a status of back, save or temporary save. The
        // prompt cancels this close, and the save_comfirm callback then saves or closes. In every
        // other case the edit lock is released and the page closes without saving.
        if (isModifyStatus()) {
            boolean isLink_017 = isLinkPage() && getAdjustModel().getLinkagelinksourceId() == 0L;
            boolean hasSavePerm = getOperationPerm() && (int) getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            boolean statusCanSave = Arrays.asList(RptAdjustStatusEnum.BACK.status(), RptAdjustStatusEnum.SAVE.status(), RptAdjustStatusEnum.TEMPSAVE.status()).contains(getAdjustModel().getStatus());
            if (!isLink_017 && hasSavePerm && statusCanSave) {
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "AbstractRptAdjustDraftBasePlugin_20", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));

                e.setCancel(true);
            } else {
                // 释放互斥
                releaseMutexLock();
            }
        } else {
            // 没被修改时，直接释放
            releaseMutexLock();
        }
    }

    /**
     * 页面关闭后释放
     */
    @Override
    public void pageRelease(EventObject e) {
        // The lock is released again on page release. releaseMutexLock acts only while the current
        // user holds the lock, so repeated calls do nothing.
        releaseMutexLock();
    }

    /**
     * 释放互斥锁
     */
    public void releaseMutexLock() {
        // The lock is keyed by the adjustment id as text, on bcm_rptadjust with group adjustdata.
        // This is the same key that actionSave requests for a new entry.
        String number = getAdjustModel().getId() + "";
        if (StringUtils.isNotEmpty(number)) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(number, "bcm_rptadjust", "adjustdata");
            // A lock that another user holds on the same entry is left in place.
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(number, "bcm_rptadjust", "adjustdata");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks from the toolbarap toolbar reach itemClick.
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Collects the errors from beforeActionCheck. They are shown only when the check fails and
        // at least one error was recorded.
        OperationResult operationResult = new OperationResult();
        if (!beforeActionCheck(key, operationResult)) {
            if (operationResult.getAllErrorInfo().size() > 0) {
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null);
            }
            return;
        }
        if ("btn_tempsave".equals(key)) {
            // A multi-currency temporary save goes through invokeSaveEvent with the temporary
            // status, which still numbers groups and sequences and ends in actionSave. Otherwise
            // the client is asked for the spread JSON and calls back actionTempSave.
            if (isMultiCurrencySave()) {
                invokeSaveEvent(RptAdjustStatusEnum.TEMPSAVE.number());
            } else {
                Map<String, String> params = new HashMap<>(16);
                params.put("callback", "invokeAction");
                params.put("invokemethod", "actionTempSave");
                SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "adjustreport", params);
            }
        } else if ("btn_save".equals(key)) {
            // invokeSaveEvent only queues the client request, and the record is written later in
            // actionSave. The model is therefore cached here before that save runs.
            invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
            // 保存后更新缓存里面的分录
            this.cacheAdjustModel(adjust);
        } else if ("btn_submit".equals(key)) {
            invokeSaveEvent(RptAdjustStatusEnum.COMMIT.number());
        } else if ("btn_cancel_submit".equals(key)) {
            // Cancelling a submission or a ratification uses the cancel operation class.
            // Cancelling a ratification also refreshes the enabled and visible states of the
            // buttons.
            flowStatusOperation(AdjustOperTypeEnum.CANCELCOMITOPERATION, RptAdjustStatusEnum.CANCEL_COMMIT, true);
        } else if ("btn_cancel_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.CANCEL_RATIFY, true);
            setEnable();
            setVisible();
        } else if ("btn_ratify".equals(key)) {
            flowStatusOperation(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.RATIFY, false);
        } else if ("btn_audit".equals(key)) {
            // With model parameter CM046 on, audit runs the automatic-audit operation and refuses
            // while edits are unsaved. Otherwise the plain audit operation runs.
            if (ConfigServiceHelper.getBoolParam(getAdjustModel().getModelId(), "CM046")) {
                if (isModifyStatus()) {
                    this.getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。", "AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                flowStatusOperation(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            } else {
                flowStatusOperation(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, false);
            }
        } else if ("btn_back".equals(key)) {
            long id = getAdjustModel().getId();
            DynamicObject one = getRptAdjustById(id);
            if (one != null) {
                // The back operation runs with mutex checking turned off.
                AdjustFlowOperation adSubOp = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), AdjustOperTypeEnum.BACKOPERATION);
                adSubOp.setOpenMutex(false);
                adSubOp.excute();
                operationResult = adSubOp.getOperationResult();
                // On success the model gets the back status, the current user as returner and the
                // current time. It is then re-cached and logged, the sheet is locked for the new
                // status, and the afterBack hook runs.
                if (operationResult.isSuccess()) {
                    getAdjustModel().setStatus(RptAdjustStatusEnum.BACK.status());
                    getAdjustModel().setCallBackerId(getUserId());
                    getAdjustModel().setCallBackTime(TimeServiceHelper.now());
                    cacheAdjustModel(adjust);

                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), true);
                    setDisplayContent(RptAdjustStatusEnum.BACK.text());
                    lockAuditedSheet();
                    afterBack();
                    this.getView().showSuccessNotification(ResManager.loadKDString("已打回。", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // The failure text joins the operation message, with null counted as empty,
                    // and the first error detail.
                    String error = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                    if (!operationResult.getAllErrorInfo().isEmpty()) {
                        error += operationResult.getAllErrorInfo().get(0).getMessage();
                    }
                    writeOperationLogForConsole(AdjustOperTypeEnum.BACKOPERATION.getName(), false);
                    this.getView().showErrorNotification(ResManager.loadKDString("打回失败：", "AbstractRptAdjustDraftBasePlugin_25", "fi-bcm-formplugin", new Object[0]).concat(error));
                }
            }
        } else if ("btn_export".equals(key)) {
            // Exports the sheet under the entry name, or under a localized default when the name
            // is empty. The export is logged as successful without waiting for the client.
            Map<String, Object> map = new HashMap<>(16);
            String name = getAdjustModel().getName();
            if (StringUtils.isEmpty(name)) {
                name = ResManager.loadKDString("底稿式分录", "AbstractRptAdjustDraftBasePlugin_26", "fi-bcm-formplugin", new Object[0]);
            }
            map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), name);
            SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "adjustreport", map);
            //写日志
            writeOperationLogForConsole(ResManager.loadKDString("导出", "AbstractRptAdjustDraftBasePlugin_27", "fi-bcm-formplugin", new Object[0]), true);
        } else if ("btn_viewlinkage".equals(key)) {
            actionViewLinkage();
        } else if ("btn_viewadjust".equals(key)) {
            actionViewSourcePage();
        } else if ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key)) {
            // An entry that is not a link page and has no linkage yet is built at once without
            // keeping modifications. Otherwise a modal confirm opens, and its close callback
            // rebuilds with keep-modified when the dialog returns 2.
            if (!isLinkPage() && !hasLinkage()) {
                doRebuildLinkage(false);
            } else {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCloseCallBack(new CloseCallBack(this, "confirm_creatlinkage"));
                parameter.setFormId("bcm_confirm_creatlinkage");
                parameter.setCaption(isLinkPage() ? ResManager.loadKDString("更新联动分录", "AbstractRptAdjustDraftBasePlugin_29", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(parameter);
            }
        } else if ("btn_group".equals(key)) { // 手工分组
            // Manual grouping ignores the header row and any empty rows in the selection.
            List<Integer> rowList = this.getSelectRows().stream().filter(rowIndex -> {
                return rowIndex > 0  && !isEmptyRow(rowIndex);
            }).collect(Collectors.toList());

            if (rowList.size() > 0) {
                int groupMaxNum = getMaxGroupNum();
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int groupCol = indexmap.get("groupnum");
                Sheet sheet = this.getEffectiveSheet();
                List<Map<String, Object>> cellValues = new ArrayList<>(10);

                // getMaxGroupNum already returns the next number. Example: with groups G3 and G7
                // in use, every selected row gets G8.
                String next = "G" + groupMaxNum;
                setGroupCellValue(rowList, groupCol, sheet, cellValues, next);

                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
                this.cacheSpreadModel();
                setModifyStatus(true);
                this.getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "AbstractRptAdjustDraftBasePlugin_31", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "AbstractRptAdjustDraftBasePlugin_32", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("btn_autogroup".equals(key)) { // 自动分组
            // Automatic grouping first numbers groups and sequences. Only after that does the
            // balance check run on the cached effect rows, and that check can assign groups to
            // rows that have none.
            boolean setSeq = setSeq();
            if (setSeq) {
                List<Integer> effectRow = (List<Integer>) deSerializedBytes(getPageCache().get("effectRow"));
                boolean isSuccess = checkBalanceAndGroupingForSave(effectRow, Integer.toString(getAdjustModel().getBalancetype()));
                if (isSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("分组完成。", "AbstractRptAdjustDraftBasePlugin_33", "fi-bcm-formplugin", new Object[0]));
                }

            }
            setModifyStatus(true);
            afterCollectError();
        } else if ("btn_cleargroup".equals(key)) {
            // Clears the group of the selected rows; clearGroupNum skips the header row.
            List<Integer> list = getSelectRows();
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_clearallgroup".equals(key)) {
            // Lists rows 1 to the last row index, leaving out the header row 0.
            List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
            for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                list.add(i);
            }
            clearGroupNum(list);
            setModifyStatus(true);
        } else if ("btn_normal_to_period".equals(key) || "btn_normal_to_year".equals(key) || "btn_continue_to_normal".equals(key)) {
            changeJournalType(key);
        } else if ("btn_checkbalance".equals(key)) {
            // The balance check uses the form's balance type and the cached effect rows, and lists
            // every unbalanced group. It does not change the sheet.
            BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
            AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
            Map<String, AdjustBalanceCheckModel> adjustBalanceCheckResultMap = adjustBalanceCheckService.checkAdjustBalance(isMultiCurrencySave(), balanceTypeEnum.getIndex(), getAdjustModel(), getEffectiveSheet(), getEffectRows());
            List<String> infos = adjustBalanceCheckService.getNonBalanceDataWithInfo(balanceTypeEnum, adjustBalanceCheckResultMap);
            if (infos.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("校验通过。", "AbstractRptAdjustDraftBasePlugin_97", "fi-bcm-formplugin", new Object[0]));
            } else {
                String msg = ResManager.loadKDString("分录平衡检查", "AbstractRptAdjustDraftBasePlugin_99", "fi-bcm-formplugin", new Object[0]);
                ShowOperationMsgUtil.showOperationResultMulti(infos, msg, getView(), msg);
            }

        }
        // Button states are refreshed after every action that did not return early.
        setEnable();
    }


	/**
	 * Runs one workflow operation on this entry. Automatic audit has its own operation class, and
	 * isCancelOpertaion selects the cancel class. All other cases use AdjustFlowOperation with the
	 * given type.
	 */
	private void flowStatusOperation(AdjustOperTypeEnum operTypeEnum, RptAdjustStatusEnum statusEnum,
			boolean isCancelOpertaion) {
		long id = getAdjustModel().getId();
		DynamicObject one = getRptAdjustById(id);
		if (one != null) {
			Object o;
			if (AdjustOperTypeEnum.AUTOAUDITOPERATION == operTypeEnum) {
				o = new AdjustAutoAuditOperation(getModelId(), Collections.singletonList(id));
			} else if (isCancelOpertaion) {
				o = new AdjustFlowCancelOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			} else {
				o = new AdjustFlowOperation(getModelId(), Collections.singletonList(id), operTypeEnum);
			}
			((AdjustFlowOperation) o).excute();
			OperationResult operationResult = ((AdjustFlowOperation) o).getOperationResult();
			// Success needs both a successful result and no error entries. A successful result
			// that still carries errors is handled as a failure.
			if (operationResult.isSuccess() && operationResult.getAllErrorInfo().size() <= 0) {
				setDisplayContent(statusEnum.text());
				// Audit sets the audited status and the reviewer. Ratification records the
				// ratifier and runs afterRatify. Back records the returner and runs afterBack.
				// Cancel-submit returns to saved, and cancel-ratify returns to committed. Every
				// success then records the modifier, re-caches the model, logs and locks the sheet
				// for the new status.
				if (operTypeEnum == AdjustOperTypeEnum.AUDITOPERATION
						|| operTypeEnum == AdjustOperTypeEnum.AUTOAUDITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.AUDIT.status());
					getAdjustModel().setReviewerId(getUserId());
					getAdjustModel().setReviewTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.RATIFYOPERATION) {
					getAdjustModel().setRatifierId(getUserId());
					getAdjustModel().setRatifyTime(TimeServiceHelper.now());
					afterRatify();
				} else if (operTypeEnum == AdjustOperTypeEnum.BACKOPERATION) {
					getAdjustModel().setCallBackerId(getUserId());
					getAdjustModel().setCallBackTime(TimeServiceHelper.now());
					afterBack();
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELCOMITOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.SAVE.status());
					getAdjustModel().setCancelSubmitterId(getUserId());
					getAdjustModel().setCancelSubmitTime(TimeServiceHelper.now());
					setDisplayContent(RptAdjustStatusEnum.SAVE.text());
				} else if (operTypeEnum == AdjustOperTypeEnum.CANCELRATIFYOPERATION) {
					getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
					setDisplayContent(RptAdjustStatusEnum.COMMIT.text());
				}
				getAdjustModel().setModifierId(getUserId());
				getAdjustModel().setModifyTime(TimeServiceHelper.now());
				cacheAdjustModel(adjust);
				writeOperationLogForConsole(operTypeEnum.getName(), true);
				lockAuditedSheet();
				getView().showSuccessNotification(
						String.format(ResManager.loadKDString("%s成功。", "AbstractRptAdjustDraftBasePlugin_38",
								"fi-bcm-formplugin", new Object[0]), statusEnum.text()));
			} else {
				// A failure collects three messages under row -1: the failed operation's name, the
				// first error detail and the operation message.
				getErrorCatcher().collectErrorMsg(-1,
						String.format(ResManager.loadKDString("%s失败：", "AbstractRptAdjustDraftBasePlugin_39",
								"fi-bcm-formplugin", new Object[0]), operTypeEnum.getName()));
				getErrorCatcher().collectErrorMsg(-1,
						operationResult.getAllErrorInfo().get(0).getMessage());
				getErrorCatcher().collectErrorMsg(-1, operationResult.getMessage());
				writeOperationLogForConsole(operTypeEnum.getName(), false);
			}
		}
	}

	/**
	 * Reads the serialized effect-row list stored under effectRow. A missing or empty entry gives
	 * a new empty list, so callers can test isEmpty without a null check.
	 */
	protected List<Integer> getEffectRows() {
		String cache = getPageCache().get("effectRow");
		if (kd.bos.util.StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		return (List<Integer>) this.deSerializedBytes(cache);
	}

	/**
	 * Returns false to stop an action, after showing its own tip. When there is no model, every
	 * action passes.
	 */
	private boolean beforeActionCheck(String key, OperationResult operationResult) {
		if (getAdjustModel() == null) {
			return true;
		}
		// If the stored record no longer exists, every action except btn_refresh_style is blocked
		// while editing. A new entry that has not been saved is allowed.
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId());
		if (!"btn_refresh_style".equals(key) && !isAddNew() && !isExist) {
			getView().showTipNotification(
					ResManager.loadKDString("该分录已经被删除或不存在，请退出或重新进入。",
							"AbstractRptAdjustDraftBasePlugin_40", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		// Creating linkage requires a saved record, a linkage that is neither committed nor
		// audited, and no unsaved edits. Adding a difference entry also requires no unsaved edits.
		if (!isExist && ("btn_createlinkage".equals(key) || "btn_createlinkage2".equals(key))) {
			getView().showTipNotification(ResManager.loadKDString("请先保存该分录。",
					"AbstractRptAdjustDraftBasePlugin_41", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (!"btn_createlinkage".equals(key) && !"btn_createlinkage2".equals(key)) {
			if ("btn_adddiffentry".equals(key) && isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else {
			if (checkLinkPageStatus(RptAdjustStatusEnum.COMMIT) || checkLinkPageStatus(RptAdjustStatusEnum.AUDIT)) {
				getView().showTipNotification(ResManager.loadKDString("联动分录已提交/已审核，不能重新生成联动分录。",
						"AbstractRptAdjustDraftBasePlugin_42", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			if (isModifyStatus()) {
				getView().showTipNotification(ResManager.loadKDString("分录有了修改，请先保存。",
						"AbstractRptAdjustDraftBasePlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查联动等状态
	 */
	private boolean checkLinkPageStatus(RptAdjustStatusEnum status) {
		// Loads the current entry to decide whose status to test. A linkage header is tested
		// itself, and an entry with a linkage source tests that source record's status. When there
		// is no source and CM017 is on, the answer is false.
		DynamicObject adjust = BusinessDataServiceHelper.loadSingle(getAdjustModel().getId(), "bcm_rptadjust");
		boolean isLinkageHeader = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		long sourceAdjustId = adjust.getLong("linkagelinksource");
		if (sourceAdjustId == 0 && isCM017()) {
			return false;
		}
		if (!isLinkageHeader && sourceAdjustId != 0) {
			adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "number,name,status",
					new QFBuilder("id", "=", sourceAdjustId).toArray());
		}
		// If queryOne finds no source record, the result counts as not matching.
		return adjust != null && adjust.getString("status").equals(status.status());
	}

	@Override
	public AdjustOperationContext getCtx() {
		AdjustOperationContext ctx = super.getCtx();
		ctx.setCslId((Long) getView().getFormShowParameter().getCustomParam("cslscheme"));
		ctx.setScenarioId(getAdjustModel().getScenarioId());
		ctx.setFyId(getAdjustModel().getYearId());
		ctx.setPeriodId(getAdjustModel().getPeriodId());
		ctx.addUserObject("bcm_mergenode", getAdjustModel().getMergeId());
		ctx.addUserObject("src_page", "bcm_rptadjustdraft_adjust");
		return ctx;
	}

	/**
	 * 是否生成的是普通分录
	 */
	protected boolean isCommonAdjust() {
		return AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(getAdjustModel().getLinkCreateType());
	}

	/**
	 * 调用联动服务，生成或重建联动分录
	 */
	private void doRebuildLinkage(boolean isKeepModified) {
		AdjustModel model = getAdjustModel();
		// Common adjustments never get linkage, so the call does nothing for them.
		if (isCommonAdjust()) {
			return;
		}
		// isKeepModified is passed on to the linkage service. It is true when the confirm dialog
		// returns 2 or when the rebuild prompt is confirmed.
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(), model.getYearId(),
				model.getScenarioId(), model.getPeriodId(), Sets.newHashSet(model.getId()), isKeepModified);
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();
		// The model's modify status is reset to 0. The linkage id comes from the rebuild result,
		// and is 0 when no linkage was built for this entry.
		model.setModifyStatus("0");
		model.setLinkagelinksourceId(linkageDataCollector.getSourceId2LinkageIdMap().getOrDefault(model.getId(), 0L));
		// For incomplete linkage, the tip stays on screen for 5000 milliseconds. In both cases the
		// model is re-cached afterwards, and a link page reloads its sheet.
		if (!linkageDataCollector.createLinkageIsOk(model.getId())) {
			getView().showTipNotification(
					ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面查看。",
							"AbstractRptAdjustDraftBasePlugin_44", "fi-bcm-formplugin", new Object[0]),
					5000);
		} else {
			getView().showSuccessNotification(
					ResManager.loadKDString("执行生成联动分录完成。",
							"AbstractRptAdjustDraftBasePlugin_45", "fi-bcm-formplugin", new Object[0]));
		}
		cacheAdjustModel(model);
		if (isLinkPage()) {
			// 联动分录页面需刷新重建后的分录内容
			refreshSpreadData();
		}
		// The log entry records that committed and audited entries were skipped.
		writeLog(ResManager.loadKDString("生成联动分录", "AbstractRptAdjustDraftBasePlugin_30", "fi-bcm-formplugin", new Object[0]),
				ResManager.loadKDString("执行成功，已忽略提交、审核状态的分录。", "AbstractRptAdjustDraftBasePlugin_46", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 刷新分录电子表格数据
	 */
	protected void refreshSpreadData() {
		// Reloads only a record that has been saved; otherwise a tip asks the user to check its
		// status.
		if (!QueryServiceHelper.exists("bcm_rptadjust", getAdjustModel().getId())) {
			getView().showTipNotification(
					ResManager.loadKDString("分录已经被删除或者还未保存，请检查状态。",
							"AbstractRptAdjustDraftBasePlugin_47", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Clears the client sheet and drops the cached spread model and the spread field before
		// reloading. buildSpreadData then works from the stored JSON and data.
		SearchHelper.clearSheet(getEffectiveSheet(), "adjustreport", getClientViewProxy());
		getPageCache().remove(KEY_SPREAD_MODEL);
		spread = null;
		// 重新加载模型
		QFilter qfilter = new QFilter("model", "=", getModelId());
		qfilter.and("id", "=", getAdjustModel().getId());
		DynamicObject newAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "status,spreadjson,data",
				new QFilter[] { qfilter });
		String statusText = null;
		String status = newAdjust.getString("status");
		statusText = RptAdjustStatusEnum.getStatusEnumBy(newAdjust.getString("status")).text();
		setDisplayContent(statusText);
		getAdjustModel().setStatus(status);
		getAdjustModel().setSpreadJson(newAdjust.getString("spreadjson"));
		getAdjustModel().setData(newAdjust.getString("data"));
		// After the rebuild the page is unmodified, the sort flag is removed and the model is
		// re-cached with the new status.
		buildSpreadData();
		setModifyStatus(false);
		getPageCache().remove("sortFlag");
		cacheAdjustModel(adjust);
		setEnable();
	}

	/**
	 * 清除所有选中行分组号
	 */
	private void clearGroupNum(List<Integer> list) {
		// Clears the group of each listed row on the server cell and sends the same change to the
		// client. The header row 0 is skipped. The spread model is re-cached so later reads see
		// the empty groups.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(list.size());
		for (int i : list) {
			if (i == 0) {
				continue;
			}
			Cell cell = sheet.getCell(i, groupCol);
			cell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
		cacheSpreadModel();
		getView().showSuccessNotification(
				ResManager.loadKDString("清除分组完成。", "AbstractRptAdjustDraftBasePlugin_48", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * 获取下一个分组号（当前最大分组号加一）
	 */
	private int getMaxGroupNum() {
		// Scans rows from 1 onwards for group values made of G followed by digits, and returns the
		// largest number plus one. Example: G2, G10, X5 and G1a give 11, because X5 is ignored and
		// G1a counts as 0. A sheet with no groups gives 1.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int groupCol = indexmap.get("groupnum");
		int maxGroupNum = 0;
		Sheet sheet = getEffectiveSheet();
		for (int i = 1; i < sheet.getMaxRowCount(); i++) {
			Cell cell = sheet.getCell(i, groupCol);
			if (cell.getValue() != null) {
				String groupNumStr = cell.getValue().toString();
				int groupNum = 0;
				if (groupNumStr.startsWith("G")) {
					String temp = groupNumStr.substring(1);
					groupNum = temp.matches("^[0-9]+$") ? Integer.parseInt(temp) : 0;
					if (groupNum > maxGroupNum) {
						maxGroupNum = groupNum;
					}
				}
			}
		}
		return maxGroupNum + 1;
	}

	/**
	 * 是否对当前行数据进行计算
	 */
	protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
		// Always true here, so every row is calculated; subclasses may narrow this.
		return true;
	}

	/**
	 * Hooks that run after a successful return or ratification; both are empty here.
	 */
	protected void afterBack() {}

	protected void afterRatify() {}

	/**
	 * Refreshes the context menus, then locks the sheet by status. Statuses 3, 4 and 5, and those
	 * in interseq, lock the whole sheet. For other statuses, users with operation permission get
	 * the sheet unlocked with only the header row locked, and users without it get the menus
	 * hidden again. The currency and header locks are then applied again.
	 */
	protected void lockAuditedSheet() {
		hideContextMenuItems();
		if (getAdjustModel() != null) {
			if (RptAdjustStatusEnum.COMMIT.status().equals(getAdjustModel().getStatus())
					&& RptAdjustStatusEnum.RATIFY.status().equals(getAdjustModel().getStatus())
					&& RptAdjustStatusEnum.AUDIT.status().equals(getAdjustModel().getStatus())) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			}
		}
		AdjustModel adm = getAdjustModel();
		if (adm != null) {
			String status = adm.getStatus();
			if ("3".equals(status) || "4".equals(status) || "5".equals(status) || interseq.contains(status)) {
				SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
			} else if (getOperationPerm()) {
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "adjustreport",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				// Locks one row, starting at row 0 and column 0, across all columns, so the header
				// row stays read-only.
				SearchHelper.lockOrUnlockCell(getClientViewProxy(), "adjustreport", true, 0, 0, 1,
						getEffectiveSheet().getMaxColumnCount());
			} else {
				hideContextMenuItems();
			}
		}
		restAjustLockCell();
	}

	/**
	 * Locks the Currency column for every process except RAdj, which matches
	 * handleUpdateMulvalueAfterEvent applying currency edits only for RAdj. It also locks the
	 * header row.
	 */
	protected void restAjustLockCell() {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Integer currIndex = indexMap.get("Currency");// 币别列
		if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
			getAdjustSheetHandler().setColumnLock(currIndex, 1);
		}
		getAdjustSheetHandler().setCellLock(0, 1, 0, getEffectiveSheet().getMaxColumnCount());// 锁定第一行
	}

	/**
	 * Sends a single lock request for a block of rc rows and cc columns, starting at row r and
	 * column c.
	 */
	protected void lockCell(int r, int c, int rc, int cc) {
		List<Map<String, Object>> cells = new ArrayList<>(10);
		Map<String, Object> cel = new HashMap<>(16);
		cel.put(SpreadProperties.LockCellMethod.R.k(), r);
		cel.put(SpreadProperties.LockCellMethod.C.k(), c);
		cel.put(SpreadProperties.LockCellMethod.RC.k(), rc);
		cel.put(SpreadProperties.LockCellMethod.CC.k(), cc);
		cells.add(cel);
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
	}

	/**
	 * 判断分录是否互斥锁定，没有锁定返回空
	 */
	protected String isMutexLocked() {
		// Requests the entry's edit lock when the form has a number. Returns the pair's second
		// value when it is not null, and null otherwise. The call actually requests the lock; it
		// does not only test it.
		String number = getModel().getValue("number").toString();
		if (kd.bos.util.StringUtils.isNotEmpty(number)) {
			Pair<String, String> mutexPair = AdjustmentServiceHelper.requestMutex(getAdjustModel().getId());
			if (mutexPair.p2 != null) {
				return mutexPair.p2;
			}
		}
		return null;
	}

	public void setOperationPerm(boolean hasPerm) {
		getPageCache().put("OperationPermControl", hasPerm ? "1" : "0");
	}

	/**
	 * Editing operations need read-write data permission and an operation flag of 1. A missing
	 * flag counts as no permission.
	 */
	public boolean getOperationPerm() {
		return PermEnum.READWRITE.getValue() == getDataPerm()
				&& "1".equals(getPageCache().get("OperationPermControl"));
	}

	public void setDataPerm(int dataPerm) {
		getPageCache().put("DataPermControl", Integer.toString(dataPerm));
	}

	public int getDataPerm() {
		String dataPerm = getPageCache().get("DataPermControl");
		// When no data permission is stored, it counts as read-write.
		return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
	}



    /**
     * 弹出提示框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 保存询问框回调
        if ("save_comfirm".equals(callBackId)) {
            // Confirming the close prompt marks the window as closable, validates the sheet and
            // queues a save. close_window is set to false here, and actionSave sets it to true
            // once the save completes.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", Boolean.FALSE);
            } else {
                // Declining clears the modified flag before closing, so beforeClosed releases the
                // lock instead of prompting again.
                setModifyStatus(Boolean.FALSE);
                getView().close();
            }
        }
        // 已打回提示框回调
        else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = this.getAdjustModel().getId();
                // Confirming a return deletes entries that extend this one and have status 1 or 0.
                // The return notification is shown whether or not the user confirmed.
                QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1", "0"))).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                // 删除以当前分录为扩展来源的记录
                if (query.size() > 0) {
                    Set<Long> oids = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", oids.toArray(), OperateOption.create());
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u6253\u56de\u3002", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId)) {
            // Confirming rebuilds the linkage and keeps modifications.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                doRebuildLinkage(true);
            }
        }
    }

    /**
     * 状态相关操作前校验是否存在分录记录
     *
     * @param operationResult
     * @param adjustId
     * @return 分录信息
     */
    private List<DynamicObject> beforeStatusOperation(OperationResult operationResult, Long adjustId) {
        // Looks up the entry's data rows. If there are none, status operations are refused: the
        // error is added to the given result and null is returned.
        DynamicObjectCollection rptAdjustDatas = QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[]{new QFilter("adjust.id", "=", adjustId)});
        if (rptAdjustDatas.size() == 0) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(ResManager.loadKDString("\u4e0d\u5b58\u5728\u5206\u5f55\u8bb0\u5f55\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u72b6\u6001\u76f8\u5173\u64cd\u4f5c\u3002", "AbstractRptAdjustDraftBasePlugin_50", "fi-bcm-formplugin", new Object[0]));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
            return null;
        }
        return rptAdjustDatas;
    }

    /**
     * 提交
     *
     * @param checkStatus
     */
    private String actionSubmit(RptAdjustCheckStatusEnum checkStatus) {
        // Submits an entry that is already saved. It sets the committed status, the check status,
        // the submitter and the time, and clears the cancel-submit fields on both the model and
        // the record. It then saves the record, runs afterSubmit and logs. It returns the
        // localized committed text, or null when the entry has no rows.
        long id = this.getAdjustModel().getId();
        DynamicObject one = this.getRptAdjustById(id);
        if (one != null) {
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {
                this.getAdjustModel().setStatus(RptAdjustStatusEnum.COMMIT.status());
                this.getAdjustModel().setCheckStatus(checkStatus.getStatus());
                this.getAdjustModel().setSubmitterId(this.getUserId());
                this.getAdjustModel().setSubmitTime(this.getCurrentSysTime());
                this.getAdjustModel().setCancelSubmitterId(0L);
                this.getAdjustModel().setCancelSubmitTime(null);

                one.set("submitter", this.getUserId());
                one.set("submittime", this.getCurrentSysTime());
                one.set("cancelsubmitter", null);
                one.set("cancelsubmittime", null);
                one.set("status", RptAdjustStatusEnum.COMMIT.status());
                one.set("checkstatus", checkStatus.getStatus());
                // 保存
                SaveServiceHelper.save(new DynamicObject[]{one});
                (this).afterSubmit();
                // 日志
                this.writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), true);
                getView().showSuccessNotification(ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "AbstractRptAdjustDraftBasePlugin_53", "fi-bcm-formplugin", new Object[0]));
                return ResManager.loadKDString("\u5df2\u63d0\u4ea4", "AbstractRptAdjustDraftBasePlugin_54", "fi-bcm-formplugin", new Object[0]);
            } else {
                // Without data rows, the failure is logged and the first collected error is shown.
                this.writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
                String error = ResManager.loadKDString("\u63d0\u4ea4\u5931\u8d25\uff1a", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0]).concat(operationResult.getAllErrorInfo().get(0).getMessage());
                getView().showErrorNotification(error);
            }
        }
        return null;
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }


    /**
     * 提交后接口事件处理
     */
    protected void afterSubmit() {
    }

    public void setEnable() {
    }


    /**
     * 获取分录数据
     *
     * @param id
     * @return
     */
    private DynamicObject getRptAdjustById(long id) {
        // A new object of the model's data entity is created only to learn its entity type and
        // extension name. The record is then loaded; if it is missing, a business exception names
        // the entry number.
        DynamicObject one = BusinessDataServiceHelper.newDynamicObject(this.getAdjustModel().getDataEntityNumber());
        if (QueryServiceHelper.exists(one.getDynamicObjectType().getExtendName(), id)) {
            return BusinessDataServiceHelper.loadSingle(id, one.getDynamicObjectType());
        } else {
            throw new KDBizException(String.format("%1$s%2$s%3$s", ResManager.loadKDString("\u7f16\u7801\u4e3a", "AbstractRptAdjustDraftBasePlugin_57", "fi-bcm-formplugin", new Object[0]),
                    this.getAdjustModel().getNumber(), ResManager.loadKDString("\u7684\u5206\u5f55\u5df2\u4e0d\u5b58\u5728\u6216\u8005\u672a\u4fdd\u5b58\uff0c\u8bf7\u5148\u8fdb\u884c\u4fdd\u5b58\u64cd\u4f5c\u3002", "AbstractRptAdjustDraftBasePlugin_58", "fi-bcm-formplugin", new Object[0])));
        }
    }


    /**
     * 保存、提交时的处理
     */
    protected void invokeSaveEvent(String saveStatus) {
        // First phase of a save. Rows must exist, groups and sequences are numbered, and saves and
        // submits are checked for balance. The chosen status and the check result are then cached
        // for actionSave, which the client calls with the spread JSON.
        IPageCache pageCache = this.getPageCache();
        // Without detail rows, nothing is queued.
        if (this.getEffectRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u65e0\u5206\u5f55\u660e\u7ec6\u6570\u636e\uff0c\u8bf7\u5148\u7ef4\u62a4\u660e\u7ec6\u6570\u636e\u3002", "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 生成组号与序号，失败时展示收集到的错误
        if (!setSeq()) {
            // Numbering errors are shown and the save stops.
            afterCollectError();
            return;
        }
        // 分录行
        List<Integer> effectRow = this.getEffectRows();
        // 校验是否重算，是否平衡
        boolean isSuccess = true;

        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {
            String balanceType = this.getModel().getValue("balancetype").toString();
            // The expression reads as (not CM017 and link page) or balance check. On a link page
            // with CM017 off, the check is skipped and counts as passed.
            isSuccess = !isCM017() && this.isLinkPage() || this.checkBalanceAndGroupingForSave(effectRow, balanceType);

            // A failed balance check still saves, but as a temporary save, and the spread model is
            // cached.
            if (!isSuccess) {
                // 校验未通过时按暂存处理，并缓存表格模型
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                cacheSpreadModel();
            }
            // isSuccess为true的情况下需要为未分配组行分配一个组号
            if (isSuccess) {
                Sheet effectiveSheet = getEffectiveSheet();

                Map<String, Integer> indexMap = this.createOrGetIndexMap();
                int groupNumIndex = indexMap.get("groupnum");

                // Rows still without a group after the check all get one new group. Example: if G1
                // to G4 are in use, the ungrouped rows get G5. The update is sent to the client
                // and cached, so actionSave reads the new values.
                List<Integer> noGroupNumber = new ArrayList<>(10);
                int rowIndex;
                for (int i = 0; i < effectRow.size(); i++) {
                    rowIndex = effectRow.get(i);
                    Cell groupCell = effectiveSheet.getCell(rowIndex, groupNumIndex);
                    if (groupCell.getValue() == null) {
                        noGroupNumber.add(rowIndex);
                    }
                }

                if (noGroupNumber.size() > 0) {
                    String groupHead = "G";
                    List<Map<String, Object>> cellValues = new ArrayList<>(10);
                    this.setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, groupHead.concat(String.valueOf(this.getMaxGroupNum())));

                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                    // 后台先更新值，不然getSheet取到的是之前的数据
                    this.cacheSpreadModel();
                }
            }
        }

        // actionSave reads saveStatus and isSuccess; an isSuccess of false suppresses its success
        // notification.
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));

        Map<String, String> params = new HashMap(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");

        getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);

    }

    public boolean isLinkPage() {
        // Link pages are opened with isLinkPage set to true; when the parameter is absent, the
        // page is an ordinary entry page.
        return  this.getFormCustomParam("isLinkPage")==null? Boolean.FALSE :(Boolean)  this.getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        // Model parameter CM017 changes how link pages save and how linkage status is checked.
        return ConfigServiceHelper.getBoolParam(this.getAdjustModel().getModelId(), "CM017");
    }

    protected boolean isConvert() {
        // The entry counts as a conversion entry when a pre-conversion currency id is set.
        return this.getAdjustModel().getCvtBeforeCurrencyId() != 0;
    }

    /**
     * 生成行序号
     *
     * @return true
     * 正常无异常,按顺序输出
     * false
     * 没有有效分录行
     */
    protected boolean setSeq() {
        // Fills in missing group numbers and sequence numbers. Returns false only when there are
        // no rows. If every row already has both values, nothing is renumbered.
        List<Integer> effectRowList = this.getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        //预处理序号-------------------------------判断序号该不该重新生成
        int indexGroupNum = this.createOrGetIndexMap().get("groupnum");
        int indexSeq = this.createOrGetIndexMap().get("dseq");
        int indexEntryRowType = this.createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = this.createOrGetIndexMap().get("entrysource");
        boolean seqInvaild = effectRowList.stream().anyMatch(row -> {
            return kd.bos.util.StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                    || kd.bos.util.StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class));
        });

        if (!seqInvaild) {
            return true;
        }
        //--------------------------生成序号
        int maxGroupNum = this.getMaxGroupNum();
        // The default group for rows without a group. createNewGroupNum builds it from the next
        // group number and that number's digit count.
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        boolean isLinkRow;
        boolean isRateDiffRow;
        // “组号_原序号”到新序号的映射
        Map<String, String> old2NewSeq = new HashMap(16);
        // Counters per key: the group for ordinary rows, and group_sourceSeq for linkage rows.
        // old2NewSeq maps group_oldSeq of each linkage row to its new sequence, so later
        // rate-difference rows can follow their renumbered row.
        Map<String, AtomicInteger> group2MaxSeq = new HashMap(16);
        for (int row : effectRowList) {
            currentRowGroupStr = this.getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            // A row without a group takes the group of the last source row, which is tracked only
            // on link pages; otherwise it takes the default group.
            if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                currentRowGroupStr = (kd.bos.util.StringUtils.isEmpty(lastSrcRowGroupStr)) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
            // Linkage rows are recognised by their entry source, and rate-difference rows by their
            // row type.
            isLinkRow = EntrySourceEnum.getLinkList().contains(this.getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue().equals(this.getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));
            currentRowSeqStr = this.getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);

            if (isLinkRow) {
                // A linkage row without a sequence borrows the last source row's sequence. If
                // there is none, the row is reported and left unnumbered.
                if (kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                    currentRowSeqStr = lastSrcRowSeqStr;
                    if (kd.bos.util.StringUtils.isEmpty(lastSrcRowSeqStr) || kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u6e90\u5206\u5f55\u5e8f\u53f7\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u7684\u51c6\u786e\u6027\u3002", "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        continue;
                    }
                }

                // 汇率差异行：用关联行的新序号替换其序号前缀
                if (isRateDiffRow) {
                    // For a rate-difference row, the part before the last '-' is its linked row's
                    // sequence, and it is replaced with that row's new sequence when known.
                    // Example: 03-01-01, whose linked row 03-01 became 05-01, becomes 05-01-01.
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    currentRowSeqStr = currentRowSeqStr.replaceFirst(linkSeqStr, old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr));
                }
                // 非汇率差异行：在源行序号后追加两位流水号
                else {
                    // Other linkage rows get the source sequence plus a two-digit counter per
                    // group and source. Example: in group G01 behind source row 03, the linkage
                    // rows get 03-01, then 03-02.
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                this.getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);

            }
            // 联查页面的源行：记录组号与序号，供其后的关联行使用
            else if (isLinkPage()) {
                // On a link page, source rows keep their numbers and serve as the anchor for the
                // linkage rows that follow them.
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            }
            // 普通行：规范组号，并在组内重新编号
            else {
                currentRowGroupStr = this.getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    // For ordinary rows, a group of the form G plus digits is rewritten through
                    // createNewGroupNum using the digit count of the next group number.
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

                // Sequences restart at 1 in each group. They are zero-padded to at least two
                // digits, or to the digit count of the row total if that is larger. Example: 8
                // rows give 01, 02, and 150 rows give 001, 002.
                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                int rowSeqLength = Integer.toString(effectRowList.size()).length();
                this.getAdjustSheetHandler().setCellValue(row, indexSeq, String.format("%0" + Math.max(2, rowSeqLength) + "d", currentRowSeq));
            }
        }
        destory();
        return true;
    }

    /**
     * 维度列与值列均为空时视为空行
     *
     * @param row 行
     */
    protected boolean isEmptyRow(int row) {
        // A row counts as empty only when it has no dimension members and no amount. A row holding
        // only a description therefore counts as empty.
        if ((isEmpty4DimensionCol(row) && isEmpty4Value(row))) {
            return true;
        }
        return false;
    }

    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // A separator row has a first cell made only of the characters =, | or -, for example ====
        // or ---.
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 所有维度列均无成员时返回true
     *
     * @param row 行
     */
    protected boolean isEmpty4DimensionCol(int row) {
        // Any dimension column that holds a member makes the row non-empty.
        List<Integer> hasEntityCol = getDimensionCol(this.createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();
        Cell cell;
        for (int j = 0; j < hasEntityCol.size(); j++) {
            int col = hasEntityCol.get(j);
            cell = effectiveSheet.getCell(row, col);
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }

        }
        return true;
    }

    /**
     * 值列全部为空时返回true
     *
     * @param row 行
     */
    protected boolean isEmpty4Value(int row) {
        // Checks the base and pre-conversion amount and rate cells. Under multi-currency, every
        // extra currency that has a summoney column is checked too. Once any cell has a value, the
        // result stays false.
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        int indexDebit = indexmap.get("debit");
        int indexCredit = indexmap.get("credit");
        int indexSummoney = indexmap.get("summoney");
        int indexRate = indexmap.get("rate");
        int indexbeforeDebit = indexmap.get("cvtbeforedebit");
        int indexbeforeCredit = indexmap.get("cvtbeforecredit");
        int indexbeforeSummoney = indexmap.get("cvtbeforesummoney");
        Cell debit = effectiveSheet.getCell(row, indexDebit);
        Cell credit = effectiveSheet.getCell(row, indexCredit);
        Cell summeryCell = effectiveSheet.getCell(row, indexSummoney);
        Cell rateCell = effectiveSheet.getCell(row, indexRate);
        Cell beforeDebitCell = effectiveSheet.getCell(row, indexbeforeDebit);
        Cell beforeCreditCell = effectiveSheet.getCell(row, indexbeforeCredit);
        Cell beforeSummoneyCell = effectiveSheet.getCell(row, indexbeforeSummoney);


        if (isCheck && (beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null &&
                beforeSummoneyCell.getValue() == null &&
                debit.getValue() == null && credit.getValue() == null &&
                summeryCell.getValue() == null && rateCell.getValue() == null)) {
            isCheck = true;
        } else {
            isCheck = false;
        }

        if (this.isMultiCurrencySave()) {
            // 多币种需要循环去校验除本位币的行币种列
            List<DimMember> multipleCurrency = getMultipleCurrency(false);
            for (DimMember dimMember : multipleCurrency) {

                String key = "summoney".concat("_").concat(dimMember.getNumber());
                if(!indexmap.containsKey(key)){
                    continue;
                }
                int colIndex = indexmap.get("summoney".concat("_").concat(dimMember.getNumber()));
                Cell debit4MulCur = effectiveSheet.getCell(row, colIndex);

                colIndex = indexmap.get("credit".concat("_").concat(dimMember.getNumber()));
                Cell credit4MulCur = effectiveSheet.getCell(row, colIndex);

                colIndex = indexmap.get("debit".concat("_").concat(dimMember.getNumber()));
                Cell summeryCell4MulCur = effectiveSheet.getCell(row, colIndex);

                colIndex = indexmap.get("rate".concat("_").concat(dimMember.getNumber()));
                Cell rateCell4MulCur = effectiveSheet.getCell(row, colIndex);

                // 本次循环加上之前循环或本位币循环如果任意出现了列值的出现，则将标记为非空
                if (isCheck && (credit4MulCur.getValue() == null && debit4MulCur.getValue() == null &&
                        summeryCell4MulCur.getValue() == null && rateCell4MulCur.getValue() == null &&
                        beforeDebitCell.getValue() == null && beforeCreditCell.getValue() == null &&
                        beforeSummoneyCell.getValue() == null &&
                        debit.getValue() == null && credit.getValue() == null &&
                        summeryCell.getValue() == null && rateCell.getValue() == null)) {
                    isCheck = true;
                } else {
                    isCheck = false;
                }
            }
        }
        return isCheck;
    }


	public void setVisible() {

	}
	

	/**
	 * Writes the entry as a temporary save, without balance checks. The header and its rows are
	 * deleted and inserted again in one transaction, and each row keeps the id stored in its group
	 * cell.
	 */
	public void actionTempSave(String spreadJson) {
		AdjustModel model = getAdjustModel();
		// A new entry gets a global id here, so the row template can reference it before the
		// header exists.
		if (model.getId() == 0) {
			model.setId(GlobalIdUtil.genGlobalLongId());
		}
		long adjustid = model.getId();
		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);

		String opentype = (String) this.getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		// Every common dimension needs a member. The first gap reports a message and stops without
		// saving; the message asks for the merge node when no entity is set and the page is not a
		// report adjustment.
		for (CommDimensionEntry com : model.getCommDimensionEntries()) {
			if (com.getMember() == null) {
				if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					this.getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
				} else {
					this.getErrorCatcher().collectMsg(-1,
							String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
									com.getDimension().getName(), ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
				}
				this.afterCollectError();
				return;
			}
			// 把属于报表维度的收集起来
			if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(com.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(com.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(com.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(com.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				// The process stores its number on the model but its id on the row template.
				model.setProcess(com.getMember().getNumber());
				datetmp.set("process", com.getMember().getId());
			} else if(com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
			}
			else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
				// User-defined dimensions store into the field mapped to them in bcm_dimension.
				// Other dimensions use their lowercase number as the field name.
				String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
				datetmp.set(field, com.getMember().getId());
			} else {
				datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
			}
		}
		model.setNumber(this.getModel().getValue("number").toString());
		model.setName(this.getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(this.getModel().getValue("journaltype").toString()));
		model.setInputMode(this.getModel().getValue("inputmode").toString());
		model.setDescription(this.getModel().getValue("description").toString());
		// The status is forced to temporary save and not checked, whatever it was before.
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus()); // 未校验
		model.setIsContinuous("");
		model.setBussnesstype(getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) this.getModel().getValue("entrysource"));
		// Entry ids are reset to 0 before genDynamicObject builds the header.
		model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
		model.getCommDimensionEntries().forEach(p -> p.setId(0L));
		model.setMultiplecurrency("0");
		// Link pages do not store the spread model or the spread JSON.
		if (!isLinkPage()) {
			model.setData(getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		} // 引用页面不缓存表格数据
		// 缓存adjustModel
		cacheAdjustModel(model);

		// Rows are built before the transaction starts. The existing header is loaded so that
		// fields the form does not hold can be copied.
		List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);
		DynamicObject t = model.genDynamicObject();
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
		DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
		try ( TXHandle tx = TX.required()){
			try {
				// Fields this page does not edit, and the share entries, are copied from the
				// stored header onto the new one.
				if (adjust != null) {
					dealCheckRecordEntryList();
					t.set("iscontinuous", adjust.get("iscontinuous"));
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("sourcetype", adjust.get("sourcetype"));
					t.set("entrysource", adjust.get("entrysource")); // 条目来源
					t.set("allshareorg", adjust.get("allshareorg")); // 被共享组织
					t.set("linkagelinksource", adjust.getLong("linkagelinksource")); // 联动连接来源
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(s -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", s.get("shareorg.id"));
						addNew.set("shareadjust", s.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				// The delete filter decides which stored rows are replaced. On a link page these
				// are entry sources 2, 4 and 6, and the header is marked with the LINK source
				// type. On an ordinary page they are the sources from
				// EntrySourceEnum.getEntrySources, and the source type defaults to MANUAL.
				if (isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					// 条目来源：联动
					qf.add("entrysource", "in", new String[] { "2", "4", "6" });
				} else {
					if (null == t.get("sourcetype")) {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
				}
				// The header and the matching rows are deleted before the save, inside the same
				// transaction, so a failure rolls both back.
				DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] { adjustid });

				DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

				// 调整分录
				setModifyStatus(false);
				// The permission class is set after the header is saved, and PermClassEntityHelper
				// writes it together with its log.
				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] { t });
				t.set("permission", getModel().getValue("permclass"));
				// 保存权限
				PermClassEntityHelper.savePermClassAndLog(t, Long.valueOf(getModelId()), getBizAppId(),
						DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST,
						"permission");
				if (datalist != null && datalist.size() > 0) {
					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
				}
				removeCache("showNumber");
			} catch (Exception e) {
				// Any failure rolls back the transaction and is rethrown as a business exception
				// carrying the full text.
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		
		this.setModifyStatus(false);
		getView().showSuccessNotification(
			ResManager.loadKDString("暂存成功。", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin", new Object[0]));
	}
	
	/**
	 * 由表格各行生成调整分录，不做校验
	 * @param datetmp
	 */
	private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
		// Builds row records from every sheet row, not only from the effect rows, without
		// validation. Rows that do not qualify are skipped.
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexSeq = indexmap.get("dseq");
		int indexEntryRowType = indexmap.get("entryrowtype");
		int indexEntrySource = indexmap.get("entrysource");
		List<DynamicObject> datalist = new ArrayList<>();
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRow = effectiveSheet.getMaxRowCount();
		AdjustModel model = this.getAdjustModel();
		// Rows run from 1 up to and including the maximum row count.
		for (int row = 1; row <= maxRow; row++) {
			if(this.isEmptyRow(row))
				continue;
			if(this.isSeparateRow(effectiveSheet, row))
				continue;
			// A missing entry source or row type is read as 0.
			String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
			String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();
			// 引用页面只保留无序号、序号含"-"或行类型为2且来源为4的行
			if (this.isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null
					&& !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")
					&& !("2".equals(entryRowType) && "4".equals(entrySource))) {
				// On a link page, a row that has a sequence is kept only if the sequence contains
				// '-', or if it has row type 2 with source 4. Rows without a sequence are always
				// kept.
				continue;
			}
			Cell cell = null;
			DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
			copyDyObject(datetmp, newDy);
			boolean isUse = true;
			for (SpreadDimensionEntry sp : this.getAdjustModel().getSpreadDimensionEntries()) {
				String sign = sp.getDimension().getMemberEntityNumber();
				int col = indexmap.get(sp.getDimension().getNumber());
				cell = effectiveSheet.getCell(row, col);
				// A dimension cell containing = or -- excludes the whole row.
				if (cell.getValue() != null && !kd.bos.util.StringUtils.isEmpty(cell.getValue().toString())
						&& (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
					isUse = false;
					break;
				}
				// A cell without a member leaves its field unset.
				if(cell.getMemberFromUserObject() == null) {
					continue; //单元格没有成员
				}
				IDimMember mem = cell.getMemberFromUserObject().get(0);
				Long memId = (Long) cell.getUserObject("membid");
				// User-defined dimensions use their mapped field. Entity dimensions also set
				// merge, from the row's merge-node cell or, when that column is absent, from the
				// model.
				if ("bcm_userdefinedmembertree".equals(sign))
					newDy.set(sp.getDimension().getFieldmapped(), memId);
				else if ("bcm_entitymembertree".equals(sign)) {
					//分录维度要存储数字
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
					//合并节点
					Integer mergeNode = indexmap.get("bcm_mergenode");
					if(mergeNode != null) {
						Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
						newDy.set("merge", mergeCell.getUserObject("membid"));
					}else {
						newDy.set("merge", getAdjustModel().getMergeId());
					}
				} else
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);

				// 处理过程维度，可多选
				if ("bcm_processmembertree".equals(sign)) {
					// Process members add up on the model as a semicolon-separated list with no
					// repeats. Example: ADJ followed by EJE gives ADJ;EJE.
					if (kd.bos.util.StringUtils.isEmpty(model.getProcess()))
						model.setProcess(mem.getNumber());
					else {
						if (!model.getProcess().contains(mem.getNumber()))
							model.setProcess(model.getProcess() + ";" + mem.getNumber());
					}
				}
			}
			if (isUse) {
				// The currency falls back to the row's default currency when resolution gives an
				// empty id. isdefaultcurrency is always 1, because this path builds one record per
				// row.
				Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
				// 行维度的币别
				String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
				newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
						kd.bos.util.StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
				newDy.set("isdefaultcurrency", "1"); 
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
				newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
				newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
				newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
				cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
				newDy.set("dseq", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("description"));
				newDy.set("description", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
				// A row that was loaded from a stored record keeps that record's id, held in its
				// group cell, so the row inserted again keeps the same id.
				Map<String, Object> adjustDataFromGroupNumCell = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
				if(adjustDataFromGroupNumCell != null) {
                    final long id = (long)adjustDataFromGroupNumCell.getOrDefault("id", 0L);
                    if(id != 0L) {
                        newDy.set("id", id);
                    }
                }
				newDy.set("groupnum", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
				// A missing entry source defaults to 4 on a link page and 3 elsewhere. A missing
				// ischanged defaults to 0, and a missing linksource to 0.
				newDy.set("entrysource", cell.getValue() == null ? isLinkPage() ? 4 : 3 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
				newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
				newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
				newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
				// The process passed here comes from the adjust field. transformMyCompanyVars then
				// processes company variables on the record.
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(Long.valueOf(model.getModelId())), adjust.getProcess(), newDy);
				// 去除公司变量
				AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);
				datalist.add(newDy);
			}
		}
		return datalist;
	}


	public void actionSave(String spreadJson) {
		// The status before the save is kept for createLink, which rebuilds linkage when the
		// status changes.
		String oldStatus = getAdjustModel().getStatus();
		IPageCache pageCache = this.getPageCache();
		AdjustModel model = this.getAdjustModel();

		boolean isNewAdd = Boolean.FALSE;
		Long adjustid = null;
		// A new entry gets a global id, and is logged as a new save later.
		if (model.getId() != 0) {
			adjustid = model.getId();
		} else {
			adjustid = GlobalIdUtil.genGlobalLongId();
			isNewAdd = Boolean.TRUE;
		}
		model.setId(adjustid);

		// 报表调整记录数据model
		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);

		// 调整记录维度
		String opentype = (String) this.getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		// Same dimension mapping as actionTempSave, except that a missing common member throws the
		// collected error instead of only showing it.
		for (CommDimensionEntry commEntry : model.getCommDimensionEntries()) {
			if (commEntry.getMember() == null) {
				if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					this.getErrorCatcher().collectMsg(-1,
							ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60",
									"fi-bcm-formplugin", new Object[0]));
				} else {
					this.getErrorCatcher().collectMsg(-1,
							String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择",
									"AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
									commEntry.getDimension().getName(), ResManager.loadKDString("成员",
											"AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
				}
				this.getErrorCatcher().throwError();
				return;
			}
			if (commEntry.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(commEntry.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(commEntry.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(commEntry.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(commEntry.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				model.setProcess(commEntry.getMember().getNumber());
				datetmp.set("process", commEntry.getMember().getId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
						commEntry.getMember().getId());
			} else if (commEntry.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
				String field = getFiledNameByNumber(model.getModelId(), commEntry.getDimension().getNumber());
				datetmp.set(field, commEntry.getMember().getId());
			} else {
				datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
						commEntry.getMember().getId());
			}
		}

		// 调整记录基本属性
		model.setNumber(this.getModel().getValue("number").toString());
		model.setName(this.getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(this.getModel().getValue("journaltype").toString()));
		model.setInputMode(this.getModel().getValue("inputmode").toString());
		model.setDescription(this.getModel().getValue("description").toString());

		// 用户选择状态为【暂存】的记录不进入提交流程。
		RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
		// The status comes from what invokeSaveEvent cached. The modifier and modify time are
		// recorded for every status except submit.
		model.setStatus(saveStatus.status());
		if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
			model.setModifierId(this.getUserId());
			model.setModifyTime(this.getCurrentSysTime());
		}
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		model.setIsContinuous("");
		// The link creation type defaults to automatic creation when the form has none.
		String linkcreatetype = null == this.getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : this.getValue("linkcreatetype").toString();
		model.setLinkCreateType(linkcreatetype);

		model.setBussnesstype(this.getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(this.getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) this.getModel().getValue("entrysource"));

		List<DynamicObject> datalist = null;
		// Rows are built with full currency handling. Multi-currency layouts also produce one
		// record per extra currency.
		if (!this.isMultiCurrencySave()) {
			// 调整分录列表
			datalist = this.getData2Save(datetmp);

		} else {
			List<DimMember> multipleCurrency = this.getMultipleCurrency(false);
			Map<String, Integer> muitlCurrencyIndexMap = this.getMuitlCurrencyIndexMap();
			datalist = this.getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
		}

		if (!isLinkPage()) {
			// 模型数据、spread配置信息
			model.setData(this.getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		}

		// 给分录维度列表设置默认分录id
		model.getSpreadDimensionEntries().forEach(entry -> entry.setId(0L));
		model.getCommDimensionEntries().forEach(entry -> entry.setId(0L));
		DynamicObject t = model.genDynamicObject();

		// 给记录id赋值
		t.set("id", adjustid);
		DynamicObject adjust = null;
		// If loading fails, the stored header stays null, and the code below treats it like a new
		// entry.
		try {
			adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
		} catch (Exception ignored) {
		}
		// Row errors collected while building the rows stop the save before anything is written.
		// The model goes back to temporary save and the errors are shown.
		if (this.getErrorCatcher().needThrow()) {
			this.getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
			this.cacheAdjustModel(this.getAdjustModel());
			this.setEnable();
			this.setVisible();
			this.afterCollectError();
			return;
		}
		// All writes and the linkage remapping share one transaction. The check-record links of
		// deleted rows are released first.
		try (TXHandle tx = TX.required()) {
			try {
				//报表调整：校验记录 对应字段的保存处理
				dealCheckRecordEntryList();
				long linkagelinksourceId = 0;
				if (null != adjust) {
					linkagelinksourceId = adjust.getLong("linkagelinksource");
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("entrysource", adjust.get("entrysource"));
					t.set("allshareorg", adjust.get("allshareorg"));
					// The stored source type is kept only when it is in NOCHANGESOURCETYPESET;
					// otherwise it becomes MANUAL.
					if (AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
						t.set("sourcetype", adjust.get("sourcetype"));
					} else {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(shareItem -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", shareItem.get("shareorg.id"));
						addNew.set("shareadjust", shareItem.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", this.getModel().getValue("templatecatalog_id"));
				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				if (this.isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					qf.add("entrysource", "in", new String[]{"2", "4", "6"});
				} else {
					if (t.get("sourcetype") == null) {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
				}
				// 删除调整分录
				DeleteServiceHelper.delete(t.getDataEntityType(),
						new Object[]{adjustid});
				DeleteServiceHelper.delete("bcm_rptadjustdata",
						qf.toArray());

				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
				t.set("permission", getModel().getValue("permclass"));
				PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
				if (datalist != null && datalist.size() > 0) {
					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
				}
				// 写操作日志
				if (isNewAdd) {
					this.writeOperationLogForConsole(ResManager.loadKDString("新增保存",
							"AbstractRptAdjustDraftBasePlugin_64", "fi-bcm-formplugin", new Object[0]), true);
				}
				// 联动映射业务
				Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t, EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
				// The linkage service returns the source id and linkage id for this header, and
				// only the first entry of the map is used.
				long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
				long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
				if (this.isLinkPage()) {
					// On a link page with CM017 on, the page keeps working on the linkage entry. A
					// linkage id of 0 means the pairing has changed, so the save is refused.
					if (this.isCM017()) {
						if (newLinkid == 0) {
							throw new KDBizException(
									ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。",
											"AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
						}
						model.setId(newLinkid);
						model.setLinkagelinksourceId(newSourceid);
						// 设置联动分录的审计线维度
						QFBuilder linkageTournalQF = new QFBuilder();
						linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
						// The linkage entry's audit trail is set to the model's LinkageJournal
						// member when one exists. Otherwise the linkage takes the current audit
						// trail, and the model takes the source's audit trail.
						linkageTournalQF.and("number", "=", "LinkageJournal");
						DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id",
								linkageTournalQF.toArray());
						if (atDy != null) {
							DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
							linkAdjust.set("audittrail", atDy);
							SaveServiceHelper.update(linkAdjust);
							// 替换联动模型的对应值信息
							model.setAudittrail(atDy.getLong("id"));
						} else {
							DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
							DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
							linkAdjust.set("audittrail", model.getAudittrail());
							SaveServiceHelper.update(linkAdjust);
							model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
						}
					} else {
						// On a link page with CM017 off, the page switches to the source entry and
						// clears its linkage id. The later SAVE update uses this source id.
						model.setId(newSourceid);
						model.setLinkagelinksourceId(0);
						if (linkagelinksourceId != 0) {
							DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid,
									"bcm_rptadjust");
							List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
							model.getSpreadDimensionEntries().clear();
							model.loadDynaObj2Model(sourceAdjust);
							model.getSpreadDimensionEntries().clear();
							model.getSpreadDimensionEntries().addAll(sdes);
						}
						adjustid = newSourceid;
					}
				} else {
					// On an ordinary page, the model keeps the source id and records the linkage
					// id. With CM017 off, createLink may rebuild the linkage and downgrade the
					// status.
					model.setId(newSourceid);
					model.setLinkagelinksourceId(newLinkid);
					if(!this.isCM017()) {
						saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, t);
					}
				}
				this.removeCache("showNumber");
			} catch (Exception ex) {
				//主动标记事务回滚
				tx.markRollback();
				// After the rollback, business exceptions keep their message, and other failures
				// carry the full text.
				throw new KDBizException(ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex));
			}
		}
		// 保存后-保存历史
		AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(t));
		Map<String, String> checkResultMap;
		// 调整记录保存后校验
		RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
		if (RptAdjustStatusEnum.TEMPSAVE != saveStatus) {
			checkResultMap = null;
			if (checkResultMap != null) {
				if ("false".equals(checkResultMap.get("isPass"))) {
					checkStatus = RptAdjustCheckStatusEnum.FAIL;
					getView().showMessage(
							ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”", "AbstractRptAdjustDraftBasePlugin_67",
									"fi-bcm-formplugin", new Object[0]),
							checkResultMap.get("msg"), MessageTypes.Default);
				} else if (checkResultMap.get("msg").length() > 0) {
					checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
					getView().showMessage(
							ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”",
									"AbstractRptAdjustDraftBasePlugin_68", "fi-bcm-formplugin", new Object[0]),
							checkResultMap.get("msg"), MessageTypes.Default);
				} else {
					checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
				}
			} else {
				checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
			}
		}
		// A commit whose check failed is kept as a save.
		if (RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus) {
			// 勾稽检查不通过 则不能提交 调整记录状态置为保存
			saveStatus = RptAdjustStatusEnum.SAVE;
		}
		// Committing goes through actionSubmit, which writes the status, submitter and check
		// status to the record.
		if (RptAdjustStatusEnum.COMMIT == saveStatus) {
			this.actionSubmit(checkStatus);
		} else {
			// 保存或暂存，暂存不执行勾稽检查
			if (RptAdjustStatusEnum.SAVE == saveStatus) {
				// A save writes its check status and status onto the stored record. A temporary
				// save leaves the record as it was written in the transaction.
				model.setCheckStatus(checkStatus.getStatus());
				DynamicObject one = getRptAdjustById(adjustid);
				one.set("status", RptAdjustStatusEnum.SAVE.status());
				one.set("checkstatus", checkStatus.getStatus());
				SaveServiceHelper.save(new DynamicObject[]{one});
			}
			model.setStatus(saveStatus.status());
			if (!isNewAdd) {
				writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
			}
			// The success notification is skipped when the balance check or the linkage creation
			// set isSuccess to false.
			if ("true".equals(pageCache.get("isSuccess"))) {
				getView().showSuccessNotification(
						saveStatus.text().concat(ResManager.loadKDString("成功。", "AbstractRptAdjustDraftBasePlugin_69",
								"fi-bcm-formplugin", new Object[0])));
			}

		}
		this.setDisplayContent(saveStatus.text());

		// After the save, the window is marked as closable; confirmCallBack had set this flag to
		// false when it queued the save.
		this.cacheTrueOrFalseFlag("close_window", true);
		this.cacheAdjustModel(model);

		// 设置审计数据不能编辑
		lockAuditedSheet();

		this.setEnable();
		this.resetMoney();
		this.setTitle();
		this.setModifyStatus(false);

		// Errors collected during the save are raised only after the record and the page state
		// have been updated.
		this.getErrorCatcher().throwError();

		// A first save switches the form to edit status and takes the edit lock, which
		// beforeClosed and pageRelease later release.
		if (this.isAddNew()) {
			// Mutex control
			String number = this.getAdjustModel().getId() + "";
			MutexServiceHelper.request(number, "bcm_rptadjust", "adjustdata");
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
		}
		// 回收缓存
		this.destory();
	}



	/**
	 * 处理删除的分录行产生的关联的校验记录.
	 * 删除关联行后,删除对应的映射关系,并更新已不再被引用的校验记录的分录状态;联动页面不处理.
	 */
	private void dealCheckRecordEntryList() {
		// Link pages skip this, because their check-record links are not handled here.
		if (isLinkPage()) return;//联动页面无需处理
		//1.找出处理之后所有表格里被引用的联动调整的ID,用来分析出哪些调整行被删除了
		Set<Long> adjustDataIds = new HashSet<>(16);
		// The ids of rows still present are read from the group cell of each effect row.
		for (Integer num : getEffectRows()) {
			Map<String, Object> adjustDataInfo = AdjustModelUtil.getAdjustDataFromGroupNumCell(getEffectiveSheet().getCell(num, createOrGetIndexMap().get("groupnum")));
			if (adjustDataInfo != null) {
				adjustDataIds.add(LongUtil.toLong(adjustDataInfo.get("id")));
			}
		}
		//2.找出 联动调整记录的校验记录的映射关系
		DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping",
				"id,elim.id,elimentry.id,linkid", new QFilter[] { new QFilter("model", "=", getModelId()),
						new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
						new QFilter("elim.id", "=", getAdjustModel().getId()) });

		//3.获得需要删除关联的校验记录,获得需要删除的映射.
		List<Long> checkEntryIds = new ArrayList<>(16);
		List<Long> needDeleteMappingIds = new ArrayList<>(16);
		List<Long> allCheckEntryIds = new ArrayList<>(10);
		// Mappings whose row is gone are queued for deletion and their check entries collected.
		// All mapped check entries are kept so that whole check records can be tested.
		mappings.stream().forEach(e -> {
			if (!adjustDataIds.contains(e.getLong("elimentry.id"))) {
				checkEntryIds.add(e.getLong("linkid"));
				needDeleteMappingIds.add(e.getLong("id"));
			}
			allCheckEntryIds.add(e.getLong("linkid"));
		});
		//3.处理被删除的联动分录行关联的校验记录
		if (!checkEntryIds.isEmpty()){
			//分析哪些校验记录已经没有被引用的分录了,只有一个校验记录所有的分录都不再被引用时,才处理此校验记录
			Map<Long,Boolean> checkDataMap = new HashMap<>(16);
			// A check record is released only when none of its entries is still referenced:
			// computeIfAbsent never overwrites false, while put(false) always does. Example:
			// record R has entries k1 and k2, and only k2's row was deleted. R ends as false and
			// keeps its state, but the mapping for k2 is still deleted.
			QueryServiceHelper.queryDataSet("CheckConstant.FORM_CHECKRECORD", "bcm_checkrecord", "id,entryentity.id",
					new QFilter[]{new QFilter("entryentity.id","in",allCheckEntryIds)},null,-1).forEachRemaining(e->{
				if (checkEntryIds.contains(e.getLong("entryentity.id"))){
					//已不再被引用的分录
					checkDataMap.computeIfAbsent(e.getLong("id"),v->true);
				}else {
					//仍被引用的分录,只要有一个仍被引用,则不处理此校验记录
					checkDataMap.put(e.getLong("id"),false);
				}
			});
			//4.1 待更新状态的校验记录
			List<Long> deleteCheckIds = new ArrayList<>(10);
			checkDataMap.forEach((k,v)->{
				if (v){
					deleteCheckIds.add(k);
				}
			});
			//4.2 真删需要删除的映射
			DeleteServiceHelper.delete("bcm_linkadjust_mapping",new QFilter[]{new QFilter("id","in",needDeleteMappingIds)});
			//4.3 更新校验记录分录状态
			AdjustmentServiceHelper.updateCheckEntryState(deleteCheckIds,false);
		}
	}

	/**
	 * 创建联动调整.
	 */
	private RptAdjustStatusEnum createLink(String oldStatus, RptAdjustStatusEnum saveStatus, long newSourceid,
			IPageCache pageCache, AdjustModel model, DynamicObject t) {
		// Linkage is built only when the link creation type is empty or automatic.
		String linkCreateType = getAdjustModel().getLinkCreateType();
		boolean mustCondition = kd.bos.util.StringUtils.isEmpty(linkCreateType)
				|| linkCreateType.equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus());
		if (!mustCondition) return saveStatus;//仅在联动创建类型为空或自动生成调整时创建联动

		//0.如果已存在联动生成的分录，仅在状态改变或直接修改单据时重新生成联动，否则直接返回
		QFBuilder sourceQF = new QFBuilder();
		sourceQF.add("adjust", "in", new Long[] { newSourceid, model.getLinkagelinksourceId() });
		sourceQF.add("entrysource",
				"in",
				new String[] { EntrySourceEnum.MANUALLINKAGECREATE.getValue() +"", EntrySourceEnum.CHECKLINKAGECREATE.getValue() +"", EntrySourceEnum.INVLINKAGECREATE.getValue()+"" });

		// When linkage rows already exist for this source or its linkage, the linkage is rebuilt
		// only if the status changed to something other than committed, or if the page has unsaved
		// edits. Example: saving again from the saved status with no edits keeps the current
		// linkage.
		if (QueryServiceHelper.exists("bcm_rptadjustdata", sourceQF.toArray())) {
			//状态改变(相对于编辑状态 而言)，重新生成联动
			boolean flag = !oldStatus.equals(saveStatus.status()) && RptAdjustStatusEnum.COMMIT!=saveStatus;
			//直接修改单据 则需要更新联动
			boolean isAutoCreateLink= flag || isModifyStatus();
			if (!isAutoCreateLink)return saveStatus;
		}
		//1.确定是否需要生成联动
		//2.创建联动
		LinkageMappingService linkageMappingService = new LinkageMappingService(getModelId(),
				getAdjustModel().getYearId(), getAdjustModel().getScenarioId(), getAdjustModel().getPeriodId(),
				Collections.singletonList(newSourceid), Boolean.TRUE);
		// The rebuild keeps modifications and covers only this source entry.
		LinkageDataCollector linkageDataCollector = linkageMappingService.rebuildLinkage();

		// Incomplete linkage downgrades the save. The tip stays for 5000 milliseconds, isSuccess
		// becomes false, and both the stored record and the model go to temporary save.
		if (!linkageDataCollector.createLinkageIsOk(newSourceid)) {
			getView().showTipNotification(ResManager.loadKDString("生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。",
					"AbstractRptAdjustDraftBasePlugin_70", "fi-bcm-formplugin", new Object[0]), 5000);
			pageCache.put("isSuccess", "false");
			saveStatus = RptAdjustStatusEnum.TEMPSAVE;
			DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
			sourceAdjust.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
			SaveServiceHelper.update(new DynamicObject[] { sourceAdjust });
			model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());//对model状态的重置
			return saveStatus;
		}
		return saveStatus;
	}


	/**
	 * 写操作日志.
	 *
	 * @param operation
	 *          操作名称
	 * @param isSuc
	 *          是否成功
	 */
	protected void writeOperationLogForConsole(String operation, boolean isSuc) {
		// The log text lists the number, the merge entity name for related processes, the year and
		// the period, then the operation followed by the success or failure text.
		StringJoiner sj = new StringJoiner(" ");
		String modelnumber = MemberReader.findModelNumberById(getAdjustModel().getModelId());
		sj.add(getAdjustModel().getNumber());
		//关联实体
		if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
		sj.add(MemberReader.findEntityMemberById(getAdjustModel().getModelId(),getAdjustModel().getMergeId()).getName());
		}
		
		sj.add(MemberReader.findFyMemberById(modelnumber, getAdjustModel().getYearId()).getName()).add(MemberReader.findPeriodMemberById(modelnumber,getAdjustModel().getPeriodId()).getName());
		String txt = isSuc ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
		writeLog(operation, String.format("%1$s ,%2$s%3$s ", sj.toString(), operation, txt));
	}


	@Override
	public String getBizEntityNumber() {
		return "bcm_adjustoffset_entry";
	}

	protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
		// Returns null here. Every caller in this class reaches it only when isMultiCurrencySave
		// is true, and isMultiCurrencySave returns false in this class.
		return null;
	}
	
	/**
	 * get multi-currency dataobject list for batch save.
	 * 
	 * @param datetmp
	 *            template dataobject
	 * @param multipleCurrency
	 *            the list of multi-currencys
	 * @param muitlCurrencyIndexMap
	 *            the index map of muti-currency, currency->index
	 * @return multi-currency dataobject list.
	 */
	private List<DynamicObject> getMultiCurrencyDataList(DynamicObject datetmp, List<DimMember> multipleCurrency,
			Map<String, Integer> muitlCurrencyIndexMap) {
		// Copies the rows into a new list, or returns null when there are none; actionSave treats
		// null as nothing to save.
		List<DynamicObject> datalist = null;
		List<DynamicObject> singleCurrcydatalist = getData2Save(datetmp, multipleCurrency, muitlCurrencyIndexMap);
		if (singleCurrcydatalist != null && !singleCurrcydatalist.isEmpty()) {
			datalist = new ArrayList<>(10);
			datalist.addAll(singleCurrcydatalist);
		}

		return datalist;
	}

	/** 按缓存中的合计值重置状态栏 */
	public void resetMoney() {
		// Uses the totals that recalMoneyFromCache stored under debtorTo and lenderTo.
		String debtor = getPageCache().get("debtorTo");
		String lender = getPageCache().get("lenderTo");
		setReportStausBar(new BigDecimal(debtor), new BigDecimal(lender));
	}
	//--------------------------------------------------------接口暴露-------------------------------------------------------------

	/** 计算合计值 */
	protected void calMoney() {
		// Totals are always computed from the cached sheet.
		recalMoneyFromCache();
	}
	/** 以缓存中的数据为准 */
	protected void recalMoneyFromCache() {
		// step1.重新累计余额类型和累计借贷金额
		int size = getEffectiveSheet().getMaxRowCount();
		// The totals cover every row from 1 to the last row, not only the effect rows.
		List<Integer> effectRows = IntStream.range(1,size).boxed().collect(Collectors.toList());

		// Unbalanced entries are totalled in the same way as balanced ones.
		BalanceTypeEnum balanceTypeEnum = BalanceTypeEnum.getEnumByIndex(getAdjustModel().getBalancetype());
		if (balanceTypeEnum == BalanceTypeEnum.UNBALANCE) {
			balanceTypeEnum = BalanceTypeEnum.BALANCE;
		}
		// 从缓存中表格值获取值
		Map<String, AdjustBalanceCheckModel> map = new AdjustBalanceCheckService(getModelId())
				.checkAdjustBalance(

						isCalcBefore(),
						balanceTypeEnum.getIndex(), getAdjustModel(),
						getEffectiveSheet(), effectRows);

		// The group sums are added up across all groups. Example: groups with debits 100 and 50
		// and credits 100 and 40 give totals of 150 and 140, and the status bar shows a difference
		// of 10.
		BigDecimal debtor = new BigDecimal(0);
		BigDecimal lender = new BigDecimal(0);
		for (AdjustBalanceCheckModel value : map.values()) {
			debtor = debtor.add(value.getDebitSum());
			lender = lender.add(value.getCreditSum());
		}
		getPageCache().put("debtorTo", debtor.toString());
		getPageCache().put("lenderTo", lender.toString());
		setReportStausBar(debtor, lender);

	}

	protected boolean isCalcBefore() {
		// False here, so the totals and their labels use the posted amounts rather than the
		// pre-conversion amounts.
		return false;
	}

	private void setDisplayContent(String status) {
		// A null status leaves the status bar unchanged.
		if (status != null) {
			StatusBarModel statusBarModel = new StatusBarModel();
			statusBarModel.setStatus(status);
			SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
		}
	}

	/**
	 * 借贷不平衡时，设置选中行和ui提示.
	 *
	 * @param groupnumIndex
	 *          分组列的索引
	 * @param group
	 *          错误数据所在的行索引
	 * @param effectiveSheet
	 *          当前页签视图
	 * @param cellValues
	 *          请求参数
	 * @param needSetGroupCellValue
	 *          是否重置分组列的值
	 * @param balanceType
	 *          平衡类型
	 */
	private void dealBanlanceError(int groupnumIndex, List<Integer> group, Sheet effectiveSheet, List<Map<String, Object>> cellValues,
			boolean needSetGroupCellValue, String balanceType) {
		// The selection covers the whole span from the first row to the last, gaps included; rows
		// are expected in ascending order. Example: rows 3, 4 and 7 give rc = 3 + (7 - 4 - 1) = 5,
		// which selects rows 3 to 7.
		int rc = group.size();
		for (int z = 0; z < group.size(); z++) {
			if (z + 1 < group.size()) {
				int row = group.get(z);
				int nextRow = group.get(z + 1);
				if (nextRow - row > 1) {
					rc = rc + nextRow - row - 1;
				}
			}
		}
		Map<String, Object> params = AdjustModelUtil.packedSelectCellMap(group.get(0), 0, rc,
				effectiveSheet.getMaxColumnCount());
		SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "adjustreport", params);

		// Balance type 3 uses the per-organisation message.
		if ("3".equals(balanceType)) {
			getView().showTipNotification(ResManager.loadKDString(
					"选中区域数据各组织借贷不平衡，请检查各组织的借贷是否平衡，或者修改平衡类型。",
					"AbstractRptAdjustDraftBasePlugin_71", "fi-bcm-formplugin", new Object[0]));
		} else {
			getView().showTipNotification(ResManager.loadKDString(
					"选中区域数据的借贷不平衡，请检查分组设置，或者重新指定分组，或者修改平衡类型。",
					"AbstractRptAdjustDraftBasePlugin_72", "fi-bcm-formplugin", new Object[0]));
		}
		// Stores the selected rows and marks the window as not closable.
		getPageCache().put("spread_selectrows", ObjectSerialUtil.toByteSerialized(group));
		getPageCache().put("canCloseWindow", String.valueOf(false));

		// Optionally clears the group of these rows by writing null.
		if (needSetGroupCellValue) {
			setGroupCellValue(group, groupnumIndex, effectiveSheet, cellValues, null);//此方法为重置分组，在错误号分组后，需要将分组编号置为空
		}

	}

	private void setGroupCellValue(List<Integer> group, int groupnumIndex, Sheet effectiveSheet,
                                   List<Map<String, Object>> cellValues, String value) {
		// Sets each row's group on the server cell and queues the same update for the client. The
		// caller must send cellValues and re-cache the spread.
		for (Integer integer : group) {
			int row = integer;
			Cell groupCell = effectiveSheet.getCell(row, groupnumIndex);
			groupCell.setValue(value);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, groupnumIndex, value));
		}

	}

    //-------------------------------------内部业务方法------------------------------------------------------------------

	private List<DynamicObject> getData2Save(DynamicObject datetmp) {
		// Single-currency rows, with no currency list and no column map.
		return getData2Save(datetmp, null, null);
	}

    private List<DynamicObject> getData2Save(DynamicObject datetmp, List<DimMember> multipleCurrency,
                                             Map<String, Integer> muitlCurrencyIndexMap) {
		//获取当前维度和维度索引的映射关系
        Map<String, Integer> indexmap = createOrGetIndexMap();
        // Sizes the list for one record per row, or one record per row and extra currency.
        List<Integer> effectRow = getEffectRows();
        AdjustModel model = getAdjustModel();
        List<DynamicObject> datalist = null;
        if (!isMultiCurrencySave()) {
            datalist = new ArrayList<>(effectRow.size());
        } else if(effectRow != null && multipleCurrency != null){
            datalist = new ArrayList<>(effectRow.size() * multipleCurrency.size());
        }

        Sheet effectiveSheet = getEffectiveSheet();
        String orgid = String.valueOf(getAdjustModel().getMergeId());
        if (effectRow != null) {

            for (int i = 0; i < effectRow.size(); i++) {
                int r = effectRow.get(i);
                // A link page saves only linkage rows, which are recognised by their entry source.
                if (isLinkPage() && !EntrySourceEnum.getLinkList().contains(getAdjustSheetHandler()
                        .getCellValue(r, createOrGetIndexMap().get("entrysource"),Integer.class))) {
                    continue;//联动页面仅保存联动分录
                }
                String currrntOrgCurNumber = null;
                Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(r);
                // The row currency resolves EC or DC through the entity, and a null id falls back
                // to the default currency's id. The row's own currency number is kept so it can be
                // matched against the extra currencies.
                Pair<String, String> currPair = resloveRowCurrency(r,
                        defaultCurrMap.get("number").toString());
                String curid = currPair.p1 == null ? defaultCurrMap.get("id").toString() : currPair.p1;
                String curnumber = currPair.p2;
                currrntOrgCurNumber = curnumber;
                // Multi-currency writes the base record plus one record per extra currency. The
                // row position i is passed as the sequence, which gives a showseq of i + 1.
                if (isMultiCurrencySave()){
                    // 默认币种作为本位币(sheet表本来的金额作为本位币)
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                    // 其它外币对应数据
                    for (DimMember currMember : multipleCurrency) {
                        curnumber = currMember.getNumber();
                        curid =  String.valueOf(currMember.getId());
                        singleRptaAdjustData(datetmp, indexmap, muitlCurrencyIndexMap, effectRow, model, curnumber, curid,
                                datalist, orgid, effectiveSheet,i,true,currrntOrgCurNumber,i,false);
                    }
                }else {
                    // 默认币种作为本位币(sheet表本来的金额作为本位币)
                    singleRptaAdjustData(datetmp, indexmap, null, effectRow, model, curnumber, curid, datalist, orgid, effectiveSheet, i, false, currrntOrgCurNumber, i, true);
                }

                
            }
        }
        return datalist;
		
	}
	
	/**
	 * 解析当前行币种值
	 * 
	 * @param row  row
	 * @return pair<id:number>
	 */
	protected Pair<String, String> resloveRowCurrency(int row) {
		// Finds the row's currency number. With no currency column, it comes from the form's
		// currency field, or else DC for RAdj and EC otherwise. With a currency column, it is the
		// cell's member number, which may be null.
		indexMap = createOrGetIndexMap();
		String currNum = null;
		Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
		if (currIndex == null) { // 表格中没有币种列,取界面上的币种
			DynamicObject curr = (DynamicObject) getValue(sugarF7Key("bcm_currencymembertree",
					"Currency"));
			if (curr != null) {
				currNum = curr.getString("number");
			} else {
				currNum = "RAdj".equals(getAdjustModel().getProcess()) ? "DC" : "EC";
			}

		} else {
			Cell currCell = getEffectiveSheet().getCell(row, currIndex);
			if (currCell.getUserObject("membnumber") != null) {
				currNum = (String) currCell.getUserObject("membnumber");
			}
		}
		return resloveRowCurrency(row, currNum);
	}
	
	/**
	 * 币种为DC或EC时，根据实体成员找到对应的币种实际值.
	 * 
	 * @param row  当前行
	 * @param cvtCurrencyNum 转换币种number(为当前行的默认币种或原始币种值)
	 * @return pair<id:number>
	 */
	protected Pair<String, String> resloveRowCurrency(int row, String cvtCurrencyNum) {
		boolean isRAdj = "ERAdj".equals(getAdjustModel().getProcess()) || "RAdj".equals(getAdjustModel().getProcess());
		// Only the placeholders DC and EC are resolved; any other number is returned as given,
		// together with its id.
		boolean isDc = "DC".equals(cvtCurrencyNum);
		boolean isEc = "EC".equals(cvtCurrencyNum);
		// Under CCADJ, EJE, CADJ, ADJ or RAdj, DC means the entity's conversion currency; in all
		// other cases, DC and EC mean the entity's own currency. Example: for process ADJ and an
		// entity with currency CNY and conversion currency USD, DC gives USD and EC gives CNY.
		boolean isPc = isDc && ("CCADJ".equals(getAdjustModel().getProcess()) || "EJE".equals(getAdjustModel().getProcess()) || "CADJ".equals(getAdjustModel().getProcess()) || "ADJ".equals(getAdjustModel().getProcess())||"RAdj".equals(getAdjustModel().getProcess()));
		DimMemberNode dimMemberNode = null;
		if (isEc || isDc) {
			indexMap = createOrGetIndexMap();
			// Related processes take the entity from the model's merge node instead of the row.
			if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
				dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(
						DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());

			} else {
				dimMemberNode = getInputMemberReader()
						.resolveSingleDimMemInputValue(
								DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(getEffectiveSheet().getCell(row, indexMap.get(DimTypesEnum.ENTITY.getNumber()))
										.getUserObject("membid")));
			}

		}
		// If the entity cannot be resolved, the placeholder is kept as the number.
		cvtCurrencyNum = dimMemberNode == null ? cvtCurrencyNum
				: (String) dimMemberNode.getProperty(isPc ? "cvtcurrency" : "Currency");
		return Pair.onePair(MemberReader.findCurrencyMemberByNum(getCtx().getModelNum(), cvtCurrencyNum).getId()
				.toString(), cvtCurrencyNum);
	}

	
	protected Map<String, Object> getDefaultCurrByRowIndex(int row) {
		// The sheet's currency cell supplies the id, number and name. Without a currency column,
		// the form's currency field must be set, or the save is refused.
		Map<String, Object> member = new HashMap<>(16);
		if (isCurrInSpread()) {
			// isCurrInSpread has just refreshed indexMap in the line above.
			Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
			Cell currCell = getEffectiveSheet().getCell(row, currIndex);
			if (currCell != null) {
				member.put("id", currCell.getUserObject("membid"));
				member.put("number", currCell.getUserObject("membnumber"));
				member.put("name", currCell.getUserObject("membname"));
			}
		} else {
			DynamicObject currDy = getModel().getDataEntity().getDynamicObject(
					sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()));
			if (currDy == null) {
				throw new KDBizException(ResManager.loadKDString("通用维输入币不能为空。",
						"AbstractRptAdjustDraftBasePlugin_73", "fi-bcm-formplugin", new Object[0]));
			}
			member.put("id", currDy.getLong("id"));
			member.put("number", currDy.getString("number"));
			member.put("name", currDy.getString("name"));
		}
		return member;
	}


  /**
     * 判断是否采用多币种调整录入
     */
    protected boolean isCurrInSpread() {
        // As a side effect, this refreshes the indexMap field, which getDefaultCurrByRowIndex
        // relies on.
        indexMap = createOrGetIndexMap();
        return indexMap.containsKey(DimTypesEnum.CURRENCY.getNumber());
    }

  private void singleRptaAdjustData(DynamicObject datetmp, Map<String, Integer> indexmap,
      Map<String, Integer> muitlCurrencyIndexMap, List<Integer> effectRow, AdjustModel model,
      String curNumber, String curid, List<DynamicObject> datalist, String orgid,
      Sheet effectiveSheet, int effectRowIndex, boolean isMultiCurrency,
      String currrntOrgCurNumber, Object seqNumber, boolean isDefaultCurr) {
    Cell cell = null;
    DynamicObject newDy =
        BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
    copyDyObject(datetmp, newDy);
    // Builds one record for row effectRow[effectRowIndex] in currency curNumber.
    int row = effectRow.get(effectRowIndex).intValue();
    for (SpreadDimensionEntry sp : model.getSpreadDimensionEntries()) {
      String sign = sp.getDimension().getMemberEntityNumber();
      int col = indexmap.get(sp.getDimension().getNumber()).intValue();
      cell = effectiveSheet.getCell(row, col);
      // Cells without members leave the dimension field unset.
      if (CollectionUtils.isEmpty(cell.getMemberFromUserObject()))
        continue;
      IDimMember mem = cell.getMemberFromUserObject().get(0);
      Long memId = (Long) cell.getUserObject("membid");
      if ("bcm_userdefinedmembertree".equals(sign)) {
        newDy.set(sp.getDimension().getFieldmapped(), memId);
      } else {
        newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
            memId);
      }
      if ("bcm_processmembertree".equals(sign)) {
        if (kd.bos.util.StringUtils.isEmpty(model.getProcess())) {
          model.setProcess(mem.getNumber());
        } else {
          if (!model.getProcess().contains(mem.getNumber()))
            model.setProcess(model.getProcess() + ";" + mem.getNumber());
        }
      }
    }
    // On this path, merge always comes from the model.
    newDy.set("merge", Long.valueOf(getAdjustModel().getMergeId()));
    newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH), LongUtil.toLong(curid));
    // Only the base record is marked as the default currency, and only that record reuses the
    // stored row id further down.
    newDy.set("isdefaultcurrency", isDefaultCurr ? "1" : "0");
    // 折算前
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit").intValue());
    newDy.set("cvtbeforedebit",
        cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit").intValue());
    newDy.set("cvtbeforecredit",
        cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney").intValue());
    newDy.set("cvtbeforesummoney",
        cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    if (!isMultiCurrency) {
      dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
    } else {
      // An extra currency that equals the row's own currency takes the base amount columns.
      if (currrntOrgCurNumber.equals(curNumber)) {
        dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
      } else {
        multiCurrencyAmountRate(muitlCurrencyIndexMap, curNumber, effectiveSheet, newDy, row);
      }
    }
    cell = effectiveSheet.getCell(row, indexmap.get("dseq").intValue());
    // showseq is set only outside link pages, as seqNumber plus 1.
    if (isLinkPage()) {
      newDy.set("dseq", cell.getValue());
    } else {
      newDy.set("dseq", cell.getValue());
      newDy.set("showseq", Integer.valueOf(((Integer) seqNumber).intValue() + 1));
    }

    cell = effectiveSheet.getCell(row, indexmap.get("description"));
    newDy.set("description", cell.getValue());
    cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
    newDy.set("groupnum", cell.getValue());

    // Extra-currency records get no stored id.
    if("1".equals(newDy.getString("isdefaultcurrency"))) {
      Map<String, Object> adjustDataInfo=AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
      if(adjustDataInfo!=null) {
        long id=(long) adjustDataInfo.getOrDefault("id", 0l);
        if(id!=0) {
          newDy.set("id", id);
        }
      }
    }

    cell = effectiveSheet.getCell(row, indexmap.get("entrysource").intValue());
    // An entry source is kept when it is a single character. Empty or longer values become 4 on a
    // link page and 3 elsewhere.
    newDy.set("entrysource",
        (!ObjectUtils.isEmpty(cell.getValue()) && cell.getValue().toString().length() <= 1)
            ? cell.getValue()
            : Integer.valueOf((isLinkPage()) ? 4 : 3));

    cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
    newDy.set("entryrowtype", cell.getValue());
    
    cell = effectiveSheet.getCell(row, indexmap.get("ischanged").intValue());
    newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
    
    cell = effectiveSheet.getCell(row, indexmap.get("linksource").intValue());
    newDy.set("linksource", LongUtil.toLong(cell.getValue()));
    
    // 处理计算过程
    cell = effectiveSheet.getCell(row, indexmap.get("calculatecontent").intValue());
    newDy.set("calculatecontent", cell.getValue());
    
    // 往调整分录添加业务组织成员
    AdjustOperationHelper.fillAdjustDataOfOlapOrg(getCtx().getModelNum(),adjust.getProcess(),newDy);
    AdjustOperationHelper.transformMyCompanyVars( getCtx().getModelNum(),newDy);

    datalist.add(newDy);
  }

  /**
   * 多币种录入，处理非默认币种：汇率，借方，贷方，发生额
   */
  private void multiCurrencyAmountRate(Map<String, Integer> muitlCurrencyIndexMap, String curNumber,
      Sheet effectiveSheet, DynamicObject newDy, int row) {
    // For a currency without a rate column, the amount fields of the record stay unset.
    if (muitlCurrencyIndexMap.containsKey("rate" + "_" + curNumber)) {
      Cell cell;
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("rate" + "_" + curNumber).intValue());
      newDy.set("rate",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("debit" + "_" + curNumber).intValue());
      newDy.set("debit",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("credit" + "_" + curNumber).intValue());
      newDy.set("credit",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
      cell = effectiveSheet.getCell(row,
          muitlCurrencyIndexMap.get("summoney" + "_" + curNumber).intValue());
      newDy.set("summoney",
          cell.getValue() == null ? Integer.valueOf(0) : cell.getValue());
    }
  }

  /**
   * 处理默认币种时的金额和汇率
   */
  private void dealDefaultCurrencyAmountAndRate(Map<String, Integer> indexmap, Sheet effectiveSheet,
      DynamicObject newDy, int row) {
    Cell cell;
    // Each cell is parsed from its text into a BigDecimal, and an empty cell stores 0.
    cell = effectiveSheet.getCell(row, indexmap.get("rate").intValue());
    newDy.set("rate", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("debit").intValue());
    newDy.set("debit", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("credit").intValue());
    newDy.set("credit", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
    cell = effectiveSheet.getCell(row, indexmap.get("summoney").intValue());
    newDy.set("summoney", cell.getValue() == null ? Integer.valueOf(0)
        : new BigDecimal(cell.getValue().toString()));
  }

  // 复制非空的基础字段
  private void copyDyObject(DynamicObject temp, DynamicObject obj) {
    // Fields that are null on the template keep the new record's default.
    for (String string : pro) {
      if (temp.get(string) != null) {
        obj.set(string, temp.get(string));
      }
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    String opkey = closedCallBackEvent.getActionId();
    // Permission for the returned action is checked before the base class handles the callback.
    checkPerm(opkey);
    super.closedCallBack(closedCallBackEvent);

    String actionId = closedCallBackEvent.getActionId();
    // For the layout dialog, the returned model is cached. When data came back, the cached spread
    // model and the stored JSON and data are dropped, so initPage rebuilds the sheet from the new
    // layout.
    if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {

      cacheReturnAdjustSerial(closedCallBackEvent);
      if (closedCallBackEvent.getReturnData() != null) {
        getPageCache().remove(KEY_SPREAD_MODEL);
        getAdjustModel().setData(null);
        getAdjustModel().setSpreadJson(null);
        spread = null;
        initPage();
      }
    } else if ("confirm_creatlinkage".equals(actionId)) {
      // A dialog result of 2 rebuilds linkage and keeps modifications; any other result rebuilds
      // without keeping them.
      if (closedCallBackEvent.getReturnData() != null) {
        String result = (String) closedCallBackEvent.getReturnData();
        doRebuildLinkage("2".equals(result));
      }
    } else if ("cellF7".equals(actionId)) {
      if (closedCallBackEvent.getReturnData() == null)
        return;

      // The F7 value goes to the start cell of the selection. Entity and merge-node columns take
      // the id, and all other columns take the number.
      int row = getSpreadSelector().getStartRow();
      int col = getSpreadSelector().getStartCol();
      String entitysign = getHeader(col).getUserObject().get("entitysign").toString();
      DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
      String input = (!"Entity".equalsIgnoreCase(entitysign))
          && (!"bcm_mergenode".equalsIgnoreCase(entitysign)) ? result.get("number").toString()
              : result.get("id").toString();
      handleUpdateCellvalue(row, col, input);
    } else if ("action_audit".equals(actionId)) {
      Map<String, Long> yearPeriod = null;
      // The audit callback shows the same notification whether or not continuous entries extend
      // this one.
      Map<String, Long> returnData = (Map<String, Long>) closedCallBackEvent.getReturnData();
      if (returnData == null)
        return;
      yearPeriod = returnData;
      if (yearPeriod != null) {
        QFilter[] filters = QFilter.of("iscontinuous = ?", "1")
            .and(new QFilter("extend", "=", getAdjustModel().getId())).toArray();
        DynamicObjectCollection query =
            QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
        if (query != null && query.size() > 0) {
          getView()
              .showSuccessNotification(
                  ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77",
                      "fi-bcm-formplugin",
                      new Object[0]));
          return;
        }
      }
      getView()
          .showSuccessNotification(
              ResManager.loadKDString("审核成功。", "AbstractRptAdjustDraftBasePlugin_77",
                  "fi-bcm-formplugin",
                  new Object[0]));
    }

  }


  /**
   * intputcell变化后触发
   */
  protected void afterF7ValueChanged(Cell newCell) {

  }

  protected boolean isAddNew() {
    return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
  }

  /**
   * 打开布局返回数据：调整布局关闭时更新调整模型
   */
  private void cacheReturnAdjustSerial(ClosedCallBackEvent closedCallBackEvent) {
    // Caches the model returned by the layout dialog and makes it the current model.
    if (closedCallBackEvent.getReturnData() == null) {
      return;
    }
    AdjustModel model = (AdjustModel) getReturnData(closedCallBackEvent);
    if (model != null) {
      cacheAdjustModel(model);
      adjust = model;
    }
  }

  protected void initPage() {

  }

  protected void buildSpreadData() {

  }


  @Override
  public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {}

  @Override
  public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    super.beforeF7Select(beforeF7SelectEvent);
  }

  private String getFiledNameByNumber(long modelid, String number) {
    // Looks up the field mapped to a dimension number in this model.
    String selectFields = "fieldmapped";
    QFilter fmodelid = new QFilter("model", "=", modelid);
    QFilter fmodelid2 = new QFilter("number", "=", number);
    String field = QueryServiceHelper.queryOne("bcm_dimension", selectFields,
        new QFilter[] {fmodelid, fmodelid2}).getString("fieldmapped");
    return field;
  }

  protected Cell getHeaderBySignAndRow(String sign, int row) {
    // Returns the first cell in the row whose entitysign equals sign, scanning from left to right,
    // or null when there is none.
    Sheet sheet = getEffectiveSheet();
    int maxcol = sheet.getMaxColumnCount();
    for (int col = 0; col < maxcol; col++) {
      Cell cell = sheet.getCell(row, col);
      if (sign.equals(cell.getUserObject("entitysign"))) {
        return cell;
      }
    }
    return null;
  }

  @Override
  protected ISpreadAction getSpreadDataModelService() {
    // Registered as the ISpreadAction service in initialize.
    return new SpreadDataModel(this);
  }

  protected long getScenarioId() {
    return getAdjustModel().getScenarioId();
  }


  private boolean hasLinkage() {
    // Looks for default-currency linkage rows with entry source 2, 4 or 6, on this entry and also
    // on its linked entry when one is recorded.
    boolean hasLinkPage = false;
    AdjustModel adjust = getAdjustModel();
    Long linkageAdjustId = adjust.getLinkagelinksourceId();
    QFBuilder linkBuilder = new QFBuilder();
    // 匹配当前调整分录和当前调整关联的联动调整
    linkBuilder.add("model", "=", adjust.getModelId());
    if (linkageAdjustId != 0L) {
      linkBuilder.add("adjust", "in", Arrays.asList(adjust.getId(), linkageAdjustId));
    } else {
      linkBuilder.add("adjust", "=", adjust.getId());
    }
    // 本位币的联动分录
    linkBuilder.add("entrysource", "in",
        new String[] {"2", "4", "6"});
    linkBuilder.add("isdefaultcurrency", "=", "1");
    // In the temporary-save, save and back statuses, the linkage mapping is reset and the linkage
    // id refreshed, with 0 when none is found, and the model is re-cached. Either way, the linkage
    // counts as found.
    if (QueryServiceHelper.exists("bcm_rptadjustdata", linkBuilder.toArray())) {
      // 暂存、保存、打回状态下重置联动映射
      if (RptAdjustStatusEnum.TEMPSAVE.status().equals(getAdjustModel().getStatus())
          || RptAdjustStatusEnum.SAVE.status().equals(getAdjustModel().getStatus())
          || RptAdjustStatusEnum.BACK.status().equals(getAdjustModel().getStatus())) {

        Map<Long, Long> source2LinkageMap = new LinkageMappingService(getModelId(),
            adjust.getYearId(), adjust.getScenarioId(), adjust.getPeriodId(),
            Collections.singletonList(adjust.getId())).resetHistoryLinkageAdjustData();
        Long linkPageId =
            source2LinkageMap.values().stream().findFirst().orElseGet(() -> 0L);
        adjust.setLinkagelinksourceId(linkPageId);
        cacheAdjustModel(adjust);
      }
      hasLinkPage = true;
    }
    return hasLinkPage;
  }


  private void actionViewLinkage() {
    // Opens the linkage entry: the linked header when an id is recorded, otherwise the current
    // model. If loading fails, the current model is used.
    if (!hasLinkage()) {
      this.getView().showTipNotification(
          ResManager.loadKDString("当前分录不存在联动分录。", "AbstractRptAdjustDraftBasePlugin_78",
              "fi-bcm-formplugin", new Object[0]));
      return;
    }
    AdjustModel adjustModel = getAdjustModel();
    if (adjustModel.getLinkagelinksourceId() != 0) {
      AdjustModel linkageAdjust = new AdjustModel();
      try {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustModel.getLinkagelinksourceId(),
            EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        linkageAdjust.loadDynaObj2Model(dy);
        adjustModel = linkageAdjust;
      } catch (Exception ignored) {
      }
    }
    adjustModel.put("isIncludeLinkage", "true");
    IFormView mainPageView = this.getView().getMainView();
    IFormView parentView = getView().getParentView();
    // The page id is the current prefix, then the id of the entry shown, then link. Example: page
    // abc-9 showing entry 55 gives abc-55link. If a tab with that id is already open, it is
    // activated instead of opening another.
    String pageId =
        this.getView().getPageId().split("-")[0] + "-" + adjustModel.getId() + "link";
    if (mainPageView != null && mainPageView.getView(pageId) != null) {
      IFormView childFormView = mainPageView.getView(pageId);
      childFormView.activate();
      getView().sendFormAction(childFormView);
    } else {
      // A new tab receives the serialized model and its context as custom parameters, and is
      // opened from the parent view when there is one.
      FormShowParameter param = new FormShowParameter();
      param.setFormId("bcm_adjustoffset_entry");
      param.setCustomParam("isLinkPage", true);
      param.setStatus(OperationStatus.EDIT);
      param.setCaption(ResManager.loadKDString("联动分录", "AbstractRptAdjustDraftBasePlugin_79",
          "fi-bcm-formplugin",
          new Object[0]));
      param.setPageId(pageId);
      param.setCustomParam("templatecatalog", getValue("templatecatalog_id"));
      param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      param.getOpenStyle().setTargetKey("_submaintab_");
      param.setCustomParam("model", Long.valueOf(getPageCache().get("KEY_MODEL_ID")));
      param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
      DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
      if (scenario != null) {
        if (scenario.get("id") != null) {
          param.setCustomParam("KEY_SCENARIO_ID", String.valueOf(scenario.getLong("id")));
        }
      }
      param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
      param.setCustomParam("inputMode", getModel().getValue("inputmode").toString());
      param.setCustomParam("frompage", "editpage");
      param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
      param.setCustomParam("opentype", getFormCustomParam("opentype"));
      param.setCustomParam("cslscheme", getFormCustomParam("cslscheme"));
      param.setCustomParam("yearNum",
          ((DynamicObject) getModel().getValue("bcm_fymembertree_year")).getString("number"));
      param.setCustomParam("periodId", getAdjustModel().getPeriodId());
      param.setCustomParam("pageNumber", getView().getFormShowParameter().getFormId());
      param.setCustomParam("multiplecurrency",
          adjustModel != null ? adjustModel.getMultiplecurrency() : null);
      if (parentView == null) {
        getView().showForm(param);
      } else {
        // 统一在父页面打开
        parentView.showForm(param);
        getView().sendFormAction(parentView);
      }
    }
  }


    /**
     * 查看原始录入页签
     *
     */
    private void actionViewSourcePage() {
        long linkagelinksourceId = getAdjustModel().getLinkagelinksourceId();
        AdjustModel soruceAdjust = new AdjustModel();
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The source page id ends with source and uses the linked source id, or this entry's id
        // when no source is recorded.
        String pageId = getView().getPageId().split("-")[0] + "-" + (linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId) + "source";
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(linkagelinksourceId == 0 ? getAdjustModel().getId() : linkagelinksourceId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            soruceAdjust.loadDynaObj2Model(dy);
            // The open type is derived from the source entry's process.
            String opentype = new RptAdjustdListPlugin().getOpenTypeByProcess(soruceAdjust.getProcess());

            long modelId = getModelId();
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCustomParam("KEY_MODEL_ID", modelId);
            param.setCustomParam("KEY_SCENARIO_ID", getScenarioId());
            param.setCustomParam("isLinkPage",false);
            param.setCustomParam("opentype", opentype);
            param.setCustomParam("model", modelId);
            param.setCustomParam("mergeid", getFormCustomParam("mergeid"));
            param.setCustomParam("process", soruceAdjust.getProcess());
            param.setCustomParam("multiplecurrency", soruceAdjust.getMultiplecurrency());
            param.setCustomParam("templatecatalog", soruceAdjust.getTemplatecatalog());
            param.setFormId("bcm_adjustoffset_entry");
            // maxgroup is passed from the source entry's largest group index.
            int maxgroup = AdjustModelUtil.getMaxGroupIndex(linkagelinksourceId);
            param.setCustomParam("maxgroup",maxgroup);
            param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(soruceAdjust));
            if (parentView == null) {
                this.getView().showForm(param);
            } else {
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * 保存前的数据合法性校验
     *
     * @param effectRow
     * @param balaceType
     * @return
     */
    private boolean checkBalanceAndGroupingForSave(List<Integer> effectRow, String balaceType) {
        // Without rows, the save is refused.
        if (effectRow.size() < 1) {
            throw new KDBizException(ResManager.loadKDString("无组织成员，不能保存或暂存。", "AbstractRptAdjustDraftBasePlugin_80", "fi-bcm-formplugin",new Object[0]));
        }
        BalanceTypeEnum enumByIndex = BalanceTypeEnum.getEnumByIndex(Integer.parseInt(balaceType));
        AdjustBalanceCheckService adjustBalanceCheckService = new AdjustBalanceCheckService(getModelId());
        Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = adjustBalanceCheckService.checkAdjustBalance(
                isMultiCurrencySave(), getAdjustModel(), getEffectiveSheet(), effectRow);
        // Under balance type BALANCE, rows reported under the empty key all get the next group
        // number. The sheet is then updated, the totals recomputed and the window kept open.
        if (enumByIndex == BalanceTypeEnum.BALANCE && adjustBalanceCheckModelMap.containsKey("")) {
            String maxGroupNum = "G" + getMaxGroupNum();
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            setGroupCellValue(adjustBalanceCheckModelMap.get("").getRows(), createOrGetIndexMap().get("groupnum"),
                    getEffectiveSheet(), cellValues, maxGroupNum);
            cacheSpreadModel();
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "adjustreport", cellValues);
            calMoney();
            //有空分组之后，保存时不关闭，需要清除。
            getPageCache().put("canCloseWindow", "false");
        }
        // All unbalanced-group messages appear in one tip, and the result is true only when there
        // are none.
        List<String> nonBalanceDataWithInfo = adjustBalanceCheckService.getNonBalanceDataWithInfo(enumByIndex, adjustBalanceCheckModelMap);
        if (!nonBalanceDataWithInfo.isEmpty()) {
            getView().showTipNotification(String.join("\n", nonBalanceDataWithInfo));
        }
        return nonBalanceDataWithInfo.isEmpty();

    }

    /**
     * 实现状态栏
     */
    protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {
        // Builds the status bar text: debit total, credit total and their difference. Users
        // without data permission see *** instead of the figures.
        StatusBarModel statusBarModel = new StatusBarModel();
        String reportStatus = RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);
        StringBuilder info = new StringBuilder();
        // Uses grouping separators and up to fifteen decimals, dropping trailing zeros. Example:
        // 1234.50 is shown as 1,234.5.
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        int dataPerm = getDataPerm();
        if (!isCalcBefore()) {
            info.append(ResManager.loadKDString("借方合计：", "AbstractRptAdjustDraftBasePlugin_81", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("贷方合计：", "AbstractRptAdjustDraftBasePlugin_82", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        } else {
            info.append(ResManager.loadKDString("折算前借方合计：", "AbstractRptAdjustDraftBasePlugin_83", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total));
            info.append("\t\t");
            info.append(ResManager.loadKDString("折算前贷方合计：", "AbstractRptAdjustDraftBasePlugin_84", "fi-bcm-formplugin", new Object[0]));
            info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(credit_total));
            info.append("\t\t");
        }
        info.append(ResManager.loadKDString("借贷差额：", "AbstractRptAdjustDraftBasePlugin_85", "fi-bcm-formplugin", new Object[0]));
        info.append(dataPerm == PermEnum.NOPERM.getValue() ? "***" : decimalFormat.format(debit_total.subtract(credit_total)));
        statusBarModel.setCellNameStr(info.toString());
        getPageCache().put("debit_total", String.valueOf(debit_total));
        getPageCache().put("credit_total", String.valueOf(credit_total));
        getPageCache().put("debit_credit_sub", String.valueOf(debit_total.subtract(credit_total)));
        invokeSetDisplayContentMethod(statusBarModel);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "adjustreport", statusBarModel);
    }

    /**
     * 切换分录类型
     *
     * @param itemKey
     */
    private void changeJournalType(String itemKey) {
        // Changes the stored journal type and toggles the switch buttons: either the two normal-to
        // buttons hide and continue-to-normal shows, or the reverse.
        AdjustModel adjustModel = getAdjustModel();
        DynamicObject rptAadjust = getRptAdjustById(adjustModel.getId());
        String toJournalType = "";
        switch (itemKey) {
            case "btn_normal_to_period":
                toJournalType = JournalTypeEnum.PERIOD.getKey();
                getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_normal_to_year":
                toJournalType = JournalTypeEnum.YEAR.getKey();
                getView().setVisible(false, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(true, "btn_continue_to_normal");
                break;
            case "btn_continue_to_normal":
                toJournalType = JournalTypeEnum.NORMAL.getKey();
                getView().setVisible(true, "btn_normal_to_period", "btn_normal_to_year");
                getView().setVisible(false, "btn_continue_to_normal");
                break;
        }
        // The record is saved and the form and model updated only when the record exists and the
        // key gave a journal type.
        if (rptAadjust != null && !"".equals(toJournalType)) {
            rptAadjust.set("journaltype", toJournalType);
            rptAadjust.set("modifier", getUserId());
            rptAadjust.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{rptAadjust});
            // 更新模型
            getModel().setValue("journaltype", toJournalType);
            adjustModel.setJournaltype(Integer.parseInt(toJournalType));
            cacheAdjustModel(adjust);
            this.getView().showSuccessNotification(ResManager.loadKDString("变更成功", "AbstractRptAdjustDraftBasePlugin_86", "fi-bcm-formplugin", new Object[0]));
        }
    }

    protected boolean isMultiCurrencySave() {
        return false;
    }

    /**
     * Builds, once per page, the map from extra-currency column signs to indexes, using header
     * signs that do not start with bcm_ and are not in NOT_DIMENSION. The cached map is reused as
     * long as the cache entry exists.
     */
    protected Map<String, Integer> getMuitlCurrencyIndexMap() {
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (getPageCache().get("otherCurrencyMap") != null) {
            muitlCurrencyIndexMap = (Map<String, Integer>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("otherCurrencyMap"));
        }
        if (muitlCurrencyIndexMap == null) {
            muitlCurrencyIndexMap = new HashMap<>(16);
            Sheet effectiveSheet = getEffectiveSheet();
            for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
                Cell cell = getHeader(i);
                if (cell != null) {
                    String sign = (String) cell.getUserObject("entitysign");
                    if (kd.bos.util.StringUtils.isNotEmpty(sign) && !sign.startsWith("bcm_") && !AdjustModelUtil.NOT_DIMENSION.contains(sign)) {
                        muitlCurrencyIndexMap.put(sign, i);
                    }
                }
            }
            getPageCache().put("otherCurrencyMap", ObjectSerialUtil.toByteSerialized(muitlCurrencyIndexMap));
        }
        return muitlCurrencyIndexMap;
    }

    /**
     * 设置标题
     */
    protected void setTitle() {
        // The title joins the name, fiscal year, period and business type with ' | '. A common
        // dimension without a member shows the localized text for none.
        Map<String, String> dim = new HashMap<>(16);
        for (CommDimensionEntry comm : getAdjustModel().getCommDimensionEntries()) {
            if (comm.getDimension() == null) {
                continue;
            }
            String dimNumber = comm.getDimension().getNumber();
            if (comm.getMember() == null) {
                dim.put(dimNumber, ResManager.loadKDString("无", "AbstractRptAdjustDraftBasePlugin_103", "fi-bcm-formplugin", new Object[0]));
            } else {
                dim.put(dimNumber, comm.getMember().getName());
            }
        }
        StringJoiner sj = new StringJoiner(" | ");
        sj.add(ResManager.loadKDString("名称：", "AbstractRptAdjustDraftBasePlugin_87", "fi-bcm-formplugin", new Object[0]).concat(getAdjustModel().getName()));
        sj.add(ResManager.loadKDString("财年：", "AbstractRptAdjustDraftBasePlugin_88", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Year", "")));
        sj.add(ResManager.loadKDString("期间：", "AbstractRptAdjustDraftBasePlugin_89", "fi-bcm-formplugin", new Object[0]).concat(dim.getOrDefault("Period", "")));
        sj.add(ResManager.loadKDString("业务类型：", "AbstractRptAdjustDraftBasePlugin_90", "fi-bcm-formplugin", new Object[0]).concat(AdjustBusinessTypeUtil.getBizType(getModelId()).getOrDefault(getAdjustModel().getBussnesstype(), "")));
        ((Label) getControl("title")).setText(sj.toString());
    }

    /**
     * 更新审核状态、复核人和复核时间
     *
     * @param one
     * @param auditStatus
     */
    private void updateAuditStatus(DynamicObject one, String auditStatus, String auditStatusText) {
        //设置审核状态
        getAdjustModel().setStatus(auditStatus);
        // Changes only the model and the page, not the stored record.
        getAdjustModel().setReviewerId(getUserId());
        getAdjustModel().setReviewTime(TimeServiceHelper.now());
        cacheAdjustModel(adjust);
        // 记录操作日志
        writeOperationLogForConsole(auditStatusText, true);
        setDisplayContent(auditStatusText);
        lockAuditedSheet();
    }
}
