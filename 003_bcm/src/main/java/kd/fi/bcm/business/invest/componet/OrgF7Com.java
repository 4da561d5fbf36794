/*
 * Builds filters for the base-data pick lists (F7 selectors) of chosen form fields and attaches
 * them to those fields. The add methods append filter suppliers to a shared list and return this
 * so calls can be chained. registerFilters must come after them, because it returns early when the
 * list is empty. Some add methods read field values when called; the permission supplier reads the
 * model field each time a selector opens.
 */
package kd.fi.bcm.business.invest.componet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * @class: kd.fi.bcm.business.invest.componet.OrgF7Com
 * {@code @description:}添加若干单据界面字段单据选择器的过滤条件。 <br/>&emsp;
 */
public class OrgF7Com {

    private final IFormView view;
    private final Collection<String> signs;
    private Collection<Supplier<QFilter>> qFilterSuppliers;

    public OrgF7Com(IFormView view, Collection<String> signs) {
        this.view = view;
        this.signs = signs;
        this.qFilterSuppliers = new ArrayList<>(16);
    }

    /**
     * 注册基础资料的过滤条件
     */
    public void registerFilters() {
        // With no suppliers, no listener is attached, so filters added after this call never reach
        // these fields.
        if (qFilterSuppliers.isEmpty()) {
            return;
        }
        for (String sign : signs) {
            // Each sign must name a BasedataEdit control, or the cast fails.
            BasedataEdit control = (BasedataEdit) view.getControl(sign);
            control.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                // Suppliers run again each time the selector opens, and any supplier that returns
                // null is dropped from the list.
                List<QFilter> listenerFilters = qFilterSuppliers.stream().map(Supplier::get).filter(Objects::nonNull)
                    .collect(Collectors.toList());
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Sets a new list filter parameter from these filters, with null as its second
                // argument.
                showParameter.setListFilterParameter(new ListFilterParameter(listenerFilters, null));
            });
        }

    }

    /**
     * 添加模型过滤
     *
     * @param modelSign
     */
    public OrgF7Com addModelFilter(String modelSign) {
        f7ToFilter(modelSign, "model");
        return this;
    }


    /**
     * 添加方案过滤条件，若方案ID为0；以默认方案ID进行过滤
     *
     * @param cslSchemeSign
     * @param orDefaultSchemeId
     * @return {@link OrgF7Com}
     */
    public OrgF7Com addCslSchemeFilter(String cslSchemeSign, long orDefaultSchemeId) {
        long id = getId(cslSchemeSign);
        // getId returns 0 when the field is empty, so the scheme filter then uses the default
        // scheme id.
        if (id == 0) {
            qFilterSuppliers.add(() -> new QFilter("cslscheme","=", orDefaultSchemeId));
        } else {
            f7ToFilter(cslSchemeSign, "cslscheme");
        }
        return this;
    }

    /**
     * 添加基于模型的权限过滤
     *
     * @param modelF7Sign
     * @return {@link OrgF7Com}
     */
    public OrgF7Com addPermFilter(String modelF7Sign) {
        // The model id is read inside the supplier, so the filter follows the model field's value
        // when the selector opens.
        qFilterSuppliers.add(() -> {
            long modelId = getId(modelF7Sign);
            String dimNumber = DimTypesEnum.ENTITY.getNumber();
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            return PermissionServiceImpl.getInstance(modelId)
                    .getReadOrWritePermFilter(dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
        });
        return this;
    }

    /**
     * 添加某个上级节点id下的下级过滤
     * @param parentOrgId
     * @return {@link OrgF7Com}
     */
    public OrgF7Com addSonFilter(long parentOrgId) {
        // Always reads the field keyed "model", whatever sign was given to addModelFilter.
        long modelId = getId("model");
        if (parentOrgId == 0L) {
                // A parent id of 0 adds a condition that is never true, so the pick list comes up
                // empty.
                this.qFilterSuppliers.add(()-> new QFilter("1","!=", 1));
            return this;
        }
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, parentOrgId);
        // A shared member is replaced by the member it was copied from, so the stored member's
        // long number is used.
        if (entity.getStorageType() == StorageTypeEnum.SHARE) {
            Long entityStorage = entity.getCopyfromId();
            entity = MemberReader.findEntityMemberById(modelId, entityStorage);
        }
        String longNumber = entity.getLongNumber();
        // Matches descendants only: for parent "A", "A!B" and "A!B!C" match, while "A" itself does
        // not.
        this.qFilterSuppliers.add(() -> new QFilter("longnumber", "like", longNumber + "!%"));
        return this;
    }

    /**
     * 添加非汇率主体过滤（非汇率为0）
     * @return {@link OrgF7Com}
     */
    public OrgF7Com addExchangeRateFilter() {
        this.qFilterSuppliers.add(() -> new QFilter("isexchangerate", "=", "0"));
        return this;
    }

    /**
     * 独立组织过滤（isindependentorg为true或者叶子节点）
     * @return {@link OrgF7Com}
     */
    public OrgF7Com addIndependentFilter(){
        // A row passes if either flag is "1", so leaf members pass even when they are not
        // independent orgs.
        this.qFilterSuppliers.add(() -> new QFilter("isindependentorg", "=", "1").or("isleaf","=","1"));
        return this;
    }

    /**
     * 单据-过滤 关联起来
     *
     * @param f7Sign
     * @param propName
     */
    private void f7ToFilter(String f7Sign, String propName) {
        long id = getId(f7Sign);
        // The id is read now, so later changes to the field do not change this filter.
        this.qFilterSuppliers.add(() -> new QFilter(propName, "=", id));
    }

    /**
     * 获取基础资料字段的id值
     *
     * @param f7Sign
     * @return {@link Long} 0表示未获取到
     */
    private long getId(String f7Sign){
        Object value = view.getModel().getValue(f7Sign);
        long id = 0L;
        // The instanceof test also fails for null; any value that is not a DynamicObject leaves
        // the id at 0.
        if (Objects.nonNull(value) && value instanceof DynamicObject) {
            id = ((DynamicObject) value).getLong("id");
        }
        return id;
    }

}
