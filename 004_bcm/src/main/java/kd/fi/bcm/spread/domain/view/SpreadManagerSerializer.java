/*
 * Writes a SpreadManager as JSON in a compact, short-key form that SpreadManagerDeserializer reads
 * back. Every dimension member in the area manager is first numbered from 1. The manager is then
 * byte-serialized under "ma" with its book detached, and the book follows as a "book" array of
 * sheets. In each sheet's table, cells refer to numbered members by id and write members with id 0
 * inline as objects. Fields holding default values are left out.
 */
package kd.fi.bcm.spread.domain.view;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class SpreadManagerSerializer extends JsonSerializer<SpreadManager> {

	/**
	 * The deserializer matches these keys as literal strings, so renaming one breaks reading. The
	 * original-number key "dmo" has no constant and is written literally in writeDimMember.
	 */
	protected static final String BOOK = "book";
	protected static final String AREA_MANAGER = "ma";
	protected static final String NAME = "name";
	protected static final String TABLE = "table";
	// 不用校验尺寸
	protected static final String UNCHECK = "uc";
	protected static final String USEROBJECT = "o";
	protected static final String CELLDATA = "v";
	protected static final String FORMULA = "f";
	// 是否改变值:1表示已改变
	protected static final String ISCHANGEVAL = "c";
	// 是否MD模型数据: 1表示不是
	protected static final String ISMDDATADOMAIN = "m";
	protected static final String DIMMEMBERS = "d";
	protected static final String DIMENSION_NUMBER = "di";
	protected static final String DIMENSION_NAME = "din";
	protected static final String DIMMEMBSER_NUMBER = "dm";
	protected static final String DIMMEMBSER_PAR_SON_NUMBER = "dmp";
	protected static final String DIMMEMBSER_NAME = "dmn";
	protected static final String DIMMEMBSER_TEMP = "dmt";
	// 列标题
	protected static final String COL_HEAD = "ch";
	// 行标题
	protected static final String ROL_HEAD = "rh";




	@Override
	public void serialize(SpreadManager manager, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		// Must run before writeBook, because setDimMemberId assigns the ids that writeCell emits.
		writeAreaManager(manager, jgen, provider);
		writeBook(manager.getBook(), jgen, provider);
		jgen.writeEndObject();
	}

	private void writeAreaManager(SpreadManager manager, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		Book book = manager.getBook();
		// Ids are set before byte serialization, so the restored manager carries the same ids that
		// the cells reference.
		setDimMemberId(manager.getAreaManager());
		// The book is detached so the "ma" string excludes the table, which is written separately
		// as JSON; it is put back right after.
		manager.setBook(null);
		jgen.writeStringField(AREA_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
		manager.setBook(book);
	}

	private void setDimMemberId(MultiAreaPositionsManager pm) {
		// Numbering starts at 1 because id 0 marks a member written inline. For example, a row
		// domain with dimensions of 2 and 3 members gets ids 1 to 5, and its column domain
		// continues from 6.
		int id = 1;
		Iterator<Tuple<RowDimDomain, ColumnDimDomain>> it = pm.iteratorValues();
		while (it.hasNext()) {
			Tuple<RowDimDomain, ColumnDimDomain> val = it.next();
			// A tuple with a null row domain is skipped entirely, including its column domain;
			// toDimMemberMap skips it the same way.
			if (val.k == null)
				continue;
			for (IDimension dim : val.k.getDimensions()) {
				for (IDimMember dm : dim.getMembers()) {
					((DimMember) dm).setId(id++);
				}
			}
			for (IDimension dim : val.v.getDimensions()) {
				for (IDimMember dm : dim.getMembers()) {
					((DimMember) dm).setId(id++);
				}
			}

		}
	}

	private void writeBook(Book book, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeArrayFieldStart(BOOK);
		for (int i = 0; i < book.getSheetCount(); i++) {
			writeSheets(book.getSheet(i), jgen, provider);
		}
		jgen.writeEndArray();
	}

	private void writeSheets(Sheet sheet, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		jgen.writeStringField(NAME, sheet.getSheetName());
		// 不需要校验区域格式的尺寸
		jgen.writeBooleanField(UNCHECK, sheet.isUnCheckSize());
		jgen.writeArrayFieldStart(TABLE);

		List<List<Cell>> rows = sheet.getTable();
		// A null cell in a row is still written, as an empty object {}, so cell positions are
		// kept.
		for (List<Cell> row : rows) {
			jgen.writeStartArray();
			for (Cell cell : row) {
				writeCell(cell, jgen, provider);
			}
			jgen.writeEndArray();
		}
		jgen.writeEndArray();
		writeSheetUserObject(sheet, jgen, provider);
		writeRolColHead(sheet, jgen);
		jgen.writeEndObject();
	}

	private void writeSheetUserObject(Sheet sheet, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// A null or empty map writes no "o" field at all.
		if (sheet.getUserObject() == null || sheet.getUserObject().isEmpty()) {
			return;
		}
		Set<String> keys = sheet.getUserObject().keySet();
		jgen.writeObjectFieldStart(USEROBJECT);
		for (String key : keys) {
			Object obj = sheet.getUserObject().get(key);

			if (obj == null) {
				continue;
			} else {
				// Jackson serializes each value by its runtime type, but the reader restores only
				// int, boolean and long values, and everything else as text.
				provider.defaultSerializeField(key, obj, jgen);
			}
		}
		jgen.writeEndObject();
	}

	private void writeCell(Cell cell, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonGenerationException {
		jgen.writeStartObject();
		if (cell != null) {
			writeCellData(cell, jgen, provider);
			if (cell.getFormula() != null) {
				jgen.writeStringField(FORMULA, cell.getFormula());
			}

			// Flags are written only when they differ from the reader's default: "c":1 for a
			// changed cell and "m":1 for a non-MD cell.
			if (cell.isChangeVal()) {
				jgen.writeNumberField(ISCHANGEVAL, 1);
			}
			if (!cell.isMdDataDomain()) {
				jgen.writeNumberField(ISMDDATADOMAIN, 1);
			}
			writeDimMember(cell, jgen);
			writeUserObject(cell, jgen, provider);
		}
		jgen.writeEndObject();
	}

	private void writeCellData(Cell cell, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		// A null value writes no "v" field, so the reader leaves the cell without CellData.
		if (cell.getValue() != null) {
			// 10: BigDecimal values are written as a plain number
			if (10 == cell.getVariant().getVt()) {
				// Assumes every vt 10 value is a BigDecimal; the reader turns a bare number back
				// into vt 10.
				jgen.writeNumberField(CELLDATA, (BigDecimal) cell.getValue());
			} else {
				// Every other type is written as a two-element array [vt, value], which
				// readCellData switches on.
				jgen.writeArrayFieldStart(CELLDATA);
				jgen.writeNumber(cell.getVariant().getVt());
				defaultSerialize(cell.getVariant().getVt(), cell.getValue(), provider, jgen);
				jgen.writeEndArray();
			}
		}
	}

	private void writeDimMember(Cell cell, JsonGenerator jgen) throws IOException {
		// Null members in the list are skipped, and a null or empty list writes no "d" field.
		List<IDimMember> dmList = cell.getMemberFromUserObject();
		if (dmList == null || dmList.isEmpty()) {
			return;
		}
		jgen.writeArrayFieldStart(DIMMEMBERS);
		for (IDimMember dm : dmList) {
			if (dm == null) {
				continue;
			}
			// 新增的成员
			if (((DimMember) dm).getId() == 0) {
				// This inline object has required dimension and member numbers. Names and the
				// par_son number appear only when non-null, and "dmt" appears only when true.
				jgen.writeStartObject();
				jgen.writeStringField(DIMENSION_NUMBER, dm.getDimension().getNumber());
				if (dm.getDimension().getName() != null) {
					jgen.writeStringField(DIMENSION_NAME, dm.getDimension().getName());
				}
				jgen.writeStringField(DIMMEMBSER_NUMBER, dm.getNumber());
				if (dm.getName() != null) {
					jgen.writeStringField(DIMMEMBSER_NAME, dm.getName());
				}
				if (dm.getPar_SonNum() != null) {
					jgen.writeStringField(DIMMEMBSER_PAR_SON_NUMBER, dm.getPar_SonNum());
				}
				if (dm.isTemp()) {
					jgen.writeBooleanField(DIMMEMBSER_TEMP, dm.isTemp());
				}
				// 成员来源于模板维度成员
				if (StringUtils.isNotEmpty(((DimMember) dm).getOriNumber())) {
					jgen.writeStringField("dmo", ((DimMember) dm).getOriNumber());
				}
				jgen.writeEndObject();
			} else {
				// A non-zero id refers to a member from the area manager numbering.
				jgen.writeNumber(((DimMember) dm).getId());
			}
		}
		jgen.writeEndArray();
	}

	private void writeUserObject(Cell cell, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		if (cell.getUserObject().isEmpty()) {
			return;
		}
		// The key set is copied, so dropping keys here never changes the cell's own map.
		// "KEY_DIM_FLAG" is always left out, and "notupdata" is left out when it is Boolean.FALSE.
		Set<String> keys = new HashSet<>(cell.getUserObject().keySet());
		keys.remove("KEY_DIM_FLAG");
		Object obj = cell.getUserObject().get("notupdata");
		if (obj != null && Boolean.FALSE.equals(obj)) {
			keys.remove("notupdata");
		}
		// If only excluded keys remain, no "o" field is written.
		if (keys.isEmpty()) {
			return;
		}
		jgen.writeObjectFieldStart(USEROBJECT);
		for (String key : keys) {
			obj = cell.getUserObject().get(key);
			if (obj == null)
				continue;
			if (obj instanceof DimMember) {
				// A DimMember value is written as its id; the reader turns it back into a member
				// only under the key "seqobject".
				jgen.writeNumberField(key, ((DimMember) obj).getId());
			} else {
				provider.defaultSerializeField(key, cell.getUserObject().get(key), jgen);
			}
		}
		jgen.writeEndObject();
	}

	private void defaultSerialize(int vt, Object val, SerializerProvider provider, JsonGenerator jgen) throws IOException {
		// Jackson's default serializer for the value's runtime type decides the JSON shape. The
		// reader's switch expects an int for vt 3, a string for 7 and 10, a boolean for 8 and a
		// long for 12 and 13.
		provider.defaultSerializeValue(val, jgen);
	}

	private void writeRolColHead(Sheet sheet, JsonGenerator jgen) throws IOException {
		// Each header is written only when it holds objects, and it is byte-serialized like the
		// manager.
		if(sheet.getRowHeader().getObjects().size()>0){
		    jgen.writeStringField(ROL_HEAD, ObjectSerialUtil.toByteSerialized(sheet.getRowHeader()));
		}
		if(sheet.getColHeader().getObjects().size()>0){
            jgen.writeStringField(COL_HEAD, ObjectSerialUtil.toByteSerialized(sheet.getColHeader()));
		}
	}
	
	
	

}
