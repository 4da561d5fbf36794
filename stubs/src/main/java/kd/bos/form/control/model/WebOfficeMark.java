// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private final String name;
    private final String value;

    public WebOfficeMark(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
