/*
 * Holds an in-memory tree of preset dimension members and turns it into saved entities. Each
 * node's initToDyna builds a tree-row DynamicObject whose "member" property is a member object
 * made by the inner DimensionMem. buildPresetData walks the tree depth-first, skips numbers it has
 * already recorded, and collects member objects keyed by number plus tree rows in visit order. It
 * then points rows with storagetype "3" at the member that has the same number.
 * actionSaveTreeMemAndOlap saves the members, then the tree rows, and optionally sends each row's
 * number, aggoprt and parent number to OlapServiceHelper. The dimension field is converted to a
 * DynamicObject whenever it is set through the constructor or setDimension, and the casts in the
 * rest of the class depend on that.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.business.dimension.interfaces.ISaveTreeAndOlap;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * <p>
 * 〈维度成员树模型基类〉
 */
public abstract class AbstractDimensionMemTree implements IDimensionComponent, ISaveTreeAndOlap {
    private static final long serialVersionUID = 1L;
    /**
     * Child nodes in order; getChildren hands out this same list, so callers such as
     * CurrencyMemTree add children by mutating it directly.
     */
    private List<AbstractDimensionMemTree> children = new ArrayList<>(10);


    /**
     * Generated once per instance and again in readResolve; subclasses use it as the parent value
     * of the children they attach.
     */
    private Long id = GlobalIdUtil.genGlobalLongId();
    /**
     *  维度, 可传入DynamicObject或IDimensionComponent
     */
    protected Object dimension;
    /**
     *  模型DynamicObject
     */
    protected DynamicObject model;
    /**
     *  维度成员DynamicObject
     */
    private DynamicObject member;
    private String name;
    private String number;
    /**
     *   用于区分 '层次' 和 '主共享' 维度树
     */
    private String storagetype;
    private String aggoprt;
    /**
     *  父节点的id
     */
    private Long parent = 0l;
    /**
     * A new node starts as a leaf at level 1 with dseq 1; builders must set these explicitly for
     * deeper nodes.
     */
    private boolean isleaf = true;
    private int dseq = 1;
    private int level = 1;
    private String longnumber;
    private String issysmember = "1";
    private long copyfrom;
    private DynamicObject creator;
    private DynamicObject modifier;
    private Date createtime;
    private Date modifytime;

    public AbstractDimensionMemTree() {
    }


    /**
     * The dimension may be a DynamicObject or an IDimensionComponent; checkDyn replaces the latter
     * with its DynamicObject form before the constructor returns.
     */
    public AbstractDimensionMemTree(DynamicObject model, Object dimension) {
        this.model = model;
        this.dimension = dimension;
        this.checkDyn(this.dimension);
    }

    /**
     *   兼容DynamicObject以及IDimensionComponent
     */
    protected final void checkDyn(Object dimension) {
        // 外部传入的不是DynamicObject时转换为DynamicObject
        if (!(dimension instanceof DynamicObject)) {
            // A non-DynamicObject argument must be an IDimensionComponent or the cast throws; null
            // also lands here, because instanceof is false for null, and the call then throws
            // NullPointerException. The converted result overwrites this.dimension whatever object
            // was passed in.
            this.dimension = ((IDimensionComponent) dimension).initToDyna();
        }
    }

    /**
     *   由当前树节点的名称、编码、维度和模型构建的维度成员
     */
    private class DimensionMem extends DimensionMember {
        private static final long serialVersionUID = 1L;

        /**
         * Copies the outer node's current name and number, so initDimensionMem must run after
         * those are set; checkDyn runs again so the member always receives a DynamicObject
         * dimension.
         */
        public DimensionMem() {
            this.setName(AbstractDimensionMemTree.this.name);
            this.setNumber(AbstractDimensionMemTree.this.number);
            AbstractDimensionMemTree.this.checkDyn(AbstractDimensionMemTree.this.dimension);
            this.setDimension(AbstractDimensionMemTree.this.dimension);
            this.setModel(AbstractDimensionMemTree.this.model);
        }
    }

    /**
     * Casts the dimension, so it relies on checkDyn having already converted it.
     */
    @Override
    public String getDynaEntityname() {
        return ((DynamicObject) dimension).getString("membermodel");
    }

    /**
     * Order matters: the member object and the creator and time fields are set before the
     * interface default builds the row. Every call produces a fresh member object and resets both
     * times to the current system time.
     */
    @Override
    public DynamicObject initToDyna() {
        this.initDimensionMem();
        this.initCommInfo();
        return IDimensionComponent.super.initToDyna();
    }

    /**
     * The creator is a new bos_user object with only its id set to the current user. The same
     * instance is also used as modifier, and both time fields share one Date.
     */
    private void initCommInfo() {
        this.creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
        this.creator.set("id", RequestContext.get().getUserId());
        this.modifier = this.creator;
        this.createtime = this.modifytime = TimeServiceHelper.getCurrentSystemTime();
    }

    /**
     *   给维度树维护方 提供公开方法
     */
    public void initDimensionMem() {
        this.setDimensionmember(new DimensionMem().initToDyna());
    }

