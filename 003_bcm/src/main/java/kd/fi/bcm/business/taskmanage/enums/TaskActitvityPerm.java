/*
 * Supplies an entity number and two lookup tables keyed by task activity type, all as implicit
 * public static final interface fields. PermItemMap pairs each type with an item id as p1 and a
 * function id as p2. The group table assigns each type the number 1, 2 or 3. Both tables hold an
 * entry for each of the thirteen TaskActivityTypeEnum constants.
 */
package kd.fi.bcm.business.taskmanage.enums;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * 任务活动关联权限的枚举数据
 */
public interface TaskActitvityPerm {

    String PermEntityNum = "bcm_taskactperm";



    /**
     * Several types share one function id while each keeps its own item id; get with null returns
     * null because no null key is stored.
     */
    Map<TaskActivityTypeEnum, Pair<String/*itemId*/, String/*functionId*/>> PermItemMap = new HashMap<TaskActivityTypeEnum, Pair<String, String>>() {
        {
            put(TaskActivityTypeEnum.PeriodManage, Pair.onePair("390ZZ3KTSZRQ", "13X5X/B5GMEL"));
            put(TaskActivityTypeEnum.YearCarry, Pair.onePair("391+6+SD2FV+", "/=NAF=U/PB06"));
            put(TaskActivityTypeEnum.ExchangeRate, Pair.onePair("391+=XJKW12T", "4715a0df000000ac"));
            put(TaskActivityTypeEnum.Invest, Pair.onePair("391+FS47YVG1", "4715a0df000000ac"));
            put(TaskActivityTypeEnum.InvestRelation, Pair.onePair("391+K5+V6BXE", "4715a0df000000ac"));
            put(TaskActivityTypeEnum.Formula, Pair.onePair("391+T4PWOWM/", "1GB4V51GHCE/"));
            put(TaskActivityTypeEnum.Integration, Pair.onePair("391+X2KHPMCF", "1T8/1A25NK8="));
            put(TaskActivityTypeEnum.Report, Pair.onePair("391/0XDQ/UZ9", "4715a0df000000ac"));
            put(TaskActivityTypeEnum.Check, Pair.onePair("3=DE9//4JEC/", "47150e89000000ac"));
            put(TaskActivityTypeEnum.Adjust, Pair.onePair("391/55JBBO5R", "4715a0df000000ac"));
            put(TaskActivityTypeEnum.Merge, Pair.onePair("391/87P13ARH", "13X5UC=DY6XF"));

            put(TaskActivityTypeEnum.InveReport, Pair.onePair("391/C/EI7CD6", "13X65LZQ=RM/"));
            put(TaskActivityTypeEnum.InvlimSheet, Pair.onePair("391/FGY45OND", "47156aff000000ac"));
        }
    };

    /**
     * Four types fall in group 1, four in group 2 and five in group 3; a type absent from the
     * table, or null, gives a null Integer from get.
     */
    Map<TaskActivityTypeEnum, Integer> group = new HashMap<TaskActivityTypeEnum, Integer>() {
        {
            put(TaskActivityTypeEnum.PeriodManage, 1);
            put(TaskActivityTypeEnum.YearCarry, 1);
            put(TaskActivityTypeEnum.ExchangeRate, 1);
            put(TaskActivityTypeEnum.Invest, 1);
            put(TaskActivityTypeEnum.InvestRelation, 2);
            put(TaskActivityTypeEnum.Formula, 2);
            put(TaskActivityTypeEnum.Integration, 2);
            put(TaskActivityTypeEnum.Report, 2);
            put(TaskActivityTypeEnum.Check, 3);
            put(TaskActivityTypeEnum.Adjust, 3);
            put(TaskActivityTypeEnum.Merge, 3);
            put(TaskActivityTypeEnum.InveReport, 3);
            put(TaskActivityTypeEnum.InvlimSheet, 3);
        }
    };
}
