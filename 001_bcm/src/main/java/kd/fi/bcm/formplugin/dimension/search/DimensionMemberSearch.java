/*
 * Finds dimension members whose number or name contains typed text and lets a tree entry grid step
 * through them. The constructor collects the matches once, and setSearchAtFindListIndex moves the
 * current position. doSearch maps the current match to an entry row, rebuilding the whole tree
 * from all members when the match is not among the loaded rows, and expandSearchedMemberRow opens
 * its ancestors and selects it. SearchCacheManager keeps instances between requests, so the
 * position survives repeated next and previous clicks.
 */
package kd.fi.bcm.formplugin.dimension.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;

/**
 * Search over the members of a dimension tree entry: holds the members whose number or name
 * contains the typed text and steps through them, loading the whole tree when a match is not shown yet.
 */
public class DimensionMemberSearch {

    private final DynamicObject[] members;
    private final StoredMemberFetch fetch;
    private final List<String> entryFields;
    private final String formId;
    private final List<DynamicObject> findList = new ArrayList<>();
    /**
     * -1 means no match is current yet, and doSearch gives -1 until the first move.
     */
    private int findListIndex = -1;

    public DimensionMemberSearch(DynamicObject[] members, StoredMemberFetch fetch, List<String> entryFields, String searchText, String formId) {
        this.members = members;
        this.fetch = fetch;
        this.entryFields = entryFields;
        this.formId = formId;
        // Callers hand the search box's enter event as JSON; its "text" is what was typed.
        String typed = searchText == null ? null : JSON.parseObject(searchText).getString("text");
        // Both sides are lower-cased, so matching ignores case; an empty or missing text matches
        // every member with a non-null number or name.
        String text = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        // Matches keep the order of the members array.
        for (DynamicObject member : members) {
            if (contains(member.getString("number"), text) || contains(member.getString("name"), text)) {
                findList.add(member);
            }
        }
    }

    private static boolean contains(String value, String text) {
        // A null field never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }

    public String getFormId() {
        return formId;
    }

    public void reSetFindListIndex() {
        findListIndex = -1;
    }

    /** Moves to the next (searchType 1) or previous (-1) match; gives a tip at either end. */
    public String setSearchAtFindListIndex(int searchType) {
        // With no matches there is no tip and the index is left alone.
        if (findList.isEmpty()) {
            return null;
        }
        // From the start, next gives index 0 and previous gives -2, which returns the first-item
        // tip. With 3 matches at index 2, another next gives 3, so the last-item tip is returned
        // and the index stays 2.
        int next = findListIndex + searchType;
        if (next < 0) {
            return ResManager.loadKDString("当前选中的是第一条内容。", "SearchUtil_2", "fi-bcm-formplugin");
        }
        if (next >= findList.size()) {
            return ResManager.loadKDString("当前选中的是最后一条内容。", "SearchUtil_3", "fi-bcm-formplugin");
        }
        findListIndex = next;
        return null;
    }

    /** Row of the current match in the entry, or -1 when nothing matches. */
    public int doSearch(AbstractFormDataModel model, List<String> properties, String entryKey) {
        if (findListIndex < 0 || findListIndex >= findList.size()) {
            return -1;
        }
        DynamicObject target = findList.get(findListIndex);
        int row = findRow(model, entryKey, target);
        if (row < 0) {
            // Rows not yet loaded are missing from the entry, so the tree is rebuilt from all
            // members and the row is searched again; the result stays -1 if it is still absent.
            TreeEntryNewUtil.newTreeEntry(model, new DynamicObjectCollection(null, null, Arrays.asList(members)),
                    properties == null ? entryFields : properties, fetch);
            row = findRow(model, entryKey, target);
        }
        return row;
    }

    private static int findRow(IDataModel model, String entryKey, DynamicObject target) {
        String number = target.getString("number");
        for (int i = 0, count = model.getEntryRowCount(entryKey); i < count; i++) {
            // Rows are matched by number alone.
            if (number.equals(model.getEntryRowEntity(entryKey, i).getString("number"))) {
                return i;
            }
        }
        return -1;
    }

    /** Expands the rows above the found row that hold its ancestors, then selects and focuses it. */
    public void expandSearchedMemberRow(AbstractFormPlugin plugin, IDataModel model, String entryKey, int row) {
        TreeEntryGrid grid = plugin.getView().getControl(entryKey);
        String longNumber = model.getEntryRowEntity(entryKey, row).getString("longnumber");
        List<Integer> parents = new ArrayList<>();
        // Only rows above the found one are scanned, and a null long number skips expansion. A row
        // counts as an ancestor when its long number plus '!' prefixes the found one: A!B matches
        // A!B!C, while A!BX does not.
        for (int i = 0; longNumber != null && i < row; i++) {
            String rowLongNumber = model.getEntryRowEntity(entryKey, i).getString("longnumber");
            if (rowLongNumber != null && longNumber.startsWith(rowLongNumber + '!')) {
                parents.add(i);
            }
        }
        if (!parents.isEmpty()) {
            grid.expandOne(parents.stream().mapToInt(Integer::intValue).toArray());
        }
        // Selection and focus happen even when no ancestor row was found.
        grid.selectRows(row, true);
        grid.focusCell(row, "number");
    }
}
