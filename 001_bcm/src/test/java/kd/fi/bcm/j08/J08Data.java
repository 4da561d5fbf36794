/*
 * Builds the data files the j08 tests hand to the launcher's data: step by merging JSON resources
 * of src/test/resources/j08 into a new temp file under target/j08. join does the merging and model
 * puts model.json in front of it. withSheet and withPaper also join, then rewrite the file so the
 * bcm_templateentity records carry a spread sheet built in code by sheet or paperSheet and
 * serialized with JsonSerializerUtil. Each call writes a fresh file, so runs that write back into
 * their data don't see each other. The public read parses a file back for assertions.
 */
package kd.fi.bcm.j08;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** Test input of j08 (jobs J8 to J16): records files of j08/ joined into one file under target/j08/, for the launcher's data: step. */
public final class J08Data {
    private J08Data() {
    }

    /** The model of j08/model.json with the records of the given files of j08/ (e.g. "adjsetting.json") added; a row of a known id adds its fields to it. */
    public static Path model(String... resources) throws IOException {
        // model.json always goes first, so the given files add to or override the base model and
        // never the other way round.
        String[] all = new String[resources.length + 1];
        all[0] = "model.json";
        System.arraycopy(resources, 0, all, 1, resources.length);
        return join(all);
    }

    /** The records of the given files of j08/, joined in order (a row of a known id adds its fields to it; "_fields" declarations add to those before). */
    public static Path join(String... resources) throws IOException {
        JSONObject all = new JSONObject();
        for (String resource : resources) {
            // Each top-level key names an entity or section, and its value is either an object or
            // an array of rows; the three cases below decide how a later file's value meets an
            // earlier one.
            read(resource).forEach((entity, rows) -> {
                // Object meets object: each key is merged. Where both values are objects, the
                // later entries are put into the earlier object, otherwise the later value
                // replaces it; {a:{x:1}} then {a:{y:2}} gives {a:{x:1,y:2}}.
                if (rows instanceof JSONObject && all.get(entity) instanceof JSONObject) {
                    ((JSONObject) rows).forEach((k, v) -> all.getJSONObject(entity).merge(k, v,
                            (a, b) -> a instanceof JSONObject && b instanceof JSONObject ? ((JSONObject) a).fluentPutAll((JSONObject) b) : b));
                    return;
                }
                // If the later value is not an array, or the entity holds no array yet, the later
                // value is put as it stands and replaces whatever was there.
                JSONArray list = rows instanceof JSONArray ? all.getJSONArray(entity) : null;
                if (list == null) {
                    all.put(entity, rows);
                    return;
                }
                for (Object row : (JSONArray) rows) {
                    // Rows are matched by id, and each row must be a JSON object or the cast
                    // throws. A row without an id never matches and is appended. A matching row
                    // gets the later row's fields put over its own, so fields the later row leaves
                    // out keep their earlier value.
                    JSONObject same = list.stream().map(JSONObject.class::cast)
                            .filter(r -> r.get("id") != null && r.get("id").equals(((JSONObject) row).get("id"))).findFirst().orElse(null);
                    if (same == null) {
                        list.add(row);
                    } else {
                        same.putAll((JSONObject) row);
                    }
                }
            });
        }
        Path dir = Paths.get("target", "j08");
        Files.createDirectories(dir);
        // A new temp file per call keeps runs apart; nothing here deletes them, so they stay under
        // target/j08.
        Path file = Files.createTempFile(dir, "data", ".json");
        Files.write(file, all.toJSONString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The joined files (as {@link #join}) with j08/sheet.json, templates T01 and T02 holding the sheet of {@link #sheet} as their stored spread data. */
    public static Path withSheet(String... resources) throws IOException {
        // sheet.json is joined last, so its rows override the given files' fields for the same
        // ids.
        String[] all = Arrays.copyOf(resources, resources.length + 1);
        all[resources.length] = "sheet.json";
        Path data = join(all);
        JSONObject store = read(data);
        String sheet = sheet(new String[] {"1001", "ANone"}, "ICNone");
        // Every template record gets the same sheet (accounts 1001 and ANone, partner ICNone),
        // stored both as data and as rptdata.
        for (Object template : store.getJSONArray("bcm_templateentity")) {
            ((JSONObject) template).fluentPut("data", sheet).put("rptdata", sheet);
        }
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /**
     * A template's stored sheet (as the designer keeps it): view point C01/Actual/FY2026/M_M01/EC/Rpt/EntityInput, one data area
     * from B3 down (title and organisation rows above), its rows the accounts (members also in column A), its column the partner.
     */
    public static String sheet(String[] accounts, String partner) {
        // Each view point dimension holds just its one member, and the number doubles as the name.
        ViewPointDimDomain viewPoint = new ViewPointDimDomain();
        for (String[] dm : new String[][] {{"Entity", "C01"}, {"Scenario", "Actual"}, {"Year", "FY2026"}, {"Period", "M_M01"}, {"Currency", "EC"},
                {"Process", "Rpt"}, {"AuditTrail", "EntityInput"}}) {
            Dimension dim = new Dimension(dm[0], dm[0], null);
            dim.addMember(new DimMember(dm[1], dm[1], null, dim));
            viewPoint.addDimension(dim);
        }
        // The page domain is left empty; the cells below are written into sheet 0 of this
        // manager's book.
        SpreadManager sm = new SpreadManager("T02", new FilterView(viewPoint, new PageDimDomain()));
        RowDimDomain rows = new RowDimDomain();
        Dimension account = new Dimension("Account", "Account", null);
        rows.addDimension(account);
        ColumnDimDomain cols = new ColumnDimDomain();
        Dimension ic = new Dimension("InternalCompany", "InternalCompany", null);
        ic.addMember(new DimMember(partner, partner, null, ic));
        cols.addDimension(ic);
        // Row 2 + i is zero-based, so account i lands in spreadsheet row 3 + i. Column 0 (A) holds
        // the member as a label and column 1 (B) is the data cell tagged with the account and the
        // partner; two accounts fill A3:B4.
        for (int i = 0; i < accounts.length; i++) {
            account.addMember(new DimMember(accounts[i], accounts[i], null, account));
            sm.getBook().getSheet(0).getCell(2 + i, 0, true).addDim2UserObject(new DimMember(accounts[i], accounts[i], null, account));
            Cell cell = sm.getBook().getSheet(0).getCell(2 + i, 1, true);
            cell.setMdDataDomain(true);
            cell.addDim2UserObject(new DimMember(accounts[i], accounts[i], null, account));
            cell.addDim2UserObject(new DimMember(partner, partner, null, ic));
        }
        // The area starts at B3 and ends at row 2 + accounts.length, so two accounts give B3:B4,
        // matching the data cells above.
        sm.getAreaManager().addArea(new PositionInfo("B3", "B3:B" + (2 + accounts.length)), rows, cols);
        return JsonSerializerUtil.toJson(sm);
    }

    /** The joined files with j08/sheet.json and j08/paper.json: T02 a working paper (its columns stored, shown as debit and credit if asked) holding the sheet of {@link #paperSheet}. */
    public static Path withPaper(boolean loanShow, String... resources) throws IOException {
        // sheet.json and then paper.json are joined last in that order, so paper.json's fields win
        // over both.
        String[] all = Arrays.copyOf(resources, resources.length + 2);
        all[resources.length] = "sheet.json";
        all[resources.length + 1] = "paper.json";
        Path data = join(all);
        JSONObject store = read(data);
        String paper = paperSheet(loanShow);
        // Only the second record of bcm_templateentity gets the paper sheet, as both data and
        // rptdata.
        JSONObject template = store.getJSONArray("bcm_templateentity").getJSONObject(1).fluentPut("data", paper).fluentPut("rptdata", paper);
        // With loanShow the stored area record widens to two columns, B3:C4, matching the range
        // set inside paperSheet.
        if (loanShow) {
            template.getJSONArray("areapositionentry").getJSONObject(0).put("arearange", "B3:C4");
        }
        Files.write(data, store.toJSONString().getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /**
     * A working paper's stored sheet: the sheet of {@link #sheet} with the paper's column list as the designer keeps it (sheet user object
     * column_list, each column with its process, audit trail and currency members; the organisation left to the page).
     */
    static String paperSheet(boolean loanShow) {
        // Starts from the same two-account sheet that withSheet stores, parsed back into a
        // manager.
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(sheet(new String[] {"1001", "ANone"}, "ICNone"));
        Column column = new Column("col_defined_0", "Amount", 1, false, null, loanShow);
        // These dimension and member ids are the ones the stored column carries; the organisation
        // pair has a dimension but no member.
        column.setOrg(Pair.onePair(dimension(31, "Entity"), null));
        column.setProcess(Pair.onePair(dimension(37, "Process"), member(273, "Rpt")));
        column.setAuditTrial(Pair.onePair(dimension(38, "AuditTrail"), member(281, "EntityInput")));
        column.setCurrency(Pair.onePair(dimension(36, "Currency"), member(263, "CNY")));
        if (loanShow) {
            // The manager holds a single area here, so the first position is the data area; with
            // loanShow it becomes two columns wide.
            sm.getAreaManager().getPostionInfoSet().iterator().next().setAreaRange("B3:C4");
        }
        // The column list is stored base64-serialized as an ArrayList of one column in the sheet
        // user object column_list, and the paper tests deserialize it from there.
        sm.getBook().getSheet(0).putUserObject("column_list", SerializationUtils.serializeToBase64(new ArrayList<>(Arrays.asList(column))));
        return JsonSerializerUtil.toJson(sm);
    }

    /**
     * This is the template model's Dimension, not the spread Dimension imported above; the number
     * doubles as the name, as it does in member below.
     */
    private static kd.fi.bcm.business.template.model.Dimension dimension(long id, String number) {
        kd.fi.bcm.business.template.model.Dimension dim = new kd.fi.bcm.business.template.model.Dimension();
        dim.setId(id);
        dim.setNumber(number);
        dim.setName(number);
        return dim;
    }

    private static Member member(long id, String number) {
        Member member = new Member();
        member.setId(id);
        member.setNumber(number);
        member.setName(number);
        return member;
    }

    /**
     * Reads the file as UTF-8 and parses it as one JSON object; tests use it to check what a run
     * wrote back.
     */
    public static JSONObject read(Path file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * Resources are read from the source tree, relative to the working directory, not from the
     * classpath.
     */
    private static JSONObject read(String resource) throws IOException {
        return read(Paths.get("src/test/resources/j08", resource));
    }
}
