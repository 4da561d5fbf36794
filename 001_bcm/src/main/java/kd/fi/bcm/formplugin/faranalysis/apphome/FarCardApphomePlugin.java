/*
 * Renders a financial-analysis card on an app home page and pushes its data to the front end
 * through SendToVue. When the card form is created, it reads the card id from the custom
 * parameters and checks far_moduleandcard to see whether the card is published. If it is, it
 * checks view permission on the linked personal analysis or module and sends the initial JSON, or
 * an error payload. If the card is unpublished and the form is in design mode, it opens a modal
 * publish dialog; that dialog's close callback renders the chosen card and then prunes stale
 * far_moduleandcard rows. The parent page cache is shared state: cache_allCardConfig supplies card
 * titles and farcard marks that pruning has already run.
 */
package kd.fi.bcm.formplugin.faranalysis.apphome;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.faranalysis.enums.CardType;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.invest.extdim.InvExtDataSaveService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

public class FarCardApphomePlugin extends AbstractAnalysisPlugin {
    private static final String CARDID = "cardId";
    private static final String CARD = "card";
    private static final String CARDTYPE = "cardtype";
    private static final String LISTCLOSECALLBACK = "listclosecallback";
    private static final String MODELID = "model.id";
    private static final String MODULEREPOSITORYID = "modulerepository.id";
    private static final String MYANALYSISID = "myanalysis.id";
    /**
     * Select list for the single far_moduleandcard lookup, so module id, analysis id and card type
     * come back in one query.
     */
    private static final String MODULEANDCARDSELECTINFO = "modulerepository.id,myanalysis.id,cardtype";

    /**
     * Parent page cache key holding a JSON map from card id strings to serialized title strings
     * such as "[en_US=Sales,zh_CN=Sales]".
     */
    private static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";
    private static final String IFDESIGNMODE = "ifDesignMode";

