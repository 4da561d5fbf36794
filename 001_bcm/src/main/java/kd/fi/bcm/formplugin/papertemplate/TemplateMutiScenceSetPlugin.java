/*
 * Drives a dialog that edits a multi-scenario setting as entry rows, each holding a scenario
 * member, a scope and an applicable-or-excepted choice. On open, rows are rebuilt from a
 * serialized "selecteditems" custom parameter, and the model id is put in the page cache. The
 * scenario picker is limited to the current model. On confirm, every row is validated and the rows
 * are resolved to concrete scenarios. Only if at least one scenario survives are the items and a
 * ";"-joined display name serialized back to the parent before the dialog closes.
 */
package kd.fi.bcm.formplugin.papertemplate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 多情景组合设置
 **/
public class TemplateMutiScenceSetPlugin extends AbstractBaseFormPlugin {
    private static final String SCENARIO = "scenario";
    private static final String SCOPE = "scope";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Holds only the scenario key, so initialize sets up just that field as a leaf-type
     * single-member F7.
     */
    private static Set<String> dimKeys = Sets.newHashSet(SCENARIO);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // The map is passed in to be filled for the keys in dimKeys with the LEAF type, then
        // handed to initSingleMemberF7.
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_cancel", "btn_confirm");

        BasedataEdit scenario = this.getControl(SCENARIO);
        // Without this registration, beforeF7Select would not run for the scenario field and the
        // model filter would not be applied.
        scenario.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (SCENARIO.equals(name)){
            // 情景加上模型过滤条件
            QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
            // Both branches switch to the bos_listf7 form. A list picker gets the filter added to
            // its list filters; any other show parameter receives it serialized under the
            // "customFilter" custom parameter.
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter){
                ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(qFilter);
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            }else {
                FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.setFormId("bos_listf7");
                formShowParameter.setCustomParam("customFilter", qFilter.toSerializedString());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            DynamicObjectCollection settings = this.getModel().getEntryEntity(ENTRYENTITY);
            Map<String, Object> result = new HashMap<>(16);
            List<Map<String, Object>> items = new ArrayList<>(16);
            StringJoiner stringJoiner = new StringJoiner(";");
            Set<String> configSet = new HashSet<>(16);
            // Each check returns at the first bad row, so nothing is sent to the parent and the
            // dialog stays open.
            for (DynamicObject dyn : settings) {
                Long scenarioId = dyn.getLong(SCENARIO + ".id");
                String scope = dyn.getString("scope");
                String isexcept = dyn.getString("isexcept");
                //情景不允许为空
                if (!LongUtil.isvalidLong(scenarioId)) {
                    getView().showErrorNotification(ResManager.loadKDString("情景成员不能为空。", "TemplateMutiScenceSetPlugin_1", "fi-bcm-formplugin", new Object[] {}));
                    return;
                }
                //筛选相同情景范围和选择方式是否重复
                String configStr = scope + "_" + isexcept + "_" + scenarioId;
                if (!configSet.add(configStr)) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("多情景配置重复，请检查配置。", "TemplateMutiScenceSetPlugin_2", "fi-bcm-formplugin", new Object[] {}));
                    return;
                }

                // These keys match the ones afterCreateNewData reads from each map when rebuilding
                // rows.
                items.add(MapInitHelper.ofMap("id", scenarioId, "scope", scope, "isexcept", isexcept));

