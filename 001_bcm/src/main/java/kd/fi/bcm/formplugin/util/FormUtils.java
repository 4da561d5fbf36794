/*
 * Two small form helpers: one fills a combo box from title and value pairs, the other climbs
 * parent views to the topmost view.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class FormUtils {

    /** 以 {标题, 值} 数组设置下拉框选项 */
    public static void customDynamicEnum(List<String[]> titlesAndValues, ComboEdit comboEdit) {
        List<ComboItem> items = new ArrayList<>(titlesAndValues.size());
        for (String[] titleAndValue : titlesAndValues) {
            // Each array needs at least two entries, title at index 0 and value at index 1; any
            // further entries are ignored.
            items.add(new ComboItem(new LocaleString(titleAndValue[0]), titleAndValue[1]));
        }
        comboEdit.setComboItems(items);
    }

    /** 沿父页面上溯到最顶层页面（主页） */
    public static IFormView findHomePage(IFormView view) {
        IFormView home = view;
        // Returns null for a null view; otherwise stops at the first view that has no parent.
        while (home != null && home.getParentView() != null) {
            home = home.getParentView();
        }
        return home;
    }
}
