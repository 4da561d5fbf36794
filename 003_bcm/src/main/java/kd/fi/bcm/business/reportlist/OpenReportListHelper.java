/*
 * Opens the report compilation list in a new main tab, or brings an already open one forward, from
 * a map of common parameters. The page id is built from the scenario, year, period, entity and
 * currency values, so the same combination reuses one tab. Ids are read through getIdFromParams,
 * which maps any unconvertible value to 0. getTemplateselectedNodeId reconciles the selected
 * directory node between the show parameters and the page cache.
 */
package kd.fi.bcm.business.reportlist;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.util.LongUtil;

public class OpenReportListHelper {
    public final static String MODEL = "model";
    public final static String YEAR = "year";
    public final static String PERIOD = "period";
    public final static String SCENE = "scenario";
    public final static String ENTITY = "entity";
    public final static String CURRENCY = "currency";
    public final static String CSLSCHEME = "cslscheme";
    public final static String LEFTTREETYPE = "lefttreetype";
    public final static String TEMPLATESELECTEDNODEID = "templateselectedNodeId";//目录树选中的节点id

    public static void openReportList(Map<String, Object> params, IFormView currentView){
        // Model, scenario, year, period, currency and entity must all be present. The
        // consolidation scheme, left tree type and selected node are optional.
        if(params.get(MODEL) == null||params.get(SCENE) == null || params.get(YEAR) == null || params.get(PERIOD) == null || params.get(CURRENCY) == null || params.get(ENTITY) == null){
            throw new KDBizException(ResManager.loadKDString("缺失打开报表编制列表界面所需的公参数（体系、情景、财年、期间、币别和组织），请补全参数后再重试。", "OpenReportListHelper_0", "fi-bcm-business", new Object[0]));
        }
        IFormView mainPageView = currentView.getMainView();
        // For example, page P1 with scenario 5, year 6, period 7, entity 8 and currency 9 gives
        // P1openReportList56789.
        String pageId = currentView.getPageId() + "openReportList" + params.get(SCENE) + params.get(YEAR) + params.get(PERIOD) + params.get(ENTITY) + params.get(CURRENCY);	//唯一标识
        // An existing tab is reused only when a main view exists and holds a view under that id.
        // It is then activated and the action is sent to the client.
        if(mainPageView != null && mainPageView.getView(pageId) != null){
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            currentView.sendFormAction(pageView);
        }else {
            ListShowParameter formShowParameter = new ListShowParameter();
            formShowParameter.setFormId("bcm_report_list");
            formShowParameter.setPageId(pageId);
            long modelId = getIdFromParams(MODEL,params);
            formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
            formShowParameter.setCustomParam(MODEL, modelId);
            // The scheme id stays 0 when there is neither a scheme parameter nor a matching entity
            // member.
            Long cslschemeId = 0L;//优先使用传入的cslschemeId，否则按组织成员查询
            Long orgId = getIdFromParams(ENTITY,params);
            if(params.get(CSLSCHEME)!=null){
                cslschemeId=getIdFromParams(CSLSCHEME,params);
            }else{
                // The entity member is found in the model's member cache, and its cslscheme.id
                // property supplies the scheme.
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelId, orgId);
                if(node != IDNumberTreeNode.NotFoundTreeNode){
                    cslschemeId = (Long) node.getProperty("cslscheme.id");
                }
            }
            if(params.get(TEMPLATESELECTEDNODEID)!=null){
                formShowParameter.setCustomParam(TEMPLATESELECTEDNODEID, getIdFromParams(TEMPLATESELECTEDNODEID,params));
            }

            formShowParameter.setCustomParam(CSLSCHEME, cslschemeId);
            formShowParameter.setCustomParam(SCENE, params.get(SCENE));
            formShowParameter.setCustomParam(YEAR, params.get(YEAR));
            formShowParameter.setCustomParam(PERIOD, params.get(PERIOD));
            formShowParameter.setCustomParam(CURRENCY, params.get(CURRENCY));
            formShowParameter.setCustomParam("common_guide_page", currentView.getFormShowParameter().getCustomParam("common_guide_page"));
            formShowParameter.setCustomParam(ENTITY, orgId);
            // The left tree opens on the entity tab unless a ReportLeftTreeTabEnum value was
            // passed; a value of any other type under that key is ignored.
            ReportLeftTreeTabEnum tabpage = ReportLeftTreeTabEnum.ENTITY;
            if(params.get(LEFTTREETYPE) instanceof ReportLeftTreeTabEnum){
                tabpage = (ReportLeftTreeTabEnum) params.get(LEFTTREETYPE);
            }
            formShowParameter.setBillFormId("bcm_reportlistentitylay");
            formShowParameter.setCustomParam("lefttreetype", tabpage.getKey());
            formShowParameter.setCustomParam("used", "weavereport");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The form is shown from the parent view when there is one, otherwise from the current
            // view.
            IFormView pageView = currentView.getParentView();
            if(pageView==null){
                pageView=currentView;
            }
            pageView.showForm(formShowParameter);
            currentView.sendFormAction(pageView);
        }
    }
    
    /**
     * Any exception during conversion yields 0, so callers treat 0 as no id.
     */
    public static Long  getIdFromParams(String key,Map<String, Object> customParams) {
        try {
            return LongUtil.toLong(customParams.get(key));
        } catch(Exception e) {
            return 0L;
        }
    }
    
    /**
     * 从最新打开参数获取“目录树选中的节点”id
     */
    public static String getTemplateselectedNodeId(IFormView currentView) {
        String selectnode = currentView.getPageCache().get("templateselectedNodeId");
        Map<String, Object> customParams = currentView.getFormShowParameter().getCustomParams();
        // With no node id in the show parameters, the cached value is returned unchanged, possibly
        // null.
        if (customParams.get("templateselectedNodeId") == null) {
            return selectnode;
        } else {
            long id = getIdFromParams("templateselectedNodeId", customParams);
            // An id that converts to 0 keeps the cached value. Otherwise the parameter wins and is
            // written back to the page cache for later calls.
            if (0 != id) {
                selectnode = Long.toString(id);
            }
            if(selectnode != null) {
                currentView.getPageCache().put("templateselectedNodeId", selectnode);
            }
        }
        return selectnode;
    }
}
