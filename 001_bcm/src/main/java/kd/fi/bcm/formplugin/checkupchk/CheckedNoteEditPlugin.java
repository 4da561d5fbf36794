/*
 * A form plugin for viewing and editing the note on checked reports, one report at a time. On
 * creation it queries reports using the "filter" custom parameter and keeps those whose check
 * formula setting is enabled. It caches their ids under IDS as the order for previous and next,
 * then shows the report named by the "id" parameter. CURIDS always holds the id of the report on
 * screen; itemClick and confirmCallBack read both cache entries to move along the list. When the
 * note has changed, a confirmation prompt interrupts navigation. Saving writes the note and
 * recomputed result type to every report with the same key and formulas, and upserts note entries
 * per dimension combination in one transaction.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.chkcheck.util.FormulaAnalyseUtil;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description: 已检批注修改
 */
public class CheckedNoteEditPlugin extends AbstractBaseFormPlugin{

    /**
     * Page-cache key for the JSON list of report ids the user steps through, in the sort order of
     * the creation query.
     */
    private static final String IDS = "ids";
    /**
     * Page-cache key for the id of the report currently shown, written by loadPage as a decimal
     * string.
     */
    private static final String CURIDS = "curids";
    
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, toolbar clicks would never reach itemClick.
        addItemClickListeners("toolbarap");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        QFilter filter = ReportListUtil.fromJsonArrayToQFilter((JSONArray) getFormCustomParam("filter"));
        // The sort is org name ascending, result type descending, then formula number. This
        // becomes the previous/next order, because the kept ids are taken from docs in sequence.
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_chkreport", "id,org.name,chkresulttype,chkformula.id,chkformula.number", new QFilter[] { filter }, "org.name asc,chkresulttype desc,chkformula.number");  
        // 只保留启用的检查公式对应的报告
        List<Long> chkSettingIds = docs.stream().map(report -> report.getLong("chkformula.id")).collect(Collectors.toList());
        // When no report matches, IDS is never written. itemClick then ignores every button, save
        // and quit included, because its whole switch depends on the cached list.
        if (CollectionUtils.isNotEmpty(chkSettingIds)) {
            Set<Long> enableSetting = new HashSet<>();
            // The "in" filter takes the full id list, and duplicate ids from several reports on
            // one setting do no harm.
            DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting", "id,status", new QFBuilder("id", "in", chkSettingIds).toArray());
            chkSetting.stream()
                    .filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
                    .forEach(set -> enableSetting.add(set.getLong("id")));
            // Only reports whose setting status string equals the enable index are kept. For
            // example, report A on an enabled setting and report B on a disabled one give ids [A].
            if (CollectionUtils.isNotEmpty(enableSetting)) {
                List<DynamicObject> afterReports = docs.stream()
                        .filter(chk -> enableSetting.contains(chk.getLong("chkformula.id")))
                        .collect(Collectors.toList());
                List<Long> ids = new ArrayList<>(10);
                for (DynamicObject obj : afterReports) {
                    ids.add(obj.getLong("id"));
                }
                // The list is stored only when at least one setting is enabled.
                getPageCache().put(IDS, SerializationUtils.toJsonString(ids));
            }
        }

        // 加载检查单数据
        if (getFormCustomParam("id") != null) {
            // The cast unboxes the custom parameter, so it must arrive as a Long, or a
            // ClassCastException results.
            long reportid = (long) getFormCustomParam("id");
            try {
                loadPage(reportid);
            } catch (KDBizException ex) {
                this.getView().showMessage(ex.getMessage());
                // A missing report shows its message and closes the form instead of leaving it
                // half filled.
                this.getView().close();
            }
        }
        
