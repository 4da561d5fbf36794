/*
 * Reads fetch formulas of report templates and the floating areas they sit in. Template layout
 * comes from the template's saved report data as a SpreadManager. findBasePoint picks the base
 * point whose dynamic range holds a given area, and its floated lines give the floating dimensions
 * and member scopes. getFloatDimmembMap turns those scopes into member numbers through member
 * queries, and getFormulaDyo turns each formula cell into a bcm_intergration_entity row. The
 * remaining methods read dimension and member mappings from bcm_dimensionmapnew and
 * bcm_membermapentity.
 */
package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Analysis of fetch formulas: floating assist dimensions written as "type|@", the members of
 * floating areas, and the formula definitions of a template.
 */
public class AnalysisFormulaUtil {

    /** A floating assist dimension in a formula: the assist type followed by "|@". */
    private static final Pattern FLOAT_ASST = Pattern.compile("([^\"|,()]+)\\|@");

    /**
     * Called with the mapping built so far, the assist type just mapped and its members.
     */
    @FunctionalInterface
    public interface AssgrpConsumer {
        /**
         * Called once per assist type, even one with no members. It may add entries to result, and
         * later assist types and the caller see them.
         */
        void accept(HashMultimap<String, String> result, String glDim, Set<String> members);
    }

    /**
     * Fills pair.p1 with the floating tokens of the formula ("type|@", the text to replace) and
     * pair.p2 with their assist types, aligned by index.
     */
    public static void generateFloatAcctDy(String formula, Pair<List<String>, List<String>> pair) {
        if (formula == null) {
            return;
        }
        // The type is the run of characters before "|@" that holds no quote, pipe, comma or
        // parenthesis. In acct("1001", dept|@) the token is " dept|@" and the type is "dept" after
        // trim. Both lists must already exist; matches are appended and never cleared.
        Matcher matcher = FLOAT_ASST.matcher(formula);
        while (matcher.find()) {
            pair.p1.add(matcher.group());
            pair.p2.add(matcher.group(1).trim());
        }
    }

    public static void descartes(List<List<String>> members, List<List<String>> result, int layer, List<String> current) {
        CartesianUtil.descartes(members, result, layer, current);
    }

