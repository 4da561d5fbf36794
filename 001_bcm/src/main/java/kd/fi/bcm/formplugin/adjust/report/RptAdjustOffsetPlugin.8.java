package kd.fi.bcm.formplugin.adjust.report;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.IDimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Entity-like keys other than "entity" itself reuse the "org" control, rekeyed to this key
        // and filtered on bcm_mergenode.
        if(ctrlKey.endsWith("entity")&& !ctrlKey.equals("entity")){
            BasedataEdit ed= (BasedataEdit) this.getControl("org");
            ed.setKey(ctrlKey);
            setOrgFilter(ed,-1,"bcm_mergenode");
            ed.addBeforeF7SelectListener(this);//向控件添加F7选择事件侦听器。
            e.setControl(ed);
        }else if (ctrlKey.startsWith("bcm_")){
            String dimNum = splitDimNumByF7key(ctrlKey);
            Map<String, Object> f7map = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            // Only an explicit 0 reaches the error below. The map value is parsed as it is stored.
            long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0) {
                throw new KDBizException("not found dimension number ->"+dimNum);
            }
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimId, ctrlKey, this, false, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
            // The audit-trail picker offers only leaf members of this model whose datasource is 3.
            if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)) {
                QFilter qf = new QFilter("model", "=", Long.valueOf(getAdjustModel().getModelId()));
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                sf7.setCustomFilter(qf);
            }
            e.setControl(sf7);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if(evt.getActionId().endsWith("process")||evt.getActionId().endsWith("entity")||evt.getActionId().equals("org")){
            // An empty result means the picker was closed without a choice, so the page is not
            // marked modified.
            if(ObjectUtils.isEmpty(evt.getReturnData())){//过滤掉关闭返回空结果的情况
                return;
            }
            setModifyStatus(true);
            int row = this.getSpreadSelector().getStartRow();
            int col = this.getSpreadSelector().getStartCol();
            Object input;
            // A list selection writes "name|number" of its first row into the selected start cell.
            // A single object writes its id.
            if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRow rows = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
                input = rows.getName() + "|" + rows.getNumber();
            } else {
                DynamicObject dy = (DynamicObject) evt.getReturnData();
                input = dy.getLong("id");
            }
            handleUpdateCellvalue(row, col, input);
        }else if("btn_copy".equals(actionId)){//复制
            // A null result counts as "false". Only the literal "true" shows the success notice.
            String isSure= evt.getReturnData()==null?"false":(String) evt.getReturnData();
            if("true".equals(isSure)){
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。","RptAdjustOffsetPlugin_37","fi-bcm-formplugin",new Object[0]));
            }
        }else if("btn_cvtcurrencyset".equals(actionId)){//折算
            //先重新转换单元格中的原币值为本位币，然后再折算
            DynamicObject foreignCurrency = (DynamicObject) evt.getReturnData();
            //（校验）
            if (foreignCurrency != null){
                boolean isExist = isExistMultipleCurrencyConfig();
                // The pre-conversion currency id is set only after the config check passes.
                if(!isExist){
                    this.getView().showTipNotification(ResManager.loadKDString("未通过表所属组织和业务类型找到对应的币别，请在“调整抵销分录列表-分录折算设置”中进行配置。", "RptAdjustOffsetPlugin_38", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                getAdjustModel().setCvtBeforeCurrencyId(foreignCurrency.getLong("id"));
                String cvtCurrNum = this.getCvtCurrencyNum();  //折算后币别编码

                setColumnVisble(); //设置列隐藏和显示

                // 恢复原币列的值
                Sheet sheet = getEffectiveSheet();
                final List<Integer> effectiveRows = new ArrayList<>(10);
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int accountIndex = indexmap.get("Account");
                int entryRowTypeIndex = indexmap.get("entryrowtype");
                boolean isLinkPage = isLinkPage();
                int entrySourceIndex = indexmap.get("entrysource");
                // Rows are collected into a segment while the entry row type is null or "0" and
                // the account cell has a member. Any other row type closes the segment: rates and
                // converted amounts are computed for the collected rows, then the list is cleared.
                // The closing row itself is never collected. Row 0 is the header.
                for (int i = 1; i < sheet.getMaxRowCount(); i++) {
                    if(isLinkPage){
                        //穿透进来时跳过分录来源为3的行
                        final String rowEntrySource = String.valueOf(sheet.getCell(i, entrySourceIndex).getValue());
                        if ("3".equals(rowEntrySource)) {
                            continue;
                        }
                    }
                    Object membid = sheet.getCell(i, accountIndex).getUserObject("membid");
                    Object entryRowValue = sheet.getCell(i, entryRowTypeIndex).getValue();
                    if(entryRowValue == null || "0".equals(String.valueOf(entryRowValue))){
                        if(membid != null){
                            effectiveRows.add(i);
                        }
                    }else {
                        Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                        getRow2RateMap(sheet,indexmap,effectiveRows,row2Rate);
                        rateSethandle(row2Rate,sheet,null);

                        if(isMultipleCurrency()) { //启用时回写并设一次列表头显值
                            AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"),cvtCurrNum, this.getClientViewProxy(), "adjustreport");
                        }
                        //计算当前行折本金额列
                        calMoney();
                        //重新开始一段分录的计算
                        effectiveRows.clear();
                    }
                }

                //恢复 “原币” 原折算前列显值
                AdjustModelUtil.setCvtBeforeColText(sheet,createOrGetIndexMap(),foreignCurrency.getString("name"), getPageCache().get("currencyName"),this.getClientViewProxy(),"adjustreport");

                // Only the last segment, with no closing row after it, reaches this point. The
                // original-currency header text is already restored above, so returning early
                // still leaves the columns correct.
                if (effectiveRows.size() == 0){
                    //没有有效分录行，无需执行汇率、折算和折本的计算
                    return;
                }
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                getRow2RateMap(sheet,indexmap,effectiveRows,row2Rate);

                rateSethandle(row2Rate,sheet,null);
                if(isMultipleCurrency()) { //启用时回写并设一次列表头显值
                    AdjustModelUtil.setCvtColumnTextByMultipleCurrency(this, getAdjustModel(), sheet, indexmap, foreignCurrency.getString("name"),cvtCurrNum, this.getClientViewProxy(), "adjustreport");
                }
                //计算当前行折本金额列
                calMoney();
            }
        }else if("btn_modifyrate".equals(actionId)){//修改汇率
            String rateNumber = (String) evt.getReturnData();
            if (rateNumber != null){
                // The selected rows come serialized from the page cache. Without them nothing
                // changes.
                String selectRowsStr = this.getPageCache().get("spread_selectrows");
                if (selectRowsStr != null) {
                    Map<String, Integer> indexMap = createOrGetIndexMap();
                    List<Integer> selectRows = (List<Integer>) ObjectSerialUtil.deSerializedBytes(selectRowsStr);
                    Map<Integer, String> row2Rate = new HashMap<>(16);
                    //基于当前选中的行获得 row->userobj（id/number） 的MAP关系
                    Sheet sheet = getEffectiveSheet();
                    List<Long> accountIds = new ArrayList<>(10);
                    int entryRowTypeIndex = indexMap.get("entryrowtype");
                    Integer accountIndex;
                    Long accountId;
                    for (Integer row : selectRows) {
                        Object entryRowValue = sheet.getCell(row, entryRowTypeIndex).getValue();
                        // Only a null entry row type is handled here. A "0" is skipped, although
                        // the conversion loop accepts "0".
                        if(entryRowValue != null){//非正常分录不做处理
                            continue;
                        }
                        if("SuitRate".equals(rateNumber)){ //先记录科目，稍后按科目确定汇率
                            accountIndex = indexMap.get("Account");
                            accountId = (Long) sheet.getCell(row, accountIndex).getUserObject("membid");
                            // A row without an account member gets no rate.
                            if (accountId != null) {
                                accountIds.add(accountId);
                                row2Rate.put(row, accountId.toString());
                            }
                        }else {
                            row2Rate.put(row, rateNumber);
                        }
                    }
                    //按科目确定汇率时，加载科目的汇率类型
                    if (!accountIds.isEmpty()){
                        Map<Object, DynamicObject> accounts = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "exchange", new QFBuilder("id", "in", accountIds.toArray(new Long[0])).toArray());
                        Map<Integer, String> row2SuitRate = new HashMap<>(16);
                        row2Rate.forEach((row, rate) -> {
                            // The account exchange type maps to a rate number: 1 -> ClosingRate, 2
                            // -> AverageRate, 3 -> UserdefinedRate, anything else -> "1".
                            String exchange = accounts.get(Long.parseLong(rate)).getString("exchange");
                            switch (exchange) {
                                case "1":
                                    row2SuitRate.put(row, "ClosingRate");
                                    break;
                                case "2":
                                    row2SuitRate.put(row, "AverageRate");
                                    break;
                                case "3":
                                    row2SuitRate.put(row, "UserdefinedRate");
                                    break;
                                default:
                                    row2SuitRate.put(row, "1");
                                    break;
                            }
                        });
                        row2Rate = row2SuitRate;
                    }
                    // The modifyrate flag is in the page cache only while rateSethandle runs, then
                    // it is removed.
                    getPageCache().put("modifyrate", String.valueOf(true));
                    rateSethandle(row2Rate,sheet,null);
                    getPageCache().remove("modifyrate");
                }
            }
        }else if("btn_sharesetting".equals(actionId)) {// 股权投资分录关闭 提示设置结果
            showShareentirySettingTip(evt);
        } else if ("btn_shareentrysearch".equals(actionId)) {// 股权投资分录查询穿透
            openShareAdjustPage(evt);
        }else if("saveAsTmp".equals(actionId)) {
            if(evt.getReturnData() != null){
                DynamicObject obj = (DynamicObject)evt.getReturnData();
                FormShowParameter fs =new FormShowParameter();
                fs.setFormId("bcm_adjustoffset_common");
                fs.setCustomParam("adjusttmp_model",ObjectSerialUtil.toSerializedToDynaObj(obj));
                fs.setCustomParam("KEY_MODEL_ID", getModelId());
                fs.setCustomParam("model",getModelId());
                fs.setCustomParam("maxgroup",0);
                fs.setCustomParam("entrysheet", toByteSerialized(getSpreadModel()));
                fs.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(getAdjustModel()));
                fs.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fs);
            }
        }else if("dim_setting".equals(actionId)){//维度设置
            dealDimSetting(evt);
            refreshSheetStyle();
            setTitle();
        }else if("setstyle".equals(actionId)){//样式
            refreshSheetStyle();
            refreshSheetPermStyle();
        }
        // This runs after every callback, including unmatched action ids. The early returns for an
        // empty F7 result and for a missing currency config skip it.
        doAfterSpreadEventHandle();
    }



    private void dealDimSetting(ClosedCallBackEvent evt) {
        if(evt.getReturnData() != null){
            //维度设置
            getPageCache().put("DIM_SETTING","dimsetting");
            //1.获取之前数据，处理列的值
            AdjustModel oldAdjustModel = getAdjustModel();
            Sheet oldSheet = getEffectiveSheet();
            // The cached other-currency map is cleared before reloading so that it is rebuilt for
            // the new dimensions.
            getPageCache().put("otherCurrencyMap",null);
            //2.维度重新初始化
            batchLoadAfterDimSettingSheet(oldAdjustModel,oldSheet,(AdjustModel) evt.getReturnData());

            showFromView("bottom_template","bcm_adjustoffset_bottom");
            getPageCache().remove("DIM_SETTING");
            // 列隐藏显示，计算金额这些
            setColumnVisble();
            convertRowData(getRealEffectRows()); //handle的计算金额都是有效成员行才能设置
        }
    }

    /**
     * 调整抵销分录分析表-维度设置后，批量重新加载表数据
     */
    protected void batchLoadAfterDimSettingSheet(AdjustModel oldAdjustModel, Sheet oldSheet, AdjustModel newAdjustModel){
        //原维度的设置，除实体以外
        Map<String, Long> oldComMap = new HashMap<>(16);
        // This records the old common dimension members, keyed by dimension number, except Entity.
        // A missing member is stored as 0.
        oldAdjustModel.getCommDimensionEntries().stream().filter(dimEntry -> !"Entity".equals(dimEntry.getDimension().getNumber())).forEach(dimEntry -> {
            Long previous = oldComMap.put(dimEntry.getDimension().getNumber(), dimEntry.getMember() == null ? 0L : dimEntry.getMember().getId());
        });
        //转换为列的值 ，key=每一行  ，value= key(表穿动态列number) value= 表单列的值
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, false);
        // Effective rows are read now, because initPage below rebuilds the sheet from the new
        // model.
        List<Integer> effectRows = this.getRealEffectRows();

        // The new model carries no spread or data of its own. Its rows are refilled below from the
        // old sheet.
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        clearSpreadModel();
        adjust = newAdjustModel;
        initPage();
        // The loop runs over the larger of the old and new row counts, so no row of either sheet
        // is dropped. The bound is inclusive.
        int maxRow=Math.max(oldSheet.getMaxRowCount(),this.getEffectiveSheet().getMaxRowCount());
        List<LinkedHashMap<String, Object>> postDataInfoList = new ArrayList<>(50);
        Object value = null;
        for (int row = 1; row <= maxRow; row++) {
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (Map.Entry<String, Integer> entry : createOrGetIndexMap().entrySet()) {
                // The Currency column is never carried over.
                if ("Currency".equals(entry.getKey())) continue;
                // For an effective row, a column named after a common dimension takes the old
                // common member id (0 when there was no member) instead of the old cell value.
                // Other rows copy the old cell. A row missing from the old sheet posts null.
                if (isEffectiveRow && oldComMap.containsKey(entry.getKey())) {
                    value = oldComMap.get(entry.getKey());
                } else {
                    value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(entry.getKey());
                }
                postDataInfoList.add(MapInitHelper.ofCvMap(row, entry.getValue(), value));
            }
        }
        // All cell values are posted in one batch after the page is rebuilt.
        handleUpdateMulvalueAfterEvent(postDataInfoList);
        Optional<CommDimensionEntry> op = adjust.getCommDimensionEntries().stream().filter(comEntry -> comEntry.getNumber().equals("bcm_mergenode")).findFirst();
        // If the merge-node common dimension now points to a different member, the model and the
        // "entity" field are moved to it.
        if (op.isPresent() && adjust.getMergeId() != op.get().getMember().getId()) {
            adjust.setMergeId(op.get().getMember().getId());
            this.getModel().setValue("entity", op.get().getMember().getId());
        }
        // 更新数据
        cacheAdjustModel(adjust);
        cacheSpreadModel();
    }


    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell header = this.getHeader(args.getC());
        // Without a header dimension there is nothing to look up.
        if (header == null || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        String number = ((IDimension) header.getDimensions().get(0)).getNumber();
        String entitysign = (String) header.getUserObject("entitysign");
        // This is an always-true base filter, so each later condition can be added with and().
        QFilter filtdetail = new QFilter("1", "=", 1);

        // Only entity and merge-node lookups keep share members.
        if (!entitysign.equals("bcm_entitymembertree")&&!entitysign.equals("bcm_mergenode")) {
            //不是实体维度则排除共享成员
            filtdetail.and( new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
        }
                // Year, period and scenario default to the adjust model. Account lookups take year
                // and period from the form fields when they are set.
                String yearNum = MemberReader.findFyMemberById(MemberReader.findModelNumberById(this.getAdjustModel().getModelId()), this.getAdjustModel().getYearId()).getNumber();
                String periodId = this.getAdjustModel().getPeriodId() + "";
                String sceneId = this.getAdjustModel().getScenarioId() + "";
                if (!entitysign.equals("bcm_entitymembertree")&&!entitysign.equals("bcm_mergenode")) {
                    if (entitysign.equals("bcm_accountmembertree")) {//科目的年
                        DynamicObject tempFy = (DynamicObject) this.getModel().getValue("bcm_fymembertree_year");
                        if (tempFy != null) {
                            yearNum = tempFy.getString("number");
                        }

                        DynamicObject tempPeriod = (DynamicObject) this.getModel().getValue("bcm_periodmembertree_period");
                        if (tempPeriod != null) {
                            periodId = tempPeriod.getString("id");
                        }
                    } else if (entitysign.equals("bcm_audittrialmembertree")) {
                        QFilter qf = new QFilter("datasource", "=", "3");
                        qf.and("isleaf", "=", "1");
                        qf.and("model","=", getModelId());
                        filtdetail.and(qf);
                    }else if (entitysign.equals("bcm_currencymembertree")){//币别
                        QFilter qf = new QFilter("isleaf", "=", "1");
                        // Currency lookups exclude EC, DC and non-leaf members.
                        qf.and("number","not in", new String[]{"EC","DC"});
                        filtdetail.and(qf);
                    } else if(AdjustDimRedirectHelper.isNoSupportRedirct(number)){//不支持重定向的维度只取明细成员
                        filtdetail.and(new QFilter("isleaf", "=", "1"));
                    }
                }else {
                    for (QFilter qf : this.getOrgFilterList(this.parseOrgScope(), args.getR(), entitysign)) {
                        filtdetail.and(qf);
                    }
                    // Merge-node lookups are run as entity lookups from here on, which also drives
                    // needPerm.
                    entitysign = "bcm_entitymembertree";
                }
                this.spreadF7LookUpDataFilter(filtdetail,args);
                args.setCountEnd(10);
                // Permission is skipped only for entity lookups whose process is a related process
                // in OrgRelaProcessMembPool.
                boolean needPerm = (!entitysign.equals("bcm_entitymembertree")) || !OrgRelaProcessMembPool.isRelaProcess(this.adjust.getProcess());
                SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "adjustreport", entitysign, number, args, this.getModelId(), filtdetail, yearNum, periodId, true, sceneId, needPerm);
    }

    /**
     * 股权投资分录设置结果提示
     */
    private void showShareentirySettingTip(ClosedCallBackEvent evt ) {
        Object returnData = evt.getReturnData();
        // Other return types show nothing.
        if (returnData instanceof OperationResult) {
            OperationResult handleShare= (OperationResult)returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", this.getView(), null);
        }
    }

    /**
     * 股权投资分录查询穿透：打开返回的分录（当前分录除外）
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // The entry currently open is not reopened.
        if (returnData != null && ((Long) returnData).longValue() != getAdjustModel().getId()) {
            new OpenAdjustPage(returnData).openPage();
        }
    }

}
