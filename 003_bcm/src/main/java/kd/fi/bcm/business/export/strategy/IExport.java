/*
 * Contract for export strategies: two overloads, each building an export from a template and
 * returning a string result, or null.
 */
package kd.fi.bcm.business.export.strategy;

import java.io.IOException;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public interface IExport {
    String export(String routeAppId, long template, String formId, String entityName, Map<String, Object> outputParams) throws IOException;

    String export(MainEntityType mainEntityType, String routeAppId, long importTemplateId, String formId, String entityName, Map<String, Object> outputParams) throws IOException;
}
