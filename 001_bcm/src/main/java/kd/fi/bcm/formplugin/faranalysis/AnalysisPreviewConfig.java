/*
 * Shows a dialog where the user picks dimension members and variable values for an analysis
 * preview, then returns the merged preview JSON to the opener. On new data it parses the
 * previewData custom parameter into ParamData items and builds edit controls for them. The preview
 * source decides which builder runs: design analysis uses the shared helper, while module analysis
 * and icon parameters use createGBVarDynamicControl here. Defaults are applied in either case. On
 * OK, putCustomControlInfo reads the chosen values from the model and changeToPreviewResult writes
 * them into the JSON. The dialog then returns the JSON and the source to the parent and closes.
 */
package kd.fi.bcm.formplugin.faranalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.model.MemberData;
import kd.fi.bcm.business.faranalysis.model.ParamData;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.faranalysis.uitls.AnalysisCommonOperateHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * As a DynamicPage it stores the page built in createGBVarDynamicControl with setPage, and
 * onGetControl later reads it back with getPage to resolve dynamically added controls.
 */
public class AnalysisPreviewConfig extends AbstractBaseDMFormPlugin implements DynamicPage {
    private static final String PREVIEWDATA = "previewData";
    /**
     * Page cache key for a JSON map from lowercased parameter number to an id: a dimension's own
     * id, or an F7 variable's dimension id.
     */
    private static final String DIMF7INFO = "dimf7info";
    /**
     * Key in the putCustomControlInfo result for text and enum values, keyed by parameter number;
     * it sits beside the dimension short-number keys.
     */
    private static final String VARINFO = "varinfo";
    /**
     * Key in the same result for F7 variable ParamData, keyed by parameter number.
     */
    private static final String DIMVARINFO = "dimvarinfo";
    private static final String DIMPANEL = "dimpanel";
    private static final String VARPANEL = "varpanel";
    private static final String PREVIEWSOURCE = "previewsource";
    /**
     * p1 marks a dimension F7, which takes its entity from getEntityName; p2 marks a variable F7,
     * which takes it from getDimentity.
     */
    private static final Pair<String, String> DYNF7TYPE = Pair.onePair("DIMF7", "VARF7");

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<ParamData> initializedData = getInitializedData();
        // Only the three named sources build controls; any other source builds none, but
        // setDefaultValue still runs on the parsed list.
        String previewSource = (String)this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        if (DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName().equals(previewSource)) {
            //创建动态维度控件
            AnalysisCommonOperateHelper.createDynamicControl(initializedData, getView(), this, getPageCache());
        } else if(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource) || DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)){
            //创建动态业务维度控件和全局变量维度
            createGBVarDynamicControl(initializedData);
        }
        //设置动态维度默认值
        setDefaultValue(initializedData);
    }

    private List<ParamData> getInitializedData(){
        // Re-parses the custom parameter on each call, so every caller works on its own parsed
        // list.
        String previewData = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(previewData);
        return dimList;
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        // getPage is null when no page was stored for this view, for example when
        // createGBVarDynamicControl found no elements; the event is then left alone.
        if (this.getPage(this.getView()) != null) {
            Element element = this.getPage(this.getView()).findElementBySign(args.getKey());
            // The modelId custom parameter must be a Long, or the cast fails; it is passed on to
            // control building.
            Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
            AnalysisCommonOperateHelper.getControl(args, element, dmModelId, this.getView(), this.getModel(),this.getPageCache(), this,this);

        }

    }

    /**
     * handle button click event
     *
     * @param evt event
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // Values are read from the model before the view closes, because they exist only in
            // this form's data.
            Map<String,Object> customControlInfo = this.putCustomControlInfo();
            String previewData = (String) this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
            String previewSource = (String)this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
            if(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName().equals(previewSource)){
                // Module analysis JSON is reshaped by moduleStyleRest before merging, so the
                // lookups in changeToPreviewResult apply to the reshaped form.
                previewData = AnalysisServiceHelper.moduleStyleRest(previewData);
            }
            String previewResult = changeToPreviewResult(previewData, customControlInfo);
            // The parent receives the merged JSON together with the source, so it can tell which
            // kind of preview produced it; serialized, as every opener reads it back.
            Map<String,String> retuanData= Maps.newHashMapWithExpectedSize(2);
            retuanData.put("previewresult",previewResult);
            retuanData.put(PREVIEWSOURCE,previewSource);
            this.returnDataToParent(toByteSerialized(retuanData));
            // Closes only after the data is handed to the parent, so the parent's close callback
            // can read it.
            this.getView().close();
        }
    }

    public String changeToPreviewResult(String previewData, Map<String,Object> memberSource) {
        JSONObject jsonObject = JSON.parseObject(previewData);
        JSONArray itemListObject = jsonObject.getJSONArray("itemList");
        boolean notSelectDefaultParam = false;
        // A single null value among the entries marks every dataset item with an error further
        // down. The maps built by putCustomControlInfo never hold null values, so from click this
        // flag stays false.
        for(Map.Entry<String, Object> entry:memberSource.entrySet()){
            Map<String, Object> memberMap = (Map<String, Object>)entry.getValue();
            if(Objects.isNull(memberMap)){
                notSelectDefaultParam = true;
            }
        }
        if(Objects.nonNull(memberSource.get(VARINFO)) || Objects.nonNull(memberSource.get(DIMVARINFO))) {
            Map<String, String> varInfo = (Map<String, String>) memberSource.get(VARINFO);
            Map<String, ParamData> dimVarInfo = (Map<String, ParamData>) memberSource.get(DIMVARINFO);
            if(Objects.nonNull(varInfo) || Objects.nonNull(dimVarInfo)){
                JSONArray dimList = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
                if(Objects.nonNull(dimList)){
                    // Variables are matched to queryConfig.dimList entries by their "number"
                    // field, the same key putCustomControlInfo uses for varInfo and dimVarInfo.
                    dimList.forEach(globalVar -> {
                        JSONObject globalVarObject = (JSONObject)globalVar;
                        String globalNum = globalVarObject.getString("number");
                        //如果是属性转化默认值存在值的话
                        if(Objects.nonNull(varInfo) && Objects.nonNull(varInfo.get(globalNum))){
                            globalVarObject.put("defaultvalue",varInfo.get(globalNum));
                        }
                        //如果是常用或者业务维度成员
                        if(Objects.nonNull(dimVarInfo) && Objects.nonNull(dimVarInfo.get(globalNum))){
                            // For an F7 variable, defaultvalue carries the selected record's
                            // primary key as a string, and the nested member object repeats id,
                            // name and number.
                            ParamData paremData = dimVarInfo.get(globalNum);
                            String memberNumber = paremData.getMembernum();
                            String memeberName = paremData.getMembername();
                            String defaultValue = paremData.getDefaultvalue();
                            globalVarObject.put("membername",memeberName);
                            globalVarObject.put("defaultvalue",defaultValue);
                            globalVarObject.put("membernum",memberNumber);
                            JSONObject member = new JSONObject();
                            MemberData memberData = paremData.getMember();
                            // putCustomControlInfo sets defaultvalue, membername and membernum to
                            // the same values it puts on MemberData, so both branches yield the
                            // same member object for its data.
                            if(Objects.isNull(memberData)){
                                member.put("id",paremData.getDefaultvalue());
                                member.put("name",paremData.getMembername());
                                member.put("number",paremData.getMembernum());
                            }else{
                                member.put("id",memberData.getId());
                                member.put("name",memberData.getName());
                                member.put("number",memberData.getNumber());
                            }
                            globalVarObject.put("member",member);
                        }
                    });
                }
            }
        }

        if(Objects.nonNull(itemListObject)){
            for (Object item:itemListObject) {
                JSONObject itemObject = (JSONObject)item;
                JSONObject datasetObject = itemObject.getJSONObject("dataset");
                if(Objects.nonNull(datasetObject)){
                    // Items without a dataset are left untouched. With the flag set, an item keeps
                    // its data and gets an error message asking for a default dimension member;
                    // otherwise its "data" field is removed.
                    if(notSelectDefaultParam){
                        Map<String, Object> error = new HashMap<>();
                        error.put("msg", ResManager.loadKDString("请设置默认的维度成员", "AnalysisServiceHelper_6", "fi-bcm-formplugin", new Object[0]));
                        itemObject.put("error", error);
                        continue;
                    }
                    itemObject.remove("data");
                }
            }
        }

        JSONArray dimListObject = jsonObject.getJSONObject("queryConfig").getJSONArray("dimList");
        if(Objects.nonNull(dimListObject) && dimListObject.size() > 0){
            for (Object dim:dimListObject) {
                JSONObject dimObject = (JSONObject)dim;
                String shortNumber = dimObject.getString("shortNumber");
                // Dimension entries are matched by "shortNumber", the key putCustomControlInfo
                // uses for selected members.
                if(Objects.nonNull(memberSource.get(shortNumber))){
                    dimObject.put("member",memberSource.get(shortNumber));
                }
                // An empty member object is dropped: {"member":{}} loses its member key, while a
                // filled one stays.
                if(Objects.nonNull(dimObject.getJSONObject("member")) && dimObject.getJSONObject("member").size() == 0){
                    dimObject.remove("member");
                }
            }
        }
        jsonObject.put("i18n", AnalysisServiceHelper.getI18n());
        // Writes primaryKey back as its string form, so a numeric 12 becomes "12".
        jsonObject.put("primaryKey", jsonObject.getString("primaryKey"));
        return jsonObject.toJSONString();
    }
    /**
     * Set the base f7 of each page
     */
    private void setF7BaseEditElement(Area varArea, String F7Type, ParamData paramData, Integer index, String sourceName) {
        // Any F7Type other than the two DYNF7TYPE values leaves entityName empty.
        String dimNumber = paramData.getNumber();
        String dimName = paramData.getName();
        String entityName = "";
        if (DYNF7TYPE.p1.equals(F7Type)) {
            entityName = paramData.getEntityName();
        } else if (DYNF7TYPE.p2.equals(F7Type)) {
            entityName = paramData.getDimentity();
        }
        // The control key is the lowercased number, which matches the lowercased keys used for
        // model lookups and for the DIMF7INFO cache.
        BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber.toLowerCase(), entityName);
        AnalysisSingleF7ServiceHelper.BuildF7StyleForPreview(baseEdit, index, sourceName);
        varArea.addElement(baseEdit);
    }

    /**
     * Dimension parameters go to F7DIMArea and variables go to varArea, each with its own 1-based
     * index that advances only when an element is added. For example, dim, text, F7 var gives
     * indexes 1, 1 and 2. Parameters matching none of the four kinds are skipped.
     */
    public void addGBDimensionPage(Area F7DIMArea, Area varArea, List<ParamData> dimList, String sourceName) {
        Integer dimIndex = 1;
        Integer varIndex = 1;
        Map<String, Long> dimListInfo = Maps.newHashMapWithExpectedSize(7);
        for (ParamData paramData : dimList) {
            if (AnalysisCommonOperateHelper.isDimQueryConfig(paramData)) {
                setF7BaseEditElement(F7DIMArea, DYNF7TYPE.p1, paramData, dimIndex++, sourceName);
                String paramNumber = paramData.getNumber();
                // The id must be numeric; Long.valueOf throws NumberFormatException otherwise, and
                // the same applies to getDimid below.
                Long paramId = Long.valueOf(paramData.getId());
                dimListInfo.put(paramNumber.toLowerCase(), paramId);
                continue;
            } else if (AnalysisCommonOperateHelper.isF7VarQueryConfig(paramData)) {
                setF7BaseEditElement(varArea, DYNF7TYPE.p2, paramData, varIndex++, sourceName);
                Long dimId = Long.valueOf(paramData.getDimid());
                String paramNumber = paramData.getNumber();
                dimListInfo.put(paramNumber.toLowerCase(), dimId);
                continue;
            } else if (AnalysisCommonOperateHelper.isTextVarQueryConfig(paramData)) {
                AnalysisCommonOperateHelper.setTextEditElement(varArea, paramData, varIndex++, sourceName);
                continue;
            } else if (AnalysisCommonOperateHelper.isEnumVarQueryConfig(paramData)) {
                AnalysisCommonOperateHelper.setEnumEditElement(varArea, paramData, varIndex++, sourceName);
            }
        }
        // The cache entry is written only when something was recorded, so an earlier DIMF7INFO
        // value is not overwritten with an empty map.
        if (F7DIMArea.getElementListList().size() > 0 || dimListInfo.size() > 0) {
            this.getPageCache().put(DIMF7INFO, SerializationUtils.toJsonString(dimListInfo));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Control scenarioControl = this.getView().getControl(DimTypesEnum.SCENARIO.getNumber().toLowerCase());
        // The period picker is blocked with a "select the scenario first" message only while a
        // scenario control exists on the view and its model value is empty.
        if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(dimKey) && Objects.nonNull(scenarioControl) &&
                getModel().getValue(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH)) == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择情景。", "AnalysisSingleF7ServiceHelper_0", "fi-bcm-formplugin", new Object[0]));
        }

        Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        //添加f7控件的过滤逻辑
        AnalysisCommonOperateHelper.addF7Filter(beforeF7SelectEvent,this.getModel(),this.getPageCache(),this.getView(),dimKey,dmModelId);

    }

    private Map<String,Object> putCustomControlInfo(){
        Map<String,Object> customControlInfo = Maps.newHashMapWithExpectedSize(8);
        Map<String,String> varInfo = Maps.newHashMapWithExpectedSize(8);
        Map<String,ParamData> dimVarInfo = Maps.newHashMapWithExpectedSize(6);
        String previewData = (String)this.getView().getFormShowParameter().getCustomParam(PREVIEWDATA);
        // A fresh parse is used, so the setDefaultvalue, setMembernum and setMembername calls
        // below act on this list rather than on the one used to build controls.
        List<ParamData> dimList = AnalysisCommonOperateHelper.getDimList(previewData);
        for (ParamData paramData:dimList) {
            String paramNumber = paramData.getNumber();
            IDataEntityProperty paramProperty = getModel().getProperty(paramNumber);
            // Parameters without a model property, meaning no control was created for them,
            // contribute nothing.
            if(Objects.nonNull(paramProperty)){
                //维度成员，业务维度和常用维度成员
                if(AnalysisCommonOperateHelper.isDimQueryConfig(paramData)){
                    MemberData memberData = paramData.getMember();
                    //维度成员
                    if(Objects.nonNull(memberData)){
                        DynamicObject memberDynamicObject = (DynamicObject)this.getModel().getValue(paramNumber.toLowerCase());
                        if(Objects.nonNull(memberDynamicObject)){
                            Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                            member.put("id",memberDynamicObject.getString("id"));
                            member.put("number",memberDynamicObject.getString("number"));
                            member.put("name",memberDynamicObject.getString("name"));
                            String shortNum = paramData.getShortNumber();
                            customControlInfo.put(shortNum,member);
                        }
                    }else{
                        //业务维度 及常用维度
                        Object dimValue = this.getModel().getValue(paramNumber.toLowerCase());
                        if(Objects.nonNull(dimValue)){
                            DynamicObject memberDynamicObject = (DynamicObject)this.getModel().getValue(paramNumber.toLowerCase());

                            if(Objects.nonNull(memberDynamicObject)){
                                Map<String, Object> member = Maps.newHashMapWithExpectedSize(3);
                                member.put("id",memberDynamicObject.getString("id"));
                                member.put("number",memberDynamicObject.getString("number"));
                                member.put("name",memberDynamicObject.getString("name"));
                                String shortNum = paramData.getShortNumber();
                                customControlInfo.put(shortNum,member);
                            }
                        }
                    }
                }else if(AnalysisCommonOperateHelper.isF7VarQueryConfig(paramData)){
                    DynamicObject modelObject = (DynamicObject)this.getModel().getValue(paramNumber);
                    if(Objects.nonNull(modelObject)){
                        // The record's primary key becomes both defaultvalue and the member id,
                        // with the name taken in the current locale.
                        String id = String.valueOf(modelObject.getPkValue());
                        String modelName = modelObject.getLocaleString("name").getLocaleValue();
                        String modelNumber = modelObject.getString("number");
                        paramData.setDefaultvalue(id);
                        paramData.setMembernum(modelNumber);
                        paramData.setMembername(modelName);
                        MemberData memberData = paramData.getMember();
                        if(Objects.isNull(memberData)){
                            memberData = new MemberData();
                        }
                        memberData.setId(id);
                        memberData.setName(modelName);
                        memberData.setNumber(modelNumber);
                        // Stored only when a record is selected; an empty F7 variable is left out
                        // of dimVarInfo.
                        dimVarInfo.put(paramNumber,paramData);
                    }
                }else if(AnalysisCommonOperateHelper.isTextVarQueryConfig(paramData) || AnalysisCommonOperateHelper.isEnumVarQueryConfig(paramData)){
                    String modelName = (String)this.getModel().getValue(paramNumber);
                    varInfo.put(paramNumber,modelName);
                }
            }
        }
        // The maps are added only when non-empty, so changeToPreviewResult sees null for a missing
        // category and skips the variable merge.
        if(varInfo.size() > 0){
            customControlInfo.put(VARINFO,varInfo);
        }
        if(dimVarInfo.size() > 0){
            customControlInfo.put(DIMVARINFO,dimVarInfo);
        }
        return customControlInfo;
    }
    /**
     * Set the default values
     */
    private void setDefaultValue(List<ParamData> dimList) {
        String previewSource = (String)this.getView().getFormShowParameter().getCustomParam(PREVIEWSOURCE);
        AnalysisCommonOperateHelper.setDefaultValue(dimList, this.getView(), this.getModel(),previewSource);
    }

    /**
     * Builds the page for module analysis and icon parameters with an empty sourceName, and hides
     * each panel whose area stays empty. The local-variable panel is always hidden.
     */
    private void createGBVarDynamicControl(List<ParamData> dimList){
        Page page = new Page();
        Area F7DIMArea = new Area(DIMPANEL);
        Area varArea = new Area(VARPANEL);
        addGBDimensionPage(F7DIMArea, varArea, dimList, "");
        if (F7DIMArea.getElementListList().size() > 0) {
            page.addArea(F7DIMArea);
        }else{
            this.getView().setVisible(Boolean.FALSE, "dimflexpanel");
        }
        if (varArea.getElementListList().size() > 0) {
            page.addArea(varArea);
        }else{
            this.getView().setVisible(Boolean.FALSE, "varflexpanel");
        }
        this.getView().setVisible(Boolean.FALSE, "localvarflexpanel");
        // The page is stored and rendered only when either area has an element; otherwise this
        // method stores no page, and onGetControl does nothing.
        if(F7DIMArea.getElementListList().size() > 0 || varArea.getElementListList().size() > 0) {
            this.setPage(this.getView(), page);
            page.updatePage(this.getView());
        }
    }
}
