/*
 * Base for the member-mapping spreadsheets of an integration scheme. init builds the header
 * through the subclass (a JQ layout or the normal one), then rebuild loads the saved records of
 * the dimension map and draws them from row 2, with each record id kept in column 0 as "rowid".
 * Edits made through lookups, F7 lists and typed or pasted values set the cell value and member,
 * and flag the cell "ischange". save uses these flags and rowid to decide what to insert, update
 * or delete. Each step sends its client updates in one SpreadEasyInvoker batch and ends by caching
 * the SpreadManager in the plugin, which keeps the sheet's state between requests.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.bcmdimmap.TransformUtils;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * Base of the member-mapping sheets. Row 0 holds the titles, row 1 the column names with the
 * column sign ("entitysign" user object) and data starts at row 2. Target and source columns are
 * signed "entity!dimnumber", the other columns by a plain key ("_enum_..." for enum columns).
 */
public abstract class AbstractMemMapSheetHandel {

    /**
     * Zero-based index of the first data row, under the title row and the sign row.
     */
    protected static final int FIRST_ROW = 2;
    protected final ISDimMemberAndComSettingPlugin plugin;
    protected final String spKey;
    /**
     * The plugin's cached manager when there is one, so earlier edits and user objects are kept;
     * otherwise a new empty one.
     */
    protected final SpreadManager sm;
    protected final MemAndComVO vo;
    protected final MemberMsgCache members;
    protected final DimensionMsgCache dims;
    /**
     * Collects the cells filled during rebuild so their member texts are drawn together at the
     * end.
     */
    protected final WaitForUpdate waitForUpdate = new WaitForUpdate();
    protected final boolean isSrcNg;
    /**
     * Source account number passed to TransformUtils.analysisScope; empty until a subclass sets
     * it.
     */
    protected String srcAccountNum = "";
    protected int hasseq = 0;
    protected int maxrow = 2000;

