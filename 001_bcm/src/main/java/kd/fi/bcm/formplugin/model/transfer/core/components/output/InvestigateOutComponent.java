/*
 * Names the investment-relation, merge-structure and control entity types exported for a model. It
 * also adds the bcm_invchangestatus records as extra keys, which are looked up by their modelid
 * column rather than by id.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.output;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.AbstractModelOutComponent;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * @Description WM穿透调查
 */
@TransferComponent(entityNumber = "bcm_invsharerela")
public class InvestigateOutComponent extends AbstractModelOutComponent {

    public InvestigateOutComponent(TransferContext context) {
        super(context);
    }

    @Override
    public List<String> listRelativeMainEntityNames() {

        return Arrays.asList(
                "bcm_invsharerela",
                "bcm_invrelationset",
                "bcm_invchangeentry",
                "bcm_invchangeacct",
                "bcm_invelimtemplatebase",
                "bcm_invsharerela",
                "bcm_invrelation",
                "bcm_mergemethod",
                "bcm_mergestructinfo",
                "bcm_offsetctrlconf",
                "bcm_mergestructinfo",
                "bcm_invtemplatecatalog",
                "bcm_invchangecaseentity",
                "bcm_invchangecaseentry",
                "bcm_invcasepagedim",
                "bcm_ctrlorgsetting");
    }

    @Override
    protected Map<EntityName, Set<Object>> fillExtraEntityPks(Set<Object> filterPks, Map<EntityName, Set<Object>> basicEntityPks) {
        Map<EntityName, Set<Object>> result = new HashMap<>(8);
        // quickLoadAllPks receives the column modelid and a one-element set holding the current
        // model id; the HashSet copy turns the immutable singleton list into a mutable set.
        result.put(new EntityName("bcm_invchangestatus"),
                quickLoadAllPks("bcm_invchangestatus", "modelid", new HashSet<>(Collections.singletonList(context.getModelId()))));
        return result;
    }

}
