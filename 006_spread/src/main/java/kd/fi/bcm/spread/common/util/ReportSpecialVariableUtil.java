/*
 * Resolves the special year and period tokens CurrentYear, LastYear, CurrentPeriod and LastPeriod
 * into concrete member numbers. The values come from a period supplier that provides the current
 * year, period, scenario and model number. cachePeriodSupplier serializes the supplier into the
 * first sheet's user object, and getPeriodSupplierFromSm reads it back; ThreadCache keys guard
 * both. isPageAndViewFilterForFp decides whether year or period is already fixed by a page or
 * view-point filter, and most entry points do nothing when both are. Tokens are rewritten in query
 * filters, row/column domains, base-point fixed members, cell member lists and dimension pairs.
 * Rewritten members keep the token in oriNumber, so hasLastSpecialVar can still see it.
 */
package kd.fi.bcm.spread.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * Holds no instance state; every member is static, and per-thread state lives only in ThreadCache
 * under the keys below and under per-SpreadManager keys built in isPageAndViewFilterForFp.
 */
public class ReportSpecialVariableUtil {

    //线程缓存键，防止重复缓存和反序列化periodSupplier
    public static final String ALREADYCACHEPERIODSUPPLIER = "alreadycacheperiodsupplier";
    /**
     * getPeriodSupplierFromSm uses this as the key for the deserialized supplier. The sibling key
     * is stored with itself as value, because cachePeriodSupplier only tests it for null.
     */
    public static final String ALREADYDESERPERIODSUPPLIER = "alreadydeserperiodsupplier";

    /**
     *
     * 添加单个年和期间至查询筛选条件
     * @param specialMembers 年或期间
     * @param queryInfo 模型查询参数
     */
    private static void addSingleDimSpecialQueryFilter(Set<String> specialMembers, SelectCommandInfo queryInfo, String dimNum) {
        // An empty set leaves the query untouched. Otherwise every filter named dimNum gets the
        // resolved members appended, skipping values it already holds, so repeated calls add no
        // duplicates. The filter's value list is changed in place, so it must accept add.
        if (!specialMembers.isEmpty()) {
            queryInfo.getFilter().stream().forEach(f -> {
                if (dimNum.equals(f.getName())) {
                    for (String fy : specialMembers) {
                        if (!f.getValues().contains(fy)) {
                            f.getValues().add(fy);
                        }
                    }
                    // This return ends only the lambda call for the current filter; the stream
                    // still visits any later filter with the same name.
                    return;

                }
            });
        }

    }

   /**
    * Adds resolved year and period members next to the tokens already in the query filter; the
    * tokens themselves are not removed. For example, a year filter holding CurrentYear, with
    * supplier current year Y1, ends up holding both CurrentYear and Y1. Without a supplier nothing
    * can be resolved, so the method returns at once.
    */
   public static void addSpecialQueryFilter(SpreadManager sm,SelectCommandInfo queryInfo,String modelNumber,IRelaMembSupplier<String, String> periodSupplier) {
       String currentYear = "";
       String currentPeriod = "";
       if (periodSupplier != null) {
           currentYear = periodSupplier.getCurrentYear();
           currentPeriod = periodSupplier.getCurrentPeriod();
       } else {
           return;
       }
       boolean hasFy = isPageAndViewFilterForFp(sm,PresetConstant.FY_DIM);
       boolean hasPeriod = isPageAndViewFilterForFp(sm,PresetConstant.PERIOD_DIM);
       // When both dimensions come from page or view filter, tranSimpleSpecialVar would skip both,
       // so there is nothing to add.
       if (hasFy && hasPeriod) {
           return;
       }
       Set<String> yearSet = new HashSet<>(16);
       Set<String> periodSet = new HashSet<>(16);
       tranSimpleSpecialVar(yearSet, periodSet, currentYear, currentPeriod, hasFy, hasPeriod, modelNumber, queryInfo);
       //先处理特殊变量后再添加
       addSingleDimSpecialQueryFilter(yearSet, queryInfo, PresetConstant.FY_DIM);
       addSingleDimSpecialQueryFilter(periodSet, queryInfo, PresetConstant.PERIOD_DIM);

   }


