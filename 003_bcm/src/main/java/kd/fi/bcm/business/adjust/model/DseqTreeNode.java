/*
 * Builds a tree of detail sort numbers (dseq) from entry rows and renumbers it. Each node parses
 * its own segment and its parent path from a dash-joined dseq and keeps the rows that share it;
 * the caller attaches children through addChild. updateDseq then sorts each level numerically and
 * assigns zero-padded sequence numbers. It writes the full dash-joined path back into every row
 * through updateField and recurses downward.
 */
package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 明细排序号树
 */
public class DseqTreeNode implements Comparable<DseqTreeNode> {

	/**
	 * 无序的明细排序号的默认值（明细排序号长度为12）
	 */
	public static final String undefinedseq = "100000000000";
	public static final String connector = "-";
	/**
	 * 是否存在默认币别数据
	 */
	private Boolean hasDefaultData = false;
	/**
	 * 父节点明细排序号
	 */
    private String parentDseq = "";
    /**
     * 明细排序号
     */
    private String dseq = "";
    /**
     * 各币别的数据
     */
    private final List<DynamicObject> otherCurrencyDatas = new ArrayList<>();

	/**
     * 相同明细排序号的明细数据
     */
	private final List<DynamicObject> sameDseqDatas = new ArrayList<>();
    /**
	 * 子节点
	 */
    private List<DseqTreeNode> children;
    
    public DseqTreeNode() {}

    
    /**
     * Splits at the last dash: "01-02-03" gives parentDseq "01-02" and dseq "03". A value without
     * a dash has no parent, and an empty value becomes undefinedseq.
     */
    public DseqTreeNode(String dseq) {
    	int lastIndex = dseq.lastIndexOf(connector);
    	this.parentDseq = lastIndex == -1 ? "" : dseq.substring(0, lastIndex);
        this.dseq = dseq.substring(lastIndex + 1);
        if (StringUtils.isEmpty(dseq))
        	this.dseq = undefinedseq;
    }



    public DseqTreeNode(DynamicObject entry){
        this(entry.getString("dseq"));
        addOtherCurrencyData(entry);
    }
    
    public final void addOtherCurrencyData(DynamicObject entry){
        this.otherCurrencyDatas.add(entry);
        // Once any added row is flagged as default currency, the flag stays true.
        if (entry.getBoolean("isdefaultcurrency"))
        	this.hasDefaultData = true;
    }

	public void addSameDseqData(DynamicObject entry){
		this.sameDseqDatas.add(entry);
	}


    public DseqTreeNode addChild(DseqTreeNode node){
        if (this.getChildren() == null){
            this.setChildren(new ArrayList<>());
        }
        // A null node still creates the child list but adds nothing; returning this allows chained
        // calls.
        if (node != null)
        	this.getChildren().add(node);
        return this;
    }
    
    public void updateDseq() {
    	if (this.children == null || this.children.isEmpty())
    		return;
    	Collections.sort(children);
    	
    	//最小长度至少两位
    	int size = Math.max(Integer.toString(children.size()).length(),2);
    	int currentDseq = 0;
    	for (DseqTreeNode childTreeNode : children){
    		currentDseq++;
    		childTreeNode.dseq = childTreeNode.compensationDseq(size, currentDseq);
    		// The child's parent path is this node's full path, or empty when this node has no
    		// dseq, as on a root made by the default constructor.
    		childTreeNode.parentDseq = StringUtils.isEmpty(this.dseq) ? "" : StringUtils.isEmpty(this.parentDseq) ? this.dseq : this.parentDseq + connector + this.dseq;
    		childTreeNode.updateField("dseq", childTreeNode.createWholeDseq());

			String ownDseq = childTreeNode.dseq;
			// Rows sharing a dseq take the numbers right after their node: with one extra row, the
			// first child becomes 01, that row 02 and the next child 03. updateField has already
			// written 01 to those rows, so each one is overwritten here.
			for (DynamicObject sameDseqNode : childTreeNode.getSameDseqDatas()){
				currentDseq++;
				childTreeNode.dseq = childTreeNode.compensationDseq(size, currentDseq);
				sameDseqNode.set("dseq", childTreeNode.createWholeDseq());
			}
			// Restoring the node's own number before recursing keeps grandchildren under the
			// node's path, not under the number of the last shared row.
			childTreeNode.dseq = ownDseq;

    		childTreeNode.updateDseq();
    	}
    }

	/**
	 * 补位。
	 * @param dseqSize 明细排序号位数
	 * @param newSeq 新tree node 顺序号
	 * @return 明细排序号
	 */
    private String compensationDseq(int dseqSize, int newSeq){
		return String.format("%0"+dseqSize+"d", newSeq);
	}
    
    private String createWholeDseq() {
    	return StringUtils.isEmpty(this.parentDseq) ? this.dseq : this.parentDseq + connector + this.dseq;
    }
    
    public void updateField(String field, Object value) {
		otherCurrencyDatas.forEach(data -> data.set(field, value));
		sameDseqDatas.forEach(data -> data.set(field, value));
    }


    @Override
    public int compareTo(DseqTreeNode o) {
        // Compares numerically via BigDecimal, so dseq must be numeric text; undefinedseq sorts
        // after shorter assigned numbers.
        return new BigDecimal(this.getDseq()).compareTo(new BigDecimal(o.getDseq()));
    }

	public String getDseq() {
		return StringUtils.isEmpty(dseq) ? undefinedseq : dseq;
	}


	public String getParentDseq() {
		return StringUtils.isEmpty(parentDseq) ? null : parentDseq;
	}
	
	private List<DynamicObject> getOtherCurrencyDatas() {
		return otherCurrencyDatas;
	}

	public Boolean hasDefaultData() {
		return hasDefaultData;
	}

	private List<DynamicObject> getSameDseqDatas() {
		return sameDseqDatas;
	}


	private void setChildren(List<DseqTreeNode> children) {
		this.children = children;
	}


	public List<DseqTreeNode> getChildren() {
		return children;
	}
}
