/*
 * Drives a form where the user picks a model and members for each of its dimensions, then exports
 * the matching fact data as a flat file or into database tables, and saves or reloads the
 * selections as named schemes. Dimension fields are built at runtime; the model's dimension
 * records are serialized into the page cache and read back through getDims by every later step.
 * Member picks live in the page cache as JSON lists keyed by lowercase dimension number. An export
 * turns them into SQLBuilder filters and dispatches a background job whose result returns through
 * closedCallBack.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as click listener so that the dimension fields created at runtime open member pickers.
 * getPage and setPage store and retrieve the generated Page of dimension fields for this view, and
 * every rebuild of the panel goes through them.
 */
public class EADataPushBillPlugin extends AbstractBaseFormPlugin implements ClickListener, DynamicPage {

    private static final Log log = LogFactory.getLog(EADataPushBillPlugin.class);
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_FMONEY = "FMONEY";
    private static final String FLEX_PANE_LAP5="flexpanelap5";
    /**
     * Fixed display order for preset dimensions, compared against lowercase dimension numbers in
     * sortDims(). A preset dimension whose number is not in this list is left out of the sorted
     * result. Custom dimensions always follow after all listed ones.
     */
    private static final List<String> sortDims = Arrays.asList("entity","account","scenario","year","period","process","changetype","audittrail","internalcompany","currency","multigaap","mycompany","datasort");
    private static final String EXPR_TYPE="exprtype";
    private static final String SEPARATOR ="separator";
    private static final String FILE_NAME ="filename";
    private static final String PAGE_PANEL = "pagepanel";
    private static final String action_save="action_save";
    private static final String action_save_as="action_save_as";
    private static final String action_scheme="action_scheme";
    private static final String DIM_KEY="dimKey";
    private static final String SCHEME_NAME="schemename";
    private static final String comDImEntry="commembentry";
    private static final String BCM_DIMENSION_DATA = "bcm_dimension_data";
    /**
     * Prefix for page cache entries that hold, per lowercase dimension number, the expanded member
     * numbers computed by dealWithSqlEnvironment. createMemberTableAndExpData reads them back to
     * restrict the rows copied into each member table.
     */
    private static final String DIM_MEMBER_KEY = "dim_member_key_";
    /**
     * Required start of user-entered fact table names, checked in validate, and of every member
     * table name built in createMemberTableAndExpData; for example, shownumber M01 gives the
     * default fact table t_bcm_ea_M01_fact.
     */
    private static final String TABLE_PREFIX = "t_bcm_ea_";
    private static final String DEFAULT_CURRENCY_ANALYS = "default_currency_analys";
    /**
     * Page cache key for a JSON map describing the scheme currently loaded or last saved. While it
     * is present, btn_save overwrites that scheme and btn_save_as opens the dialog in overwrite
     * mode. createF7Page removes it, so a freshly built layout starts unsaved.
     */
    private static final String ALREADY_EXIST_SCHEME = "already_exist_scheme";
    /**
     * Checkbox key that is also mirrored into the page cache as "true" or "false". dealWithExp
     * reads the cached string rather than the model value to decide whether dynamic data is
     * excluded.
     */
    private static final String IS_CONTAIN_DY_DATA = "iscontaindydata";
    private static final String IS_EXTRACT_DATA = "isextractdata";

    private String getOperationExportFile() {
        return ResManager.loadKDString("导出平面文件", "EADataPushBillPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("导出成功", "EADataPushBillPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationExportDb() {
        return ResManager.loadKDString("导出数据库", "EADataPushBillPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Set after a successful save or scheme load. Its string form is copied into the page cache on
     * every property change and by actionSave, and beforeClosed uses the cached value to decide
     * whether the form counts as changed.
     */
    private boolean isCloseTipWindow = false;
    private static final String ISMANAGER = "ISMANAGER";
    private static final String PARENTFORMID = "parentFormId";
    private static final String IS_CONTAIN_TITLE = "iscontaintitle";
    private static final String RELAT_TABLE_PREFIX = "relattableprefix";

    /**
     * 必须选择成员的维度
     * */
    private List<String> mustInputs = Lists.newArrayList(
            DimTypesEnum.PERIOD.getNumber(),
            DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.ACCOUNT.getNumber(),
            DimTypesEnum.ENTITY.getNumber());

    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm",  "btnaddf7", "btndelf7", "btnaddcol",
            "btndelcol","btnresetcol");
        this.addItemClickListeners("toolbarap", "btn_exp_scheme", "btn_save_as",
                "btn_save", "btn_scheme_rate", "btn_quit", "btn_exp_dim");

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        if (MODEL.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String billFormId = "";
            if(null != getView()){
                if(getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)){
                    billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
                }
            }
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(application, billFormId));
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId, application);
            QFilter qFilter = new QFilter("id", "in", modelIds);
            List<QFilter> qFilters = new ArrayList<>(16); // 待设置的模型list
            qFilters.add(qFilter);
            //业务模块非体系视图时,根据当前业务模块过滤可选的报表模型
            ApplicationTypeEnum sign = ModelUtil.queryApp(getView());
            QFilter qf =null;
            if (ApplicationTypeEnum.CM==sign){
                qf = new QFilter("model.ReportType","=", ApplicationTypeEnum.CM.getOIndex());
            }else if (ApplicationTypeEnum.RPT==sign){
                qf = new QFilter("model.ReportType","=", ApplicationTypeEnum.PUB.getOIndex()).or(
                        new QFilter("model.ReportType","=", ApplicationTypeEnum.RPT.getOIndex()));
            }
            qFilters.add(qf);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
    }

