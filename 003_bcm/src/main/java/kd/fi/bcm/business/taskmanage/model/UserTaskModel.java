/*
 * Holds one user task as a keyed property map for entity "bcm_usertask" and fills it from a
 * platform DynamicObject. The static dynToModel overloads either load a record by id or take one
 * or many loaded objects. Each builds a fresh model and calls loadDynaObj2Model, which copies
 * every field and turns any failure into a KDBizException naming the record id. The typed getters
 * and setters read and write the same keys the loader fills.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.ThrowableHelper;

public class UserTaskModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * Setting the counters here lets getTotalnum and getFinishnum unbox an int even on a model
     * that was never loaded.
     */
    public UserTaskModel() {
        setDataEntityNumber("bcm_usertask");
        setTotalnum(0);//默认为0
        setFinishnum(0);
    }

    /**
     * The stored value is unboxed to long, so it must be a Long; setCreatorId boxes one, and the
     * loader stores 0L when the creator is absent.
     */
    public long getCreatorId() {
        return (long) get("creator");
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public Date getCreateTime() {
        return (Date) get("createtime");
    }

    public void setCreateTime(Date createTime) {
        put("createtime", createTime);
    }

    public long getModifierId() {
        return (long) get("modifier");
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public Date getModifyTime() {
        return (Date) get("modifyTime");
    }

    public void setModifyTime(Date modifyTime) {
        put("modifyTime", modifyTime);
    }

    public long getTaskrecord() {
        return (long) get("taskrecord");
    }

    public void setTaskrecord(long taskRecordId) {
        put("taskrecord", taskRecordId);
    }

    public long getDimension() {
        return (long) get("dimension");
    }

    public void setDimension(long dimension) {
        put("dimension", dimension);
    }

    public String getDimensiontype() {
        return (String) get("dimensiontype");
    }

    public void setDimensiontype(String dimensionType) {
        put("dimensiontype", dimensionType);
    }

    public long getMember() {
        return (long) get("member");
    }

    public void setMember(long member) {
        put("member", member);
    }

    public long getActivity() {
        return (long) get("activity");
    }

    public void setActivity(long activity) {
        put("activity", activity);
    }

    public String getStatus() {
        return (String) get("status");
    }

    public void setStatus(String status) {
        put("status", status);
    }

    /**
     * setTotalnum stores an Integer; the cast unboxes it and would fail on a Long stored under the
     * same key.
     */
    public int getTotalnum() {
        return (int) get("totalnum");
    }

    public final void setTotalnum(int totalnum) {
        put("totalnum", totalnum);
    }

    public int getFinishnum() {
        return (int) get("finishnum");
    }

    public final void setFinishnum(int finishnum) {
        put("finishnum", finishnum);
    }

    /**
     * The loader fills this from the referenced dimension's number, or "" when the dimension
     * reference is absent.
     */
    public String getDimensionNumber() {
        return (String) get("dimension" + ".number");
    }

    public void setDimensionNumber(String number) {
        put("dimension" + ".number", number);
    }

    public String getMemberName() {
        return (String) get("member" + ".name");
    }

    public void setMemberName(String name) {
        put("member" + ".name", name);
    }

    public String getMemberNumber() {
        return (String) get("member" + ".number");
    }

    public void setMemberNumber(String number) {
        put("member" + ".number", number);
    }

    /**
     * The loader fills this by converting the referenced task record through
     * TaskRecordModel.dynObjToTaskRecordModel, or with an empty TaskRecordModel when there is
     * none.
     */
    public TaskRecordModel getTaskrecordModel() {
        return (TaskRecordModel) get("taskrecord" + "model");
    }

    public void setTaskrecordModel(TaskRecordModel model) {
        put("taskrecord" + "model", model);
    }

    /**
     * Any Throwable from the copy, such as a NullPointerException or ClassCastException, is
     * rethrown as a KDBizException. Its message holds the record id and the full stack text, so
     * callers handle one exception type.
     */
    public void loadDynaObj2Model(DynamicObject dyna) {
        try {
            transferDynaObj2Model(dyna);
        } catch (Throwable t) {
            throw new KDBizException(String.format("load [%s] usertask to model error!\n %s", dyna.getString("id"),
                    ThrowableHelper.toString(t)));
        }
    }

    private void transferDynaObj2Model(DynamicObject dyna) {

        // A property counts as present only if the entity type declares it and its value is
        // non-null. A DynamicObject loaded with fewer fields, or with an empty reference,
        // therefore falls back to defaults instead of failing.
        final Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;

        setId(dyna.getLong("id"));
        setCreateTime(defaultIfNotExist(pexist, "createtime", null, () -> dyna.getDate("createtime")));
        // Reference fields keep only the referenced object's id. The lambda runs only after the
        // presence check, so an unset creator yields 0L instead of a NullPointerException.
        setCreatorId(defaultIfNotExist(pexist, "creator", 0L, () -> dyna.getDynamicObject("creator").getLong("id")));
        setModifierId(defaultIfNotExist(pexist, "modifier", 0L, () -> dyna.getDynamicObject("modifier").getLong("id")));
        setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> dyna.getDate("modifytime")));
        setTaskrecord(defaultIfNotExist(pexist, "taskrecord", 0L, () -> dyna.getDynamicObject("taskrecord").getLong("id")));
        setDimension(defaultIfNotExist(pexist, "dimension", 0L, () -> dyna.getDynamicObject("dimension").getLong("id")));
        setDimensiontype(defaultIfNotExist(pexist, "dimensiontype", "", () -> dyna.getString("dimensiontype")));
        setMember(defaultIfNotExist(pexist, "member", 0L, () -> dyna.getDynamicObject("member").getLong("id")));
        setActivity(defaultIfNotExist(pexist, "activity", 0L, () -> dyna.getLong("activity")));
        // An absent status falls back to "0", while the other string fields fall back to "".
        setStatus(defaultIfNotExist(pexist, "status", "0", () -> dyna.getString("status")));
        setTotalnum(defaultIfNotExist(pexist, "totalnum", 0, () -> dyna.getInt("totalnum")));
        setFinishnum(defaultIfNotExist(pexist, "finishnum", 0, () -> dyna.getInt("finishnum")));
        // These three lines reuse the presence check on the reference itself. For example, a
        // record loaded without "member" gets member id 0 and a member name and number of "".
        setDimensionNumber(defaultIfNotExist(pexist, "dimension", "", () -> dyna.getDynamicObject("dimension").getString("number")));
        setMemberName(defaultIfNotExist(pexist, "member", "", () -> dyna.getDynamicObject("member").getString("name")));
        setMemberNumber(defaultIfNotExist(pexist, "member", "", () -> dyna.getDynamicObject("member").getString("number")));
        // The default TaskRecordModel is constructed on every call, even when the reference exists
        // and the default is discarded.
        setTaskrecordModel(defaultIfNotExist(pexist, "taskrecord", new TaskRecordModel(), () -> TaskRecordModel.dynObjToTaskRecordModel(dyna.getDynamicObject("taskrecord"))));
    }

    /**
     * Returns defaultValue when p rejects prop, otherwise the supplier's result. Deferring the
     * read through a Supplier keeps absent properties from being dereferenced.
     */
    private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
        if (!p.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }

    /**
     * Loads the full "bcm_usertask" record by primary key, then converts it through the
     * DynamicObject overload.
     */
    public static UserTaskModel dynToModel(Long usertaskId) {
        final DynamicObject dyna = BusinessDataServiceHelper.loadSingle(usertaskId, "bcm_usertask");
        return UserTaskModel.dynToModel(dyna);
    }

    public static UserTaskModel dynToModel(DynamicObject dyna) {
        final UserTaskModel model = new UserTaskModel();
        model.loadDynaObj2Model(dyna);
        return model;
    }

    /**
     * Produces one model per element, in the same order. A failing element aborts the whole
     * conversion with the KDBizException from loadDynaObj2Model.
     */
    public static List<UserTaskModel> dynToModel(DynamicObject[] dynas) {
        final List<UserTaskModel> list = new ArrayList<>(dynas.length);
        for (final DynamicObject dyna : dynas) {
            list.add(UserTaskModel.dynToModel(dyna));

        }
        return list;
    }
}
