// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
