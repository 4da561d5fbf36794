/*
 * Drives the form that creates or edits an extended data model: a header (number, name, group,
 * description, convert flag) and an ordered grid of fields. Each field is either a dimension field
 * or an extension field, with necessary and unique-check flags. The working ExtendsModel is kept
 * serialized in the page cache under KEY_EXTENDS_MODEL; every grid action (add, delete, move, pick
 * field, flag change) edits it and writes it back, so grid row i stays paired with field entry i.
 * A snapshot under KEY_EXTENDS_MODEL_ORIGIN holds the last loaded or saved state, used by the
 * close check and as the baseline for edit validation. Saving runs checkSaveStatus, which splits
 * and validates the fields, then saveDatasOfExtModel writes everything in one transaction, or
 * resumes from a confirmation when an integration scheme refers to the model.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;

/**
 * bcm_extendsmodel
 */
@SuppressWarnings({ "unused", "unchecked" })
public class ExtendsModelPlugin extends AbstractBaseFormPlugin {

    // Resource group passed to ResManager for every message this form loads.
    private final static String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    // Page-cache key of the working model; getExtendsModel also reads the form custom param of the
    // same key when the cache is still empty.
    public static final String KEY_EXTENDS_MODEL = "extends_model";

    // Page-cache key of the snapshot taken on load in edit mode and after each save. It is absent
    // for a new model that was never saved, which is why closing such a form needs no
    // confirmation.
    public static final String KEY_EXTENDS_MODEL_ORIGIN = "extends_model_origin";

    // Key of the field grid; row i of this grid must correspond to entry i of
    // extendsModel.getFieldEntry(), since every handler maps rows to entries by index.
    public static final String ENTRYENTITY = "entryentity";

	// Data types counted as numeric: an extension field whose type, or for the enum type its enum
	// item's type, is in this list defaults unique check to false; any other type defaults it to
	// true.
	private static List<String> NUMBER_TYPES = Lists.newArrayList(DataTypeEnum.DEFAULT.getOIndex(),
			DataTypeEnum.UNCURRENCY.getOIndex(), DataTypeEnum.CURRENCY.getOIndex(),
			DataTypeEnum.PROPORTION.getOIndex());

    // Working model for the current event. Handlers reload it through getExtendsModel and persist
    // it through updateExtendsModelCache, which serializes this field, so it must be assigned
    // before that call.
    private ExtendsModel extendsModel;

