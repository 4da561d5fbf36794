/*
 * Checks what other apps read from a model through the service layer. Cube cells come through
 * OlapDataQueryMsService and AifsMsService, while model, dimension, scheme and template metadata
 * come through BCMToFSAMsService. A model filter is also read back in serialized form. The first
 * test builds its model record by record with J29Store.save and writes cube cells through
 * OlapServiceHelper, and the second loads the J33_fsa data file.
 */
package kd.fi.bcm.service;

import static kd.fi.bcm.service.J29Store.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/** J33: data access of other apps (BI, FSA, open API) to the models and the cube. */
class J33DataAccessTest {

    /**
     * Id of the model that model() builds; the second test uses the ids in its own data file.
     */
    private static final long MODEL = 3300000000001L;

    /**
     * Set by model() to the first saved dimension, Entity, so that entity members can refer to it.
     * It is static and reassigned on each call.
     */
    private static DynamicObject entityDim;

    /**
     * Saves a data source, the model pointing at it, and five dimensions with dseq 1 to 5 in the
     * order of dims. It must run before any entity member is saved, because it fills entityDim.
     */
    private static void model() {
        DynamicObject cube = save("bcm_datasourceedit", "number", "J33DS", "dataconnect", "olap://local", "username", "u", "password", "p");
        save("bcm_model", "id", MODEL, "datasource", cube, "number", "J33M", "shownumber", "J33M", "name", "J33 model");
        String[] dims = {"Entity", "Account", "Year", "Period", "Scenario"};
        for (int i = 0; i < dims.length; i++) {
            DynamicObject dim = save("bcm_dimension", "number", dims[i], "name", dims[i], "model", MODEL, "dseq", i + 1);
            if (i == 0) {
                entityDim = dim;
            }
        }
    }

    @Test
    void olapDataQueryAnswersTheCubeCellsOfTheAskedMembers() {
        model();
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions("Entity", "Account", "Year", "Period", "Scenario");
        info.setMeasures("FMONEY");
        // The cell keys below list members in this dimension order.
        CellSet cells = new CellSet(new String[] {"Entity", "Account", "Year", "Period", "Scenario"}, new String[] {"FMONEY"});
        cells.set(new String[] {"O1", "A1", "FY2024", "M_M01", "MRpt"}, "FMONEY", new java.math.BigDecimal("12.5"));
        cells.set(new String[] {"O2", "A1", "FY2024", "M_M01", "MRpt"}, "FMONEY", new java.math.BigDecimal("7"));
        // Two cells are stored, 12.5 for O1 and 7 for O2, and each query below picks one of them.
        OlapServiceHelper.saveData(info, cells, "J33M", false, false);
        // Only O1 gets an entity member record, and it is saved after the cube write. The
        // single-cell read of O2 below still answers 7.
        save("bcm_entitymembertree", "number", "O1", "name", "Org 1", "model", MODEL, "dimension", entityDim, "storagetype", "2");

        // Year, Period and Scenario are fixed, and Entity and Account are filtered to O1 and A1
        // and shown as columns. The answer is therefore one row: O1, A1, 12.5.
        String out = Launcher.run("service", "OlapDataQueryMsService", "queryData", "J33M",
                "{\"fixDim\":{\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\"},"
                + "\"filters\":[{\"dim\":\"Entity\",\"val\":[\"O1\"]},{\"dim\":\"Account\",\"val\":[\"A1\"]}],\"showDims\":[\"Entity\",\"Account\"]}");
        assertEquals("{\"data\":{\"datas\":[[\"O1\",\"A1\",12.5]],\"dimension\":[\"Entity\",\"Account\"]},\"success\":true,\"errorCode\":\"success\"}", out.trim());

        // the AI finance service reads one cell
        assertEquals("7", Launcher.run("service", "AifsMsService", "query",
                "{\"model\":\"J33M\",\"Entity\":\"O2\",\"Account\":\"A1\",\"Year\":\"FY2024\",\"Period\":\"M_M01\",\"Scenario\":\"MRpt\"}",
                "[\"Entity\",\"Account\",\"Year\",\"Period\",\"Scenario\"]").trim());
        // the financial analysis app lists the models and maps an id to its number
        assertEquals("J33M", Launcher.run("service", "BCMToFSAMsService", "getModelNumber", String.valueOf(MODEL)).trim());
        // loadModules answers a list of JSON strings, each a v array of id, number and name, which
        // is why the quotes are escaped twice.
        assertEquals("[\"{\\\"v\\\":[" + MODEL + ",\\\"J33M\\\",\\\"J33 model\\\"]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadModules", "{\"property\":\"number\",\"cp\":\"=\",\"value\":\"J33M\"}").trim());
    }

    @Test
    void theFinancialAnalysisAppReadsDimensionsSchemesAndTheLatestTemplatesOfAModel() {
        String data = J29Store.data("j29", "J33_fsa");
        // The model id is passed as a string, the form these services take.
        String model = "3310000000001";
        // a dimension by its number in any case
        assertEquals("{\"v\":[3310000000012,\"Account\",\"Account\",\"bcm_accountmembertree\",null,{},[]]}",
                Launcher.run("service", "BCMToFSAMsService", "loadModuleDimensionMeta", model, "account", data).trim());
        // the scheme named DefaultScheme before the others; any scheme by a filter
        assertEquals("[\"{\\\"v\\\":[3310000000022,\\\"DefaultScheme\\\",\\\"Default\\\",\\\"DefaultScheme\\\"]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadDefaultCslscheme", model).trim());
        // Filtering by number S2 finds the scheme with id 3310000000021 among those of any model.
        assertTrue(Launcher.run("service", "BCMToFSAMsService", "loadCslscheme", "{\"property\":\"number\",\"cp\":\"=\",\"value\":\"S2\"}")
                .contains("3310000000021,\\\"S2\\\""));
        // report template catalogs (not the working-paper one), and of a catalog's templates the enabled one in its last version
        String catalogs = Launcher.run("service", "BCMToFSAMsService", "loadTemplateCatalogs", model, "[]", "[]");
        // The catalogs answer is checked by content only: the root R and C1 are present, and the
        // WP catalog is absent.
        assertTrue(catalogs.contains("\\\"R\\\"") && catalogs.contains("\\\"C1\\\"") && !catalogs.contains("WP"), catalogs);
        // Catalog 3310000000032 yields only template 3310000000042, which is T1 in its later
        // version.
        assertEquals("[\"{\\\"v\\\":[3310000000042,\\\"T1\\\",\\\"Balance sheet v2\\\",null,null,null]}\"]",
                Launcher.run("service", "BCMToFSAMsService", "loadTemplates", model, "[3310000000032]", "[]", "[]").trim());
        // the AI finance app's model filter: consolidation models the user holds (perm_userperm), serialized
        @SuppressWarnings("unchecked")
        java.util.List<kd.bos.orm.query.QFilter> filter = (java.util.List<kd.bos.orm.query.QFilter>) kd.bos.dataentity.serialization.SerializationUtils
                .deSerializeFromBase64(Launcher.run("service", "AifsMsService", "getModelFilter").trim());
        // The deserialized filters, applied to bcm_model, pick J33F.
        assertEquals("J33F", kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_model", "number", filter.toArray(new kd.bos.orm.query.QFilter[0])).getString("number"));
    }
}
