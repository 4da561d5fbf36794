// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.dc.api.model;

public class Account {
    private String accountId;
    private String accountName;

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getAccountName() { return accountName; }
    public void setAccountName(String accountName) { this.accountName = accountName; }
}
