// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public void search() {
    }
}
