/*
 * Builds the preset period members of a period dimension as in-memory trees under this root node.
 * initSpecialTrees reads flags from the shared model and, for each enabled granularity, adds its
 * own year-total subtree (prefixes M, Q, HF, YD) with half years, quarters, months, a thirteenth
 * period or single days beneath it. Every node is created by setPeriodValue, which gets a copy of
 * the model and dimension through getTreeModel, sets the member's effective and expiry month/day
 * and links it into its parent. Month arithmetic starts at the model's beginperiod and wraps
 * through getMonth, so a fiscal year can start in any month.
 */
package kd.fi.bcm.business.dimension.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.common.SysMembConstant;

public class PeriodMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {

    private static final long serialVersionUID = 1L;
    /**
     * Effective start month and day of the member's range, set in setPeriodValue; months are
     * calendar months 1–12, not fiscal positions.
     */
    private int effmonth;
    private int effday;
    /**
     * Expiry month and day; for a fiscal year starting in April the year total ends at month 3 on
     * that month's day count from SysMembConstant.dayofMonth.
     */
    private int expmonth;
    private int expday;
    private String effdate;//有效期 起始月、日
    private String expdate;//有效期 截止月、日
    /**
     * Number of the preceding month member, e.g. "M_M04" for "M_M05"; it is "" for numbers
     * getLastPeriodNum cannot parse and stays null for M_M01 and M_M13.
     */
    private String lastperiod;
    /**
     * relatednumber, isadjust and useyear are filled only for the M_M13 member: it points to
     * M_M12, is flagged "1", and takes the use-year string looked up for the model id when that
     * string is not empty.
     */
    private String relatednumber;
    private String isadjust;
    private String useyear;

    public PeriodMemTree() {
    }

