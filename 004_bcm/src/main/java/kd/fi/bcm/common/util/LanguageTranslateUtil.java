/*
 * Builds multilingual text for Simplified Chinese, English and Traditional Chinese. getValue
 * fetches the prompt word for each of the three languages through getTranslate, then packs them
 * into a LocaleString through getName. mapToLocaleString copies any map keyed by locale code into
 * a LocaleString.
 */
package kd.fi.bcm.common.util;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;

public class LanguageTranslateUtil {

/**
 * 获取简体中文、英文、繁体中文的语言包
 */
    public static Map<Lang, String> getTranslate(String des,String resId,String projectNum){
        Map<Lang, String> langMap = Maps.newHashMapWithExpectedSize(4);
        langMap.put(Lang.zh_CN, PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_CN, projectNum));
        langMap.put(Lang.en_US, PromptWordCacheNew.getPromptWord(des, resId, Lang.en_US, projectNum));
        langMap.put(Lang.zh_TW, PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_TW, projectNum));
        return langMap;
    }

    /**
     * The name parameter is not read. Only the three language entries of trans are copied, keyed
     * by locale code, so a missing entry is stored as null.
     */
    public static Object getName(String name, Map<Lang, String> trans){
        LocaleString ls_name = new LocaleString();
        ls_name.put("zh_CN", trans.get(Lang.zh_CN));
        ls_name.put("en_US", trans.get(Lang.en_US));
        ls_name.put("zh_TW", trans.get(Lang.zh_TW));
        return ls_name;
    }

    public static Object getValue(String des, String resId, String projectNum) {
        Map<Lang, String> map = LanguageTranslateUtil.getTranslate(des, resId, projectNum);
        return LanguageTranslateUtil.getName(des, map);
    }
    
    public static LocaleString mapToLocaleString(Map<String, String> map) {
    	// A null or empty map gives an empty LocaleString, never null.
    	if (map == null || map.size() == 0) {
    		return new LocaleString();
    	}
    	LocaleString ls = new LocaleString();
    	Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
    	while (iterator.hasNext()) {
    		Map.Entry<String, String> entry = iterator.next();
    		ls.put(entry.getKey(), entry.getValue());
    	}
    	return ls;
    }
}
