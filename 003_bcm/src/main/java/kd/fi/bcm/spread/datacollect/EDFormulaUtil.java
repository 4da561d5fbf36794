/*
 * Fills extended-data areas of the first sheet with row formulas, computes them, and tracks
 * XSUMBYAREA sum cells. calExtFormula walks each positioned area. packFormula reads column numbers
 * from the header row just above the area, rewrites each EDC("col") call into a reference to that
 * column on the current row, and writes the result into rows marked as changed.
 * ReportCalculateHelper then recalculates only those rows. For sums, checkSumFormula records in
 * the sheet's user object which model and column each XSUMBYAREA cell totals; getSumValue keys
 * query totals the same "model|column" way, and fixSumValueToSm writes them back.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IEditableExpressionHandler;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.lang3.StringUtils;

public class EDFormulaUtil {
    
    private static final Log LOGGER = LogFactory.getLog(EDFormulaUtil.class);
    /**
     * Function name, matched case-insensitively, whose string argument names a header column; it
     * is rewritten into a cell reference on the row being calculated.
     */
    public static String EDC = "EDC";
    public static String CURRYEAR = "currYear";
    public static String CURRPERIOD = "currPeriod";
    
    /**
     * Key of the sheet user object that maps an XSUMBYAREA cell position to "model|column";
     * present only while checkSumFormula has found at least one such cell.
     */
    public static String SUMDATA = "sumdata";
    
    /**
     * For each area: place the rewritten formulas, let SpecialCalLogic adjust them using the
     * dimension lookups, then recalculate the area's changed rows. Only sheet 0 is used.
     */
    public static void calExtFormula(String modelNum, SpreadManager sm) {
        
        Map<String,String> dimNumMap = new HashMap<>();
        Map<String,String> dim2Number = new HashMap<>();
 
        Sheet sheet = sm.getBook().getSheet(0);
        for(PositionInfo po : sm.getAreaManager().getPostionInfoSet()) {
            
            // A new context per area, so the RANGE property set below belongs to this area only.
            ICalContext ctx = getCalCtx(modelNum,sm);
            if(po.getExtendInfo() != null && po.getExtendInfo().getCalculateInfos()!=null) {
                List<CalculateInfo> calculateInfos = po.getExtendInfo().getCalculateInfos();
                
                RangeModel rm = new RangeModel(po.getAreaRange());
                
                packFormula(calculateInfos, rm, sheet);

                ctx.setProperty(ReportCalculateHelper.RANGE, rm);
                
                // Both lookup maps are filled on the first area with calculate infos and reused by
                // later areas; they are refilled only while still empty. One maps dimension
                // shortnumber to number for the model, the other maps each lowercased filter
                // dimension number to its first selected member.
                if(dimNumMap.isEmpty()) {
                    QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
                            new QFBuilder().add("model.number", "=", modelNum).toArray()).forEach(e -> {
                                dimNumMap.put(e.getString("shortnumber"), e.getString("number"));
                            });
                }
                
                if(dim2Number.isEmpty()) {
                    sm.getFilter().getPageDomain().getDimensions().forEach(d -> dim2Number.put(d.getNumber().toLowerCase(), d.getMembers().get(0).getNumber()));
                    sm.getFilter().getViewPointDomain().getDimensions().forEach(d -> dim2Number.put(d.getNumber().toLowerCase(), d.getMembers().get(0).getNumber()));
                }
                
                SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, dim2Number);
                
            }
            // Runs for every area, even one without calculate infos, as long as the sheet tracks
            // changed rows; the filter limits calculation to changed rows inside this area's row
            // span.
            if(sheet.getChangedRows() != null) {
                
                RangeModel rm = new RangeModel(po.getAreaRange());
                
                List<String> cals = ReportCalculateHelper.calculateSheet(sheet, ctx, cell -> {
                    return rm.getY_start() <= cell.getRow() && rm.getY_end() >= cell.getRow() && sheet.getChangedRows().contains(cell.getRow());
                });
                
                for(String cal : cals) {
                    
                    Cell cell = sheet.getCell(ExcelUtils.pos2Y(cal), ExcelUtils.pos2X(cal));
                    
                    // A failed formula leaves an Exception as the cell value; clearing it shows
                    // the cell as empty instead.
                    if(cell.getValue() instanceof Exception) {
                        cell.setValue(null);
                    }
                }
                
            }
            
        }

    }
    
    
    /**
     * Writes per-row formulas into the area's calculate columns and marks the rows it touches as
     * changed, which is what the changed-row filter in calExtFormula relies on.
     */
    private static void packFormula(List<CalculateInfo> calculateInfos, RangeModel rm, Sheet sheet) {
        
        Map<String,Integer> map = getColMap(rm,sheet);
        
        FormulaChecker formulaChecker = new FormulaChecker();
        
        boolean isHasVFormula = false;
        
        // The first pass only decides isHasVFormula. Each formula is rewritten against the area's
        // first row and checked, and the loop stops at the first one using a function Excel cannot
        // evaluate, so the flag is true if any such formula exists.
        for(CalculateInfo cal : calculateInfos) {
            if(!map.containsKey(cal.getCalcol().toLowerCase())) {
                continue;
            }
            String formula = paserFormula(cal.getFormula(), colnum -> {
                ReferenceExpr r = new ReferenceExpr();
                r.setRow(rm.getY_start());
                r.setCol(map.get(colnum.toLowerCase()));
                return r;
            });
          
            isHasVFormula = StringUtils.isNotEmpty(formula) && !formulaChecker.checkIsOnlyExcel(formula);
            
            if(isHasVFormula) {
                break;
            }
            
        }
        
        // A row counts as changed when some cell within the area's columns was edited or lacks the
        // extrowSpkid user object. When isHasVFormula is set, any row with a cell in range
        // qualifies.
        for (int row = rm.getY_start(); row <= rm.getY_end(); row++) {
            
            boolean isChangeRow = false;
            
            for (Cell cell : sheet.getRow(row)) {
                if ((cell.getCol() < rm.getX_start() || cell.getCol() > rm.getX_end())) {
                    continue;
                }
                if (!cell.isChangeVal() && cell.getUserObject("extrowSpkid") != null && !isHasVFormula) {
                    continue;
                }
                isChangeRow = true;
                break;
            }
            
            if (isChangeRow) {
                sheet.addChangeRow(row);
                for(CalculateInfo cal : calculateInfos) {
                    if(!map.containsKey(cal.getCalcol().toLowerCase())) {
                        continue;
                    }
                    
                    
                    int col = map.get(cal.getCalcol().toLowerCase());
                    // If another non-entity column holds data, the row gets its own rewritten
                    // formula; otherwise the formula is cleared so blank rows are not calculated.
                    // A formula that fails to parse also ends up null.
                    if (checkRowNeedCal(sheet,row,col,map)) {
                        int finalRow = row;
                        String formula = paserFormula(cal.getFormula(), colnum -> {
                            ReferenceExpr r = new ReferenceExpr();
                            r.setRow(finalRow);
                            r.setCol(map.get(colnum.toLowerCase()));
                            return r;
                        });
                        sheet.getCell(row, col).setFormula(formula);
                       
                    }else {
                        sheet.getCell(row, col).setFormula(null);
                    }
                    
                }
 
            }
            
        }

    }
    
    /**
     * Reports whether the row holds a non-empty value in any mapped column other than curCol and
     * the entity column. Example: with map {entity=2, amount=3, qty=4} and curCol 4, only column 3
     * is read, and an empty string there gives false. An empty map gives false.
     */
    private static boolean checkRowNeedCal(Sheet sheet,int row,int curCol,Map<String,Integer> colNum2Cols) {

        for(int col : colNum2Cols.values()) {
            if(col == curCol) {
                continue;
            }
            if(colNum2Cols.get("entity") == null || col != colNum2Cols.get("entity")) {
                Object value = sheet.getCell(row, col).getValue();
                if(value != null && kd.bos.util.StringUtils.isNotEmpty(value.toString())) {
                    return true;
                }
            }
        }
        
        return false;
        
    }
    
    /**
     * Builds the context from the model number and the entity, year, period, scenario and currency
     * members that SpreadMemberUtil resolves from the spread.
     */
    private static ICalContext getCalCtx(String modelNum, SpreadManager sm) {
        
        return new CalContext(modelNum, SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.ENTITY),
                SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.YEAR), SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.PERIOD),
                SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.SCENARIO), SpreadMemberUtil.getDimNumberBySm(sm, DimTypesEnum.CURRENCY));
    }
    
    /**
     * Maps each lowercased EXT column number in the header row (one above the area's first row) to
     * its column index. Columns are scanned left to right, so a duplicated number keeps the
     * rightmost column; header cells without a number are skipped.
     */
    private static Map<String,Integer> getColMap(RangeModel rm,Sheet sheet) {
        
        int startRowIndex = rm.getY_start();
         
        int headerCol = startRowIndex - 1;
        
        Map<String,Integer> map = new HashMap<>();
        
        for(int col = rm.getX_start(); col <= rm.getX_end(); col++) {
            Cell cell = sheet.getCell(headerCol, col);
            if(cell.getEXTColNumber() != null){
                map.put(cell.getEXTColNumber().toLowerCase(), col);
            }
        }
        
        return map;
        
    }
    
    /**
     * Parses the formula, replaces each EDC call with the expression custom builds from its first
     * argument, and returns the rewritten text. On a parse error the cause is logged and null is
     * returned. The first argument is cast to StringExpr, so EDC is expected to take a quoted
     * column number.
     */
    private static String paserFormula(String formula,Function<String, Expression> custom) {
        Expression expression = null;
        try {
            expression = ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            LOGGER.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10));
            return null;
        }
        Expression expr = ExcelFormulaPaserHelper.walk(expression, (IEditableExpressionHandler) (expr1) -> {
            if (expr1 instanceof FunctionExpr) {
                
                FunctionExpr funcExpr = (FunctionExpr) expr1;

                if (funcExpr.getFuncionName().equalsIgnoreCase(EDC)) {

                    List<Object> params = funcExpr.getParameters();
                    StringExpr param1 = (StringExpr) params.get(0);

                    return custom.apply(param1.getValue());

                }
            }
            return expr1;
        });
        
        return expr.toString();

    }
    
    /**
     * Rebuilds the SUMDATA map. headtoModel keys each area's header row (first row minus one) to
     * its ext model number. An "up" scan starts on the row above the cell and a "down" scan on the
     * cell's own row; the first cell in the same column with an EXT column number is taken as the
     * header. A header row missing from headtoModel gives "null|col".
     */
    public static void checkSumFormula(SpreadManager sm) {
        
        Map<String,String> sumdata = new HashMap<>();
        
        //记录数据集标题行位置和数据集号码
        Map<Integer,String> headtoModel = new HashMap<>();
        sm.getAreaManager().getPostionInfoSet().forEach(p -> {
            if(p.getExtendInfo() != null) {
              RangeModel rm = new RangeModel(p.getAreaRange());
              int startrow = rm.getY_start();
              headtoModel.put(startrow - 1,p.getExtendInfo().getExtModelNumber());
            }
        });
        
        Sheet sheet = sm.getBook().getSheet(0);
        sheet.iteratorCells(c -> {
            
            // The prefix test is case-sensitive, while the direction tests below ignore case; any
            // other argument matches neither branch and is skipped.
            if(!c.hasFormula() || !c.getFormula().startsWith("XSUMBYAREA")) {
                return;
            }
            
            if(c.getFormula().equalsIgnoreCase("XSUMBYAREA(\"up\")")) {
                
                for(int row = c.getRow() - 1;row >= 0;row--) {
                    String extCol = sheet.getCell(row, c.getCol()).getEXTColNumber();
                    if(kd.bos.util.StringUtils.isNotEmpty(extCol)) {
                        sumdata.put(ExcelUtils.xy2Pos(c.getCol(), c.getRow()), headtoModel.get(row) + "|" + extCol);
                        break;
                    }
                }
            }
            if(c.getFormula().equalsIgnoreCase("XSUMBYAREA(\"down\")")) {
                
                for(int row = c.getRow();row < sheet.getMaxRowCount();row ++) {
                    String extCol = sheet.getCell(row, c.getCol()).getEXTColNumber();
                    if(kd.bos.util.StringUtils.isNotEmpty(extCol)) {
                        sumdata.put(ExcelUtils.xy2Pos(c.getCol(), c.getRow()), headtoModel.get(row) + "|" + extCol);
                        return;
                    }
                }
            }
            
        });
        
        // Removing the key when nothing was found keeps checkHasSumCal from reporting old sum
        // cells.
        if(!sumdata.isEmpty()) {
            sheet.putUserObject(SUMDATA, sumdata);
        }else {
            sheet.getUserObject().remove(SUMDATA);
        }
        
    }
    
    /**
     * Returns the first data cell of the area that an XSUMBYAREA cell totals: one row below the
     * header found by the same up/down scan as checkSumFormula. Returns null when the value is
     * missing or non-numeric, the formula is not XSUMBYAREA, or no header is found. Example: an
     * "up" cell on row 20 whose header is on row 10 returns row 11 of the same column.
     */
    public static Cell getXSumCellUnitCell(SpreadManager sm,Cell c) {
        
        Variant value = c.getVariant();
        Sheet sheet = sm.getBook().getSheet(0);
        
        if(value == null || !value.isNumeric() || !c.hasFormula() || !c.getFormula().startsWith("XSUMBYAREA")) {
            return null;
        }
        
        if(c.getFormula().equalsIgnoreCase("XSUMBYAREA(\"up\")")) {
            
            for(int row = c.getRow() - 1;row >= 0;row--) {
                String extCol = sheet.getCell(row, c.getCol()).getEXTColNumber();
                if(kd.bos.util.StringUtils.isNotEmpty(extCol)) {
                    return sheet.getCell(row + 1, c.getCol());
                }
            }
        }
        if(c.getFormula().equalsIgnoreCase("XSUMBYAREA(\"down\")")) {
            
            for(int row = c.getRow();row < sheet.getMaxRowCount();row ++) {
                String extCol = sheet.getCell(row, c.getCol()).getEXTColNumber();
                if(kd.bos.util.StringUtils.isNotEmpty(extCol)) {
                    return sheet.getCell(row + 1, c.getCol());
                }
            }
        }
        
        return null;
        
    }
    
    
    /**
     * True only after checkSumFormula has stored at least one sum cell.
     */
    public static boolean checkHasSumCal(SpreadManager sm) {
        
        return sm.getBook().getSheet(0).getUserObject().containsKey(SUMDATA);
        
    }
    
    /**
     * Collects the column numbers of sum cells that belong to one model. Example: values "M1|amt"
     * and "M2|qty" with datamodelNum "M1" give {amt}.
     */
    public static Set<String> getSumColByModel(Map<String,String> sumdata,String datamodelNum){
        
        Set<String> cols = new HashSet<>();
        
        sumdata.values().forEach(sd -> {
            
            String[] s = sd.split("\\|");
            if(s[0].equals(datamodelNum)) {
                cols.add(s[1]);
            }
            
        });
        
        return cols;
    }
    
    /**
     * Prefixes each total's key with the data model and "|" so it matches the sumdata values; a
     * null sum map yields an empty result.
     */
    public static Map<String,BigDecimal> getSumValue(EdQueryComInfo edQueryComInfo){
        
        Map<String,BigDecimal> sumvalues = new HashMap<>();
        if(edQueryComInfo.getSumValue() != null) {
            String datamodel = edQueryComInfo.getDatamodel();
            edQueryComInfo.getSumValue().forEach((k,v) -> sumvalues.put(datamodel + "|" + k, v));
        }
  
        return sumvalues;
    }
    
    /**
     * Writes each sum cell's total into sheet 0, and a cell whose "model|column" has no total is
     * set to null. An empty sumvalues leaves every cell untouched.
     */
    public static void fixSumValueToSm(SpreadManager sm,Map<String,String> sumdata,Map<String,BigDecimal> sumvalues) {
        
        if(!sumvalues.isEmpty()) {
            sumdata.forEach((k,v) -> {
                Cell c = sm.getBook().getSheet(0).getCell(ExcelUtils.pos2Y(k), ExcelUtils.pos2X(k));
                c.setValue(sumvalues.get(v));
            });  
        }

    }
    
}
