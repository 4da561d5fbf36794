// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext runContext);
}
