/*
 * Shows the entity member tree of one consolidation scheme and loads it lazily. On new data it
 * reads cslschemeId, loads the level 2 and 3 members that have no business expiry date, fills the
 * tree under the first member's parent, and collapses it to the first level. Expanding a node
 * triggers addChildRows, which queries that node's direct children. Their bizchangetype codes are
 * swapped for display names before the rows are inserted below the node. The KEY_MODEL_ID show
 * parameter feeds both the tree filling and the change-type lookup.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

public class CslSchemeViewPlugin extends AbstractFormPlugin {

	private static final String treeentryentity = "treeentryentity";
	/**
	 * "id as memberid" keeps the member id in its own column, because tree rows have their own
	 * ids. The bizchange fields are read through bizchangerds.
	 */
	private static final String selector = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
	/**
	 * These columns are copied from query rows into the tree entry.
	 */
	private static final List<String> property = Arrays.asList("number", "name", "aggoprt", "storagetype", "currency", "ctrlorg", "isinnerorg","bizchangetype", "bizeffdate", "memberid");
	private static final String CSLSCHEMEID = "cslschemeId";

	@Override
	public void initialize() {
		super.initialize();
	}

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		treeEntry.addTreeNodeQueryListener(new TreeNodeQueryListener() {

			@Override
			public void queryTreeNodeChildren(TreeNodeEvent evt) {
				addChildRows(evt); 
			}
		});
	}
	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#afterCreateNewData(java.util.EventObject)
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initTreeByCslschemeId();
		getView().setVisible(Boolean.FALSE, "flexpanelap3"); 
	}

	/* (non-Javadoc)
	 * @see kd.bos.form.plugin.AbstractFormPlugin#click(java.util.EventObject)
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	/**
	 * 根据CslSchemeId初始化树，默认定位到父级，并且只加载子节点
	 * 
	 */
	private void initTreeByCslschemeId() {
		Long cslschemeId = (Long) getView().getFormShowParameter().getCustomParam(CSLSCHEMEID);
		QFBuilder qf = new QFBuilder("cslscheme", "=", cslschemeId);
		// Only levels 2 and 3 are loaded up front. Deeper levels arrive through addChildRows when
		// a node is expanded.
		qf.add("level", "in", Arrays.asList(2, 3));
		qf.add(QFilter.isNull("bizchangerds.bizexpdate")); // 如果有多个值，只取最后一个
		// Sorting by level and then dseq puts a level-2 member first, so its parent serves as the
		// root of the filled tree.
		DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree",
				selector, qf.toArray(), "level, dseq");
		// With no members the tree stays empty and the scheme id is not cached.
		if (orgs.isEmpty()) {
			return;
		}
		// 首个成员的父级id
		Long parentId = orgs.get(0).getLong("parent");
		Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		TreeEntryEntityUtil.fillTreeEntryEntityUserSeq(getModel(), orgs, property, true, parentId, modelId);
		TreeEntryGrid treeEntry = this.getControl(treeentryentity);
		treeEntry.setCollapse(true);
		
		treeEntry.expandOne(0);//展开第一层
		
		getView().updateView(treeentryentity);
		getPageCache().put(CSLSCHEMEID, cslschemeId.toString());
	}

	/**
	 * 
	 * 功能描述:展开节点时加载子节点行
	 *
	 */
	private void addChildRows(TreeNodeEvent evt) {
		// The row's memberid, not its row id, is the member used as the parent in the child query.
		DynamicObject obj = this.getModel().getEntryRowEntity(treeentryentity, evt.getRowKey());
		long pid = obj.getLong("memberid");
		
		// If the next row points to this row as its pid and has a non-blank number, the children
		// were loaded by an earlier expansion. Returning here avoids inserting them twice; for
		// example, expanding row 4 again when row 5 already has row 4's id as pid.
		DynamicObject next = getModel().getEntryRowEntity(treeentryentity, evt.getRowKey() + 1);
		if(next != null && next.getLong("pid") == obj.getLong("id") && StringUtils.isNotEmpty(next.getString("number").trim()))
			return;
		
		// Only direct children of the expanded member that have no business expiry date are
		// loaded, in dseq order.
		QFBuilder qf = new QFBuilder("parent.id", "=", pid);
		qf.add(QFilter.isNull("bizchangerds.bizexpdate"));
		DynamicObjectCollection members = QueryServiceHelper.query("bcm_entitymembertree",
				selector, qf.toArray(), "dseq");
		assignBizChangeTypeValue(members);
		TreeEntryEntityUtil.insertTreeEntryRows(getView(), members, property, evt.getRowKey(),
				pid, false, true);
		getView().updateView(treeentryentity);
	}

	/**
	 * 成员变化类型，名称
	 */
	private void assignBizChangeTypeValue(DynamicObjectCollection members) {
		QFilter qf = new QFilter("model","=",getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		qf.and(new QFilter("enable","=","1"));
		qf.and(new QFilter("isdefault","=","1").or(new QFilter("change","!=","0")));
		String selectFields = "id,name,number,isdefault";
		DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_invchangetype",
				selectFields, qf.toArray(), "number");
		List<DynamicObject> dcs = dyc.stream().filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.getString("number"))).collect(Collectors.toList());
		// Collectors.toMap throws IllegalStateException if two remaining change types share a
		// number.
		Map<String, String> result = dcs.stream().collect(Collectors.toMap(x -> x.getString("number"), y->y.getString("name")));
		// BD000 is added after the query, so it replaces any queried entry with the same number.
		result.put("BD000",ResManager.loadKDString("禁用", "OpItemEnum_26", "fi-bcm-formplugin", new Object[0]));
		for (DynamicObject x : members) {
			x.set("bizchangetype", result.get(x.getString("bizchangetype")));
		}
	}

}