	// Model numbers whose field grid and add and delete buttons are disabled when the model is
	// opened for editing.
	private final List<String> INTR = Lists.newArrayList("INTR_SALE","INTR_PURCHASE","INTR_CONSOL");

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks from both bars arrive in itemClick, which switches on the item key.
        addItemClickListeners("tbmain", "tbfield");
        // A click on the field control opens the field picker through click and openFieldForm.
        this.addClickListeners("field");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setDefaultValue();
    }

    // Fills the form in one of two modes chosen by getFocusId. With no id it builds a new model
    // from the serialized "group" and "field" custom params; with an id it loads the stored model
    // and fills header and grid from it. Either way it caches the working model and locks the
    // model and group fields.
    private void setDefaultValue() {
        Object focusId = getFocusId();
        String grouptype = "";
        
        if (focusId == null) {
            // Both custom params are strings decoded with ObjectSerialUtil; the group supplies the
            // group id and group type used below.
            DynamicObject group = (DynamicObject) ObjectSerialUtil.deSerializedBytes((String) getPlugin().getView()
                    .getFormShowParameter().getCustomParam("group"));
            DynamicObjectCollection fields = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes((String) getPlugin()
                    .getView().getFormShowParameter().getCustomParam("field"));
            this.setValue("model", getModelId());
            this.setValue("extendsgroup", group);
            
            grouptype = group.getString("grouptype");
            
            // Starts from the cached or custom-param model, or a fresh one, and appends the
            // preselected fields to it.
            extendsModel = getExtendsModel();
            extendsModel.setExtendsGroup(group.getLong("id"));

            // Each row's second property holds the extension field object; its name, number, data
            // type and id fill both the grid row and the FieldEntry, and seq is the new row index
            // so list order equals row order.
            for (DynamicObject field : fields) {
                int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
                FieldEntry fieldEntry = new FieldEntry();
                this.getModel().setValue("field", field.getDynamicObject(1).getString("name"), rowIndex);
                this.getModel().setValue("fieldnumber", field.getDynamicObject(1).getString("number"),
                        rowIndex);
                
				String datatype = field.getDynamicObject(1).getString("datatype");
				// Non-numeric fields default to unique check on, numeric ones off; a
				// currency-typed field, for example, gets false in both the grid and the entry.
				if (!isNumberTypes(datatype, field.getDynamicObject(1).getLong("id"))) {
					this.getModel().setValue("uniquecheck", true, rowIndex);
					fieldEntry.setUniqueCheck(true);
				} else {
					this.getModel().setValue("uniquecheck", false, rowIndex);
					fieldEntry.setUniqueCheck(false);
				}
                fieldEntry.setName(field.getDynamicObject(1).getString("name"));
                fieldEntry.setNumber(field.getDynamicObject(1).getString("number"));
                fieldEntry.setExtField(new ExtField(field.getDynamicObject(1).getLong("id"),
                        field.getDynamicObject(1).getString("number"), field
                                .getDynamicObject(1).getString("name")));
                fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
                fieldEntry.setSeq(rowIndex);
                fieldEntry.setIsNecessary(false);
                extendsModel.addField(fieldEntry);
                // The group type is stored inside the loop, so it reaches the model only when at
                // least one field was passed in.
                extendsModel.put("extendsGroupType", grouptype);
                
                // For group type "3" each row's necessary and unique-check cells are locked, and
                // the convert flag is forced off and locked.
                if("3".equals(grouptype)) {
                	this.getView().setEnable(false,rowIndex,new String[]{"isnecessary","uniquecheck"});
                	this.getModel().setValue("isconvert", false);
                	this.getView().setEnable(false, new String[]{"isconvert"});
                }
            }

        } else {
            // Edit mode: the model is loaded from storage by id, and its serialized form is stored
            // as the origin snapshot before the grid is built.
            extendsModel = new ExtendsModel((Long) focusId);
            this.getPageCache().put(KEY_EXTENDS_MODEL_ORIGIN, toSerialExtendsModel(extendsModel));
            this.setValue("model", extendsModel.getModelId());
            this.setValue("number", extendsModel.getNumber());
            this.setValue("name", extendsModel.getName());
            this.setValue("extendsgroup", extendsModel.getExtendsGroup());
            this.setValue("description", extendsModel.getDescription());
            this.setValue("isconvert", extendsModel.getIsConvert());
            
            grouptype = extendsModel.getExtendsGroupType();
            
            // For group type "3" dimension fields are dropped from the in-memory field list, so
            // the grid shows only extension fields and the convert flag is locked.
            if("3".equals(grouptype)) {
            	List<FieldEntry> fieldEntry = extendsModel.getFieldEntry();
            	List<FieldEntry> dimFields  = fieldEntry.stream().filter(x->FieldTypeEnum.DIM_FIELD.getType() == x.getFieldType()).collect(Collectors.toList());
        		fieldEntry.removeAll(dimFields);
        		this.getView().setEnable(false, new String[]{"isconvert"});
            }
            
            // Rows are created in list order, so row index equals entry index for the later
            // index-based handlers.
            for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
                int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("field", fieldEntry.getName(), rowIndex);
                this.getModel().setValue("fieldnumber", fieldEntry.getNumber(), rowIndex);
                this.getModel().setValue("isnecessary", fieldEntry.getIsNecessary(), rowIndex);
                this.getModel().setValue("uniquecheck", fieldEntry.getUniqueCheck(), rowIndex);
                
                if("3".equals(grouptype)) {
                	this.getView().setEnable(false,rowIndex,new String[]{"isnecessary","uniquecheck"});
                }
            }
            // The number stays locked when editing; the duplicate-number check in checkSaveStatus
            // runs only on create.
            this.getView().setEnable(false, "number");
			if (INTR.contains(extendsModel.getNumber())) {
				this.getView().setEnable(false, new String[] {"entryentity", "addrow", "deleterow" });
			}
        }
        // Caches the model built above so later events, each of which reloads it, start from this
        // state.
        this.updateExtendsModelCache();
        this.getView().setEnable(false, new String[] { "model", "extendsgroup" });
    }

	// Returns true when the type code is in NUMBER_TYPES. For the enum type it loads the extension
	// structure with fieldId, then that record's enum item, and tests the enum item's data type
	// instead. Any other type gives false.
	private boolean isNumberTypes(String datatype, long fieldId) {
		if (NUMBER_TYPES.contains(datatype)) {
			return true;
		}
		if (DataTypeEnum.ENUMTP.getOIndex().equalsIgnoreCase(datatype)) {
			DynamicObject extDim = BusinessDataServiceHelper.loadSingle(fieldId, "bcm_structofextend");
			DynamicObject enumItem = BusinessDataServiceHelper.loadSingle(extDim.getLong("enumitem.id"),
					"bcm_enumitem");
			if (NUMBER_TYPES.contains(enumItem.getString("datatype"))) {
				return true;
			}
		}
		return false;
	}

	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // A focus id exists only when editing or after a first successful save, so the same
            // button performs both create and update.
            case "bar_save":
                Object focusId = getFocusId();
                
                boolean isEdit = (null == focusId ? false : true);
                this.saveExtendsModel(isEdit,focusId);
                
                break;

            case "bar_close":
                // Asks for confirmation only when an origin snapshot exists and differs from the
                // serialized working model; otherwise the form closes at once.
                if (StringUtils.isNotEmpty(this.getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN))
                        && !this.getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN)
                                .equals(toSerialExtendsModel(this.getExtendsModel()))) {
                    // Handled in confirmCallBack, which closes the view on Yes.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close",
                            this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("用户已更改的内容不会保存，是否仍然退出？", "ExtendsModelPlugin_0", "fi-bcm-formplugin"),
                            MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    this.getView().close();
                }
                break;

            case "addrow":
            		addRow();
                break;
            case "deleterow":
                deleteRow();
                break;

            case "moveup":
                // Moving requires exactly one selected row; checkIfCanMove shows a tip otherwise.
                if(checkIfCanMove ()){
                    move(true);
                }
                break;

            case "movedown":
                if(checkIfCanMove ()){
                    move(false);
                }

                break;

            default:
                break;
        }
    }

    // 上移下移前判断是否只选中了一条记录
    private boolean checkIfCanMove (){
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (!(selectRows.length == 1)){
            this.getView().showTipNotification(ResManager.loadKDString("请选中一条记录。","ExtendsModelPlugin_17",FI_BCM_FORMPLUGIN));
            return false;
        }
        return true;
    }

    // Swaps the selected field with its neighbour in both grid and model. The two rows' cells are
    // rewritten from the entries, their seq values swapped, and the list re-sorted by seq so list
    // order again matches row order. Example: moving row 2 up writes entry 2 into row 1 and entry
    // 1 into row 2, gives them seqs 1 and 2, and the sort places them at positions 1 and 2.
    private void move(boolean isUp) {
        extendsModel = getExtendsModel();
        int index = getSelectedRowIndex(ENTRYENTITY);
        // 选中行是第一个字段
        if (isUp && index == 0 ) {
            return;
        }

        // 选中行是最后一个字段
        if (!isUp && index == extendsModel.getFieldEntry().size()-1 ) {
            return;
        }

        //校验：是否存在空行
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if(StringUtils.isEmpty(fieldEntry.getName())){
                this.getView().showTipNotification(ResManager.loadKDString("存在空行，无法上移下移。","ExtendsModelPlugin_19",FI_BCM_FORMPLUGIN));
                return;
            }
        }

        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);

        // The flags are captured before the cell writes because setting a flag cell can fire
        // propertyChanged, which writes into the entry at the still-selected row; restoring them
        // afterwards keeps the moved entry's own values.
        FieldEntry current = extendsModel.getFieldEntry().get(index);
        boolean currentIsNecessary = current.getIsNecessary();
        boolean currentUniqueCheck = current.getUniqueCheck();

        if (isUp){
            FieldEntry upper = extendsModel.getFieldEntry().get(index - 1);
            current.setSeq(index - 1);
            upper.setSeq(index);
            this.getModel().setValue("field", current.getName(), index - 1);
            this.getModel().setValue("fieldnumber", current.getNumber(), index - 1);
            this.getModel().setValue("isnecessary",current.getIsNecessary(),index -1);
            this.getModel().setValue("uniquecheck",current.getUniqueCheck(),index -1);
            this.getModel().setValue("field", upper.getName(), index);
            this.getModel().setValue("fieldnumber", upper.getNumber(), index);
            this.getModel().setValue("isnecessary",upper.getIsNecessary(),index);
            this.getModel().setValue("uniquecheck",upper.getUniqueCheck(),index);
            current.setIsNecessary(currentIsNecessary);
            current.setUniqueCheck(currentUniqueCheck);
            // The selection follows the moved field, so repeated clicks keep moving the same
            // field.
            entryGrid.selectRows(index - 1);
        } else {
            FieldEntry downner = extendsModel.getFieldEntry().get(index+1);
            current.setSeq(index + 1);
            downner.setSeq(index);
            this.getModel().setValue("field", current.getName(), index + 1);
            this.getModel().setValue("fieldnumber", current.getNumber(), index + 1);
            this.getModel().setValue("isnecessary",current.getIsNecessary(),index +1);
            this.getModel().setValue("uniquecheck",current.getUniqueCheck(),index +1);

            this.getModel().setValue("field", downner.getName(), index);
            this.getModel().setValue("fieldnumber", downner.getNumber(), index);
            this.getModel().setValue("isnecessary",downner.getIsNecessary(),index);
            this.getModel().setValue("uniquecheck",downner.getUniqueCheck(),index);
            current.setIsNecessary(currentIsNecessary);
            current.setUniqueCheck(currentUniqueCheck);
            entryGrid.selectRows(index + 1);
        }
        // Entries with a null seq sort first; the others are ordered by their seq, which addRow
        // and the picker set to the row index.
        extendsModel.getFieldEntry().sort(Comparator.comparing(FieldEntry::getSeq,Comparator.nullsFirst(Comparator.naturalOrder())));
        updateExtendsModelCache();
    }

    // The page-cache value, written after a successful save, takes precedence over the "focusId"
    // show parameter, so a form opened for create switches to edit mode after its first save.
    private Object getFocusId() {
        Object focusId;
        String focusIdStr = this.getPageCache().get("focusId");
        if (StringUtils.isNotEmpty(focusIdStr)) {
            focusId = Long.valueOf(focusIdStr);
        } else {
            focusId = this.getPlugin().getView().getFormShowParameter().getCustomParam("focusId");
        }
        return focusId;
    }

    @Override
    public void click(EventObject evt) {
        // Loaded before dispatch so the picker receives the current serialized model.
        extendsModel = this.getExtendsModel();
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "field":
                openFieldForm();
                break;

            default:
                break;
        }
    }

    // Opens the field picker modally with the model id and the cached serialized model; its result
    // comes back to closedCallBack under action "selectField" and fills the selected row.
    private void openFieldForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_extmodelfieldsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("extendsModel", this.getPageCache().get(KEY_EXTENDS_MODEL));
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectField");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    // Only the two flag columns feed back into the model, and the entry updated is the one at the
    // grid's first selected row. Any other property change still re-caches the model.
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        extendsModel = getExtendsModel();
        String key = e.getProperty().getName();
        switch (key) {
            case "isnecessary":
                int index = getSelectedRowIndex(ENTRYENTITY);
                FieldEntry fieldEntry = extendsModel.getFieldEntry().get(index);
                fieldEntry.setIsNecessary((Boolean) e.getChangeSet()[0].getNewValue());
                break;
            case "uniquecheck":
                int index2 = getSelectedRowIndex(ENTRYENTITY);
                FieldEntry fieldEntry2 = extendsModel.getFieldEntry().get(index2);
                fieldEntry2.setUniqueCheck((Boolean) e.getChangeSet()[0].getNewValue());
                break;
            default:
                break;
        }
        updateExtendsModelCache();
    }

    // Deletes the selected rows from the grid and the entries at the same indexes from the field
    // list, keeping rows and entries aligned.
    private void deleteRow() {
        extendsModel = getExtendsModel();
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
        
        extendsModel.removeFieldByIndexes(selectRows);
        
        updateExtendsModelCache();
    }

    // Appends an empty grid row and a blank FieldEntry at the same position and selects the row,
    // so the picker opened from the field control fills it. While its name is empty, the blank
    // entry blocks both saving and moving.
    private void addRow() {
        extendsModel = getExtendsModel();
        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
        entryGrid.selectRows(newEntryRow);
        
        extendsModel.addField(new FieldEntry());
        
        if("3".equals(extendsModel.getExtendsGroupType())) {
        	this.getView().setEnable(false,newEntryRow,new String[]{"isnecessary","uniquecheck"});
        }
        
        updateExtendsModelCache();
    }

    // Writes only when every check passes. A false result can also mean checkSaveStatus raised a
    // confirmation whose Yes resumes the write in confirmCallBack.
    private void saveExtendsModel(Boolean isEdit, Object focusId) {
        if (checkSaveStatus(isEdit)) {
            saveDatasOfExtModel(isEdit, focusId);
        } 
    }

    // Splits the mixed field list by field type into the dimension and extension lists that
    // validation and saving read, copying the dimension or extension object, seq, id and both
    // flags. Entries of any other type go into neither list. The result is cached, so a later save
    // from confirmCallBack finds the lists already built.
    private void generateDimExtEntry() {
        extendsModel = getExtendsModel();
        List<DimFieldEntry> dimFieldEntries = Lists.newArrayListWithExpectedSize(16);
        List<ExtFieldEntry> extFieldEntries = Lists.newArrayListWithExpectedSize(16);
        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                DimFieldEntry dimFieldEntry = new DimFieldEntry();
                dimFieldEntry.setDimension(fieldEntry.getDimension());
                dimFieldEntry.setSeq(fieldEntry.getSeq());
                dimFieldEntry.setId(fieldEntry.getId());
                dimFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                dimFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                dimFieldEntries.add(dimFieldEntry);
            } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                ExtFieldEntry extFieldEntry = new ExtFieldEntry();
                extFieldEntry.setExtField(fieldEntry.getExtField());
                extFieldEntry.setSeq(fieldEntry.getSeq());
                extFieldEntry.setId(fieldEntry.getId());
                extFieldEntry.setIsNecessary(fieldEntry.getIsNecessary());
                extFieldEntry.setUniqueCheck(fieldEntry.getUniqueCheck());
                extFieldEntries.add(extFieldEntry);
            }
        }
        extendsModel.setDimFieldEntry(dimFieldEntries);
        extendsModel.setExtFieldEntry(extFieldEntries);
        updateExtendsModelCache();
    }

    // Runs the checks in order and stops at the first failure with a tip. Every save checks:
    // number format, unique number within the model on create, no blank field rows, at least one
    // extension field, no extension field twice, every dimension field necessary, and at least one
    // necessary extension field unless the group type is "3". When editing it then compares with
    // the origin snapshot for template references, stored data on removed fields and referring
    // integration schemes.
    private boolean checkSaveStatus(Boolean isEdit) {

        String number = (String) this.getValue("number");
        // The pattern admits letters, digits, '-', '.' and '_', and the extra test below rejects a
        // leading '.' or '-' and consecutive dots. Examples: "A_1.2" passes, ".A1" and "A..1" are
        // rejected, "A 1" and the empty string fail the pattern.
        String regEx = "^[-a-zA-Z0-9._]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        String message = ResManager.loadKDString(
                "拓展模型编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。", "ExtendsModelPlugin_13", FI_BCM_FORMPLUGIN);

        if (matcher.matches()) {
            if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
                this.getView().showTipNotification(message);
                return false;
            }
        } else {
            this.getView().showTipNotification(message);
            return false;
        }
        
        // The duplicate check applies only on create; in edit mode the number field is locked.
        QFBuilder qb = new QFBuilder("model", "=", this.getModelId());
        qb.add(new QFilter("number", "=", number));
        if (!isEdit && QueryServiceHelper.exists("bcm_extendsmodel", qb.toArray())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("体系下已存在相同模型编码。", "ExtendsModelPlugin_9", FI_BCM_FORMPLUGIN));
            return false;
        } 
        
		extendsModel = getExtendsModel();
		for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
			if (StringUtils.isEmpty(fieldEntry.getName())) {
				this.getView().showTipNotification(ResManager.loadKDString("字段设置缺失内容。", "ExtendsModelPlugin_18", FI_BCM_FORMPLUGIN));
				return false;
			}
		}

        // Must run before the checks below, which read the extension and dimension lists it
        // builds.
        this.generateDimExtEntry();
        
        if (extendsModel.getExtFieldEntry() == null || extendsModel.getExtFieldEntry().size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请添加拓展字段成员。", "ExtendsModelPlugin_14", FI_BCM_FORMPLUGIN));
            return false;
        }
        
        // Comparing list and set sizes detects duplicates: ids [5, 7, 5] give a list of 3 and a
        // set of 2, so the save is refused.
        List<Long> extFieldIdList = extendsModel.getExtFieldEntry().stream()
                .map(o -> o.getExtField().getId()).collect(Collectors.toList());
        Set<Long> extFieldIdSet = extendsModel.getExtFieldEntry().stream()
                .map(o -> o.getExtField().getId()).collect(Collectors.toSet());
        if (extFieldIdList.size() != extFieldIdSet.size()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("相同拓展字段成员不允许重复添加。", "ExtendsModelPlugin_8", FI_BCM_FORMPLUGIN));
            return false;
        }
        for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
        	if(!dimFieldEntry.getIsNecessary()) {
        		this.getView().showTipNotification(ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。", "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN));
        		return false;
        	}
        }
        // The loop breaks at the first necessary extension field, so count ends as 0 or 1.
        int count = 0;
        for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
            if(extFieldEntry.getIsNecessary()) {
                count++;
                break;
            }
        }
        if(count == 0 && !"3".equals(extendsModel.getExtendsGroupType()))
        {
    		this.getView().showTipNotification(ResManager.loadKDString("必录项设置要求包含所有多维字段及至少一个拓展字段。", "ExtendsModelPlugin_21", FI_BCM_FORMPLUGIN));
    		return false;
        }

        // 修改状态下，保存需要提示如果有数据不能删除以及已有的拓展字段不能修改
        if (isEdit) {

            // Lists from the working model and the origin snapshot follow;
            // checkCollectionIsContained and removeAll change their first list in place, which is
            // why some snapshot lists are rebuilt further down.
            List<String> extFieldNum = extendsModel.getExtFieldEntry().stream()
                    .map(o -> o.getExtField().getNumber()).collect(Collectors.toList());

            List<String> dimFieldNum = extendsModel.getDimFieldEntry().stream()
                    .map(o -> o.getDimension().getNumber()).collect(Collectors.toList());

            ExtendsModel extendsModelOri = getExtendsModelFromSerial(this.getPageCache().get(KEY_EXTENDS_MODEL_ORIGIN));
            // 判断是否有数据，有数据则不能删除拓展字段成员及多维字段成员，要增加需要重新集成否则数据不能对应
            List<Long> oriExtFieldId = extendsModelOri.getExtFieldEntry().stream()
                    .map(o -> o.getExtField().getId()).collect(Collectors.toList());

			List<Long> extFieldId = extendsModel.getExtFieldEntry().stream()
					.map(o -> o.getExtField().getId()).collect(Collectors.toList());

			List<String> oriExtFieldNum = extendsModelOri.getExtFieldEntry().stream()
					.map(o -> o.getExtField().getNumber()).collect(Collectors.toList());

            List<String> oriDimFieldNum = extendsModelOri.getDimFieldEntry().stream()
                    .map(o -> o.getDimension().getNumber()).collect(Collectors.toList());

			// The group type here comes from the stored group record, while the checks below also
			// read the type cached in the model.
			String grouptype = BusinessDataServiceHelper
					.loadSingle(extendsModel.getExtendsGroup(), "bcm_structofextend").getString("grouptype");

            // Template-reference checks run only when isExtModelUsed reports the model as in use.
            boolean isUsed = getIsUsed();

            if (isUsed){

                // 拓展字段或者多维字段有新增或者删除
				if (!checkCollectionIsContained(oriExtFieldNum, extFieldNum)
						|| !checkCollectionIsContained(oriDimFieldNum, dimFieldNum)) {
                	if ("3".equals(grouptype)&& !checkUserdOfEquityByTemplate(oriExtFieldId, extFieldId)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前拓展数据模型删除的字段已被权益抵销底稿模板引用，不能修改字段。", "ExtendsModelPlugin_32", FI_BCM_FORMPLUGIN));
                        return false;
                    }
                	
                	if (!checkUserdOfNotEquityByTemplate(extFieldNum, dimFieldNum, oriExtFieldNum,oriDimFieldNum)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前拓展数据模型删除的字段已被报表模板引用，不能修改字段。", "ExtendsModelPlugin_6", FI_BCM_FORMPLUGIN));
                        return false;
                    }
                }
            }

			// 删减的字段判断是否已有数据
			oriExtFieldId.removeAll(extFieldId);
			if (!CollectionUtils.isEmpty(oriExtFieldId) && ExtDataServiceHelper.isExistDataOfExtMemSpecific(getModelShowNumber(), extendsModel.getNumber(),
					oriExtFieldId, grouptype)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能减少或删除字段。", "ExtendsModelPlugin_7", FI_BCM_FORMPLUGIN));
				return false;
			}
			
			// The dimension data check is skipped for group type "3", whose field list holds no
			// dimension fields in this form.
			if (!"3".equals(extendsModel.getExtendsGroupType())) {
				oriDimFieldNum = extendsModelOri.getDimFieldEntry().stream()
						.map(o -> o.getDimension().getNumber()).collect(Collectors.toList());
				oriDimFieldNum.removeAll(dimFieldNum);
				if (!CollectionUtils.isEmpty(oriDimFieldNum) && ExtDataServiceHelper.isExistDataOfDimMemSpecific(getModelShowNumber(),
						extendsModel.getNumber(), oriDimFieldNum,grouptype )) {
					this.getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能减少或删除字段。", "ExtendsModelPlugin_7", FI_BCM_FORMPLUGIN));
					return false;
				}
			}

            // A further stored-data check through isExistDataOfInvestExtMem on the numbers of
            // removed extension fields, rebuilt from the snapshot.
            List<String> oriExtFieldNums =  extendsModelOri.getExtFieldEntry().stream()
                    .map(o -> o.getExtField().getNumber()).collect(Collectors.toList());
            oriExtFieldNums.removeAll(extFieldNum);
			if (!CollectionUtils.isEmpty(oriExtFieldNums)
					&& ExtDataServiceHelper.isExistDataOfInvestExtMem(getModelShowNumber(), extendsModel.getNumber(), oriExtFieldNums)) {
				this.getView().showTipNotification(ResManager.loadKDString("当前拓展数据模型已有数据，不能减少或删除字段。", "ExtendsModelPlugin_7", FI_BCM_FORMPLUGIN));
				return false;
			}

			// 集成方案启动不可修改的判断
			List<DynamicObject> usedIsschemes = getIsUsedByIntergrationScheme(extendsModel, extendsModelOri);
			Map<String, List<String>> deletedAndAddedMems = getDeletedAndCacheChangeInfo(extendsModel,
					extendsModelOri);
			if (usedIsschemes != null && usedIsschemes.size() > 0) {
				List<String> deletedMems = deletedAndAddedMems.get("deleted");
				List<String> addedMems = deletedAndAddedMems.get("added");
				List<String> changedMems = deletedAndAddedMems.get("changed");
				// If any referring scheme has status "1", a field change blocks the save.
				// Otherwise the user is asked to confirm with the scheme numbers listed, and false
				// is returned so the write happens in confirmCallBack under "extendmodel_save".
				boolean openStatus = usedIsschemes.stream().anyMatch(x -> "1".equals(x.getString("status")));
				if (!CollectionUtils.isEmpty(deletedMems) || !CollectionUtils.isEmpty(addedMems)
						|| !CollectionUtils.isEmpty(changedMems)) {
					if (openStatus) {
						this.getView().showTipNotification(
								ResManager.loadKDString("引用该模型的集成方案已启用，不允许新增或删除字段",
										"ExtendsModelPlugin_33", FI_BCM_FORMPLUGIN));
						return false;
					} else {
						Set<String> isschemeNums = usedIsschemes.stream().map(x -> x.getString("number"))
								.collect(Collectors.toSet());
						String tips = String.format(
								ResManager.loadKDString(
										"该模型已被【%s】集成方案引用，修改完成后需对应修改集成方案的配置或重建集成方案。请确认是否修改？",
										"ExtendsModelPlugin_34", FI_BCM_FORMPLUGIN),
								String.join(",", isschemeNums));
						this.getView().showConfirm(tips, MessageBoxOptions.YesNo,
								new ConfirmCallBackListener("extendmodel_save", this));
						return false;
					}
				}
			}


        }
        
        return true;
    }

	// Returns false only when a removed extension field id appears among the extdimid values of
	// bcm_invsheetacclayout rows belonging to bcm_papertemplate templates whose extdimid is this
	// model's id. With no such templates, no layout rows or no removed ids it returns true.
	// oriExtFieldId is reduced in place to the removed ids.
	private boolean checkUserdOfEquityByTemplate(List<Long> oriExtFieldId, List<Long> extFieldId) {
		
		boolean flag =true;
		QFilter extQf = new QFilter("extdimid", "=", extendsModel.getId());
		DynamicObjectCollection templates = QueryServiceHelper.query("bcm_papertemplate", "id", extQf.toArray());
		if (templates != null && templates.size() > 0) {
			Set<Long> tmpIds = templates.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
			QFilter tmpQf = new QFilter("template", "in", tmpIds);
			DynamicObjectCollection extMems = QueryServiceHelper.query("bcm_invsheetacclayout", "extdimid",
					tmpQf.toArray());
			if (extMems != null && extMems.size() > 0) {
				Set<Long> extdimids = extMems.stream().map(x -> x.getLong("extdimid")).collect(Collectors.toSet());
				if(!checkCollectionIsContained(oriExtFieldId, extFieldId)) {
					oriExtFieldId.removeAll(extFieldId);
					flag = Collections.disjoint(oriExtFieldId, extdimids);
				}
			}
		}
		return flag;
	}

	// Gathers all column values that templates reference, per TemplateExtendModelRefUtil, into one
	// set, then fails when a removed extension field number, or after that passes a removed
	// dimension field number, is in that set. Example: originals [A, B], current [A], referenced
	// {B} leaves removed [B] and returns false. The original lists end up holding only removed
	// numbers.
	private boolean checkUserdOfNotEquityByTemplate(List<String> extFieldNum, List<String> dimFieldNum, List<String> oriExtFieldNum, List<String> oriDimFieldNum) {
		boolean flag =true;
		Set<String> quoteFields = Sets.newHashSetWithExpectedSize(16);
		Map<Tuple<String, String, String>, Set<String>> templateRefExtendModelCols = TemplateExtendModelRefUtil.getTemplateRefExtendModelCols(getExtendsModel());
		for (Iterator iterator = templateRefExtendModelCols.entrySet().iterator(); iterator.hasNext(); iterator.hasNext()) {
			Map.Entry<Tuple<String, String, String>,Set<String>> next = (Map.Entry<Tuple<String,String,String>,Set<String>>) iterator.next();
			quoteFields.addAll(next.getValue());
		}
		if(!checkCollectionIsContained(oriExtFieldNum, extFieldNum)) {
			oriExtFieldNum.removeAll(extFieldNum);
			flag = Collections.disjoint(oriExtFieldNum, quoteFields);
		}
		if(flag && !checkCollectionIsContained(oriDimFieldNum, dimFieldNum)) {
			oriDimFieldNum.removeAll(dimFieldNum);
			flag = Collections.disjoint(oriDimFieldNum, quoteFields);
		}
		
		return flag;
	}
	
	// Lists id, number, name and status of every bcm_isscheme record whose extendsmodel is the
	// model's id; an empty collection means no scheme refers to it.
	private List<DynamicObject> getIsUsedByIntergrationScheme(ExtendsModel extendsModel, ExtendsModel extendsModelOri) {
        long id = extendsModel.getId();

        QFilter qFilter = new QFilter("extendsmodel", "=", id);

        return QueryServiceHelper.query("bcm_isscheme", "id, number, name, status", qFilter.toArray());
    }

	// True when every element of contained occurs in container. If container is at least as large,
	// container's elements are removed from contained in place, so the caller's list keeps only
	// the missing ones; if container is smaller, it returns false without changing anything.
	// Example: [A, B] in [A, B, C] empties contained and gives true; [A, B, C] in [A, B] gives
	// false.
	private boolean checkCollectionIsContained(Collection contained, Collection container) {
		if (container.size() >= contained.size()) {
			contained.removeAll(container);
			if (contained.size() == 0) {
				return true;
			}
		}
		return false;
	}

    // 标记修改的字段
	private Map<String, List<String>> getDeletedAndCacheChangeInfo(ExtendsModel extendsModel,
			ExtendsModel extendsModelOri) {
        // Matches fields by number: numbers only in the current list are added, numbers in both
        // whose necessary or unique-check flag differs are changed, and numbers only in the
        // snapshot, left in oriFieldNum by removeAll, are deleted.
        List<String> fieldNum = extendsModel.getFieldEntry().stream().map(o -> o.getNumber())
                .collect(Collectors.toList());
        List<String> oriFieldNum = extendsModelOri.getFieldEntry().stream()
                .map(o -> o.getNumber())
                .collect(Collectors.toList());

		List<String> addFieldNum = Lists.newArrayListWithExpectedSize(16);
		List<String> changeFieldNum = Lists.newArrayListWithExpectedSize(16);

		for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
			if (oriFieldNum.contains(fieldEntry.getNumber())) {
				FieldEntry oriFieldEntry = extendsModelOri.getFieldEntryByNumber(fieldEntry.getNumber());
				if (fieldEntry.getIsNecessary() != oriFieldEntry.getIsNecessary()
						|| fieldEntry.getUniqueCheck() != oriFieldEntry.getUniqueCheck()) {
					changeFieldNum.add(fieldEntry.getNumber());
				}
			} else {
				addFieldNum.add(fieldEntry.getNumber());
			}
		}
		
		oriFieldNum.removeAll(fieldNum);
		// The log starts with the model name and number, then one section each for deleted, added
		// and changed numbers, joined by '、' with the trailing separator removed; the added and
		// changed sections begin with "/". Example: deleted [A], added [C] gives the prefix, the
		// deleted section with A, "/", then the added section with C.
		StringBuilder sb = new StringBuilder();
		if (oriFieldNum.size() > 0 || addFieldNum.size() > 0 || changeFieldNum.size() > 0) {
			sb.append(ResManager.loadKDString("拓展数据模型", "ExtendsModelPlugin_30", FI_BCM_FORMPLUGIN))
					.append(extendsModel.getName()).append('（').append(extendsModel.getNumber()).append('）');
		}
		if (oriFieldNum.size() > 0) {
			sb.append(ResManager.loadKDString("删除", "ExtendsModelPlugin_25", FI_BCM_FORMPLUGIN));
			for (String s : oriFieldNum) {
				sb.append(s).append('、');
			}
			sb.deleteCharAt(sb.lastIndexOf("、"));
			sb.append(ResManager.loadKDString("字段", "ExtendsModelPlugin_26", FI_BCM_FORMPLUGIN));
		}
		if (addFieldNum.size() > 0) {
			sb.append("/");
			sb.append(ResManager.loadKDString("新增", "ExtendsModelPlugin_27", FI_BCM_FORMPLUGIN));
			for (String s : addFieldNum) {
				sb.append(s).append('、');
			}
			sb.deleteCharAt(sb.lastIndexOf("、"));
			sb.append(ResManager.loadKDString("字段", "ExtendsModelPlugin_26", FI_BCM_FORMPLUGIN));
		}
		if (changeFieldNum.size() > 0) {
			sb.append("/");
			sb.append(ResManager.loadKDString("修改", "ExtendsModelPlugin_29", FI_BCM_FORMPLUGIN));
			for (String s : changeFieldNum) {
				sb.append(s).append('、');
			}
			sb.deleteCharAt(sb.lastIndexOf("、"));
			sb.append(ResManager.loadKDString("字段设置", "ExtendsModelPlugin_28", FI_BCM_FORMPLUGIN));
		}
		// Cached only when something changed; saveDatasOfExtModel writes it as the edit log and
		// then removes it.
		if (sb.length() > 0) {
			this.getPageCache().put("editLog", sb.toString());
		}
		Map<String, List<String>> result = new HashMap<>(2);
		result.put("deleted", oriFieldNum);
		result.put("added", addFieldNum);
		result.put("changed", changeFieldNum);
		return result;
	}

    private boolean getIsUsed(){
        // Asks ExtDataServiceHelper whether this extended model, by id, is in use within the
        // current model.
        boolean isUsed = ExtDataServiceHelper.isExtModelUsed(this.getModelId(), Lists.newArrayList(this.getExtendsModel().getId()));
        return isUsed;
    }

    // Returns the first selected row; callers need at least one selected row, since indexing an
    // empty selection array throws.
    private int getSelectedRowIndex(String entry) {
        EntryGrid eg = (EntryGrid) this.getControl(entry);
        return eg.getSelectRows()[0];
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        int index = getSelectedRowIndex(ENTRYENTITY);
        extendsModel = getExtendsModel();
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        if ("selectField".equalsIgnoreCase(actionId)) {
            DynamicObject field = (DynamicObject) deSerializedBytes((String) closedCallBackEvent.getReturnData());
            if (field != null) {
                FieldEntry fieldEntry = new FieldEntry();
                if (FieldTypeEnum.DIM_FIELD.getType() == field.getInt("typecode")) {
                    fieldEntry.setName(field.getString("name"));
                    fieldEntry.setNumber(field.getString("number"));
                    fieldEntry.setDimension(this.generateDimension(field.getLong("id"), field.getString("number"),
                            field.getString("name")));
                    fieldEntry.setFieldType(FieldTypeEnum.DIM_FIELD.getType());
                    fieldEntry.setSeq(index);
                    fieldEntry.setIsNecessary(true);
                    fieldEntry.setUniqueCheck(true);
                    this.getModel().setValue("field", field.getString("name"), index);
                    this.getModel().setValue("fieldnumber", field.getString("number"), index);
                    this.getModel().setValue("isnecessary", true,index);
                    this.getModel().setValue("uniquecheck", true,index);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == field.getInt("typecode")) {
                    ExtField extField = new ExtField();
                    extField.setNumber(field.getString("number"));
                    extField.setName(field.getString("name"));
                    extField.setId(field.getLong("id"));
                    fieldEntry.setName(field.getString("name"));
                    fieldEntry.setNumber(field.getString("number"));
                    fieldEntry.setExtField(extField);
                    fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
                    fieldEntry.setSeq(index);
                    fieldEntry.setIsNecessary(false);
					if (!isNumberTypes(field.getString("datatype"), field.getLong("id"))) {
                        fieldEntry.setUniqueCheck(true);
                        this.getModel().setValue("uniquecheck", true,index);
                    } else {
                        fieldEntry.setUniqueCheck(false);
                        this.getModel().setValue("uniquecheck", false,index);
                    }
                    this.getModel().setValue("field", field.getString("name"), index);
                    this.getModel().setValue("fieldnumber", field.getString("number"), index);
                    
                    // For group type "3" the locked isnecessary cell is left unchanged.
                    if(!"3".equals(extendsModel.getExtendsGroupType())) {
                    	this.getModel().setValue("isnecessary", false,index);
                    }
                    
                }
                extendsModel.updateFieldByIndex(index, fieldEntry);
                updateExtendsModelCache();
            }
        }
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    	super.afterDeleteRow(e);
    	
    	extendsModel = this.getExtendsModel();
    	
    	if("3".equals(extendsModel.getExtendsGroupType())) {
    		DynamicObject[] dataEntitys = ((EntryGrid)this.getControl(ENTRYENTITY)).getEntryData().getDataEntitys();
        	if(dataEntitys.length>0) {
        		for(int i=0; i<dataEntitys.length; i++) {
        			this.getView().setEnable(false,i,new String[]{"isnecessary","uniquecheck"});
        		}
        	}
    	}
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            if ("bar_close".equals(callBackId)) {
                this.getView().close();
            }else if("extendmodel_save".equals(callBackId)) {
            	Object focusId = getFocusId();
                boolean isEdit = (null == focusId ? false : true);
            	if(null == focusId) {
            		saveDatasOfExtModel(isEdit, null);
            	}else {
            		saveDatasOfExtModel(isEdit, focusId);
            	}
            	
            }
        }
    }

    // Builds the Dimension for a picked dimension field, with the model id as a string and the
    // member entity number looked up from the dimension number through DimEntityNumEnum.
    private Dimension generateDimension(long id, String number, String name) {
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setModelId(String.valueOf(this.getModelId()));
        dimension.setNumber(number);
        dimension.setName(name);
        dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));
        return dimension;
    }

    // Resolves in order: the field if already set, then the page cache, then the form custom param
    // of the same key, then a new empty model. A first-time result is written to the page cache so
    // later events reuse it.
    public ExtendsModel getExtendsModel() {
        if (extendsModel != null) {
            return extendsModel;
        }
        String serial = this.getPageCache().get(KEY_EXTENDS_MODEL);
        Predicate<String> isEmpty = t -> StringUtils.isEmpty(t);
        if (isEmpty.test(serial)) {
            serial = (String) this.getFormCustomParam(KEY_EXTENDS_MODEL);
            if (!isEmpty.test(serial)) {
                extendsModel = getExtendsModelFromSerial(serial);
            } else {
                extendsModel = new ExtendsModel();
            }
            this.getPageCache().put(KEY_EXTENDS_MODEL, this.toSerialExtendsModel(extendsModel));
        } else {
            extendsModel = this.getExtendsModelFromSerial(serial);
        }
        return extendsModel;
    }

    // Localized operation names and status passed to writeOperationLog after a save.
    private static String getOperationSave() {
        return ResManager.loadKDString("新增保存", "ExtendsModelPlugin_23", FI_BCM_FORMPLUGIN);
    }
    
    private static String getOperationEdit() {
        return ResManager.loadKDString("修改保存", "ExtendsModelPlugin_31", FI_BCM_FORMPLUGIN);
    }

    private static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "ExtendsModelPlugin_24", FI_BCM_FORMPLUGIN);
    }

    // The serialized string is also the form compared with the origin snapshot when closing.
    private String toSerialExtendsModel(ExtendsModel extendsModel) {
        return toByteSerialized(extendsModel);
    }

    private ExtendsModel getExtendsModelFromSerial(String serial) {
        return (ExtendsModel) deSerializedBytes(serial);
    }

    // Serializes the field, not the result of getExtendsModel, so callers assign extendsModel
    // first.
    private void updateExtendsModelCache() {
        this.getPageCache().put(KEY_EXTENDS_MODEL, this.toSerialExtendsModel(extendsModel));
    }

    // Loads the show number of the current model, which the stored-data checks take as their first
    // argument.
    private String getModelShowNumber() {
        return BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model").getString("shownumber");
    }

    // Writes the header and child rows inside a required transaction. When editing it loads the
    // stored header and deletes all its bcm_extmodelfield and bcm_extmodeldim rows, then saves new
    // ones from the extension and dimension lists, reusing each entry's id. Afterwards it caches
    // the focus id, reloads the model from storage and stores it as both snapshot and working
    // model, and writes an operation log. Any exception rolls back and is rethrown as
    // KDBizException with its message.
    private void saveDatasOfExtModel(Boolean isEdit, Object focusId) {
        @SuppressWarnings("all")
        TXHandle tx = TX.required();
        try {
            DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
            if(isEdit) {
        		extmodel = BusinessDataServiceHelper.loadSingle(focusId, "bcm_extendsmodel");
        		
        		QFBuilder qb = new QFBuilder("extmodelid", "=", focusId);
        		DynamicObjectCollection extmodelfield = QueryServiceHelper.query(
        				"bcm_extmodelfield", 
        				"id",
        				qb.toArray());
        		
        		DynamicObjectCollection extmodeldim = QueryServiceHelper.query(
        				"bcm_extmodeldim", 
        				"id",
        				qb.toArray());

        		if(!CollectionUtils.isEmpty(extmodelfield)) {
        			List<Long> fieldids = extmodelfield.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
        			DeleteServiceHelper.delete(dy.getDynamicObjectType(), fieldids.toArray());
        		}
        		
        		if(!CollectionUtils.isEmpty(extmodeldim)) {
        			List<Long> dimids = extmodeldim.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
        			DeleteServiceHelper.delete(dy.getDynamicObjectType(), dimids.toArray());
        		}
            }
            extendsModel = getExtendsModel();
            extmodel.set("model", this.getModelId());
            extmodel.set("number", this.getValue("number"));
            extmodel.set("name", this.getValue("name"));
            extmodel.set("extendsgroup", this.getValue("extendsgroup"));
            extmodel.set("description", this.getValue("description"));
            extmodel.set("status", "C");
            // Enable defaults to "1"; creator and create time are kept from the model when present
            // and otherwise set to the current user and time.
            extmodel.set("enable", StringUtils.isEmpty(extendsModel.getEnable()) ? "1" : extendsModel.getEnable());
			extmodel.set("creator",
					null == extendsModel.getCreator() ? UserUtils.getUserId() : extendsModel.getCreator());
            extmodel.set("modifier", UserUtils.getUserId());
			extmodel.set("createtime", null == extendsModel.getCreatetime() ? new Date() : extendsModel.getCreatetime());
            extmodel.set("modifytime", new Date());
            extmodel.set("isconvert", this.getValue("isconvert"));
            // The header is saved first because every child row needs its generated id.
            Object[] result = BusinessDataWriter.save(extmodel.getDynamicObjectType(), new Object[] { extmodel });
            long extmodelid = ((DynamicObject) result[0]).getLong("id");
            List<DynamicObject> extfields = Lists.newArrayListWithExpectedSize(16);
            for (ExtFieldEntry extFieldEntry : extendsModel.getExtFieldEntry()) {
                DynamicObject dy2 = BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
                dy2.set("extfield", extFieldEntry.getExtField().getId());
                dy2.set("sequence", extFieldEntry.getSeq());
                dy2.set("isnecessary", extFieldEntry.getIsNecessary());
                dy2.set("uniquecheck", extFieldEntry.getUniqueCheck());
                dy2.set("extmodelid", extmodelid);
                dy2.set("id", extFieldEntry.getId());
                extfields.add(dy2);
            }
            if (!CollectionUtils.isEmpty(extfields)) {
                BusinessDataWriter.save(extfields.get(0).getDynamicObjectType(), extfields.toArray());
            }

            List<DynamicObject> dimensions = Lists.newArrayListWithExpectedSize(16);
            for (DimFieldEntry dimFieldEntry : extendsModel.getDimFieldEntry()) {
                DynamicObject dy2 = BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
                dy2.set("dimension", dimFieldEntry.getDimension().getId());
                dy2.set("sequence", dimFieldEntry.getSeq());
                dy2.set("isnecessary", dimFieldEntry.getIsNecessary());
                dy2.set("uniquecheck", dimFieldEntry.getUniqueCheck());
                dy2.set("extmodelid", extmodelid);
                dy2.set("id", dimFieldEntry.getId());
                dimensions.add(dy2);
            }
            if (!CollectionUtils.isEmpty(dimensions)) {
                BusinessDataWriter.save(dimensions.get(0).getDynamicObjectType(), dimensions.toArray());
            }
            // Caching the id makes the next save an update, even for a form opened for create.
            this.getPageCache().put("focusId", String.valueOf(extmodelid));
            extendsModel = new ExtendsModel(extmodelid);
            this.getPageCache().put(KEY_EXTENDS_MODEL_ORIGIN, this.toSerialExtendsModel(extendsModel));
            updateExtendsModelCache();
            if(isEdit) {
            	String editLog = this.getPageCache().get("editLog");
            	if (StringUtils.isNotEmpty(editLog)) {
            		// The edit log is written only when getDeletedAndCacheChangeInfo recorded a
            		// change, and it is removed so it is not written again.
            		this.writeOperationLog(getOperationEdit(),editLog);
            		this.getPageCache().remove("editLog");
	            }
            }else {
            	this.writeOperationLog(getOperationSave(), extendsModel.getNumber(), extendsModel.getName(), getOperationStatusSuccess());
            }
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。", "ExtendsModelPlugin_15", FI_BCM_FORMPLUGIN));
        } catch (Exception e) {
            // Rolling back here also undoes the child-row deletions done earlier in the same
            // transaction.
            tx.markRollback();
            throw new KDBizException(e.getMessage());
        } finally {
            tx.close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Sets the client editor property "sx" to false on the field column of the grid after each
        // data bind.
        clientViewProxy.invokeControlMethod(ENTRYENTITY, "setColEditorProp", new Object[] { "field", "sx", false });
    }
}
