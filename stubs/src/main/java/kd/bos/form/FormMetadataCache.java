// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
