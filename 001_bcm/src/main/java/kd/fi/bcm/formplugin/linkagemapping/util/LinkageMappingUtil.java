/*
 * Writes and removes linkage mapping tags on the cells of report templates. Both public methods go
 * through updateTemplates: it hands each template's data and rptdata spreads to a callback and
 * saves only the templates the callback changed. setLinkTag gathers mapping entries per template
 * and widens them to every template of the same group. It then tags each cell whose members pass
 * isMatch for an entry. clearAllLinkTag strips the tag from every cell of the model's templates.
 */
package kd.fi.bcm.formplugin.linkagemapping.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Link tags of templates: each cell whose members match an entry of a linkage mapping holds the ids of
 * those mappings ("linkIds", comma joined) in the saved spreads (data, rptdata) of the template.
 */
public class LinkageMappingUtil {

    private static final String LINK_IDS = "linkIds";
    /**
     * Entry fields whose members take part in matching. Each filled field adds a pair of dimension
     * number and member number.
     */
    private static final String[] LINK_FIELDS = {"account", "changetype", "audittrial", "mycompany", "intercompany",
            "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"};

    /** Removes the link tags from every template of the model. */
    public static void clearAllLinkTag(long modelId) {
        updateTemplates(new QFilter("model", "=", modelId), (id, sm) -> {
            boolean[] changed = {false};
            // The bitwise-or keeps changed true once any cell loses a tag, and, unlike ||, it
            // still runs the removal on every later cell. Only sheet 0 is scanned.
            sm.getBook().getSheet(0).iteratorCells(cell -> changed[0] |= cell.getUserObject() != null && cell.getUserObject().remove(LINK_IDS) != null);
            return changed[0];
        });
    }