        // The flag is compared as the string "true"; any other value or absence leaves save
        // enabled.
        if ("true".equals(getFormCustomParam("isContainReadOnlyOrg"))) {
        	this.getView().setEnable(Boolean.valueOf(false), new String[] {"bar_save"});
        }
    }
    
    
    /**
     * Fills the header, formula and result fields from the report and its check formula setting.
     * It clears the note dirty flag, records the id under CURIDS, and puts both objects in
     * ThreadCache under "chkreport" and "chkset". It throws KDBizException when the report no
     * longer exists.
     */
    protected void loadPage(long reportid) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(reportid, "bcm_chkreport");
        // A null from the cached load means the report was deleted, which produces the
        // refresh-the-list message.
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString("报告已经被删除，请刷新列表后重试。",
                    "CheckedNoteEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        getModel().setValue("chkresulttype", obj.getString("chkresulttype"));
        getModel().setValue("number", obj.getString("chkformula.number"));
        getModel().setValue("name", obj.getString("chkformula.name"));

        DynamicObject setobj = BusinessDataServiceHelper.loadSingle(obj.getString("chkformula.id"),
                "bcm_chkformulasetting");
        String left = "";
        String right = "";
        // Each side's template is translated with the report's model id and argument 1; an empty
        // side stays "".
        if (StringUtils.isNotEmpty(setobj.getString(("lformulatemp")))) {
            left = ChkFormulaServiceHelper.tranFormulas(setobj.getString("lformulatemp"), obj.getLong("model.id"), 1);
        }
        if (StringUtils.isNotEmpty(setobj.getString("rformulatemp"))) {
            right = ChkFormulaServiceHelper.tranFormulas(setobj.getString("rformulatemp"), obj.getLong("model.id"), 1);
        }
        // The display formula is left + operator name + right. When comparetype matches no enum
        // entry, the two sides are simply joined.
        if (CHKTypeEnum.getCHKTypeEnumByIndex(setobj.getInt("comparetype")) != null) {
            getModel().setValue("formula",
                    left + CHKTypeEnum.getCHKTypeEnumByIndex(setobj.getInt("comparetype")).getName() + right);
        } else {
            getModel().setValue("formula", left + right);
        }

        // 带括号的检查结果
        Map<String, String> resultmap = FormulaAnalyseUtil.packFormulaResult(obj.getString("resultmap"));
        // A side stored in the report's resultmap wins. Only a missing side is rebuilt from the
        // raw result and full formula through addBracket.
        if (resultmap.get("left") == null) {
            String leftF = obj.getString("fulllformula");
            getModel().setValue("leftresult", addBracket(obj.getString("leftresult"), leftF));
        } else {
            getModel().setValue("leftresult", resultmap.get("left"));
        }

        if (resultmap.get("right") == null) {
            String rightF = obj.getString("fullrformula");
            getModel().setValue("rightresult", addBracket(obj.getString("rightresult"), rightF));
        } else {
            getModel().setValue("rightresult", resultmap.get("right"));
        }

        // Both values are formatted by change2QuantileValueNoEndZero, which drops trailing zeros.
        getModel().setValue("result",
                NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("calcresultexpr")));
        getModel().setValue("allowamount",
                NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("chkformula.allowamount")));
        getModel().setValue("note", obj.getString("note"));
        // Setting the note field counts as a change, so the flag is reset. A freshly loaded note
        // must not trigger the save prompt on previous, next or quit.
        this.getControl("note").getModel().setDataChanged(false);
        getPageCache().put(CURIDS, String.valueOf(reportid));

        ThreadCache.put("chkreport", obj);
        ThreadCache.put("chkset", setobj);
    }

    /**
     * Returns the abstract formula of the model with each operand key replaced by its formatted
     * value. Negative values are wrapped in parentheses, so "A+B" with A = "-5" and B = "3"
     * becomes "(formatted -5)+formatted 3".
     */
    private String addBracket(String result, String formula) {

        // 检查项公式为空、纯文本公式直接返回
        if (StringUtils.isEmpty(formula) || ChkCheckServiceHelper.isText(formula)) {
            return result;
        }

        // 将取数结果代入公式，负数加括号
        ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
        mapFormulaModel.init();

        String abstractF = mapFormulaModel.getAbstractFormula();

        for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
            String key = entry.getKey();
            StringBuilder formulaExpressinSb = new StringBuilder();
            String value = mapFormulaModel.get(key);
            if (NumberUtils.isNegativeNumber(value)) {
                formulaExpressinSb.append("(");
                formulaExpressinSb.append(NumberQuantileValueUtil.change2QuantileValue(value));
                formulaExpressinSb.append(")");
            } else {
                formulaExpressinSb.append(NumberQuantileValueUtil.change2QuantileValue(value));
            }

            // String.replace swaps every occurrence of the key in the abstract formula, not only
            // the first.
            abstractF = abstractF.replace(key, formulaExpressinSb);
        }

        return abstractF;
    }
    
    /**
     * Handles previous, next, save and quit. The position of CURIDS in the IDS list decides
     * whether previous or next can move. When the note is dirty, moving or quitting is deferred to
     * confirmCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (this.getPageCache().get("ids") != null) {
            List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get(IDS), List.class);
            long id = (long) SerializationUtils.fromJsonString(this.getPageCache().get(CURIDS), Long.class);
            int index = ids.indexOf(id);
            switch (itemKey) {
            case "bar_per":
                // index > 0 guarantees ids.get(index - 1) exists. A dirty note instead raises a
                // Yes/No prompt tagged "perOrSave" and returns without moving.
                if (index > 0) {
                    if (this.getControl("note").getModel().getDataChanged()) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("当前批注已改变，是否需要保存？", "CheckedNoteEditPlugin_5",
                                        "fi-bcm-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("perOrSave"));
                        return;
                    }
                    id = ids.get(index - 1);
                    loadPage(id);
                } else {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("已经到达第一条。", "CheckedNoteEditPlugin_1",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "bar_next":
                // index < size - 1 guarantees ids.get(index + 1) exists. For a three-id list, only
                // positions 0 and 1 can move forward.
                if (index < ids.size() - 1) {
                    if (this.getControl("note").getModel().getDataChanged()) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("当前批注已改变，是否需要保存？", "CheckedNoteEditPlugin_5",
                                        "fi-bcm-formplugin", new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("nextOrSave"));
                        return;
                    }
                    id = ids.get(index + 1);
                    loadPage(id);
                } else {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("已经到达最后一条。", "CheckedNoteEditPlugin_2",
                                    "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "bar_save":
                // Saves to the report recorded under CURIDS, which is the one currently shown.
                saveNote(id);
                break;
            case "bar_quit":
                // A dirty note raises a "quitOrSave" prompt instead of closing at once.
                if (this.getControl("note").getModel().getDataChanged()) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("当前批注已改变，是否需要保存？", "CheckedNoteEditPlugin_5",
                                    "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("quitOrSave"));
                    return;
                }
                this.getView().close();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Rejects an empty note on a force-passed report. Otherwise it sets the note, recomputes the
     * result type and builds note-info entries for every dimension combination in both formulas.
     * It writes everything in one transaction, then logs, clears the dirty flag and notifies.
     */
    private void saveNote(long id) {
        // 保存
        String note = this.getModel().getValue("note").toString();
        String number = this.getModel().getValue("number").toString();

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "bcm_chkreport");

        // A report whose stored result type is FORCEPASS must keep a non-empty note, and nothing
        // is written when it is empty.
        if (ChkResultTypeEnum.FORCEPASS.getIndex() == obj.getInt("chkresulttype") && StringUtils.isEmpty(note)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("强制通过的报告，批注不能为空。", "CheckedNoteEditPlugin_6", "fi-bcm-formplugin"));
            return;
        }
        obj.set("note", note);

        String left = obj.getString("fulllformula");
        String right = obj.getString("fullrformula");
        // obj is not saved directly. saveLinkReport reloads every report sharing its model,
        // formula, org, year, scenario, period and currency with identical full formulas, which
        // includes this report's own row, and writes the note there.
        setChkResultType(note, obj);
        
        // One dimension string is collected per V data-source call in either formula. The right
        // side is appended to the left, and repeated combinations are then dropped from the list.
        List<String> list = getDimCom(left);
        list.addAll(getDimCom(right));
        list = list.stream().distinct().collect(Collectors.toList());
        // Loads existing note-info rows of the current model whose dimension string is one of the
        // collected combinations.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chknoteinfo", "id,note.name,note.description,note.type,dimensionstr", new QFilter[]{
                new QFilter("model","=",this.getModelId()),
                new QFilter("dimensionstr","in",list)
        });
        List<DynamicObject> saveObj = new ArrayList<>();
        if(objs!=null && objs.length>0) {
            for(DynamicObject notes:objs) {
                DynamicObjectCollection cols = notes.getDynamicObjectCollection("note");
                // The entry name is the localized prefix plus the formula number. It is what
                // identifies this check formula's entry among other entries on the same row.
                String name = String.format(ResManager.loadKDString("勾稽批注%s", "CheckedNoteEditPlugin_3", "fi-bcm-formplugin"), number);
                DynamicObject item = new DynamicObject(cols.getDynamicObjectType());
                // An existing entry with this name is reused. Otherwise the fresh item created
                // above is filled in, so each row keeps one entry per formula number.
                for(DynamicObject col:cols) {
                    if(name.equals(col.getString("name"))) {
                        item = col;
                        break;
                    }
                }
                // Removing and re-adding moves the entry to the end of the collection with the new
                // description and type "1".
                cols.remove(item);
                item.set("name", name);
                item.set("description", note);
                item.set("type", "1");
                cols.add(item);
                // Combinations that already have a row are dropped from the list. With list [D1,
                // D2] and only D1 stored, D1 is updated and D2 is created below.
                list.remove(notes.getString("dimensionstr"));
                saveObj.add(notes);
            }
        }
        List<DynamicObject> savenewObj = new ArrayList<>(list.size());
        
        // Each remaining combination gets a new row for the model holding a single note entry.
        for(String dimstr:list) {
            DynamicObject newobj = BusinessDataServiceHelper.newDynamicObject("bcm_chknoteinfo");
            newobj.set("model", this.getModelId());
            newobj.set("dimensionstr", dimstr);
            DynamicObjectCollection cols = newobj.getDynamicObjectCollection("note");
            DynamicObject item = new DynamicObject(cols.getDynamicObjectType());
            item.set("name", String.format(ResManager.loadKDString("勾稽批注%s", "CheckedNoteEditPlugin_3", "fi-bcm-formplugin"), number));
            item.set("description", note);
            item.set("type", "1");
            cols.add(item);
            savenewObj.add(newobj);
        }
        
        // Linked reports, updated rows, new rows and the status recalculation commit together. Any
        // Throwable marks the rollback and is rethrown as KDBizException, so logging, flag reset
        // and the success message are skipped.
        try (TXHandle tx = TX.required()) {
            try {
                saveLinkReport(obj);
                SaveServiceHelper.save(saveObj.toArray(new DynamicObject[]{}));
                SaveServiceHelper.save(savenewObj.toArray(new DynamicObject[]{}));
                dealChkStatus(obj); //处理准备检查状态
            } catch (Throwable e) {
                tx.markRollback();
                log.error("save chkformulasetting note error :", e);
                throw new KDBizException(e.getMessage());
            }
        }
        

        writeLog(ResManager.loadKDString("修改批注", "CheckedNoteEditPlugin_8", "fi-bcm-formplugin"), String.format(
                ResManager.loadKDString("%1$s %2$s 修改批注成功", "CheckedNoteEditPlugin_7", "fi-bcm-formplugin"),
                obj.get("chkformula.number"), obj.get("chkformula.name")));
        this.getControl("note").getModel().setDataChanged(false);

        getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "CheckedNoteEditPlugin_4", "fi-bcm-formplugin"));
    }
    
    /**
     * Recalculates check status only when the formula's effect type is NoteAndReport. It passes
     * the model, the report's scenario, year and period, and the consolidation scheme from the
     * form parameters.
     */
    private void dealChkStatus(DynamicObject obj) {
        // 检查影响为批注和报告时，重新处理检查状态
        CHKCheckEffectEnum ce = CHKCheckEffectEnum.getCHKCheckEffectByIndex(obj.getString("chkformula.chkeffecttype"));
        if (CHKCheckEffectEnum.NoteAndReport == ce) {
            long senceId = obj.getLong("scenario.id");
            long yearId = obj.getLong("year.id");
            long periodId = obj.getLong("period.id");
            long cslschemeId = getCslschemeId();
            ChkCheckStatusHelper.dealChkStsAfterChangeReport(getModelId(), senceId, yearId, periodId,
                    cslschemeId, new DynamicObject[] { obj });
        }
    }
    
    private Long getCslschemeId() {
        // An absent cslschemeId parameter becomes 0.
        return this.getFormCustomParam("cslschemeId") == null ? Long.valueOf(0L) : LongUtil.toLong(this.getFormCustomParam("cslschemeId"));
    }
    
    /**
     * Rewrites chkresulttype only for formulas whose effect type is NoteAndReport; other effect
     * types leave it untouched. A non-empty note means PASS, while an empty note restores the
     * result the stored values give.
     */
    private void setChkResultType(String note, DynamicObject obj) {
        CHKCheckEffectEnum ce = CHKCheckEffectEnum.getCHKCheckEffectByIndex(obj.getString("chkformula.chkeffecttype"));
        if (CHKCheckEffectEnum.NoteAndReport == ce) {
            if (StringUtils.isEmpty(note)) {
                BigDecimal allowAmount = obj.getBigDecimal("chkformula.allowamount");
                // Without a calculated difference, the result depends only on leftresult being the
                // string "true".
                if (StringUtils.isEmpty(obj.getString("calcresultexpr"))) {
                    if (obj.getString("leftresult").equals("true")) {
                        obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                    } else {
                        obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                    }
                } else {
                    CHKTypeEnum compareType = CHKTypeEnum.getCHKTypeEnumByIndex(obj.getInt("chkformula.comparetype"));
                    BigDecimal calcresult = obj.getBigDecimal("calcresultexpr");
                    // A comparetype matching no enum entry makes requireNonNull throw
                    // NullPointerException.
                    switch (Objects.requireNonNull(compareType)) {
                    case EQUAL:
                        // EQUAL passes while |difference| ≤ |allowed amount|. For example, -3
                        // against an allowance of 5 passes, and 6 fails.
                        if (calcresult.abs().compareTo(allowAmount.abs()) > 0) {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                        } else {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                        }
                        break;
                    case NOT_EQUALS:
                        // The remaining cases compare the difference with zero and ignore the
                        // allowed amount. NOT_EQUALS passes on any non-zero difference.
                        if (calcresult.compareTo(BigDecimal.ZERO) != 0) {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                        } else {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                        }
                        break;
                    case LARGE_THAN:
                        if (calcresult.compareTo(BigDecimal.ZERO) > 0) {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                        } else {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                        }
                        break;
                    case LESS_THAN:
                        if (calcresult.compareTo(BigDecimal.ZERO) < 0) {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                        } else {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                        }
                        break;
                    case LARGE_EQUALS:
                        if (calcresult.compareTo(BigDecimal.ZERO) >= 0) {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                        } else {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                        }
                        break;
                    case LESS_EQUALS:
                        if (calcresult.compareTo(BigDecimal.ZERO) <= 0) {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
                        } else {
                            obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.UNPASS.getIndex()));
                        }
                        break;
                    default:
                        break;
                    }
                }

            } else {
                obj.set("chkresulttype", Integer.valueOf(ChkResultTypeEnum.PASS.getIndex()));
            }
        }
    }

    /**
     * Applies the note to every report with the same model, formula, org, year, scenario, period
     * and currency whose full left and right formulas equal this report's. Each match has its
     * result type recomputed from its own stored values before saving.
     */
    private void saveLinkReport(DynamicObject obj){
        QFilter qm = QFilter.of("model = ? and chkformula = ? and org =? and year =? and scenario =? and period=? and currency=?",
                new Object[] {obj.getLong("model.id"),obj.getLong("chkformula.id"),obj.getLong("org.id"),obj.getLong("year.id"),obj.getLong("scenario.id"),obj.getLong("period.id"),obj.getLong("currency.id")});
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport", "id,note,chkresulttype,fulllformula,fullrformula,chkformula.chkeffecttype,chkformula.comparetype,calcresultexpr,leftresult,chkformula.allowamount", new QFilter[]{qm});
        List<DynamicObject> edit = new ArrayList<>();
        if(objs!=null) {
            String comleft = obj.getString("fulllformula");
            String comright = obj.getString("fullrformula");
            for (DynamicObject chk : objs) {
                String left = chk.getString("fulllformula");
                String right = chk.getString("fullrformula");
                // Reports with the same key but a different formula text are left unchanged.
                if(comleft.equals(left) && comright.equals(right)){//左右公式相同的报告
                    edit.add(chk);
                }
            }
        }
        if(!edit.isEmpty()) {
            String note = obj.getString("note");
            edit.forEach(e->{
                e.set("note", note);
                setChkResultType(note, e);
            });
            SaveServiceHelper.save(edit.toArray(new DynamicObject[]{}));
        }

    }

    /**
     * Parses the formula and builds one dimension combination string per V call. Each parameter is
     * resolved from dimension short number to dimension number and paired with its member.
     */
    private List<String> getDimCom(String formula){
        if(StringUtils.isEmpty(formula)) return new ArrayList<>(1);
        List<String> list = new ArrayList<>(10);
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        // The placeholder is replaced by the parse result, and a parse failure is rethrown as
        // KDBizException carrying the message.
        Pair<String, List<IFormula>> pair = Pair.onePair(null,null);
        try {
            pair = parser.parse(formula, coder);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // A formula with no parsed functions yields no combinations.
        if (pair.p2 == null) return list;
        Map<String,String> map = new HashMap<>(16);
        for(IFormula f : pair.p2) {
            if (f.getName().equalsIgnoreCase("V")){//数据源
                for (int i = 0; i < f.getParamList().size(); i++) {
                    ParamItem pi = f.getParamList().get(i);
                    // Parameter text splits on ".", so "ACC.1001" gives short number "ACC" and
                    // member "1001". Parameters starting with "@TMP" are skipped.
                    String shortnumber = pi.toString().split("\\.")[0];
                    if(shortnumber.equals("@TMP"))continue;
                    String member = pi.toString().split("\\.")[1];
                    // Each parameter costs one query to map the short number to the dimension
                    // number in the current model.
                    DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter[]{
                            new QFilter("model","=",getModelId()),
                            new QFilter("shortnumber","=",shortnumber)
                    });
                    map.put(dim.getString("number"), member);
                }
                // The collected dimension-to-member map becomes a model-scoped combination, and
                // its string form is what note-info rows are matched on.
                DimensionCombination dimCombination = new DimensionCombination(getModelId());
                dimCombination.putAll(map);
                list.add(dimCombination.getDimensionCombineStr());
            }
        }
        return list;
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Both cache entries are read before the callback id is checked, so this runs for every
        // confirmation on the form.
        long id = (long) SerializationUtils.fromJsonString(this.getPageCache().get(CURIDS), Long.class);
        List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get(IDS), List.class);
        int index = ids.indexOf(id);
        if ("perOrSave".equals(callBackId) || "nextOrSave".equals(callBackId) || "quitOrSave".equals(callBackId)) {
            if (MessageBoxResult.Yes == mbce.getResult()) {
                saveNote(id);
            } else {
                if ("perOrSave".equals(callBackId)) {
                    id = ids.get(index - 1);
                    loadPage(id);
                } else if ("nextOrSave".equals(callBackId)) {
                    id = ids.get(index + 1);
                    loadPage(id);
                } else {
                    this.getView().close();
                }
            }
        }
    }
}
