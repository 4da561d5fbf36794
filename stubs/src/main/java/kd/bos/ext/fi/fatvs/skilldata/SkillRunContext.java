// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunContext {
    private String skillNum;
    private Date startTime;
    private Date endTime;
    private SkillRunResult skillResult = new SkillRunResult();

    public String getSkillNum() { return skillNum; }
    public void setSkillNum(String skillNum) { this.skillNum = skillNum; }
    public Date getStartTime() { return startTime; }
    public void setStartTime(Date startTime) { this.startTime = startTime; }
    public Date getEndTime() { return endTime; }
    public void setEndTime(Date endTime) { this.endTime = endTime; }
    public SkillRunResult getSkillResult() { return skillResult; }
    public void setSkillResult(SkillRunResult skillResult) { this.skillResult = skillResult; }
}
