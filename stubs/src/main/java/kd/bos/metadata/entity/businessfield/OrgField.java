// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.OrgProp;

public class OrgField extends BasedataField {
    @Override
    protected BasedataProp createDynamicProperty() {
        OrgProp p = new OrgProp();
        p.setName(getKey());
        p.setBaseEntityId(getBaseEntityId());
        return p;
    }
}
