/*
 * Builds ORM query filters from source-member relations (Equal, In, Between, Like) used in
 * integration mapping. batchQuerySrc groups one dimension's relations into sets and folds Equal
 * into In. It then adds range and prefix filters to a source-system filter and queries ds_orgunit
 * for distinct soid values. combineFilter collects the same groupings into a caller's map keyed by
 * relation number. addQFilter adds one relation to a QFBuilder, getDimMembEntityNumByDimNum maps a
 * dimension number to its member entity, and debugSql logs a readable SELECT for a builder when
 * debug mode is on.
 */
package kd.fi.bcm.business.integration.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.IIntegrationContext;
import kd.fi.bcm.business.integration.model.RelationModel;
import kd.fi.bcm.common.enums.integration.RelationEnum;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

public class IntegrationUtil {

    /**
     * 批量查询集团组织基础资料
     *
     * @param ctx
     * @param dim
     * @param relations
     */
    public static List<String> batchQuerySrc(IIntegrationContext ctx, String dim, List<RelationModel> relations) {
        // Every filter below is added to this source-system condition; when no member relation
        // adds one, the method returns an empty list without querying.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("ssid", "=", ctx.getSrcsys().p1);

        Set<String> equalSet = new HashSet<>(); // from equal
        Set<String> inSet = new HashSet<>(); // from in
        Set<String> betweenSet = new HashSet<>(); // first : second
        Set<String> likeSet = new HashSet<>(); // prefix

        List<String> srcMembers;
        // Only relations for the requested dimension count, and the sets drop members repeated
        // across relations. Between needs at least two members, kept as first:second, e.g. A100
        // and A199 give A100:A199; any further members are ignored.
        for (RelationModel m : relations) {
            if (!dim.equals(m.getDim())) {
                continue;
            }

            srcMembers = m.getSrcMembers();
            switch (m.getRelation()) {
                case Equal:
                    equalSet.addAll(srcMembers);
                    break;
                case In:
                    inSet.addAll(srcMembers);
                    break;
                case Between:
                    betweenSet.add(srcMembers.get(0) + ':' + srcMembers.get(1));
                    break;
                case Like:
                    likeSet.addAll(srcMembers);
                    break;
            }
        }

        int filters = 0;
        // Equal members are folded into the In set so one number-in filter covers both, e.g. Equal
        // [1001] and In [1002, 1003] give in {1001, 1002, 1003}. This filter is added with and;
        // the ranges and prefixes below are added with or.
        inSet.addAll(equalSet);
        if (inSet.size() > 0) {
            qfBuilder.and("number", "in", inSet);
            ++filters;
        }
        String small;
        String big;
        String tmp;

        small = null;
        big = null;
        tmp = null;
        for (String s : betweenSet) {
            String[] arr = s.split(String.valueOf(':'));
            small = arr[0];
            big = arr[1];
            // Bounds are ordered by String.compareTo, so they compare as text: 10 and 9 stay as 10
            // to 9 because 1 sorts before 9, while B:A is swapped to A to B.
            if (small.compareTo(big) > 0) {
                tmp = small;
                small = big;
                big = tmp;
            }
            qfBuilder.or(new QFilter("number", ">=", small).and("number", "<=", big));
            ++filters;
        }
        for (String s : likeSet) {
            // Each Like member becomes a prefix match, e.g. 6001 becomes like 6001%.
            qfBuilder.or("number", "like", s + "%");
            ++filters;
        }

        List<String> result = new ArrayList<>();
        if (filters == 0) {
            return result; // have no filter, return
        }
        // Rows are reduced to distinct soid values, keeping the order in which they first appear.
        QueryServiceHelper.query("ds_orgunit", "soid, number",
            qfBuilder.toArray(), null).forEach(e -> {
            String value = e.getString("soid");
            if (!result.contains(value)) {
                result.add(value);
            }
        });
        return result;
    }

    /**
     * 整合过滤条件
     *
     * @param m RelationModel
     * @param combineMap
     */
    public static void combineFilter(RelationModel m, Map<String, Set<String>> combineMap) {
        if (m == null) {
            return; // empty
        }
        if (combineMap == null) {
            combineMap = new HashMap<>();
        }
        Set<String> value;
        // Values are grouped under the relation's number, and the set is created on first use.
        // Between needs at least two members and keeps the first two as first:second, the same
        // form batchQuerySrc builds.
        value = combineMap.computeIfAbsent(m.getRelation().getNumber(), k -> new HashSet<>());

        List<String> srcMembers = m.getSrcMembers();

        switch (m.getRelation()) {
            case Equal:
                value.addAll(srcMembers);
                break;
            case In:
                value.addAll(srcMembers);
                break;
            case Between:
                value.add(srcMembers.get(0) + ':' + srcMembers.get(1));
                break;
            case Like:
                value.addAll(srcMembers);
                break;
        }
    }

