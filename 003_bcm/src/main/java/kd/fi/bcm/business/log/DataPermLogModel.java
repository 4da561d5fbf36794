/*
 * Plain holder for the content of one data-permission log;
 * DataPermLogHelper.newDataPermLog(DataPermLogModel) copies each field into the matching
 * bcm_datapermlog field. Who made the change, when, and from which client are not held here,
 * because that factory fills them from the current request. All fields start null, and any of them
 * may stay null.
 */
package kd.fi.bcm.business.log;

public class DataPermLogModel {

    private Long modelId;
    private String dimensionNumber;
    private String memberNumber;
    private String memberName;
    private String permission;
    /**
     * Stored as text; DataPermLogHelper writes RangeEnum values converted with String.valueOf into
     * the same log field.
     */
    private String range;
    private String permClassNumber;
    private String operation;
    /**
     * Free-text distribution target; saveDataPermissionLogs builds this kind of value from an
     * operation name, an underscore and a number.
     */
    private String distributeObject;
    private String userNumber;
    private String userName;
    private String appNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getDistributeObject() {
        return distributeObject;
    }

    public void setDistributeObject(String distributeObject) {
        this.distributeObject = distributeObject;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    /**
     * Debug text of the bean; it lists every field except memberNumber and operation, so those two
     * do not appear in any output that prints the model.
     */
    @Override
    public String toString() {
        return "DataPermLogModel{" +
                "modelId=" + modelId +
                ", dimensionNumber='" + dimensionNumber + '\'' +
                ", memberName='" + memberName + '\'' +
                ", permission='" + permission + '\'' +
                ", range='" + range + '\'' +
                ", permClassNumber='" + permClassNumber + '\'' +
                ", distributeObject='" + distributeObject + '\'' +
                ", userNumber='" + userNumber + '\'' +
                ", userName='" + userName + '\'' +
                ", appNumber='" + appNumber + '\'' +
                '}';
    }
}
