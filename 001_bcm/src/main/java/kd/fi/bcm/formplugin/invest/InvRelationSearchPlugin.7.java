package kd.fi.bcm.formplugin.invest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.function.TripleConsumer;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvCopyWayEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener,
		TabSelectListener, TreeNodeClickListener, IRefreshList, RowClickEventListener {

	private String logDesc = "";

	@Override
	public long getEntityBaseMemberId(Object orgId) {
		String modelStr = this.getPageCache().get("KEY_MODEL_ID");
		// With no model cached yet, 0 is returned instead of looking up the tree.
		if (StringUtils.isEmpty(modelStr)) {
			return 0l;
		}
		Long modelId = LongUtil.toLong(modelStr);
		IDNumberTreeNode orgTreeNode = MemberReader.findEntityMemberById(modelId, LongUtil.toLong(orgId));

		// A member missing from the model's entity tree falls back to the given org id. Otherwise
		// the base node's id is used, so a shared member resolves to its base member.
		return IDNumberTreeNode.NotFoundTreeNode == orgTreeNode ? LongUtil.toLong(orgId) : orgTreeNode.getBaseTreeNode().getId();
	}

   
    /**
     * This only warns and never blocks. Rows are grouped by relation type, then per investee
     * number, and the type's percentage field is summed. A total strictly above 100 is reported,
     * so exactly 100 passes. For example, rows of 60 and 50 for the same investee give 110 and one
     * line.
     */
    private void chkInvesteeDataNotice(DynamicObject[] datas) {
        StringBuilder msg = new StringBuilder();
        BigDecimal maxpercent = new BigDecimal("100");
        String errormsg = ResManager.loadKDString("%1$s 类型下，被投资单位[ %2$s ]持股之和大于100%%，请检查！",
                "InvRelationSearchPlugin_35", "fi-bcm-formplugin");
        Map<String, List<DynamicObject>> typeGrpMap = Stream.of(datas)
                .collect(Collectors.groupingBy(t -> t.getString("invrelatype")));
        Map<String, String> rltNumber2name = new HashMap<>(16);
        // Collects display names of the model's static relation types. Types not found here fall
        // back to the enum description.
        InvRelationTypeHelper.consumeStaticRelationsType(this.getModelId(),
                (TripleConsumer) (given0, given1, given2) -> _lambda$chkInvesteeDataNotice$97(rltNumber2name,
                        (String) given0, (ILocaleString) given1, (Boolean) given2));
        typeGrpMap.forEach((k, v) -> {
            String field = getChkField(k);
            Map<String, BigDecimal> itemGrpMap = v.stream()
                    .collect(Collectors.toMap(t -> t.getString("investeecompany.number"), t -> t.getBigDecimal(field),
                            BigDecimal::add));
            String typeName = rltNumber2name.getOrDefault(k, InvRelaTypeEnum.valueof(k).getDesc());
            itemGrpMap.entrySet().stream().filter(t -> maxpercent.compareTo(t.getValue()) < 0)
                    .forEach(t -> msg.append(String.format(errormsg, typeName, t.getKey())).append("\n"));
        });
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
        }

    }
    
    /**
     * Picks the percentage field checked per relation type. Type "2" uses equvscale, "4" and "5"
     * use minconfirmscale, and every other type uses confirmscale.
     */
    private String getChkField(String type) {
        String field = "confirmscale";
        if ("2".equals(type)) {
            field = "equvscale";
        }
        if ("4".equals(type) || "5".equals(type)) {
            field = "minconfirmscale";
        }
        return field;
    }
    
	/**
	 * Only the direct relation type is checked; any other type returns an empty list. Field names
	 * carry the type as a suffix, matching the per-type entry grids.
	 */
	private List<String> checkDirectRelas(Collection<DynamicObject> list, String type) {
		if (!InvRelaTypeEnum.DirectRelaType.getType().equals(type)) {
			return Collections.emptyList();
		}
		List<String> rs = new ArrayList<>(16);
		// Rows with a blank investee number are left out of the grouping.
		Map<String, List<DynamicObject>> invCompany2dysMap = list.stream()
				.filter(dy -> StringUtils.isNotBlank(dy.getString("investeecompany" + type + ".number")))
				.collect(Collectors.groupingBy(dy -> dy.getString("investeecompany" + type + ".number")));
		invCompany2dysMap.forEach((number, dys) -> {
			BigDecimal sum = new BigDecimal("0");
			for (DynamicObject dy : dys) {
				sum = sum.add(dy.getBigDecimal("confirmscale" + type));
				if (sum.compareTo(new BigDecimal("100")) > 0) {
					String msg = ResManager.loadKDString("【直接持股】被投资单位%1$s的持股比例之和不能超过100%%。",
							"InvRelationSearchPlugin_24", "fi-bcm-formplugin");
					rs.add(String.format(msg, number));
				}
			}
		});
		return rs;
	}

	/**
	 * Only true when model, year, scenario and period are all set.
	 */
	private boolean checkValue() {
		IDataModel dataModel = this.getModel();
		if (dataModel.getValue("model") != null && dataModel.getValue("year") != null
				&& dataModel.getValue("scenario") != null && dataModel.getValue("period") != null) {
			return true;
		}
		return false;
	}

	private QFilter[] getQFilter() {
		long modelId = Long.parseLong(this.getModelIdCache());
		QFilter modelFilter = new QFilter("model", "=", modelId);
		String temp = this.getPageCache().get("delOrgMenberPerm");
        // When the org list is missing, the user is notified and an empty filter array is
        // returned.
        if (temp == null) {
            this.getView().showTipNotification(ResManager.loadKDString("组织列表不能为空。",
                    "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
            return new QFilter[] {};
        }
        List<String> delOrgMenberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        QFilter scenarioFilter = new QFilter("scenario", "=", getModel().getValue("scenario_id"));
		QFilter yearFilter = new QFilter("year", "=", getModel().getValue("year_id"));
		QFilter periodFilter = new QFilter("period", "=", getModel().getValue("period_id"));
		QFilter shareholderFilter = new QFilter("isdelete", "=", "0");
        // Cached org ids are remapped to the current model's audited storage-type-2 members before
        // being used as the orgunit condition.
        Set<Long> newDelOrgMenberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMenberPerm));
        QFilter orgUnitFilter = new QFilter("orgunit", "in", newDelOrgMenberPerm);
		Set<String> invRelaTypeSet = InvRelationTypeHelper.getEnableStaticTypeNumbers(modelId);
		// If no static relation type is enabled, the type condition is not added at all.
		if (!invRelaTypeSet.isEmpty()) {
			// 只查询启用的静态关系类型
			shareholderFilter.and("invrelatype", "in", invRelaTypeSet);
		}

		return new QFilter[] { modelFilter, scenarioFilter, yearFilter, periodFilter, shareholderFilter,
				orgUnitFilter };
	}

    private QFBuilder getQfBuilder() {
        String temp = this.getPageCache().get("delOrgMenberPerm");
        // Unlike getQFilter, a missing org list here aborts with an exception instead of a
        // notification.
        if (temp == null) {
            throw new KDBizException(ResManager.loadKDString("组织列表不能为空。",
                    "InvRelationSearchPlugin_25", "fi-bcm-formplugin"));
        }
        List<String> delOrgMemberPerm = (List<String>) ObjectSerialUtil.deSerializedBytes(temp);
        Set<Long> newDelOrgMemberPerm = getSaveMemIds(ConvertUtil.convertObjsToLongArray(delOrgMemberPerm));
        // The casts unbox directly, so scenario, year and period must already be selected.
        long scenarioId = (long) this.getModel().getValue("scenario_id");
		long yearId = (long) this.getModel().getValue("year_id");
		long periodId = (long) this.getModel().getValue("period_id");
        return InvDynamicStockRatioHelper.qfBuilderQueryEffectiveList(scenarioId, yearId, periodId, newDelOrgMemberPerm);
    }

    /**
	 * 按编码找到所选组织在当前体系下存储类型为2且已审核的成员id
	 * 
	 * @param selectOrgRanges
	 * @return
	 */
	private Set<Long> getSaveMemIds(Set<Long> selectOrgRanges) {
		// 根据id查询出number
		Set<Long> newOrgSet = new HashSet<>(selectOrgRanges.size());
		// This takes two queries. The selected ids are first turned into numbers, and those
		// numbers are then looked up in the current model. An id from another model still resolves
		// to this model's member with the same number.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree", "number",
				new QFilter[] { new QFilter("id", "in", selectOrgRanges) });
		// An empty set is returned when either lookup finds nothing.
		if (load == null || load.length == 0) {
			return newOrgSet;
		}
		Set<String> newOrgNumSet = new HashSet<>(load.length);
		for (DynamicObject dynamicObject : load) {
			newOrgNumSet.add(dynamicObject.getString("number"));
		}
		// 按number查询存储类型为2的已审核成员id
		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("number", "in", newOrgNumSet);
		qFilter.and("storagetype", "=", "2");
		qFilter.and("status", "=", OrgStoreStatusEnum.AUDIT.getValue());
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", new QFilter[] { qFilter });
		if (orgs == null || orgs.length == 0) {
			return newOrgSet;
		}
		for (DynamicObject dynamicObject : orgs) {
			newOrgSet.add(dynamicObject.getLong("id"));

		}
		return newOrgSet;
	}

	private void rebuildList() {
		// Pending template links are dropped because the list is reloaded from the database.
		this.getPageCache().remove("tempCacheMap");
		DynamicObject modelObj = (DynamicObject) this.getModel().getValue("model");
		if (modelObj != null) {
			String modelId = modelObj.getString("id");
			if (!StringUtils.isEmpty(modelId)) {
				this.refreshTree(modelId);
				String selectedNodeId = this.getPageCache().get("nodeSelected");
				// Refocuses the node saved in the page cache so the tree keeps its selection after
				// refresh.
				this.focus(selectedNodeId);
			}
		}
		// Reloaded data counts as unchanged.
		this.setDataChanged(false);
	}

	@Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
       

        if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_recalculateform")) {
            Object returnData = evt.getReturnData();
            if (returnData == null) {
                return;
            }

            HashMap radios = (HashMap) returnData;
            
            // The recalculation dialog returns two booleans and two integers as strings. All four
            // keys are read.
            if (!reCalInv(Boolean.parseBoolean(radios.get("staticstock").toString()),
                    Boolean.parseBoolean(radios.get("dynamicstock").toString()),
                    Integer.parseInt(radios.get("calcType").toString()),
                    Integer.parseInt(radios.get("calcRange").toString()))) {
                // On failure the list is not rebuilt, and only a failed log entry is written.
                this.writeOperationLog(this.getOperationVrecalculateEquity(), this.getOperationStstusFail());
                return;
            }
            this.rebuildList();
            this.getPageCache().remove("tempCacheMap");
            this.writeOperationLog(this.getOperationVrecalculateEquity(), this.getOperationStstusSuccess());
        }else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_invtemplist")) {
			List<ListSelectedRow> returnData = (List<ListSelectedRow>) evt.getReturnData();
			List<Long> list = new ArrayList<>(10);
			// A null return means nothing was selected; the method returns before any row is
			// changed.
			if (returnData == null) {
				this.getPageCache().remove("tempCachemap");
				return;
			}
			for (ListSelectedRow row : returnData) {
				Object primaryKeyValue = row.getPrimaryKeyValue();
				list.add((Long) primaryKeyValue);
			}
			String selectKey = this.getPageCache().get("linkTempSelectKey");
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "id,name",
					new QFilter("id", "in", list).toArray());
			StringJoiner nameSb = new StringJoiner(",");
			// Each id is followed by ';', so ids 11 and 12 give "11;12;". Names are joined by
			// commas without a trailing one.
			StringBuilder idSb = new StringBuilder();
			for (DynamicObject dy : load) {
				nameSb.add(dy.getString("name"));
				idSb.append(dy.getLong("id")).append(';');
			}
			String json = this.getPageCache().get("linkTempSelectRows");
			// The same names and ids are written to every row remembered when the template picker
			// opened.
			int[] selectRows = (int[]) deSerializedBytes(json);
			for (int i : selectRows) {
				this.getModel().setValue("linktemptxt" + selectKey, nameSb.toString(), i);
				this.getModel().setValue("linktempid" + selectKey, idSb.toString(), i);
			}
			// Entries 6, 7, 8 and 100 skip the template cache; their rows are only updated in the
			// model.
			if (!"6".equals(selectKey) && !"7".equals(selectKey) && !"8".equals(selectKey) && !"100".equals(selectKey)) {
				this.handleTempCache(selectKey, idSb.toString(), selectRows);
			}
			this.getView().updateView("entryentity" + selectKey);
			this.setDataChanged(true);
		}else if (StringUtils.equalsIgnoreCase(evt.getActionId(), "bcm_mergestructcopy")) {
			handleCopyAllData((Map) evt.getReturnData());
       }else if ("structexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）",
                        "InvRelationSearchPlugin_19", "fi-bcm-formplugin");
                String title = ResManager.loadKDString("合并架构信息导出",
                        "InvRelationSearchPlugin_52", "fi-bcm-formplugin");
                this.logDesc = String.format(exportDesc, title);
                // A return value of "2" selects the alternative export mode.
                this.exportStructData("2".equals(data));
            }
        }else if ("nodeexport_confirm".equals(evt.getActionId())) {
            Object data = evt.getReturnData();
            if (data != null) {
                String exportDesc = ResManager.loadKDString("导出（%1$s）",
                        "InvRelationSearchPlugin_19", "fi-bcm-formplugin");
                String title = ResManager.loadKDString("合并节点信息导出",
                        "InvRelationSearchPlugin_51", "fi-bcm-formplugin");
                this.logDesc = String.format(exportDesc, title);
                this.exportNodeData((String) data);
            }
            // 导入返回后调用
        }else if("importdataback".equals(evt.getActionId())){
        	rebuildList();//刷新当前单据
        }

	}
	
	private void handleCopyAllData(Map returnData) {
        if (returnData == null) {
            return;
        }
		//返回后，树需要重新定位。
		String selectedNodeId = this.getPageCache().get("nodeSelected");
        // This needs a node to be selected. A missing "nodeSelected" value makes Long.valueOf
        // fail.
        Long selectedNodeIdLong = Long.valueOf(selectedNodeId);
		DynamicObject selectedNode = BusinessDataServiceHelper
				.loadSingleFromCache(selectedNodeIdLong, "bcm_entitymembertree",
						"name, number, longnumber");
		Long mode = getModelId();
		
		DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject year = (DynamicObject) this.getModel().getValue("year");
		DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        String copyway = (String) returnData.get("copyway");
        InvRelationLogContext logContext = new InvRelationLogContext(mode, scenario.getLong("id"), year.getLong("id"),
                period.getLong("id"), MemberReader.findEntityMemberById(mode, selectedNodeIdLong).getBaseTreeNode().getId());
        //复制不记录持股变更日志
        InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
        invRelationLogService.logCopy(returnData);
        invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.COPY);
        Tuple tuple = InvestServiceHelper.periodCopy(returnData, selectedNode, mode, scenario.getLong("id"),
                year.getLong("id"),period.getLong("id"));

        Boolean resultStatus = (Boolean) tuple.p1;
        String header = (String) tuple.p2;
        String detail = (String) tuple.p3;
        String logStatus = "";
        // A blank header means success. Otherwise p1 false means the source period has no data.
        // Any other result shows the header and detail to the user and is logged as a failure.
        if (StringUtils.isBlank(header)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。",
                    "InvRelationSearchPlugin_28", "fi-bcm-formplugin"));
            logStatus = this.getOperationStstusSuccess();
        } else if (!resultStatus) {
            this.getView().showTipNotification(ResManager.loadKDString("所选复制自的财年期间未设置数据。",
                    "InvRelationSearchPlugin_27", "fi-bcm-formplugin"));
            logStatus = this.getOperationStstusFail();
        } else {
            this.getView().showConfirm(header, detail, MessageBoxOptions.None, ConfirmTypes.Default, null);
            logStatus = this.getOperationStstusFail();
        }
        String yearNameFrom = (String) returnData.get("yearName");
        String periodNameFrom = (String) returnData.get("periodName");
        String periodNameTo = period.getLocaleString("name").getLocaleValue();
        String yearNameTo = year.getLocaleString("name").getLocaleValue();
        String orgName = selectedNode.getLocaleString("name").getLocaleValue();

        this.writeCopyLog(copyway, yearNameFrom, periodNameFrom, periodNameTo, yearNameTo, orgName, logStatus);
		// The list is rebuilt on every outcome so the tree is repositioned.
		this.rebuildList();
	}

    private void writeCopyLog(String copyway, String yearNameFrom, String periodNameFrom, String periodNameTo,
                              String yearNameTo, String orgName, String status) {
        String from = ResManager.loadKDString("从", "InvRelationSearchPlugin_39", "fi-bcm-formplugin");
        String copyTo = ResManager.loadKDString("复制到", "InvRelationSearchPlugin_38", "fi-bcm-formplugin");
        // The log reads "[org]from <way>,<from year><from period>copy to<to year><to
        // period>,<status>".
        String log = String.format("[%s]%s%s,%s%s%s%s%s,%s", orgName, from, InvCopyWayEnum.getCopyWayEnumBy(copyway).desc(), yearNameFrom, periodNameFrom, copyTo, yearNameTo, periodNameTo, status);
        this.writeLog(getOperationCopy(), log);
    }

	@SuppressWarnings("unchecked")
	private void handleTempCache(String selectKey, String sb, int[] selectRows) {
		String json = this.getPageCache().get("tempCacheMap");
		Map<Long, String> map = null;
		if ((map = (Map<Long, String>) deSerializedBytes(json)) == null) {
			map = new HashMap<>(16);
		}
		for (int i : selectRows) {
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity" + selectKey);
			DynamicObject invrelation = entryEntity.get(i).getDynamicObject("invrelation" + selectKey);
			// Rows without a relation are skipped because the relation id is the map key.
			if (invrelation != null) {
				map.put(invrelation.getLong("id"), sb);
			}
		}
		this.getPageCache().put("tempCacheMap", toByteSerialized(map));
	}

	/**
	 * 更新value字段存储在pagecache中的真实值
	 */
	@SuppressWarnings("unchecked")
	private void refillChangeValue() {
		
		// Restores values kept in the page cache, not in the model, after the grids are rebuilt.
		String valueJson = getPageCache().get("valueCacheMap");
		String usedInvRuleJson = getPageCache().get("usedInvRuleCacheMap");
		String confirmedJson = getPageCache().get("confirmedCacheMap");
		String minValueJson = getPageCache().get("minValueCacheMap");
		Map<Long, BigDecimal> valueMap = null;
		Map<Long, BigDecimal> minValueMap = null;
		Map<Long, Boolean> usedInvRuleMap = null;
		Map<Long, Boolean> confirmedMap = null;
		if (valueJson != null) {
			valueMap = (Map<Long, BigDecimal>) deSerializedBytes(valueJson);
		}
		if (usedInvRuleJson != null) {
			usedInvRuleMap = (Map<Long, Boolean>) deSerializedBytes(usedInvRuleJson);
		}
		if (confirmedJson != null) {
			confirmedMap = (Map<Long, Boolean>) deSerializedBytes(confirmedJson);
		}
		if (minValueJson != null) {
			minValueMap = (Map<Long, BigDecimal>) deSerializedBytes(minValueJson);
		}
		// Nothing is reset or refreshed when none of the four caches exists.
		if (valueMap == null && usedInvRuleMap == null && confirmedMap == null && minValueMap == null)
			return;
		if (valueMap != null) {
			resetBigDecimal(valueMap);
		}
		if(minValueMap != null) {
			resetMinBigDecimal(minValueMap);
		}
		if (usedInvRuleMap != null) {
			resetButton(usedInvRuleMap, "isusedinvrule2");
		}
		if (confirmedMap != null) {
			resetButton(confirmedMap, "isconfirmed2");
		}
		
		// All eight entry grids are refreshed because the cached maps are not split by grid.
		getView().updateView("entryentity1");
		getView().updateView("entryentity2");
		getView().updateView("entryentity3");
		getView().updateView("entryentity4");
		getView().updateView("entryentity5");
		getView().updateView("entryentity6");
		getView().updateView("entryentity7");
		getView().updateView("entryentity8");

	}

}
