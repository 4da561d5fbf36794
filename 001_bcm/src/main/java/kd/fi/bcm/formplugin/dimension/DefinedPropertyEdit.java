/*
 * Drives the add-and-edit dialog for a dimension's custom properties. On the add button it
 * validates the entered number and name, picks a free storage column, and inserts a property
 * definition together with its root value row. In edit mode it renames an existing property and
 * that root value row. The dimension id, and in edit mode the property id, are read from the show
 * parameters in initialize and kept in the page cache for the click handler. Adding first passes
 * checkIsAllowedInsert, which takes a per-dimension distributed lock; the click handler holds it
 * through the insert and frees it in a finally block via releaseAddLock. Each save runs in a
 * required transaction and logs success or failure; success returns a marker string to the parent
 * view and closes the dialog.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;

public class DefinedPropertyEdit extends AbstractFormPlugin {

    /**
     * Set once in initialize from the show parameter; click branches only on ADDNEW and EDIT, so
     * under any other status the add button does nothing.
     */
    private OperationStatus status = null;
    private static final String DIMENSIONNAME = "dimensionName";
    private static final String NAME = "name";
    /**
     * Holds the per-dimension lock from a passing checkIsAllowedInsert until releaseAddLock; it is
     * null whenever no add is in progress.
     */
    private DLock addLock = null;


    /**
     * Candidate storage columns for a property's values, tried in this order; a new property takes
     * the first one not already used in its dimension.
     */
    private static String[] ss = new String[]{"dpropertyid1", "dpropertyid2", "dpropertyid3", "dpropertyid4",
            "dpropertyid5", "dpropertyid6", "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10"};


    public void initialize() {
        super.initialize();
        status = getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID", dimensionId);
        }
        // Edit mode also caches the property id, so the click handler can exclude this property
        // from the duplicate-name query and load it for saving; the number field is disabled
        // because only the name can change here.
        if (OperationStatus.EDIT.equals(status)) {
            String  propertyId= (String) getView().getFormShowParameter().getCustomParam("definedpropertyKeyID");
            getPageCache().put("propertyId", propertyId);
            String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionID");
            getPageCache().put("dimensionID", dimensionId);
            getView().setEnable(false, "number");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are routed to click, which tells them apart by control key.
        this.addClickListeners(new String[]{"bar_add", "bar_cancel"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        if ("bar_add".equals(((Control) evt.getSource()).getKey())) {
            if (OperationStatus.ADDNEW.equals(status)) {
                // When the check fails, the lock has already been released inside it, so returning
                // before the try block leaves nothing held.
                if (Boolean.FALSE.equals(checkIsAllowedInsert())) {
                    this.getView().showTipNotification(ResManager.loadKDString("自定义属性个数不能超过10个。", "DefinedPropertyEdit_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Every exit below, including the early validation returns, reaches the finally
                // block that calls releaseAddLock.
                try {
                String fnumber = String.valueOf(this.getModel().getValue("number"));
                OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                if (name == null|| name.size()<= 0 ) {
                    this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DefinedPropertyEdit_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty((fnumber.trim()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DefinedPropertyEdit_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // PR_NONE is refused in any letter case, so it cannot be used as a user-defined
                // number.
                if("PR_NONE".equalsIgnoreCase(fnumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该编码已被系统占用。", "DefinedPropertyList_20", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The name in the current locale is used for the duplicate-name lookup, for the
                // root value row's property text and for the log.
                String fname = name.getLocaleValue();
                // All three checks are computed before any is reported, but only the first failure
                // is shown, in the order duplicate name, duplicate number, number format.
                String errorMsg = this.CheckRepeatNumber(fnumber);
                final String did = getPageCache().get("dimensionID");
                final QFilter q1 = new QFilter("dimension", "=", LongUtil.toLong(did));
                QFilter q2 = new QFilter("name", "=", fname);
                QFilter[] qfs = new QFilter[]{q1, q2};
                DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_definedproperty", "id", qfs);
                String message = checkNumber(fnumber);
                if (!dcs1.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的名称。", "DefinedPropertyEdit_2", "fi-bcm-formplugin", new Object[0]));
                } else if (!"".equals(errorMsg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的编码。", "DefinedPropertyEdit_3", "fi-bcm-formplugin", new Object[0]));
                } else if(message.isEmpty()) {
                      Set<String> set = new HashSet<>(16);
                      String propertyname = null;
                      QFilter[]  qfs3= new QFilter[]{q1};
                      // Collects the storage columns already used by this dimension's properties.
                      DynamicObjectCollection dcs3 = QueryServiceHelper.query(this.getClass().getName(),"bcm_definedproperty","propertyn",qfs3, null);
                      for (int i = 0; i < dcs3.size(); i++) {
                          String propertyn = dcs3.get(i).getString("propertyn");
                          set.add(propertyn);
                      }
                      // 取第一个未被占用的属性字段
                      for (String s : ss) {
                          // set.add returns true only for a column not yet in the set; for
                          // example, with dpropertyid1 and dpropertyid3 used, the loop stops at
                          // dpropertyid2.
                          boolean result = set.add(s);
                          if (result) {
                              propertyname = s;
                              break;
                          }
                      }
                          // The definition row stores the chosen column, the full multilingual
                          // name from the model, the dimension and the model id passed in by the
                          // caller.
                          DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                          dddy.set("propertyn", propertyname);
                          dddy.set("name", this.getModel().getValue("name"));
                          dddy.set("dimension", did);
                          dddy.set("number", fnumber);
                          dddy.set("model", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                          Object[] dataEntities = {dddy};
                          // Both inserts share one required transaction, so a failure on the value
                          // row also undoes the definition row.
                          try(TXHandle tx = TX.required()){
                          try {
                          BusinessDataWriter.save(dddy.getDynamicObjectType(), dataEntities);
                          // The new id is read back by rerunning the dimension-plus-name query
                          // from the duplicate check, which found no rows before this save, so its
                          // first hit is taken as the new row.
                          DynamicObjectCollection dcs11 = QueryServiceHelper.query(this.getClass().getName(),
                                  "bcm_definedproperty", "id", qfs, null);
                          Object propertyid = dcs11.get(0).get("id");
                            // Every new property gets a root value row with parentid 0, level 0
                            // and longnumber equal to its number, linked by propertyid; the edit
                            // branch finds it again by exactly that propertyid and parentid 0.
                            DynamicObject dddy1 = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                            dddy1.set("name", this.getModel().getValue("name"));
                            dddy1.set("number", fnumber);
                            dddy1.set("property", fname);
                            dddy1.set("parentid", "0");
                            dddy1.set("longnumber", fnumber);
                            dddy1.set("level", 0);
                            dddy1.set("propertyid", propertyid);
                            dddy1.set("model", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                            dddy1.set("dimension", this.getView().getFormShowParameter().getCustomParam("dimensionID"));
                            Object[] dataEntities1 = {dddy1};
                            BusinessDataWriter.save(dddy1.getDynamicObjectType(), dataEntities1);
                          // For number P1 and name Color, the log text is "P1 Color," followed by
                          // the add operation name and the success status name.
                          String logs= String.format("%s %s,%s%s",fnumber,fname, OpItemEnum.ADD.getName(), ResultStatusEnum.SUCCESS.getName());
                          // On any throwable, a failure log is written, the transaction is marked
                          // for rollback, and the error is rethrown as a KDBizException carrying
                          // only its message, so the success steps after the block are skipped.
                          writeOpLog(OpItemEnum.ADD.getName(), logs);}catch (Throwable e){
                              String logs= String.format("%s %s,%s%s",fnumber,fname, OpItemEnum.ADD.getName(), ResultStatusEnum.FAIL.getName());
                              writeOpLog(OpItemEnum.ADD.getName(), logs);
                              tx.markRollback();
                              throw new KDBizException(e.getMessage());
                          }
                          }
                          // Reached only after the transaction closes without error; clearing the
                          // dirty flag before close stops the view from treating the form as
                          // unsaved.
                          this.getView().returnDataToParent("addSuccess");
                          this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DefinedPropertyEdit_4", "fi-bcm-formplugin", new Object[0]));
                          this.getModel().setDataChanged(false);
                          this.getView().close();
                } else {
                    this.getView().showTipNotification(message);
                }
                } finally {
                    releaseAddLock();
                }
            } else if (OperationStatus.EDIT.equals(status)) {
                // Edit mode checks only the name, because the number field was disabled in
                // initialize.
                String fname = String.valueOf(this.getModel().getValue("name"));
                if (StringUtils.isEmpty((fname.trim()))) {
                    this.getView().showTipNotification(ResManager.loadKDString("属性值不能为空。", "DefinedPropertyEdit_5", "fi-bcm-formplugin", new Object[0]));
                } else {
                    String did = getPageCache().get("dimensionID");
                    QFilter q1 = new QFilter("dimension", "=", LongUtil.toLong(did));
                    Long propertyid = LongUtil.toLong(getPageCache().get("propertyId"));
                    // Excluding the edited property's own id lets it keep its current name without
                    // tripping the duplicate check.
                    QFilter qf = new QFilter("id", "!=", propertyid);
                    QFilter qf1 = new QFilter("name", "=", fname);
                    QFilter[] qfs = new QFilter[]{qf, qf1,q1};
                    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty", "name", qfs);
                    // Value rows below the root (parentid not 0) of this property may not share
                    // the new name, since the root value row is renamed to it as well.
                    QFilter vqf = new QFilter("parentid", "!=", 0);
                    QFilter vqf1 = new QFilter("propertyid", "=", propertyid);
                    QFilter vqf2 = new QFilter("name", "=", fname);
                    QFilter[] vqfs = new QFilter[]{vqf,vqf1,vqf2};
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query(this.getClass().getName(),
                            "bcm_definedpropertyvalue", "name", vqfs, null);
                    if (dcs.size() > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("在维度内存在重复的名称。", "DefinedPropertyEdit_2", "fi-bcm-formplugin", new Object[0]));
                    } else if (dcs2.size() > 0 ) {
                        this.getView().showTipNotification(ResManager.loadKDString("在当前自定义属性内存在重复的名称。",  "DefinedPropertyEdit_6", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        DynamicObject dddy = BusinessDataServiceHelper.newDynamicObject("bcm_definedproperty");
                         // The new, empty object only supplies the entity type that loadSingle
                         // needs; the stored row is then loaded by id and only its name is
                         // changed.
                         DynamicObject dj =  BusinessDataServiceHelper.loadSingle(propertyid,dddy.getDynamicObjectType());
                         // The old name is kept for the log lines, which report the old and new
                         // names plus the operation and status.
                         String oldName = dj.getString("name");
                         dj.set("name", this.getModel().getValue("name"));
                         DynamicObject[] djs = {dj};
                         try(TXHandle tx = TX.required()){
                         try {
                         SaveServiceHelper.save(djs);
                            //修改自定义属性值表数据
                         //定位到重命名的自定义属性
                            QFilter qf11 = new QFilter("propertyid", "=", propertyid);
                            // The root value row is the one with parentid 0 under this property,
                            // as created in the add branch; dcs11.get(0) expects that row to
                            // exist.
                            QFilter qf12 = new QFilter("parentid", "=", 0);
                            DynamicObjectCollection dcs11 = QueryServiceHelper.query(this.getClass().getName(),
                                  "bcm_definedpropertyvalue", "id", new QFilter[]{qf11,qf12}, null);
                            DynamicObject dddyyy = BusinessDataServiceHelper.newDynamicObject("bcm_definedpropertyvalue");
                            DynamicObject djjj =  BusinessDataServiceHelper.loadSingle(dcs11.get(0).get("id"),dddyyy.getDynamicObjectType());
                            // The root row's property text and name are kept in step with the
                            // renamed definition inside the same transaction.
                            djjj.set("property", fname);
                            djjj.set("name", this.getModel().getValue("name"));
                            DynamicObject[] djsss = {djjj};
                         SaveServiceHelper.save(djsss);
                         String logs= String.format(ResManager.loadKDString("名称%1$s修改为%2$s %3$s%4$s","DefinedPropertyEdit_9","fi-bcm-formplugin"),oldName,fname, OpItemEnum.BTN_EDIT.getName(), ResultStatusEnum.SUCCESS.getName());
                         writeOpLog(OpItemEnum.BTN_EDIT.getName(), logs);
                         }catch (Throwable e){
                            String logs= String.format(ResManager.loadKDString("名称%1$s修改为%2$s %3$s%4$s","DefinedPropertyEdit_9","fi-bcm-formplugin"),oldName,fname, OpItemEnum.BTN_EDIT.getName(), ResultStatusEnum.FAIL.getName());
                            writeOpLog(OpItemEnum.BTN_EDIT.getName(), logs);
                            // Rollback undoes both saves, and the rethrow skips the success steps
                            // below.
                            tx.markRollback();
                            throw new KDBizException(e.getMessage());
                        }
                         }
                        this.getView().returnDataToParent("editSuccess");
                        this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "DefinedPropertyEdit_7", "fi-bcm-formplugin", new Object[0]));
                        this.getModel().setDataChanged(false);
                        this.getView().close();
                    }
                }
            }
        } else if ("bar_cancel".equals(((Control) evt.getSource()).getKey())) {
            // Cancel closes without saving or returning data.
            this.getView().close();
        }
    }

    /**
     * 写操作日志
     */
    private void writeOpLog(String op, String logs) {
        // The dimension name comes from the parent view's parameters; when it is empty, no log is
        // written at all.
        String dimensionName = (String) this.getView().getParentView().getFormShowParameter().getCustomParams().get(DIMENSIONNAME);
        if (StringUtils.isNotEmpty(dimensionName)) {
            // Long.parseLong throws NumberFormatException if the model id parameter is not a
            // numeric string.
            Long modelId = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // The operation name joins three parts with dashes: the custom property item name, the
            // dimension name and the passed operation.
            String opName=String.format("%s-%s-%s",OpItemEnum.DEFINEDPROPERTY.getName(),dimensionName,op);
            OperationLogUtil.writeOperationLog(this.getView(),opName,logs,modelId);
        }
    }

    /**
     *维度下的自定义属性不能超过10个
     */
    private Boolean checkIsAllowedInsert() {
        // Stays false on a lock timeout or when the dimension already has ten properties; only
        // true keeps the lock.
        boolean isFlag = false;
        String dimensionId = getPageCache().get("dimensionID");
        // The lock is per dimension; when the check passes it is kept through the insert that
        // follows and released by the caller.
        // It waits at most 1000 ms; if the lock is not acquired, the method returns false and the
        // caller reports the ten-property limit.
        DLock lock = DLock.create("customProperty" + dimensionId);
        try {
            long time=1000L;
            if(lock.tryLock(time)){
                String selectFields = "id";
                QFilter dimension = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
                QFilter[] filters = new QFilter[]{dimension};
                DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty", selectFields, filters);
                int limit=10;
                // A count of 0 to 9 allows the insert; with exactly 10, an eleventh is refused.
                if (dcs == null || dcs.size() < limit) {
                    isFlag = true;
                }
            }

        } finally {
            // On success the lock is handed to addLock instead of being released, so a concurrent
            // add on the same dimension cannot count the same free slot before this insert is
            // saved.
            if (isFlag) {
                addLock = lock;
            } else {
                lock.unlock();
            }
        }

        return isFlag;
    }

    private void releaseAddLock() {
        // Does nothing when no lock is held; clearing the field stops a later call from unlocking
        // the same lock again.
        if (addLock != null) {
            addLock.unlock();
            addLock = null;
        }
    }

    /**
     * 校验自定义属性在维度内是否为重复的 Code
     */
    private String CheckRepeatNumber(String fnumber) {
        String did = getPageCache().get("dimensionID");
        // Maps the cached dimension id to its number and then to the entity holding that
        // dimension's members, whose built-in attribute numbers may not be reused.
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(QueryDimensionServiceHelper.getDimNumberById(did));
           boolean existExistInherentAttribute = DataEntityUtils.checkExistInherentAttribute(entity, fnumber);
            if (existExistInherentAttribute) {
                return ResManager.loadKDString("在维度内存在重复的编码。", "DefinedPropertyEdit_3", "fi-bcm-formplugin", new Object[0]);
            }
                // Next, the number must not match another custom property of the same dimension;
                // either hit returns the same message, and the caller only tests for a non-empty
                // result.
                QFilter q1 = new QFilter("dimension", "=", LongUtil.toLong(did));
                QFilter q3 = new QFilter("number", "=", fnumber);
                QFilter[] qfs1 = new QFilter[]{q1, q3};
                DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_definedproperty", "id", qfs1);
                if (dcs2.size() != 0) {
                    return ResManager.loadKDString("在维度内存在重复的编码。", "DefinedPropertyEdit_3", "fi-bcm-formplugin", new Object[0]);
                }
        return "";
    }

    /**
     * 校验编码格式：只允许字母、数字、小数点和下划线，不可以小数点或下划线开头，小数点不可连续
     */
    private String checkNumber(String number) {
        // The lookahead rejects a leading underscore and the + rejects an empty number; the branch
        // below adds the dot rules the pattern does not cover.
        String regEx="^(?!_)[a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和半角下划线以外的字符，不可以半角小数点和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "DefinedPropertyEdit_8", "fi-bcm-formplugin", new Object[0]);
        }else if (number.contains("..")||number.startsWith(".")) {
            return ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点和半角下划线以外的字符，不可以半角小数点和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "DefinedPropertyEdit_8", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

}
