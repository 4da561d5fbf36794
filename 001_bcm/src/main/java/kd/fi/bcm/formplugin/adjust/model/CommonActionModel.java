/*
 * Its instruction is the live property map itself, so later addProperty calls change an
 * instruction already built.
 */
package kd.fi.bcm.formplugin.adjust.model;

/**
 * Action sent with its properties as they are.
 */
class CommonActionModel extends ActionModel {

    public CommonActionModel(String actionSign) {
        super(actionSign);
    }

    @Override
    public Object createInstruction() {
        return getProperties();
    }
}
