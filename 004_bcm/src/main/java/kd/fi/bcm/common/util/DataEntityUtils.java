/*
 * Adds fields to a form's runtime data entity type at run time and appends matching controls to a
 * container, with a few reflective helpers that reach into non-public metadata state. Each add
 * method builds a property of the required kind and adds it to the target MainEntityType. When the
 * container is an EntryGrid, it also adds the property to the item type of the EntryProp whose
 * name equals the grid key. It then builds a control keyed like the property, binds it to the
 * given model and view, and appends it to the container's items. registerField2MainEntity chooses
 * the property kind from a field object loaded by name, while addField2Panel and addF72Panel only
 * add design-time field descriptions to a panel.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * Stateless holder of static helpers; every method works only on the objects passed in, plus
 * metadata read from the platform caches.
 */
public class DataEntityUtils {
    /**
     * 判断实体是否存在指定的固有属性
     * 
     * @param entity
     * @param properityNum
     * @return
     */
    public static boolean checkExistInherentAttribute(String entity, String properityNum) {
        // Looks the entity up by its number in the metadata cache; the property collection's get
        // gives null when no property has that name, so the result is true only for an exact name
        // match.
        DataEntityPropertyCollection dy = EntityMetadataCache.getDataEntityType(entity).getProperties();
        return dy.get(properityNum) != null;
    }

    /**
     * Removes prop from the collection stored in the type's "_properties" field, reached by
     * reflection. It returns silently when no such field exists anywhere in the class chain, and
     * it swallows access and argument failures, so callers get no signal that nothing was removed.
     */
    public static void removeMaimEntityInvalidataPropItem(DynamicObjectType type, DynamicProperty prop) {
        Field field = getClassField(type.getClass(), "_properties");
        if (field == null) {
            return;
        }
        // The field is read reflectively and may be non-public; without this, field.get throws
        // IllegalAccessException and the removal is silently skipped.
        ReflectionUtils.makeAccessible(field);
        try {
            final DynamicPropertyCollection properties = (DynamicPropertyCollection) field.get(type);
            properties.remove(prop);
        } catch (IllegalArgumentException | IllegalAccessException ignore) {
        }
    }

    /**
     * Searches the declared fields of clazz for an exact name match and, failing that, repeats the
     * search on each superclass until Object, returning null when nothing matches. The nearest
     * class wins, so a field in a subclass shadows a same-named field higher up.
     */
    public static Field getClassField(Class<?> clazz, String fieldName) {
        Field field = null;
        Field[] fields = clazz.getDeclaredFields();
        for (Field f : fields) {
            if (fieldName.equals(f.getName())) {
                field = f;
                break;
            }
        }
        // If a subclass declares no field with that name, the recursion checks its superclass
        // next, so a field declared two levels up is found on the third call.
        if (field == null && clazz != Object.class) {
            field = getClassField(clazz.getSuperclass(), fieldName);
        }
        return field;
    }

