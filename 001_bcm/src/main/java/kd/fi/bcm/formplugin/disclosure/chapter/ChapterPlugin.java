/*
 * Drives the form that creates, edits or "saveas"-copies a disclosure chapter for one model.
 * Custom form parameters decide the mode: "saveas" shows the required group field and pre-fills
 * basic data from the source chapter, while a normal add shows the import-chapter picker and may
 * preset a template. Before saving, the number is checked for format and uniqueness, the
 * read/write permission is checked, and new records get the next sequence. After a successful
 * save, chapter content is copied from the source chapter, the permission class is stored in a
 * transaction, and the new id is returned to the parent view before the form closes.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.disclosure.template.DiscTemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 披露：章节与报表页面表单插件
 *
 */
public class ChapterPlugin extends AbstractBaseBasicPlugIn {

    /**
     * Custom parameter key carrying the group id; beforeAdd reads it together with the model and
     * template ids.
     */
    private static final String PARAM_GROUPID = "KEY_GROUP_ID";
    private static final String MODEL = "model";
    private static final String TEMPLATE = "template";
    private static final String GROUP = "group";
    private static final String SEQUENCE = "sequence";
    private static final String PERMCLASS = "permclass";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String CTL_IMPORT_CHAPTER = "ctl_import_chapter";
    /**
     * Same key as GROUP, used here as a control key, so the group field and the group picker share
     * one name.
     */
    private static final String CTL_GROUP = "group";
    private static final String PARAM_CHAPTER_OPERATE = "chapter_operate";
    private static final String PARAM_CHAPTER_ID = "chapterId";

    @Override
    protected IDataModel getModel() {
        return super.getModel();
    }

