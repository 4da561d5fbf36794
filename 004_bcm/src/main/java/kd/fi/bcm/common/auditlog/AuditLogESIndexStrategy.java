/*
 * Builds Elasticsearch index names for audit logs, one index per model, log kind and calendar
 * month, in the form audit-model-kind.month. The public builders name the current month's index
 * for writing. listIndexNames expands a date range into every monthly name it touches, and
 * decideSearchIndexName turns that list into one search target: the names joined with commas, or a
 * wildcard over all months.
 */
package kd.fi.bcm.common.auditlog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 审计日志索引策略
 * 每个主体model，按月创建索引。
 *
 */
public class AuditLogESIndexStrategy {
    /**
     * Pattern passed to ESDateUtils.formatUTCDateFormat for the month part of each name.
     */
    private static final String DATE_YEAR_MONTH_FORMATTER = "yyyy-MM";

    /**
     * Lower-case constants because name() is written straight into the index name.
     */
    public enum AuditLogIndexType {
        summary,
        data,
        oplog,
    }

    /**
     * 按月生成索引名称
     * @return
     */
    private static String buildAuditIndexName(String modelNumber, AuditLogIndexType type, Date dataDate) {
        if (type == null) {
            throw new IllegalArgumentException("param AuditLogIndexType can not be null");
        }
        // A null date means the current time, so the name is for the present month.
        if (Objects.isNull(dataDate)) {
            dataDate = new Date();
        }
        // Example: model AA, type data and a date whose month text is 2020-03 give
        // audit-aa-data.2020-03; a null modelNumber throws NullPointerException here.
        return String.format("audit-%s-%s.%s", modelNumber.toLowerCase(Locale.ENGLISH), type.name(), ESDateUtils.formatUTCDateFormat(dataDate, DATE_YEAR_MONTH_FORMATTER));
    }

    /**
     * 决定查询的索引名称
     *
     * @param modelNumber
     * @param startDate
     * @param endDate
     * @return indexes,
     */
    public static String decideSearchIndexName(String modelNumber, AuditLogIndexType type, Date startDate, Date endDate) {
        List<String> availableMonthIndexes = listIndexNames(modelNumber, type, startDate, endDate);
        // Six or more monthly names switch to a wildcard; five or fewer are joined, e.g.
        // audit-aa-data.2020-01,audit-aa-data.2020-02.
        if (availableMonthIndexes.size() > 5) {
            // 大于5个月时，用通配符替换月份，匹配全部月份的索引。
            Date now = new Date();
            String thisMonthIndex = buildAuditIndexName(modelNumber, type, now);
            // Replacing the current month's text with * gives, for example, audit-aa-data.*, which
            // matches that model and type in every month, not only the requested range.
            return thisMonthIndex.replace(ESDateUtils.formatUTCDateFormat(now, DATE_YEAR_MONTH_FORMATTER), "*");
        }
        return String.join(",", availableMonthIndexes);
    }

    /**
     * 获取查询范围里的 查询范围内的全部索引名称
     *
     * @param modelNumber
     * @param startDate
     * @param endDate
     * @return indexes,
     */
    public static List<String> listIndexNames(String modelNumber, AuditLogIndexType type, Date startDate, Date endDate) {
        if (type == null) {
            throw new IllegalArgumentException("param AuditLogIndexType can not be null");
        }
        boolean expression1 = startDate != null && endDate != null;
        if (!expression1) {
            throw new IllegalArgumentException("param startDate or endDate can not be null");
        }
        // Times are compared in milliseconds, so equal start and end are allowed and yield a
        // single name.
        boolean expression2 = startDate.getTime() <= endDate.getTime();
        if (!expression2) {
            throw new IllegalArgumentException("param startDate can not exceed endDate");
        }
        List<String> indexes = new ArrayList<>(10);

        String startDateIndex = buildAuditIndexName(modelNumber, type, startDate);
        indexes.add(startDateIndex);

        // Stepping one calendar month from the start day stops at the last step not after endDate,
        // which can fall in the month before endDate's, so endDate's month is added separately below.
        while (DateUtils.addMonths(startDate, 1).getTime() <= endDate.getTime()) {
            // Trace for start 2020-01-01 and end 2020-03-03: the steps land on 02-01 and 03-01,
            // and the next step, 04-01, passes the end and stops the loop; the parameter startDate
            // is reassigned here.
            startDate = DateUtils.addMonths(startDate, 1);
            String oneMonthIndex = buildAuditIndexName(modelNumber, type, startDate);
            if (!indexes.contains(oneMonthIndex)) {
                indexes.add(oneMonthIndex);
            }
        }
        // For start Jan 20 and end Feb 10 the loop never runs, so this step is what adds February;
        // contains keeps the list free of duplicates.
        String endDateIndex = buildAuditIndexName(modelNumber, type, endDate);
        if (!indexes.contains(endDateIndex)) {
            indexes.add(endDateIndex);
        }

        return indexes;
    }

    /**
     * 获取数据日志索引名称
     *
     * @param modelNumber
     * @return
     */
    public static String buildDataIndexName(String modelNumber) {
        return buildAuditIndexName(modelNumber, AuditLogIndexType.data, new Date());
    }

    /**
     * 获取汇总索引名称
     *
     * @param modelNumber
     * @return
     */
    public static String buildSummaryIndexName(String modelNumber) {
        return buildAuditIndexName(modelNumber, AuditLogIndexType.summary, new Date());
    }

    /**
     * 操作更改日志
     *
     * @param modelNumber
     * @return
     */
    public static String buildOpLogIndexName(String modelNumber) {
        return buildAuditIndexName(modelNumber, AuditLogIndexType.oplog, new Date());
    }

    /**
     * Exercises the builders with a null date and with the range traced above; the results are
     * neither kept nor printed.
     */
    public static void main(String[] args) throws ParseException {
        buildAuditIndexName("aa", AuditLogIndexType.data, null);
        Date date = DateUtils.parseDate("2020-03-01 00:01:00", "yyyy-MM-dd HH:mm:ss");
        buildAuditIndexName("aa", AuditLogIndexType.data, date);

        Date startDate = DateUtils.parseDate("2020-01-01 00:01:00", "yyyy-MM-dd HH:mm:ss");
        Date endDate = DateUtils.parseDate("2020-03-03 00:01:00", "yyyy-MM-dd HH:mm:ss");
        listIndexNames("ttt", AuditLogIndexType.data, startDate, endDate);
    }
}
