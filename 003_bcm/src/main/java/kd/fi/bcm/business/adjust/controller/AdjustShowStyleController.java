/*
 * Sets the state of adjustment entry page controls by running chains of IAdjustStrategy objects
 * over control models. Each public method builds an AdjustStyleContext and fixes its data
 * permission. It then fills a strategy list for toolbar buttons, text inputs or common dimension
 * base-data fields. Every strategy checks every control in list order. Afterwards the toolbar or
 * text panel is refreshed. AdjustControlConstant supplies the controls for each page type: report,
 * paper template edit or list.
 */
package kd.fi.bcm.business.adjust.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.adjust.controller.model.BaseDataControlModel;
import kd.fi.bcm.business.adjust.controller.model.BtnControlModel;
import kd.fi.bcm.business.adjust.controller.model.TextControlModel;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustAttributeStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustConfigStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustFlowStatusStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustLinkSourceStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustListShowTypeStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustMutiCurrencyStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AdjustPaperTemplateStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.AfterCheckStrategy;
import kd.fi.bcm.business.adjust.controller.strategy.IAdjustStrategy;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.AdjustControlConstant;

/**
 * 调整分录显示样式控制
 *
 */
public class AdjustShowStyleController {


    /**
     * 调整分录界面显示样式控制
     */
    public static void refreshSpreadShowStyle(IFormView view, boolean hasDataPerm, boolean isLinkPage, final AdjustModel data) {
        // On a linkage page with link source id 0 the data permission is false whatever
        // hasDataPerm says.
        AdjustStyleContext context = new AdjustStyleContext(view, isLinkPage, data);
        //联动页面无联动来源时无数据权限
        if (isLinkPage && data.getLinkagelinksourceId() == 0L) {
            context.setDataPerm(false);
        } else {
            context.setDataPerm(hasDataPerm);
        }
        // 按钮控制
        refreshBtnShowStyle(context, AdjustControlConstant.ReportPage, (btn) -> {
            btn.add(new AdjustFlowStatusStrategy());
            btn.add(new AdjustAttributeStrategy());
            btn.add(new AdjustLinkSourceStrategy());
            btn.add(new AdjustMutiCurrencyStrategy());
            btn.add(new AdjustConfigStrategy());
        });
        //文本输入控制
        refreshTextShowStyle(context, AdjustControlConstant.ReportPage, (btnStrategys) -> {
            btnStrategys.add(new AdjustFlowStatusStrategy());
            btnStrategys.add(new AdjustMutiCurrencyStrategy());
            btnStrategys.add(new AdjustLinkSourceStrategy());
            btnStrategys.add(new AdjustAttributeStrategy());
            btnStrategys.add(new AdjustConfigStrategy());
            btnStrategys.add(new AfterCheckStrategy());
        });
        //基础资料控制
        refreshCommonEntryShowStyle(context, btnStrategys -> {
            btnStrategys.add(new AdjustFlowStatusStrategy());
            btnStrategys.add(new AfterCheckStrategy());
        });
    }

    /**
     * 底稿模板编辑界面显示样式控制
     *
     */
    public static void refreshPaperTemplateEditStyle(IFormView view, boolean hasDataPerm, final AdjustModel data) {
        AdjustStyleContext context = new AdjustStyleContext(view, false, data);
        context.setDataPerm(hasDataPerm);
        // 按钮控制
        refreshBtnShowStyle(context, AdjustControlConstant.PaperTemplateEditPage, e -> {
            e.add(new AdjustPaperTemplateStrategy());
            e.add(new AfterCheckStrategy());
        });
        //文本输入控制
        refreshTextShowStyle(context, AdjustControlConstant.PaperTemplateEditPage, e -> {
            e.add(new AdjustPaperTemplateStrategy());
            e.add(new AdjustMutiCurrencyStrategy());
            e.add(new AfterCheckStrategy());
        });
        //基础资料控制
        refreshCommonEntryShowStyle(context, e -> {
            e.add(new AdjustPaperTemplateStrategy());
            e.add(new AfterCheckStrategy());
        });
    }


