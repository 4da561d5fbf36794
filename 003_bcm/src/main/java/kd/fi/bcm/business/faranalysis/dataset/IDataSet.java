/*
 * Turns dataset definition rows into formula strings and checks member permissions for such
 * formulas, as default methods that dataset implementations share. modelHandler is the entry
 * point. For rows that extend a model it calls createVEXFormulaString; for all other rows it first
 * fills unselected dimensions through fillMissedParams and then calls createVDMORVDSFormulaString.
 * fillMissedParams combines the parsed expression from getDimMapByFormula with the model
 * dimensions from getShortNumbers, and asks getDefaultMemberNumber for each dimension the
 * expression leaves out. Implementors supply getFormulaMap and getResult, and the map from the
 * first is what the second evaluates.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

public interface IDataSet {

    /**
     * Formula function names: whichever one is passed in as the formula type is written verbatim
     * before the opening parenthesis of the generated string.
     */
    String V_DS_EX = "V_DS_EX";
    String VS_DS_EX = "VS_DS_EX";

    String V_DM_V = "V_DM_V";
    String V_DM_EX = "V_DM_EX";
    String V_DS = "V_DS";

    String VS_DM_EX = "VS_DM_EX";
    String VS_DM_V = "VS_DM_V";
    String VS_DS = "VS_DS";

    /**
     * Returns formula strings keyed by a dataset id, in the shape getResult takes as input.
     */
    Map<Long, String> getFormulaMap();

    /**
     * Evaluates an id-to-formula map; the type of the returned object is left to the
     * implementation.
     */
    Object getResult(Map<Long, String> formulaMap);

    void setHasAllDim(Set<String> hasAllDim);

    /**
     * Hook with an empty default body, overridden by implementations that drill into data.
     */
    default void drillingData(Map<Long, String> formulaMap, Map<String, String> dim) {
        // do nothing
    }

    /**
     * Hook with an empty default body, overridden by implementations that link data across
     * dimensions.
     */
    default void linkageData(Map<Long, String> formulaMap, Map<String, String> param, Set<String> dims) {
        //do nothing
    }

    /**
     * Builds one formula per row, keyed by the row's dataset.id, so a later row with the same
     * dataset.id replaces an earlier one. Rows whose extendsmodelid LongUtil.isvalidLong accepts
     * become V_DM_EX formulas carrying all query fields. The rest have their expression completed
     * with default members and become V_DM_V formulas. isWithName is forwarded, but the V_DM_V
     * branch of createVDMORVDSFormulaString does not read it.
     */
    default Map<Long, String> modelHandler(List<DynamicObject> dys, boolean isWithName) {
        Map<Long, String> returnMap = Maps.newHashMapWithExpectedSize(dys.size());
        dys.forEach(dyn -> {
            Long extendsId = dyn.getLong("extendsmodelid");
            DataSrcTypeEnum type = DataSrcTypeEnum.getByType(dyn.getString("datasrctype"));
            if (LongUtil.isvalidLong(extendsId)) {
                // 瓶子类型
                returnMap.put(dyn.getLong("dataset.id"), createVEXFormulaString(type, V_DM_EX, dyn));
            } else {
                // 格子类型
                String expression = fillMissedParams("", type, dyn.getString("expression"), dyn.getString("defvalue"), dyn.getLong("datasrcid"));
                returnMap.put(dyn.getLong("dataset.id"),
                        createVDMORVDSFormulaString(dyn, expression, V_DM_V, isWithName, StringUtils.EMPTY));
            }
        });
        return returnMap;

    }

    /**
     * Produces
     * formula("source","extendsmodelnumber","expression","value","groupby","orderby","asc","top"),
     * with every argument in quotes. The source is the model short number for the four
     * report-system source types and the bcm_isngmodel connect tag for any other type.
     * StringBuilder writes a null field as the text null inside its quotes. Example: source M1 and
     * top 10 give V_DM_EX("M1","ext","e","v","g","o","1","10").
     */
    default String createVEXFormulaString(DataSrcTypeEnum type, String formula, DynamicObject dyn) {
        String shownumber = "";
        switch (type) {
            case RPT_MODEL:
            case CURRENT_MODEL:
            case MERGE_MODEL:
            case COMPONENT:
                shownumber = MemberReader.findModelSNumberById(dyn.getLong("datasrcid"));
                break;
            default:
                //连接数据源类型
                Long ngModelID = dyn.getLong("datasrcid");
                shownumber = findConnectTagById(ngModelID);
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(formula);
        sb.append("(\"");
        sb.append(shownumber);
        sb.append("\",\"");
        sb.append(dyn.getString("extendsmodelnumber"));
        sb.append("\",\"");
        sb.append(dyn.getString("expression"));
        sb.append("\",\"");
        sb.append(dyn.getString("value"));
        sb.append("\",\"");
        sb.append(dyn.getString("groupby"));
        sb.append("\",\"");
        sb.append(dyn.getString("orderby"));
        sb.append("\",\"");
        sb.append(dyn.getString("asc"));
        sb.append("\",\"");
        sb.append(dyn.getString("top"));
        sb.append("\")");
        return sb.toString();
    }

    /**
     * Optional fields that are null become a bare comma, which keeps the later arguments in their
     * positions. A null top is left out completely except in VS_DS, where it becomes a bare comma,
     * and only VS_DS adds a trailing "1"/"0" for
     * isWithName. For example, with value and groupby null: VS_DM_V("M","e",,,"o","1","5").
     */
    default String createVSDMFormulaString(DynamicObject multiLineDyn, String formulaType, boolean isWithName) {
        // The source name stays null, and is written as the text null, for VS_DM_V rows without
        // datasrcid and for any type other than VS_DM_V or VS_DS.
        String formulaName = null;
        if (VS_DM_V.equalsIgnoreCase(formulaType)) {
            Long bcmModelId = multiLineDyn.getLong("datasrcid");
            if (bcmModelId != null) {
                try {
                    formulaName = MemberReader.findModelSNumberById(bcmModelId);
                } catch (Exception ex) {
                    throw new KDBizException(ResManager.loadKDString("数据源不存在或已被删除,请检查数据源。", "DataSetTurnFormulaUtil_4", "fi-bcm-business",
                            new Object[0]));
                }
            }

        } else if (VS_DS.equalsIgnoreCase(formulaType)) {
            Long ngModelID = multiLineDyn.getLong("datasrcid");
            formulaName = findConnectTagById(ngModelID);
        }
        String expression = multiLineDyn.getString("expression");
        String queryField = multiLineDyn.getString("value");
        String groupBy = multiLineDyn.getString("groupby");
        String orderBy = multiLineDyn.getString("orderby");
        String OneOrZero = multiLineDyn.getString("asc");
        String top = multiLineDyn.getString("top");

        // Splitting and rejoining on commas keeps the expression except for trailing empty items,
        // which String.split drops: "E.X,A.Y,," becomes "E.X,A.Y". A null expression throws here.
        String[] expressionList = expression.split("\\,");
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType);
        sb.append("(\"");
        sb.append(formulaName);
        sb.append("\"");
        sb.append(",\"");
        sb.append(StringUtils.join(expressionList, ","));
        sb.append("\"");

        if (queryField != null) {
            sb.append(",\"");
            sb.append(queryField);
            sb.append("\"");
        } else {
            sb.append(",");
        }

        if (groupBy != null) {
            sb.append(",\"");
            sb.append(groupBy);
            sb.append("\"");
        } else {
            sb.append(",");
        }

        if (orderBy != null) {
            sb.append(",\"");
            sb.append(orderBy);
            sb.append("\"");
        } else {
            sb.append(",");
        }

        if (OneOrZero != null) {
            sb.append(",\"");
            sb.append(OneOrZero);
            sb.append("\"");
        } else {
            sb.append(",");
        }

        if (!Objects.isNull(top)) {
            sb.append(",\"");
            sb.append(top);
            sb.append("\"");
        } else if (VS_DS.equalsIgnoreCase(formulaType)) {
            sb.append(",");
        }

        if (VS_DS.equalsIgnoreCase(formulaType)) {
            sb.append(",\"");
            sb.append(isWithName ? "1" : "0");
            sb.append("\"");
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds a single-value formula from an expression that is already complete. V_DM_V needs
     * datasrcid, otherwise it throws KDException, and yields V_DM_V("M1","e","",""). V_DS uses the
     * connect tag and yields V_DS("tag","e","value","1",""), where the fourth argument is "1" or
     * "0" from isWithName.
     */
    default String createVDMORVDSFormulaString(DynamicObject singleDyn, String expression, String formulaType, boolean isWithName, String modelSourceType) {
        String formulaName = null;
        if (V_DM_V.equalsIgnoreCase(formulaType)) {
            Long bcmModelId = singleDyn.getLong("datasrcid");
            if (bcmModelId == null)
                throw new KDException(BosErrorCode.fulltextException,
                        ResManager.loadKDString("根据体系id找不到体系名称。", "DataSetTurnFormulaUtil_1", "fi-bcm-business", new Object[0]));
            formulaName = MemberReader.findModelSNumberById(bcmModelId);
        } else if (V_DS.equalsIgnoreCase(formulaType)) {
            Long ngModelID = singleDyn.getLong("datasrcid");
            formulaName = findConnectTagById(ngModelID);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType);
        sb.append("(\"");
        sb.append(formulaName);
        sb.append("\",\"");
        String[] expressionList = expression.split("\\,");
        sb.append(StringUtils.join(expressionList, ","));
        if (V_DM_V.equalsIgnoreCase(formulaType)) {
            sb.append("\",\"\",\"\")");
        } else if (V_DS.equalsIgnoreCase(formulaType)) {
            sb.append("\",\"");
            sb.append(singleDyn.getString("value"));
            sb.append("\",\"");
            sb.append(isWithName ? "1" : "0");
            sb.append("\",\"\")");
        }
        return sb.toString();
    }

    /**
     * Reads the connecttag field of the bcm_isngmodel record whose id matches; connection-based
     * formulas use it as their source name.
     */
    default String findConnectTagById(Object id) {
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_isngmodel", "connecttag", new QFilter[] {idFilter});
        return dyna.getString("connecttag");
    }

    /**
     * Parses a comma-separated expression into dimension-to-member pairs, kept in expression order
     * by a LinkedHashMap. Items that VDmFormula.splitDimAndMemb does not split into exactly two
     * parts are skipped. A repeated dimension keeps its first position but takes the last member.
     * Any parse exception discards all pairs parsed so far and returns an empty map, so
     * fillMissedParams then treats every model dimension as unselected.
     */
    default Map<String, String> getDimMapByFormula(String formulatext) {
        Map<String, String> formulaDim2member = new LinkedHashMap<>(16);
        String[] dim2MemArr = formulatext.split(",");
        try {
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                if (splitArr.length == 2) {
                    formulaDim2member.put(splitArr[0], splitArr[1]);
                }
            }
            return formulaDim2member;
        } catch (Exception e) {
            // 公式解析错误
            return new HashMap<>(0);
        }
    }

    /**
     * 填充缺失的参数
     *
     * @param modelSourceType 数据集的数据源类型
     * @param sourceType   模型的来源
     * @param expression   数据集的表达式
     * @param defValue     源维度未选中的取值方式0：默认维度成员，1：源维度None
     * @param modelId      报表系统模型ID
     * @return 维度短编码.成员编码，以逗号分隔
     */
    default String fillMissedParams(String modelSourceType, DataSrcTypeEnum sourceType, String expression, String defValue, Long modelId) {
        // Expression dimensions come first, in their original order. Each model dimension missing
        // from the expression is then appended as shortnumber.member, in the order getShortNumbers
        // returns them. Example: model dimensions {E: Entity, A: Account} and expression "E.X"
        // give "E.X,A." followed by the default member of A. A dimension whose default resolves to
        // empty is left out. For sources other than report models the dimension map is empty, so
        // only the parsed expression is rejoined.
        Map<String, String> formulaDim2member = getDimMapByFormula(expression);
        Set<String> dimKeys = formulaDim2member.keySet();
        // 获取目标模型的所有维度
        Tuple<Long, String, Map<String, String>> result = getShortNumbers(modelSourceType, sourceType, modelId, StringUtils.EMPTY);
        Map<String, String> shortNumber2Num = result.p3;
        String entityname = result.p2;
        Long sourceModelId = result.p1;
        for (Map.Entry<String, String> num : shortNumber2Num.entrySet()) {
            String shortnumber = num.getKey();
            if (!dimKeys.contains(shortnumber)) {
                String number = getDefaultMemberNumber(sourceModelId, defValue, shortnumber, num.getValue(), entityname);
                if (kd.bos.util.StringUtils.isNotEmpty(number)) {
                    formulaDim2member.put(shortnumber, number);
                }
            }
        }
        return formulaDim2member.entrySet().stream().map(s -> s.getKey() + "." + s.getValue()).collect(Collectors.joining(","));
    }

    /**
     * A model id of 0, which getShortNumbers returns for non-report sources, resolves without any
     * query. There, defValue "1" gives shortnumber + "None" (for example "A" gives "ANone"), and
     * any other value gives the dimension number. For a report model, both choices are looked up
     * in that model and dimension: defValue "1" tries the None member first and then the root
     * member (parent 0), and any other value tries the root first and then the None member. If
     * neither exists, an empty string is returned.
     */
    default String getDefaultMemberNumber(Long modelId, String defValue, String shortnumber, String dimnumber, String entityname) {
        if (modelId == 0L) {
            //无报表系统模型时，未在表达式中选择的维度，取对应的None成员值
            if ("1".equals(defValue)) {
                return shortnumber + "None";
            } else {
                //取默认维度成员。
                return dimnumber;
            }
        } else {
            //报表系统模型
            String entity = DatasetServiceHelper.getDimMembEntityNumByDimNum(dimnumber, entityname.startsWith("bcm"));
            DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimnumber, modelId, entityname);
            //如果默认值选择None
            if ("1".equals(defValue)) {
                //维度下有以此ShortNumber为前缀，后拼None 的成员，以此成员为准
                String number = shortnumber + "None";
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                qfBuilder.add("number", "=", number);
                qfBuilder.add("dimension", "=", dim.getLong("id"));
                if (QueryServiceHelper.exists(entity, qfBuilder.toArray())) {
                    return number;
                }
                //取维度下父节点ID为0的成员,如果没有返回空
                qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                qfBuilder.add("dimension", "=", dim.getLong("id"));
                qfBuilder.add("parent", "=", 0L);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id,number", qfBuilder.toArray());
                if (Objects.nonNull(obj)) {
                    return obj.getString("number");
                } else {
                    return StringUtils.EMPTY;
                }
            } else {
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model.id", "=", modelId);
                qfBuilder.add("dimension", "=", dim.getLong("id"));
                qfBuilder.add("parent", "=", 0L);
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id,number", qfBuilder.toArray());
                if (Objects.nonNull(obj)) {
                    return obj.getString("number");
                } else {
                    //找不到父节点为空的成员，取为None
                    String number = shortnumber + "None";
                    qfBuilder = new QFBuilder();
                    qfBuilder.add("model.id", "=", modelId);
                    qfBuilder.add("dimension", "=", dim.getLong("id"));
                    qfBuilder.add("number", "=", number);
                    if (QueryServiceHelper.exists(entity, qfBuilder.toArray())) {
                        return number;
                    }
                    return StringUtils.EMPTY;
                }
            }

        }
    }

    /**
     * 获取接口模型的所有维度
     * @param modelSourceType 模型的数据源类型
     * @param sourceType 模型的来源
     * @param modelId 目标模型
     * @param isdetail 是否展示中文全名
     * @return Tuple 1 目标模型ID
     *               2 维度实体
     *               3 目标模型所有维度短编码 & (全名或者中文)
     */
    default Tuple<Long, String, Map<String, String>> getShortNumbers(String modelSourceType, DataSrcTypeEnum sourceType, Long modelId, String isdetail) {
        // Only the four report-system source types load the model from bcm_model and read its
        // dimensions by the model number. For these, isdetail "1" maps short numbers to names, any
        // other value maps them to dimension numbers, and the returned id becomes modelId. A null
        // or any other source type returns (0, bcm_dimension, empty map), and
        // getDefaultMemberNumber reads that 0 id as "no report model".
        Map<String, String> shortNumber2Num = new LinkedHashMap<>(16);
        String entityname = "bcm_dimension";
        String modelentity = "bcm_model";
        Long sourceModelId = 0L;
        if (sourceType == null) {
            return new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        }
        switch (sourceType) {
                //报表系统模型
                case RPT_MODEL:
                case CURRENT_MODEL:
                case MERGE_MODEL:
                case COMPONENT:
                    DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, modelentity);
                    String cube = model.getString("number");
                    if (Objects.equals("1", isdetail)) {
                        shortNumber2Num.putAll(MemberReader.getDimensionNumber2nameMap(cube));
                    } else {
                        shortNumber2Num.putAll(MemberReader.getDimensionShortNumber2NumberMap(cube));
                    }
                    sourceModelId = modelId;
                    break;
                default:
                    break;
            }
        Tuple<Long, String, Map<String, String>> result = new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        return result;
    }

    /**
     * Returns true for model administrators without parsing anything. Otherwise FormulaCheckUtil
     * splits the formula passed as exception into parameters, and the parameter at index pair.p2
     * is read as a comma-separated dimension list. Every member named there is looked up in the
     * model, and the first one for which hasNoPerm holds yields false.
     */
    default boolean checkPerm(String exception, Long modelId) {
        PermissionService instance = PermissionServiceImpl.getInstance(modelId);
        if (instance.isAdmin()) {
            return true;
        }

        List<String> formulaPartList = Lists.newArrayList();
        String modelNumber = MemberReader.findModelNumberById(modelId);
        FormulaCheckUtil.getParamIndexExp(exception, formulaPartList);
        Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(exception);
        String[] dims = formulaPartList.get(pair.p2).split(",");
        for (String dim : dims) {
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            String right = dimMember[1];
            // A member side written as {A1;A2} stands for several members split on semicolons, so
            // both A1 and A2 are checked; a plain A1 is checked alone.
            String para = (right.startsWith("{") && right.endsWith("}")) ?
                    right.substring(1, right.length() - 1) :
                    right;
            Collection<String> members = Arrays.asList(para.split(";"));
            String dimNumber = DimTypesEnum.getDimNumber(dimMember[0], modelId);
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            for (String member : members) {
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
                if (instance.hasNoPerm(dimId, memberByNumber.getId())) {
                    return false;
                }
            }
        }
        return true;
    }


}
