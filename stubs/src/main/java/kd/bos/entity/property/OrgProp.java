// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
