// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;
import java.util.List;

public class SkillRunResult {
    private List<?> data;
    private Date date;
    private String skillNum;
    private int failCount;
    private int totalCount;

    public List<?> getData() { return data; }
    public void setData(List<?> data) { this.data = data; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public String getSkillNum() { return skillNum; }
    public void setSkillNum(String skillNum) { this.skillNum = skillNum; }
    public int getFailCount() { return failCount; }
    public void setFailCount(int failCount) { this.failCount = failCount; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
}
