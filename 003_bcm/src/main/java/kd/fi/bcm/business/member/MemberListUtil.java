/*
 * Resolves a consolidation member list (bcm_memberlist) into the member ids it covers. A list
 * whose scope code is below 20000 is static and names its members directly. From 20000 up the list
 * is dynamic, and each row picks a member plus a range, a filter expression, or both. buildFilter
 * turns either kind into one QFilter on the member entity, using getBaseRange to expand ranges
 * through the member cache and replaceIllegalStatement, replaceFunctions and joinFilter to turn
 * stored conditions into filter text. getMemberList runs that filter, or reads static entries
 * directly, to return the id list.
 */
package kd.fi.bcm.business.member;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 成员列表工具类
 *
 */
public class MemberListUtil {

    /**
     * 构建成员列表的成员过滤条件
     * @param scope 成员列表范围
     */
    public static QFilter buildFilter(Object modelId, String entityName, Object scope){
        // The list is found by model and scope code alone. The loaded membscope then decides
        // between the static and the dynamic path.
        QFBuilder modelBuilder = new QFBuilder("modelid", "=", LongUtil.toLong(modelId));
        modelBuilder.add("membscope", "=", LongUtil.toLong(scope));
        DynamicObject one = BusinessDataServiceHelper.loadSingle("bcm_memberlist",
                "id,modelid,dimensionid,membscope,bcmstaticlist.memberid,bcmdynamiclist.member,bcmdynamiclist.base,bcmdynamiclist.range,bcmdynamiclist.formula_tag",
                modelBuilder.toArray());
        // membscope is read as a string and parsed, so 10001 takes the static path and 20001 the
        // dynamic one.
        if (Integer.parseInt(one.getString("membscope")) < 20000){
            DynamicObjectCollection colls = one.getDynamicObjectCollection("bcmstaticlist");
            Set<Object> ids = new HashSet<>();
            colls.forEach(col -> ids.add(col.getLong("memberid")));
            // A static list with no entries yields id in an empty set.
            return new QFilter("id","in",ids);
        }else {
            DynamicObjectCollection colls = one.getDynamicObjectCollection("bcmdynamiclist");
            QFilter range = null;
            int index = 0;
            String gridFormula = "";
            // Each row yields at most one filter, and the row filters are joined with OR, so a
            // member matches if any row accepts it.
            for (DynamicObject coll : colls) {
                QFilter temp = null;
                long base = coll.getLong("base");
                // With no base and no member, the row is formula-only. Its formula_tag JSON holds
                // a CRCondition: the grid condition becomes filter text through FilterBuilder and
                // is then cleaned, and the free-text expression has isBase rewritten. The two are
                // ANDed and tied to the list's dimension. A row with neither member nor formula
                // adds nothing.
                if (base == 0 && StringUtils.isEmpty(coll.getString("member")) ){
                    // 设定范围为表达式
                    if (StringUtils.isNotEmpty(coll.getString("formula_tag"))){
                        String data = coll.getString("formula_tag");
                        CRCondition condition = SerializationUtils.fromJsonString(data, CRCondition.class);
                        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
                        FilterBuilder filterBuilder = new FilterBuilder(type, condition.getFilterCondition());
                        filterBuilder.buildFilter(true);
                        gridFormula = MemberListUtil.replaceIllegalStatement(filterBuilder.getQFilter().toString());
                        String handFormula = replaceFunctions(condition.getExpression());
                        temp = QFilter.of(joinFilter(gridFormula, handFormula))
                                .and("dimension", "=", one.getLong("dimensionid.id"));
                    }
                }else if (StringUtils.isNotEmpty(coll.getString("member")) ){
                    // When a member is given without a base, the member string is converted to a
                    // long id and expanded by the row's range. The formula is not applied on this
                    // path, and an empty expansion still yields id in an empty set.
                    if (base == 0){
                        Set<Object> bases = getBaseRange(entityName, ConvertUtil.convertStrToLong(coll.getString("member")), coll.getInt("range"), one.getLong("modelid.id"));
                        temp = new QFilter("id","in",bases);
                    }else{
                        // When a base is given, its expansion is used only if it is non-empty. In
                        // that case any formula narrows it further with AND.
                        Set<Object> bases = getBaseRange(entityName, base, coll.getInt("range"), one.getLong("modelid.id"));
                        if (bases.size() > 0){
                            temp = new QFilter("id","in",bases);
                            // 加入表达式
                            if (StringUtils.isNotEmpty(coll.getString("formula_tag"))){
                                String data = coll.getString("formula_tag");
                                CRCondition condition = SerializationUtils.fromJsonString(data, CRCondition.class);
                                MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
                                FilterBuilder filterBuilder = new FilterBuilder(type, condition.getFilterCondition());
                                filterBuilder.buildFilter(true);
                                filterBuilder.buildFilter(true);

                                gridFormula = MemberListUtil.replaceIllegalStatement(filterBuilder.getQFilter().toString());
                                String handFormula = replaceFunctions(condition.getExpression());
                                handFormula = handFormula == null ? null : handFormula.replaceAll("isBase","storagetype != 3");
                                temp.and(QFilter.of(joinFilter(gridFormula, handFormula)));
                            }
                        }
                    }
                }
                // The first non-null row filter is copied, so later or() calls change the copy and
                // not the row's own filter. If no row produces a filter, range stays null and the
                // method returns null.
                if (index == 0 || range == null){
                    if (temp != null){
                        range = temp.copy();
                    }
                }else {
                    if (temp != null && range !=null){
                        range.or(temp);
                    }
                }
                index = index + 1;
            }
            return range;
        }
    }

