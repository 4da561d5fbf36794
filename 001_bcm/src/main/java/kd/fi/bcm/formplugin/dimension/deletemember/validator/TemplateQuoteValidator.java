/*
 * Finds report templates (bcm_templateentity) whose column, row, page, viewpoint or filter entries
 * refer to any member being deleted, and records each hit for display. One query runs per area,
 * and the rows are turned by fillReportItems into maps of template number, template name and a
 * member label. These are merged with lists already stored under "reportTemplate" in the page
 * cache, and the merged map is written back there. validate returns SHOW_FORM when any hit exists,
 * so the caller can show the stored list, and empty otherwise.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

public class TemplateQuoteValidator extends AbstractDeleteMemberValidator {
    public TemplateQuoteValidator(DelMembContext delMembContext) {
        super(delMembContext);
    }

    @Override
    public int getWeight() {
        return 40;
    }

    @Override
    Optional<String> validate() {
        // The keys are the member ids to look for; the values become the member part of each
        // "dimension" label.
        Map<Long, String> idNameMap = getIdNameMap();
        Set<Long> list = idNameMap.keySet();

        DynamicObjectCollection colDyns;
        DynamicObjectCollection rowDyns;
        DynamicObjectCollection pageDyns;
        DynamicObjectCollection viewDyns;
        DynamicObjectCollection filterDimDyns;

        String fields = "id,number,name,";
        String colIdStr = "areapositionentry.colmembdetail.colmembid";
        String rowIdStr = "areapositionentry.rowmembdetail.rowmembid";
        String pageIdStr = "pagemembentry.pagemembid,pagemembentry.membbound";
        String pageId = "pagemembentry.pagemembid";
        String viewIdStr = "viewpointmembentry.viewmembid";
        String filterDimIdStr = "filtermembentry.filtermembid,filtermembentry.filtermemproperty";

        // Each query returns one row per matching entry, so a template that references two of the
        // members appears twice in the same area list.
        colDyns = QueryServiceHelper.query("bcm_templateentity", fields + colIdStr, new QFilter[]{new QFilter(colIdStr, "in", list.toArray())});
        rowDyns = QueryServiceHelper.query("bcm_templateentity", fields + rowIdStr, new QFilter[]{new QFilter(rowIdStr, "in", list.toArray())});
        // The page and filter queries select an extra field but filter only on the member id
        // field, which is also the field later passed to fillReportItems.
        pageDyns = QueryServiceHelper.query("bcm_templateentity", fields + pageIdStr, new QFilter[]{new QFilter(pageId, "in", list.toArray())});
        viewDyns = QueryServiceHelper.query("bcm_templateentity", fields + viewIdStr, new QFilter[]{new QFilter(viewIdStr, "in", list.toArray())});
        filterDimDyns = QueryServiceHelper.query("bcm_templateentity", fields + filterDimIdStr, new QFilter[]{new QFilter("filtermembentry.filtermembid", "in", list.toArray())});

        // A null collection counts as 0. For example, 2 column hits and 1 filter hit give 3, so
        // the cache is updated and SHOW_FORM is returned.
        int size = (colDyns == null? 0 : colDyns.size()) + (rowDyns == null? 0 : rowDyns.size())
                + (pageDyns == null? 0 : pageDyns.size()) + (viewDyns == null? 0 : viewDyns.size())
                + (filterDimDyns == null? 0 : filterDimDyns.size());

        if (size > 0) {
            // Only InternalCompany and MyCompany members get a prefix, giving labels such as
            // "<dimension type name> : <member name>". Other dimensions get the bare member name.
            String prefix = "";
            if ("InternalCompany".equals(ctx.getDimensionNum())) {
                prefix = DimTypesEnum.INTERCOMPANY.getName() + " : ";
            }
            else if ("MyCompany".equals(ctx.getDimensionNum())) {
                prefix = DimTypesEnum.MYCOMPANY.getName() + " : ";
            }
            Map<String, List<Map<String, String>>> reportMap = new HashMap<>(4);
            Map<String, List<Map<String, String>>> cacheMap = new HashMap<>(4);

            // merge with references already collected in the page cache
            if (ctx.getPageCache().get("reportTemplate") != null) {
                // The cached JSON is read back as a raw Map, and its area lists are copied in as
                // lists of string maps.
                cacheMap = SerializationUtils.fromJsonString(ctx.getPageCache().get("reportTemplate"), Map.class);
            }

            // In each area, cached entries are added before the new hits, so earlier results stay
            // in front. The row and page blocks check only for null, so an empty result still puts
            // an empty list under its key.
            if (!CollectionUtils.isEmpty(colDyns) || cacheMap.get("col") != null) {
                List<Map<String, String>> cols = new ArrayList<>(10);
                reportMap.put("col", cols);
                if (cacheMap.get("col") != null) {
                    cols.addAll(cacheMap.get("col"));
                }
                if (colDyns != null) {
                    fillReportItems(idNameMap, colDyns, cols, colIdStr, prefix);
                }
            }

            if (rowDyns != null || cacheMap.get("row") != null) {
                List<Map<String, String>> rows = new ArrayList<>(10);
                reportMap.put("row", rows);
                if (cacheMap.get("row") != null) {
                    rows.addAll(cacheMap.get("row"));
                }
                if (rowDyns != null) {
                    fillReportItems(idNameMap, rowDyns, rows, rowIdStr, prefix);
                }
            }

            if (pageDyns != null || cacheMap.get("page") != null) {
                List<Map<String, String>> pages = new ArrayList<>(10);
                reportMap.put("page", pages);
                if (cacheMap.get("page") != null) {
                    pages.addAll(cacheMap.get("page"));
                }
                if (pageDyns != null) {
                    fillReportItems(idNameMap, pageDyns, pages, pageId, prefix);
                }
            }

            if ((viewDyns != null && !CollectionUtils.isEmpty(viewDyns)) || cacheMap.get("view") != null) {
                List<Map<String, String>> views = new ArrayList<>(10);
                reportMap.put("view", views);
                if (cacheMap.get("view") != null) {
                    views.addAll(cacheMap.get("view"));
                }
                if (viewDyns != null && !CollectionUtils.isEmpty(viewDyns)) {
                    fillReportItems(idNameMap, viewDyns, views, viewIdStr, prefix);
                }
            }

            if ((filterDimDyns != null && !CollectionUtils.isEmpty(filterDimDyns)) || cacheMap.get("filter") != null) {
                List<Map<String, String>> filters = new ArrayList<>(10);
                reportMap.put("filter", filters);
                if (cacheMap.get("filter") != null) {
                    filters.addAll(cacheMap.get("filter"));
                }
                if (filterDimDyns != null && !CollectionUtils.isEmpty(filterDimDyns)) {
                    fillReportItems(idNameMap, filterDimDyns, filters, "filtermembentry.filtermembid", prefix);
                }
            }

            // The previous cache value is overwritten with the merged map, so hits from repeated
            // runs keep adding up under the same key.
            ctx.getPageCache().put("reportTemplate", SerializationUtils.toJsonString(reportMap));

        }

        if (size > 0) {
            return Optional.of(MemberDelete.SHOW_FORM);
        }

        return Optional.empty();

    }

    /**
     * The member id is read from each row through the given field path. If that id has no entry in
     * idNameMap, the label ends with the text "null".
     */
    private void fillReportItems(Map<Long, String> idNameMap, DynamicObjectCollection dyns, List<Map<String, String>> cols, String field, String prefix) {
        dyns.forEach(dyn -> {
            Map<String, String> map = new HashMap<>(4);
            map.put("number", dyn.getString("number"));
            map.put("name", dyn.getString("name"));
            map.put("dimension", prefix + idNameMap.get(dyn.get(field)));
            cols.add(map);
        });
    }
}
