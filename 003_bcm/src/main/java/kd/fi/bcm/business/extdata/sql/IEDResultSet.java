/*
 * Cursor-style read access to extension query rows, filled by populate from an EdQueryComInfo and
 * read column by column through typed getters. close is redeclared without a checked exception, so
 * try-with-resources needs no catch.
 */
package kd.fi.bcm.business.extdata.sql;

import java.math.BigDecimal;
import java.util.Date;

public interface IEDResultSet extends AutoCloseable {

    /**
     * 值内容下一个游标
     *
     * @return
     */
    boolean next();

    /**
     * 重置游标位置到第一个记录之前
     */
    void beforeFirst();

    /**
     * 获取值内容的条数
     */
    int getFetchSize();


    void populate(EdQueryComInfo commandInfo);

    String getString(String fieldName);

    Date getDate(String fieldName);

    BigDecimal getBigDecimal(String fieldName);

    Object getOriginalValue(String fieldName);

    EDRow getRow();


    @Override
    void close();


    EDResultSetMetaData getMetaData();

    /**
     * 内容是否为空
     *
     * @return
     */
    boolean isEmpty();
}