    /**
     * Null or empty expressions are returned unchanged. Otherwise each isBase token becomes
     * "storagetype != 3", so "isBase and x" becomes "storagetype != 3 and x".
     */
    private static String replaceFunctions(String expression) {
        if (StringUtils.isEmpty(expression)){
            return expression;
        }
        expression = expression.replaceAll("isBase","storagetype != 3");
        return expression;
    }

    /**
     * Finds the member in MemberReader's cache by model, entity and id, then collects the id of
     * every member that MembRangeItem matches for the range code. Range codes at or above
     * RangeEnum.VALUE_20000 give an empty set.
     */
    private static Set<Object> getBaseRange(String  entityName, long base, int range, Object modelId){
        Set<Object> allIds = new HashSet<>();
        IDNumberTreeNode member = MemberReader.findMemberById(ConvertUtil.convertObjToLong(modelId), entityName, base);
        if (range < RangeEnum.VALUE_20000.getValue()){
            new MembRangeItem(entityName, base, member.getNumber(), range,
                    false, modelId).matchItems(v -> allIds.add(v.id));
        }
        return allIds;
    }
    /**
     * 拼接过滤条件 if filter not empty, then use () to wrapper.
     */
    private static String joinFilter(String filter1, String filter2) {
        // For example, ("a = 1", "b = 2") gives "(a = 1) and (b = 2)". If one side is blank, the
        // other side is returned unchanged, and it may itself be null or blank.
        if (StringUtils.isBlank(filter1)) {
            return filter2;
        }
        return (StringUtils.isBlank(filter2)) ? filter1 : String.format("(%s) and (%s)", filter1, filter2);
    }


    /**
     * 替换不合法语句
     */

    public static String replaceIllegalStatement(String rawFormula) {
        // The true and false rewrites need a following space. "f = true and g" becomes "f = 1 and
        // g", but an expression that ends in "= true" keeps that text.
        if (StringUtils.isEmpty(rawFormula)){
            return rawFormula;
        }
        rawFormula = rawFormula.replaceAll(" = 'EMPTY'"," is null");
        rawFormula = rawFormula.replaceAll("!= NULL","is not null");
        rawFormula = rawFormula.replaceAll("= true ","= 1 ");
        rawFormula = rawFormula.replaceAll("= false ","= 0 ");
        return rawFormula;
    }

    /**
     * 获取成员范围
     */
    public static List<Long> getMemberList(Object modelId, Long dimensionId, Object scope){
        // Rows are filtered by dimension, scope and model, and the entity name and scope code come
        // from the first row. Scope codes of 20000 and up run buildFilter against that member
        // entity. Codes from 10000 to 19999 read each row's static member id. Lower codes, or no
        // rows at all, give an empty list.
        List<Long> ids = new ArrayList<>();
        QFilter idFilter = new QFilter("dimensionid","=",dimensionId);
        QFilter fmembscope = new QFilter("membscope","=",scope);
        QFilter modelFilter = new QFilter("modelid","=",modelId);
        QFilter[] filters = new QFilter[]{idFilter,fmembscope,modelFilter};
        DynamicObjectCollection members = QueryServiceHelper.query("bcm_memberlist",
                "id,name,number,dimensionid.membermodel,membscope,bcmstaticlist.memberid",filters);
        if (members.size() > 0){
            String entityName = members.get(0).getString("dimensionid.membermodel");
            Integer tempScope = members.get(0).getInt("membscope");
            if (tempScope >= 20000){
                QFilter range = buildFilter(modelId, entityName, scope);
                // When the dynamic list has no usable rows, buildFilter returns null and the
                // list stays empty.
                if (range == null){
                    return ids;
                }
                DynamicObjectCollection list = QueryServiceHelper.query(entityName, "id,number,name", range.toArray());
                list.forEach( val -> ids.add(val.getLong("id")));
            }else if (tempScope >= 10000){
                // Each returned row contributes its bcmstaticlist.memberid to the result.
                for(DynamicObject dy : members) {
                    ids.add(dy.getLong("bcmstaticlist.memberid"));
                }
            }
        }
        return ids;
    }

}
