/*
 * Composite action: children are keyed by their own sign, and its instruction lists theirs in the
 * order they were first added.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups child actions under one sign; the instruction is the list of the children's instructions.
 */
class BatchActionModel extends ActionModel {

    private final Map<String, ActionModel> children = new LinkedHashMap<>(16);

    public BatchActionModel(String actionSign) {
        super(actionSign);
    }

    public void addSingleAction(ActionModel action) {
        // A child whose sign is already present replaces the old one but keeps that one's
        // position.
        children.put(action.getActionSign(), action);
    }

    public ActionModel searchActionBySign(String actionSign) {
        return children.get(actionSign);
    }

    public RangeActionModel searchRangeActionBySign(String actionSign) {
        ActionModel action = children.get(actionSign);
        // null both when no child has the sign and when that child is not a RangeActionModel.
        return action instanceof RangeActionModel ? (RangeActionModel) action : null;
    }

    @Override
    public Object createInstruction() {
        List<Object> list = new ArrayList<>(children.size());
        for (ActionModel action : children.values()) {
            list.add(action.createInstruction());
        }
        return list;
    }
}
