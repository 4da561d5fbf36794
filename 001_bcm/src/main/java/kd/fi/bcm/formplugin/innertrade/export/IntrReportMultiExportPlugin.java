/*
 * Package-visible fields hold the settings of an inner-trade multi-report export. They cover the
 * scenario, year and period pairs, view and scale, the Excel and file types, the entities and
 * templates in effect, whether to pack the download, and the file and sheet naming rules with
 * their texts.
 */
package kd.fi.bcm.formplugin.innertrade.export;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

/**
 * Export settings of the inner-trade multi-report export, read by {@link IntrReportMultiExportService}.
 */
public class IntrReportMultiExportPlugin extends AbstractBaseFormPlugin {

    DynamicObject scene;
    List<FYPeriodPair> fyPeriodPairs;
    int viewDataunit;
    Integer scale;
    String excelfiletype;
    String filetype;
    DynamicObjectCollection effectOrgs;
    DynamicObjectCollection effectTmpls;
    boolean isPackDownload;
    String fileruleStr;
    String sheetruleStr;
    String filetxt;
    String sheettxt;
}
