/*
 * A thin builder that writes custom parameters straight into the given ListShowParameter; build
 * returns that same object, not a copy.
 */
package kd.fi.bcm.formplugin.builder;

import kd.bos.list.ListShowParameter;

/**
 * Fills the show parameter of a list form step by step.
 */
public class ListFormParamBuilder {
    private final ListShowParameter parameter;

    public ListFormParamBuilder(ListShowParameter parameter) {
        this.parameter = parameter;
    }

    public ListFormParamBuilder customParam(String key, String value) {
        parameter.setCustomParam(key, value);
        return this;
    }

    public ListShowParameter build() {
        return parameter;
    }
}
