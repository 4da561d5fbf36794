/*
 * Builds the placeholder choices offered when writing task notice text, and later substitutes real
 * values for those placeholders. getNoticeDim reads the model's dimensions and returns a combo
 * item for each listed system dimension found, plus optionally three activity keys. Each item's
 * value is a 【@key】 token, and the method also returns a tip naming the supported placeholders.
 * getRealMessage scans the text for such tokens and replaces each one it can resolve from the
 * given parameters, leaving the rest untouched.
 */
package kd.fi.bcm.business.taskmanage.notice;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/**
 * <h3>任务管理通知内容辅助类</h3>
 */
public class TaskNoticeContentHelper {
    /**
     * The order of this list fixes the order of the combo items and of the names in the tip text.
     */
    public static final List<String>                          DimParam  = Lists.newArrayList(SysDimensionEnum.Entity.getShortnumber(), SysDimensionEnum.Scenario.getShortnumber(),
            SysDimensionEnum.Year.getShortnumber(), SysDimensionEnum.Period.getShortnumber());
    public static final String CACT = "CACT";
    public static final String PACT = "PACT";
    public static final String NACT = "NACT";
    public static final List<Pair<String, MultiLangEnumBridge>> ActParam = Lists.newArrayList(
            Pair.onePair(CACT, new MultiLangEnumBridge("当前活动", "TaskNoticeContentHelper_0", "fi-bcm-business")),
            Pair.onePair(PACT, new MultiLangEnumBridge("上一活动", "TaskNoticeContentHelper_1", "fi-bcm-business")),
            Pair.onePair(NACT, new MultiLangEnumBridge("下一活动", "TaskNoticeContentHelper_2", "fi-bcm-business")));

    public static Pair<List<ComboItem>, String> getNoticeDim(Long modelId, boolean act) {
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_dimension", "name,shortnumber", qf.toArray());
        // The map is keyed by short number; Collectors.toMap throws IllegalStateException if two
        // dimensions of the model share a short number.
        Map<String, String> map = dyns.stream().collect(Collectors.toMap(s -> s.getString("shortnumber"), s -> s.getString("name")));

        List<ComboItem> comboItems = Lists.newArrayList();
        List<String> tipsDim = Lists.newArrayList();
        for (String e : DimParam) {
            if (map.containsKey(e)) {
                // The caption shows both forms: name N and short number S give "【@N】：【@S】". The
                // stored value is only "【@S】", which is the token getRealMessage resolves.
                comboItems.add(new ComboItem(new LocaleString(dimFormat(map.get(e)) + "：" + dimFormat(e)), dimFormat(e)));
                tipsDim.add(dimFormat(map.get(e)));
            }
        }

        // Activity tokens use the fixed keys CACT, PACT and NACT, with localized captions.
        // getRealMessage resolves them only when messageParams holds those keys directly.
        if (act) {
            for (Pair<String, MultiLangEnumBridge> e : ActParam) {
                comboItems.add(new ComboItem(new LocaleString(dimFormat(e.p2.loadKDString()) + "：" + dimFormat(e.p1)), dimFormat(e.p1)));
                tipsDim.add(dimFormat(e.p2.loadKDString()));
            }
        }

        String tipsInfo = String.format(ResManager.loadKDString("说明：其中需按所选底稿内容解析成具体维度成员的请按特定格式填写，目前可支持：%s。",
                "TaskNoticeContentHelper_3", "fi-bcm-business", new Object[0]), String.join("、", tipsDim.toArray(new String[0])));
        return Pair.onePair(comboItems, tipsInfo);
    }

    private static String dimFormat(String value) {
        return String.format("【@%s】", value);
    }

    private static Matcher getContentMatcher(String content) {
        // By default Java's \w matches only ASCII letters, digits and underscore. So 【@S】 is
        // found, but a token with non-ASCII text inside is not.
        final Pattern VARIABLE_REGEX = Pattern.compile("\\【\\@\\w{1,}\\】");
        Matcher m = VARIABLE_REGEX.matcher(content);
        return m;
    }

    public static String getRealMessage(String content, Long modelId, Map<String, String> messageParams){
        Map<String, String> short2number = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        Matcher m = getContentMatcher(content);
        Map<String, String> replaceMap = new HashMap<>(8);

        while (m.find()) {
            // Drops the two leading characters 【@ and the closing 】, so "【@S】" yields "S".
            String originStr =  content.substring(m.start() + 2, m.end() - 1);
            String replacedStr = content.substring(m.start(), m.end());
            // For example, with short2number {S→Snum} and messageParams {Snum→V}, "【@S】" becomes
            // V. With messageParams {CACT→A}, "【@CACT】" finds no short number and becomes A
            // through the second branch.
            String number = short2number.get(originStr);
            // 映射码存在（普通维度和活动维度） | 编码存在（维度编码）
            if (number != null && messageParams.containsKey(number)) {
                replaceMap.put(replacedStr, messageParams.get(number));
            } else if(messageParams.containsKey(originStr)) {
                replaceMap.put(replacedStr, messageParams.get(originStr));
            }
        }

        // Replacing only after the scan keeps the matcher's offsets valid against the original
        // text. Each token is in the map once, and String.replace swaps every occurrence of it.
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            content = content.replace(entry.getKey(), entry.getValue());
        }
        return content;
    }
}
