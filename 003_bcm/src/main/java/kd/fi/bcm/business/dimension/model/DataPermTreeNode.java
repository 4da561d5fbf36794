/*
 * Holds a node of a member tree used for data permissions: id, name, number, permission numbers,
 * detail data, a parent link and ordered children. addChild keeps the parent link in step;
 * removeChild matches children by id. iterate walks the tree pre-order down to a depth limit, and
 * getChildNodeByNodeId searches by id. compareTo orders nodes by dseq.
 */
package kd.fi.bcm.business.dimension.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * <p>
 * 〈维度成员树节点〉
 */
public class DataPermTreeNode implements Comparable,Serializable {

    private List<Integer> permNums;
    private String oldPermNumsStr;

    private String number;

    public List<Integer> getPermNums() {
        // Created on first access, so this getter never returns null; after setPermNums(null) the
        // next call makes a new empty list.
        if(permNums==null){
            permNums=new ArrayList<>();
        }
        return permNums;
    }

    public void setPermNums(List<Integer> permNums) {
        this.permNums = permNums;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getOldPermNumsStr() {
        return oldPermNumsStr;
    }

    public void setOldPermNumsStr(String oldPermNumsStr) {
        this.oldPermNumsStr = oldPermNumsStr;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the same list as getChildren.
     */
    public List<DataPermTreeNode> getChilds() {
        return children;
    }

    /**
     * 共享标识
     */
    private boolean isShareNode;

    private int dseq;
    private Long id;

    /**
     * 维度成员名称
     */
    private String name;


    /**
     * 维度下明细数据
     */
    private Map<String,Object> detailData;
    private DataPermTreeNode parent;

    private List<DataPermTreeNode> children;
    /**
     * 是否有效节点（有效：true 无效：false）
     */
    private boolean enable;

    /**
     * A new node is enabled, not shared, has dseq 0 and an empty LinkedList of children; number
     * stays null with this constructor.
     */
    public DataPermTreeNode(Long id,String name){
        this.children = new LinkedList<>();
        this.dseq=0;
        this.enable=true;
        this.isShareNode=false;
        this.id=id;
        this.name=name;
    }
    public DataPermTreeNode(Long id,String name,String number){
        this.children = new LinkedList<>();
        this.dseq=0;
        this.enable=true;
        this.isShareNode=false;
        this.id=id;
        this.name=name;
        this.number=number;
    }

    public int getDseq(){
        return dseq;
    }

    public void setDseq(int dseq){
        this.dseq = dseq;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the detail map typed as Object, or null if none was set.
     */
    public Object getData(){return detailData;}


    public DataPermTreeNode getParent() {
        return parent;
    }

    public void setParent(DataPermTreeNode parent) {
        this.parent = parent;
    }

    public List<DataPermTreeNode> getChildren() {
        return children;
    }

    /**
     * Also sets the child's parent to this node. It does not remove the child from a previous
     * parent and does not check for duplicates.
     */
    public void addChild(DataPermTreeNode child){
        children.add(child);
        child.setParent(this);
    }

    public boolean removeChild(DataPermTreeNode child){
        // Removes every child whose id equals the given child's id, matched by value and not by
        // reference. The removed nodes keep their parent link, and the given child's id must not
        // be null.
        return children.removeIf(p->child.getId().equals(p.getId()));
    }

    /**
     * Null entries in the children list are ignored, so a list holding only nulls still counts as
     * a leaf.
     */
    public boolean isLeaf(){
        if (getChildren() == null || getChildren().size() == 0) {
            return true;
        }
        for (DataPermTreeNode node : getChildren()) {
            if(node!=null){
                return false;
            }
        }
        return true;
    }

    /**
     * The callback runs on this node first, then on each child pre-order. maxLevel 0 visits only
     * this node, and 1 visits this node and its direct children.
     */
    public void iterate(int maxLevel, Consumer<DataPermTreeNode> callback) {
        callback.accept(this);
        if (maxLevel > 0 && this.getChildren() != null) {
            for (DataPermTreeNode child : this.getChildren()) {
                child.iterate(maxLevel - 1, callback);
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }

    public void setDetailData(Map<String, Object> detailData) {
        this.detailData = detailData;
    }

    @Override
    public int compareTo(Object o) {
       // Orders by dseq difference, e.g. dseq 3 against 5 gives -2. The argument must be a
       // DataPermTreeNode or the cast throws.
       return this.getDseq()-((DataPermTreeNode)(o)).getDseq();
    }

    public boolean isShareNode() {
        return isShareNode;
    }

    public void setShareNode(boolean shareNode) {
        isShareNode = shareNode;
    }




    /**
     * Depth-first pre-order search returning the first node, this one included, whose id equals
     * nodeId, or null. nodeId must not be null.
     */
    public DataPermTreeNode getChildNodeByNodeId(Long nodeId) {
        DataPermTreeNode node=null;
        if(nodeId.equals(getId())){
            node=this;
        }else{
                if(getChildren()!=null){
                    Iterator<DataPermTreeNode> iterator=getChildren().iterator();
                    while(iterator.hasNext()){
                        DataPermTreeNode childNode = iterator.next();
                         node=childNode.getChildNodeByNodeId(nodeId);
                         if(node!=null){
                               break;
                         }
                    }
                }
            }
        return node;
    }

}
