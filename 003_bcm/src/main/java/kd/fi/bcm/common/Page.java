/*
 * Page and size are stored exactly as given, unchecked and possibly null. records starts empty and
 * the getter returns the live list, so results can be added through getRecords() or replaced with
 * setRecords, even by null.
 */
package kd.fi.bcm.common;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a query result: the page number and size, the total count and the records.
 */
public class Page<T> {

    private Integer page;
    private Integer pageSize;
    private long total;
    private List<T> records = new ArrayList<>();

    public Page(Integer page, Integer pageSize, long total) {
        this.page = page;
        this.pageSize = pageSize;
        this.total = total;
    }

    public Integer getPage() {
        return page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRecords() {
        return records;
    }

    public void setRecords(List<T> records) {
        this.records = records;
    }
}
