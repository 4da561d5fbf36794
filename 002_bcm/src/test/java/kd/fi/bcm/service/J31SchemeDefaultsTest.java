/*
 * Builds an integration scheme for model J29M, company O1 at location L1, FY2024/M_M01, then reads
 * what the build stored. It checks one auto-log entry for the built scheme SFM_L_O1_L1, and the
 * default target member per dimension in that scheme's bcm_isdimmap with mappedtype 2. The scheme
 * id is looked up by number and used to filter the mapping, so the build call must come first.
 */
package kd.fi.bcm.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * J31 BuildIntegrationSchemeMsService.build on a legal model that also has ChangeType, AuditTrail and a user-defined dimension
 * (j29/J29_model with j29/J36_scheme and j29/J31_schemedims): the built scheme's fixed-default mapping.
 */
class J31SchemeDefaultsTest {

    @Test
    void theBuiltSchemesDefaultsNameTheStoredMembersTakeAUserDimensionsFirstMemberAndLeaveOutChangeType() {
        Launcher.run("service", "BuildIntegrationSchemeMsService", "build", "{\"modelShowNumber\":\"J29M\",\"locationName\":\"L1\",\"companyCode\":\"O1\","
                + "\"yearNum\":\"FY2024\",\"periodNum\":\"M_M01\",\"yearName\":\"2024\",\"periodName\":\"01\"}",
                J31ServiceRulesTest.dataWith("j29", "J29_model", "j29/J36_scheme", "j29/J31_schemedims"));
        // The log must hold exactly one entry, with flag 1; a second entry would add a ";" to the
        // joined string.
        assertEquals("SFM_L_O1_L1 1", QueryServiceHelper.query("bcm_isdimmap_autolog", "schemenumber,flag", null).stream()
                .map(d -> d.getString("schemenumber") + " " + d.getString("flag")).collect(Collectors.joining(";")));
        long scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id", new QFilter("number", "=", "SFM_L_O1_L1").toArray()).getLong("id");
        // load returns an array, and index 0 takes the scheme's mapping with mappedtype 2; if none
        // exists, the index fails.
        DynamicObject defaults = BusinessDataServiceHelper.load("bcm_isdimmap", "isdimmaptargentry.tagdimension,isdimmaptargentry.isdimmaptargdefval.tagmemb,"
                + "isdimmaptargentry.isdimmaptargdefval.tagmemname", new QFilter("scheme", "=", scheme).and("mappedtype", "=", "2").toArray())[0];
        // AuditTrail's name read from its member, the user dimension's first member below its root, ChangeType (present) not laid out
        assertEquals("[2900000000015 Actual, 2900000000017 IRpt, 2900000001102 Interface data, 2900000001103 First project]",
                defaults.getDynamicObjectCollection("isdimmaptargentry").stream().map(e -> e.getLong("tagdimension_id") + " "
                        + e.getDynamicObjectCollection("isdimmaptargdefval").get(0).getString("tagmemname")).sorted().collect(Collectors.toList()).toString());
    }
}
