/*
 * Describes one client release, with version, full version, remark and download location, and
 * orders releases by `version` alone. Comparison splits the version on dots and compares the parts
 * left to right. Numbers compare as numbers, and anything else compares as text.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class EpmClientVersion implements Comparable<EpmClientVersion> {
    private String version;
    private String remark;
    private String url;
    private String fullVersion;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(String fullVersion) {
        this.fullVersion = fullVersion;
    }

    /** Orders by version number, compared part by part ("1.10" after "1.9"). */
    @Override
    public int compareTo(EpmClientVersion o) {
        // A null version counts as having no parts, so it equals "0" or "0.0".
        String[] a = version == null ? new String[0] : version.split("\\.");
        String[] b = o.version == null ? new String[0] : o.version.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as "0", so "1.2" and "1.2.0" compare as equal.
            String x = i < a.length ? a[i].trim() : "0";
            String y = i < b.length ? b[i].trim() : "0";
            // When both parts are digits they compare as numbers, so "10" comes after "9".
            // Otherwise they compare as text, so "2a" comes after "10" because '2' sorts after
            // '1'. A digit run too long for a `long` throws NumberFormatException.
            int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
