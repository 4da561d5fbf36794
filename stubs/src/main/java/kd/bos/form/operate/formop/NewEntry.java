// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class NewEntry extends FormOperate {
}
