package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生成当前复制名称
 */
public class CreateCopyNameUtil {

    public static String createCopyName(String sourcename, String identification, String entityname, QFBuilder rangeQfilter) {
        return  createCopyName(sourcename,identification,entityname,rangeQfilter,50);
    }

    /**
     * 生成当前复制名称
     * @param sourcename    来源名称
     * @param identification    识别字段
     * @param entityname    实体编码
     * @param rangeQfilter  子实体查询过滤器
     * @param limit 名称最大长度，不大于0时不截断
     * @return  复制名称
     */
    public static String createCopyName(String sourcename, String identification,String entityname ,QFBuilder rangeQfilter,int limit) {
        int num = 0;
        sourcename = String.format("%s%s",sourcename,identification);
        // Finds names that begin with source plus marker, excluding the bare copy name itself.
        rangeQfilter.add("name", "like",  sourcename+ "%");
        rangeQfilter.add("name", "!=", sourcename);

        DynamicObjectCollection dys = QueryServiceHelper.query(entityname, "id,name",
            rangeQfilter.toArray(), "name desc");
        for (DynamicObject dy : dys) {
            // Skips names whose suffix has the marker again, i.e. copies of copies.
            if (dy.getString("name").substring(sourcename.length()).contains(identification)) {
               continue;
            } else {
                // Non-numeric suffixes count as 0; the largest number is kept.
                num = Math.max(num, org.apache.commons.lang.math.NumberUtils
                    .toInt(dy.getString("name").substring(sourcename.length()), 0));
            }
        }
        // For example "A-copy" with suffix 3 found gives "A-copy4"; with none it gives "A-copy1".
        sourcename = String.format("%s%s",sourcename,++num);
        //字长不超过limit，自动将末尾字段省略
        if (limit>0 && sourcename.length() > limit) {
            // Cuts the tail, so the number may be lost and names may clash.
            sourcename = sourcename.substring(0, limit);
        }
        return sourcename;
    }

    /**
     * 获取复制的数字编码或者名称后缀
     * @param proName   属性名
     * @param sourcename    来源名称
     * @param identification    识别字段
     * @param entityname    实体编码
     * @param rangeQfilter  子实体查询过滤器
     * @return  识别字段加序号
     */
    public static String getCopyNumberOrNameSuffix(String proName,String sourcename, String identification,String entityname, QFBuilder rangeQfilter) {
        int num = 0;
        sourcename = String.format("%s%s",sourcename,identification);
        rangeQfilter.add(proName, "like",  sourcename+ "%");
        rangeQfilter.add(proName, "!=", sourcename);

        DynamicObjectCollection dys = QueryServiceHelper.query(entityname, proName,
            rangeQfilter.toArray(), proName+" desc");
        for (DynamicObject dy : dys) {
            if (dy.getString(proName).substring(sourcename.length()).contains(identification)) {
               continue;
            } else {
                String sub = dy.getString(proName).substring(sourcename.length());
                // Non-numeric suffixes are skipped here instead of throwing.
                if(org.apache.commons.lang.math.NumberUtils.isNumber(sub)){
                    num = Math.max(num, Integer
                            .parseInt(sub));
                }
            }
        }
        return identification+(++num);
    }
}
