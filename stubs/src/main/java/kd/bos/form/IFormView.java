// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    default String getPageId() {
        return getFormShowParameter().getPageId();
    }

    default String getEntityId() {
        return getFormShowParameter().getFormId();
    }

    default String getFormId() {
        return getFormShowParameter().getFormId();
    }

    default IFormView getParentView() {
        return null;
    }

    default IFormView getMainView() {
        return null;
    }

    default IFormView getView(String pageId) {
        return null;
    }

    default IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    default <T> T getService(Class<T> type) {
        return null;
    }

    default void addService(Class<?> type, Object service) {
    }

    /**
     * Empty here, so no form opens; the platform opens the form the parameter describes.
     */
    default void showForm(FormShowParameter parameter) {
    }

    /**
     * Empty here, so nothing is shown; the platform shows the message to the user.
     */
    default void showMessage(String msg) {
    }

    default void showMessage(String msg, String detail, MessageTypes type) {
        showMessage(msg);
    }

    default void showErrorNotification(String msg) {
    }

    default void showTipNotification(String msg) {
    }

    default void showTipNotification(String msg, Integer millis) {
        showTipNotification(msg);
    }

    default void showSuccessNotification(String msg) {
    }

    default void showSuccessNotification(String msg, Integer millis) {
        showSuccessNotification(msg);
    }

    default void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, options, null);
    }

    default void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(msg, "", options, ConfirmTypes.Default, callBack);
    }

    default void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        showConfirm(msg, "", options, type, callBack);
    }

    /**
     * Empty here: no dialog opens and no confirm callback runs, unlike the platform, which shows
     * the box and calls back when it closes.
     */
    default void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
    }

    default void showOperationResult(OperationResult result) {
    }

    default void showLoading(LocaleString text) {
    }

    default void hideLoading() {
    }

    default void setVisible(Boolean visible, String... keys) {
    }

    default void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    default void setEnable(Boolean enable, int row, String... keys) {
    }

    default void setFormTitle(LocaleString title) {
    }

    default void updateView() {
    }

    default void updateView(String key) {
    }

    default void updateView(String key, int row) {
        updateView(key);
    }

    default boolean existView(String pageId) {
        return getView(pageId) != null;
    }

    default void updateControlMetadata(String key, Map<String, Object> meta) {
    }

    default void addCustomControls(String... keys) {
    }

    /**
     * Empty here; the platform closes the page.
     */
    default void close() {
    }

    default void activate() {
    }

    default void sendFormAction(IFormView view) {
    }

    default void returnDataToParent(Object data) {
    }

    default void setReturnData(Object data) {
        returnDataToParent(data);
    }

    default void cacheFormShowParameter() {
    }

    default OperationResult invokeOperation(String key) {
        return new OperationResult();
    }

    default void openUrl(String url) {
    }

    default void download(String url) {
    }

    default void executeClientCommand(String command, Object... args) {
    }
}
