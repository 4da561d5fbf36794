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
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
        implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";

    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";

    protected static final String SPREAD_KEY = "adjustreport";
    private static final String action_back = "action_back";
    private static final String action_audit = "action_audit";

    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    protected static final String SHOW_NUMBER = "showNumber";

    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process", "audittrail", "entity",
            "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};

    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";
    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";
    public static final String CACHE_SORT_FLAG = "sortFlag";

    protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");

    /**
     * These columns are excluded from manual-change detection.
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


    private String getConvertDiffText() {
        return ResManager.loadKDString("折算差", "AbstractRptAdjustDraftBasePlugin_1", "fi-bcm-formplugin");
    }

    private String getRateDiffText() {
        return ResManager.loadKDString("汇率差", "AbstractRptAdjustDraftBasePlugin_2", "fi-bcm-formplugin");
    }

    @Override
    public void initialize() {
        super.initialize();
        // 注册Spread服务类
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        // 注册Spread监听事件
        initSpreadListener();
        // Pages opened with a "copyFrom" page id hide the linkage button.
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
        if (postDataInfoList == null || postDataInfoList.isEmpty()) {
            return;
        }
        SchemeContext sctx = new SchemeContext(getAdjustModel().getModelId());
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
        for (LinkedHashMap<String, Object> postDataInfo : postDataInfoList) {
            int row = Integer.parseInt(postDataInfo.get("r").toString());
            int col = Integer.parseInt(postDataInfo.get("c").toString());
            sign = signMap.get(col);
            // Columns without a sign are ignored, and their rows are not marked as changed.
            if (sign != null) {
                // Null becomes an empty string, which the dimension update treats as clearing the
                // cell.
                value = Objects.isNull(postDataInfo.get("v")) ? ""
                        : postDataInfo.get("v");
                // Dimension columns are the signs found in the scheme's number map. Account,
                // ChangeType, Entity and Currency also go to the summary table because they affect
                // the amounts of the row.
                if (sctx.getNumberMap().containsKey(sign)) {
                    dimMemDataTable.put(row, col, value);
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
                    summoryDataTable.put(row, col, value);
                } else {
                    otherDataTable.put(row, col, value);
                }
                rows.add(row);
            }
        }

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
        // The set's insertion order is the update order. Account comes first, so dimensions it
        // auto-fills can still be overwritten by later posted values. The merge node comes before
        // Entity, so a posted Entity value wins over the merge node's re-application of Entity.
        for (String dimNum : toUpdateDimSet) {
            // 某单据体若 不存在该维，则不进行修改
            if ((dimIndex = createOrGetIndexMap().get(dimNum)) != null) {
                // 仅流程为RAdj时才修改币别维度
                if ("RAdj".equals(getAdjustModel().getProcess())
                        || !"Currency".equals(dimNum)) {
                    // The column view maps each row to its posted value for this dimension. An
                    // empty map is skipped inside.
                    handleMutiUpdateDimensionValue(dimNum, dimMemDataTable.column(dimIndex));
                }
            }
        }
        // Amounts are recomputed after the dimensions. The money nodes read the account and
        // currency from the cells updated above.
        handleMutiUpdateSummuryValue(summoryDataTable);
        // 其他数据
        otherDataTable.cellSet().forEach(p -> getAdjustSheetHandler().setCellValueCheckSame(p.getRowKey(),
                p.getColumnKey(), p.getValue()));
        // Only rows with at least one signed column are marked as changed.
        addChangeDataSign(rows.toArray(new Integer[0]));
        this.setModifyStatus(true);
    }

    /**
     * 批量处理更新汇总行部分
     */
    protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> groupDataTable) {
        // Without an index map there are no amount columns to fill.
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
        List<DimMember> mutiCurrList = null;
        // 重复使用该对象
        ConvertMoneyNode moneyNode = new ConvertMoneyNode();
        for (Integer row : groupDataTable.rowKeySet()) {
            Map<Integer, Object> rowData = groupDataTable.row(row);
            fillCurrencyMoneyNodeSummoney(row, null, rowData, moneyNode);
            if (this.isMultiCurrencySave()) {
                // 填充被折算币别
                CurrencyMoneyNode cvtBeforeNode = moneyNode.getCvtBeforMoneyNode();
                fillCurrencyMoneyNodeSummoney(row, "cvtbefore", rowData, cvtBeforeNode);

                // Loaded once per call, and only when a row takes the multi-currency path.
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
                    Integer dimIndex = createOrGetIndexMap().get(spread.getDimension().getNumber());
                    // Custom dimension member ids come from the current cells of the row, which
                    // the dimension pass has already updated.
                    moneyNode.getDimComb().put(spread.getDimension().getNumber(),
                            (Long) this.getEffectiveSheet().getCell(row, dimIndex).getUserObject("membid"));
                }

                // The resolved node is reassigned, so the write-back below reads from the returned
                // instance.
                moneyNode = this.getInputMemberReader().resolveConvertInputMoney(moneyNode);
                this.getErrorCatcher().collectMsg(row, moneyNode.getErrorMsg());

                // 回填被折算币列
                this.getAdjustSheetHandler().setCellValue(row, createOrGetIndexMap().get("cvtbeforedebit"),
                        moneyNode.getCvtBeforMoneyNode().getRealDebit());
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
                    // Each other currency writes to columns named by its number, for example
                    // "debit_" plus the currency number.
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
                // In single-currency mode, the convert-before and rate columns are emptied so no
                // stale conversion figures remain.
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
            // The node is reused for every row, so it is cleared here to keep one row's amounts
            // out of the next.
            moneyNode.clear();
        }

        calMoney();
    }

    private Map<String, Long> createCommonDimComb() {
        Map<String, Long> commonMemMap = new HashMap<>(16);

        for (CommDimensionEntry com : this.getAdjustModel().getCommDimensionEntries()) {
            commonMemMap.put(com.getDimension().getNumber(),
                    com.getMember() == null ? 0L : com.getMember().getId());
        }

        return commonMemMap;
    }

    private void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData, CurrencyMoneyNode moneyNode) {
        Integer debitIndex = null;
        Integer creditIndex = null;
        Integer summoneyIndex = null;
        Integer rateIndex = null;
        // "cvtbefore" reads the convert-before columns and has no rate column. Its currency
        // becomes the model's convert-before currency. A non-empty currency number reads the
        // suffixed columns, such as "debit_" plus the number. Null reads the base columns and the
        // row's own currency.
        if ("cvtbefore".equals(curNum)) {
            debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
            creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
            summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");

            // The model's convert-before currency id must resolve to a currency member.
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

            curNum = (String) resloveRowCurrency(row).p2;
        }

        moneyNode.setAccNum((String) this.getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber"));
        // 处理借贷方向
        DimMemberNode accNode = this.getInputMemberReader().resolveSingleDimMemInputValue("Account",
                moneyNode.getAccNum());
        // Unresolved accounts and accounts with no debit/credit direction stop here. The node's
        // currency and amounts are then not set for this call.
        if (accNode == null || DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
            return;
        }

        moneyNode.setCurrencyNumber(curNum);
        // Starts from the amounts already in the sheet, so columns not in this post keep their
        // current values.
        moneyNode.setDebit(this.getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
        moneyNode.setCredit(this.getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));

        // 若存在当前分录信息
        if (rowData.containsKey(debitIndex)) {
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

        moneyNode.setSummoney(
                moneyNode.isDebitDirect(getModelId()) ? moneyNode.getDebit().add(moneyNode.getCredit().negate()) : moneyNode.getCredit().add(moneyNode.getDebit().negate())
        );

        // A summoney in the posted data replaces the derived balance. If both the posted value and
        // its conversion are null, the derived figure stays.
        if (rowData.containsKey(summoneyIndex)) {
            Object value = rowData.get(summoneyIndex);
            BigDecimal summory = InvestUtils.convertToBigDecimal(rowData.get(summoneyIndex));
            if (value != null || summory != null) {
                moneyNode.setSummoney(summory);
            }
        }

        // The rate is read only when a rate column exists, and a posted rate replaces the sheet
        // value.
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
        // Wraps a single row in a one-entry map so the same follow-up handling runs as for a
        // batch.
        handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));
    }

    private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
        Integer dimIndex = createOrGetIndexMap().get(dimNum);
        if (dimIndex == null || dimMemMap == null || dimMemMap.isEmpty()) {
            return;
        }
        // The header of every dimension column must carry an "entitysign" user object.
        String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
        for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
            int row = entry.getKey();
            // 解析输入值对应的维度成员，空值时为null
            DimMemberNode dimMemNode = (Objects.isNull(entry.getValue()) ||
                    kd.bos.util.StringUtils.isEmpty(entry.getValue().toString())) ?
                    null :
                    resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
            Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
            // Follow-up handling depends on the member entity of the column. Other dimensions only
            // get the common F7 change handling.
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
            afterF7ValueChanged(dimCell);
        }
    }
    /**
     * 设置维度单元格值及成员信息
     */
    public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
        Cell dimCell = null;
        // Both branches drop all previous user objects and dimensions, so no member id from an
        // earlier member survives.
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

    private void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
        if (dimMemNode == null) {
            return;
        }
        // 通过科目直接处理维度值填充
        Map<String, Set<Long>> accMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(dimMemNode.getId(), getModelId());
        accMap.forEach((otherDimNum, memIds) -> {
            // Account-to-dimension rule: a single allowed member is filled in directly. With
            // several allowed members, the current member is cleared only if it is not among them.
            // An empty set changes nothing.
            if (memIds.size() == 1) {
                // 仅一个值，直接填充
                handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memIds.iterator().next());
            } else if (memIds.size() > 0) {
                Integer index = createOrGetIndexMap().get(otherDimNum);
                if (index != null) {
                    // 多个值，判断若之前维度成员值不存于内，则进行清空
                    Long memId = (Long) this.getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membid");
                    // A cell with no member id is left as is.
                    if (memId != null && !memIds.contains(memId)) {
                        handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
                    }
                }
            }
        });
    }

    private void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
        // Clearing the merge node also clears Entity.
        if (dimMemNode == null) {
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
        } else {
            DimMemberNode defCurNode = this.getInputMemberReader().resolveSingleDimMemInputValue("Currency",
                    dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
            if (defCurNode != null) {
                // Stored as "id_number" of the merge node's default currency, for example id 12
                // and number N give "12_N".
                mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
                //更新默认记账币别
                mergeCell.setUserObject("orgCurrency", defCurNode.getId());
            }
            // Re-applies Entity's current text so Entity and its follow-up handling run again
            // after the merge node changed.
            String entityOldValue = this.getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"), java.lang.String.class);
            handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
        }
    }



}
