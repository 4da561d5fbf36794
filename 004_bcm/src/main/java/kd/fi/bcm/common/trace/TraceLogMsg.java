/*
 * Carries one trace record and writes it as a single row of the bcm_traceoplog entity through
 * LogORM, copying each field into the property of the same name; pid stays 0 unless it is set.
 */
package kd.fi.bcm.common.trace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logorm.LogORM;

public class TraceLogMsg implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String BCM_TRACEOPLOG = "bcm_traceoplog";
    private String username;
    private String opname;
    private String opdesc;
    private Date opdate;
    /**
     * The request trace id, the same value that ends the cache keys built in OlapComTraceUtil.
     */
    private String traceid;
    private long pid;
    private String detail;
    private long uniqueid;

    public TraceLogMsg(){
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOpname() {
        return opname;
    }

    public void setOpname(String opname) {
        this.opname = opname;
    }

    public String getOpdesc() {
        return opdesc;
    }

    /**
     * Text over 200 characters is cut to its first 200; a null argument throws
     * NullPointerException because its length is read first.
     */
    public void setOpdesc(String opdesc) {
		if (opdesc.length() > 200)
			opdesc = opdesc.substring(0, 200);
		this.opdesc = opdesc;
	}

    public Date getOpdate() {
        return opdate;
    }

    public void setOpdate(Date opdate) {
        this.opdate = opdate;
    }

    public String getTraceid() {
        return traceid;
    }

    public void setTraceid(String traceid) {
        this.traceid = traceid;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Detail is cut to 500 characters, which bounds the stack text from getThreadTrace; null
     * throws as in setOpdesc.
     */
    public void setDetail(String detail) {
		if (detail.length() > 500)
			detail = detail.substring(0, 500);
		this.detail = detail;
	}

    public long getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(long uniqueid) {
        this.uniqueid = uniqueid;
    }

    /**
     * Entity metadata is looked up on every call, and the single object is passed to insert as a
     * one-element list.
     */
    public void save() {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(BCM_TRACEOPLOG);
        DynamicObject dynamicObject = new DynamicObject(entityType);

        dynamicObject.set("username", getUsername());
        dynamicObject.set("opname", getOpname());
        dynamicObject.set("opdesc", getOpdesc());
        dynamicObject.set("opdate", getOpdate());
        dynamicObject.set("traceid", getTraceid());
		dynamicObject.set("detail", getDetail());
		dynamicObject.set("pid", getPid());
        dynamicObject.set("uniqueid", getUniqueid());

        List<DynamicObject> objects = new ArrayList<>();
        objects.add(dynamicObject);
        LogORM logORM = LogORM.create();
        logORM.insert(objects);
    }
}
