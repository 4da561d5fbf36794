/*
 * Rewrites the audit-trail settings of linkage-mapping entries for the current model.
 * readyUpgradeData loads the mappings and the LinkageJournal and ATTotal audit-trail members, then
 * edits each entry in place by its linkage type. saveData writes the same objects back with
 * update, so it depends on readyUpgradeData having filled dys first.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.LinkageTypeEnum;

/**
 * <p>升级联动映射分录的审计线索及其范围</p>
 */
public class LinksourceUpgradeService extends AbstractUpgradeService {

    Collection<DynamicObject> dys;

    public LinksourceUpgradeService(List<String> parentNumbers, String number, LocaleString name, UpgradeContext context) {
        super(parentNumbers, number, name, context);
    }

    @Override
    protected void readyUpgradeData() {

        dys = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping",
                "model,entryentity.linkagetype,entryentity.audittrial,entryentity.audittrialrange",
                new QFilter("model","=",context.getModelId()).toArray()).values();

        // Maps each audit-trail member number to its object. A number not found here yields null
        // from get, so the matching entries get an empty audit trail.
        Map<String, DynamicObject> audittrialMap = new HashMap<>(16);
        BusinessDataServiceHelper.loadFromCache("bcm_audittrialmembertree","number,model",
                new QFilter("model","=",context.getModelId()).and("number","in", new String[]{"LinkageJournal","ATTotal"}).toArray())
                .values().forEach(audittrialDy -> audittrialMap.put(audittrialDy.getString("number"),audittrialDy));

        //处理关联自动分录
        if (null != dys && !dys.isEmpty()) {
            dys.forEach(linkDy -> linkDy.getDynamicObjectCollection("entryentity").forEach(linkChildDy -> {
                //替换关联分录
                if (LinkageTypeEnum.TARGET.getIndex().equals(linkChildDy.getString("linkagetype"))) {
                    linkChildDy.set("audittrial", audittrialMap.get("LinkageJournal"));
                    linkChildDy.set("audittrialrange", "10");
                //替换关联汇总分录
                } else if (LinkageTypeEnum.SOURCE.getIndex().equals(linkChildDy.getString("linkagetype"))) {
                    linkChildDy.set("audittrial", audittrialMap.get("ATTotal"));
                    linkChildDy.set("audittrialrange", "90");
                }
            }));
        }

    }

    @Override
    protected void saveData() {
        // Every loaded mapping is passed to update, including mappings whose entries matched
        // neither type.
        SaveServiceHelper.update(dys.toArray(new DynamicObject[dys.size()]));
    }
}
