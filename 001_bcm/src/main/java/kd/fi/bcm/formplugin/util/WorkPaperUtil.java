/*
 * Supports working paper templates. It expands row-dimension members by range into single members,
 * lists preset columns not yet added, and rewrites column numbers inside column formulas.
 * COL_TOKEN is the shared pattern, also used by WpFormulaUtil, that finds column numbers, each
 * optionally followed by an @ suffix.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.formplugin.workingpaper.model.AbstractColumn;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;

/** 底稿模板：行维成员展开、列公式中列编码的替换 */
public class WorkPaperUtil {

    /** 列编码（可带 @原编码 后缀） */
    static final Pattern COL_TOKEN = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)(@[A-Za-z0-9_]*)?");

    /** 行维设置的成员按范围展开为成员列表，范围为本身（10）的成员原样保留 */
    public static List<Member> analyzRowEntryMember(RowDimensionEntry entry, long modelId) {
        List<Member> result = new ArrayList<>(16);
        for (Member member : entry.getMembers()) {
            // Members without a dimension cannot be expanded, so they are kept as given.
            if (member.getScope() == 10 || member.getDimension() == null) {
                result.add(member);
                continue;
            }
            // Output order follows the entry's members, with each expansion placed where its
            // source member stood.
            for (DynamicObject dy : QueryMemberDetailsHelper.queryMemberByRange(member.getDimension().getMemberEntityNumber(),
                    member.getId(), member.getScope(), String.valueOf(modelId), DetailTypeEnum.OTHERS)) {
                Member one = new Member();
                one.setId(dy.getLong("id"));
                one.setNumber(dy.getString("number"));
                one.setName(dy.getString("name"));
                one.setDimension(member.getDimension());
                // Expanded members get scope 10, so a second pass keeps them unchanged.
                one.setScope(10);
                result.add(one);
            }
        }
        return result;
    }

    /** 预置底稿列中尚未加入的列 */
    public static List<WorkPaperTypeEnum> filterPreWorkEnum(List<Column4Cache> columns) {
        // Columns are matched by number, and the preset order is kept.
        Set<String> used = columns.stream().map(AbstractColumn::getNumber).collect(Collectors.toSet());
        List<WorkPaperTypeEnum> result = new ArrayList<>(WorkPaperTypeEnum.values().length);
        for (WorkPaperTypeEnum e : WorkPaperTypeEnum.values()) {
            if (!used.contains(e.getNumber())) {
                result.add(e);
            }
        }
        return result;
    }

    /** 公式中的列编码按 旧编码 -> 新编码 一次替换（保留 @ 后缀），结果写入 sb */
    public static void replaceFormulaNumber(StringBuilder sb, String formula, Map<String, String> numberMap) {
        Matcher m = COL_TOKEN.matcher(formula);
        int last = 0;
        while (m.find()) {
            // Only group 1 is looked up, so the suffix stays. With map {c1:c9}, "c1@x+c2" becomes
            // "c9@x+c2". Each token is replaced at most once, so the swap map {a:b, b:a} turns
            // "a+b" into "b+a".
            String number = numberMap.get(m.group(1));
            if (number != null) {
                sb.append(formula, last, m.start(1)).append(number);
                last = m.end(1);
            }
        }
        // Copies the tail after the last replacement. With no replacement, the whole formula is
        // appended.
        sb.append(formula.substring(last));
    }

    /** 去掉公式中列编码的 @ 后缀，结果写入 sb */
    public static void setFormula(StringBuilder sb, String formula) {
        // For example, "c1@old+c2" becomes "c1+c2".
        sb.append(formula.replaceAll("@[A-Za-z0-9_]*", ""));
    }
}
