/*
 * Defines four permission sources as distinct bit flags (1, 2, 4, 8), so that a set of sources
 * fits in one integer; the helpers test, add and enumerate combinations with bitwise AND and OR.
 */
package kd.fi.bcm.common.enums;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * 权限来源
 */
public enum PermSourceEnum {
    USER_MEMBER(1),
    USER_PERMCLASS(2),
    GROUP_MEMBER(4),
    GROUP_PERMCLASS(8),
    ;

    private int value;

    PermSourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    //获取所有包含指定来源的组合值
    public static List<Integer> allPermSource(PermSourceEnum permSource){
        List<Integer> list = Lists.newArrayList();
        // The sum of all flags, 15, is the largest combination, so the loop covers every mask from
        // 1 to 15. For GROUP_MEMBER (4) it yields 4, 5, 6, 7, 12, 13, 14 and 15.
        Integer sum = Arrays.stream(PermSourceEnum.values()).mapToInt(PermSourceEnum::getValue).sum();
        for (int i = 1; i <= sum; i++) {
            if(PermSourceEnum.hasPermSource(i,permSource)){
                list.add(i);
            }
        }
        return list;
    }

    public static Integer addPermSource(Integer curSource,PermSourceEnum permSource){
        //判断是否已经存在，不存在就添加
        if(hasPermSource(curSource,permSource)){
            return curSource;
        }
        // Example: current value 3 plus GROUP_MEMBER gives 3 | 4 = 7. A null current value fails
        // on unboxing with a NullPointerException.
        return curSource | permSource.value;
    }

    public static boolean hasPermSource(Integer curSource,PermSourceEnum status){
        return (curSource & status.value)  !=0;
    }

    public static PermSourceEnum getByValue(Integer val){
        for(PermSourceEnum p : values()) {
            // Only single flags match, so a combined value such as 3 returns null.
            if (p.getValue() == val) {
                return p;
            }
        }
        return null;
    }
}
