/*
 * Declares one call that takes a list of template id strings and returns a map.
 */
package kd.fi.bcm.service;

import java.util.List;
import java.util.Map;

public interface BIReportTemplateService {
    /** 获取BI报表模板参数 */
    Map<String,Object> getTemplates(List<String> templateIds);
}
