/*
 * Prepares the j01 data files the launcher runs on and reads the results back. copy and
 * copyWithExtra write a fresh file under target/ on each call and return it as a "data:" argument.
 * store reads that file after the launcher has written the store back, and id finds ids by number
 * in the base model. concat builds launcher arguments, and exported reads the workbook an export
 * offers for download.
 */
package kd.fi.bcm.j01;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** The j01 test input: a copy of a data file under target/ (the launcher writes the store back to it), and ids in it by number. */
final class J01Data {
    private J01Data() {
    }

    /**
     * Copies the named resource byte for byte; copy("model") gives target/j01/model-<nanos>.json.
     */
    static String copy(String name) throws Exception {
        Path dir = Paths.get("target", "j01");
        Files.createDirectories(dir);
        Path file = dir.resolve(name + "-" + System.nanoTime() + ".json");
        try (InputStream in = J01Data.class.getResourceAsStream("/j01/" + name + ".json")) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "data:" + file;
    }

    /** The model with /j01/extra.json (and then the given resources) added (org versions, added members, perm records, an extended dimension, an OLAP cell, field kinds): a record with an id already there takes the extra fields, "_" sections are merged. */
    static String copyWithExtra(String... more) throws Exception {
        // The extras are merged before the given resources, so a given resource can override
        // fields that extra.json set.
        JSONObject all = read("/j01/model.json");
        merge(all, read("/j01/extra.json"));
        for (String res : more) {
            merge(all, read(res));
        }
        Path dir = Paths.get("target", "j01");
        Files.createDirectories(dir);
        Path file = dir.resolve("extra-" + System.nanoTime() + ".json");
        Files.write(file, JSON.toJSONString(all, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        return "data:" + file;
    }

    private static void merge(JSONObject all, JSONObject extra) {
        for (String entity : extra.keySet()) {
            // A "_" section that is an object in the model is merged one level deep: keys from
            // extra replace those in the model, and the others stay.
            if (entity.startsWith("_") && all.get(entity) instanceof JSONObject) {
                all.getJSONObject(entity).putAll(extra.getJSONObject(entity));
                continue;
            }
            // A "_" key that is not an object in the model is never treated as rows. It is put as
            // is, replacing whatever the model held.
            JSONArray rows = entity.startsWith("_") ? null : all.getJSONArray(entity);
            if (rows == null) {
                all.put(entity, extra.get(entity));
                continue;
            }
            for (Object o : extra.getJSONArray(entity)) {
                JSONObject row = (JSONObject) o;
                JSONObject old = null;
                for (Object r : rows) {
                    // The scan runs to the end, so if ids repeat, the last matching row is the one
                    // updated.
                    old = row.getString("id").equals(((JSONObject) r).getString("id")) ? (JSONObject) r : old;
                }
                if (old == null) {
                    rows.add(row);
                } else {
                    // putAll is shallow: each field of the extra row replaces the old field whole,
                    // nested objects included.
                    old.putAll(row);
                }
            }
        }
    }

    /** The store as the launcher wrote it back to the data file. */
    static JSONObject store(String dataArg) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataArg.substring("data:".length()))), StandardCharsets.UTF_8));
    }

    private static JSONObject read(String res) throws Exception {
        try (InputStream in = J01Data.class.getResourceAsStream(res)) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    /** Launcher arguments: the data argument, then a page's arguments, then the steps. */
    static String[] concat(String data, String[] page, String... steps) {
        // For example, concat("data:x", {"form","p"}, "click:a") gives
        // {"data:x","form","p","click:a"}.
        String[] all = new String[1 + page.length + steps.length];
        all[0] = data;
        System.arraycopy(page, 0, all, 1, page.length);
        System.arraycopy(steps, 0, all, 1 + page.length, steps.length);
        return all;
    }

    static long id(String entity, String number) throws Exception {
        // Reads the base model resource on every call, so rows added by extra or other resources
        // are not searched. An unknown number ends in IllegalArgumentException.
        try (InputStream in = J01Data.class.getResourceAsStream("/j01/model.json")) {
            JSONObject all = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            for (Object o : all.getJSONArray(entity)) {
                if (number.equals(((JSONObject) o).getString("number"))) {
                    return ((JSONObject) o).getLongValue("id");
                }
            }
        }
        throw new IllegalArgumentException(entity + " " + number);
    }

    /** The launcher's output up to the file it offers for download, then that workbook's rows: "row:cell,cell " with the first cells of each. */
    static String exported(String out, int cells) throws Exception {
        String download = "client.addAction: download ";
        org.junit.jupiter.api.Assertions.assertTrue(out.contains(download), out);
        // The URL is the rest of the download line, up to its newline.
        String url = out.substring(out.indexOf(download) + download.length(), out.indexOf('\n', out.indexOf(download)));
        StringBuilder rows = new StringBuilder(out.substring(0, out.indexOf(download)));
        // The file is fetched from the temp-file cache under that URL and opened as an xlsx
        // workbook, and both are closed once the rows are read.
        try (InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
                org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(in)) {
            // Only the first sheet is read. Row numbers come from getRowNum, so a skipped row
            // shows as a gap in the numbers.
            for (org.apache.poi.ss.usermodel.Row row : book.getSheetAt(0)) {
                rows.append(row.getRowNum()).append(':');
                for (int c = 0; c < cells; c++) {
                    // A missing cell appends "null". With cells 2 and a row 0 holding No and Name,
                    // the text gains "0:No,Name ".
                    rows.append(c == 0 ? "" : ",").append(row.getCell(c));
                }
                rows.append(' ');
            }
        }
        return rows.toString();
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads 8 KB at a time until read reports the end, and the output buffer grows to hold the
        // whole resource.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }
}
