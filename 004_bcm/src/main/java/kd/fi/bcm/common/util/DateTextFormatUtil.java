/*
 * Formats date and time values according to the current user's settings. getFormatDateTime reads
 * the user's format map and time zone from IInteService, builds a FormatObject and formats with
 * the Time formatter. parseDateTimeToPackageData handles list cell rendering instead: it picks a
 * date or time formatter from the column type and applies the column's own user format object.
 */
package kd.fi.bcm.common.util;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.format.DateFormatObject;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.format.TimeFormatObject;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DateColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public class DateTextFormatUtil {
	
	public static String getFormatDateTime(Object time) {
		// A null value returns null before any service is called.
		if (time == null) {
			return null;
		}

		Long userId = LongUtil.toLong(RequestContext.get().getUserId());
		IInteService service = ServiceFactory.getService(IInteService.class);
		DynamicObject userTimezone = service.getUserTimezone(userId);
		Map<String, Object> fmt = service.getUserFormat(userId);

		// The format map must hold "dateFormat" and a nested "timeFormat" map with "timeFormat",
		// "am" and "pm" keys, since each is dereferenced with toString.
		String dateformat = fmt.get("dateFormat").toString();
		Map<String, Object> timeformat = (Map<String, Object>) fmt.get("timeFormat");
		String localStr = null;
		// Locale is optional and is passed through as null when absent.
		if (fmt.get("locale") != null) {
			localStr = fmt.get("locale").toString();
		}
		FormatObject formatObject = new FormatObject();
		// The same time zone number goes into both the date and the time format objects.
		DateFormatObject dateformatObj = new DateFormatObject(dateformat, userTimezone.getString("number"), localStr);
		
		formatObject.setDateFormat(dateformatObj);

		TimeFormatObject timeformatObj = new TimeFormatObject(timeformat.get("timeFormat").toString(), timeformat.get("am").toString(), timeformat.get("pm").toString(), userTimezone.getString("number"));
		formatObject.setTimeFormat(timeformatObj);

		// The Time-type formatter is used, with both the date and the time settings present on
		// formatObject.
		return FormatFactory.get(FormatTypes.Time).getFormat(formatObject).format(time);

	}
	
	public static void parseDateTimeToPackageData(PackageDataEvent e) {
		AbstractColumnDesc o = (ColumnDesc) e.getSource();
		Object o1 = e.getRowData().get(o.getKey());
		
		// A null cell value leaves the event untouched.
		if (o1 != null) {
			IFormat format = null;
			// A base-data column is unwrapped to the column it wraps, so the date checks below
			// look at that inner column.
			if (o instanceof BaseDataColumnDesc) {
				o = ((BaseDataColumnDesc) o).getColumnDesc();
			}
			if (o instanceof DateColumnDesc) {
				format = FormatFactory.get(FormatTypes.Date);
			} else if (o instanceof DateTimeColumnDesc) {
	            DateTimeProp srcProp = (DateTimeProp) ((DateTimeColumnDesc) o).getSrcFieldProp();
	            // A date-time field whose region type equals the Time value gets the time
	            // formatter; otherwise it gets the date formatter.
	            format = srcProp.getRegionType() == FormatTypes.Time.getValue() ? FormatFactory.get(FormatTypes.Time) : FormatFactory.get(FormatTypes.Date);
			}

			FormatObject fo = o.getUserFormatObject();
			// Columns that are neither date nor date-time leave format null, so their display
			// value is not changed.
			if (format != null && fo != null) {
				e.setFormatValue(format.getFormat(fo).format(o1));
			}
		}
	}
}
