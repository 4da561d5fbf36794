// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dc.api.model;

public class DBObject {
    private String number;
    private String name;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
