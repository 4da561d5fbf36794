// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.mvc.base;

import kd.bos.form.IFormView;

public abstract class BaseView implements IFormView {
}
