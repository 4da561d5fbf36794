/*
 * Two refusals on the entry page of a never-saved offset draft, each run through
 * J13OffsetSheetsTest.offsetDraft and judged only by the last tip the page prints.
 */
package kd.fi.bcm.j08;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J13 RptAdjustOffsetPlugin: currency actions on the entry page of an unsaved draft (J13OffsetSheetsTest.offsetDraft). */
class J13OffsetConvertTest {

    /** A currency picked for conversion where no currency is set up for the entry's organisation and business type: refused with the tip. */
    @Test
    void conversionWithoutACurrencySetUpIsRefused() throws Exception {
        // The multiplecurrency parameter turns conversion on, and the closed step answers the
        // currency dialog with member 1801. The page must stop with the tip instead of writing
        // converted values to the sheet.
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), "param:multiplecurrency=\"1\"",
                "closed:btn_cvtcurrencyset=record:bcm_currencymembertree:1801");
        assertTrue(out.endsWith("\nshowTipNotification: 未通过表所属组织和业务类型找到对应的币别，请在“调整抵销分录列表-分录折算设置”中进行配置。\n"), out);
    }

    /** btn_adddiffentry on a draft never saved: no rate difference is worked out, the tip names the likely causes. */
    @Test
    void rateDifferenceOfAnUnsavedDraftIsRefused() throws Exception {
        // With no save step, the draft has no stored entry to update, so the page must refuse
        // rather than add a rate-difference line.
        String out = J13OffsetSheetsTest.offsetDraft(J13OffsetSheetsTest.model1001(), "item:btn_adddiffentry");
        assertTrue(out.endsWith("\nshowTipNotification: 分录更新汇差失败，可能原因 ： 1.分录不存在 2.分录已被删除 3.分录不支持汇率差折算。\n"), out);
    }
}
