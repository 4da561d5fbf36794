/*
 * Decides, for the inner-logic-generate status, whether a data cell is locked, based on how a
 * scenario's change-type setting (dchangetype) pairs with the change-type dimension member.
 * doPrePareData lazily builds a SceneAndChangetypeModel from the page's fixed dimensions. A fixed
 * YTD scenario with a fixed CurrentPeriod change type, or a current-period scenario with YTD,
 * locks every cell. Otherwise, while per-cell locking stays on, doCheckSingle looks up each cell's
 * scenario in a map of scenario members. For YTD scenarios it also requires a loss or cash-flow
 * account, which getAccountType loads once.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateDimEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 数据录入态  内联属性控制：查看态下 ：场景-年初/全年、科目（损益、现流）、变动类型-本年合计
 */
public class InnerLogicGenerateStatusAccess extends AbstractBizStatusAccess {

    /**
     * 当前查询是否锁定
     */
    private boolean lockAll;

    /**
     * 场景维度下是否包含YTD 或者当前年份
     */
    private boolean isneedlock;

    /**
     * 当场景维度包含YTD 或者当前年份时，场景维度成员和对应变动类型
     */
    private Map<String, String> sceneMem;

    /**
     * Lazily filled numbers of the model's loss and cash-flow accounts; null means not yet
     * queried.
     */
    private Set<String> accountTypeMap;
    /**
     * Result of querySceneAndChangetypeOfPageView, built on the first getSceneandchangetype call
     * and reused afterwards.
     */
    private SceneAndChangetypeModel sceneandchangetype;

