/*
 * Reads the stored default page dimension selections (bcm_pageselect rows holding org, template,
 * member and dimension number) and compares them with templates and organizations.
 * getPageDimSetting is the shared query and always widens the org list with 0, the global setting.
 * isChangeforPageSetting queries the same entity directly; it expands a template's page dimension
 * and property ranges into member IDs and reports when stored members fall outside them.
 * getOrgIdAndNotEc checks stored Currency selections against each organization's own currency.
 * getAllselectPagesByCondition groups the resolved members by template and organization.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description: 默认页面维度设置的工具类
 */
public class DefaultPageDimSettingUtil {

    /**
     * 判断是否进行了币种的重新保存
     * @param tm 模板
     * @return 是否进行了币种的重新保存
     */
    public static boolean isChangeforPageSetting(TemplateModel tm) {
        // Stays false; every positive outcome returns true from inside the loops, so templates not
        // saved by dimension, or with no stored rows, end with false.
        boolean result = false;
        if (tm.isSaveByDim()) {
            QFilter qFilter = new QFilter("template", "=", tm.getId());
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_pageselect",
                "org.id,template.id,member,dimension.number", new QFilter[]{qFilter}, "id");
            if (CollectionUtils.isNotEmpty(objects)) {
                // 取出当前维度维度已经保存过的成员
                Map<String, Set<Long>> map = new HashMap<>(16);
                objects.forEach(e -> {
                    String dimNum = e.getString("dimension.number");
                    if (Objects.isNull(map.get(dimNum))) {
                        map.put(dimNum, new HashSet<>(16));
                    }
                    map.get(dimNum).add(e.getLong("member"));
                });
                // 页面维度的设置
                List<PageDimensionEntry> pageDimensionEntries = tm.getPageDimensionEntries();
                // Reused for every entry and cleared before each expansion, so one entry's result
                // never carries IDs from an earlier dimension.
                Set<Long> ids = new HashSet<>(16);
                if (CollectionUtils.isNotEmpty(pageDimensionEntries)) {
                    for (PageDimensionEntry p : pageDimensionEntries) {
                        String dimNum = p.getDimension().getNumber();
                        if (Objects.isNull(map.get(dimNum))) {
                            // 数据库中没有对该维度的设置
                            continue;
                        }
                        List<Member> pMembers = p.getMembers();
                        // Entries with no members are skipped, so an empty range can never flag a
                        // change.
                        if (CollectionUtils.isNotEmpty(pMembers)) {
                            // 当前模板设置数据的对比
                            String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(p.getDimension().getNumber());
                            ids.clear();
                            // 展开设置成员的范围, 收集成员ID
                            pMembers.forEach(e -> new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), false, tm.getModelId())
                                .matchItems(c -> ids.add(c.getId())));

                            // 数据库中该维度的成员不全在当前模板的设置范围内时, 说明设置已重新保存
                            if (!ids.containsAll(map.get(dimNum))) {
                                // Example: stored Currency members {A, B} and a range expanding to
                                // {A, C}; B is missing, so the check ends with true without
                                // looking at later entries.
                                return true;
                            }
                        }
                    }
                }
                // 页面属性的设置
                List<PageDimPropEntry> pagePropEntries = tm.getPagePropEntries();
                if (CollectionUtils.isNotEmpty(pagePropEntries)) {
                    for (PageDimPropEntry p : pagePropEntries) {
                        String dimNum = p.getDimension().getNumber();
                        if (Objects.isNull(map.get(dimNum))) {
                            continue;
                        }
                        List<MembProperty> allMembProperties = p.getAllMembProperties();
                        if (CollectionUtils.isNotEmpty(allMembProperties)) {
                            ids.clear();
                            // 展开设置属性的范围, 收集成员ID
                            String entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(p.getDimension().getNumber());
                            // Same test as for page dimensions, but the range items are built with
                            // the flag set to true, so the IDs come from the property selections.
                            allMembProperties.forEach(e -> new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), true, tm.getModelId())
                                .matchItems(c -> ids.add(c.getId())));

                            // 数据库中该维度的成员不全在当前模板的属性设置范围内时, 说明设置已重新保存
                            if (!ids.containsAll(map.get(dimNum))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * 根据条件获取页面默认维度设置结果
     *
     * @param templateIds 模板ID
     * @param orgidList   组织IDs，另会附加组织ID为0的全局设置
     * @param curFilter   附加过滤条件，可为空
     * @return 获取页面默认维度设置集合
     */
    public static DynamicObjectCollection getPageDimSetting(Collection<Long> templateIds, Collection<Long> orgidList, QFilter curFilter) {
        // The org list is copied into a new HashSet before 0 is added, so the caller's collection
        // is left as it was and global rows are returned with the org-specific ones.
        QFilter filter = new QFilter("template", "in", templateIds);
        Set<Long> orgSet = new HashSet<>(orgidList);
        orgSet.add(0L);
        filter.and("org", "in", orgSet);
        if (!Objects.isNull(curFilter)) {
            filter.and(curFilter);
        }
        // Rows come back ordered by id, which is the order callers later overwrite or concatenate
        // in.
        return QueryServiceHelper.query("bcm_pageselect", "org.id,template.id,member,dimension.number", filter.toArray(), "id");
    }

    /**
     * 重新获取orgs，获取所有币种不合法的orgIds, 以及对应不合法的模板
     *
     * @return 获取默认页面设置中币种不合法的组织及其模板
     */
    public static Map<Long, Set<Long>> getOrgIdAndNotEc(String cube, Collection<Long> orgIds, Collection<Long> templatIds) {
        // Maps each organization to the templates whose stored currency differs from that
        // organization's currency; stays empty when no orgs are given or no candidate rows are
        // found.
        Map<Long, Set<Long>> orgAndTemplates = new HashMap<>(16); //最终的orgIds，以及对应模板
        if (CollectionUtils.isEmpty(orgIds)) {
            return orgAndTemplates;
        }
        Long dcId = MemberReader.findCurrencyMemberByNum(cube,"DC").getId();
        Long ecId = MemberReader.findCurrencyMemberByNum(cube,"EC").getId();
        // DC and EC rows are excluded in the query, so only fixed currencies are checked, and an
        // org whose only own currency rows are DC or EC is treated below as having no own setting.
        QFilter curFilter = new QFilter("member", "not in", new long[]{ecId, dcId});
        curFilter.and("dimension.number", "=", "Currency");
        DynamicObjectCollection pageDimSetting = getPageDimSetting(templatIds, orgIds, curFilter);
        if (CollectionUtils.isEmpty(pageDimSetting)) {
            return orgAndTemplates;
        }
        Map<Long, Long> map = new HashMap<>(16);//模板为key， member为值
        List<DynamicObject> dyos = new ArrayList<>(pageDimSetting.size());
        // Rows with member 0 are ignored. Global rows (org 0) go into map keyed by template, where
        // a later row for the same template overwrites an earlier one; org-specific rows are
        // checked one by one.
        pageDimSetting.forEach(e -> {
            if (e.getLong("member") != 0) {
                if (e.getLong("org.id") == 0) {
                    map.put(e.getLong("template.id"), e.getLong("member"));
                } else {
                    dyos.add(e);
                }
            }
        });
        
        Map<Long, Long> orgAndCurrency = new HashMap<>(16); //组织对应的币种 key：组织   value：币种
        // Resolves each org's currency through its entity member's currency number; orgs or
        // currencies that are not found get no entry, and such orgs are never flagged.
        orgIds.forEach(id -> {
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(cube,id);
            if(treeNode != IDNumberTreeNode.NotFoundTreeNode) {
            	IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(cube,treeNode.getCurrency());
            	if(currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
            		orgAndCurrency.put(id, currencyNode.getId());
            	}
            }
        });
        
        for (DynamicObject pageSelect : dyos) {
            Long currencyMemberId = pageSelect.getLong("member");
            Long orgId = pageSelect.getLong("org.id");
            // This removes from the orgIds passed in, so the caller's collection is changed and
            // must support removal.
            orgIds.remove(orgId); //所有的org中，删除有过币种设置的org
            // A row is flagged only when the org's currency is known and differs from the stored
            // member; e.g. org 101 with currency id 5 and a stored member 7 for template 9 gives
            // 101 -> {9}.
            if (!(orgAndCurrency.get(orgId) == null || currencyMemberId.equals(orgAndCurrency.get(orgId)))) { //有脏数据
                if (orgAndTemplates.containsKey(orgId)) {
                    orgAndTemplates.get(orgId).add(pageSelect.getLong("template.id"));
                } else {
                    Set<Long> templates = new HashSet<>();
                    templates.add(pageSelect.getLong("template.id"));
                    orgAndTemplates.put(orgId, templates);
                }
            }
        }
        // Orgs still in the list had no own fixed currency row, so the global settings are checked
        // instead: each template whose global member exists and differs from the org's currency is
        // flagged, and orgs with no such template get no entry.
        if (!orgIds.isEmpty()) {
            orgIds.forEach(id -> {
                Set<Long> idSet = new HashSet<>(16);
                Long currencyId = orgAndCurrency.get(id);
                if (Objects.isNull(currencyId)) {
                    return;
                }
                templatIds.forEach(templatId -> {
                    if (map.get(templatId) != null && !currencyId.equals(map.get(templatId))) {
                        idSet.add(templatId);
                    }
                });
                if (!idSet.isEmpty()) {
                    orgAndTemplates.put(id, idSet);
                }
            });
        }
        return orgAndTemplates;
    }

    /**
     * 根据条件获取页面默认维度设置
     *
     * @param templateIds 模板ID，为空时返回空结果
     * @param orgidList   组织IDs，为空时返回空结果
     * @param isExcel     是否为excel
     * @return 获取页面默认维度设置集合
     */
    public static Map<String, Object> getAllselectPagesByCondition(String modelNumber, List<Long> templateIds, Set<Long> orgidList, boolean isExcel) {
        // Keys are templateId_orgId; because global rows are included, keys ending in _0 hold the
        // global settings.
        Map<String, Object> tempOrgMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(templateIds) || CollectionUtils.isEmpty(orgidList)) {
            return tempOrgMap;
        }
        DynamicObjectCollection pageDimSetting = getPageDimSetting(templateIds, orgidList,null);
        if (CollectionUtils.isNotEmpty(pageDimSetting)) {
            for (DynamicObject dy : pageDimSetting) {
                long orgId = dy.getLong("org.id");
                long tempId = dy.getLong("template.id");
                long memId = dy.getLong("member");
                String dimnum = dy.getString("dimension.number");
                IDNumberTreeNode treeNode =DataCollectUtil.getDefautMem(modelNumber,dimnum,memId);
                String key = tempId + "_" + orgId;
                // Excel callers get a list of resolved member nodes per key; others get member
                // names joined by commas in query order, e.g. names A then B for key 9_101 give
                // "A,B".
                if (isExcel) {
                    if (tempOrgMap.get(key) == null) {
                        tempOrgMap.put(key, new ArrayList<IDNumberTreeNode>(16));
                    }
                    ((List) tempOrgMap.get(key)).add(treeNode);
                } else {
                    String name = treeNode.getName();
                    if (tempOrgMap.containsKey(key)) {
                        tempOrgMap.put(key, tempOrgMap.get(key) + "," + name);
                    } else {
                        tempOrgMap.put(key, name);
                    }
                }
            }
        }
        return tempOrgMap;
    }
}
