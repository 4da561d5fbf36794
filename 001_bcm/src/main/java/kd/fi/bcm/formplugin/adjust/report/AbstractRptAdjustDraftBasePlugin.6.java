package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Draft form plugin for report adjustments. It saves the sheet as a temporary adjustment without
 * running validation.
 */
public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener,IAfterEventHandle {

	public void setVisible() {

	}
	

	public void actionTempSave(String spreadJson) {
		AdjustModel model = getAdjustModel();
		// An id of 0 marks an adjustment that has never been saved. It gets a global id here so
		// that the header and every data row written below share the same adjust key.
		if (model.getId() == 0) {
			model.setId(GlobalIdUtil.genGlobalLongId());
		}
		long adjustid = model.getId();
		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);

		String opentype = (String) this.getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		// The first common dimension with no member stops the whole temporary save before anything
		// is written. Only one message is collected.
		for (CommDimensionEntry com : model.getCommDimensionEntries()) {
			if (com.getMember() == null) {
				// For types other than RPT, a missing entity is reported as a missing merge node.
				if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					this.getErrorCatcher().collectMsg(-1, ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60", "fi-bcm-formplugin", new Object[0]));
				} else {
					this.getErrorCatcher().collectMsg(-1,
							String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择", "AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
									com.getDimension().getName(), ResManager.loadKDString("成员", "AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
				}
				this.afterCollectError();
				return;
			}
			// 把属于报表维度的收集起来
			if (com.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(com.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(com.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(com.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(com.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			} else if (com.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				// The process member's number goes on the model, but its id goes on the data row.
				model.setProcess(com.getMember().getNumber());
				datetmp.set("process", com.getMember().getId());
			} else if(com.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
			}
			else if (com.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
				String field = getFiledNameByNumber(model.getModelId(), com.getDimension().getNumber());
				datetmp.set(field, com.getMember().getId());
			} else {
				datetmp.set(com.getDimension().getNumber().toLowerCase(Locale.ENGLISH), com.getMember().getId());
			}
		}
		model.setNumber(this.getModel().getValue("number").toString());
		model.setName(this.getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(this.getModel().getValue("journaltype").toString()));
		model.setInputMode(this.getModel().getValue("inputmode").toString());
		model.setDescription(this.getModel().getValue("description").toString());
		model.setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus()); // 未校验
		model.setIsContinuous("");
		model.setBussnesstype(getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle(getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) this.getModel().getValue("entrysource"));
		// Entry ids are reset to 0 so the regenerated dimension entries are saved as new rows once
		// the old header is deleted.
		model.getSpreadDimensionEntries().forEach(p -> p.setId(0L));
		model.getCommDimensionEntries().forEach(p -> p.setId(0L));
		model.setMultiplecurrency("0");
		if (!isLinkPage()) {
			model.setData(getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		} // 引用页面不缓存表格数据
		// 缓存adjustModel
		cacheAdjustModel(model);

		// The rows are read from the sheet before the transaction opens, and no check is run on
		// them.
		List<DynamicObject> datalist = getData2SaveNoCheck(datetmp);
		DynamicObject t = model.genDynamicObject();
		boolean isExist = QueryServiceHelper.exists("bcm_rptadjust", adjustid);
		DynamicObject adjust = isExist ? BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust") : null;
		try ( TXHandle tx = TX.required()){
			try {
				// The header is rebuilt from the model, so fields the form does not edit are
				// copied over from the stored record. Without this copy, the delete and save below
				// would lose them, including the share entries.
				if (adjust != null) {
					dealCheckRecordEntryList();
					t.set("iscontinuous", adjust.get("iscontinuous"));
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("sourcetype", adjust.get("sourcetype"));
					t.set("entrysource", adjust.get("entrysource")); // 条目来源
					t.set("allshareorg", adjust.get("allshareorg")); // 被共享组织
					t.set("linkagelinksource", adjust.getLong("linkagelinksource")); // 联动连接来源
					DynamicObjectCollection shareEntry = (DynamicObjectCollection) adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(s -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", s.get("shareorg.id"));
						addNew.set("shareadjust", s.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", getModel().getValue("templatecatalog_id"));
				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				// On a link page, only rows whose entry source is 2, 4 or 6 are deleted. Otherwise
				// every source in EntrySourceEnum is cleared, so a save from a link page leaves
				// rows from other sources in place.
				if (isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					// 条目来源：联动
					qf.add("entrysource", "in", new String[] { "2", "4", "6" });
				} else {
					// An existing source type is kept. Manual is only the default for a new
					// header.
					if (null == t.get("sourcetype")) {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
				}
				// The header and its data rows are deleted and then saved again inside one
				// transaction. Any exception marks the transaction for rollback, so the earlier
				// records come back.
				DeleteServiceHelper.delete(t.getDataEntityType(), new Object[] { adjustid });

				DeleteServiceHelper.delete("bcm_rptadjustdata", qf.toArray());

				// 调整分录
				setModifyStatus(false);
				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[] { t });
				// The permission class is saved only after the header has been saved.
				t.set("permission", getModel().getValue("permclass"));
				// 保存权限
				PermClassEntityHelper.savePermClassAndLog(t, Long.valueOf(getModelId()), getBizAppId(),
						DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST,
						"permission");
				if (datalist != null && datalist.size() > 0) {
					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
				}
				removeCache("showNumber");
			} catch (Exception e) {
				tx.markRollback();
				// The cause is rethrown as its full text in a KDBizException, so the success
				// notice below is shown only after a clean commit.
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		
		this.setModifyStatus(false);
		getView().showSuccessNotification(
			ResManager.loadKDString("暂存成功。", "AbstractRptAdjustDraftBasePlugin_63", "fi-bcm-formplugin", new Object[0]));
	}
	
	/**
	 * 由表格各行生成调整分录，不做校验
	 * @param datetmp
	 */
	private List<DynamicObject> getData2SaveNoCheck(DynamicObject datetmp) {
		Map<String, Integer> indexmap = createOrGetIndexMap();
		int indexSeq = indexmap.get("dseq");
		int indexEntryRowType = indexmap.get("entryrowtype");
		int indexEntrySource = indexmap.get("entrysource");
		List<DynamicObject> datalist = new ArrayList<>();
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRow = effectiveSheet.getMaxRowCount();
		AdjustModel model = this.getAdjustModel();
		// Rows are scanned from 1 up to and including the sheet's max row count.
		for (int row = 1; row <= maxRow; row++) {
			if(this.isEmptyRow(row))
				continue;
			if(this.isSeparateRow(effectiveSheet, row))
				continue;
			// Empty entry-source and row-type cells count as "0" in the link-page filter below.
			String entrySource = effectiveSheet.getCell(row, indexEntrySource).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntrySource).getValue().toString();
			String entryRowType = effectiveSheet.getCell(row, indexEntryRowType).getValue() == null ? "0"
					: effectiveSheet.getCell(row, indexEntryRowType).getValue().toString();
			// 引用页面只保留无序号、序号含"-"或行类型为2且来源为4的行
			if (this.isLinkPage() && effectiveSheet.getCell(row, indexSeq).getValue() != null
					&& !effectiveSheet.getCell(row, indexSeq).getValue().toString().contains("-")
					&& !("2".equals(entryRowType) && "4".equals(entrySource))) {
				continue;
			}
			Cell cell = null;
			DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
			copyDyObject(datetmp, newDy);
			boolean isUse = true;
			for (SpreadDimensionEntry sp : this.getAdjustModel().getSpreadDimensionEntries()) {
				String sign = sp.getDimension().getMemberEntityNumber();
				int col = indexmap.get(sp.getDimension().getNumber());
				cell = effectiveSheet.getCell(row, col);
				// A dimension cell holding "=" or "--" drops the whole row. The dimension loop
				// stops at that cell, and nothing from the row is saved.
				if (cell.getValue() != null && !kd.bos.util.StringUtils.isEmpty(cell.getValue().toString())
						&& (cell.getValue().toString().contains("=") || cell.getValue().toString().contains("--"))) {
					isUse = false;
					break;
				}
				// A dimension cell with no member leaves that field unset, but the row is still
				// kept.
				if(cell.getMemberFromUserObject() == null) {
					continue; //单元格没有成员
				}
				IDimMember mem = cell.getMemberFromUserObject().get(0);
				Long memId = (Long) cell.getUserObject("membid");
				if ("bcm_userdefinedmembertree".equals(sign))
					newDy.set(sp.getDimension().getFieldmapped(), memId);
				else if ("bcm_entitymembertree".equals(sign)) {
					//分录维度要存储数字
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);
					//合并节点
					Integer mergeNode = indexmap.get("bcm_mergenode");
					if(mergeNode != null) {
						Cell mergeCell = getEffectiveSheet().getCell(row, mergeNode);
						newDy.set("merge", mergeCell.getUserObject("membid"));
					}else {
						newDy.set("merge", getAdjustModel().getMergeId());
					}
				} else
					newDy.set(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH), memId);

				// 处理过程维度，可多选
				if ("bcm_processmembertree".equals(sign)) {
					if (kd.bos.util.StringUtils.isEmpty(model.getProcess()))
						model.setProcess(mem.getNumber());
					else {
						if (!model.getProcess().contains(mem.getNumber()))
							model.setProcess(model.getProcess() + ";" + mem.getNumber());
					}
				}
			}
			if (isUse) {
				Map<String, Object> defaultCurrMap = getDefaultCurrByRowIndex(row);
				// 行维度的币别
				String currid = resloveRowCurrency(row, defaultCurrMap.get("number").toString()).p1;
				newDy.set(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH),
						kd.bos.util.StringUtils.isEmpty(currid) ? defaultCurrMap.get("id") : currid);
				newDy.set("isdefaultcurrency", "1"); 
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforedebit"));
				newDy.set("cvtbeforedebit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforecredit"));
				newDy.set("cvtbeforecredit", cell.getValue() == null ? 0 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("cvtbeforesummoney"));
				newDy.set("cvtbeforesummoney", cell.getValue() == null ? 0 : cell.getValue());
				dealDefaultCurrencyAmountAndRate(indexmap, effectiveSheet, newDy, row);
				cell = effectiveSheet.getCell(row, indexmap.get("dseq"));
				newDy.set("dseq", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("description"));
				newDy.set("description", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("groupnum"));
				Map<String, Object> adjustDataFromGroupNumCell = AdjustModelUtil.getAdjustDataFromGroupNumCell(cell);
				if(adjustDataFromGroupNumCell != null) {
                    // When the group-number cell carries a non-zero id, the row reuses it instead
                    // of getting a new id.
                    final long id = (long)adjustDataFromGroupNumCell.getOrDefault("id", 0L);
                    if(id != 0L) {
                        newDy.set("id", id);
                    }
                }
				newDy.set("groupnum", cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entrysource"));
				// An empty entry source becomes 4 on a link page and 3 otherwise.
				newDy.set("entrysource", cell.getValue() == null ? isLinkPage() ? 4 : 3 : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("entryrowtype"));
				newDy.set("entryrowtype", cell.getValue() == null ? null : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("ischanged"));
				newDy.set("ischanged", cell.getValue() == null ? "0" : cell.getValue());
				cell = effectiveSheet.getCell(row, indexmap.get("linksource"));
				newDy.set("linksource", cell.getValue() == null ? 0L : cell.getValue());
				AdjustOperationHelper.fillAdjustDataOfOlapOrg(MemberReader.findModelNumberById(Long.valueOf(model.getModelId())), adjust.getProcess(), newDy);
				// 去除公司变量
				AdjustOperationHelper.transformMyCompanyVars(MemberReader.findModelNumberById(model.getModelId()), newDy);
				datalist.add(newDy);
			}
		}
		return datalist;
	}
	
}
