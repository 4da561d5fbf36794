package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analysishelper.AnalysisPageServiceHelper;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
	protected static String dimenRefreshKey = "research";
	protected static String dimenMemRefreshKey = "memresearch";
	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";


	public enum EnumTime {
		A, B, C, D, E
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (!"show_table".equals(getPageCache().get("pageItem"))) {
				TreeView tree = getView().getControl("treeviewap");
				tree.deleteAllNodes();
				if ("addNew".equals(closedCallBackEvent.getReturnData() == null ? "" :closedCallBackEvent.getReturnData().toString())) {
					searchDimension(EnumTime.C, null);
					switchExtendsModelBtnMode();
				} else {
					searchDimension(EnumTime.E, null);
					refreshMembers();
				}
			} else {
				buildMemberList();
			}
		} else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
			if (!"show_table".equals(getPageCache().get("pageItem"))) {
				TreeView tree = getView().getControl("treeviewap");
				tree.deleteAllNodes();
				searchDimension(EnumTime.E, null);
				String memberId = getPageCache().get(memberformCacheKey);
				// memberId is dereferenced only when the action id differs from
				// dimenMemRefreshKey, but this branch is entered only when the two match ignoring
				// case, so a differently cased id reaches the equals call and fails on a null
				// cache entry.
				if (dimenMemRefreshKey.equals(closedCallBackEvent.getActionId()) || closedCallBackEvent.getReturnData() != null && memberId.equals(closedCallBackEvent.getReturnData().toString())) {
					refreshMembers();
				}
				DynamicObject selectDimensionDynamicObject = getSelectDimensionDynamicObject();
				if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
					TreeEntryGrid control = (TreeEntryGrid) getControl("treeentryentity");
					int[] selectRows = control.getSelectRows();
					if (selectRows.length == 1) {
						// An end index of zero is treated as an empty grid, so no row entity is
						// read.
						if (control.getEntryData().getEndIndex() != 0) {
							DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
							if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
								// A selected shared virtual node stays read-only after the
								// refresh.
								editEnable(false);
							}
						}
					}
				}
				String dimensionID = getPageCache().get(dimensionCacheKey);
				String modelID = getPageCache().get("KEY_MODEL_ID");
				// Zero is passed as the scheme id when the member form is not the entity tree, or
				// when neither isRPT nor isCM holds.
				Long cslschemeId = 0L;
				if ("bcm_entitymembertree".equals(memberId)) {
					if (this.isRPT()) {
						QFilter qf = new QFilter("number", "=", "DefaultScheme");
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qf.toArray());
						// queryOne returns null when no scheme with this number exists, which
						// throws here.
						cslschemeId = dynamicObject.getLong("id");
					} else if (this.isCM()) {
						// Assumes the page cache holds a numeric scheme id from the last tree-node
						// click; a missing value throws.
						cslschemeId = Long.parseLong(getPageCache().get("csltreenodeclick"));
					}
				}
				DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelID), cslschemeId, Long.parseLong(dimensionID), "changetime");
			} else {
				buildMemberList();
			}
		} else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData == null) {
				return;
			}
			// All imported currencies and their process members share one transaction, so a single
			// failure rolls back the whole batch.
			TXHandle tx = TX.required("bcm_CYImp");
			try {
				ListSelectedRowCollection returnData1 = (ListSelectedRowCollection) returnData;
				List<ListSelectedRow> collect = (returnData1).stream().collect(Collectors.toList());
				List<String> opDescriotions = new ArrayList<>();
				for (ListSelectedRow bdCY : collect) {
					DynamicObject curr = DimensionServiceHelper.createCurrencyMember(this.getModelId(), ((DynamicObject) this.getModel().getValue("model")).getString("number"), bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
					// A null result means no member was created for that currency; it is skipped
					// for the process member and the success log, but batchCurrencyModifyLog still
					// logs every selected row.
					if (curr != null) {
						DimensionServiceHelper.createProcessMember(this.getModelId(), curr, ((DynamicObject) this.getModel().getValue("model")).getString("number"), this.getClass().getName());
						curr.set("dimension.number", "Currency");
						opDescriotions.add(curr.getString("number") + "  " + curr.getString("name"));
					}
				}
				// Modify-log failures are caught and logged inside batchCurrencyModifyLog, so they
				// never roll back the import.
				batchCurrencyModifyLog(returnData1);
				if (opDescriotions.size() > 0) {
					opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s 系统引入成功", "DimensionDisplayList_106", "fi-bcm-formplugin"), desc)).collect(Collectors.toList());
					OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("系统引入", "DimensionDisplayList_107", "fi-bcm-formplugin"), opDescriotions, this.getModelId());
				}
			} catch (Throwable e) {
				tx.markRollback();
				log.error("error", e);
				throw new KDBizException(e.getMessage());
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			refreshMembers();
		} else if ("importPage".equals(closedCallBackEvent.getActionId())) {
			refreshMembers();
		} else if ("btnaddgroup".equals(closedCallBackEvent.getActionId()) || "btneditgroup".equals(closedCallBackEvent.getActionId())) {
			buildCslTree();
		} else if ("isfileimport".equals(closedCallBackEvent.getActionId())) {
			// nothing to do after a file import
		} else if ("dimension_quote_report".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dimensionreport");
			parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin"));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			Map<String, Object> map;
			// Each cached JSON section is forwarded only when present, so the report form receives
			// only the sections that were cached.
			if (getPageCache().get("reportTemplate") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("reportTemplate"), Map.class);
				parameter.setCustomParam("reportTemplate", map);
			}
			if (getPageCache().get("bizRule") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("bizRule"), Map.class);
				parameter.setCustomParam("bizRule", map);
			}
			if (getPageCache().get("convertDiff") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("convertDiff"), Map.class);
				parameter.setCustomParam("convertDiff", map);
			}
			if (getPageCache().get("convertSetting") != null) {
				map = SerializationUtils.fromJsonString(getPageCache().get("convertSetting"), Map.class);
				parameter.setCustomParam("convertSetting", map);
			}
			this.getView().showForm(parameter);
		} else if ("delete_close".equals(closedCallBackEvent.getActionId()) && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
			// Resets the force flag on the thread cache before the delete, so deleteMemberImpl
			// runs as a non-forced delete.
			ThreadCache.put("isDeleteForce", false);
			deleteMemberImpl();
			// 删除成功后置为可用
			getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
			String entityName = getPageCache().get(memberformCacheKey);
			long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
			long dimensionID = Long.parseLong(getPageCache().get(dimensionCacheKey));
			// Shared-node structure is resynced only after deleteMemberImpl has removed the
			// members, so the sync sees the post-delete tree.
			ShareNodeStructSyncHelper.resyncShareNodeStructure(entityName, modelId, dimensionID);
			List<String> list = SerializationUtils.fromJsonString(getPageCache().get("allMembers"), List.class);
			// The cached member ids are stored as strings, so they are parsed to Long here; a
			// non-numeric entry throws NumberFormatException after the delete has already run.
			List<Long> listLong = list.stream().map(java.lang.Long::valueOf).collect(Collectors.toList());
			PermClassEntityHelper.deleteEntities(listLong, modelId);
		} else if ("delete_close_share".equals(closedCallBackEvent.getActionId()) && MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
			String entityName = getPageCache().get(memberformCacheKey);
			String dimensionID = getPageCache().get(dimensionCacheKey);
			Set<String> deleteTreeMember = new HashSet<>(16);
			Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityName, dimensionID, getPageCache().get("KEY_MODEL_ID"));
			Set<String> setchild = new HashSet<>(16);
			List<Long> nodeIds = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
			// Every selected node is expanded to its child copies first, so deleting a shared node
			// also takes its copies; an empty selection leaves setchild empty and the loop below
			// does nothing.
			nodeIds.forEach(sid -> setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(sid.toString(), treesMap, new HashSet<>())));
			Set<Long> setParent = new HashSet<>(16);
			TXHandle tx = TX.required("bcm_delete_comfirm_share");
			try{
				String modelId = getPageCache().get("KEY_MODEL_ID");
				String modelNum = MemberReader.findModelNumberById(modelId);
				String dimNum = getPageCache().get("dimensionNum");
				Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
				List<String> opDescriptions = new ArrayList<>(10);
				for (String s : setchild) {
					// deleteTreeMember collects the whole subtree under each copy, while the log
					// text and parent updates use only the copy itself.
					deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
					DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityName, "id,number,name,parent.id,parent.number,aggoprt");
					opDescriptions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin"), current.getString("number"), current.getString("name")));
					setParent.add(current.getLong("parent.id"));
					String parentNumber = current.getString("parent.number");
					// The member is loaded without parent.storagetype in its field list, so this
					// value comes from whatever the loader returns for an unselected property.
					String storageType = current.getString("parent.storagetype");
					// drop the derived entity member from the cube unless its parent is a shared node
					if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(storageType)) {
						OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum,
								OlapPresetHelper.getDeriveNum(current,parentNumber));
					}
					int aggOprt = current.getInt("aggoprt");
					// Aggregation factors are grouped by parent number so that batchDropAggFactor
					// can remove them per parent in one call after the database delete.
					multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
				}
				if (opDescriptions.size() > 0) {
					opDescriptions = opDescriptions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin"), desc)).collect(Collectors.toList());
					OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin"), opDescriptions, this.getModelId());
				}
				// Account parts, the change log and the analysis-helper check all receive the same
				// id set as the delete, so they must run against deleteTreeMember before or
				// alongside DeleteServiceHelper.delete.
				deleteAccountpart(deleteTreeMember.toArray());
				// 添加维度修改记录
				addDimensionChangeLog(deleteTreeMember);
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityName).getDataEntityType(), deleteTreeMember.toArray());
				AnalysisPageServiceHelper.checkAnalysisHelperMember(deleteTreeMember);
				// Parents are re-evaluated only after their children are deleted; running this
				// earlier would still count the removed children and keep the parent non-leaf.
				for (Long pid : setParent) {
					updateParentIsLeafByParent(this.getModelId(), pid, entityName);
				}
				OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			} finally {
				if (tx != null) {
					tx.close();
				}
			}
			// The cache and tree are rebuilt only on success, because an exception inside the try
			// leaves the method before these lines.
			DeleteSearchCache();
			TreeView tree = getView().getControl("treeviewap");
			tree.deleteAllNodes();
			getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin"));
			searchDimension(EnumTime.E,null);
			refreshMembers();
		} else if (closedCallBackEvent.getActionId().equals("addNewDim")) {
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			if (dimChoice == null || dimChoice.isEmpty()) {
				return;
			}
			// Choice "2" opens the extension-dimension form, and only when the model has none yet;
			// any other non-empty choice goes to the standard new-dimension confirm.
			if (dimChoice.equals("2")) {
				QFilter qf = new QFilter("model", "=", getModelId());
				boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
				if (exists) {
					getView().showMessage(ResManager.loadKDString("一个体系里面只能创建一个拓展维", "ExtDimEditPlugin_179", "fi-bcm-formplugin"));
				} else {
					FormShowParameter param = new FormShowParameter();
					param.setStatus(OperationStatus.ADDNEW);
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.setCaption(ResManager.loadKDString("拓展维度-新增", "ExtDimEditPlugin_181", "fi-bcm-formplugin"));
					param.setFormId("bcm_extdimedit");
					param.setCustomParam("model", getModelId());
					CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
					param.setCloseCallBack(closeCallBack);
					this.getView().showForm(param);
				}
			} else {
				String confirmCallBack = "addnewdim_confirm_two";
				addNewDimConfirm(confirmCallBack);
			}
		} else if (closedCallBackEvent.getActionId().equals("show_config_callback")) {
			String dimChoice = (String) closedCallBackEvent.getReturnData();
			if (dimChoice == null || dimChoice.isEmpty()) {
				return;
			}
			String dimensionID = getPageCache().get(dimensionCacheKey);
			if (StringUtils.isEmpty(dimensionID)) {
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin"));
			}
			DynamicObject dimension = getDimension(dimensionID);
			// The chosen page item is cached before the rebuild, because other branches check
			// "show_table" to choose between the tree view and the member list.
			getPageCache().put("pageItem", dimChoice);
			buildMembersData(dimension);
		}
	}

	/**
	 * 币种引入日志批量创建
	 */
	private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
		try {
			List<DynamicObject> logs = new ArrayList<>(listSelectedRows.size());
			DynamicObject d = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id", new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
			long memberId = d.getLong("id");
			for (ListSelectedRow listSelectedRow : listSelectedRows) {
				DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(),
						memberId,
						(Long) listSelectedRow.getPrimaryKeyValue(),
						listSelectedRow.getNumber(),
						listSelectedRow.getName(),
						DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(),
						DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
						null,
						null
						, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
				logs.add(modifyLog);
			}
			SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
		} catch (Exception e) {
			log.error("system_import:" + e.getMessage());
		}
	}

	/**
	 * Returns B on the first call for this page and A on every later call, using a page-cache flag
	 * as the marker.
	 */
	private EnumTime getTimer() {
		if (StringUtils.isNotEmpty(getPageCache().get("isAlreadyInit"))) {
			return EnumTime.A;
		} else {
			// 第一次
			getPageCache().put("isAlreadyInit", "1");
			return EnumTime.B;
		}
	}

}