    /**
     * Passes false for isExistDimensionScheme, which selects the scheme-creation (preset) branch
     * below.
     */
    @Override
    public void actionSaveTreeMemAndOlap(boolean needCreateOlap){
        this.actionSaveTreeMemAndOlap(needCreateOlap,false);
    }

    /**
     *
     * @param needCreateOlap  true -- 更新维度成员计算表；
     * @param isExistDimensionScheme  true--维度成员已存在计算表中，给方案添加维度使用; false--预置
     */
    public void actionSaveTreeMemAndOlap(boolean needCreateOlap,boolean isExistDimensionScheme) {

       PresetDataBuildResult buildResult=buildPresetData();
       Map<String, DynamicObject>  dotmembers=buildResult.getDotmembers();
       List<DynamicObject>  dotmembertrees = buildResult.getDotmembertrees();
       DynamicObject dimensionobj = buildResult.getDimensionobj();
       // Stores the dimension id as a string in the per-thread cache before anything is saved.
       ThreadCache.put("dimensionIds",dimensionobj.getString("id"));
       // Members are saved first, then the tree rows that reference them through their member
       // property.
       SaveServiceHelper.save(dotmembers.values().toArray(new DynamicObject[0]));
       SaveServiceHelper.save(dotmembertrees.toArray(new DynamicObject[0]));

        if (needCreateOlap) {
            List<Tuple<String, Integer,String>> list = new ArrayList<>(dotmembertrees.size());
            // Collects every row's parent id, including the default 0 on the root. Rows whose
            // parent id is not in id2Nums get a null parent number in their tuple.
            List<Long> parentIds = dotmembertrees.stream().map(x -> x.getLong("parent")).collect(Collectors.toList());
            Map<Long, String> id2Nums = DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimensionobj.getString("number")), parentIds);

            for (DynamicObject treeMember : dotmembertrees) {
                list.add(Tuple.create(treeMember.getString("number"),
                        treeMember.getInt("aggoprt"),
                        id2Nums.get(treeMember.getLong("parent"))));
            }

