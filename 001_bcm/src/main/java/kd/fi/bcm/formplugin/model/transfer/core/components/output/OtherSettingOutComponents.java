/*
 * Lists the business-rule, conversion, custom-property and investment-setting entity types
 * exported for a model. It chooses between bcm_adjustcatalog and bcm_templatecatalog depending on
 * which one exists. fillExtraEntityPks then adds the preset change-type rows to the
 * bcm_invchangetype keys already collected. Those rows have model 0, isdefault 1 and a number from
 * OrgBizChangeTypeEnum. The annotation marks the component as not optional.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @Description WM其他设置
 */
@TransferComponent(entityNumber = "bcm_bizrulescatalog",isOptional = false )
public class OtherSettingOutComponents extends AbstractModelOutComponent {

    public OtherSettingOutComponents(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {

        // A mutable list is built so that the catalog entity can be chosen at run time.
        List<String> entities = new ArrayList<>(10);
        entities.add("bcm_bizrulescatalog");
        entities.add("bcm_bizrulecatalog");
        entities.add("bcm_adjustconvertset");
        entities.add("bcm_entrycvtcurrency");
        entities.add("bcm_ratecvtdiff");
        entities.add("bcm_ratecvtset");
        entities.add("bcm_rateformula");
        entities.add("bcm_definedproperty");
        entities.add("bcm_definedpropertyvalue");

        entities.add("bcm_annualaccount");
        entities.add("bcm_ajshareglobalsetting");

        // 不存在 bcm_adjustcatalog 时改用 bcm_templatecatalog
        if (EntityPropertyParseHelper.isExist("bcm_adjustcatalog")) {
            entities.add("bcm_adjustcatalog");
        } else {
            entities.add("bcm_templatecatalog");
        }

        entities.add("bcm_invchangetype");
        entities.add("bcm_invrelatype");
        entities.add("bcm_invsharecaseset");
        entities.add("bcm_invsharecase");
        entities.add("bcm_linkadjust_mapping");
        return entities;
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // A missing entry falls back to a new mutable set, so the addAll below also works when
        // the basic keys hold no invchangetype entry.
        Set<Object> invchangetype = basicEntityPks.getOrDefault(new EntityName("bcm_invchangetype"), new HashSet<>());
        // A row is selected only when its model is 0, isdefault is "1" and its number is one of
        // the OrgBizChangeTypeEnum values.
        QFilter qf = new QFilter("model", "=", 0);
        qf.and("isdefault", "=", "1");
        Set<String> nums = Arrays.stream(OrgBizChangeTypeEnum.values()).map(x -> x.getValue()).collect(Collectors.toSet());
        qf.and("number", "in", nums);
        // Ordering by createtime does not affect the result, because the ids are gathered into a
        // set.
        DynamicObjectCollection preDatas = QueryServiceHelper.query("bcm_invchangetype", "id, number", qf.toArray(), "createtime");
        // The default ids are added to the set from basicEntityPks itself, or to the new set when it has none.
        invchangetype.addAll(preDatas.stream().map(x -> x.getLong("id")).collect(Collectors.toSet()));

        // The caller receives the merged keys under bcm_invchangetype: the ones already collected
        // plus the preset ones.
        result.put(new EntityName("bcm_invchangetype"), invchangetype);
        return result;
    }
}
