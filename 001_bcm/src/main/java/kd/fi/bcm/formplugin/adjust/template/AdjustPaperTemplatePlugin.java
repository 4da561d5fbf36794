/*
 * Drives the basic-information dialog for a new adjustment template. It fills model, scenario,
 * scene set and business type from the opener's parameters, and it keeps the multi-currency and
 * input-currency fields in step with the business type. On confirmation it validates the input,
 * returns a serialized field map to the parent and closes. The scene set is picked in a modal
 * child form, and the page cache keeps it twice, as the whole serialized string and as the
 * serialized items alone, so it can be handed back to the parent and also to the picker.
 * getMultipleCurrency is static and resolves which currencies may be entered for a business type.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * 调整方案模板
 */
public class AdjustPaperTemplatePlugin extends AbstractBaseFormPlugin {
    /**
     * Key of the scene-set field, and also the click key and close-callback action id for its
     * picker.
     */
    private static final String SCENARIOSET = "scenarioset";

    /**
     * Page-cache key holding just the serialized scene items, passed to the picker as its current
     * selection.
     */
    public static final String TMPL_SCENE_ITEMS="tmpl_scene_items";
    /**
     * Page-cache key holding the whole serialized scene set, which is returned to the parent on
     * confirmation.
     */
    public static final String TMPL_SCENE_CACHE="tmpl_scene_cache";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok", SCENARIOSET);

