/*
 * Drives a member-selection dialog in which the user picks a dimension from a left-hand tree,
 * browses that dimension's members or the two variable members ($Cur, $All), and moves them into
 * an entry grid that is turned into a comma-separated expression returned to the parent view. The
 * page cache holds all shared state between requests: the current dimension, the serialized member
 * tree, search positions and, under the all-selected-member key, the chosen members of every
 * dimension, which is the single source for buildExpression. The grid only ever shows the current
 * dimension's rows and is rebuilt from that cache whenever another dimension is clicked.
 * afterCreateNewData must run first, because it fills the cache keys the trees and parsing read,
 * then re-parses any incoming expression. The account dimension is loaded lazily from a globally
 * cached tree model and searched through a SearchCursor. Every other dimension is queried in full,
 * trimmed by member permission and searched in memory.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.virtualload.SearchCursor;
import kd.fi.bcm.business.tree.virtualload.SimpleTreeNode;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 类说明: 成员引导界面插件
 *
 */
public class DataSetDimGuidePlugin extends AbstractBaseDMFormPlugin implements TabSelectListener, TreeNodeClickListener{
	
	/**
	 * Control key of the left-hand dimension tree, whose node clicks switch the current dimension
	 * in treeOnClick.
	 */
	private static final String treeviewap="treeviewap";
	
	private static final String MEMBERLIST="memberlist";//成员列表
	
	/**
	 * Page-cache key for the JSON list of the two variable members built by initVariableViewAp and
	 * read by moveMember when the variable tab is active.
	 */
	private static final String VARIABLELIST="variablelist";//成员列表
	
	private static final String MEMBER_TREEAP="membertreeap";
	
	private static final String VARIABLE_TREEAP="variabletreeap";

	/**
	 * Page-cache key for the JSON of the member tree root; search, focus navigation and
	 * check-state restoration all read it back, so any step that changes node flags writes it
	 * again.
	 */
	private static final String TREEROOT="treeroot";
	
	/**
	 * Value is both the page-cache key and the text stored with it: the member entity name of the
	 * current dimension, used to query its members.
	 */
	private static final String DIM_ENTITY_NAME = "membermodel";
	
	/**
	 * Page-cache key for the current dimension number; the node query listener in registerListener
	 * reads the same key through the literal "number".
	 */
	private static final String DIM_NUMBER = "number";
	
	private static final String TREE_NODE_ID = "tree_node_id";

	/**
	 * Page-cache key for the short-number to dimension-number map filled by initTreeViewAp and
	 * read when parsing an incoming expression.
	 */
	private static final String DIM_NUMBER_MAP = "number_short_number_map";

	/**
	 * Page-cache key read by getMemberList to fill each member's dimnumber entry.
	 */
	private static final String CURRENTDIMNUMBER="currentDimNumber";
	
	/**
	 * Page-cache key for a map from dimension tree node id to a two-item list: dimension number,
	 * then member entity name.
	 */
	private static final String DIM_TREE_NODE = "dimTreeNode";
	
	private static final String entryentity = "entryentity";

	/**
	 * Separator for composite keys of the form shortNumber#number#range, used to detect duplicate
	 * and deleted rows.
	 */
	private static final String SPLIT_CODE ="#" ;

	/**
	 * Serves both as the page-cache key for the current dimension's short number and as the grid
	 * field holding each row's short number.
	 */
	private static final String DIM_SHORT_NUMBER ="dimshortnumber" ;

	private static final String TAB ="tabap" ;

	private static final String CUR_TAB ="curtab" ;

	private static final String RADIO_GROUP ="radiogroup" ;

	private static final String VALUE_COMBO ="valuecombo" ;

	private static final String RANGE_COMBO ="viewcombo" ;

	private static final String DIM_EXPRESSSION ="dimexpresssion" ;

	/**
	 * Variable member meaning every member; together with $Cur it is exactly four characters long,
	 * which buildMemberMap relies on to split a variable from its range suffix.
	 */
	private static final String ALL ="$All" ;

	private static final String CUR ="$Cur" ;

	private static final String SEARCHAP ="searchap" ;

	/**
	 * Page-cache key for the serialized SearchCursor of the last account search, advanced by the
	 * up and down buttons.
	 */
	private static final String SEARCH_CURSOR ="Search_Cursor" ;

	/**
	 * Highlight colour applied to the currently focused search hit; an empty colour removes it
	 * again.
	 */
	private static final String COLOR ="#fc8055" ;

	/**
	 * Page-cache key for the serialized int index into the hit array stored under the row-list
	 * key.
	 */
	private static final String FOCUS ="focus" ;

	/**
	 * Page-cache key for the JSON array of TreeNodes matched by the last non-account search, in
	 * tree pre-order.
	 */
	private static final String ROW_LIST = "rowlist";

	/**
	 * Page-cache key for the JSON set of node ids expanded by the last lazy account-tree load.
	 */
	private static final String OPENED_NODE_IDS = "Opened_Node_Ids";

	private static final String EMPTY_STRING = "";

	/**
	 * Page-cache key for the JSON list of member maps (shortNumber, number, name, range,
	 * rangename) across all dimensions; grid rows are a filtered view of it.
	 */
	private static final String ALL_SELECTED_MEMBER = "all_selected_member";

	/**
	 * Wires the tab switch, dimension-tree clicks, lazy loading of the member tree, the search box
	 * and the buttons handled in click.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl(TAB);
		tab.addTabSelectListener(this);
		TreeView tree = this.getView().getControl(treeviewap);
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				treeOnClick(evt);
			}
		});
		TreeView memberTree = this.getControl(MEMBER_TREEAP);
		// Only the account tree is loaded lazily, so expanding a node in any other dimension needs
		// no extra loading.
		memberTree.addTreeNodeQueryListener(queryEvent-> {
			String dimNumber = getPageCache().get("number");
			if(DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)){
				loadTreeNode4Virtrual(memberTree,(String) queryEvent.getNodeId());
				memberTree.expand((String) queryEvent.getNodeId());
			}
		});

		Search search = this.getControl(SEARCHAP);
		search.addEnterListener(enterEvent->{
			// A blank search shows a tip and does nothing; otherwise the text is lower-cased with
			// the ENGLISH locale and trimmed before matching.
			if(enterEvent.getText()==null||"".equals(enterEvent.getText())) {
				this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
				return;
			}
			// The account tree may be only partly loaded, so it is searched in the cached tree
			// model instead of in the serialized root.
			if(isAccount()){
				searchMember4Virtrual(enterEvent.getText().toLowerCase(Locale.ENGLISH).trim());
			} else {
				searchMember(enterEvent.getText().toLowerCase(Locale.ENGLISH).trim());
			}

		});
		this.addClickListeners("addoneb","addallb","deloneb","delallb","btnok","imageup","imagedown");
	}
	
	/**
	 * Removes the highlight from the previously focused search hit and re-applies the current
	 * check marks, returning the cached tree root. When no hit has been focused yet the root is
	 * returned without touching the tree.
	 */
	private TreeNode clearColor(){
		
		String serial = getPageCache().get(FOCUS);
		TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
		
		if(StringUtils.isEmpty(serial)) {
			return root;
		}
		// FOCUS holds an int serialized to a string; it indexes the hit array saved under
		// ROW_LIST.
		int oldfocus = (int)ObjectSerialUtil.deSerializedBytes(serial);
		
		TreeNode[] list = SerializationUtils.fromJsonString(getPageCache().get(ROW_LIST), TreeNode[].class);
		TreeNode oldnode = list[oldfocus];
		TreeView mTree = this.getControl(MEMBER_TREEAP);
		
		oldnode.setColor(EMPTY_STRING);
		
		// Checked ids are captured before updateNodes and then re-checked by looking each one up
		// in the cached root with a search depth of 10.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		mTree.updateNodes(Lists.newArrayList(oldnode));
		List<TreeNode> nodes = new ArrayList<>(10);
		for (String l : ids) {
			TreeNode node = root.getTreeNode(l, 10);
			nodes.add(node);
		}		
		mTree.checkNodesWithoutChild(nodes);
		return root;
	}

