// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.form;

import kd.bos.mvc.base.BaseView;

public abstract class FormView extends BaseView {
}
