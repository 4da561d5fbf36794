/*
 * Base input component for the target side of a model transfer. It takes the wrapped records of
 * one bill or one entry, rewrites their keys and references in place, and saves them. exchangePk
 * produces old-to-new key pairs. updatePk puts new keys on the records. updateEntityReferPK reads
 * each record's current key as its new key and asks the exchanger for the old one, so it relies on
 * updatePk having run. updateEntityNonPKProps stamps dates, then saveData writes in batches. All
 * steps share the PKExchanger's key mappings, and subclasses hook in by overriding the protected
 * methods.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.UserProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 体系迁移--目标端输入组件--普通单据组件.
 */
public class CommonBillInputComponent {

    /**
     * 日志组件
     */
    private static final Log LOG = LogFactory.getLog(CommonBillInputComponent.class);
    protected final TransferContext transferContext;
    protected final EntityName entityName;
    protected final PKExchanger pkExchanger;
    protected final List<DynamicObjWrap> billOrEntries;
    /**
     * Metadata of the records: the main entity type, or for a bill entry the entry's own type. It
     * is not final so the constructor can narrow it.
     */
    protected DynamicObjectType entityType;

    /**
     * Turns a looked-up id into a storable value: null or an empty string becomes 0, anything else
     * passes through unchanged.
     */
    protected Function<Object, Object> defaultIdConverter;

