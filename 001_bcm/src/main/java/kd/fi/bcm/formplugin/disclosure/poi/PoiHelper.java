/*
 * Shapes the charts, tables and bookmarks that disclosure rendering writes into Word documents
 * with Apache POI, reading each setting from a module's JSON properties through
 * DisclosureJsonHelper with a default for any missing value. A chart is first created inside a
 * run's paragraph, and the other chart methods then change parts of that same chart: title,
 * legend, axis titles, number formats, label angles, gridlines, border, axis ranges and
 * visibility. Series titles and data ranges go into the first sheet of the chart's embedded
 * workbook, with titles in row 0 and values from row 1 down. Bookmark helpers add matching start
 * and end markers that share one generated id, and findBookMark finds them again later by name.
 */
package kd.fi.bcm.formplugin.disclosure.poi;

import com.alibaba.fastjson.JSONObject;
import com.deepoove.poi.render.RenderContext;
import com.deepoove.poi.xwpf.BodyContainer;
import com.deepoove.poi.xwpf.BodyContainerFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureJsonHelper;
import kd.fi.bcm.formplugin.disclosure.calculate.CalculateHelper;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFChartLegend;
import org.apache.poi.xddf.usermodel.chart.XDDFTitle;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xddf.usermodel.text.XDDFTextBody;
import org.apache.poi.xddf.usermodel.text.XDDFTextParagraph;
import org.apache.poi.xddf.usermodel.text.XDDFTextRun;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.TableRowAlign;
import org.apache.poi.xwpf.usermodel.XWPFChart;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTCatAx;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTChart;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDLbls;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumFmt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTPlotArea;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTValAx;
import org.openxmlformats.schemas.drawingml.x2006.main.CTTextBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBookmark;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;

public class PoiHelper {
    private final static Log log = LogFactory.getLog(PoiHelper.class);

    public static XWPFChart createChart(XWPFRun run, JSONObject moduleProperties) throws IOException, InvalidFormatException {
        // Width and height are in centimetres; the library's createChart takes English Metric
        // Units, 360000 to the centimetre, so the default 15 x 10 becomes 5400000 x 3600000.
        int alignment = DisclosureJsonHelper.getValue(moduleProperties, "alignment", 2);//1：居左；2：居中；3：居右
        int width = DisclosureJsonHelper.getValue(moduleProperties, "width", 15);
        int height = DisclosureJsonHelper.getValue(moduleProperties, "height", 10);
        XWPFDocument document = run.getDocument();
        ((XWPFParagraph) run.getParent()).setAlignment(ParagraphAlignment.valueOf(alignment));
        return document.createChart(run, width * 360000, height * 360000);
    }

    /**
     * With clearParagraph the poi-tl body container removes the placeholder run along with its
     * paragraph. Otherwise only the run's first text slot is blanked and the paragraph stays in
     * the document.
     */
    public static void clearPlaceholder(final RenderContext<?> context, boolean clearParagraph) {
        XWPFRun run = context.getRun();
        if (clearParagraph) {
            BodyContainer bodyContainer = BodyContainerFactory.getBodyContainer(run);
            bodyContainer.clearPlaceholder(run);
        } else {
            run.setText("", 0);
        }
    }
    