    /**
     * LEFTSIDE, RIGHTSIDE and COMMA are the delimiters getLocaleStringValue uses to take apart a
     * serialized title.
     */
    private static final String LEFTSIDE = "[";
    private static final String RIGHTSIDE = "]";
    private static final String COMMA = ",";
    /**
     * Used as both the key and the value of the parent page cache entry that marks pruning as
     * started for that parent page.
     */
    private static final String FARCARD = "farcard";
    private static final String CARDSMALLID = "cardid";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvExtDataSaveService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom parameters arrive as strings, so the card id is parsed with Long.valueOf, which
        // throws on a non-numeric value.
        Map<String, String> custParam = this.getView().getFormShowParameter().getOpenStyle().getCustParam();
        if (Objects.nonNull(custParam.get(CARDID))) {
            Long cardId = Long.valueOf(custParam.get(CARDID));
            QFilter cardQFilter = new QFilter(CARD, "=", cardId);
            QFilter[] filter = new QFilter[] { cardQFilter };
            // 查询当前卡片是否已发布
            boolean exists = QueryServiceHelper.exists("far_moduleandcard", filter);
            if (exists) {
                // A null model means no system is selected, which leads to the "select a system
                // first" error payload below.
                DynamicObject dynamicObject = getDMModel();
                if (Objects.nonNull(dynamicObject)) {
                    Long dmModelId = (Long) dynamicObject.getPkValue();
                    // 获取数据源ID
                    Long sourceModelId = dynamicObject.getLong(MODELID);
                    // 获取卡片关联的模型或分析及卡片类型
                    DynamicObject moduleObject = QueryServiceHelper.queryOne("far_moduleandcard", MODULEANDCARDSELECTINFO, filter);
                    String cardType = moduleObject.getString(CARDTYPE);
                    // A null card type, or any type other than the personal-analysis type, falls
                    // through to the module branch.
                    if (Objects.nonNull(cardType) && CardType.MYANALYSIS.getType().equals(cardType)) {
                        Long myAnalysisId = moduleObject.getLong(MYANALYSISID);
                        String permClass = PermClassEntityHelper.getSingleDiscPermission("far_myanalysis", myAnalysisId, dmModelId, getUserId(), "fidmmodel", ApplicationTypeEnum.FAR.getAppnum());
                        // A permission result of "1" means no view permission. Both branches then
                        // send the same error payload instead of data.
                        if ("1".equals(permClass)) {
                            buildErrAndSend();
                        } else {
                            String dataInit = AnalysisServiceHelper.getDataInitByMyAnlysis(dmModelId, sourceModelId, myAnalysisId, false);
                            sendAnalysisInfo(dataInit, CardType.MYANALYSIS.getType());
                        }
                    } else {
                        Long moduleId = moduleObject.getLong(MODULEREPOSITORYID);
                        String permClass = PermClassEntityHelper.getSingleDiscPermission("fidm_modulerepository", moduleId, dmModelId, getUserId(), "fidmmodel", ApplicationTypeEnum.FAR.getAppnum());
                        if ("1".equals(permClass)) {
                            Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
                            Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
                            error.put("msg", ResManager.loadKDString("您没有当前卡片的查看权限", "FarCardApphomePlugin_2", "fi-bcm-formplugin", new Object[0]));
                            data.put("error", error);
                            Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
                            SendToVue(result);
                        } else {
                            Map<String, Object> dataInit = AnalysisServiceHelper.getMoudleDataInit(dmModelId, sourceModelId, moduleId);
                            // Module init data is serialized to JSON and run through
                            // previewModuleResult, which produces the string that sendAnalysisInfo
                            // parses.
                            String dagaInit = AnalysisServiceHelper.previewModuleResult(JSON.toJSONString(dataInit));
                            sendAnalysisInfo(dagaInit, CardType.MODULE.getType());
                        }
                    }
                } else {
                    Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
                    Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
                    error.put("msg", ResManager.loadKDString("请先选择体系", "FarCardApphomePlugin_3", "fi-bcm-formplugin", new Object[0]));
                    data.put("error", error);
                    Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data, "");
                    SendToVue(result);
                }
            } else {
                // An unpublished card shows the publish dialog only when ifDesignMode is "1";
                // otherwise nothing is sent to the front end.
                if (Objects.nonNull(custParam.get(IFDESIGNMODE))) {
                    String ifDesignMode = custParam.get(IFDESIGNMODE);
                    if ("1".equals(ifDesignMode)) {
                        showPublishCardContent(cardId);
                    }
                }
            }
        }
    }

    /**
     * Opens the modal far_publishcardcontent form for the card. The form's closing result comes
     * back to closedCallBack under LISTCLOSECALLBACK. The caption is set only when every lookup in
     * the parent page cache succeeds; otherwise the form keeps its default caption.
     */
    private void showPublishCardContent(Long cardId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("far_publishcardcontent");
        parameter.setCustomParam(CARD, cardId);
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        IPageCache parentPageCache = parentView.getService(IPageCache.class);
        if (parentPageCache != null) {
            String allCardConfigStr = parentPageCache.get(CACHE_ALLCARDCONFIG);
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                // Example: a cached value {"123":"[en_US=Sales]"} with cardId 123 yields
                // "[en_US=Sales]", which is parsed into a LocaleString whose value fills %s in the
                // caption.
                Map<String, String> allCardConfigMap = (Map<String, String>)SerializationUtils.fromJsonString(allCardConfigStr, Map.class);
                String cardInfo = allCardConfigMap.get(String.valueOf(cardId));
                if (StringUtils.isNotEmpty(cardInfo)) {
                    LocaleString cardTitle = getLocaleStrFromMapEntryStr(cardInfo);
                    if (Objects.nonNull(cardTitle)) {
                        String cardLocaleTitle = cardTitle.getLocaleValue();
                        String caption = String.format(ResManager.loadKDString("%s发布首页配置", "FarCardApphomePlugin_1", "fi-bcm-formplugin", new Object[0]), cardLocaleTitle);
                        parameter.setCaption(caption);
                    }
                }
            }
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, LISTCLOSECALLBACK);
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    /**
     * Deletes far_moduleandcard rows whose card has no bos_mainpagecardconfig entry, always
     * keeping the current card. The farcard flag in the parent page cache limits this to one run
     * per parent page. The flag is set before any work and removed only on failure, so a failed
     * run can be retried later.
     */
    private void deleteNotExistCardIdInfo(Long currentCardId) {
        IPageCache parentPageCache = this.getView().getParentView().getPageCache();
        String farCardCache = parentPageCache.get(FARCARD);
        if (Objects.isNull(farCardCache)) {
            parentPageCache.put(FARCARD, FARCARD);
            // A null filter reads every far_moduleandcard row.
            DynamicObjectCollection moduleAndCardCollection = QueryServiceHelper.query("far_moduleandcard", "id,card", null);
            if (Objects.nonNull(moduleAndCardCollection) && moduleAndCardCollection.size() > 0) {
                // Maps row id to card id, because several rows can share a card while cardList
                // holds each card once.
                Map<Long, Long> moduleAndCardInfo = Maps.newHashMapWithExpectedSize(moduleAndCardCollection.size());
                Set<Long> cardList = Sets.newHashSetWithExpectedSize(moduleAndCardCollection.size());
                moduleAndCardCollection.forEach(moduleAndCard -> {
                    Long cardId = moduleAndCard.getLong(CARD);
                    moduleAndCardInfo.put(moduleAndCard.getLong("id"), cardId);
                    cardList.add(cardId);
                });
                QFilter cardIdQFilter = new QFilter(CARDSMALLID, "in", cardList);
                QFilter[] filters = new QFilter[] { cardIdQFilter };
                // Only cards that still have a home page card config come back, so existCardIds is
                // always a subset of cardList.
                DynamicObjectCollection pageCardConfigCollection = QueryServiceHelper.query("bos_mainpagecardconfig", CARDSMALLID, filters);
                if (Objects.nonNull(pageCardConfigCollection) && pageCardConfigCollection.size() > 0) {
                    Set<Long> existCardIds = Sets.newHashSetWithExpectedSize(pageCardConfigCollection.size());
                    pageCardConfigCollection.forEach(pageCardConfig -> {
                        Long existCardId = pageCardConfig.getLong(CARDSMALLID);
                        existCardIds.add(existCardId);
                    });
                    // Removing the current card keeps the card that was just published from being
                    // deleted, even if it has no config yet.
                    cardList.remove(currentCardId);
                    // After removeAll, cardList holds the orphaned cards. Example: cards {1,2,3},
                    // current 3, existing {1}: cardList becomes {2}, isFlag is true, and every row
                    // mapped to card 2 is deleted. If existCardIds is only {3}, removeAll changes
                    // nothing, isFlag is false and the delete below is skipped.
                    Boolean isFlag = cardList.removeAll(existCardIds);
                    if (cardList.size() == 0) {
                        return;
                    }
                    Set<Long> removeIds = Sets.newHashSetWithExpectedSize(cardList.size());
                    // Turns the orphaned card ids back into far_moduleandcard row ids, which the
                    // delete call needs.
                    moduleAndCardInfo.forEach((k, v) ->{
                        if (cardList.contains(v)) {
                            removeIds.add(k);
                        }
                    });
                    // On any exception the transaction is marked for rollback, the error is logged
                    // and the farcard flag is cleared so pruning can run again.
                    try (TXHandle tx = TX.required("FarCardApphomePlugin.deleteNotExistCardIdInfo")) {
                        try {
                            if (isFlag) {
                                IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("far_moduleandcard");
                                DeleteServiceHelper.delete(iDataEntityType, removeIds.toArray());
                            }
                        } catch (Exception e) {
                            tx.markRollback();
                            logger.error(e);
                            parentPageCache.remove(FARCARD);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (LISTCLOSECALLBACK.equals(e.getActionId())) {
            if (Objects.nonNull(e.getReturnData())) {
                // The publish dialog returns "dmmodel" mapped to the model id, card-type keys
                // mapped to the target ids, and "cardid" mapped to the current card. Nothing is
                // rendered without "dmmodel".
                Map<String, Long> returnMap = (Map<String, Long>)e.getReturnData();
                if (returnMap.get("dmmodel") != null) {
                    Long dmModelId = returnMap.get("dmmodel");
                    // The source model id comes from the model's model.id field, the same field
                    // afterCreateNewData reads.
                    DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(dmModelId, "fidm_model");
                    Long sourceModelId = dmmodel.getLong(MODELID);
                    // Every entry is visited. Keys that are not card types, such as dmmodel and
                    // cardid, match neither branch and are skipped.
                    Iterator<Entry<String, Long>> iter = returnMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Entry<String, Long> entry = iter.next();
                        String cardType = entry.getKey();
                        Long carId = entry.getValue();
                        if (CardType.MYANALYSIS.getType().equals(cardType)) {
                            String dataInit = AnalysisServiceHelper.getDataInitByMyAnlysis(dmModelId, sourceModelId, carId, false);
                            sendAnalysisInfo(dataInit, CardType.MYANALYSIS.getType());
                        } else if (CardType.MODULE.getType().equals(cardType)) {
                            Map<String, Object> dataInit = AnalysisServiceHelper.getMoudleDataInit(dmModelId, sourceModelId, carId);
                            String dagaInit = AnalysisServiceHelper.previewModuleResult(JSON.toJSONString(dataInit));
                            sendAnalysisInfo(dagaInit, CardType.MODULE.getType());
                        }
                    }
                    // Pruning runs after rendering. If cardid is absent, a null is passed, and
                    // removing null from cardList excludes no card.
                    deleteNotExistCardIdInfo(returnMap.get(CARDSMALLID));
                }
            }
        } else if ("far_preview_config".equals(e.getActionId()) && Objects.nonNull(e.getReturnData())) {
            // Preview return data arrives as a serialized string and is turned back into a map
            // that carries previewsource and previewresult.
            Map<String, String> returnInfo = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(String.valueOf(e.getReturnData()));
            String previewSource = returnInfo.get("previewsource");
            String previewResult = returnInfo.get("previewresult");
            // Icon-parameter previews rebuild the payload from the result's item, pageConfig,
            // queryConfig, i18n and primaryKey. A null result sends nothing. Every other source is
            // handed to previewWithNoDeSerialized.
            if (DynamicControlSourceEnum.ICONPARAMETERS.getSourceName().equals(previewSource)) {
                if (Objects.isNull(previewResult)) {
                    return;
                }
                JSONObject jsonObject = JSON.parseObject(previewResult);
                JSONObject data = new JSONObject(2);
                JSONObject item = jsonObject.getJSONObject("item");
                data.fluentPut("item", item);
                Object result = AnalysisDesignHelper.paramPreviewResult(false, data, jsonObject.getJSONObject("pageConfig"), jsonObject.getJSONObject("queryConfig"), jsonObject.getJSONObject("i18n"), jsonObject.getString("primaryKey"));
                SendToVue(result);
            } else {
                previewWithNoDeSerialized(previewResult, false);
            }
        }
    }

    /**
     * Expects itemList, pageConfig, queryConfig and i18n in the init JSON. A missing key gives
     * null, which is passed into the payload as is.
     */
    private void sendAnalysisInfo(String dataInit, String cardType) {
        JSONObject jsonObject = JSON.parseObject(dataInit);
        JSONArray itemList = jsonObject.getJSONArray("itemList");
        JSONObject pageConifg = jsonObject.getJSONObject("pageConfig");
        JSONObject queryConfig = jsonObject.getJSONObject("queryConfig");
        JSONObject I18N = jsonObject.getJSONObject("i18n");
        Object result = finalData(false, itemList, pageConifg, queryConfig, I18N, cardType);
        SendToVue(result);
    }

    // 最终的数据
    private Object finalData(boolean isDesignMode, Object itemList, Object pageConfig, Object queryConfig, Object ii18n, String type) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("dataType", AnalysisDesignConstants.PropsDataType.DATA_HOME_INIT);
        dataObj.put("designMode", isDesignMode);
        dataObj.put("pageConfig", pageConfig);
        dataObj.put("queryConfig", queryConfig);
        dataObj.put("i18n", ii18n);
        dataObj.put("itemList", itemList);
        dataObj.put("t", TimeServiceHelper.now());
        if (CardType.MYANALYSIS.getType().equals(type)) {
            AnalysisDesignHelper.buildPreviewPanelParams(dataObj);
        }
        return dataObj;
    }

    // 将String转成LocaleString
    private LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        // A null or empty string returns null, so the caller leaves the caption unset.
        if (kd.bos.util.StringUtils.isEmpty(mapEntryStr)) {
            return null;
        }
        LocaleString localeString = getLocaleStringValue(mapEntryStr);
        return localeString;
    }
    // 解析"[key=value,...]"格式的字符串为LocaleString
    private LocaleString getLocaleStringValue(String mapEntryStr) {
        int leftStartIdx = mapEntryStr.indexOf(LEFTSIDE);
        int rightStartIdx = mapEntryStr.indexOf(RIGHTSIDE);
        // A missing bracket on either side returns null instead of a partial map.
        if (leftStartIdx == -1 || rightStartIdx == -1) {
            return null;
        }
        Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
        String entryContentStr = mapEntryStr.substring(leftStartIdx + 1, rightStartIdx);
        if (kd.bos.util.StringUtils.isEmpty(entryContentStr)) {
            return null;
        }
        String[] entryMapArr = entryContentStr.split(COMMA);
        for (int i = 0; i < entryMapArr.length; i++) {
            // Empty pieces, such as the one from a doubled comma, are skipped.
            if (kd.bos.util.StringUtils.isEmpty(entryMapArr[i])) {
                continue;
            }
            String[] keyValueArr = entryMapArr[i].split("=");
            // Pieces without "=" are skipped. So are pieces like "en_US=", because split drops the
            // trailing empty string and leaves a length of 1.
            if (keyValueArr == null || keyValueArr.length == 1) {
                continue;
            }
            // The value is taken from the raw piece after the key's length plus one, so any later
            // "=" stays in the value, and the key is trimmed only after that offset is computed.
            map.put(keyValueArr[0].trim(), entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
        }
        LocaleString localeString = LocaleString.fromMap(map);
        return localeString;
    }

    /**
     * Sends the same localized no-permission error payload that afterCreateNewData builds inline
     * for module cards.
     */
    private void buildErrAndSend() {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> error = Maps.newHashMapWithExpectedSize(1);
        error.put("msg", ResManager.loadKDString("您没有当前卡片的查看权限", "FarCardApphomePlugin_2",
                "fi-bcm-formplugin", new Object[0]));
        data.put("error", error);
        Object result = AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_ERROR, data,
                "");
        SendToVue(result);
    }
}
