/*
 * Records, per page, a control type for each button and text-field key, filled once by the static
 * block when the class loads. Pages are the three Integer row keys and control keys are the column
 * keys. Lookups go through the getters, which return row views, or through isBtnDataPermControl,
 * which treats every recorded button whose value is not 2 as under data-permission control. The
 * same key, such as btn_save, may sit in several pages with its own value per page.
 */
package kd.fi.bcm.common;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Map;

/**
 * 调整单控制参数指定
 *
 */
public class AdjustControlConstant {
    /**
     * Row keys for both tables; lookups rely on Integer equality, so any Integer with value 0, 1
     * or 2 selects the same page row.
     */
    public static final Integer ListPage = 0;
    public static final Integer ReportPage = 1;
    public static final Integer PaperTemplateEditPage = 2;

    // 页面 -> 控件标识 -> 控制类型；按钮中 2 表示不受数据权限控制
    private static final Table<Integer, String, Integer> btnControls = HashBasedTable.create();
    /**
     * Same page-by-key layout as the button table, but for text fields; values here are only 0 or
     * 1, and no list-page row is added.
     */
    private static final Table<Integer, String, Integer> textControls = HashBasedTable.create();

    static {
        // 列表按钮
        btnControls.put(ListPage, "btn_addbytmp", 1);
        // A repeated put for the same page and key would replace the earlier value, since the
        // table holds one value per cell.
        btnControls.put(ListPage, "btn_addnew", 1);
        btnControls.put(ListPage, "btn_delete", 0);
        btnControls.put(ListPage, "btn_save", 0);
        btnControls.put(ListPage, "btn_tempsave", 0);
        btnControls.put(ListPage, "btn_submit", 0);
        btnControls.put(ListPage, "btn_cancel_submit", 0);
        btnControls.put(ListPage, "btn_ratify", 0);
        btnControls.put(ListPage, "btn_cancel_ratify", 0);
        btnControls.put(ListPage, "btn_audit", 0);
        btnControls.put(ListPage, "btn_back", 0);
        btnControls.put(ListPage, "btn_autoaudit", 0);
        btnControls.put(ListPage, "btn_entrysearch", 1);
        btnControls.put(ListPage, "btn_sharefromother", 1);
        btnControls.put(ListPage, "btn_move", 1);
        btnControls.put(ListPage, "btn_elim", 1);
        btnControls.put(ListPage, "btn_copyfrom", 1);
        btnControls.put(ListPage, "btn_adddiffentry", 1);
        btnControls.put(ListPage, "btn_createlinkage", 1);
        btnControls.put(ListPage, "btn_gencontinue", 1);
        btnControls.put(ListPage, "btn_geninvelim", 1);
        btnControls.put(ListPage, "btn_batchgeninvelim", 1);
        btnControls.put(ListPage, "btn_normal_to_period", 1);
        btnControls.put(ListPage, "btn_normal_to_year", 1);
        btnControls.put(ListPage, "btn_continue_to_normal", 1);

        // Entries from here to the end of this group hold 2, so isBtnDataPermControl returns false
        // for them on the list page.
        btnControls.put(ListPage, "btn_detailed", 2);
        btnControls.put(ListPage, "btn_detail_link", 2);
        btnControls.put(ListPage, "btn_search", 2);
        btnControls.put(ListPage, "btn_invannacc", 2);
        btnControls.put(ListPage, "btn_export", 2);
        btnControls.put(ListPage, "btn_import", 2);
        btnControls.put(ListPage, "btn_catalog", 2);
        btnControls.put(ListPage, "adjustcvtsetting", 2);
        btnControls.put(ListPage, "showadjusttemplatelist", 2);
        btnControls.put(ListPage, "btn_checkTarLinkRepeat", 2);
        btnControls.put(ListPage, "btn_changeliststyle", 2);
        btnControls.put(ListPage, "btn_changeorgstyle", 2);
        btnControls.put(ListPage, "showoperlog", 2);
        // 编辑按钮
        btnControls.put(ReportPage, "btn_addentry", 0);
        btnControls.put(ReportPage, "btn_saveastmp", 1);
        btnControls.put(ReportPage, "btn_save", 0);
        btnControls.put(ReportPage, "btn_tempsave", 0);
        btnControls.put(ReportPage, "btn_submit", 0);
        btnControls.put(ReportPage, "btn_cancel_submit", 0);
        btnControls.put(ReportPage, "btn_ratify", 0);
        btnControls.put(ReportPage, "btn_cancel_ratify", 0);
        btnControls.put(ReportPage, "btn_audit", 0);
        btnControls.put(ReportPage, "btn_back", 0);
        btnControls.put(ReportPage, "btn_autoaudit", 0);
        btnControls.put(ReportPage, "btn_adddiffentry", 0);
        btnControls.put(ReportPage, "btn_layout", 0);
        btnControls.put(ReportPage, "btn_elim", 1);
        btnControls.put(ReportPage, "btn_continue", 1);

        btnControls.put(ReportPage, "btn_entrysearch", 2);
        btnControls.put(ReportPage, "btn_shareentrysearch", 2);
        // Unlike its neighbours on the report page, this key holds 1, so it stays under
        // data-permission control while btn_shareentrysearch does not.
        btnControls.put(ReportPage, "btn_sharesetting", 1);
        btnControls.put(ReportPage, "btn_inputmode", 2);
        btnControls.put(ReportPage, "dcsort", 2);
        btnControls.put(ReportPage, "cdsort", 2);
        btnControls.put(ReportPage, "btn_showmorecurrency", 2);
        btnControls.put(ReportPage, "btn_createlinkage", 1);
        btnControls.put(ReportPage, "btn_viewlinkage", 2);
        btnControls.put(ReportPage, "btn_viewadjust", 2);
        btnControls.put(ReportPage, "btn_export", 2);
        btnControls.put(ReportPage, "btn_group", 1);
        btnControls.put(ReportPage, "btn_autogroup", 1);
        btnControls.put(ReportPage, "btn_cleargroup", 1);
        btnControls.put(ReportPage, "btn_clearallgroup", 1);
        btnControls.put(ReportPage, "btn_normal_to_period", 1);
        btnControls.put(ReportPage, "btn_normal_to_year", 1);
        btnControls.put(ReportPage, "btn_continue_to_normal", 1);
        btnControls.put(ReportPage, "btn_recollectdata", 1);
        btnControls.put(ReportPage, "btn_checkTarLinkRepeat", 2);
        btnControls.put(ReportPage, "btn_attachment", 0);
        //格式设置
        btnControls.put(ReportPage, "btn_set_style", 3);
        // Value 3 is neither 0, 1 nor 2, yet isBtnDataPermControl still returns true for both
        // format keys because it excludes only 2.
        btnControls.put(ReportPage, "btn_display_set", 3);
        // 工作底稿
        btnControls.put(PaperTemplateEditPage, "btn_save", 0);
        // On the paper-template page only these five buttons are recorded; btn_group holds 0 here
        // but 1 on the report page.
        btnControls.put(PaperTemplateEditPage, "btn_layout", 0);
        btnControls.put(PaperTemplateEditPage, "btn_enable", 0);
        btnControls.put(PaperTemplateEditPage, "btn_disable", 0);
        btnControls.put(PaperTemplateEditPage, "btn_group", 0);

        // 工作底稿
        textControls.put(PaperTemplateEditPage, "name", 0);
        // Text-field entries for the paper-template page; the report page below shares most keys
        // but drops scenarioset, adds entity, cslscheme and linkinfo, and gives linkcreatetype 1
        // instead of 0.
        textControls.put(PaperTemplateEditPage, "number", 0);
        textControls.put(PaperTemplateEditPage, "journaltype", 0);
        textControls.put(PaperTemplateEditPage, "templatecatalog", 0);
        textControls.put(PaperTemplateEditPage, "description", 0);
        textControls.put(PaperTemplateEditPage, "permclass", 0);
        textControls.put(PaperTemplateEditPage, "balancetype", 0);
        textControls.put(PaperTemplateEditPage, "bussnesstype", 0);
        textControls.put(PaperTemplateEditPage, "linkcreatetype", 0);
        textControls.put(PaperTemplateEditPage, "scenarioset", 0);
        textControls.put(PaperTemplateEditPage, "businesstypetext", 1);
        textControls.put(PaperTemplateEditPage, "balancetext", 1);
        textControls.put(PaperTemplateEditPage, "multiplecurrencytext", 1);
        textControls.put(PaperTemplateEditPage, "foreigncurrencytext", 1);

        // 日记账模板
        textControls.put(ReportPage, "name", 0);
        textControls.put(ReportPage, "number", 0);
        textControls.put(ReportPage, "journaltype", 0);
        textControls.put(ReportPage, "templatecatalog", 0);
        textControls.put(ReportPage, "description", 0);
        textControls.put(ReportPage, "permclass", 0);
        textControls.put(ReportPage, "balancetype", 0);
        textControls.put(ReportPage, "bussnesstype", 0);
        textControls.put(ReportPage, "multiplecurrencytext", 1);
        textControls.put(ReportPage, "foreigncurrencytext", 1);
        textControls.put(ReportPage, "businesstypetext", 1);
        textControls.put(ReportPage, "entity", 1);
        textControls.put(ReportPage, "cslscheme", 1);
        textControls.put(ReportPage, "balancetext", 1);
        textControls.put(ReportPage, "linkcreatetype", 1);
        textControls.put(ReportPage, "linkinfo", 1);
    }

    /**
     * Returns the Guava row view for the page, a map of key to control type backed by the shared
     * static table; a page with no entries yields an empty map, not null, and writes into the
     * returned map change the table for all callers.
     */
    public static Map<String, Integer> getBtnControls(Integer srcPage) {
        return btnControls.row(srcPage);
    }

    /**
     * Works like getBtnControls over the text table; getTextControls(ListPage) gives an empty map
     * because no list-page text entries are recorded.
     */
    public static Map<String, Integer> getTextControls(Integer srcPage) {
        return textControls.row(srcPage);
    }

    /**
     * 是否是按钮数据权限控制
     */
    public static boolean isBtnDataPermControl(Integer srcPage, String btnKey) {
        // A missing page or key yields null, which the next line maps to false.
        Integer perm = btnControls.get(srcPage, btnKey);
        // For example, (ListPage, "btn_export") holds 2 and gives false, (ReportPage,
        // "btn_set_style") holds 3 and gives true, and (PaperTemplateEditPage, "btn_export") is
        // absent and gives false.
        return perm != null && perm != 2;
    }
}
