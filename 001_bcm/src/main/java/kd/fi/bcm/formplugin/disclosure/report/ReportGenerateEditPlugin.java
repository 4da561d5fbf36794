/*
 * Collects dimension members for a disclosure report template and creates one report record
 * (single "generate" mode) or one per chosen entity ("batchgenerate" mode), together with its
 * per-dimension rows. afterCreateNewData reads the model and template from the show parameters. It
 * caches the model ids, the model type and the template's dimension map in the page cache, then
 * builds one dynamic field per template dimension. onGetControl turns each field into a member F7
 * or, for the batch entity, a clickable text field whose dialog callback caches the chosen entity
 * ids. On the generate button, click validates the input, builds names (typed, or from the
 * template's naming rule with serials and duplicate suffixes), saves reports and dimension rows,
 * copies chapters and opens the report list. Later events read state from page-cache JSON that
 * afterCreateNewData writes, so it must run first.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.OpenMenuPageUtil;
import kd.fi.bcm.formplugin.util.PageParamModel;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 *报告生成基础编辑页面
 *
 */
public class ReportGenerateEditPlugin extends AbstractBaseDMFormPlugin implements DynamicPage {
    /**
     * MODEL and TEMPLATE are custom show-parameter keys read when the form opens, while MODELD is
     * the "model" field name used in query filters.
     */
    private static final String MODEL = "modelId";
    private static final String MODELD = "model";
    private static final String MODELTYPE = "modeltype";
    private static final String TEMPLATE = "templateId";
    private static final String TEMPLATED = "template";
    public static final String ENTITYNAME = "entity";
    /**
     * Page-cache key for a JSON map from lowercased dimension number to dimension id, with one
     * entry per dynamic field; its keys also serve as control keys and model field keys.
     */
    public static final String DIMF7MAP = "dimf7map";
    /**
     * Page-cache key for a JSON map whose keys have the form "dimId/number/name/entityName" and
     * whose values are allowed member id sets; beforeF7Select adds no id restriction when a set is
     * empty.
     */
    public static final String TEMPLATEDIMMAP = "templatedimmap";
    // 按钮
    private static final String GENERATEREPORT = "btn_generate";
    /**
     * Checkbox whose value, turned into a string, is compared with "true" to decide whether report
     * names come from the template's naming rule.
     */
    private static final String USERNAMERULE = "usenamerule";
    private static final String REPORTNAME = "reportname";
    private static final String ISEDIT = "isedit";
    private static final String NAME = "name";
    private static final String STATUES = "status";
    private static final String REPORT = "report";
    private static final String DIMENSIONID = "dimid";
    private static final String MEMBERID = "dimmemberid";
    private static final String TEMPLATECATALOG = "templatecatalog";
    private static final String CREATOR = "creator";
    private static final String CREATETIME = "createtime";
    private static final String MODIFIER = "modifier";
    private static final String MODIFYTIME = "modifytime";
    private static final String ISARCHIVED = "isarchived";
    private static final String DIMTYPE = "dimtype";
    private static final String DMMODEL = "dmmodel";
    private static final String BCMENTITY = "bcmentity";
    private static final String EPMENTITY = "epmentity";
    private static final String BCMFY = "year";
    private static final String EPMPERIOD = "budgetperiod";
    private static final String BCMPERIOD = "period";
    private static final String VERSION = "version";
    private static final String SCENARIO = "scenario";
    private static final String DATATYPE = "datatype";
    private static final String TYPE = "type";
    /**
     * DSQ caches a JSON map from a dimension key (built by getDimKey) to the next serial number.
     * DSQLIST caches the serials produced by the latest getReportName call.
     */
    private static final String DSQ = "dsq";
    private static final String DSQLIST = "dsqlist";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String RETURNDATA = "returndata";
    //公共维度
    protected Set<String> commonDim = new HashSet<>(Arrays.asList(ENTITYNAME,BCMFY,BCMPERIOD,EPMPERIOD,VERSION,SCENARIO));//维度编码小写编辑

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(GENERATEREPORT);
        BasedataEdit permclass = (BasedataEdit) this.getControl(PERMCLASS);
        // The permission-class F7 is filtered by the disclosure model id that afterCreateNewData
        // caches under "dmmodel".
        Long modelId = LongUtil.toLong(this.getPageCache().get(DMMODEL));
        PermClassEntityHelper.setPermClassFilter(permclass, modelId, FIDMMODEL,
                this.getView().getFormShowParameter().getAppId());
    }

    /**
     * 界面加载，初始化自定义控件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // templateId may be absent; the model information is still cached, but no dimension fields
        // are built.
        Long templateId = (Long) getView().getFormShowParameter().getCustomParam(TEMPLATE);

        Long modelId = (Long) getView().getFormShowParameter().getCustomParam(MODEL);
        String type = (String) getView().getFormShowParameter().getCustomParam(TYPE);
        // In batch mode the name always comes from the rule, so the name field shows fixed
        // placeholder text, is locked, and the rule checkbox is hidden.
        if ("batchgenerate".equals(type)){
            this.getModel().setValue(REPORTNAME, ResManager.loadKDString("名称生成规则",
                    "ReportGenerateEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            this.getView().setEnable(false, new String[]{REPORTNAME});//名称规则为只读
            this.getView().setVisible(false, new String[]{USERNAMERULE});
        }
        // Later events (onGetControl, click, saveDimInfo, checkReportName) read the mode back from
        // the cache.
        this.getPageCache().put(TYPE, type);
        //获取当前模型
        DynamicObject dmmodel = DMDataReader.getModel(modelId);
        String modelType = dmmodel.getString(MODELTYPE);
        // Two ids are cached: "dmmodel" is the disclosure model id used for reports, and
        // KEY_MODEL_ID is the id of its linked "model", used for dimensions, members and
        // permissions.
        this.getPageCache().put("dmmodel",String.valueOf(modelId) );
        this.getPageCache().put("KEY_MODEL_ID",  dmmodel.getString("model.id"));
        this.getPageCache().put(MODELTYPE,  modelType);
        if(templateId==null){
            return;
        }
        //根据模板id反查所属的目录id,名称
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId,"fidm_template");
        // The catalog and template names are shown read-only because they are fixed by the
        // template passed in.
        String templateCatalogName = template.getDynamicObject(TEMPLATECATALOG).getString(NAME);
        this.getModel().setValue("catalog",  templateCatalogName);
        this.getModel().setValue(TEMPLATED,  template.getString("name"));
        //目录设置为只读
        this.getView().setEnable(false, new String[]{"catalog"});
        this.getView().setEnable(false, new String[]{TEMPLATED});

        // A LinkedHashMap keeps the helper's order, so the F7 fields are numbered and laid out in
        // that order.
        Map<String,Set<Long>> templateDimMap = new LinkedHashMap<>(16);
        templateDimMap.putAll(DmSingleF7ServiceHelper.getTemplateDimKey(templateId,dmmodel.getLong("model.id"),modelType));
        this.getPageCache().put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
        Area area = new Area("f7flex");
        Page page = new Page();
        Map<String,Long> dimF7Map = new LinkedHashMap<>(templateDimMap.size());
        int F7Index = 1;
        for(Map.Entry<String, Set<Long>>  entry : templateDimMap.entrySet()){
            String dimKey = entry.getKey();
            // Each key splits into four parts; for example "101/entity/Entity/T" gives id 101,
            // number "entity", display name "Entity" and member entity name "T".
            String[] splitDimKey = dimKey.split("/");
            Long dimensionId = LongUtil.toLong(splitDimKey[0]);
            String dimNumber = splitDimKey[1];
            String dimName = splitDimKey[2];
            String entityName = splitDimKey[3];
            // Only the entity dimension in batch mode becomes a free text field (filled by the
            // multi-member dialog). Every other dimension becomes a pick-only F7 element.
            if("entity".equals(dimNumber)&&"batchgenerate".equals(type)){//批量生成，编辑框可输入
                dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
                TextEditElement  baseEdit = new TextEditElement(dimName,dimNumber, entityName);
                DmSingleF7ServiceHelper.BuildF7StyleForGenrate(baseEdit,F7Index);
                F7Index ++;
                area.addElement(baseEdit);
            }else {//生成维度则只能选择,不可编辑、
                // Both branches register the lowercased number, so onGetControl, checkF7 and click
                // can find the dimension by the control key, and F7Index gives each element the
                // next position.
                dimF7Map.put(dimNumber.toLowerCase(), dimensionId);
                BaseEditElement  baseEdit = new BaseEditElement(dimName,dimNumber, entityName);
                DmSingleF7ServiceHelper.BuildF7StyleForGenrate(baseEdit,F7Index);
                F7Index ++;
                area.addElement(baseEdit);
            }
        }
        // The map is persisted because onGetControl, click and saveDimInfo run in later requests.
        this.getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        page.addArea(area);
        // The page must be attached to the view before updatePage, so that getPage in onGetControl
        // can find the elements by key.
        this.setPage(this.getView(),page);
        page.updatePage(this.getView());
    }
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // 根据 key 获取控件业务类控件对象 此类 F7 继承自 BasedataEdit
        if(getPage(this.getView()) != null){
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if(c != null){
                String type = this.getPageCache().get(TYPE);
                //获取维度编码
                Map<String,Long> f7DimMap = (Map<String,Long>) SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
                Long dimId = f7DimMap.get(e.getKey());
                // The dimension id is cached so that showMulTiF7 can pass it to the dialog, and
                // the click listener routes the ENTITYNAME key in click to showMulTiF7.
                if("batchgenerate".equals(type)&&ENTITYNAME.equals(e.getKey())){//批量生成，实体是密集型控件
                    this.getPageCache().put("multiF7dimId", String.valueOf(dimId));//密集型实体特殊处理
                    TextEdit edit =  new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }else {
                    String modelType = this.getPageCache().get(MODELTYPE);
                    // The F7 is bound to the linked model id and this dimension; modelType is
                    // parsed as an int, so the cached model type must be a numeric string.
                    BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(this.getView(), getModel(),
                            LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")), dimId, e.getKey(), null, false,
                            SingleF7TypeEnum.DM,false,Integer.parseInt(modelType));
                    f7.setDisplayProp(NAME);
                    // Registering this plugin lets beforeF7Select narrow the member list each time
                    // the F7 opens.
                    f7.addBeforeF7SelectListener(this);
                    e.setControl(f7);
                }
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Map<String,Set<Long>> templateDimMap = (Map<String,Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
        String modelType = this.getPageCache().get(MODELTYPE);
        String dimKey = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        // The loop breaks at the template entry whose number equals the control key, so dimId then
        // holds that dimension's id, which the CM permission lookup below uses.
        Long dimId =0L;
        Long modelid = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        QFilter qFilter = new QFilter(MODELD, "=", modelid);
        for(Map.Entry<String, Set<Long>>  templateDim : templateDimMap.entrySet()){
            String templatMapKey = templateDim.getKey();
            String[] splitDimKey = templatMapKey.split("/");
            String dimNumber = splitDimKey[1];
            dimId = LongUtil.toLong(splitDimKey[0]);
            if(dimKey.equals(dimNumber)){
                Set<Long> memberList = new HashSet<>();
                memberList.addAll(templateDim.getValue());
                // An empty set means the template does not restrict members, so no id condition is
                // added.
                if(memberList.size() != 0){
                    qFilter.and(new QFilter("id", "in",memberList));
                }
                qFilter.and(new QFilter("dimension", "=",dimId));
                break;
            }
        }
        ((BasedataEditSingleMemberF7)beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);
        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // Dimension numbers are compared case-insensitively with the enum's numbers, so the
        // lowercase control keys match.
        if(DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)){
            //年维度不要最新年和当前年选项
            filterList.add(new QFilter("number","!=","LastYear").and(new QFilter("number","!=","CurrentYear")));
        }else if(DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)){
            //期间维度不要最新期和当前期选项
            filterList.add(new QFilter("number","!=","LastPeriod").and(new QFilter("number","!=","CurrentPeriod")));
        }
        // For CM models the list is further limited to members the user can read or write, looked
        // up through the dimension's "memberform" entity.
        if(DisModelTypeEnum.CM.getType().equals(modelType)) {
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension");
            String oriEntity = dim.getString("memberform");
            Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity,dimId,modelid);
            filterList.add(new QFilter("id", "in", hasPermIds));
        }

        beforeF7SelectEvent.setCustomQFilters(filterList);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if(GENERATEREPORT.equals(key)){
            String modelType = this.getPageCache().get(MODELTYPE);
            Long modelId = LongUtil.toLong(this.getPageCache().get("dmmodel"));
            if(modelId == null){
                this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。",
                        "ReportGenerateEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Checks run in order: model, then every template dimension filled, then name. The
            // first failure shows a tip and stops before anything is saved.
            String F7Msg = checkF7();
            if(!StringUtil.isEmptyString(F7Msg)){
                this.getView().showTipNotification(F7Msg);
                return;
            }
            // In batch mode this is the placeholder text set at creation, and checkReportName
            // ignores it because it only validates "generate" mode.
            LocaleString reportName = new LocaleString((String) this.getModel().getValue(REPORTNAME));
            Long templateId = (Long) getView().getFormShowParameter().getCustomParam(TEMPLATE);
            String nameMsg = checkReportName(reportName,templateId);
            if(!StringUtil.isEmptyString(nameMsg)){
                this.getView().showTipNotification(nameMsg);
                return;
            }
            // The edit flag is stored as "1" or "0".
            String isEdit = BooleantoString((Boolean)this.getModel().getValue(ISEDIT));
            //生成报告
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId,"fidm_template");
            DynamicObject templateCatalog = getTemplateCataLog(templateId);
            String userId = RequestContext.get().getUserId();
            String type = this.getPageCache().get(TYPE);
            // entityList is one HashSet instance, filled once and not changed afterwards. Both
            // getReportName and the loop below iterate it in the same order, so
            // nameList.get(index) and desqList.get(index) line up with the entity being processed.
            Set<Long> entityList = new HashSet<>();
            List<String> nameList = new ArrayList<>();
            List<Integer> desqList = new ArrayList<>();
            initReportNameRuleList( entityList, nameList, desqList,type, template);
            int index = 0;
            List<Long> reportIds = new ArrayList<>(10);
            // The checkbox value is concatenated with an empty string, so null becomes "null" and
            // counts as not using the rule.
            String isuserule = this.getModel().getValue(USERNAMERULE) + "";
            List<DynamicObject> templateReportList = new ArrayList<>(entityList.size());
            String dimF7Serial = this.getPageCache().get(DIMF7MAP);
            Map<String,Long> dimF7Map = (Map<String,Long>) SerializationUtils.fromJsonString(dimF7Serial, Map.class);
            // One report per entity id; in "generate" mode the set holds only the entity chosen in
            // the F7.
            for(Long entityId : entityList){
                DynamicObject templateReport = BusinessDataServiceHelper.newDynamicObject("fidm_report");
                templateReport.set("model", modelId);
                // A typed name is used only in "generate" mode with the rule unchecked; every
                // other case takes the rule-built name at the same index.
                if("generate".equals(type)&&!"true".equals(isuserule)){
                    templateReport.set(NAME, reportName.getLocaleValue());
                }else {//规则赋值
                    // When the rule produced neither names nor serials, a tip is shown and the
                    // method returns before any report is saved.
                    if(nameList.size() == 0&&desqList.size() == 0){//判空:规则生成的名称生成数和流水数为空
                        this.getView().showTipNotification(ResManager.loadKDString("请在报告模板编辑中定义名称规则。",
                                "ReportGenerateEditPlugin_10","fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    templateReport.set(NAME, nameList.get(index));
                    // desq is stored only when the rule had a serial segment, since desqList is
                    // otherwise empty.
                    if (desqList.size() != 0) {
                        templateReport.set("desq", desqList.get(index));
                    }
                }
                templateReport.set(STATUES, MyReportStatusEnum.UNCOMMIT.value);
                templateReport.set(ISEDIT, isEdit);
                templateReport.set(TEMPLATED, templateId);
                if (templateCatalog != null) {
                    templateReport.set(TEMPLATECATALOG, templateCatalog.getLong("id"));
                }
                templateReport.set(MODIFIER, LongUtil.toLong(userId));
                templateReport.set(CREATETIME, new Date());
                templateReport.set(CREATOR, LongUtil.toLong(userId));
                templateReport.set(MODIFYTIME, new Date());
                templateReport.set(ISARCHIVED, MyReportStatusEnum.UNARCHIVE.value);
                templateReport.set("ispreview", Boolean.FALSE);


                // These strings accumulate "dimName.memberName;" and "dimNumber.memberNumber;"
                // pairs for dimensions that have no column of their own.
                String paramName = ""; // 名称
                String paramNumber = ""; // 编码

                for(Map.Entry<String,Long>  F7 : dimF7Map.entrySet()){
                    // In "generate" mode the entity comes from the F7 value; in batch mode it is
                    // the entity id being iterated. EB models store it in epmentity, the others in
                    // bcmentity.
                    if("entity".equals(F7.getKey())){
                        if (DisModelTypeEnum.EB.getType().equals(modelType)){
                            if("generate".equals(type)){//生成维度
                                templateReport.set(EPMENTITY, ((DynamicObject) this.getModel().getValue(String.valueOf(F7.getKey()))).getLong("id"));
                            }else {
                                templateReport.set(EPMENTITY, entityId);
                            }
                        }else {
                            if("generate".equals(type)){
                                templateReport.set(BCMENTITY, ((DynamicObject) this.getModel().getValue(String.valueOf(F7.getKey()))).getLong("id"));
                            }else {
                                templateReport.set(BCMENTITY,entityId);
                            }
                        }

                    }else {
                        // Fixed dimensions go to their own columns (budget period/version/data
                        // type for EB, year/period/scenario otherwise), and any other key is
                        // appended to the param strings. Every report in a batch gets the same
                        // members because they are read from the form.
                        Long memberId = ((DynamicObject) this.getModel().getValue(String.valueOf(F7.getKey()))).getLong("id");
                        if (DisModelTypeEnum.EB.getType().equals(modelType)){
                            if(EPMPERIOD.equals(F7.getKey())){//预算期间,固定维度赋值
                                templateReport.set(EPMPERIOD, memberId);
                            }else if(VERSION.equals(F7.getKey())){//版本
                                templateReport.set(VERSION, memberId);
                            }else if(DATATYPE.equals(F7.getKey())){//数据类型
                                templateReport.set(DATATYPE, memberId);
                            }else {//自定义维度，存入名称编码
                                String dimName =((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getDynamicObject("dimension").getString("name");
                                String memberName = ((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getString("name");
                                paramName = paramName+dimName+"."+memberName+";";
                                String dimNumber= ((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getDynamicObject("dimension").getString("number");
                                String memberNumber = ((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getString("number");
                                paramNumber = paramNumber+dimNumber+"."+memberNumber+";";
                            }
                        }else {
                            if(BCMFY.equals(F7.getKey())){//年
                                templateReport.set(BCMFY, memberId);
                            }else if(BCMPERIOD.equals(F7.getKey())){//期间
                                templateReport.set(BCMPERIOD, memberId);
                            }else if(SCENARIO.equals(F7.getKey())){//情景
                                templateReport.set(SCENARIO, memberId);
                            }else {//自定义维度，存入名称编码
                                String dimName =((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getDynamicObject("dimension").getString("name");
                                String memberName = ((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getString("name");

                                paramName = paramName+dimName+"."+memberName+";";
                                String dimNumber= ((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getDynamicObject("dimension").getString("number");
                                String memberNumber = ((DynamicObject)this.getModel().getValue(String.valueOf(F7.getKey()))).getString("number");
                                paramNumber = paramNumber+dimNumber+"."+memberNumber+";";

                            }
                        }
                    }
                }

                // Removes the trailing semicolon; for example "D1.m1;D2.m2;" becomes
                // "D1.m1;D2.m2". Empty strings are left empty.
                if(paramName.length()!=0){
                    paramName = paramName.substring(0,paramName.length()-1);
                }
                if(paramNumber.length()!=0){
                    paramNumber= paramNumber.substring(0,paramNumber.length()-1);
                }
                templateReport.set("param", new LocaleString(paramName));
                templateReport.set("paramnumber", paramNumber);
                templateReportList.add(templateReport);
                index++;
            }
            // Saves all reports in one call; the entity type is taken from the first element, so
            // at least one report must exist at this point.
            BusinessDataServiceHelper.save(templateReportList.get(0).getDataEntityType(), templateReportList.toArray());
            // Runs after the save, so saveDimInfo can read the ids the save assigned to each
            // report.
            reportIds.addAll(saveDimInfo( templateId, templateReportList,dimF7Map,modelId));
            // The permission class chosen on this form is applied to every new report.
            PermClassEntityHelper.saveBatchPermClass(this.getModel(), "fidm_report", reportIds,
                    modelId, FIDMMODEL);
            openMyReportListPage(reportIds);
        }else if(ENTITYNAME.equals(key)){
            // The entity text field in batch mode opens the multi-member dialog.
            showMulTiF7();
        }


    }

    /**
     * Writes one fidm_report_dim row per report and non-common dimension, using the member chosen
     * on the form. It then hands the common dimension choices back to the parent, copies template
     * chapters and generates the report content.
     */
    private List<Long> saveDimInfo(Long templateId, List<DynamicObject> templateReportList, Map<String, Long> dimF7Map,Long modelId) {
        List<Long> reportIds = new ArrayList<>(10);
        String type = this.getPageCache().get(TYPE);
        String modelType = this.getPageCache().get(MODELTYPE);
        DynamicObject reportDim ;
        List<DynamicObject> reportDims = new ArrayList<>(dimF7Map.size());
        Long memberId;
        Map<String,Long> dimReturnData = new HashMap<>(3);
        // dimReturnData is rebuilt with the same values for every report, since the members come
        // from the form rather than the report.
        for(DynamicObject  templateReport : templateReportList){
            Long rptId = templateReport.getLong("id");
            reportIds.add(rptId);
            for(Map.Entry<String,Long>  F7 : dimF7Map.entrySet()){
                if(!commonDim.contains( F7.getKey())) {
                    memberId = ((DynamicObject) this.getModel().getValue(String.valueOf(F7.getKey()))).getLong("id");
                    reportDim = BusinessDataServiceHelper.newDynamicObject("fidm_report_dim");
                    reportDim.set(REPORT, rptId);
                    reportDim.set(DIMENSIONID, F7.getValue());
                    reportDim.set(MEMBERID, memberId);
                    // dimtype records which dimension entity the member belongs to, matching the
                    // model type.
                    if (DisModelTypeEnum.EB.getType().equals(modelType)){
                        reportDim.set(DIMTYPE, "epm_dimension");
                    }else {
                        reportDim.set(DIMTYPE, "bcm_dimension");
                    }
                    reportDims.add(reportDim);
                }else {
                    // Common dimensions are collected only in "generate" mode; in batch mode the
                    // returned map stays empty.
                    if("generate".equals(type)){//生成维度,存放到缓存，供主界面显示
                        memberId = ((DynamicObject) this.getModel().getValue(String.valueOf(F7.getKey()))).getLong("id");
                        dimReturnData.put(F7.getKey(), memberId);
                    }
                }


            }
        }
        // All rows are saved in one call, and only if there are any, since the entity type is
        // taken from the first row.
        if(reportDims.size() !=0){
            BusinessDataServiceHelper.save(reportDims.get(0).getDataEntityType(),reportDims.toArray());
        }
        Map<String, String> returnData = new HashMap<>(1);
        // The same JSON goes to the parent as "f7Info" and into the page cache under RETURNDATA,
        // which openMyReportListPage reads for the single-report case.
        returnData.put("f7Info",SerializationUtils.<Map>toJsonString(dimReturnData));
        this.getPageCache().put(RETURNDATA,SerializationUtils.<Map>toJsonString(dimReturnData) );//缓存
        this.getView().returnDataToParent(returnData);
        //生成报告按章节
        ReportChapterHelper.batchCopyReportChapter(templateId,reportIds);
        DmReportGenerateHelper.generateBatchReportByChapter(reportIds,modelId);
        return reportIds;
    }


    /**
     * 打开报告列表
     *
     * @param reportIds
     */
    private void openMyReportListPage(List<Long> reportIds) {
        // The report list page is opened only when this form was launched from the template list
        // (the "classname" parameter). The success tip and close happen in every case.
        String sourceClass = (String) this.getView().getFormShowParameter().getCustomParam("classname");
        if ((DiscTemplateListPlugin.class.getName().equals(sourceClass))) {
            FormShowParameter formShowParameter = new FormShowParameter();
            Long templateId = (Long) this.getView().getFormShowParameter().getCustomParam("templateId");
            formShowParameter.setCustomParam("templateId", templateId);
            // The dimension info and model are passed only for a single report, because RETURNDATA
            // holds one set of member choices.
            if (reportIds.size() == 1) {
                formShowParameter.setCustomParam("diminfo",this.getPageCache().get(RETURNDATA));
                formShowParameter.setCustomParam("model", this.getPageCache().get("dmmodel"));
            }
            // The page is opened under the grandparent view's page id, so this form must have two
            // levels of parent views.
            PageParamModel pageModel = new PageParamModel(this.getView(), true, this.getView().getParentView().getParentView().getPageId(),
                    "fidm_myreportlist", formShowParameter);
            OpenMenuPageUtil.showFormViewByParam(pageModel, true);
        }
        this.getView().getParentView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportGenerateEditPlugin_2",
                        "fi-bcm-formplugin", new Object[0]));
        this.getView().close();
    }

    /**
     * 校验报告名称
     * @return
     */
    private String checkReportName(LocaleString reportName,Long templateId) {
        // Validates only in "generate" mode. The existing-name check can overwrite the empty-name
        // message, so when both apply the "already exists" text is returned.
        String Localereportname = reportName.getLocaleValue();
        String msg = "";
        String type = this.getPageCache().get(TYPE);
        if("generate".equals(type)){//生成维度才验证
            if(StringUtil.isEmptyString(Localereportname)){
                msg =  ResManager.loadKDString("报告名称不能为空。","ReportGenerateEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
            }
            Set<Long> entityList = new HashSet<>(1);
            // The duplicate check is scoped by getReportFilter (template, model, period/year or
            // budget period/version, and this entity) plus an exact name match.
            entityList.add(  ((DynamicObject) this.getModel().getValue(String.valueOf(ENTITYNAME))).getLong("id"));
            QFBuilder qFilter = getReportFilter(templateId,entityList);
            qFilter.add( new QFilter(NAME,"=",Localereportname));

            if(QueryServiceHelper.exists("fidm_report",qFilter.toArray())){
                msg =  ResManager.loadKDString("报告名称已存在。","ReportGenerateEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return msg;
    }

    /**
     * 校验F7维度
     * @return
     */
    private  String checkF7() {
        // Walks every template dimension in cached order and returns a message with the first
        // empty one's display name, or "" when all are filled. The value is read under the
        // lowercased number, which is the key the dynamic fields use.
        Map<String,Set<Long>> templateDimMap = (Map<String,Set<Long>>) SerializationUtils.fromJsonString(this.getPageCache().get(TEMPLATEDIMMAP), Map.class);
        String errormsg = "";
        for(String f7Key : templateDimMap.keySet()){
            String[] F7Split = f7Key.split("/");
            String F7Number = F7Split[1];
            String F7Name = F7Split[2];
            // A value counts as empty when it is null or its string form is empty.
            if( this.getModel().getValue(F7Number.toLowerCase())==null){
                errormsg = String.format(ResManager.loadKDString("%s不能为空。","ReportGenerateEditPlugin_11", "fi-bcm-formplugin", new Object[0]),F7Name);
                break;
            }else if(StringUtil.isEmptyString(this.getModel().getValue(F7Number.toLowerCase()).toString())){
                errormsg = String.format(ResManager.loadKDString("%s不能为空。","ReportGenerateEditPlugin_11", "fi-bcm-formplugin", new Object[0]),F7Name);
                break;
            }

        }
        return errormsg;
    }
    /**
     *
     * @param entityList
     * @param nameList
     * @param desqList
     * @param type
     * @param template
     */
    private void initReportNameRuleList(Set<Long> entityList,  List<String> nameList,List<Integer> desqList, String type, DynamicObject template) {
        // Fills the three collections passed in by click. In batch mode the entities come from the
        // "entityList" cache written by closedCallBack; in "generate" mode the entity is the F7
        // value and names are built only when the rule is checked.
        if("batchgenerate".equals(type)){//批量生成
            //取主体
            entityList.addAll((List<Long>) SerializationUtils.fromJsonString(this.getPageCache().get("entityList"), List.class));
            // getReportName writes DSQLIST just before returning, so it must run before the serial
            // list is read from the cache.
            nameList.addAll(this.getReportName(template,entityList));
            desqList.addAll((List<Integer>)SerializationUtils.fromJsonString(this.getPageCache().get(DSQLIST), List.class));
        }else if("generate".equals(type)){//生成维度
            entityList.add( ((DynamicObject) this.getModel().getValue(String.valueOf(ENTITYNAME))).getLong("id"));
            String isuserule = this.getModel().getValue(USERNAMERULE) + "";
            if("true".equals(isuserule)){//使用规则
                nameList.addAll(this.getReportName(template,entityList));
                desqList.addAll((List<Integer>)SerializationUtils.fromJsonString(this.getPageCache().get(DSQLIST), List.class));
            }

        }
    }

    /**
     * Converts the edit checkbox to "1" when true and "0" when false; the argument is unboxed, so
     * it must be non-null.
     */
    private String  BooleantoString(Boolean isEdit){
        String isEditString = "";
        if (isEdit){
            isEditString = "1";
        }else {
            isEditString = "0";
        }
        return isEditString;
    }
    private Long getEPMModel() {
        String selectField = "id";
        QFilter qFilter = new QFilter("shownumber", "=", "you");
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", selectField,
                new QFilter[] { qFilter });
        return model.getLong("id");
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    /**
     *根据模板id反查所属的目录id
     * @param templateId
     * @return
     */
    private DynamicObject getTemplateCataLog(Long templateId){
        // Loads only the catalog field of the template and returns it, or null when the template
        // or its catalog is missing; click then leaves the report's catalog unset.
        String selectField = TEMPLATECATALOG;
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id","=",templateId));
        DynamicObject template = BusinessDataServiceHelper.loadSingle("fidm_template",selectField,qfBuilder.toArray());
        if(template!=null&&template.getDynamicObject(TEMPLATECATALOG)!=null){
            return template.getDynamicObject(TEMPLATECATALOG);
        }else {
            return null;
        }
    }
    /**
     * 初始化F7
     * @param modelId
     * @return
     */
    private Map<String,Set<Long>> initPageTest(Long templateId,Long modelId,String modeltype){

        // Builds a map in the same "id/lowercased number/name/membermodel" key format as
        // TEMPLATEDIMMAP, with empty member sets, for a fixed list of dimension numbers. The list
        // depends on whether modeltype is "1", and the dimension table is chosen by comparing with
        // the EB type.
        Map<String,Set<Long>> templateMap = new HashMap<>(16);
        String selectField = "id,number,name,membermodel";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter(MODELD,"=", modelId));
        List<String> numberList = new ArrayList<>();
        if (modeltype.equals("1")){
            numberList.add("Entity");numberList.add("Scenario");numberList.add("Year");numberList.add("Period");
            numberList.add("Currency");numberList.add("AuditTrail");numberList.add("ChangeType");numberList.add("InternalCompany");
        }else {
            numberList.add("Version");numberList.add("Datatype");numberList.add("Entity");numberList.add("Budgetperiod");
            numberList.add("Currency");numberList.add("ChangeType");numberList.add("InternalCompany");
            numberList.add("Metric");
        }
        qfBuilder.add(new QFilter("number","in",numberList));
        DynamicObject[] dimList = null;
        if(DisModelTypeEnum.EB.getType().equals(modeltype)){
            dimList = BusinessDataServiceHelper.load("epm_dimension",selectField,qfBuilder.toArray());
        }else {
            dimList = BusinessDataServiceHelper.load("bcm_dimension",selectField,qfBuilder.toArray());
        }
        for(DynamicObject dim :dimList){
            String dimId = dim.getString("id");
            String dimNum = dim.getString("number");
            String dimName = dim.getString("name");
            String dimEName = dim.getString("membermodel");
            String dimKey = dimId +"/"+dimNum.toLowerCase()+"/"+dimName+"/"+dimEName;
            Set<Long> memberList = new HashSet<>();
            templateMap.put(dimKey, memberList);
        }
        return templateMap;
    }

    /**
     *报告名称规则处理
     * @param template
     * @param entityList
     * @return
     */
    private List<String> getReportName(DynamicObject template, Set<Long> entityList){
        // For each entity, concatenates the template's "reportnamedefined" rule rows in order into
        // one name. Each row's type is the first three characters of its fieldname, and
        // addBreakCombo appends the row's separator after each segment.
        DynamicObjectCollection  reportNameRule = template.getDynamicObjectCollection("reportnamedefined");
        String modelType = this.getPageCache().get(MODELTYPE);
        Long templateId = template.getLong("id");
        String entityName = getEntityBillNo();
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter(MODELD,"=",modelId));
        qfBuilder.add(new QFilter("id","in", entityList));
        // Entities are loaded from the member tree of the model type and looked up by id below;
        // getDimKey gives the serial key for each one.
        Map<Object, DynamicObject> entityDoc = BusinessDataServiceHelper.loadFromCache(entityName,qfBuilder.toArray());
        List<String> nameList = new ArrayList<>(entityDoc.size());
        List<Integer> dsqList = new ArrayList<>(16);
        for(Long entityId :entityList){
            DynamicObject entity = entityDoc.get(entityId);
            String key = this.getDimKey(entity);
            String result = "";
            for(DynamicObject reportName : reportNameRule){
                String fieldName = reportName.getString("fieldname");
                // The fieldname must have at least three characters; unknown prefixes add nothing
                // to the name.
                String fieldType = fieldName.substring(0,3);
                if("dim".equals(fieldType)){//维度
                    // After the "dim" prefix the text is "membermodel/number_suffix", and only the
                    // part before "_" is used. For example "dimA/period_2" gives the dimension
                    // number "period".
                    String dimInfo = fieldName.substring(3,fieldName.length());
                    String membermodel = dimInfo.split("/")[0];
                    String dimNumber =  dimInfo.split("/")[1];
                    dimNumber = dimNumber.split("_")[0];
                    if(!ENTITYNAME.equals(dimNumber)){//非主体维度
                        String valuetype = reportName.getString("valuetype");//名称/编码
                        // valuetype "1" appends the member number and "2" the member name; other
                        // values add only the separator. Non-entity members are read from the form
                        // field named by the dimension number.
                        if("1".equals(valuetype)){
                            String number = ((DynamicObject)this.getModel().getValue(String.valueOf(dimNumber))).getString("number");
                            result = result + number;
                        }else if("2".equals(valuetype)){
                            String name = ((DynamicObject)this.getModel().getValue(String.valueOf(dimNumber))).getString("name");
                            result = result + name;
                        }
                    }else {//主体维度
                        String valuetype = reportName.getString("valuetype");
                        if("1".equals(valuetype)){
                            String number = entity.getString("number");
                            result = result + number;
                        }else if("2".equals(valuetype)){
                            String name = entity.getString("name");
                            result = result + name;
                        }
                    }
                    result = addBreakCombo(result,reportName);
                }else if("val".equals(fieldType)){//自定义文本
                    String value = reportName.getString("value");
                    result = result + value;
                    result = addBreakCombo(result,reportName);
                }else if("dsq".equals(fieldType)){//获取业务元素组合流水
                    //流水按维度key缓存，首次取已有报告的最大流水加一，之后每次递增
                    int dsq = 1;
                    Map<String,Integer> dsqMap = new HashMap<>(16);
                    if(this.getPageCache().get(DSQ) == null){
                        dsq = getCurrentdsq(templateId, modelType, entity.getLong("id"), key, dsqMap);
                    }else {
                       dsqMap.putAll((Map<String,Integer>)SerializationUtils.fromJsonString(this.getPageCache().get(DSQ),Map.class));
                        if(dsqMap.get(key) == null){
                            dsq = getCurrentdsq(templateId, modelType, entity.getLong("id"), key, dsqMap);
                        }else {
                            dsq = dsqMap.get(key);
                        }
                    }
                    result = result + dsq;
                    dsqList.add(dsq);
                    dsq ++ ;
                    dsqMap.put(key,dsq);
                    this.getPageCache().put(DSQ,  SerializationUtils.<Map>toJsonString(dsqMap));
                    result = addBreakCombo(result,reportName);
                }else if("dat".equals(fieldType)){//日期
                    String valuetype = reportName.getString("valuetype");
                    String date = DateTimeUtils.format(new Date(), "yyyy-MM-dd");
                    String[] datesplit = date.split("-");
                    String day =  datesplit[2];
                    String month =  datesplit[1];
                    String year = datesplit[0];
                    if("3".equals(valuetype)){
                        result = result + day;
                    }else if("4".equals(valuetype)){
                        result = result + month + day;
                    }else if("5".equals(valuetype)){
                        result = result + year + month + day;
                    }
                    result = addBreakCombo(result,reportName);
                }else if("tna".equals(fieldType)){//模板名称
                    result = result + template.getString(NAME);
                    result = addBreakCombo(result,reportName);
                }else if("tnm".equals(fieldType)){//模板编码
                    result = result + template.getString("number");
                    result = addBreakCombo(result,reportName);
                }
            }
            // An empty result is not added, so only non-empty names are returned.
            if(!StringUtil.isEmptyString(result)){
                nameList.add(result);
            }
        }
        // Names are made unique against reports already stored before the serials are cached for
        // initReportNameRuleList.
        adjustSameReportName(templateId, entityList, nameList);
        this.getPageCache().put(DSQLIST,  SerializationUtils.<List>toJsonString(dsqList));
        return nameList;
    }

    /**
     * 生成报告重名处理：名称XX,若重名备末尾加(1)、(2)、(3)...命名
     * @param templateId  模板id
     * @param entityList  实体ID
     * @param nameList 名称集合
     */
    private void adjustSameReportName(Long templateId, Set<Long> entityList, List<String> nameList) {
        // Compares each generated name only with existing names of the same entity under the same
        // template and period filter. While the name is taken it adds "(n)", replacing the suffix
        // from the last "(" on later passes. Example: with "R" and "R(1)" existing, "R" becomes
        // "R(1)" and then "R(2)".
        if (nameList.size() != 0) {
            // 同一报告包、报告模板下的所有报告名称
            Map<Long, List<String>> reportNameByPackage = getExistReportWithPackage(templateId, entityList);
            int listIndex = 0;
            // Iterates the same entity set that built nameList, so listIndex pairs each name with
            // its entity.
            for(Long entityId : entityList) {
                StringBuilder reportName = new StringBuilder(nameList.get(listIndex));
                List<String> reportNameListInPackage = reportNameByPackage.get(entityId);
                if (reportNameListInPackage == null) {
                    reportNameListInPackage = new ArrayList<>(16);
                }
                int nameSuffixDesq = 1;// 报告名称如果重名，末尾添加流水
                while(reportNameListInPackage.contains(reportName.toString())) {
                    if (nameSuffixDesq == 1) {
                        reportName.append("(");
                        reportName.append(nameSuffixDesq++);
                        reportName.append(")");
                    }else {// XX(1),XX(2)...
                        reportName.replace(reportName.lastIndexOf("("),reportName.length(),"(" + nameSuffixDesq + ")");
                        nameSuffixDesq++;
                    }
                }
                nameList.set(listIndex++, reportName.toString());
            }
        }
    }

    /**
     * 获取同一报告包、报告模板下所有主体种报告名称
     * @return <主体id,List<报告名称>> 主体维度key与报告名称列表
     */
    private Map<Long,List<String>> getExistReportWithPackage(Long templateId,Set<Long> entityList) {
        // Groups existing report names by entity; a model type of "1" reads bcmentity, any other
        // reads epmentity.
        String modelType = this.getPageCache().get(MODELTYPE);
        QFBuilder reportFilter = getReportFilter(templateId, entityList);
        String selectField = "name,bcmentity,epmentity";
        DynamicObjectCollection reportDoc = QueryServiceHelper.query("fidm_report" ,selectField,reportFilter.toArray());
        Map<Long,List<String>> reportMap = new HashMap<>(16);
        for (DynamicObject report : reportDoc) {
            Long entityId = "1".equals(modelType) ? report.getLong("bcmentity") : report.getLong("epmentity");
            String reportName = report.getString(NAME);
            // 添加主体ID与报告名称
            if (reportMap.get(entityId) == null) {
                List<String> reportNameList = new ArrayList<>(16);
                reportNameList.add(reportName);
                reportMap.put(entityId,reportNameList);
            }else {
                List<String> reportNameList = reportMap.get(entityId);
                reportNameList.add(reportName);
            }
        }
        return reportMap;
    }

    /**
     * 构造生成报告过滤条件
     * @return 报告过滤条件
     */
    private QFBuilder getReportFilter(Long templateId,Set<Long> entityList) {
        // EB models filter by budget period, version and epmentity; other models filter by year,
        // period and bcmentity. Both add the template and the disclosure model id cached under
        // "dmmodel".
        String modelType = this.getPageCache().get(MODELTYPE);
        QFBuilder reportFilter = new QFBuilder();
        if (DisModelTypeEnum.EB.getType().equals(modelType)){
            Long budgetPeriodId = ((DynamicObject) this.getModel().getValue("budgetPeriod")).getLong("id");
            Long versionId = ((DynamicObject) this.getModel().getValue("version")).getLong("id");
            reportFilter.add(new QFilter("version","=",versionId));
            reportFilter.add(new QFilter("budgetperiod","=",budgetPeriodId));
            reportFilter.add(new QFilter("epmentity","in",entityList));
        }else {
            Long fyId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
            Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
            reportFilter.add(new QFilter(BCMFY,"=",fyId));
            reportFilter.add(new QFilter(BCMPERIOD,"=",periodId));
            reportFilter.add(new QFilter(BCMENTITY,"in",entityList));
        }
        reportFilter.add("template","=",templateId);
        reportFilter.add(MODELD,"=",LongUtil.toLong(this.getPageCache().get("dmmodel")));
        return reportFilter;
    }

    /**
     * Chooses the entity member tree to load from: the EPM tree for EB models, otherwise the BCM
     * tree.
     */
    private String getEntityBillNo(){
        String modelType = this.getPageCache().get(MODELTYPE);
        String entityName = "bcm_entitymembertree";
        if (DisModelTypeEnum.EB.getType().equals(modelType)){
            entityName ="epm_entitymembertree";
        }
        return entityName;
    }
    /**
     * Builds the serial key "entityId/budgetPeriodId/versionId" for EB models or
     * "entityId/yearId/periodId" otherwise; getCurrentdsq reads parts 1 and 2 back as the period
     * filters.
     */
    private String getDimKey(DynamicObject entity){
        String modelType = this.getPageCache().get(MODELTYPE);
        String dimKey = "";
        if (DisModelTypeEnum.EB.getType().equals(modelType)){
            Long budgetPeriodId = ((DynamicObject) this.getModel().getValue("budgetPeriod")).getLong("id");
            Long versionId = ((DynamicObject) this.getModel().getValue("version")).getLong("id");
            dimKey = entity.getString("id")+ "/"+String.valueOf(budgetPeriodId)+ "/"+String.valueOf(versionId);
        }else {
            Long fyId = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
            Long periodId = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
            dimKey = entity.getString("id")+ "/"+String.valueOf(fyId)+ "/"+String.valueOf(periodId);
        }
        return dimKey;
    }

    /**
     * 连接字段之间的添加分隔符
     * @param result
     * @param reportName
     * @return
     */
    private String addBreakCombo(String result, DynamicObject reportName){
        // Appends "-" for "1", "." for "2" and a space for "3"; "4" and any other value add
        // nothing. Switching on a String requires breakcombo to be non-null.
        String breakcombo = reportName.getString("breakcombo");
        //分隔符判断切换
        switch (breakcombo){
            case "1":{//短横线
                result = result + "-";
                break;
            }
            case "2":{//点
                result = result + ".";
                break;
            }
            case "3":{//空格
                result = result + " ";
                break;
            }
            case "4":{//无
            }
            default:
        }
        return result;
    }

    /**获取当前极值维度，报告模板下的报告流水
     *
     * @param templateId  报告模板ID
     * @param modelType 体系类型
     * @param entityId 主体维度
     * @param key 维度值
     * @param dsqMap 记录流水字典
     * @return
     */
    private int getCurrentdsq(Long templateId, String modelType,  Long entityId,String key,Map<String,Integer> dsqMap){
        // Finds the highest desq among stored reports with this template, entity and the two
        // period ids parsed from the key, then records and returns that value plus one. With no
        // matching reports the result is 1.
        String[] dimsplit = key.split("/");
        QFBuilder qfBuilder = new QFBuilder();
        if (DisModelTypeEnum.EB.getType().equals(modelType)){
            Long budgetPeriodId = LongUtil.toLong(dimsplit[1]);
            Long versionId = LongUtil.toLong(dimsplit[2]);
            qfBuilder.add(new QFilter("budgetPeriod","=",budgetPeriodId));
            qfBuilder.add(new QFilter(EPMENTITY,"=",entityId));
            qfBuilder.add(new QFilter(VERSION,"=",versionId));
        }else {
            Long fyId = LongUtil.toLong(dimsplit[1]);
            Long periodId = LongUtil.toLong(dimsplit[2]);
            qfBuilder.add(new QFilter(BCMFY,"=",fyId));
            qfBuilder.add(new QFilter(BCMENTITY,"=",entityId));
            qfBuilder.add(new QFilter(BCMPERIOD,"=",periodId));
        }
        qfBuilder.add(new QFilter("template","=",templateId));
        String selectField = "name,desq";
        DynamicObjectCollection reportList = QueryServiceHelper.query("fidm_report" ,selectField,qfBuilder.toArray());
        int dsq = 0;
        for(DynamicObject report : reportList  ){
            if (report.getInt("desq")>= dsq ){
                dsq = report.getInt("desq");
            }
        }
        dsqMap.put(key,dsq+1);
        return dsq+1;
    }

    /**
     * 实体密集型f7点击事件
     */
    private void showMulTiF7() {
        // Opens the multi-member dialog modally for the cached entity dimension; the "multiF7"
        // action id lets closedCallBack pick out its result.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("fidm_multimember");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("dimensionid", this.getPageCache().get("multiF7dimId"));
        para.setCustomParam(MODELTYPE, this.getPageCache().get(MODELTYPE));
        para.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "multiF7");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * 实体密集型回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles only the "multiF7" dialog when it returns a map with "okbtn" equal to "true".
        // Each returned row gives a display name (mname1), a range code (filltypevalue1) and a
        // member id (mid1), and all are expanded into entity ids.
        super.closedCallBack(evt);
        if("multiF7".equals(evt.getActionId()) && evt.getReturnData() != null && evt.getReturnData() instanceof Map){
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if("true".equals(returnData.get("okbtn"))){
                DynamicObjectCollection entityDoc = (DynamicObjectCollection) returnData.get("doc");
                StringBuilder displayTest = new StringBuilder();
                String modelType = this.getPageCache().get(MODELTYPE);
                Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
                String entityName = "bcm_entitymembertree";
                if (DisModelTypeEnum.EB.getType().equals(modelType)){
                    entityName ="epm_entitymembertree";
                }
                Set<Long> entityList = new HashSet<>(16);
                for (DynamicObject entity : entityDoc) {
                    displayTest.append(entity.getString("mname1"));
                    displayTest.append(",");
                    int range = entity.getInt("filltypevalue1");
                    Long memberId = entity.getLong("mid1");
                    String name = entity.getString("mnum1");
                    // EB models expand the range locally through the dialog's "relationMap"; other
                    // models query the member detail helper by range in the entity tree.
                    if (DisModelTypeEnum.EB.getType().equals(modelType)){//预算主体有差异
                        LinkedHashMap<String, List<Long>> relationMap =
                                (LinkedHashMap<String, List<Long>>) returnData.get("relationMap");
                        entityList.addAll(
                                getIdByRange(relationMap,range, memberId));
                    }else {
                        entityList.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityName,memberId,range, String.valueOf(modelId),DetailTypeEnum.OTHERS));
                    }
                }
                // The expanded ids are cached for initReportNameRuleList, and the joined display
                // names (trailing comma removed) are shown in the entity text field.
                this.getPageCache().put("entityList",  SerializationUtils.<List>toJsonString(entityList));
                if(!StringUtil.isEmptyString(displayTest.toString())){
                    String substring = displayTest.substring(0, displayTest.length() - 1);
                    this.getModel().setValue(ENTITYNAME,  substring);
                }

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if(USERNAMERULE.equals(propertyName)){
            String isuserule = this.getModel().getValue(USERNAMERULE) + "";
            if("true".equals(isuserule)){//生成名称规则方式
                this.getModel().setValue(REPORTNAME, ResManager.loadKDString("名称生成规则",
                        "ReportGenerateEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
                this.getView().setEnable(false, new String[]{REPORTNAME});
            }else if("false".equals(isuserule)){//手写方式
                this.getModel().setValue(REPORTNAME, null);
                this.getView().setEnable(true, new String[]{REPORTNAME});
            }

        }
    }

    /**根据维度树记录的范围数据以及范围值和当前维度获取符合条件的业务主体
     * @param relationMap 存放维度树关系的数据，key 维度成员ID，value 该维度成员的子成员ID（包含子成员）
     * @param range 范围值(10 当前维度成员，20 下一级，30 本级和下一级，40 所有下级，50 当前和所有下级，60同级(不一样)，70同级(一样)，90末级)
     * @param memberId 当前维度成员ID
     *
     * @return Set<Long> 最终的结果维度成员ID集
     */
    private Set<Long> getIdByRange(LinkedHashMap<String, List<Long>> relationMap, int range, Long memberId) {
        // Expands a member into ids by range code using relationMap (parent id string to child
        // ids). For example, with {"1":[2,3],"2":[4]} and member 1: 20 gives {2,3}, 40 gives
        // {2,3,4}, 90 gives {3,4} and 110 gives {2}. Unlisted codes give an empty set.
        Set<Long> ids = new HashSet<>(16);
        String meberIdStr = String.valueOf(memberId);
        switch (range){
            case 10://当前维度成员
                ids.add(memberId);
                break;
            case 20://下一级
                if(relationMap.get(meberIdStr) !=null){
                    ids.addAll(relationMap.get(meberIdStr));
                }
                break;
            case 30://本级和下一级
                if(relationMap.get(meberIdStr) !=null){
                    ids.addAll(relationMap.get(meberIdStr));
                }
                ids.add(memberId);
                break;
            case 40://所有下级
                ids.addAll(findChildNode(relationMap, memberId));
                break;
            case 50://当前和所有下级
                ids.addAll(findChildNode(relationMap, memberId));
                ids.add(memberId);
                break;
            // Code 60 returns the siblings without the member itself, while 70 keeps it.
            case 60://同级(不一样)
                ids.addAll(findBrotherNode(relationMap,memberId));
                if(ids != null){
                    ids.remove(memberId);
                }
                break;
            case 70://同级(一样)
                ids.addAll(findBrotherNode(relationMap,memberId));
                break;
            // Code 90 keeps only descendants that have no entry in relationMap; code 110 keeps
            // only those that have one.
            case 90://末级
                ids.addAll(findChildNode(relationMap, memberId));
                Iterator it = ids.iterator();
                while(it.hasNext()){
                    if(relationMap.get(String.valueOf(it.next())) != null){
                        it.remove();
                    }
                }
                break;
            case 110://含非末级
                ids.addAll(findChildNode(relationMap, memberId));
                Iterator iterator = ids.iterator();
                while(iterator.hasNext()){
                    if(relationMap.get(String.valueOf(iterator.next())) == null){
                        iterator.remove();
                    }
                }
                break;
            default:
                break;
        }
        return ids;
    }

    /**查询子节点
     * 广度优先约束实现：
     * 约定：要查找某节点下所有子节点
     * 1.便利所有子节点，记为【备查集】Set children；
     * 2.遍历【备查集】Set children，找到所有子节点，合并入子节点集合res
     * 3.如果和不为空，重复步骤2.3，否则，返回结果集
     *
     * @param relationMap 存放维度树关系的数据，key 维度成员ID，value 该维度成员的子成员ID（包含子成员）
     * @param memberId 当前维度成员ID
     *
     * @return Set<Long> 最终的结果维度成员ID集
     */
    private Set<Long> findChildNode(LinkedHashMap<String, List<Long>> relationMap, Long memberId) {
        // Walks the tree level by level: each pass collects the children of every id in the
        // current level into result, then uses them as the next level, ending when a level has no
        // children. With {"1":[2,3],"2":[4]} and member 1 the result is {2,3,4}, excluding the
        // member itself.
        String memberStr = String.valueOf(memberId);
        Set<Long> result = new HashSet<>(16);//最终所有的子节点
        Set<Long> children = new HashSet<>(16);//子节点
        if(relationMap.get(memberStr) !=null){
            children.addAll(relationMap.get(memberStr));
        }
        //子节点的子节点
        Set<Long> grandChildren = new HashSet<>(16);
        if(children != null){
            result.addAll(children);
        }
        /**广度优先第二步到第三步*/
        while(children != null && children.size() != 0){
            for(Long memid :children){
                if (relationMap.get(String.valueOf(memid))!=null){
                    grandChildren.addAll(relationMap.get(String.valueOf(memid)));
                }
            }
            if(grandChildren != null){
                result.addAll(grandChildren);
            }
            children.clear();
            if(grandChildren != null){
                children.addAll(grandChildren);
            }
            grandChildren.clear();
        }
        return result;
    }

    /**根据维度树记录的范围数据以及范围值获取同级维度
     * @param relationMap 存放维度树关系的数据，key 维度成员ID，value 该维度成员的子成员ID（包含子成员）
     * @param memberId 当前维度成员ID
     *
     * @return Set<Long> 最终的结果维度成员ID集
     */
    private Set<Long> findBrotherNode(LinkedHashMap<String, List<Long>> relationMap,Long memberId){
        // Returns the children list of the first parent in relationMap order whose list contains
        // the member, including the member itself; a member found in no list gives an empty set.
        Set<Long> ids = new HashSet<>(16);
        for(Map.Entry entry : relationMap.entrySet()){
            List<Long> chiIds = (List<Long>)entry.getValue();
            if(chiIds.contains(memberId)){
                ids.addAll(chiIds);
                break;
            }
        }
        return ids;
    }

}
