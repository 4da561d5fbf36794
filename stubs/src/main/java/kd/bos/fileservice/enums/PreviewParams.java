// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.fileservice.enums;

public enum PreviewParams {
    STATUS("status"), RESULT("result"), PDF_SUCCESS("pdfSuccess"), XLSX_SUCCESS("xlsxSuccess"), NOT_NEED_CHANGE("notNeedChange"), ERROR("error");

    private final String enumName;

    PreviewParams(String enumName) { this.enumName = enumName; }
    public String getEnumName() { return enumName; }
}