    /**
     * Reads the model id, mapping VO and mapping context from the plugin here, so the plugin must
     * already hold them when a handler is built.
     */
    protected AbstractMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        this.plugin = plugin;
        this.spKey = spKey;
        SpreadManager cached = plugin.getSpreadModel();
        this.sm = cached == null ? new SpreadManager(spKey, null) : cached;
        this.vo = plugin.getMemAndComVO();
        this.members = new MemberMsgCache(plugin.getModelId());
        this.dims = new DimensionMsgCache(plugin.getModelId());
        this.isSrcNg = plugin.getMappingContext().isSrcNg();
    }

    public abstract void buildSheet();

    protected abstract void buildJQSheet();

    /**
     * Builds a new record from the cells of the given row, for a row with no rowid.
     */
    protected abstract DynamicObject packDynamicObject(int row);

    /**
     * Writes the row's cells into the record already loaded for its rowid and returns it.
     */
    protected abstract DynamicObject updateDynamicObject(int row, DynamicObject oldValue);

    protected abstract String getDynamicObjectType();

    protected abstract void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker);

    protected abstract void rebuildJQData(int row, DynamicObject rowData, SpreadEasyInvoker invoker);

    /**
     * The fields to load for rebuild; null means no saved rows are drawn.
     */
    protected abstract String getSelectFiled();

    protected abstract String getSelectJqFiled();

    /**
     * An extra filter ANDed with the dimension map filter; null means none.
     */
    protected abstract QFilter getRebuildDataFilter();

    protected abstract String getOrders();

    protected abstract void setEnumValues(LookUpDataArgs args, String sign);

    protected abstract void pasteEnum(SpreadEasyInvoker invoker, Cell cell, String entity, String value);

    public abstract void autoMatchTMP(MemAndComVO memAndComVO, MappingContext mappingContext, Object tmpid);

    public abstract void fillTargetMember(MemAndComVO memAndComVO, MappingContext mappingContext);

    public SpreadManager getSpreadManager() {
        return sm;
    }

    /** Builds the headers and draws the saved rows. */
    public void init() {
        if (isFromJQ()) {
            buildJQSheet();
        } else {
            buildSheet();
        }
        rebuild();
    }

    /** Draws the saved rows of this mapping from row 2 on, keeping each row's id in column 0. */
    public void rebuild() {
        boolean jq = isFromJQ();
        String select = jq ? getSelectJqFiled() : getSelectFiled();
        // Nothing to load, but the manager is still cached so the built header is kept.
        if (select == null) {
            plugin.cacheSpreadModel(sm);
            return;
        }
        QFilter filter = new QFilter("dimmapid", "=", vo.getDimMapId());
        QFilter other = getRebuildDataFilter();
        DynamicObject[] rows = BusinessDataServiceHelper.load(getDynamicObjectType(), select,
                other == null ? filter.toArray() : new QFilter[]{filter, other}, getOrders());
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        int row = FIRST_ROW;
        for (DynamicObject rowData : rows) {
            // The record id is stored before the subclass draws the row, so save can tell saved
            // rows from new ones.
            getSheet().getCell(row, 0).setUserObject("rowid", rowData.getLong("id"));
            if (jq) {
                rebuildJQData(row, rowData, invoker);
            } else {
                rebuildData(row, rowData, invoker);
            }
            row++;
        }
        // The waiting member texts are added before startToInvoke so they go out in the same batch
        // as the rows.
        waitForUpdate.flush(invoker);
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    /**
     * Only the save and delete-row buttons are handled here; other keys are ignored.
     */
    public void itemClick(String key) {
        if ("bar_save".equals(key)) {
            save();
        } else if ("bar_delrow".equals(key)) {
            deleteSelectRow();
        }
    }

    /** Saves the changed rows; rows emptied by the user drop their saved record. */
    public void save() {
        // A hook that does nothing here; a subclass may throw from it to stop the save before
        // anything is written.
        checkBeforeSave4Group();
        List<DynamicObject> saves = new ArrayList<>();
        List<Integer> saveRows = new ArrayList<>();
        List<Object> deletes = new ArrayList<>();
        int maxRow = getSheet().getMaxRowCount();
        for (int row = FIRST_ROW; row < maxRow; row++) {
            Object rowid = getSheet().getCell(row, 0).getUserObject("rowid");
            // A saved row the user emptied is deleted, and its rowid is dropped so a later save
            // does not delete it again.
            if (isEmptyRow(row)) {
                if (rowid != null) {
                    deletes.add(rowid);
                    getSheet().getCell(row, 0).removeUserObject("rowid");
                }
                continue;
            }
            // Saved rows with no flagged cell are skipped, so unchanged records are not written
            // again.
            if (rowid != null && !isRowChange(row)) {
                continue;
            }
            DynamicObject obj;
            if (rowid == null) {
                obj = packDynamicObject(row);
            } else {
                obj = updateDynamicObject(row, BusinessDataServiceHelper.loadSingle(rowid, getDynamicObjectType()));
            }
            // Every written record is tied to this dimension map and scheme, whatever the subclass
            // put there.
            obj.set("dimmapid", vo.getDimMapId());
            obj.set("schemeid", plugin.getScheme().getLong("id"));
            saves.add(obj);
            saveRows.add(row);
        }
        if (!deletes.isEmpty()) {
            // All deletions go in one call before the saves.
            DeleteServiceHelper.delete(getDynamicObjectType(), new QFilter("id", "in", deletes).toArray());
        }
        if (!saves.isEmpty()) {
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            // saves and saveRows were filled together, so index i pairs each record with its row;
            // new rows take the ids the saved objects carry, so the next save updates them instead
            // of inserting again.
            for (int i = 0; i < saves.size(); i++) {
                getSheet().getCell(saveRows.get(i), 0).setUserObject("rowid", saves.get(i).getLong("id"));
            }
        }
        // All change flags are cleared so the next save only sees later edits.
        getSheet().iteratorCells(c -> c.removeUserObject("ischange"));
        getSheet().putUserObject("change", false);
        plugin.cacheSpreadModel(sm);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Only the first row of the selection is deleted. The record is removed from the database at
     * once, and the row is removed from both the client and the server sheet, so the rows below
     * move up.
     */
    private void deleteSelectRow() {
        int row = plugin.getSpreadSelector().getStartRow();
        // Rows 0 and 1 are the header and cannot be deleted.
        if (row < FIRST_ROW) {
            return;
        }
        Object rowid = getSheet().getCell(row, 0).getUserObject("rowid");
        if (rowid != null) {
            DeleteServiceHelper.delete(getDynamicObjectType(), new QFilter("id", "=", rowid).toArray());
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        invoker.updateRowAndCol(new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, Collections.singletonList(row)));
        getSheet().delRow(row);
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    protected boolean isEmptyRow(int row) {
        int maxCol = getSheet().getMaxColumnCount();
        for (int col = 0; col < maxCol; col++) {
            // Only columns with a sign other than "group" count, so a row holding only a group
            // value or unsigned cells is empty.
            if (getSignByCol(col) != null && !"group".equals(getSignByCol(col)) && !ifCellisNull(getSheet().getCell(row, col))) {
                return false;
            }
        }
        return true;
    }

    protected boolean isRowChange(int row) {
        int maxCol = getSheet().getMaxColumnCount();
        for (int col = 0; col < maxCol; col++) {
            if (Boolean.TRUE.equals(getSheet().getCell(row, col).getUserObject("ischange"))) {
                return true;
            }
        }
        return false;
    }

    protected void checkBeforeSave4Group() {
    }

    /** Rows with the same content (see getRowInfo) may be saved only once. */
    protected void checkRepeatData() {
        Map<String, Integer> keys = new HashMap<>();
        int maxRow = getSheet().getMaxRowCount();
        int maxCol = getSheet().getMaxColumnCount();
        for (int row = FIRST_ROW; row < maxRow; row++) {
            if (isEmptyRow(row)) {
                continue;
            }
            List<Cell> cells = new ArrayList<>(maxCol);
            for (int col = 0; col < maxCol; col++) {
                cells.add(getSheet().getCell(row, col));
            }
            // HashMap.put returns the row that had the same key before. For example, rows 2 and 5
            // being the same reports rows 3 and 6, counting from 1.
            Integer old = keys.put(getRowInfo(cells), row);
            if (old != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行与第%2$s行数据重复。", "AbstractMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), old + 1, row + 1));
            }
        }
    }

    /**
     * Joins the trimmed values of the signed, non-group columns, each followed by '#', e.g.
     * "1001#A#". Values that differ only by outer spaces match, and an empty cell adds just "#".
     */
    protected String getRowInfo(List<Cell> cells) {
        StringBuilder sb = new StringBuilder();
        for (int col = 0; col < cells.size(); col++) {
            if (getSignByCol(col) != null && !"group".equals(getSignByCol(col))) {
                addMsgToStringBuilder(cells.get(col), sb);
            }
        }
        return sb.toString();
    }

    protected void addMsgToStringBuilder(Cell cell, StringBuilder sb) {
        sb.append(cell.getValue() == null ? "" : cell.getValue().toString().trim()).append('#');
    }

    public void checkAndUpdate() {
        // The manager is cached only when the sheet was marked changed.
        if (Boolean.TRUE.equals(getSheet().getUserObject("change"))) {
            plugin.cacheSpreadModel(sm);
        }
    }

    /** Enum columns get their lookup list, member columns the members matching the typed text. */
    public void lookUpData(LookUpDataArgs args) {
        String sign = getSignByCol(args.getC());
        if (StringUtils.isEmpty(sign)) {
            return;
        }
        // Enum columns are given their list by the subclass; no member query runs for them.
        if (isEnum(getRealEntitySign(sign))) {
            setEnumValues(args, sign);
            return;
        }
        // The typed text is matched anywhere in the number or name; no text gives "%%", which
        // matches every member.
        String like = "%" + (args.getValue() == null ? "" : args.getValue().trim()) + "%";
        QFilter filter = getEntityFilter(sign).and(new QFilter("number", "like", like).or(new QFilter("name", "like", like)));
        List<Object> arrs = new ArrayList<>();
        // At most 50 members, ordered by number, each sent as id, number and the "number|name"
        // display.
        for (DynamicObject obj : QueryServiceHelper.query(getEntityBySign(sign), "id,number,name", filter.toArray(), "number", 50)) {
            List<Object> arr = new ArrayList<>(3);
            arr.add(obj.get("id"));
            arr.add(obj.getString("number"));
            arr.add(getShowName(obj.getString("number"), obj.getString("name")));
            arrs.add(arr);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        // The r and c sent back tell the client which cell the list belongs to.
        plugin.getClientViewProxy().invokeControlMethod(spKey, "setLookupData", new Object[]{data});
    }

    /** Opens the member list of the cell's column; the choice comes back in f7CloseBack. */
    public void f7Click(int row, int col) {
        String sign = getSignByCol(col);
        // Header rows, unsigned columns and enum columns do not open a list.
        if (row < FIRST_ROW || StringUtils.isEmpty(sign) || isEnum(getRealEntitySign(sign))) {
            return;
        }
        // isAccount decides whether the list allows choosing several members.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(getEntityBySign(sign), isAccount(col));
        lsp.getListFilterParameter().setFilter(getEntityFilter(sign));
        // The choice returns to the plugin as a close callback named "memf7".
        lsp.setCloseCallBack(new CloseCallBack(plugin, "memf7"));
        getView().showForm(lsp);
    }

    public void f7CloseBack(int row, int col, List<DynamicObject> clos) {
        if (clos == null || clos.isEmpty()) {
            return;
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        // beforeUpdateCheck runs before isNormalCloBak and always runs, even when the choice is
        // then not applied.
        boolean normal = beforeUpdateCheck(row, col, invoker);
        if (isNormalCloBak(row, col, invoker, clos) && normal) {
            // Only the first chosen item is written to the cell.
            DynamicObject obj = clos.get(0);
            DimMember mem = setMembackToCell(getSheet().getCell(row, col), obj.getString("name"), obj.getString("number"), obj.getLong("id"));
            showF7Value(row, col, mem, invoker);
        }
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    protected boolean isNormalCloBak(int row, int col, SpreadEasyInvoker invoker, List<DynamicObject> clos) {
        return true;
    }

    protected boolean beforeUpdateCheck(int row, int col, SpreadEasyInvoker invoker) {
        return true;
    }

    protected void changeEnumValue(Cell cell, String newVal, SpreadEasyInvoker invoker) {
    }

    /**
     * Typed or pasted values: enum cells go to pasteEnum; in grouped mode member cells are resolved
     * by the number before "|" (or by specialPaste) and cleared when no member matches.
     */
    public void beforeUpdateMulValue(NotifyEvent event) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
        List<LinkedHashMap<String, Object>> values = data.getValues();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        Multimap<String, String> dim2mem = HashMultimap.create();
        List<Cell> memCells = new ArrayList<>();
        List<String> memValues = new ArrayList<>();
        for (LinkedHashMap<String, Object> map : values) {
            int row = (Integer) map.get("r");
            int col = (Integer) map.get("c");
            String sign = getSignByCol(col);
            // Header rows and unsigned columns are ignored.
            if (row < FIRST_ROW || StringUtils.isEmpty(sign)) {
                continue;
            }
            Cell cell = getSheet().getCell(row, col);
            String value = map.get("v") == null ? "" : map.get("v").toString().trim();
            String entity = getRealEntitySign(sign);
            if (isEnum(entity)) {
                pasteEnum(invoker, cell, entity, value);
            } else if (!supportFuzzyMatch()) {
                if (StringUtils.isNotEmpty(value)) {
                    // Empty values are not looked up but still kept, so the loop below clears
                    // their cells.
                    analysisMembers(dim2mem, value, sign);
                }
                memCells.add(cell);
                memValues.add(value);
            }
        }
        Table<String, String, Integer> indexTable = HashBasedTable.create();
        Table<Integer, String, Object> msgTable = HashBasedTable.create();
        int index = 0;
        // One query per sign covers all the numbers pasted into its columns.
        for (String sign : dim2mem.keySet()) {
            String dimNum = getDimNumberByKey(sign);
            QFilter filter = getEntityFilter(sign).and(new QFilter("number", "in", dim2mem.get(sign)));
            for (DynamicObject obj : QueryServiceHelper.query(getEntityBySign(sign), "id,number,name", filter.toArray())) {
                // The index is keyed by member number and dimension number, so two signs with the
                // same dimension number and member number share one entry, and the later one wins.
                indexTable.put(obj.getString("number"), dimNum, index);
                msgTable.put(index, "id", obj.getLong("id"));
                msgTable.put(index, "number", obj.getString("number"));
                msgTable.put(index, "name", obj.getString("name"));
                index++;
            }
        }
        for (int i = 0; i < memCells.size(); i++) {
            Cell cell = memCells.get(i);
            String value = memValues.get(i);
            beforeUpdateCheck(cell.getRow(), cell.getCol(), invoker);
            if (specialPaste(value, cell, indexTable, msgTable, invoker)) {
                continue;
            }
            // Only the part before "|" is matched, so a pasted "1001|Cash" resolves by number
            // 1001.
            Integer msgIndex = indexTable.get(value.split("\\|")[0].trim(), getDimNumberByKey(getSignByCol(cell.getCol())));
            if (msgIndex == null) {
                // No member has that number, so the cell is emptied and flagged changed, and the
                // save treats it as an edit.
                cell.clearMembersOfUserObject();
                cell.setValue(null);
                invoker.updataValue(cell.getRow(), cell.getCol(), null);
                setCellChange(cell);
            } else {
                DimMember mem = setMembackToCell(cell, (String) msgTable.get(msgIndex, "name"), (String) msgTable.get(msgIndex, "number"), (Long) msgTable.get(msgIndex, "id"));
                showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
            }
        }
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    /**
     * The default keeps only the number before "|", under the column's sign.
     */
    protected void analysisMembers(Multimap<String, String> dim2mem, String valueString, String entity) {
        dim2mem.put(entity, valueString.split("\\|")[0].trim());
    }

    /**
     * A subclass returns true when it has fully handled the cell itself, and the default lookup is
     * then skipped.
     */
    protected boolean specialPaste(String valueString, Cell cell, Table<String, String, Integer> indexTable,
                                   Table<Integer, String, Object> msgTable, SpreadEasyInvoker invoker) {
        return false;
    }

    /**
     * Every handler works on the first sheet of the book.
     */
    public Sheet getSheet() {
        return sm.getBook().getSheet(0);
    }

    protected IFormView getView() {
        return plugin.getView();
    }

    protected String getIssrcNumber() {
        DynamicObject issrc = plugin.getScheme().getDynamicObject("issrc");
        // With no source set the number is empty, so all the isFrom checks and supportFuzzyMatch
        // are false.
        return issrc == null ? "" : issrc.getString("number");
    }

    /** Middle-library sources are mapped by typed expressions (BETWEEN, LIKE, IN) instead of members. */
    protected boolean supportFuzzyMatch() {
        return "MIDLIB".equals(getIssrcNumber());
    }

    protected boolean isFromNGACC() {
        return "NGACC".equals(getIssrcNumber());
    }

    protected boolean isFromEASACC() {
        return "EASACC".equals(getIssrcNumber());
    }

    protected boolean isFromJQ() {
        return "JQ".equals(getIssrcNumber()) || "JQONLINE".equals(getIssrcNumber());
    }

    protected Map<String, Object> analysisScope(Object value) {
        return TransformUtils.analysisScope("", srcAccountNum, value);
    }

    /**
     * Builds the column sign form "entity!number" used in the header row.
     */
    protected String buildEntityNameByNode(MemAndComVO.Node node) {
        return node.getEntityName() + "!" + node.getNumber();
    }

    protected String getRealEntitySign(String sign) {
        // The text before the first "!", or the whole sign when there is none.
        return sign.split("!")[0];
    }

    protected String getDimNumberByKey(String sign) {
        int i = sign.indexOf('!');
        // The text after the first '!', e.g. "bcm_accountmembertree!Account" gives "Account"; a
        // sign with no '!' is returned whole.
        return i < 0 ? sign : sign.substring(i + 1);
    }

    protected boolean isEnum(String entity) {
        return entity != null && entity.startsWith("_enum_");
    }

    /** Model dimension members; they are looked up by dimension number rather than by entity. */
    protected boolean isMyF7(String entity) {
        return entity != null && entity.startsWith("bcm_") && entity.endsWith("membertree");
    }

    protected String getEntityBySign(String sign) {
        // The sign "tmp" stands for the template entity; any other sign names its entity before
        // the "!".
        return "tmp".equals(sign) ? "bcm_templateentity" : getRealEntitySign(sign);
    }

    protected QFilter getEntityFilter(String sign) {
        String entity = getEntityBySign(sign);
        if (isMyF7(entity)) {
            // Member-tree entities are limited to this model and to the dimension named in the
            // sign.
            return new QFilter("model", "=", plugin.getModelId()).and(new QFilter("dimension.number", "=", getDimNumberByKey(sign)));
        }
        if ("bcm_templateentity".equals(entity)) {
            return new QFilter("model", "=", plugin.getModelId());
        }
        // An always-true filter, so other entities are not limited.
        return new QFilter("1", "=", 1);
    }

    protected String getSignByCol(int col) {
        if (col < 0) {
            return null;
        }
        // Column signs live as the "entitysign" user object on row 1; a column without one, or a
        // negative index, has no sign.
        Object sign = getSheet().getCell(1, col).getUserObject("entitysign");
        return sign == null ? null : sign.toString();
    }

    private int findCol(String sign, int from, int to) {
        // The first column in [from, to) with exactly this sign, or -1.
        for (int col = Math.max(from, 0); col < to; col++) {
            if (sign.equals(getSignByCol(col))) {
                return col;
            }
        }
        return -1;
    }

    private String toSign(String entity, String number) {
        // Adds "!number" unless the number is null or the entity already has a "!";
        // ("bcm_entitymembertree", "Entity") gives "bcm_entitymembertree!Entity".
        return number == null || entity.contains("!") ? entity : entity + "!" + number;
    }

    protected int getOtherColByEntity(String entity, String number) {
        return findCol(toSign(entity, number), 0, getSheet().getMaxColumnCount());
    }

    protected int getTargetColByEntity(String entity, String number) {
        // Target columns end at the compute-operator column when there is one, otherwise at the
        // first source column. With neither cached, the range is empty and -1 is returned.
        int end = getOtherColByEntity("_enum_computeoprt", null);
        return findCol(toSign(entity, number), 0, end < 0 ? getFirstSrcCol() : end);
    }

    protected int getSrcColByEntity(String entity, String number) {
        return findCol(toSign(entity, number), getFirstSrcCol(), getSheet().getMaxColumnCount());
    }

    protected boolean isTargetCol(int col) {
        String sign = getSignByCol(col);
        return sign != null && sign.contains("!") && col < getFirstSrcCol();
    }

    protected void cacheFirstSrcCol(int col) {
        // Kept on the sheet, so the value travels with the cached SpreadManager; until it is set,
        // getFirstSrcCol gives 0.
        getSheet().putUserObject("firstsrccol", col);
    }

    protected int getFirstSrcCol() {
        Object col = getSheet().getUserObject("firstsrccol");
        return col == null ? 0 : (Integer) col;
    }

    /** Whether the column takes several members (the account column of a grouped sheet). */
    protected boolean isAccount(int col) {
        return false;
    }

    protected int getSeqIndex() {
        // The column signed "group", or -1 when the sheet has none.
        return getOtherColByEntity("group", null);
    }

    protected Map<String, Object> getStyleMap() {
        Map<String, Object> style = new HashMap<>(2);
        style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#EBF1DE");
        return style;
    }

    protected boolean ifCellisNull(Cell cell) {
        // A cell holding only spaces counts as empty.
        return cell == null || cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString().trim());
    }

    /**
     * Returns whether the cell is empty; an empty cell that must be filled stops the save with the
     * row number and column name.
     */
    protected boolean isContinute(boolean isNull, int row, String name, boolean mustInput) {
        // The message counts rows from 1, so index 4 is reported as row 5.
        if (isNull && mustInput) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行“%2$s”不能为空。", "AbstractMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), row + 1, name));
        }
        return isNull;
    }

    /** The first entry whose key equals id; a new entry when there is none. */
    protected DynamicObject getOldEntry(DynamicObjectCollection col, String key, long id) {
        for (DynamicObject entry : col) {
            if (entry.getLong(key) == id) {
                return entry;
            }
        }
        // The new entry is already appended to the collection, with its key not yet set.
        return col.addNew();
    }

    protected void deleteAllOldEntry(DynamicObjectCollection col, String key, long id) {
        // Removes every entry with that id, not only the first.
        col.removeIf(entry -> entry.getLong(key) == id);
    }

    /**
     * Inserts count rows starting at row, first on the server sheet, then on the client in one
     * batch; row 5 with count 2 inserts at 5 and 6.
     */
    protected void insertRowFromInxdex(int row, int count) {
        List<Integer> rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            rows.add(row + i);
            getSheet().insertRow(row + i);
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        invoker.updateRowAndCol(new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, rows));
        invoker.startToInvoke();
    }

    protected DimMember packMem(String name, String number, String simpleName, String dimNumber) {
        // An empty dimension number gives a member with no dimension.
        return new DimMember(name, number, simpleName, StringUtils.isEmpty(dimNumber) ? null : new Dimension(dimNumber, dimNumber, null));
    }

    /**
     * Replaces any member on the cell with this one and stores the number as the cell value. The
     * cell is flagged changed; the client text is set separately through showF7Value.
     */
    protected DimMember setMembackToCell(Cell cell, String name, String number, long id) {
        DimMember mem = packMem(name, number, "", "");
        mem.setId(id);
        cell.clearMembersOfUserObject();
        cell.addDim2UserObject(mem);
        cell.setValue(number);
        setCellChange(cell);
        return mem;
    }

    protected void showF7Value(int row, int col, DimMember mem, SpreadEasyInvoker invoker) {
        invoker.updataValue(row, col, getShowName(mem));
    }

    protected String getShowName(DimMember mem) {
        return getShowName(mem.getNumber(), mem.getName());
    }

    protected String getShowName(String number, String name) {
        return number + "|" + name;
    }

    protected void setCellChange(Cell cell) {
        cell.setUserObject("ischange", true);
        getSheet().putUserObject("change", true);
    }

    /**
     * Sets the value without the change flag, so rows redrawn from saved data do not count as
     * edits.
     */
    protected void setValueUnChange(int row, int col, Object value) {
        getSheet().getCell(row, col).setValue(value);
    }

    /** Cells whose members are drawn after all rows are read, with one query per entity. */
    protected class WaitForUpdate {
        private final List<Object[]> cells = new ArrayList<>();

        public void putId(int row, int col, long id, String sign) {
            putids(row, col, Collections.singletonList(id), ",", sign);
        }

        public void putids(int row, int col, List<Long> ids, String connectsign, String sign) {
            cells.add(new Object[]{row, col, ids, connectsign, sign});
        }

        @SuppressWarnings("unchecked")
        void flush(SpreadEasyInvoker invoker) {
            for (Object[] c : cells) {
                String sign = (String) c[4];
                // For signs that are not member trees, cacheOthersDimMem is called with the sign
                // before its members are read.
                if (!isMyF7(sign)) {
                    members.cacheOthersDimMem(sign, null);
                }
                List<String> numbers = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (Long id : (List<Long>) c[2]) {
                    String number = members.getMsg(sign, id, "number").toString();
                    numbers.add(number);
                    names.add(getShowName(number, members.getMsg(sign, id, "name").toString()));
                }
                String connect = (String) c[3];
                // The server cell holds the bare number when there is one id, otherwise the
                // "number|name" texts joined. The client always shows the joined "number|name"
                // texts; ids [1, 2] with "," show "A|a,B|b".
                setValueUnChange((Integer) c[0], (Integer) c[1], Joiner.on(connect).join(numbers.size() == 1 ? numbers : names));
                invoker.updataValue((Integer) c[0], (Integer) c[1], Joiner.on(connect).join(names));
            }
            // Cleared so the next flush does not draw these cells again.
            cells.clear();
        }
    }
}
