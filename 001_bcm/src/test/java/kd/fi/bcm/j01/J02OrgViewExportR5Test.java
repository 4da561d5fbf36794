package kd.fi.bcm.j01;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.formplugin.dimension.DimensionOrgView;

/** J2: the org view exports the ticked org through the entity import template (own JVM: the data declares reference fields the model file types as numbers). */
class J02OrgViewExportR5Test {
    @Test
    void j02TheOrgViewExportsTheTickedOrg() throws Exception {
        String out = Launcher.run(J01Data.copyWithExtra("/j01r4/orgs.json", "/j01r5/tpl.json"), "form", "bcm_dimensionorgview",
                DimensionOrgView.class.getName(), "app:bcm", "param:KEY_MODEL_ID=\"7101\"", "param:membermodel=\"bcm_entitymembertree\"",
                "param:dimensionId=\"" + J01Data.id("bcm_dimension", "Entity") + "\"", "field:cslscheme=bcm_cslscheme",
                "field:year=bcm_fymembertree", "field:scenario=bcm_scenemembertree", "field:period=bcm_periodmembertree",
                "set:scenario=" + J01Data.id("bcm_scenemembertree", "MRpt"), "set:year=" + J01Data.id("bcm_fymembertree", "FY2026"),
                "set:period=" + J01Data.id("bcm_periodmembertree", "M_M01"),
                "set:cslscheme=" + J01Data.id("bcm_cslscheme", "DefaultScheme"), "select:treeentryentity=1", "item:bar_export");
        String download = "client.addAction: download ";
        assertTrue(out.contains(download), out);
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        StringBuilder rows = new StringBuilder();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                XSSFWorkbook book = new XSSFWorkbook(in)) {
            for (Row row : book.getSheetAt(0)) {
                rows.append(row.getRowNum()).append(':').append(row.getCell(0)).append(' ');
            }
        }
        // the header block (rows 0-3), then the ticked org alone
        assertEquals("0:bcm_entitymemberimp 2:number 3:number 4:E01 ", rows.toString());
    }
}
