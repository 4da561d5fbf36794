/*
 * Lets the user pick one member per filter dimension for an analysis board and returns the picks
 * to the parent form. afterCreateNewData reads the model's query config, keeps the dimensions that
 * count as query-config dimensions, builds an F7 field for each in a panel and fills it from the
 * "param_edit" parameter. It also stores two JSON maps in the page cache: template dimension data,
 * and lowercased dimension number to dimension id. onGetControl, beforeF7Select and the save click
 * all read those cached maps back, so they rely on afterCreateNewData having run first. On save,
 * the selections are keyed by dimension short number, serialized, sent to the parent under the
 * board id, and the form closes.
 */
package kd.fi.bcm.formplugin.faranalysis.themeanalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class ThemeAnalysisParamEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage, BeforeF7SelectListener {
    /**
     * Key of the panel that CreateDimensionPage fills with one F7 field per filter dimension.
     */
    private static final String FLEXPANELAP = "flexpanelap";
    /**
     * 数据管理参数详情的模板维度缓存标识
     */
    private static final String TEMPLATEDIMMAP = "templatedimmap";
    /**
     * 数据管理参数详情的维度缓存标识
     */
    private static final String DIMF7MAP = "dimf7map";
    /**
     * 数据管理参数详情界面存储的模型标识
     */
    private static final String MODELTYPE = "model_type";
    /**
     * Registered in registerListener; clicking it returns the current selections to the parent.
     */
    private static final String BTN_SAVE = "btn_save";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eventKey = ((Control) evt.getSource()).getKey();
        if (BTN_SAVE.equals(eventKey)) {
            Long boardId = (Long) getView().getFormShowParameter().getCustomParam("boardid");
            // Keys are lowercased dimension numbers, which are also the field keys of the
            // generated F7s.
            Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);

            // Maps each lowercased full number to its short number, so the saved result is keyed
            // by short number rather than by field key.
            Map<String, String> shortMap = this.getShortNumMap();
            Map<String, Map<String, Object>> paramMap = Maps.newHashMapWithExpectedSize(f7DimMap.size());
            for (String key : f7DimMap.keySet()) {
                DynamicObject dy = (DynamicObject) this.getModel().getValue(key);
                // Dimensions with no selected member are left out of the returned parameters.
                if (Objects.nonNull(dy)) {
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("number", dy.getString("number"));
                    map.put("name", dy.getLocaleString("name").getLocaleValue());
                    map.put("id", dy.getLong("id"));
                    // Each entry has the same number/name/id shape that setDefaultDimValue reads
                    // back when the form is reopened with "param_edit".
                    paramMap.put(shortMap.get(key), map);
                }
            }
            Map<Long, String> map = Maps.newHashMap();
            // The parent receives a single entry: the board id mapped to the JSON text of the
            // selections.
            map.put(boardId, SerializationUtils.toJsonString(paramMap));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Inverts the model's short-number-to-number map and lowercases each number to match the F7
     * field keys. If two numbers lowercase to the same text, the later entry overwrites the
     * earlier one.
     */
    private Map<String, String> getShortNumMap(){
        String modelNum = MemberReader.findModelNumberById(getView().getFormShowParameter().getCustomParam("dmmodelid"));
        Map<String, String> map = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        HashMap<String,String > returnMap = Maps.newHashMapWithExpectedSize(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            returnMap.put(entry.getValue().toLowerCase(),entry.getKey());
        }
        return returnMap;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Only keys that match an element on the dynamic page are replaced with a member F7; other
        // controls keep their default handling.
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
                String modelType = (String) getView().getFormShowParameter().getCustomParam(MODELTYPE);
                Long dimId = f7DimMap.get(e.getKey());
                Long modelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodelid");
                // Builds a DM single-member F7 bound to the dimension id cached for this field
                // key; the "model_type" parameter arrives as text and is parsed to an int here.
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), this.getModel(), modelId, dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                f7.setDisplayProp("name");
                // Registering this plugin routes each selection through beforeF7Select so the
                // offered members can be filtered.
                f7.addBeforeF7SelectListener(this);
                e.setControl(f7);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long dmModelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodelid");
        Long boardId = (Long) getView().getFormShowParameter().getCustomParam("boardid");
        // The data-init config is loaded from the board's default chapter, and the dm model id is
        // passed in both model positions.
        Long chapterId = AnalysisServiceHelper.getDefaultChapterId(dmModelId, boardId);
        Map<String, Object> dataInit = AnalysisServiceHelper.getDataInit(dmModelId, dmModelId, chapterId, false);
        Set<String> filterDimIdList = Sets.newHashSetWithExpectedSize(10);

        JSONObject jsonObject = JSONObject.parseObject(dataInit.get("queryConfig").toString());
        JSONArray dimListObject =  JSONObject.parseArray(jsonObject.getString("dimList"));
        Map<String, Long> dimF7Map = new HashMap<>(10 );
        for (Object item : dimListObject) {
            JSONObject itemObject =(JSONObject) item;
            // Only entries accepted by isDimQueryConfig get a field. Their id goes into the filter
            // set as text, and their lowercased number becomes the field key.
            if (AnalysisServiceHelper.isDimQueryConfig(itemObject)) {
                filterDimIdList.add(itemObject.getString("id"));
                dimF7Map.put(itemObject.getString("number").toLowerCase(),itemObject.getLong("id"));
            }
        }
        // 获取预览数据维度
        Map<String, Set<Long>> templateDimMap = AnalysisSingleF7ServiceHelper.getDimDataMap(dmModelId, dmModelId, filterDimIdList);
        // Both maps are stored as JSON in the page cache because later events read them back from
        // there rather than from fields.
        this.getPageCache().put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
        this.getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // 创建维度F7控件
        AnalysisSingleF7ServiceHelper.CreateDimensionPage(this, this, FLEXPANELAP, templateDimMap, "");
        //设置维度默认信息
        this.setDefaultDimValue((Map<String, Object>) getView().getFormShowParameter().getCustomParam("param_edit"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("dmmodelid");
        Map<String, Set<Long>> templateDimMap = SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
        Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
        String dimKey = ((BasedataEdit) evt.getSource()).getKey();
        // The current scenario value is passed only when scenario is one of the generated fields;
        // otherwise null is passed.
        Object scenario = f7DimMap.containsKey("scenario") ? this.getModel().getValue("scenario") : null;
        AnalysisSingleF7ServiceHelper.beforeF7Select(evt, modelId, templateDimMap, f7DimMap, scenario, dimKey);
    }

    /**
     * 设置默认的维度值
     *
     */
    private void setDefaultDimValue(Map<String, Object> map){
        // Keys are show numbers that DimTypesEnum converts to field keys, and entries with null
        // values are skipped.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            String number = DimTypesEnum.getDimTypesEnumByShowNumber(key).getNumber();
            Object value = entry.getValue();
            if (Objects.isNull(value)) {
                continue;
            }
            // A map value is expected in the shape the save click writes, so only its "id" is set;
            // any other value is set on the field as-is.
            if (value instanceof Map) {
                this.getModel().setValue(number,((Map<?, ?>) value).get("id"));
            } else {
                this.getModel().setValue(number, value);
            }

        }
    }
}