    /**
     * Stores the supplier, serialized by ObjectSerialUtil, in sheet 0's user object periodSupplier
     * for getPeriodSupplierFromSm to rebuild. After a non-null supplier has been stored on this
     * thread, later calls return early, even for another sm, because the guard key is not tied to
     * sm. A null supplier clears the entry and leaves the guard unset, so a later non-null call
     * still stores.
     */
    public static void cachePeriodSupplier(SpreadManager sm,IRelaMembSupplier<String, String> periodSupplier)  {
        if (ThreadCache.get(ALREADYCACHEPERIODSUPPLIER) != null) {
            return;
        }
        if (periodSupplier != null) {
            sm.getBook().getSheet(0).putUserObject("periodSupplier", ObjectSerialUtil.toByteSerialized(periodSupplier));
            ThreadCache.put(ALREADYCACHEPERIODSUPPLIER, ALREADYCACHEPERIODSUPPLIER);
        } else {
            sm.getBook().getSheet(0).putUserObject("periodSupplier", null);
        }
    }

    /**
     * Rebuilds the supplier saved by cachePeriodSupplier; the stored value is cast to String
     * before decoding. Returns null when nothing is stored. The lookup goes through ThreadCache
     * under a fixed key that does not depend on sm.
     */
    public static IRelaMembSupplier<String, String> getPeriodSupplierFromSm(SpreadManager sm) {

        return ThreadCache.get(ALREADYDESERPERIODSUPPLIER, () -> {
            if (sm.getBook().getSheet(0).getUserObject("periodSupplier") != null) {
                return (IRelaMembSupplier<String, String>) ObjectSerialUtil.deSerializedBytes((String) sm.getBook().getSheet(0).getUserObject("periodSupplier"));
            }
            return null;
        });
    }

