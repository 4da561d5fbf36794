// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.schedule.form;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;

/** No schedule service here: dispatched jobs are not run. */
public class JobForm {
    public static void dispatch(JobFormInfo info, IFormView view) { }
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) { }
}