	/**
	 * Non-account search: collects every node whose text contains the lower-cased text, highlights
	 * and focuses the first hit and expands its ancestors. For example, three hits are stored
	 * under ROW_LIST with FOCUS 0, so the down button can move to indexes 1 and 2.
	 */
	private void searchMember(String text) {
        TreeNode root = clearColor();
		TreeView mTree = this.getControl(MEMBER_TREEAP);
		
		List<TreeNode> treeNodes = new ArrayList<>();					
		// The walk starts at the root, so the root's own text can also match, and parents come
		// before their children in the hit list.
		treeNodes = getTreeNodeListByText(root, treeNodes, text);
		if(!treeNodes.isEmpty()) {
			//树形结构搜索之后，将其展开
			expandTreeViewFocusNode(mTree, root, treeNodes.get(0));
			
			getPageCache().put(ROW_LIST, SerializationUtils.toJsonString(treeNodes.toArray()));
			TreeNode asd = treeNodes.get(0);
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(0));
			asd.setColor(COLOR);
			mTree.updateNodes(Lists.newArrayList(asd));		
			mTree.focusNode(asd);
			// The root is stored again because expandTreeViewFocusNode marked the ancestor nodes
			// as opened in this copy.
			getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
		}else {			
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
		// Check marks are restored after updateNodes, as in clearColor.
		List<String> ids = mTree.getTreeState().getCheckedNodeIds();
		if (ids != null && !ids.isEmpty()) {
			List<TreeNode> nodes = new ArrayList<>(ids.size());
			for (String l : ids) {
				TreeNode node = root.getTreeNode(l, 10);
				nodes.add(node);
			}
			mTree.checkNodesWithoutChild(nodes);
		}
	}
	
	/**
	 * 根据获取树的根节点和需要定位的节点，将其祖先节点全部展开
	 * @param treeView
	 * @param root
	 * @param focusNode
	 */
	private void expandTreeViewFocusNode(TreeView treeView, TreeNode root, TreeNode focusNode) {
		
		// Pops from the top-most ancestor downward, because getFocusNodePathStack pushed the
		// nearest parent first; the focus node itself is not on the stack.
		Stack<TreeNode> focusNodePathStack = getFocusNodePathStack(root, focusNode);
		 while(!focusNodePathStack.isEmpty()) {
			 TreeNode popTreeNode = focusNodePathStack.pop();
			 popTreeNode.setIsOpened(true);
			 treeView.expand(popTreeNode.getId());
		 }
	}
	
	/**
	 * 将树形结构的一条链存放到堆栈中
	 * @param root
	 * @param focusNode
	 * @return
	 */
	private Stack<TreeNode> getFocusNodePathStack(TreeNode root, TreeNode focusNode) {

		// Collects the nodes down to the focus node's level into a map keyed by id, then follows
		// parent ids upward until an id is not in the map, which ends the walk at the root. For a
		// focus node with parent P under root R, P is pushed and then R, so R is expanded first.
		int level = root.getNodeLevel(focusNode.getId(), 0);
		
		Map<String, TreeNode> map = new HashMap<>(16);		
		getTreeNodeByLevel(root, level, map);
		
		Stack<TreeNode> stack = new Stack<>();
		
		String id = focusNode.getParentid();
		
		while(map.containsKey(id)) {
			stack.push(map.get(id));
			id = map.get(id).getParentid();
		}
		
		return stack;
	}
		
	/**
	 * 递归获取底下maxLevel层级的所有子集，放入levelAllMap
	 * @param root
	 * @param maxLevel
	 * @param levelAllMap
	 */
	public void getTreeNodeByLevel(TreeNode root, int maxLevel, Map<String, TreeNode> levelAllMap) {
		
		// Adds this node to the map and recurses into its children while the level computed for it
		// stays below maxLevel.
		int level = root.getNodeLevel(root.getId(), 1);
		
		levelAllMap.put(root.getId(), root);
		
		if (level < maxLevel) {
			List<TreeNode> children = root.getChildren();
			if (children == null || children.isEmpty()) {				
			} else {
				for (TreeNode child : children) {
					getTreeNodeByLevel(child, maxLevel, levelAllMap);
				}
			}
		}
	}
	
	/**
	 * Case-insensitive substring match done recursively in pre-order; results are appended to the
	 * passed list, which is also returned.
	 */
	private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
	
		if(node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
			treeNodes.add(node);
		}
		
