/*
 * A base class for upgrade steps that run against one model and record their outcome in
 * bcm_upgradestatus, keyed by model id and step number. doExcuteUpgrade first checks the stored
 * status of the steps this one depends on, then marks itself executing and calls readyUpgradeData.
 * After that it runs saveData, afterSaveData and the success record inside a new transaction. A
 * failure in either stage is logged with its stage label and the exception text, and makes the
 * method return false. excuteStatus mirrors the last status this instance wrote.
 */
package kd.fi.bcm.business.upgrade;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.util.ThrowableHelper;

public abstract class AbstractUpgradeService implements IUpgradeService {

    private String number;

    private List<String> parentNumbers;

    private LocaleString name;

    /**
     * Stays FAILURE until a status is saved.
     */
    private ExcuteEnum excuteStatus = ExcuteEnum.FAILURE;

    protected   UpgradeContext context;

    public AbstractUpgradeService(List<String> parentNumbers,String number, LocaleString name, UpgradeContext context) {
        this.number = number;
        this.name = name;
        this.context=context;
        this.parentNumbers = parentNumbers;
    }

    public ExcuteEnum getExcuteStatus() {
        return excuteStatus;
    }

    @Override
    public boolean doExcuteUpgrade() {

        try {
            // If a dependency has not succeeded, the method returns false without writing any
            // status row.
            if (checkPreDataUpgradedStatus()) {
                saveExcuteStatus(ExcuteEnum.EXCUTING,"",null);
                readyUpgradeData();
            }else{
                return false;
            }

        } catch (Exception e) {
            // A failure while preparing data is logged under the label readyData, before any
            // transaction is opened.
            saveExcuteStatus(ExcuteEnum.FAILURE,"readyData",e);
            return false;
        }

        try {
            // requiresNew gives saveData, afterSaveData and the success status write their own
            // transaction. On an exception, markRollback undoes all three and the exception is
            // rethrown. The failure status is then written in the outer catch, after the handle is
            // closed.
            TXHandle txHandle = TX.requiresNew();
            try {
                saveData();
                afterSaveData();
                saveExcuteStatus(ExcuteEnum.SUCESS,"",null);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            } finally {
                if (txHandle != null) {
                    txHandle.close();
                }
            }
        } catch (Exception e) {
            saveExcuteStatus(ExcuteEnum.FAILURE,"saveData",e);
            return false;
        }
        this.excuteStatus = ExcuteEnum.SUCESS;
        return  true;
    }

    abstract void saveData();

    protected abstract void readyUpgradeData();

    /**
     * Returns true when this model has no status rows for the parent numbers, or when every row
     * found has SUCESS index 1. A parent with no row is not counted: with parents A and B and only
     * a successful row for A, the result is true. A row at EXCUTING (2) or FAILURE (0) gives
     * false.
     */
    public boolean checkPreDataUpgradedStatus() {

        QFilter filter1 = new QFilter("model.id", "=", context.getModelId());
        filter1.and(new QFilter("number","=",number));
        DynamicObject dy=QueryServiceHelper.queryOne("bcm_upgradestatus","status",new QFilter[]{filter1});
        if(dy!=null&&dy.getInt("status")==ExcuteEnum.SUCESS.index){
        }
        //保证依赖的服务执行成功
        QFilter filter2 = new QFilter("model.id", "=", context.getModelId());
        filter2.and(new QFilter("number","in",parentNumbers));
        DynamicObjectCollection doc=QueryServiceHelper.query("bcm_upgradestatus","status",new QFilter[]{filter2});

        if(doc.size()<1){
           return true;
        }
        if(doc.stream().allMatch(d->d.getInt("status")==ExcuteEnum.SUCESS.index)){
            return true;
        }else  {
            return false;
        }

    }

    /**
     * Only updates the status map shared through the context, keyed by this step's number. The
     * database row is left untouched.
     */
    public void updateServiceStatus(ExcuteEnum excuteStatus) {
        this.context.getServiceNum2status().put(this.number,excuteStatus);
    }


    /**
     * Loads the row for this model and number, or creates one with the model, number and name. It
     * then overwrites the status, log, user and time and saves the row. The log is empty when e is
     * null, and otherwise is the detail followed by the throwable text, such as saveData plus the
     * stack trace.
     */
    public void saveExcuteStatus(ExcuteEnum excuteStatus, String detail, Throwable e){

        this.excuteStatus = excuteStatus;
        QFilter filter = new QFilter("model.id", "=", context.getModelId());
        filter.and(new QFilter("number","=",number));

        DynamicObject statusDy=BusinessDataServiceHelper.loadSingle("bcm_upgradestatus","status,log,lasttime,creater",new QFilter[]{filter});
        if(statusDy==null){
             statusDy=BusinessDataServiceHelper.newDynamicObject("bcm_upgradestatus");
            statusDy.set("model",context.getModelId());
            statusDy.set("number",number);
            statusDy.set("name",name);
        }
        statusDy.set("status",excuteStatus.index);
        statusDy.set("log",e==null?"":detail+ ThrowableHelper.toString(e));
        statusDy.set("creater", RequestContext.getOrCreate().getUserId());
        statusDy.set("lasttime",TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{statusDy});
    }

    /**
     * Does the same load-or-create and save, but stores the detail as given, and a null detail as
     * an empty string.
     */
    public void saveExcuteStatus(ExcuteEnum excuteStatus, String detail){

        this.excuteStatus = excuteStatus;
        QFilter filter = new QFilter("model.id", "=", context.getModelId());
        filter.and(new QFilter("number","=",number));

        DynamicObject statusDy=BusinessDataServiceHelper.loadSingle("bcm_upgradestatus","status,log,lasttime,creater",new QFilter[]{filter});
        if(statusDy==null){
            statusDy=BusinessDataServiceHelper.newDynamicObject("bcm_upgradestatus");
            statusDy.set("model",context.getModelId());
            statusDy.set("number",number);
            statusDy.set("name",name);
        }
        statusDy.set("status",excuteStatus.index);
        statusDy.set("log",detail==null?"":detail);
        statusDy.set("creater",RequestContext.getOrCreate().getUserId());
        statusDy.set("lasttime",TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{statusDy});
    }

    /**
     * index is the value written to the status column and compared against on later runs: EXCUTING
     * 2, SUCESS 1, FAILURE 0.
     */
    public enum ExcuteEnum {
        EXCUTING(new MultiLangEnumBridge("执行中","AbstractUpgradeService_0","fi-bcm-business"),2),
        SUCESS(new MultiLangEnumBridge("成功","AbstractUpgradeService_1","fi-bcm-business"),1),
        FAILURE(new MultiLangEnumBridge("失败","AbstractUpgradeService_2","fi-bcm-business"),0);
        private int index;

        private MultiLangEnumBridge bridge;
        public int getIndex() {
            return index;
        }

        ExcuteEnum(MultiLangEnumBridge bridge, int index) {
            this.bridge=bridge;
            this.index=index;
        }
    }

    public String getNumber() {
        return this.number;
    }

    public List<String> getParentNumbers() {
        return this.parentNumbers;
    }

    public LocaleString getName() {
        return this.name;
    }

}
