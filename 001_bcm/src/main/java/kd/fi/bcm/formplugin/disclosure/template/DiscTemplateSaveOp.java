/*
 * Save-operation plugin for a disclosure template. It registers DiscTemplateSaveValidator. Inside
 * the transaction it removes dimension properties from the entity type and rebuilds the
 * default-member and parameter-member entries from lists held in ThreadCache. After the
 * transaction it saves the permission class. The keys "dimNumbers", "defmembentry" and
 * "parammembentry" must be filled in ThreadCache on the same thread before the save runs. Only the
 * first data entity of the operation is handled.
 */
package kd.fi.bcm.formplugin.disclosure.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

public class DiscTemplateSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 增加数据校验器
        e.addValidator(new DiscTemplateSaveValidator());

    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Nothing is changed when an earlier step has cancelled the operation.
        if (e.isCancel()){
            return;
        }
        super.beforeExecuteOperationTransaction(e);
        DynamicObject template = e.getDataEntities()[0];
        DataEntityPropertyCollection properties = template.getDataEntityType().getProperties();
        // The dimension numbers whose properties are dropped from the entity type before saving.
        Set<String> dimNumbers = (Set<String>) ThreadCache.get("dimNumbers");
        // 移除维度属性及其带下划线后缀的衍生属性
        properties.removeIf(p -> dimNumbers.contains(p.getName()) || (p.getName().contains("_") && dimNumbers.contains(p.getName().substring(0, p.getName().lastIndexOf("_")))));
        DynamicObjectCollection defmembentry = template.getDynamicObjectCollection("defmembentry");
        // 清空旧表
        defmembentry.clear();
        // The rows are rebuilt from the cached list, so the saved entry matches it exactly,
        // including the seq values.
        List<Map<String, Object>> defmembentryList = (List<Map<String, Object>>) ThreadCache.get("defmembentry");

        for (Map<String, Object> defDy : defmembentryList) {
            DynamicObject def = new DynamicObject(defmembentry.getDynamicObjectType());
            def.set("defdimtype",defDy.get("defdimtype"));
            def.set("defdimension",defDy.get("defdimension"));
            def.set("defmemberid",defDy.get("defmemberid"));
            def.set("seq",defDy.get("seq"));
            defmembentry.add(def);
        }

        DynamicObjectCollection parammembentry = template.getDynamicObjectCollection("parammembentry");
        //这里是清空旧表
        parammembentry.clear();
        // Parameter rows carry only a type, a dimension and a seq; they have no member id.
        List<Map<String, Object>> parammembentryList = (List<Map<String, Object>>) ThreadCache.get("parammembentry");
        for (Map<String, Object> paramDy : parammembentryList) {
            DynamicObject param = new DynamicObject(parammembentry.getDynamicObjectType());
            param.set("paramdimtype",paramDy.get("paramdimtype"));
            param.set("paramdimension",paramDy.get("paramdimension"));
            param.set("seq",paramDy.get("seq"));
            parammembentry.add(param);
        }


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // The permission class is saved after the transaction, only for the first entity, with
        // "fidmmodel" passed to PermClassEntityHelper.
        DynamicObject template = e.getDataEntities()[0];
        savePermClass(template);
    }

    private void savePermClass(DynamicObject template) {
        PermClassEntityHelper.savePermClass(template, "fidmmodel");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
