package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 导入维度映射数据
 */
public interface IDIImportService {

    /**
     * 导入映射数据
     *
     * @param excelUrl         上传文件路径
     * @param schemeId         数据集成方案id
     * @param modelNumber      模型编码
     * @param dimMapIds        维度映射id
     * @param deleteBeforeSave 保存前删除
     */
    default void importData(String excelUrl, long schemeId, String modelNumber, List<Long> dimMapIds, boolean deleteBeforeSave) {}

    /**
     * 导入指标映射数据
     *
     * @param excelUrl         上传文件路径
     * @param schemeId         数据集成方案id
     * @param deleteBeforeSave 保存前删除
     */
    default void importData(String excelUrl, long schemeId, boolean deleteBeforeSave) {}


    /**
     * 导入中间表维度信息
     * @param excelUrl     上传文件路径
     * @param schemeId     数据集成方案id
     * @param importModel  导入模式
     */
    default void importData(String excelUrl, long schemeId, String importModel) { }

    /**
     * Error messages gathered during the last import.
     */
    List<Object> getErrorMsgs();

    /**
     * Defaults to null, so callers must allow for a null result.
     */
    default List<Object> getErrorMsgs(XSSFSheet sheet) {return null;}

    /**
     * Number of rows imported successfully in the last import.
     */
    Integer getSuccessCount();


}
