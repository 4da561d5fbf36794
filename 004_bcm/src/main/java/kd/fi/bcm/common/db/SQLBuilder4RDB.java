/*
 * Builds an SQL statement in a StringBuilder through chained calls, each of which appends a
 * keyword, comparison, IN list or join and returns the same builder. Values for '?' placeholders
 * go into one of two lists: plain values through the append(String, Object) family and typed
 * SqlParameter objects through the overloads that also take a field name and column type. The text
 * is read with getSQL or toString and the values with getParams or getSQLParams, so a statement's
 * values must come from the list its placeholders were added to. reset empties the text and both
 * lists for reuse.
 */
package kd.fi.bcm.common.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.SqlParameter;

/**
 * <h1>SQL生成器</h1>
 **/
public class SQLBuilder4RDB {

    /**
     * <h3>SQL参数列表</h3>
     **/
    private List<Object> params = new ArrayList<>();

    /**
     * Typed counterpart of params, filled only by the overloads taking fieldName and colType and
     * read back through getSQLParams.
     */
    private List<SqlParameter> sqlParams = new ArrayList<>();

    /**
     * <h3>SQL语句</h3>
     **/
    private StringBuilder sql;
    /**
     * <h3>默认SQL长度</h3>
     **/
    private static final int defaultCapacity = 500;
    /**
     * <h3>inner join</h3>
     **/
    private static final String JOIN_INNER = " INNER JOIN ";
    /**
     * <h3>left join</h3>
     **/
    private static final String JOIN_LEFT = " LEFT JOIN ";
    /**
     * <h3>right join</h3>
     **/
    private static final String JOIN_RIGHT = " RIGHT JOIN ";
    /**
     * <h3>等于</h3>
     **/
    private static final String TOKEN_EQUAL = " = ";
    /**
     * <h3>sql参数</h3>
     **/
    private static final String TOKEN_QUEST = " ? ";
    /**
     * <h3>大于</h3>
     **/
    private static final String TOKEN_GREAT = " > ";
    /**
     * <h3>小于</h3>
     **/
    private static final String TOKEN_LESS = " < ";
    /**
     * <h3>大于等于</h3>
     **/
    private static final String TOKEN_GREATEQUAL = " >= ";
    /**
     * <h3>小于等于</h3>
     **/
    private static final String TOKEN_LESSEQUAL = " <= ";
    /**
     * <h3>之内</h3>
     **/
    private static final String KW_IN = " IN ";
    /**
     * <h3>之外</h3>
     **/
    private static final String KW_NOTIN = " NOT IN ";
    /**
     * <h3>连接条件</h3>
     **/
    private static final String KW_ON = " ON ";
    /**
     * <h3>SELECT</h3>
     **/
    private static final String KW_SELECT = "SELECT ";
    /**
     * <h3>FROM</h3>
     **/
    private static final String KW_FROM = " FROM ";
    /**
     * <h3>WHERE</h3>
     **/
    private static final String KW_WHERE = " WHERE ";
    /**
     * <h3>GROUP BY</h3>
     **/
    private static final String KW_GROUPBY = " GROUP BY ";
    /**
     * <h3>AND</h3>
     **/
    private static final String KW_AND = " AND ";

    public enum TestEnum {
        E1(1),
        E2(2);
        private int val;

        TestEnum(int val) {
            this.val = val;
        }
    }

    ;

    /**
     * <h3>初始化默认SQL长度</h3>
     */
    public SQLBuilder4RDB() {
        // 500 is only the starting capacity; the StringBuilder grows as the SQL gets longer.
        sql = new StringBuilder(defaultCapacity);
    }

    /**
     * <h3>初始化指定SQL长度</h3>
     */
    public SQLBuilder4RDB(int capacity) {
        sql = new StringBuilder(capacity);
    }

    /**
     * <h3>基本SQL生成对象，需要拼接的使用者自行完成</h3>
     */
    public SQLBuilder4RDB append(String sqlPart) {
        // Raw text is appended as is: no spacing, no quoting and no parameter is recorded.
        sql.append(sqlPart);
        return this;
    }

