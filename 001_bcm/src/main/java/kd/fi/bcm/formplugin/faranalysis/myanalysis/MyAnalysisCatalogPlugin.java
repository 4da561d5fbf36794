/*
 * Edits one node of the far_myanalysiscatalog tree and its permission class. A new node takes its
 * model and parent from the form's custom parameters and gets a sequence one higher than the
 * largest among its siblings. On an existing node with no parent, the name and number fields are
 * locked. Save is cancelled when the number fails isValidNumber; otherwise status is set to C.
 * After a successful save, afterDoOperation links the permission class to the saved id, returns
 * the saved ids to the parent and closes the form.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

public class MyAnalysisCatalogPlugin extends AbstractBasePlugIn {
    private static final String MODEL = "model";
    private static final String PARENT = "parent";
    private final static String SEQUENCE = "sequence";
    private final static String ENTITY_NAME = "far_myanalysiscatalog";
    private final static String FIDMMODEL = "fidmmodel";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // 权限
        super.registerListener(e);
        // getModelId yields the raw custom parameter, so it is converted with LongUtil.toLong
        // here.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), LongUtil.toLong(getModelId()), FIDMMODEL,
                this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void afterLoadData(EventObject e) {
        PermClassEntityHelper.loadPermClass(getModel(), this.getModelId(), false);
        // Loading the permission class sets a model value, so the changed flag is cleared
        // afterwards to keep that load from counting as an unsaved edit.
        getModel().setDataChanged(false);
        Object parentNode = getModel().getValue(PARENT);
        // A node with no parent is treated as the root, and its name and number are kept
        // read-only.
        if (Objects.isNull(parentNode)) {
            this.getView().setEnable(false, new String[]{"name"});
            this.getView().setEnable(false, new String[]{"number"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objModel = map.get(MyAnalysisCatalogPlugin.MODEL);
        Object objParent = map.get(MyAnalysisCatalogPlugin.PARENT);
        getModel().setValue(MyAnalysisCatalogPlugin.MODEL, objModel);
        getModel().setValue(PARENT, objParent);

        // Both the model and parent parameters must be present and numeric, because they are
        // converted with toString and then Long.valueOf. For example, siblings with sequences 1, 2
        // and 5 give this node 6.
        int seq = getCurNodeSequence(map.get(MyAnalysisCatalogPlugin.MODEL).toString(), map.get(PARENT).toString());
        //获取当前节点的最大值
        getModel().setValue(MyAnalysisCatalogPlugin.SEQUENCE, seq);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
            //获取编码，验证编码规则
            Object number = this.getModel().getValue("number");
            if(!isValidNumber((String)number)){
                this.getView().showTipNotification(
                        ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线、半角下划线，不可以小数点、半角横线和下划线开头，小数点不可连续。",
                                "MyAnalysisListPlugin_16", "fi-bcm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The status is set only once the number has passed validation, since a failed check
            // returns early.
            this.getModel().setValue("status", "C");// 保存时设置状态
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().isSuccess();
        // 保存权限类
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        this.getModel().getValue("number");
        this.getModel().getValue("name");
        if (e.getSource() instanceof Save && isSuccess) {
            // ids.get(0) is the first saved primary key. The show parameter's status tells
            // saveDiscPermClass whether the node was added or edited.
            PermClassEntityHelper.saveDiscPermClass(getModel(), this.getCatalogEntity(), LongUtil.toLong(ids.get(0)),
                    LongUtil.toLong(this.getModelId()), status, FIDMMODEL, this.getView().getFormShowParameter().getAppId());
            //刷新列表或者修改列表节点
            this.getView().returnDataToParent(ids);
            this.getView().close();
        }
    }

    /***
     * 查询当前父结点下的子节点与自己的同级节点最大值
     *
     * @param modelId
     * @param parentId
     * @return
     */
    private int getCurNodeSequence(String modelId, String parentId) {
        QFilter model = new QFilter(MyAnalysisCatalogPlugin.MODEL, QCP.equals, Long.valueOf(modelId));
        QFilter parent = new QFilter(MyAnalysisCatalogPlugin.PARENT, QCP.equals, Long.valueOf(parentId));
        QFilter[] filters = new QFilter[] { model, parent };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), getCatalogEntity(),
                SEQUENCE, filters, SEQUENCE + " desc");
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyMaxSeq = dcs.iterator().next();
            String strSeq = dyMaxSeq.getString("sequence");
            // An empty sequence string counts as 0, so that sibling alone gives the new node 1.
            int seq = strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq);
            return seq + 1;
        }
        // With no siblings under this parent, the new node starts at 1.
        return 1;
    }

    private String getCatalogEntity() {
        return MyAnalysisCatalogPlugin.ENTITY_NAME;
    }

    private Object getModelId() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get(MyAnalysisCatalogPlugin.MODEL);
    }

    /**
     * True only when the custom parameter type equals "add".
     */
    private boolean isAdd() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        return map.get("type") != null && map.get("type").toString().equals("add");
    }

    /**
     * 判断编码
     * @param number
     * @return
     */
    private boolean isValidNumber(String number){
        // The pattern accepts one or more letters, digits, hyphens, dots or underscores, not
        // starting with an underscore. The checks below also reject a leading dot, a leading
        // hyphen and ".." anywhere. For example, "a.b-1" passes, while "a..b", "-a" and "_a" fail.
        Pattern pattern = Pattern.compile("^(?!_)[-a-zA-Z0-9._]+$");
        //半角横线，大小写字母，数字，小数点，下划线；不能以下划线、小数点、横线开头，小数点不可连续

        Matcher matcherNumber = pattern.matcher(number);
        return ((matcherNumber.matches()) && (!number.contains("..")) && (!number.startsWith(".")) && (!number.startsWith("-")));
    }
}