    public InnerLogicGenerateStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode();
    }

    /**
     * Builds the model only on first use, so the queries on bcm_scenemembertree run once per
     * instance.
     */
    public SceneAndChangetypeModel getSceneandchangetype() {
        if (sceneandchangetype == null) {
            querySceneAndChangetypeOfPageView();
        }
        return sceneandchangetype;
    }

    @Override
    protected void doPrePareData() {
        SceneAndChangetypeModel scmodel=getSceneandchangetype();
         this.lockAll = scmodel.isLockAll();

         // A page-level lock already covers every cell, so no scene map is needed and preparation
         // stops here.
         if(lockAll){
             this.stopPreData();
         }

         this.isneedlock =scmodel.isNeedLock();
         // The scene map is only taken when cells must be checked one by one; doCheckSingle reads
         // it only under isneedlock.
         if(!lockAll && this.isneedlock){
             this.sceneMem=scmodel.getSceneMem();
         }
    }

    @Override
    public boolean doCheckSingle(Map<String, String> comb) {

        // A page-level lock from the fixed view dimensions applies to every combination.
        if(lockAll){
            return true;
        }

        if(isneedlock){
            // Maps the cell's scenario number to its dchangetype code; a scenario missing from the
            // map gives null, which matches neither pair below and falls through to false.
            String dchangetype=sceneMem.get(comb.get(DimTypesEnum.SCENARIO.getNumber()));
            String changetypeNum = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
            String accountNum = comb.get(DimTypesEnum.ACCOUNT.getNumber());

            // Only a mismatched pair locks: a YTD scenario with the CurrentPeriod member, or a
            // current-period scenario with the YTD member, and only in models that have a
            // change-type dimension.
            if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))&&
                    (DChangeTypeEnum.YTD.getIndex().equals(dchangetype) && "CurrentPeriod".equals(changetypeNum)||DChangeTypeEnum.CurrentPeriods.getIndex().equals(dchangetype)&&
                            "YTD".equals(changetypeNum))){
                // A current-period scenario locks every account, while a YTD scenario locks only
                // loss and cash-flow accounts; e.g. a YTD scenario with CurrentPeriod returns true
                // on an account in getAccountType and false on any other account.
                if(!DChangeTypeEnum.YTD.getIndex().equals(dchangetype)){
                    return true;
                }else if(getAccountType()!=null){
                    return getAccountType().contains(accountNum);
                }
            }
        }

        return false;

    }




    /**
     * 查找当前场景维是否在Where 或者View 中，存在则查找出场景维和变动类型维的数据
     */
    private void querySceneAndChangetypeOfPageView(){
        // A fresh model is made on each call; fields the loop does not set keep the model's
        // defaults.
        sceneandchangetype=new SceneAndChangetypeModel();
        _ctx.getQueryCommandInfo().getFixDimension().forEach((dimenNum,memNum) ->{

            // A fixed scenario member is read from the database to learn its dchangetype code.
            if(DimTypesEnum.SCENARIO.getNumber().equals(dimenNum)){
                sceneandchangetype.setSceneInWhere(TemplateDimEnum.View);

                sceneandchangetype.setSceneMemNum(memNum);
                QFilter numberqf=new QFilter("number","=",memNum);
                QFilter modelqf=new QFilter("model","=",getModelId());
                DynamicObject dot1= QueryServiceHelper.queryOne("bcm_scenemembertree","dchangetype",new QFilter[]{numberqf,modelqf});
                if(dot1!=null){
                    String dchangetype=dot1.getString("dchangetype");
                    //0 YTD 1 当前年份 2 默认(其他场景)
                    sceneandchangetype.setSceneMemenum(dchangetype.equals("0")?DChangeTypeEnum.YTD:dchangetype.equals("1")?DChangeTypeEnum.CurrentPeriods:DChangeTypeEnum.All);
                }
                // A scenario of the default kind can never form a mismatched pair, so per-cell
                // checks are switched off.
                if(DChangeTypeEnum.All==sceneandchangetype.getSceneMemenum()){
                    sceneandchangetype.setNeedLock(false);
                }
            }else if(DimTypesEnum.CHANGETYPE.getNumber().equals(dimenNum)){
                sceneandchangetype.setChangetypeInWhere(TemplateDimEnum.View);
                sceneandchangetype.setChangeTypeMemNum(memNum);
                // Any fixed change-type member other than CurrentPeriod, YTD or BFLY switches
                // per-cell checks off.
                if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))&&
                        !sceneandchangetype.getChangeTypeMemNum().equals("CurrentPeriod")&&
                        !sceneandchangetype.getChangeTypeMemNum().equals("YTD")&&
                        !sceneandchangetype.getChangeTypeMemNum().equals("BFLY"))
                {
                    sceneandchangetype.setNeedLock(false);
                }
            }
       });

        // When both dimensions are fixed in a mismatched pair, the whole view is locked; e.g. a
        // scenario with dchangetype "0" (YTD) and change type CurrentPeriod sets lockAll.
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId())) &&
                ((DChangeTypeEnum.YTD==sceneandchangetype.getSceneMemenum() &&"CurrentPeriod".equals(sceneandchangetype.getChangeTypeMemNum()))||
                        (DChangeTypeEnum.CurrentPeriods==sceneandchangetype.getSceneMemenum()&&"YTD".equals(sceneandchangetype.getChangeTypeMemNum())))){
            sceneandchangetype.setLockAll(true);
        }

        // Per-cell checks need the code of every scenario member not at level 1, because the
        // cell's scenario may vary from cell to cell.
        if(sceneandchangetype.isNeedLock() && !sceneandchangetype.isLockAll()){
            QFilter qfmodel=new QFilter("model","=",getModelId());
            QFilter qfroot=new QFilter("level","!=",1);
            DynamicObjectCollection dot=QueryServiceHelper.query("bcm_scenemembertree","number,dchangetype",new QFilter[]{qfmodel,qfroot});
            if(dot!=null){
                Map<String,String> sceneMember=new HashMap<>(16);
                for(DynamicObject scene:dot){
                    sceneMember.put(scene.getString("number"),scene.getString("dchangetype"));
                }
                sceneandchangetype.setSceneMem(sceneMember);
            }
        }
    }

    public Set<String> getAccountType()
    {
        // Queried once; an empty result leaves an empty set, so YTD scenarios then lock no cell.
        if(accountTypeMap == null){
            accountTypeMap = new HashSet(16);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model.id", "=", getModelId()));
            qfBuilder.add(new QFilter("accounttype", "in", Arrays.asList(AccountTypeEnum.LOSS.index,AccountTypeEnum.CASHFLOW.index )));
            DynamicObjectCollection dys = QueryServiceHelper.query("bcm_accountmembertree",
                    "number", qfBuilder.toArray());
            for(DynamicObject dy:dys){
                accountTypeMap.add(dy.getString("number"));
            }

        }
        return accountTypeMap;
    }

}
