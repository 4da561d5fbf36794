/*
 * Rewrites the key values held inside bcm_templateentity records and their entry rows, using the
 * mappings in pkExchanger. For main records, each distinct positive group id gets one newly
 * generated global id. The JSON in data, and in rptdata when present, is parsed into a
 * SpreadManager, the member ids in its area positions are swapped, and the JSON is written back.
 * For entry rows, the member-id column is chosen from the entry name and replaced through the
 * inherited replaceMemberIdProp. Filter entries instead go through replaceMemberIdProp2, which
 * also reads the row's dimension and custom-property columns.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * @Description WM动态报表样式
 */
@TransferComponent(entityNumber = "bcm_templateentity")
public class TemplateEntityInputComponent extends CommonBillInputComponent {

    public TemplateEntityInputComponent(TransferContext transferContext,
                                        EntityName entityName,
                                        PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // Main records carry the group field and spread JSON handled here; entry rows only have
        // one member-id column swapped.
        if (!entityName.isBillEntry()) {
            // Group ids of 0 or below count as unset and are left alone; the set drops duplicates
            // so records that share a group still share one after the remap.
            Set<Long> allGroupIds = billOrEntries.stream().map(x -> x.getValue().getLong("group"))
                    .filter(x -> x > 0L)
                    .collect(Collectors.toSet());

            // One new id per distinct old group: records with groups 7, 7 and 9 get new ids A, A
            // and B, so the grouping survives with fresh ids.
            Map<Long, Long> oldNewGroupIdMap = allGroupIds.stream().collect(Collectors.toMap(x -> x, x -> GlobalIdUtil.genGlobalLongId()));

            // The map is complete before this pass starts, so every record with the same old group
            // receives the same new value.
            iteratorBatchProcess(item -> {
                DynamicObject x = item;
                long oldGroupId = x.getLong("group");
                if (oldGroupId > 0L) {
                    x.set("group", oldNewGroupIdMap.get(oldGroupId));
                }
            });

            // The primary key property is read once and shared by both spread models of each
            // record.
            ISimpleProperty pkProperty = entityType.getPrimaryKey();
            iteratorBatchProcess(item -> {
                //更新表格模型
                DynamicObject x = item;
                // data is parsed with no emptiness check, unlike rptdata below, so every main
                // record is expected to hold spread JSON here.
                SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(x.getString("data"));
                transSpreadManagerId(pkProperty, x, spreadManager);
                // transSpreadManagerId changes the member objects in place and returns nothing, so
                // the model must be serialized back for the changes to persist.
                x.set("data", JsonSerializerUtil.toJson(spreadManager));

                //更新报表布局
                if (kd.bos.util.StringUtils.isNotEmpty(x.getString("rptdata"))) {
                    SpreadManager rptdata = JsonSerializerUtil.toSpreadManager(x.getString("rptdata"));
                    transSpreadManagerId(pkProperty, x, rptdata);
                    x.set("rptdata", JsonSerializerUtil.toJson(rptdata));
                }
            });
        } else {
            // Each entry name maps to the column holding its member id; an entry name not listed
            // here is left untouched.
            if (entityName.getEntryName().equals("viewpointmembentry")) {
                iteratorBatchProcess(item -> replaceMemberIdProp(item, "viewmembid"));
            } else if (entityName.getEntryName().equals("pagemembentry")) {
                iteratorBatchProcess(item -> replaceMemberIdProp(item, "pagemembid"));
            } else if (entityName.getEntryName().equals("colmembdetail")) {
                iteratorBatchProcess(item -> replaceMemberIdProp(item, "colmembid"));
            } else if (entityName.getEntryName().equals("rowmembdetail")) {
                iteratorBatchProcess(item -> replaceMemberIdProp(item, "rowmembid"));
            }else if (entityName.getEntryName().equals("filtermembentry")){
                iteratorBatchProcess(item -> replaceMemberIdProp2(item, "filtermembid","filterdimension_id","filtermemproperty_id"));
            }
        }
    }