                stringJoiner.add(PaperTemplateSceneSettingHelper.formateDisplay(dyn.getString(SCENARIO + ".number"),
                        dyn.getString(SCENARIO + ".name"), scope, isexcept));
            }

            //判断情景组能否解析到可用的情景数据 如果组里有叶子情景，看是否命中情景组，如果是非叶子情景，看是否有子节点命中情景组
            checkEffectiveScenario(settings);

            result.put("name", stringJoiner.toString());
            result.put("items", items);
            // The opener (AdjustPaperTemplatePlugin) reads the returned data as a serialized map.
            returnDataToParent(toByteSerialized(result));
            getView().close();
        }
    }

    /**
     * 校验情景配置能否解析出有效情景，解析结果为空时抛出异常
     * @param settings
     */
    private void checkEffectiveScenario(DynamicObjectCollection settings) {
        // With no rows the check is skipped, so confirming an empty grid returns an empty name and
        // item list.
        if (settings.size() > 0) {
            // Rows whose MembRangeItem produces the same key share one match result instead of
            // resolving members again.
            Map<String, Set<Pair<Long, String>>> membRangeItemCache = new HashMap<>(16);

            Set<Pair<Long, String>> applyScenarios = new HashSet<>(16);
            Set<Pair<Long, String>> noScenarios = new HashSet<>(16);
            settings.forEach(d -> {
                // The scope string is parsed as an int here and again below, so a non-numeric
                // scope throws NumberFormatException.
                MembRangeItem item = new MembRangeItem("bcm_scenemembertree", d.getLong(SCENARIO + ".id"), d.getString(SCENARIO + ".number"),
                        Integer.parseInt(d.getString("scope")), false, getModelId());
                String key = item.genKey("");
                // A non-leaf scenario whose scope equals RangeEnum.VALUE_10 is skipped and adds to
                // neither set.
                if (!d.getBoolean(SCENARIO + ".isleaf")) {
                    if (Integer.parseInt(d.getString("scope")) == RangeEnum.VALUE_10
                            .getValue()) {
                        return;
                    }
                }
                Set<Pair<Long, String>> nums = membRangeItemCache.computeIfAbsent(key, v -> {
                    Set<Pair<Long, String>> numberSet = new HashSet<>(16);
                    // Each matched member is collected as an (id, number) pair, so pairs from
                    // different rows can be merged and subtracted.
                    item.matchItems(c -> {
                        numberSet.add(Pair.onePair(c.getId(), c.getNumber()));
                    });
                    return numberSet;
                });

                // Only the APPLICABLE code goes to the applicable set; any other isexcept value is
                // treated as an exclusion.
                if (PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode().equals(d.getString("isexcept"))) {
                    applyScenarios.addAll(nums);
                } else {
                    noScenarios.addAll(nums);
                }
            });

            // Exclusions win. Applicable {A, B} minus excluded {B} leaves {A} and passes, while
            // excluded {A, B} leaves nothing and throws. The set is also empty when every row is
            // skipped or all rows are exclusions.
            applyScenarios.removeAll(noScenarios);
            if (applyScenarios.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("情景解析后为空，请检查配置。", "TemplateMutiScenceSetPlugin_3", "fi-bcm-formplugin", new Object[] {}));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String selecteditems = (String)formShowParameter.getCustomParam("selecteditems");
        Long model = (Long)formShowParameter.getCustomParam("model");
        // If "model" is absent, String.valueOf stores the text "null".
        getPageCache().put("KEY_MODEL_ID", String.valueOf(model));
        if (StringUtils.isNotBlank(selecteditems)) {
            // 删除预置数据
            getModel().deleteEntryData(ENTRYENTITY);
            List<Map<String, Object>> sceneList = (List<Map<String, Object>>) deSerializedBytes(selecteditems);
            if (!CollectionUtils.isEmpty(sceneList)) {
                // All rows are created first, so setValue with index i writes into row i of the
                // new rows.
                getModel().batchCreateNewEntryRow(ENTRYENTITY, sceneList.size());
                for (int i = 0; i < sceneList.size(); i++) {
                    Map<String, Object> scene = sceneList.get(i);
                    // The scenario field is set from the stored id, the same id that click saved
                    // for this row.
                    getModel().setValue(SCENARIO, scene.get("id"), i);
                    getModel().setValue(SCOPE, scene.get("scope"), i);
                    getModel().setValue("isexcept", scene.get("isexcept"), i);
                }
            }
        }
    }
}
