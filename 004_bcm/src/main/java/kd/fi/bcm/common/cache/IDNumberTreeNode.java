/*
 * Holds one member of a dimension tree: its id, number, parent and child links, storage type and,
 * for a shared copy, the id of the base member it copies. Callers build the tree through addChild,
 * setChildren, setParent and addShareNode; the query methods then walk these links. A shared leaf
 * with a nonzero copy source acts as a view onto its base member, looked up through MemberReader,
 * so its children and descendants come from the base. Locale names, the long number and the
 * descendant lists per childType are memoized on the node, so they reflect the tree as it stood
 * when first asked.
 */
package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.prop.MemberPropMamanger;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * 保存树形结构的节点
 *
 */
public class IDNumberTreeNode implements Cloneable {

    private Long id;

    private String number;

    /**
     * Zero means the node copies nothing; any other value is looked up as the base member's id by
     * getBaseTreeNode and the share walks.
     */
    private Long copyFromId; //如果是共享节点，且有复制自节点，则此字段不为0

    private IDNumberTreeNode parent;

    /**
     * Created on the first addShareNode call; getShareNodes hands out a fresh empty list while it
     * is null.
     */
    private List<IDNumberTreeNode> shareNodes;//如果是基础节点，共享节点，用此字段来存，默认为空

    private List<IDNumberTreeNode> children;

    private String aggOprt;

    private int dSeq;

    private int level;

    private Tuple<Long, String, String> dim;

    private StorageTypeEnum storageType;

    private boolean isLeaf;

    private Pair<Long, String> model;

    /**
     * Empty means not yet computed; getLongNumber fills it on first use and keeps it.
     */
    private String longNumber = "";

    private String currency;
    
    /**
     * Created on the first addProperty; getProperty returns null until then.
     */
    private Map<String, Object> properties = null;

    /**
     * Maps a language name to the member's name; the current language is seeded by the constructor
     * and others are filled by getName.
     */
    private Map<String, String> localeNames;

    /**
     * Memo of getAllChildren keyed by childType; children added after a type has been asked for
     * are not reflected in that type's list.
     */
    private Map<Integer,List<IDNumberTreeNode>> childType2AllChildren = new HashMap<>(16); 
    /**
     * Sentinel with id -1 and copyFromId -1; getBaseTreeNode returns it unchanged and
     * addAllChildren compares against it by identity.
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, "not found", "", -1, -1, null, null, false, null, -1L, "");

    /**
     * Null stands for 0; see getAssoStoreMem and setAssoStoreMem.
     */
    private Long assoStoreMem;

    public IDNumberTreeNode(Long id, String number, String aggOprt, int dSeq, int level,
                            Tuple<Long, String, String> dim, StorageTypeEnum storageType, boolean isLeaf,
                            Pair<Long, String> model, Long copyFromId, String name) {
        this.id = id;
        this.number = number;
        this.copyFromId = copyFromId;
        this.aggOprt = aggOprt;
        this.dSeq = dSeq;
        this.level = level;
        this.dim = dim;
        // UNSHARE is stored as null and getStorageType maps null back to UNSHARE, so both mean
        // unshared.
        this.storageType = storageType == StorageTypeEnum.UNSHARE ? null : storageType;
        this.isLeaf = isLeaf;
        this.model = model;
        initLocaleNames(name);
    }

    private void initLocaleNames(String name) {
        localeNames = new ConcurrentHashMap<>(4);
        // Only the language of the current request is seeded; getName loads other languages on
        // demand.
        localeNames.put(RequestContext.get().getLang().name(), name);
    }

