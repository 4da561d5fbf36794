/*
 * Carries one dimension member resolved from input: id, name, number, leaf flag, storage type,
 * display flags, an error message and free-form properties. toString renders the member according
 * to the display flags. getRedirectMemberNode swaps in the member returned by
 * AdjustDimRedirectHelper and caches it in redirectMemberNode. notFoundNode is a shared, empty
 * instance with no id.
 */
package kd.fi.bcm.business.adjust.inputReader;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 成员信息节点
 */
public class DimMemberNode {

    /**
     * A single mutable instance; any setter called on it affects every holder of the reference.
     */
    public static final DimMemberNode notFoundNode = new DimMemberNode();

    private Long memId;
    private String name;
    private String number;
    private boolean isLeaf;
    private StorageTypeEnum storageTypeEnum;
    private boolean isShowNumber = true;
    private boolean isShowName = true;
    private String errorMsg;

    /**
     * Created on the first addProperty, so getProperty returns null for any key before then.
     */
    private Map<String, Object> properties = null;

    private DimMemberNode redirectMemberNode;

    public DimMemberNode(){

    }

    public DimMemberNode(Long memId, String name, String number){
        this.memId = memId;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return memId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf(){
        return isLeaf;
    }
    public void setLeaf(boolean leaf){
        isLeaf = leaf;
    }

    public StorageTypeEnum getStorageType(){
        return storageTypeEnum;
    }

    public void setStorageType(StorageTypeEnum storageTypeEnum){
        this.storageTypeEnum = storageTypeEnum;
    }

    /**
     * p1 controls number display and p2 controls name display; a null pair leaves both flags
     * unchanged.
     */
    public void setShowStyleType(Pair<Boolean, Boolean> showPair){
        if(showPair != null){
            isShowName = showPair.p2; isShowNumber = showPair.p1;
        }
    }

    public void addProperty(String key, Object value){
        if(properties == null){
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
     * assignment.
     */
    public <T> T getProperty(String key){
        if(properties == null){
            return null;
        }
        return (T)properties.get(key);
    }

    /**
     * Shows the number alone or the name alone when only that flag is set, and otherwise
     * "name|number", e.g. Cash and 1001 give "Cash|1001" when both flags or neither flag is set.
     */
    public String toString(){
        if(isShowNumber && !isShowName){
            return number;
        }
        if(!isShowNumber && isShowName){
            return name;
        }
        return name + "|" + number;
    }

    /**
     * Without an id, returns any redirect node set earlier, or this node. Otherwise looks up the
     * redirect target for memId in the member entity of dimNum. If its id differs, builds a new
     * node from it that copies this node's display flags; if not, any redirect stored earlier is
     * kept.
     */
    public DimMemberNode getRedirectMemberNode(long modelId, String dimNum){
        if(memId == null){
            return redirectMemberNode == null ? this : redirectMemberNode;
        }
            IDNumberTreeNode memNode = AdjustDimRedirectHelper.getParentRedirectChildMember(modelId, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), memId);
            if(getId() != null && !getId().equals(memNode.getId())){
                redirectMemberNode = new DimMemberNode(memNode.getId(), memNode.getName(), memNode.getNumber());
                redirectMemberNode.setLeaf(memNode.isLeaf());
                redirectMemberNode.setStorageType(memNode. getStorageType());
                redirectMemberNode.isShowName = this.isShowName;
                redirectMemberNode.isShowNumber = this.isShowNumber;
            }
        return redirectMemberNode == null ? this : redirectMemberNode;
    }

    public void setRedirectMemberNode(DimMemberNode redirectMemberNode){
        this.redirectMemberNode = redirectMemberNode;
    }

    public boolean isShowNumber(){
        return this.isShowNumber;
    }
    public void setShowNumber(boolean showNumber){
        this.isShowNumber = showNumber;
    }

    public boolean isShowName(){
        return this.isShowName;
    }

    public void setShowName(boolean showName){
        this.isShowName = showName;
    }

    public void setErrorMsg(String errorMsg){
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg(){
        return errorMsg;
    }
}
