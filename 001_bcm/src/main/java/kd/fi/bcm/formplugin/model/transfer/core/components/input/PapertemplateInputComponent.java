/*
 * Remaps foreign keys and embedded member ids of imported paper-template records so that they
 * point at records in the target model. updateEntityReferPK collects the reference fields of the
 * entity, plus dynamic fields for the "commembentry" and "dimscope" entries. It resolves each
 * field's referenced entity and then rewrites the value through the PKExchanger, or sets it to the
 * current user for user references. updateEntityNonPKProps first runs the inherited step. Then,
 * for main records only, it parses the "data" spreadsheet JSON, remaps the "membid" of each cell
 * through transSpreadManagerId and writes the JSON back.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.UserProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.UserObject;

@TransferComponent(entityNumber = "bcm_papertemplate")
public class PapertemplateInputComponent extends CommonBillInputComponent {

    private WatchLogger log = BcmLogFactory.getWatchLogInstance(PapertemplateInputComponent.class);

    //动态字段，动态外键类型基础资料
    private static final String COMMENBID = "commembid";

    //动态字段，动态外键类型基础资料
    private static final String MEMBER_ID = "memberid";

    //动态字段，动态外键类型基础资料
    private static final String PROPERTY_ID = "propertyid";
    //动态字段，动态外键类型基础资料
    private static final String FIXVALUE_ID = "fixvalueid";

    public PapertemplateInputComponent(TransferContext transferContext, EntityName entityName,
            PKExchanger pkExchanger, List<DynamicObjWrap> bills) {
        super(transferContext, entityName, pkExchanger, bills);
    }

    /**
     * Rewrites each reference field of every record to its new key; the original record key,
     * recovered from the exchanger, is part of each RecordLocator used for lookups.
     */
    @Override
    public void updateEntityReferPK() {
        // 获取 复杂对象的类型， 即外键
        Map<String, IDataEntityProperty> referPropMap = EntityPropertyParseHelper
                .getReferComplexPropMap(entityType);
        DynamicObjectType currentEntityType = billOrEntries.get(0).getValue().getDynamicObjectType();
        ISimpleProperty pkProp = currentEntityType.getPrimaryKey();

        // Only properties that exist on the current record type and are also complex references
        // are remapped.
        Set<String> exchangeSimpleProps = currentEntityType.getProperties().stream().map(x -> x.getName()).collect(Collectors.toSet());

        // 简单类型中也存在基础资料的字段，一般是字段名*id，需要特殊处理
        exchangeSimpleProps.retainAll(referPropMap.keySet());
        // 动态外键类型基础资料
        // 分录
        if ("commembentry".equals(entityType.getName())) {
            exchangeSimpleProps.add(COMMENBID);
        }
        // 范围
        if ("dimscope".equals(entityType.getName())) {
            exchangeSimpleProps.add(MEMBER_ID);
            exchangeSimpleProps.add(PROPERTY_ID);
            exchangeSimpleProps.add(FIXVALUE_ID);
        }

        // Loads the dimensions of the target model by its show number to map dimension id to
        // member model. If the model has none, the method returns before touching any record.
        String shownumber = transferContext.getTargetModelShowNumber();

        QFilter qf = new QFilter("model.shownumber", "=", shownumber);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, membermodel",qf.toArray());
        if (CollectionUtils.isEmpty(dims)) {
            return;
        }
        // When dimension ids repeat, the first member model is kept.
        Map<Long, String> dimMap = dims.stream().collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getString("membermodel"), (v1, v2) -> v1));
        // The current user id is used to replace user references.
        long curUserId = Long.parseLong(RequestContext.get().getUserId());
        iteratorBatchProcess(x -> {
            Object newPk = x.get(pkProp);
            // Recovers the source key of the record from its new key; this key identifies the
            // record in every later lookup.
            String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);


            for (String referIdProp : exchangeSimpleProps) {
                Object oldPk = x.get(referIdProp);
                if (Objects.isNull(oldPk)) {
                    continue;
                }
                // Null values, a Long 0 and empty strings count as "no reference" and are left as
                // they are.
                if (oldPk instanceof Long && ((Long) oldPk).longValue() == 0L) {
                    continue;
                }
                if (oldPk instanceof String && StringUtils.isEmpty(oldPk.toString())) {
                    continue;
                }
                Object o = null;
                String propEntityName = null;

                // The referenced entity comes from the record's "comentitysign" field, because the
                // entry field has no fixed target.
                if (COMMENBID.equals(referIdProp)) {
                    o = new BasedataProp();
                    propEntityName = x.getString("comentitysign");
                } else if (MEMBER_ID.equals(referIdProp) || FIXVALUE_ID.equals(referIdProp)) {
                    // Member and fixed-value ids take their entity from the member model of the
                    // record's dimension; for these, o stays null.
                    long dimension = x.getLong("dimension_id");
                    propEntityName = dimMap.get(dimension);
                    if (StringUtils.isEmpty(propEntityName)) {
                        // If the dimension id is not found in the target model directly, it is
                        // mapped to its new key first, and the member model is looked up again.
                        Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension")),
                                x.get(referIdProp).toString(), false);
                        propEntityName = dimMap.get(newPK);
                    }
                } else if (PROPERTY_ID.equals(referIdProp)) {
                    o = new BasedataProp();
                    propEntityName = "bcm_definedpropertyvalue";
                } else {
                    // Ordinary reference fields take their target entity from the BasedataProp
                    // metadata.
                    o = referPropMap.get(referIdProp);

                    propEntityName = ((BasedataProp) o).getBaseEntityId();
                }
                // 如果特殊处理已处理，跳过后续步骤
                boolean isProccessed = this.updateEntityReferPK(entityName, x, originPk, referIdProp, (IDataEntityProperty) o, propEntityName);
                // The overloaded hook gets the first chance to handle the field; true means it has
                // written the value, so the default handling is skipped.
                if (isProccessed) {
                    continue;
                }
                //如果返回false则退回到之前处理方式。
                if (propEntityName.startsWith("bcm_")) {

                    // The "menu_id" field of "bcm_guidemenu" is left unmapped.
                    if ("bcm_guidemenu".equals(entityName.getMainEntityName()) && "menu_id".equals(referIdProp)) {
                        continue;
                    }
                    // For references to entities prefixed "bcm_", the new key comes from the
                    // exchanger.
                    Object newPK = pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)),
                            x.get(referIdProp).toString(), true);
                    // When a dimension key resolves to null, empty or "0", the value is taken from
                    // the "bcm_dimension_ext" mapping instead.
                    if (propEntityName.equals("bcm_dimension") && (Objects.isNull(newPK) || StringUtils.isEmpty(newPK.toString()) || "0".equals(newPK.toString()))) {
                        x.set(referIdProp, pkExchanger.getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName("bcm_dimension_ext")),
                                x.get(referIdProp).toString(), true));
                    } else {
                        x.set(referIdProp, pkExchanger
                                .getNewPK(new RecordLocator(entityName, referIdProp, originPk), Optional.of(new EntityName(propEntityName)),
                                        x.get(referIdProp).toString(), true));
                    }

                } else {
                    // 外键为用户字段
                    if (o instanceof UserProp) {
                        // Creator and modifier fields are always set to the current user.
                        if (o instanceof CreaterProp || o instanceof ModifierProp) {
                            x.set(referIdProp, curUserId);
                            continue;
                        }
                        // Other user fields keep their value on a local copy and are set to the
                        // current user for any other transfer type.
                        if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                            x.set(referIdProp, curUserId);
                        }
                    } else {
                        // An organisation reference whose value is 100000 is left unchanged; this
                        // check casts the old value to Long.
                        if ("bos_org".equals(propEntityName) && ((Long) oldPk).longValue() == 100000L) {
                            continue;
                        }
                        // "bos_user" references follow the same rule as user fields; any other
                        // entity without the "bcm_" prefix keeps its old value.
                        if ("bos_user".equals(propEntityName)) {
                            if (transferContext.getTransferType() != ModelTransferType.LOCAL_COPY) {
                                x.set(referIdProp, curUserId);
                            }
                        }
                    }
                }
            }

        });
    }


    /**
     * After the inherited update, this also remaps member ids stored inside the spreadsheet JSON.
     */
    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Only main records carry the "data" spreadsheet, so bill entries are skipped; records
        // with empty "data" are not touched.
        if (!entityName.isBillEntry()) {
            ISimpleProperty pkProperty = entityType.getPrimaryKey();


            iteratorBatchProcess(x -> {
                if (StringUtils.isNotEmpty(x.getString("data"))) {
                    SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("data"));
                    transSpreadManagerId(pkProperty, x, spreadManager);
                    x.set("data", JsonSerializerUtil.toJson(spreadManager));
                }

            });
        }
    }


    /**
     * Rewrites the "membid" of every cell in the first sheet to its new key in the target model,
     * changing the SpreadManager in place.
     */
    private void transSpreadManagerId(ISimpleProperty pkProperty, DynamicObject x, SpreadManager spreadManager) {
        Object newPk = x.get(pkProperty);
        // Every cell lookup is recorded against this record's source key and its primary-key
        // property name.
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);

        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        // Without a book nothing is changed, and only sheet 0 is scanned.
        if (spreadManager.getBook() != null) {
            spreadManager.getBook().getSheet(0).getTable().forEach(table -> table.forEach(cell -> {
                if (cell != null) {
                    UserObject userObject = cell.getUserObject();
                    Object membid = userObject.get("membid");
                    // The "membid" is cast to Long; a null or 0 value means the cell has no
                    // member.
                    if (membid != null && ((Long) membid).longValue() != 0L) {

                        EntityName entityName = new EntityName((String) userObject.get("entitysign"));

                        // The cell's "entitysign" gives the entity whose key mapping is used for
                        // the member id.
                        Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(entityName),
                                String.valueOf(membid), true);

                        // When no new key is returned, the cell keeps its old member id.
                        if (scopeIdValue != null) {
                            userObject.put("membid", Long.parseLong(scopeIdValue.toString()));
                        }
                    }

                }
            }));
        }
    }

}
