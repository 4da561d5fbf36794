/*
 * Value key that pairs an organisation id with a process id. Value-based equals and hashCode make
 * it usable in hash sets and as a map key.
 */
package kd.fi.bcm.common.chkcheck;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 单一维度组合信息，包括组织、流程
 */
public class SingleDimComposition {
    private long orgId;
    private long processId;

    public SingleDimComposition(long orgId, long processId) {
        this.orgId = orgId;
        this.processId = processId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getProcessId() {
        return processId;
    }

    @Override
    public boolean equals(Object  o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SingleDimComposition that = (SingleDimComposition) o;
        // Equal only when the classes match exactly and both ids are the same, so an instance of a
        // subclass never equals an instance of this class.
        return orgId == that.orgId &&
                processId == that.processId;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields that equals compares, so equal compositions always
        // hash alike.
        return Objects.hash(orgId, processId);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("orgId", orgId)
                .append("processId", processId)
                .toString();
    }
}
