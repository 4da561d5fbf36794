// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