    /**
     * 点击事件 选择维度成员或值
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        List<String> dims = this.getDims().get("dims");
        String dim = checkAndGetKey(dims, key);
        if(dim!=null) {
            openMultiF7(key, dim);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(("btn_exp_scheme".equals(itemKey) ||"btn_save".equals(itemKey)
                ||"btn_save_as".equals(itemKey) ||"btn_exp_dim".equals(itemKey))){
            boolean b = this.checkDimIsEmpty();
            if( b){
                getView().showTipNotification(ResManager
                        .loadKDString("请选择组织、科目、财年、期间。", "EADataPushBillPlugin_3", "fi-bcm-formplugin",new Object[0] ));
                return;
            }
        }
        switch (itemKey) {
            case "btn_exp_scheme":
                // Export type "1" is the flat-file export. Any other value is the database export,
                // which must also pass validate() and then builds the member tables.
                String exprType = getModel().getValue(EXPR_TYPE).toString();
                // dealWithSqlEnvironment must run first. Besides building the filters, it fills
                // the page cache entries entityIdNodeSet, processNumNodeList and the per-dimension
                // member lists that dispatch and createMemberTableAndExpData read.
                SQLBuilder sql = dealWithSqlEnvironment();
                if("1".equals(exprType)){
                    dealWithExp(sql);
                    // The success log entry is written as soon as the job has been dispatched. The
                    // job's own outcome arrives later through closedCallBack.
                    writeLog(this.getOperationExportFile(), getOperationStatusSuccess());
                }else {
                    String msg = validate();
                    if (StringUtils.isNotEmpty(msg)) {
                        getView().showTipNotification(msg);
                        return;
                    }
                    dealWithExp(sql);
                    // Member tables are written synchronously in this request, while the fact data
                    // is exported by the dispatched job.
                    createMemberTableAndExpData();
                    writeLog(this.getOperationExportDb(), getOperationStatusSuccess());
                }
                break;
            case "btn_scheme_list":
                showSchemePage(action_scheme);
                break;
            case "btn_save":
                // When a scheme is already loaded or saved, Save overwrites it directly from the
                // cached scheme fields. Otherwise the base-info dialog opens to create a new
                // scheme.
                if (this.getPageCache().get(ALREADY_EXIST_SCHEME) != null) {
                    saveAlreadyExistScheme();
                    break;
                }
                showBasePage(action_save);
                break;
            case "btn_save_as":
                // On a loaded scheme, Save As opens the dialog in overwrite mode: its callback
                // passes isNotAdd true, replacing any scheme that has the number entered. On an
                // unsaved layout it behaves like Save.
                if (this.getPageCache().get(ALREADY_EXIST_SCHEME) != null) {
                    showBasePage(action_save_as);
                } else {
                    showBasePage(action_save);
                }
                break;
            case "btn_quit":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 校验
     * */
    private String validate(){
        if(isContainChinese()){
            return ResManager
                    .loadKDString("数据库表前缀不能包含中文!", "EADataPushBillPlugin_4", FI_BCM_FORMPLUGIN,new Object[0]);
        }
        if("0".equals(getModel().getValue(EXPR_TYPE).toString())) {
            String tableName = getModel().getValue(RELAT_TABLE_PREFIX).toString();
            if (StringUtils.isEmpty(tableName)) {
                return ResManager.loadKDString("数据库表名为空，请填写表名。", "EADataPushBillPlugin_19", "fi-bcm-formplugin", new Object[0]);
            }
            // startsWith is case-sensitive: t_bcm_ea_M01_fact passes, while T_BCM_EA_M01_fact is
            // rejected.
            if(!tableName.startsWith(TABLE_PREFIX)){
                return ResManager.loadKDString("数据库表名必须以“t_bcm_ea_”开头，请编辑后再提交。", "EADataPushBillPlugin_20", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillByUserSelect(new ArrayList<>(10), false);
        this.createF7Page();
        this.initComboText();
        getView().setEnable(false,SCHEME_NAME, IS_EXTRACT_DATA);
        getView().setVisible(false, RELAT_TABLE_PREFIX);
        // The extract-data flag is written both on the data entity and through setValue. The
        // dynamic-data flag is mirrored into the page cache because dealWithExp reads it from
        // there.
        getModel().getDataEntity().set(IS_EXTRACT_DATA, true);
        getModel().setValue(IS_EXTRACT_DATA,true);
        getModel().setValue(IS_CONTAIN_DY_DATA,false);
        getPageCache().put(IS_CONTAIN_DY_DATA,String.valueOf(false));
        // The default file name is the localized prefix followed by today's date formatted as
        // yyyyMMdd.
        getModel().setValue(FILE_NAME, String.format(ResManager.loadKDString("提取数据_%s","EADataPushBillPlugin_16", FI_BCM_FORMPLUGIN,new Object[0]),
                DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDateTime.now())));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Runs on every property change, so beforeClosed sees the flag as it stood at the last
        // change or save.
        getPageCache().put("isCloseTipWindow",String.valueOf(isCloseTipWindow));
        if (MODEL.equalsIgnoreCase(key)) {
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), MODEL);
            // A cleared model field is restored to the cached model id, so the form keeps a model
            // once one is chosen. Picking the same model again changes nothing.
            if (modelId == null){
                getModel().setValue(MODEL,getPageCache().get("KEY_MODEL_ID"));
                return;
            }
            if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            // For a new model the whole dimension panel is rebuilt. Every existing element is
            // removed, createF7Page adds fields for the new model's dimensions and clears all
            // picks, and the default fact table name is derived from the model.
            getPageCache().put("KEY_MODEL_ID", modelId);
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            Page page = getPage(this.getView());
            Area rowArea = page.findAreaBySign(PAGE_PANEL);
            List<String> needDel=new ArrayList<>(10);
            List<Element> elementList = rowArea.getElementListList();
            for (Element element : elementList) {
                needDel.add(element.getSign());
            }
            needDel.forEach(sign -> {
                rowArea.removeElememt(sign);
            });
           this.createF7Page();
           this.createDataTableName();
        }else if(IS_CONTAIN_DY_DATA.equals(key)) {
            boolean isContainDyData = getModel().getDataEntity().getBoolean(IS_CONTAIN_DY_DATA);
            getPageCache().put(IS_CONTAIN_DY_DATA, String.valueOf(isContainDyData));
        }else if(IS_EXTRACT_DATA.equals(key) && !"1".equals(getModel().getValue(EXPR_TYPE).toString())){
            boolean isExtractData = getModel().getDataEntity().getBoolean(IS_EXTRACT_DATA);
            getModel().setValue(IS_CONTAIN_DY_DATA,false);
            getView().setEnable(isExtractData,IS_CONTAIN_DY_DATA);
        }else if(this.getDims().get("dims").contains(key.toLowerCase(Locale.ENGLISH))){
            String newValue=(String) this.getModel().getValue(key.toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(newValue)){
                this.getPageCache().remove(key.toLowerCase(Locale.ENGLISH));
            }
        }else if("exprtype".equals(key)){
            String value = (String)getModel().getValue(EXPR_TYPE);
            // Type "0" (database) shows the required table-name field, hides the file options
            // panel and fills in a default table name. Any other type reverses this and makes the
            // table name optional.
            if("0".equals(value)){
                getView().setVisible(true,RELAT_TABLE_PREFIX);
                getView().setVisible(false,FLEX_PANE_LAP5);
                ((TextEdit)getControl(RELAT_TABLE_PREFIX)).setMustInput(true);
                this.setTableName();
            }else{
                getView().setVisible(false,RELAT_TABLE_PREFIX);
                getView().setVisible(true,FLEX_PANE_LAP5);
                ((TextEdit)getControl(RELAT_TABLE_PREFIX)).setMustInput(false);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (getPage(this.getView()) != null) {
            Element element = getPage(this.getView()).findElementBySign(ctrlKey);
            if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (element != null) {
                e.setControl(element.getControl(this.getView()));
            }
        }
    }

    /*
     * 重组f7选择界面
     * */
    private void createF7Page() {
        Page oldPage = getPage(this.getView());
        if(oldPage!=null){
            // The old page's values are cleared before the new page replaces it, so values from a
            // previous model do not carry over.
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        page.addArea(this.initPageViewPanel(PAGE_PANEL));
        this.resetElementStyle(page.getAreaList());
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        // Only the first area is walked, because initPageViewPanel builds a single area.
        List<Element> elementListList = page.getAreaList().get(0).getElementListList();
        elementListList.forEach(element -> {
            String sign = element.getSign();
            getPageCache().remove(sign);
            getModel().setValue(sign,null);
            getView().updateView(sign);
        });
        // 清空选择方案名称
        getModel().setValue(SCHEME_NAME, null);
        this.getPageCache().remove(ALREADY_EXIST_SCHEME);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(this.getPageCache().get("isCloseTipWindow")!=null) {
            getModel().setDataChanged(!"true".equals(this.getPageCache().get("isCloseTipWindow")));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (action_save.equals(actionId)) {
            this.handelBaseBack(closedCallBackEvent, true, false);
            return;
        } else if (action_save_as.equals(actionId)) {
            this.handelBaseBack(closedCallBackEvent, false, true);
            return;
        } else if (action_scheme.equals(actionId)) {
            this.handelSchemeBack(closedCallBackEvent);
            return;
        } else if (kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            taskCallBack(closedCallBackEvent.getReturnData());
            return;
        } else if (kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(), "taskfileback")) {
            if(closedCallBackEvent.getReturnData()==null){
                return ;
            }
            taskCallBack(closedCallBackEvent.getReturnData());
            Gson gson = new Gson();
            // The return data is parsed as JSON. Its taskinfo.data value is itself a JSON string
            // carrying the download url and allExportedFlag.
            JsonObject jsonObject = gson.fromJson(String.valueOf(closedCallBackEvent.getReturnData()),  JsonObject.class);
            String url= gson.fromJson(jsonObject.get("taskinfo").getAsJsonObject().get("data").getAsString(), JsonObject.class).get("url").getAsString();
            if(StringUtils.isNotEmpty(url)){
                // A non-empty url triggers a client download through the attachment download
                // endpoint under the client context path.
                this.getClientViewProxy().addAction("download", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path="+url);
            }
            String allExported = gson.fromJson(jsonObject.get("taskinfo").getAsJsonObject().get("data").getAsString(), JsonObject.class).get("allExportedFlag").getAsString();
            // When allExportedFlag is the string "true", the tip saying that the export timed out
            // and not all data was exported is shown.
            if (allExported.equals(Boolean.TRUE.toString())){
                getView().showTipNotification(ResManager.loadKDString("导出超时，数据未完全导出。", "EADataPushBillPlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
            return ;
        }
        List<String> dims = this.getDims().get("dims");
        // For member picks, each returned row is read by position (2 number, 3 name, 4 id, 5
        // scope, 6 pid) into a map tagged with the field key, and the display text is built
        // alongside. A null result leaves the field untouched.
        if (checkAndGetKey(dims, actionId) != null) {
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (doc != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list =new ArrayList<>(10);
                Map<String, String> map;
                for (DynamicObject dot : doc) {
                    map = new HashMap<>(16);
                    map.put("id", dot.get(4).toString());
                    map.put(FIELD_SCOPE, dot.get(5).toString());
                    map.put(FIELD_NUMBER, dot.get(2).toString());
                    map.put(FIELD_NAME, dot.get(3).toString());
                    map.put("pid", dot.get(6).toString());
                    buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                    map.put(DIM_KEY, actionId);
                    list.add(map);
                }
                // An empty result clears both the field and its cached list. Otherwise the
                // trailing comma is trimmed, so "A,B," becomes "A,B", and the list is cached as
                // JSON for later exports and saves.
                if(StringUtils.isEmpty(sb.toString())){
                    this.getModel().setValue(actionId, sb.toString());
                    this.getPageCache().remove(actionId);
                }else{
                    this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                    this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                }
            }
        }
    }

    /*
     * 构建维度选择面板
     * */
    private Area initPageViewPanel(String item) {
        Area area = new Area(item);
        area.setShowLabel(true);
        List<String> dims=new ArrayList<>(10);// 实际有几个维度
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        DynamicObjectCollection dyObject=QueryServiceHelper.query("bcm_dimension",
                "id,name,number,shortnumber,issysdimension,membermodel,dseq",qFilter.toArray());
        List<DynamicObject> dySortList = this.sortDims(dyObject);
        dySortList.forEach(dyList -> {
            TextEditElement f7 = new TextEditElement(dyList.getString(FIELD_NAME), dyList.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH), dyList.getString("membermodel"));
            f7.setWidth(new LocaleString("306px"));
            f7.setShowLabel(true);
            f7.setHeight(new LocaleString("34px"));
            f7.setFieldTextAlign("left");
            f7.setLabelWidth(new LocaleString("29.5%"));
            f7.setEditStyle(1);
            f7.setFontSize(12);
            // mustInputs is compared against the unmodified dimension number, while the field key
            // is lowercased.
            if (mustInputs.contains(dyList.getString(FIELD_NUMBER))) {
                f7.setMustInput(true);
            }
            area.addElement(f7);
            dims.add(dyList.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH));
        });
        getPageCache().put(BCM_DIMENSION_DATA, ObjectSerialUtil.toByteSerialized(dyObject));
        log.info("维的标志dims："+dims);
        return area;
    }

    /**
     * 获取维度信息
     */
    private Map<String, List<String>> getDims() {
        Map<String, List<String>> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsIdList = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);
        String dimensionData = this.getPageCache().get(BCM_DIMENSION_DATA);
        DynamicObjectCollection dyObjectList=(DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(dimensionData);
        List<DynamicObject> dynamicObjects = this.sortDims(dyObjectList);
        dynamicObjects.forEach(dyObj->{
            dimsIdList.add(dyObj.getString("id"));
            dims.add(dyObj.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString(FIELD_NUMBER));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
        });
        mapData.put("dims",dims);
        mapData.put("dimsUpperCase",dimsUpperCase);
        mapData.put("dimsIdList",dimsIdList);
        mapData.put("dimsMemberModelList",dimsMemberModelList);
        return mapData;
    }

    /**
     * 初始化控件样式
     *
     */
    private void resetElementStyle(List<Area> areas) {
        Iterator iterator = areas.iterator();
        while(iterator.hasNext()) {
            Area area = (Area)iterator.next();
            Iterator iteratorElement = area.getElementListList().iterator();
            while(iteratorElement.hasNext()) {
                Element ele = (Element)iteratorElement.next();
                this.setDefaultStyle(ele);
            }
        }
    }

    private void setDefaultStyle(Element element) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("4px");
        padding.setTop("14px");
        margin.setLeft("10px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    /**
     * Looks up the clicked dimension in the cached dimension data to get its name for the caption
     * and its dseq, passed as the dimension parameter. The close callback carries the field key as
     * action id, so closedCallBack can map the returned rows back to this field. Account adds the
     * up/down buttons flag, and InternalCompany opens its own picker form.
     */
    private void openMultiF7(String key, String dim){
        FormShowParameter para = new FormShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        String dseq ="";
        String name ="";
        DynamicObjectCollection dyObject = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(BCM_DIMENSION_DATA));
        // When no dimension matches the key, dseq and name stay empty strings and the picker still
        // opens.
        for(DynamicObject  dy :dyObject){
            if(key.equals(dy.getString(FIELD_NUMBER).toLowerCase(Locale.ENGLISH))) {
                name = dy.getString(FIELD_NAME);
                dseq = dy.getString("dseq").toLowerCase(Locale.ENGLISH);
            }
        }
        params.put("dimension",dseq+"");
        params.put("sign",key);
        if("Account".equalsIgnoreCase(dim)){
            params.put("isUpDownBtn",true);
        }
        params.put("KEY_MODEL_ID",String.valueOf(this.getModelId()));
        para.setCustomParams(params);
        if("InternalCompany".equalsIgnoreCase(dim)){
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else{
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(String.format(ResManager.loadKDString( "成员选择 - %s", "EADataPushBillPlugin_17", FI_BCM_FORMPLUGIN,new Object[0]),name ));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Returns the first dimension, in sorted order, that the key starts with, or null when none
     * matches. This is a prefix match: with dims [entity, account], key "account" returns
     * "account", and so would "accountx".
     */
    private String checkAndGetKey(List<String> dims,String key) {
        for(String dim:dims){
            if(key.startsWith(dim)){
                return dim;
            }
        }
        return null;
    }

 
    /**
     * 导出文件
     * @param sql
     */
    private void dealWithExp(SQLBuilder sql){
        // 构造dims
        List<String> tableFieIdList = this.getDims().get("dimsUpperCase");
        log.info("dealWithExp生成动态sql:" + JSON.toJSONString(sql));
        //合并默认币种
        analysisCurrency(sql);
        //表格名称
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id","=",this.getModelId())});
        String fileName = modelObj.getString("shownumber");
        // 查询字段 自己选择一下列名
        List<String> selectFieldList = tableFieIdList;
        if(CollectionUtils.isEmpty(selectFieldList)){
            log.info("请选择页面查询条件！");
            this.getView().showTipNotification(ResManager.loadKDString("请选择页面查询条件！","EADataPushBillPlugin_6", FI_BCM_FORMPLUGIN,new Object[0]));
            return ;
        }
        sql.addSelectField(selectFieldList.toArray(new String[0]));
        String  isContainDyData = getPageCache().get(IS_CONTAIN_DY_DATA);
        // Only a cached "true" keeps dynamic data. Any other value, including a missing entry,
        // which parseBoolean reads as false, excludes it.
        sql.setExcludeDynaData(!Boolean.parseBoolean(isContainDyData));
        selectFieldList.add(FIELD_FMONEY);
        this.dispatch(tableFieIdList,sql ,selectFieldList ,fileName);
    }

    /**
     * 处理页面各字段sql
     */
    private SQLBuilder dealWithSqlEnvironment(){
        Long modelId=this.getModelId();
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        SQLBuilder sql = new SQLBuilder(modelNumber);
        Map<String, List<String>> mapData = this.getDims();
        List<String> dims = mapData.get("dims");
        List<String> tableFieIdList = mapData.get("dimsUpperCase");
        List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");
        for (int i = 0; i < dims.size(); i++) {
            String tableFieId = tableFieIdList.get(i);
            String actionId = dims.get(i);
            String memberModel = dimsMemberModelList.get(i);

            List<Map<String, String>> filterList =new ArrayList<>(10);
            if (StringUtils.isNotEmpty(this.getPageCache().get(actionId))) {
                filterList = SerializationUtils.fromJsonString(this.getPageCache().get(actionId), List.class);
            }
            List<String> filterValueList = new ArrayList<>(10);
            Set<String> entityIdNodeSet = new HashSet<>(16);
            Set<String> processNumNodeSet = new HashSet<>(16);
            for (Map<String, String> dataMap : filterList) {
                if(actionId.equals(dataMap.get("dimKey"))){
                    String range = dataMap.get("scope");
                    // A scope-10 pick of entity E1 adds only E1. A pick of E1 with another scope
                    // adds every number returned for that range, and for Entity also records every
                    // returned id.
                    if ("10".equals(range)) {
                        filterValueList.add(dataMap.get("number"));
                        if("Entity".equalsIgnoreCase(actionId)) {
                            entityIdNodeSet.add(dataMap.get("id"));
                        }
                        if("Process".equalsIgnoreCase(actionId)){
                            processNumNodeSet.add(dataMap.get("number"));
                        }
                        continue;
                    }
                    String member = MemberReader.findMemberById(modelId, memberModel,Long.parseLong(dataMap.get("id"))).getNumber();
                    Map<String, Set<String>> result = QueryMemberDetailsHelper.getMemberIdsByRange(memberModel,
                            Long.parseLong(dataMap.get("id")), member, Integer.parseInt(range),
                            String.valueOf(modelId), DetailTypeEnum.OTHERS);
                    if("Entity".equalsIgnoreCase(actionId)) {
                        entityIdNodeSet.addAll(result.get("ids"));
                    }
                    if("Process".equalsIgnoreCase(actionId)) {
                        processNumNodeSet.addAll(result.get("numbers"));
                    }
                    result.get("numbers").forEach(data -> filterValueList.add(data));
                }
            }
            // A dimension with no picks gets no filter, so the query is not restricted on that
            // column.
            if (CollectionUtils.isNotEmpty(filterValueList)) {
                sql.addFilter(tableFieId,filterValueList.toArray(new String[0]));
            }
            if(CollectionUtils.isNotEmpty(entityIdNodeSet)) {
                this.getPageCache().put("entityIdNodeSet", SerializationUtils.toJsonString(entityIdNodeSet));
            }
            // When no process members were picked, the process list falls back to queryDataByDime.
            // Because the builder then has no Process filter, that call returns every process
            // member number of the model.
            if(CollectionUtils.isNotEmpty(processNumNodeSet)) {
                this.getPageCache().put("processNumNodeList", SerializationUtils.toJsonString(processNumNodeSet));
            }else if("Process".equalsIgnoreCase(actionId) && processNumNodeSet.isEmpty()){
                List<String> processNumNodeList = queryDataByDime(sql, this.getModelId(), "Process", "bcm_processmembertree");
                this.getPageCache().put("processNumNodeList", SerializationUtils.toJsonString(processNumNodeList));
            }
            // Stored even when empty, as a JSON list. createMemberTableAndExpData uses it only
            // when the dimension's own pick cache is non-empty.
            this.getPageCache().put(DIM_MEMBER_KEY + actionId, SerializationUtils.toJsonString(filterValueList));
        }
        return sql;
    }

    /**
     * 币种处理
     * @param sql
     */
    private void  analysisCurrency(SQLBuilder sql){
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (int i = 0; i < filters.size(); i++) {
            Pair pair = filters.get(i);
            if("Currency".equalsIgnoreCase(pair.p1.toString()) && StringUtils.isNotEmpty(this.getPageCache().get(DEFAULT_CURRENCY_ANALYS))) {
                List<String> currencyList = SerializationUtils.fromJsonString(this.getPageCache().get(DEFAULT_CURRENCY_ANALYS),
                    List.class);
                List<String> filterList = Arrays.asList((String[]) pair.p2);
                currencyList.addAll(filterList);
                sql.getFilters().remove(i);
                sql.getFilters().add(i, new Pair("Currency", currencyList.toArray(new String[0])));
            }
        }
    }

    /**
     * Packs the builder (as Gson JSON), column lists, target name and per-entity currency maps
     * into the parameters of a realtime job and shows the job form. Type "1" runs the
     * download-file task with the file options and the taskfileback callback; any other type runs
     * the database task with taskcloseback. The job may move to the background and times out after
     * 3600 seconds.
     */
    private void dispatch(List<String> tableFieIdList , SQLBuilder  sql ,List<String> selectFieldList, String fileName ){
        JobInfo jobInfo = new JobInfo();
        String appId = this.getModel().getDataEntityType().getAppId();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("EA生成数据推送任务","EADataPushBillPlugin_8", FI_BCM_FORMPLUGIN,new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> params = new HashMap<>(16);
        // 类名
        String exprType = this.getModel().getValue(EXPR_TYPE).toString();
        String taskClassname="1".equals(exprType)?"kd.fi.bcm.formplugin.intergration.EADataPushDownloadFile":
            "kd.fi.bcm.formplugin.intergration.EADataPushDBTask";
        jobInfo.setTaskClassname(taskClassname);
        //参数
        Gson gson = new Gson();
        String sqlStr = gson.toJson(sql);
        params.put("tableFieIdList", tableFieIdList);
        params.put("sql", sqlStr);
        params.put("selectFieldList", selectFieldList);
        // The file export is named after the model's shownumber. The database export targets the
        // table name the user entered.
        String tableName= "1".equals(exprType)?fileName:this.getModel().getValue(RELAT_TABLE_PREFIX).toString();
        params.put("table", tableName);
        params.put("modelId", this.getModelId());

        // Entity ids come back from the cached JSON as strings and are trimmed and parsed to
        // longs. entityIdNodeSet is written by dealWithSqlEnvironment, which must have run for the
        // same export.
        List<String> entityIdStrList = SerializationUtils.fromJsonString(this.getPageCache().get("entityIdNodeSet"), List.class);
        List<Long> entityIdList = entityIdStrList.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());
        List<String> processNumNodeList = SerializationUtils.fromJsonString(this.getPageCache().get("processNumNodeList"), List.class);
        Map<String, Set<String>> DCCurrencyMap = getDCCurrency(this.getModelId(), entityIdList, processNumNodeList);
        Map<String, String> nodeCurrMap = addNodeCurrency(sql.getCubecatalog(), entityIdList);
        params.put("DCCurrencyMap", SerializationUtils.toJsonString(DCCurrencyMap));
        params.put("nodeCurrMap", SerializationUtils.toJsonString(nodeCurrMap));

        //组织维度
        List<String> orgEntityList = queryDataByDime(sql, this.getModelId(), "Entity", "bcm_entitymembertree");
        params.put("orgEntityList", SerializationUtils.toJsonString(orgEntityList));

        String actionId="taskcloseback";
        if("1".equals(exprType)){
            String containTitle = null != this.getModel().getValue(IS_CONTAIN_TITLE) ? this.getModel().getValue(IS_CONTAIN_TITLE).toString() : "";
            params.put("containTitle",containTitle);
            // A separator value of "1" means comma. Any other value, including null, gives
            // semicolon.
            String separator = "1".equals(this.getModel().getValue(SEPARATOR))?",":";";
           params.put("separator",separator);
            String filename = null != this.getModel().getValue(FILE_NAME) ? this.getModel().getValue(FILE_NAME).toString() : "";
            params.put("filename",filename);
            // entityIndex is the position of the column named exactly "Entity" in the select list,
            // or 0 when there is none.
            int entityIndex=0;
            for (int j = 0; j <selectFieldList.size();j++) {
                if("Entity".equals(selectFieldList.get(j))){
                    entityIndex=j;
                    break;
                }
            }
            params.put("entityIndex",entityIndex);
            params.put("clientViewProxy",getClientViewProxy());
            actionId="taskfileback";
        }
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        log.info("dispatch传输数据:"+jobInfo);
        CloseCallBack closeCallBack=new CloseCallBack(this,actionId);
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, this.getView());
    }

    /**
     * For each entity id, collects the second value of the pair that getTransOrgAndCurbyOrgId
     * returns with the "DC" argument for every process number, into a set keyed by the entity
     * number. Two processes yielding the same value therefore give a one-element set.
     */
    private Map<String, Set<String>> getDCCurrency(long modelId, List<Long> entityIdList, List<String> processNumNodeList) {
        Map<String, Set<String>> DCDataMap = new HashMap<>();
        entityIdList.forEach(orgId -> {
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
            Set<String> DCSet = new HashSet<>(16);
            for (String bpNum : processNumNodeList) {
                Pair<String, String> DCPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, "DC");
                DCSet.add(DCPair.p2);
            }
            DCDataMap.put(numberTreeNode.getNumber(), DCSet);
        });
        return DCDataMap;
    }

    /**
     * Maps each entity number to the currency stored on its member node, looked up through the
     * cube catalog. A later entity with the same number overwrites the earlier entry.
     */
    public Map<String, String> addNodeCurrency(String cubecatalog, List<Long> entityIdList) {
        Map<String, String> nodeCurrMap = new HashMap<>(16);
            for (Long orgId : entityIdList) {
                IDNumberTreeNode node = MemberReader.findEntityMemberById(cubecatalog, orgId);
                nodeCurrMap.put(node.getNumber(), node.getCurrency());
            }
            log.info("addParentCurrency输出nodeCurrMap:"+nodeCurrMap.toString());
        return nodeCurrMap;
    }

    /**
     * Reports a finished job. returnData must be a map whose taskinfo entry is a TaskInfo JSON
     * string. Once the task has ended, its data JSON is read: success "false" shows a tip, and
     * anything else shows a message box. Other shapes of return data are ignored.
     */
    private void taskCallBack(Object returnData) {
        if(returnData == null){
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map) returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String) result.get("taskinfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        JSONObject jsonData = JSON.parseObject(data);
                        if (Boolean.FALSE.toString().equals(jsonData.getString("success"))) {
                            this.getView().showTipNotification(jsonData.getString("message"));
                        } else   {
                            this.getView().showMessage(jsonData.getString("message"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends one display item followed by a comma: the bare name for scope 10, otherwise the
     * name, a localized connector and the range name. Callers strip the final comma.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager
                    .loadKDString("的", "EADataPushBillPlugin_9", FI_BCM_FORMPLUGIN,new Object[0] ))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /*
     * 填写方案基本信息
     * @param action
     * */
    private void showBasePage(String action){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_ea_datapushschempop");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption( ResManager.loadKDString("方案基本信息",
                "AbstractRptAdjustQueryPlugin_1",FI_BCM_FORMPLUGIN, new Object[0] ));
        IDataModel model =this.getModel();
        if(action_save_as.equals(action)){
            formShowParameter.setCustomParam(SCHEME_NAME, model.getValue(SCHEME_NAME));
        }
        formShowParameter.setCustomParam("applyscope", "1");
        formShowParameter.setCustomParam(MODEL,this.getModelId());
        formShowParameter.setCustomParam("tablename",this.getModel().getValue(RELAT_TABLE_PREFIX));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        getView().showForm(formShowParameter);
    }

    /**
     * Overwrites the cached scheme without a dialog, passing its stored name, number, scope,
     * description and creator to actionSave. Nothing happens when the cached scheme has no name.
     */
    private void saveAlreadyExistScheme() {
        Map<String, String> mapData = SerializationUtils.fromJsonString(this.getPageCache().get(ALREADY_EXIST_SCHEME), Map.class);
        Map<String, String> returnData = new HashMap<>(16);
        if(StringUtils.isEmpty(mapData.get("schemeName"))){
            return ;
        }
        returnData.put("name",mapData.get("schemeName"));
        returnData.put(FIELD_NUMBER,mapData.get("schemeNumber"));
        returnData.put("applyscope",mapData.get("schemeApplyScope"));
        returnData.put("description",mapData.get("schemeDescription"));
        returnData.put("creator",mapData.get("schemeCreator"));
        this.actionSave(returnData, true, true);
    }

    /**
     * Opens the scheme list for the current model, preselecting the cached scheme id when there is
     * one. The chosen scheme returns under action_scheme.
     */
    private void showSchemePage(String action) {
        ListShowParameter formShowParameter = new ListShowParameter();
        String cacheValue = this.getPageCache().get(ALREADY_EXIST_SCHEME);
        if(StringUtils.isNotEmpty(cacheValue)){
            JSONObject object = JSONObject.parseObject(cacheValue);
            String schemeId = (String) object.get("schemeId");
            formShowParameter.setCustomParam("schemeId", schemeId);
        }
        formShowParameter.setFormId("bcm_ea_datapushschemlist");
        formShowParameter.setBillFormId("bcm_ea_datapushschemdata");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString( "方案列表",
                "EADataPushBillPlugin_11",FI_BCM_FORMPLUGIN, new Object[0] ) );
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        this.getView().showForm(formShowParameter);
    }

    /**
     * A dialog closed without data returns null and saves nothing.
     */
    private void handelBaseBack(ClosedCallBackEvent closedCallBackEvent,boolean isSave,boolean isNotAdd){
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        this.actionSave(returnData,isSave,isNotAdd);
    }

    /**
     * Loads a chosen scheme. The panel is rebuilt for the current model, the scheme's member picks
     * are restored, and then its header values are set. The header values and the cached scheme
     * must come after createF7Page, which clears both.
     */
    private void handelSchemeBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // Set so that closing right after loading a scheme does not ask about unsaved changes.
        isCloseTipWindow=true;
        Page page = getPage(this.getView());
        Area rowArea = page.findAreaBySign(PAGE_PANEL);
        List<String> needDel=new ArrayList<>(10);
        List<Element> elementList = rowArea.getElementListList();
        for (Element element : elementList) {
            needDel.add(element.getSign());
        }
        needDel.forEach(sign -> {
            rowArea.removeElememt(sign);
        });
        this.createF7Page();
        String schemeId = returnData.get("schemeId");
        initDefaultMemberFromModel(schemeId,needDel);
        getModel().setValue(SCHEME_NAME, returnData.get("schemeName"));
        getModel().setValue(EXPR_TYPE, returnData.get("exprtype"));
        getModel().setValue(RELAT_TABLE_PREFIX, returnData.get("relattableprefix"));
        this.getPageCache().put(ALREADY_EXIST_SCHEME, SerializationUtils.toJsonString(returnData));
        // Boolean.valueOf gives true only for "true" ignoring case; any other text, or null,
        // becomes false.
        getModel().setValue(IS_EXTRACT_DATA, Boolean.valueOf(returnData.get("isextractdata")));
        getModel().setValue(IS_CONTAIN_DY_DATA, Boolean.valueOf(returnData.get("iscontaindydata")));
        // 将‘是否包含列头’维护为方案里的数据。
        getModel().setValue(IS_CONTAIN_TITLE, returnData.get("iscontaintitle"));
        getModel().setValue(SEPARATOR,returnData.get("separator"));
    }

    /**
     * 保存方案
     * @param returnData 前台传的返回值
     * @param isSave     是否为保存
     */
    private void actionSave(Map<String, String> returnData, boolean isSave,boolean isNotAdd) {
        DynamicObject afterSavePlan= BusinessDataServiceHelper.newDynamicObject("bcm_ea_datapushschemdata");
        String opName = isSave ? ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]) : ResManager.loadKDString("另存为成功", "EADataPushBillPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]);
        TXHandle tx = TX.required("bcm_ea_datapushschemdata");
        try {
            Object createTimeOld = null;
            //覆盖已有方案时，先删除老的，再保存新的单据
            if(isNotAdd) {
                QFilter filter = new QFilter(FIELD_NUMBER, "=", returnData.get(FIELD_NUMBER));
                filter.and(MODEL, "=", getModelId());
                DynamicObject plan = BusinessDataServiceHelper.loadSingle("bcm_ea_datapushschemdata","createtime",new QFilter[]{filter});
                if (null != plan) {
                    createTimeOld = plan.get("createtime");
                } else {
                    // When no scheme with that number exists, an overwrite falls back to the
                    // current time as creation time.
                    createTimeOld = TimeServiceHelper.now();
                }
                DeleteServiceHelper.delete("bcm_ea_datapushschemdata",new QFilter[]{filter});
            }
            //创建出新的
            DynamicObject newPlan= BusinessDataServiceHelper.newDynamicObject("bcm_ea_datapushschemdata");
            newPlan.set("name", returnData.get("name"));
            newPlan.set(FIELD_NUMBER, returnData.get(FIELD_NUMBER));
            newPlan.set("applyscope", returnData.get("applyscope"));
            newPlan.set("description", returnData.get("description"));
            newPlan.set("tablename", returnData.get("tablename"));
            newPlan.set(MODEL, getModelId());
            newPlan.set("modifier", RequestContext.get().getUserId());
            newPlan.set("modifytime", TimeServiceHelper.now());
            String creator=isNotAdd? returnData.get("creator"):RequestContext.get().getUserId();
            //覆盖时取原有的creator
            newPlan.set("creator", creator);
            //覆盖时取原有的createTime
            Object createTime=isNotAdd? createTimeOld:TimeServiceHelper.now();
            newPlan.set("createtime", createTime);
            // 提取表达式类型
            newPlan.set(EXPR_TYPE, this.getModel().getValue(EXPR_TYPE).toString());
            // Both flags are stored as "1" or "0" strings.
            newPlan.set(IS_EXTRACT_DATA, getModel().getDataEntity().getBoolean(IS_EXTRACT_DATA)?"1":"0");
            newPlan.set(IS_CONTAIN_DY_DATA, getModel().getDataEntity().getBoolean(IS_CONTAIN_DY_DATA)?"1":"0");
            newPlan.set(IS_CONTAIN_TITLE, getModel().getValue(IS_CONTAIN_TITLE).toString());
            newPlan.set(SEPARATOR,getModel().getValue(SEPARATOR).toString());
            DynamicObjectCollection coll = newPlan.getDynamicObjectCollection(comDImEntry);
            //将各维度已选成员保存到分录
            Map<String, List<String>> mapData = this.getDims();
            List<String> dims = mapData.get("dims");
            List<String> dimsIdList = mapData.get("dimsIdList");
            // seq records the dimension's index in getDims order, and comdimension is the
            // dimension id at that same index.
            for (int i = 0; i < dims.size(); i++) {
                String key = dims.get(i);
                if(!StringUtils.isEmpty(this.getPageCache().get(key))){
                    List<Map<String, String>> list = SerializationUtils.fromJsonString(this.getPageCache().get(key), List.class);
                    for (Map<String, String> map : list) {
                        String pid =null==map.get("pid")?null:map.get("pid").trim();
                        Long mid = Long.valueOf(map.get("id"));
                        int range = Integer.parseInt(map.get(FIELD_SCOPE));
                        DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimsIdList.get(i));
                        entry.set("seq", i);
                        entry.set("commembid", mid);
                        entry.set("range", range);
                        // An empty or missing pid is stored as 0. buildDefaultF7Data later reads 0
                        // as a plain dimension member rather than a property value.
                        entry.set("pid",StringUtils.isEmpty(pid)?0L:pid);
                        coll.add(entry);
                    }
                }
            }
            //保存成功后，返回Id
            Object[] ret1 = SaveServiceHelper.save(new DynamicObject[]{newPlan});
            if(ret1!=null&&ret1.length>0){
                afterSavePlan = (DynamicObject) ret1[0];
                Map<String ,String> returnPlan = new HashMap<>(16);
                returnPlan.put("schemeId", String.valueOf(afterSavePlan.getPkValue()));
                returnPlan.put("schemeName", afterSavePlan.getString("name"));
                returnPlan.put("schemeNumber", afterSavePlan.getString("number"));
                returnPlan.put("schemeModel", afterSavePlan.getString("model"));
                returnPlan.put("schemeApplyScope", afterSavePlan.getString("applyscope"));
                returnPlan.put("schemeDescription", afterSavePlan.getString("description"));
                returnPlan.put("schemeCreator", afterSavePlan.getString("creator"));
                returnPlan.put("tablename", afterSavePlan.getString("tablename"));
                //缓存方案的基本信息
                returnPlan.put(EXPR_TYPE,afterSavePlan.getString(EXPR_TYPE));
                returnPlan.put(IS_EXTRACT_DATA,afterSavePlan.getString(IS_EXTRACT_DATA));
                returnPlan.put(IS_CONTAIN_DY_DATA,afterSavePlan.getString(IS_CONTAIN_DY_DATA));
                returnPlan.put(IS_CONTAIN_TITLE,afterSavePlan.getString(IS_CONTAIN_TITLE));
                returnPlan.put(SEPARATOR,afterSavePlan.getString(SEPARATOR));
                // Caching the saved scheme lets the next Save overwrite it without a dialog.
                this.getPageCache().put(ALREADY_EXIST_SCHEME, SerializationUtils.toJsonString(returnPlan));
            }
            this.getModel().setValue(SCHEME_NAME, returnData.get("name"));
            this.getView().showSuccessNotification(opName);
            isCloseTipWindow=true;
            this.getPageCache().put("isCloseTipWindow", String.valueOf(isCloseTipWindow));
        } catch (Throwable e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    /** 根据已选方案，从数据库加载各维度的默认成员
     * @param schemeId
     */
    private void initDefaultMemberFromModel(String schemeId, List<String> needDel) {
        Map<String, List<Map<String, String>>> f7data = buildDefaultF7Data(schemeId);
        if(f7data.size()<1){
            return;
        }
        // Only keys with a cached pick list are shown; that list was written by buildDefaultF7Data
        // for the same key.
        for (String key : f7data.keySet()) {
            if(this.getPageCache().get(key)!=null) {
                List<Map<String, String>> list = SerializationUtils.fromJsonString(this.getPageCache().get(key), List.class);
                StringBuilder sb = new StringBuilder();
                for (Map<String, String> map : list) {
                    buildPageViewShowName(sb, map.get(FIELD_NAME), Integer.parseInt(map.get(FIELD_SCOPE)));
                    map.put(DIM_KEY, key);
                }
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                this.getView().updateView(key);
            }
        }
        needDel.forEach(sign -> {
            if(!f7data.containsKey(sign)){
                this.getPageCache().remove(sign);
                this.getModel().setValue(sign,null);
                this.getView().updateView(sign);
            }
        });
    }

    /**
     * Loads the scheme's entry rows and turns each into a pick map under the matching field key,
     * re-caching every key's list after each row. A non-zero pid means the stored id refers to a
     * property value; otherwise it refers to a member of the dimension's member model. If any
     * referenced record is missing, an error is shown and an empty map is returned.
     */
    private Map<String, List<Map<String, String>>> buildDefaultF7Data(String schemeId) {
        Map<String, List<Map<String, String>>> f7datas = new HashMap<>(16);
        List<String> f7keys = this.getDims().get("dims");
        String selectProperties = getHeadSelector() + "commembentry,commembentry.comdimension," +
                "commembentry.comdimension.membermodel,commembentry.comdimension.number,"
                + "commembentry.commembid,commembentry.range,commembentry.pid,commembentry.commonfield";
        QFilter filter = new QFilter("id", "=", Long.parseLong(schemeId));
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("bcm_ea_datapushschemdata",selectProperties, filter.toArray());
        DynamicObjectCollection dynamicObjectCollection = plan.getDynamicObjectCollection(comDImEntry);
        for (DynamicObject dd : dynamicObjectCollection) {
           DynamicObject dimension =  dd.getDynamicObject("comdimension");
           String dimNumber = dimension.getString(FIELD_NUMBER);
           String memberModel = dimension.getString("membermodel");
           String key=sugarF7Key(dimNumber,f7keys);
           long pid= dd.getLong("pid");
           Long mid =  dd.getLong("commembid");
           int range = dd.getInt("range");
            DynamicObject dynamicObject = queryMemberById(memberModel, mid, pid);
           if(dynamicObject==null){
               String memberName = DimEntityNumEnum.getNameByEntieyNum(memberModel);
               memberName = String.format(ResManager.loadKDString("方案中的%s维度有成员已被删除，请重新设置方案！","EADataPushBillPlugin_14", FI_BCM_FORMPLUGIN,new Object[0]),memberName);
               String mes=ResManager.loadKDString(memberName, "EADataPushBillPlugin_10", FI_BCM_FORMPLUGIN,new Object[0]);
               this.getView().showErrorNotification(mes);
               return new HashMap<>();
            }
           buildF7SaveData(key,queryMemberById(memberModel, mid, pid),f7datas, String.valueOf(range),pid);
           for (Map.Entry<String, List<Map<String, String>>> entry : f7datas.entrySet()) {
               String entryKey = entry.getKey();
               if (null != entryKey) {
                   this.getPageCache().put(entryKey,SerializationUtils.toJsonString(entry.getValue()));
               }
           }
        }
        return f7datas;
    }

    /**
     * Returns the first field key that contains the lowercase dimension number, or null. It uses
     * contains rather than equals, so a number contained in an earlier key matches that earlier
     * key first.
     */
    private String sugarF7Key(String dimNumber, List<String> f7keys) {
        String key=null;
        for (String f7key : f7keys) {
            if (f7key.contains(dimNumber.toLowerCase(Locale.ENGLISH))) {
                key = f7key;
                break;
            }
        }
        return key;
    }


    /**
     * 头部字段查询
     */
    private String getHeadSelector() {
        return "name," +
                FIELD_NUMBER +","+
                "applyscope,"+
                "description,"+
                "model,"+
                "modifier,"+
                "modifytime,"+
                "creator,"+
                "createtime,";
    }


    /**
     * Builds a pick map in the same shape the member picker callback produces, writing pid 0 as an
     * empty string, and appends it to the list for the key, creating the list on first use.
     */
    private void  buildF7SaveData(String key,DynamicObject member,Map<String, List<Map<String, String>>> f7datas,String range,long pid){
        Map<String, String> map = new HashMap<>(16);
        map.put("id", member.getString("id"));
        map.put(FIELD_SCOPE, range);
        map.put(FIELD_NUMBER, member.getString(FIELD_NUMBER));
        map.put(FIELD_NAME, member.getString(FIELD_NAME));
        map.put("pid",pid==0?"":String.valueOf(pid));
        List<Map<String, String>> datas = f7datas.get(key);
        if (datas == null) {
            datas = new ArrayList<>(10);
            datas.add(map);
            f7datas.put(key, datas);
        } else {
            datas.add(map);
        }
    }

    private DynamicObject queryMemberById(String entityName,Object id){
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[]{filter});
    }

    /**
     * With pid 0, id, number and name are read from the given member entity. Any other pid reads
     * them from bcm_definedpropertyvalue instead, and entityName is not used.
     */
    private DynamicObject queryMemberById(String entityName,Object id,long pid){
        if (pid==0) {
            return queryMemberById(entityName,id);
        }
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{filter});
    }

    /**
     * 成员是否为空判断
     */
    private boolean checkDimIsEmpty(){
        boolean result=false;
        for (String dim : mustInputs) {
            String value=this.getPageCache().get(dim.toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(value)){
                result=true;
                continue;
            }
        }
        return result;
    }

    /**
     * 根据用户上次选择数据，打开时构建查询条件
     */
    protected void refreshBillByUserSelect(List<String> dimKeys,Boolean isOnlyLeaf){
        if(GuidePageUtils.refreshBillByUserSelect4List(dimKeys, getView())){
            return;
        }
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        Object modelIdCust =showParam.getCustomParam("modelIdCust");
        if (modelIdCust==null){
            return;
        }else if (modelIdCust.equals(0)){
            if (StringUtils.isEmpty(modelId)){
                // When no model is usable, the cached model id is cleared and the user is told.
                getPageCache().put("KEY_MODEL_ID",null);
                getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "EADataPushBillPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }else {
                this.getModel().setValue(MODEL, modelId);
                getPageCache().put("KEY_MODEL_ID", modelId);
                SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), this.getApplicationType());
                List<String> dimensions = new ArrayList<>(10);
                for (String key : dimKeys) {
                    dimensions.add(UserSelectUtil.getDimensionByKey(key));
                    // For each key, three fields are read from the user-select record: the member,
                    // its member model and its leaf flag.
                    dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                    dimensions.add(key + ".isleaf");
                }
                String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions);
                ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
                DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFileds, application);
                if (userSelect != null) {
                    if (modelId.equals(userSelect.getString(MODEL))) {
                        // Restored values are set between beginInit and endInit. A saved member is
                        // skipped when it no longer exists in the model or the user has no
                        // permission on it. With isOnlyLeaf, only leaf members are restored.
                        getModel().beginInit();
                        for (String key : dimKeys) {
                            Long dimensionId = userSelect.getLong(key);
                            if (dimensionId == 0L) {
                                continue;
                            }
                            SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                            if (!QueryServiceHelper.exists(dim.getMemberTreefrom(), QFilter.of("model = ? and id = ?", Long.valueOf(modelId), dimensionId).toArray())) {
                                continue;
                            }
                            Map<Long, Integer> permissionMap = SingleMemberF7Util.getAndCacheDimPrem(getPageCache(), key, userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"),
                                    userSelect.getLong(UserSelectUtil.getDimensionByKey(key)), modelId);
                            if (PermEnum.NOPERM.getValue()==permissionMap.get(dimensionId)) {
                                continue;
                            }
                            if (isOnlyLeaf) {
                                if (userSelect.getBoolean(key + ".isleaf")) {
                                    this.getModel().setValue(key, dimensionId);
                                }
                            } else {
                                this.getModel().setValue(key, dimensionId);
                            }
                        }
                        getModel().endInit();
                    }
                }
            }
        }else{
            // The custom model id is used directly, without the permission caching done in the 0
            // branch.
            this.getModel().setValue(MODEL,ConvertUtil.convertObjToLong(modelIdCust));
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelIdCust));
        }
    }

    /**
     * Returns distinct member numbers for a dimension. They are the values of the first builder
     * filter whose column equals dime ignoring case, or, when there is none, every number in
     * memberTree for the model. For example, a Process filter [P1, P1, P2] gives [P1, P2].
     */
    public List<String> queryDataByDime(SQLBuilder sql, long modelId, String dime,String memberTree) {
        List<String> numberList = new ArrayList<>(16);
        List<Pair<String, String[]>> pairs = sql.getFilters().stream().filter(pair -> dime.equalsIgnoreCase(pair.p1))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pairs)){
            QFilter filter = new QFilter(MODEL, "=", modelId);
            DynamicObject[] list = BusinessDataServiceHelper.load(memberTree,
                    FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : list) {
                numberList.add(entity.getString(FIELD_NUMBER));
            }
        }else {
            numberList = Arrays.asList(pairs.get(0).p2);
        }
        return numberList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Orders preset dimensions by the fixed sortDims list, then appends custom dimensions sorted
     * by short number ignoring case. For example, preset account and entity with custom short
     * numbers B and a give entity, account, a, B.
     */
    private List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
        // 筛选出不是预设维度
        List<DynamicObject> undifineDims = (List) dyObject.stream()
                .filter(x -> (!(boolean) x.get("issysdimension"))).collect(Collectors.toList());
        // 筛选出预设维度
        List<DynamicObject> presetDims = (List) dyObject.stream()
                .filter(x -> ((boolean) x.get("issysdimension"))).collect(Collectors.toList());
        List<DynamicObject> sortedDims=new ArrayList<>(16);
        // 按照序号排序预设维度
        for (int i = 0; i < sortDims.size(); i++) {
            for (int j = 0; j < presetDims.size(); j++) {
                String number = (String) presetDims.get(j).get(FIELD_NUMBER);
                if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
                    sortedDims.add(presetDims.get(j));
                }
            }
        }
        // 按简码排序自定义维度
        List<DynamicObject> sortedUndifineDims = undifineDims.stream().sorted((dim1, dim2) -> dim1.get("shortnumber").toString().
            compareToIgnoreCase(dim2.get("shortnumber").toString())).collect(Collectors.toList());
        sortedDims.addAll(sortedUndifineDims);
        return sortedDims;
    }


    /***
     * 维度成员处理
     */
    private void createMemberTableAndExpData(){
        String memberKey = "EA_MEMBER_TABLE_KEY_PREFIX_" + this.getModelId();
        try{
            Object key = AppCacheServiceHelper.get(memberKey);
            if(key == null || "".equals(key.toString())){
                AppCacheServiceHelper.put(memberKey, "1", 300);
                Long modelId=this.getModelId();
                Map<String, List<String>> mapData = this.getDims();
                List<String> dims = mapData.get("dims");
                List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");
                List<String> dimsUpperCase = mapData.get("dimsUpperCase");
                Map<String, String> numberMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
                Map<String, String> num2shortMap = new HashMap<>(numberMap.size());
                // num2shortMap inverts the short-number-to-number map and is keyed by lowercase
                // number, so it matches the lowercase dimension keys.
                numberMap.entrySet().forEach(e-> num2shortMap.put(e.getValue().toLowerCase(Locale.ENGLISH), e.getKey()));
                DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id","=",modelId)});

                //逐个维度导出成员表
                for (int i = 0; i < dims.size(); i++) {
                    String actionId = dims.get(i);
                    String dimsMemberModel = dimsMemberModelList.get(i);
                    // Holds the member numbers expanded by dealWithSqlEnvironment for this
                    // dimension, which must have run earlier in the same export.
                    List<String> dimsMemberNameList = SerializationUtils.fromJsonString(this.getPageCache().get(DIM_MEMBER_KEY + actionId), List.class);
                    String baseTable ="";
                    String tablePostfix = "";
                    // The member model selects the source table and table suffix from
                    // SysDimensionEnum. Custom dimensions share t_bcm_structofdefined, so their
                    // suffix is taken from the model's short number for the dimension instead.
                    for (SysDimensionEnum sysDimensionEnum : SysDimensionEnum.values()) {
                        if (sysDimensionEnum.getMemberTreefrom().equals(dimsMemberModel)) {
                            baseTable = sysDimensionEnum.getMemberTreetable();
                            tablePostfix = sysDimensionEnum.getShortnumber();
                            break;
                        }
                    }
                    if("t_bcm_structofdefined".equalsIgnoreCase(baseTable)) {
                        tablePostfix = num2shortMap.get(actionId);
                    }
                    // 新表
                    String newTable = TABLE_PREFIX + modelObj.getString("shownumber") + "_" + tablePostfix;
                    // 删除掉旧表
                    this.dropTable(newTable);
                    //创建一个模型表
                    String DDLSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '" + newTable + "')  " + this.getTableName(newTable,actionId);
                    DB.execute(new DBRoute("bcm"), DDLSql);
                    log.info("输出维度数据表：" + newTable);
                    // 将维度表数据写入新表
                    String transferSql = "insert into " + newTable + " select " + this.getSelectFile(actionId)
                        + " from " + baseTable + " WHERE FMODELID =" +modelId;
                    String sqlAppend;
                    Object[] sqlParams = new Object[0];
                    // With a cached pick list, only the expanded member numbers are copied, bound
                    // as parameters. Custom member trees without picks are limited to long numbers
                    // starting with the dimension number plus %. Other unpicked dimensions copy
                    // all of the model's members.
                    if (StringUtils.isNotEmpty(this.getPageCache().get(actionId))) {
                        String addition=" and  FNUMBER in (";
                        String placeholder = this.getPlaceholder(dimsMemberNameList);
                        String end=");";
                        sqlAppend=addition+placeholder+end;
                        sqlParams = dimsMemberNameList.toArray();
                    }else if ("bcm_userdefinedmembertree".equals(dimsMemberModel)){
                        sqlAppend=" and flongnumber like ?";
                        sqlParams = new Object[]{dimsUpperCase.get(i) + "%"};
                    }else {
                        sqlAppend="";
                    }
                    DB.execute(new DBRoute("bcm"), transferSql + sqlAppend, sqlParams);
                }
            }
        }finally {
            AppCacheServiceHelper.remove(memberKey);
        }
        this.getView().showSuccessNotification(ResManager
                .loadKDString("维度信息数据导出成功！", "EADataPushBillPlugin_7", FI_BCM_FORMPLUGIN,new Object[0] ));
    }

    /**
     * 删除已存在的表
     */
    private void dropTable(String table){
        // The table on the bcm route is dropped only when it exists.
        boolean flag = DB.exitsTable(DBRoute.of("bcm"), table);
        if(flag){
            String dropSql="drop table " + table;
            DB.execute(new DBRoute("bcm"), dropSql);
            log.info("维度数据清除表成功! DBRoute:bcm table:" + table);
        }
    }

    /**
     * Builds the CREATE TABLE text: eight common member columns, plus organisation columns for
     * Entity or account-attribute columns for Account.
     */
    private String getTableName(String table,String actionId){
        String entity = ", FISINDEPENDENTORG char(1) NOT NULL DEFAULT '0', FCTRLORGID bigint NOT NULL DEFAULT '0', FCURRENCYID bigint NOT NULL DEFAULT '0' ";
        String account=", FACCOUNTTYPE varchar(2) NOT NULL DEFAULT '', FDRCRDIRECT char(1) NOT NULL DEFAULT '', FISPARTICIPMERGE char(1) NOT NULL DEFAULT '0' ";
        String currencyField = "CREATE TABLE  " + table + " (  FID  bigint NOT NULL DEFAULT 0,  " +
                "FNUMBER VARCHAR(50) DEFAULT '' NOT NULL,  FNAME" +
                "  VARCHAR(600) DEFAULT '' NOT NULL,  FPARENTID  bigint NOT NULL DEFAULT 0," +
                "  FAGGOPRT  VARCHAR(10) DEFAULT '' NOT NULL,  FISLEAF  VARCHAR(2) DEFAULT '' NOT NULL," +
                "  FSTORAGETYPE  char(1) NOT NULL DEFAULT '0',  FDESCRIPTION  VARCHAR(350) "  ;
        String  end = " )";
        if("Entity".equalsIgnoreCase(actionId)){
            return currencyField+entity+end;
        }
        if("Account".equalsIgnoreCase(actionId)){
            return currencyField+account+end;
        }
        return currencyField+end;
    }

    /**
     * Returns the column list matching getTableName for the same dimension: Entity and Account get
     * three extra columns each, in the same order.
     */
    private String  getSelectFile(String actionId){
        String selectEntityField = ",FISINDEPENDENTORG,FCTRLORGID,FCURRENCYID";
        String selectAccountField = ",FACCOUNTTYPE,FDRCRDIRECT,FISPARTICIPMERGE";
        String selectCurrencyField = "FID,FNUMBER,FNAME,FPARENTID,FAGGOPRT,FISLEAF,FSTORAGETYPE,FDESCRIPTION";
        if("Entity".equalsIgnoreCase(actionId)){
            return selectCurrencyField+selectEntityField;
        }
        if("Account".equalsIgnoreCase(actionId)){
            return selectCurrencyField+selectAccountField;
        }
        return selectCurrencyField;
    }

    /**
     * Produces one ? per member, joined by commas; for example, three members give ?,?,?. The list
     * must be non-empty, since substring(0, -1) would throw.
     */
    private String  getPlaceholder(List<String> dimsMemberNameList){
        StringBuilder strId = new StringBuilder();
        dimsMemberNameList.forEach(str-> strId.append("?,"));
        return  strId.substring(0, strId.length() - 1);
    }
    /**
     * 是否名字含中文
     * @return
     */
    private boolean isContainChinese() {
        String tablePreFix = this.getModel().getValue(RELAT_TABLE_PREFIX).toString();
        Pattern pat = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher matcher = pat.matcher(tablePreFix.trim());
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * Sets the default fact table name from the model's shownumber; for example, M01 gives
     * t_bcm_ea_M01_fact. Nothing is set when the model record is not found.
     */
    private void setTableName(){
        //表格名称
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id","=",this.getModelId())});
        if(modelObj==null) {
            return;
        }
        String tablename = TABLE_PREFIX + modelObj.getString("shownumber") +"_fact";
        getModel().setValue(RELAT_TABLE_PREFIX, tablename);
    }

    /**
     * When the global parameter isOpenDbExport is off, the export type list keeps only option "1",
     * the flat-file export, so database export cannot be chosen.
     */
    private void initComboText(){
        ComboEdit comboEdit = (ComboEdit)getControl(EXPR_TYPE);
        ComboProp comboProp = ((ComboProp) comboEdit.getProperty());
        // 获取参数表的属性--是否开启导出数据库
        if(!ConfigServiceHelper.getGlobalBoolParam("isOpenDbExport")){
       /*赋值控件选项*/
            List<ComboItem> newList = comboProp.getComboItems().stream()
                    .filter(x -> "1".equals(x.getValue()))
                    .map(y -> new ComboItem(y.getName(), y.getValue())).collect(Collectors.toList());
            comboEdit.setComboItems(newList);
        }
    }

    /**
     * Uses the same naming pattern as setTableName, but takes the model number from MemberReader's
     * lookup. It runs whenever the model changes.
     */
    private void createDataTableName() {
        long modelId = this.getModelId();
        String modelNumber = MemberReader.findModelSNumberById(modelId);
        getModel().setValue(RELAT_TABLE_PREFIX, TABLE_PREFIX + modelNumber + "_fact");
    }

}
