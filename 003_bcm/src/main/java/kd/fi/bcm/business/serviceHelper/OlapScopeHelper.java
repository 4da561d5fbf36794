/*
 * Creates and maintains OLAP piecewise expressions and the black-list data scopes they use, in two
 * parallel families whose names come from a member number plus the "_org" or "_rateorg" suffix and
 * then "_fun", "_scope" or "_black". The create methods first ask the cube for the scope through
 * the "getCubeDataScopes" function. If it is missing, they create a scope holding one empty
 * discrete-point black list over fixed dimensions, and then they register a piecewise expression
 * on the scene-dimension member. The add and remove methods reach that black list by a dotted
 * owner path and send the cartesian product of the given dimension values as points. Every OLAP
 * call opens its own connection through OlapServiceHelper, logs any failure and rethrows it.
 */
package kd.fi.bcm.business.serviceHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.BlackWhiteScopeItem;
import kd.bos.olap.dataSources.DiscretePointScopeItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.PiecewisePairMetadataItem;
import kd.bos.olap.metadata.MetadataTypes;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 划分范围分录公式辅助类
 */
public class OlapScopeHelper {
    /**
     * Shared by the three methods that talk to the OLAP service; each logs the exception before
     * rethrowing it.
     */
    private static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, OlapScopeHelper.class);

    /**
     * 组织结构分录后缀
     */
    private static String orgPiecewisePrefix = "_org";

    /**
     * 汇率组织结构分录后缀
     */
    private static String rateOrgPiecewisePrefix = "_rateorg";

    /**
     * 分录公式创建接口及划分范围创建接口
     * createDataScope与点值划分范围对应。
     * createDataScope不会自动校验划分范围是否存在。
     * 创建组织结构分录公式
     *
     * @param cubeNum 多维库编码
     * @param number 分录公式名称
     * @param quoteNumber 引用成员编码
     */
    public static void createOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        //公式名
        String piecewiseName = number + orgPiecewisePrefix + "_fun";
        //划分范围
        String scopeName = number + orgPiecewisePrefix + "_scope";
        //点
        String blackName = number + orgPiecewisePrefix + "_black";
        //创建前验证划分范围是否存在
        boolean isExists = findOrgDataScope(cubeNum,number);
        // The scope is created only when it is absent, so a repeated call does not issue a second
        // scope create; in both cases a new piecewise expression create is still sent.
        if (!isExists){
            //默认新增财年、期间、公司 组合
            String[] dimensions = {PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM, PresetConstant.ENTITY_DIM};
            createDataScope(cubeNum, scopeName, blackName, dimensions);
        }
        // The expression has one factor that adds (PLUS) the quoted member over the scope; the
        // second argument is 1 here and 0 in the rate-org variant.
        PiecewisePairMetadataItem item = PiecewisePairMetadataItem.create(piecewiseName, 1, scopeName)
                .addFactor(quoteNumber, AggOperators.PLUS);
        // The expression is owned by member number of the scene dimension, e.g. cube "C1" and
        // number "S1" give "C1.<scene dim>.S1".
        String ownerName = cubeNum + "." + PresetConstant.SCENE_DIM + "."+number;
        execCubeMetadata(cubeNum, ownerName, MetadataTypes.PiecewiseExpression, CommandTypes.create, item);
    }

    /**
     * The caller supplies the dimension; dropRateOrgPointScope uses the rate-org counterpart with
     * "Scenario".
     */
    public static boolean findOrgPiecewise(String cubeNum, String dimNumber, String number){
        String piecewiseName = number + orgPiecewisePrefix + "_fun";
        return findPiecewise(cubeNum, dimNumber, number, piecewiseName);
    }

    /**
     * Rebuilds the same "_org_scope" name that createOrgPiecewise creates, so lookup and creation
     * stay aligned.
     */
    private static boolean findOrgDataScope(String cubeNum, String number) {
        String scopeName = number + orgPiecewisePrefix + "_scope";
        return findCubeDataScope(cubeNum, scopeName);
    }

    /**
     * 创建汇率组织结构分录公式
     *
     * @param cubeNum 多维库编码
     * @param number 分录公式名称
     * @param quoteNumber 引用成员编码
     */
    public static void createRateOrgPiecewise(String cubeNum, String number, String quoteNumber) {
        //公式名
        String piecewiseName = number + rateOrgPiecewisePrefix + "_fun";
        //划分范围
        String scopeName = number + rateOrgPiecewisePrefix + "_scope";
        //点
        String blackName = number + rateOrgPiecewisePrefix + "_black";
        //创建前验证划分范围是否存在
        boolean isExists = findRateOrgDataScope(cubeNum, number);
        // Unlike the org variant, the rate-org black list spans only the entity dimension.
        if (!isExists){
            //默认新增公司
            String[] dimensions = {PresetConstant.ENTITY_DIM};
            createDataScope(cubeNum, scopeName, blackName, dimensions);
        }
        PiecewisePairMetadataItem item = PiecewisePairMetadataItem.create(piecewiseName, 0, scopeName)
                .addFactor(quoteNumber, AggOperators.PLUS);
        String ownerName = cubeNum + "." + PresetConstant.SCENE_DIM + "."+number;
        execCubeMetadata(cubeNum, ownerName, MetadataTypes.PiecewiseExpression, CommandTypes.create, item);
    }

    public static boolean findRateOrgPiecewise(String cubeNum, String dimNumber, String number){
        String piecewiseName = number + rateOrgPiecewisePrefix + "_fun";
        return findPiecewise(cubeNum, dimNumber, number, piecewiseName);
    }

    private static boolean findRateOrgDataScope(String cubeNum, String number) {
        String scopeName = number + rateOrgPiecewisePrefix + "_scope";
        return findCubeDataScope(cubeNum, scopeName);
    }

    /**
     * 创建划分范围
     *
     * @param cubeNum 多维库编码
     * @param scopeName 划分范围名称
     * @param blackName 黑点名称
     * @param dimensions 黑点维度组合
     */
    private static void createDataScope(String cubeNum, String scopeName, String blackName, String[] dimensions) {
        // The scope starts with a single discrete-point item named blackName over the given
        // dimensions and no points. Points are added later by the add methods through the
        // ".blacks." owner path. The command is owned by the cube itself (owner equals cubeNum).
        BlackWhiteScopeItem blackScopeItem = new BlackWhiteScopeItem(scopeName);
        DiscretePointScopeItem scopeItem = DiscretePointScopeItem.create(blackName, dimensions);
        blackScopeItem.getBlackList().add(scopeItem);
        execCubeMetadata(cubeNum,cubeNum,MetadataTypes.CubeDataScope,CommandTypes.create,blackScopeItem);
    }

    /**
     * 校验公式是否存在
     *
     * @param cubeNum 多维库编码
     * @param dimNumber 维度编码
     * @param number 成员编码
     * @param expressionName 分录公式名称
     * @return 分录公式是否存在
     */
    private static boolean findPiecewise(String cubeNum, String dimNumber, String number, String expressionName){
        // The member path for "getFactorsV2" is "dimension@member", e.g. "Scenario@S1".
        String path = dimNumber + "@" + number;
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            propertyBag.set("path", path);
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getFactorsV2", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            PropertyBag result = command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0){
                return false;
            }
            // Only the first returned entry is examined, and it must carry the same name as the
            // member asked for.
            JSONObject jsonObject = resultArray.getJSONObject(0);
            if (jsonObject == null){
                return false;
            }
            String name = jsonObject.getString("name");
            if (!number.equals(name)){
                return false;
            }
            JSONObject calcExpression = jsonObject.getJSONObject("calcExpression");
            if (calcExpression == null){
                return false;
            }
            JSONArray expressions = calcExpression.getJSONArray("expressions");
            if (expressions == null || expressions.size() == 0){
                return false;
            }
            // The expression exists if any entry in the member's calcExpression list has exactly
            // expressionName; null entries are skipped.
            for (int i = 0; i < expressions.size(); i++) {
                JSONObject expression = expressions.getJSONObject(i);
                if (expression != null && Objects.equals(expression.getString("name"), expressionName)){
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 校验划分范围是否存在
     *
     * @param cubeNum 多维库编码
     * @param scopeName 划分范围名称
     * @return 划分范围是否存在
     */
    private static boolean findCubeDataScope(String cubeNum, String scopeName) {
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            PropertyBag propertyBag = new PropertyBag();
            propertyBag.set("cubeName", cubeNum);
            // With a null scopeName no "name" property is sent, and the result is still judged
            // only by its first element.
            if (scopeName != null) {
                propertyBag.set("name", scopeName);
            }
            FunctionCommandInfo commandInfo = new FunctionCommandInfo("getCubeDataScopes", propertyBag);
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            PropertyBag result = command.executeFunction();
            JSONArray resultArray = JSON.parseArray(result.get("result"));
            if (resultArray == null || resultArray.size() == 0){
                return false;
            }
            JSONObject jsonObject = resultArray.getJSONObject(0);
            // Existence means the parsed result has a non-null first element; its contents are not
            // checked against scopeName.
            return jsonObject != null;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 修改多维库源数据方法支持版本创建、编辑、删除
     *
     * @param cubeNum 多维库编码
     * @param ownerName 已存在多维库源数据对象名称
     * @param metadataType 多维库源数据类型(分录公式、集合等)
     * @param type 操作(创建、编辑、删除)
     * @param scopeItems 相关源数据对象
     */
    private static void execCubeMetadata(String cubeNum, String ownerName,
                                      MetadataTypes metadataType,
                                      CommandTypes type,
                                      MetadataItem... scopeItems) {
        // Every item is added to one command in argument order, and that command is sent through
        // executeNonQuery on a connection opened for this call alone.
        try (OlapConnection olapConn = OlapServiceHelper.getOlapConnection(cubeNum)) {
            MetadataCommandInfo commandInfo = new MetadataCommandInfo();
            commandInfo.setMetadataType(metadataType);
            commandInfo.setOwnerUniqueName(ownerName);
            commandInfo.setAction(type);
            Arrays.stream(scopeItems).forEach(k->commandInfo.getItems().add(k));
            OlapCommand command = new OlapCommand(olapConn, commandInfo);
            command.executeNonQuery();
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 添加组织结构划分范围点值
     *
     * @param cubeNum 多维库编码
     * @param number 划分范围名称
     * @param pairList 维度排列组合值
     */
    public static void addOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        String scopeName = number + orgPiecewisePrefix + "_scope";
        String blackName = number + orgPiecewisePrefix + "_black";
        // The owner path targets the black list inside the scope, e.g. cube "C1", number "S1" give
        // "C1.S1_org_scope.blacks.S1_org_black".
        String ownerName = cubeNum + "." + scopeName + ".blacks." + blackName;
        DiscretePointScopeItem scopeItem = createPointScopeItem(pairList);
        execCubeMetadata(cubeNum, ownerName, MetadataTypes.CubeDataScope, CommandTypes.create, scopeItem);
    }

    /**
     * 添加汇率组织结构划分范围点值
     *
     * @param cubeNum 多维库编码
     * @param number 划分范围名称
     * @param pairList 维度排列组合值
     */
    public static void addRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        String scopeName = number + rateOrgPiecewisePrefix + "_scope";
        String blackName = number + rateOrgPiecewisePrefix + "_black";
        // Same owner-path shape as the org variant but with "_rateorg", e.g.
        // "C1.S1_rateorg_scope.blacks.S1_rateorg_black".
        String ownerName = cubeNum + "." + scopeName + ".blacks." + blackName;
        DiscretePointScopeItem scopeItem = createPointScopeItem(pairList);
        execCubeMetadata(cubeNum, ownerName, MetadataTypes.CubeDataScope, CommandTypes.create, scopeItem);
    }

    /**
     * 移除组织结构划分范围点值
     *
     * @param cubeNum 多维库编码
     * @param number 划分范围名称
     * @param pairList 维度排列组合值
     */
    public static void removePointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        String scopeName = number + orgPiecewisePrefix + "_scope";
        String blackName = number + orgPiecewisePrefix + "_black";
        // This method targets the "_org" black list. Because createPointScopeItem builds points
        // deterministically, the same pairList produces the same point strings that the add call
        // sent.
        String ownerName = cubeNum + "." + scopeName + ".blacks." + blackName;
        DiscretePointScopeItem scopeItem = createPointScopeItem(pairList);
        execCubeMetadata(cubeNum, ownerName, MetadataTypes.CubeDataScope, CommandTypes.drop, scopeItem);
    }

    /**
     * 移除汇率组织结构划分范围点值
     *
     * @param cubeNum 多维库编码
     * @param number 划分范围名称
     * @param pairList 维度排列组合值
     */
    public static void removeRateOrgPointScope(String cubeNum, String number, PairList<String, Object> pairList) {
        String scopeName = number + rateOrgPiecewisePrefix + "_scope";
        String blackName = number + rateOrgPiecewisePrefix + "_black";
        String ownerName = cubeNum + "." + scopeName + ".blacks." + blackName;
        DiscretePointScopeItem scopeItem = createPointScopeItem(pairList);
        // The drop command carries the points to remove as a DiscretePointScopeItem, the same way
        // the add command carries the points to create.
        execCubeMetadata(cubeNum, ownerName, MetadataTypes.CubeDataScope, CommandTypes.drop, scopeItem);
    }

    /**
     * 删除汇率组织结构分录公式及划分范围
     *
     * @param cubeNum 多维库编码
     * @param number 划分范围名称
     */
    public static void dropRateOrgPointScope(String cubeNum, String number) {
        //删除分录公式
        boolean isExists = findRateOrgPiecewise(cubeNum, "Scenario", number);
        // The expression is dropped before the scope it refers to. Each step is guarded by an
        // existence check, so parts that are already gone are skipped.
        if (isExists){
            String funName = number + rateOrgPiecewisePrefix + "_fun";
            // The literal "Scenario" is used for both the lookup and the owner path here, rather
            // than PresetConstant.SCENE_DIM.
            String ownerName = cubeNum + "." + "Scenario" + "."+number;
            execCubeMetadata(cubeNum, ownerName, MetadataTypes.PiecewiseExpression, CommandTypes.drop,
                    new PiecewisePairMetadataItem(funName));
        }
        //删除划分范围
        String scopeName = number + rateOrgPiecewisePrefix + "_scope";
        isExists = findCubeDataScope(cubeNum, scopeName);
        if (isExists){
            // The scope is dropped with owner cubeNum, the same owner createDataScope used to
            // create it.
            execCubeMetadata(cubeNum,cubeNum,MetadataTypes.CubeDataScope,CommandTypes.drop,new BlackWhiteScopeItem(scopeName));

        }
    }

    /**
     * 点值划分范围对应。createDataScope与点值划分范围对应。
     * 划分范围项是点值类型
     * 根据组合参数拼接组合点值
     *
     * @param pairList 排列组合范围内预算组织
     * @return -- 生产的点值划分范围Item
     */
    private static DiscretePointScopeItem createPointScopeItem(PairList<String, Object> pairList) {
        // Dimension names are taken from each pair's p1 in list order, and every point string
        // lists its values in that same order.
        DiscretePointScopeItem scopeItem = DiscretePointScopeItem.create(
                pairList.toList().stream()
                        .map(p -> p.p1)
                        .toArray(String[]::new)
        );
        // The values are expanded into a comma-joined cartesian product. For example, [("FY",
        // ["a","b"]), ("Entity", "E1")] gives "a,E1" and "b,E1".
        List<String> points = new ArrayList<>(16);
        for (Pair<String, Object> pair : pairList) {
            Collection<String> coll = new ArrayList<>();
            List<String> newPoints = new ArrayList<>(16);
            // A String counts as one value and a Collection contributes all its elements. A null
            // value or any other type contributes none, and after earlier pairs it empties the
            // product.
            if (pair.p2 instanceof String) {
                coll.add((String) pair.p2);
            } else if (pair.p2 instanceof Collection) {
                coll = (Collection) pair.p2;
            }
            // An empty points list seeds the product with this pair's values; otherwise each
            // existing prefix is extended by each value.
            if (points.isEmpty()) {
                newPoints.addAll(coll);
            } else {
                for (String point : points) {
                    for (String o : coll) {
                        newPoints.add(point + "," + o);
                    }
                }
            }
            points = newPoints;
        }
        // Each full combination becomes one point of the item.
        for (String point : points) {
            scopeItem.add(point);
        }
        return scopeItem;
    }
}