            // true adds members to a dimension that already exists in the OLAP store; false
            // creates the dimension scheme, which also needs the dimension's shortnumber.
            if (isExistDimensionScheme){
                OlapServiceHelper.batchCreateDimensionMembers(this.getModel().getString("number"), dimensionobj.getString("number"), list);
            } else {
                OlapServiceHelper.batchCreateDimensionSchemes(this.getModel().getString("number"), dimensionobj.getString("number"),dimensionobj.getString("shortnumber"), list);
            }
        }


   }

    public PresetDataBuildResult buildPresetData() {
        List<DynamicObject> dotmembertrees = new ArrayList<DynamicObject>(10);
        Map<String, DynamicObject> dotmembers = new HashMap<String, DynamicObject>(16);
        List<String> numbers = new ArrayList<String>(10);
        DynamicObject dimensionobj = (DynamicObject) this.getDimension();
        // Pre-order traversal, so a parent row always precedes its children in dotmembertrees.
        iteratorTrees(this, dotmembertrees, dotmembers, numbers);
        // Runs only after the whole traversal, so a shared row finds its member even when the
        // matching non-shared node is visited later.
        delSharingTrees(dotmembertrees, dotmembers);
        numbers.remove("CNone");
        numbers.remove("ICNone");
        numbers.remove("PRONone");
        numbers.remove("BPNone");
        numbers.remove("MBNone");
        numbers.remove("PJNone");
        numbers.remove("VNone");

        //表示排除动态节点计算的isexcdycompute字段为true时修改成false并保存
        if(dimensionobj.getBoolean("isexcdycompute")) {
            // The save happens here, so a caller that only builds the data still writes this flag
            // change to the dimension.
            dimensionobj.set("isexcdycompute", false);
            SaveServiceHelper.save(new DynamicObject[]{dimensionobj});
        }
        return new PresetDataBuildResult(dotmembertrees, dotmembers, dimensionobj);
    }

    /**
     * Plain holder for the build output; its getters return the collections themselves, so changes
     * made by callers are seen by everyone holding the result.
     */
    public static class PresetDataBuildResult {
        private List<DynamicObject> dotmembertrees;
        private Map<String, DynamicObject> dotmembers;

        private DynamicObject dimensionobj;

        public PresetDataBuildResult(List<DynamicObject> dotmembertrees, Map<String, DynamicObject> dotmembers, DynamicObject dimensionobj) {
            this.dotmembertrees = dotmembertrees;
            this.dotmembers = dotmembers;
            this.dimensionobj = dimensionobj;
        }

        public List<DynamicObject> getDotmembertrees() {
            return dotmembertrees;
        }

        public Map<String, DynamicObject> getDotmembers() {
            return dotmembers;
        }

        public DynamicObject getDimensionobj() {
            return dimensionobj;
        }
    }

    /**
     * <p>
     * 主共享成员(storagetype为3)指向同编码的维度成员
     */
    private void delSharingTrees(List<DynamicObject> dotmembertrees, Map<String, DynamicObject> dotmembers) {
        // Example: a row numbered "A" with storagetype "3" gets the member stored under key "A".
        // If no non-shared node numbered "A" exists, its member becomes null.
        for (DynamicObject trees : dotmembertrees) {
            if ("3".equals(trees.getString("storagetype"))) {
                trees.set("member", dotmembers.get(trees.getString("number")));
            }
        }
    }

    /**
     * <p>
     * 〈递归维度树生成持久化实体对象〉
     */

    private void iteratorTrees(AbstractDimensionMemTree tree, List<DynamicObject> dotmembertrees, Map<String, DynamicObject> dotmembers, List<String> numbers) {
        // The node is handled before its children, and recursion continues into the children even
        // when saveData skipped the node itself.
        saveData(tree, dotmembertrees, dotmembers, numbers);
        for (AbstractDimensionMemTree atree : tree.getChildren()) {
            AbstractDimensionMemTree btree = atree;
            iteratorTrees(btree, dotmembertrees, dotmembers, numbers);
        }

    }

    /**
     * <p>
     * 〈对具体对象赋值〉
     */
    private void saveData(AbstractDimensionMemTree tree, List<DynamicObject> dotmembertrees, Map<String, DynamicObject> dotmembers, List<String> numbers) {
        // Numbers are recorded only for non-shared nodes, so a repeated non-shared number is
        // dropped, while any number of shared nodes with the same number each still get a row.
        if (numbers.contains(tree.getNumber())) {
            return;
        }
        // Converts this node only; children are handled by the caller's recursion.
        DynamicObject dot = tree.initToDyna();
        DynamicObject dotmember = dot.getDynamicObject("member");
        // The storage type is read from the built row rather than from the node's field.
        String storagetype = dot.getString("storagetype");

        // 非主共享成员
        if (!"3".equals(storagetype)) {
            // Keyed by member number, so a later put for the same number would replace the earlier
            // one; the numbers check above prevents that among non-shared nodes.
            dotmembers.put(dotmember.getString("number"), dotmember);
            numbers.add(tree.getNumber());
            //实体维度下的成员额外记录带实体前缀的编码
            if (((DynamicObject) tree.getDimension()).getString("number").equals(DimTypesEnum.ENTITY.getNumber())
                    && !tree.getNumber().equals(DimTypesEnum.ENTITY.getNumber()) && !tree.getNumber().equals("RatePreset") ) {
                numbers.add(DimTypesEnum.ENTITY.getNumber() + "_" + tree.getNumber());
            }
        }
        // Every node that was not skipped gets a tree row, whether it is shared or not.
        dotmembertrees.add(dot);
    }

    public DynamicObject getDimensionmember() {
        return member;
    }

    public void setDimensionmember(DynamicObject member) {
        this.member = member;
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return children;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public void setChildren(List<AbstractDimensionMemTree> children) {
        this.children = children;
    }

    public String getAggoprt() {
        return aggoprt;
    }

    public void setAggoprt(String aggoprt) {
        this.aggoprt = aggoprt;
    }

    public Object getDimension() {
        return dimension;
    }

    public DynamicObject getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    /**
     * Returns the primitive flag boxed, so it is never null.
     */
    public Boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    /**
     * Same conversion as the constructor: after this call getDimension returns a DynamicObject.
     */
    public void setDimension(Object dimension) {
        this.dimension = dimension;
        this.checkDyn(dimension);
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    public Long getId() {
        return id;
    }

    /**
     *   反序列化时重新生成id
     */
    public Object readResolve() {
        this.id = GlobalIdUtil.genGlobalLongId();
        return this;
    }

    public String getIssysmember() {
        return issysmember;
    }

    public void setIssysmember(String issysmember) {
        this.issysmember = issysmember;
    }

    public long getCopyfrom() {
        return copyfrom;
    }

    public void setCopyfrom(long copyfrom) {
        this.copyfrom = copyfrom;
    }

    public DynamicObject getCreator() {
        return creator;
    }

    public void setCreator(DynamicObject creator) {
        this.creator = creator;
    }

    public DynamicObject getModifier() {
        return modifier;
    }

    public void setModifier(DynamicObject modifier) {
        this.modifier = modifier;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    /**
     * Depth-first pre-order search that returns the first node whose number equals treeNumber, or
     * null. treeNumber must not be null because equals is called on it. Reassigning roottreemodel
     * only changes the local variable.
     */
    protected AbstractDimensionMemTree searchTree(AbstractDimensionMemTree roottreemodel, String treeNumber) {
        if (treeNumber.equals(roottreemodel.getNumber())) {
            return roottreemodel;
        } else {
            AbstractDimensionMemTree truetree = null;

            for (IDimensionComponent child : roottreemodel.getChildren()) {
                roottreemodel = (AbstractDimensionMemTree) child;
                truetree = this.searchTree(roottreemodel, treeNumber);
                if (truetree != null) {
                    break;
                }
            }

            return truetree;
        }
    }

}
