/*
 * A member setting item of an area range entry that holds many members under the "members" key
 * instead of one, so the single-member accessors throw. Its detail id is generated on demand and
 * copied into the DynamicObject when the type has a detailid property. batchFillBackMembersInfo
 * refreshes members, grouped by dimension, from the model's member cache.
 */
package kd.fi.bcm.business.template.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 报表区域模型成员设置项，标准基础数据对象扁平化结构.
 *
 */
public class MembSettingBaseDetail extends DimAndMemberPareEntry {

    private static final long serialVersionUID = 1L;

    public MembSettingBaseDetail(AreaRangeEntry areaRangeEntry) {
        this.put("areaRangeEntry",areaRangeEntry);
    }

    public AreaRangeEntry getAreaRangeEntry() {
        return this.get("areaRangeEntry");
    }

    public List<Member> getMembers() {
        return this.get("members");
    }


    @Override
    public DynamicObject convert2SimpleDynamicObject() {
        // When the type declares detailid, the getDetailId call may allocate and store a new id as
        // a side effect.
        DynamicObject o = super.convert2SimpleDynamicObject();
        if (o.getDataEntityType().getProperties().containsKey("detailid")) {
            o.set("detailid", this.getDetailId());
        }
        return o;
    }

    public void setDetailId(String detailId) {
        this.put("detailId",detailId);
    }

    /**
     * When no detailId is stored this assigns a new detailId before returning it.
     */
    public String getDetailId(){
        if(this.get("detailId")==null){
            this.setDetailId(String.valueOf(DBServiceHelper.genLongIds(this.getDataEntityNumber(),1)[0]));
        }
        return this.get("detailId");
    }

    public void batchFillBackMembersInfo(Map<Long, TreeMap<Integer, Member>> dimMap, Map<Long, Dimension> dimKeySet,long modelId) {
        if(dimMap!=null){
            // One map is reused and cleared for each dimension, so node lookups never carry over
            // between dimensions.
            Map<Long,IDNumberTreeNode> memMap = new HashMap<>(dimMap.size());
            //每个维度过滤一次
            for(Map.Entry<Long,TreeMap<Integer,Member>> e:dimMap.entrySet()){
                memMap.clear();
                //查询这些维度对应的
                for(Member m:e.getValue().values()){
                    if (m == null){
                        continue;
                    }
                    IDNumberTreeNode memberNode = MemberReader.findMemberById(modelId, dimKeySet.get(e.getKey()).getMemberEntityNumber(), m.getId());
                    if (memberNode != IDNumberTreeNode.NotFoundTreeNode){
                        memMap.put(memberNode.getId(),memberNode);
                    }
                }
                // If no member of a dimension was found, its map is left untouched. Otherwise
                // members not found are removed and found ones take id, name and number from the
                // cache; for example, with positions 1, 2 and 3 and the second not found,
                // positions 1 and 3 remain, refreshed.
                if(!memMap.isEmpty()){
                    //此次把成员模型的值替换到临时对象里
                    for(Iterator<Map.Entry<Integer,Member>> iterator = e.getValue().entrySet().iterator();iterator.hasNext();){
                        Map.Entry<Integer,Member> entry = iterator.next();
                        Member m = entry.getValue();
                        if (m != null){
                            IDNumberTreeNode member = memMap.get(m.getId());
                            if(member==null||member==IDNumberTreeNode.NotFoundTreeNode){
                                iterator.remove();
                                continue;
                            }
                            m.loadSimpleDynamicObject(member,dimKeySet.get(e.getKey()).getMemberEntityNumber());
                        }
                    }
                }
            }
        }
    }



    @Override
    public void setMember(Member member) {
        throw new RuntimeException("not support set member!");
    }

    @Override
    public Member getMember(){
        throw new RuntimeException("not support this method,please call getMembers() method!");
    }
}
