/*
 * Locks every combination when the query's template is marked read-only (isonlyread); the flag is
 * read once during preparation, and otherwise no cell is controlled.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;

/**
 * 模板属性 是否只读
 */
public class OnlyReadTempStatusAccess extends AbstractBizStatusAccess {

    private boolean lockAll;

    public OnlyReadTempStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        long templateId = _ctx.getQueryCommandInfo().getTemplateId();

        QFilter templateFilter = new QFilter("id","=",templateId);
        DynamicObject templateObj = QueryServiceHelper.queryOne("bcm_templateentity","isonlyread",new QFilter[]{templateFilter});

        // A missing template record or a false flag leaves lockAll false, so doCheckSingle returns
        // false for every combination.
        if(templateObj !=null && templateObj.getBoolean("isonlyread")){
            lockAll = true;
            stopPreData();
        }
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        return lockAll;
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode();
    }
}