    /**
     * Tags the cells of the templates used by the given linkage mappings (all enabled ones of the model when
     * null); the versions of a template (same group) are tagged alike.
     */
    public static void setLinkTag(long modelId, List<Long> linkageIds) {
        // With null ids, every enabled mapping of the model is applied, and the cells' old tags
        // are not carried over (see the read of old below).
        List<Long> ids = linkageIds == null ? LinkageMappingServiceHelper.queryEnableIdsByModelid(modelId) : linkageIds;
        if (ids.isEmpty()) {
            return;
        }
        Map<Long, List<Pair<String, Map<String, String>>>> entriesByTemplate = new HashMap<>(16);
        for (DynamicObject row : LinkageMappingServiceHelper.queryByIds(ids)) {
            long templateId = row.getLong("entryentity.template.id");
            // Each row is one mapping entry, and rows without a template are skipped. A mapping
            // with two entries on one template therefore adds two pairs under that template.
            if (templateId == 0L) {
                continue;
            }
            Map<String, String> dimMembers = new HashMap<>(8);
            for (String field : LINK_FIELDS) {
                String number = row.getString("entryentity." + field + ".number");
                if (number != null && !number.isEmpty()) {
                    // The map is keyed by the member's dimension number, so two fields naming the
                    // same dimension keep only the later one.
                    dimMembers.put(row.getString("entryentity." + field + ".dimension.number"), number);
                }
            }
            entriesByTemplate.computeIfAbsent(templateId, k -> new ArrayList<>()).add(Pair.onePair(row.getString("id"), dimMembers));
        }
        if (entriesByTemplate.isEmpty()) {
            return;
        }
        // Entries are pooled per template group and then shared by every template of those groups.
        // A template version that no mapping names is still tagged, and templates of one group
        // share one list.
        Map<Long, Long> groupOfTemplate = new HashMap<>(16);
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter("id", "in", entriesByTemplate.keySet()).toArray())
                .forEach(t -> groupOfTemplate.put(t.getLong("id"), t.getLong("group")));
        Map<Long, List<Pair<String, Map<String, String>>>> entriesByGroup = new HashMap<>(16);
        entriesByTemplate.forEach((t, entries) -> entriesByGroup.computeIfAbsent(groupOfTemplate.get(t), k -> new ArrayList<>()).addAll(entries));
        Map<Long, List<Pair<String, Map<String, String>>>> entriesById = new HashMap<>(16);
        QueryServiceHelper.query("bcm_templateentity", "id,group", new QFilter("group", "in", entriesByGroup.keySet()).toArray())
                .forEach(t -> entriesById.put(t.getLong("id"), entriesByGroup.get(t.getLong("group"))));
        String modelNum = MemberReader.findModelNumberById(modelId);
        updateTemplates(new QFilter("id", "in", entriesById.keySet()), (id, sm) -> {
            boolean[] changed = {false};
            sm.getBook().getSheet(0).iteratorCells(cell -> {
                List<IDimMember> members = cell.getMemberFromUserObject();
                if (members == null || members.isEmpty()) {
                    return;
                }
                // The LinkedHashSet keeps first-seen order and drops repeated ids, so two matching
                // entries of mapping 7 add 7 only once.
                Set<String> links = new LinkedHashSet<>(4);
                // Old ids are kept only when specific mappings are given, and then without those
                // mappings, since they are recomputed. For example, with ids [5] and old tag
                // "3,5", 3 stays, and 5 returns only if it still matches.
                Object old = linkageIds == null || cell.getUserObject() == null ? null : cell.getUserObject().get(LINK_IDS);
                if (old != null) {
                    for (String s : old.toString().split(",")) {
                        if (!s.isEmpty() && ids.stream().noneMatch(i -> String.valueOf(i).equals(s))) {
                            links.add(s);
                        }
                    }
                }
                entriesById.get(id).stream().filter(e -> isMatch(modelNum, e.p2, members)).forEach(e -> links.add(e.p1));
                // A cell left with no links is not written, so any tag it already had stays as it
                // was.
                if (!links.isEmpty()) {
                    cell.setUserObject(LINK_IDS, String.join(",", links));
                    changed[0] = true;
                }
            });
            return changed[0];
        });
    }

    /**
     * An entry matches only when each of its dimensions passes checkIsMatch against the cell's
     * member of that dimension. A dimension the cell lacks is passed as null, and an entry with no
     * dimensions matches every cell.
     */
    private static boolean isMatch(String modelNum, Map<String, String> entry, List<IDimMember> members) {
        for (Map.Entry<String, String> dimMember : entry.entrySet()) {
            IDimMember member = members.stream().filter(m -> dimMember.getKey().equals(m.getDimension().getNumber())).findFirst().orElse(null);
            if (!LinkageMappingServiceHelper.checkIsMatch(BcmThreadCache.findMemberByNum(modelNum, dimMember.getKey(), dimMember.getValue()),
                    member == null ? null : BcmThreadCache.findMemberByNum(modelNum, dimMember.getKey(), member.getNumber()), false)) {
                return false;
            }
        }
        return true;
    }

    /** Applies change (template id, spread) to the saved spreads of the templates; saves those it changed. */
    private static void updateTemplates(QFilter filter, BiFunction<Long, SpreadManager, Boolean> change) {
        List<DynamicObject> changed = new ArrayList<>(16);
        // Only id, data and rptdata are loaded. Empty fields are skipped, and each other field is
        // parsed, changed and written back on its own.
        for (DynamicObject template : BusinessDataServiceHelper.load("bcm_templateentity", "id,data,rptdata", filter.toArray())) {
            boolean any = false;
            for (String field : new String[]{"data", "rptdata"}) {
                String serial = template.getString(field);
                if (serial == null || serial.isEmpty()) {
                    continue;
                }
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(serial);
                if (change.apply(template.getLong("id"), sm)) {
                    template.set(field, JsonSerializerUtil.toJson(sm));
                    any = true;
                }
            }
            if (any) {
                changed.add(template);
            }
        }
        if (!changed.isEmpty()) {
            // All changed templates are saved in one update call.
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
