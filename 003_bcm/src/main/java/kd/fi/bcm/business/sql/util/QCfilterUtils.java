/*
 * Builds query conditions and lookups that move a model's fiscal-year and period members to the
 * previous, current or next position, as chosen by a PeriodTypeEnum index. getFyAndPeriodFilter is
 * the main entry. It reads the period's number and sends day-style periods to
 * getFyAndPeriodFilterByYD. Otherwise it derives the target from period lists ordered by number or
 * longNumber. Results are QFBuilder conditions on fy and period, and the always-false condition 1
 * = 0 stands for "no such member"; getNextPeriod turns those conditions back into an id pair.
 * getYearOrPeriod and getYearAndPeriod do the same shift on DynamicObjects, stepping the year when
 * the period runs off either end of its level.
 */
package kd.fi.bcm.business.sql.util;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PeriodTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;

public class QCfilterUtils {

    /**
     * Returns an empty builder when type matches none of the three indexes, or when the PRE or
     * NEXT branch finds no listed period whose id equals periodId. getNextPeriod treats that empty
     * result as no answer. yearId and periodId are id strings compared with equals against query
     * ids.
     */
    public static QFBuilder getFyAndPeriodFilter(String modelid,String yearId,String periodId,String type){
        QFBuilder timeBuilder = new  QFBuilder();
        // periodId must resolve to a period member, since dy is read without a null check and its
        // number decides the path taken.
        DynamicObject dy=BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "number", new QFBuilder("id","=", LongUtil.toLong(periodId)).toArray());
        String numLike = dy.getString("number");
        // Day periods are shifted by calendar arithmetic rather than list position, so the year
        // number is loaded and both numbers are handed over.
        if(numLike.startsWith("YD_D")){
            DynamicObject fy=BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "number", new QFBuilder("id","=", LongUtil.toLong(yearId)).toArray());
            return getFyAndPeriodFilterByYD(modelid,fy.getString("number"),numLike,type);
        }
        if(PeriodTypeEnum.PRE.getIndex().equals(type)) {
            // 前一期跨年时取上一年的期间
            int realMaxPre = 0;
            // Cuts the number down to its period-kind prefix so the query below collects all
            // sibling periods. realMaxPre is set to the last zero-based index of that list: 11 for
            // twelve months, 3 for four quarters, 1 for two halves. Any other number keeps its
            // full text and realMaxPre stays 0.
            if (numLike.startsWith("M_M")) {
                numLike = "M_M";
                realMaxPre = 11;
            } else if (numLike.startsWith("Q_Q")) {
                numLike = "Q_Q";
                realMaxPre = 3;
            } else if (numLike.startsWith("HF_HF")) {
                numLike = "HF_HF";
                realMaxPre = 1;
            }
            // Ordering by number makes list position follow the period sequence, which the index
            // arithmetic in the quarter and half-year branch relies on.
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id, number,name", (new QFBuilder("model", "=", LongUtil.toLong(modelid))).add("number", "like", numLike + "%").toArray(),"number");
            String finalNumLike = numLike;
            // Only periods of the prefix kind are mapped. Collectors.toMap throws
            // IllegalStateException if two of them share a number.
            Map<String,Long> number2id=periods.stream().filter(e->e.getString("number").startsWith(finalNumLike)).collect(Collectors.toMap(s->s.getString("number"),s->s.getLong("id")));
            String modelnumber = MemberReader.findModelNumberById(modelid);
            String fynumber = MemberReader.findFyMemberById(modelnumber,
                    LongUtil.toLong(yearId)).getNumber();
            String curperiod = MemberReader.findPeriodMemberById(modelnumber,
                    LongUtil.toLong(periodId)).getNumber();
            // Scans for the row whose id equals periodId; its position i is used only in the
            // non-month branch.
            for (int i = periods.size() - 1; i >= 0; i--) {
                DynamicObject period = periods.get(i);
                if (periodId.equals(period.getString("id"))){
                    if("M_M".equals(numLike)){
                        //先拿到上一期间
                        String[] lastMonthPeriod = PeriodUtils.getLastPeriodIncludeYear(modelnumber,fynumber,curperiod,true);
                        String prePeriod=lastMonthPeriod[1];
                        String prePeriodFy=lastMonthPeriod[0];

                        if(StringUtils.isNotEmpty(prePeriod)){
                            // number2id.get returns null when the returned number is not among the
                            // prefixed periods, and that null then becomes the filter value.
                            timeBuilder.add("period", "=", number2id.get(prePeriod));
                        }else {
                            // 恒假条件，表示没有对应期间
                            timeBuilder.add("1", "=", 0);
                        }
                        // With no year number there is nothing to match, so the always-false
                        // condition is added and the builder is returned without a fy condition.
                        if(StringUtils.isEmpty(prePeriodFy)){
                            timeBuilder.add("1", "=", 0);
                            return timeBuilder;
                        }
                        QFBuilder qf=new QFBuilder("number","=",prePeriodFy).and("model","=",LongUtil.toLong(modelid));
                        // Resolves the year number to its id within this model; the cached result
                        // is read without a null check.
                        DynamicObject prefy=BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "number,id", qf.toArray());
                        timeBuilder.add("fy", "=", prefy.getLong("id"));
                        return timeBuilder;
                    }
                    else {
                        // Leaf year members of the model, excluding LastYear and CurrentYear and
                        // sorted by dseq, give the year order used to step back one year. yearId
                        // must be among them for the index lookup to work.
                        QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelid)).and("isleaf", "=", "1");
                        qf.and(new QFBuilder("number", "not in", Lists.newArrayList("LastYear", "CurrentYear")));
                        DynamicObjectCollection fys = QueryServiceHelper.query("bcm_fymembertree", "number,id", qf.toArray(), "dseq");
                        List<String> ids = fys.stream().map(s -> s.getString("id")).collect(Collectors.toList());
                        int index = ids.indexOf(yearId);
                        // The first period of the kind rolls back to position realMaxPre, the last
                        // one, in the previous year. When yearId is the first year, the fy value
                        // is 0. Example: for quarters, the current row at position 0 gives
                        // position 3 in the prior year.
                        if (i == 0) {
                            timeBuilder.add("fy", "=", LongUtil.toLong(index == 0 ? "0" : ids.get(index - 1)));
                            timeBuilder.add("period", "=", periods.get(realMaxPre).getLong("id"));
                            return timeBuilder;
                        } else {
                            timeBuilder.add("fy", "=", LongUtil.toLong(yearId));
                            // Otherwise the year is kept and the period one position back is used,
                            // capped at realMaxPre - 1 when i exceeds realMaxPre. Example:
                            // half-years with the current row at position 1 give position 0;
                            // quarters at position 2 give position 1.
                            timeBuilder.add("period", "=", periods.get(i > realMaxPre ? realMaxPre - 1 : i - 1).getLong("id"));
                            return timeBuilder;
                        }
                    }
                }
            }
        }else if(PeriodTypeEnum.CURRENT.getIndex().equals(type)){
            // CURRENT passes both ids through unchanged.
            timeBuilder.add("fy", "=", LongUtil.toLong(yearId));
            timeBuilder.add("period", "=", LongUtil.toLong(periodId));
        }else if(PeriodTypeEnum.NEXT.getIndex().equals(type)){
            // Here the prefix only limits which row counts as the current period; the list itself
            // is selected by level, not by prefix.
            if (numLike.startsWith("M_M")) {
                numLike = "M_M";
            } else if (numLike.startsWith("Q_Q")) {
                numLike = "Q_Q";
            } else if (numLike.startsWith("HF_HF")) {
                numLike = "HF_HF";
            }

            // 01.通过前端选择的期间成员id,查询到会计期间
            QFilter periodFilter = new QFilter("id", "=", LongUtil.toLong(periodId));
            DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "level, parent, number", new QFilter[]{periodFilter});
            // 02.通过会计期间查询到当前级次
            int level = period.getInt("level");
            // 03.通过前端选择的模型id,会计期间的层级,查询到同级次的会计期间集合
            QFilter periodModelFilter = new QFilter("model","=",LongUtil.toLong(modelid));
            QFilter periodLevelFilter = new QFilter("level","=",level);
            // Takes all periods of the model at the current period's level, in longNumber order,
            // so the next period is simply the following row.
            DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree", "id, number",new QFilter[]{periodModelFilter, periodLevelFilter}, "longNumber");
            // 04.通过前端选择的期间成员id, 查询到当前会计期间在同级次会计期间集合中的下标
            for (int i=0; i<=periods.size()-1; i++) {
                period = periods.get(i);

                // Both prefix and id must match, so a row with the right id is passed over if its
                // number does not start with numLike.
                if(period.getString("number").startsWith(numLike) && periodId.equals(period.getString("id"))) {
                    // 05.通过下标推导该会计期间是否是该级次的最后一期,如果不是,那么会计年保持不变,取下标值加1的会计期间数据即可
                    if(i != periods.size()-1) {
                        timeBuilder.add("fy", "=", LongUtil.toLong(yearId));
                        timeBuilder.add("period", "=", periods.get(i+1).getLong("id"));
                        return timeBuilder;
                    } else {
                        // At the last row, the period wraps to the first row of the same-level
                        // list and the year must advance.
                        timeBuilder.add("period", "=", periods.get(0).getLong("id"));
                        // 06.通过前端选择的会计年成员id, 查询到当前会计年
                        QFilter fyFilter = new QFilter("id", "=", LongUtil.toLong(yearId));
                        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "level",new QFilter[]{fyFilter});
                        // 07.通过会计年查询到当前级次
                        level =fy.getInt("level");
                        // 08.通过前端选择的模型id,会计年的层级,查询到同层级的集合
                        QFilter fyModelFilter = new QFilter("model","=",LongUtil.toLong(modelid));
                        QFilter fyLevelFilter = new QFilter("level","=",level);
                        // Years at the same level as yearId, sorted by longNumber, supply the
                        // following year.
                        DynamicObjectCollection fys = QueryServiceHelper.query("bcm_fymembertree", "id",new QFilter[]{fyModelFilter, fyLevelFilter}, "longNumber");
                        // 09.通过前端选择的会计年成员id, 查询到当前会计年在同级次会计年集合中的下标
                        for(int j=0; j<=fys.size()-1; j++) {
                            fy = fys.get(j);
                            if(yearId.equals(fy.getString("id"))) {
                                // The last year has no successor, so the always-false condition is
                                // added alongside the wrapped period.
                                if(j!=fys.size()-1) {
                                    timeBuilder.add("fy", "=",fys.get(j+1).getLong("id"));
                                    break;
                                }else {
                                    timeBuilder.add("1", "=", 0);
                                }
                            }
                        }
                    }
                }
            }

        }
        return timeBuilder;
    }


    /**
     * Month lengths indexed directly by month number: positions 1 to 12 are read, so the source
     * list must hold at least 13 entries. This shared static array is rewritten on every call of
     * getFyAndPeriodFilterByYD.
     */
    private final static int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];

    /**
     * 用于日期类型(YD_D)期间的年与期间过滤条件
     */
    public static QFBuilder getFyAndPeriodFilterByYD(String modelid, String yearnum, String periodnum, String type) {
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
        }
        QFBuilder timeBuilder = new QFBuilder();
        // The model number is only needed by PeriodUtils in the PRE case.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "number", new QFBuilder("id", "=", LongUtil.toLong(modelid)).toArray());
        String[] yearperiod = new String[2];
        // yearperiod holds the target year number at index 0 and the target period number at index
        // 1.
        if (PeriodTypeEnum.PRE.getIndex().equals(type)) {
            // 获取上一天
            yearperiod = PeriodUtils.getLastPeriodIncludeYear(model.getString("number"), yearnum, periodnum, false);
        } else if (PeriodTypeEnum.CURRENT.getIndex().equals(type)) {
            yearperiod[0] = yearnum;
            yearperiod[1] = periodnum;
        } else if (PeriodTypeEnum.NEXT.getIndex().equals(type)) {
            // 获取下一天
            String dayPrefix = periodnum.substring(0, periodnum.length() - 4);
            // The last four characters are read as month and day, everything before them is kept
            // as a prefix, and the year is the digits after FY. A number not ending in four
            // digits, or a year without FY, fails with a parse or index exception.
            int mouth = Integer.parseInt(periodnum.substring(periodnum.length() - 4, periodnum.length() - 2));
            int day = Integer.parseInt(periodnum.substring(periodnum.length() - 2));
            int year = Integer.parseInt(yearnum.split("FY")[1]);
            day++;
            // Past the month's length, the day resets to 1 and the month advances. After month 12,
            // the month wraps to 1 and the year rises by one. Example: month 12 past
            // dayofMonth[12] in FY plus n becomes month 1, day 1, formatted 0101, in the following
            // FY.
            if (day > dayofMonth[mouth]) {
                day = 1;
                mouth += 1;
                if (mouth > 12) {
                    mouth = 1;
                    year += 1;
                }
            }
            yearperiod[0] = "FY" + year;
            yearperiod[1] = dayPrefix + String.format("%02d%02d", mouth, day);
        }
        // Both target members are looked up by number within the model. If either is missing, the
        // always-false condition is returned instead of fy and period.
        DynamicObject year = BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", "number", new QFBuilder("number", "=", yearperiod[0]).add("model", "=", LongUtil.toLong(modelid)).toArray());
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "number", new QFBuilder("number", "=",
                yearperiod[1]).add("model", "=", LongUtil.toLong(modelid)).toArray());
        if (year != null && period != null) {
            timeBuilder.add("period", "=", period.get("id"));
            timeBuilder.add("fy", "=", year.get("id"));
        } else {
            timeBuilder.add("1", "=", 0);
        }
        return timeBuilder;
    }

    /**
     * 根据期间与年及类型获取对应的期间与年
     *
     * @return 下标0为年id，下标1为期间id；无对应值时返回null
     */
    public static String[] getNextPeriod(String modelid, String yearId, String periodId, String type) {
        String[] nextPeriod = new String[2];
        // Reuses the filter builder, so the direction follows type, and reads its conditions back.
        // Property 1 marks the always-false case and yields null; period and fy fill indexes 1 and
        // 0.
        QFBuilder builder = getFyAndPeriodFilter(modelid, yearId, periodId, type);
        QFilter[] result = builder.toArray();
        // An empty builder, from an unmatched type or a period not found in its list, also yields
        // null. The first-year quarter case comes back with year id "0".
        if (result.length == 0) {
            return null;
        }
        for (QFilter qFilter : result) {
            if ("1".equals(qFilter.getProperty())) {
                return null;
            }
            if ("period".equals(qFilter.getProperty())) {
                nextPeriod[1] = qFilter.getValue().toString();
            } else if ("fy".equals(qFilter.getProperty())) {
                nextPeriod[0] = qFilter.getValue().toString();
            }
        }
        return nextPeriod;
    }

    /**
     * Ids of every member of the entity in the model at the given level, sorted by longNumber;
     * getYearOrPeriod and getYearAndPeriod both take neighbours from this order.
     */
    private static DynamicObjectCollection getDynamicObjectCollectionByLevel(String modelId, int level, String entity) {
        QFilter periodModelFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter periodLevelFilter = new QFilter("level", "=", level);
        return QueryServiceHelper.query(entity, "id", new QFilter[]{periodModelFilter, periodLevelFilter}, "longNumber");
    }

    /**
     * 获取同级次的前一个或者后一个成员
     * @param modelId
     * @param dy
     * @param entity 可能是财年或会计期间
     * @param type 前一个、下一个或当前
     * @return
     */
    public static DynamicObject getYearOrPeriod(String modelId, DynamicObject dy, String entity, String type) {
        // CURRENT returns the input object itself without any query.
        if (PeriodTypeEnum.CURRENT.getIndex().equals(type)) {
            return dy;
        }
        Long entityId=dy.getLong("id");
        QFilter filter = new QFilter("id", "=", entityId);
        // The level is re-read from the entity by id, so dy only needs an id field here.
        DynamicObject onedy = QueryServiceHelper.queryOne(entity, "level", new QFilter[]{filter});
        int level = onedy.getInt("level");
        DynamicObjectCollection colls = getDynamicObjectCollectionByLevel(modelId, level, entity);
        // PRE returns the row before the match and NEXT the row after. The i checks skip a match
        // at the first row for PRE and at the last row for NEXT, so boundary members and ids not
        // in the list give null. Returned rows carry only the id column of the level query.
        for (int i = colls.size() - 1; i >= 0; i--) {
            if (PeriodTypeEnum.PRE.getIndex().equals(type) && i != 0) {
                if (entityId.longValue() == colls.get(i).getLong("id")) {
                    return colls.get(i - 1);
                }
            } else if (PeriodTypeEnum.NEXT.getIndex().equals(type) &&
                    i != colls.size() - 1) {
                if (entityId.equals(colls.get(i).getLong("id"))) {
                    return colls.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * 查询模型下期间以及年的数据
     * @param modelId 模型id
     * @param year 年
     * @param period 期间
     * @param type 前一个、下一个或当前
     * @return map key:entity; value:对应的年或期间
     */
    public static Map<String, DynamicObject> getYearAndPeriod(String modelId, DynamicObject year, DynamicObject period, String type) {
        Map<String, DynamicObject> map = new HashMap<>();
        // Without a period nothing is resolved and the map stays empty.
        if (period == null) {
            return map;
        }
        // Map keys are entity names. The period is first shifted within its level. If that
        // succeeds, or type is CURRENT, the year is kept exactly as passed.
        DynamicObject newPeriod = getYearOrPeriod(modelId, period, "bcm_periodmembertree", type);
        if (newPeriod != null) {
            map.put("bcm_fymembertree", year);
            map.put("bcm_periodmembertree", newPeriod);
            return map;
        }
        //如果没取到期间，则取到年
        DynamicObject newYear = getYearOrPeriod(modelId, year, "bcm_fymembertree", type);
        //如果取到年，则需要重新取期间
        if (newYear != null) {
            map.put("bcm_fymembertree", newYear);
            // At a boundary the year shifts instead and the period wraps: PRE takes the last
            // same-level period and NEXT the first. The level is read from the passed period
            // object, so it must carry that field.
            DynamicObjectCollection periods = getDynamicObjectCollectionByLevel(modelId, period.getInt("level"), "bcm_periodmembertree");
            if (PeriodTypeEnum.PRE.getIndex().equals(type)){
                map.put("bcm_periodmembertree", periods.get(periods.size() - 1));
            } else if (PeriodTypeEnum.NEXT.getIndex().equals(type)){
                map.put("bcm_periodmembertree", periods.get(0));
            }
            return map;
        }
        // Reached when neither the period nor the year has a neighbour in the requested direction,
        // or when type matches no index.
        throw new KDBizException(ResManager.loadKDString("没找到对应财年。", "QCfilterUtils_0", "fi-bcm-business",
                new Object[0]));
    }
}
