// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

/**
 * setText only keeps the text here; the platform's Label also shows it on the client page.
 */
public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
