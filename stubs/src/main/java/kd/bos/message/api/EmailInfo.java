// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.message.api;

import java.util.List;

public class EmailInfo {
    private String title;
    private String content;
    private List<String> receiver;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public List<String> getReceiver() { return receiver; }
    public void setReceiver(List<String> receiver) { this.receiver = receiver; }
}
