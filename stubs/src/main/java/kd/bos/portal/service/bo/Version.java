// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.portal.service.bo;

public class Version {
    private String productNumber;
    private String version;

    public Version(String productNumber, String version) {
        this.productNumber = productNumber;
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVersion() {
        return version;
    }
}
