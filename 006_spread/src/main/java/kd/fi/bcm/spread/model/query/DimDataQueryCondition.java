/*
 * Plain holder for a dimension data query condition: the model, the common filter members, the
 * data filter members and a map of extra keyed values. Setters store the given list reference as
 * it is, and getters return it, so a list stays null until it is set.
 */
package kd.fi.bcm.spread.model.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.MDModual;

public class DimDataQueryCondition implements IDimDataQueryCondition {

    /**
     * Extra values are keyed by string; adding an existing key replaces its value, and an unknown
     * key reads back as null.
     */
    private Map<String, Object> extCondition = new HashMap<String, Object>();

    private List<IDimMember> commMembers;

    private List<IDimMember> dataMembers;

    private MDModual modual;

    @Override
    public MDModual getMDModual() {
        return modual;
    }

    public void setMDModual(MDModual modual) {
        this.modual = modual;
    }

    @Override
    public void setCommomFilterMembers(List<IDimMember> members) {
        commMembers = members;
    }

    @Override
    public List<IDimMember> getCommomFilterMembers() {
        return commMembers;
    }

    @Override
    public void setDataFilterMembers(List<IDimMember> members) {
        dataMembers = members;
    }

    @Override
    public List<IDimMember> getDataFilterMembers() {
        return dataMembers;
    }

    @Override
    public void addExtCondition(String key, Object value) {
        extCondition.put(key, value);
    }

    @Override
    public Object getExtCondition(String key) {
        return extCondition.get(key);
    }

}
