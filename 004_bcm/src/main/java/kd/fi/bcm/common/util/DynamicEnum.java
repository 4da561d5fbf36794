/*
 * Consumer that turns each [caption, value] string pair into a ComboItem and appends it to the
 * list given at construction.
 */
package kd.fi.bcm.common.util;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;

/*
 * 动态枚举，扩展Consumer接口
 */
public class DynamicEnum implements Consumer<String[]>{
	
	private List<ComboItem> comboItems;
	
	public DynamicEnum(List<ComboItem> items) {
		// The caller's list is kept, so the items accepted later appear in it.
		this.comboItems = items;
	}

	@Override
	public void accept(String[] t) {
		// caption，value
		String key = t[0];
		String value = t[1];
		// The caption is tagged with the current language.
		LocaleString caption = new LocaleString(Lang.get().toString(), key);
		comboItems.add(new ComboItem(caption, value));
		
	}

}
