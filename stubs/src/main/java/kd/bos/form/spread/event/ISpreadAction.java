// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.spread.event;

/** A page's handler of its spread control's client events, registered as a view service (IFormView.addService). */
public interface ISpreadAction {
    /**
     * A client event of the spread: its action name (e.g. "UPDATE_MULVALUE", "CELL_SELECT", "ADD_ROW") and what the
     * client posted: a SpreadPostDataInfo for typed cells and selections, the row or column indexes for inserts and deletes.
     */
    void spreadAction(String actionName, Object param);
}
