/*
 * Gives the import code views of the members already stored in the dimension being imported. The
 * full member list is loaded by model and dimension into the cache of the current
 * DimensionImportContext on first use, and every lookup then filters that list in memory. Members
 * whose storage type is "3" count as share members. Passing refresh reloads the list and replaces
 * the cached copy for all later calls in the same import.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

/**
 * Members already stored in the dimension of the current import, loaded once per import.
 */
public class PersistProxy {

    /**
     * Single shared instance; all state lives in the import context, not in this object.
     */
    public static final PersistProxy instance = new PersistProxy();

    private static final String ALL_MEMBERS = "persist_allmembers";

    private PersistProxy() {
    }

    /** All members of the dimension; refresh reloads them from the database. */
    @SuppressWarnings("unchecked")
    public List<DynamicObject> listAllMembers(boolean refresh) {
        DimensionImportContext context = ImportContextHolder.getImportContext();
        // The cache belongs to the context, so each import starts with no list and loads its own.
        List<DynamicObject> members = (List<DynamicObject>) context.getCache().get(ALL_MEMBERS);
        if (members == null || refresh) {
            QFilter filter = new QFilter("model", "=", context.getImportModel().getLong("id"));
            filter.and("dimension", "=", context.getImportDimension().getLong("id"));
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove members in
            // the cached list.
            members = Arrays.asList(BusinessDataServiceHelper.load(context.getEntityName(), "*", filter.toArray()));
            context.getCache().put(ALL_MEMBERS, members);
        }
        return members;
    }

    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> filter) {
        return listAllMembers(false).stream().filter(filter).collect(Collectors.toList());
    }

    public Optional<DynamicObject> getNonShareMember(String number, boolean refresh) {
        // A null number matches nothing; the first non-share member with the number wins.
        return listAllMembers(refresh).stream().filter(x -> !isShare(x) && number != null && number.equals(ImportHelper.getNumber(x))).findFirst();
    }

    public List<DynamicObject> batchGetNonShareMember(Collection<String> numbers) {
        return listMemberByFilter(x -> !isShare(x) && numbers.contains(ImportHelper.getNumber(x)));
    }

    public Set<String> listAllNonShareMemberNumbers() {
        return listAllMembers(false).stream().filter(x -> !isShare(x)).map(ImportHelper::getNumber).collect(Collectors.toSet());
    }

    public List<DynamicObject> listShareMembers(String number) {
        // Here number must not be null, unlike in getNonShareMember.
        return listMemberByFilter(x -> isShare(x) && number.equals(ImportHelper.getNumber(x)));
    }

    public List<DynamicObject> listChildMembers(long parentId) {
        // Share members are included as well, since only the parent id is compared.
        return listMemberByFilter(x -> ImportHelper.getBaseDataIdCompatible(x, "parent") == parentId);
    }

    private static boolean isShare(DynamicObject member) {
        return "3".equals(member.getString("storagetype"));
    }
}
