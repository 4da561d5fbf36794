/*
 * Writes a Sheet's cell values back into a spread document stored as an optional "base64" prefix
 * plus Base64 of gzipped JSON. updateToJson decodes and parses it keeping field order, locates the
 * sheet's dataTable, sets "value" on each cell the predicate selects, then compresses and
 * re-encodes it; the result always carries the "base64" prefix, even when the input lacked it.
 */
package kd.fi.bcm.spread.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class DataAndJsonTranslator {

	public static String updateToJson(Sheet sheet, String spreadJson, Function<Cell, Boolean> function) {
		// With no error buffer, selected cells absent from the document are skipped silently.
		return updateToJson(sheet, spreadJson, null, function);
	}

	public static String updateToJson(Sheet sheet, String spreadJson
			, StringBuilder error, Function<Cell, Boolean> function) {
		spreadJson = dealBase64Str(spreadJson);
		// Decoded as UTF-8, the charset GZIPUtils.compress writes.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), StandardCharsets.UTF_8);
		JSONObject object = JSONObject
				.parseObject(ssjson, Feature.OrderedField);
		JSONObject dataTable = getDataTable(object, sheet.getSheetName());
		
		// dataTable is keyed by row index, then column index, both as strings, so row 3, column 1
		// is dataTable["3"]["1"].
		sheet.iteratorCells(c -> {
			if (function.apply(c)) {
				// A row or column missing from dataTable is reported.
				JSONObject row = (JSONObject) dataTable.get(c.getRow() + "");
				JSONObject cell = row == null ? null : (JSONObject) row.get(c.getCol() + "");
				if (cell == null) {
					if (error != null) {
						error.append(ExcelUtils.xy2Pos(c.getCol(), c.getRow()))
							 .append(ResManager.loadKDString("表样找不到内容","DataAndJsonTranslator_1",
									 												"fi-bcm-business", new Object[0]));
					}
				} else {
					cell.put("value", c.getValue());
				}
			}
		});
		byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
		String bbs = new String(bb);
		return "base64"+bbs;
	}
	
	public static String dealBase64Str(String spreadJson) {
		if (spreadJson.startsWith("base64")){
			return spreadJson.substring(6);
		} else {
			return spreadJson;
		}
	}
	
	public static JSONObject getDataTable(JSONObject object, String sheetname) {
		JSONObject sheets = (JSONObject) object.get("sheets");
		// Falls back to the first sheet, in document order since parsing keeps field order, when
		// no sheet has the given name.
		JSONObject sheet = (JSONObject) sheets.values().iterator().next();
		if (sheets.containsKey(sheetname)) {
			sheet = (JSONObject) sheets.get(sheetname);
		}
		JSONObject data = (JSONObject) sheet.get("data");
		return (JSONObject) data.get("dataTable");
	}
	
	public static JSONObject getSheetInfo(JSONObject object) {
		JSONObject sheets = (JSONObject) object.get("sheets");
		// Returns the first sheet regardless of name.
		JSONObject sheet = (JSONObject) sheets.values().iterator().next();
		return sheet;
	}

}
