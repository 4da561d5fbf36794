/*
 * Builds a model with two dimensions of one member each and checks the exact SQL, parameters and
 * metadata that SQLQueryParser gives for one common filter and one data filter.
 */
package kd.fi.bcm.spread.model.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.MDModual;

class SQLQueryParserTest {

    @Test
    void queryJoinsEachDimensionAndFiltersByItsMembers() {
        Dimension entity = new Dimension("Entity", "Entity", "EN");
        Dimension year = new Dimension("Year", "Year", "FY");
        DimMember org = new DimMember("Org", "ORG1", "Org", entity);
        DimMember fy = new DimMember("2024", "FY2024", "2024", year);
        entity.addMember(org);
        year.addMember(fy);
        DimDataQueryCondition condition = new DimDataQueryCondition();
        condition.setMDModual(new MDModual("M", "M1", MDModual.ModualType.CSLModual));
        condition.setCommomFilterMembers(Collections.<IDimMember>singletonList(org));
        condition.setDataFilterMembers(Arrays.<IDimMember>asList(fy));
        QueryPostman postman = new SQLQueryParser(condition).parser();
        // Spaces and line breaks are compared exactly, so any layout change in the parser breaks
        // this check. Every table name ends with the model number M1.
        assertEquals("SELECT FACT.Famount,FACT.FentityID,FACT.FYID\n"
                + " FROM BCM_FACT_M1 FACT   INNER JOIN  BCM_EN_M1 EN  ON EN.FID = FACT.FentityID\n"
                + "  INNER JOIN  BCM_FY_M1 FY  ON FY.FID = FACT.FYID\n"
                + " WHERE  FACT.FentityID =  ? \n"
                + " AND ( FACT.FentityID IN (?)\n"
                + " AND  FACT.FYID IN (?)\n)", postman.getSql());
        // ORG1 appears twice because the common filter member fills both the = ? test and the
        // first IN list, and the parameters follow placeholder order.
        assertEquals(Arrays.asList("ORG1", "ORG1", "FY2024"), Arrays.asList(postman.getParams()));
        // Column 0 of the metadata is FYID, not Famount, the first selected column, so the
        // metadata order differs from the SELECT list.
        assertEquals("FYID", postman.getMetaData().getColumnName(0));
    }
}
