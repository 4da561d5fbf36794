/*
 * Rebuilds a SpreadManager from the JSON that SpreadManagerSerializer writes. The "ma" string is
 * restored first as a byte-serialized manager without its book. The area manager's row and column
 * dimension members are then indexed by id, so that integer references inside cells resolve to
 * those same member objects. Each entry of "book" then becomes a Sheet, with its table read row by
 * row and cell by cell, followed by the sheet's user objects and its byte-serialized row and
 * column headers.
 */
package kd.fi.bcm.spread.domain.view;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.model.CellData;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class SpreadManagerDeserializer extends JsonDeserializer<SpreadManager> {

	@Override
	public SpreadManager deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
		JsonNode node = jp.getCodec().readTree(jp);

		// read areaManager
		String smStr = node.get("ma").asText();
		// The serializer detached the book before byte-serializing, so this object comes back
		// without one and the book is attached below.
		SpreadManager sm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(smStr);
		MultiAreaPositionsManager pm = sm.getAreaManager();
		// Built before any cell is read, because cell "d" arrays and "seqobject" user objects hold
		// only these numeric ids.
		Map<Long, IDimMember> dmMap = toDimMemberMap(pm);
		Book book = readBook(ctx, node, dmMap);
		sm.setBook(book);
		return sm;
	}

	private Book readBook(DeserializationContext ctx, JsonNode node, Map<Long, IDimMember> dmMap) {
		Book book = new Book();

		// "book" and each sheet's "name" and "table" are required; a missing one makes get return
		// null and the next call throw.
		Iterator<JsonNode> bookNodeIt = node.get("book").elements();
		while (bookNodeIt.hasNext()) {
			JsonNode sheetNode = bookNodeIt.next();
			Sheet sheet = readSheet(ctx, dmMap, sheetNode);
			book.addSheet(sheet);
		}
		return book;
	}

	private Sheet readSheet(DeserializationContext ctx, Map<Long, IDimMember> dmMap, JsonNode sheetNode) {
		Sheet sheet = new Sheet(sheetNode.get("name").asText());
		// uncheckSize
		if (sheetNode.get("uc") != null) {
			sheet.setUnCheckSize(sheetNode.get("uc").asBoolean());
		}
		
		Iterator<JsonNode> tableNodeIt = sheetNode.get("table").elements();
		// Rows are appended straight into the sheet's own table list, in JSON order.
		List<List<Cell>> rows = sheet.getTable();
		while (tableNodeIt.hasNext()) {
			// A new map per table row, so inline members that share a dimension number share one
			// Dimension object only within the same row.
			Map<String, Dimension> dimMap = new HashMap<>();
			Iterator<JsonNode> rowNodeIt = tableNodeIt.next().elements();
			List<Cell> row = new ArrayList<>();
			rows.add(row);

			while (rowNodeIt.hasNext()) {
				JsonNode cellNode = rowNodeIt.next();
				row.add(readCell(cellNode, dmMap, dimMap, ctx));
			}
		}

		JsonNode userObjNode = sheetNode.get("o");
		if (userObjNode != null) {
			Iterator<Map.Entry<String, JsonNode>> objIt = userObjNode.fields();
			while (objIt.hasNext()) {
				Map.Entry<String, JsonNode> entry = objIt.next();
				sheet.putUserObject(entry.getKey(), readDefaultObject(entry.getValue()));
			}
		}

		// rowHeader and colHead
		readHead(sheetNode, sheet);
		return sheet;
	}

	private Cell readCell(JsonNode node, Map<Long, IDimMember> dmMap, Map<String, Dimension> dimMap,
			DeserializationContext ctx) {
		Cell cell = new Cell();
		if (node != null) {
			readCellData(node, cell, ctx);
			TextNode formula = (TextNode) node.get("f");
			if (formula != null) {
				cell.setFormula(formula.textValue());
			}

			IntNode isChangeVal = (IntNode) node.get("c");
			// Only an explicit 1 marks the cell as changed; an absent or different value gives
			// false.
			cell.setChangeVal(isChangeVal == null || isChangeVal.intValue() != 1 ? false : true);

			IntNode isMdDataDomain = (IntNode) node.get("m");
			// The serializer writes "m":1 only for cells outside the MD data domain, so any
			// non-empty cell without "m" becomes true; for example {"f":"=A1"} gives true and
			// {"m":1} gives false. An empty {}, written for a null cell, leaves the Cell default.
			if (node.size() > 0) {
				cell.setMdDataDomain(isMdDataDomain == null || isMdDataDomain.intValue() != 1);
			}

			readCellUserObject(node, cell, dmMap);
			readCellDimMember(node, cell, dmMap, dimMap);
		}
		return cell;
	}

	private void readCellDimMember(JsonNode node, Cell cell, Map<Long, IDimMember> mems, Map<String, Dimension> dimMap) {
		ArrayNode dms = (ArrayNode) node.get("d");

		if (dms == null) {
			return;
		}
		Iterator<JsonNode> dmIt = dms.elements();
		while (dmIt.hasNext()) {
			JsonNode dm = dmIt.next();
			// An integer is an id into the area manager map; an id with no entry passes null to
			// addDim2UserObject.
			if (dm.isInt()) { // true dimMember
				long dmId = ((IntNode) dm).longValue();
				cell.addDim2UserObject(mems.get(dmId));
			} else if (dm.isObject()) { // temp dimMember
				String dimNum = dm.get("di").asText();
				// The first member seen for a dimension number creates the Dimension and supplies
				// its optional "din" name; later members in the row reuse it.
				Dimension dim = dimMap.computeIfAbsent(dimNum, key -> {
					String dimNam = null;
					if (dm.get("din") != null) {
						dimNam = dm.get("din").asText();
					}
					return new Dimension(dimNam, key, null);
				});

				String dmNum = dm.get("dm").asText();
				String dmNam = null;
				String p_cNum = null;
				if (dm.get("dmn") != null) {
					dmNam = dm.get("dmn").asText();
				}
				if (dm.get("dmp") != null) {
					p_cNum = dm.get("dmp").asText();
				}
				// Rebuilds a member that had id 0 when written. Only "di" and "dm" are required,
				// and "dmn", "dmp", "dmt" and "dmo" are applied only when present.
				DimMember mem = new DimMember(dmNam, dmNum, null, dim);
				mem.setPar_SonNum(p_cNum);
				if (dm.get("dmt") != null) {
					mem.setTemp(dm.get("dmt").asBoolean());
				}
				if (dm.get("dmo") != null) {
					mem.setOriNumber(dm.get("dmo").asText());
				}
				dim.addMember(mem);
				cell.addDim2UserObject(mem);
			}
		}
	}

	private void readCellData(JsonNode node, Cell cell, DeserializationContext ctx) {
		JsonNode jsonVal = node.get("v");
		// Without "v" no CellData is set at all.
		if (jsonVal == null) {
			return;
		}
		Variant v = null;
		CellData cellData = null;
		// The array form is [vt, value]. For example [7,"abc"] gives a text Variant with vt 7, and
		// [12,1700000000000] gives a Date built from that long.
		if (jsonVal.isArray()) {
			ArrayNode val = (ArrayNode) jsonVal;
			Iterator<JsonNode> vals = val.elements();
			// An empty array sets a null CellData, and an array with only one element throws on
			// the second next().
			if (vals.hasNext()) {
				cellData = new CellData();
				int vt = ((IntNode) vals.next()).intValue();
				JsonNode valNode = vals.next();
				// Every case casts or reads the node in the shape the serializer's default Jackson
				// output has for that vt. Unlisted vt values fall back to the node's text.
				switch (vt) {
				case 3:
					v = new Variant(((IntNode) valNode).intValue(), vt);
					break;
				case 7:
					v = new Variant(valNode.textValue(), vt);
					break;
				case 8:
					v = new Variant(((BooleanNode) valNode).booleanValue(), vt);
					break;
				case 9:
					v = new Variant(valNode.bigIntegerValue(), vt);
					break;
				case 10:
					v = new Variant(new BigDecimal(valNode.textValue()), vt);
					break;
				case 12:
					// The LongNode cast needs a value outside int range, because Jackson parses
					// smaller integers as IntNode.
					v = new Variant(new Date(((LongNode) valNode).longValue()), vt);
					break;
				case 13:
					v = new Variant(ctx.constructCalendar(new Date(((LongNode) valNode).longValue())), vt);
					break;
				default:
					v = new Variant(valNode.textValue(), vt);
					break;
				}
				cellData.setData(v);
			}
		} else {
			cellData = new CellData();
			// A bare number is always a BigDecimal with vt 10. Going through toPlainString
			// normalises the scale, so a parsed 1E+3 becomes new BigDecimal("1000") with scale 0.
			cellData.setData(new Variant(new BigDecimal(jsonVal.decimalValue().toPlainString()), 10));
		}
		cell.setCellData(cellData);
	}

	private void readCellUserObject(JsonNode node, Cell cell, Map<Long, IDimMember> mems) {
		JsonNode userObject = node.get("o");
		if (userObject == null) {
			return;
		}
		Iterator<Map.Entry<String, JsonNode>> objIt = userObject.fields();
		while (objIt.hasNext()) {
			Map.Entry<String, JsonNode> entry = objIt.next();
			// Only the "seqobject" key is resolved from an id back to a shared member; any other
			// key goes through readDefaultObject, even if it was written from a DimMember.
			if (entry.getKey().equals("seqobject")) {
				long dmId = ((IntNode) entry.getValue()).longValue();
				cell.setUserObject(entry.getKey(), mems.get(dmId));
			} else {
				cell.setUserObject(entry.getKey(), readDefaultObject(entry.getValue()));
			}
		}
	}

	/**
	 * Only int, boolean and long survive as typed values, tested in that order. Anything else,
	 * such as a double 1.5, comes back as its asText string.
	 */
	private Object readDefaultObject(JsonNode jsonNode) {
		if (jsonNode.isInt()) {
			return jsonNode.asInt();
		}
		if (jsonNode.isBoolean()) {
			return jsonNode.asBoolean();
		}
		if (jsonNode.isLong()) {
			return jsonNode.asLong();
		}
		return jsonNode.asText();
	}

	/**
	 * This must walk the tuples in the same order as the serializer's setDimMemberId and skip the
	 * same null row domains, or the ids would point at different members.
	 */
	private Map<Long, IDimMember> toDimMemberMap(MultiAreaPositionsManager pm) {
		Map<Long, IDimMember> dms = new HashMap<>();
		Iterator<Tuple<RowDimDomain, ColumnDimDomain>> it = pm.iteratorValues();
		while (it.hasNext()) {
			Tuple<RowDimDomain, ColumnDimDomain> val = it.next();
			if (val.k == null)
				continue;
			for (IDimension dim : val.k.getDimensions()) {
				for (IDimMember dm : dim.getMembers()) {
					dms.put(((DimMember) dm).getId(), dm);
				}
			}
			for (IDimension dim : val.v.getDimensions()) {
				for (IDimMember dm : dim.getMembers()) {
					dms.put(((DimMember) dm).getId(), dm);
				}
			}

		}
		return dms;
	}

	/**
	 * "rh" and "ch" are optional byte-serialized Header objects; when one is absent the sheet
	 * keeps its existing header.
	 */
	private void readHead(JsonNode sheetNode, Sheet sheet) {
		JsonNode jn = sheetNode.get("rh");
		if (jn != null) {

			String smStr = sheetNode.get("rh").asText();
			Header rh = (Header) ObjectSerialUtil.deSerializedBytes(smStr);
			sheet.setRowHeader(rh);
		}
		jn = sheetNode.get("ch");
		if (jn != null) {
			String smStr = jn.asText();
			Header ch = (Header) ObjectSerialUtil.deSerializedBytes(smStr);
			sheet.setColHeader(ch);
		}
	}

}
