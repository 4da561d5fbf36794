/*
 * Fills the "treeentryentity" entry grid of a form data model from dimension member rows. Both
 * entry points build a DimensionTree from the given objects using the StoredMemberFetch and sort
 * the root's direct children by dseq. They can refresh long numbers, then reserve all needed rows
 * in one batch between beginInit and endInit. A depth-first walk then hands each node a row index
 * equal to its visit position, and copyDynValue copies the requested fields onto that row.
 * newTreeEntry replaces the whole grid, while insertTreeEntry adds a subtree below an existing
 * parent row.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;

public class TreeEntryNewUtil {
	
	public static final String ENTRY_ENTITY = "treeentryentity";
	/**
	 * ThreadCache keys that copyDynValue reads for share-member names, change types and effective
	 * dates; each map is keyed by "Entity!" plus the node's long number.
	 */
	public static final String SHAREMEMBERPROPSHOW_CHANGETYPE  = "sharePop_cache_01";
	public static final String SHAREMEMBERPROPSHOW_NAME        = "sharePop_cache_03";
	public static final String SHAREMEMBERPROPSHOW_BIZEFFDATE  = "sharePop_cache_02";
	
	/**
	 * 全量插入分录
	 * @param model
	 * @param dync
	 * @param entryFields
	 * @param fetch
	 */
	public static void newTreeEntry(IDataModel model, DynamicObjectCollection dync, List<String> entryFields,StoredMemberFetch fetch) {
        
		// The cast needs the model to be an AbstractFormDataModel, which provides deleteEntryData
		// and batchCreateNewEntryRow.
		AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
		
        //删除全部数据
        dataModel.deleteEntryData(ENTRY_ENTITY);
        dataModel.getDataEntity(true);
        
        // Existing rows are already deleted at this point, so a null tree leaves the grid empty.
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]), fetch);
        if (tree == null){
            return;
        }
        
        //若有长编码，则刷新
        if (entryFields.contains("longnumber")) {
            DimensionNode.updateLongNumber(tree);
        }
        
		List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        // Only the root's direct children are sorted here, in ascending dseq order; for example,
        // dseq 3 and 1 give a positive difference, so the member with dseq 1 comes first.
        children.sort((o1,o2) -> o1.getData().getDseq() - o2.getData().getDseq());
        dataModel.beginInit();
        // count() includes the root, and dfsWithIdx starts at 0, so the root fills row 0 and each
        // later node fills the next row in depth-first order.
        dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, tree.count());
        dataModel.endInit();
        // The root's property collection is used to read every node, so all rows in dync are
        // expected to share one entity type.
        DynamicObjectType type = tree.getData().getDyn().getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        tree.dfsWithIdx((t,idx) -> {
            DimensionNode node = t.getData();
            DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, idx);
            copyDynValue(entryFields, properties, node, rowObj);
            
        }, 0);
    }

    /**
     * 插入分录
     * @param model
     * @param dync
     * @param entryFields
     * @param pRow
     * @param pid
     * @param storagetype
     */
	public static void insertTreeEntry(IDataModel model, DynamicObjectCollection dync, List<String> entryFields,int pRow,long pid,String storagetype,StoredMemberFetch fetch,String menberentityid) {

        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dync.toArray(new DynamicObject[0]), fetch);
        if (tree == null){
            return ;
        }
        
        DimensionNode rootStoredNode = tree.getData();
        DynamicObject rootStoredDyn = rootStoredNode.getDyn();
        
		List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
        children.sort((o1,o2) -> o1.getData().getDseq() - o2.getData().getDseq());
        
        // The placeholder root takes pid and storagetype in place of the stored root's values, and
        // refChildrenOfDim attaches the stored tree's children beneath it.
        DimensionNode rootSharedNode = new DimensionNode(rootStoredDyn);
        rootSharedNode.setId(pid);
        rootSharedNode.setStorageType(storagetype);
        DimensionTree<String, DimensionNode> rootSharedTree = new DimensionTree<String,DimensionNode>(rootStoredDyn.getString("number"), rootSharedNode);
        DimensionNode.refChildrenOfDim(rootSharedTree, tree, 0,menberentityid);
        int count = rootSharedTree.count();
        // A count of 1 means the tree holds only the placeholder root, so there is nothing to
        // insert.
        if (count <= 1) {
            return;
        }
        
        model.getDataEntity(true);
        
        //若有长编码，则刷新
        if (entryFields.contains("longnumber")) {
            // The long number is seeded from the parent row, so recomputed long numbers for
            // descendants continue from that row's path.
            DynamicObject pRowEntity = model.getEntryRowEntity(ENTRY_ENTITY, pRow);
            String longnumber = pRowEntity.getString("longnumber");
            rootSharedTree.getData().setLongNumber(longnumber);
            DimensionNode.updateLongNumber(rootSharedTree);
        }
        
        model.beginInit();
        // The root stands for the existing parent row, so only count-1 rows are added; for
        // example, a parent at row 4 with three descendants gives count 4, and the rows from 5
        // onward are filled by the walk starting at pRow+1.
        model.batchInsertEntryRow(ENTRY_ENTITY, pRow, count-1);
        model.endInit();
        DynamicObjectType type = rootStoredDyn.getDynamicObjectType();
        DataEntityPropertyCollection properties = type.getProperties();
        BiConsumer consumer = (BiConsumer<DimensionTree, Integer>)(t,idx) -> {
            DimensionNode node = (DimensionNode) t.getData();
            DynamicObject rowObj = model.getEntryRowEntity(ENTRY_ENTITY, idx);
            copyDynValue(entryFields, properties, node, rowObj);
        };
        rootSharedTree.dfsWithoutRoot(consumer, pRow + 1);
    }

	/**
	 * 将dyn中的值赋给分录
	 * @param entryFields
	 * @param properties
	 * @param node
	 * @param rowObj
	 */
    public static void copyDynValue(List<String> entryFields, DataEntityPropertyCollection properties, DimensionNode node,
            DynamicObject rowObj) {
        // Any field without a special branch below must be a property name of dyn's type, because
        // it is read through properties.get(field).
        DynamicObject dyn = node.getDyn();
        for (String field : entryFields) {
            if("showdproperty".equals(field)){
                StringBuilder sb = new StringBuilder();
                // Builds "dppaname:dpname;" pairs for slots 1 to 10 and skips a slot when either
                // part is empty; for example, "Region" and "East" give "Region:East;".
                for (int i = 1; i <= 10; i++) {
                    String dpname = (String) properties.get("dpname" + i).getValueFast(dyn);
                    String dppaname = (String) properties.get("dppaname" + i).getValueFast(dyn);
                    if(StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)){
                        sb.append(dppaname).append(':').append(dpname).append(';');
                    }
                }
                rowObj.set(field, sb.toString());
            } else if ("cycle".equals(field)) {
                // "cycle" sets two differently named row fields from the "1"-suffixed date
                // properties, not a field called cycle.
                rowObj.set("daterangefield_startdate", properties.get("daterangefield_startdate1").getValueFast(dyn));
                rowObj.set("daterangefield_enddate", properties.get("daterangefield_enddate1").getValueFast(dyn));
            } else if ("memberid".equals(field)) {
                rowObj.set(field,node.getMemberId());
            } else if ("storagetype".equals(field)) {
                rowObj.set(field,node.getStorageType());
            } else if ("aggoprt".equals(field)) {
                rowObj.set(field,node.getAggoprt());
            } else if("name".equals(field) && Objects.nonNull(dyn.getString("longnumber")) && dyn.getString("longnumber").startsWith("Entity")){
                //实体特殊处理，显示实体成员名称优先取预置的（发布时）的名称，上一步
                	if(DimNodeType.STORE == node.getNodeType()){
                		//直接取存储节点的名称
                		rowObj.set(field,properties.get(field).getValueFast(dyn));	
                	}else if (DimNodeType.SHARE_E == node.getNodeType()){
                		//节点的名称预置的，直接取影子节点上的
                		rowObj.set(field,node.getShareDyn().get(field));
                	}else if (DimNodeType.SHARE_V == node.getNodeType()){	
                		//如果从share_map中取不到，取上一步的
                		String longNumber = "Entity!" + node.getLongNumber();
                		Map<String,String> mapName = (Map<String,String>)ThreadCache.get(SHAREMEMBERPROPSHOW_NAME);
                		if (Objects.nonNull(mapName) && Objects.nonNull(mapName.get(longNumber))) {
                			rowObj.set(field,mapName.get(longNumber));
    	            	} else {
    	            		rowObj.set(field, node.getDyn().getString("name"));
    	            	}
                	}	
            } else if("modifytime".equals(field)) {
                rowObj.set(field,node.getModifyTime());
            } else if("modifier".equals(field)) {
                rowObj.set(field,node.getModifier());
            } else if("longnumber".equals(field)) {
                rowObj.set(field,node.getLongNumber());
            } else if ("diffstatus".equals(field)) {
            	rowObj.set("diffstatus", node.getPropExtend("diffstatus"));
            } else if ("nodetype".equals(field)) {
                rowObj.set(field,node.getNodeType().getValue());
            } else if("bizchangetype".equals(field) || "bizeffdate".equalsIgnoreCase(field)) {
            	//标准变更类型、生效日期会显示share维度的信息
            	//如果影子维度的层次节点，则从影子维度取，如果影子维度的成员节点则从sharePopperty里取（如果能取到的话），如果取不到，则是取上一步的
            	if (node.getNodeType() == DimNodeType.SHARE_E) {
                	//直接取影子节点上的
            		if ("bizeffdate".equalsIgnoreCase(field)) {
            			rowObj.set(field,node.getShareDyn().get(field));
            		} else {
            			rowObj.set(field,node.getShareDyn().getString(field));
    	            }
                } else if (node.getNodeType() == DimNodeType.SHARE_V) {
                	String longNumber = "Entity!" + node.getLongNumber();
                	Map<String,String> mapType = (Map<String,String>)ThreadCache.get(SHAREMEMBERPROPSHOW_CHANGETYPE);
                	Map<String,String> mapDate = (Map<String,String>)ThreadCache.get(SHAREMEMBERPROPSHOW_BIZEFFDATE);
                	if("bizeffdate".equalsIgnoreCase(field) && Objects.nonNull(mapDate) && Objects.nonNull(mapDate.get(longNumber)) ){
                		// Timestamp.valueOf needs a "yyyy-mm-dd hh:mm:ss[.f]" string and throws
                		// IllegalArgumentException on any other format.
                		rowObj.set(field, Timestamp.valueOf(mapDate.get(longNumber)));
                	}else if("bizchangetype".equals(field)&& Objects.nonNull(mapType) && Objects.nonNull(mapType.get(longNumber))){
                		rowObj.set(field, mapType.get(longNumber));
    	            }else {
                		rowObj.set(field, properties.get(field).getValueFast(dyn));
                	}
                } else {
                	rowObj.set(field,properties.get(field).getValueFast(dyn));
                }
            } else {
                rowObj.set(field,properties.get(field).getValueFast(dyn));
            }
        }
        // These three values are written after the loop, so they override any entry field with the
        // same name; isgroupnode is true for every non-leaf node.
        rowObj.set("id", node.getId());
        rowObj.set("isgroupnode", !node.isLeaf());
        rowObj.set("pid", node.getParent());
    }
}
