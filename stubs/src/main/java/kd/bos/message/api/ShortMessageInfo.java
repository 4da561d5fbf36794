// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.message.api;

import java.util.List;

public class ShortMessageInfo {
    private String message;
    private List<String> phone;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<String> getPhone() { return phone; }
    public void setPhone(List<String> phone) { this.phone = phone; }
}
