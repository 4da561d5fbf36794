/*
 * Builds flat lists of disclosure variables for a model from the fidm_disc_variable entity, one
 * string map per variable. Both public getters call getVariableList, which filters by model, scope
 * code and an optional chapter. It then passes the queried rows to setVarStructure. That method
 * adds member and dimension details for dimension-valued variables, or a joined entry string for
 * enum-valued ones, and then the keys every node gets. Each node has parentid "0", so the
 * resulting tree is one level deep.
 */
package kd.fi.bcm.formplugin.faranalysis.uitls;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;

public class AnalysisVariableHelper {

    /**
     * Codes stored in the variable's scope field: "1" for global scope and "2" for chapter scope.
     */
    public enum VariableType {
        GLOBAL("1"),
        CHAPTER("2");
        private String type;

        VariableType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Field names read from each variable row and reused as keys in the output map.
     */
    public final static String DEFAULTVALUE = "defaultvalue";


    public static final String DIMMEMBERTYPE = "dimmembertype";
    public static final String DISC_DIM = "disc_dim";

    /**
     * 获取章节变量列表
     *
     * @param modelId   主模型id
     * @param chapterId 章节主键
     * @return 变量列表
     */
    public static List<Map<String, String>> getChapterVariableList(Long modelId, Long chapterId) {
        // A non-null chapter id adds a chapterid condition, so only that chapter's variables are
        // returned.
        return getVariableList(modelId, VariableType.CHAPTER.getType(), chapterId);
    }

    /**
     * 获取全局变量列表
     *
     * @param modelId 主模型id
     * @return 变量集合
     */
    public static List<Map<String, String>> getGlobalVariableList(Long modelId) {
        // With a null chapter id no chapterid condition is added, so every scope "1" row of the
        // model matches.
        return getVariableList(modelId, VariableType.GLOBAL.getType(), null);
    }


    /**
     * 根据主模型id、变量作用域、章节主键获取变量列表
     *
     * @param modelId   主模型id
     * @param scope     变量作用范围
     * @param chapterId 章节id
     * @return 变量集合
     */
    private static List<Map<String, String>> getVariableList(Long modelId, String scope, Long chapterId) {
        // A null model id is turned into 0, so the query still runs, filtering on model 0.
        QFilter filter = new QFilter("model", "=", Long.valueOf(Objects.nonNull(modelId) ? modelId.longValue() : 0L));
        filter.and("scope", "=", scope);
        if (chapterId != null) {
            filter.and("chapterid", "=", chapterId);
        }
        DynamicObjectCollection gv_list = QueryServiceHelper.query("fidm_disc_variable", "id,name,number,scope,defaultvalue,valuetype,dimmembertype,disc_dim", new QFilter[]{filter});
        // The model id is passed on because dimension lookups in setVarStructure are scoped to it.
        List<Map<String, String>> treeList = setVarStructure(gv_list, modelId, scope);
        return treeList;
    }


