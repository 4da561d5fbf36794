/*
 * Parses '$cur' offset expressions and moves a fiscal year or period member by that offset among
 * one model's leaf members, read from bcm_fymembertree and bcm_periodmembertree. The model is
 * resolved from a show number through MemberReader. getCurOffset extracts the signed offset that
 * getPeriodOrFyByOffset and getPeriodAndFyByOffset add to the index of the current member. The
 * single-dimension method clamps at the ends of its list, while the combined one wraps with
 * floorMod and walks year and period pairs in which adjustment periods count only for the years
 * listed in their useyear.
 */
package kd.fi.bcm.common.disclosure.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class DmPeriodAndFyUtil {

    private final static WatchLogger log= BcmLogFactory.getWatchLogInstance(DmPeriodAndFyUtil.class);

    /** 验证表达式 */
    public static Boolean validCur(String origin) {
        /** 取到要检验的公式 */
        String curcheck = origin;

        /** 设置正则 */
        String validcur = "^(\\d[\\+\\-]\\$cur)|(\\$cur[\\+\\-]\\d{1,})|\\$cur$";
        // matches() needs the whole string to fit one alternative, ignoring case: '$cur',
        // '$cur+12', '$cur-1', or a single digit, a sign and '$cur' such as '3-$cur'; '$cur+' and
        // '12+$cur' fail.
        Pattern pattern = Pattern.compile(validcur, Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(curcheck);
        if (!m.matches()) {
            return false;
        }
        return true;
    }

    /** 获取偏移量 */
    public static Object getCurOffset(String origin) {

        /** 取到要检验的公式 */
        String curcheck = origin;

        /** 设置正则 */
        String validcur = "[\\+|\\-]\\d{1,}";
        // The class [\\+|\\-] accepts '+', '|' or '-' followed by digits; the first such run is
        // parsed, so '$cur-3' gives -3 and '$cur+2' gives 2, while '3-$cur' has no digits after a
        // sign and gives null.
        Pattern pattern = Pattern.compile(validcur, Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(curcheck);

        /** 取第一个匹配 */
        if (m.find()) {
            String offset = m.group();
            return Integer.valueOf(offset);
        }
        return null;
    }

    /** 根据偏移量获取期间或者年份 */
    public static String getPeriodOrFyByOffset(String shownumber, String fyorperiod, String cur, Object offset) {
        // All member queries below are limited to this model's leaf members whose status is not
        // 'A'.
        String cubeNumber = MemberReader.findModelNumberByShowNum(shownumber);
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);

        QFilter qf1 = new QFilter("isleaf", "=", "1");
        QFilter qf2 = new QFilter("model.id", "=", modelId);
        QFilter qf3 = new QFilter("status", "!=", "A");

        if (Objects.equals(fyorperiod, "FY")) {
            QFilter qf4 = new QFilter("number", "not in", Lists.newArrayList("CurrentYear", "LastYear"));
            DynamicObjectCollection fys =
                QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[]{qf1, qf2, qf3, qf4}, "dseq");
            // CurrentYear and LastYear are excluded, and the remaining numbers are sorted as
            // strings, so the offset moves through that order rather than dseq.
            List<String> fylist = fys.stream().map(s -> s.getString("number")).sorted().collect(Collectors.toList());
            int index = fylist.indexOf(cur);
            int allsize = fylist.size();
            // The result is clamped to the list ends: with [FY2020, FY2021, FY2022], cur FY2021
            // and offset +5, c is 6 and FY2022 is returned. A cur missing from the list has index
            // -1, so the offset counts from there, and offset must be a non-null Integer.
            int c = index + (Integer) offset;
            if (c < 0) {
                return fylist.get(0);
            } else if (c >= allsize) {
                return fylist.get(allsize - 1);
            } else {
                return fylist.get(c);
            }
        } else if (Objects.equals(fyorperiod, "P")) {
            QFilter qf = new QFilter("number", "not in", Lists.newArrayList("CurrentPeriod", "LastPeriod"));
            DynamicObjectCollection ps =
                QueryServiceHelper.query("bcm_periodmembertree", "number", new QFilter[]{qf, qf1, qf2, qf3}, "dseq");
            List<String> mlist = ps.stream().map(s -> s.getString("number")).collect(Collectors.toList());

            // When '_' appears after the first character, only periods starting with cur up to one
            // character past the first '_' are kept and sorted, e.g. prefix 'M_M' for 'M_M01';
            // otherwise the dseq order is kept unsorted.
            int i = cur.indexOf("_");
            if (i > 0) {
                String firstStr = cur.substring(0, i + 2);
                mlist = mlist.stream().filter(t -> t.startsWith(firstStr)).sorted().collect(Collectors.toList());
            }

            int index = mlist.indexOf(cur);
            int allsize = mlist.size();
            int c = index + (Integer) offset;
            if (c < 0) {
                return mlist.get(0);
            } else if (c >= allsize) {
                return mlist.get(allsize - 1);
            } else {
                return mlist.get(c);
            }
        }
        // Any fyorperiod other than "FY" or "P" returns cur unchanged.
        return cur;
    }

    public static String[] getPeriodAndFyByOffset(String shownumber, String curfy, Object offsetfy, String curperiod,
        Object offsetperiod) {
        // With neither side given, an empty array is returned; every other path returns {year,
        // period}, with "" for a side that was not given.
        if (StringUtils.isEmpty(curfy) && StringUtils.isEmpty(curperiod)) {
            return new String[] {};
        }
        String cubeNumber = MemberReader.findModelNumberByShowNum(shownumber);
        Long modelId = MemberReader.findModelIdByNum(cubeNumber);

        QFilter qf = new QFilter("number", "not in", Lists.newArrayList("CurrentPeriod", "LastPeriod"));
        QFilter qf1 = new QFilter("isleaf", "=", "1");
        QFilter qf2 = new QFilter("model.id", "=", modelId);
        QFilter qf3 = new QFilter("status", "!=", "A");
        DynamicObjectCollection ps =
            QueryServiceHelper.query("bcm_periodmembertree", "number", new QFilter[]{qf, qf1, qf2, qf3}, "dseq");

        QFilter qf4 = new QFilter("number", "not in", Lists.newArrayList("CurrentYear", "LastYear"));
        DynamicObjectCollection fys =
            QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter[]{qf1, qf2, qf3, qf4}, "dseq");

        QFilter qf5 = new QFilter("isadjust", "=", "1");
        DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_periodmembertree", "number,isadjust,useyear",
            new QFilter[]{qf1, qf2, qf3, qf5}, "dseq");
        // Adjustment periods map their number to useyear, which getValidPeriods searches for a
        // year number to decide in which years that period counts.
        Map<String, String> adjmap =
            adjusts.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> s.getString("useyear")));
        HashMap<String, List<String>> map = new LinkedHashMap<>(8);

        // Here both lists keep the dseq order of the query, unlike the string sort in
        // getPeriodOrFyByOffset.
        List<String> fylist = fys.stream().map(s -> s.getString("number")).collect(Collectors.toList());
        List<String> mlist = ps.stream().map(s -> s.getString("number")).collect(Collectors.toList());

        if (StringUtils.isEmpty(curfy)) {
            int index = mlist.indexOf(curperiod);
            int allsize = mlist.size();
            // With only a period given, floorMod wraps around the list and stays non-negative:
            // over 12 periods, index 0 with offset -1 gives 11, and index 11 with +1 gives 0.
            int c = Math.floorMod(index + (Integer) offsetperiod, allsize);
            String fyperiod = mlist.get(c);
            return Lists.newArrayList("", fyperiod).toArray(new String[0]);
        } else if (StringUtils.isEmpty(curperiod)) {
            int index = fylist.indexOf(curfy);
            int allsize = fylist.size();
            // With only a year given, the year index wraps the same way across the year list.
            int c = Math.floorMod(index + (Integer) offsetfy, allsize);
            String newfy = fylist.get(c);
            return Lists.newArrayList(newfy, "").toArray(new String[0]);
        }
        // With both given, each year in dseq order gets its valid periods, so the period offset
        // can cross year boundaries through the flattened pairs.
        for (DynamicObject fy : fys) {
            String fynumber = fy.getString("number");
            map.put(fynumber, getValidPeriods(fynumber, ps, adjmap));
        }
        List<String> result = generateList(map);
        int index = result.indexOf(curfy + "|" + curperiod);
        int allsize = result.size();
        // Example: years Y1 and Y2, periods P1 to P3 with no adjustment periods, cur Y1|P3 and
        // period offset +1: index 2 becomes 3, giving Y2|P1.
        int c = Math.floorMod(index + (Integer) offsetperiod, allsize);
        // split takes a regex, so the '|' separator has to be escaped.
        String[] fyperiod = result.get(c).split("\\|");
        String newperiod = fyperiod[1];
        // The year offset is added to the year of the chosen pair without wrapping or clamping, so
        // the sum has to stay inside the year list.
        int index2 = fylist.indexOf(fyperiod[0]) + (Integer) offsetfy;
        String newfy = fylist.get(index2);
        return Lists.newArrayList(newfy, newperiod).toArray(new String[0]);

    }

    /**
     * Keeps every period absent from adjmap, and an adjustment period only when its useyear text
     * contains fynumber as a substring; order follows ps.
     */
    private static List<String> getValidPeriods(String fynumber, DynamicObjectCollection ps,
        Map<String, String> adjmap) {

        List<String> validPeriod = new ArrayList<>(ps.size());
        for (DynamicObject period : ps) {
            String pnumber = period.getString("number");
            String c = adjmap.get(pnumber);
            if (Objects.isNull(c)) {
                validPeriod.add(pnumber);
            } else {
                if (c.contains(fynumber)) {
                    validPeriod.add(pnumber);
                }
            }
        }
        return validPeriod;
    }

    /**
     * Flattens the map in its iteration order, which for the caller's LinkedHashMap is year order,
     * into 'year|period' keys; {Y1: [P1, P2]} gives [Y1|P1, Y1|P2].
     */
    private static List<String> generateList(HashMap<String, List<String>> map) {
        List<String> result = new ArrayList<>();
        map.forEach((k, v) -> v.forEach(s -> result.add(k + "|" + s)));
        return result;
    }

}
