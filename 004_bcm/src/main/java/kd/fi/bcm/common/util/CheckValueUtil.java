package kd.fi.bcm.common.util;

import java.math.BigDecimal;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.util.StringUtils;

/**
 * 为了简化对值的判空表达，类似命令式的三元表达式。
 */
public class CheckValueUtil {
    /**
     * 默认值代入
     * @param <R> 范型
     * @param v  预判值
     * @param defaultValue 默认值
     * @param f 函数
     * @return 如果预判值不为null代入函数f中返回结果，否则返回默认值
     */
    public static <R> R defaultIfNull(Object v, R defaultValue, Function<Object, R> f) {
        // A null v returns defaultValue without calling f, so f never sees null.
        Predicate<Object> p = t -> t == null;
        if (p.test(v)){
            return defaultValue;
        }
        return f.apply(v);
    }
    /**
     * 判断2个值，只要都为空或都类似于0就算相等，否则比较字符串值
     * @param obj1 对比值
     * @param obj2 对比值
     */
    public static boolean compareObject(Object obj1,Object obj2){
    	//先判断2个是否类似0，是则相等
    	if(isLikeZero(obj1) && isLikeZero(obj2)){
    		return true;
    	}
    	boolean o1null = obj1 == null || StringUtils.isEmpty(obj1.toString());
    	boolean o2null = obj2 == null || StringUtils.isEmpty(obj2.toString());
    	if(o1null && o2null){
    		return true;
    	}else if(o1null || o2null){
    		return false;
    	}else{
    		// Text comparison, so 1.0 and 1 are not equal.
    		return obj1.toString().equals(obj2.toString());
    	}
    }
    /**
     * 判断是否类似于0的值
     * @param obj 判断值
     * @apiNote obj 为null，或者字符串形式为空，或者是值为0的数值（如BigDecimal的0E-10），都算类似于0
     * @return true:类似于0，false:不是类似于0
     */
    public static boolean isLikeZero(Object obj){
    	if(obj == null)
    		return true;
    	else if(StringUtils.isEmpty(obj.toString()))
    		return true;
    	if(obj instanceof Number){
    		// Compares by value through BigDecimal so that 0, 0.0 and 0E-10 all count as zero.
    		return    new BigDecimal(obj.toString()).compareTo(BigDecimal.ZERO)==0;
    	}
    	return false;
    }
}