    /**
     * 向数据实体中添加Basedata F7字段
     * @param targContainer
     * @param targetEntity
     * @param f7key
     * @param basedataEntity
     * @param model
     * @param view
     */
    public static void addBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key,
                                                 String basedataEntity, IDataModel model, IFormView view) {
        // Reference property that points at basedataEntity, shows the referenced record's "name"
        // and takes its number from "number".
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(basedataEntity);
        basedataProp.setDisplayProp("name");
        basedataProp.setNumberProp("number");
        // Companion id property named after the key, so f7key "org" gives "org_id"; the reference
        // property is tied to it by both object and name.
        LongProp idprop = new LongProp();
        idprop.setName(f7key + "_id");
		// Only when the form was opened under the application whose number matches the BGMD enum's
		// app number is the id property kept out of the database mapping; the org variant below
		// has no such check.
		if (ApplicationTypeEnum.BGMD.getAppnum().equals(view.getFormShowParameter().getAppId())) {
			idprop.setDbIgnore(true);
		}
        basedataProp.setRefIdProp(idprop);
        basedataProp.setRefIdPropName(idprop.getName());
        // The property is added, then given the referenced entity's type as its complex type, and
        // then removed again from the target's internal "_properties" collection; the branch below
        // decides where it ends up.
        targetEntity.addProperty(basedataProp);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        // For a grid, the EntryProp is looked up by the container key, so that key must name an
        // entry property of the target entity or the cast fails; both the reference and its id
        // property go into the entry item type. Otherwise both are added to the main entity.
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(basedataProp);
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(idprop);
        } else {
            targetEntity.addProperty(basedataProp);
            targetEntity.addProperty(idprop);
        }
        // The control's key and field key equal the property name, which is how the editor binds
        // to the property added above.
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setModel(model);
        bsEdit.setView(view);
        bsEdit.setDisplayProp("name");
        targContainer.getItems().add(bsEdit);
    }
    
    /**
     * 向数据实体中添加Org基础数据F7字段
     * @param targContainer
     * @param targetEntity
     * @param f7key
     * @param basedataEntity
     * @param model
     * @param view
     */
    public static void addOrgBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key,
                                                 String basedataEntity, IDataModel model, IFormView view, String orgFunc) {
        // Same sequence as the base data F7 adder, but it builds an OrgProp carrying the given
        // orgFunc, and the id property is never marked dbIgnore.
        OrgProp orgProp = new OrgProp();
        orgProp.setName(f7key);
        orgProp.setBaseEntityId(basedataEntity);
        orgProp.setDisplayProp("name");
        orgProp.setNumberProp("number");
        orgProp.setOrgFunc(orgFunc);
        LongProp idprop = new LongProp();
        idprop.setName(f7key + "_id");
        orgProp.setRefIdProp(idprop);
        orgProp.setRefIdPropName(idprop.getName());
        targetEntity.addProperty(orgProp);
        orgProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        removeMaimEntityInvalidataPropItem(targetEntity, orgProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(orgProp);
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(idprop);
        } else {
            targetEntity.addProperty(orgProp);
            targetEntity.addProperty(idprop);
        }
        // Unlike the BasedataEdit built above, this OrgEdit gets no display property set.
        OrgEdit orgEdit = new OrgEdit();
        orgEdit.setKey(f7key);
        orgEdit.setFieldKey(f7key);
        orgEdit.setModel(model);
        orgEdit.setView(view);
        targContainer.getItems().add(orgEdit);
    }

    /**
     * 向数据实体中添加Combo字段
     * @param targContainer
     * @param targetEntity
     * @param comboKey
     * @param valueMapItemList
     * @param model
     * @param view
     */
    public static void addComboToMainEntity(Container targContainer, MainEntityType targetEntity, String comboKey,
                                            List<ValueMapItem> valueMapItemList, IDataModel model, IFormView view){
        // Delegates with null entity metadata, so the combo field is not linked to or stored in
        // any entity metadata.
        addComboToMainEntity(targContainer, targetEntity, comboKey, valueMapItemList, null, model, view);
    }
    
    /**
     * 向数据实体中添加Combo字段
     * @param targContainer
     * @param targetEntity
     * @param comboKey
     * @param valueMapItemList
     * @param entityMetadata
     * @param model
     * @param view
     */
    @Deprecated
    public static void addComboToMainEntity(Container targContainer, MainEntityType targetEntity, String comboKey,
            List<ValueMapItem> valueMapItemList, EntityMetadata entityMetadata, IDataModel model, IFormView view) {
        // The combo property always goes onto the main entity, and for an EntryGrid also onto the
        // entry item type; there is no remove step here, unlike the F7 adders.
        ComboProp comboProp = new ComboProp();
        comboProp.setName(comboKey);
        comboProp.setComboItems(valueMapItemList);
        targetEntity.addProperty(comboProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(comboProp);
        }
        // The field's caption is simply the key wrapped in a LocaleString, so the label shows the
        // key itself.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(comboKey));
        fieldAp.setKey(comboKey);
        ComboField comboField = new ComboField();
        comboField.setKey(comboKey);
        // When metadata is given, the field both points to it and is appended to its item list;
        // otherwise the field stands alone.
        if (null != entityMetadata) {
            comboField.setEntityMetadata(entityMetadata);
            entityMetadata.getItems().add(comboField);
        }
        fieldAp.setField(comboField);
        // The runtime control is created from the field description and only then bound to the
        // model and view before being placed in the container.
        Control control = fieldAp.createRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }
    
    /**
     * 向数据实体中添加Integer字段
     * @param targContainer
     * @param targetEntity
     * @param key
     * @param model
     * @param view
     */
    public static void addIntegerToMainEntity(Container targContainer, MainEntityType targetEntity, String key,
            IDataModel model, IFormView view) {
        // Delegates with null entity metadata; the integer field is then built without a metadata
        // owner.
        addIntegerToMainEntity(targContainer, targetEntity, key, null, model, view);
    }
    
    /**
     * 向数据实体中添加Integer字段
     * @param targContainer
     * @param targetEntity
     * @param key
     * @param entityMetadata
     * @param model
     * @param view
     */
    @Deprecated
    public static void addIntegerToMainEntity(Container targContainer, MainEntityType targetEntity, String key, EntityMetadata entityMetadata,
            IDataModel model, IFormView view) {
        // Integer property added the same way as the combo property: main entity first, then the
        // entry item type when the container is an EntryGrid.
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName(key);
        targetEntity.addProperty(integerProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(integerProp);
        }
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(key));
        fieldAp.setKey(key);
        // Metadata linking works as in the combo adder: the field points to entityMetadata and is
        // appended to its items only when it is non-null.
        IntegerField integerField = new IntegerField();
        integerField.setKey(key);
        if (null != entityMetadata) {
            integerField.setEntityMetadata(entityMetadata);
            entityMetadata.getItems().add(integerField);
        }
        fieldAp.setField(integerField);
        Control control = fieldAp.createRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    /**
     * 向数据实体中添加多选Basedata F7字段
     * @param targContainer
     * @param targetEntity
     * @param f7key
     * @param basedataEntity
     * @param model
     * @param view
     */
    public static void addMultiBasedataF7ToMainEntity(Container targContainer, MainEntityType targetEntity, String f7key,
                                                      String basedataEntity, IDataModel model, IFormView view) {
        // Builds a fresh item type for the multi-select values, named after f7key and copying the
        // alias of the referenced base data type.
        final DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(basedataEntity);
        final DynamicObjectType multiSelcType = new DynamicObjectType(f7key);
        multiSelcType.setAlias(originalType.getAlias());
        // The referenced type's alias decides storage: a blank alias makes the item type dbIgnore
        // with an empty route key; otherwise the referenced type's route key is copied.
        multiSelcType.setDbIgnore(StringUtils.isBlank(originalType.getAlias()));
        multiSelcType.setDBRouteKey(StringUtils.isNotBlank(originalType.getAlias())? originalType.getDBRouteKey() : "");
        multiSelcType.setExtendName(basedataEntity);
        // Gives the item type its "pkid" key and its "fbasedataid" reference columns before the
        // MulBasedataProp is built on top of it.
        DataEntityUtils.registerProperties(multiSelcType, basedataEntity);
        final MulBasedataProp basedataProp = new MulBasedataProp(f7key, multiSelcType);
        basedataProp.setName(f7key);
        basedataProp.setBaseEntityId(basedataEntity);
        basedataProp.setDisplayProp("name");
        // Clears the unmodifiable flag on the target type and on its parent, when there is one,
        // before addProperty; this has to run first for the additions below.
        makeUnmodifiable(targetEntity);
        if (targetEntity.getParent() != null) {
            makeUnmodifiable(targetEntity.getParent());
        }
        // Same add, remove, then place pattern as the single-select F7; for a grid only the entry
        // item type receives the property, and there is no separate id property here.
        targetEntity.addProperty(basedataProp);
        removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(basedataProp);
        } else {
            targetEntity.addProperty(basedataProp);
        }
        // The editor's key and field key both equal f7key, so it binds to the MulBasedataProp
        // added above.
        MulBasedataEdit bsEdit = new MulBasedataEdit();
        bsEdit.setKey(f7key);
        bsEdit.setFieldKey(f7key);
        bsEdit.setDisplayProp("name");
        bsEdit.setModel(model);
        bsEdit.setView(view);
        targContainer.getItems().add(bsEdit);
    }

    /**
     * Finds setUnmodifiable(boolean) declared on DynamicObjectType and invokes it with false on
     * dt. Every exception is swallowed, including the IllegalArgumentException raised when dt is
     * not a DynamicObjectType, so the call has no effect in that case.
     */
    private static void makeUnmodifiable(IDataEntityType dt) {
        try {
            Method setUnmodifiable = DynamicObjectType.class.getDeclaredMethod("setUnmodifiable", boolean.class);
            ReflectionUtils.makeAccessible(setUnmodifiable);
            setUnmodifiable.invoke(dt, Boolean.FALSE);
        } catch (Exception e) {
        }
    }

    /**
     * Item type layout for multi-select storage: primary key "pkid" with alias "Fpkid", a base
     * data reference "fbasedataid" that is itself dbIgnore, and its id property "fbasedataid_id".
     * The id property shares the alias "FBasedataId", so the id property is the one that maps to
     * that column.
     */
    public static void registerProperties(DynamicObjectType type, String basedataEntity) {
        String pkName = "pkid";
        final DynamicSimpleProperty pkProp = new LongProp();
        pkProp.setName(pkName);
        pkProp.setPrimaryKey(true);
        pkProp.setAlias("F" + pkName);
        // The key is registered as a simple property, while the reference and id properties below
        // are added with addProperty.
        type.registerSimpleProperty(pkProp);
        final BasedataProp baseProp = new BasedataProp();
        baseProp.setBaseEntityId(basedataEntity);
        baseProp.setAlias("FBasedataId");
        baseProp.setName("fbasedataid");
        baseProp.setDbIgnore(true);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
        // Two display properties in one comma-joined string, so both the name and the number of
        // the referenced record are shown.
        baseProp.setDisplayProp("name,number");
        final LongProp idprop = new LongProp();
        idprop.setName("fbasedataid" + "_id");
        idprop.setAlias("FBasedataId");
        baseProp.setRefIdProp(idprop);
        baseProp.setRefIdPropName(idprop.getName());
        type.addProperty(baseProp);
        type.addProperty(idprop);
    }

    /**
     * 向数据实体中添加文本字段
     * @param targContainer
     * @param targetEntity
     * @param fieldKey
     * @param model
     * @param view
     */
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, String fieldKey,
                                                IDataModel model, IFormView view){
        // Delegates with null metadata; note that the deprecated overload takes entityMeta before
        // fieldKey.
        addTextFieldToMainEntity(targContainer, targetEntity, null, fieldKey, model, view);
    }
    
    /**
     * 向数据实体中添加文本字段
     * @param targContainer
     * @param targetEntity
     * @param entityMeta
     * @param fieldKey
     * @param model
     * @param view
     */
    @Deprecated
    public static void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String fieldKey,
            IDataModel model, IFormView view) {
        // Text property added to the main entity and, for an EntryGrid, also to the entry item
        // type found by the grid key.
        TextProp fieldprop = new TextProp();
        fieldprop.setName(fieldKey);
        targetEntity.addProperty(fieldprop);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(fieldprop);
        }

        FieldAp field = new FieldAp();
        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);
        TextField textFiled = new TextField();
        textFiled.setKey(fieldKey);
		if (null != entityMeta) {
			textFiled.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(textFiled);
        }
        field.setField(textFiled);
        // This adder uses buildRuntimeControl, whereas the combo and integer adders use
        // createRuntimeControl.
        Control control = field.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }
 
    /**
     * 向面板添加字段
     * @param targPanel
     * @param clazz
     * @param key
     * @param name
     * @param isLocked
     */
    public static EntryFieldAp addField2Panel(ContainerAp<Container> targPanel,
			Class<? extends kd.bos.metadata.entity.commonfield.Field<?>> clazz, String key, String name,
			boolean isLocked) {
        // Builds a design-time field description rather than a runtime property. The field class
        // is created through its no-argument constructor, and any failure is rethrown as a
        // RuntimeException.
        EntryFieldAp entryField = new EntryFieldAp();
        entryField.setKey(key);
        entryField.setName(new LocaleString(name));
        kd.bos.metadata.entity.commonfield.Field<?> ap = null;
		try {
			ap = clazz.newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
        ap.setKey(key);
        // The field and its description share the same key and the same LocaleString name object.
        ap.setName(entryField.getName());
        entryField.setField(ap);
        if (isLocked) {
			// When locked, the lock string lists three statuses: "new", "edit" and "view".
			entryField.setLock("new,edit,view");
		}
        entryField.setTextAlign("left");
        entryField.setFieldTextAlign("left");
        entryField.setLabelDirection("h");
        // Horizontal label with a fixed width of "50px", and both the caption and the field text
        // left aligned.
        entryField.setLabelWidth(new LocaleString("50px"));
        targPanel.getItems().add(entryField);
		return entryField;
    }

    /**
     * 向面板添加F7控件
     * @param targPanel
     * @param key
     * @param name
     * @param entityNum
     */
	public static void addF72Panel(ContainerAp<Container> targPanel, String key, String name,
                                   String entityNum, boolean isLocked) {
		// Design-time base data field pointing at entityNum. It is added to the panel with a
		// custom margin (right 1px, top 1px, bottom 10px) and, unlike addField2Panel, nothing is
		// returned.
		EntryFieldAp f7Field = new EntryFieldAp();
		BasedataField basedata = new BasedataField();
		f7Field.setName(new LocaleString(name));
		f7Field.setKey(key);
		f7Field.setFieldTextAlign("center");
		f7Field.setTextAlign("right");
		f7Field.setAlignSelf("center");
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("1px");
		margin.setTop("1px");
		margin.setBottom("10px");
		style.setMargin(margin);
		f7Field.setStyle(style);
        f7Field.setLabelDirection("h");
		if (isLocked) {
			f7Field.setLock("new,edit,view");
		}
		basedata.setKey(key);
		basedata.setBaseEntityId(entityNum);
		f7Field.setField(basedata);
		targPanel.getItems().add(f7Field);
	}
 
    /**
     * 向数据实体中添加CheckBox字段
     * @param targContainer
     * @param targetEntity
     * @param key
     * @param model
     * @param view
     */
    public static void addCheckBoxToMainEntity(Container targContainer, MainEntityType targetEntity, String key,
            IDataModel model, IFormView view, boolean dbIgnore){
    	// Delegates with null metadata; dbIgnore is passed through unchanged.
    	addCheckBoxToMainEntity(targContainer, targetEntity, null, key, model, view, dbIgnore);
    }

    /**
     * 向数据实体中添加CheckBox字段
     * @param targContainer
     * @param targetEntity
     * @param entityMeta
     * @param key
     * @param model
     * @param view
     */
    @Deprecated
    public static void addCheckBoxToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta, String key,
			IDataModel model, IFormView view, boolean dbIgnore) {
    	BooleanProp booleanProp = new BooleanProp();
    	// The caller decides whether the boolean property maps to the database; all other adders
    	// leave that setting at its default.
    	booleanProp.setDbIgnore(dbIgnore);
        booleanProp.setName(key);
        targetEntity.addProperty(booleanProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(booleanProp);
        }

        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(key));
        fieldAp.setKey(key);
        CheckBoxField checkBoxField = new CheckBoxField();
        checkBoxField.setKey(key);
		if (null != entityMeta) {
			checkBoxField.setEntityMetadata(entityMeta);
            entityMeta.getItems().add(checkBoxField);
        }
        fieldAp.setField(checkBoxField);
        // Built with buildRuntimeControl, like the text adder, then bound to the model and view
        // and appended to the container.
        Control control = fieldAp.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }
    
    /**
     * True for every entity number except the two listed; a null number also gives true, because
     * equals against null is false.
     */
    public static boolean isIncludeShareField(String dimEntityNum) {
        return !"bcm_currencymembertree".equals(dimEntityNum) && !"bcm_definedpropertyvalue".equals(dimEntityNum);
    }
    
    
    /**
     * Builds a standalone BasedataEdit without adding it to any container or entity. The filter is
     * set only when non-null, and the f7 callback runs last, so it can override the defaults set
     * here, such as the display property.
     */
    public static BasedataEdit createF7Component(String ctrlKey, IDataModel model, IFormView view, QFilter qfilter,
                                                 IComponentMoreSetting<BasedataEdit> f7) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(model);
        bsEdit.setView(view);
        bsEdit.setFieldKey(ctrlKey);
        bsEdit.setDisplayProp("name");
        if (qfilter != null) {
            bsEdit.setQFilter(qfilter);
        }
        if (f7 != null) {
            f7.setting(bsEdit);
        }
        return bsEdit;
    }
    
    /**
     * 查找出用户选择的字段类型，并将其设目标属性
     * 
     * @param targContainer
     * @param fieldName
     * @param key
     * @param basedataEntity
     * @param model
     * @param view
     * @param entityMeta
     * @param handle
     * @param specialProperties
     */
    public static void registerField2MainEntity(Container targContainer, String fieldName, String key, String basedataEntity,
			IDataModel model, IFormView view, EntityMetadata entityMeta, IRegisterFieldHandle handle,
                                                Map<String, Object> specialProperties) {
		// The field object comes from BosFieldLoader by name and then takes the requested key.
		kd.bos.metadata.entity.commonfield.Field<?> field = tryGetField(fieldName);
		field.setKey(key);
        MainEntityType targetEntity = model.getDataEntityType();
		// Without metadata, the form metadata is read by the entity's name and then the entity
		// metadata by the form's entity id. Both are stored in ThreadCache under the keys
		// "mainEntityTypeName:<name>" and "entityId:<id>", so repeated lookups with the same keys
		// reuse the stored objects.
		if (entityMeta == null) {
			FormMetadata formMeta = ThreadCache.get("mainEntityTypeName:" + targetEntity.getName(),
					() -> (FormMetadata) MetadataDao.readRuntimeMeta(
							MetadataDao.getIdByNumber(targetEntity.getName(), MetaCategory.Form), MetaCategory.Form));
			entityMeta = ThreadCache.get("entityId:" + formMeta.getEntityId(),
					() -> (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity));
		}
		field.setEntityMetadata(entityMeta);		
        if (field instanceof OrgField) {
            // 组织字段固定使用id "0"
            field.setId("0");
        }
        // 检查是否存在
        if (targetEntity.getProperties().containsKey(key)) {
            return;
        }

        try {
            // Loads the field's class by name through the context class loader and calls its
            // no-argument createDynamicProperty. getDeclaredMethod only sees a method declared on
            // that exact class, and a missing method ends in the RuntimeException below.
            ClassLoader cons = Thread.currentThread().getContextClassLoader();
            Class clazz = cons.loadClass(field.getClass().getName());
            Method drivateMtd = clazz.getDeclaredMethod("createDynamicProperty", (Class[]) null);
            ReflectionUtils.makeAccessible(drivateMtd);
            IFieldHandle prop = (IFieldHandle) drivateMtd.invoke(field);
            // The type checks run in this order and only the first match runs; a property matching
            // none of them is not added to the entity, but a control is still built for it.
            if (prop instanceof FieldProp) {
                FieldProp fieldProp = (FieldProp) prop;
                fieldProp.setName(key);
                targetEntity.addProperty(fieldProp);
                if (targContainer instanceof EntryGrid) {
                    ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                            .addProperty(fieldProp);
                }
            } else if (prop instanceof BasedataProp) {
                // Same reference and id property wiring as addBasedataF7ToMainEntity, with key +
                // "_id" naming the id property, but without the application check.
                BasedataProp basedataProp = (BasedataProp) prop;
                basedataProp.setName(key);
                basedataProp.setBaseEntityId(basedataEntity);
                basedataProp.setDisplayProp("name");
                basedataProp.setNumberProp("number");
                LongProp idprop = new LongProp();
                idprop.setName(key + "_id");
                basedataProp.setRefIdProp(idprop);
                basedataProp.setRefIdPropName(idprop.getName());
                targetEntity.addProperty(basedataProp);
                basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(basedataEntity));
                removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
                if (targContainer instanceof EntryGrid) {
                    ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                            .addProperty(basedataProp);
                    ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                            .addProperty(idprop);
                } else {
                    targetEntity.addProperty(basedataProp);
                    targetEntity.addProperty(idprop);
                }
                // For org properties, specialProperties must be non-null and hold a non-null
                // "orgFunc"; otherwise the NullPointerException is rethrown as a RuntimeException.
                // Here orgFunc is set after the property has already been placed.
                if (prop instanceof OrgProp) {
                    ((OrgProp) prop).setOrgFunc(specialProperties.get("orgFunc").toString());
                }
            } else if (prop instanceof MulBasedataProp) {
                // Same item type construction as addMultiBasedataF7ToMainEntity, but it reuses the
                // property made by the field and sets its item type; the unmodifiable flags are
                // not cleared on this path.
                final DynamicObjectType originalType = EntityMetadataCache.getDataEntityType(basedataEntity);
                final DynamicObjectType multiSelcType = new DynamicObjectType(key);
                multiSelcType.setAlias(originalType.getAlias());
                multiSelcType.setDbIgnore(StringUtils.isBlank(originalType.getAlias()));
                multiSelcType.setDBRouteKey(StringUtils.isNotBlank(originalType.getAlias()) ? originalType.getDBRouteKey()
                        : "");
                multiSelcType.setExtendName(basedataEntity);
                DataEntityUtils.registerProperties(multiSelcType, basedataEntity);
                final MulBasedataProp basedataProp = (MulBasedataProp) prop;
                basedataProp.setItemType(multiSelcType);
                basedataProp.setName(key);
                basedataProp.setBaseEntityId(basedataEntity);
                basedataProp.setDisplayProp("name");
                targetEntity.addProperty(basedataProp);
                removeMaimEntityInvalidataPropItem(targetEntity, basedataProp);
                if (targContainer instanceof EntryGrid) {
                    ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                            .addProperty(basedataProp);
                } else {
                    targetEntity.addProperty(basedataProp);
                }
            } else if (prop instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) prop;
                comboProp.setName(key);
                // The combo items are taken from specialProperties under "comboItems" with an
                // unchecked cast; this property goes onto the main entity only, never onto an
                // entry item type.
                List<ValueMapItem> comboItems = (List<ValueMapItem>) specialProperties.get("comboItems");
                comboProp.setComboItems(comboItems);
                targetEntity.addProperty(comboProp);
            }
			// The control's description uses the key as both name and key, and wraps the field
			// loaded above.
			EntryFieldAp entryFieldAp = new EntryFieldAp();
			entryFieldAp.setName(new LocaleString(key));
			entryFieldAp.setKey(key);
			field.setKey(key);
			entryFieldAp.setField(field);
            Control control = entryFieldAp.buildRuntimeControl();
            control.setModel(model);
            control.setView(view);
            targContainer.getItems().add(control);

            // Base data editors get their field key and display property set before the optional
            // handle sees the property, the control and its description.
            handleF7Control(control);
            if (handle != null) {
                handle.handleField(prop, control, entryFieldAp);
            }

        } catch (Exception e) {
            // Every failure on this path, reflective or not, reaches the caller as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    private static void handleF7Control(Control control){
        // Only controls that are BasedataEdit instances are changed; any other control is left as
        // built.
        if (control instanceof BasedataEdit) {
            final BasedataEdit bsEdit = (BasedataEdit) control;
            bsEdit.setFieldKey(control.getKey());
            bsEdit.setDisplayProp("name");
        }
    }

    /**
     * 获取字段
     * @param fieldName
     * @return
     */
    public static kd.bos.metadata.entity.commonfield.Field<?> tryGetField(String fieldName) {
        // The loader's result is cast to a field type, so a lookup that returns some other type
        // fails with ClassCastException.
        return (kd.bos.metadata.entity.commonfield.Field<?>) BosFieldLoader.getInstance().getField(fieldName);
    }

    /**
     * Callback for registerField2MainEntity; it runs after the control has already been added to
     * the container.
     */
    public interface IRegisterFieldHandle {
        void handleField(IFieldHandle prop, Control control, EntryFieldAp entryField);
    }

    /**
     * Callback for createF7Component; it receives the editor after the defaults and the filter
     * have been applied.
     */
    public interface IComponentMoreSetting<T>{
        void setting(T component);
    }

}