    /**
     * Mapping维度成员实体对照表
     *
     * @param dimNum 维度编码
     * @return 成员实体编码
     */
    public static String getDimMembEntityNumByDimNum(String dimNum) {
        // Matching is exact and case-sensitive, so any unlisted number, e.g. entity in lower case,
        // maps to bcm_userdefinedmembertree; a null dimNum throws NullPointerException from the
        // String switch.
        switch (dimNum) {
            case "Entity":
                return "bcm_entitymembertree";
            case "Account":
                return "bcm_accountmembertree";
            case "Year":
                return "bcm_fymembertree";
            case "Scenario":
                return "bcm_scenemembertree";
            case "Process":
                return "bcm_processmembertree";
            case "Currency":
                return "bcm_currencymembertree";
            case "AuditTrail":
                return "bcm_audittrialmembertree";
            case "ChangeType":
                return "bcm_changetypemembertree";
            case "InternalCompany":
                return "bcm_icmembertree";
            case "MultiGAAP":
                return "bcm_rulemembertree";
            case "DataType":
                return "eb_datetypemembertree";
            case "DataSort":
                return "bcm_datasortmembertree";
            case "Period":
                return "bcm_periodmembertree";
            case "MyCompany":
                return "bcm_mycompanymembertree";
            default:
                return "bcm_userdefinedmembertree";
        }
    }

    /**
     * 增补查询条件
     *
     * @param builder QFBuilder
     * @param property 字段
     * @param relation 匹配关系
     * @param srcdim 来源维度编码, 用于组装mappingDimNumCol中的数据
     * @param value 字段值
     * @return QFBuilder
     */
    @SuppressWarnings("unchecked")
    private static QFBuilder addQFilter(QFBuilder builder, String property, RelationEnum relation, String srcdim,
        Object value) {
        // A null builder is replaced by a new one, so callers must keep the returned builder.
        if (builder == null) {
            builder = new QFBuilder();
        }

        if (srcdim != null) {
            ((List<String>)value).forEach(e -> e = srcdim + ":" + e);
        }
        // Equal and Like use only the first item when value is a list, and In needs a
        // List<String>. Between needs a list of two and swaps the bounds by text order, e.g. [Z,
        // A] gives >= A and <= Z. Any other relation leaves the builder unchanged.
        if (relation == RelationEnum.Equal) {
            builder.add(property, "=", getItem(value));
        } else if (relation == RelationEnum.In) {
            builder.add(property, "in", new HashSet<>((List<String>)value));
        } else if (relation == RelationEnum.Between) {
            List<String> two = (List<String>)value;
            String small = two.get(0);
            String big = two.get(1);
            if (small.compareTo(big) > 0) {
                String temp = small;
                small = big;
                big = temp;
            }
            builder.add(property, "<=", big);
            builder.add(property, ">=", small);
        } else if (relation == RelationEnum.Like) {
            builder.add(property, "like", getItem(value) + "%");
        }
        return builder;
    }

    @SuppressWarnings("unchecked")
    private static String getItem(Object value) {
        // Strings pass through, a list gives its first element and throws when empty, null gives
        // an empty string, and anything else gives its toString.
        if (value instanceof String) {
            return value.toString();
        }
        if (value instanceof List) {
            return ((List<String>)value).get(0);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 增补查询条件
     *
     * @param builder QFBuilder
     * @param property 字段
     * @param relation 匹配关系
     * @param value 字段值
     * @return QFBuilder
     */
    public static QFBuilder addQFilter(QFBuilder builder, String property, RelationEnum relation, Object value) {
        // Public entry that passes no source dimension.
        return addQFilter(builder, property, relation, null, value);
    }

    public static void debugSql(WatchLogger log, String table, QFBuilder builder, List<String> selectors) {
        // Does nothing unless debug mode is on; errors while building the text are caught and
        // logged instead of reaching the caller.
        if (!DebugServiceHelper.isDebugModel()) {
            return;
        }
        log.resetWatch();
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(table);
            DataEntityPropertyCollection dataEntityPropertyCollection =
                dynamicObject.getDataEntityType().getProperties();
            List<String> wheres = new ArrayList<>(builder.size());

            for (QFilter filter : builder.toArray()) {
                // Each filter's property is matched case-insensitively against the entity's
                // property names, and that name is swapped for its alias in the filter text; a
                // filter whose property matches nothing is left out of the WHERE clause.
                for (IDataEntityProperty prop : dataEntityPropertyCollection) {
                    String name = prop.getName();
                    String alias = prop.getAlias();
                    if (filter.getProperty().equalsIgnoreCase(name)) {
                        wheres.add(filter.toString().replace(name, alias));
                        break;
                    }
                }
            }

            StringBuilder sql = new StringBuilder();
            // The header is prefixed after the body is built, and the statement is only logged at
            // error level, never executed.
            sql.append("SELECT ").append(String.join(", ", selectors)).append('\n');
            sql.append("  FROM ").append(table).append('\n');
            sql.append(" WHERE ").append(String.join(" AND ", wheres)).append('\n');
            log.error(sql.insert(0, "--Integration debugSql--\n").toString());
        } catch (Throwable t) {
            log.error("--Integration debugSql--\n" + ThrowableHelper.toString(t));
        }
    }
}
