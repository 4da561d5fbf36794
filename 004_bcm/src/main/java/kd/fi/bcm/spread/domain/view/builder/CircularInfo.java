/*
 * Value holder for one loop region of a dynamic header: its direction, range text, control-org
 * flag, offset, and the start, end and merge indexes inside the member-type loop. All values are
 * set through the single constructor and there are no setters, so each instance keeps them for its
 * whole life. The merge list is the caller's own list, kept by reference.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.List;

/**
 * 多循环数据区域
 * <p>例如：
 * m@f-ze-ym1 t@f-lastyes-ym1-2 f1@t-dc-nsnull~t-ldc-nsnull w@t-ldc-zelevel w@f-ze-zelevel
 * startIndex  endIndex - 表示在成员类型循环中的相对索引起止位置
 */
public class CircularInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Direction codes: 1 is horizontal and 2 is vertical. isDirectHoriz treats any value other
     * than DIRECT_H, including an unknown code, as not horizontal.
     */
    public static final int DIRECT_H = 1;
    public static final int DIRECT_V = 2;

    /**
     * Starts as DIRECT_V, but the constructor always overwrites it with its argument.
     */
    private int direct = DIRECT_V;

    private String range;
    private boolean includeCtrlOrg;
    private int offset;
    // 表示在整体成员类型循环中的相对索引起止位置
    // e.g.: 币种 | 币种
    //      CNY  |  USD
    // 币种2的startIndex=endIndex=1
    private int startIndex;
    private int endIndex;
    // 表示在起始下标上需要合并的相对下标
    // 相对下标指循环内币种位于循环内的索引，落在[startIndex,endIndex]范围内
    private List<Integer> mergeIndexs;
    public CircularInfo(int direct, String range, boolean includeCtrlOrg, int offset, int startIndex, int endIndex, List<Integer> mergeIndexs) {
        super();
        this.direct = direct;
        this.range = range;
        this.includeCtrlOrg = includeCtrlOrg;
        this.offset = offset;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.mergeIndexs = mergeIndexs;
    }

    public String getRange() {
        return range;
    }

    public boolean isIncludeCtrlOrg() {
        return includeCtrlOrg;
    }

    public boolean isDirectHoriz() {
        return direct == DIRECT_H;
    }

    /**
     * 获取当前实例ref值相对于循环头ref值的偏移量
     * <p> 如：动表头类型@循环属性国家起始位置为(6,3),当前参考cell位置(5,1),则偏移量为(-1,-2)
     * @return
     */
    public int getOffset() {
        return offset;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public List<Integer> getMergeIndexs() {
        return mergeIndexs;
    }

}
