/*
 * Test helpers for j26. Each store file is copied from resources into target/j26 so the launcher
 * can write it back, and read back as JSON afterwards. The copy's path is what form() hands to a
 * launcher run. withSpread puts a fixed two-cell spread into every stored template before such a
 * run. request() sends an add-in call straight to ExcelDispatcher and returns the answer as JSON
 * text.
 */
package kd.fi.bcm.formplugin.intergration;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.excel.ExcelDispatcher;
import kd.fi.bcm.j08.J08Data;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** Copies a j26 store file under target/ (the launcher writes the store back into it) and reads it back. */
public final class J26Data {
    private J26Data() {
    }

    /** A file of resources/j26/, or of another folder when named ("j26/push.json"). */
    public static String copy(String resource) throws Exception {
        // createDirectories returns the folder even when it already exists.
        Path dir = Files.createDirectories(Paths.get("target", "j26"));
        // A fresh temp name per call, prefixed by the resource name: j26/push.json gives files
        // starting j26-push.
        Path file = Files.createTempFile(dir, resource.replace(".json", "").replace('/', '-'), ".json");
        // A name with a slash is taken from the classpath root, a bare name from /j26/; a missing
        // resource gives a null stream and Files.copy fails.
        try (InputStream in = J26Data.class.getResourceAsStream(resource.contains("/") ? "/" + resource : "/j26/" + resource)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file.toString();
    }

    /** The resource with the records of the patch file put in, as {@link J08Data#join} joins files (a record of the same id takes
     *  the patch's fields, others are added, a section such as "_olap" is put in whole). */
    public static String copy(String resource, String patch) throws Exception {
        // Both paths get the ../ prefix join expects, with a bare resource name placed under j26/.
        return J08Data.join("../" + (resource.contains("/") ? resource : "j26/" + resource), "../" + patch).toString();
    }

    /** An add-in request as ExcelPlugin hands it on (method and parameter; JSON text is parsed first), the answer as JSON text. */
    public static String request(String method, Object param) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("method", method);
        // A String param is parsed to JSON first, so the dispatcher sees structures rather than
        // text.
        params.put("param", param instanceof String ? JSON.parse((String) param) : param);
        return JSON.toJSONString(ExcelDispatcher.getInstance().invoke(params));
    }

    /** Launcher.run of a form under its id with its plug-in on the store file, then the steps. */
    public static String form(String formId, Class<?> plugin, String data, String... steps) {
        String[] args = new String[4 + steps.length];
        args[0] = "form";
        args[1] = formId;
        args[2] = plugin.getName();
        args[3] = "data:" + data;
        System.arraycopy(steps, 0, args, 4, steps.length);
        return kd.bos.launcher.Launcher.run(args);
    }

    /** Gives each stored template of the file the spread data the designer stores: one sheet, data cells B2, B3 on accounts A1, A2. */
    public static void withSpread(String file) throws Exception {
        SpreadManager sm = new SpreadManager("Sheet1", null);
        // Rows 1 and 2 of column 1 are zero-based, so they are cells B2 and B3, tied to accounts
        // A1 and A2.
        for (int row = 1; row <= 2; row++) {
            // true creates the cell when the sheet has none there.
            Cell cell = sm.getBook().getSheet(0).getCell(row, 1, true);
            cell.setMdDataDomain(true);
            cell.addDim2UserObject(new DimMember("A" + row, "A" + row, "A" + row, new Dimension("Account", "Account", "A")));
        }
        JSONObject store = read(file);
        // Every template record gets the same serialized spread under both rptdata and data.
        for (Object template : store.getJSONArray("bcm_templateentity")) {
            ((JSONObject) template).put("rptdata", JsonSerializerUtil.toJson(sm));
            ((JSONObject) template).put("data", JsonSerializerUtil.toJson(sm));
        }
        // The file is overwritten in place, so later runs on it see the spread.
        Files.write(Paths.get(file), store.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject read(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }
}
