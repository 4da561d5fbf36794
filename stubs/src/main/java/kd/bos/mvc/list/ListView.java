// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.list;

import kd.bos.mvc.form.FormView;

public abstract class ListView extends FormView {
}