    /**
     * Scans the filters and collects concrete members for tokens, skipping year when hasFy and
     * period when hasPeriod. CurrentYear adds currentYear, LastYear adds PeriodUtils.getLastYear's
     * result only when one is present, and CurrentPeriod adds currentPeriod. LastPeriod is not
     * looked for here.
     */
    private static void tranSimpleSpecialVar(Set<String> yearSet,Set<String> periodSet,String currentYear,String currentPeriod,boolean hasFy,boolean hasPeriod,String modelNumber,SelectCommandInfo queryInfo){

        queryInfo.getFilter().forEach(e -> {
            if (!hasFy && PresetConstant.FY_DIM.equals(e.getName())) {
                if (e.getValues().contains("CurrentYear")) {
                    yearSet.add(currentYear);
                }
                if (e.getValues().contains("LastYear")) {
                    Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, currentYear);
                    if (lastYear.isPresent()) {
                        yearSet.add(lastYear.get());
                    }
                }
            } else if (!hasPeriod && PresetConstant.PERIOD_DIM.equals(e.getName())) {
                if (e.getValues().contains("CurrentPeriod")) {
                    periodSet.add(currentPeriod);
                }
            }

        });
    }

    /**
     * Maps one member number to its concrete value. memNum comes back unchanged when the supplier
     * is null, when the dimension is neither year nor period, or when the token cannot be
     * resolved. LastPeriod is resolved only when fyIsPv, so the supplier's current year is the
     * year in force.
     */
    public static String getRealMemNumber(String dimNum, String memNum,boolean fyIsPv,IRelaMembSupplier<String, String> periodSupplier) {
        if (periodSupplier != null) {
            if (PresetConstant.FY_DIM.equals(dimNum)) {
                if ("CurrentYear".equals(memNum) || "LastYear".equals(memNum)) {
                    Optional<String> specificFy = PeriodUtils.trans2SpecificFy(periodSupplier.getModelNumber(), periodSupplier.getCurrentYear(), memNum);
                    if (specificFy.isPresent()) {
                        return specificFy.get();
                    }
                }

            } else if (PresetConstant.PERIOD_DIM.equals(dimNum)) {
                if ("CurrentPeriod".equals(memNum)) {
                    return periodSupplier.getCurrentPeriod();
                } else if ("LastPeriod".equals(memNum) && fyIsPv) {
                    //过滤了年才取上一期，默认是当前年，若年是过滤的
                    String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(),
                            periodSupplier.getCurrentScenario(),periodSupplier.getCurrentPeriod(),periodSupplier.getCurrentYear(),"LastPeriod");
                    // Only the period can be replaced here, and only when the helper's year equals
                    // the current year. For example, with current year Y and result [Y, P2] the
                    // method returns P2. With [X, P9] and X not equal to Y, it returns LastPeriod
                    // unchanged, since this method cannot switch the year.
                    if (periodSupplier.getCurrentYear().equals(yearAndPeriod[0]) && !Objects.isNull(yearAndPeriod[1])) {
                        memNum = yearAndPeriod[1];
                    }
                }
            }
        }
        return memNum;
    }

    //页面和视图过滤判断
    public static boolean isPageAndViewFilterForFp(SpreadManager sm,String dimNum) {
        // True when any member of the page domain or of the view-point domain belongs to dimNum.
        // The answer goes through ThreadCache under sm.hashCode() concatenated with dimNum, so
        // each sm and dimension pair has its own entry.
        return ThreadCache.get(sm.hashCode() + dimNum, () -> {
            return sm.getFilter().getPageDomain().getAllMembers().stream().anyMatch(e -> dimNum.equals(e.getDimension().getNumber()))
                    || sm.getFilter().getViewPointDomain().getAllMembers().stream().anyMatch(e -> dimNum.equals(e.getDimension().getNumber()));
        });
    }

    /**
     *
     * 处理sm下报表的年或期间特殊变量
     * @param param 支持PositionInfo或RangeModel
     */
    public static void dealSpecialPeriodOrFyForSm(SpreadManager sm,IRelaMembSupplier<String, String> periodSupplier, Object param) {

        // Works out which of year and period are fixed by page or view filter, and takes the
        // supplier from sm when none is passed. It stops if there is still no supplier or if both
        // are fixed. A RangeModel param limits work to the cells in that range. Any other param,
        // including null, first rewrites tokens in base points and row/column domains; those
        // helpers read the supplier from sm, not from this argument. The cells are walked after
        // that.
        boolean fyIsPv = isPageAndViewFilterForFp(sm,PresetConstant.FY_DIM);
        boolean periodIsPV = isPageAndViewFilterForFp(sm,PresetConstant.PERIOD_DIM);
        if (periodSupplier == null) {
            periodSupplier = getPeriodSupplierFromSm(sm);
        }
        if (periodSupplier == null || (fyIsPv && periodIsPV)) {
            return;
        }
        String pageFYNum = periodSupplier.getCurrentYear();
        String pagePNum = periodSupplier.getCurrentPeriod();
        String pageSNum = periodSupplier.getCurrentScenario();
        String modelNumber = periodSupplier.getModelNumber();
        RangeModel rangeModel = null;
        if(param instanceof RangeModel) {
            rangeModel = (RangeModel)param;
        }else {
            PositionInfo ps = null;
            if(param instanceof PositionInfo) {
                ps = (PositionInfo)param;
                rangeModel = new RangeModel(ps.getAreaRange());
            }
            tranSpecialVarForFixMembers(sm, ps);
            //转换行列维度域中的特殊变量
            tranSpecialVarForDomain(sm,ps);
        }

        // For each cell with members, first drops year and period members already fixed by page or
        // view filter. Then it rewrites tokens in place, keeping the token in oriNumber.
        sm.getBook().getSheet(0).iteratorRangeCells(rangeModel,false,
                cell -> {
                    if (Objects.nonNull(cell.getMemberFromUserObject())) {
                        AtomicBoolean flag = new AtomicBoolean(false);
                        IDimMember fyDMember = null;
                        IDimMember lastPeriodDMember = null;
                        // Starts as the page year only when year is a page or view filter.
                        // Otherwise it stays empty until the cell's own year member sets it, and
                        // an empty value makes the cell skip LastPeriod translation.
                        String currentYear = fyIsPv ? pageFYNum : "";
                        String currentScenario = pageSNum;
                        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                        //已在页面或视图过滤中的年、期间从单元格成员中移除
                        Iterator<IDimMember> iterator = memberFromUserObject.iterator();
                        // Removal goes through the iterator so the list can shrink while it is
                        // being walked without a ConcurrentModificationException.
                        while (iterator.hasNext()) {
                            String dimNum = iterator.next().getDimension().getNumber();
                            if ("Year".equals(dimNum) && fyIsPv || "Period".equals(dimNum) && periodIsPV) {
                                iterator.remove();
                            }
                        }
                        for (IDimMember e : memberFromUserObject) {
                            String memNum = e.getNumber();
                            if (PresetConstant.FY_DIM.equals(e.getDimension().getNumber())) {
                                if ("CurrentYear".equals(memNum)) {
                                    flag.set(true);
                                    e.setNumber(pageFYNum);
                                } else if ("LastYear".equals(memNum)) {
                                    Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, pageFYNum);
                                    if (lastYear.isPresent()) {
                                        flag.set(true);
                                        e.setNumber(lastYear.get());
                                    }

                                }else {
                                    // A literal year member becomes the base year for any
                                    // LastPeriod in the same cell.
                                    currentYear = memNum;
                                }
                                // When the year was a token, oriNumber keeps the token and
                                // currentYear follows the resolved year. For example, LastYear
                                // with page year Y resolves to the year getLastYear gives, and a
                                // later LastPeriod is computed from that year.
                                if (flag.get()) {
                                    ((DimMember) e).setOriNumber(memNum);
                                    currentYear = e.getNumber();
                                }
                                fyDMember = e;
                            } else if (PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber())) {
                                if ("CurrentPeriod".equals(memNum)) {
                                    ((DimMember) e).setOriNumber(memNum);
                                    e.setNumber(pagePNum);
                                } else if ("LastPeriod".equals(memNum)) {
                                    // LastPeriod is only remembered here. It needs the final year,
                                    // which may come after it in the list, so it is resolved after
                                    // the loop.
                                    lastPeriodDMember = e;
                                }

                            }

                        }
                        //翻译LastPeriod后可能跨年，需同时切换年和期间
                        if (lastPeriodDMember != null) {

                            // Without a known year LastPeriod cannot be resolved. This return
                            // leaves only the callback for this cell, which keeps its token.
                            if (StringUtils.isEmpty(currentYear)) {
                                return;
                            }
                            String memNum = lastPeriodDMember.getNumber();
                            //LastPeriod翻译后的真实数据为[年，期间]
                            String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber,currentScenario,pagePNum,currentYear,memNum);
                            if(fyDMember==null&&!fyIsPv) {
                                return;
                            }
                            // If the helper's year equals currentYear or is empty, only the period
                            // is replaced. If it names another year, for example a previous year
                            // when the current period opens the year, the cell's year member is
                            // swapped as well.
                            if (currentYear.equals(yearAndPeriod[0])||StringUtils.isEmpty(yearAndPeriod[0])) {
                                //只翻译期间
                            } else {
                                //翻译年
                                if (fyDMember == null) {
                                    // When the year comes only from page or view filter there is
                                    // no year member to swap, so the cell keeps LastPeriod rather
                                    // than taking a period from another year.
                                    return;
                                }
                                //构建新的年
                                IDimension fyDimension = new Dimension(TemplateUtil.getDimName(MemberReader.findModelIdByNum(modelNumber), PresetConstant.FY_DIM),
                                        PresetConstant.FY_DIM, DimEntityNumEnum.YEAR.getEntityNum());
                                //要替换的年去掉，再构建新年替换
                                IDimMember newFyMember = new DimMember(null, yearAndPeriod[0], null, fyDimension);
                                // The old year member is removed and the new one is inserted at
                                // the same index, so the member order of the cell is kept.
                                int yearIndex = memberFromUserObject.indexOf(fyDMember);
                                memberFromUserObject.remove(yearIndex);
                                newFyMember.setNumber(yearAndPeriod[0]);
                                // If the old year member came from a token, its token is carried
                                // over as oriNumber. Otherwise the old year number is used, so the
                                // new member still records where its year came from.
                                if (!Arrays.asList("LastPeriod", "LastYear", "CurrentYear", "CurrentPeriod").contains(((DimMember) fyDMember).getOriNumber())) {
                                    ((DimMember) newFyMember).setOriNumber(fyDMember.getNumber());
                                } else {
                                    ((DimMember) newFyMember).setOriNumber(((DimMember) fyDMember).getOriNumber());
                                }
                                memberFromUserObject.add(yearIndex, newFyMember);
                            }
                            // A null or empty period leaves LastPeriod in place. Otherwise a new
                            // member, with oriNumber set to LastPeriod, replaces it at the same
                            // index, which keeps hasLastSpecialVar true for this cell.
                            if (StringUtils.isNotEmpty(yearAndPeriod[1])) {
                                //构建新的期间
                                IDimension periodDimension = new Dimension(TemplateUtil.getDimName(MemberReader.findModelIdByNum(modelNumber), PresetConstant.PERIOD_DIM),
                                        PresetConstant.PERIOD_DIM, DimEntityNumEnum.PERIOD.getEntityNum());
                                IDimMember newLastPMember = new DimMember(null, yearAndPeriod[1], null, periodDimension);
                                //要替换的期间去掉，再构建新期间替换
                                int periodIndex = memberFromUserObject.indexOf(lastPeriodDMember);
                                memberFromUserObject.remove(periodIndex);
                                newLastPMember.setNumber(yearAndPeriod[1]);
                                ((DimMember) newLastPMember).setOriNumber(memNum);

                                memberFromUserObject.add(periodIndex, newLastPMember);
                            }


                        }
                    }
                }
        );
    }

    /**
     * Rewrites tokens in the row and column domains. When ps is given, only the area at ps is
     * handled, and nothing happens if the area manager returns no domains for it; otherwise every
     * registered area is handled.
     */
    private static void tranSpecialVarForDomain(SpreadManager sm,PositionInfo ps) {
        boolean fyIsPv = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        boolean periodIsPV = isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);
        if (fyIsPv && periodIsPV) {
            return;
        }
        IRelaMembSupplier<String, String> periodSupplier = getPeriodSupplierFromSm(sm);
        if (periodSupplier == null) {
            return;
        }
        if (ps != null) {
            //如果是某一个区域，只转换一个区域rowAndColumn
            Tuple<RowDimDomain, ColumnDimDomain> tuple = sm.getAreaManager().getRowAndColDomainByPosition(ps);
            if (tuple != null) {
                dealSingleDomain(tuple.k,periodSupplier,fyIsPv);
                dealSingleDomain(tuple.v,periodSupplier,fyIsPv);
            }
        } else {
            sm.getAreaManager().iterator().forEachRemaining(
                    entry -> {
                        dealSingleDomain(entry.getValue().k,periodSupplier,fyIsPv);
                        dealSingleDomain(entry.getValue().v,periodSupplier,fyIsPv);
                    });
        }

    }

    /**
     * True as soon as any area's row or column domain holds a period member whose current number
     * is LastPeriod. Always false when period is a page or view filter. Domains already rewritten
     * by dealSingleDomain no longer match, because their number is then concrete.
     */
    public static boolean hasLastPeriodVar(SpreadManager sm) {
        boolean flag = false;
        if (isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM)) {
            return flag;
        }
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> iterator = sm.getAreaManager().iterator();
        while (iterator.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> next = iterator.next();
            Tuple<RowDimDomain, ColumnDimDomain> tuple = next.getValue();
            Predicate predicate = new Predicate<IDimMember>() {
                @Override
                public boolean test(IDimMember e) {
                    return PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()) && "LastPeriod".equals(e.getNumber());
                }
            };
            if (tuple.k.getAllMembers().stream().anyMatch(predicate) || tuple.v.getAllMembers().stream().anyMatch(predicate)) {
                flag = true;
                break;
            }
        }
        return flag;
    }
    /**
     * Resolves the year and period members of one domain through getRealMemNumber. A member
     * changes only when the result differs and is non-empty. oriNumber takes the old number unless
     * it already holds a token, so a second pass over a resolved domain keeps the original token.
     */
    private static void dealSingleDomain(Domain domain,IRelaMembSupplier<String, String> periodSupplier,boolean fyIsPv){

        domain.getAllMembers().forEach(e -> {
            if (Arrays.asList(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(e.getDimension().getNumber())) {
                String memNum = e.getNumber();
                String realMemNumber = getRealMemNumber(e.getDimension().getNumber(), memNum, fyIsPv, periodSupplier);
                if (!memNum.equals(realMemNumber) && StringUtils.isNotEmpty(realMemNumber)) {
                    e.setNumber(realMemNumber);
                    if (!Arrays.asList("LastPeriod", "LastYear", "CurrentYear", "CurrentPeriod").contains(((DimMember) e).getOriNumber())) {
                        ((DimMember) e).setOriNumber(memNum);
                    }
                }
            }
        });


    }

    /**
     * Only dynamic reports have base points to rewrite, so other reports return here. Handles the
     * base points of ps, or of every registered position when ps is null.
     */
    private static void tranSpecialVarForFixMembers(SpreadManager sm,PositionInfo ps) {
        boolean fyIsPv = isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
        boolean periodIsPV = isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);
        if (fyIsPv && periodIsPV) {
            return;
        }
        IRelaMembSupplier<String, String> periodSupplier = getPeriodSupplierFromSm(sm);
        if (periodSupplier == null) {
            return;
        }
        if (!DynamicUtils.isDynamicReport(sm)) {
            return;
        }
        //转换基点中的固定成员
        if(ps != null) {
            tranSpecialVarForBasePoints(periodSupplier, ps.getBasePoints(), fyIsPv);
        }else {
            sm.getAreaManager().getPostionInfoSet().forEach(e -> tranSpecialVarForBasePoints(periodSupplier,e.getBasePoints(),fyIsPv));
        }

    }
    /**
     * Applies the same rule as dealSingleDomain to every member in each base point's fixed-member
     * map, whatever its key, editing the members in place. An empty base-point list or map is
     * skipped.
     */
    private static void tranSpecialVarForBasePoints(IRelaMembSupplier<String, String> periodSupplier,List<BasePointInfo> basePoints,boolean fyIsPv) {
        if (!basePoints.isEmpty()) {
            basePoints.forEach(b -> {
                Map<Integer, List<IDimMember>> fixMemberPosition = b.getFixMemberPosition();
                if (!fixMemberPosition.isEmpty()) {
                    fixMemberPosition.forEach((k, v) -> {
                        v.forEach(iDimMember -> {
                            String dimNum = iDimMember.getDimension().getNumber();
                            String memNum = iDimMember.getNumber();
                            if (Arrays.asList(PresetConstant.PERIOD_DIM, PresetConstant.FY_DIM).contains(dimNum)) {
                                String realMemNumber = getRealMemNumber(dimNum, memNum, fyIsPv, periodSupplier);
                                if (!memNum.equals(realMemNumber)&&StringUtils.isNotEmpty(realMemNumber)) {
                                    iDimMember.setNumber(realMemNumber);
                                    if (!Arrays.asList("LastPeriod", "LastYear", "CurrentYear", "CurrentPeriod").contains(((DimMember) iDimMember).getOriNumber())) {
                                        ((DimMember) iDimMember).setOriNumber(memNum);
                                    }
                                }
                            }

                        });

                    });
                }

            });
        }


}

    /**
     * Resolves tokens in a list of dimension and member pairs in place, swapping each changed pair
     * at its index. Year tokens go through trans2SpecificFy, and the resolved or literal year
     * becomes the base for LastPeriod; CurrentPeriod maps to the supplier's period. If a dimension
     * appears more than once, the last pair seen is the one that gets replaced.
     */
    public static void tranSpecialVar(List<Pair<String, String>> pairs,SpreadManager sm) {
        IRelaMembSupplier<String, String> periodSupplier = getPeriodSupplierFromSm(sm);
        if (periodSupplier == null) {
            return;
        }
        boolean fyIsPv = isPageAndViewFilterForFp(sm,PresetConstant.FY_DIM);
        Pair<String, String> yearPair = null;
        Pair<String, String> periodPair = null;
        boolean hasLastPeriod = false;
        Pair<String, String> orignYearPair = null;
        Pair<String, String> orignPeriodPair = null;
        // Starts from the supplier year only when year is a page or view filter; a year pair in
        // the list overrides it.
        String currentYear = fyIsPv ? periodSupplier.getCurrentYear() : "";
        for(Pair<String,String> pair : pairs) {
            if (PresetConstant.PERIOD_DIM.equals(pair.p1)) {
                orignPeriodPair = pair;
                if ("CurrentPeriod".equals(pair.p2)) {
                    periodPair = Pair.onePair(PresetConstant.PERIOD_DIM, periodSupplier.getCurrentPeriod());
                } else if("LastPeriod".equals(pair.p2)){
                    hasLastPeriod = true;
                }
            } else if (PresetConstant.FY_DIM.equals(pair.p1)){
                orignYearPair = pair;
                //记录实际年份，供LastPeriod跨年翻译使用
                if ("CurrentYear".equals(pair.p2) || "LastYear".equals(pair.p2)) {
                    Optional<String> specificFy = PeriodUtils.trans2SpecificFy(periodSupplier.getModelNumber(), periodSupplier.getCurrentYear(), pair.p2);
                    if (specificFy.isPresent()) {
                        currentYear = specificFy.get();
                        yearPair = Pair.onePair(PresetConstant.FY_DIM, specificFy.get());
                    }
                } else {
                    currentYear = pair.p2;
                }
            }
        }
        // LastPeriod branch: yearPair is not used here. The year pair changes only when LastPeriod
        // lands in another year and year is not a page or view filter.
        if(hasLastPeriod && StringUtils.isNotEmpty(currentYear)) {
            String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(periodSupplier.getModelNumber(),periodSupplier.getCurrentScenario(),periodSupplier.getCurrentPeriod(),currentYear,"LastPeriod");
            if (yearAndPeriod[0] == null || fyIsPv || currentYear.equals(yearAndPeriod[0])) {
                //不用处理
            } else {
                adjustPair(orignYearPair, Pair.onePair(PresetConstant.FY_DIM,yearAndPeriod[0]),pairs);
            }
            // With year fixed by page or view filter, a LastPeriod that crosses into another year
            // cannot move the year, so the period pair keeps the token. For example, with fyIsPv,
            // currentYear Y and result [X, P] where X is not Y, nothing changes; with [Y, P] the
            // period pair becomes P.
            boolean crossYearWithFyPv = fyIsPv && yearAndPeriod[0] != null && !currentYear.equals(yearAndPeriod[0]);
            if (yearAndPeriod[1] != null && !crossYearWithFyPv) {
                adjustPair(orignPeriodPair, Pair.onePair(PresetConstant.PERIOD_DIM,yearAndPeriod[1]),pairs);
            }
        } else {
            // No LastPeriod, or no known year: the year and period pairs become their resolved
            // values. adjustPair ignores null, so literal values and unresolved tokens stay as
            // they are.
            adjustPair(orignYearPair,yearPair,pairs);
            adjustPair(orignPeriodPair,periodPair,pairs);
        }

    }
    /**
     * Replaces the first element equal to orignPair with newPair at the same position. Does
     * nothing when either pair is null.
     */
    private static void adjustPair(Pair<String,String> orignPair,Pair<String,String> newPair,List<Pair<String,String>> pairs) {
        if (orignPair != null && newPair != null) {
            int index = pairs.indexOf(orignPair);
            pairs.remove(index);
            pairs.add(index, newPair);
        }
    }

    /**
     * True when the cell has a year member whose number or oriNumber is LastYear, or a period
     * member whose number or oriNumber is LastPeriod. Because oriNumber is checked, members
     * already resolved by dealSpecialPeriodOrFyForSm still count.
     */
    public static boolean hasLastSpecialVar(Cell cell) {
        Predicate predicate = new Predicate<IDimMember>() {
            @Override
            public boolean test(IDimMember e) {
                List<String> numbers = Arrays.asList(e.getNumber(),((DimMember) e).getOriNumber());
                return PresetConstant.FY_DIM.equals(e.getDimension().getNumber()) && numbers.contains("LastYear")
                        || PresetConstant.PERIOD_DIM.equals(e.getDimension().getNumber()) && numbers.contains("LastPeriod");
            }
        };

        return cell.getMemberFromUserObject().stream().anyMatch(predicate);

    }

    public static boolean isAllowClearCellVaue(Cell cell) {
        // A cell may be cleared only when it is in the multidimensional data domain, has no p or r
        // user object, and holds no LastYear or LastPeriod token, whether resolved or not.
        return cell.isMdDataDomain() && cell.getUserObject("p") == null && cell.getUserObject("r") == null && !hasLastSpecialVar(cell);
    }



}
