/*
 * A bean that Jackson fills through the implicit no-argument constructor and the setters. Unknown
 * properties are ignored instead of failing, and any property that is absent leaves its field
 * null, metaEntities included.
 */
package kd.fi.bcm.common.auditlog;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A type of operation log, read from the log type configuration: its key, the name shown and the
 * forms whose operations it covers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LogTransactionType {

    private String key;
    private String showName;
    private List<String> metaEntities;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public List<String> getMetaEntities() {
        return metaEntities;
    }

    public void setMetaEntities(List<String> metaEntities) {
        this.metaEntities = metaEntities;
    }
}
