/*
 * Checks whether the debit and credit amounts of an adjustment balance. The amounts come either
 * from the rows of a spreadsheet view or from a collection of adjustment entry records. Rows are
 * grouped by group number or by entity member number, depending on the balance type, and each
 * group gets an AdjustBalanceCheckModel holding its rows, amounts and a completeness flag. A
 * balance-dimension member whose baldirection property is true reverses the sign of a row's
 * amounts, and an even count of such members cancels out. The groups are then judged against the
 * model's configured balance value to build messages, return a yes/no answer or call back once per
 * unbalanced group.
 */
package kd.fi.bcm.business.adjust.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustBalanceCheckService {

    private long modelId;
    private String modelNum;
    /**
     * Balance setting loaded from configuration for the model at construction; every isDataBalance
     * check in this class is judged against it.
     */
    private BigDecimal configBalance;

    /**
     * Dimensions whose members can reverse a row's direction; loaded on first use by
     * getUseBalanceDims and reused for the life of the service.
     */
    private List<Dimension> useBalanceDims;
    // 调试阶段用，用于计算表格当前行完整的查询校验公式
    private boolean isDebug = WatchLoggerUtil.isDebug();

    /**
     * Resolves the model number once, because every member lookup below is made by model number
     * rather than by model id.
     */
    public AdjustBalanceCheckService(long modelId) {
        this.modelId = modelId;
        this.modelNum = MemberReader.findModelNumberById(modelId);
        this.configBalance = ConfigServiceHelper.getAdjustBalance(modelId);
    }

    private List<Dimension> getUseBalanceDims() {
        if (this.useBalanceDims == null) {
            this.useBalanceDims = AdjustOperationHelper.getUseBalanceDims(this.modelId);
        }
        return this.useBalanceDims;
    }

    /**
     * 判断指定行是否参与借贷平衡计算
     */
    private boolean isCalcCurrentRow(boolean isMuiltCurrency, Map<String, Integer> indexmap, Sheet effectiveSheet,
            int rowIndex) {
        // 关联行不参与计算
        Cell entrySourceCell = effectiveSheet.getCell(rowIndex, indexmap.get("entrysource"));
        // 这里可以抽取为需要明确排除的来源项
        if (EntrySourceEnum.getLinkList().contains(entrySourceCell.getValue())) {
            return Boolean.FALSE;
        }
        // 多币别时，要加上行类型判断，差额行不参与计算
        if (isMuiltCurrency) {
            // Without an entryrowtype column no row can be identified as a difference row, so
            // every non-link row counts.
            if (!indexmap.containsKey("entryrowtype")) {
                return Boolean.TRUE;
            }
            int entryRowTypeColIndex = indexmap.get("entryrowtype");
            Cell cell = effectiveSheet.getCell(rowIndex, entryRowTypeColIndex);
            // A null or empty cell is read as row type 0; a non-numeric value makes parseInt throw
            // NumberFormatException.
            int rowTypeCol = cell.getValue() == null ? 0
                    : Integer.parseInt(StringUtils.isEmpty(cell.getValue().toString()) ? "0" : cell.getValue().toString());
            // Rows that the diff test accepts are difference rows and are left out, so only
            // ordinary rows enter the sums.
            return !AdjustConvertUtil.getDiffTest().test(rowTypeCol);
        }
        return Boolean.TRUE;
    }

    /**
     * Builds a fresh map on each call from header row 0. Columns tagged with a bcm_ entity sign
     * other than bcm_mergenode are keyed by the number of their first dimension, so balance
     * dimensions can be found by dimension number. Every other tagged column is keyed by the sign
     * itself, which is how lookups such as credit, debit and entrysource find their columns.
     * Untagged cells are skipped, and when two columns share a key the later column wins.
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        // 这里只计算第一行，就是维度列
        Map<String, Integer> map = new HashMap<>(16);
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell == null || cell.getUserObject("entitysign") == null) {
                continue;
            }
            String sign = (String) cell.getUserObject("entitysign");
            if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
                map.put(cell.getDimension(0).getNumber(), i);
            } else {
                map.put(sign, i);
            }
        }
        return map;
    }

    /**
     * key:组织分组
     */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean isMuiltCurrency,
            AdjustModel adjustModel, Sheet effectiveSheet, List<Integer> effectRow) {
        // Delegates using the balance type stored on the adjust model.
        return checkAdjustBalance(isMuiltCurrency, adjustModel.getBalancetype(), adjustModel, effectiveSheet,
                effectRow);
    }

    /**
     * Returns an empty map for the unbalanced type, otherwise one check model per group key for
     * the given rows. Each row's direction starts from a document-level value taken from common
     * dimensions, and is then flipped by each redirecting member in the row's own dimension
     * columns.
     */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean isMuiltCurrency, int balanceType,
            AdjustModel adjustModel, Sheet effectiveSheet, List<Integer> effectRow) {
        // 不平衡，直接返回空集合,为后面保有一定的扩展空间，不使用取反
        if (BalanceTypeEnum.UNBALANCE.getIndex() == balanceType) {
            return Collections.emptyMap();
        }
        // 构建列索引，key为维度编码， value 为对应列索引，节省coleIndex 计算性能消耗
        Map<String, Integer> indexMap = createOrGetIndexMap(effectiveSheet);
        // 记录所有的维度信息
        Map<String, Integer> dimNumIndexs = new HashMap<>(getUseBalanceDims().size());
        //  如果形成的调节冲减，则数据取反
        int balanceDiff = 0;
        // Debug prefix built from redirecting common-dimension members; it is shared by every row.
        StringBuilder comformulaMsg = new StringBuilder();
        // 维度配置完整性，默认为真，默认配置完整
        boolean dimCheck = true;
        // Each balance dimension must be found either as a sheet column or as a common dimension
        // with a resolvable member. Otherwise dimCheck becomes false and every group starts out
        // marked incomplete.
        for (Dimension dim : getUseBalanceDims()) {
            Integer col = indexMap.get(dim.getNumber());
            if (col != null) {
                dimNumIndexs.put(dim.getNumber(), col);
            } else {
                // 在公共维度中寻找出冲减的处理产生的维度信息
                CommDimensionEntry comdim = adjustModel.getCommDimensionEntries().stream().filter(com -> com.getDimension().getId() == dim.getId()).findFirst().orElseGet(() -> null);
                // 存在维度，且维度成员存在，获取维度成员的属性判断够是否维度是否按冲减处理
                if (comdim != null && comdim.getMember() != null) {
                    IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), comdim.getMember().getId());
                    // XOR with all bits set flips balanceDiff between 0 and -1: 0 ^ 0xFFFFFFFF =
                    // -1 and -1 ^ 0xFFFFFFFF = 0, so two redirecting members restore the original
                    // direction.
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        // 判断是否调差冲减
                        if (isSetDimBalanceRedirect(node)) {
                            //相关余额方向取反，再次取反得到原始方向
                            balanceDiff ^= 0xFFFFFFFF;
                            if(isDebug){
                                comformulaMsg.append("[").append(node.getDimNumber()).append("@")
                                .append(node.getNumber()).append("=-1]*");
                            }
                        }
                        // A resolved common-dimension member counts as complete whether or not it
                        // redirects.
                        continue;
                    }
                }
                dimCheck = false;
            }

        }
        // 平衡金额校验，按组织分组
        boolean isBalance = BalanceTypeEnum.BALANCE.getIndex() == adjustModel.getBalancetype();
        // 分组列索引
        Integer groupBalanceIndex = indexMap.get(isBalance ? "groupnum" : "Entity");
        Integer creditIndex = indexMap.get(isMuiltCurrency ? "cvtbeforecredit" : "credit");
        Integer debitIndex = indexMap.get(isMuiltCurrency ? "cvtbeforedebit" : "debit");
        // 1.行的分组结构记录，通过分组key 分组获取行，记录当前分组key方式平衡的各种金额
        // 2.列索引，通过列主键获取集合中配置的列索引
        Map<String, AdjustBalanceCheckModel> groupRowsMap = new HashMap<>(16);
        List<String> collectDimMsgs = new ArrayList<>(10);
        // A null or empty row list yields an empty map.
        if (!CollectionUtils.isEmpty(effectRow)) {
            for (Integer rowIndex : effectRow) {
                Cell groupCell = effectiveSheet.getCell(rowIndex, groupBalanceIndex);
                // An empty group cell goes to the "" group; otherwise balanced grouping uses the
                // cell text and entity grouping uses the number of the first member stored on the
                // cell.
                String groupkey = groupCell.getValue() == null ? ""
                        : (isBalance ? groupCell.getValue().toString()
                                : groupCell.getMemberFromUserObject().get(0).getNumber());
                AdjustBalanceCheckModel adjustBalanceResult = groupRowsMap.get(groupkey);
                if (adjustBalanceResult == null) {
                    adjustBalanceResult = new AdjustBalanceCheckModel<>(groupkey);
                    // 默认完整性标识
                    adjustBalanceResult.setDefualtBalance(dimCheck);
                    groupRowsMap.put(groupkey, adjustBalanceResult);
                }
                if (isDebug && StringUtils.isNotEmpty(comformulaMsg.toString())) {
                    // The document-level prefix, without its trailing '*', is added for each row
                    // so that each row's formula begins with it.
                    collectDimMsgs.add(comformulaMsg.substring(0, comformulaMsg.length() - 1));
                }
                // 依据单据类型，所得要计算的关联行
                if (isCalcCurrentRow(isMuiltCurrency, indexMap, effectiveSheet, rowIndex)) {
                    Cell debitCell = effectiveSheet.getCell(rowIndex, debitIndex);
                    // A cell that does not hold a BigDecimal counts as zero.
                    BigDecimal debtor = debitCell.getValue() instanceof BigDecimal ? (BigDecimal) debitCell.getValue()
                            : BigDecimal.ZERO;
                    Cell creditCell = effectiveSheet.getCell(rowIndex, creditIndex);
                    BigDecimal lender = creditCell.getValue() instanceof BigDecimal ? (BigDecimal) creditCell.getValue()
                            : BigDecimal.ZERO;
                    // Each row starts from the document-level direction and toggles it once per
                    // redirecting member.
                    int balanceVal = balanceDiff;
                    for (Map.Entry<String, Integer> dim : dimNumIndexs.entrySet()) {
                        Cell nodeCell = effectiveSheet.getCell(rowIndex, dim.getValue());
                        String number = nodeCell == null ? null : (String) nodeCell.getUserObject("membnumber");
                        if (StringUtils.isNotEmpty(number)) {
                            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getKey(), number);
                            // 成员存在时，按冲减属性切换方向
                            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                if (isSetDimBalanceRedirect(node)) {
                                    balanceVal ^= 0xFFFFFFFF;
                                    if(isDebug){
                                        collectDimMsgs.add("[" + node.getDimNumber() + "@" + node.getNumber() + "=-1]");
                                    }
                                }
                                continue;
                            }
                        }
                        // 无法寻找到指定成员
                        adjustBalanceResult.setDefualtBalance(false);
                        break;
                    }
                    if(isDebug){
                        // Example: a row with one redirecting member and a debit of 120.50 gives
                        // the formula "[dim@member=-1]*120.5", while a row with no redirect gives
                        // just "120.5".
                        String join = String.join("*", collectDimMsgs);
                        if(StringUtils.isNotEmpty(join)){
                            join +="*";
                        }
                        if (debtor != null && !debtor.equals(BigDecimal.ZERO)) {
                            adjustBalanceResult.addDebitFormula(join + debtor.stripTrailingZeros().toPlainString());
                        }
                        if (lender != null && !lender.equals(BigDecimal.ZERO)) {
                            adjustBalanceResult.addCreditFormula(join + lender.stripTrailingZeros().toPlainString());
                        }
                        collectDimMsgs.clear();
                    }

                    // 平衡状态取反时，借贷金额取反
                    if (balanceVal == -1) {
                        debtor = negate(debtor);
                        lender = negate(lender);
                    }
                    adjustBalanceResult.setDebitSum(debtor);
                    adjustBalanceResult.setCreditSum(lender);
                }
                // 这里还要记录原始行
                adjustBalanceResult.getRows().add(rowIndex);
            }
        }
        return groupRowsMap;
    }

    /**
     * Null and zero are returned as they are.
     */
    private BigDecimal negate(BigDecimal v) {
        if (v != null && v != BigDecimal.ZERO) {
            v = v.negate();
        }
        return v;
    }

    private boolean isSetDimBalanceRedirect(IDNumberTreeNode node) {
        // Only a property value of Boolean.TRUE redirects; a missing or false property does not.
        Boolean baldirection = (Boolean) node.getProperty("baldirection");
        if (baldirection != null && baldirection) {
            return true;
        }
        return false;
    }

    /**
     * Treats the adjustment as multi-currency when its multiplecurrency flag is set or it has a
     * non-zero cvtbeforecurrency, then checks its entry records.
     */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(DynamicObject adjust,
            Collection<DynamicObject> adjustDatas) {
        // 获取调整单币别信息
        boolean isMuiltCurrency = adjust.getBoolean("multiplecurrency")
                || DynUtils.getBaseId(adjust, "cvtbeforecurrency") != 0;
        BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(adjust.getInt("balancetype"));
        return checkAdjustBalance(isMuiltCurrency, balanceType, adjustDatas);
    }

    /**
     * Record-based counterpart of the sheet check, with no document-level direction: each record's
     * direction starts at 0.
     */
    private Map<String, AdjustBalanceCheckModel> checkAdjustBalance(boolean isMuiltCurrency,
            BalanceTypeEnum balanceTypeEnum, Collection<DynamicObject> adjustDatas) {
        // 不平衡，直接返回空集合,为后面保有一定的扩展空间，不使用取反
        if (BalanceTypeEnum.UNBALANCE == balanceTypeEnum) {
            return Collections.EMPTY_MAP;
        }
        // 平衡金额校验，按组织分组
        boolean isBalance = BalanceTypeEnum.BALANCE == balanceTypeEnum;
        String creditIndex = isMuiltCurrency ? "cvtbeforecredit" : "credit";
        String debitIndex = isMuiltCurrency ? "cvtbeforedebit" : "debit";
        Map<String, AdjustBalanceCheckModel> groupRowsMap = new HashMap<>(16);
        List<String> collectDimMsgs = new ArrayList<>(10);
        // Records that are not in the default currency, difference rows and link rows are skipped
        // entirely and do not appear in any group's rows.
        for (DynamicObject adjustData : adjustDatas) {
            // 只处理记账本位币，差额行与关联行无需处理
            if (!adjustData.getBoolean("isdefaultcurrency")
                    || AdjustConvertUtil.getDiffTest().test(adjustData.getInt("entryrowtype"))
                    || EntrySourceEnum.getLinkList().contains(adjustData.getInt("entrysource"))) {
                continue;
            }
            String groupkey;
            if (isBalance) {
                groupkey = adjustData.getString("groupnum");
            } else {
                Long entity = DynUtils.getBaseId(adjustData, "entity");
                // Entity grouping uses the number of the entity member that the record's entity id
                // resolves to within this model.
                groupkey = MemberReader.findEntityMemberById(modelId, entity).getNumber();
            }
            // A null or empty key is folded into the "" group.
            AdjustBalanceCheckModel<DynamicObject> adjustBalanceResult = groupRowsMap.computeIfAbsent(StringUtils.isEmpty(groupkey) ? "" : groupkey, k -> new AdjustBalanceCheckModel<>(k));
            BigDecimal debtor = adjustData.getBigDecimal(debitIndex);
            BigDecimal lender = adjustData.getBigDecimal(creditIndex);
            int balanceVal = 0;
            // Member ids are read from each dimension's mapped field on the record.
            for (Dimension dim : getUseBalanceDims()) {
                Long baseId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
                IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
                // 成员存在时，按冲减属性切换方向
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    // 判断是否调差冲减
                    if (isSetDimBalanceRedirect(node)) {
                        //相关余额方向取反，然后再次取反得到原始方向
                        balanceVal ^= 0xFFFFFFFF;
                        if(isDebug){
                            collectDimMsgs.add("[" + node.getDimNumber() + "@" + node.getNumber() + "=-1]");
                        }
                    }
                    continue;
                }
                // 无法寻找到指定成员
                adjustBalanceResult.setDefualtBalance(false);
                break;
            }
            if(isDebug){
                String join = String.join("*", collectDimMsgs);
                if(StringUtils.isNotEmpty(join)){
                    join +="*";
                }
                // compareTo ignores scale, so 0.00 counts as zero here.
                if (debtor != null && debtor.compareTo(BigDecimal.ZERO) != 0) {
                    adjustBalanceResult.addDebitFormula(join + debtor.stripTrailingZeros().toPlainString());
                }
                if (lender != null && lender.compareTo(BigDecimal.ZERO) != 0) {
                    adjustBalanceResult.addCreditFormula(join + lender.stripTrailingZeros().toPlainString());
                }
                collectDimMsgs.clear();
            }

            // 平衡状态取反时，借贷金额取反
            if (balanceVal == -1) {
                debtor = negate(debtor);
                lender = negate(lender);
            }
            adjustBalanceResult.setDebitSum(debtor);
            adjustBalanceResult.setCreditSum(lender);
            // 这里还要记录原始行
            adjustBalanceResult.getRows().add(adjustData);
        }
        return groupRowsMap;
    }

    /**
     * Returns true when an odd number of the record's balance-dimension members redirect. Returns
     * false when the count is even or when any member cannot be resolved.
     */
    public boolean getAdjustDataRowRedirectIsNegate(DynamicObject adjustData) {
        int balanceVal = 0;
        for (Dimension dim : getUseBalanceDims()) {
            Long baseId = DynUtils.getBaseId(adjustData, dim.getFieldmapped());
            IDNumberTreeNode node = MemberReader.findMemberById(modelNum, dim.getEntity(), baseId);
            // 成员存在时，按冲减属性切换方向
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                // 判断是否调差冲减
                if (isSetDimBalanceRedirect(node)) {
                    //相关余额方向取反，然后再次取反得到原始方向
                    balanceVal ^= 0xFFFFFFFF;
                }
            } else {
                //无法寻找指定成员，非调差
                return Boolean.FALSE;
            }
        }
        return balanceVal == -1;
    }

    public List<String> getNonBalanceDataWithInfo(BalanceTypeEnum balanceTypeEnum,
            Map<String, AdjustBalanceCheckModel> map) {
        List<String> list = new ArrayList<>(10);
        // The group label names an organisation group for BALANCEWITHORG and a group number
        // otherwise.
        String groupName = balanceTypeEnum == BalanceTypeEnum.BALANCEWITHORG ? ResManager.loadKDString("组织分组", "AdjustBalanceCheckService_1", "fi-bcm-business", new Object[0])
                : ResManager.loadKDString("分组号", "AdjustBalanceCheckService_2", "fi-bcm-business", new Object[0]);
        String msg = ResManager.loadKDString("%1$s %2$s，借方金额%3$s，贷方金额%4$s，借贷差额%5$s，不平衡校验请检查；", "AdjustBalanceCheckService_3", "fi-bcm-business", new Object[0]);
        map.forEach((k, v) -> {
            String msgFormat;
            // Only groups outside the configured balance produce a message. Complete groups report
            // debit, credit and the difference text from getDebitSubCreditWithAbs, incomplete
            // groups report that their dimensions are incomplete, and each message ends with the
            // group's computed formula.
            if (!v.isDataBalance(configBalance)) {
                String groupKey = v.getGroupKey();
                if (v.isDefualtBalance()) {
                    String debitSum = v.getDebitSum().stripTrailingZeros().toPlainString();
                    String creditSum =  v.getCreditSum().stripTrailingZeros().toPlainString();
                    String debitSubCreditAbsSum =v.getDebitSubCreditWithAbs();
                    msgFormat = String.format(msg, groupName, groupKey, debitSum, creditSum, debitSubCreditAbsSum);
                } else {
                    msgFormat = String.format(ResManager.loadKDString("%1$s %2$s变动类型和自定义维度不完整，不平衡校验请检查；", "AdjustBalanceCheckService_4", "fi-bcm-business", new Object[0]), groupName, groupKey);
                }
                list.add(msgFormat + v.getComputeFormula());
            }
        });
        return list;
    }

    public BigDecimal getConfigBalance() {
        return configBalance;
    }


    /**
     * 判断调整数据是否借贷平衡
     */
    public boolean isBalance(DynamicObject adjust, Collection<DynamicObject> adjustDatas){
        // 没有分组或所有分组都平衡时为平衡
        Collection<AdjustBalanceCheckModel> values = checkAdjustBalance(adjust, adjustDatas).values();
        // An empty map, which is also what the unbalanced type returns, counts as balanced.
        return values.isEmpty() || values.stream().allMatch(e -> e.isDataBalance(configBalance));
    }

    public void computeIfNoBalance(DynamicObject adjust, Collection<DynamicObject> adjustDatas, Consumer<AdjustBalanceCheckModel> consumer) {
        BalanceTypeEnum balanceType = BalanceTypeEnum.getEnumByIndex(adjust.getInt("balancetype"));
        computeIfNoBalance(balanceType, adjust, adjustDatas, consumer);
    }

    /**
     * The consumer is called once for each group outside the configured balance; balanceType is
     * used in place of the type stored on the adjustment.
     */
    public void computeIfNoBalance(BalanceTypeEnum balanceType, DynamicObject adjust, Collection<DynamicObject> adjustDatas, Consumer<AdjustBalanceCheckModel> consumer) {
        boolean isMuiltCurrency = adjust.getBoolean("multiplecurrency")
                || DynUtils.getBaseId(adjust, "cvtbeforecurrency") != 0;
        Map<String, AdjustBalanceCheckModel> adjustBalanceCheckModelMap = checkAdjustBalance(isMuiltCurrency, balanceType, adjustDatas);
        adjustBalanceCheckModelMap.forEach((groupNum, balanceModel) -> {
            if (!balanceModel.isDataBalance(configBalance)) {
                consumer.accept(balanceModel);
            }
        });
    }

}
