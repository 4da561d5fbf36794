/*
 * Every wrapper here ends in invokeMethod, which hands the control key, the command name and an
 * argument array to IClientViewProxy.invokeControlMethod. Most wrappers take a caller-built data
 * object and only choose the command name from SpreadProperties through k(). A few wrappers build
 * the argument maps themselves: row appends, shortcut keys, and toolbar lock or control lists. The
 * class keeps no state. The package-visible toolbarItems builds the per-item lock entries, and
 * SpreadEasyInvoker reuses it so both classes send the same shape.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;

/**
 * Static calls of the client-side spread control: each sends one command (named in
 * SpreadProperties) with its data to the control of the given key.
 */
public class SpreadClientInvoker {

    /**
     * The parameters come in the order method then key, but invokeControlMethod takes the key
     * first, so the two are swapped here on purpose. A caller that swaps them itself sends the
     * command to a control named after the method. The varargs array becomes the argument list:
     * one data object gives a one-element array, and no arguments give an empty array.
     */
    public static void invokeMethod(IClientViewProxy proxy, String method, String key, Object... args) {
        proxy.invokeControlMethod(key, method, args);
    }

    public static void invokeUpdataValueMethod(IClientViewProxy proxy, String key, Object data) {
        // The data goes out unchanged as the single argument. For example,
        // AbstractTemplateBasePlugin passes a list of maps, each shaped like
        // SpreadEasyInvoker.packedUpdateCellMap.
        invokeMethod(proxy, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), key, data);
    }

    public static void invokeSetCellStyleMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), key, data);
    }

    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), key, data);
    }

    public static void invokeGetSpreadJsonMethod(IClientViewProxy proxy, String key, Object data) {
        // Nothing is returned to the caller; any answer the client produces is not handled in this
        // method.
        invokeMethod(proxy, SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), key, data);
    }

    public static void invokeLockSheetMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.LockSheetMethod.LOACKSHEET.k(), key, data);
    }

    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.k(), key, data);
    }

    public static void invokeLockCellMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.LockCellMethod.LOACKCELL.k(), key, data);
    }

    public static void invokeUnLockCellMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), key, data);
    }

    public static void invokeSetFormulaMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetFormulaMethod.SETFORMULA.k(), key, data);
    }

    public static void invokeGetFormulaMethod(IClientViewProxy proxy, String key, Object data) {
        // The command name is the GETFORMULA key of SetUpdateFrontFormula, not a key of
        // SetFormulaMethod.
        invokeMethod(proxy, SpreadProperties.SetUpdateFrontFormula.GETFORMULA.k(), key, data);
    }

    public static void invokeHideContextMenuItems(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), key, data);
    }

    public static void invokeSetColumsWidthMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), key, data);
    }

    public static void invokeSetRowsHeightMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k(), key, data);
    }

    public static void invokeSetSelectionsMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), key, data);
    }

    public static void invokeInsertRow(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.InsertMethod.INSERTROW.k(), key, data);
    }

    public static void invokeInsertCol(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.InsertMethod.INSERTCOL.k(), key, data);
    }

    public static void invokeDelRow(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.DelMethod.DELROW.k(), key, data);
    }

    public static void invokeDelCol(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.DelMethod.DELCOL.k(), key, data);
    }

    public static void invokeAppendRows(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.AppendMethod.APPENDROW.k(), key, data);
    }

    public static void invokeAppendCols(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.AppendMethod.APPRNDCOL.k(), key, data);
    }

    public static void invokeSetDisplayContent(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), key, data);
    }

    public static void invokeSetWorkbookOptions(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetWorkbookOptions.SetWorkbookOptions.k(), key, data);
    }

    public static void invokeSetF7TypeCellMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), key, data);
    }

    public static void invokeResetCellMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.ResetCellMethod.RESETCELL.k(), key, data);
    }

    public static void invokeLockToolbarItems(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), key, data);
    }

    public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.ExportExcelFileMethod.EXPORTEXCELFILE.k(), key, data);
    }

    public static void invokeSetFrozenSheetMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k(), key, data);
    }

    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), key, data);
    }

    public static void invokeAutoFitRows(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.AutoFitRows.AUTOFITROWS.k(), key, data);
    }

    public static void invokeZoomSetChange(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetZoomChangeOptions.SetZoomChangeSetOptions.k(), key, data);
    }

    public static void invokeSetSheetNameMethod(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), key, data);
    }

    /**
     * Works like the invoke-prefixed wrappers despite its name.
     */
    public static void clearCellsStyle(IClientViewProxy proxy, String key, Object data) {
        invokeMethod(proxy, SpreadProperties.ClearCellsStyleMethod.CLEARCELLSSTYLE.k(), key, data);
    }

    public static void invokeCloseToolBar(IClientViewProxy proxy, String key) {
        // No data is passed, so the client command receives an empty argument array.
        invokeMethod(proxy, SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), key);
    }

    /**
     * Builds the two-entry map under FieldInsertMethod's INDEX and COUNT keys, the same keys
     * SpreadEasyInvoker.rowCol uses for deletes. For example, appendRows(p, k, 10, 3) sends
     * {INDEX: 10, COUNT: 3} as the single argument of the append-row command.
     */
    public static void appendRows(IClientViewProxy proxy, String key, int row, int count) {
        Map<String, Object> param = new HashMap<>(2);
        param.put(SpreadProperties.FieldInsertMethod.INDEX.k(), row);
        param.put(SpreadProperties.FieldInsertMethod.COUNT.k(), count);
        invokeAppendRows(proxy, key, param);
    }

    /**
     * The command name, key text and three modifier flags go in one map that is sent as a single
     * argument. For example, ctrl=true, shift=false, alt=false registers a Ctrl-only combination
     * for shortKey.
     */
    public static void invokeRegistShortcutKey(IClientViewProxy proxy, String key, String commandName, String shortKey, boolean ctrl, boolean shift, boolean alt) {
        Map<String, Object> param = new HashMap<>(5);
        param.put(SpreadProperties.SetShortcutKey.COMMANDNAME.k(), commandName);
        param.put(SpreadProperties.SetShortcutKey.KEY.k(), shortKey);
        param.put(SpreadProperties.SetShortcutKey.CTRL.k(), ctrl);
        param.put(SpreadProperties.SetShortcutKey.SHIFT.k(), shift);
        param.put(SpreadProperties.SetShortcutKey.ALT.k(), alt);
        invokeMethod(proxy, SpreadProperties.SetShortcutKey.SETSHORTCUTKEY.k(), key, param);
    }

    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy proxy, String key, boolean lock) {
        // Builds one entry for every ToolbarItemNamesEnum constant, all with the same lock flag,
        // and sends them as one list in a single command.
        invokeLockToolbarItems(proxy, key, toolbarItems(lock, ToolbarItemNamesEnum.values()));
    }

    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy proxy, String key) {
        // Two separate commands are sent, in this order: the whole-toolbar lock first, then the
        // context-menu command with ISHIDE set to true.
        invokeLockOrUnlockWholeToolbar(proxy, key, true);
        Map<String, Object> hide = new HashMap<>(2);
        hide.put(SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true);
        invokeHideContextMenuItems(proxy, key, hide);
    }

    public static void invokeLockLockCells(IClientViewProxy proxy, String key) {
        // Only the LockCells item is listed, so no other item is changed by this call.
        invokeLockToolbarItems(proxy, key, toolbarItems(true, ToolbarItemNamesEnum.LockCells));
    }

    public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy proxy, String key) {
        // Locks just the two named items in one command.
        invokeLockToolbarItems(proxy, key, toolbarItems(true, ToolbarItemNamesEnum.SwitchView, ToolbarItemNamesEnum.UploadFile));
    }

    /**
     * Unlike the lock methods, this uses the ControlToolbarItems NAME and ISCTL keys and command.
     * Every enum constant gets the same ctl value. The capacity of 16 is only the initial size;
     * the list grows if there are more constants.
     */
    public static void invokeSpreadToolBarItems(IClientViewProxy proxy, String key, boolean ctl) {
        List<Map<String, Object>> items = new ArrayList<>(16);
        for (ToolbarItemNamesEnum item : ToolbarItemNamesEnum.values()) {
            Map<String, Object> map = new HashMap<>(2);
            map.put(SpreadProperties.ControlToolbarItems.NAME.k(), item.name());
            map.put(SpreadProperties.ControlToolbarItems.ISCTL.k(), ctl);
            items.add(map);
        }
        invokeMethod(proxy, SpreadProperties.ControlToolbarItems.ControlToolbarItems.k(), key, items);
    }

    /**
     * Returns one map per name, in argument order, holding the constant's name() and the lock
     * flag. No names give an empty list, and repeated names give repeated entries.
     */
    static List<Map<String, Object>> toolbarItems(boolean lock, ToolbarItemNamesEnum... names) {
        List<Map<String, Object>> items = new ArrayList<>(names.length);
        for (ToolbarItemNamesEnum name : names) {
            Map<String, Object> map = new HashMap<>(2);
            map.put(SpreadProperties.LockToolbarItemsMethod.NAME.k(), name.name());
            map.put(SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lock);
            items.add(map);
        }
        return items;
    }
}