    /**
     * <h3>增加SELECT</h3>
     */
    public SQLBuilder4RDB select() {
        append(KW_SELECT);
        return this;
    }

    /**
     * <h3>增加FROM</h3>
     */
    public SQLBuilder4RDB from() {
        append(KW_FROM);
        return this;
    }

    /**
     * <h3>增加WHERE</h3>
     */
    public SQLBuilder4RDB where() {
        append(KW_WHERE);
        return this;
    }

    /**
     * <h3>增加GROUP BY</h3>
     */
    public SQLBuilder4RDB groupBy() {
        append(KW_GROUPBY);
        return this;
    }

    /**
     * <h3>增加AND</h3>
     */
    public SQLBuilder4RDB and() {
        append(KW_AND);
        return this;
    }

    /**
     * <h3>相等比较</h3>
     */
    public SQLBuilder4RDB equal(String colName, Object val) {
        // The leading blank keeps the column apart from the previous token, so where().equal("a",
        // 1).and().equal("b", 2) yields WHERE a = ? AND b = ? (with extra spaces) and params [1,
        // 2]; the value passes the enum check first.
        blank().append(colName + TOKEN_EQUAL + TOKEN_QUEST, val);
        return this;
    }

    /**
     * <h3>大于比较</h3>
     */
    public SQLBuilder4RDB great(String colName, Object val) {
        blank().append(colName + TOKEN_GREAT + TOKEN_QUEST, val);
        return this;
    }

    /**
     * <h3>小于比较</h3>
     */
    public SQLBuilder4RDB less(String colName, Object val) {
        blank().append(colName + TOKEN_LESS + TOKEN_QUEST, val);
        return this;
    }

    /**
     * <h3>大于等于比较</h3>
     */
    public SQLBuilder4RDB greatEqual(String colName, Object val) {
        blank().append(colName + TOKEN_GREATEQUAL + TOKEN_QUEST, val);
        return this;
    }

    /**
     * <h3>小于等于比较</h3>
     */
    public SQLBuilder4RDB lessEqual(String colName, Object val) {
        blank().append(colName + TOKEN_LESSEQUAL + TOKEN_QUEST, val);
        return this;
    }

    /**
     * <h3>IN包含</h3>
     */
    public SQLBuilder4RDB in(String colName, Collection<?> params) {
        // Writes one ? per element through append(String, Collection), so in("id", List.of(3, 4))
        // adds " id IN (?,?)" and puts 3 and 4 into params; an empty collection writes "()" and
        // adds nothing.
        blank().append(colName + KW_IN, params);
        return this;
    }

    /**
     * <h3>NOT IN包含</h3>
     */
    public SQLBuilder4RDB notIn(String colName, Collection<?> params) {
        blank().append(colName + KW_NOTIN, params);
        return this;
    }

    /**
     * <h3>JOIN内连接</h3>
     */
    public SQLBuilder4RDB joinInner(String table, String leftCol, String rightCol) {
        wrapperJoinSql(JOIN_INNER, table, leftCol, rightCol);
        return this;
    }

    /**
     * <h3>JOIN左连接</h3>
     */
    public SQLBuilder4RDB joinLeft(String table, String leftCol, String rightCol) {
        wrapperJoinSql(JOIN_LEFT, table, leftCol, rightCol);
        return this;
    }

    /**
     * <h3>JOIN右连接</h3>
     */
    public SQLBuilder4RDB joinRight(String table, String leftCol, String rightCol) {
        wrapperJoinSql(JOIN_RIGHT, table, leftCol, rightCol);
        return this;
    }

    /**
     * <h3>JOIN SQL包装</h3>
     */
    private void wrapperJoinSql(String joinType, String table, String leftCol, String rightCol) {
        // Produces e.g. " INNER JOIN t ON a.id = b.id"; the table and column names go in as text,
        // not as parameters.
        blank().append(joinType).blank().append(table).blank().append(KW_ON).append(leftCol)
                .append(TOKEN_EQUAL).append(rightCol);
    }

    /**
     * <h3>增加SQL空格</h3>
     */
    public SQLBuilder4RDB blank() {
        sql.append(' ');
        return this;
    }
    public SQLBuilder4RDB newLine(){
        sql.append('\n');
        return this;
    }