		if(node.getChildren() !=null) {
			for(TreeNode child : node.getChildren()) {
				getTreeNodeListByText(child, treeNodes, text);
			}
		}
		return treeNodes;
	}

	private boolean isAccount(){
		String dimNumber = getPageCache().get(DIM_NUMBER);
		return DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber);
	}
    /**
     * Searches the cached account tree model below the virtual root "0" for names containing the
     * already lower-cased text and feeds every hit id into a new cursor. The cursor is stored even
     * when nothing matched, so the up and down buttons always use the latest search.
     */
    private void searchMember4Virtrual(String text) {
		List<SimpleTreeNode> searchList  = getAccountTreeModel().seekAllChildrenIf("0",item-> item.getName().toLowerCase(Locale.ENGLISH).contains(text));
		SearchCursor cursor = new SearchCursor();
		searchList.forEach(searchNode -> cursor.addSearchItem(searchNode.getId()));
		if (searchList.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
		} else {
			next4Virtrual(cursor);
		}
		getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
	}
	/**
	 * A fresh search passes its cursor directly; the down button passes null and the cursor is
	 * read back from the page cache, then stored again after it advances.
	 */
	private void next4Virtrual(SearchCursor scursor){
		//点击往下的时候这里scursor是null,所以走page的cache
		if (scursor == null && getPageCache().get(SEARCH_CURSOR) == null) {
			this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			return;
		}
		SearchCursor cursor = scursor != null?scursor:(SearchCursor) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEARCH_CURSOR));
		String next = cursor.next();
		colorTreeNode4Search(next,cursor.getPrevNodeId());

		getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
	}

	/**
	 * Highlights nodeId and clears the highlight on prevNodeId in the lazily loaded account tree.
	 * If neither the node nor its parent is among the opened ids, the tree is first loaded down to
	 * the node, which also refreshes OPENED_NODE_IDS and TREEROOT. The replacement TreeNodes carry
	 * the children already loaded in the root for non-leaf nodes, and every opened id is expanded
	 * again at the end.
	 */
	private void colorTreeNode4Search(String nodeId, String prevNodeId) {
		TreeView mTree = this.getControl(MEMBER_TREEAP);
		ITreeNode<?> node =getAccountTreeModel().getDict().get(nodeId);
		// An id missing from the tree model's dictionary ends the call without changing the tree.
		if(node==null)
			return;
		Set<String> opendNodeIds =  SerializationUtils.fromJsonString(getPageCache().get(OPENED_NODE_IDS),Set.class);
		TreeNode root = null;
		if((node.getParent()!=null&&opendNodeIds.contains(node.getParent().getId()))||opendNodeIds.contains(node.getId())){
			root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
		}else{
			root = loadTreeNode4Virtrual(mTree, nodeId);
			opendNodeIds =  SerializationUtils.fromJsonString(getPageCache().get(OPENED_NODE_IDS),Set.class);
		}
		List<TreeNode> colorList = new ArrayList<>(2);
		//把该节点的上一个节点颜色还原
		if (StringUtils.isNotEmpty(prevNodeId)) {
			ITreeNode<?> preNode = getAccountTreeModel().getDict().get(prevNodeId);
			TreeNode preN = new TreeNode(preNode.getParent().getId(), preNode.getId(), preNode.getName());
			preN.setColor(EMPTY_STRING);
			if(!preNode.isLeaf()){
				TreeNode preTreeNode = root.getTreeNode(prevNodeId, 10);
				if(preTreeNode!=null)
					preN.setChildren(preTreeNode.getChildren());
			}
			colorList.add(preN);
		}
		TreeNode asd = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
		asd.setColor(COLOR);
		colorList.add(asd);
		TreeNode currNode = root.getTreeNode(nodeId,10);
		if(!node.isLeaf()&&(currNode!=null))
			asd.setChildren(currNode.getChildren());
		mTree.updateNodes(colorList);
		mTree.focusNode(asd);
		opendNodeIds.forEach(mTree::expand);

	}
	/**
	 * Handles the move, delete, confirm and search-navigation buttons; every change to the grid
	 * also refreshes the expression field.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model = this.getModel();
		// The entry collection is cloned before any change, so deletePageCache can still read
		// deleted rows by their original indexes after deleteEntryRows.
		DynamicObjectCollection doc = (DynamicObjectCollection) model.getEntryEntity(entryentity).clone();
		switch (key) {
		case "addoneb":
			// Selected ids come from the member or variable tree, whichever tab is current.
			List<String> ids = getSelectedIds();
			if(CollectionUtils.isEmpty(ids)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","DataSetDimGuidePlugin_1","fi-bcm-formplugin",new Object[0]));
                return;
            }
			moveMember(model,doc,ids);
			this.getModel().setValue(DIM_EXPRESSSION,buildExpression());
			break;
		case "addallb":
			// A null id list makes moveMember add the whole member or variable list of the current
			// tab.
			moveMember(model,doc,null);
			this.getModel().setValue("dimexpresssion",buildExpression());
			break;
		case "deloneb":
			EntryGrid eg = (EntryGrid) this.getControl(entryentity);
			int[] selectedRows = eg.getEntryState().getSelectedRows();
			if(selectedRows.length==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","DataSetDimGuidePlugin_1","fi-bcm-formplugin",new Object[0]));
			    return;
            }
			// The grid rows are removed first, then the matching entries in the cross-dimension
			// cache are removed using the pre-deletion clone.
			model.deleteEntryRows(entryentity, selectedRows);
			deletePageCache(doc, selectedRows);
			this.getModel().setValue("dimexpresssion",buildExpression());
			break;
		case "delallb":
			// Clears the grid and the cached members of the current short number only; selections
			// of other dimensions remain in the cache and the expression.
			model.deleteEntryData(entryentity);
			deletePageCache(doc, null);
			this.getModel().setValue("dimexpresssion",buildExpression());
			break;
		case "btnok":
			// The returned expression covers every dimension's selections, not only the rows
			// visible in the grid.
			this.getView().returnDataToParent(buildExpression());
			this.getView().close();
			break;
		case "imageup":
		case "imagedown":
			// Account search navigates through the SearchCursor instead of the ROW_LIST and FOCUS
			// pair.
			if(isAccount()) {
				if(key.equals("imageup")) {
					prev4Virtrual();
				}else {
					next4Virtrual(null);
				}
				return;
			}
			String serial = getPageCache().get(ROW_LIST);
			if(StringUtils.isEmpty(serial)) {
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			TreeNode[] list = SerializationUtils.fromJsonString(serial, TreeNode[].class);
			if (list == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "MultipleMemberF7BasePlugin_9", "fi-bcm-formplugin", new Object[0]));
				return;
			}

			serial = getPageCache().get(FOCUS);
			int oldfocus = (int)ObjectSerialUtil.deSerializedBytes(serial);
			TreeNode oldnode = list[oldfocus];
			int newfocus;
			

			// Bounds checks on the hit index: with three hits, up at index 0 and down at index 2
			// only show a tip, while down from 1 moves focus to 2.
			if(key.equals("imageup")) {
				if(0==oldfocus) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "MultipleMemberF7BasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				newfocus = oldfocus - 1; 
			}
			else { 
				if(list.length-1==oldfocus) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "MultipleMemberF7BasePlugin_11", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				newfocus = oldfocus + 1; 
			}

			TreeNode newnode = list[newfocus];
			getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(newfocus));
			TreeView mTree = this.getControl(MEMBER_TREEAP);
			newnode.setColor(COLOR);
			oldnode.setColor(EMPTY_STRING);
			// Check marks are captured before updateNodes and re-applied after the new hit's
			// ancestors are expanded and focused.
			List<String> checkIds = mTree.getTreeState().getCheckedNodeIds();
			mTree.updateNodes(Lists.newArrayList(oldnode,newnode));
			List<TreeNode> nodes = new ArrayList<>(10);
			TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
			expandTreeViewFocusNode(mTree, root, newnode);
			for(String l : checkIds) {
				TreeNode node = root.getTreeNode(l, 10);
				nodes.add(node);
			}
			mTree.focusNode(newnode);
			mTree.checkNodesWithoutChild(nodes);
			// Saved again because expanding marked ancestor nodes as opened in this root copy.
			getPageCache().put(TREEROOT, SerializationUtils.toJsonString(root));
			break;
		default:
			break;
		}
	}

	//从已选成员缓存中移除被删除的行
	private void deletePageCache(DynamicObjectCollection doc, int[] selectedRows) {
		// Nothing is removed when the cache is empty or the grid had no rows before the click.
		String s = getPageCache().get(ALL_SELECTED_MEMBER);
		if (StringUtils.isEmpty(s) || CollectionUtils.isEmpty(doc)) {
			return;
		}
		String shortNumber = getPageCache().get(DIM_SHORT_NUMBER);
		List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String, String>>>() {});
		List<Map<String, String>> newPageCache;
		// A null row array means delete-all: every cached member with the current short number is
		// dropped.
		if (selectedRows == null) {
			newPageCache = members.stream().filter(t -> !shortNumber.equals(t.get("shortNumber"))).collect(Collectors.toList());
		} else {
			// Deleted rows are identified by shortNumber#number#range; for example short number P,
			// number M01 and range +1 give the key P#M01#+1, and cached maps are rebuilt into the
			// same form for comparison.
			Set<String> deleteKey = Sets.newHashSetWithExpectedSize(selectedRows.length);
			for (int selectedRow : selectedRows) {
				DynamicObject dy = doc.get(selectedRow);
				deleteKey.add(dy.getString(DIM_SHORT_NUMBER) + SPLIT_CODE + dy.getString("number") + SPLIT_CODE + dy.getString("range"));
			}
			newPageCache = members.stream().filter(t -> {
				StringBuilder sb = new StringBuilder();
				sb.append(t.get("shortNumber")).append(SPLIT_CODE).append(t.get("number")).append(SPLIT_CODE);
				if(t.get("range")!=null){
					sb.append(t.get("range"));
				}
				return !deleteKey.contains(sb.toString());
			}).collect(Collectors.toList());
		}
		getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(newPageCache));
	}

	/**
	 * 获取左边选中的行
	 * @return
     */
	private List<String> getSelectedIds(){
		// CUR_TAB is set by tabSelected; any value other than variabletab, including an unset one,
		// reads the member tree.
		String curTab = getPageCache().get(CUR_TAB);
		List<String> ids;
		if(Objects.equals(curTab,"variabletab")){
			TreeView tree = this.getControl(VARIABLE_TREEAP);
			ids = tree.getTreeState().getSelectedNodeId();
		}else{
			TreeView tree = this.getControl(MEMBER_TREEAP);
			ids = tree.getTreeState().getSelectedNodeId();
		}
		return ids;
	}

	/**
	 * Up-button counterpart of next4Virtrual; without a stored cursor it only shows a tip.
	 */
	private void prev4Virtrual() {
		if(getPageCache().get(SEARCH_CURSOR)==null) {
			this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
			return;
		}
		SearchCursor cursor = (SearchCursor) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SEARCH_CURSOR));
		String prev = cursor.prev();
		colorTreeNode4Search(prev,cursor.getPrevNodeId());

		getPageCache().put(SEARCH_CURSOR, ObjectSerialUtil.toByteSerialized(cursor));
	}

	private String buildExpression(){
		// Builds the expression from the cross-dimension cache, grouped by short number; group
		// order follows the HashMap made by groupingBy. A group of one member without a range
		// becomes SN.number, any other group becomes SN.{a;b}. A range follows a dot, except after
		// numbers containing "$". For example E/E01 with no range, P/M01 with +1 and P/$Cur with
		// -1 yield E.E01,P.{M01.+1;$Cur-1}.
		this.getModel().updateCache();
	    String s = getPageCache().get(ALL_SELECTED_MEMBER);
		if(StringUtils.isEmpty(s))
		    return EMPTY_STRING;
        List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String,String>>>(){});
        if (CollectionUtils.isEmpty(members)) {
            return EMPTY_STRING;
        }
		StringBuilder ex = new StringBuilder();
        Map<String, List<Map<String,String>>> map = members.stream().collect(Collectors.groupingBy(t -> t.get("shortNumber")));
        for(Map.Entry<String, List<Map<String,String>>> entry : map.entrySet()){
            String key = entry.getKey();
			ex.append(key);
            List<Map<String,String>> value = entry.getValue();
			if(value.size() == 1 && StringUtils.isEmpty(value.get(0).get("range"))){
				ex.append(".").append(value.get(0).get("number"));
            }else{
				ex.append(".").append("{");
                for(Map<String, String> dy : value){
					ex.append(dy.get("number"));
					if(StringUtils.isNotEmpty(dy.get("range"))){
						if(!dy.get("number").contains("$"))
							ex.append(".");
						ex.append(dy.get("range"));
					}
                    ex.append(";");
                }
				// Drops the last ";" inside the braces; each group has at least one member.
				ex.deleteCharAt(ex.length()-1);
				ex.append("}");
            }
            ex.append(",");
        }
		// Drops the trailing comma; the list is non-empty here, so at least one comma was
		// appended.
		ex.deleteCharAt(ex.length()-1);
		return ex.toString();
	}

	/**
	 * 左侧添加到右侧
	 * @param model
	 * @param doc
	 * @param ids  树形结构选中的ID
     */
	private void moveMember(IDataModel model, DynamicObjectCollection doc, List<String> ids) {
		// Picks the cached member list of the active tab and, when ids are given, keeps only the
		// maps whose id is among them before moving them with the range of the current tab.
		String curTab = getPageCache().get(CUR_TAB);
        List<Map<String,String>> memberList = (List<Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get(MEMBERLIST),List.class);
		if(Objects.equals(curTab,"variabletab")) {
		    memberList =  (List<Map<String,String>>) SerializationUtils.fromJsonString(getPageCache().get(VARIABLELIST),List.class);
		}
        if(!CollectionUtils.isEmpty(ids)){
            memberList = memberList.stream().filter(t -> ids.contains(t.get("id"))).collect(Collectors.toList());
        }
		move2right(memberList,doc,model, getRange());
	}

	/**
	 * 左侧成员添加到右侧表格
	 * @param memberList
	 * @param doc
	 * @param model
	 * @param rangeMap
     */
	private void move2right(List<Map<String, String>> memberList, List<DynamicObject> doc, IDataModel model,Map<String, String> rangeMap) {
		// Skips members already in the grid by comparing shortNumber#number#range keys. An empty
		// rangeMap, as passed when re-parsing an incoming expression, means each member keeps its
		// own range instead of the one chosen on the page.
		Set<String> keys = doc.stream().map(t -> t.getString(DIM_SHORT_NUMBER) + SPLIT_CODE + t.getString("number") + SPLIT_CODE + t.getString("range")).collect(Collectors.toSet());
		boolean rangeFromEditPage = CollectionUtils.isEmpty(rangeMap);
		String shortNumber = getPageCache().get(DIM_SHORT_NUMBER);
		List<Map<String, String>> newMemberList = memberList.stream().filter(t -> !keys.contains(shortNumber + SPLIT_CODE + t.get("number") + SPLIT_CODE + (rangeFromEditPage?t.get("range"):rangeMap.get("range")))).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(newMemberList)) {
		    return;
        }
		// A page range combined with $All is rejected for the whole batch, so none of these
		// members is added.
		if (checkHasAll(newMemberList, rangeMap)) {
			this.getView().showTipNotification(ResManager.loadKDString("$All不符合公式规范,请检查。", "DataSetDimGuidePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// buildModelEntryRow also writes shortNumber, name and range into these maps, so the
		// cached entries carry the values shown in the grid.
		buildModelEntryRow(model,rangeMap,shortNumber,newMemberList);
		String s = getPageCache().get(ALL_SELECTED_MEMBER);
		if (StringUtils.isEmpty(s)) {
			getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(newMemberList));
		} else {
			List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String,String>>>(){});
			members.addAll(newMemberList);
			// distinct compares map contents, so re-adding an identical member leaves a single
			// cached entry.
			getPageCache().put(ALL_SELECTED_MEMBER, JSON.toJSONString(members.stream().distinct().collect(Collectors.toList())));
		}
	}

	private void buildModelEntryRow(IDataModel model, Map<String, String> rangeMap, String shortNumber, List<Map<String, String>> newMemberList) {
		// Rows are created in one batch and filled by position, one row per member in list order.
		int[] rows = model.batchCreateNewEntryRow(entryentity, newMemberList.size());
		int index = 0;
		boolean account = isAccount();
		for (Map<String, String> member : newMemberList) {
			member.put("shortNumber", shortNumber);
			model.setValue(DIM_SHORT_NUMBER, shortNumber, rows[index]);
			model.setValue("number", member.get("number"), rows[index]);
			if(account){
				// Account names built by the lazy tree loader are "number name", so only the last
				// space-separated token is kept; for example "1001 Cash" becomes "Cash" in both
				// the grid and the cache.
				String[] split = member.get("name").split(" ");
				model.setValue("name", split[split.length-1], rows[index]);
				member.put("name",split[split.length-1]);
			}else{
				model.setValue("name", member.get("name"), rows[index]);
			}
			// A null or empty rangeMap keeps each member's own range; otherwise the page range
			// overwrites both the row and the member map.
			if(CollectionUtils.isEmpty(rangeMap)){
                model.setValue("range",member.get("range"),rows[index]);
                model.setValue("rangename",member.get("rangename"),rows[index]);
            }else{
                model.setValue("range",rangeMap.get("range"),rows[index]);
                model.setValue("rangename",rangeMap.get("rangename"),rows[index]);
                member.put("range",rangeMap.get("range"));
                member.put("rangename",rangeMap.get("rangename"));
            }
			index++;
        }
	}

	/**
	 * 校验是否含有$All
	 * @param newMemberList
	 * @return true:包含; false:不包含
	 */
	private boolean checkHasAll(List<Map<String, String>> newMemberList, Map<String, String> rangeMap) {
		// True only when a non-empty range is set and some member's number is exactly $All; for
		// example a period offset of +1 with $All selected returns true.
		if(StringUtils.isEmpty(rangeMap.get("range"))){
			return false;
		}
		return newMemberList.stream().anyMatch(t -> ALL.equals(t.get("number")));
	}

	/**
	 * 获取范围：成员页签取范围下拉，否则取年、期间的偏移量
	 * @return
	 */
	private Map<String,String> getRange(){
		// Always returns both range and rangename, with empty strings when no range applies. On
		// the member tab the range combo is mapped through RangeEnum, and VALUE_10 sets only a
		// rangename. On the other tab only year and period take an offset from the value combo,
		// where 0 or empty means none and a positive number gets a "+" prefix: "2" becomes "+2"
		// and "-1" stays "-1".
		String curTab = getPageCache().get(CUR_TAB);
		Map<String, String> returnMap = Maps.newHashMap();
		returnMap.put("range","");
		returnMap.put("rangename","");
		if(Objects.equals(curTab,"membertab")){
			String range = (String) this.getModel().getValue(RANGE_COMBO);
			RangeEnum rangeEnum = RangeEnum.getRangeByNumberOrName(range);
			returnMap.put("rangename",rangeEnum.getName());
			if(!Objects.equals(rangeEnum, RangeEnum.VALUE_10)) {
			    returnMap.put("range",rangeEnum.getNumber());
			}
			return returnMap;
		}
		String range="";
		String dimNumber = getPageCache().get(DIM_NUMBER);
		if (!DimTypesEnum.YEAR.getNumber().equals(dimNumber) && !DimTypesEnum.PERIOD.getNumber().equals(dimNumber)) {
		    return returnMap;
        }
		Object value = this.getModel().getValue(VALUE_COMBO);
		if(StringUtils.isEmpty((String) value)) {
		    return returnMap;
        }
		int val = Integer.parseInt(value.toString());
		if(val==0) {
            return returnMap;
        }
		range = val>0 ? range+"+":range;
		returnMap.put("range",range+ LongUtil.toLong(value));
		returnMap.put("rangename",range+ LongUtil.toLong(value));
		return returnMap;
	}

	/**
	 * Switches the current dimension: the root node and any id without an entry in the dimension
	 * map are ignored. The cached dimension number, entity name and short number are updated
	 * before the grid and trees are rebuilt, because those methods read them. The search box is
	 * then cleared.
	 */
	private void treeOnClick(TreeNodeEvent tree) {
		
		TreeView mTree = this.getControl(MEMBER_TREEAP);
		
		Map<String,List<String>> dimMap = (Map<String,List<String>>) SerializationUtils.fromJsonString(getPageCache().get(DIM_TREE_NODE),Map.class);
		
		String nodeId=(String)tree.getNodeId(); 
		
		if(dimMap.get(nodeId)==null) {
			return;
		}
		mTree.deleteAllNodes();
		getPageCache().put(TREE_NODE_ID, nodeId);
		getPageCache().put(DIM_NUMBER, dimMap.get(nodeId).get(0));
		getPageCache().put(DIM_ENTITY_NAME, dimMap.get(nodeId).get(1));
		getPageCache().put(DIM_SHORT_NUMBER, getShortNumber(dimMap.get(nodeId).get(0)));

		initEntryentity(getShortNumber(dimMap.get(nodeId).get(0)));
		
		initMemberTreeViewAp(LongUtil.toLong(nodeId));		
		initVariableViewAp();
		setVisible4variable();
		Search search = this.getControl(SEARCHAP);
		search.setSearchKey("");
	}

	/**
	 * Replaces the grid with the cached members of one short number, passing a null rangeMap so
	 * each row keeps its cached range.
	 */
	private void initEntryentity(String shortNumber){
		IDataModel model = this.getModel();
		model.deleteEntryData(entryentity);
		String s = getPageCache().get(ALL_SELECTED_MEMBER);
		if (StringUtils.isEmpty(s)) {
			return;
		}
		List<Map<String, String>> members = JSON.parseObject(s, new TypeReference<List<Map<String,String>>>(){});
		List<Map<String, String>> newMemberList = members.stream().filter(t -> shortNumber.equals(t.get("shortNumber"))).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(newMemberList)) {
			return;
		}
		buildModelEntryRow(model,null,shortNumber,newMemberList);
	}

	/**
	 * Reverse lookup of the model's short-number map by dimension number; null is returned when no
	 * entry has that number.
	 */
	private String getShortNumber(String number){
		Long modelId = (Long)this.getFormCustomParam("modelId");
		Map<String, String> shortNumberMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
		for(Map.Entry<String, String> entry : shortNumberMap.entrySet()){
			if(Objects.equals(number,entry.getValue())){
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Order matters: initTreeViewAp caches the first dimension's number, entity name and
	 * short-number map, which the member tree and the expression parsing read. The expression is
	 * parsed and cached before the current short number, tab and dimension node id are set.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		TreeNode treeNode=initTreeViewAp();		
		initMemberTreeViewAp(LongUtil.toLong(treeNode.getId()));	
		initVariableViewAp();
		//根据维度显示或隐藏范围与值
		setVisible4variable();
		//已选维度
		setSelectedmember();
		getPageCache().put(DIM_SHORT_NUMBER,DimTypesEnum.ENTITY.getShortNumber());
		getPageCache().put(CUR_TAB,"membertab");
		getPageCache().put(TREE_NODE_ID,treeNode.getId());
	}

	private void setSelectedmember() {
		// Parses an expression passed by the caller back into cached member maps. Parts are split
		// on commas and are either SN.m or SN.{a;b}. For example "E.{E01;E02},P.M01" yields E/E01,
		// E/E02 and P/M01. A part without braces or a dot raises an error.
		String expression = (String)this.getFormCustomParam("expression");
		if(StringUtils.isEmpty(expression))
			return;
		this.getModel().setValue(DIM_EXPRESSSION,expression);
		List<Map<String,String>> memberList = Lists.newArrayList();
		String modelNum = MemberReader.findModelNumberById(this.getFormCustomParam("modelId"));
		Map<String, String> shortNumberMap = (Map<String, String>)SerializationUtils.fromJsonString(getPageCache().get(DIM_NUMBER_MAP), Map.class);
        String[] split = expression.split(",");
		for(String s : split){
			if(s.contains("{")){
				String[] split1 = s.split("\\{");
                String members = split1[1];
                // Removes the closing brace; the short number is the text before "{" without its
                // trailing dot.
                members = members.substring(0,members.length()-1);
				String shortNumber = split1[0].substring(0,split1[0].length()-1);
                String[] split2 = members.split(";");
				for(String member : split2){
					Map<String,String> map = Maps.newHashMap();
					buildMemberMap(shortNumber,member,map,modelNum,shortNumberMap.get(shortNumber));
                    memberList.add(map);
                }
            }else{
				String[] split1 = s.split("\\.");
				if(split1.length<2){
					throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员","DataSetDimGuidePlugin_6","fi-bcm-formplugin",new Object[0]));
                }
				Map<String,String> map = Maps.newHashMap();
				buildMemberMap(split1[0],split1[1],map,modelNum,shortNumberMap.get(split1[0]));
                memberList.add(map);
            }
        }
		getPageCache().put(ALL_SELECTED_MEMBER,JSON.toJSONString(memberList));

		// Everything is cached, but only the entity members are put into the grid, with an empty
		// row list and range map so their parsed ranges are kept.
		List<Map<String, String>> entityList = memberList.stream().filter(t -> DimTypesEnum.ENTITY.getShortNumber().equals(t.get("shortNumber"))).collect(Collectors.toList());
		getPageCache().put(DIM_SHORT_NUMBER,DimTypesEnum.ENTITY.getShortNumber());
		move2right(entityList,Collections.emptyList(),this.getModel(),Collections.emptyMap());
		return;
	}

	/**
	 * Variable members must start with $Cur or $All; one ending in "$" or starting with another
	 * variable raises an error. Text after the first four characters is the range, so "$Cur-1"
	 * gives number $Cur and range -1. Other members are split on the first dot into number and
	 * range and looked up in the model for their name. Any exception in that lookup, including the
	 * not-found error raised inside the try, is caught, so the member is kept with its number as
	 * name and the VALUE_10 range name.
	 */
	private void buildMemberMap(String shortNumber, String member, Map<String, String> map,String modelNum,String dimNum) {
		map.put("shortNumber",shortNumber);
		map.put("range","");
		map.put("rangename","");
		if(member.contains("$")){
			if(member.endsWith("$"))
				throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析","DataSetDimGuidePlugin_5","fi-bcm-formplugin",new Object[0]));
			if(member.startsWith(CUR)) {
				map.put("name", ResManager.loadKDString("当前成员", "DataSetDimGuidePlugin_3", "fi-bcm-formplugin", new Object[0]));
			}else if(member.startsWith(ALL)){
				map.put("name", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "fi-bcm-formplugin", new Object[0]));
			}else{
				throw new KDBizException(ResManager.loadKDString("包含其他变量成员无法解析","DataSetDimGuidePlugin_5","fi-bcm-formplugin",new Object[0]));
			}
			if(member.length()>4){
				map.put("number",member.substring(0,4));
				map.put("range",member.substring(4));
				map.put("rangename",member.substring(4));
			}else{
				map.put("number",member);
			}
		}else {
			String[] split3 = member.split("\\.");
			map.put("number",split3[0]);
			try {
                IDNumberTreeNode findMember = MemberReader.findMemberByNumber(modelNum, dimNum, split3[0]);
				if(IDNumberTreeNode.NotFoundTreeNode.equals(findMember)){
					throw new KDBizException(ResManager.loadKDString("包含无法解析的维度成员","DataSetDimGuidePlugin_6","fi-bcm-formplugin",new Object[0]));
                }
                map.put("name",findMember.getName());
                if(split3.length>1){
					String range = split3[1];
					RangeEnum rangeEnum = RangeEnum.getRangeByNumberOrName(range);
					map.put("rangename",rangeEnum.getName());
					if(!Objects.equals(RangeEnum.VALUE_10,rangeEnum)) {
						map.put("range",rangeEnum.getNumber());
					}
				}else{
					map.put("rangename",RangeEnum.VALUE_10.getName());
                }
            }catch (Exception ex){
				map.put("name",split3[0]);
				map.put("rangename",RangeEnum.VALUE_10.getName());
            }
		}
	}

	/**
	 * Rebuilds the variable tree as a fixed root "0" with two children, $Cur and $All (id "20"),
	 * and caches the same list for moveMember.
	 */
	private void initVariableViewAp() {
		/*获取树控件*/
		TreeView mTree = this.getControl(VARIABLE_TREEAP);
		/*删除已经插入树中的节点*/
		mTree.deleteAllNodes();
		/*重新插入*/
		TreeNode membertree=new TreeNode();
		membertree.setId("0");
		String displayTitle = ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "fi-bcm-formplugin", new Object[0]);
		membertree.setText(displayTitle);
		
		List<Map<String, String>> memberList=new ArrayList<>(8);
		
		Map<String, String> cur = new HashMap<>(8);
		cur.put("id", SystemVarsEnum.CURRENT.getId());
		cur.put("number",SystemVarsEnum.CURRENT.getNumber());
		cur.put("name", ResManager.loadKDString("当前成员", "DataSetDimGuidePlugin_3", "fi-bcm-formplugin", new Object[0]));
		cur.put("parentid", "0");
		memberList.add(cur);
		
		Map<String, String> all = new HashMap<>(8);
		all.put("id", "20");
		all.put("number",ALL);
		all.put("name", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "fi-bcm-formplugin", new Object[0]));
		all.put("parentid", "0");
		memberList.add(all);
		getPageCache().put(VARIABLELIST, SerializationUtils.toJsonString(memberList));
		setEntryNode(membertree,memberList,"0");
		mTree.addNode(membertree);
		BCMTreeUtils.spreadAllNode(membertree);
	}

	/**
	 * 根据维度判断是否显示范围与值
	 */
	private void setVisible4variable() {
		// The value combo and its radios are only shown for year and period, the only dimensions
		// for which getRange reads an offset.
		String dimNumber = getPageCache().get(DIM_NUMBER);
		if(!DimTypesEnum.YEAR.getNumber().equals(dimNumber) && !DimTypesEnum.PERIOD.getNumber().equals(dimNumber)){
			this.getView().setVisible(false,new String[] { "addradio", "deleteradio","valuecombo" });
		}else{
			this.getView().setVisible(true,new String[] { "addradio", "deleteradio","valuecombo" });
		}
	}

	/**
	 * Rebuilds the member tree for the current dimension and stores the root under TREEROOT in
	 * both branches. The account dimension is loaded lazily starting at its root member, and that
	 * loader caches the member list itself. Other dimensions are queried, trimmed by permission
	 * and built under a virtual root "0"; they are expanded two levels or fully depending on the
	 * entity, and the member list is cached for moveMember.
	 */
	private void  initMemberTreeViewAp(Long nodeId) {
		/*获取树控件*/
		TreeView mTree = this.getControl(MEMBER_TREEAP);
		/*删除已经插入树中的节点*/
		mTree.deleteAllNodes();
	
		/*先获取数据*/
		Long modelId = (Long) this.getFormCustomParam("modelId");
		DynamicObjectCollection dcs = null;
		/*重新插入*/
		TreeNode membertree=new TreeNode();
        String dimNumber = getPageCache().get(DIM_NUMBER);
		if(DimTypesEnum.ACCOUNT.getNumber().equals(dimNumber)){
			//科目维度特殊处理
			String modelNumber = MemberReader.findModelNumberById(modelId);
			IDNumberTreeNode accountMember = MemberReader.findMemberByNumber(modelNumber, PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
			 membertree = loadTreeNode4Virtrual(mTree,accountMember.getId()+"");
		}else{
			dcs =getPresetMemberDoc(nodeId);
			List<Map<String, String>> memberList = getMemberList(dcs, null);
			Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(dcs);
			delNoPermMember(memberList,relationMap);
			membertree.setId("0");
			String displayTitle = ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "fi-bcm-formplugin", new Object[0]);
			membertree.setText(displayTitle);
			// Members are ordered level first, so the first member is a top-level one and its
			// parent id is where the tree is attached; an empty list uses "0" and yields a root
			// without children.
			String headId = memberList.isEmpty()?"0":memberList.get(0).get("parentid");
			setEntryNode(membertree,memberList,String.valueOf(headId));
			mTree.addNode(membertree);
			String entityName = getPageCache().get(DIM_ENTITY_NAME);
			if(DimensionUtil.isExpand2SecondLevel4MultiMemberF7(entityName)) {
				mTree.expand(membertree.getId());
				if(membertree.getChildren()!=null) {
					membertree.getChildren().forEach(c -> mTree.expand(c.getId()));
				}
			}else {
				BCMTreeUtils.spreadAllNode(membertree);
			}
			
			getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(memberList));
		}
		getPageCache().put(TREEROOT, SerializationUtils.toJsonString(membertree));
	}

	/**
	 * Model administrators keep every member. For others, a member is removed unless it or some
	 * member reachable through its id lists in relationMap has read or write permission.
	 */
	private void delNoPermMember(List<Map<String, String>> memberList,Map<Long, List<Long>> relationMap) {
		Long modelId = (Long) this.getFormCustomParam("modelId");
		if (MemberPermHelper.isModelAdmin(LongUtil.toLong(modelId))) {
			return;
		}
		String dimNumber = getPageCache().get(DIM_NUMBER);
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
		PermissionService instance = PermissionServiceImpl.getInstance(modelId);
		Iterator<Map<String, String>> permIt = memberList.iterator();
		while (permIt.hasNext()) {
			Map<String,String> map = permIt.next();
			if(!memberCanShow(LongUtil.toLong(map.get("id")),instance,relationMap,dimId)){
			    permIt.remove();
			}
		}
	}

	/**
	 * Recursive check: direct permission wins; otherwise each id listed for the member is tried in
	 * turn, and an id with no list ends that branch with false.
	 */
	private boolean memberCanShow(Long memberId,PermissionService instance, Map<Long, List<Long>> relationMap,Long dimId){
		if(instance.hasWriteOrReadPerm(dimId, memberId)){
			return true;
		}
		if(relationMap.get(memberId) != null){
		    for(long id : relationMap.get(memberId)){
                if(memberCanShow(id,instance,relationMap,dimId)){
                    return true;
                }
            }
			return false;
		}
		return false;
	}

	/**
	 * Groups members by parent id so createNode can attach children level by level starting at
	 * headId.
	 */
	private void setEntryNode(TreeNode membertree, List<Map<String, String>> menberList,String headId) {
		Map<String, List<Map<String, String>>> nodeMap = new HashMap<>();
		for (Map<String, String> node : menberList) {
			String parentId = node.get("parentid");
			List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, key -> new ArrayList<>());
			nodeList.add(node);
		}
		createNode(membertree, nodeMap, headId);
	}

	/**
	 * Builds children recursively from the parent-id groups with "number name" as text. When
	 * BCMTreeUtils.getMaxCount(0L) is positive it caps the children per parent; with a cap of 3
	 * and five children, only the first three are added.
	 */
	private static void createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap,String headId) {
		List<Map<String, String>> list = nodeMap.get(headId);
		if (list != null) {
			List<TreeNode> children = root.getChildren();
			if (children == null) {
				children = new ArrayList<>(list.size());
				root.setChildren(children);
			}
			int i = 0;
			int maxCount = BCMTreeUtils.getMaxCount(0L);
			for (Map<String, String> map : list) {
				if (maxCount > 0 && ++i > maxCount) {
					break;
				}
				TreeNode entry = new TreeNode();
				entry.setParentid(headId);
				entry.setId(map.get("id"));
				entry.setText(map.get("number")+" "+map.get("name"));
				String entryHeadId = map.get("id");
				createNode(entry, nodeMap, entryHeadId);
				children.add(entry);
			}
		}
	}
	
	/**
	 * Converts query rows into string maps; null or empty input gives an empty list, and
	 * propertyid is null whenever no property name is passed.
	 */
	protected List<Map<String, String>> getMemberList(DynamicObjectCollection dcs, String property) {
		if (dcs == null || dcs.isEmpty()) {
			return new ArrayList<>();
		}
		List<Map<String, String>> menberList = new ArrayList<>(8);
		for (DynamicObject task : dcs) {
			Map<String, String> memberMap = new HashMap<>(8);
			memberMap.put("id", task.get("id").toString());
			memberMap.put("number", task.getString("number"));
			memberMap.put("name", task.getString("name"));
			memberMap.put("parentid", task.getString("parent"));
			memberMap.put("level", task.getString("level"));
			memberMap.put("dseq", task.getString("dseq"));
			memberMap.put("dimnumber", getPageCache().get(CURRENTDIMNUMBER));
			memberMap.put("propertyid", property == null ? null : task.getString(property));
			menberList.add(memberMap);
		}
		return menberList;
	}
	

	protected DynamicObjectCollection getPresetMemberDoc(Long nodeId) {
		// Queries enabled members of the dimension with this id. Under a bcm_ parent, other than
		// the scheme-assignment form, the exchange-rate plan filter is applied. Relative year and
		// period presets are excluded. Under an EPM app, four preset audit-trail members are
		// excluded, and offset entities are removed from the entity result after querying.
		String entityName = getPageCache().get(DIM_ENTITY_NAME);
        String selectFields = "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq";
        QFilter filter1 = new QFilter("dimension", "=", nodeId);
		filter1.and("status", "!=", OrgStoreStatusEnum.DISABLE.getValue());
		if(isBcm()){
			String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
			if(!"bcm_isschemeassign".equals(parentFormId)){
				ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1,entityName);
			}
		}
        filterFyAndPeriod(filter1, entityName);

		if("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(this.getView()).getAppnum())){
			filter1.and(new QFilter("number", "not in", Arrays.asList("ADJE","CWP","ManualJournal","AutoJournal")));
		}
        QFilter[] filters = new QFilter[] { filter1 };
        String orderBys = getPresetMemberOrder();
		//EPM应用下查询是否抵销实体，并去掉抵销实体
		if("bcm_entitymembertree".equals(entityName)){
			if(AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())){
				selectFields = selectFields+",entitypart.isoffsetentry";
				DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
				query.removeIf(dy -> dy.getBoolean("entitypart.isoffsetentry"));
				return query;
			}else{
				return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
			}
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
	}
	protected String getPresetMemberOrder() {
        // initMemberTreeViewAp relies on level coming first in this order to find the top-level
        // parent id.
        return "level asc,dseq asc";
    }
	
	/**
	 * Adds "not in" clauses to the passed filter in place; entities other than the year and period
	 * trees are left unchanged.
	 */
	protected void filterFyAndPeriod(QFilter filter, String membermodel) {
        // 财年预置成员需要过滤掉：当前财年、去年
        if ("bcm_fymembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[] { "LastYear", "CurrentYear" }));
        }
        // 对期间预置成员需要过滤掉：当前期间、上期等
        if ("bcm_periodmembertree".equals(membermodel)) {
            filter.and(new QFilter("number", "not in", new String[] { "CurrentPeriod", "LastPeriod", "LastPeriodX" }));
        }
    }

	public boolean isBcm() {
		// True only when the parent form id starts with "bcm_".
		String entityNumber = this.getView().getFormShowParameter().getParentFormId();
		if (StringUtils.isNotEmpty(entityNumber) && entityNumber.startsWith("bcm_")) {
			return true;
		}
		return false;
	}
	/**
	 * 科目树型虚拟化加载
	 *
	 * @param mTree
	 * @param pNodeId
	 * @return
	 */
	private TreeNode loadTreeNode4Virtrual(TreeView mTree, String pNodeId) {
		// Loads the account tree down to pNodeId through the tree model, which returns the loaded
		// root and the ids it opened. The loaded nodes, except the virtual root "0", are flattened
		// into the member list. The list, the opened ids and the root all go into the page cache
		// for moveMember and colorTreeNode4Search.
		TreeModel<SimpleTreeNode> treeModel = getAccountTreeModel();
		Pair<TreeNode,Set<String>> nodePair = treeModel.loadtoNode(mTree, pNodeId);
		List<Map<String, String>> memberList = Lists.newArrayList();
		// The depth limit of 9999 covers every loaded level; a node without a parent gets parent
		// id "0".
		nodePair.getLeft().iterate(9999, treeNode -> {
			if(!"0".equals(treeNode.getId())){
				Map<String, String> map = new HashMap<>(8);
				SimpleTreeNode node = (SimpleTreeNode) getAccountTreeModel().getDict().get(treeNode.getId());
				map.put("id", node.getId());
				map.put("number", node.getNumber());
				map.put("name", node.getName());
				map.put("parentid", node.getParent() != null ? node.getParent().getId() : "0");
				map.put("storagetype", node.getStoragetype() == null ? null : node.getStoragetype());
				memberList.add(map);
			}
		});
		getPageCache().put(MEMBERLIST, SerializationUtils.toJsonString(memberList));
		getPageCache().put(OPENED_NODE_IDS, SerializationUtils.toJsonString(nodePair.getRight()));
		getPageCache().put(TREEROOT, SerializationUtils.toJsonString(nodePair.getLeft()));
		return nodePair.getLeft();
	}

	private TreeModel<SimpleTreeNode> getAccountTreeModel() {
		// The account tree model is cached globally per model number, built once under a virtual
		// root "0" holding the account dimension member and its whole subtree. Children are
		// re-sorted by dseq on every call, which reorders the cached tree itself.
		String modelNumber = MemberReader.findModelNumberById(this.getFormCustomParam("modelId"));
		String cacheKey = GlobalCacheServiceHelper.getEncoderKey(modelNumber) + "bcm_accountmembertree" + "|" + "multiSelAccount";
		TreeModel<SimpleTreeNode> treeModel = GlobalCacheServiceHelper.getDimMemberCache().getOrLoad(cacheKey, () -> {
			IDNumberTreeNode root = MemberReader.findMemberByNumber(modelNumber, PresetConstant.ACCOUNT_DIM, PresetConstant.ACCOUNT_DIM);
			SimpleTreeNode virturlNode = new SimpleTreeNode("0", ResManager.loadKDString("全部成员", "DataSetDimGuidePlugin_4", "fi-bcm-formplugin", new Object[0]));
			TreeModel<SimpleTreeNode> rootModel = new TreeModel<>(virturlNode);
			buildTreeModel(root, virturlNode);
			return rootModel;
		});
		sortNode(treeModel.getRoot());
		return treeModel;
	}

	private void sortNode(SimpleTreeNode node) {
		if(node.isLeaf())
			return;
		// dseq is stored in each node's detail data by constructSimpleTreeNode and is cast to int
		// for the comparison.
		Collections.sort(node.getChildren(),Comparator.comparingInt(c -> (int)((SimpleTreeNode)c).getDetailData().get("dseq")));
		for(ITreeNode<Object> child : node.getChildren()) {
			sortNode((SimpleTreeNode)child);
		}
	}
	private void buildTreeModel(IDNumberTreeNode currNode, SimpleTreeNode rootNode) {
		// Mirrors the member subtree recursively, adding each member under the node built for its
		// parent.
		SimpleTreeNode simpleChildNode = constructSimpleTreeNode(currNode);
		rootNode.addChild(simpleChildNode);
		currNode.getChildren().forEach(c -> buildTreeModel(c, simpleChildNode));
	}
	private SimpleTreeNode constructSimpleTreeNode(IDNumberTreeNode node) {
		// The node name is "number name", which is why buildModelEntryRow keeps only the last
		// token for account members.
		SimpleTreeNode snode = new SimpleTreeNode(node.getId()+"", node.getNumber()+" "+node.getName());
		snode.setNumber(node.getNumber());
		snode.setStoragetype(node.getStorageType().index);
		snode.getDetailData().put("dseq",node.getdSeq());
		return snode;
	}

	private TreeNode initTreeViewAp(){
		// Fills the dimension tree from the model's dimensions ordered by dseq, with text
		// "name(shortnumber)". For report or publication models the process dimension is skipped.
		// The first remaining dimension becomes the focused, current one, so at least one must be
		// returned. The id map, the short-number map and the current dimension's number and entity
		// name are cached.
		TreeView tree=this.getView().getControl(treeviewap);
		TreeNode root=new TreeNode();
		root.setId("root");
		/*获取数据*/
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", this.getFormCustomParam("modelId"));
		QFilter[] filters = new QFilter[]{fmodelid};
		String orderBys = "dseq";
		DynamicObjectCollection dcs  = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, filters, orderBys);
		Map<String,List<String>> map = Maps.newHashMapWithExpectedSize(dcs.size());
        Map<String,String> numberShortNumberMap = Maps.newHashMapWithExpectedSize(dcs.size());

		boolean isRPT = isRPT(this.getFormCustomParam("modelId"));
		for(DynamicObject task:dcs) {
			//报表应用下跳过BCM_PROCESS对应的维度
		    if(isRPT && DmDimMemberEntityEnum.BCM_PROCESS.getNumber().equals(task.getString("number"))){
		        continue;
            }
			TreeNode dimensionNode = new TreeNode();
			String id=task.getString("id");
			dimensionNode.setId(id);
			dimensionNode.setText(String.format("%s(%s)",task.getString("name"),task.getString("shortnumber")));
			dimensionNode.setData(task);
			root.addChild(dimensionNode);
			map.put(id,Lists.newArrayList(task.getString("number"),task.getString("membermodel")));
			numberShortNumberMap.put(task.getString("shortnumber"),task.getString("number"));
		}
		TreeNode curNode=root.getChildren().get(0);
		tree.deleteAllNodes();
		tree.addNode(root);
		tree.focusNode(curNode);
		tree.expand("root");
		getPageCache().put(DIM_TREE_NODE,SerializationUtils.toJsonString(map));
		getPageCache().put(DIM_ENTITY_NAME,((DynamicObject)curNode.getData()).getString("membermodel"));
		getPageCache().put(DIM_NUMBER,((DynamicObject)curNode.getData()).getString("number"));
		getPageCache().put(DIM_NUMBER_MAP,SerializationUtils.toJsonString(numberShortNumberMap));
		return curNode;
	}
	/**
	 * 是否是报表应用/财报应用
	 * @param modelId
	 * @return
	 */
	private boolean isRPT(Object modelId) {
		// True when the model's report type is the RPT or PUB application type.
		DynamicObject bcmmodel = BusinessDataServiceHelper.loadSingle(modelId,"bcm_model");
		String type = bcmmodel.getString("reporttype");
		return ApplicationTypeEnum.RPT.getOIndex().equals(type)||ApplicationTypeEnum.PUB.getOIndex().equals(type);
	}

	/**
	 * The member tab reloads the member tree for the stored dimension node id, any other tab
	 * reloads the variable tree; CUR_TAB is then updated for getSelectedIds, moveMember and
	 * getRange.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();
		if(Objects.equals(tabKey,"membertab")){
			String nodeId = getPageCache().get(TREE_NODE_ID);
			initMemberTreeViewAp(LongUtil.toLong(nodeId));
		}else{
			initVariableViewAp();
		}
		getPageCache().put(CUR_TAB,tabKey);
	}
}
