/*
 * Saves a permission class from a dialog form. Clicking confirm checks the number on new records
 * and stamps the owning model (or the FIDM/FAR model and app id), the modifier and the time. It
 * then saves the record and, outside FIDM and FAR, writes an operation log and a data-permission
 * log. Finally it returns a success marker to the parent and closes. The methods share the form
 * show parameters: the custom params model, fidmmodel, edit and modeltype, plus the app id, which
 * isFIDM and isFar test.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 描述:
 *  权限类新增修改功能
 */
public class PermissionClassEdit extends AbstractBasePlugIn {

    /**
     * Key of the confirm control; registerListener subscribes to it, and click ignores any other
     * source.
     */
    private static final String BTN_CONFIRM = "confirm";
    /**
     * MODEL and FIDMMODEL serve both as custom parameter keys read from the show parameter and as
     * field names written on the record.
     */
    private static final String MODEL = "model";
    private static final String FIDMMODEL = "fidmmodel";
    private static final String MODELTYPE = "modeltype";
    private static final String MODIFIER = "modifier";
    private static final String MODIFY_TIME = "modifytime";
    private static final String SUCCESS = "success";
    private static final String APP = "app";


    /**
     * Localized operation words used to build the log texts, for example a number P01 gives "P01,"
     * followed by the create word and the success word.
     */
    private String getOperationCreateNew() {
        return ResManager.loadKDString("新增", "PermissionClassEdit_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "PermissionClassEdit_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusUpdate() {
        return ResManager.loadKDString("修改", "PermissionClassEdit_3", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{BTN_CONFIRM});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_CONFIRM.equals(key)) {
            // The number is validated only when the form opened as ADDNEW; on existing records
            // afterBindData locks the number field instead.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                String errorMsg = checkNumber();
                // checkNumber has already shown the notification, so a non-empty result simply
                // aborts before anything is saved.
                if(!StringUtil.isEmptyString(errorMsg)){

                    return;
                }
            }
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam(MODEL);
            // FIDM and FAR records are stored against the fidmmodel id and the app id; other apps
            // set only the consolidation model field.
            if (isFIDM() || isFar()) {
                Long dmModelId = (Long) this.getView().getFormShowParameter().getCustomParam(FIDMMODEL);
                this.getModel().setValue(FIDMMODEL, dmModelId);// 披露管理(FIDM)或绩效分析模型id
                String appId = this.getView().getFormShowParameter().getAppId();
                this.getModel().setValue(APP, appId);

            } else {
                this.getModel().setValue(MODEL, modelId);// 合并报表模型id
            }
            // Modifier and time are set on the data entity before save so they are persisted with
            // the same write.
            this.getModel().setValue(MODIFIER, RequestContext.get().getUserId());
            this.getModel().setValue(MODIFY_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            // The number is read after saving and reused by both the operation log and the
            // data-permission log.
            final String number = (String) this.getModel().getValue("number");

            final String log = String.format("%s,%s%s", number, getOperationCreateNew(),
                    getOperationStatusSuccess());
            // The edit custom parameter, not the operation status, chooses between the modify and
            // create wording in both logs.
            String edit = (String) this.getView().getFormShowParameter().getCustomParam("edit");
            // 披露管理(FIDM)和绩效分析不走日志操作记录
            if (!isFIDM() && !isFar()) {
                if ("edit".equals(edit)) {
                    final String updatelog = String.format("%s,%s%s", number, getOperationStatusUpdate(),
                            getOperationStatusSuccess());
                    //新增或者修改权限类的操作日志
                    OperationLogUtil.writeOperationLog(this.getView(), getOperationStatusUpdate(), updatelog, modelId);
                } else {
                    //新增或者修改权限类的操作日志
                    OperationLogUtil.writeOperationLog(this.getView(), getOperationCreateNew(), log, modelId);
                }
            }
            // 数据权限
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Only EDIT clears the flag, so every other status counts as a new record here.
            boolean isAddNew = true;
            if (status == OperationStatus.EDIT) {
                isAddNew = false;
            }

            try {
                if (!isFIDM() && !isFar()) {
                    ArrayList<DynamicObject> permlogs = new ArrayList<>(1);
                    String appId = this.getView().getFormShowParameter().getAppId();
                    DynamicObject logs = null;
                    if ("edit".equals(edit)) {
                        logs = DataPermLogHelper.newPermClassControlLog(modelId, number,
                                DataPermLogMultiLangEnum.PermCLASS_MODIFY.getOperateName(), appId);
                    } else {
                        logs = DataPermLogHelper.newPermClassControlLog(modelId, number,
                                DataPermLogMultiLangEnum.PermCLASS_AddNew.getOperateName(), appId);
                    }
                    permlogs.add(logs);

                    // permlogs holds exactly one entry at this point, so insertion depends only on
                    // isAddNew; the log built above is inserted only when the status is not EDIT.
                    if (isAddNew && permlogs.size() > 0) {
                        DataPermLogHelper.batchInsertDataPermLog(permlogs);
                    }
                }
                // 数据权限end
            } catch (KDException e) {
                // A KDException from building or inserting the data-permission log is printed and
                // not rethrown, so the dialog still reports success and closes.
                e.printStackTrace();
            }
            // The parent form receives the string success as the result of this dialog.
            this.getView().returnDataToParent(SUCCESS);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A non-zero primary key marks a record that already exists, so its number can no longer
        // be changed.
        if ((Long) this.getModel().getDataEntity().getPkValue() != 0) {
            this.getView().setEnable(false, "number");
            this.getView().updateView("number");
        }
    }

    /**
     * 检查编码是否为空或重复
     */
    private String  checkNumber() {
        // A number that is blank after trimming, such as three spaces, is rejected before any
        // query runs.
        if ("".equals(this.getModel().getValue("number").toString().trim())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("权限类编码不允许为空。", "PermissionClassEdit_8", "fi-bcm-formplugin", new Object[0]));
            return "error";
        }
        // The same number filter is reused by all three uniqueness queries below.
        QFilter numberFilter = new QFilter("number", QCP.equals, this.getModel().getValue("number"));

        // First check: the same number under the same model id, whatever the app; only the message
        // text depends on whether the current app is FIDM or FAR.
        QFBuilder range = new QFBuilder();
        range.add(MODEL, QCP.equals, this.getView().getFormShowParameter().getCustomParam(MODEL));
        range.and(numberFilter);
        // 模型、权限类编码必须唯一
        boolean exists = QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(),
                range.toArray());
        // Any "error" return makes click stop; the caller tests only for emptiness, not for the
        // text.
        if (exists) {
            if (isFIDM() || isFar()) {
                this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与合并报表同体系中其他权限类编码重复。", "PermissionClassEdit_4", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0", "fi-bcm-formplugin", new Object[0]));
            }
            return "error";
        }

        // 同一fidmmodel下不能与披露管理(FIDM)的权限类编码重复
        QFBuilder fidmRange = new QFBuilder();
        // Second check: the same number under the same fidmmodel among records whose app is FIDM;
        // the FIDM app sees the plain duplicate message, and others see the cross-app one.
        fidmRange.add(new QFilter(FIDMMODEL, QCP.equals, this.getView().getFormShowParameter().getCustomParam(FIDMMODEL)));
        fidmRange.add(numberFilter);
        fidmRange.add(new QFilter(APP, QCP.equals, ApplicationTypeEnum.FIDM.getAppnum()));
        boolean fidmExists = QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(),
                fidmRange.toArray());
        if (fidmExists) {
            if (isFIDM()) {
                this.getView().showErrorNotification(ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与披露管理相同体系中其他权限类编码重复。", "PermissionClassEdit_7", "fi-bcm-formplugin", new Object[0]));

            }
            return "error";
        }
        QFBuilder farRange = new QFBuilder();
        // Third check, mirroring the second one for records whose app is FAR.
        farRange.add(new QFilter(FIDMMODEL, QCP.equals, this.getView().getFormShowParameter().getCustomParam(FIDMMODEL)));
        farRange.add(numberFilter);
        farRange.add(new QFilter(APP, QCP.equals, ApplicationTypeEnum.FAR.getAppnum()));
        boolean farExists = QueryServiceHelper.exists(this.getModel().getDataEntityType().getName(),
                farRange.toArray());
        if (farExists) {
            if (isFar()) {
                this.getView().showErrorNotification(ResManager.loadKDString("权限类编码重复。", "PermissionClassEdit_0", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("权限类编码不能与绩效分析相同体系中其他权限类编码重复。", "PermissionClassEdit_6", "fi-bcm-formplugin", new Object[0]));

            }
            return "error";
        }

        // An empty string means every check passed; the checks run in order and stop at the first
        // conflict.
        return "";
    }

    private boolean isFIDM() {
        // Compares the form's app id with the FIDM app number; Objects.equals returns false for a
        // null app id instead of throwing.
        String appId = this.getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FIDM.appnum, appId);
    }

    private boolean isFar() {
        // Same comparison against the FAR app number; at most one of isFIDM and isFar can be true
        // for a given app id.
        String appId = this.getView().getFormShowParameter().getAppId();
        return Objects.equals(ApplicationTypeEnum.FAR.appnum, appId);
    }

    private boolean isCmModel() {
        // Reads the modeltype custom parameter as a string; "1" matches here and "2" matches
        // isEpmModel, and any other value or null matches neither.
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        return "1".equals(modeltype);
    }

    private boolean isEpmModel() {
        String modeltype = (String) this.getView().getFormShowParameter().getCustomParam(MODELTYPE);
        return "2".equals(modeltype);
    }

}
