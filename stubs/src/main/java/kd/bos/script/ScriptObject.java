// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.script;

public interface ScriptObject {
    default Object __getUndefinedProperty(String propertyName) { return null; }
    default Object __getUndefinedElement(Object element) { return null; }
}
