/*
 * Describes one node in an org tree, with its id, number, parent, currencies, level and direct
 * children. Jackson maps it to and from JSON through the annotated creator and getters. Helper
 * methods build "parent_number" strings for the direct children, optionally leaving out children
 * marked to skip merging. The children list is set separately from the constructor, so a tree is
 * put together by calling setChildren on each parent.
 */
package kd.fi.bcm.business.allinone.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;

public class OrgNode {

    private Long id;
    private String number;

    /**
     * Defaults to 0 rather than null and is not taken by the JSON creator; only setCslscheme
     * changes it.
     */
    private Long cslscheme = 0L;

    private boolean isLeaf = false;
    private boolean isShare = false;
    private Long level;
    private String EC;
    private String PC;
    private boolean hasExtend = false;
    private List<OrgNode> directChildren = new ArrayList<>(0);
    private Object parentId;
    private String parent;

    /**
     * Defaults to false and mergeType to SIRpt; both keep these defaults unless set after
     * construction.
     */
    @JsonProperty("isSkipMerge")
    private boolean isSkipMerge = false;
    @JsonProperty("mergeType")
    private MergeDataSourceEnum mergeType = MergeDataSourceEnum.SIRpt;

    /**
     * A comma-separated list of field names for loading org rows; as a static constant, it is
     * never part of a node's JSON.
     */
    @JsonIgnore
    public static final String SELECTOR = "id,number,isleaf,storagetype,level,currency.number,parent.id,parent.number,aggoprt,cslscheme.id";


    /**
     * Children and cslscheme are not constructor parameters; children arrive through the JSON
     * property children and its setter.
     */
    @JsonCreator
    public OrgNode(@JsonProperty("id") Long id, @JsonProperty("number") String number, @JsonProperty("isLeaf") boolean isLeaf,
            @JsonProperty("isShare") boolean isShare, @JsonProperty("level") Long level, @JsonProperty("EC") String EC,
            @JsonProperty("PC") String PC, @JsonProperty("parentId") Object parentId, @JsonProperty("parent") String parent) {
        this.id = id;
        this.number = number;
        this.isLeaf = isLeaf;
        this.isShare = isShare;
        this.level = level;
        this.EC = EC;
        this.PC = PC;
        this.parentId = parentId;
        this.parent = parent;
    }

    @JsonIgnore
    public String getRelaWithParent() {
        // Joins the parent number and node number with an underscore, for example parent "P1" and
        // number "O2" give "P1_O2". A null parent produces "null_O2", because string concatenation
        // turns null into text.
        return this.parent + "_" + this.number;
    }

    @JsonIgnore
    public String[] getChildrenRelaWithParent() {
        // Lists.transform gives a lazy view, which toArray copies right away, so the result covers
        // every direct child, including skipped ones.
        return Lists.transform(this.directChildren, OrgNode::getRelaWithParent).toArray(new String[0]);
    }
    
    @JsonIgnore
    public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
    	 // Keeps child order and leaves out children with isSkipMerge set; with no children, or
    	 // with all of them skipped, the result is an empty list.
    	 PairList<Long, String> plist = new PairList<>();
    	for (OrgNode n : this.directChildren) {
    		if (!n.isSkipMerge()) {
    			plist.addPair(n.getId(), n.getRelaWithParent());
			}
		}
        return plist;
    }
    

    @JsonIgnore
    public String[] getNoSkipAggOprtChildrenRelaWithParent() {
        // Same filter as the pair version, but returns only the "parent_number" strings; for
        // example children O1 (skipped) and O2 under P give ["P_O2"].
        List<String> pNumbers = new ArrayList<>();
        directChildren.forEach(c -> {
            if (!c.isSkipMerge){
                pNumbers.add(c.getRelaWithParent());
            }
        });
        return  pNumbers.toArray(new String[0]);
    }

    @JsonIgnore
    public String[] getChildrenNums() {
        // Includes every direct child number, whether or not that child is marked to skip merging.
        return Lists.transform(this.directChildren, OrgNode::getNumber).toArray(new String[0]);
    }

    @JsonIgnore
    public String[] getNoSkipAggOprtChildrenNums() {
        List<String> pNumbers = new ArrayList<>();
        directChildren.forEach(c -> {
            if (!c.isSkipMerge){
                pNumbers.add(c.getNumber());
            }
        });

        return pNumbers.toArray(new String[0]);
    }

    @JsonProperty("id")
    public Long getId() {
        return id;
    }

    @JsonProperty("number")
    public String getNumber() {
        return number;
    }

    @JsonProperty("isLeaf")
    public boolean isLeaf() {
        return isLeaf;
    }

    @JsonProperty("children")
    public List<OrgNode> getChildren() {
        // Returns the live list, so adding to it changes this node's children directly.
        return this.directChildren;
    }

    public void setChildren(List<OrgNode> children) {
        this.directChildren = children;
    }
    
    
    @JsonProperty("isShare")
    public boolean isShare() {
        return isShare;
    }
    
    @JsonProperty("level")
	public Long getLevel() {
		return level;
	}
    
    @JsonProperty("EC")
	public String getEC() {
		return EC;
	}
    
    @JsonProperty("PC")
	public String getPC() {
		return PC;
	}
    

    public void setCslscheme(Long cslscheme) {
        this.cslscheme = cslscheme;
    }

    public Long getCslscheme() {
        return cslscheme;
    }

    @JsonIgnore
    public String getCslCurrency(){
        // Prefers PC and falls back to EC only when PC is null; an empty PC string is still
        // returned.
        return this.PC == null ? this.EC : this.PC;
    }
    
    
    @JsonProperty("parent")
	public String getParent() {
		return parent;
	}

    public void setParent(String parentNum) {
        this.parent = parentNum;
    }

    @JsonProperty("parentId")
    public Object getParentId(){
        return parentId;
    }


    @JsonProperty("isSkipMerge")
	public boolean isSkipMerge() {
		return isSkipMerge;
	}

	public void setSkipMerge(boolean isSkipMerge) {
		this.isSkipMerge = isSkipMerge;
	}

	public MergeDataSourceEnum getMergeType() {
		return mergeType;
	}

	public void setMergeType(MergeDataSourceEnum mergeType) {
		this.mergeType = mergeType;
	}

	public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public boolean hasExtend() {
        return hasExtend;
    }

    public void setExtend(boolean hasExtend) {
        this.hasExtend = hasExtend;
    }

    @Override
    public String  toString() {
        try {
           return JSONUtils.toString(this);
        } catch (IOException e) {
            // Only the IOException's message is kept in the KDBizException; the cause is not
            // passed along.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Parses JSON in the shape written by toString; the creator fills the constructor fields and
     * the annotated properties fill the rest.
     */
    public static OrgNode cast2Self(String json) {
        try {
            return JSONUtils.cast(json, OrgNode.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }


}