    public static void createChartTitle(XWPFChart chart,JSONObject moduleProperties,boolean titleOverlay) {
    	//图表标题
        boolean titleVisible = DisclosureJsonHelper.getValue(moduleProperties, "title", "visible", true);
        if (titleVisible) {
        	double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "title", "fontSize", 10D);
        	chart.setTitleText(DisclosureJsonHelper.getValue(moduleProperties, "title", "name", ""));
	        // This relies on setTitleText having built a title with at least one paragraph and one
	        // run. The font size is then set on that first run.
	        XDDFTextRun textRun = chart.getTitle().getBody().getParagraphs().get(0).getTextRuns().get(0);
	        textRun.setFontSize(new Double(fontSize));
	        chart.setTitleOverlay(titleOverlay);
        }
    }

    public static void setLegendStyle(XWPFChart chart, JSONObject moduleProperties) {
    	//图例
        boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "legend", "visible", true);
        boolean overlay = DisclosureJsonHelper.getValue(moduleProperties, "legend", "overlay", true);
        // The position code defaults to "1", which getLegendPosition maps to TOP.
        LegendPosition position = getLegendPosition(DisclosureJsonHelper.getValue(moduleProperties, "legend", "position", "1"));
        double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "legend", "fontSize", 10D);
		if (visiable && Objects.nonNull(chart)) {
			XDDFChartLegend chartLegend = chart.getOrAddLegend();
			chartLegend.setPosition(position);
			// The configured overlay flag is stored inverted on the legend, so the default true
			// writes overlay=false.
			chartLegend.setOverlay(!overlay);
			// A new text body replaces the legend's text properties so that one default font size
			// covers all legend entries.
			XDDFTextBody legendTextBody = new XDDFTextBody(chartLegend);
			legendTextBody.getXmlObject().addNewBodyPr();// 设置缺失的bodyPr属性，不然会报一个空指针异常
			legendTextBody.addNewParagraph().addDefaultRunProperties().setFontSize(new Double(fontSize));
			chartLegend.setTextBody(legendTextBody);
		}
    }

    /**
     * Maps the codes "1" to "5" to TOP, BOTTOM, LEFT, RIGHT and TOP_RIGHT. Null or any other
     * string falls back to TOP.
     */
    private static LegendPosition getLegendPosition(String position) {
        LegendPosition p = LegendPosition.TOP;
        if (Objects.nonNull(position)) {
            switch (position) {
                case "1":
                    p = LegendPosition.TOP;
                    break;
                case "2":
                    p = LegendPosition.BOTTOM;
                    break;
                case "3":
                    p = LegendPosition.LEFT;
                    break;
                case "4":
                    p = LegendPosition.RIGHT;
                    break;
                case "5":
                    p = LegendPosition.TOP_RIGHT;
            }
        }
        return p;
    }

    /**
     * Writes a series title into row 0 of the embedded workbook's first sheet, creating the row or
     * cell if needed, and returns an absolute reference to that cell, e.g. column 2 gives row 0,
     * column C. Any exception is logged and null is returned.
     */
    public static CellReference setTitleInDataSheet(XWPFChart chart, String title, int column) {
        try {
            XSSFWorkbook workbook = chart.getWorkbook();
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow row = sheet.getRow(0);
            if (row == null) {
                row = sheet.createRow(0);
            }
            XSSFCell cell = row.getCell(column);
            if (cell == null) {
                cell = row.createCell(column);
            }
            cell.setCellValue(title);
            return new CellReference(sheet.getSheetName(), 0, column, true, true);
        } catch (Exception e) {
            log.error("setTitleInDataSheet error", e);
        }
        return null;
    }

    /**
     * Builds the value range for one column from row 1 down to rownum, leaving row 0 for the
     * title; rownum 3 and col 1 cover B2:B4.
     */
    public static String setDataSheetRange(XWPFChart chart, int rownum, int col) {
        return chart.formatRange(new CellRangeAddress(1, rownum, col, col));
    }

    public static void setSeriesTitle(XWPFChart chart, XDDFChartData.Series series, String title, int col) {
        // The series title links to the sheet cell written by setTitleInDataSheet. If writing the
        // cell failed, the reference passed here is null.
        series.setTitle(title, setTitleInDataSheet(chart, title, col));
    }

    public static void setFormatCode(CTDLbls dLbls, JSONObject dataFormat) {
    	// Without a dataFormat the data labels keep their existing number settings.
    	if(dataFormat==null) return;
        dLbls.addNewShowPercent().setVal(false);//去掉百分比，只显示FormatCode
        CTNumFmt fmt = dLbls.addNewNumFmt();
        fmt.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormat));
        // With sourceLinked false the chart uses this format code instead of the number format of
        // the source data.
        fmt.setSourceLinked(false);
    }
    
    public static void setXAxisTitleFontSize(XDDFCategoryAxis bottomAxis,JSONObject moduleProperties) {
    	// When the x axis is hidden, its title and font size are not touched at all.
    	boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x" , "visible", true);
    	if(visiable) {
	    	String axisXTitle = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "title", "");
	    	double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "fontSize", 10D);
	    	bottomAxis.setTitle(axisXTitle);
	        // The font size is set only for a non-empty title, because an empty title needs no
	        // title element to be fetched or created.
	        if (StringUtils.isNotEmpty(axisXTitle)) {
	        	XDDFTitle title = getOrSetAxisTitle(bottomAxis);
	        	if(Objects.nonNull(title)) {
					// A null title means the reflective lookup failed, so the size is skipped and
					// the title keeps its default font.
					title.getBody().getParagraph(0).addDefaultRunProperties().setFontSize(new Double(fontSize));// 记得加null判断哦
				}
	        }
    	}
    }
    
    /**
     * axisName selects the axis node in the properties, such as "y1" or "y2". The same method
     * therefore serves both value axes.
     */
    public static void setYAxisTitleFontSize(XDDFValueAxis leftAxis,String axisName,JSONObject moduleProperties) {
    	//y轴标题
        boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "visible", true);//y轴标题是否显示
        String axisTitle = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "title", "");
        double fontSize = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "fontSize", 10D);
        if (visiable) {
        	leftAxis.setTitle(axisTitle);
        	if(StringUtils.isNotEmpty(axisTitle)) {
				XDDFTitle title = getOrSetAxisTitle(leftAxis);
				if(Objects.nonNull(title)) {
					title.getBody().getParagraph(0).addDefaultRunProperties().setFontSize(new Double(fontSize));// 记得加null判断哦
				}
        	}
        }
    }
    /**
     * XDDFValueAxis does not expose its underlying CTValAx, so the private field "ctValAx" is read
     * by reflection. A title element is added if the axis has none, and it is wrapped with no
     * parent. Any reflection failure returns null.
     */
    private static XDDFTitle getOrSetAxisTitle(XDDFValueAxis axis) {
    	try {
    		Field ctValAxField = XDDFValueAxis.class.getDeclaredField("ctValAx");
    		ReflectionUtils.makeAccessible(ctValAxField);
    		CTValAx ctValAx = (CTValAx) ctValAxField.get(axis);
    		if(!ctValAx.isSetTitle()) {
    			ctValAx.addNewTitle();
    		}
    		XDDFTitle title = new XDDFTitle(null,ctValAx.getTitle());
    		return title;
    	}catch (Exception ex) {
			return null;
		}
    }
    /**
     * Same approach for category axes through the private "ctCatAx" field. A null result tells
     * callers to leave the font size alone.
     */
    private static XDDFTitle getOrSetAxisTitle(XDDFCategoryAxis axis) {
    	try {
    		Field ctCatAxField = XDDFCategoryAxis.class.getDeclaredField("ctCatAx");
    		ReflectionUtils.makeAccessible(ctCatAxField);
    		CTCatAx ctCatAx = (CTCatAx) ctCatAxField.get(axis);
    		if(!ctCatAx.isSetTitle()) {
    			ctCatAx.addNewTitle();
    		}
    		XDDFTitle title = new XDDFTitle(null,ctCatAx.getTitle());
    		return title;
    	}catch (Exception ex) {
			return null;
		}
    }
    
    /**
     * The y1 format goes to the first value axis and the y2 format to the second. Each is applied
     * only if that axis exists in the plot area, so a chart with one value axis ignores the y2
     * setting.
     */
    public static void setAxisFormat(XWPFChart chart,JSONObject moduleProperties) {
    		if(moduleProperties==null) return;
    		JSONObject dataFormatY1 = DisclosureJsonHelper.getJsonObject(moduleProperties, "axis","y1", "dataFormat");//y1轴格式化样式
            if(dataFormatY1 != null) {
            	int length = chart.getCTChart().getPlotArea().getValAxArray().length;
            	if(length>0) {
            		CTNumFmt ct = chart.getCTChart().getPlotArea().getValAxArray(0).addNewNumFmt();
            		ct.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormatY1));
            		ct.setSourceLinked(false);
            	}
            }
            JSONObject dataFormatY2 = DisclosureJsonHelper.getJsonObject(moduleProperties, "axis","y2", "dataFormat");//y2轴格式化样式
            if(dataFormatY2 != null) {
            	int length = chart.getCTChart().getPlotArea().getValAxArray().length;
            	if(length>1) {
            		CTNumFmt ct = chart.getCTChart().getPlotArea().getValAxArray(1).addNewNumFmt();
            		ct.setFormatCode(CalculateHelper.getNumberFormatCode(dataFormatY2));
            		ct.setSourceLinked(false);
            	}
            }
    }
    
    public static void setAxisTextAngle(XWPFChart chart,JSONObject moduleProperties) {
    	if(moduleProperties==null) return;
    	//y1轴
    	int angleY1 = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y1", "angle", 0);
    	// DrawingML gives text rotation in 60000ths of a degree, so 45 becomes 2700000. A value of
    	// 0, or one outside -90 to 90, leaves the label rotation unchanged.
    	if(angleY1 != 0 && angleY1 >= -90 && angleY1 <= 90) {
    		int length = chart.getCTChart().getPlotArea().getValAxArray().length;
        	if(length>0) {
        		CTTextBody textbody = chart.getCTChart().getPlotArea().getValAxArray(0).addNewTxPr();
        		textbody.addNewBodyPr().setRot(angleY1*60000);
        	}
    	}
    	//y2轴
    	int angleY2 = DisclosureJsonHelper.getValue(moduleProperties, "axis","y2", "angle", 0);
    	if(angleY2 != 0 && angleY2 >= -90 && angleY2 <= 90) {
        	int length = chart.getCTChart().getPlotArea().getValAxArray().length;
        	if(length>1) {
        		CTTextBody textbody = chart.getCTChart().getPlotArea().getValAxArray(1).addNewTxPr();
	      	    textbody.addNewBodyPr().setRot(angleY2*60000);
        	}
    	}
    	//x轴
    	int angleX = DisclosureJsonHelper.getValue(moduleProperties, "axis","x", "angle", 0);
    	// The x angle is applied to the first category axis only.
    	if(angleX != 0 && angleX >= -90 && angleX <= 90) {
    		int length = chart.getCTChart().getPlotArea().getCatAxArray().length;
        	if(length>0) {
        		CTTextBody textbody = chart.getCTChart().getPlotArea().getCatAxArray(0).addNewTxPr();
        		textbody.addNewBodyPr().setRot(angleX*60000);
        	}
    	}
    }
    
    public static void setGridLine(XWPFChart chart,JSONObject moduleProperties) {
    	boolean visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "visible",true);
    	// Turning gridLine visible off leaves the chart as it is. With it on, gridlines appear
    	// only for the axis flags that are set, and those flags default to false.
    	if(!visible) return;
    	//只显示配置中需要显示的网格线
	    boolean xVisible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "x",false);
    	boolean y1Visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "y1",false);
    	boolean y2Visible = DisclosureJsonHelper.getValue(moduleProperties, "gridLine", "y2",false);
	    CTChart ctChart = chart.getCTChart();
        if (ctChart == null) {
            return;
        }
        CTPlotArea plotArea = ctChart.getPlotArea();
        if (plotArea == null) {
            return;
        }
        CTCatAx[] ctArr = plotArea.getCatAxArray();
        // The y1 flag adds major gridlines to the first category axis.
        if (ctArr != null && ctArr.length > 0&& y1Visible) {
            ctArr[0].addNewMajorGridlines();
        }
        CTValAx[] ctValAxes = plotArea.getValAxArray();
        if (ctValAxes != null && ctValAxes.length > 0) {
        	// The x flag adds major gridlines to the first value axis.
        	if(xVisible) {
        		ctValAxes[0].addNewMajorGridlines();
        	}
            if (ctValAxes.length > 1&& y2Visible) {
                ctValAxes[1].addNewMajorGridlines();
            }
        }
    }
    
    /**
     * Maps 1, 2 and 3 to LEFT, CENTER and RIGHT; every other value gives CENTER. The result is
     * found by matching the enum constant's name.
     */
    public static TableRowAlign tableAlignment(int alignmentVal) {
    	TableRowAlign align = TableRowAlign.CENTER;
    	String alignment = "CENTER";
    	switch (alignmentVal) {
        case 1:
        	alignment = "LEFT";
            break;
        case 2:
        	alignment = "CENTER";
            break;
        case 3:
        	alignment = "RIGHT";
            break;
        default:
        	alignment = "CENTER";
        }
    	TableRowAlign[] enums = TableRowAlign.values();
    	for(TableRowAlign e : enums) {
    	   if(Objects.equals(e.name(), alignment)) {
    		   align = e;
    	   }
    	}
    	return align;
    }
    
    public static boolean insertBookMark(XWPFParagraph paragraph,String moduleId,String bookmarkKey) {
    	// Uses a single space as the text, so the bookmark still encloses a run with content.
    	return insertBookMark(paragraph,moduleId,bookmarkKey," ");
    }
    
	public static boolean insertBookMark(XWPFParagraph paragraph,String moduleId,String bookmarkKey,String text) {
		try {
			// The start and end markers must carry the same id to form one bookmark, so a single
			// generated id is used for both.
			long bookmarkId = GlobalIdUtil.genGlobalLongId();
			CTBookmark newBookMark = paragraph.getCTP().addNewBookmarkStart();
			newBookMark.setName(bookmarkKey);
			newBookMark.setId(BigInteger.valueOf(bookmarkId));

			// The run is created between the start and end markers, so the bookmark spans exactly
			// this text.
			XWPFRun replaceRun = paragraph.createRun();

			replaceRun.setText(text);

			BigInteger bi = BigInteger.valueOf(bookmarkId);

			paragraph.getCTP().addNewBookmarkEnd().setId(bi);

			return true;
		} catch (Exception ex) {
			// On failure the error is logged with the module id and false is returned, so callers
			// must check the result.
			log.error("insertBookMark moduleId="+moduleId+",error", ex);
			return false;            
		}
	}
	
	/**
	 * Appends both markers directly to the table's XML with nothing between them. Returns the
	 * start element, or null after logging a failure.
	 */
	public static CTBookmark insertBookMark(XWPFTable table,String moduleId,String bookmarkKey) {
		try {
			long bookmarkId = GlobalIdUtil.genGlobalLongId();
			CTBookmark newBookMark = table.getCTTbl().addNewBookmarkStart();
			newBookMark.setName(bookmarkKey);
			newBookMark.setId(BigInteger.valueOf(bookmarkId));

			BigInteger bi = BigInteger.valueOf(bookmarkId);

			table.getCTTbl().addNewBookmarkEnd().setId(bi);

			return newBookMark;
		} catch (Exception ex) {
			log.error("insertBookMark moduleId="+moduleId+",error", ex);
			return null;            
		}
	}
	
	/**
	 * Scans bookmark starts in document order and, for each one, tries the keys in array order. It
	 * returns the first bookmark whose name contains any non-empty key, so a key "a" matches
	 * "tab_1". It returns null when nothing matches or on error.
	 */
	public static CTBookmark findBookMark(CTP ctp,String[] bookmarkKeys) {
		try {
			for(int dwi=0;dwi<ctp.sizeOfBookmarkStartArray();dwi++) {
				CTBookmark bookmark = ctp.getBookmarkStartArray(dwi);
				for(String containValue:bookmarkKeys) {
					if(!StringUtils.isEmpty(containValue) && bookmark.getName().contains(containValue)) {
						return bookmark;
					}
				}
			}
		}catch (Exception ex) {
			log.error("insertBookMark bookmarkKeys="+ JSONObject.toJSONString(bookmarkKeys) +",error", ex);
		}
		return null;
	}
	
	/**
	 * The row count is read before the loop and row 0 is removed that many times. Each removal
	 * shifts the remaining rows up, so a loop over increasing indexes would skip rows.
	 */
	public static void deleteTable(XWPFTable table) {
		List<XWPFTableRow> rows = table.getRows();
		int rowLength = rows.size();
		for(int i=0;i<rowLength;i++) {
			table.removeRow(0);
		}
	}
    
	public static void setBorder(XWPFChart chart,JSONObject moduleProperties) {
    	//是否显示边框
		boolean visible = DisclosureJsonHelper.getValue(moduleProperties, "border", "visible", true);
		// Only a hidden border changes the chart: a no-fill outline on the chart space removes the
		// frame. A visible border keeps the default outline.
		if(visible == false) {
			chart.getCTChartSpace().addNewSpPr().addNewLn().addNewNoFill();
		}
	}
	
	public static void setYAxisMinAndMax(XDDFValueAxis leftAxis,String axisName,JSONObject moduleProperties) {
		//y轴最小值和最大值
		String minStr = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "min", "");
        String maxStr = DisclosureJsonHelper.getValue(moduleProperties, "axis", axisName, "max", "");
        // Only parsed values above -1 are applied. An unparseable string stays at -1 and is
        // ignored, and so is a value such as -5; an empty string leaves the bound on automatic.
        if( StringUtils.isNotEmpty(minStr)) {
        	double min = -1;
        	try {
        		min = Double.parseDouble(minStr);
        	}catch (Exception ex) {
        		log.error("Double convert fail minStr="+minStr, ex);
			}
        	if(min > -1) {
        		leftAxis.setMinimum(min);
        	}
        }
        if( StringUtils.isNotEmpty(maxStr)) {
        	double max = -1;
        	try {
        		max = Double.parseDouble(maxStr);
        	}catch (Exception ex) {
        		log.error("Double convert fail maxStr="+maxStr, ex);
			}
        	if(max > -1) {
        		leftAxis.setMaximum(max);
        	}
        }
	}
	
	public static void setAxisVisible(XDDFCategoryAxis bottomAxis,XDDFValueAxis leftAxis,XDDFValueAxis rightAxis,JSONObject moduleProperties){
        //x轴是否可见
        boolean xVisible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "x", "visible", true);
        // Each axis is only ever hidden here, never shown, so a true flag leaves the axis in its
        // current state.
        if(!xVisible&&bottomAxis!=null){
        	bottomAxis.setVisible(xVisible);
        }
        // y1轴是否可见
        boolean y1Visible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y1", "visible", true);
        if(!y1Visible&&leftAxis!=null){
        	leftAxis.setVisible(y1Visible);
        }
        // y2轴是否可见
        if(rightAxis != null) {
	        boolean y2Visible = DisclosureJsonHelper.getValue(moduleProperties, "axis", "y2", "visible", true);
	        if(!y2Visible&&rightAxis!=null){
	        	rightAxis.setVisible(y2Visible);
	        }
        }
    }
	
	/**
	 * 设置标签中是否显示图例符号
	 * @param dLbls
	 * @param moduleProperties
	 * @param nodeName
	 */
	public static void setShowLegendKey(CTDLbls dLbls, JSONObject moduleProperties,String nodeName) {
		if(StringUtils.isEmpty(nodeName))return;
		boolean visiable = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "visible", true);
		boolean showLegendKey = DisclosureJsonHelper.getValue(moduleProperties, "dataFormat", nodeName, "showLegendKey", false);
		// The legend key appears beside labels only when the node is visible and showLegendKey is
		// true. Because showLegendKey defaults to false, the key is off unless the properties turn
		// it on.
		dLbls.addNewShowLegendKey().setVal(visiable && showLegendKey);
	}
}
