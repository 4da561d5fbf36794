/*
 * Describes one column of a member-mapping export: its field number and display name, and
 * optionally the field type, dimension id, whether it is a name column, whether it is numeric, and
 * its order. The four constructors fill progressively more of these. Fields a constructor does not
 * set keep their defaults: 0 for the ints, null for dimId and false for the booleans.
 */
package kd.fi.bcm.business.integration.model;

/**
 * 成员映射导出列属性
 */

public class MemMapExportColProperty {
    /**
     * 字段类型
     */
    private int fieldType;
    private String name;
    private String number;
    private Long dimId;
    /**
     * isNum is set only through the three-argument constructor or setNum; the type-based
     * constructors force it to false.
     */
    private boolean isNameCol,isNum;
    /**
     * 序号
     */
    private int seq;

    public MemMapExportColProperty( String fieldNumber, String showName){
        this.name = showName;
        this.number = fieldNumber;
    }

    public MemMapExportColProperty(String fieldNumber, String showName, boolean isNum){
        this.name = showName;
        this.number = fieldNumber;
        this.isNum = isNum;
    }

    /**
     * Leaves seq at 0; use the six-argument constructor or setSeq when column order matters.
     */
    public MemMapExportColProperty( String fieldNumber,String showName, int type, Long dimId, boolean isNameCol){
        this.fieldType = type;
        this.name = showName;
        this.number = fieldNumber;
        this.dimId = dimId;
        this.isNameCol = isNameCol;
        this.isNum = false;
    }

    public MemMapExportColProperty( String fieldNumber,String showName, int type, Long dimId, boolean isNameCol, int seq){
        this.fieldType = type;
        this.name = showName;
        this.number = fieldNumber;
        this.dimId = dimId;
        this.isNameCol = isNameCol;
        this.isNum = false;
        this.seq = seq;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public boolean isNameCol() {
        return isNameCol;
    }
    public void setNameCol(boolean nameCol) {
        isNameCol = nameCol;
    }

    public boolean isNum() {
        return isNum;
    }

    public void setNum(boolean num) {
        isNum = num;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