    /**
     * Replaces member ids in place across every area position of the spread model. The locator is
     * built from the record's previous key, found by mapping its current key back through
     * getOldPK. Each member id is then mapped with getNewPK against the entity derived from that
     * member's dimension number. A null answer leaves the id unchanged, and a non-numeric answer
     * would make Long.parseLong throw.
     */
    private void transSpreadManagerId(ISimpleProperty pkProperty, DynamicObject x, SpreadManager spreadManager) {
        Object newPk = x.get(pkProperty);
        String originPk = pkExchanger.getOldPK(Optional.of(entityName), newPk.toString(), true);
        RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), originPk);
        spreadManager.getAreaManager().getPostionInfoSet().forEach(positionInfo -> {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
            if (extendInfo != null && extendInfo.getFloatdims() != null) {
                extendInfo.getFloatdims().forEach(floatDimInfo -> {
                    // A fixed float dimension holds a single member; the other float dimensions
                    // hold a list of dynamic member scopes, each remapped the same way.
                    if (floatDimInfo.isFixMember()) {
                        IDimMember member = floatDimInfo.getMember();
                        // DimEntityNumEnum turns the dimension number into a member entity number,
                        // so each id is looked up against its own dimension's member entity.
                        EntityName inMemberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(member.getDimension().getNumber()));
                        Object fixMemId = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(member.getId()), true);
                        if (fixMemId != null) {
                            member.setId(Long.parseLong(fixMemId.toString()));
                        }
                    } else {
                        floatDimInfo.getDynaMembScopes().forEach(scope -> {
                            EntityName inMemberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(scope.getMember().getDimension().getNumber()));
                            Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(scope.getMember().getId()), true);
                            if (scopeIdValue != null) {
                                scope.getMember().setId(Long.parseLong(scopeIdValue.toString()));
                            }
                        });
                    }
                });
            }
            //取数公式
            positionInfo.getBasePoints().forEach(basePointInfo -> basePointInfo.getBasePointInnerLineInfo().forEach(inner -> {
                //替换数值取数公式
                if (inner.getMemberAddOf() != null) {
                    // A value-formula cell keeps one member in memberAddOf, which is remapped only
                    // when it is set.
                    EntityName memberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(inner.getMemberAddOf().getDimension().getNumber()));
                    Object newMemberIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(memberEntityName), String.valueOf(inner.getMemberAddOf().getId()), true);
                    if (newMemberIdValue != null) {
                        inner.getMemberAddOf().setId(Long.parseLong(newMemberIdValue.toString()));
                    }
                }
                //成员单元格
                inner.getDynaMembScopes().forEach(scope -> {
                    EntityName inMemberEntityName = null;
                    // Custom scopes hold a bcm_definedpropertyvalue id rather than a dimension
                    // member, so they are looked up under that entity.
                    if (scope.isCustom()) {
                        inMemberEntityName = new EntityName("bcm_definedpropertyvalue");
                    } else {
                        inMemberEntityName = new EntityName(DimEntityNumEnum.getEntieyNumByNumber(scope.getMember().getDimension().getNumber()));
                    }
                    Object scopeIdValue = pkExchanger.getNewPK(recordLocator, Optional.of(inMemberEntityName), String.valueOf(scope.getMember().getId()), true);
                    if (scopeIdValue != null) {
                        scope.getMember().setId(Long.parseLong(scopeIdValue.toString()));
                    }
                });
            }));
        });
    }

    /**
     * Filter-entry form of member-id replacement. The target entity is bcm_definedpropertyvalue
     * when a custom property is chosen; otherwise it is the member model of the row's dimension.
     */
    protected void replaceMemberIdProp2(DynamicObject dynamicObject,String memberIdPropName,String  dimField,String dpropertyFiled) {
        ISimpleProperty pkProperty = entityType.getPrimaryKey();
        IDataEntityProperty memberIdProp = entityType.getProperties().get(memberIdPropName);
        Object newPk = dynamicObject.get(pkProperty);

        String memberIdValue = dynamicObject.getString(memberIdProp);
        // -1或0为特殊值或者未填值的时候不替换
        if (StringUtils.isEmpty(memberIdValue) || memberIdValue.equals("0") || memberIdValue.equals("-1")) {
            return;
        }
        // The dimension is loaded through the cache by its id; an id that matches no dimension
        // gives an empty map.
        long filterdimension = dynamicObject.getLong(dimField);
        QFilter qf = new QFilter("id", "=", filterdimension);
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(
                "bcm_dimension", "id, membermodel", qf.toArray());
        long filtermemproperty_id = 0;
        // An empty property-field name skips this read, so filtermemproperty_id stays 0 and the
        // dimension's member model is used.
        if( kd.bos.util.StringUtils.isNotEmpty(dpropertyFiled)){
            filtermemproperty_id = dynamicObject.getLong(dpropertyFiled);
        }
        Object newMemId = 0L;
        EntityName entityName = null;
        // When no dimension is found, newMemId keeps 0L and the column is written from that. For
        // example, a filterdimension of 0 matches nothing, so the column becomes
        // defaultIdConverter.apply(0L).
        if(dimMap.size() != 0){
            if(filtermemproperty_id != 0){
                entityName = new EntityName("bcm_definedpropertyvalue");
            }else{
                // Only the first loaded row is read; the filter is on a single id.
                String membermodel = dimMap.values().iterator().next().getString("membermodel");
                entityName = new EntityName(membermodel);
            }
            // The local entityName shadows the component's field, so this locator names the member
            // entity. It also uses the row's current key, whereas transSpreadManagerId uses the
            // old key.
            RecordLocator recordLocator = new RecordLocator(entityName, pkProperty.getName(), newPk);
            newMemId = pkExchanger.getNewPK(recordLocator, Optional.of(entityName), memberIdValue, false);
        }

        // The converted value is written even when getNewPK returns null; what that yields depends
        // on defaultIdConverter.
        dynamicObject.set(memberIdProp, defaultIdConverter.apply(newMemId));
    }
}
