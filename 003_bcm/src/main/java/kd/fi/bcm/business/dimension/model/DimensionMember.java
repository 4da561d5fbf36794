/*
 * Holds one dimension member and converts it to a dynamic object through the default initToDyna of
 * IDimensionComponent, after first stamping the creator, modifier, times and org from the request
 * context. Unlike Dimension, the target entity name is not fixed. It is read from the
 * SysDimensionEnum entry that matches the number of the owning dimension. Only name, number,
 * dimension, model and id can be set from outside; the audit fields change only inside initToDyna.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IDimensionComponent;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

public class DimensionMember implements IDimensionComponent {

    private static final long serialVersionUID = 1L;
    private Long id = GlobalIdUtil.genGlobalLongId();
    private String name;
    private String number;
    /**
     * getDynaEntityname casts this to DynamicObject and reads its "number", so it must hold a
     * DynamicObject that has that property.
     */
    private Object dimension;
    private Object model;
    private String status = "C";
    private String enable = "1";
    private DynamicObject creator;
    private DynamicObject modifier;
    private Date createtime;
    private Date modifytime;
    private DynamicObject org;

    /**
     * Resolved on every call, from the dimension's current number to that enum entry's member
     * model name.
     */
    public String getDynaEntityname() {
        return SysDimensionEnum.getEnumByNumber(((DynamicObject) dimension).getString("number")).getMemberMemberModel();
    }

    public DynamicObject initToDyna() {
        initCommInfo();
        return IDimensionComponent.super.initToDyna();
    }

    /**
     * Creator and modifier share one DynamicObject and both times share one Date object, as in
     * Dimension. No enum-derived fields are copied here.
     */
    private void initCommInfo() {
        this.creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
        this.creator.set("id", RequestContext.get().getUserId());
        this.modifier = this.creator;
        this.createtime = TimeServiceHelper.getCurrentSystemTime();
        this.modifytime = this.createtime;
        this.org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        this.org.set("id", Long.valueOf(RequestContext.get().getOrgId()));
    }

    public String getName() { return this.name; }

    public void setName(String name) { this.name = name; }

    public String getNumber() { return this.number; }

    public void setNumber(String number) { this.number = number; }

    public Object getDimension() { return this.dimension; }

    public void setDimension(Object dimension) { this.dimension = dimension; }

    public Object getModel() { return this.model; }

    public void setModel(Object model) { this.model = model; }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() { return this.status; }

    public String getEnable() { return this.enable; }

    public DynamicObject getCreator() { return this.creator; }

    public DynamicObject getModifier() { return this.modifier; }

    public Date getCreatetime() { return this.createtime; }

    public Date getModifytime() { return this.modifytime; }

    public DynamicObject getOrg() { return this.org; }
}
