/*
 * Builds and maintains a catalog tree for a list page and handles the tree's add, modify, delete
 * and move buttons. initTree queries the model's catalogs by sequence, drops rows the user may not
 * see, and caches the flat node list as JSON under "treelist" with the root id and focused node
 * id. Click handlers depend on that cache and on "parent", which is set by tree clicks. Read-only
 * checks combine a per-user id list, cached once per page, with a walk up the parent chain. Moves
 * swap sequence values with the nearest sibling and rebuild the tree. Delete moves the components
 * of the removed subtree to the parent catalog before deleting the catalogs.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 
 * description:披露报告组件库  树插件
 *
 */
public class AbstractModuleTreePlugin extends AbstractBaseDMListPlugin {
	protected static final String MODULE_CATALOG="catalog";
	protected static final String MODEL = "model";
	protected static final String FI_BCM_FORM_PLUGIN = "fi-bcm-formplugin";
	protected static final String TREENODEPERM = "treenodeperm";//页面缓存当前节点的权限，"true"代表只读，"false"非只读，无节点是"noperm"
    protected static final String FIDMMODEL = "fidmmodel";
    /**
     * Page cache key for a JSON list of read-only catalog ids; it is filled on the first
     * permission check in a page and read back on later checks.
     */
    protected static final String READONLY = "readOnlyList";
    /**
     * Keys of the buttons refused on a read-only node; click compares them with the lower-cased
     * control key, so the entries must stay lower case.
     */
    protected Set<String> noControlButtons = new HashSet<>(
            Arrays.asList("btn_addnew", "btn_modify", "btn_delete", "btn_up", "btn_down"));

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is built here so "treelist", "headnodeid" and "focusnodeid" are in the page
        // cache before any button click reads them.
        refrushTree();
    }

    @Override
	public void initialize() {
		super.initialize();
		addListeners();
	}
	
	@Override
	public String getModelSign(){
		return MODEL;
	}
	protected void addListeners() {
		addClickListeners( new String[]{"btn_addnew","btn_delete","btn_modify","btn_up","btn_down"});
		TreeView tview = (TreeView) getControl(MODULE_CATALOG);
		// Clicking a node caches it as the focus and its parent, recomputes its permission and
		// reloads the list for that catalog.
		tview.addTreeNodeClickListener(new TreeNodeClickListener() {
			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// newCatalog later sends the cached "parent" to the edit form, so both values must
				// be written on every click.
				getPageCache().put("focusnodeid", evt.getNodeId().toString());
				getPageCache().put("parent", evt.getParentNodeId().toString());
				cacheTreeNodePerm(evt.getNodeId().toString());
				refreshBillList();
			}

		});
	}

    /**
     * Stores "true" or "false" from isNodeReadOnly, or "noperm" when no node id is given.
     */
    protected void cacheTreeNodePerm(String treeNodeId) {
        if (!StringUtil.isEmptyString(treeNodeId)) {
            boolean isNodeOnlyRead = isNodeReadOnly(treeNodeId);
            getPageCache().put(TREENODEPERM, String.valueOf(isNodeOnlyRead));
        } else {
            getPageCache().put(TREENODEPERM, "noperm");
        }
    }

    /**
     * 判断当前节点 是不是只读权限
     * 1.若当前组件分类配了只读权限，则是只读
     * 2.若当前组件的上级组件分类配了只读权限，则是只读
     * @param nodeId
     * @return 当前节点 是不是只读权限
     */
    protected boolean isNodeReadOnly(String nodeId) {
        // Each entry holds string values under "id", "number", "name" and "parentid", as written
        // by initTree.
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
        Iterator<Map<String, String>> iterator = treeList.iterator();
        String parentNodeId = "";
        Map<String, String> node = new HashMap<>(4);
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            // When no entry matches, node stays empty and parentNodeId stays "".
            if (next.get("id").equals(nodeId)) {
                parentNodeId = next.get("parentid");
                node.putAll(next);
                break;
            }
        }
        List<Long> readOnlyIds = new ArrayList<>(16);
        // The first check in a page asks the permission helper and caches the ids; later checks
        // reuse the cached JSON.
        if (getPageCache().get(READONLY) == null) {
            //用户节点只读、用户只读
            readOnlyIds.addAll(getReadOnlyCataLogIds("fidm_modulecatalog", getModelId(), String.valueOf(getUserId())));
            getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            // Ids read back from the JSON text may be Integers; they are turned back into Longs.
            ((List<Object>) SerializationUtils.fromJsonString(getPageCache().get(READONLY), List.class)).forEach(id -> readOnlyIds.add(LongUtil.toLong(id)));
        }

        if (readOnlyIds.contains(LongUtil.toLong(nodeId))) {
            return true;
        }

        // Example: with chain 30 → 20 → 10 where only 10 is read-only, 30 is not in the list.
        // hasOnlyReadParentNode then finds 20, which is not read-only, recurses to 10, and returns
        // true.
        if (hasOnlyReadParentNode(treeList, node, readOnlyIds)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as any given id found in "treelist" is read-only itself or has a
     * read-only ancestor; ids absent from "treelist" are not checked.
     */
    protected boolean isNodeReadOnly(Set<String> nodeIds) {
        List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
        List<Long> readOnlyIds = new ArrayList<>(16);
        if (getPageCache().get(READONLY) == null) {
            //用户节点只读、用户只读
            readOnlyIds.addAll(getReadOnlyCataLogIds("fidm_modulecatalog", getModelId(), String.valueOf(getUserId())));
            getPageCache().put(READONLY, SerializationUtils.toJsonString(readOnlyIds));
        } else {
            readOnlyIds.addAll((List<Long>) SerializationUtils.fromJsonString(getPageCache().get(READONLY), List.class));
        }

        Iterator<Map<String, String>> iterator = treeList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (nodeIds.contains(next.get("id"))) {
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                }
                if (hasOnlyReadParentNode(treeList, next, readOnlyIds)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the "2" entry of the disclosure permission map for this user, model and app as the
     * read-only catalog ids.
     */
    private List<Long> getReadOnlyCataLogIds(String entityName, Long modelId, String userId) {
        List<Long> readOnlyPerms = new ArrayList<>();
        readOnlyPerms.addAll(
                PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId),
                        getView().getFormShowParameter().getAppId()).get("2"));
        return readOnlyPerms;
    }

    /**
     * Recursion climbs one level per call by matching the node's "parentid" to another entry's
     * "id". It returns false once no entry matches, as for the root with parent "0" or a parent
     * filtered out of the list.
     */
    private boolean hasOnlyReadParentNode(List<Map<String, String>> treeList, Map<String, String> node,
            List<Long> readOnlyIds) {
        for (Map<String, String> next : treeList) {
            if (node.get("parentid").equals(next.get("id"))) {
                if (readOnlyIds.contains(LongUtil.toLong(next.get("id")))) {
                    return true;
                } else {
                    return hasOnlyReadParentNode(treeList, next, readOnlyIds);
                }
            }
        }
        return false;
    }

    /**
     * The delete, enable and disable toolbar items are always switched together.
     */
    protected void controlButtonEnable(Boolean status) {
        getView().setEnable(status, new String[]{"bar_delete", "bar_enable", "bar_disable"});
    }

    /**
     * Empty in this class; it runs after tree clicks, after deletion and after the catalog form
     * closes.
     */
    protected void refreshBillList() {
	}

	/**
	 * Returns null in this class, so the query in initTree gets a null second filter unless this
	 * is overridden.
	 */
	protected QFilter getCatalogTypeQFilter() {
		return null;
	}

	protected String getSelectFields() {
		return "id,name,number,parent,catalogtype";
	}

	protected void initTree() {
		TreeNode catalog = new TreeNode();
		// The previous focus is read before the cache entry is removed below, so the same node can
		// be refocused after a rebuild.
		String nodeId=getPageCache().get("focusnodeid");
		String algoKey = this.getClass().getName();
		String modelID=this.getPageCache().get("KEY_MODEL_ID");
		String entityName=getCatalogEntryEntity();
		String selectFields = getSelectFields();
		QFilter[] filters=null;

		QFilter fmodelid=new QFilter("model", "=", this.getModelId());
		QFilter ftype=getCatalogTypeQFilter();
		filters = new QFilter[]{fmodelid,ftype};
		String orderBys="sequence";
		String headid ="";
		String headName ="";
		DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
		// The permission cache must be filled before getNoPermIds, whose non-isFIDM branch reads
		// the no-permission list from the page cache.
		PermClassCache.cachePermission(getPageCache(), entityName, modelID);
		List<Long> noPerms = getNoPermIds("fidm_modulecatalog", getModelId(), RequestContext.get().getUserId());
		List<Map<String, String>> treeList=new ArrayList<>(16);
		getPageCache().remove("focusnodeid");
		if (dcs != null && dcs.size() > 0) {
			for (DynamicObject task : dcs) {
				// Because && binds tighter than ||, a row is skipped when the user has no
				// permission on it, or when it is numbered "root" and has catalog type "2".
				if(noPerms.contains(task.getLong("id")) || "root".equals(task.getString("number")) && "2".equals(task.getString("catalogtype"))) {
                    continue;
                }
				//存放到Map
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.put("id",task.get("id").toString());
				memberMap.put("number",(String) task.get("number"));
				memberMap.put("name",(String) task.get("name"));
				memberMap.put("parentid",task.get("parent").toString());
				treeList.add(memberMap);
				// A row with parent 0 becomes the top node; its id is cached as both "focusnodeid"
				// and "headnodeid". If several such rows exist, the last one read wins.
				if("0".equals(task.get("parent").toString())) {
					headid=task.get("id").toString();
					headName=getRootName();
					catalog.setId(headid);
					getPageCache().put("focusnodeid", headid);
					getPageCache().put("headnodeid", headid);
				}
			}
		}
		
		//需要一个虚拟的根节点，用于容器承载
		catalog.setParentid("");
		catalog.setText(headName);
		// The filtered list is cached even when no root was found; permission checks, deletion and
		// the close callback read it back.
		getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
		BCMTreeUtils.setEntryNode(catalog,treeList,headid);
		BCMTreeUtils.spreadAllNode(catalog);
		// Without a root row the node has no id, so nothing is added to the view and no node is
		// focused.
		if(StringUtils.isEmpty(catalog.getId())) {
			return;
		}
		TreeView tree = (TreeView) getControl(MODULE_CATALOG);
		tree.addNode(catalog);
		// When the earlier focus no longer exists in the rebuilt tree, focus falls to the root,
		// whose id was cached as "focusnodeid" above.
		TreeNode fo = findFocusNodeById(nodeId, catalog);
		if (fo == null) {
			fo = catalog;
		} else {
			this.getPageCache().put("focusnodeid", fo.getId());
		}
		tree.focusNode(fo);
	}

    /**
     * When isFIDM is true, the "1" entry of the disclosure permission map is used. Otherwise the
     * ids cached for DataTypeEnum.NO are read from the page cache filled in initTree.
     */
    private List<Long> getNoPermIds(String entityName, Long modelId, String userId) {
        List<Long> noPerms = new ArrayList<>();
        if (isFIDM()) {
            noPerms.addAll(
                    PermClassEntityHelper.getDiscPermissionMap(entityName, modelId, LongUtil.toLong(userId),
                            getView().getFormShowParameter().getAppId()).get("1"));
        } else {
            noPerms.addAll(PermClassCache.getPermissionMap(getPageCache(), DataTypeEnum.NO.getIndex()));
        }
        return noPerms;
    }

    protected String  getRootName() {
		return ResManager.loadKDString("组件分类", "AbstractModuleTreePlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]);
	}

	/**
	 * Depth-first search that returns the first node with a matching id, or null for an empty id
	 * or a null tree.
	 */
	private TreeNode findFocusNodeById(String id, TreeNode tree) {
		if (StringUtils.isEmpty(id) || tree == null)
			return null;
		if (id.equals(tree.getId()))
			return tree;
		else {
			if (tree.getChildren() != null) {
				for (TreeNode c : tree.getChildren()) {
					TreeNode fc = findFocusNodeById(id, c);
					if (fc != null)
						return fc;
				}
			}
			return null;
		}
	}
	
	/**
	 * Appends every descendant id of nodeid depth-first into allnodelist, not nodeid itself, and
	 * returns that same list. Example: if 2 and 3 are children of 1 and 4 is a child of 2, with 2
	 * listed before 3, the result for 1 is [2, 4, 3].
	 */
	protected  List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList,List<String> allnodelist){
		for (Map<String, String> m : treeList) {
			if (m.get("parentid").equals(nodeid)) {
				allnodelist.add(m.get("id"));
				queryAllChildNodeList(m.get("id"), treeList,allnodelist);
			}
		}
		return allnodelist;
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Any button click stops here when the inherited validator returns false.
		if(!validator()) return;
		String nodeId=getPageCache().get("focusnodeid");
		if(StringUtil.isEmptyString(nodeId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选中组件分类树节点后再操作。", "AbstractModuleTreePlugin_11", FI_BCM_FORM_PLUGIN, new Object[0]));
			return;
		}
		// The permission is worked out for the focused node here, as focus can move without a
		// click (page open, tree rebuild). Add, modify, delete and move are blocked only on a
		// read-only node.
		boolean isNodeOnlyRead = isNodeReadOnly(nodeId);
		if (noControlButtons.contains(c.getKey().toLowerCase(Locale.ENGLISH)) && isNodeOnlyRead) {
			this.getView().showTipNotification(ResManager
					.loadKDString("当前组件分类您仅有“只读”权限，不能进行此操作。", "AbstractModuleTreePlugin_12", FI_BCM_FORM_PLUGIN, new Object[0]));
			return;
		}
		// 分类树按钮操作
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "btn_addnew":
			newCatalog(nodeId, true);
			break;
		case "btn_delete":
			// The root is recognised by the "headnodeid" cached in initTree.
			if(nodeId.equals(getPageCache().get("headnodeid"))){
				this.getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractModuleTreePlugin_1", FI_BCM_FORM_PLUGIN, new Object[0]));
				return;
			}
			// Nothing is deleted here; the work runs in confirmCallBack under this callback id,
			// and only after the user confirms.
			this.getView().showConfirm(ResManager.loadKDString("被删组件分类下的组件将会被移动到其直接上级组件分类上，是否继续删除？",
					"AbstractModuleTreePlugin_2", FI_BCM_FORM_PLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("deletecatalog_comfirm", this));
			break;
		case "btn_modify":
			// Modify opens the same catalog form as add, but with the node's id so it loads in
			// edit status.
			newCatalog(nodeId, false);
			break;		
		case "btn_up":
		case "btn_down":
			// The lower-cased key is passed on, so downAndUpMember matches only "btn_up" and
			// "btn_down".
			downAndUpMember(c.getKey().toLowerCase(Locale.ENGLISH));
			break;
		default:
			break;
		}

	}
	
	/**
	 * 组件分类上下移动
	 * 
	 * @param key
	 */
	protected void downAndUpMember(String key) {
		TreeView treeView = (TreeView) getView().getControl(MODULE_CATALOG);
		TreeView.TreeState treeState = treeView.getTreeState();
		List<String> selectNodeIds = treeState.getSelectedNodeId();
		if (selectNodeIds == null || selectNodeIds.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择一个组件分类。", "AbstractModuleTreePlugin_3", FI_BCM_FORM_PLUGIN, new Object[0]));
			return;
		}
		// With several selected nodes, only the last selected id is moved.
		String selectedNodeId = selectNodeIds.get(selectNodeIds.size() - 1);
		if ("btn_up".equals(key)) {
			// 上移
			checkCatalogSeq(selectedNodeId);
			moveCatalogUp(selectedNodeId, getCatalogEntryEntity());
		} else if ("btn_down".equals(key)) {
			// 下移
			checkCatalogSeq(selectedNodeId);
			moveCatalogDown(selectedNodeId, getCatalogEntryEntity());
		}
		return;
	}
	

	/**
	 * 检测是否有组件分类序号为0，并进行相应的序号调整
	 * 
	 * @param selectNodeId
	 */
	protected void checkCatalogSeq(String selectNodeId) {
		// Renumbering covers the selected node's siblings, found through its parent id.
		String parentId = queryParentId(selectNodeId,getCatalogEntryEntity());
		dealChildSeq(parentId);
	}

	/**
	 * 上移组件分类
	 * 
	 * @param id
	 */
	protected void moveCatalogUp(String id, String formId) {
		// getDSeq also returns 1 when the record is not found, which is reported the same way as
		// an already-top node.
		int seq = getDSeq(Long.parseLong(id), formId);
		if (seq == 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("该组件分类已是当前父节点的最顶层，不能上移。", "AbstractModuleTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
			return;
		}

		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		// The nearest earlier sibling is the one with the largest smaller sequence under the same
		// parent, with the query limited to one row. Example: for siblings at 1, 2 and 5, moving
		// the one at 5 picks 2, and the swap leaves them at 2 and 5.
		QFilter qf1 = new QFilter("sequence", "<", dyTree.getInt("sequence"));
		String parentId = queryParentId(id, formId);
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = { qf1, filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId, "id,sequence",
				filters, "sequence desc", 1);

		// When the sequence is still 0, nothing is swapped or saved.
		if (seq != 0) {
			if (dcs == null || dcs.size() <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该组件分类已是当前父节点的最顶层，不能上移。", "AbstractModuleTreePlugin_4", FI_BCM_FORM_PLUGIN, new Object[0]));
				return;
			}
			DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
			dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			int seq2 = dyTree2.getInt("sequence");
			dyTree2.set("sequence", seq);
			dyTree.set("sequence", seq2);
			// Both records are saved in one call, so the two sequence values are stored together.
			SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[] { dyTree, dyTree2 });
			((TreeView) getControl(MODULE_CATALOG)).deleteAllNodes();
			initTree();
			// After the rebuild, the moved node is refocused by building a node with its parent,
			// id and name.
			TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
			((TreeView) getControl(MODULE_CATALOG)).focusNode(node);
		}

	}

	/**
	 * 获得组件分类父节点id
	 * 
	 * @param id
	 * @return
	 */
	protected  String queryParentId(String id, String entityId) {
		// Returns the parent id as a string, or "" unless exactly one record matches.
		QFilter[] filters = { new QFilter("id", "=", LongUtil.toLong(id)) };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				entityId, "parent", filters, "");
		if (dcs != null && dcs.size() == 1) {
			return dcs.get(0).getString("parent");
		} else {
			return "";
		}
	}

	/**
	 * 处理序号指定为0的
	 * 
	 * @param parentId
	 */
	protected  void dealChildSeq(String parentId) {
		// Loads all children of the parent, ordered by longnumber. Only when some child has
		// sequence 0 are they all reloaded and numbered 1 to n in the order of the loaded array;
		// three children become 1, 2 and 3.
		QFilter parent = new QFilter("parent", "=", LongUtil.toLong(parentId));		
		QFilter[] filters = {parent};
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getCatalogEntryEntity(), "id,sequence", filters, "longnumber");
		if (dcs != null && dcs.size() > 0) {
			Map<Long,Integer> map = new HashMap<>(16);
			List<Long> arrayList = new ArrayList<>(16);
			for (DynamicObject dy : dcs) {
				Long id = dy.getLong("id");
				arrayList.add(id );
				map.put(id, dy.getInt("sequence"));
			}
			if (map.values().contains(0)) {
				DynamicObject dyCatelog = BusinessDataServiceHelper.newDynamicObject(getCatalogEntryEntity());
				DynamicObject[] dyDealSeq = BusinessDataReader.load(arrayList.toArray(), 
						EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName()));
				for (int i = 0; i < dyDealSeq.length; i++) {
					dyDealSeq[i].set("sequence", i + 1);
				}
				SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyCatelog.getDynamicObjectType().getName())
						, dyDealSeq);
			}
		}
	}

	/**
	 * 获得组件分类当前序号
	 * 
	 * @param id
	 * @return
	 */
	protected  int getDSeq(long id, String formId) {
		// Returns the stored sequence, or 1 when the id does not match exactly one record.
		QFilter[] filters = { new QFilter("id", "=", id) };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				formId, "sequence", filters, "sequence");
		if (dcs != null && dcs.size() == 1) {
			return dcs.get(0).getInt("sequence");
		} else {
			return 1;
		}
	}

	/**
	 * 下移组件分类
	 * 
	 * @param id
	 */
	protected void moveCatalogDown(String id, String formId) {

		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(formId);
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = getDSeq(Long.parseLong(id), formId);
		// Mirror of moveCatalogUp: it looks for the nearest later sibling with the smallest larger
		// sequence, in ascending order, limited to one row.
		QFilter qf1 = new QFilter("sequence", ">", dyTree.getInt("sequence"));
		String parentId = queryParentId(id, formId);
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = { qf1, filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), formId,
				"id,sequence", filters, "sequence asc", 1);

		// When the sequence is still 0, nothing is swapped or saved.
		if (seq != 0) {
			if (dcs == null || dcs.size() <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("该组件分类已是当前父节点的最底层，不能下移。", "AbstractModuleTreePlugin_5", FI_BCM_FORM_PLUGIN, new Object[0]));
				return;
			}
			DynamicObject dyTree2 = BusinessDataServiceHelper.newDynamicObject(formId);
			dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			int seq2 = dyTree2.getInt("sequence");
			dyTree2.set("sequence", seq);
			dyTree.set("sequence", seq2);
			// Both records are saved in one call, so the two sequence values are stored together.
			SaveServiceHelper.save(dyTree.getDataEntityType(), new DynamicObject[] { dyTree, dyTree2 });
			((TreeView) getControl(MODULE_CATALOG)).deleteAllNodes();
			initTree();
			// After the rebuild, the moved node is refocused by building a node with its parent,
			// id and name.
			TreeNode node = new TreeNode(parentId, id, dyTree.getString("name"));
			((TreeView) getControl(MODULE_CATALOG)).focusNode(node);
		}

	}

	/**
	 * 新增组件分类
	 * 
	 * @param nodeId 当前选择的节点id
	 * @param isAddNew 是否是新增
	 */
	protected void newCatalog(String nodeId,boolean isAddNew) {
		// Both branches open the catalog form modally with the action id "fidm_modulerepository",
		// which closedCallBack uses. Long.parseLong throws if the focused id is not numeric.
		Map<String,Object> params = new HashMap<>(16);
		params.put("model",getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack =new CloseCallBack(this,"fidm_modulerepository");
		if (isAddNew) {
			// Add sends the focused node as the new catalog's parent and passes id 0, so showForm
			// opens an empty form.
			long id = Long.parseLong(nodeId);
			params.put("parent", id);//这个是父节点
			params.put("catcalogType", getCatalogType());
			params.put("type", "add");//新增：add 编辑：edit
			showForm(getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal,0L);
		} else {
			// Edit sends the parent cached by the last tree click and the node's own id, so
			// showForm opens that record in edit status.
			long id = Long.parseLong(nodeId);
			params.put("catcalogType", getCatalogType());
			params.put("parent", getPageCache().get("parent"));//这个是父节点父id
			params.put("type", "edit");
			showForm(getCatalogEntryEntity(), params, closeCallBack, ShowType.Modal,id);
			//修改的话，要传入id.
		}

	}
	protected void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, long id) {
		// An id of 0 means a new record; any other id is set as the primary key with EDIT status.
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);
		// "entity" is always added, so params is never empty when it is checked below.
		params.put("entity", getCatalogEntryEntity());
		param.setCaption(ResManager.loadKDString("组件分类", "AbstractModuleTreePlugin_6", FI_BCM_FORM_PLUGIN, new Object[0]));
		if(id!=0L) {
			param.setPkId(id);
			param.setStatus(OperationStatus.EDIT);
		}
		if (params.size() > 0)
			param.setCustomParams(params);
		if (closeCallBack != null)
			param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
	}
	
	
	protected DynamicObject[] getSelectedTempDynaObjs(String noSelectedMsg){
		// Returns null when no list row is selected, showing the message only if one is given.
		// Otherwise it loads the selected rows as full records of the list's entity type.
		BillList billList = (BillList) getView().getControl("billlistap");
		if (billList.getSelectedRows().size() == 0){
			if(StringUtils.isNotEmpty(noSelectedMsg))
				getView().showTipNotification(noSelectedMsg);
			return null;
		}
		return BusinessDataServiceHelper.load(
				billList.getSelectedRows().getPrimaryKeyValues(), 
				billList.getEntityType());

	}
	protected DynamicObject[] getSelectedTempDynaObjs(){
		return getSelectedTempDynaObjs(null);
	}
	
	public void refrushTree() {
		TreeView Tree = (TreeView) getControl(MODULE_CATALOG);
		// All nodes are removed before initTree, so adding the nodes again does not duplicate the
		// tree.
		Tree.deleteAllNodes();
		initTree();
	}
	 @Override
	 public void confirmCallBack(MessageBoxClosedEvent mbce) {
		 super.confirmCallBack(mbce);
		 String modelId = getPageCache().get("KEY_MODEL_ID");
		 String callBackId = mbce.getCallBackId();
		 if (callBackId.equals("deletecatalog_comfirm") && mbce.getResult().equals(MessageBoxResult.Yes)) {
			 // The component reassignment, cache clearing and catalog deletion all happen inside
			 // the block given to PlatUtil.executeWithTXNew.
			 PlatUtil.executeWithTXNew(tx -> {
				 TreeView tree = (TreeView) getControl(MODULE_CATALOG);
				 Map<String, Object> map = tree.getTreeState().getFocusNode();
				 String nodeId = (String) map.get("id");
				 String parentId = (String) map.get("parentid");
				 List<Map<String, String>> treeList = (List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
				 List<String> list = new ArrayList<>(16);
				 //查询被删分类及其所有子节点，其下的组件都要移动到被删分类的上级分类
				 queryAllChildNodeList(nodeId, treeList, list);
				 // The list then holds the whole subtree: its descendants first, then the focused
				 // node itself.
				 list.add(nodeId);
				 DynamicObject[] oo = (DynamicObject[]) queryTemplateByCatalogIds(LongUtil.toLongList(list));
				 List<Long> idList = new ArrayList<>(oo.length);
				 for (DynamicObject dd : oo) {
					 // Every component under any catalog in the subtree is moved to the deleted
					 // node's parent, so none stays linked to a deleted catalog.
					 dd.set("catalog", parentId);
					 idList.add(dd.getLong("id"));
				 }
				 SaveServiceHelper.save(oo);
				 //清缓存
				 TemplateServiceHelper.removeTemplateModelCacheByIds(modelId,idList.toArray());
				 List<Long> ids = list.stream().map(catalogId -> Long.parseLong(catalogId)).collect(Collectors.toList());
				 QFilter qfilter = new QFilter("id", "in", ids);
				 BusinessDataServiceHelper.load(getCatalogEntryEntity(), "id,number,name", new QFilter[]{qfilter});

				 // All catalogs in the subtree are deleted by primary key.
				 DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(getCatalogEntryEntity()), list.toArray());
				 getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractModuleTreePlugin_7", FI_BCM_FORM_PLUGIN, new Object[0]));
				 getView().getFormShowParameter().getFormId();
			 });
			 // The tree and list are refreshed after the transaction block, so they show the saved
			 // state.
			 refrushTree();
			 refreshBillList();
		 }

	 }
	 @Override
	 public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		 // The catalog form returns a list of ids. Only when at least one is returned is the tree
		 // rebuilt and that id focused; otherwise nothing changes.
		 super.closedCallBack(closedCallBackEvent);
		 String actionId = closedCallBackEvent.getActionId();
		 switch (actionId) {
		 case "fidm_modulerepository":
			 List<Long> ids = closedCallBackEvent.getReturnData() == null ? null : (ArrayList<Long>) closedCallBackEvent.getReturnData();
			 if (ids != null && ids.size() > 0) {
				 refrushTree();
				 String nodeid = ids.get(0).toString();
				 List<Map<String, String>> treeList =(List<Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("treelist"), List.class);
				 // The new node is looked up in the rebuilt "treelist" so its parent and name are
				 // known. "focusnodeid" and "parent" are updated as a tree click would update
				 // them.
				 for (Map<String, String> m : treeList) {
					 if (nodeid.equals(m.get("id"))) {
						 TreeNode node = new TreeNode(m.get("parentid"),m.get("id"),m.get("name"));
						 ((TreeView)this.getControl(MODULE_CATALOG)).focusNode(node);						 
						 getPageCache().put("focusnodeid", nodeid);
						 getPageCache().put("parent", m.get("parentid"));
					 }
				 }
				 refreshBillList();
			 }
			 break;
		 default:
			 break;
		 }

	 }


	 private Object[] queryTemplateByCatalogIds(List<Long> pks) {
		 // Ids are queried first, and the full records are then loaded so the caller can change
		 // their catalog and save them.
		 QFilter filter1 = new QFilter("catalog", "in", pks);
		 DynamicObjectCollection dcs = QueryServiceHelper.query(getEntryEntity(), "id",
				 new QFilter[] { filter1 });
		 List<Long> ids = new ArrayList<Long>(dcs.size());
		 for (DynamicObject dd : dcs) {
			 ids.add(dd.getLong("id"));
		 }
		 return BusinessDataServiceHelper.load(ids.toArray(),
				 EntityMetadataCache.getDataEntityType(getEntryEntity()));
	 }
	 
	 protected  String getEntryEntity() {
		 // Entity holding the components whose "catalog" field points at a tree node.
		 return "fidm_modulerepository";
	 }
	protected  String getCatalogType() {
		// Catalog type sent to the catalog form as "catcalogType".
		return "1";
	}
	protected String getCatalogEntryEntity() {
		// Empty in this class; initTree, the move methods, deletion and showForm all use this name
		// for the catalog entity.
		return "";
	}

    @Override
    public long getModelId() {
        // A model id cached under "KEY_MODEL_ID" takes precedence over the inherited lookup.
        if (StringUtils.isNotEmpty(getPageCache().get("KEY_MODEL_ID"))) {
            return LongUtil.toLong(getPageCache().get("KEY_MODEL_ID"));
        }
        return super.getModelId();
    }
}
