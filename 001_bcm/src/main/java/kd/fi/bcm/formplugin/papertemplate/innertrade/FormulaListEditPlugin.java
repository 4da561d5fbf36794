/*
 * Backs a dialog that lists a paper template's trade fields in an entry grid, where each row holds
 * a formula, a formula name, a description, an execution order and a merge flag. beforeBindData
 * deserializes the field list from the "paperTemplateField" custom parameter, and packageData
 * turns it into rows, locking special and dimension fields. Edits arrive from direct grid changes,
 * from the modal formula editor, or from the import dialog; each path sets an is_modify flag kept
 * in the page cache. Confirm lays the grid values back over a freshly deserialized field list,
 * matching by field id, and returns it with the flag to the parent as serialized bytes. Row
 * indexes of dimension fields are cached as JSON under DIM_INDEX_SET so that later unlocking never
 * re-enables their formula cell.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.formula.expr.NameExpr;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * 交易字段公式配置界面插件
 *
 */
public class FormulaListEditPlugin extends AbstractBaseFormPlugin implements SubPage, DynamicPage {
	
	private static final String ENTRY_ENTITY = "entryentity";	
	private static final String KEY_FORMULA = "formula";
	private static final String KEY_FORMULANAME = "formula_name";
	private static final String KEY_FORMULA_DES = "formulades";
	private static final String KEY_NAME = "name";
	private static final String KEY_IS_MERGE = "ismerge";
	private static final String BTN_CONFIRM = "confirm";
	/**
	 * Serves both as the page-cache key of the modified flag and as the key of that flag in the
	 * map returned to the parent.
	 */
	private static final String IS_MODIFY = "is_modify";
	/**
	 * Page-cache key for a JSON set of grid row indexes whose formula cell must stay locked; only
	 * packageData writes it, and lockCurrentRowFormulaEdit reads it.
	 */
	public static final String DIM_INDEX_SET ="DIM_INDEX_SET";
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Rows are cleared before the rebuild; packageData deletes the entry data again itself.
		entryEntity.clear();
		//自定义参数取出序列化的字段id：公式，合并标志等
		List<PaperTemplateFieldEntry> fieldList=(List<PaperTemplateFieldEntry>) ObjectSerialUtil.deSerializedBytes(getFormCustomParam("paperTemplateField")); //查询字段
		packageData(fieldList);
		// Resets the cached flag so that Confirm reports no change until the user edits something.
		setModified(false);//打开公式编辑窗口，还未修改
		this.getView().updateView(ENTRY_ENTITY);

	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_FORMULANAME,BTN_CONFIRM);
		this.addItemClickListeners("toolbarap", "btn_export","btn_import");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if (Objects.equals(key, KEY_FORMULANAME)) {
			// Only the first selected row is used, and with no selection no editor opens.
			int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
			if (ArrayUtils.isEmpty(selectRows)) {
				return;
			}
			int selectRow = selectRows[0];
			String formula = (String) this.getModel().getValue(KEY_FORMULA,selectRow);
			Long fieldId = (Long) this.getModel().getValue("id",selectRow); //交易字段id
			String formulaName = (String) this.getModel().getValue(KEY_FORMULANAME,selectRow);
			String fieldName = (String) this.getModel().getValue("fieldname",selectRow); //交易字段

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setCaption(String.format(ResManager.loadKDString("交易抵销公式编辑-%s", "FormulaListEditPlugin_3", "fi-bcm-formplugin"),fieldName));
			formShowParameter.setFormId("bcm_intrformula");
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdFromParam());
			formShowParameter.setCustomParam(KEY_FORMULA, formula);
			formShowParameter.setCustomParam(KEY_FORMULANAME, formulaName);
			formShowParameter.setCustomParam("templateid", getFormCustomParam("templateid"));
			formShowParameter.setCustomParam("fieldId", fieldId);
			formShowParameter.setCustomParam("seller",getFormCustomParam("seller"));
			formShowParameter.setCustomParam("purchaser",getFormCustomParam("purchaser"));
			formShowParameter.setCustomParam("mergenode",getFormCustomParam("mergenode"));
			formShowParameter.setCustomParam("usage",getFormCustomParam("usage"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The callback id is the formula_name key, which closedCallBack matches in order to
			// write the editor's result into the still-selected row.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
			getView().showForm(formShowParameter);
		} else if (Objects.equals(key, BTN_CONFIRM)) {
			Map<String,Object> returnData=new HashMap<String,Object>(16);
			// The list comes from the serialized parameter with grid values laid over it, so
			// fields that have no grid row go back unchanged.
			List<PaperTemplateFieldEntry> fieldList=getPaperTemplateFieldEntries();
			returnData.put(KEY_FORMULA, fieldList);
			returnData.put(IS_MODIFY, isModified());
			// The parent gets one byte array of a map with "formula" holding the field list and
			// "is_modify" holding a boolean, and must deserialize it with ObjectSerialUtil.
			this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(returnData));
			this.getView().close();
		}
	}

	/**
	 * Deserializes the original parameter on each call, so the returned entries are new objects
	 * and only grid rows carry edits between calls. For example, a field with id 5 and a grid row
	 * with id 5 and executeseq 3 comes back with execute sequence 3.
	 */
	private List<PaperTemplateFieldEntry> getPaperTemplateFieldEntries() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		List<PaperTemplateFieldEntry> fieldList=(List<PaperTemplateFieldEntry>) ObjectSerialUtil.deSerializedBytes(getFormCustomParam("paperTemplateField"));
		// Duplicate row ids keep the later row. A field with no row of its id, such as one skipped
		// in packageData because it had no match, keeps its serialized values.
		Map<Long, DynamicObject> entityMap = entryEntity.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity(), (o1, o2) -> o2));
		for (PaperTemplateFieldEntry field:fieldList) {
			Long id = field.getFieldId();
			DynamicObject entity = entityMap.get(id);
			if (entity == null) {
				continue;
			}
			field.setExecuteSeq(entity.getInt("executeseq"));
			field.setFormula(entity.getString("formula"));
			field.setFormulaName(entity.getString("formula_name"));
			field.setFormulaDes(entity.getString("formulades"));
			field.setIsMerge(entity.getBoolean("ismerge"));
		}
		return fieldList;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// The row is taken from the grid selection, not from the change set, so a change with
		// nothing selected is ignored entirely.
		int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];
		// 清空交易公式
		if (Objects.equals(propName, KEY_FORMULANAME)) {
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			// Blanking the visible formula name also drops the stored formula of that row.
			if (StringUtils.isBlank(newValue)) {
				this.getModel().setValue(KEY_FORMULA, null, selectRow);
				setModified(true);// 清空公式，公式已经修改
			}
		} else if (Objects.equals(propName, KEY_IS_MERGE)) {
			// 判断当前行是否有公式
			boolean isMerge = (Boolean) e.getChangeSet()[0].getNewValue();
			if (isMerge) {
				Object value = this.getModel().getValue(KEY_FORMULA, selectRow);
				// Only an exactly empty string skips the prompt; any other value, null included,
				// raises a Yes/No confirm whose answer reaches confirmCallBack under
				// "clear_formula".
				if (!"".equals(value)) {
					this.getView().showConfirm(
							ResManager.loadKDString("设置合并成员将清除已设置的公式。",
									"FormulaListEditPlugin_1", "fi-bcm-formplugin"),
							MessageBoxOptions.YesNo, // 按钮：是，否
							new ConfirmCallBackListener("clear_formula", this));
				}else {
					lockCurrentRowFormulaEdit(true);
				}
			} else {
				// Unchecking merge re-enables the formula cell, except on rows listed under
				// DIM_INDEX_SET.
				lockCurrentRowFormulaEdit(false);
			}
		}else {
			// Merge and formula-name changes never reach this branch, so checking merge on a row
			// without a formula leaves the flag as it was.
			setModified(true);// 列表值已经修改
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Compared as the string "true"; a disabled Confirm means the dialog can close without
		// returning data to the parent.
		if (Objects.equals(getFormCustomParam("noModify"), "true")) {
			this.getView().setEnable(false, BTN_CONFIRM);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		if ("clear_formula".equals(key)) {
			// Yes clears and locks the formula and counts as a change; No sets the merge checkbox
			// back to false on the selected row.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// 清除公式
				clearCurrentRowFormula();
				// 锁定公式编辑器
				lockCurrentRowFormulaEdit(true);
				setModified(true);
			} else {
				// 取消合并成员的选中状态
				setCurrentRowMerge(false);
			}
		}
	}

	private void clearCurrentRowFormula() {
		int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];
		// Both the stored formula and its display name are nulled on the first selected row only.
		this.getModel().setValue(KEY_FORMULA, null, selectRow);
		this.getModel().setValue(KEY_FORMULANAME, null, selectRow);
	}

	private void setCurrentRowMerge(boolean isMerge) {
		int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];
		this.getModel().setValue(KEY_IS_MERGE, isMerge, selectRow);
	}

	private void lockCurrentRowFormulaEdit(boolean isLock) {
		int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];
		//指标维度无需放开
		String dimIndexSetString = getPageCache().get(DIM_INDEX_SET);
		if (StringUtils.isNotBlank(dimIndexSetString)) {
			// The cached set holds row indexes written by packageData; a row in it keeps its
			// formula cell disabled whether the call locks or unlocks.
			Set<Integer> dimIndexSet = SerializationUtils.fromJsonString(dimIndexSetString, Set.class);
			if (dimIndexSet.contains(selectRow)) {
				return;
			}
		}
		// Enables the formula-name cell when isLock is false and disables it when true.
		this.getView().setEnable(!isLock, selectRow, KEY_FORMULANAME);
	}

	/** 接收公式编辑界面与公式导入界面的返回数据 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if (Objects.equals(actionId, KEY_FORMULANAME)) {
			int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
			if (selectRows.length < 1) {
				return;
			}
			int selectRow = selectRows[0];
			// A null map means the editor closed without returning anything, and then the row and
			// the flag stay unchanged.
			Map<String, String> returnData = (HashMap<String, String>) evt.getReturnData();
			if (Objects.nonNull(returnData)) {
				this.getModel().setValue(actionId, returnData.get(KEY_NAME), selectRow);// 显示公式名称
				this.getModel().setValue(KEY_FORMULA, returnData.get(KEY_FORMULA), selectRow);// 公式
				setModified(true);
			}
		} else if ("intrformulaimport_close".equals(actionId)) {
			List<Map<String,Object>> result = (List<Map<String,Object>>)evt.getReturnData();
			// A null or empty import result leaves the grid and the flag unchanged.
			if(result !=null && result.size()>0) {
				List<PaperTemplateFieldEntry> fieldList = updateFieldListByImportData(result);
				// The updated list replaces every grid row through packageData.
				packageData(fieldList);
				setModified(true);
			}
		}
	}
	
	//更新列表中字段的公式
	private List<PaperTemplateFieldEntry> updateFieldListByImportData(List<Map<String, Object>> result) {
		// Starts from the current grid values, so edits not yet confirmed survive the import.
		List<PaperTemplateFieldEntry> fieldList=getPaperTemplateFieldEntries();
		List<IntrField> extFieldInfo = ExtDimHelper.getTmpFieldByExtModelId((Long)getFormCustomParam("mergenode"));
		Map<String, IntrField> extFieldMap = extFieldInfo.stream().collect(Collectors.toMap(k->k.getNumber(),v->v,(v1,v2)->v1));
		// Import rows are keyed by "modelfield.number"; when two rows share a number the first one
		// wins, and the same holds for duplicate field numbers in the map above.
		Map<String,Map<String, Object>>importDataMap = result.stream().collect(Collectors.toMap(k->(String)k.get("modelfield.number"),v->v,(v1,v2)->v1));
		importDataMap.forEach((fieldNum,v) -> {
			// The chain is import number → merge-node field → its ExtFieldRefId → the template
			// field with that id; numbers that match nothing are skipped silently.
			IntrField intrField = extFieldMap.get(fieldNum);
			if(intrField!=null) {
				Optional<PaperTemplateFieldEntry>fieldEntry=fieldList.stream().filter(e -> e.getFieldId().equals(intrField.getExtFieldRefId())).findAny();
				fieldEntry.ifPresent(field-> {
					// A failed check throws before packageData runs, so the grid and the modified
					// flag stay as they were.
					validateFormula(v);
					int seq = 1;
					// Worked cases: "2.0" parses to 2, "abc" falls back to 1, a missing key gives
					// "1", and a key present with a null value gives the string "null", which also
					// falls back to 1.
					String executeseq = v.getOrDefault("executeseq", "1")+"";
					if(!StringUtils.isEmpty(executeseq) && NumberUtils.isNumber(executeseq)) {
						seq = new BigDecimal(executeseq).intValue();
					}
					field.setExecuteSeq(seq);
					// Null import values become empty strings, and the merge flag is not touched
					// by an import.
					field.setFormula(getStringValue(v.get("formula")));
					field.setFormulaName(getStringValue(v.get("formulaname")));
					field.setFormulaDes(getStringValue(v.get("formuladesc")));
				});
			}
		});
		return fieldList;
	}

	private String getStringValue(Object o) {
		if(o==null) {
			return "";
		}
		// Returns "" for null, and otherwise the value's own toString.
		return (o instanceof String) ? (String)o :o.toString();
	}
	
	/*
	 * 校验导入的公式能否解析，且不含名称表达式
	 */
	private void validateFormula(Map<String, Object> map) {
		String formula = getStringValue(map.get("formula"));
		String number =getStringValue(map.get("modelfield.number"));
		String name =getStringValue(map.get("modelfield.name"));
		if(StringUtils.isNotEmpty(formula)) {
			try {
            	ExpressParser parser = new ExpressParser();
            	EncoderService encoder = new EncoderService();
            	// The formula is rejected if any parsed node is a NameExpr.
            	boolean hasStr = parser.parse2(formula,encoder).stream().anyMatch(p->(p instanceof NameExpr));
            	if(hasStr) {
    				throw new KDBizException(String.format(ResManager.loadKDString("请检查%1$s[%2$s]的计算公式。", "FormulaListEditPlugin_2", "fi-bcm-formplugin"),name,number));
            	}
            }catch(Exception e) {
            	throw new KDBizException(String.format(ResManager.loadKDString("请检查%1$s[%2$s]的计算公式。", "FormulaListEditPlugin_2", "fi-bcm-formplugin"),name,number));
            }
		}
	}

	/**
	 * 获取 模型ID
	 * 
	 * @return
	 */
	public long getModelIdFromParam() {
		// The parameter must be present and a Long, because a null unboxes to a
		// NullPointerException.
		return (long) getFormCustomParam("KEY_MODEL_ID");
	}

	/**
	 * 打包数据
	 * 
	 * @param fieldList 	查询字段
	 */
	private void packageData(List<PaperTemplateFieldEntry> fieldList) {
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		//usage为"0"时显示合并列，否则不显示
		boolean isMergeUsage = "0".equals(getFormCustomParam("usage"))?true:false;
		List<IntrField> extFieldInfo = ExtDimHelper.getTmpFieldByExtModelId((Long)getFormCustomParam("mergenode"));
		Map<Long, IntrField> fieldMap = new HashMap<>(extFieldInfo.size());
		Set<Long> lockFieldId = new HashSet<>(2);
		Set<Long> lockFormulaFieldId = new HashSet<>(16);
		long bizTypeMemberId = 0L;
		for (IntrField field : extFieldInfo) {
			fieldMap.put(field.getExtFieldRefId(), field);
			//INTR_001与INTR_000字段不需要设置公式
			if ("INTR_001".equals(field.getNumber()) || "INTR_000".equals(field.getNumber())) {
				lockFieldId.add(field.getExtFieldRefId());
			}
			// 记录交易类型成员ID
			if ("INTR_001".equals(field.getNumber())){
				bizTypeMemberId = field.getExtFieldRefId();
			}
			// Fields whose ref type is "dim" get executeseq 1, a cleared formula and locked
			// formula and executeseq cells.
			if("dim".equals(field.getExtFieldRefType())) {
				lockFormulaFieldId.add(field.getExtFieldRefId());
			}
		}

		// 获取买卖双方共同维度对应的字段ID
		Set<Long> commonFieldId = getCommonFieldId();
		List<Integer> lockIndex = new ArrayList<>(10);
		Set<Integer> lockFormulaIndex = new HashSet<>(16);
		// One row is created per field up front; a field with no entry in fieldMap is skipped
		// below, so its row gets no values.
		int[] rows = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, fieldList.size());
		this.getModel().beginInit();
		for (int i = 0; i < fieldList.size(); i++) {
			PaperTemplateFieldEntry templateField = fieldList.get(i);
			long extModelFieldId = templateField.getFieldId();
			// 特殊处理交易类型
			if (extModelFieldId == bizTypeMemberId) {
				templateField.setIsMerge(true);
			}
			IntrField extModelField = fieldMap.get(extModelFieldId);
			if (extModelField == null)
				continue; // 过滤掉对应不上的字段
			String fieldName = extModelField.getName();
			getModel().setValue("id", extModelFieldId , rows[i]);
			if (lockFieldId.contains(extModelFieldId) || lockFormulaFieldId.contains(extModelFieldId)) {
				// 锁定字段与维度字段：执行顺序固定为1，不允许用户修改
				getModel().setValue("executeseq",1, rows[i]);
			}else {
				getModel().setValue("executeseq",templateField.getExecuteSeq(), rows[i]);
			}
			getModel().setValue("fieldname", fieldName, rows[i]);
			if(lockFormulaFieldId.contains(extModelFieldId)) {
				lockFormulaIndex.add(i);
			}
			if (lockFieldId.contains(extModelFieldId)) {
				// 锁定字段：公式与合并成员不可调整
				lockIndex.add(i);
			} else {
				getModel().setValue(KEY_FORMULA, templateField.getFormula(), rows[i]);
				getModel().setValue(KEY_FORMULANAME, templateField.getFormulaName(), rows[i]);
			}
			getModel().setValue(KEY_FORMULA_DES, templateField.getFormulaDes(), rows[i]);
			// The merge checkbox gets a value only for fields whose number exists at both the
			// purchaser and the merge node; on all other rows it stays disabled.
			if (commonFieldId.contains(extModelFieldId)) {
				getModel().setValue(KEY_IS_MERGE, templateField.isMerge(), rows[i]); // 合并成员
				// 锁定字段不可选择合并成员
				this.getView().setEnable(!lockFieldId.contains(extModelFieldId), i, KEY_IS_MERGE);
				// 勾选“合并成员”，则不可选择公式
				if (templateField.isMerge()) {
					// A merge row loses its formula and name and cannot pick a formula until merge
					// is unchecked.
					this.getView().setEnable(false, i, KEY_FORMULANAME);
					getModel().setValue(KEY_FORMULA, "", rows[i]);
					getModel().setValue(KEY_FORMULANAME, "", rows[i]);
				}
			} else {
				this.getView().setEnable(false, i, KEY_IS_MERGE);
			}
		}
		lockIndex.forEach(i -> this.getView().setEnable(false, i, KEY_IS_MERGE, KEY_FORMULANAME, "executeseq"));

		this.getView().setVisible(isMergeUsage, KEY_IS_MERGE);
		
		if(CollectionUtils.isNotEmpty(lockFormulaIndex)) {
			// Indexes are the loop positions i, the same values lockCurrentRowFormulaEdit compares
			// against the selected row.
			getPageCache().put(DIM_INDEX_SET, SerializationUtils.toJsonString(lockFormulaIndex));
			lockFormulaIndex.forEach(index -> {
				this.getView().setEnable(false, index,KEY_FORMULANAME, "executeseq");
				getModel().setValue(KEY_FORMULA, "", index);
				getModel().setValue(KEY_FORMULANAME, "", index);
			});
		}
		
		this.getModel().endInit();
		this.getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * 设置公式编辑是否修改了
	 * 
	 * @param isModified
	 *            是否修改
	 */
	private void setModified(boolean isModified) {
		// The flag lives in the page cache through the base-class helper, so it persists from one
		// request to the next on this page.
		cacheTrueOrFalseFlag(IS_MODIFY, isModified);
	}

	private boolean isModified() {
		return isTrueFlagInCache(IS_MODIFY);
	}

	/**
	 * 获取买卖双方共同维度对应的字段ID
	 * 
	 * @return
	 */
	private Set<Long> getCommonFieldId() {
		// Returns an empty set when the purchaser or merge node is null or the Integer 0.
		// Otherwise it keeps merge-node fields whose number also exists at the purchaser; for
		// example, purchaser numbers {A, B} and merge-node fields A (ref id 11) and C (ref id 12)
		// yield {11}.
		Object purchaser = getFormCustomParam("purchaser"); // 买方id
		Object mergeNode = getFormCustomParam("mergenode"); // 合并节点id
		if (purchaser == null || mergeNode == null) {
			return new HashSet<>(1);
		} else if (purchaser instanceof Integer && Objects.equals(0, (Integer)purchaser)) {
			return new HashSet<>(1);
		} else if (mergeNode instanceof Integer && Objects.equals(0, (Integer)mergeNode)) {
			return new HashSet<>(1);
		} else {
			// 查询买方与合并节点的交易字段，取编码相同的字段
			List<IntrField> purchaserFileds = ExtDimHelper.getTmpFieldByExtModelId((Long) purchaser);
			List<IntrField> mergeFileds = ExtDimHelper.getTmpFieldByExtModelId((Long) mergeNode);
			Set<String> purchaserFiledIds = purchaserFileds.stream().map(IntrField::getNumber).collect(Collectors.toSet());
			return mergeFileds.stream().filter(e -> purchaserFiledIds.contains(e.getNumber())).map(IntrField::getExtFieldRefId).collect(Collectors.toSet());
		}
	}
	
	/*
	 * 自定义项按钮
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// Exports the current grid values together with the merge node's fields; a non-empty URL
		// triggers a client download, and an IOException is only logged.
		if ("btn_export".equals(evt.getItemKey())) {
			List<PaperTemplateFieldEntry> fieldEntries=getPaperTemplateFieldEntries();//当前配置的公式
			List<IntrField> extFieldInfo = ExtDimHelper.getTmpFieldByExtModelId((Long)getFormCustomParam("mergenode"));
			try {
				String url = IntrFromulaExportHelper.export(fieldEntries,extFieldInfo);
				if(StringUtils.isNotEmpty(url)) {
					getClientViewProxy().addAction("download", url);
				}
			} catch (IOException e) {
				log.error("export error"+evt);
			}
		} else if ("btn_import".equals(evt.getItemKey())) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_intrformulaimport");
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// Imported rows come back through closedCallBack under "intrformulaimport_close".
			showParameter.setCloseCallBack(new CloseCallBack(this, "intrformulaimport_close"));
			this.getView().showForm(showParameter);
		}
	}
}
