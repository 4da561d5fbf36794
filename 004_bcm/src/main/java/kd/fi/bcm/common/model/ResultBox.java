/*
 * Collects messages from a chain of steps and carries an optional result object. Each added
 * message goes into messageList in arrival order and also into one list for its type, and the
 * status checks read only the typed lists. The supplier-based add, addError and append run their
 * supplier only while no tip or error has been recorded, so later steps are skipped once a step
 * fails.
 */
package kd.fi.bcm.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * @Description 返回值
 */
public class ResultBox {

    /**
     * Holds all messages in insertion order; append replays another box's list, so those messages
     * are also filed into this box's typed lists.
     */
    private final List<MessageInfo> messageList = new ArrayList<>();
    private final List<MessageInfo> successList = new ArrayList<>();
    private final List<MessageInfo> tipList = new ArrayList<>();
    private final List<MessageInfo> errorList = new ArrayList<>();

    private Object data;

    private ResultBox() {
    }

    public static ResultBox of() {
        return new ResultBox();
    }

    /**
     * ResultBox.getData() 将data映射为某一个类是有限制的, 如果先 setData(2)为int, .getData()时却当做long会类型不兼容
     * @param <T> 泛型
     * @return 实例数据
     */
    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) this.data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * A plain add records a TIP, which makes isSuccess false; use addSuccess for messages that
     * must not change the outcome. Null messages are ignored.
     */
    public void add(String message) {
        if (message != null) {
            this.add(MessageInfo.newOne(message));
        }
    }

    public void addError(String message) {
        if (message != null) {
            this.add(message, MessageTypeEnum.ERROR);
        }
    }

    public void addSuccess(String message) {
        if (message != null) {
            this.add(message, MessageTypeEnum.SUCCESS);
        }
    }

    /**
     * 如果上一步成功，则add
     * @param supplier Supplier
     */
    public void add(Supplier<String> supplier) {
        // Once a tip or error exists, the supplier is never invoked; if it returns null, nothing
        // is added.
        if (this.isSuccess()) {
            String str = supplier.get();
            this.add(str);
        }
    }

    /**
     * 如果上一步成功，则add
     * @param supplier Supplier
     */
    public void addError(Supplier<String> supplier) {
        if (this.isSuccess()) {
            String str = supplier.get();
            this.addError(str);
        }
    }

    private void add(String message, MessageTypeEnum type) {
        this.add(MessageInfo.newOne(message, type));
    }

    /**
     * Each message goes into the typed list matching its type and always into messageList.
     */
    private void add(MessageInfo messageInfo) {
        if (messageInfo != null) {
            MessageTypeEnum type = messageInfo.getType();
            if (MessageTypeEnum.SUCCESS == type) {
                this.successList.add(messageInfo);
            } else if (MessageTypeEnum.TIP == type) {
                this.tipList.add(messageInfo);
            } else if (MessageTypeEnum.ERROR == type) {
                this.errorList.add(messageInfo);
            }
            this.messageList.add(messageInfo);
        }
    }

    public void append(ResultBox result) {

        for (MessageInfo messageInfo : result.getMessageList()) {
            this.add(messageInfo);
        }
    }

    public void append(Supplier<ResultBox> supplier) {
        if (this.isSuccess()) {
            ResultBox resultInfo = supplier.get();
            this.append(resultInfo);
        }
    }

    /**
     * Success means no errors and no tips, so a box holding only successes, or an empty box,
     * counts as success.
     */
    public boolean isSuccess() {
        return this.errorList.isEmpty() && this.tipList.isEmpty();
    }

    /**
     * 有提示 且 无错误
     */
    public boolean isTip() {
        return this.errorList.isEmpty() && !this.tipList.isEmpty();
    }

    public boolean isError() {
        return !this.errorList.isEmpty();
    }

    public boolean isNotSuccess() {
        return !this.isSuccess();
    }

    public String getMessageText() {
        // Priority is error, then tip, then success, and the first message of that list is
        // returned; for example, one success then one tip gives the tip text.
        if(!this.errorList.isEmpty()){
            return this.errorList.get(0).getMessage();
        }else if(!this.tipList.isEmpty()){
            return this.tipList.get(0).getMessage();
        }else if(!this.successList.isEmpty()) {
            return this.successList.get(0).getMessage();
        }
        return "";
    }

    /**
     * These getters return the live internal lists, so changing them changes this box's state.
     */
    public List<MessageInfo> getMessageList() {
        return this.messageList;
    }

    public List<MessageInfo> getSuccessList() {
        return this.successList;
    }

    public List<MessageInfo> getTipList() {
        return this.tipList;
    }

    public List<MessageInfo> getErrorList() {
        return this.errorList;
    }
}