    /**
     * 获取当前语言下的节点名称，未缓存时从实体中加载
     */
    public String getName() {
        String langName = RequestContext.get().getLang().name();
        // A missing language can be loaded only when the dimension names its entity in p3;
        // otherwise an uncached language yields null.
        if(dim != null && !StringUtils.isEmpty(dim.p3)) {
            if(!localeNames.containsKey(langName)) {
                DynamicObject entityNode = BusinessDataServiceHelper.loadSingle(dim.p3, "name", new QFilter[]{new QFilter("id", "=", id)});
                String localeName;
                if(entityNode != null && entityNode.getLocaleString("name").getLocaleValue() != null) {
                    localeName = entityNode.getLocaleString("name").getLocaleValue();
                } else {
                    // Falls back to any cached name when the entity row or its localized name is
                    // missing; the result is stored, so each language is looked up at most once.
                    localeName = localeNames.values().iterator().next();
                }
                localeNames.put(langName, localeName);
            }
            return localeNames.get(langName);
        }
        return localeNames.get(langName);
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public int getdSeq() {
        return dSeq;
    }

    public int getLevel() {
        return level;
    }

    public String getDimNumber() {
        return dim.p2;
    }

    public Long getDimId() {
        return dim.p1;
    }

    public StorageTypeEnum getStorageType() {
        return storageType == null ? StorageTypeEnum.UNSHARE : storageType;
    }

    public boolean isShare() {
        return StorageTypeEnum.isShare(getStorageType());
    }

    public Long getModelId() {
        return model.p1;
    }

    public String getModelNumber() {
        return model.p2;
    }

    public void addChild(IDNumberTreeNode id) {
        if (children == null) {
            children = new ArrayList<>(16);
        }
        children.add(id);
    }

    public void addShareNode(IDNumberTreeNode shareNode) {
        if (shareNodes == null) {
            shareNodes = new ArrayList<>(10);
        }
        shareNodes.add(shareNode);
    }

    public List<IDNumberTreeNode> getShareNodes() {
        // A new empty list is returned when there are no share nodes, so adding to it registers
        // nothing on the node.
        return shareNodes == null ? new ArrayList<>(1) : shareNodes;
    }

    public void setChildren(List<IDNumberTreeNode> nodeList) {
        children = nodeList;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getCopyfromId() {
        return copyFromId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public String getSearchTxt() {
        // getName may return null for an uncached language with no dim entity; the first cached
        // name is used then.
        String name = getName();
        if (name == null) {
            name = localeNames.values().iterator().next();
        }
        // Lowercases with the English locale and joins with a comma, e.g. number "A01" and name
        // "Cash" give "a01,cash".
        return number.toLowerCase(Locale.ENGLISH) + "," + name.toLowerCase(Locale.ENGLISH);
    }

    public IDNumberTreeNode getBaseTreeNode() {
        // A node with no copy source is its own base.
        if (this == NotFoundTreeNode || copyFromId == 0L) {
            return this;
        }
        // Looks up the base member in this node's model, in the entity that the dimension maps to,
        // by copyFromId.
        return MemberReader.findMemberById(getModelNumber(), MemberReader.getEntityNumberByDim(getModelNumber(), getDimNumber()), copyFromId);
    }

    public List<IDNumberTreeNode> getAllChildren(int childType) {
        // The first call for a childType builds and stores the list, and later calls return that
        // same instance, so a caller that modifies it changes the memo.
        List<IDNumberTreeNode> nodes = childType2AllChildren.get(childType);
        if(nodes == null){
            //保证childType一致下的结构都是全局唯一
            nodes = new ArrayList<IDNumberTreeNode>(16);
            addAllChildren(childType, nodes);
            childType2AllChildren.put(childType, nodes);
        }
        return nodes;
    }

    /**
     * copyFromId特殊处理，从全量基础数据中找到的结构树是全量的基础数据，还需要把共享节点作为树结构的节点加入到中间结构树中
     * childType：0全部，1非叶子，2叶子，3含共享成员的叶子，4含共享成员的全部
     * @param childType
     * @param nodes
     */
    private void addAllChildren(int childType, List<IDNumberTreeNode> nodes) {
        //单纯复制品，取基础数据的树结构
        if (children == null) {
            // With no own children, only types 3 and 4 contribute: a shared node with a copy
            // source adds its base's descendants, and nothing is added if the base is not found.
            if(childType == 3 || childType == 4){
                if(this.isShare() && !copyFromId.equals(0L)){
                    //共享节点， 非基础下的父节点之下的共享子所有叶子节点
                    IDNumberTreeNode baseNode = getBaseTreeNode();
                    if (NotFoundTreeNode != baseNode) {
                        baseNode.addAllChildren(childType, nodes);
                    }
                }
            }
            return;
        }
        // Pre-order walk: each child is handled for the childType and then, if it is not a leaf,
        // recursed into. Type 0 gives every descendant, type 1 only non-leaves and type 2 only
        // leaves.
        for (final IDNumberTreeNode node : children) {
            switch (childType) {
                case 0:
                    nodes.add(node);
                    break;
                case 1:
                    if (!node.isLeaf()) {
                        nodes.add(node);
                    }
                    break;
                case 2:
                    if (node.isLeaf()) {
                        nodes.add(node);
                    }
                    break;
                case 3:
                    // Type 3 collects leaves and expands shared leaves whose base is not a leaf;
                    // type 4 also keeps the non-leaf nodes.
                    walkAllChildrenIncludeShareNode(false,node, nodes, childType);
                    break;
                case 4:
                	walkAllChildrenIncludeShareNode(true,node, nodes, childType);
                    break;
            }
            // Leaves, including shared leaves, are not recursed here, because the share walk has
            // already expanded any shared leaf whose base has descendants.
            if (!node.isLeaf()) {
                node.addAllChildren(childType, nodes);
            }
        }
    }
    /**
     * Handles one child for types 3 and 4: a plain leaf is added, a shared leaf whose base is a
     * leaf is added, and a shared leaf whose base is not a leaf contributes the base's
     * descendants, plus itself when includeNotLeaf is set.
     */
    private void walkAllChildrenIncludeShareNode(boolean includeNotLeaf,IDNumberTreeNode node, List<IDNumberTreeNode> nodes, int childType) {
        if (node.isLeaf) {//找出拷贝品，如果是拷贝品，且拷贝的对象非叶子，则将拷贝品在树结构中当做非叶子看待
            if (!node.isShare()) {
                nodes.add(node);
            } else {
                //共享节点 ， 非基础下的父节点之下的共享子所有叶子节点
                IDNumberTreeNode base = MemberReader.findMemberById(getModelNumber(), MemberReader.getEntityNumberByDim(getModelNumber(), getDimNumber()), node.getCopyfromId());
                if (base.isLeaf()) {
                    //如果共享节点的复制源是叶子节点，则共享节点当做叶子
                    nodes.add(node);
                } else {
                	if(includeNotLeaf) {
                		nodes.add(node);
                	}
                    //共享节点的复制源如果不是叶子，则共享节点是非叶子处理,添加他的子孙节点
                    base.addAllChildren(childType, nodes);
                }
            }
        } else if(includeNotLeaf) {//非叶子
            nodes.add(node);
        }
    }

    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(0);
    }

    public Set<Long> getAllChildrenIds() {
        Set<Long> ids = new HashSet<>(16);
        List<IDNumberTreeNode> allChildren = getAllChildren();
        for (IDNumberTreeNode node : allChildren) {
            // Ids of 0 or below, such as the sentinel's -1, are left out.
            if (node.getId() > 0L) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    public List<IDNumberTreeNode> getBrother() {
        List<IDNumberTreeNode> ids = new ArrayList<>(10);
        if (getParent() == null) {
            return ids;
        }
        for (IDNumberTreeNode node : getParent().getChildren()) {
            // Drops every child whose id equals this node's id, not only this instance.
            if (!node.getId().equals(id)) {
                ids.add(node);
            }
        }
        return ids;
    }

    /**
     * 向上递归查找指定id的祖先节点
     *
     * @param id
     */
    public IDNumberTreeNode parent(Object id) {
        // Starts at the parent, so this node itself never matches; equals is used, so a Long must
        // be passed to match an id.
        if (parent == null) {
            return null;
        } else if (parent.getId().equals(id)) {
            return parent;
        } else {
            return parent.parent(id);
        }
    }

    /**
     * 从自身开始向上递归查找指定id的节点
     *
     * @param id
     */
    public IDNumberTreeNode closest(Object id) {
        // Unlike parent(id), this node is checked first.
        if (getId().equals(id)) {
            return this;
        } else {
            if (parent == null) {
                return null;
            }
            return parent.closest(id);
        }
    }

    public List<IDNumberTreeNode> getChildren() {
        // A shared leaf that copies another member shows the base member's children.
        if (isShare() && isLeaf && copyFromId != 0L) {
            return getBaseTreeNode().getChildren();
        }
        // The empty list is fresh, so adding to it does not attach children; use addChild.
        return children == null ? new ArrayList<>(0) : children;
    }

    public Set<Long> getChildrenIds() {
        Set<Long> ids = new HashSet<>(16);
        // Reads the field directly, so a shared leaf reports no children here, unlike getChildren.
        if (children != null) {
            for (IDNumberTreeNode node : children) {
                ids.add(node.getId());
            }
        }
        return ids;
    }
    
    public Set<Long> getStorageAllChildrenIds(int childType,boolean isStorage) {
        Set<Long> ids = new HashSet<>(16);
        List<IDNumberTreeNode> allChildren = getAllChildren(childType);
        if (allChildren != null) {
            for (IDNumberTreeNode node : allChildren) {
            	// With isStorage, a shared copy is reported by its base id, so a base and its
            	// copies collapse to one id.
            	if(isStorage && node.getCopyfromId() != 0L) {
            		ids.add(node.getCopyfromId());
            	}else {
            		ids.add(node.getId());
            	}
            }
        }
        return ids;
    }

    public String getLongNumber() {
        // Built from the root down with "!" separators, e.g. root "Entity", child "A", grandchild
        // "B" give "Entity!A!B"; once cached, it does not follow later parent changes.
        if (StringUtils.isEmpty(longNumber)) {
            if (getParent() != null) {
                longNumber = getParent().getLongNumber() + "!" + number;
            } else {
                longNumber = number;
            }
        }
        return longNumber;
    }

    /**
     * 向上查找最近的ICEntity或ICOEntity祖先，位于ICEntity下则为内部公司
     */
    public boolean isInternalCompany() {
        // Only intercompany-dimension members below a root can be internal companies.
        if (dim == null || !DimEntityNumEnum.INTERCOMPANY.getNumber().equals(dim.p2) || getParent() == null) {
            return false;
        }
        String parentNum = getParent().getNumber();
        // Climbs until the parent's number is ICEntity or ICOEntity; reaching the root without one
        // gives false.
        if (!"ICEntity".equals(parentNum) && !"ICOEntity".equals(parentNum)) {
            return getParent().isInternalCompany();
        }
        return "ICEntity".equals(parentNum);
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getVirtualEntity() {

        // Only entity-dimension members with a parent qualify; parent "P" and member "C" give
        // "P_C".
        if (!PresetConstant.ENTITY_DIM.equals(dim.p2)) {
            throw new RuntimeException(String.format("not support get VirtualEntity on %s dimension.", dim.p2));
        }
        if (getParent() == null) {
            throw new RuntimeException(String.format("member{%s} not has Parent,can't constuct VirtualEntity.", number));
        }

        return getParent().getNumber() + "_" + getNumber();

    }

    public String getVirtualEntityForSearch() {
        // Same "parent_member" form as getVirtualEntity but without the checks; a root yields "".
        if (getParent() == null) {
            return "";
        }
        return getParent().getNumber() + "_" + getNumber();
    }

    public String getCustomPropVal(String dimPropName) {
        // Reads the value through the property manager for this node's dimension and model.
        return MemberPropMamanger.getMemberPropMamanger(this.getDimId(), this.getDimNumber(), this.getModelNumber()).getPropVal(this.id, dimPropName);
    }

    public <T> T loadAndConsumerProp(String selectField, Function<DynamicObject, T> consumer) {
        String entity = MemberReader.getEntityNumberByDim(getModelNumber(), getDimNumber());

        // Loads only selectField of this member's row from the entity that the dimension maps to,
        // then hands it to the consumer.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(this.getId(), entity,selectField);

        return consumer.apply(dyna);
    }
    
    
    public void addProperty(String key, Object value) {
		if (properties == null) {
			properties = new HashMap<>();
		}
		properties.put(key, value);
	}

    @SuppressWarnings ("unchecked")
	public <T> T getProperty(String key) {
		if (properties == null) {
			return null;
		}
		return (T) properties.get(key);
	}
    
	@Override
	public IDNumberTreeNode clone() {
		IDNumberTreeNode o = null;
		try {
			// Shallow copy: the clone shares the child list, the parent, the locale-name map, the
			// property map and the descendant memo with the original.
			o = (IDNumberTreeNode) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new KDBizException("IDNumberTreeNode clone not support");
		}
		return o;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

    public String getParent_SonNumber() {
        // Entity members below a root get "parent_member"; every other node gets its plain number.
        if (PresetConstant.ENTITY_DIM.equals(getDimNumber()) && getParent() != null) {
            return getParent().getNumber() + "_" + getNumber();
        }
        return getNumber();
    }

    public Long getAssoStoreMem() {
        return assoStoreMem == null ? 0L : assoStoreMem;
    }

    public void setAssoStoreMem(Long assoStoreMem) {
        // Zero is stored as null and null is read back as 0, so both mean unset.
        this.assoStoreMem = assoStoreMem == 0L ? null : assoStoreMem;
    }
}
