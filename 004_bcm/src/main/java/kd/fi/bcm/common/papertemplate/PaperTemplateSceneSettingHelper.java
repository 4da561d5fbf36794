/*
 * Turns scenario setting rows into display text for the user interface. Each row's scope and
 * isexcept codes are decoded to labels through MemRangeEnum and ExceptEnum from the constant
 * class. cvtMutiScenarioStr reads rows whose fields are scenario, scope and isexcept, while
 * getItemAndNameByDyn reads rows whose fields are scenariomeb, scenarioscope and isexcept, and
 * uses formateDisplay for each entry.
 */
package kd.fi.bcm.common.papertemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant.ExceptEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant.MemRangeEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.MapInitHelper;

/**
 * 适用场景设置工具类
 */
public class PaperTemplateSceneSettingHelper {

    /**
     * 将设置中的数据转为多行分号拼接的格式
     */
    public static String cvtMutiScenarioStr(DynamicObjectCollection returnData) {
        // Empty input gives an empty string rather than a joined result.
        if (CollectionUtil.isEmpty(returnData)) {
            return "";
        }
        StringJoiner stringJoiner = new StringJoiner(";");
        returnData.forEach(data -> {
            String number = data.getString("scenario.number");
            String name = data.getString("scenario.name");
            String isexcept = data.getString("isexcept");
            String scope = data.getString("scope");
            // scope is stored as text and parsed to int to match the integer codes of
            // MemRangeEnum.
            String scopName = MemRangeEnum.getRangeByCode(Integer.parseInt(scope)).getName();
            String exceptName = ExceptEnum.getExcepByCode(isexcept).getName();
            // Each row becomes "number name@scopeLabel@exceptLabel", and rows are separated by
            // ";", for example "S01 Actual@A@B;S02 Budget@C@D".
            stringJoiner.add(number + " " + name + "@" + scopName + "@" + exceptName);
        });
        return stringJoiner.toString();
    }

    /**
     * 格式化
     */
    public static String formateDisplay(String sceneNumber,String sceneName,String scope,String except){
        String scopName = MemRangeEnum.getRangeByCode(Integer.parseInt(scope)).getName();
        String exceptName = ExceptEnum.getExcepByCode(except).getName();
        // The argument order puts the applicability label first, then the name, the number in
        // parentheses, and the scope label, for example "<except>Actual(S01)<scope>".
        return String.format("%1$s%2$s(%3$s)%4$s",exceptName,sceneName,sceneNumber,scopName);
    }

    /**
     * 获取适用场景的数组
     */
    public static Pair<String,List<Map<String,Object>>> getItemAndNameByDyn(DynamicObjectCollection scenarios){
        String name = "";

        // Stays empty, not null, when there are no scenarios.
        List<Map<String, Object>> items = new ArrayList<>(16);

        //返回格式  id,scope,isexcept
        if (scenarios != null && scenarios.size()>0){
            StringJoiner stringJoiner = new StringJoiner(";");
            for (DynamicObject dyn : scenarios) {
                // One map per row, holding the member id as a long and the scope and isexcept
                // codes as strings.
                items.add(MapInitHelper.ofMap("id",dyn.getLong("scenariomeb.id")
                        ,"scope",dyn.getString("scenarioscope")
                        ,"isexcept",dyn.getString("isexcept")));
                // Builds the display text in the same loop, so the names joined by ";" line up
                // one-to-one with the maps in items.
                stringJoiner.add(formateDisplay(dyn.getString("scenariomeb.number"),dyn.getString("scenariomeb.name")
                        ,dyn.getString("scenarioscope"),dyn.getString("isexcept")));
            }
            name = stringJoiner.toString();
        }

        // The display string is the first value and the list the second; null or empty input gives
        // "" with an empty list.
        return Pair.onePair(name,items);

    }
}
