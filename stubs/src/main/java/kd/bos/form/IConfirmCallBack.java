// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent evt) {
    }
}