    @Override
    public void registerListener(EventObject e) {
        // The model id is taken from the custom parameter first, and from the bound model field
        // only as a fallback.
        Long modelId = getParamModelId();
        // 如果没取到，从模型里面找
        if (modelId == null && getModel().getValue(MODEL) instanceof DynamicObject) {
            modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
        }
        // The permission-class picker is filtered by model only when a model id was found; without
        // one, no filter is set.
        if (Objects.nonNull(modelId)) {
            PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl(PERMCLASS), modelId,
                    FIDMMODEL, ApplicationTypeEnum.FIDM.getAppnum());
        }
        // Both pickers route their F7 events to beforeF7Select, which filters their lists by
        // model.
        BasedataEdit datasetBasedata_model = (BasedataEdit)getControl(CTL_IMPORT_CHAPTER);
        if(datasetBasedata_model != null){
            datasetBasedata_model.addBeforeF7SelectListener(this);
        }
        BasedataEdit datasetBaseGroup_model = (BasedataEdit)getControl(CTL_GROUP);
        if(datasetBaseGroup_model != null){
            datasetBaseGroup_model.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = getParamModelId();
        if( Objects.nonNull(modelId) ) {
            setValue(MODEL, modelId);
        }
        // An empty message means the user may edit; otherwise a tip is shown, but the form still
        // opens.
        String msg = checkChapterPerm();
        if (!StringUtil.isEmptyString(msg)) {
            getView().showTipNotification(msg);
        }
        //根据模型找到章节导航的根
        DynamicObject root = DesignChapterHelper.getAndCreateChapterCatalogRoot(getModelId());
        //章节的相关操作 由"另存为"打开的窗口，显示所属组并设为必录，基本信息取自原章节
        String chapterOperate = (String) getFormCustomParam(PARAM_CHAPTER_OPERATE);
        // In "saveas" mode, number, name and url come from the source chapter. Template and import
        // chapter are set to 0 and status to "C", and the group defaults to the model's chapter
        // catalog root, which the user must confirm because the field is required.
        if("saveas".equals(chapterOperate)){
            getView().setVisible(true, CTL_GROUP);
            getView().setVisible(false, CTL_IMPORT_CHAPTER);
            BasedataEdit basedataEdit = (BasedataEdit)getControl(CTL_GROUP);
            basedataEdit.setMustInput(true);
            Long chapterId = (Long) getFormCustomParam(PARAM_CHAPTER_ID);
            if(Objects.nonNull(chapterId)){
                DynamicObject chapterDyn = DesignChapterHelper.getChapterInfo(chapterId);
                String number = chapterDyn.getString("number");
                String name = chapterDyn.getString("name");
                String url = chapterDyn.getString("url");
                setValue("number", number);
                setValue("name", name);
                setValue("url", url);
                setValue(TEMPLATE, 0);
                setValue("status", "C");
                setValue(CTL_IMPORT_CHAPTER, 0);
                if(root != null){
                    setValue(CTL_GROUP, root.getLong("id"));
                }
            }
        } else {
            // A normal add keeps the group hidden and lets the user pick a chapter to import from;
            // a passed template id is preset.
            Long templateId = (Long) getFormCustomParam("templateId");
            if( Objects.nonNull(templateId) ) {
                setValue(TEMPLATE, templateId);
            }
            getView().setVisible(false, CTL_GROUP);
            getView().setVisible(true, CTL_IMPORT_CHAPTER);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        //报表复制基本信息时编码只读
        Object isReportChapterBaseInfo = getFormCustomParam("isReportChapterBaseInfo");
        // Any non-null value of this parameter disables the number field; its content is not
        // checked.
        if(Objects.nonNull(isReportChapterBaseInfo)) {
            getView().setEnable(false, "number");
        }
        //章节的相关操作 由"另存为"打开的窗口，显示所属组并设为必录
        String chapterOperate = (String) getFormCustomParam(PARAM_CHAPTER_OPERATE);
        if("saveas".equals(chapterOperate)){
            getView().setVisible(true, CTL_GROUP);
            getView().setVisible(false, CTL_IMPORT_CHAPTER);
            BasedataEdit basedataEdit = (BasedataEdit)getControl(CTL_GROUP);
            basedataEdit.setMustInput(true);
        } else {
            // Outside "saveas", both the group and the import-chapter fields stay hidden when an
            // existing record is loaded.
            getView().setVisible(false, CTL_GROUP);
            getView().setVisible(false, CTL_IMPORT_CHAPTER);
        }
    }
    /**
     * Accepts the model id as an Integer or a Long. An Integer such as 5 is widened to 5L, a
     * missing parameter gives null, and any other type fails the cast.
     */
    private Long getParamModelId() {
        Object temp = getFormCustomParam("KEY_MODEL_ID");
        Long modelId = null;
        if (temp instanceof Integer) {
            modelId = ((Integer) temp).longValue();
        } else {
            modelId = (Long)temp;
        }
        return modelId;
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * 保存成功后复制章节数据、保存权限控制字段并关闭页面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult() != null && e.getOperationResult().isSuccess();
        // Runs only after a Save whose operation result exists and reports success; failed or
        // other operations leave the form open.
        if(e.getSource()instanceof Save && isSuccess){
            Long curCharpterId = LongUtil.toLong(getValue("id"));
            //新增时将原章节的数据复制到当前章节中
            if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                String chapterOperate = (String) getFormCustomParam(PARAM_CHAPTER_OPERATE);
                if("saveas".equals(chapterOperate)){
                    Long oldChapterId = (Long) getFormCustomParam(PARAM_CHAPTER_ID);
                    if (Objects.nonNull(oldChapterId)) {
                        DiscTemplateUtil.copyChapter(oldChapterId, curCharpterId);
                    }
                } else {
                    Object oldChapterId = getModel().getValue(CTL_IMPORT_CHAPTER);
                    if (Objects.nonNull(oldChapterId)) {
                        DiscTemplateUtil.copyChapter(((DynamicObject)oldChapterId).getLong("id"), curCharpterId);
                    }
                }
            }
            // Permission data is saved after the copy, then the saved id is handed back to the
            // parent view before the form closes.
            savePermClass();
            getView().returnDataToParent(getModel().getDataEntity().getLong("id"));
            getView().close();
        }
    }

