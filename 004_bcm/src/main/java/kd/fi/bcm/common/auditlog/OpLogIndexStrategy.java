package kd.fi.bcm.common.auditlog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.time.DateUtils;

/**
 * description: 操作日志按月进行分区
 *
 */
@Deprecated
public class OpLogIndexStrategy {

    private static final String DATE_YEAR_MONTH_FORMATTER = "yyyy-MM";


    /**
     * build index name by date,name format: oplog.{yyyy-MM}
     *
     * @param dataDate the data date
     * @return the string
     */
    public static final String buildIndexName(Date dataDate) {
        // A null date means the current month.
        if (Objects.isNull(dataDate)) {
            dataDate = new Date();
        }
        // The month comes from the UTC date, so near month boundaries it may differ from the local
        // month.
        return String.format("oplog.%s", ESDateUtils.formatUTCDateFormat(dataDate, DATE_YEAR_MONTH_FORMATTER));
    }

    /**
     * 决断需要查询的索引有哪些,超过5个月的索引时统一查询所有,否则按具体月份的索引进行查询
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return 决断的索引名称
     */
    public static final String decideSearchIndexName(Date startDate, Date endDate) {
        final List<String> availableMonthIndexes = listIndexNames(startDate, endDate);
        // More than five months searches every monthly index with a wildcard, e.g. oplog.*,
        // instead of listing names.
        if (availableMonthIndexes.size() > 5) {
            Date now = new Date();
            String thisMonthIndex = buildIndexName(now);
            // Replacing the current month in its own index name yields the oplog.* pattern.
            return thisMonthIndex.replace(ESDateUtils.formatUTCDateFormat(now, DATE_YEAR_MONTH_FORMATTER), "*");
        } else {
            return String.join(",", availableMonthIndexes);
        }
    }

    /**
     * list index names in between startDate and endDate
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return list names
     */
    public static final List<String> listIndexNames(Date startDate, Date endDate) {
        // Both dates are required and start must not be after end; equal dates yield a single
        // index.
        boolean paramEdge = startDate != null && endDate != null;
        if (!paramEdge) {
            throw new IllegalArgumentException("param startDate or endDate can not be null");
        }
        paramEdge = startDate != null && endDate != null && startDate.getTime() <= endDate.getTime();
        if (!paramEdge) {
            throw new IllegalArgumentException("param startDate can not exceed endDate");

        }
        List<String> indexes = new ArrayList<>(10);
        String startDateIndex = buildIndexName(startDate);
        indexes.add(startDateIndex);
        while (startDate != null && endDate != null && startDate.getTime() < endDate.getTime()) {
            // Stepping by month from the start day stops once past the end date, e.g. Jan 31 to Mar
            // 1 gives Jan, Feb, Mar; adding the end month below keeps the range covered, and
            // contains checks prevent duplicates.
            startDate = DateUtils.addMonths(startDate, 1);
            if (startDate.getTime() > endDate.getTime()) {
                break;
            }
            String oneMonthIndex = buildIndexName(startDate);
            if(!indexes.contains(oneMonthIndex)) {
                indexes.add(oneMonthIndex);
            }
        }
        String endDateIndex = buildIndexName(endDate);
        if(!indexes.contains(endDateIndex)) {
            indexes.add(endDateIndex);
        }
        return indexes;
    }
}
