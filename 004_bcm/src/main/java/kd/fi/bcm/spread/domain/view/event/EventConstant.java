/*
 * Declares the fixed set of spreadsheet action names that before and after listeners are
 * registered under and that events carry.
 */
package kd.fi.bcm.spread.domain.view.event;

/**
 * 事件枚举
 * 
 * @see EventConstant.ActionName
 * 
 */
public final class EventConstant {

    public enum ActionName {
        INSERT_COPIED_CELL, TABLE_BEFORE, TABLE_AFTER, REMOVE_ROW, REMOVE_COL, ADD_ROW, ADD_COL, CELL_EDIT, UPDATE_VALUE, UPDATE_VALUE_NEEDSM, CELL_SELECT,UPDATE_FORMULA, UPDATE_MULVALUE, UPDATE_MULFORMULA
    }
}