    public PeriodMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }

    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public String getEffdate() {
        return effdate;
    }

    public void setEffdate(String effdate) {
        this.effdate = effdate;
    }

    public String getExpdate() {
        return expdate;
    }

    public void setExpdate(String expdate) {
        this.expdate = expdate;
    }

    public String getLastperiod() {
        return lastperiod;
    }

    public void setLastperiod(String lastperiod) {
        this.lastperiod = lastperiod;
    }

    public String getIsadjust() {
        return isadjust;
    }

    public void setIsadjust(String isadjust) {
        this.isadjust = isadjust;
    }

    public String getUseyear() {
        return useyear;
    }

    public void setUseyear(String useyear) {
        this.useyear = useyear;
    }

    public String getRelatednumber() {
        return relatednumber;
    }

    public void setRelatednumber(String relatednumber) {
        this.relatednumber = relatednumber;
    }

    /**
     * Each enabled flag appends a separate year-total subtree directly under this node, in the
     * order month, quarter, half year, day, so their dseq values follow that order; any
     * combination of flags, including none, is accepted.
     */
    @Override
    public void initSpecialTrees() {
        String prefix = null;
        boolean isdetailtoday = model.getBoolean("isdetailtoday");
        boolean isdetailtomonth = model.getBoolean("isdetailtomonth");
        boolean isdetailtoqrt = model.getBoolean("isdetailtoqrt");
        boolean isdetailtohalfyear = model.getBoolean("isdetailtohalfyear");
        if (isdetailtomonth) {
            // The month tree can nest months under half years and quarters, and adds a thirteenth
            // period when monthinclude13 is set.
            boolean mincludeyear = model.getBoolean("mincludeyear");
            boolean mincludeqrt = model.getBoolean("mincludeqrt");
            boolean monthinclude13 = model.getBoolean("monthinclude13");
            prefix = "M";
            initPeriodTree(this, mincludeyear, mincludeqrt, true, monthinclude13, prefix);
        }
        if (isdetailtoqrt) {
            // The quarter tree always has quarters, has half years only when qrtincludeyear is
            // set, and never has months.
            boolean mincludeyear = model.getBoolean("qrtincludeyear");
            prefix = "Q";
            initPeriodTree(this, mincludeyear, true, false, false, prefix);
        }
        if (isdetailtohalfyear) {
            prefix = "HF";
            initPeriodTree(this, true, false, false, false, prefix);
        }

        if (isdetailtoday) {
            prefix = "YD";
            // Whether day members are grouped under month nodes is read from the qrtincludemouth
            // field.
            boolean mincludemouth = model.getBoolean("qrtincludemouth");
            initDayPeriodTree(this, mincludemouth, prefix);
        }
    }

    /**
     * Builds the YD subtree: a year total spanning twelve months from beginperiod, then for each
     * fiscal month an optional month node and one leaf per day, with the day count taken from the
     * fixed dayofMonth table rather than from a particular calendar year.
     */
    private void initDayPeriodTree(PeriodMemTree roottreemodel, boolean mincludemouth, String prefix) {
        AbstractDimensionMemTree YD_TotalMember;

        String name = "年度合计";
        String number = prefix + "_YearTotal";
        int M_Year_startM;
        int M_Year_EndM;
        int M_Year_EndD;
        int beginPeriod = model.getInt("beginperiod");
        // The copied table is indexed directly by month number, so the list needs at least 13
        // entries for month 12 to be read.
        int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);  // 每个月的天数
        }
        // 设置年度合计
        M_Year_startM = beginPeriod;
        // The year ends eleven months after the start month: beginperiod 4 gives getMonth(4, 11) =
        // 3, so the total runs from 4月1日 to the last day of month 3.
        M_Year_EndM = getMonth(M_Year_startM, 11);
        M_Year_EndD = dayofMonth[M_Year_EndM];
        // rootParent starts as the year total so that, when month nodes are disabled, the days
        // hang directly under it.
        AbstractDimensionMemTree rootParent = YD_TotalMember = setPeriodValue(name, number, roottreemodel, M_Year_startM, 1, M_Year_EndM, M_Year_EndD, "5");
        for (int i = beginPeriod; i < beginPeriod + 12; i++) {
            // i walks beginperiod to beginperiod+11; realPeriod is the calendar month after
            // wrapping and period the 1-based fiscal position, e.g. beginperiod 4 and i 13 give
            // realPeriod 1, period 10.
            int realPeriod = i > 12 ? i - 12 : i;
            int period = i - beginPeriod + 1;
            // 设置月份，日期挂在月份下
            if (mincludemouth) {
                name = String.format("%s%s", realPeriod, "月");
                // Numbers use the fiscal position and names the calendar month, so with
                // beginperiod 4 the node YD_M01 is named 4月.
                number = String.format("YD_M%s", String.format("%02d", period));
                rootParent = setPeriodValue(name, number, YD_TotalMember, realPeriod, 1, realPeriod, dayofMonth[realPeriod], "1");
            }
            // 设置每一天
            int mouthDays = dayofMonth[realPeriod];
            for (int day = 1; day <= mouthDays; day++) {
                name = String.format("%s%s%s%s", realPeriod, "月", day, "日");
                // Day numbers join the two-digit fiscal position and the two-digit day: January 5
                // with beginperiod 4 becomes YD_D1005.
                number = String.format("YD_D%s%s", String.format("%02d", period), String.format("%02d", day));
                setPeriodValue(name, number, rootParent, realPeriod, day, realPeriod, day, "1");
            }
        }
    }

    /**
     * @param cludeHalfYear 是否新增上下半年
     * @param cludeQrt      是否新增季度
     * @param cludeMonth    是否新增月份
     * @param cludeMonth13  是否新增13月
     */
    private void initPeriodTree(AbstractDimensionMemTree roottreemodel, boolean cludeHalfYear, boolean cludeQrt, boolean cludeMonth, boolean cludeMonth13, String prefix) {
        // The year total is built first, then half years, quarters and months, because each later
        // level takes its parent from the variables filled by the earlier ones.
        int[] dayofMonth = new int[SysMembConstant.dayofMonth.size()];
        for (int i = 0; i < SysMembConstant.dayofMonth.size(); i++) {
            dayofMonth[i] = SysMembConstant.dayofMonth.get(i);
        }
        int M_Year_startM;
        int M_Year_startD;
        int M_Year_EndM;
        int M_Year_EndD;
        AbstractDimensionMemTree yeartotal = null;
        AbstractDimensionMemTree hfyear1 = null;
        AbstractDimensionMemTree hfyear2 = null;
        AbstractDimensionMemTree qrtyear1 = null;
        AbstractDimensionMemTree qrtyear2 = null;
        AbstractDimensionMemTree qrtyear3 = null;
        AbstractDimensionMemTree qrtyear4 = null;
        int beginPeriod = model.getInt("beginperiod");
        // 设置年度合计
        M_Year_startM = beginPeriod;
        M_Year_startD = 1;
        M_Year_EndM = getMonth(M_Year_startM, 11);
        M_Year_EndD = dayofMonth[M_Year_EndM];
        String ptname = "年度合计";//预置期间名称
        String ptnumber = prefix + "_YearTotal";
        yeartotal = setPeriodValue(ptname, ptnumber, roottreemodel, M_Year_startM, M_Year_startD, M_Year_EndM, M_Year_EndD, "5");
        if (cludeHalfYear) {
            for (int i = 1; i <= 2; i++) {
                // Half i starts (i−1)·6 months after beginperiod and ends five months later:
                // beginperiod 7 gives 7月1日–12月31日 and 1月1日–6月30日.
                int hf_startM = getMonth(beginPeriod, (i - 1) * 6);
                int hf_startD = 1;
                int hf_endM = getMonth(hf_startM, 5);
                int hf_endD = dayofMonth[hf_endM];
                String name = "上半年";
                if (i == 2) {
                    name = "下半年";
                }
                String number = prefix + "_HF" + i;
                AbstractDimensionMemTree p = setPeriodValue(name, number, yeartotal, hf_startM, hf_startD, hf_endM, hf_endD, "1");//按照默认时间范围，生成上半年下半年
                if (i == 1) {
                    hfyear1 = p;
                } else {
                    hfyear2 = p;
                }
            }
        }
        if (cludeQrt) {
            for (int i = 1; i < 5; i++) {
                AbstractDimensionMemTree parent = null;
                // 季度合计会挂上半年或者下半年
                if (cludeHalfYear) {
                    if (i == 1 || i == 2) {
                        parent = hfyear1;
                    } else {
                        parent = hfyear2;
                    }
                } else {
                    parent = yeartotal;
                }
                // Quarter i starts (i−1)·3 months after beginperiod and spans three months, e.g.
                // beginperiod 11, quarter 2 starts at getMonth(11, 3) = 2 and ends at 4.
                int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
                int Q_startD = 1;
                int Q_endM = getMonth(Q_startM, 2);
                int Q_endD = dayofMonth[Q_endM];
                String number = prefix + "_Q" + i;
                String name = i + "季度";
                AbstractDimensionMemTree qrt = setPeriodValue(name, number, parent, Q_startM, Q_startD, Q_endM, Q_endD, "1");
                // Kept so the month loop can attach each month to its quarter.
                switch (i) {
                    case 1:
                        qrtyear1 = qrt;
                        break;
                    case 2:
                        qrtyear2 = qrt;
                        break;
                    case 3:
                        qrtyear3 = qrt;
                        break;
                    case 4:
                        qrtyear4 = qrt;
                        break;
                    default:
                        break;
                }
            }
        }
        if (cludeMonth) {
            int count = 0;
            if (cludeMonth13) {
                count = 13;
            } else {
                count = 12;
            }
            for (int i = 1; i <= count; i++) {
                AbstractDimensionMemTree parent = null;
                // 月度合计挂在季度合计下面
                if (cludeQrt) {
                    if (i <= 3) {
                        parent = qrtyear1;
                    } else if (i <= 6) {
                        parent = qrtyear2;
                    } else if (i <= 9) {
                        parent = qrtyear3;
                    } else {
                        parent = qrtyear4;
                    }
                } else if (cludeHalfYear) {//上半年下半年不为空
                    if (i <= 6) {
                        parent = hfyear1;
                    } else {
                        parent = hfyear2;
                    }
                } else {//上半年，下半年，季度为空
                    parent = yeartotal;
                }

                // Calendar month of fiscal position i; for i 13 it wraps back to beginperiod but
                // is unused, since period 13 takes the year-end date instead.
                int M_startM = getMonth(beginPeriod, (i - 1) * 1);
                int M_startD = 1;
                int M_endM = M_startM;
                int Q_endD = dayofMonth[M_endM];
                String name = M_startM + "月";
                // Numbers are M_M plus the two-digit fiscal position and ignore the prefix
                // argument; in the calls shown only the M tree passes cludeMonth true.
                String number = "M_M0" + i;
                String aggoprt = "1";
                if (i >= 10) {
                    number = "M_M" + i;
                }
                // Period 13 is a one-day member on the last day of the fiscal year with aggoprt
                // "5" like the year total; setPeriodValue then marks it as the adjustment period
                // related to M_M12.
                if (i == 13) {
                    name = "13期";
                    aggoprt = "5";
                    setPeriodValue(name, number, parent, M_Year_EndM, M_Year_EndD, M_Year_EndM, M_Year_EndD, aggoprt);
                } else {
                    setPeriodValue(name, number, parent, M_startM, M_startD, M_endM, Q_endD, aggoprt);
                }
            }
        }


    }

    /**
     * Adds differ months to a month 1–12 and wraps once past 12: getMonth(4, 11) = 15 − 12 = 3;
     * the result stays within 1–12 only while month + differ ≤ 24.
     */
    private int getMonth(int month, int differ) {
        return month + differ >= 13 ? month + differ - 12 : month + differ;
    }

    /**
     * Creates a leaf node sharing this tree's model and dimension, stores its range both as
     * numbers and as "M月D日" strings, and appends it to fyparent; storagetype is always "2".
     */
    private AbstractDimensionMemTree setPeriodValue(String name, String number, AbstractDimensionMemTree fyparent, int hf_startM,
                                                    int hf_startD, int hf_endM, int hf_endD, String aggoprt) {
        PeriodMemTree pt_f1 = getTreeModel();
        pt_f1.setName(name);
        pt_f1.setNumber(number);
        pt_f1.setStoragetype("2");
        pt_f1.setAggoprt(aggoprt);
        pt_f1.setIsleaf(true);
        pt_f1.setEffmonth(hf_startM);
        pt_f1.setEffday(hf_startD);
        pt_f1.setExpmonth(hf_endM);
        pt_f1.setExpday(hf_endD);
        pt_f1.setEffdate(hf_startM + "月" + hf_startD + "日");
        pt_f1.setExpdate(hf_endM + "月" + hf_endD + "日");
        // Only M_M13 gets the adjustment attributes; M_M01 has no previous month, so its
        // lastperiod stays null.
        if (number.equals("M_M13")) {
            pt_f1.setRelatednumber("M_M12");
            pt_f1.setIsadjust("1");// 13期关联M12，并标记为调整期
            String yearNum = DimensionServiceHelper.getAllUseYear(pt_f1.model.getLong("id"));
            if (StringUtils.isNotEmpty(yearNum)) {
                pt_f1.setUseyear(yearNum);
            }
        } else if (!number.equals("M_M01")) {
            // Every other number goes through getLastPeriodNum, which yields "" for non-month
            // members such as M_Q1 or YD_D0101.
            pt_f1.setLastperiod(getLastPeriodNum(number));
        }
        if (fyparent != null) {
            // Links child to parent: longnumber is the parent's plus '!' and the number, level is
            // one deeper, and dseq is the 1-based position computed before the add, so a third
            // child gets 3; the parent then stops being a leaf.
            pt_f1.setLongnumber(fyparent.getLongnumber() + '!' + pt_f1.getNumber());
            pt_f1.setLevel(fyparent.getLevel() + 1);
            pt_f1.setParent(fyparent.getId());
            pt_f1.setDseq(fyparent.getChildren().size() + 1);
            fyparent.setIsleaf(false);
            fyparent.getChildren().add(pt_f1);

        }
        return pt_f1;
    }

    /**
     * Strips "M_M", subtracts one and pads back to two digits: M_M10 → 9 → M_M09; M_M01 → 0 → "",
     * and a remainder that does not parse as an int also returns "".
     */
    private String getLastPeriodNum(String number) {
        try {
            int month = Integer.parseInt(number.replace("M_M", "")) - 1;
            if (month == 0) {
                return "";
            } else if (month < 10) {
                return "M_M0" + month;
            } else {
                return "M_M" + month;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Each new node gets this node's model and dimension, so all members built here read the same
     * model.
     */
    private PeriodMemTree getTreeModel() {
        PeriodMemTree per = new PeriodMemTree();
        per.setModel(getModel());
        per.setDimension(getDimension());
        return per;
    }
}
