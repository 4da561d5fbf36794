// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored("stored"), DynamicCalc("dynamicCalc");

    private final String code;

    MemberStorageTypes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