    /**
     * 刷新调整分录列表页面控制
     */
    public static void refreshListShowStyle(IFormView view, Long modelId) {
        // This constructor sets no AdjustModel, so getAdjust returns null for strategies on the
        // list page, and data permission is forced to true.
        AdjustStyleContext context = new AdjustStyleContext(view, modelId);
        context.setDataPerm(true);
        List<IAdjustStrategy> btnStrategys = new ArrayList<>();
        btnStrategys.add(new AdjustConfigStrategy());
        btnStrategys.add(new AdjustListShowTypeStrategy());
        btnStrategys.add(new AfterCheckStrategy());
        // Repeats the refreshBtnShowStyle loop with a fixed list that already ends with
        // AfterCheckStrategy.
        AdjustControlConstant.getBtnControls(AdjustControlConstant.ListPage).forEach((key, type) -> {
            BtnControlModel btn = new BtnControlModel(key, type);
            btnStrategys.forEach(strategy -> {
                strategy.check(context, btn);
            });
        });
        context.getView().updateView("toolbarap");
    }



    /**
     * The consumer fills the list first and AfterCheckStrategy is always added last. A null
     * consumer leaves only AfterCheckStrategy.
     */
    private static void refreshBtnShowStyle(AdjustStyleContext context, Integer adjustControlType, Consumer<List<IAdjustStrategy>> func) {
        List<IAdjustStrategy> btnStrategys = new ArrayList<>();
        if (func != null) {
            func.accept(btnStrategys);
        }
        btnStrategys.add(new AfterCheckStrategy());
        AdjustControlConstant.getBtnControls(adjustControlType).forEach((key, type) -> {
            BtnControlModel btn = new BtnControlModel(key, type);
            btnStrategys.forEach(strategy -> {
                strategy.check(context, btn);
            });
        });
        // The toolbar is refreshed once, after every button has been checked.
        context.getView().updateView("toolbarap");
    }


    /**
     * Applies the strategies to each common dimension entry of the adjustment. Unlike the other
     * two refresh methods it updates no view.
     */
    private static void refreshCommonEntryShowStyle(AdjustStyleContext context, Consumer<List<IAdjustStrategy>> func) {
        List<IAdjustStrategy> btnStrategys = new ArrayList<>();
        if (func != null) {
            func.accept(btnStrategys);
        }
        context.getAdjust().getCommDimensionEntries().forEach(e -> {
            String propertyName = null;
            // bcm_mergenode maps to the entity property. Other names join the member entity number
            // and the dimension number with '_' and lowercase them with Locale.ENGLISH, so member
            // entity Mem and dimension Acc give "mem_acc" on any server locale.
            if (e.getNumber().equals("bcm_mergenode")) {
                propertyName = "entity";
            } else {
                propertyName = (e.getDimension().getMemberEntityNumber() + '_' + e.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
            }
            BaseDataControlModel base = new BaseDataControlModel(propertyName, e.getDimension());
            btnStrategys.forEach(strategy -> {
                strategy.check(context, base);
            });
        });
    }

    /**
     * Text controls are taken from AdjustControlConstant for the page type. No strategy is
     * appended here, so callers list AfterCheckStrategy themselves, and the text panel
     * flexpanelap2 is refreshed at the end.
     */
    private static void refreshTextShowStyle(AdjustStyleContext context, Integer adjustControlType, Consumer<List<IAdjustStrategy>> func) {
        List<IAdjustStrategy> btnStrategys = new ArrayList<>();
        if (func != null) {
            func.accept(btnStrategys);
        }
        AdjustControlConstant.getTextControls(adjustControlType).forEach((key, type) -> {
            TextControlModel btn = new TextControlModel(key, type);
            btnStrategys.forEach(strategy -> {
                strategy.check(context, btn);
            });
        });
        context.getView().updateView("flexpanelap2");
    }
}
