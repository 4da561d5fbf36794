/*
 * Stores the lookups made for one import row in that row's own data map, so the stored member, a
 * generated id, the control org and linked objects are found once and read by later steps. Lookups
 * go through PersistProxy, whose member list is loaded once per import, and results are put under
 * fixed keys of ImportBillData.getData().
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.id.ID;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

/**
 * Keeps what validators find for an import row (stored member, id, linked objects) inside the
 * row data, so later steps need not look it up again.
 */
public class RowDataExtUtil {

    /**
     * Key of the matched stored member in the row data; it is written only when a match was found.
     */
    public static final String EXISTING_RECORD = "existingRecordDy";
    public static final String ROW_ID = "rowDataId";
    private static final int NUMBER_MAX_LENGTH = 50;

    private RowDataExtUtil() {
    }

    /** The stored member the row stands for: by number, and for a share row also by parent. */
    public static Optional<DynamicObject> getExistingRecord(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        Object cached = data.get(EXISTING_RECORD);
        // A hit skips both the number parsing and the member scan.
        if (cached instanceof DynamicObject) {
            return Optional.of((DynamicObject) cached);
        }
        String number = String.valueOf(data.get("number"));
        Optional<DynamicObject> record;
        // Share rows can repeat a number under several parents, so the parent number picks the one
        // copy; other rows match the single non-share member with that number.
        if (ImportHelper.isShareType(data)) {
            String parentNum = String.valueOf(ImportHelper.<Object>getImportBillProp(bill, "parent.number"));
            record = PersistProxy.instance.listShareMembers(number).stream()
                    .filter(x -> x.getDynamicObject("parent") != null && parentNum.equals(x.getDynamicObject("parent").getString("number"))).findFirst();
        } else {
            record = PersistProxy.instance.getNonShareMember(number, false);
        }
        // Absent results are not cached, so a row with no match is scanned again on each call.
        record.ifPresent(dy -> data.put(EXISTING_RECORD, dy));
        return record;
    }

    public static Optional<DynamicObject> getParent(ImportBillData bill) {
        String parentNum = String.valueOf(ImportHelper.<Object>getImportBillProp(bill, "parent.number"));
        return PersistProxy.instance.getNonShareMember(parentNum, false);
    }

    /** Id of the stored member, or a new id kept in the row for a member still to be added. */
    public static long getId(ImportBillData bill) {
        Optional<DynamicObject> record = getExistingRecord(bill);
        if (record.isPresent()) {
            return record.get().getLong("id");
        }
        Map<String, Object> data = bill.getData();
        // The generated id is kept under ROW_ID so repeated calls for the same new row give the
        // same id.
        Object id = data.get(ROW_ID);
        if (id == null) {
            id = ID.genLongId();
            data.put(ROW_ID, id);
        }
        // Parsing the text form accepts the id whether it is held as a Long or as a string.
        return Long.parseLong(id.toString());
    }

    /** Whether the row stands for a stored member. */
    public static boolean isIdValid(ImportBillData bill) {
        return getExistingRecord(bill).isPresent();
    }

    public static void addCtrlOrgId(ImportBillData bill, DynamicObject ctrlOrg) {
        bill.getData().put("ctrlOrgId", ctrlOrg.getLong("id"));
    }

    public static void addAssoDy(ImportBillData bill, DynamicObject assoMember) {
        bill.getData().put("assoStoreMemDy", assoMember);
    }

    public static void addExtObject(ImportBillData bill, List<DynamicObject> objects, String key) {
        bill.getData().put(key, objects);
    }

    /**
     * True when the number is longer than 50 characters; a 51-character number gives true, and a
     * missing number gives false.
     */
    public static boolean checkNumberLength(ImportBillData bill) {
        Object number = bill.getData().get("number");
        return number != null && number.toString().length() > NUMBER_MAX_LENGTH;
    }
}
