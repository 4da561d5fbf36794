/*
 * Keeps an ordered list of Sheet objects. Callers fill it with named blank sheets at construction
 * or by adding ready sheets, then look sheets up by position or name, iterate, remove, and write
 * the whole book out as one JSON string. That string is built by hand around each sheet's own
 * toJSon output.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Book implements Iterable<Sheet>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Sheet> book;

    public Book() {
        book = new ArrayList<>();
    }

    /**
     * Creates one blank Sheet per given name, in argument order; with no names the book starts
     * empty.
     */
    public Book(String... sheetName) {
        book = new ArrayList<>();
        buildBlankSheets(sheetName);
    }

    private void buildBlankSheets(String... sheetName) {
        for (String name : sheetName)
            this.addSheet(name);
    }

    private void addSheet(String sheetName) {
        this.book.add(new Sheet(sheetName));
    }

    /**
     * Only an index at or past the size yields null; any other index goes straight to the list.
     */
    public Sheet getSheet(int idx) {
        if (idx >= this.book.size()) {
            return null;
        }
        return this.book.get(idx);
    }

    public void addSheet(Sheet sheet) {
        this.book.add(sheet);
    }

    /**
     * Returns the first sheet whose name matches, so with duplicate names the later sheets are
     * never found; the argument must not be null.
     */
    public Sheet getSheet(String sheetName) {
        for (Sheet sheet : book)
            if (sheetName.equals(sheet.getSheetName()))
                return sheet;
        return null;
    }

    /**
     * 获取有多少sheet
     *
     * @return
     */
    public int getSheetCount() {
        return this.book.size();
    }

    /**
     * 删除页签
     *
     * @param idx
     */
    public void removeSheet(int idx) {
        this.book.remove(idx);
    }

    /**
     * {"version":"10.0.1", "sheetCount":sheetCount, "sheets":{sheet,...}}
     *
     * @return
     */
    public String toJSon() {
        StringBuilder json = new StringBuilder();
        json.append("{\"version\":\"10.0.1\",");
        json.append("\"sheetCount\":").append(book.size()).append(',');
        json.append("\"sheets\":{");
        for (Sheet sheet : this.book) {
            json.append(sheet.toJSon());
            json.append(',');
        }
        // Drops the comma left after the last sheet, so two sheets give {A,B}; with no sheets
        // there is nothing to drop and the result ends in {}.
        if (!this.book.isEmpty()) {
            json.deleteCharAt(json.length() - 1);
        }
        json.append("}}");
        return json.toString();
    }

    @Override
    public Iterator<Sheet> iterator() {
        return this.book.iterator();
    }
}
