/*
 * Builds an entry grid of the float parameters of parameterisable formulas that still lack a
 * mapping, and returns the row the user picks to the parent form. For each formula it parses the
 * float parameter JSON, removes parameters already mapped in the model's dimension map records and
 * those listed in the formula2param custom parameter, then adds one row per remaining parameter.
 * The model and formula2param custom parameters must both be supplied by the caller.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;


public class FormulaParamMapPlugin extends AbstractBaseFormPlugin {



    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bulidEntry();

    }

    private void bulidEntry() {
        List<Formula> formulas = DataCollectUtil.getCanParamFloatFormulas();
        // With no candidate formulas the grid stays empty and only a tip is shown.
        if (formulas.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无需要配置映射的公式。",
                    "FormulaParamMapPlugin_1", "fi-bcm-business", new Object[0]));
            return;
        }
        Map<String, List<DynamicObject>> formula2dimensionMap = getDimensionMap();
        Map<String, List<String>> formula2param = (Map<String, List<String>>) this.getView().getFormShowParameter().getCustomParam("formula2param");

        int rowSize = 0;
        Map<String, Map<String, String>> formula2FloatParamMaps = new HashMap<>(10);
        for (Formula formula : formulas) {
            String floatParamStr = formula.getFloatParam();
            if (StringUtils.isEmpty(floatParamStr)) {
                continue;
            }
            // The float parameter JSON maps parameter number to parameter name, which become the
            // paramnumber and paramname columns.
            Map<String, String> floatParams = JSON.parseObject(floatParamStr, Map.class);
            String formulaNumber = formula.getNumber();
            removeExistParam(formula2dimensionMap, floatParams, formulaNumber, formula2param);
            // The count is taken after removal, so a formula with float params p1 and p2 of which
            // p1 is already mapped adds one row; a formula with every parameter removed still
            // enters the map with no entries and adds none.
            rowSize += floatParams.size();
            formula2FloatParamMaps.put(formulaNumber, floatParams);
        }
        if (rowSize > 0) {
            creatEntryRow(rowSize, formula2FloatParamMaps);
        }
    }

    private void creatEntryRow(int rowSize, Map<String, Map<String, String>> formula2FloatParamMaps) {
        IDataModel model = this.getModel();
        // All rows are created in one batch first and then filled by a running index; rowSize must
        // equal the total of the remaining parameters or rows would be left blank or overrun.
        model.batchCreateNewEntryRow(ENTRYENTITY, rowSize);
        int index = 0;
        // Rows of one formula stay next to each other, but the order of formulas follows HashMap
        // iteration and is not fixed.
        for (Map.Entry<String, Map<String, String>> formulaInfos : formula2FloatParamMaps.entrySet()) {
            String formulaNumber = formulaInfos.getKey();
            Map<String, String> infos = formulaInfos.getValue();
            for (Map.Entry<String, String> entry : infos.entrySet()) {
                model.setValue("formulanumber", formulaNumber, index);
                model.setValue("paramnumber", entry.getKey(), index);
                model.setValue("paramname", entry.getValue(), index);
                index++;
            }
        }
    }


    private void removeExistParam(Map<String, List<DynamicObject>> formula2dimensionMap, Map<String, String> floatParams,
                                  String formulaNumber, Map<String, List<String>> formula2param) {
        if (formula2dimensionMap.containsKey(formulaNumber)) {
            List<DynamicObject> dimensionMaps = formula2dimensionMap.get(formulaNumber);
            for (DynamicObject dy : dimensionMaps) {
                // commonassist holds "...|paramNumber"
                String commonassist = dy.getString("commonassist");
                String[] split = commonassist.split("\\|");
                // The second part after the bar is removed from the float params; a value without
                // a bar would make this index fail.
                floatParams.remove(split[1]);
            }
        }
        if (formula2param.containsKey(formulaNumber)) {
            List<String> params = formula2param.get(formulaNumber);
            for (String param : params) {
                floatParams.remove(param);
            }
        }
    }

    private Map<String, List<DynamicObject>> getDimensionMap() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        QFBuilder builder = new QFBuilder("model", "=", LongUtil.toLong(modelId));
        builder.add("isfloat", "=", '3');
        DynamicObjectCollection dimensionMap = QueryServiceHelper.query("bcm_dimensionmapnew", "commonassist,formula", builder.toArray());
        // Groups the mapped records by formula number so removeExistParam can look up a formula's
        // mappings directly.
        Map<String, List<DynamicObject>> formula2dimensionMap = dimensionMap.stream().collect(Collectors.groupingBy(dy -> dy.getString("formula")));
        return formula2dimensionMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The current row is read before the key check, so btn_ok returns whichever entry row has
        // focus.
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if ("btn_ok".equals(key)) {
            DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }
    }
}