    public CommonBillInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        defaultIdConverter = x -> {
            if (!Objects.isNull(x) && !StringUtils.isEmpty(x.toString())) {
                return x;
            } else {
                return 0;
            }
        };
        this.transferContext = transferContext;
        this.entityName = entityName;
        this.pkExchanger = pkExchanger;
        this.billOrEntries = billOrEntries;
        this.entityType = EntityMetadataCache.getDataEntityType(entityName.getMainEntityName());
        // For an entry, the type is found by entry name among all entities of the main bill type.
        if (entityName.isBillEntry()) {
            this.entityType = (DynamicObjectType) ((MainEntityType) entityType).getAllEntities().get(entityName.getEntryName());
        }
    }

    /**
     * 当前输入组件的保存顺序
     */
    public int getSaveOrder() {
        return 0;
    }

    /**
     * 为导入的数据生成新的主键值
     *
     * @param oldPks 旧主键集合
     * @return 旧主键-新主键映射
     */
    public Map<String, String> exchangePk(Set<String> oldPks) {
        // A null or empty set returns an immutable empty map and generates no ids.
        if (CollectionUtils.isEmpty(oldPks)) {
            return Collections.emptyMap();
        }

        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        Class<?> pkPropType = pkProperty.getPropertyType();
        List<Object> newPks;
        // A primitive or Long key gets global long ids; any other key type gets string ids. Both
        // kinds are generated in one batch of oldPks.size().
        if (pkPropType.isPrimitive() || pkPropType == Long.class) {
            newPks = Arrays.stream(GlobalIdUtil.genGlobalLongIds(oldPks.size())).boxed().collect(Collectors.toList());
        } else {
            newPks = Arrays.asList(GlobalIdUtil.genStringIds(oldPks.size()));
        }

        Map<String, String> oldNewPkMap = new HashMap<>(oldPks.size());
        // The set is copied to an array so each old key pairs with the new id at the same index,
        // in the set's iteration order. For {"a","b"} and ids [7,8], the first key yields 7 and
        // the second 8, both stored as strings.
        Object[] oldPkData = new ArrayList<>(oldPks).toArray(new Object[oldPks.size()]);
        for (int i = 0; i < oldPkData.length; i++) {
            Object oldPk = oldPkData[i];
            Object newPk = newPks.get(i);
            oldNewPkMap.put(oldPk.toString(), newPk.toString());
        }
        return oldNewPkMap;
    }

    /**
     * 修改实体数据主键
     */
    public void updatePk() {
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        // Each record's key is replaced in place by the new key the exchanger maps from its
        // current value, scoped to this entity.
        iteratorBatchProcess(dataObj -> {
            Object oldPk = dataObj.get(pkProperty);
            Object newPk = pkExchanger.getNewPK(new RecordLocator(entityName, pkProperty.getName(), oldPk),
                    Optional.of(entityName), oldPk.toString(), true);
            dataObj.set(pkProperty, newPk);
        });
    }

    /**
     * 修改实体数据关联主键.
     */
    public void updateEntityReferPK() {
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper.getReferComplexPropMap(entityType);
        // Assumes billOrEntries is not empty, because get(0) throws otherwise. Only properties of
        // the record's actual type that are also reference properties of the entity type get
        // remapped.
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();

        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());
        exchangeSimpleProps.retainAll(referPropMap.keySet());

        long curUserId = RequestContext.get().getCurrUserId();
        iteratorBatchProcess(dataObj -> {
            Object newPk = dataObj.get(pkProp);
            // The record already carries its new key, so its old key is recovered here and used as
            // the locator for every reference lookup.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = dataObj.get(referIdProp);
                // Null, a Long 0 and an empty string count as no reference and are left unchanged.
                if (Objects.isNull(oldPk) || (oldPk instanceof Long && (Long) oldPk == 0) || oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())) {
                    continue;
                }
                IDataEntityProperty basedataProp = referPropMap.get(referIdProp);
                String propEntityName = ((BasedataProp) basedataProp).getBaseEntityId();
                // The subclass hook runs before the built-in rules; returning true skips them for
                // this property.
                boolean isProcessed = updateEntityReferPK(entityName, dataObj, originPk, referIdProp, basedataProp, propEntityName);
                if (isProcessed) {
                    continue;
                }
                // References to bcm_ entities are remapped through the exchanger, except menu_id
                // on bcm_guidemenu, which is kept as is.
                if (propEntityName.startsWith("bcm_")) {
                    if ("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
                        continue;
                    }
                    // 取新主键
                    Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), dataObj.get(referIdProp).toString(), true);
                    // A bcm_dimension reference with no usable new key (null, empty or "0") is
                    // looked up again against bcm_dimension_ext, and that result is stored.
                    if (propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))) {
                        dataObj.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension_ext")), dataObj.get(referIdProp).toString(), true));
                    } else {
                        dataObj.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)), dataObj.get(referIdProp).toString(), true));
                    }
                } else {
                    // Creator and modifier references always become the current user. Other user
                    // properties do so only when the transfer type is not LOCAL_COPY.
                    if (basedataProp instanceof UserProp) {
                        if (basedataProp instanceof CreaterProp || basedataProp instanceof ModifierProp) {
                            dataObj.set(referIdProp, curUserId);
                        } else if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            dataObj.set(referIdProp, curUserId);
                        }
                        continue;
                    }
                    // 将引用的BOS用户替换为当前登录用户(除了复制体系与组织管理员)
                    if ("bos_org".equals(propEntityName) && (Long) oldPk == 100000L) {
                        continue;
                    }
                    // Apart from the cases above, non-bcm references keep their values; bos_user
                    // references become the current user outside LOCAL_COPY.
                    if ("bos_user".equals(propEntityName) && transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                        dataObj.set(referIdProp, curUserId);
                    }
                }
            }
        });
    }

    /**
     * 更新实体关联属性
     *
     * @param curEntityName    当前实体
     * @param dynamicObject    实体数据对象
     * @param dyOriginPk       动态实体原始主键
     * @param referIdPropName  引用属性名称
     * @param basedataProp     基础数据属性
     * @param propEntityName   属性实体名称
     * @return  true,  processed， false, 未处理
     */
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk,
                                          String referIdPropName, IDataEntityProperty basedataProp,
                                          String propEntityName){

        // By default nothing is handled here, so the generic rules always apply.
        return false;
    }

    /**
     * 更新实体非主键属性.
     */
    public void updateEntityNonPKProps() {
        // Only simple, persisted properties are considered. Of those, only create-date and
        // modify-date properties are set, each to a fresh Date taken when the record is processed.
        List<ISimpleProperty> simpleProps = entityType.getProperties().stream().filter(x -> x instanceof ISimpleProperty && !x.isDbIgnore()).map(x -> (ISimpleProperty) x).collect(Collectors.toList());
        List<ISimpleProperty> dateProps = simpleProps.stream().filter(x -> x instanceof CreateDateProp || x instanceof ModifyDateProp).collect(Collectors.toList());

        iteratorBatchProcess(dataObj -> {
            dateProps.forEach(dp -> dataObj.set(dp, new Date()));
        });
    }

    /**
     * 当前输入组件是否需要进行保存操作
     */
    protected boolean isRequireSave() {
        return true;
    }

    /**
     * 保存实体数据
     */
    public void saveData() {
        // Nothing is written when a subclass turns saving off or when there are no records.
        if (!isRequireSave() || billOrEntries.isEmpty()) {
            return;
        }

        // 保存时不更新修改日期
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // The first record's type is used for every batch, so all records are saved as that one
        // type.
        DynamicObjectType objectType = billOrEntries.get(0).getValue().getDynamicObjectType();
        // Records are written in batches of up to 2000. A failed batch is logged with the type
        // name and the exception is rethrown.
        BatchProcessHelper.batchConsume(billOrEntries, 2000, list -> {
            DynamicObject[] savedDys = list.stream().map(x -> x.getValue()).toArray(DynamicObject[]::new);
            try {
                BusinessDataWriter.save(objectType, savedDys, op);
            } catch (Exception e) {
                LOG.error("model_transfer_save_failed on " + objectType.getName() + " on " + e.getMessage(), e);
                throw e;
            }
        });
    }

    /**
     * 迭代处理数据记录
     *
     * @param updateFieldFunc 对数据记录进行处理
     */
    protected void iteratorBatchProcess(Consumer<DynamicObject> updateFieldFunc) {
        // Applies the callback to each wrapped record in list order, changing the records in
        // place.
        billOrEntries.stream().map(x -> x.getValue()).forEach(x -> updateFieldFunc.accept(x));
    }

    /**
     * replace member id
     *
     * @param dynamicObject dynamicObject
     * @param memberIdPropName memberIdPropName
     */
    protected void replaceMemberIdProp(DynamicObject dynamicObject, String memberIdPropName) {
        // The member id is remapped with the record's old key as the locator. Empty, "0" and "-1"
        // values are left as they are. With no mapping, defaultIdConverter stores 0, so "123" with
        // no new id becomes 0.
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
        String memberIdValue = dynamicObject.getString(memberIdProp);
        if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
            return;
        }
        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.empty(), memberIdValue, true);
        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemberIdValue));
    }

    public TransferContext getTransferContext() {
        return transferContext;
    }

    public EntityName getEntityName() {
        return entityName;
    }

    public PKExchanger getPkExchanger() {
        return pkExchanger;
    }

    public List<DynamicObjWrap> getBillOrEntries() {
        return billOrEntries;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }
}
