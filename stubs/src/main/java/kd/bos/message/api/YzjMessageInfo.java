// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.message.api;

import java.util.List;

public class YzjMessageInfo {
    private String content;
    private List<Long> receiverList;
    private boolean toAllUser;
    private String pubAccKey;
    private String pubAcctCode;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<Long> getReceiverList() { return receiverList; }
    public void setReceiverList(List<Long> receiverList) { this.receiverList = receiverList; }
    public boolean isToAllUser() { return toAllUser; }
    public void setToAllUser(boolean toAllUser) { this.toAllUser = toAllUser; }
    public String getPubAccKey() { return pubAccKey; }
    public void setPubAccKey(String pubAccKey) { this.pubAccKey = pubAccKey; }
    public String getPubAcctCode() { return pubAcctCode; }
    public void setPubAcctCode(String pubAcctCode) { this.pubAcctCode = pubAcctCode; }
}
