/*
 * Serializable holder pairing a conversion path, a list of Long and String pairs, with a scope
 * string; the constructor keeps both references and the getters return them.
 */
package kd.fi.bcm.common.convert;

import java.io.Serializable;
import java.util.List;

import kd.fi.bcm.common.Pair;

public class ReportConvertParam implements Serializable {

    private static final long serialVersionUID = -1L;

    List<Pair<Long, String>> cvtPath;
    String cvtScope;

    public ReportConvertParam(List<Pair<Long, String>> cvtPath, String cvtScope) {
        this.cvtPath = cvtPath;
        this.cvtScope = cvtScope;
    }

    public List<Pair<Long, String>> getCvtPath() {
        return cvtPath;
    }

    public String getCvtScope() {
        return cvtScope;
    }
}