    /**
     * Uses StringBuilder.append(Object), so the argument's string form is written; overload
     * resolution picks append(String) instead when the static type is String.
     */
    public SQLBuilder4RDB append(Object sqlPart) {
        sql.append(sqlPart);
        return this;
    }

    /**
     * <h3>增加SQL拼接内容</h3>
     */
    public SQLBuilder4RDB append(String sqlPart, Object param) {
        sql.append(sqlPart);
        // Values are stored in call order, which must match the order of the ? marks in the text
        // because binding is positional.
        params.add(getPrimitiveValue(param));
        return this;
    }
 /**
  * The caller writes the ? in sqlPart; the value is wrapped as a SqlParameter with its field name
  * and column type and goes to sqlParams, not params.
  */
 public SQLBuilder4RDB append(String sqlPart, String fieldName, int colType,Object param){
     sql.append(sqlPart);
     sqlParams.add(new SqlParameter(fieldName,colType,param));
     return this;
 }
    public SQLBuilder4RDB append(String sqlPart, String fieldName, int colType,Collection<?> coll){
        // The collection is turned into an array and handled by the array overload, giving an
        // IN-style "(?,...)" list.
        append(sqlPart,fieldName,colType,coll.toArray());
        return this;
}
    public SQLBuilder4RDB append(String sqlPart, String fieldName, int colType,Object[] param){
        sql.append(sqlPart);
        StringBuilder paramSql = new StringBuilder("(");
        // hasMoreOne puts a comma before every placeholder except the first, so three values give
        // "(?,?,?)"; each value gets its own SqlParameter sharing fieldName and colType.
        boolean hasMoreOne = false;
        for (Object obj : param) {
            sqlParams.add(new SqlParameter(fieldName,colType,obj));
            if (hasMoreOne) {
                paramSql.append(',');
            }
            paramSql.append('?');
            hasMoreOne = true;
        }
        paramSql.append(')');
        sql.append(paramSql);
        return this;
    }
     /**
      * Returns the typed parameters in placeholder order; values added through the untyped
      * overloads are not included.
      */
     public Object[] getSQLParams(){
         return sqlParams.toArray();}
    /**
     * <h2>获取原生类型值</h2>
     */
    private Object getPrimitiveValue(Object obj) {
        // Enum values are rejected with IllegalArgumentException instead of being bound; any other
        // object, null included, passes through unchanged.
        if (obj instanceof Enum) {
            throw new IllegalArgumentException("Not support param is typeof Enum!");
        }
        return obj;
    }

    /**
     * <h3>IN参数支持</h3>
     */
    public SQLBuilder4RDB append(String sqlPart, Collection<?> coll) {
        // Used by in and notIn, so every element of the collection becomes a separate placeholder
        // and parameter.
        append(sqlPart, coll.toArray());
        return this;
    }

    /**
     * <h3>SQL增加参数</h3>
     */
    public SQLBuilder4RDB append(String sqlPart, Object[] param) {
        sql.append(sqlPart);
        StringBuilder paramSql = new StringBuilder("(");
        boolean hasMoreOne = false;
        for (Object obj : param) {
            // Each element gets the same enum check as a single value.
            params.add(getPrimitiveValue(obj));
            if (hasMoreOne) {
                paramSql.append(',');
            }
            paramSql.append('?');
            hasMoreOne = true;
        }
        paramSql.append(')');
        sql.append(paramSql);
        return this;
    }

    /**
     * <h3>获取SQL语句</h3>
     */
    public String getSQL() {
        return sql.toString();
    }

    /**
     * <h3>获取SQL参数</h3>
     */
    public Object[] getParams() {
        // Holds only the untyped values; the typed ones are returned by getSQLParams.
        return params.toArray();
    }

    /**
     * <h3>重复使用</h3>
     */
    public void reset() {
        // setLength(0) empties the text but keeps the buffer; both parameter lists are cleared
        // too, so old values are not bound to the next statement.
        sql.setLength(0);
        params.clear();
        sqlParams.clear();
    }

    @Override
    public String toString() {
        // Same text as getSQL, without any parameters.
        return sql.toString();
    }
}
