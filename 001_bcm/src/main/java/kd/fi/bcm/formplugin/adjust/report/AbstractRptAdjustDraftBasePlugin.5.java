package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {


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
            // Yes saves with SAVE status and then clears the close_window flag. Any other answer
            // clears the modified flag first so that closing does not prompt again.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("canCloseWindow", "true");
                spreadValidate("btn_save");
                invokeSaveEvent(RptAdjustStatusEnum.SAVE.number());
                cacheTrueOrFalseFlag("close_window", Boolean.FALSE);
            } else {
                setModifyStatus(Boolean.FALSE);
                getView().close();
            }
        }
        // 已打回提示框回调
        else if ("action_back".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                long id = this.getAdjustModel().getId();
                // Only extension records whose status is "1" or "0" are deleted.
                QFilter[] filters = new QFilter("extend", "=", id).and(new QFilter("status", "in", Lists.newArrayList("1", "0"))).toArray();
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, extend", filters);
                // 删除以当前分录为扩展来源的记录
                if (query.size() > 0) {
                    Set<Long> oids = query.stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                    OperationServiceHelper.executeOperate("delete", "bcm_rptadjust", oids.toArray(), OperateOption.create());
                }
            }
            // Shown whatever button was pressed; the deletion above runs only on Yes.
            getView().showSuccessNotification(ResManager.loadKDString("\u5df2\u6253\u56de\u3002", "AbstractRptAdjustDraftBasePlugin_23", "fi-bcm-formplugin", new Object[0]));
        } else if ("rebuildlinkage_createlinkage".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Linkage is rebuilt only on Yes.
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
        // Callers treat a null result as failure. In that case exactly one Error-level entry has
        // been added to operationResult.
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
        long id = this.getAdjustModel().getId();
        DynamicObject one = this.getRptAdjustById(id);
        // getRptAdjustById throws when the record does not exist, so null here can only come from
        // loadSingle.
        if (one != null) {
            OperationResult operationResult = new OperationResult();
            List<DynamicObject> rptAdjustDatas = beforeStatusOperation(operationResult, id);
            if (rptAdjustDatas != null) {
                // The in-memory model and the persisted record are updated together, so the view
                // matches what is saved. Cancel-submit data is reset to 0L on the model but to
                // null on the record.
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
                this.writeOperationLogForConsole(RptAdjustStatusEnum.COMMIT.text(), false);
                // Reads the first error, which beforeStatusOperation always supplies on its null
                // path.
                String error = ResManager.loadKDString("\u63d0\u4ea4\u5931\u8d25\uff1a", "AbstractRptAdjustDraftBasePlugin_55", "fi-bcm-formplugin", new Object[0]).concat(operationResult.getAllErrorInfo().get(0).getMessage());
                getView().showErrorNotification(error);
            }
        }
        // Null means nothing was submitted; on success the status label is returned instead.
        return null;
    }

    /**
     * Success logging goes through writeLog with the operation name and object number.
     */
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
        // The empty object is built only to resolve the entity type from the model's entity
        // number. Existence is checked before loading, and a missing record raises KDBizException
        // carrying the entry number.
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
        IPageCache pageCache = this.getPageCache();
        // With no effective rows nothing is cached or sent to the client.
        if (this.getEffectRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("\u65e0\u5206\u5f55\u660e\u7ec6\u6570\u636e\uff0c\u8bf7\u5148\u7ef4\u62a4\u660e\u7ec6\u6570\u636e\u3002", "AbstractRptAdjustDraftBasePlugin_98", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 生成组号与序号，失败时展示收集到的错误
        if (!setSeq()) {
            afterCollectError();
            return;
        }
        // 分录行
        List<Integer> effectRow = this.getEffectRows();
        // 校验是否重算，是否平衡
        boolean isSuccess = true;

        if (RptAdjustStatusEnum.SAVE.number().equals(saveStatus) || RptAdjustStatusEnum.COMMIT.number().equals(saveStatus)) {
            String balanceType = this.getModel().getValue("balancetype").toString();
            // Precedence is (!isCM017() && isLinkPage()) || check. On a link page without CM017
            // the balance and grouping check is not called at all and the save counts as
            // successful.
            isSuccess = !isCM017() && this.isLinkPage() || this.checkBalanceAndGroupingForSave(effectRow, balanceType);

            if (!isSuccess) {
                // 校验未通过时按暂存处理，并缓存表格模型
                saveStatus = RptAdjustStatusEnum.TEMPSAVE.number();
                cacheSpreadModel();
            }
            // isSuccess为true的情况下需要为未分配组行分配一个组号
            if (isSuccess) {
                Sheet effectiveSheet = getEffectiveSheet();

                Map<String, Integer> indexMap = this.createOrGetIndexMap();
                // Unboxing throws NullPointerException if the index map has no "groupnum" column.
                int groupNumIndex = indexMap.get("groupnum");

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
                    // All rows still without a group share one new group number, "G" followed by
                    // getMaxGroupNum().
                    this.setGroupCellValue(noGroupNumber, groupNumIndex, effectiveSheet, cellValues, groupHead.concat(String.valueOf(this.getMaxGroupNum())));

                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                    // 后台先更新值，不然getSheet取到的是之前的数据
                    this.cacheSpreadModel();
                }
            }
        }

        // The status and result are parked in the page cache because the grid JSON comes back
        // later through the "invokeAction" callback, which runs actionSave.
        pageCache.put("saveStatus", saveStatus);
        pageCache.put("isSuccess", String.valueOf(isSuccess));

        Map<String, String> params = new HashMap(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");

        getErrorCatcher().pull();
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "adjustreport", params);

    }

    public boolean isLinkPage() {
        // A missing "isLinkPage" parameter is treated as false.
        return  this.getFormCustomParam("isLinkPage")==null? Boolean.FALSE :(Boolean)  this.getFormCustomParam("isLinkPage");
    }

    public boolean isCM017() {
        return ConfigServiceHelper.getBoolParam(this.getAdjustModel().getModelId(), "CM017");
    }

    protected boolean isConvert() {
        // Converted entries carry a non-zero pre-conversion currency id.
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
        List<Integer> effectRowList = this.getEffectRows();
        if (effectRowList.isEmpty()) {
            return false;
        }
        //预处理序号-------------------------------判断序号该不该重新生成
        int indexGroupNum = this.createOrGetIndexMap().get("groupnum");
        int indexSeq = this.createOrGetIndexMap().get("dseq");
        int indexEntryRowType = this.createOrGetIndexMap().get("entryrowtype");
        int indexEntrySource = this.createOrGetIndexMap().get("entrysource");
        // If any single row lacks a group or a sequence, every effective row is renumbered, not
        // only the incomplete ones.
        boolean seqInvaild = effectRowList.stream().anyMatch(row -> {
            return kd.bos.util.StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class))
                    || kd.bos.util.StringUtils.isEmpty(getAdjustSheetHandler().getCellValue(row, indexSeq, String.class));
        });

        if (!seqInvaild) {
            return true;
        }
        //--------------------------生成序号
        int maxGroupNum = this.getMaxGroupNum();
        String maxGroupNumStr = AdjustConvertUtil.createNewGroupNum(maxGroupNum, Integer.toString(maxGroupNum).length());
        String lastSrcRowGroupStr = "";
        String lastSrcRowSeqStr = "";
        String currentRowGroupStr = null;
        String currentRowSeqStr = null;
        boolean isLinkRow;
        boolean isRateDiffRow;
        // “组号_原序号”到新序号的映射
        Map<String, String> old2NewSeq = new HashMap(16);
        Map<String, AtomicInteger> group2MaxSeq = new HashMap(16);
        for (int row : effectRowList) {
            currentRowGroupStr = this.getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
            if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                // A missing group falls back to the last source row's group, or to the new maximum
                // group when no source row has been seen yet.
                currentRowGroupStr = (kd.bos.util.StringUtils.isEmpty(lastSrcRowGroupStr)) ? maxGroupNumStr : lastSrcRowGroupStr;
            }
            this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);
            isLinkRow = EntrySourceEnum.getLinkList().contains(this.getAdjustSheetHandler().getCellValue(row, indexEntrySource, Integer.class));
            isRateDiffRow = AdjustEntryRowTypeEnum.RATE_DIFF.getValue().equals(this.getAdjustSheetHandler().getCellValue(row, indexEntryRowType, Integer.class));
            currentRowSeqStr = this.getAdjustSheetHandler().getCellValue(row, indexSeq, String.class);

            if (isLinkRow) {
                if (kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                    currentRowSeqStr = lastSrcRowSeqStr;
                    if (kd.bos.util.StringUtils.isEmpty(lastSrcRowSeqStr) || kd.bos.util.StringUtils.isEmpty(currentRowSeqStr)) {
                        getErrorCatcher().collectErrorMsg(row, ResManager.loadKDString("\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u6e90\u5206\u5f55\u5e8f\u53f7\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u7684\u51c6\u786e\u6027\u3002", "AbstractRptAdjustDraftBasePlugin_59", "fi-bcm-formplugin", new Object[0]));
                        // The row keeps an empty sequence and only an error is collected. The loop
                        // goes on and the method still returns true.
                        continue;
                    }
                }

                // 汇率差异行：用关联行的新序号替换其序号前缀
                if (isRateDiffRow) {
                    // The sequence must contain "-", or substring(0, -1) throws. The part before
                    // the last "-" is the linked row's old sequence, and it is swapped for that
                    // row's new sequence. The linked row must come earlier in the row order to be
                    // in old2NewSeq; otherwise the old prefix is kept.
                    String linkSeqStr = currentRowSeqStr.substring(0, currentRowSeqStr.lastIndexOf("-"));
                    currentRowSeqStr = currentRowSeqStr.replaceFirst(linkSeqStr, old2NewSeq.getOrDefault(currentRowGroupStr + "_" + linkSeqStr, linkSeqStr));
                }
                // 非汇率差异行：在源行序号后追加两位流水号
                else {
                    // The counter is keyed by group and source sequence and starts at 1. For
                    // example, two link rows under source "03" in group "G01" become "03-01" and
                    // "03-02".
                    int linkSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr + "_" + lastSrcRowSeqStr, v -> new AtomicInteger(1)).getAndIncrement();
                    String newLinkSeqStr = lastSrcRowSeqStr.concat("-").concat(String.format("%02d", linkSeq));
                    // Records old to new sequence so a later rate-difference row in the same group
                    // can rewrite its prefix.
                    old2NewSeq.put(currentRowGroupStr + "_" + currentRowSeqStr, newLinkSeqStr);
                    currentRowSeqStr = newLinkSeqStr;
                }
                this.getAdjustSheetHandler().setCellValue(row, indexSeq, currentRowSeqStr);

            }
            // 联查页面的源行：记录组号与序号，供其后的关联行使用
            else if (isLinkPage()) {
                // lastSrc values change only here, so off a link page they stay "". A link row
                // without its own sequence then always lands in the error branch above.
                lastSrcRowGroupStr = currentRowGroupStr;
                lastSrcRowSeqStr = currentRowSeqStr;
            }
            // 普通行：规范组号，并在组内重新编号
            else {
                currentRowGroupStr = this.getAdjustSheetHandler().getCellValue(row, indexGroupNum, String.class);
                if (kd.bos.util.StringUtils.isEmpty(currentRowGroupStr)) {
                    currentRowGroupStr = maxGroupNumStr;
                } else if (currentRowGroupStr.matches("^G[0-9]+$")) {
                    // "G" plus digits is rebuilt with a width equal to the digit count of
                    // maxGroupNum; for example, maxGroupNum 12 gives width 2.
                    currentRowGroupStr = AdjustConvertUtil.createNewGroupNum(Integer.parseInt(currentRowGroupStr.substring(1)), Integer.toString(maxGroupNum).length());
                }
                this.getAdjustSheetHandler().setCellValue(row, indexGroupNum, currentRowGroupStr);

                int currentRowSeq = group2MaxSeq.computeIfAbsent(currentRowGroupStr, v -> new AtomicInteger(1)).getAndIncrement();
                // The width is at least 2, or the digit count of the effective row count. For
                // example, 9 rows turn 7 into "07", and 150 rows turn 7 into "007". Numbering
                // restarts at 1 for each group.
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
        // A row is empty only when it has no dimension members and no values.
        if ((isEmpty4DimensionCol(row) && isEmpty4Value(row))) {
            return true;
        }
        return false;
    }

    protected boolean isSeparateRow(Sheet effectiveSheet, int row) {
        Cell cell = effectiveSheet.getCell(row, 0);
        // The character class also admits "|", so a value made only of "=", "|" and "-" (for
        // example "====" or "---") marks a separator.
        return cell.getValue() != null && cell.getValue().toString().matches("^[=|-]+$");
    }

    /**
     * 所有维度列均无成员时返回true
     *
     * @param row 行
     */
    protected boolean isEmpty4DimensionCol(int row) {
        List<Integer> hasEntityCol = getDimensionCol(this.createOrGetIndexMap());
        Sheet effectiveSheet = getEffectiveSheet();
        Cell cell;
        for (int j = 0; j < hasEntityCol.size(); j++) {
            int col = hasEntityCol.get(j);
            cell = effectiveSheet.getCell(row, col);
            // A single dimension column holding a member makes the row non-empty.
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
                // Currencies without a summoney column are skipped. The other three keys are then
                // expected to exist, or unboxing throws.
                if(!indexmap.containsKey(key)){
                    continue;
                }
                int colIndex = indexmap.get("summoney".concat("_").concat(dimMember.getNumber()));
                // The variable names do not match the columns they read. Only whether each value
                // is null matters, so the result is unaffected.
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



}
