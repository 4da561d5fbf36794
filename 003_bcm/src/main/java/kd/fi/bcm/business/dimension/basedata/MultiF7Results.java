/*
 * Builds the lists of selected dimension members that a multi-select picker exchanges, each entry
 * carrying id, name, number, scope and sometimes a parent id and display text. Static factories
 * fill a fresh MultiF7Results from one of several sources: query rows read by column position,
 * template members, filter members, member properties or dynamic scope infos. Whenever a scope is
 * at or above RangeEnum.VALUE_10000, the factories look up a bcm_memberlist row with
 * getStaticMember and store its name as the entry's text. getShowText and toList then render the
 * collected entries in list order.
 */
package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ISupportGZip;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Holds the entries in insertion order; each factory returns null for a null source and an empty
 * result for an empty one.
 */
public class MultiF7Results implements Serializable, ISupportGZip {
    private static final long serialVersionUID = 1L;

    private List<MultiF7Result> list = new ArrayList<>();

    public List<MultiF7Result> getList() {
        return list;
    }

    /**
     * Reads each row by position, so every row must have at least seven columns: 2 number, 3 name,
     * 4 id, 5 scope, 6 parent id.
     */
    public static MultiF7Results buildParam(DynamicObjectCollection doc) {
        if (doc == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < doc.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(doc.get(i).getLong(4));
            mp.setName(doc.get(i).getString(3));
            mp.setScope(doc.get(i).getInt(5));
            mp.setNumber(doc.get(i).getString(2));
            mp.setPid(doc.get(i).getLong(6));
            mps.getList().add(mp);
        }
        return mps;
    }

    /**
     * Same column layout as the single-argument overload, plus the scope display text, which costs
     * one bcm_memberlist query per qualifying row.
     */
    public static MultiF7Results buildParam(DynamicObjectCollection doc, long modelid) {
        if (doc == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < doc.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(doc.get(i).getLong(4));
            mp.setName(doc.get(i).getString(3));
            // Only scopes at or above the threshold get a text; getShowText later uses that text
            // instead of the name for these entries.
            if (doc.get(i).getInt(5) >= RangeEnum.VALUE_10000.getValue()) {
                DynamicObject dy = getStaticMember(modelid,
                        doc.get(i).getInt(5));
                mp.setText(dy.getString("name"));
            }
            mp.setScope(doc.get(i).getInt(5));
            mp.setNumber(doc.get(i).getString(2));
            mp.setPid(doc.get(i).getLong(6));
            mps.getList().add(mp);
        }
        return mps;
    }

    /**
     * Template members carry no parent id here, so pid keeps its default.
     */
    public static MultiF7Results buildParam(List<Member> members, long modelid) {
        if (members == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < members.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(members.get(i).getId());
            mp.setName(members.get(i).getName());
            if (members.get(i).getScope() >= RangeEnum.VALUE_10000.getValue()) {
                DynamicObject dy = getStaticMember(modelid, members.get(i).getScope());
                mp.setText(dy.getString("name"));
            }
            mp.setScope(members.get(i).getScope());
            mp.setNumber(members.get(i).getNumber());
            mps.getList().add(mp);
        }
        return mps;
    }

    /**
     * Custom members are shown by their property, for example property name "Region" and value
     * name "East" give the name "Region:East", and the number is joined the same way.
     */
    public static MultiF7Results buildParamForFd(List<FilterDimMember> filterDimMembers, long modelId) {
        if (filterDimMembers == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        filterDimMembers.forEach(filterDimMember -> {
            MultiF7Result mp = new MultiF7Result();
            String name = filterDimMember.getName();
            String number = filterDimMember.getNumber();
            // The parent id is set only for custom members, from the owning custom property.
            if (filterDimMember.isCustom()) {
                MembProperty membProperty = filterDimMember.getMembProperty();
                CustomProperty customProperty = membProperty.getCustomProperty();
                mp.setPid(customProperty.getId());
                name = customProperty.getName() + ":" + membProperty.getName();
                number = customProperty.getNumber() + ":" + membProperty.getNumber();
            }
            mp.setName(name);
            mp.setNumber(number);
            mp.setId(filterDimMember.getId());
            mp.setScope(filterDimMember.getScope());
            if (filterDimMember.getScope() >= RangeEnum.VALUE_10000.getValue()) {
                DynamicObject dy = getStaticMember(modelId, filterDimMember.getScope());
                mp.setText(dy.getString("name"));

            }
            mps.getList().add(mp);
        });

        return mps;
    }

    /**
     * Entries start with the property's own name and number; when a custom property owns it, both
     * are replaced by "owner:value" forms and pid becomes the owner's id.
     */
    public static MultiF7Results buildParam(List<MembProperty> MembPropertys, long modelid, boolean is) {
        if (MembPropertys == null) {
            return null;
        }
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < MembPropertys.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            mp.setId(MembPropertys.get(i).getId());
            mp.setName(MembPropertys.get(i).getName());
            if (MembPropertys.get(i).getScope() >= RangeEnum.VALUE_10000.getValue()) {
                DynamicObject dy = getStaticMember(modelid, MembPropertys.get(i).getScope());
                mp.setText(dy.getString("name"));
            }
            mp.setScope(MembPropertys.get(i).getScope());
            mp.setNumber(MembPropertys.get(i).getNumber());
            if (MembPropertys.get(i).getCustomProperty() != null) {
                mp.setPid(MembPropertys.get(i).getCustomProperty().getId());

                // The composite name below joins the owner's name with this property's number,
                // while the number joins the two numbers.
                mp.setNumber(
                        MembPropertys.get(i).getCustomProperty().getNumber() + ":" + MembPropertys.get(i).getNumber());
                mp.setName(MembPropertys.get(i).getCustomProperty().getName() + ":" + MembPropertys.get(i).getNumber());
            }

            mps.getList().add(mp);
        }
        return mps;
    }