        // Restricts the permission class picker to the current model.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"),getModelId());
        BasedataEdit fcurrency = (BasedataEdit) getControl("foreigncurrency");
        // The listener is registered only when the form has a foreigncurrency control.
        if (fcurrency != null) {
            fcurrency.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String chooseBaseDataEditName = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if ("foreigncurrency".equalsIgnoreCase(chooseBaseDataEditName)) {
            // The input-currency picker lists only leaf currency members of this model, leaves out
            // EC, DC, PC, OC and CNone, and sorts by dseq.
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("isleaf", "=", true);
            filter.and("number", "<>", "EC");
            filter.and("number", "<>", "DC");
            filter.and("number", "<>", "PC");
            filter.and("number", "<>", "OC");
            filter.and("number", "<>", "CNone");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Lists.newArrayList(filter), "dseq"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        getModel().setValue("model", modelId);
        getModel().setValue("scenario", getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
        // When the opener supplies an existing scene set, the raw string is cached first, and the
        // name and items are taken only if it deserializes to a non-null map.
        Object tmplscenestr = getFormCustomParam("tmplscene");
        if(tmplscenestr != null){
            getPageCache().put(TMPL_SCENE_CACHE, tmplscenestr.toString());
            Map<String,Object> tmplScene = (Map<String, Object>) deSerializedBytes(tmplscenestr.toString());
            if(tmplScene != null){
                getModel().setValue(SCENARIOSET, tmplScene.get("name"));
                getPageCache().put(TMPL_SCENE_ITEMS, toByteSerialized(tmplScene.get("items")));
            }

        }
        // Fills the business-type combo and defaults it to the first item; an empty list leaves
        // the value unset.
        List<ComboItem> bussnesstypeinput = AdjustModelUtil.setBusinessType(getModel(),
            (ComboEdit) this.getControl(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber()),
            modelId, false, true, null, false);
        if (!CollectionUtils.isEmpty(bussnesstypeinput)) {
            getModel().setValue(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstypeinput.get(0).getValue());
        }
        getView().setFormTitle(ResManager.getLocaleString("基本信息", "AdjustPaperTemplatePlugin_1", "fi-bcm-formplugin"));
        // Runs after the business type is set, because the visibility of the currency fields
        // depends on it.
        refreshMultipleCurrency();
    }

    /**
     * 校验编码的合法性
     */
    private boolean validateNumber(){
        // Checks run in this order: duplicate number among this model's print-adjust templates,
        // then the number format rule, then a required input currency when multiple currency is
        // on; the first failure shows its message and returns false.
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fnumber = new QFilter("number", "=", getModel().getValue("number"));
        QFilter fcatalog = new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (QueryServiceHelper.exists("bcm_papertemplate", new QFilter[] { fmodelid,fnumber,fcatalog })) {
            getView().showTipNotification(ResManager.loadKDString("编码“%s”已存在。", "AdjustPaperTemplatePlugin_4", "fi-bcm-formplugin", getModel().getValue("number")));
            return false;
        }
        if(!BCMNumberRule.checkNumber(getModel().getValue("number")+"")){
            getView().showMessage(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustPaperTemplatePlugin_5", "fi-bcm-formplugin"));
            return false;
        }
        Long foreigncurrency = (Long) getModel().getValue("foreigncurrency_id");
        // A null id and a zero id both count as no input currency.
        if("1".equals(getModel().getValue("multiplecurrency")) && (foreigncurrency == null || foreigncurrency == 0)) {
            getView().showTipNotification(ResManager.loadKDString("“输入币”不能为空。", "RptAdjustBasicInfoPlugin_7", "fi-bcm-formplugin"));
            return false;
        }
    	return true;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Catalog id passed by the opener; on confirm it is checked for existence and then copied
        // into the result.
        Object templatecatalog = getView().getFormShowParameter().getCustomParam("templatecatalog");
        if ("btn_ok".equals(key)) {
        	 //校验模板分类
            boolean exists =QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter("id", "=", templatecatalog).toArray());
            if(!exists) {
            	getView().showTipNotification(ResManager.loadKDString("模板分类数据不存在或已被删除，请刷新列表。", "AdjustPaperTemplatePlugin_3", "fi-bcm-formplugin"));
            	return;
            }
            Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
            if (showTipMesg.isPresent()) {
                getView().showTipNotification(showTipMesg.get());
                return;
            }
            if(!validateNumber()) return;
            // Builds the result from every template-control field, then adds the fields outside
            // that enum, the opener's model and scenario ids and the cached scene set.
            Map<String, Object> map = new HashMap<>(16);
            Arrays.stream(AdjustTemplateControlEnum.values()).forEach(e -> {
            	// Execution order is not read from the form; every new template gets 99999.
            	if(e==AdjustTemplateControlEnum.EXECUTEORDER) {
            		map.put(e.getNumber(),99999);
            		return;
            	}
                map.put(e.getNumber(), getModel().getValue(e.getNumber()));
            });
            map.put("permclass",getModel().getValue("permclass"));
            map.put("templatecatalog", templatecatalog);
            map.put("name", getModel().getValue("name"));
            map.put("number", getModel().getValue("number"));
            map.put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            map.put("scenario", getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
            map.put("foreigncurrency", (Long)getModel().getValue("foreigncurrency_id"));
            // The full serialized scene set comes from the cache, not from the form field, which
            // holds only its name.
            map.put(TMPL_SCENE_CACHE, getPageCache().get(TMPL_SCENE_CACHE));
            // The parent receives one byte-serialized map and must deserialize it.
            getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(map));
            getView().close();
        } else if(SCENARIOSET.equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templatemutiscenceset");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model",getModelId());
            // Hands the picker the currently cached items as its selection; the close callback
            // uses the same key as its action id.
            formShowParameter.setCustomParam("selecteditems",getPageCache().get(TMPL_SCENE_ITEMS));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Closing the picker without returning data leaves the current scene set untouched.
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if(SCENARIOSET.equals(actionId)){
            // Both cache entries are refreshed together, so the map returned on confirm and the
            // next picker call agree.
            String serialStr = closedCallBackEvent.getReturnData().toString();
            Map<String,Object> tmplScene = (Map<String, Object>) deSerializedBytes(serialStr);
            getModel().setValue(SCENARIOSET, tmplScene.get("name"));
            getPageCache().put(TMPL_SCENE_CACHE, serialStr);
            getPageCache().put(TMPL_SCENE_ITEMS, toByteSerialized(tmplScene.get("items")));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is considered.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "bussnesstype": {
                refreshMultipleCurrency();
                break;
            }
            case "multiplecurrency": {
                BasedataEdit foreigncurrency = (BasedataEdit) getControl("foreigncurrency");
                // The value '1' shows the input currency and makes it required; any other value
                // hides it, makes it optional and clears it, so no earlier currency stays
                // selected.
                if ("1".equals(newValue)){
                    getView().setVisible(Boolean.TRUE, "foreigncurrency");
                    foreigncurrency.setMustInput(true);
                } else {
                    getView().setVisible(Boolean.FALSE, "foreigncurrency");
                    foreigncurrency.setMustInput(false);
                    getModel().setValue("foreigncurrency", null);
                }
                break;
            }
            case SCENARIOSET: {
                // Clearing the scene-set name also drops both cached scene entries, so a cleared
                // set is not returned to the parent.
                if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                    getPageCache().remove(TMPL_SCENE_CACHE);
                    getPageCache().remove(TMPL_SCENE_ITEMS);
                }
                break;
            }
        }
    }

    private void refreshMultipleCurrency() {
        // 是否显示输入币种
        String bussnesstype = (String) getModel().getValue("bussnesstype");
        // Multiple currency is offered only when the business type maps to a related-process
        // member and at least one enterable currency exists for it; for example, a type whose
        // process is not related stays hidden with multiplecurrency '0', and no currency query is
        // made.
        boolean isShowMultipleCurrency = OrgRelaProcessMembPool.isRelaProcess(BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber());
        if (isShowMultipleCurrency){
            List<DimMember> multipleCurrency = getMultipleCurrency(getModelId(), bussnesstype);
            isShowMultipleCurrency = !CollectionUtils.isEmpty(multipleCurrency);
        }
        // Both fields share visibility, and the input currency is required exactly when it is
        // shown.
        getView().setVisible(isShowMultipleCurrency, "multiplecurrency","foreigncurrency");
        ((BasedataEdit) getControl("foreigncurrency")).setMustInput(isShowMultipleCurrency);
        if ( isShowMultipleCurrency ) {
            getModel().setValue("multiplecurrency", "1");
        } else {
            getModel().setValue("multiplecurrency", "0");
            getModel().setValue("foreigncurrency", null);
        }
    }

    /**
     * 查询可录入的币种
     */
    public static List<DimMember> getMultipleCurrency(long modelId,String businessType) {
        // Configurations list business types by index, so the name is turned into its index before
        // matching.
        String businessTypeIndex = BusinessTypeEnum.searchByName(businessType).getIndex();
        List<DimMember> currencyList = Lists.newArrayList();
        // 查询到所有对应的币种
        Set<Long> currencyAllIdSet = Sets.newHashSet();

        // 录入币种查询
        DynamicObject[] col = BusinessDataServiceHelper.load("bcm_entrycvtcurrency",
            "businesstype,entryentity,entryentity.dimensionnum,entryentity.memberid",
            QFilter.of("model = ?", modelId).toArray());
        // An entry-currency configuration of the model applies if its businesstype list is blank
        // or contains the index; for example, value '1,3' with index '3' matches on the second
        // token.
        for (DynamicObject obj : col) {
            boolean hasBusinessType = false;
            // 如果有单据类型,先判断是否对应的当前单据类型
            String value = obj.getString("businesstype");
            if (!StringUtils.isBlank(value)) {
                StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreElements()) {
                    String v =  st.nextToken();
                    if (v.equals(businessTypeIndex)) {
                        hasBusinessType = true;
                        break;
                    }
                }
            } else {
                // 如果没有单据类型配置,则说明全部单据类型生效
                hasBusinessType = true;
            }
            if (hasBusinessType) {
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
                Set<Long> currencyIdSet = Sets.newHashSet();
                for (DynamicObject membObj : entryCol) {
                    // 判断维度类型，如果是币种，则是录入币种
                    String dimNum = membObj.getString("dimensionnum");
                    // Only rows of the currency dimension contribute member ids.
                    if (DimEntityNumEnum.CURRENCY.getNumber().equals(dimNum) && !"EC".equals(dimNum)&& !"DC".equals(dimNum)) {
                        currencyIdSet.add(membObj.getLong("memberid"));
                    }
                }

                // An applicable configuration with no currency rows returns at once with all leaf
                // currencies of the model, and any ids gathered from earlier configurations are
                // dropped.
                if (currencyIdSet.isEmpty()) {
                    return getCurrencyResultList(modelId);
                } else {
                    // 合并配置的币种
                    currencyAllIdSet.addAll(currencyIdSet);
                }
            }
        }

        // 根据币种ID,查询币种数据成员
        if (!currencyAllIdSet.isEmpty()) {
            // Ids from all applicable configurations are merged into one set, so duplicates load
            // once; with no applicable configuration the list stays empty.
            Map<Object, DynamicObject> members_Currency = BusinessDataServiceHelper.loadFromCache(
                DimEntityNumEnum.CURRENCY.getEntityNum(), "id, name, number",
                new QFBuilder("id", "in", currencyAllIdSet).toArray());
            Set<Map.Entry<Object, DynamicObject>> entrysCurrency = members_Currency.entrySet();
            Iterator<Map.Entry<Object, DynamicObject>> iterator = entrysCurrency.iterator();
            while(iterator.hasNext()) {
                DynamicObject currency = iterator.next().getValue();
                // Each member gets its own currency Dimension with only the number set, and the
                // member carries a name and number but no id.
                Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
                DimMember memb = new DimMember(currency.getString("name"), currency.getString("number"), null, dim);
                currencyList.add(memb);
            }
        }

        return currencyList;
    }

    /**
     * Fallback list: leaf currency members of the model whose status is not 'E', excluding EC, DC,
     * PC and CNone.
     */
    private static List<DimMember> getCurrencyResultList(long modelId) {
        List<DimMember> currencyList = Lists.newArrayList();

        QFilter filter = new QFilter("model","=",modelId);
        filter.and("isleaf", "=", true);
        filter.and(new QFilter("status", "<>", 'E'));
        filter.and(new QFilter("number", "<>", "EC"));
        filter.and(new QFilter("number", "<>", "DC"));
        filter.and(new QFilter("number", "<>", "PC"));
        filter.and(new QFilter("number", "<>", "CNone"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_currencymembertree",
                "id, name, number", new QFilter[] { filter });
        for (DynamicObject obj : col) {
            Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
            DimMember memb = new DimMember(obj.getString("name"), obj.getString("number"), null, dim);
            currencyList.add(memb);
        }

        return currencyList;
    }
}
