package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustSaveOperation;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.RptAdjustCheckStatusEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	public void actionSave(String spreadJson) {
		// Read before setStatus overwrites it below; createLink needs the status from before this
		// save.
		String oldStatus = getAdjustModel().getStatus();
		IPageCache pageCache = this.getPageCache();
		AdjustModel model = this.getAdjustModel();

		boolean isNewAdd = Boolean.FALSE;
		Long adjustid = null;
		// An id of 0 marks a record never saved; it gets a new global id and is logged as a new
		// save.
		if (model.getId() != 0) {
			adjustid = model.getId();
		} else {
			adjustid = GlobalIdUtil.genGlobalLongId();
			isNewAdd = Boolean.TRUE;
		}
		model.setId(adjustid);

		// 报表调整记录数据model
		DynamicObject datetmp = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
		model.setModelId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
		datetmp.set("model", model.getModelId());
		datetmp.set("adjust", adjustid);

		// 调整记录维度
		String opentype = (String) this.getFormCustomParam("opentype");
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		for (CommDimensionEntry commEntry : model.getCommDimensionEntries()) {
			if (commEntry.getMember() == null) {
				// Without a merge node on a non-RPT page the message asks for the node; otherwise
				// it names the dimension. The first missing member stops the save.
				if (this.getModel().getValue("entity") == null && type != AdjustTypeEnum.RPT) {
					this.getErrorCatcher().collectMsg(-1,
							ResManager.loadKDString("请选择合并节点", "AbstractRptAdjustDraftBasePlugin_60",
									"fi-bcm-formplugin", new Object[0]));
				} else {
					this.getErrorCatcher().collectMsg(-1,
							String.format("%1$s%2$s%3$s", ResManager.loadKDString("请选择",
									"AbstractRptAdjustDraftBasePlugin_61", "fi-bcm-formplugin", new Object[0]),
									commEntry.getDimension().getName(), ResManager.loadKDString("成员",
											"AbstractRptAdjustDraftBasePlugin_62", "fi-bcm-formplugin", new Object[0])));
				}
				this.getErrorCatcher().throwError();
				return;
			}
			if (commEntry.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
				model.setYearId(commEntry.getMember().getId());
				datetmp.set("year", model.getYearId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
				model.setPeriodId(commEntry.getMember().getId());
				datetmp.set("period", model.getPeriodId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.SCENARIO.getNumber())) {
				model.setScenarioId(commEntry.getMember().getId());
				datetmp.set("scenario", model.getScenarioId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
				model.setAudittrail(commEntry.getMember().getId());
				datetmp.set("audittrail", model.getAudittrail());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
				// The model keeps the process number, but the data row stores its id.
				model.setProcess(commEntry.getMember().getNumber());
				datetmp.set("process", commEntry.getMember().getId());
			} else if (commEntry.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
				datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
						commEntry.getMember().getId());
			} else if (commEntry.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
				String field = getFiledNameByNumber(model.getModelId(), commEntry.getDimension().getNumber());
				datetmp.set(field, commEntry.getMember().getId());
			} else {
				datetmp.set(commEntry.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
						commEntry.getMember().getId());
			}
		}

		// 调整记录基本属性
		model.setNumber((String) this.getModel().getValue("number").toString());
		model.setName((String) this.getModel().getValue("name").toString());
		model.setBalancetype(Integer.parseInt(this.getModel().getValue("balancetype").toString()));
		model.setJournaltype(Integer.parseInt(this.getModel().getValue("journaltype").toString()));
		model.setInputMode(this.getModel().getValue("inputmode").toString());
		model.setDescription(this.getModel().getValue("description").toString());

		// 用户选择状态为【暂存】的记录不进入提交流程。
		RptAdjustStatusEnum saveStatus = RptAdjustStatusEnum.getStatusByNumber(pageCache.get("saveStatus"));
		model.setStatus(saveStatus.status());
		// Modifier and modify time are set only when not committing.
		if (!RptAdjustStatusEnum.COMMIT.status().equals(saveStatus.status())) {
			model.setModifierId(this.getUserId());
			model.setModifyTime(this.getCurrentSysTime());
		}
		model.setCheckStatus(RptAdjustCheckStatusEnum.NOTCHECKED.getStatus());
		model.setIsContinuous("");
		// Missing linkcreatetype defaults to automatic creation.
		String linkcreatetype = null == this.getValue("linkcreatetype") ? AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus() : this.getValue("linkcreatetype").toString();
		model.setLinkCreateType(linkcreatetype);

		model.setBussnesstype((String) this.getModel().getValue("bussnesstype").toString());
		model.setUpdatecycle((String) this.getModel().getValue("updatecycle").toString());
		model.setEntrySource((String) this.getModel().getValue("entrysource"));

		List<DynamicObject> datalist = null;
		if (!this.isMultiCurrencySave()) {
			// 调整分录列表
			datalist = this.getData2Save(datetmp);

		} else {
			List<DimMember> multipleCurrency = this.getMultipleCurrency(false);
			Map<String, Integer> muitlCurrencyIndexMap = this.getMuitlCurrencyIndexMap();
			datalist = this.getMultiCurrencyDataList(datetmp, multipleCurrency, muitlCurrencyIndexMap);
		}

		if (!isLinkPage()) {
			// 模型数据、spread配置信息
			model.setData(this.getSpreadModelSerial());
			model.setSpreadJson(spreadJson);
		}

		// 给分录维度列表设置默认分录id
		model.getSpreadDimensionEntries().forEach(entry -> entry.setId(0L));
		model.getCommDimensionEntries().forEach(entry -> entry.setId(0L));
		DynamicObject t = model.genDynamicObject();

		// 给记录id赋值
		t.set("id", adjustid);
		DynamicObject adjust = null;
		// A failed load is ignored and leaves adjust null, so nothing is carried over from a
		// stored record.
		try {
			adjust = BusinessDataServiceHelper.loadSingle(adjustid, "bcm_rptadjust");
		} catch (Exception ignored) {
		}
		// Errors collected while building the data rows stop the save before any database write;
		// the cached model goes back to TEMPSAVE so the page stays editable.
		if (this.getErrorCatcher().needThrow()) {
			this.getAdjustModel().setStatus(RptAdjustStatusEnum.TEMPSAVE.status());
			this.cacheAdjustModel(this.getAdjustModel());
			this.setEnable();
			this.setVisible();
			this.afterCollectError();
			return;
		}
		// Header delete, data-row delete, header save, permission save, data save and linkage
		// mapping share one transaction; any exception marks it for rollback and is rethrown as
		// KDBizException, keeping a KDBizException message as is and turning other exceptions into
		// their full text.
		try (TXHandle tx = TX.required()) {
			try {
				//报表调整：校验记录 对应字段的保存处理
				dealCheckRecordEntryList();
				long linkagelinksourceId = 0;
				// Fields the page does not edit (extend, extendfrom, entrysource, allshareorg,
				// share entries) are copied from the stored record, since the delete below would
				// otherwise drop them. sourcetype is kept only when it is in
				// NOCHANGESOURCETYPESET; otherwise it becomes MANUAL.
				if (null != adjust) {
					linkagelinksourceId = adjust.getLong("linkagelinksource");
					t.set("extend", adjust.get("extend"));
					t.set("extendfrom", adjust.get("extendfrom"));
					t.set("entrysource", adjust.get("entrysource"));
					t.set("allshareorg", adjust.get("allshareorg"));
					if (AdjustSaveOperation.NOCHANGESOURCETYPESET.contains(adjust.getInt("sourcetype"))) {
						t.set("sourcetype", adjust.get("sourcetype"));
					} else {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					DynamicObjectCollection shareEntry = adjust.getDynamicObjectCollection("shareentry");
					DynamicObjectCollection newEntry = t.getDynamicObjectCollection("shareentry");
					shareEntry.forEach(shareItem -> {
						DynamicObject addNew = newEntry.addNew();
						addNew.set("shareorg", shareItem.get("shareorg.id"));
						addNew.set("shareadjust", shareItem.get("shareadjust.id"));
					});
				}
				t.set("templatecatalog", this.getModel().getValue("templatecatalog_id"));
				QFBuilder qf = new QFBuilder();
				qf.add("model", "=", model.getModelId());
				qf.add("adjust", "=", adjustid);
				// On the link page only data rows with entrysource 2, 4 or 6 are deleted;
				// otherwise only the sources listed by EntrySourceEnum are deleted.
				if (this.isLinkPage()) {
					t.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
					qf.add("entrysource", "in", new String[]{"2", "4", "6"});
				} else {
					if (t.get("sourcetype") == null) {
						t.set("sourcetype", ElimRptAdjSourceTypeEnum.MANUAL.getValue());
					}
					qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
				}
				// 删除调整分录
				DeleteServiceHelper.delete(t.getDataEntityType(),
						new Object[]{adjustid});
				DeleteServiceHelper.delete("bcm_rptadjustdata",
						qf.toArray());

				SaveServiceHelper.save(t.getDataEntityType(), new DynamicObject[]{t});
				// Permission is set after the header save and saved with a permission log.
				t.set("permission", getModel().getValue("permclass"));
				PermClassEntityHelper.savePermClassAndLog(t, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.PermCLASS_RPT_ADJUST, "permission");
				if (datalist != null && datalist.size() > 0) {
					SaveServiceHelper.save(datetmp.getDataEntityType(), datalist.toArray());
				}
				// 写操作日志
				if (isNewAdd) {
					this.writeOperationLogForConsole(ResManager.loadKDString("新增保存",
							"AbstractRptAdjustDraftBasePlugin_64", "fi-bcm-formplugin", new Object[0]), true);
				}
				// 联动映射业务
				Map<Long, Long> sourceId2LinkageIdMap = LinkageMappingService.newObject(t, EntrySourceEnum.MANUALLINKAGECREATE).resetHistoryLinkageAdjustData();
				// Only the first map entry is read; an empty map throws here and rolls back the
				// transaction.
				long newSourceid = sourceId2LinkageIdMap.keySet().stream().findFirst().get();
				long newLinkid = sourceId2LinkageIdMap.values().stream().findFirst().get();
				if (this.isLinkPage()) {
					if (this.isCM017()) {
						// On a CM017 link page a link id of 0 means the source and linkage records
						// no longer match, so the save aborts and rolls back.
						if (newLinkid == 0) {
							throw new KDBizException(
									ResManager.loadKDString("源分录和联动分录关系发生变化，请重新进入。",
											"AbstractRptAdjustDraftBasePlugin_66", "fi-bcm-formplugin", new Object[0]));
						}
						model.setId(newLinkid);
						model.setLinkagelinksourceId(newSourceid);
						// 设置联动分录的审计线维度
						QFBuilder linkageTournalQF = new QFBuilder();
						linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
						linkageTournalQF.and("number", "=", "LinkageJournal");
						DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id",
								linkageTournalQF.toArray());
						// With a LinkageJournal audit trail member in this model, the linkage
						// record takes that member. Without it, the linkage record takes the
						// page's audit trail and the model takes the source record's.
						if (atDy != null) {
							DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
							linkAdjust.set("audittrail", atDy);
							SaveServiceHelper.update(linkAdjust);
							// 替换联动模型的对应值信息
							model.setAudittrail(atDy.getLong("id"));
						} else {
							DynamicObject linkAdjust = BusinessDataServiceHelper.loadSingle(newLinkid, "bcm_rptadjust");
							DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid, "bcm_rptadjust");
							linkAdjust.set("audittrail", model.getAudittrail());
							SaveServiceHelper.update(linkAdjust);
							model.setAudittrail(sourceAdjust.getLong("audittrail.id"));
						}
					} else {
						model.setId(newSourceid);
						model.setLinkagelinksourceId(0);
						// The header is reloaded from the source record only when the stored
						// record pointed at a linkage source; the spread dimension entries are
						// then put back from sdes.
						if (linkagelinksourceId != 0) {
							DynamicObject sourceAdjust = BusinessDataServiceHelper.loadSingle(newSourceid,
									"bcm_rptadjust");
							List<SpreadDimensionEntry> sdes = model.getSpreadDimensionEntries();
							model.getSpreadDimensionEntries().clear();
							model.loadDynaObj2Model(sourceAdjust);
							model.getSpreadDimensionEntries().clear();
							model.getSpreadDimensionEntries().addAll(sdes);
						}
						// Later status updates must target the source record, not the linkage
						// record.
						adjustid = newSourceid;
					}
				} else {
					model.setId(newSourceid);
					model.setLinkagelinksourceId(newLinkid);
					if(!this.isCM017()) {
						// createLink may change saveStatus, which decides commit, save or
						// temp-save below.
						saveStatus = createLink(oldStatus, saveStatus, newSourceid, pageCache, model, t);
					}
				}
				this.removeCache("showNumber");
			} catch (Exception ex) {
				//主动标记事务回滚
				tx.markRollback();
				throw new KDBizException(ex instanceof KDBizException ? ex.getMessage() : ThrowableHelper.toString(ex));
			}
		}
		// 保存后-保存历史
		AdjustmentServiceHelper.saveContinueHistory(Lists.newArrayList(t));
		Map<String, String> checkResultMap;
		// 调整记录保存后校验
		RptAdjustCheckStatusEnum checkStatus = RptAdjustCheckStatusEnum.NOTCHECKED;
		if (RptAdjustStatusEnum.TEMPSAVE != saveStatus) {
			checkResultMap = null;
			if (checkResultMap != null) {
				if ("false".equals(checkResultMap.get("isPass"))) {
					checkStatus = RptAdjustCheckStatusEnum.FAIL;
					getView().showMessage(
							ResManager.loadKDString("勾稽检查不通过，请点击“展示详情”", "AbstractRptAdjustDraftBasePlugin_67",
									"fi-bcm-formplugin", new Object[0]),
							(String) checkResultMap.get("msg"), MessageTypes.Default);
				} else if (checkResultMap.get("msg").length() > 0) {
					checkStatus = RptAdjustCheckStatusEnum.FAILCANCOMMIT;
					getView().showMessage(
							ResManager.loadKDString("勾稽检查不通过但可提交，请点击“展示详情”",
									"AbstractRptAdjustDraftBasePlugin_68", "fi-bcm-formplugin", new Object[0]),
							(String) checkResultMap.get("msg"), MessageTypes.Default);
				} else {
					checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
				}
			} else {
				checkStatus = RptAdjustCheckStatusEnum.SUCCESS;
			}
		}
		// A commit is downgraded to SAVE only when the check status is FAIL.
		if (RptAdjustStatusEnum.COMMIT == saveStatus && RptAdjustCheckStatusEnum.FAIL == checkStatus) {
			// 勾稽检查不通过 则不能提交 调整记录状态置为保存
			saveStatus = RptAdjustStatusEnum.SAVE;
		}
		if (RptAdjustStatusEnum.COMMIT == saveStatus) {
			this.actionSubmit(checkStatus);
		} else {
			// 保存或暂存，暂存不执行勾稽检查
			if (RptAdjustStatusEnum.SAVE == saveStatus) {
				model.setCheckStatus(checkStatus.getStatus());
				DynamicObject one = getRptAdjustById(adjustid);
				one.set("status", RptAdjustStatusEnum.SAVE.status());
				one.set("checkstatus", checkStatus.getStatus());
				SaveServiceHelper.save(new DynamicObject[]{one});
			}
			model.setStatus(saveStatus.status());
			// New records were already logged inside the transaction.
			if (!isNewAdd) {
				writeOperationLogForConsole(RptAdjustStatusEnum.SAVE.text(), true);
			}
			if ("true".equals(pageCache.get("isSuccess"))) {
				getView().showSuccessNotification(
						saveStatus.text().concat(ResManager.loadKDString("成功。", "AbstractRptAdjustDraftBasePlugin_69",
								"fi-bcm-formplugin", new Object[0])));
			}

		}
		this.setDisplayContent(saveStatus.text());

		this.cacheTrueOrFalseFlag("close_window", true);
		this.cacheAdjustModel(model);

		// 设置审计数据不能编辑
		lockAuditedSheet();

		this.setEnable();
		this.resetMoney();
		this.setTitle();
		this.setModifyStatus(false);

		// Errors collected after the save are thrown only after the data is committed and the page
		// refreshed.
		this.getErrorCatcher().throwError();

		if (this.isAddNew()) {
			// Mutex control
			String number = this.getAdjustModel().getModelId() + this.getAdjustModel().getNumber();
			MutexServiceHelper.request(number, "bcm_rptadjust",
					ResManager.loadKDString("修改", "AbstractRptAdjustDraftBasePlugin_21", "fi-bcm-formplugin", new Object[0]));
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
		}
		// 回收缓存
		this.destory();
	}


}
