package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    /**
     * Walks up the audit trial member tree from this node until it reaches a node whose parent is
     * 0. Ids are appended from the node upward, and the tree is queried once per ancestor.
     */
    void getALLParent(List<Long> idList, DynamicObject data) {
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        if (parentId != 0) {
            idList.add(parentId);
            QFilter qf = new QFilter("id", "=", parentId);
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", qf.toArray());
            getALLParent(idList, parentData);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_addentry".equalsIgnoreCase(key)){
            CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
            sendMsg(getView(), com);
            refreshSheetStyle();

        }else if ("btn_inputmode".equalsIgnoreCase(key)) {
            String inputMode = getModel().getValue("inputmode").toString();
            Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
            // The caption names the mode the next click switches to. Leaving summoney sets debit
            // and shows the amount-style caption, and the reverse sets the debit/credit caption.
            if("summoney".equals(inputMode)) {
                setInputMode(false);
                getModel().setValue("inputmode" , "debit");
                captionInfo2.put("text", new LocaleString(ResManager.loadKDString("\u91d1\u989d\u5f0f"/*"金额式"*/, "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin",
                        new Object[0])));
            }else {
                setInputMode(true);
                getModel().setValue("inputmode" , "summoney");
                captionInfo2.put("text", new LocaleString(ResManager.loadKDString("\u501f\u8d37\u5f0f"/*"借贷式"*/, "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin",
                        new Object[0])));
            }
            getView().updateControlMetadata("btn_inputmode", captionInfo2);
            setColumnVisble();

        } else if ("btn_showcalcount".equals(key)) {
            switchoverCalcount();
        } else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
            resetMoney();
            setVisible();
        } else if ("btn_cancel_submit".equals(key)) {
            resetMoney();
            setVisible();
            setEnable();
            setReportPanel(false);
        } else if ("btn_cancel_ratify".equals(key)) {
            setReportPanel(true);
        } else if ("btn_sharesetting".equals(key)) {
            openShareSettingPage();
        } else if ("btn_shareentrysearch".equals(key)) {
            openShareSearchPage();
        } else if ("btn_saveastmp".equals(key)) {
            BaseShowParameter bs = new BaseShowParameter();
            bs.setFormId("bcm_adjusttemplate");
            bs.setCustomParam("KEY_MODEL_ID" , getModelId());
            bs.setCustomParam("bussnesstype" , getModel().getValue("bussnesstype"));
            bs.setCustomParam("balancetype" , getModel().getValue("balancetype"));
            bs.setCustomParam("journaltype" , getModel().getValue("journaltype"));
            bs.setCustomParam("cslscheme" , getView().getFormShowParameter().getCustomParam("cslscheme"));
            bs.getOpenStyle().setShowType(ShowType.Modal);
            bs.setCloseCallBack(new CloseCallBack(this, "saveAsTmp"));
            getView().showForm(bs);
        } else if ("btn_adddiffentry".equals(key)) {
            // adddiffentry runs directly only when nothing is modified. Otherwise the user's
            // answer comes back under the callback id save_comfirm_adddiffentry.
            if (isModifyStatus()) {
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？"
                        , "RptAdjustOffsetPlugin_7"
                        , "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
            } else {
                adddiffentry();
            }
        } else if ("btn_showmorecurrency".equals(key)) {
            String showValue = (String) getPageCache().get("showMoreCurrencyValue");
            // Only the cached value "0" counts as hidden. A missing value, as on the first click,
            // is treated as shown, so that click hides the other currencies and stores "0".
            boolean isShow = "0".equals(showValue);
            Map<String, Object> captionInfo = new HashMap<String, Object>(16);
            if (isShow) {
                getPageCache().put("showMoreCurrencyValue", "1");
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("\u9690\u85cf\u5176\u4ed6\u5e01\u522b"/*"隐藏其他币别"*/, "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin",
                        new Object[0])));
                setMultiCurrencyColumnVisble(true);
            } else {
                getPageCache().put("showMoreCurrencyValue", "0");
                captionInfo.put("text", new LocaleString(ResManager.loadKDString("\u663e\u793a\u5176\u4ed6\u5e01\u522b"/*"显示其他币别"*/, "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin",
                        new Object[0])));
                setMultiCurrencyColumnVisble(false);
            }
            getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
        } else if ("btn_layout".equals(key)) {
            openDimSettingPage();
        } else if ("dcsort".equals(key)) {
            showSortDc(true);
        } else if ("cdsort".equals(key)) {
            showSortDc(false);
        } else if ("btn_set_style".equals(key)) {
            showSetStyle();
        } else if ("btn_refresh_style".equals(key)) {
            // Unsaved edits are never dropped silently. With changes pending, the refresh waits
            // for the OK under the callback id refreshSpreadData.
            if (!isModifyStatus()) {
                refreshBaseData();
                refreshSpreadData();
            } else {
                getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？"
                        , "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("refreshSpreadData", this));
            }
        } else if ("btn_viewcheckrecord".equals(key)) {
            // The mapping links this adjustment to a check record entry through linkid. A missing
            // mapping and a missing record both give the same tip and open nothing.
            DynamicObject mapping = QueryServiceHelper.queryOne("bcm_linkadjust_mapping", "elim.id,elimentry.id,linkid", new QFilter[] {
                    new QFilter("model", "=", getModelId()), new QFilter("biztype", "=", LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                    new QFilter("elim.id", "=", getAdjustModel().getId()) });
            if(mapping == null) {
                getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            QFilter qfCheck = new QFilter("entryentity.id", "=", mapping.getLong("linkid"));
            DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,entity.cslscheme,checktmpl.number", qfCheck.toArray());
            if(checkRecord == null) {
                getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_checkmainpage");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("modelId", getAdjustModel().getModelId());
            showParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
            showParameter.setCustomParam("yearId", getAdjustModel().getYearId());
            showParameter.setCustomParam("periodId", getAdjustModel().getPeriodId());
            showParameter.setCustomParam("cslscheme", checkRecord.getLong("entity.cslscheme"));
            showParameter.setCustomParam("checkImpdNumber", checkRecord.getString("checktmpl.number"));
            //对账
            showParameter.setCaption(ResManager.loadKDString("对账","RptAdjustOffsetPlugin_55", "fi-bcm-formplugin",new Object[0]));
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            if (entity != null) {
                showParameter.setCustomParam("myorg", entity);
            }
            getView().showForm(showParameter);
        } else if("btn_checkTarLinkRepeat".equals(key)) {
        	try {
        		// The loading mask is hidden in finally, so a failing check cannot leave the page
        		// blocked.
        		getView().showLoading(ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
	        	AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(getAdjustModel().getModelId(), getAdjustModel().getScenarioId(),
	        			getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), Collections.singletonList(getAdjustModel().getId()));
	        	tarLinkCheckService.excute();
	        	OperationResult result = tarLinkCheckService.getOperationResult();
	        	ShowOperationMsgUtil.showOperationResultMulti(result, "", getView(), null);
        	} finally {
        		getView().hideLoading();
        	}
        } else if ("btn_recollectdata".equals(key)) {
        	boolean flag = Boolean.TRUE;
        	try {
        		getView().showLoading(ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
        		recollectdata();
        		getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "RptAdjustOffsetPlugin_48", "fi-bcm-formplugin", new Object[0]));
        	} catch (Exception e) {
        		// Any failure is reported with its message instead of being thrown. The operation
        		// log below is written in every case, with flag recording success or failure.
        		flag = Boolean.FALSE;
        		getView().showTipNotification(ResManager.loadKDString("重新取数失败：%s", "RptAdjustOffsetPlugin_49", "fi-bcm-formplugin", new Object[] {e.getMessage()} ));
        	} finally {
        		getView().hideLoading();
        		//记录操作日志
        		writeOperationLogForConsole(ResManager.loadKDString("重新取数", "RptAdjustOffsetPlugin_50", "fi-bcm-formplugin", new Object[0]), flag);
        	}
        } else if("btn_attachment".equals(key)) {
        	FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_adjustattchemt");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("pkId", getAdjustModel().getId());
			getView().showForm(showParameter);
        }

    }

    /**
     * 是展示计算内容余 备注列
     */
    private boolean isShowCalculateContent() {
        // The calculation content column is on while the page cache holds a value for
        // calculatecontent that the config helper resolves as true. Switching it off removes the
        // key.
        return ConfigServiceHelper.resolverConfigParam(getPageCache()
            .get("calculatecontent"));
    }

    /**
     * 切换 展示计算内容/备注
     */
    private void switchoverCalcount() {
        Map<String, Object> captionInfo2 = new HashMap<String, Object>(16);
        if (isShowCalculateContent()) {
            getPageCache().remove("calculatecontent");
            captionInfo2.put("text", new LocaleString(ResManager.loadKDString("显示备注列"
                    , "RptAdjustOffsetPlugin_51", "fi-bcm-formplugin",new Object[0])));
        } else {
            getPageCache().put("calculatecontent", "1");
            captionInfo2.put("text", new LocaleString(ResManager.loadKDString("隐藏备注列"
                    , "RptAdjustOffsetPlugin_52", "fi-bcm-formplugin",new Object[0])));
        }
        // Column visibility changes before the caption and the spread handler run, so both see the
        // new state.
        setColumnVisble();
        getView().updateControlMetadata("btn_showcalcount", captionInfo2);
        doAfterSpreadEventHandle();
    }

    /**
     * 重新收集数据
     */
    private void recollectdata() {

        // Recomputes the sum column for every non-empty, non-separator row. Calculations are
        // grouped by group number, and each group's BN() row is then filled with that group's
        // balance.
        Table<String, Integer, Object> calTable = HashBasedTable.create();
        int maxRow = getEffectiveSheet().getMaxRowCount();
        Integer sumIndex = (Integer) createOrGetIndexMap().get("summoney");
        Integer groupIndex = (Integer) createOrGetIndexMap().get("groupnum");
        Object value = null;
        Cell summoryCell = null;
        String ruleexpr = null;
        CalContext calContext = new CalContext(MemberReader.findModelNumberById(getAdjustModel().getModelId()),
                getAdjustModel().getModelId(),
                getAdjustModel().getYearId(),
                getAdjustModel().getPeriodId(),
                getAdjustModel().getScenarioId());
        CalculateService calcService = new CalculateService(calContext);
        // Row 0 is never read.
        for (int row = 1; row < maxRow; row++) {
            if (!isEmptyRow(row) && !isSeparateRow(getEffectiveSheet(), row)) {
                summoryCell = getEffectiveSheet().getCell(row, sumIndex);
                ruleexpr = (String) summoryCell.getUserObject("ruleexpr");
                // A row without an expression keeps its current sum. That value is never written
                // back, and the row only counts toward the group sums through its sheet cells.
                if(StringUtils.isEmpty(ruleexpr) ) {
                	value = InvestUtils.convertToBigDecimal(summoryCell.getValue());

				}else if("BN()".equalsIgnoreCase(ruleexpr)){
					value = ruleexpr;
                }else {
                	// Other expressions are only registered here. Their results exist only after
                	// batchCalculate below.
                	value = calcService.addCalculateExpress(ruleexpr);
                }
                // The group key is the cell value turned into a string, so a null group number
                // becomes the key "null".
                calTable
                        .put(getEffectiveSheet().getCell(row, groupIndex).getValue()
                                + "", row, value);
            }
        }
        // Must run before evalExpress in the loop below, which reads the batch results.
        calcService.batchCalculate();

        // With multi-currency saving, the pre-conversion debit and credit columns are read and
        // written instead.
        Integer deIndex = (Integer) createOrGetIndexMap()
                .get(isMultiCurrencySave() ? "cvtbeforedebit" : "debit");
        Integer ceIndex = (Integer) createOrGetIndexMap()
                .get(isMultiCurrencySave() ? "cvtbeforecredit" : "credit");

        // This is a mutable holder because the lambda cannot reassign a local. Each row is written
        // to the debit column when its debit cell is non-zero, otherwise to the credit column.
        AtomicReference<Integer> realIndex = new AtomicReference<>(ceIndex);
        Table<Integer, Integer, Object> summoryDataTable = HashBasedTable.create();
        calTable.rowMap().forEach((group, table) -> {
            Integer blRow = null;
            Object valueOb = null;
            BigDecimal debitSum = BigDecimal.ZERO;
            BigDecimal creditSum = BigDecimal.ZERO;

            for (Map.Entry<Integer, Object> rowData : table.entrySet()) {
                valueOb=rowData.getValue();
                BigDecimal cellValue = getAdjustSheetHandler()
                    .getCellValue(rowData.getKey(),deIndex,
                        BigDecimal.class);

                if(Objects.nonNull(cellValue) && cellValue.compareTo(BigDecimal.ZERO)!=0){
                    realIndex.set(deIndex);
                }else {
                    realIndex.set(ceIndex);
                }

                // A BN() row is left out of both sums. If a group holds several, only the last one
                // met keeps its row here.
                if ("BN()".equalsIgnoreCase(valueOb + "")) {
                    blRow = rowData.getKey();
                    continue;
                }

                if (valueOb instanceof ExpressStatus) {
                    valueOb=InvestUtils.convertToBigDecimal(calcService.evalExpress((ExpressStatus)valueOb));
                    // An expression that yields nothing is written as zero.
                    if (Objects.isNull(valueOb)) valueOb= BigDecimal.ZERO;

                    // Each evaluated row is flushed at once and the table cleared, before that
                    // row's debit and credit cells are added to the sums.
                    summoryDataTable.put(rowData.getKey(),realIndex.get(),valueOb);
                    handleMutiUpdateSummuryValue(summoryDataTable);
                    summoryDataTable.clear();
                }

                debitSum = debitSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), deIndex.intValue()).getValue()));
                creditSum = creditSum.add(InvestUtils.convertToBigDecimal(getEffectiveSheet().getCell(rowData.getKey(), ceIndex.intValue()).getValue()));
            }
            // The balancing value is debit sum minus credit sum, negated when the BN() row has a
            // debit cell. For example, debits 100 and credits 40 give 60, or -60 in that case.
            if (blRow != null) {
                summoryDataTable.put(blRow,realIndex.get(),
                    getEffectiveSheet().getCell(blRow, deIndex.intValue()) == null
                        ? debitSum.subtract(creditSum)
                        : debitSum.subtract(creditSum).negate());
            }

        });
        // The BN() rows of all groups are written together, after every group has been processed.
        handleMutiUpdateSummuryValue(summoryDataTable);
    }
}
