/*
 * Builds multilingual text for the zh_CN, en_US and zh_TW languages, either from prompt-word
 * resources or from a plain map of locale codes to text. getValue chains the two helpers:
 * getTranslate fetches one string per language, and getName copies them into a LocaleString under
 * the matching locale codes.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;

public class LanguageUtil {

    public static Map<Lang,String> getTranslate(String des, String resId, String projectNum){
        Map<Lang,String> langMap = Maps.newHashMapWithExpectedSize(4);

        // Each language is looked up separately with the same description, resource id and project
        // number.
        langMap.put(Lang.zh_CN,PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_CN, projectNum));
        langMap.put(Lang.en_US,PromptWordCacheNew.getPromptWord(des, resId, Lang.en_US, projectNum));
        langMap.put(Lang.zh_TW,PromptWordCacheNew.getPromptWord(des, resId, Lang.zh_TW, projectNum));

        return langMap;
    }

    public static LocaleString getName(String name,Map<Lang, String> trans){

        LocaleString ls_name = new LocaleString();
        // The LocaleString keys are locale code strings, while the incoming map is keyed by Lang
        // values.
        ls_name.put("zh_CN", trans.get(Lang.zh_CN));
        ls_name.put("en_US", trans.get(Lang.en_US));
        ls_name.put("zh_TW", trans.get(Lang.zh_TW));

        return ls_name;
    }

    public static LocaleString getValue(String des, String resId, String projectNum){
        Map<Lang,String> map = getTranslate(des, resId, projectNum);
        return getName(des, map);
    }

    public static LocaleString mapToLocaleString(Map<String, String> map) {
        // Null and empty maps both give a new empty LocaleString.
        if (map == null || map.size() == 0)
            return new LocaleString();
        LocaleString ls = new LocaleString();
        for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> entry = iterator.next();
            // Each entry key is used directly as the locale code.
            ls.put(entry.getKey(), entry.getValue());
        }
        return ls;
    }
}