    /**
     * Sets isCheck when some function of the expression matches the predicate.
     */
    @SuppressWarnings("unchecked")
    public static void functionTypeCheckByExpression(Expression exp, AtomicBoolean isCheck, Predicate predicate) {
        if (exp == null) {
            return;
        }
        // The walk visits each node and only ever sets isCheck to true, so the caller starts it at
        // false and reads it after the call. A null expression leaves it unchanged.
        ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
            if (e instanceof FunctionExpr && predicate.test(e)) {
                isCheck.set(true);
            }
        });
    }

    /**
     * Dimension number to the formula parameters that float it, from the formula mappings of the
     * model (commonassist is "formula|parameter").
     */
    public static Map<String, List<String>> getFloatDim2ParamMap(long modelId) {
        Map<String, List<String>> result = new HashMap<>(16);
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("isfloat", "=", DimmensionMappingEnum.FORMULA.getIndex())};
        for (DynamicObject map : QueryServiceHelper.query("bcm_dimensionmapnew", "dimension.number,commonassist", filters)) {
            // split takes a regex, so "|" is escaped. "F|p" keeps p, only the second part is used,
            // and null values or values without "|" are skipped.
            String[] split = map.getString("commonassist") == null ? new String[0] : map.getString("commonassist").split("\\|");
            if (split.length > 1) {
                // A dimension used by several formula mappings collects all their parameters,
                // duplicates included.
                result.computeIfAbsent(map.getString("dimension.number"), k -> new ArrayList<>(4)).add(split[1]);
            }
        }
        return result;
    }

    /**
     * Maps each "assist type-member" key to the assist members that member is mapped to (member
     * mappings of bcm_membermapentity); the consumer is called after each assist type.
     */
    public static HashMultimap<String, String> getAssgrpMapValue(Map<String, Set<String>> glDimToMembs, AssgrpConsumer consumer) {
        HashMultimap<String, String> result = HashMultimap.create();
        for (Map.Entry<String, Set<String>> entry : glDimToMembs.entrySet()) {
            String glDim = entry.getKey();
            // Null or empty member sets skip the query but still reach the consumer.
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                QFilter[] filters = {new QFilter("assttype", "=", glDim), new QFilter("bcmmember", "in", entry.getValue())};
                for (DynamicObject map : QueryServiceHelper.query("bcm_membermapentity", "bcmmember,asstmember", filters)) {
                    // Assist type dept with member 1001 gives the key "dept-1001"; the multimap
                    // drops a repeated member-to-assist pair.
                    result.put(glDim + "-" + map.getString("bcmmember"), map.getString("asstmember"));
                }
            }
            if (consumer != null) {
                consumer.accept(result, glDim, entry.getValue());
            }
        }
        return result;
    }

    /**
     * The floating dimensions of the template area holding the given float area, with their
     * member scopes.
     */
    public static Map<String, List<DynaMembScopeInfo>> getFloatDimmScope(TemplateModel templateModel, String area) {
        Map<String, List<DynaMembScopeInfo>> result = new HashMap<>(8);
        // The saved report data is parsed into a SpreadManager on every call; with no matching
        // base point the map is empty.
        BasePointInfo base = findBasePoint(JsonSerializerUtil.toSpreadManager(templateModel.getRptData()), area);
        if (base != null) {
            for (BasePointInnerLineInfo line : base.getBasePointInnerLineInfo()) {
                if (line.isFloated()) {
                    // Several floated lines on one dimension merge their scopes into one list.
                    result.computeIfAbsent(line.getDimension().getNumber(), k -> new ArrayList<>(4)).addAll(line.getDynaMembScopes());
                }
            }
        }
        return result;
    }

    /**
     * The member numbers each floating dimension of the float area takes; a dimension without a
     * scope takes every member under its root.
     */
    public static Map<String, Set<String>> getFloatDimmembMap(long templeId, String floatarea) {
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(templeId);
        String modelNum = MemberReader.findModelNumberById(templateModel.getModelId());
        Map<String, Set<String>> result = new HashMap<>(8);
        getFloatDimmScope(templateModel, floatarea).forEach((dim, scopes) -> {
            Set<String> numbers = new HashSet<>(16);
            // Entity number for this dimension, looked up once per dimension and passed to each
            // range query.
            String entity = MemberReader.getEntityNumberByDim(modelNum, dim);
            for (DynaMembScopeInfo scope : scopes) {
                IDimMember member = scope.getMember();
                // Each scope's member and range id select member numbers; numbers is a set, so
                // scopes that overlap add each number once.
                numbers.addAll(QueryMemberDetailsHelper.queryMemberNumbersByRange(entity, member.getId(), member.getNumber(),
                        scope.getRangeId(), String.valueOf(templateModel.getModelId()), DetailTypeEnum.OTHERS));
            }
            if (scopes.isEmpty()) {
                // An empty scope list takes the whole dimension: the member whose number equals
                // the dimension number is the root, and all its children are added.
                MemberReader.findMemberByNumber(modelNum, dim, dim).getAllChildren().forEach(node -> numbers.add(node.getNumber()));
            }
            result.put(dim, numbers);
        });
        return result;
    }

    /**
     * The formula definitions written in the cells of a template, shaped as bcm_intergration_entity
     * rows: datafrom, template, currency, dimkey and membkey (the cell's dimensions and members,
     * "|"-joined), and floatarea. In a float area the floating dimensions' members are "@"; an
     * "@" formula outside any float area gets the dimkey "dimkey". Float areas are left out when
     * includeFloat is false.
     */
    public static List<DynamicObject> getFormulaDyo(SpreadManager spreadManager, long templateId, String currency, boolean includeFloat) {
        List<DynamicObject> result = new ArrayList<>(16);
        if (spreadManager == null || spreadManager.getBook() == null) {
            return result;
        }
        // Only sheet 0 is scanned, and cells without a formula are skipped.
        spreadManager.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.hasFormula()) {
                return;
            }
            BasePointInfo base = spreadManager.getInAreaBasePointInfoByXY(cell.getRow(), cell.getCol());
            // A formula inside a float area is dropped when includeFloat is false; outside one it
            // is always kept.
            if (base != null && !includeFloat) {
                return;
            }
            Set<String> floatDims = new HashSet<>(4);
            if (base != null) {
                base.getBasePointInnerLineInfo().stream().filter(BasePointInnerLineInfo::isFloated).forEach(line -> floatDims.add(line.getDimension().getNumber()));
            }
            List<String> dims = new ArrayList<>(8);
            List<String> members = new ArrayList<>(8);
            List<IDimMember> cellMembers = cell.getMemberFromUserObject();
            if (cellMembers != null) {
                for (IDimMember member : cellMembers) {
                    // Members without a dimension are skipped so dims and members stay aligned
                    // index for index. Entity E1 with a floating Account A1 gives dimkey
                    // "Entity|Account" and membkey "E1|@".
                    if (member.getDimension() != null) {
                        dims.add(member.getDimension().getNumber());
                        members.add(floatDims.contains(member.getDimension().getNumber()) ? "@" : member.getNumber());
                    }
                }
            }
            String formula = cell.getFormula();
            // Rows are only built here, not saved.
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_intergration_entity");
            dy.set("datafrom", formula);
            dy.set("template", templateId);
            dy.set("currency", currency);
            dy.set("dimkey", base == null && formula.contains("@") ? "dimkey" : String.join("|", dims));
            dy.set("membkey", String.join("|", members));
            // Null outside a float area; inside one, the base point's original dynamic range text.
            dy.set("floatarea", base == null ? null : base.getOriginalDynaRange());
            result.add(dy);
        });
        return result;
    }

    private static BasePointInfo findBasePoint(SpreadManager spreadManager, String area) {
        // A null spreadManager or area gives null, which callers treat as no float area.
        if (spreadManager == null || area == null) {
            return null;
        }
        // Position infos and base points are tried in iteration order, and the first base point
        // whose range holds area wins, so overlapping ranges resolve by that order.
        for (PositionInfo position : spreadManager.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo base : position.getBasePoints()) {
                if (SpreadAreaUtil.isInArea(area, base.getOriginalDynaRange())) {
                    return base;
                }
            }
        }
        return null;
    }
}
