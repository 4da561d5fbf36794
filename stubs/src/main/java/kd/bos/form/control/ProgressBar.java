// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;

/**
 * start brings no onProgress call here, so the listener is never told; the platform's started bar
 * has its listener called again and again.
 */
public class ProgressBar extends Control {
    private int percent;
    private ProgresssListener listener;

    public void addProgressListener(ProgresssListener listener) {
        this.listener = listener;
    }

    public void start() {
    }

    public void stop() {
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
