/*
 * Holds permission-item mappings read once from the classpath file perm/permitemlist.csv. The
 * first call to getInstance loads the lazy holder class, and its constructor parses the file twice
 * to fill two maps. One map is keyed by form and then by operation sign. The other groups
 * permission items by entity. Both are built only at construction and have no public setters, so
 * callers see data fixed for the life of the JVM's class loader.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;

public class BcmPermSingleModel {
	
	/**
	 * Form number → (operation sign → "entity@permitem"). For example, a row with entity "e1" and
	 * item "i1" is stored as "e1@i1".
	 */
	private Map<String, Map<String, String>> permitem;
	/**
	 * Entity → permission items in file order. An item listed twice for an entity is kept twice.
	 */
	private Map<String, List<String>> permbyentity;

	/**
	 * The JVM initialises this nested class only on the first getInstance call, and class
	 * initialisation runs once, so the single instance is created lazily without explicit locking.
	 */
	private static class BcmPermSingleModelHolder {
		private static final BcmPermSingleModel INSTANCE = new BcmPermSingleModel();
	}

	private BcmPermSingleModel() {
		this.setPermitem(getPermItem());
		this.setPermbyentity(getPermByEntity());
	}

	public Map<String, Map<String, String>> getPermitem() {
		return permitem;
	}

	private void setPermitem(Map<String, Map<String, String>> permitem) {
		this.permitem = permitem;
	}

	public Map<String, List<String>> getPermbyentity() {
		return permbyentity;
	}

	private void setPermbyentity(Map<String, List<String>> permbyentity) {
		this.permbyentity = permbyentity;
	}

	public static BcmPermSingleModel getInstance() {
		return BcmPermSingleModelHolder.INSTANCE;
	}
	
	private  Map<String, List<String>> getPermByEntity() {
		
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		
		// If the resource is missing, the stream is null and building the reader throws. That
		// error, and any I/O or parsing error, is rethrown as a KDBizException.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("perm/permitemlist.csv");
				BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			
			String DELIMITER =",";
			String line = null;
			// The first line is read and discarded as the header row.
			line = br.readLine();
			while ((line = br.readLine() )!= null) {
					
				String[] columns = line.split(DELIMITER);
				// String.split removes trailing empty strings, so a line of only commas gives
				// length 0 and a blank line gives one empty element. Both cases are skipped.
				if (columns.length == 0 ) continue;
				if (columns.length ==1 && StringUtils.isEmpty(columns[0])) continue;
				

			    // Column 2 is the entity and column 3 is the item. A line with fewer than four
			    // fields throws here and the whole load fails.
			    String entity = columns[2] ; 
				List<String> list = map.get(entity);
				if (list == null) {
					list = new ArrayList<String>();
				}
				String permitem = columns[3];
				list.add(permitem);

				// A newly created list is not yet in the map, so it is written back on every row.
				map.put(entity, list);
			}
		} catch (Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		return map;
	}

	
	private  Map<String, Map<String, String>> getPermItem() {

		Map<String, Map<String, String>> map = new HashMap<>();
		
		
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("perm/permitemlist.csv");
				BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
			
			String DELIMITER =",";
			String line = null;
			line = br.readLine();
			while ((line = br.readLine() )!= null) {
					
				String[] columns = line.split(DELIMITER);
				if (columns.length == 0 ) continue;
				
				String form = columns[0];
				
				// Rows with an empty form column are dropped here, but getPermByEntity still
				// counts their entity and item.
				if (StringUtils.isEmpty(form)) continue;
				
				Map<String, String> itemmap = map.get(form);
				if (itemmap == null) {
					itemmap = new HashMap<String, String>();
				}
				
				String opsign = columns[1];//操作标识
				String entity = columns[2];//维度实体
				String permitem = columns[3];//维度
				
				String value = entity.concat("@").concat(permitem);
				// If a form lists the same operation sign twice, the later row overwrites the
				// earlier one.
				itemmap.put(opsign,value);
				map.put(form, itemmap);
			}
		} catch (Exception e) {
			throw new KDBizException(ThrowableHelper.toString(e));
		}
		return map;
	}

	
	@SuppressWarnings("unused")
	private  String getCellValue(XSSFCell c) {
		if (c == null) return "";
		return c.getStringCellValue();
	}

}
