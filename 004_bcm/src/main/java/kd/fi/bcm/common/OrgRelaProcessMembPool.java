/*
 * Holds three fixed sets of member numbers: process members, period members and year members.
 * Static methods test whether a member belongs to one of them. The sets are filled once in the
 * static block and only read after that. Lookups are exact and case-sensitive, so ARPT and ARpt
 * are separate entries.
 */
package kd.fi.bcm.common;

import java.util.HashSet;
import java.util.Set;

public class OrgRelaProcessMembPool {
    /**
     * 动态关联ICE, 多层级合并日志处理成员
     */
    private static final Set<String> rela_process_memb_pool = new HashSet<>();

    /**
     * 动态关联ICE, 多层级合并日志处理成员维度域期间
     */
    private static final Set<String> rela_period_memb_pool = new HashSet<>();

    /**
     * 动态关联ICE, 多层级合并日志处理成员维度域年度
     */
    private static final Set<String> rela_year_memb_pool = new HashSet<>();


    static {
        //多层级合并
        rela_process_memb_pool.add("CCTotal");
        rela_process_memb_pool.add("CCADJ");
        rela_process_memb_pool.add("CC");
        rela_process_memb_pool.add("EJE");
        //多群组合并
        rela_process_memb_pool.add("PRPT");
        rela_process_memb_pool.add("CADJ");
        rela_process_memb_pool.add("ARPT");
        rela_process_memb_pool.add("ARpt");
        rela_process_memb_pool.add("ADJ");
        //动态关联准备
        rela_process_memb_pool.add("TARPT");
        rela_process_memb_pool.add("TADJ");
        rela_process_memb_pool.add("TRpt");
        //ICE
        rela_process_memb_pool.add("EICA");
        rela_process_memb_pool.add("EIT");
        rela_process_memb_pool.add("EOE");
        rela_process_memb_pool.add("ECF");
        rela_process_memb_pool.add("EOther");

        rela_process_memb_pool.add("PC");

        rela_period_memb_pool.add("CurrentPeriod");
        rela_period_memb_pool.add("LastPeriod");

        rela_year_memb_pool.add("CurrentYear");
        rela_year_memb_pool.add("LastYear");
        rela_year_memb_pool.add("AllYear");
    }

    public static boolean isRelaProcess(String member) {
        // A null member is simply not found and gives false.
        return rela_process_memb_pool.contains(member);
    }

    public static boolean isRelaProcess4WorkPaper(String member) {
        // Also accepts Rpt and ERpt, which the pool lacks: Rpt gives true here but false from
        // isRelaProcess.
        return rela_process_memb_pool.contains(member) || "Rpt".equals(member) || "ERpt".equals(member);
    }

    public static boolean isRelaPeriod(String member) {
        return rela_period_memb_pool.contains(member);
    }

    public static boolean isRelaYear(String member) {
        return rela_year_memb_pool.contains(member);
    }

    public static Set<String> getRelaProcessMembPool() {
        // Returns a new HashSet each call, so callers can change it without touching the pool.
        return new HashSet<>(rela_process_memb_pool);
    }
}
