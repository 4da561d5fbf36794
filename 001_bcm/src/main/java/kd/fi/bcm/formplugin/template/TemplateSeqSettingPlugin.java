/*
 * Drives a dialog that edits the row-numbering setting of one data area in a spreadsheet template.
 * On open, it fills a combo with every data area, sorted top to bottom, and loads that area's
 * setting into a one-row entry grid. Switching areas first saves the old area's setting without
 * closing, then loads the new one. Confirm validates and writes the setting back into the shared
 * spread model, then notifies the parent page and closes. The combo stores a numeric key, not a
 * range, so every handler first maps that key back to a range through the "dataareamap" page cache
 * entry written at load time.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 序时簿设置
 */
public class TemplateSeqSettingPlugin extends AbstractTemplateBasePlugin implements BeforeF7SelectListener, SubPage {

    /**
     * Key of the entry grid that holds the setting; it has at most one row, because the add button
     * is disabled whenever a row exists.
     */
    private final static String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the fromarea field opens the list of existing settings, rather than accepting
        // typed input.
        this.addClickListeners("btn_cancel", "btn_confirm", "fromarea");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initSequenceInfo();
    }

    /**
     * Builds the area combo and pre-fills the grid from the "ps" position passed by the opener. It
     * must run before any handler that reads "dataareamap" from the page cache.
     */
    private void initSequenceInfo() {
        Map<String, String> map = new HashMap<>(16);
        String psJson = (String) this.getView().getFormShowParameter().getCustomParam("ps");
        PositionInfo ps = (PositionInfo) deSerializedBytes(psJson);
        ComboEdit comboEdit = (ComboEdit) this.getControl("dataarea");
        List<ComboItem> items = new ArrayList<>(10);
        // Sorting by the range's starting Y makes the combo keys follow sheet order. For example,
        // areas starting at rows 5, 2 and 9 get keys "1", "2" and "3" in the order row 2, row 5,
        // row 9.
        List<PositionInfo> positionInfoList = getSpreadModel().getAreaManager()
                .getPostionInfoSet().stream().sorted(Comparator.comparing(o -> new RangeModel(o.getAreaRange()).getY_start())).collect(Collectors.toList());
        List<String[]> keysAndValues = new ArrayList<>(10);
        int i = 1;
        int val = 1;
        // Keys are 1-based positions in the sorted list, kept as strings so they match the JSON
        // map read back later.
        for (PositionInfo e : positionInfoList) {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = e.getAreaRange();
            keysAndValue[1] = String.valueOf(i);
            map.put(keysAndValue[1], keysAndValue[0]);
            keysAndValues.add(keysAndValue);
            // Selects the opener's area; if no range matches, val stays 1 and the topmost area is
            // selected.
            if (ps.getAreaRange().equals(e.getAreaRange())) {
                val = i;
            }
            i++;
        }
        // Each [range, key] pair is passed to DynamicEnum, which was built on items, before items
        // becomes the combo's option list.
        keysAndValues.forEach(new DynamicEnum(items));
        comboEdit.setComboItems(items);
        // Keeps key-to-range lookups available to later handlers, which only see the combo key.
        this.getPageCache().put("dataareamap", SerializationUtils.toJsonString(map));
        this.getModel().setValue("dataarea", val);
        // 设置初始值

        if (ps.getSequenceInfo() != null) {
            this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("area", ps.getSequenceInfo().getSeqArea(), 0);
            this.getModel().setValue("isrecount", ps.getSequenceInfo().isRecount(), 0);
            this.getModel().setValue("initvalue", ps.getSequenceInfo().getInitvalue(), 0);
            if (ps.getSequenceInfo().getFromarea() != null) {
                this.getModel().setValue("fromarea", ps.getSequenceInfo().getFromarea().getSeqArea(), 0);
            }
            this.getModel().setValue("prefix", ps.getSequenceInfo().getPrefix(), 0);
            this.getModel().setValue("suffix", ps.getSequenceInfo().getSuffix(), 0);
            // Only one setting per area is allowed, so adding is blocked while a row exists.
            this.getView().setEnable(false, "bar-add");
            // Recount and continue-from are exclusive modes: recount uses initvalue, continue uses
            // fromarea, so the field the mode ignores is locked.
            if (ps.getSequenceInfo().isRecount()) {
                this.getView().setEnable(false, 0, "fromarea");
            } else {
                this.getView().setEnable(false, 0, "initvalue");
            }
        }

    }

    /**
     * Handles the grid toolbar: add creates the single row and locks adding; delete removes row 0
     * only when checkCanDelete allows it, then unlocks adding.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar-add":
                this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getView().setEnable(false, "bar-add");
                // A new row starts with fromarea locked, the same lock state as the recount branch
                // used when loading a stored setting.
                this.getView().setEnable(false, 0, "fromarea");
                break;
            case "bar-del":
                if (checkCanDelete()) {
                    this.getModel().deleteEntryRow(ENTRYENTITY, 0);
                    this.getView().setEnable(true, "bar-add");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletion needs exactly one selected row. It is refused when any area's setting continues
     * from a setting whose data area is the current one, because removing it would leave that
     * reference pointing at a deleted setting.
     */
    private boolean checkCanDelete() {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if (entryGrid.getSelectRows().length != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "TemplateSeqSettingPlugin_4", "fi-bcm-formplugin"));
            return false;
        }
        String dataareaKey = (String) this.getModel().getValue("dataarea");
        Map<String, String> dataareamap =
                (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("dataareamap"), Map.class);
        String dataarea = dataareamap.get(dataareaKey);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getSequenceInfo() != null
                    && positionInfo.getSequenceInfo().getFromarea() != null
                    && positionInfo.getSequenceInfo().getFromarea().getDataArea().equals(dataarea)) {
                // The message names the referencing area's data area, not the current one, so the
                // user knows which setting to change first.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该行次范围已被数据区域%s的行次设置引用，无法删除。",
                        "TemplateSeqSettingPlugin_5", "fi-bcm-formplugin"), positionInfo.getSequenceInfo().getDataArea()));
                return false;
            }
        }
        return true;
    }

    /**
     * The current range is resolved on every click, but only the fromarea case uses it.
     */
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String dataareaKey = (String) this.getModel().getValue("dataarea");
        Map<String, String> dataareamap =
                (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("dataareamap"), Map.class);
        String dataarea = dataareamap.get(dataareaKey);
        switch (key) {
            case "btn_confirm":
                save(false);
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            case "fromarea":
                this.openSeqAreaList(dataarea);
                break;
            default:
                break;
        }
    }

    /**
     * Gathers every existing setting across all areas and opens them in a modal list, together
     * with the current range. The selection comes back through closedCallBack under the "formArea"
     * action id.
     */
    private void openSeqAreaList(String dataarea) {
        List<SequenceInfo> list = Lists.newArrayListWithExpectedSize(16);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getSequenceInfo() != null) {
                list.add(positionInfo.getSequenceInfo());
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_template_seqarea_list");
        parameter.setCustomParam("data", toByteSerialized(list));
        parameter.setCustomParam("dataarea", dataarea);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "formArea");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Returns (true, null) when the setting may be saved, or (false, message) for the first failed
     * rule. An empty grid is valid and means the setting is to be removed.
     */
    private Pair<Boolean, String> checkSeqInfoValid(String dataarea) {
        // 处理序时簿行次信息
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (!entryEntity.isEmpty()) {
            String seqarea = (String) this.getModel().getValue("area");
            // Trimming here and in saveSeqSetting and isExitChange keeps validation, storage and
            // change detection working on the same text.
            seqarea = seqarea.trim(); //去除行次范围前后空格
            if (StringUtil.isEmptyString(seqarea)) {
                return Pair.onePair(false, ResManager.loadKDString("请选择有效的行次范围。", "TemplateSeqSettingPlugin_6", "fi-bcm-formplugin"));
            }
            // 验证行次范围有效性
            TemplateFloatUtil.checkCell(seqarea);
            // A single cell such as "A1" has no colon and is rejected; a range such as "A1:A5"
            // passes this check.
            String[] seqSplit = seqarea.split(":");
            if (seqSplit.length < 2) {
                return Pair.onePair(false, ResManager.loadKDString("请选择有效的行次范围。", "TemplateSeqSettingPlugin_6", "fi-bcm-formplugin"));
            }

            RangeModel seqRange = new RangeModel(seqarea);
            // 行次范围仅支持设置单列/单行类型
            if (seqRange.getY_start() != seqRange.getY_end() && seqRange.getX_start() != seqRange.getX_end()) {
                return Pair.onePair(false, ResManager.loadKDString("行次范围必须是单列/单行。", "TemplateSeqSettingPlugin_0", "fi-bcm-formplugin"));
            }
            RangeModel dataRange = new RangeModel(dataarea);
            // Per the branch comments, 1 means the range lies above or below the data area, 2
            // means it lies to the left or right, and anything else means they overlap.
            int direct = TemplateSeqUtil.getDirect(seqarea, dataarea);

            if (direct == 1) {
                // 行次范围在数据区域上下方
                if (seqRange.getX_start() != dataRange.getX_start() || seqRange.getX_end() != dataRange.getX_end()) {
                    return Pair.onePair(false, ResManager.loadKDString("行次范围必须与所选数据区域的列范围一致。", "TemplateSeqSettingPlugin_1", "fi-bcm-formplugin"));
                }
                if (seqRange.getY_start() != seqRange.getY_end()) {
                    return Pair.onePair(false, ResManager.loadKDString("行次范围设置在数据区域上下方时，只能为单行区域。", "TemplateSeqSettingPlugin_12", "fi-bcm-formplugin"));
                }
            } else if (direct == 2) {
                // 行次范围在数据区域左右侧
                if (seqRange.getY_start() != dataRange.getY_start() || seqRange.getY_end() != dataRange.getY_end()) {
                    return Pair.onePair(false, ResManager.loadKDString("行次范围必须与所选数据区域的行范围一致。", "TemplateSeqSettingPlugin_7", "fi-bcm-formplugin"));
                }
                if (seqRange.getX_start() != seqRange.getX_end()) {
                    return Pair.onePair(false, ResManager.loadKDString("行次范围设置在数据区域左右侧时，只能为单列区域。", "TemplateSeqSettingPlugin_13", "fi-bcm-formplugin"));
                }
            } else {
                return Pair.onePair(false, ResManager.loadKDString("行次范围与数据区域重合。", "TemplateSeqSettingPlugin_2", "fi-bcm-formplugin"));
            }

            // 行次范围不可以与浮动区域重合
            for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                // 查询数据区域
                if (positionInfo.getAreaRange().equals(dataarea)) {
                    for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                        if (ExcelUtils.isOverlap(basePoint.getDynaRange(), seqarea)) {
                            return Pair.onePair(false, ResManager.loadKDString("行次范围与浮动区域重合。", "TemplateSeqSettingPlugin_3", "fi-bcm-formplugin"));
                        }
                    }
                }
            }
            Boolean isrecount = (Boolean) this.getModel().getValue("isrecount");
            String fromarea = (String) this.getModel().getValue("fromarea");
            // Continue mode needs a source setting to count on from; recount mode needs a
            // non-negative start value instead.
            if (!isrecount && StringUtil.isEmptyString(fromarea)) {
                return Pair.onePair(false, ResManager.loadKDString("不重新计数时，延续自范围为必填项。", "TemplateSeqSettingPlugin_8", "fi-bcm-formplugin"));
            }
            if (isrecount) {
                if (this.getModel().getValue("initvalue") == null) {
                    return Pair.onePair(false, ResManager.loadKDString("重新计数时，起始值为必填项。", "TemplateSeqSettingPlugin_9", "fi-bcm-formplugin"));
                } else {
                    int initvalue = (int) this.getModel().getValue("initvalue");
                    if (initvalue < 0) {
                        return Pair.onePair(false, ResManager.loadKDString("起始值必须为非负整数。", "TemplateSeqSettingPlugin_10", "fi-bcm-formplugin"));
                    }
                }
            }
            // The pattern allows one or more letters, dots, underscores, hyphens or plus signs,
            // with no digits or spaces. "No." matches; "No1" does not.
            String regex = "^[a-zA-Z._\\-+]+$";
            Pattern pattern = Pattern.compile(regex);
            String prefix = (String) this.getModel().getValue("prefix");
            String suffix = (String) this.getModel().getValue("suffix");
            // An empty prefix or suffix is allowed and skips the pattern check.
            if (!StringUtil.isEmptyString(prefix)) {
                Matcher matcher = pattern.matcher(prefix);
                if (!matcher.matches()) {
                    return Pair.onePair(false, ResManager.loadKDString("自定义前缀和自定义后缀只允许输入字母、下划线、英文加号和减号、英文句号。", "TemplateSeqSettingPlugin_11", "fi-bcm-formplugin"));
                }
            }
            if (!StringUtil.isEmptyString(suffix)) {
                Matcher matcher = pattern.matcher(suffix);
                if (!matcher.matches()) {
                    return Pair.onePair(false, ResManager.loadKDString("自定义前缀和自定义后缀只允许输入字母、下划线、英文加号和减号、英文句号。", "TemplateSeqSettingPlugin_11", "fi-bcm-formplugin"));
                }
            }
        }
        return Pair.onePair(true, null);
    }

    /**
     * 保存序时簿设置
     */
    private void saveSeqSetting(String dataarea) {
        // Must run before the new setting is written; afterwards the model already matches the
        // form, and the template would not be flagged as modified.
        if (isExitChange()) {
            getSpreadModel().getBook().getSheet(0).putUserObject("templateisModified", true);
        }

        SequenceInfo sequenceInfo = null;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // An empty grid leaves sequenceInfo null, so the loop below clears the area's setting.
        if (!entryEntity.isEmpty()) {
            String seqarea = (String) this.getModel().getValue("area");
            seqarea = seqarea.trim();
            boolean isrecount = (boolean) this.getModel().getValue("isrecount");
            // When not recounting the start value was cleared, so an empty field is read as 0.
            int initvalue = getIntValue("initvalue");
            String prefix = (String) this.getModel().getValue("prefix");
            String suffix = (String) this.getModel().getValue("suffix");
            String fromareaStr = (String) this.getModel().getValue("fromarea");
            SequenceInfo fromArea = null;
            if (!StringUtil.isEmptyString(fromareaStr)) {
                // Links to the live SequenceInfo object of the source area, not a copy of its
                // range text; if no setting has that range, fromArea stays null.
                fromArea = findSeqInfoByArea(fromareaStr);
            }
            int direct = TemplateSeqUtil.getDirect(seqarea, dataarea);
            sequenceInfo = new SequenceInfo(dataarea, seqarea, isrecount, initvalue, fromArea, prefix, suffix, direct);
        }
        // Writes to every position whose range equals the chosen one, not just the first match.
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getAreaRange().equals(dataarea)) {
                positionInfo.setSequenceInfo(sequenceInfo);
            }
        }
        // 更新各数据区域的行次设置信息
        TemplateSeqUtil.updateSequenceInfo(getSpreadModel());
        // 更新数据的缓存区域
        cacheSpreadModel(getSpreadModel());
    }

    /**
     * 根据行次范围查找对应的行次设置信息
     */
    private SequenceInfo findSeqInfoByArea(String fromareaStr) {
        // Returns the first setting whose row-number range equals the text, in set iteration
        // order, or null when none matches.
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getSequenceInfo() != null && positionInfo.getSequenceInfo().getSeqArea().equals(fromareaStr)) {
                return positionInfo.getSequenceInfo();
            }
        }
        return null;
    }

    /**
     * 回调事件处理
     *
     * @param evt 回传事件
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "formArea":
                // A closed list returns null when nothing was chosen, which keeps the current
                // fromarea value.
                if (evt.getReturnData() != null) {
                    this.getModel().setValue("fromarea", evt.getReturnData(), 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs while the combo still holds the old key, so save(true) validates and stores the
     * outgoing area's setting before propertyChanged loads the new one. An invalid setting only
     * shows a tip here.
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        String propName = e.getProperty().getName();
        if ("dataarea".equals(propName)) {
            save(true);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equals("dataarea")) {
            // The new combo key is mapped to its range through the cached map, as elsewhere.
            String dataareaKey = e.getChangeSet()[0].getNewValue().toString();
            Map<String, String> dataareamap =
                    (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("dataareamap"), Map.class);
            String dataarea = dataareamap.get(dataareaKey);

            // The grid is cleared and adding unlocked before the new area's stored setting, if
            // any, is copied in.
            this.getModel().deleteEntryData(ENTRYENTITY);
            this.getView().setEnable(true, "bar-add");
            for (PositionInfo ps : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (ps.getAreaRange().equals(dataarea) && ps.getSequenceInfo() != null) {
                    boolean isRecount = ps.getSequenceInfo().isRecount();

                    // 处理序时簿行次信息
                    this.getModel().createNewEntryRow(ENTRYENTITY);
                    this.getModel().setValue("area", ps.getSequenceInfo().getSeqArea(), 0);
                    this.getModel().setValue("isrecount", isRecount, 0);
                    this.getModel().setValue("initvalue", ps.getSequenceInfo().getInitvalue(), 0);
                    if (ps.getSequenceInfo().getFromarea() != null) {
                        this.getModel().setValue("fromarea", ps.getSequenceInfo().getFromarea().getSeqArea(), 0);
                    }
                    this.getModel().setValue("prefix", ps.getSequenceInfo().getPrefix(), 0);
                    this.getModel().setValue("suffix", ps.getSequenceInfo().getSuffix(), 0);
                    this.getView().setEnable(false, "bar-add");

                    // 处理分录控件锁定
                    if (isRecount) {
                        this.getModel().setValue("fromarea", null, 0);
                        this.getView().setEnable(Boolean.FALSE, 0, "fromarea");
                        this.getView().setEnable(Boolean.TRUE, 0, "initvalue");
                    } else {
                        this.getModel().setValue("initvalue", null, 0);
                        this.getView().setEnable(Boolean.TRUE, 0, "fromarea");
                        this.getView().setEnable(Boolean.FALSE, 0, "initvalue");
                    }
                }
            }
        } else if (key.equals("isrecount")) {
            // Toggling recount swaps which of fromarea and initvalue is editable and clears the
            // one being disabled.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            if (newValue) {
                // 重新计数框选中
                this.getModel().setValue("fromarea", null);
                this.getView().setEnable(Boolean.FALSE, 0, "fromarea");
                this.getView().setEnable(Boolean.TRUE, 0, "initvalue");
            } else {
                // 重新计数框取消
                this.getModel().setValue("initvalue", null);
                this.getView().setEnable(Boolean.TRUE, 0, "fromarea");
                this.getView().setEnable(Boolean.FALSE, 0, "initvalue");
            }
        }
    }

    /**
     * Answer to the unsaved-changes prompt raised in beforeClosed. Yes runs a full save, which
     * closes only if validation passes. No sets the isFromSave flag, so the following close skips
     * the prompt.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("close_save_comfirm".equals(key)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                this.save(false);
            } else {
                this.getPageCache().put("isFromSave", "true");
                // 前台关闭即可，不需要保存单据
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The isFromSave flag marks a close already approved by a save or by a No answer.
        // Otherwise, pending changes cancel the close and ask first.
        if (this.getPageCache().get("isFromSave") == null && isExitChange()) {
            this.getView().showConfirm(
                    ResManager.loadKDString("界面数据发生了变化，是否进行保存？", "TemplateEditPlugin_9", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_comfirm", this));
            e.setCancel(true);
        } else {
            // Clearing the flag keeps a later close from silently skipping the prompt.
            this.getPageCache().remove("isFromSave");
        }
    }

    /**
     * 界面数据与序时簿信息是否发生变化
     */
    private boolean isExitChange() {
        // Compares the grid with the setting stored for the current area, field by field, and
        // returns true at the first difference.
        String dataareaKey = (String) this.getModel().getValue("dataarea");
        Map<String, String> dataareamap =
                (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("dataareamap"), Map.class);
        String dataarea = dataareamap.get(dataareaKey);
        // 用户查找序时簿配置信息
        Optional<PositionInfo> optional = getSpreadModel().getAreaManager().getPostionInfoSet().stream().
                filter(e -> e.getAreaRange().equals(dataarea)).findAny();
        SequenceInfo oldSequenceInfo = null;
        if (optional.isPresent()) {
            oldSequenceInfo = optional.get().getSequenceInfo();
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (!entryEntity.isEmpty()) {
            if (oldSequenceInfo == null) {
                return true;
            }

            boolean isrecount = (boolean) this.getModel().getValue("isrecount");
            String seqarea = getStringValue("area");
            seqarea = seqarea.trim();
            if (!StringUtils.equals(oldSequenceInfo.getSeqArea(), seqarea)) {
                return true;
            }

            if (oldSequenceInfo.isRecount() != isrecount) {
                return true;
            }
            // A stored null start value is read as 0, matching getIntValue's treatment of an empty
            // field, so an untouched empty field is not reported as a change.
            int initValue = Objects.isNull(oldSequenceInfo.getInitvalue()) ? 0 : oldSequenceInfo.getInitvalue();
            if (initValue != getIntValue("initvalue")) {
                return true;
            }
            // fromarea is compared only in continue mode, because recount mode clears it.
            if (!isrecount) {
                String fromareaStr = getStringValue("fromarea");
                String oldFromarea = null;
                if (oldSequenceInfo.getFromarea() != null) {
                    oldFromarea = oldSequenceInfo.getFromarea().getSeqArea();
                }
                if (!StringUtils.equals(oldFromarea, fromareaStr)) {
                    return true;
                }
            }
            // Null and empty stored prefixes are both read as "", matching getStringValue. For
            // example, a stored null and an empty field compare as equal.
            String prefix = StringUtils.isNotEmpty(oldSequenceInfo.getPrefix()) ? oldSequenceInfo.getPrefix() : "";
            if (!StringUtils.equals(prefix, getStringValue("prefix"))) {
                return true;
            }
            String suffix = StringUtils.isNotEmpty(oldSequenceInfo.getSuffix()) ? oldSequenceInfo.getSuffix() : "";
            if (!StringUtils.equals(suffix, getStringValue("suffix"))) {
                return true;
            }
            // Direction is recomputed from the form's range against the stored data area, so
            // moving the range to another side of the area counts as a change.
            int direct = TemplateSeqUtil.getDirect(seqarea, oldSequenceInfo.getDataArea());
            if (oldSequenceInfo.getDirect() != direct) {
                return true;
            }
        } else {
            // With no row in the grid, a change exists only if a stored setting would be removed.
            return !Objects.isNull(oldSequenceInfo);
        }
        return false;
    }

    private int getIntValue(String key) {
        Object value = this.getModel().getValue(key);
        // Any non-Integer value, including null, is read as 0.
        return value instanceof Integer ? (int) this.getModel().getValue(key) : 0;
    }

    private String getStringValue(String key) {
        Object value = this.getModel().getValue(key);
        if (Objects.isNull(value)) {
            // Null is turned into "" so StringUtils.equals comparisons treat empty and missing
            // alike.
            return "";
        }
        return value.toString();
    }

    /**
     * 保存序时簿设置、并设置填报状态信息
     */
    private void save(boolean isFromProChange) {
        String dataareaKey = (String) this.getModel().getValue("dataarea");
        Map<String, String> dataareamap =
                (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get("dataareamap"), Map.class);
        String dataarea = dataareamap.get(dataareaKey);
        Pair<Boolean, String> result = this.checkSeqInfoValid(dataarea);
        if (result.p1) {
            this.saveSeqSetting(dataarea);
            // 非属性变更触发时通知父页面并关闭
            if (!isFromProChange) {
                // The flag lets beforeClosed skip its prompt, since the changes were just saved.
                this.getPageCache().put("isFromSave", "true");
                // Sends the updated spread model to the parent page under the "changeSeq" command
                // so the parent can pick up the new settings.
                CommandParam com = new CommandParam("bcm_template_seqsetting", null, "changeSeq", getSpreadModel());
                sendMsg(this.getView(), com);
                this.getView().close();
            }
        } else {
            // On failure the dialog stays open and shows the first rule that failed.
            this.getView().showTipNotification(result.p2);
        }
    }
}