    /**
     * 拼接变量列表中的结构数据
     *
     * @param gv_list 变量列表源数据
     * @param scope   变量作用域
     * @return 拼接后变量列表
     */
    public static List<Map<String, String>> setVarStructure(DynamicObjectCollection gv_list, Long modelId, String scope) {
        List<Map<String, String>> treeList = new ArrayList<>(gv_list.size());
        for (DynamicObject chapter : gv_list) {
            String number = chapter.getString("number");
            String name = chapter.getString("name");
            String valueType = chapter.getString("valuetype");
            String defaultValue = chapter.getString("defaultvalue");
            Map<String, String> treeNode = new HashMap<>();

            // valuetype holds an integer code compared with VariableTypeEnum codes; any other code
            // only gets the common keys below.
            if (VariableTypeEnum.DIM.getCode() == Integer.parseInt(valueType)) {
                // Member details need both the member entity name (dimmembertype) and the member
                // id (defaultvalue); if either is null, no dimension keys are added here.
                if (Objects.nonNull(chapter.get(DIMMEMBERTYPE)) && Objects.nonNull(chapter.get(DEFAULTVALUE))) {
                    String entity = chapter.getString(DIMMEMBERTYPE);
                    String defaultvalue = chapter.getString("defaultvalue");
                    // defaultvalue holds the member's id, and dimmembertype names the entity it is
                    // loaded from. When the member is not found, none of the dim keys below are
                    // set.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(defaultvalue), entity, "name,number");
                    if (Objects.nonNull(dynamicObject)) {
                        String memberNumber = dynamicObject.getString("number");
                        String memberName = dynamicObject.getLocaleString("name").getLocaleValue();

                        String dimId = chapter.getString(DISC_DIM);
                        // Only one dimension id is requested. If several maps came back, each
                        // would overwrite the same three keys, leaving the last one's values.
                        List<Map<String, Object>> dimInfo = AnalysisSingleF7ServiceHelper.getVarDimList(modelId, Lists.newArrayList(Long.parseLong(dimId)));
                        if (Objects.nonNull(dimInfo)){
                            dimInfo.forEach(e->{
                                String dimNumber = (String) e.get("number");
                                String dimName = (String) e.get("name");
                                String shortNumber = e.get("shortNumber").toString();
                                treeNode.put("dimnumber", dimNumber);
                                treeNode.put("dimname",dimName);
                                treeNode.put("dimShortNumber",shortNumber);
                            });
                        }


                        // dimid and membernum or membername are only present when the default
                        // member was found.
                        treeNode.put("dimid",dimId);

                        String dimEntity = chapter.getString(DIMMEMBERTYPE);
                        treeNode.put("dimentity",dimEntity);
                        treeNode.put("membernum", memberNumber);
                        treeNode.put("membername", memberName);
                    }
                }
            } else if (VariableTypeEnum.ENUM.getCode() == Integer.parseInt(valueType)) {
                Long variableId = chapter.getLong("id");
                // Reads one row per entry line of this variable, with field aliases used below.
                DynamicObjectCollection enumCollection = QueryServiceHelper.query("fidm_disc_variable", "entryentity.enum_number enumnum,entryentity.enum_name enumname,entryentity.isdefault isenumdefault", new QFilter[]{
                        new QFilter("id", "=", variableId)
                });
                // Each entry becomes "number-name-flag", joined by ";". For example, entries
                // A/Alpha and B/Beta give "A-Alpha-x;B-Beta-y", where x and y are the string forms
                // of their isdefault values.
                StringJoiner stringJoiner = new StringJoiner(";");
                for (DynamicObject enumInfo : enumCollection) {
                    StringJoiner joiner = new StringJoiner("-");
                    String enumNumber = enumInfo.getString("enumnum");
                    joiner.add(enumNumber);
                    String enumName = enumInfo.getString("enumname");
                    joiner.add(enumName);
                    String isDefaultEnum = enumInfo.getString("isenumdefault");
                    joiner.add(isDefaultEnum);
                    stringJoiner.add(joiner.toString());
                }
                treeNode.put("enummembers", stringJoiner.toString());
            }
            // Common keys are written after the type-specific ones. Here dimentity is written
            // again with the same dimmembertype value, so it exists even for non-dimension
            // variables.
            treeNode.put("id", chapter.get("id").toString());
            treeNode.put("number", number);
            treeNode.put("name", name);
            treeNode.put("parentid", "0");
            // text copies the name, presumably as the node's display label.
            treeNode.put("text", treeNode.get("name"));
            treeNode.put("valuetype",valueType);
            treeNode.put("defaultvalue",defaultValue);
            treeNode.put(DISC_DIM,chapter.getString("disc_dim"));
            treeNode.put("dimentity",chapter.getString("dimmembertype"));
            // vartype is only set for the two known scope codes; any other scope leaves the key
            // absent.
            if (VariableType.GLOBAL.getType().equals(scope) || VariableType.CHAPTER.getType().equals(scope)) {
                treeNode.put("vartype", scope);
            }
            treeList.add(treeNode);
        }
        return treeList;
    }

}