    /**
     * Joins the scope display names of all results, dropping the trailing separator.
     */
    public String getShowText() {
        StringBuilder sb = new StringBuilder();
        getList().forEach(mp -> {
            if (mp.getScope() >= RangeEnum.VALUE_10000.getValue()) {
                RangeEnum.buildScopeShowName(sb, mp.getText(), mp.getScope());
            } else {
                RangeEnum.buildScopeShowName(sb, mp.getName(), mp.getScope());
            }

        });
        // Cuts the last character of any non-empty text; with no entries the builder stays empty
        // and "" is returned unchanged.
        if (StringUtils.isNotEmpty(sb.toString())) {
            return sb.substring(0, sb.length() - 1);
        }
        return sb.toString();
    }


    /**
     * Produces one map per entry through MultiF7Result.toMap, keeping list order.
     */
    public List<Map<String, String>> toList() {
        List<Map<String, String>> resultlist = new ArrayList<>();
        list.forEach(mp -> resultlist.add(mp.toMap()));
        return resultlist;
    }

    /**
     * 获取成员树节点数据
     *
     * @param modelid
     * @param membscope
     * @return
     */
    public static DynamicObject getStaticMember(long modelid, int membscope) {
        QFilter idFilter = new QFilter("modelid", "=", modelid);
        QFilter fmembscope = new QFilter("membscope", "=", membscope);
        QFilter[] filters = new QFilter[]{idFilter, fmembscope};
        // Filters on both model and scope, and callers read only the returned row's "name".
        DynamicObject member = QueryServiceHelper.queryOne("bcm_memberlist",
                "id,name,number,dimensionid,membscope", filters);
        return member;
    }

    /**
     * Resolves display names in bulk: custom entries are named from two batched property queries,
     * and other entries from the in-memory member tree, so per-entry database calls are avoided.
     */
    public static MultiF7Results buildParam(long modelId, List<DynaMembScopeInfo> dynaMembScopeInfoList) {
        if (dynaMembScopeInfoList == null) {
            return null;
        }

        // 批量查询自定义属性和自定义属性值
        List<Long> ids = new ArrayList<>(16);
        dynaMembScopeInfoList.forEach(e -> {
            // The PR_NONE member is left out of the lookup because it is handled on its own below
            // with a fixed parent id.
            if (e.isCustom() && !e.getMember().getNumber().equals(SystemVarsEnum.PR_NONE.getNumber())) {
                // The cast assumes every custom entry's member is a DimMember.
                ids.add(((DimMember) e.getMember()).getId());
            }
        });

        Map<Long, Long> idMap = new HashMap<>(16);
        Map<Long, String> membPromap = new HashMap<>(16);
        Map<Long, String> cusPromap = new HashMap<>(16);
        // With no custom ids both queries are skipped and the three maps stay empty, so custom
        // entries keep their member name.
        if (!ids.isEmpty()) {
            // select id,name,propertyid from bcm_definedpropertyvalue where model = ? and id in (pr自定义属性值ids)  : (id, name, propertyid)
            QFilter modelQf = new QFilter("model", "=", modelId);
            QueryServiceHelper
                    .query("bcm_definedpropertyvalue", "id,name,propertyid", new QFilter[] { modelQf, new QFilter("id", "in", ids) })
                    .forEach(e -> {
                        idMap.put(e.getLong("id"), e.getLong("propertyid"));
                        membPromap.put(e.getLong("id"), e.getString("name"));
                    });
            // select id,name from bcm_definedproperty where model = ? and id in : (id, name)
            if (!membPromap.isEmpty()) {
                QueryServiceHelper.query("bcm_definedproperty", "id,name", new QFilter[] { modelQf, new QFilter("id", "in", idMap.values()) })
                        .forEach(e -> cusPromap.put(e.getLong("id"), e.getString("name")));
            }
        }

        // 组装原MultiF7ResultS数据
        MultiF7Results mps = new MultiF7Results();
        for (int i = 0; i < dynaMembScopeInfoList.size(); i++) {
            MultiF7Result mp = new MultiF7Result();
            DynaMembScopeInfo dynaMembScopeInfo = dynaMembScopeInfoList.get(i);

            IDimMember member =  dynaMembScopeInfo.getMember();
            long id = member.getId();
            String name = member.getName();
            if (dynaMembScopeInfo.isCustom()) {
                Long pId = idMap.get(id);
                if (member.getNumber().equals(SystemVarsEnum.PR_NONE.getNumber())) {
                    mp.setPid(10L);
                } else if (pId != null) {
                    mp.setPid(pId);
                    // A composite name is built only when both lookups succeed; for example value
                    // 501 named "Red" under property 42 named "Color" gives pid 42 and name
                    // "Color:Red", otherwise the member's own name is kept.
                    if (cusPromap.get(pId) != null && membPromap.get(id) != null) {
                        name = cusPromap.get(pId) + ":" + membPromap.get(id);
                    }
                }
            } else {
                // Non-custom names come from the member tree of the dimension's entity; a miss
                // returns NotFoundTreeNode and the member's name is kept.
                IDNumberTreeNode treeNode = MemberReader.findMemberById(modelId, DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber()),
                        id);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    name = treeNode.getName();
                }
            }

            mp.setId(member.getId());
            mp.setName(name);
            // Scope comes from the scope info's range id, not from the member.
            mp.setScope(dynaMembScopeInfo.getRangeId());
            mp.setNumber(member.getNumber());
            mps.getList().add(mp);
        }
        return mps;
    }
}
