/*
 * Maps the simple names of the platform's field classes in two packages to their full class names,
 * and creates a new Field instance from a case-insensitive simple name. The map is built once,
 * when the lazily created singleton is constructed.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

/**
 * 反射所有bos字段类并定义各个字段的类型 过滤器
 * 
 */
public class BosFieldLoader {

	private Map<String, String> namesmap;

	/**
	 * The holder idiom builds INSTANCE on the first getInstance call, and the JVM's class
	 * initialization makes that happen once.
	 */
	private static class BosFieldLoaderHolder {
		private static final BosFieldLoader INSTANCE = new BosFieldLoader();
	}

	public static BosFieldLoader getInstance() {
		return BosFieldLoaderHolder.INSTANCE;
	}

	private BosFieldLoader() {
		loadField();
	}

	private void loadField() {
		String bos_CommonField_Class_Path = "kd.bos.metadata.entity.commonfield";
		String bos_BusinessField_Class_Path = "kd.bos.metadata.entity.businessfield";
		List<String> classnames = ClassUtil.getClazzName(bos_CommonField_Class_Path, true);
		classnames.addAll(ClassUtil.getClazzName(bos_BusinessField_Class_Path, true));
		namesmap = new HashMap<>(classnames.size());
		for (String name : classnames) {
			String[] ss = name.split("\\.");
			String key = ss[ss.length - 1];
			// Keys are lower-cased simple names; if both packages share a simple name, the
			// business-field class overwrites the common one because it is added later.
			namesmap.put(key.toLowerCase(Locale.ENGLISH), name);
		}
	}

	/**
	 * Example: "TextField" becomes "textfield" and is looked up, then the class is created through
	 * its no-arg constructor. An unknown name or a failed creation throws RuntimeException.
	 */
	public Field<?> getField(String fieldName) {
		String searchname = fieldName.toLowerCase(Locale.ENGLISH);
		String className = namesmap.get(searchname);
		if (className != null) {
			try {
				Field<?> field = (Field<?>) Class.forName(className).newInstance();
				return field;
			} catch (Exception e) {
				throw new RuntimeException(String.format("not support bos field type %s.", fieldName), e);
			}
		} else
			throw new RuntimeException(String.format("not support bos field type %s.", fieldName));
	}
}
