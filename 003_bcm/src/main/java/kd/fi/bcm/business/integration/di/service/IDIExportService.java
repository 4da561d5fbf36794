package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 业务数据导出
 */
public interface IDIExportService {


    /**
     * 导出维度映射数据
     * @param diSchemeId    数据集成方案id
     * @return
     */
    default XSSFWorkbook exportData(Long diSchemeId) { return null; }

    /**
     * 导出中间表数据
     * @param diSchemeId    数据集成方案id
     * @param dataIds       数据id
     * @return
     */
    default XSSFWorkbook exportData(Long diSchemeId, Object[] dataIds) { return null; }

    /**
     * 导出模板
     * @param diSchemeId    数据集成方案id
     * @return
     */
    XSSFWorkbook exportTemplate(Long diSchemeId);

    /**
     * 导出数据
     * @param diSchemeId    数据集成方案id
     * @param modelNumber   模型编码
     * @param dimMapIds     维度映射id
     * @return
     */
    default XSSFWorkbook exportData(Long diSchemeId, String modelNumber, List<Long> dimMapIds) { return null; }
}
