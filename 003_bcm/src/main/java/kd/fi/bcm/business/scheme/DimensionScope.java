/*
 * Describes the member range chosen for one dimension of a model. The range is a list of entries,
 * each a member id with a range code, a system property value, or a preference property. Entries
 * are added through the constructors, addDimeMemRange or addDimPreAttribute, which also record
 * number-to-name pairs from the cached member trees. Expanded numbers and ids are computed from
 * the entries on first request and kept until clear. The entries can be written back as rows or
 * rendered as display strings.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.model.AbstractDimensionMember;
import kd.fi.bcm.business.scheme.model.DimensionMember;
import kd.fi.bcm.business.scheme.model.PrefPropertyDimensionMember;
import kd.fi.bcm.business.scheme.model.SysPropertyDimensionMember;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class DimensionScope implements Serializable {

    /*dimensionMemberMap 成员标识:成员名称 */
    private final Map<String, String> dimensionMemberMap = new HashMap<>();
    /**
     * Held as text and converted with LongUtil.toLong for cache lookups; passed as text to member
     * expansion.
     */
    private String modelId;
    private Dimension dimension;

    private final List<AbstractDimensionMember> dimensionMembers = new ArrayList<>();
    //本次解析的范围标识（包含所有的层级成员节点）
    private final Set<String> resolveScopes = new HashSet<>();

    //本次解析的范围标识（包含所有的层级成员节点）对应的ID
    private final Set<Long> resolveScopeIds = new HashSet<>();

    /**
     * Cache for getdimMembers, rebuilt whenever it is empty.
     */
    private List<Map<String, String>> dimMembers = new ArrayList<>();

    public DimensionScope(String modelId, Dimension dimension) {
        init(modelId, dimension);
    }

    public DimensionScope(String modelId, Dimension dimension, Map<Long, Integer> dimemMap) {
        init(modelId, dimension);
        dimemMap.forEach(this::addDimeMemRange);
    }

    /**
     * Rows whose dimensionmember is 0 are skipped before lookup.
     */
    public DimensionScope(String modelId, Dimension dimension, List<DynamicObject> dimMembers) {
        init(modelId, dimension);
        dimMembers.stream().
                filter(p -> p.getLong("dimensionmember") != 0L)
                .forEach(dimMember -> this.addDimeMemRange(dimMember.getLong("dimensionmember"), dimMember.getInt("scope")));
    }

    private void init(String modelId, Dimension dimension) {
        this.dimension = dimension;
        this.modelId = modelId;
    }

    public void addDimeMemRange(long memId, int range) {
        IDNumberTreeNode treeNode;
        // Both trees are fetched on every call, and an id found in neither is ignored without
        // error.
        Map<Long, IDNumberTreeNode> allNode = MemberReader.getAllNodeFromCache(dimension.getEntity(), LongUtil.toLong(modelId));
        Map<Long, IDNumberTreeNode> allNodeProperty = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", LongUtil.toLong(modelId));
        if ((treeNode = allNode.get(memId)) != null) {
            dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
            // A plain member with the same id and range is added once; property values in the next
            // branch carry no such check, so repeats are kept.
            if (dimensionMembers.stream().noneMatch(p -> p.getScope() == range && p.getId().equals(memId))) {
                dimensionMembers.add(new DimensionMember(dimension, treeNode.getNumber(), memId, range));
            }
        } else if ((treeNode = allNodeProperty.get(memId)) != null) {
            dimensionMemberMap.put(treeNode.getNumber(), treeNode.getName());
            dimensionMembers.add(new SysPropertyDimensionMember(dimension, treeNode.getNumber(), memId, range));
        }
    }

    /**
     * Preference attributes add nothing to the name map, so name lookups by their number return
     * null; toMultiPersonalString reads their name from the entry itself.
     */
    public void addDimPreAttribute(String commonfield, int scope) {
        dimensionMembers.add(new PrefPropertyDimensionMember(dimension, commonfield, scope));
    }

    public DimensionScope(String modelId, Dimension dimension, DynamicObjectCollection dimMembers) {
        this.modelId = modelId;
        this.dimension = dimension;
        // Unlike the List constructor, zero ids are not filtered here; addDimeMemRange drops any
        // id absent from both trees.
        dimMembers.forEach(dimMember -> this.addDimeMemRange(dimMember.getLong("mid1"), dimMember.getInt("filltypevalue1")));
    }

    /**
     * 不需要展开层级
     */
    public Set<String> getResolveScopes() {
        // Expanded once and cached; an expansion that comes out empty is recomputed on each call,
        // and entries added later are not reflected while the cache is non-empty.
        if (resolveScopes.isEmpty()) {
            dimensionMembers.forEach(dimensionMember -> resolveScopes.addAll(dimensionMember.resolveItems(modelId)));
        }
        return resolveScopes;
    }

    /**
     * 需要展开层级
     */
    public Set<String> getNoResolveScopes() {
        // Returns the stored entry numbers without expanding them, so entries sharing a number
        // collapse into one.
        return dimensionMembers.stream().map(AbstractDimensionMember::getNumber).collect(Collectors.toSet());
    }

    public Set<Long> getResolveScopeIds() {
        // Same lazy caching as getResolveScopes, applied to member ids.
        if (resolveScopeIds.isEmpty()) {
            dimensionMembers.forEach(dimensionMember -> resolveScopeIds.addAll(dimensionMember.resolveItemIds(modelId)));
        }
        return resolveScopeIds;
    }

    public void clear() {
        // The number-to-name map is left intact, so names of earlier members stay available to
        // getDimMemNameByNum.
        this.dimensionMembers.clear();
        this.dimMembers.clear();
        resolveScopeIds.clear();
        this.resolveScopes.clear();
    }

    public void getDys(DynamicObjectCollection dys) {
        // Each entry appends its own rows to dys in list order.
        dimensionMembers.forEach(dimensionMember -> dimensionMember.toDy(dys));
    }

    /**
     * List<Map<String, String>> {number : xx  name : xxx  scope : xx leaforall : 1/0}
     */
    public List<Map<String, String>> getdimMembers() {
        if (dimMembers == null || dimMembers.isEmpty()) {
            // A name from the member trees overrides the name the entry supplies; entries without
            // one keep their own.
            dimMembers = dimensionMembers.stream().map(dimensionMember -> {
                String name = dimensionMemberMap.get(dimensionMember.getNumber());
                Map<String, String> dimMember = dimensionMember.getDimMember();
                if (StringUtils.isNotEmpty(name)) {
                    dimMember.put("name", name);
                }
                return dimMember;
            }).collect(Collectors.toList());
        }
        return dimMembers;
    }

    public List<AbstractDimensionMember> getDimensionMembers() {
        return dimensionMembers;
    }

    public String getDimMemNameByNum(String number) {
        return dimensionMemberMap.get(number);
    }

    /**
     * A null argument or an object of another type gives true, and so does an empty scope on
     * either side. Otherwise the result is true when the two expansions share at least one number.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null)
            return true;
        if (o instanceof DimensionScope) {
            DimensionScope ds = (DimensionScope) o;
            Set<String> resolveScopes = this.getResolveScopes();
            Set<String> resolveScopesDs = ds.getResolveScopes();
            if (resolveScopes == null || resolveScopes.isEmpty() || resolveScopesDs.size() == 0) {
                return true;
            }
            Set<String> temp = new HashSet<>();
            temp.addAll(resolveScopes);
            temp.addAll(resolveScopesDs);
            // A union smaller than the two sizes added together means a shared number. For
            // example, {A,B} and {B,C} give 3 against 4, so the result is true; {A} and {B} give 2
            // against 2, so false.
            return temp.size() != resolveScopesDs.size() + resolveScopes.size();
        }
        return true;
    }

    public boolean contains(String number) {
        return this.getResolveScopes().contains(number);
    }

    public boolean isEmpty() {
        return this.getResolveScopes().isEmpty();
    }

    public int size() {
        return this.getResolveScopes().size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        dimensionMembers.stream().forEach(dimensionMember -> sb.append(dimensionMember.toString(dimensionMemberMap)));
        return sb.toString();
    }

    /**
     * 例如 key=002 value=上海总部
     */
    public String getNumberName() {
        StringBuilder sb = new StringBuilder();
        int index = 0;
        int size = dimensionMemberMap.size();
        // Pairs are joined by a single space in HashMap iteration order, e.g. entries 001 A and
        // 002 B give 001 A 002 B with no trailing space.
        for (Map.Entry<String, String> entry : dimensionMemberMap.entrySet()) {
            sb.append(entry.getKey()).append(" ").append(entry.getValue());
            if (index < size - 1) {
                sb.append(" ");
            }
            index++;
        }
        return sb.toString();
    }

    /**
     * 返回自定义成员范围
     */
    public String toPersonalString(MenuShowTypeEnum userShowType) {
        // An unmatched type returns an empty string, and every entry ends with a semicolon.
        // Members 01 and 02 under NUMBER give 01;02;, and a member without a recorded name prints
        // null under NAME.
        String result = "";
        StringBuilder sb = new StringBuilder();
        if (userShowType == MenuShowTypeEnum.NUMBER) {
            dimensionMembers.forEach(dimensionMember -> sb.append(dimensionMember.getNumber()).append(";"));
            result = sb.toString();
        } else if (userShowType == MenuShowTypeEnum.NAME) {
            dimensionMembers.forEach(dimensionMember -> sb.append(dimensionMemberMap.get(dimensionMember.getNumber())).append(";"));
            result = sb.toString();
        } else if (userShowType == MenuShowTypeEnum.NUMBERNDNAME) {
            dimensionMembers.forEach(dimensionMember -> sb.append(dimensionMember.getNumber()).append("-").append(dimensionMemberMap.get(dimensionMember.getNumber())).append(";"));
            result = sb.toString();
        }
        return result;
    }

    public String toMultiPersonalString(MenuShowTypeEnum userShowType) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < dimensionMembers.size(); i++) {
            StringBuilder rangeName = new StringBuilder();
            AbstractDimensionMember member = dimensionMembers.get(i);
            String number = member.getNumber();
            String name = null;
            if (member instanceof PrefPropertyDimensionMember) {
                name = ((PrefPropertyDimensionMember) member).getName();
            } else {
                name = getDimMemNameByNum(number);
            }

            // The last entry, and any entry whose range is VALUE_10, gets only a comma, so the
            // range wording is dropped for the final member in the name form.
            if (RangeEnum.getRangeByVal(member.getScope()) != RangeEnum.VALUE_10
                    && i != dimensionMembers.size() - 1) {
                rangeName.append(ResManager.loadKDString("的", "DimensionScope_0", "fi-bcm-business", new Object[0])).append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            } else {
                rangeName.append(",");
            }

            // A null show type behaves like the name form; NUMBERNDNAME and NUMBER append the
            // range number to each entry instead of the localized wording.
            if (userShowType == null) {
                result.append(name).append(rangeName);
            } else if (MenuShowTypeEnum.NUMBERNDNAME == userShowType) {
                result.append(number).append("-").append(name).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append("-").append(RangeEnum.getRangeByVal(member.getScope()).getName()).append(',');
            } else if (MenuShowTypeEnum.NUMBER == userShowType) {
                result.append(number).append("@").append(RangeEnum.getRangeByVal(member.getScope()).getNumber()).append(',');
            } else {
                result.append(name).append(rangeName);
            }

        }
        String res = result.toString();

        // Drops the final comma, e.g. 01@r1,02@r2, becomes 01@r1,02@r2; with no entries the result
        // is null.
        return StringUtils.isNotEmpty(res) ? res.substring(0, res.length() - 1) : null;
    }

    public Dimension getDimension() {
        return dimension;
    }


}