    /**
     * 操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter parameter = getView().getFormShowParameter();
        if (args.getSource() instanceof Save) {
            // 校验编码格式及是否重复
            if (!validateNumber()) {
                args.setCancel(true);
                return;
            }
            //校验是否具备该章节的操作权限（只读权限不可修改）
            String msg = checkChapterPerm();
            if (!StringUtil.isEmptyString(msg)) {
                getView().showTipNotification(msg);
                args.setCancel(true);
                return;
            }
            //新增章节时，先根据模型和模板查询出最大序号+1为章节序号
            if (!OperationStatus.EDIT.equals(parameter.getStatus())) {
                beforeAdd();
            }
        }
    }

    /**
     * 章节新增之前，设置章节的顺序
     * 查询同模型同模板下的最大序号+1
     */
    private void beforeAdd(){
        // Model, template and group ids come from custom parameters, not from the bound fields.
        Long modelId = getParamModelId();
        Long templateId = (Long) getFormCustomParam("templateId");
        Long groupId = (Long) getFormCustomParam(PARAM_GROUPID);
        int sequence = getCurNodeSequence(modelId,templateId,groupId);
        setValue(SEQUENCE, sequence);
    }

    /**
     * 查询新增时要使用的序号
     * @return 序号
     */
    private int getCurNodeSequence(Long modelId, Long templateId, Long groupId){
        // A missing model or template id is replaced by 0 in the filter, so such a chapter is
        // numbered among records stored with 0.
        QFilter filter = new QFilter(MODEL,QCP.equals,Objects.nonNull(modelId)?modelId:0);
        filter.and(new QFilter(TEMPLATE,QCP.equals,Objects.nonNull(templateId)?templateId:0));

        // Fetches one row, sorted by sequence descending, so it holds the current maximum. If the
        // maximum is 7, the new chapter gets 8.
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), "fidm_chapter", SEQUENCE,
                new QFilter[]{filter}, "sequence desc", 1);
        //查询不到已有章节时序号从1开始
        if(CollectionUtils.isEmpty(list)) {
            return 1;
        }
        DynamicObject maxSeqDynObj = list.iterator().next();

        return maxSeqDynObj.getInt(SEQUENCE) + 1;
    }

    /**
     * 保存权限控制字段
     */
    private void savePermClass() {
        // Saving happens inside a required transaction. On any exception the error text is shown
        // and the transaction is marked for rollback instead of rethrown, so the form still
        // closes.
        try(TXHandle tx = TX.required()){//开启事务
            try{
                PermClassEntityHelper.savePermClass(getModel().getDataEntity(), FIDMMODEL);
            }catch (Exception ex){
                this.getView().showErrorNotification(ex.getMessage());
                tx.markRollback();
            }
        }
    }
    

    /**
     * 验证编码格式及是否已存在
     * @return true-可提交,保存 false-不能提交保存
     */
    private boolean validateNumber() {
        String number = (String) getValue("number");
        //校验编码格式
        if (StringUtils.isNotEmpty(number)) {
            // Allows only ASCII letters, digits, '-', '_' and '.', with no leading underscore. For
            // example, "A-01.2" passes.
            String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(number);
            String showMsg = String.format(ResManager.loadKDString(
                    "%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "ChapterPlugin_1", "fi-bcm-formplugin", new Object[]{}), number);
            if (!matcher.matches()){
                getView().showTipNotification(showMsg);
                return false;
            } else if(number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                //若界面输入特殊校验
                getView().showTipNotification(showMsg);
                return false;
            }
        }
        //获取当前主键id
        Long pkId = null;
        // The primary key exists only when the form was opened as a bill. It is used to leave the
        // record itself out of the duplicate count when editing.
        if(getView().getFormShowParameter() instanceof BillShowParameter){
            pkId = (Long)((BillShowParameter)getView().getFormShowParameter()).getPkId();
        }

        //获取模型等字段信息
        Long modelId = ((DynamicObject)getValue(MODEL)).getLong("id");

        String chapterOperate = (String) getFormCustomParam(PARAM_CHAPTER_OPERATE);
        //由按钮【另存为】打开
        if("saveas".equals(chapterOperate)){
            //校验条件：是否同模型、所属组不为0、是否同编码
            QFilter filter = new QFilter(MODEL,QCP.equals,Objects.nonNull(modelId)?modelId:0);
            filter.and(GROUP, QCP.not_equals,0);
            filter.and(new QFilter("number",QCP.equals,number));
            if(Objects.nonNull(pkId)) {
                filter.and("id", QCP.not_equals, pkId);
            }
            int count = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num",
                    new QFilter[]{filter}).getInt("num");
            if (count > 0) {
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("%s: “编码” 已存在。", "ChapterPlugin_0", "fi-bcm-formplugin", new Object[]{}), number));
                return false;
            }
        } else {
            //报表复制基本信息时不校验编码重复
            Object isReportChapterBaseInfo = getFormCustomParam("isReportChapterBaseInfo");
            // Copies of report basic info skip the duplicate check completely, although the format
            // check above still applies.
            if(Objects.nonNull(isReportChapterBaseInfo)) {
                return true;
            }
            //正常由【新增】打开
            //获取模板等字段信息
            DynamicObject templateDyn = (DynamicObject)getValue(TEMPLATE);
            Long templateId = Objects.nonNull(templateDyn)?templateDyn.getLong("id"):null;
            //校验条件：是否同模型、是否同模板、是否同编码
            QFilter filter = new QFilter(MODEL,QCP.equals,Objects.nonNull(modelId)?modelId: 0);
            filter.and(new QFilter(TEMPLATE,QCP.equals,Objects.nonNull(templateId) ? templateId : 0));
            filter.and(new QFilter("number",QCP.equals,number));
            if(Objects.nonNull(pkId)) {
                filter.and("id", QCP.not_equals, pkId);
            }
            int count = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num",
                    new QFilter[]{filter}).getInt("num");
            if (count > 0) {
                getView().showTipNotification(String
                        .format(ResManager.loadKDString("%s: “编码” 已存在。", "ChapterPlugin_0", "fi-bcm-formplugin", new Object[]{}), number));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验章节读写权限，perm为2时表示无读写权限
     * @return 消息
     */
    private String checkChapterPerm() {
        String perm = (String)getView().getFormShowParameter().getCustomParam("perm");
        String msg = "";
        // Only the exact string "2" denies access. A null or any other value returns an empty
        // message, which callers treat as permitted.
        if(StringUtil.equals("2", perm)){
            msg = ResManager.loadKDString("您没有该章节的读写权限。", "ReportEditPlgin_19", "fi-bcm-formplugin", new Object[0]);
        }
        return msg;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The import picker lists only model chapters with template 0 and a non-zero group, which
        // leaves out catalog nodes. Its tree pane is filtered by the same model.
        if(CTL_IMPORT_CHAPTER.equals(key)){
            Long modelId = getParamModelId();
            //过滤掉目录
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(new QFilter(MODEL, QFilter.equals,modelId));
            filterList.add(new QFilter(TEMPLATE, QFilter.equals,0));
            filterList.add(new QFilter(GROUP, QFilter.not_equals,0));
            evt.setCustomQFilters(filterList);
            //树形结构按模型过滤
            List<QFilter> filterList2 = new ArrayList<>(1);
            filterList2.add(new QFilter(MODEL, QFilter.equals,modelId));
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        } else if (CTL_GROUP.equals(key)) {
            // The group picker and its tree are both limited to the current model, with no
            // template or group condition.
            Long modelId = getParamModelId();
            //按模型过滤
            List<QFilter> filterList = new ArrayList<>(1);
            filterList.add(new QFilter(MODEL, QFilter.equals,modelId));
            evt.setCustomQFilters(filterList);
            List<QFilter> filterList2 = new ArrayList<>(1);
            filterList2.add(new QFilter(MODEL, QFilter.equals,modelId));
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getTreeFilterParameter().setQFilters(filterList2);
        }
    }

}
