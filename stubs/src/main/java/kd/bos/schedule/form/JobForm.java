// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;

/** No schedule service here: dispatched jobs are not run. */
public class JobForm {
    /** The job's progress form is shown from the view, with the task class and its parameters (the task itself runs in the scheduler). */
    public static void dispatch(JobFormInfo info, IFormView view) {
        dispatch(info.getJobInfo(), view, info.getCloseCallBack());
    }

    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_jobform");
        p.setCustomParam("taskClassname", jobInfo.getTaskClassname());
        p.setCustomParam("params", jobInfo.getParams());
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }
}
