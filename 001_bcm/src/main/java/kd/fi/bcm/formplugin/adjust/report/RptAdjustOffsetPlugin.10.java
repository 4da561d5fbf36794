package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ConvertScopeUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    @Override
    protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {
        Cell cell = getHeader(args.getC());
        // A header cell with no dimensions gets no extra filter.
        if (cell.getDimensions().size() == 0) {
            return;
        }

        // 维度编码
        String number = ((IDimension) cell.getDimensions().get(0)).getNumber();
        String entitysign = (String) cell.getUserObject("entitysign");
        if (AccountMemberUtil.dimMapEntityIds.contains(entitysign)) {
            int row = args.getR();
            QFilter dimMapFilter = getDimMapFilter(number, row);
            if (dimMapFilter != null) {
                filter.and(dimMapFilter);
            }
        } else if ("bcm_accountmembertree".equals(entitysign)) {
            // Calculated account members are excluded from spreadsheet lookups.
            filter.and(new QFilter("iscaltype", "=", false));
        }
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            f7.setIncludeVar(true); // 被组织F7
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            Object originalValue = event.getOriginalValue();
            if (originalValue instanceof DynamicObject) {
                DynamicObject orgVal = (DynamicObject) originalValue;
                String dimNumber = orgVal.getString("number");
                // 科目则过滤非叶子及计算数
                if ("Account".equals(dimNumber)) {
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                    f7.setCustomFilter(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
                } else if ("Currency".equals(dimNumber)) {//币种，过滤条件为DC和EC之外
                    BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                    // The EC and DC currency members are never offered.
                    f7.setCustomFilter(new QFilter("number", "not in", new String[]{"EC", "DC"}));
                } else {
                    String fieldmapped = orgVal.getString("fieldmapped");
                    // 维度控制
                    // fieldmapped有值说明维度有映射关系
                    if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || !StringUtils.isEmpty(fieldmapped)) {
                        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
                        int row = event.getRow();
                        QFilter dimMapFilter = getDimMapFilter(dimNumber, row);
                        // Intercompany members are always limited to leaves. This is ANDed onto
                        // the account mapping filter when there is one, or used alone when there
                        // is none.
                        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                            if (dimMapFilter == null) {
                                dimMapFilter = new QFilter("isleaf", "=", "1");
                            } else {
                                dimMapFilter.and("isleaf", "=", "1");
                            }
                        }
                        // With no mapping filter, the F7 keeps whatever custom filter it already
                        // had.
                        if (dimMapFilter != null) {
                            f7.setCustomFilter(dimMapFilter);
                        }
                    }
                }
            }
        }
    }

    private QFilter getDimMapFilter(String dimNumber, int row) {
        QFilter qFilter = null;
        // The mapping comes from the account member in the same row. A row with no account header
        // gives null.
        Cell account = getHeaderBySignAndRow("bcm_accountmembertree", row);
        if (account != null) {
            UserObject userObject = account.getUserObject();
            Long membid = (Long) userObject.get("membid");
            long modelId = getModelId();
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, getPageCache());
            Collection<Long> dimIds = accountDimValMap.get(dimNumber);
            // A dimension with no mapped ids for this account gives no filter, and callers then
            // leave the lookup unfiltered by mapping.
            if (dimIds != null) {
                qFilter = new QFilter("id", "in", dimIds);
            }
        }
        return qFilter;
    }

    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        // Any F7 value change marks the page as modified.
        this.setModifyStatus(true);

    }

    /**
     * 初始化页面视图面板
     * 将该实体下的维度信息设置到视图中
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        // Passing false means fields are locked only through the lockedF7 list for the current
        // process.
        addF7Items((ContainerAp) fieldsetpanelap, getAdjustModel(), false);

        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        // 处理各个维度的缓存
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // Only field keys built from a bcm_ member entity number are recorded.
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        // 缓存处理,去除最后一个;
        if (sb.length() > 0) {
            // Drops the trailing separator, e.g. "bcm_a;bcm_b;" becomes "bcm_a;bcm_b". With no
            // bcm_ fields, an empty string is cached.
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
        // 刷新视图
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * 按调整模型的公共维度成员设置F7默认值
     */
    private void initDefaultFirstMemberFromModel() {
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {
            // 组织维度不带默认值；往来组织维度在checkIcEnt不通过时也不带
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber())
                    || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() != null) {
                // The member is re-read from the member cache so the default carries its current
                // id, number and name.
                IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(),
                        entityNum, Long.valueOf(e.getMember().getId()));
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
                memberDyna.set("id", tree.getBaseTreeNode().getId());
                memberDyna.set("number", tree.getNumber());
                memberDyna.set("name", tree.getName());
                this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            }
        }
        // Runs after all defaults are set, so errors raised by the assignments are collected once.
        this.afterCollectError();
    }

    private void addF7Items(ContainerAp<Container> pageviewpanel, AdjustModel amodel, boolean locked) {
        // 公共F7
        BasedataField basedata = null;

        // 放置公共F7 kv
        Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());

        String process = (String) this.getView().getFormShowParameter().getCustomParam("process");
        // 锁定的f7
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(process);

        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
            // 调整报表隐藏合并节点
            if ("bcm_mergenode".equals(e.getNumber())) {
                continue;
            }
            // 往来组织维度在checkIcEnt不通过时跳过
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) &&
                    !QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId())) {
                continue;
            }

            EntryFieldAp f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            // 不显示展开按钮
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            // 处理需要锁定的框
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                locked = true;
            }
            String f7key = (e.getDimension().getMemberEntityNumber() + '_' + e.getDimension().getNumber())
                    .toLowerCase(Locale.ENGLISH);
            f7Field.setKey(f7key);
            f7Field.setLabelDirection("h");
            f7Field.setField(basedata);
            f7Field.setQuickAddNew(false);
            f7Field.setFieldTextAlign("left");
            f7Field.setAlignSelf("left");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setRight("0px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            // 隐藏控制
            f7Field.setHidden(this.isConmmonF7Hidden());
            // The flag is cleared right after use, so a lock from lockedF7 or from the parameter
            // applies to the current field only, never to the ones after it.
            if (locked) {
                f7Field.setLock("new,edit,view");
                // 当且仅当只要锁定一次
                locked = false;
            }

            // 判断自定义维度维度值设置
            if ((boolean) this.queryUserDefineDimSet(e.getDimension().getNumber()).p1) {
                f7Field.setVisible("");
            }
            // 设置字段展示的属性
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            // 设置实体,仅支持成员基础资料
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);

            // 缓存处理,缓存键值取f7key中最后一个_之后的维度编码
            f7KeyValueMap.put(splitDimNumByF7key(f7key), e.getDimension().getId());


            pageviewpanel.getItems().add(f7Field);

        }

        // The cached map is keyed by lower-case dimension number, with the dimension id as the
        // value.
        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));

    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        return AdjustmentServiceHelper.getUserDefineDimSet(getAdjustModel().getModelId(), dimNum, getAdjustModel().getPermClass());
    }

    /**
     * 重写F7是否隐藏
     */
    protected boolean isConmmonF7Hidden() {
        // Defaults to visible, and subclasses override it to hide the common F7 fields.
        return false;
    }

    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        // This must build the key exactly as addF7Items does, e.g. "bcm_accountmembertree" and
        // "Account" give "bcm_accountmembertree_account". Otherwise setValue targets a field that
        // was never created.
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 根据f7key分割维度使用
     */
    private String splitDimNumByF7key(String f7key) {
        // Keeps the text after the last '_', e.g. "bcm_accountmembertree_account" gives "account".
        // A dimension number that itself contains '_' keeps only its last segment.
        return f7key.substring(f7key.lastIndexOf('_') + 1);

    }

    /**
     * 是否是自定义维度
     **/
    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        // This is a prefix match, so any entity number that extends the user-defined tree name
        // also counts.
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }

    public BigDecimal getZoom() {
        String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
        if (StringUtils.isNotEmpty(zoom)) {
            // Any non-empty value must parse as a decimal. Without the parameter, the zoom is 1.
            return new BigDecimal(zoom);
        }
        return BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // The zoom is forwarded to the bottom page so both pages scale together.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "zoomChange", zoomChange);
        sendMsg(this.getView(), com);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit bdEdit = (BasedataEdit) this.getControl("templatecatalog");
        if (bdEdit != null) {
            bdEdit.addBeforeF7SelectListener(this);
        }
        if (isLinkPage()) {
            // Paging buttons get click handlers only on a linked page.
            this.addClickListeners("pageup1", "pageup2", "pageup3", "pageup4", "pageup5", "pageup6", "pageup7",
                    "pageup8", "pageup9", "pageup10", "pagedown1", "pagedown2", "pagedown3", "pagedown4", "pagedown5",
                    "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");

        }
        BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
        if (permissionClass != null) {
            PermClassEntityHelper.setPermClassFilter(permissionClass, getModelId());
        }
    }

    @Override
    protected void dealUpdateValue(Cell selectCell) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(getAdjustModel(), selectCell,
                indexmap, sheet, "adjustreport", this.getClientViewProxy(), null);
        // Each map carries the row, column and value to write. Values are applied before money is
        // recalculated, and the row is marked changed last.
        cellValues.forEach(cell -> getAdjustSheetHandler().setCellValue(cell.get(SpreadProperties.UpdataValueMethod.R.k()), cell.get(SpreadProperties.UpdataValueMethod.C.k()), cell.get(SpreadProperties.UpdataValueMethod.V.k())));
        recalMoneyFromCache();
        addChangeDataSign(selectCell.getRow());

    }

    /**
     * 重写处理单据行列变更后事件,刷新金额
     */
    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        super.RemoveOrAddRowCol(e);
        this.setModifyStatus(true);
        // Adding or removing rows or columns changes the totals, so money is recomputed every
        // time.
        calMoney();
    }

    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        // 增加保持样式
        if(EventConstant.ActionName.ADD_ROW==e.getActionName()){
            // The first operation datum and the number of data are handed to the style repair for
            // the added rows.
            repairSpreadStyle((Integer) ((AskExcuteInfo) e.getSource()).getOperationdata().get(0),((AskExcuteInfo) e.getSource()).getOperationdata().size());
        }
    }

    @Override
    protected void dealSpecialCellValue(Cell selectCell) {
        this.setModifyStatus(true);
        if (isLinkPage()) {
            // 处理影响行中各个标记
            Sheet sheet = this.getEffectiveSheet();
            Integer rowNum = selectCell.getRow();
            Integer colNum = selectCell.getCol();
            Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());

            // On a linked page, edits to these marker columns are replaced by fixed values rather
            // than the typed input.
            if (colNum.equals(indexMap.get("entrysource"))) {
                cell.setValue(4);
            } else if (colNum.equals(indexMap.get("entryrowtype"))) {
                cell.setValue(0);
            } else if (colNum.equals(indexMap.get("groupnum")) || colNum.equals(indexMap.get("dseq"))) {
                // 清除影响关系，行样式，是否脏行
                cell.setValue(null);
                List<Map<String, Object>> cellValues = new ArrayList<>(8);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "adjustreport", cellValues);
                // 增加样式
                SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNum,
                        0, 1, sheet.getMaxColumnCount(), "#FFFFFF", false);
                // 设置边框
                SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNum, 0,
                        1, sheet.getMaxColumnCount(), "#C0C0C0");
            }
            // Only linked pages flag the row as changed here. The modify status is set on every
            // page.
            addChangeDataSign(selectCell.getRow());
        }
    }

    @Override
    protected void afterSubmit() {
        setReportPanel(true);
        // Submitting locks the bottom page, and going back unlocks it. Ratify changes only the
        // panel and sends no lock message.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", true);
        sendMsg(this.getView(), com);
    }

    @Override
    protected void afterBack() {
        setReportPanel(false);
        CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "islock", false);
        sendMsg(this.getView(), com);
    }

    @Override
    protected void afterRatify() {
        setReportPanel(true);
    }


    @Override
    public void setEnable() {
        super.setEnable();
    }

    /**
     * 获取科目及变动字
     */
    private Map getAccAndChange(Map<Integer, String> row2Rate, Sheet effectiveSheet, Map<String, Integer> indexmap) {
        List<String> changeTypeNums = new ArrayList<>(10);
        List<String> acctNums = new ArrayList<>(10);
        for (Map.Entry<Integer, String> entry : row2Rate.entrySet()) {
            Integer rowIndex = entry.getKey();
            // Unboxing into int needs indexmap to hold both "Account" and "ChangeType" whenever
            // row2Rate is non-empty.
            int accCol = indexmap.get("Account");
            int changeCol = indexmap.get("ChangeType");

            Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
            Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);
            // A row is used only when both its account and change-type cells carry a member
            // number. Empty numbers are dropped separately, so the two lists can differ in length.
            if (accCell != null && changeCell != null && accCell.getUserObject("membnumber") != null && changeCell.getUserObject("membnumber") != null) {
                // 科目编码
                String accNumber = String.valueOf((Object) accCell.getUserObject("membnumber"));
                // 变动字编码
                String changeTypeNumber = String.valueOf((Object) changeCell.getUserObject("membnumber"));
                if (!StringUtils.isEmpty(changeTypeNumber)) {
                    changeTypeNums.add(changeTypeNumber);
                }
                if (!StringUtils.isEmpty(accNumber)) {
                    acctNums.add(accNumber);
                }
            }


        }
        return RptAdjustEntryCopyHelper.getAcctTypeAndChangeWay(this.getModelId(), acctNums, changeTypeNums);
    }

    private Map<String, String[]> getScope(Sheet effectiveSheet, List<String> dimensionNumList, Map<String,
            Integer> indexmap, Integer rowIndex) {
        HashMultimap<String, String> multiMap = HashMultimap.create();
        Map<String, String[]> scopeMap = new HashMap<>(16);
        for (String dimNumber : dimensionNumList) {
            // The entity dimension is never part of the scope.
            if ("Entity".equals(dimNumber)) {
                continue;
            }
            if (!indexmap.containsKey(dimNumber)) {
                continue;
            }
            Integer colIndex = indexmap.get(dimNumber);
            Cell cell = effectiveSheet.getCell(rowIndex, colIndex);
            String memNumber = String.valueOf((Object) cell.getUserObject("membnumber"));
            // 调整包含的维度
            if (!StringUtils.isEmpty(dimNumber) && ConvertScopeUtil.isIncludeDim4Adjust(dimNumber)
                    // 自定义维度
                    || "bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber))
                    // 不在NOT_DIMENSION中，且不以rate、credit、debit开头
                    && !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate") && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit")) {
                multiMap.put(dimNumber, memNumber);
            }
        }

        // 处理多值维度
        multiMap.asMap().forEach((key, value) -> {
            // HashMultimap keeps each member number once per dimension, and the array order is not
            // defined.
            String[] ss = scopeMap.put(key, value.toArray(new String[0]));
        });
        return scopeMap;
    }


}
