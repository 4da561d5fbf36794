/*
 * Collects adjustment messages per form page, grouped by message text with the row indexes each
 * applies to. State lives in the page cache: the constructor restores it, and pull writes it back.
 * throwError builds one text from all messages and clears the state. It then throws if any message
 * came through collectErrorMsg, or shows the text otherwise.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;

public class AdjustErrorCatcher {
    private static final String SERVICE_KEY = "AdjustErrorCatchService";
    private final IPageCache cache;
    private boolean isSuccess = true;
    private final IFormView iFormView;
    /**
     * Maps message text to zero-based row indexes, where -1 marks a message not tied to a row; the
     * LinkedHashMap keeps messages in first-seen order.
     */
    private Map<String, Set<Integer>> errorMap;

    public AdjustErrorCatcher(IFormView iFormView) {
        this.cache = iFormView.getPageCache();

        this.iFormView = iFormView;
        String cacheStr = cache.get(SERVICE_KEY);
        if (StringUtils.isNotEmpty(cacheStr)) {
            errorMap = ObjectSerialUtil.deSerializedBytes(cacheStr);
        }
        // Any cached value other than "false", including none, restores success.
        isSuccess = !"false".equals(cache.get(SERVICE_KEY + "_success"));
        if (errorMap == null) {
            errorMap = new LinkedHashMap(16);
        }

    }

    /**
     * Records a message without marking failure, so throwError only shows it.
     */
    public void collectMsg(int row, String msg) {
        if (msg == null) {
            return;
        }
        errorMap.computeIfAbsent(msg, k -> new HashSet<>(16)).add(row);
    }

    public void collectErrorMsg(int row, String msg) {
        if (msg == null) {
            return;
        }
        errorMap.computeIfAbsent(msg, k -> new HashSet<>(16)).add(row);
        // One error message is enough to make throwError throw instead of showing a notification.
        this.isSuccess = false;
    }

    /**
     * Must be called before the request ends to persist collected messages; otherwise the next
     * catcher on the page starts empty.
     */
    public void pull() {
        if (errorMap != null) {
            cache.put(SERVICE_KEY, ObjectSerialUtil.toByteSerialized(errorMap));
            cache.put(SERVICE_KEY + "_success", String.valueOf(isSuccess));
        }
    }

    public boolean needThrow() {
        return !errorMap.isEmpty();
    }

    public void throwError() {
        if (!needThrow()) {
            return;
        }
        StringBuilder sb = new StringBuilder();

        errorMap.forEach((errorMsg, rowList) -> {
            // Any message whose rows include -1 is printed without row numbers.
            if (rowList.contains(-1)) {
                sb.append(errorMsg);
            } else {
                sb.append(ResManager.loadKDString("\u7b2c", "AdjustErrorCatcher_1", "fi-bcm-business"));
                for (Integer index : rowList) {
                    // Rows print one-based in HashSet iteration order, for example rows {0, 4} as
                    // "1,5," before the trim.
                    sb.append(++index).append(',');
                }
                // Drops the trailing comma left by the loop.
                sb.setLength(sb.length() - 1);
                sb.append(ResManager.loadKDString("\u884c \uff1a ", "AdjustErrorCatcher_2", "fi-bcm-business")).append(errorMsg);
            }
            sb.append('\n');
        });

        // Clears before throwing or showing, so the same messages are not reported again.
        clear();
        if (sb.length() != 0) {
            if (!isSuccess()) {
                throw new KDBizException(sb.toString());
            }
            // Texts over 1000 characters go to a message box; shorter ones go to a tip shown for
            // 3000 milliseconds.
            if (sb.length() > 1000) {
                iFormView.showMessage(sb.toString());
            } else {
                iFormView.showTipNotification(sb.toString(), Integer.valueOf(3000));
            }
        }

    }

    public void clear() {
        errorMap.clear();
        cache.remove(SERVICE_KEY);
        cache.remove(SERVICE_KEY + "_success");
    }

    public boolean isSuccess() {
        return isSuccess;
    }


}
