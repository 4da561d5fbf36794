/*
 * Turns a template's spreadsheet into a working paper, keeping a server-side sheet model and, when
 * a plugin is present, the client spread in step. initSpreadManagerForWp drives a fixed sequence:
 * it reads the column list stored on sheet 0 and splits debit/credit columns, expands columns into
 * one per child organization while inserting sheet columns, runs the template builder, then
 * inserts an organization row. After that it rewrites display texts, header titles, formulas and
 * merged spans. Intermediate results pass between steps through changMap, under keys such as
 * effCells, spans, formulas, insertRows and insertColumns. Without a plugin, merge ranges are left
 * in changMap for the caller instead of being sent to a client.
 */
package kd.fi.bcm.formplugin.workingpaper.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.workpaper.DimensionMemberDisplayTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Builds and post-processes one working-paper sheet; all reads and writes target sheet 0 of sm,
 * and almost every method depends on the area positions and column list that earlier steps of
 * initSpreadManagerForWp set up.
 */
public class WorkPaperQueryUnit {
    /**
     * Identifies the client spread control in every SpreadClientInvoker and SpreadEasyInvoker
     * call.
     */
    protected String spreadKey;
    protected TemplateModel template;

    public TemplateModel getTemplate() {
        return template;
    }

    /**
     * Server-side spreadsheet model; its area position infos are moved by adjustDataRange, and
     * getAreaRange() reads them, so the area it reports changes as the build proceeds.
     */
    protected SpreadManager sm;

    public SpreadManager getSm() {
        return sm;
    }
    /**
     * Maps an entity sign such as "bcm_model" or "bcm_cslscheme" to its (number, id) pair;
     * getEntityId and getEntityNumber read it and fall back to 0L and "" for absent keys.
     */
    protected Map<String, Pair<String, Long>> commonFilterMap=new HashMap<>(16);
    //key:String-column_list,value:List<Column>-columns in spread
    private static final String COLUMN_LIST="column_list";
    /**
     * May be null; every client call is guarded by a null check, and mergeRowDimCell and
     * mergeFormulaAndValueCell then leave merge ranges in changMap instead of sending them.
     */
    protected AbstractMultiReportPlugin plugin;
    private static final String SIMPLE_NAME="simplename";

    private static final String KEY_MAXROW="maxRow";

    private static final String KEY_MAXCOL="maxcol";

    private static final String KEY_EFFCELLS="effCells";

    private static final String KEY_SPANS="spans";

    private static final String KEY_SPANS_VALUES="spansValues";

    /**
     * Holds a map from column number (or column index text for columns outside the area) to that
     * column's pending formula updates, filled by initEffCells and read by fillFormula.
     */
    private static final String KEY_FORMULAS="formulas";


    /**
     * Holds the serialized template column list written by setTemplateColumnList;
     * initSpreadManagerForWp removes it at the end.
     */
    private static final String KEY_TEMPLATE_COLUMN="template_column";
    /**
     * Shared work area for the build steps, exposed through getSpreadJsonChange; steps store
     * intermediate data here for later steps, and some keys are removed once used.
     */
    private Map<String,Object> changMap=new HashMap<>(8);

    /**
     * Lazily filled from the page cache by getNewColumnList; mergeRowDimCell reads the field
     * directly, so it must already be set by then.
     */
    private List<Column> newColumnList;

    /**
     * Set as a side effect of getAreaRange(List); fillFormula and getCurrectFormula read its end
     * column as the template's last column before expansion.
     */
    private RangeModel tempRangeModel;

    /**
     * Chooses how organization cells in the row above the area are rendered; getOrgDisplayType
     * defaults it to number and name.
     */
    protected DimensionMemberDisplayTypeEnum orgDisplayType;

    /**
     * Chooses how row-dimension cells are rendered; set from the sheet's show type or by
     * dealDisplayType, defaulting to number and name in the getter.
     */
    protected DimensionMemberDisplayTypeEnum rowColDimensionDisplayType;

    public RangeModel getTempRangeModel() {
        return tempRangeModel;
    }

    public void setTempRangeModel(RangeModel tempRangeModel) {
        this.tempRangeModel = tempRangeModel;
    }

    /**
     * Deserializes the stored bytes on every call, and returns a new empty list when nothing was
     * stored yet.
     */
    public List<Column> getTemplateColumnList(){
        if(changMap.get(KEY_TEMPLATE_COLUMN)!=null){
            return (List<Column>) ObjectSerialUtil.deSerializedBytes( changMap.get(KEY_TEMPLATE_COLUMN).toString());
        }
        return new ArrayList<>(16);
    }

    /**
     * Ignores null or empty lists, so a previously stored list stays in place in that case.
     */
    public void setTemplateColumnList(List<Column> columnList){
        if (columnList!=null&&!columnList.isEmpty()) {
            changMap.put(KEY_TEMPLATE_COLUMN, ObjectSerialUtil.toByteSerialized(columnList));
        }
    }

    /**
     * Loads from the page cache only on first use and only with a plugin; without a plugin and
     * without a prior setter call it returns null.
     */
    public List<Column> getNewColumnList() {
        if(newColumnList==null&&plugin!=null&&plugin.getPageCache().get(COLUMN_LIST)!=null){
            newColumnList=(List<Column>)SerializationUtils.deSerializeFromBase64( plugin.getPageCache().get(COLUMN_LIST));
        }
        return newColumnList;
    }

    public final void setNewColumnList(List<Column> newColumnList) {
        this.newColumnList = newColumnList;
    }

    /**
     * Fills commonFilterMap from the plugin and reads the row/column display type stored on sheet
     * 0, so sm should already hold the book when a display type is wanted.
     */
    public WorkPaperQueryUnit(AbstractMultiReportPlugin plugin,String spreadKey,TemplateModel template,SpreadManager sm){
        this.plugin=plugin;
        this.spreadKey=spreadKey;
        this.template=template;
        this.sm=sm;
        initCommonFilterMap(null);
        initRowColDimensionDisplayType();
    }

    /**
     * Unlike the other constructor, it does not read the sheet's display type, so
     * getRowColDimensionDisplayType falls back to number and name unless a setter is called.
     */
    public WorkPaperQueryUnit(AbstractMultiReportPlugin plugin,String spreadKey,TemplateModel template,SpreadManager sm,List<Column> columnList){
        this.plugin=plugin;
        this.spreadKey=spreadKey;
        this.template=template;
        this.sm=sm;
        initCommonFilterMap(null);
        setNewColumnList(columnList);
    }

    /**
     * Returns the live map, so callers see and may change the same object later steps use.
     */
    public Map<String, Object> getSpreadJsonChange() {
        return changMap;
    }

    /**
     * Maps the "wb_showType" user object on sheet 0 to a display type; an unknown text gives
     * number and name, while a missing object leaves the field null.
     */
    private void initRowColDimensionDisplayType(){
        if(sm!=null){
            Object wbShowType = sm.getBook().getSheet(0).getUserObject("wb_showType");
            if (wbShowType!= null) {
                String showType = wbShowType.toString();
                switch (showType) {
                    case "btn_row_number":
                        setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBER);
                        break;
                    case "btn_row_numname":
                        setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBERANDNAME);
                        break;
                    case "btn_row_name":
                        setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NAME);
                        break;
                    default:
                        setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum.NUMBERANDNAME);
                        break;
                }
            }
        }
    }

    /**
     * With a plugin, adds the model from the page cache, each common filter dimension from the
     * plugin's JSON and the consolidation scheme from form parameters into the given map (or a new
     * one), then adopts that map; without a plugin it adopts the map unchanged.
     */
    public final void initCommonFilterMap(Map<String, Pair<String, Long>> commonFilterMap){
        if(commonFilterMap==null){
            commonFilterMap=new HashMap<>(16);
        }
        if(plugin!=null) {
            // The model id comes from the page cache key "KEY_MODEL_ID" and the number is looked
            // up from it, so both parts of the "bcm_model" pair come from one source.
            Long modelId=LongUtil.toLong(plugin.getPageCache().get("KEY_MODEL_ID"));
            String modelNumber= MemberReader.findModelNumberById(modelId);
            commonFilterMap.put("bcm_model", Pair.onePair(modelNumber, modelId));

            //除了组织维度以外的公共过滤维度
            String commonFilterDimensionInfo = plugin.getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            // An empty or missing dimension text leaves an empty object, so the loop below adds
            // nothing.
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }
            for (Map.Entry<String,Object> entry :dims.entrySet()) {
                JSONObject item= (JSONObject)entry.getValue();
                // Each entry's value is read as a JSON object with "number" and "id" fields,
                // giving one (number, id) pair per dimension key.
                commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
            }

            //取合并方案
            commonFilterMap.put("bcm_cslscheme",
                    Pair.onePair(plugin.getFormCustomParam("schemeNum", ""),
                            plugin.getFormCustomParam("schemeId", 0L)));
            this.commonFilterMap=commonFilterMap;
        }else{
            this.commonFilterMap=commonFilterMap;
        }
    }
    /**
     * Returns 0L when the map is null or the sign is absent, so callers get 0 rather than null.
     */
    private Long getEntityId(String entitySign){
       Long id=0L;
       if(commonFilterMap!=null){
           Pair<String, Long> pair =commonFilterMap.get(entitySign);
           if(pair!=null){
               id=pair.p2;
           }
       }
       return id;
    }

    /**
     * Returns an empty string when the map is null or the sign is absent.
     */
    private String getEntityNumber(String entitySign){
        String number="";
        if(commonFilterMap!=null){
            Pair<String, Long> pair =commonFilterMap.get(entitySign);
            if(pair!=null){
                number= pair.p1;
            }
        }
        return number;
    }

    /**
     * Asks the tree service for the organizations valid in the model, scheme, scenario, year and
     * period, keyed by id; the supplier names the extra fields to load and the mapper copies
     * currency number and name and the simple name into each node's data, which dealDisplayType
     * later reads under SIMPLE_NAME.
     */
    private Map<Long, MemberTreeNode> getTrueOrgInCsl() {
        return TreeStructureServiceHelper.getOrgInYearAndPeriod(
                getEntityId("bcm_model"),
                getEntityId("bcm_cslscheme"),
                getEntityId("bcm_scenemembertree"),
                getEntityId("bcm_fymembertree"),
                getEntityId("bcm_periodmembertree"),
                Pair.onePair(
                        (Supplier<String>) () ->  "currency.number, currency.name, simplename,",
                        (Function<DynamicObject, Map<String, Object>>) obj -> {
                            Map<String,Object> map=new HashMap<>();
                            map.put("currency.name",obj.getString("currency.name"));
                            map.put("currency.number",obj.getString("currency.number"));
                            map.put("simplename",obj.getString("simplename"));
                            return map;
                        }
                )
        );
    }

    /**
     * Reads the base64 column list stored on sheet 0, splits debit/credit columns and stores the
     * result as the template column list; adjustDataRange calls it again, so the stored list is
     * rewritten from the sheet each time.
     */
    private List<Column> getColumList(){
        if(sm!=null){
            List<Column> columnList = (List<Column>) SerializationUtils.deSerializeFromBase64((String) sm.getBook().getSheet(0).getUserObject("column_list"));
            columnList=addDebitCreditColum(columnList);
            //将未处理前的column保存
            setTemplateColumnList(columnList);
            return columnList;
        }else{
            return new ArrayList<>(16);
        }
    }

    /**
     * Stores the expanded list in the page cache under the key getNewColumnList reads, so later
     * requests on the same page find it.
     */
    private void cacheColumnList(List<Column> columnList){
        if(plugin!=null){
            plugin.getPageCache().put(COLUMN_LIST,SerializationUtils.serializeToBase64(columnList));
        }
    }

    /**
     * For every column marked for debit/credit display, walks that column's cells in the area rows
     * and keeps or blanks each value by the account's debit/credit direction; the account comes
     * from the page dimensions when the account dimension is a page dimension, otherwise from each
     * cell's own members.
     */
    public void handleDebitCreditColum(){
        List<Column> paperColumnList=getNewColumnList();
        // getNewColumnList may return null when nothing was set or cached, so this method expects
        // the column list to be present already.
        if(!paperColumnList.isEmpty()
                && paperColumnList.stream().anyMatch(column -> column.getLoanShow())){
            Pair<Point, Point> pair=getAreaRange();
            //页面维度中查找科目成员
            List<IDimension> pageDomain = sm.getFilter().getPageDomain().getDimensions();
            List<IDimMember> pageDimMembers=sm.getFilter().getPageDomain().getAllMembers();
            Set<String> pageDims=pageDomain.stream().map(o -> o.getNumber()).collect(Collectors.toSet());
            // Stays null when the account dimension is on the page but no page member of that
            // dimension is found.
            String accountNumber=null;
            if(pageDims.contains(DimEntityNumEnum.ACCOUNT.getNumber())){
                for (IDimMember pageDimMember:pageDimMembers) {
                    if(pageDimMember.getDimension().getNumber().equals(DimEntityNumEnum.ACCOUNT.getNumber())){
                        accountNumber=pageDimMember.getNumber();
                        break;
                    }
                }
            }
            for (Column column:paperColumnList) {
                if(column.getLoanShow()){
                    //开启了借贷列的，需要处理内容数据
                    String finalAccountNumber = accountNumber;
                    sm.getBook().getSheet(0).iteratorRangeCells(pair.p1.y, pair.p2.y, column.getColIndex(), column.getColIndex(),
                            cell -> {
                                if (cell.getUserObject() != null) {
                                    if (!cell.getUserObject().isEmpty()
                                            && cell.getUserObject().getMemberFromUserObject() != null) {
                                        //非空单元格
                                        if (cell.getValue() == null) return;
                                        if (pageDims.contains(DimEntityNumEnum.ACCOUNT.getNumber())) {
                                            //页面维度存在科目维度的
                                            String drcrdirect=(String) MemberReader.findMemberByNumber(getEntityNumber("bcm_model"),
                                                    DimEntityNumEnum.ACCOUNT.getNumber(), finalAccountNumber)
                                                    .getProperty("drcrdirect");
                                            if(cell.getValue()!=null) {
                                                handleDebitCreditCell(cell, drcrdirect, column.getDebitCredit());
                                            }
                                        } else {
                                            //行列维度存在科目维度的
                                            for (IDimMember dimMember : cell.getUserObject().getMemberFromUserObject()) {
                                                String dimNumber = dimMember.getDimension().getNumber();
                                                if (dimNumber.equalsIgnoreCase(DimEntityNumEnum.ACCOUNT.getNumber()) &&
                                                        null != cell.getValue()) {
                                                    String drcrdirect = (String) MemberReader.findMemberByNumber(getEntityNumber("bcm_model"),
                                                            dimNumber, dimMember.getNumber())
                                                            .getProperty("drcrdirect");
                                                    handleDebitCreditCell(cell, drcrdirect, column.getDebitCredit());
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * 处理创建好的单元格借贷数据
     * @param cell
     * @param drcrdirect 借贷方向
     * @param debitCredit 列信息
     */
    private void handleDebitCreditCell(Cell cell, String drcrdirect, String debitCredit){
        BigDecimal value=BigDecimal.ZERO;
        if(cell.getValue()!=null) {
            // The value is taken over from a BigDecimal directly or parsed from a String; other
            // value types keep the starting zero.
            if (cell.getValue() instanceof BigDecimal)  {
                value =(BigDecimal)cell.getValue();
            } else if(cell.getValue() instanceof String){
                value= new BigDecimal((String) cell.getValue());
            }
            //根据借贷方向及列信息处理值
            if (DrCRDirectEnum.NONE.getOIndex().equals(drcrdirect)) {
                cell.setValue(null);
            } else if(DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(drcrdirect)){
                if("0".equals(debitCredit)){
                    cell.setValue(value);
                }else if("1".equals(debitCredit)){
                    cell.setValue(null);
                }
            }else if(DrCRDirectEnum.BORROW_MINUS_lOAN_PLUS.getOIndex().equals(drcrdirect)){
                if("0".equals(debitCredit)){
                    cell.setValue(null);
                }else if("1".equals(debitCredit)){
                    cell.setValue(value);
                }
            }
        }
    }

    /**
     * Runs the whole build in order. It throws when the current organization is not valid in the
     * chosen year and period, and does nothing further when there are no columns or no template
     * area. Each later step relies on the area positions and column indexes the earlier steps left
     * behind.
     */
    public void initSpreadManagerForWp() {
        Map<Long, MemberTreeNode> orgCache = getTrueOrgInCsl();
        MemberTreeNode currentOrgNode = orgCache.get(getEntityId("bcm_entitymembertree"));
        if(currentOrgNode==null){
            throw new KDBizException(ResManager.loadKDString("当前组织在所选财年期间未生效。","WorkPaperQueryUnit_1",
                    "fi-bcm-formplugin",new Object[0]));
        }
        List<Column> columnList=getColumList();
        // Besides returning the area, this call sets tempRangeModel, which fillFormula later needs
        // for the template's end column.
        Pair<Point,Point> areaRange= getAreaRange(template.getAreaRangeEntries());
        if(!columnList.isEmpty()&&areaRange!=null&&areaRange.p1!=null) {
            //记录需合并的有效单元格及区域外的公式
            initEffCells(areaRange);

            // Records span contents before columns and rows are inserted, so updateSpans can
            // restore them at the moved anchors.
            collectTemplateSpans();

            // Passes the area's start column, from which columns are renumbered; this also inserts
            // the sheet columns for extra organizations and widens the area positions.
            fillOrgToColumList(columnList, currentOrgNode, areaRange.p1.x);

            //实体组织确定币种
            fillCurrency(columnList);

            setNewColumnList(columnList);

            cacheColumnList(columnList);

            //模板加载
            //扩充模板维度项到每列
            fillColDimensionEntryExt(template);
            //根据组织行填写维度
            fillCellUserObejct(columnList);
            FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(sm, template);
            builder.doBuildReport(true,false);

            //在底稿区域前面新增一行
            inserRowForOrg(areaRange.p1);

            adjustDataRange(true);

            // The organization row is rendered first, then the row-dimension cells, each with its
            // own display type.
            dealDisplayType(this.orgDisplayType, true,orgCache);
            dealDisplayType(this.rowColDimensionDisplayType, false,null);
            fillHeaderName(columnList);

            //填充加号列
            dealPlusCell();

            //填充公式
            fillFormula(columnList);

            modifyOrgRowStyle();

            // Stores the zero-based index of the last row and column after all insertions.
            changMap.put(KEY_MAXROW, sm.getBook().getSheet(0).getMaxRowCount()-1);
            changMap.put(KEY_MAXCOL, sm.getBook().getSheet(0).getMaxColumnCount()-1);
            //合并行维度单元格及公式、值单元格
            mergeRowDimCell();
            mergeFormulaAndValueCell();
            //底稿区域外行格式调整 标题为表头居中且表头自适应行高
            modifyStyle();
            setColDimMemToSpreadManager(columnList);
            // Removes the template column and formula data so they are not handed on through
            // getSpreadJsonChange.
            changMap.remove(KEY_TEMPLATE_COLUMN);
            changMap.remove(KEY_FORMULAS);
        }
    }
    /**
     * Groups non-formula columns by number and, for each group, unions the member numbers of every
     * dimension; a "Process" member also adds "Rpt". One map per distinct column number is stored
     * serialized on sheet 0 as "colDimMemListforolap", in HashMap iteration order, and nothing is
     * stored when no such column exists.
     */
    private void setColDimMemToSpreadManager(List<Column> columnList) {
        List<Map<String, Set<String>>> mapList = new ArrayList<>(16);
        Map<String, List<kd.fi.bcm.formplugin.workingpaper.model.Column>> columnMap = new HashMap<>(16);
        columnList.forEach(column -> {
            //排除公式列
            if (!column.hasFormula()) {
                String columnNumber = column.getNumber();
                if(columnMap.get(columnNumber) == null) {
                    columnMap.put(columnNumber, new ArrayList<>(16));
                }
                List<kd.fi.bcm.formplugin.workingpaper.model.Column> columns = columnMap.get(columnNumber);
                columns.add(column);
            }
        });
        columnMap.forEach((k, v) -> {
            Map<String, Set<String>> map = new HashMap<>(16);
            v.forEach(column -> {
                column.getAllDimensionMemberPair().forEach(pair -> {
                    Member m = pair.p2;
                    String dimNum = pair.p1.getNumber();
                    if(map.get(dimNum) == null) {
                        map.put(dimNum,new HashSet<>(16));
                    }
                    Set<String> memberSets = map.get(dimNum);
                    memberSets.add(m.getNumber());
                    //数据处理组织的时候，需要把Rpt也加上
                    if ("Process".equals(m.getNumber())) {
                        memberSets.add("Rpt");
                    }
                });
            });
            mapList.add(map);
        });
        if(!mapList.isEmpty()) {
            sm.getBook().getSheet(0).putUserObject("colDimMemListforolap", ObjectSerialUtil.toByteSerialized(mapList));
        }
    }

    /**
     * Scans every cell of the template sheet once. Cells with a "newrptinfo" formula either in the
     * area columns but outside the area rows, or in the header row just above the area beyond the
     * row-dimension columns or past the area's end, are recorded as effective cells. Other cells
     * with Excel-only formulas, outside the area or in a row where formulas are allowed, are
     * grouped by column into the formula map and cleared. Both results go into changMap.
     */
    private void initEffCells(Pair<Point, Point> areaRange) {
        Point startPoint=areaRange.p1;
        Point endPoint=areaRange.p2;
        List<Map<String,Object>> effCells=new ArrayList<>(16);
        Map<String,List<Map<String,Object>>> formulaMap=new HashMap<>(16);
        // The row-dimension count of the first area decides how many columns left of the area
        // start are row-dimension columns.
        int rowDimSize=template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        Set<Integer> set=getCanSetFormulDataArea();
        getSm().getBook().getSheet(0).iteratorCells((cell)->{
            int row= cell.getRow();
            int col=cell.getCol();
            boolean isNeed =false;
            if((row<startPoint.y-1||row>endPoint.y)
                    &&col>=startPoint.x&&col <=endPoint.x){
                //数据行
                isNeed=true;
            }
            // The row just above the area is the column-dimension header row; only cells left of
            // the row-dimension columns or right of the area count here.
            if(row==startPoint.y-1&&(col<startPoint.x-rowDimSize||col>endPoint.x)){
                //列维度表头
                isNeed=true;
            }
            //非底稿区域的行列 单元格为公式
            String formula=cell.getFormula();
            if(StringUtils.isNotEmpty(formula)){
                if(isNeed&&cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")){
                    // The value is recorded as null; filterNeedCells later replaces it with a span
                    // count.
                    effCells.add(constructUpdateCellMap(row,col,null));
                }else if ((!new RangeModel(startPoint.x,endPoint.x,startPoint.y,endPoint.y).checkIsInArea(cell)
                        ||set.contains(row)) && TempFormulaUtil.checkIsOnlyExcel(formula)) {
                    String sign = Integer.toString(col);
                    if (formulaMap.get(sign) == null) {
                        formulaMap.put(sign, new ArrayList<>());
                    }
                    List<Map<String, Object>> list = formulaMap.get(sign);
                    list.add(constructUpdateFormulaMap(row, col, formula));
                    // Clearing the formula keeps the builder from seeing it; fillFormula writes a
                    // rewritten version back later.
                    cell.setFormula(null);
                }
            }
        });
        List<Column> columnList=getTemplateColumnList();
        int index=0;
        // Renames each area column's key from its index text to the template column number at the
        // same position, e.g. with the area starting at column 3, the formulas of column 4 go
        // under the number of the second template column; keys of columns outside the area stay
        // numeric, which fillFormula depends on when it parses them back.
        for (int x=startPoint.x;x<=endPoint.x;x++){
            String sign=Integer.toString(x);
            if(formulaMap.get(sign)!=null){
                List<Map<String, Object>> list = formulaMap.remove(sign);
                // When the template list has fewer columns than the area, the formulas are removed
                // and not re-added under any key.
                if(columnList.size()>index) {
                    sign = columnList.get(index).getNumber();
                    formulaMap.put(sign,list);
                }
            }
            index++;
        }
        changMap.put(KEY_EFFCELLS,effCells);
        changMap.put(KEY_FORMULAS,formulaMap);
    }

    /**
     * Returns the row indexes in which the template allows formulas in the data area.
     */
    private Set<Integer> getCanSetFormulDataArea() {
        return TemplateVerification.getCanSetFormulDataArea(getTemplate(),getSm());
    }


    /**
     * 处理需要合并的单元格
     */
    private List<Map<String,Object>> filterNeedCells(List<Map<String,Object>> effCells,
                                                     Map<Integer, Integer> mergeRegions,
                                                     Integer inserRows){
        List<Map<String,Object>> needMergeCells = new ArrayList<>(16);
        effCells.forEach(map->{
            Integer col=getValueForSign(map,"col");
            Integer row =getValueForSign(map,"row");
            // The column test comes first, so a cell that is both in an expanded column and on the
            // inserted row is merged across columns.
            if (mergeRegions.containsKey(col)) {
                //单元格合并
                map.put(SpreadProperties.UpdataValueMethod.V.k(),Integer
                        .valueOf(mergeRegions.get(col) + 1));
                map.put("isRow",false);
                map.put("orignCol", col);
                //需要新增合并cell
                needMergeCells.add(map);
            } else if(inserRows.equals(row)){
                map.put(SpreadProperties.UpdataValueMethod.V.k(),2);
                map.put("isRow",true);
                needMergeCells.add(map);
            }
        });
        return needMergeCells;
    }

    /**
     * Moves each cell to its position after the insertions before merging: a row past the inserted
     * row goes down one, and the column moves right once for each inserted index smaller than it,
     * e.g. column 7 with insertions at 2, 5 and 9 becomes 9. Row-marked cells then span two rows,
     * the others one row and "value" columns.
     */
    private void prepareDataForMergeCell(SpreadEasyInvoker invoker, List<CellRangeAddress> cellRangeAddresses,
                                         List<Map<String,Object>> needMergeCells, List<Integer> copyCols, int inserRows) {
        if (!needMergeCells.isEmpty()) {
            List<Map<String, Integer>> spans = new ArrayList<>(16);
            if(changMap.get(KEY_SPANS)!=null){
                spans=(List<Map<String, Integer>>)changMap.get(KEY_SPANS);
            }
            for (Map<String,Object> map : needMergeCells) {
                int row=getValueForSign(map,"row");
                int col=getValueForSign(map,"col");
                // A cell exactly on the inserted row index keeps its row.
                if(inserRows<row){
                    row++;
                    //如果inerows小于row,行后移
                    map.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                }

                int adjustCol = col;
                for(int i = 0; i < copyCols.size(); i++) {
                    if(copyCols.get(i) < col) {
                        adjustCol = adjustCol + 1;
                    }
                }

                if((Boolean)map.get("isRow")){
                    dealMergerCell(invoker, row, adjustCol, 2, 1,cellRangeAddresses,spans);
                }else{
                    int count = getValueForSign(map,"value");
                    dealMergerCell(invoker, row, adjustCol, 1, count,cellRangeAddresses,spans);
                }
            }
        }
    }

    /**
     * 记录模板合并单元的信息
     */
    private void collectTemplateSpans() {
        if(template != null&&(template.getSpreadJson()!=null||template.getRptSpreadJson()!=null)) {
            String json = JsonSerializerUtil.uncompress(template.getSpreadJson()==null? template.getRptSpreadJson() : template.getSpreadJson());
            JSONObject object = JSONObjectUtil.parseObjectOrder(json);
            JSONObject sheets = (JSONObject) object.get("sheets");
            JSONObject sheet = (JSONObject) sheets.values().iterator().next();
            if (sheet != null && sheet.get(KEY_SPANS) != null) {
                List<Map<String, Integer>> spansData = (List<Map<String, Integer>>) sheet.get(KEY_SPANS);
                if(!spansData.isEmpty()){
                    changMap.put(KEY_SPANS,spansData);
                    Map<String,Object> spanValues=new HashMap<>(16);
                    spansData.forEach(span -> {
                        int srow = span.get("row");
                        int scol = span.get("col");
                        Cell cell = getSm().getBook().getSheet(0).getCell(srow, scol);
                        if (cell.hasFormula()) {
                            spanValues.put(getSpanVFSign(srow, scol, true), cell.getFormula());
                        } else {
                            Object value = cell.getValue();
                            if (!Objects.isNull(value)) {
                                spanValues.put(getSpanVFSign(srow, scol, false), value);
                            }
                        }

                    });
                    if(!spanValues.isEmpty()) {
                        changMap.put(KEY_SPANS_VALUES, spanValues);
                    }
                }
            }
        }
    }
    /**
     * First moves the content of the requested range's last cell to its anchor, then widens the
     * range to cover every template span it overlaps, and finally either sends a centered, wrapped
     * style and the span to the client or records the range for the server.
     */
    private void dealMergerCell(SpreadEasyInvoker invoker, int row, int col, int rc, int cc,
                                List<CellRangeAddress> cellRangeAddresses,List<Map<String, Integer>> spans) {
        // The content move uses the range as requested, before widening, so it copies from that
        // range's bottom-right cell.
        updateMergeCell(row,col,rc,cc);
        if(!spans.isEmpty()){
            for (Map<String, Integer> span : spans) {
                int srow=span.get("row");
                int rowCount=span.get("rowCount");
                int scol=span.get("col");
                int colCount=span.get("colCount");
                String mergeRange=getRangeStr(row,col,rc,cc);
                String tempMergeRange=getRangeStr(srow,scol,rowCount,colCount);
                if(ExcelUtils.isOverlap(tempMergeRange,mergeRange)){
                     // The new span runs from the nearer start to the farther far edge of both
                     // ranges. For example, row 5 with rc 2 against a span at row 4 with
                     // rowCount 2 gives rc = max(7, 6) - min(5, 4) = 3, starting at row 4.
                     rc = Math.max(row + rc, srow + rowCount) - Math.min(row, srow);
                     cc = Math.max(col + cc, scol + colCount) - Math.min(col, scol);
                     // Row and column are updated inside the loop, so each later span is tested
                     // against the already widened range.
                     row = srow > row ? row : srow;
                     col = scol > col ? col : scol;
                }
            }
        }
        if(invoker!=null){
            Map<String, Object> styleMap = new HashMap<>(16);
            styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(),
                    Boolean.TRUE);
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
            // 设置合并单元格居中
            invoker.setStyle(row,col,rc,cc,styleMap);
            invoker.setSpan(row,col,rc,cc);
        }else{
            // CellRangeAddress takes inclusive last row and column, hence the minus one on both
            // ends.
            cellRangeAddresses.add(new CellRangeAddress(row, (row + rc) - 1,
                    col, (col + cc) - 1));
        }
    }

    /**
     * Builds a "start:end" reference from the top-left cell and the cell rc-1 rows below and cc-1
     * columns right of it, the form ExcelUtils.isOverlap compares.
     */
    private String getRangeStr(int row,int col,int rc,int cc){
        String start=ExcelUtils.xy2Pos(col,row);
        String end=ExcelUtils.xy2Pos( col+cc-1,row+rc-1);
        return start+":"+end;
    }

    /**
     * 合并单元时，合并的单元格保持值为最后一个值
     */
    private void updateMergeCell(int row, int col, int rc, int cc) {
        Cell cell = sm.getBook().getSheet(0).getCell(row, col);
        Cell oldCell = sm.getBook().getSheet(0).getCell(row+rc-1, col+cc-1);
        if(oldCell.getFormula()!=null){

            cell.setFormula(oldCell.getFormula());
            oldCell.setFormula(null);
        }else if(oldCell.getValue()!=null){
            cell.setValue(oldCell.getValue());
            oldCell.setValue(null);
        }
    }

    /**
     * Reads the effective cells, inserted columns and inserted row from changMap. When updateSpans
     * reports any shifted or grown template span, all template spans are reapplied. Effective
     * cells are then merged across the inserted columns or rows, and the result goes to the client
     * in one batch or, without a plugin, into the changMap span list.
     */
    private void mergeFormulaAndValueCell() {
        Map<String, Object> jsonChange = getSpreadJsonChange();
        List<Map<String, Object>> effCells = (List<Map<String, Object>>) jsonChange
                .get(KEY_EFFCELLS);
        List<CellRangeAddress> cellRangeAddresses=new ArrayList<>(16);
        // The list is the one fillOrgToColumList stored: the original column index repeated once
        // per added copy, before any shift is applied.
        List<Integer> cols=(List<Integer>)jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
        Integer inserRows= (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
        boolean updateSpans=updateSpans(cols,inserRows);
        SpreadEasyInvoker invoker=null;
        if(plugin!=null) {
            invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
            invoker.setBatch(true);
        }
        //新增合并单元
        if(updateSpans) {
            List<Map<String, Integer>> spans=new ArrayList<>(16);
            if(changMap.get(KEY_SPANS)!=null){
                spans=(List<Map<String, Integer>>)changMap.get(KEY_SPANS);
            }
            if(!spans.isEmpty()){
                for (Map<String, Integer> span : spans) {
                    int srow=span.get("row");
                    int rowCount=span.get("rowCount");
                    int scol=span.get("col");
                    int colCount=span.get("colCount");
                    // Once any span changed, every template span is resent with its updated
                    // position and size.
                    cellRangeAddresses.add(new CellRangeAddress(srow,srow + rowCount - 1,scol, scol + colCount - 1));
                    if(invoker!=null) {
                        invoker.setSpan(srow, scol, rowCount, colCount);
                    }
                }
            }
        }
        //需要合并规则的单元格
        if (!effCells.isEmpty()) {
            // Counts the copies per original column index, e.g. stored indexes [4,4] give {4=2}.
            Map<Integer,Integer> mergeRegions=new LinkedHashMap<>(cols.size());
            List<Integer> copyCols=new ArrayList<>(16);
            if(!cols.isEmpty()){
                //新增列的调整
                CollectionUtils.addAll(copyCols, new Object[cols.size()]);
                Collections.copy(copyCols, cols);
                // Reverses the list stored in changMap in place; the counts below do not depend on
                // the order.
                Collections.reverse(cols);
                //循环需要合并的列，找到合并的范围
                cols.forEach(index->{
                    if(mergeRegions.get(index)==null){
                        mergeRegions.put(index,0);
                    }
                    mergeRegions.put(index,mergeRegions.get(index)+1);
                });
            }
            //过滤掉不需要处理的单元格
            List<Map<String, Object>> needMergeCells = filterNeedCells(effCells,mergeRegions,inserRows);
            //开始合并单元格
            prepareDataForMergeCell(invoker,cellRangeAddresses, needMergeCells,copyCols,inserRows);
        }

        if(invoker!=null){
            invoker.startToInvoke();
        }else{
            // Without a plugin, mergeRowDimCell has already put this list into changMap, and the
            // effective-cell ranges are appended to it.
            List<CellRangeAddress> cellRangeAddressList =(List<CellRangeAddress>)jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
            cellRangeAddressList.addAll(cellRangeAddresses);
            jsonChange.put(SpreadProperties.SetSpanMethod.SETSPAN.k(), cellRangeAddressList);
        }
        // Effective cells are used only here, so the key is removed afterwards.
        jsonChange.remove(KEY_EFFCELLS);
    }

    /**
     * 更新合并的区域的信息
     */
    private boolean updateSpans(List<Integer> cols,Integer inserRows){
        AtomicBoolean isUpdate =new AtomicBoolean(false);
        List<Map<String, Integer>> spans=new ArrayList<>(16);
        if(changMap.get(KEY_SPANS)!=null){
            spans=(List<Map<String, Integer>>)changMap.get(KEY_SPANS);
        }
        if(!spans.isEmpty()){
            Map<String,Object> spanValues=new HashMap<>(16);
            if(changMap.get(KEY_SPANS_VALUES)!=null){
                spanValues=(Map<String,Object>)changMap.get(KEY_SPANS_VALUES);
            }
            for (Map<String, Integer> span : spans) {
                int srow=span.get("row");
                int rowCount=span.get("rowCount");
                int scol=span.get("col");
                int colCount=span.get("colCount");

                String sign=getSpanVFSign( srow,scol,false);
                String fsign=getSpanVFSign( srow,scol,true);
                //更新行合并区域值
                if(inserRows!=null){
                    if(inserRows<srow){
                        span.put("row",srow+1);
                        isUpdate.set(true);
                    }else if(rowCount!=1&&inserRows>=srow&&inserRows<=srow+rowCount-1){
                        span.put("rowCount",rowCount+1);
                        isUpdate.set(true);
                    }
                }

                //更新列合并区域的值
                int adjustCol=scol;
                int adjustCount=colCount;
                if(cols!=null&&!cols.isEmpty()){
                    for (Integer col : cols) {
                        if (col < scol) {
                            adjustCol++;
                            isUpdate.set(true);
                        } else if (colCount != 1 && col >= scol && col <= (scol + colCount - 1)) {
                            adjustCount++;
                            isUpdate.set(true);
                        }
                    }

                    // Column and width are written back only when there are inserted columns;
                    // otherwise the span keeps its stored values.
                    span.put("col", adjustCol);
                    span.put("colCount", adjustCount);
                }
                Cell cell1 = getSm().getBook().getSheet(0).getCell(span.get("row"), span.get("col"));
               // The flag carries over from earlier spans, so once one span has changed, every
               // later span also has its saved value or formula rewritten at its anchor.
               if(isUpdate.get()){
                   if (spanValues.get(sign)!= null) {
                       cell1.setValue(spanValues.get(sign));
                   } else if (spanValues.get(fsign)!=null) {
                       cell1.setFormula(spanValues.get(fsign).toString());
                   }
               }
            }
            changMap.put(KEY_SPANS,spans);
        }
        return isUpdate.get();
    }

    /**
     * Builds the span content key, e.g. row 3 and column 5 give "row:3col:5", plus ":formula" for
     * a formula.
     */
    private String getSpanVFSign(int row, int col,boolean isFormula){
        String sign="row:"+row+"col:"+col;
        if(isFormula){
            sign=sign+":formula";
        }
        return sign;
    }

    /**
     * Translates "row", "col" and "value" to the update-value property keys and uses any other
     * name as the key itself; the stored object is cast to Integer.
     */
    private int getValueForSign(Map<String,Object> map,String sign){
        String key="";
        switch (sign){
            case "row":
                key=SpreadProperties.UpdataValueMethod.R.k();
                break;
            case "col":
                key=SpreadProperties.UpdataValueMethod.C.k();
                break;
            case "value":
                key=SpreadProperties.UpdataValueMethod.V.k();
                break;
            default:
                key=sign;
                break;
        }
        return (Integer) map.get(key);
    }

    /**
     * Client only: wraps and centers the row two above the area start across the full sheet width
     * and fits its height; after the org row insertion that is the row fillHeaderName writes
     * column titles into.
     */
    private void modifyStyle() {
        if(plugin!=null) {
            Pair<Point, Point> areaRange = getAreaRange();
            Point startPoint = areaRange.p1;
            // 控制标题居中样式
            Map<String, Object> rangeMap = new HashMap<>(16);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(),
                    startPoint.y-2);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(),
                    sm.getBook().getSheet(0).getMaxColumnCount());
            List<Map<String, Object>> rangeList = new ArrayList<>(10);
            rangeList.add(rangeMap);
            Map<String, Object> styleMap = new HashMap<>(16);
            styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(),Boolean.TRUE);
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
            // 设置合并单元格居中
            Map<String, Object> features = new HashMap<>(16);
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey,
                    Collections.singletonList(features));
            // 自适应高度
            Map<String, Object> featureMap = new HashMap<>(16);
            featureMap.put(SpreadProperties.AutoFitRows.R.k(),
                    Collections.singletonList(startPoint.y-2));
            SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);
        }
    }

    /**
     * Merges each row-dimension column's two cells above the area into one two-row span, and does
     * the same for every formula column. Both rows are the header row and the organization row
     * left by inserRowForOrg. With a plugin the spans go to the client in one batch; otherwise the
     * list replaces the span entry in changMap.
     */
    private void mergeRowDimCell() {
        SpreadEasyInvoker invoker=null;
        if(plugin!=null) {
            invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
            invoker.setBatch(true);
        }
        List<CellRangeAddress> cellRangeAddresses=new ArrayList<>(16);
        Pair<Point, Point> areaRange = getAreaRange();
        Point startPoint = areaRange.p1;
        int rowDimSize=template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        //行维度单元格合并
        for(int i = 1; i <= rowDimSize; i++) {
            if(invoker!=null) {
                invoker.setSpan(startPoint.y - 2, startPoint.x - i, 2, 1);
            }else{
                cellRangeAddresses.add(new CellRangeAddress(startPoint.y - 2, startPoint.y - 1, startPoint.x - i,
                        startPoint.x - i));
            }
        }
        //列维度公式单元合并
        for (Column column : newColumnList) {
            if (column.hasFormula()) {
                int colIndex = column.getColIndex();
                if(invoker!=null) {
                    invoker.setSpan(startPoint.y - 2, colIndex, 2, 1);
                }else{
                    cellRangeAddresses.add(new CellRangeAddress(startPoint.y - 2, startPoint.y-1, colIndex,
                            colIndex));
                }
            }
        }
        if(invoker!=null) {
            invoker.startToInvoke();
        }
        if (plugin == null) {
            changMap.put(SpreadProperties.SetSpanMethod.SETSPAN.k(), cellRangeAddresses);
        }
    }

    private List<Column> addDebitCreditColum(List<Column> columnList) {
        List<Column> newColumnList=new ArrayList<>(16);
        int offset=0;
        for (Column column:columnList){
            if(column.getLoanShow()){
                Column column1=new Column(column.getNumber()+"@credit",column.getHeaderName(),
                        column.getColIndex(),column.getDisplayChild(),column.getFormula(),column.getLoanShow());
                column.setNumber(column.getNumber()+"@debit");
                column1.setProcess(column.getProcess());
                column1.setOrg(column.getOrg());
                column1.setCurrency(column.getCurrency());
                column1.setAuditTrial(column.getAuditTrial());
                column.setHeaderName(String.format(ResManager.loadKDString("%s借方","WorkPaperQueryUnit_2",
                        "fi-bcm-formplugin",new Object[0]),column.getHeaderName()));
                column1.setHeaderName(String.format(ResManager.loadKDString("%s贷方","WorkPaperQueryUnit_3",
                        "fi-bcm-formplugin",new Object[0]),column1.getHeaderName()));
                column.setDebitCredit("0");
                column1.setDebitCredit("1");
                // The offset counts only earlier splits, so the debit column moves by those and
                // its credit copy sits one past it.
                if(offset>0){
                    column.setColIndex(column.getColIndex()+offset);
                }
                column1.setColIndex(column.getColIndex()+1);
                column1.setLoanShow(true);
                column1.setUseDefault(column.isUseDefault());
                newColumnList.add(column);
                newColumnList.add(column1);
                offset++;
            }else{
                if(offset>0) {
                    column.setColIndex(column.getColIndex() + offset);
                }
                newColumnList.add(column);
            }
        }
        return newColumnList;
    }

    /**
     * Writes each column's header name into the row two above the area start, in the sheet and,
     * with a plugin, on the client.
     */
    private void fillHeaderName(List<Column> columnList) {
        Pair<Point, Point> areaRange = getAreaRange();
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        final Sheet sheet = sm.getBook().getSheet(0);
        columnList.forEach(column -> {
            int colIndex = column.getColIndex();
            //行
            Cell cell=sheet.getCell(areaRange.p1.y - 2, colIndex);
            cell.setValue(column.getHeaderName());
            cellValues.add(constructUpdateCellMap(cell.getRow(), cell.getCol(), column.getHeaderName()));
        });
        if (plugin!=null && !cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
        }
    }

    /**
     * Client only: wraps and centers the row just above the area across the full sheet width, the
     * row dealDisplayType fills with organization names, and fits its height.
     */
    private void modifyOrgRowStyle() {
        if(plugin!=null) {
            Pair<Point, Point> areaRange = getAreaRange();
            Point startPoint = areaRange.p1;
            // 控制标题居中样式
            Map<String, Object> rangeMap = new HashMap<>(16);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(),
                    startPoint.y - 1);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
            rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(),
                    sm.getBook().getSheet(0).getMaxColumnCount());
            List<Map<String, Object>> rangeList = new ArrayList<>(10);
            rangeList.add(rangeMap);
            Map<String, Object> styleMap = new HashMap<>(16);
            styleMap.put(SpreadProperties.SetCellStyleMethod.WW.k(), true);
            styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 1);
            styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
            // 设置合并单元格居中
            Map<String, Object> features = new HashMap<>(16);
            features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
            features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
            SpreadClientInvoker.invokeSetCellStyleMethod(plugin.getClientViewProxy(), spreadKey,
                    Lists.newArrayList(features));
            // 自适应高度
            Map<String, Object> featureMap = new HashMap<>(16);
            featureMap.put(SpreadProperties.AutoFitRows.R.k(),
                    Collections.singletonList(startPoint.y - 1));
            SpreadClientInvoker.invokeAutoFitRows(plugin.getClientViewProxy(), spreadKey, featureMap);
        }

    }

    /**
     * Client only: each run of adjacent columns sharing a number, i.e. one template column
     * expanded for several organizations, gets a single-row span on the header row titled "- "
     * plus the run's first header. Those titles are cached in the page cache under "pluscell", one
     * map from column to text per run, for later collapse and expand.
     */
    private void dealPlusCell(){
        if(plugin!=null){
            Pair<Point, Point> areaRange = getAreaRange();
            Point startPoint = areaRange.p1;
            List<Column> newColumnList=getNewColumnList();
            List<Pair<Integer,Integer>> spanInfo = getSpanInfo(newColumnList);
            SpreadEasyInvoker invoker=new SpreadEasyInvoker(plugin.getClientViewProxy(),spreadKey);
            invoker.setBatch(true);
            List<Map<String, Object>> plus=new ArrayList<>(spanInfo.size());
            for(Pair<Integer,Integer> pair:spanInfo){
                invoker.setSpan(startPoint.y-2,pair.p1,1,pair.p2);
                // Relies on columns being numbered from the area start in list order, as
                // fillOrgToColumList sets them.
                String str="- " + newColumnList.get(pair.p1 - startPoint.x).getHeaderName();
                plus.add(constructUpdateCellMap(startPoint.y-2,pair.p1,str));
                getSm().getBook().getSheet(0).getCell(startPoint.y-2,pair.p1).setValue(str);
            }
            invoker.startToInvoke();
            if(!plus.isEmpty()){
                SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(),spreadKey,plus);
                //加号列数据信息缓存 用作格子式回退和展开
                List<Map<Object,Object>> plusCell=new ArrayList<>(plus.size());
                for(Map<String, Object> cell:plus){
                    // The double-brace initializer creates an anonymous HashMap subclass holding
                    // one entry read from the "c" and "v" keys of the update map.
                    Map<Object,Object> map=new HashMap<Object,Object>(){{
                        put(cell.get("c"),cell.get("v"));
                    }};
                    plusCell.add(map);
                }
                plugin.getPageCache().put("pluscell", SerializationUtils.toJsonString(plusCell));
            }
        }

    }

    /**
     * Finds runs of consecutive columns with equal numbers and returns the first column index and
     * length of each run of two or more. For numbers A, A, B, C, C it returns (index of the first
     * A, 2) and (index of the first C, 2); single columns such as B are dropped.
     */
    private List<Pair<Integer, Integer>> getSpanInfo(List<Column> newColumnList) {
        List<Pair<Integer, Integer>> spanInfo=new ArrayList<>();
        Stack<Column> stack=new Stack<>();
        for(Column column:newColumnList){
            // A column is pushed only when it continues the current run; otherwise the check below
            // closes the run.
            if(stack.isEmpty()||column.getNumber().equals(stack.peek().getNumber())){
                stack.push(column);
            }
            if (!column.getNumber().equals(stack.peek().getNumber())) {
                if (stack.size() == 1) {
                    stack.clear();
                    stack.push(column);
                } else if (stack.size() >= 2) {
                    int colLenth = stack.size();
                    for(int i = 0; i < colLenth - 1; i++) {
                        stack.pop();
                    }
                    // After popping all but one, the remaining element is the first column pushed,
                    // whose index starts the run.
                    Column start=stack.pop();
                    int colStart=start.getColIndex();
                    spanInfo.add(Pair.onePair(colStart,colLenth));
                    stack.push(column);
                }
            }
        }
        // The last run has no following column to close it, so it is handled after the loop.
        if(stack.size()>=2){
            int colLenth = stack.size();
            for(int i = 0; i < colLenth - 1; i++) {
                stack.pop();
            }
            Column start=stack.pop();
            int colStart=start.getColIndex();
            spanInfo.add(Pair.onePair(colStart,colLenth));
        }
        return spanInfo;
    }

    /**
     * Puts the formulas back after the expansion. Formula columns get their header formula
     * translated for every area row, and template formulas stored per column number are rewritten
     * onto every column with that number. Formulas stored under plain column indexes, outside the
     * area, are rewritten and moved down past the inserted row and right past the added columns.
     * The sheet is always updated, the client only with a plugin.
     */
    private void fillFormula(List<Column> columnList) {
        // 公式数据
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        LinkedHashMap<String,Pair<Integer,Boolean>> number_index=new LinkedHashMap<>(16);


        Pair<Point, Point> pair = getAreaRange();
        List<Column> templateColumnList=getTemplateColumnList();
        Map<String,List<Map<String,Object>>> formulaMap=new HashMap<>(16);
        if(changMap.get(KEY_FORMULAS)!=null){
            formulaMap = (Map<String, List<Map<String,Object>>>) changMap.get(KEY_FORMULAS);
        }
        //初始化公式解析对象 构成transFormula2Coordinate的number_index入参
        columnList.forEach(column1 -> {
            String number=column1.getNumber();
            if(column1.getLoanShow()){
                //借贷数据按原来的columnNumber处理
                number=number.split("@")[0];
            }
            // Keys strip the debit/credit suffix, and only the first column of each number is
            // kept, giving its index and whether that column expands into several.
            number_index.computeIfAbsent(number, k->Pair.onePair(column1.getColIndex(),column1.getDisplayChild()||column1.getLoanShow()));
        });
        //预留一个新增列的信息，避免在公式中出现新增列

        if(!number_index.isEmpty()){
            // The last column exists here because the index map is non-empty only when the list
            // has columns.
            Column column=columnList.get(columnList.size()-1);
            String lastColNumber=column.getNumber();
            if(column.getLoanShow()){
                //借贷数据按原来的columnNumber处理
                lastColNumber=lastColNumber.split("@")[0];
            }
            Pair<Integer, Boolean> lastPair = number_index.get(lastColNumber);
            if(lastPair.p2){
                number_index.put(GlobalIdUtil.genStringId(),Pair.onePair(pair.p2.x+1,false));
            }
        }


        List<ColIndexInfo> colIndexInfos=getColIndexInfos(columnList,templateColumnList);
        Set<String> colHeadSet=new HashSet<>(16);
        for (Column column : columnList) {
            colHeadSet.add(column.getNumber());
            if (column.hasFormula()) {
                //底稿列头公式翻译
                fillColFormula(column.getFormula(),formulas,number_index,
                        pair.p1.y,pair.p2.y,column.getColIndex());

            }

            // Expanded copies share one number, so each copy receives the same stored formulas,
            // rewritten for its own column.
            if(formulaMap.get(column.getNumber())!=null){

                //更新列范围内的公式单元格信息
                formulaMap.get(column.getNumber()).forEach(e->{
                    int row1=Integer.parseInt(e.get(SpreadProperties.SetFormulaMethod.R.k()).toString());
                    // Rows are checked against the row above the area start, the index at which
                    // inserRowForOrg inserted its row.
                    String formula1=getCurrectFormula(colIndexInfos,e.get(SpreadProperties.SetFormulaMethod.F.k()).toString(),column.getColIndex(),
                            pair.p1.y-1,true);
                    // Rows at or after the template area start moved down one because of the org
                    // row. The other loop below uses the same bound.
                    if(row1>=pair.p1.y-1){
                        //如果原公式单元格的行在新增行之后，应当行+1
                        row1+=1;
                    }
                    formulas.add(constructUpdateFormulaMap(row1,column.getColIndex(),formula1));
                    getSm().getBook().getSheet(0).getCell(row1,column.getColIndex()).setFormula(formula1);
                });
            }
        }

        if(!formulaMap.isEmpty()){

            RangeModel rangeModel=getTempRangeModel();
            int endCol=rangeModel.getX_end();
            for (Map.Entry<String,List<Map<String,Object>>> entry:formulaMap.entrySet()){
                // Only keys that are not column numbers reach here, i.e. the index text kept by
                // initEffCells for columns outside the area.
                if(!colHeadSet.contains(entry.getKey())){
                    int col=Integer.parseInt(entry.getKey());
                    for (Map<String,Object> map:entry.getValue()){
                        int row=Integer.parseInt(map.get(SpreadProperties.SetFormulaMethod.R.k()).toString());
                        String formula=getCurrectFormula(colIndexInfos,map.get(SpreadProperties.SetFormulaMethod.F.k()).toString(),col,pair.p1.y-1,false);
                        if(row>=pair.p1.y-1){
                            //如果原公式单元格的行在新增行之后，应当行+1
                            row+=1;
                        }
                        int paperCol=col;
                        if(col>endCol){
                            //如果原公式单元格的列在新增列之后，应当列+增加列数
                            paperCol+=pair.p2.x-endCol;
                        }
                        formulas.add(constructUpdateFormulaMap(row,paperCol,formula));
                        getSm().getBook().getSheet(0).getCell(row,paperCol).setFormula(formula);
                    }
                }
            }
        }
        if(!(plugin == null) && !formulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
        }
    }

    /**
     * Translates the column formula into cell references once per row from startRow to endRow
     * inclusive and writes it into the sheet; the client list grows only with a plugin.
     */
    private void fillColFormula(String formula, List<Map<String, Object>> formulas,
                                LinkedHashMap<String,Pair<Integer,Boolean>> number_index, int startRow,
                                int endRow, int nowCol) {
        Cell temp;
        for(int row=startRow;row<=endRow;row++){
            String temp1 = WpFormulaUtil.transFormula2Coordinate(row, formula, number_index);
            if (plugin != null){
                formulas.add(constructUpdateFormulaMap(row, nowCol, temp1));
            }
            temp = sm.getBook().getSheet(0).getCell(row, nowCol);
            temp.setFormula(temp1);
        }
    }
    //更新完底稿数据范围后，更新所以postionInfo 因为后续的单元格合并 单元格格式刷会都基于此
    private void adjustDataRange(boolean isRow){
        List<Column> columnList=getColumList();
        List<Column> newColumnList = getNewColumnList();
        int size=newColumnList.size()-columnList.size();
        sm.getAreaManager().getPostionInfoSet().forEach(pos->{
            String range=pos.getAreaRange();
            String[] split=range.split(":");
            Point startPoint=ExcelUtils.pos2Point(split[0]);
            Point endPoint=ExcelUtils.pos2Point(split[1]);
            String startPosition=ExcelUtils.xy2Pos(startPoint.x,isRow?startPoint.y+1:startPoint.y);
            String endPosition=ExcelUtils.xy2Pos(isRow?endPoint.x:endPoint.x+size,isRow?endPoint.y+1:endPoint.y);
            pos.setStartPosition(startPosition);
            pos.setAreaRange(startPosition+":"+endPosition);
        });
    }

    /**
     * Inserts an empty row just above the given area start in the sheet and, with a plugin, on the
     * client, copying style. It queues value and formula clears one row lower for the valued cells
     * of the inserted row, and records the row index in changMap for the span and merge steps.
     */
    public void inserRowForOrg(Point startPonit){
        sm.getBook().getSheet(0).insertRow(startPonit.y-1);
        List<Cell>  row=sm.getBook().getSheet(0).getRow(startPonit.y-1);
        List<Map<String, Object>> formulas = new ArrayList<>(16);
        //前台初始渲染写入的单元格值
        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        //后台构建模板时当前区域未定义维度项 公式需要移除
        row.forEach(cell->{
            if(cell.getValue()!=null){
                //值
                cellValues.add(constructUpdateCellMap(startPonit.y,cell.getCol(),null));
                if(cell.hasFormula()){
                    formulas.add(constructUpdateFormulaMap(startPonit.y,cell.getCol(),null));
                }
            }

        });
        if(plugin != null) {
            // 插入行 并清除旧行的值和公式
            LinkedHashMap<String,Object> linkedHashMap=new LinkedHashMap<>(10);
            linkedHashMap.put("status",true);
            linkedHashMap.put("copyStyle",true);
            linkedHashMap.put("data", Collections.singletonList(startPonit.y-1));
            SpreadClientInvoker.invokeInsertRow(plugin.getClientViewProxy(),spreadKey,linkedHashMap);

            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey, cellValues);
            }
            if (!formulas.isEmpty()) {
                SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), spreadKey, formulas);
            }
        }
        changMap.put(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name(),startPonit.y-1);
    }

    /**
     * Stores the display type, then rewrites cell texts in that format. For the organization row
     * it shows each non-formula column's organization and clears formula columns. For the
     * row-dimension columns it clears the organization row, writes dimension names on the header
     * row and shows each data cell's first member. With a plugin the texts go to the client and
     * the organization row's cell format is reset.
     */
    public void  dealDisplayType(DimensionMemberDisplayTypeEnum displayType,boolean isOrg,Map<Long, MemberTreeNode> orgCache){
        Pair<Point,Point> pair=getAreaRange();
        List<Column> newColumnList=getNewColumnList();
        int startCol=pair.p1.x;
        int startRow=pair.p1.y;

        if (isOrg) {
            setOrgDisplayType(displayType);
        } else {
            setRowColDimensionDisplayType(displayType);
        }

        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        final Sheet sheet = sm.getBook().getSheet(0);
        if(isOrg){
            sheet.iteratorRangeCells(startRow - 1, startRow - 1, startCol, pair.p2.x, true, cell -> {
                // Skips cells past the last column in the list, since the area may be wider than
                // the list.
                if(newColumnList.size()>cell.getCol()-startCol) {
                    Column column = newColumnList.get(cell.getCol() - startCol);
                    if (!column.hasFormula()) {
                        String number=column.getOrg().p2.getNumber();
                        String[] split=number.split("_");
                        // A number of exactly two underscore-separated parts beginning with
                        // "Entity" shows only the second part, e.g. "Entity_1001" shows "1001".
                        if(split.length==2 && "Entity".equals(split[0])){
                            number=split[1];
                        }
                        // The simple name comes from the organization node's data filled by
                        // getTrueOrgInCsl and falls back to the organization name when empty.
                        String simpleName=StringUtils.isNotEmpty(orgCache.get(column.getOrg().p2.getId()).getData().get(SIMPLE_NAME).toString())?
                                orgCache.get(column.getOrg().p2.getId()).getData().get(SIMPLE_NAME).toString()
                                :column.getOrg().p2.getName();
                        buildSingleCellData(cellValues, cell, column.getOrg().p2.getName(), number, simpleName,isOrg);
                    } else {
                        //清除公式列的值
                        cell.setValue(null);
                        if (plugin != null) {
                            cellValues.add(constructUpdateCellMap(cell.getRow(), cell.getCol(), null));
                        }
                    }
                }
            });
        }else{
            // The row-dimension columns lie immediately left of the area, one per row dimension of
            // the first area.
            int rowDimSize=template.getAreaRangeEntries().get(0).getRowDimEntries().size();
            //行维度列，从表头行到区域末行
            sheet.iteratorRangeCells(startRow - 2,pair.p2.y,
                    startCol - rowDimSize, startCol - 1, true, cell -> {
                if (cell.getRow() < startRow) {
                    if (cell.getRow() == startRow - 1) {
                        cell.setValue(null);
                        if (plugin != null) {
                            cellValues.add(constructUpdateCellMap(cell.getRow(), cell.getCol(), null));
                        }
                    }else{
                        //行维度表头
                        Pair<String,String> pair1=getRowHeadName(cell);
                        buildSingleCellData(cellValues, cell, pair1.p1, pair1.p2, "",isOrg);
                    }
                } else {
                    List<IDimMember> uobj = cell.getMemberFromUserObject();
                    if (uobj != null) {
                        String dnumber = uobj.get(0).getDimension().getNumber();
                        String memberNum = uobj.get(0).getNumber();
                        String memberName=uobj.get(0).getName();
                        // A missing member name is looked up by number in the model and stored on
                        // the member, so later reads of that member find it.
                        if (memberName == null) {
                            IDNumberTreeNode byNumber = MemberReader.findMemberByNumber(getEntityNumber("bcm_model"), dnumber, memberNum);
                            String name = byNumber.getName();
                            uobj.get(0).setName(name);
                            memberName=name;
                        }
                        buildSingleCellData(cellValues, cell, memberName, memberNum,"",isOrg);
                    }
                }
            });
        }

        if(plugin!=null&&!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), spreadKey,
                    Lists.newArrayList(cellValues));
            // Resets one row from the area start row, as wide as the span from the first to the
            // last column index inclusive.
            setCellFormat(startRow, startCol, 1,
                    newColumnList.get(newColumnList.size() - 1).getColIndex() -newColumnList.get(0).getColIndex() + 1);
        }
    }

    /**
     * Looks two rows down in the same column, the first data row under the header, and returns the
     * name and number of the dimension of that cell's first member; both are empty when the cell
     * has no member or the model does not know the dimension.
     */
    private Pair<String,String> getRowHeadName(Cell cell){
        String dimName = "";
        String dimNumber="";
        Cell dimCell=sm.getBook().getSheet(0).getCell(cell.getRow()+2,cell.getCol());
        //维度编码与名称的映射
        Map<String, String> numMapName = MemberReader.getDimNumberMapNameById(getEntityId("bcm_model"));

        if(dimCell.getMemberFromUserObject()!=null&&!dimCell.getMemberFromUserObject().isEmpty()){
            String number=dimCell.getMemberFromUserObject().get(0).getDimension().getNumber();
            if (numMapName.containsKey(number)) {
                dimName=numMapName.get(number);
                dimNumber=number;
            }
        }
        return Pair.onePair(dimName,dimNumber);
    }

    /**
     * Only called with a plugin present, because it calls the client through plugin.
     */
    private void setCellFormat(int r, int c, int rc, int cc) {
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.ResetCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.ResetCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.ResetCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.ResetCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        SpreadClientInvoker.invokeResetCellMethod(plugin.getClientViewProxy(), spreadKey, features);
    }

    /**
     * Builds the row, column and value map the client update-value call expects; a null value
     * clears the cell.
     */
    public Map<String, Object> constructUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Builds the row, column and formula map the client set-formula call expects; a null formula
     * removes it.
     */
    public Map<String, Object> constructUpdateFormulaMap(int r, int c, Object formula) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        valMap.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        valMap.put(SpreadProperties.SetFormulaMethod.F.k(), formula);
        return valMap;
    }

    /**
     * Picks the text by display type, e.g. number "1001" with name "Cash" shows "1001 Cash" for
     * number and name; any other type shows the name. The sheet cell is always set, the client
     * list grows only with a plugin.
     */
    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number,String simpleName,boolean isOrg) {

        DimensionMemberDisplayTypeEnum displayType=isOrg?getOrgDisplayType():getRowColDimensionDisplayType();
        String displayContent = name;
        switch (displayType) {
            case NAME:
                displayContent = name;
                break;
            case NUMBER:
                displayContent = number;
                break;
            case SIMPLE:
                displayContent = simpleName;
                break;
            case NUMBERANDNAME:
                displayContent = number + " " + name;
                break;
            case NUMBERANDSIMPLE:
                displayContent = number + " " + simpleName;
                break;
            default:
                break;
        }
        cell.setValue(displayContent);
        if (plugin != null) {
            cellValues.add(constructUpdateCellMap(cell.getRow(), cell.getCol(), displayContent));
        }
    }

    /**
     * Writes dimension members into area cells. On the first row of each area, every non-formula
     * column gets its own dimension members. On the first column after the leading formula
     * columns, every row gets copies of the row-dimension members from the cells left of those
     * formula columns; if one of those cells is empty, that cell's members are cleared again.
     */
    private void fillCellUserObejct(List<Column> columnList) {
        Pair<Point, Point> areaRange = getAreaRange();
        int rowDimAmount=template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        Sheet sheet = sm.getBook().getSheet(0);
        Point startPoint = areaRange.p1;
        Point endPoint =areaRange.p2;
        //各区域的起始行
        List<Integer> firstRows=new ArrayList<>(16);
        //前置公式列的数量
        int offset=0;
        // Counts only the formula columns at the start of the list, stopping at the first
        // non-formula column.
        for(Column column:columnList){
            if(column.hasFormula()){
                offset++;
            }else{
                break;
            }
        }
        Point dimStartPoint=startPoint;
        // Each area's start row is collected, so multi-area templates get column members on each
        // area's first row.
        sm.getAreaManager().getPostionInfoSet().forEach(ps->{
            firstRows.add(ExcelUtils.pos2Y(ps.getStartPosition()));
        });

        int finalOffset = offset;
        //维度不满解决方案
        Set<Integer> rows =new HashSet<>(16);
        sheet.iteratorRangeCells(startPoint.y,endPoint.y,startPoint.x,endPoint.x, true, cell -> {
            int col = cell.getCol();
            int row =cell.getRow();
            if ((firstRows.contains(row) && col >= startPoint.x + finalOffset
                    && col <= endPoint.x+finalOffset)
                    || (col == startPoint.x + finalOffset && row >= dimStartPoint.y && row <= endPoint.y)) {
                //先删除公式所在行的列维度项 确保后续维度项的完整性
                cell.clearMembersOfUserObject();
                if(columnList.size()>col-startPoint.x) {
                    // The column is taken by its offset from the area start, matching the guard
                    // just above.
                    Column column = columnList.get(col - dimStartPoint.x);//找到对应的column，使用其维度添加到cell中
                    if(column!=null&&!column.hasFormula()) {
                        boolean isBreak =false;
                        if (col == startPoint.x + finalOffset) {
                            //从公式单元格向左取rowDimAmount个单元格的维度项
                            for (int i = 0; i < rowDimAmount; i++) {
                                // Steps left past the leading formula columns, e.g. area start 5
                                // with one formula column reads columns 4 and 3 for cell column 6.
                                Cell rowDimCell = sheet.getCell(row, col - i - 1 - finalOffset);
                                List<IDimMember> iDimMemberList = rowDimCell.getMemberFromUserObject();
                                if(iDimMemberList == null || iDimMemberList.isEmpty()) {
                                    isBreak=true;
                                    cell.clearMembersOfUserObject();
                                    break;
                                } else {
                                    cell.addDims2UserObject(iDimMemberList);
                                }
                            }
                        }
                        // Column members are added after the row members, so on an area's first
                        // row in the first data column the cell holds both.
                        if (firstRows.contains(row)) {
                            if(isBreak){
                                rows.add(row);
                            }
                            List<Pair<Dimension, Member>> dimensionMemberPair = column.getAllDimensionMemberPair();
                            dimensionMemberPair.forEach(pair -> {
                                cell.addDim2UserObject(convertDimensionMember2DimMember(pair));
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Copies the template dimension and member into spreadsheet model objects; an "Entity" member
     * also gets its parent-son number when the member and its parent are both found in the model
     * tree.
     */
    private IDimMember convertDimensionMember2DimMember(Pair<Dimension, Member> pair) {
        kd.fi.bcm.spread.model.Dimension dimension = new kd.fi.bcm.spread.model.Dimension(pair.p1.getName(), pair.p1.getNumber(), null);
        IDimMember member = new DimMember(pair.p2.getName(), pair.p2.getNumber(), null, dimension);
        member.setId(pair.p2.getId());
        if("Entity".equals(pair.p1.getNumber())){
            IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(getEntityNumber("bcm_model"),
                    Long.valueOf(pair.p2.getId()));
            if(treeNode != IDNumberTreeNode.NotFoundTreeNode && treeNode.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                member.setPar_SonNum(treeNode.getParent_SonNumber());
            }
        }
        return member;
    }

    /**
     * Sorts the first area's column dimension entries by index, in place, and appends them to
     * every other area's list, so all areas share the first area's column dimensions.
     */
    private void fillColDimensionEntryExt(TemplateModel templateModel) {
        List<ColDimensionEntryExt> firstAreaList = templateModel.getAreaRangeEntries().get(0).getColDimEntriesExt();
        firstAreaList.sort(Comparator.comparingInt(ColDimensionEntryExt::getIndex));
        for(int i = 1; i < templateModel.getAreaRangeEntries().size(); i++) {
            templateModel.getAreaRangeEntries().get(i).getColDimEntriesExt().addAll(firstAreaList);
        }
    }

    /**
     * For non-formula columns with an organization, the placeholder currencies "EC" and "DC" are
     * resolved through the organization and process to a real currency. The column's currency
     * member then takes that currency's number, id and name; other currencies, and conversions
     * that find no currency, are left as they were.
     */
    private void fillCurrency(List<Column> columnList){
        for(Column column:columnList){
            if(!column.hasFormula()&&column.getOrg()!=null&&column.getOrg().p2!=null){
                String curNum=column.getCurrency().p2.getNumber();
                if(curNum.equals("EC")||curNum.equals("DC")){
                    long orgId= column.getOrg().p2.getId();
                    String bpnumber=column.getProcess().p2.getNumber();
                    Pair<String,String> pair=TransMemberUtil.transOrgAndCurbyOrgId(getEntityNumber("bcm_model"),orgId,bpnumber,curNum,0L,0L);
                    if(pair!=null) {
                        IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(getEntityNumber("bcm_model"), pair.p2);
                        if(currencyMemberByNum!=null) {
                            column.getCurrency().p2.setNumber(pair.p2);
                            column.getCurrency().p2.setId(currencyMemberByNum.getId());
                            column.getCurrency().p2.setName(currencyMemberByNum.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives every column an organization and adds a copy per extra organization. Formula columns
     * and plain columns get the current organization. Columns showing children, default or linked
     * to a process, get one column per child organization, with process-linked ones prefixed by
     * the current number. Columns are then renumbered from the start value, and matching sheet and
     * client columns are inserted.
     */
    private void fillOrgToColumList(List<Column> columnList, MemberTreeNode currentOrgNode, int startRow) {
        ListIterator<Column> iterator=columnList.listIterator();
        List<Integer> idxs=new ArrayList<>(10);
        List<MemberTreeNode> orgList=filterCancelMergeDataByUnitOrg(currentOrgNode);
        Map<String,String> trueOrgName=getTrueOrgName(orgList,currentOrgNode);
        while(iterator.hasNext()){
            Column column=iterator.next();
            // A non-formula column without a process member stops the build with a message to save
            // the template again.
            if(column.getProcess().p2==null&&!column.hasFormula()){
                throw new KDBizException(ResManager.loadKDString("模板已升级，请先保存底稿模板。",
                        "MultiTabWorkPaperPlugin_4", "fi-bcm-formplugin",new Object[0]));
            }
            if(column.hasFormula()){
                //重置组织id
                Member member = getMemberById(currentOrgNode.getId(),"bcm_entitymembertree",trueOrgName);
                column.setOrg(Pair.onePair(column.getOrg().p1,member));
            }else {
                //是否关联视角
                boolean relaProcess = OrgRelaProcessMembPool.isRelaProcess(column.getProcess().p2.getNumber());
                // Columns that show children by default, without a process link, take the child
                // organizations; when the list is empty the column is removed.
                if (column.isUseDefault()&&column.getDisplayChild()&&!relaProcess) {
                    if(orgList.size()==0){
                        //组织列表为空时移除该列
                        iterator.remove();
                    }else {
                        column.setOrg(Pair.onePair(column.getOrg().p1,getMemberById(orgList.get(0).getId(), "bcm_entitymembertree",trueOrgName)));
                        for (int i = 1; i < orgList.size(); i++) {
                            Column nextColumn = column.copy();
                            // Records the original column index once per copy, e.g. a column at 5
                            // with three organizations adds [5,5].
                            idxs.add(column.getColIndex());
                            nextColumn.setOrg(Pair.onePair(nextColumn.getOrg().p1,getMemberById(orgList.get(i).getId(), "bcm_entitymembertree",trueOrgName)));
                            // ListIterator.add places the copy after the current column, and
                            // next() skips it, so copies are not processed again.
                            iterator.add(nextColumn);
                        }
                    }
                }else if(relaProcess&&!currentOrgNode.isLeaf()&&column.getDisplayChild()){
                    if(orgList.size()==0){
                        //组织列表为空时移除该列
                        iterator.remove();
                    }else {
                        //单棵树 且节点为自己 不需添加number前缀
                        boolean isSelf=orgList.size()==1&&orgList.get(0).getId().equals(currentOrgNode.getId());
                        Member member=getMemberById(orgList.get(0).getId(), "bcm_entitymembertree",trueOrgName);
                        if(!isSelf) {
                            member.setNumber(currentOrgNode.getNumber() + "_" + member.getNumber());
                        }
                        column.setOrg(Pair.onePair(column.getOrg().p1,member));
                        for (int i = 1; i < orgList.size(); i++) {
                            Column nextColumn = column.copy();
                            idxs.add(column.getColIndex());
                            member=getMemberById(orgList.get(i).getId(), "bcm_entitymembertree",trueOrgName);
                            member.setNumber(currentOrgNode.getNumber() + "_" + member.getNumber());
                            nextColumn.setOrg(Pair.onePair(nextColumn.getOrg().p1,member));
                            iterator.add(nextColumn);
                        }
                    }
                }else {
                    Member member = getMemberById(currentOrgNode.getId(),"bcm_entitymembertree",trueOrgName);
                    // Process-linked columns of a child organization show the number as parent,
                    // underscore and current number.
                    if(relaProcess&&currentOrgNode.getParent()!=null){
                        member.setNumber(currentOrgNode.getParent().getNumber()+"_"+currentOrgNode.getNumber());
                    }
                    column.setOrg(Pair.onePair(column.getOrg().p1,member));
                }
            }
        }
        //重置colindex
        for(int i=0;i<columnList.size();i++){
            columnList.get(i).setColIndex(startRow+i);
        }
        // Stores a copy of the indexes because getNeedInsertIndex changes the list itself next.
        changMap.put(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name(), idxs.stream().collect(Collectors.toList()));
        setNewColumnList(columnList);
        Sheet sheet=getSm().getBook().getSheet(0);
        List<Integer> needInsertIndex=getNeedInsertIndex(idxs);
        needInsertIndex.forEach(idx->{
            // Grows the sheet first when the index lies beyond its current columns.
            if(!sheet.ensureMaxCol(idx)){
                sheet.addColumns(idx);
            }
            sheet.insertColumn(idx);
        });
        // Widens every area position by the number of added columns.
        adjustDataRange(false);
        //前台插入新增列
        if(plugin!=null) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
            map.put("data", needInsertIndex);
            map.put("status", true);
            SpreadClientInvoker.invokeInsertCol(plugin.getClientViewProxy(), spreadKey, map);
        }
    }


    /**
     * Adds each entry's position to it, so [5,5] becomes [5,6]; each earlier insertion moves the
     * later ones one column right. The list passed in is changed and returned.
     */
    private List<Integer> getNeedInsertIndex(List<Integer> idxs){
        for(int i=0;i<idxs.size();i++){
            idxs.set(i,idxs.get(i)+i);
        }
        return idxs;
    }

    /**
     * Builds a member from the model tree by id and takes the name valid for the chosen year and
     * period when getTrueOrgName has one for its number.
     */
    private Member getMemberById(long id,String entityNumber, Map<String, String> trueOrgName) {
        IDNumberTreeNode mem = MemberReader.findMemberById(getEntityId("bcm_model").longValue(), entityNumber, Long.valueOf(id));
        Member member=new Member();
        member.setId(mem.getId());
        String number=mem.getNumber();
        member.setNumber(number);
        String name=mem.getName();
        if(!trueOrgName.isEmpty()&&trueOrgName.containsKey(number)){
            name=trueOrgName.get(number);
        }
        member.setName(name);
        member.setDataEntityNumber(entityNumber);
        return member;
    }

    /**
     * Returns the start point of the area with the smallest start row and the end point of the one
     * with the largest end row; areas A3:F5 and A7:F9 give A3 and F9. On equal rows the earlier
     * area wins, and an empty list gives null. It also sets tempRangeModel from the result.
     */
    private Pair<Point, Point> getAreaRange(List<AreaRangeEntry> areas) {
        if (areas.isEmpty()) {
            return null;
        }
        Point startPoint = null;
        Point endPoint = null;
        for (AreaRangeEntry area : areas) {
            String areaRange = area.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint == null || endPoint == null) {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            } else {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            }
        }
        if(startPoint!=null&&endPoint!=null){
            setTempRangeModel(new RangeModel(startPoint.x, endPoint.x, startPoint.y, endPoint.y));
        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * Same rule over the current area positions in sm, which earlier steps may have moved; it sets
     * nothing and returns two nulls when there are no positions.
     */
    private Pair<Point, Point> getAreaRange() {
        // 默认取多维模板整个区域范围
        Point startPoint = null;
        Point endPoint = null;
        for (PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint == null || endPoint == null) {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            } else {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            }
        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * Collects the numbers of the listed organizations plus the current one and gets their names
     * valid in the chosen year and period.
     */
    private Map<String, String> getTrueOrgName(List<MemberTreeNode> orgList,MemberTreeNode currentOrgNode) {
        List<String> list=new ArrayList<>(orgList.size());
        orgList.forEach(memberTreeNode -> list.add(memberTreeNode.getNumber()));
        list.add(currentOrgNode.getNumber());
        return EntityVersioningUtil.getOrgNameByFYAndPeriod(
                getEntityNumber("bcm_model"),list,
                getEntityNumber("bcm_fymembertree"),
                getEntityNumber("bcm_periodmembertree"),
                getEntityId("bcm_scenemembertree"));
    }

    /**
     * Drops organizations whose number the merge-control data maps to false; organizations absent
     * from it stay, and a null result keeps the whole list.
     */
    private List<MemberTreeNode> filterCancelMergeDataByUnitOrg(MemberTreeNode currentOrgNode) {
        List<MemberTreeNode> orgList=getOrgList(currentOrgNode);
        Map<String, Boolean> number = MergeControlHelper.getCancelMergeDataByUnitOrg(
                getEntityId("bcm_model"),
                getEntityId("bcm_scenemembertree"),
                getEntityNumber("bcm_fymembertree"),
                getEntityId("bcm_periodmembertree"),
                currentOrgNode.getId());
        if (number == null) {
            return orgList;
        }
        Iterator<MemberTreeNode> iterator = orgList.iterator();
        while (iterator.hasNext()) {
            MemberTreeNode next = iterator.next();
            if (number.containsKey(next.getNumber()) && !number.get(next.getNumber())) {
                iterator.remove();
            }
        }
        return orgList;
    }

    /**
     * Returns the direct children, or the organization itself when it has none.
     */
    private List<MemberTreeNode> getOrgList(MemberTreeNode currentOrgNode){
        List<MemberTreeNode> orgList=new ArrayList<>();
        if (currentOrgNode.getChildren() != null && !currentOrgNode.getChildren().isEmpty()) {
            orgList.addAll(currentOrgNode.getChildren());
        }else{
            //无下级时取当前组织
            orgList.add(currentOrgNode);
        }
        return orgList;
    }

    public void setOrgDisplayType(DimensionMemberDisplayTypeEnum orgDisplayType) {
        this.orgDisplayType = orgDisplayType;
    }

    public void setRowColDimensionDisplayType(DimensionMemberDisplayTypeEnum rowColDimensionDisplayType) {
        this.rowColDimensionDisplayType = rowColDimensionDisplayType;
    }

    public DimensionMemberDisplayTypeEnum getOrgDisplayType() {
        if(orgDisplayType==null){
            orgDisplayType=DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
        }
        return orgDisplayType;
    }

    public DimensionMemberDisplayTypeEnum getRowColDimensionDisplayType() {
        if(rowColDimensionDisplayType==null){
            rowColDimensionDisplayType=DimensionMemberDisplayTypeEnum.NUMBERANDNAME;
        }
        return rowColDimensionDisplayType;
    }


    /**
     * Creates one entry per template column with its template index and adds the index of every
     * working-paper column with the same number; column A at 4 expanded to 4, 5 and 6 gives (A, 4,
     * [4,5,6]). Both lists carry the debit/credit suffixes, so split columns match too.
     */
    private List<ColIndexInfo>  getColIndexInfos(List<Column> paperColumnList,List<Column> templateColumnList){
        List<ColIndexInfo> indexIfos=new ArrayList<>(templateColumnList.size());
        for (Column column:templateColumnList){
            indexIfos.add(new ColIndexInfo(column.getNumber(),column.getColIndex()));
        }
        for (ColIndexInfo info:indexIfos){
            for(Column column:paperColumnList){
                if(info.getColNumber().equals(column.getNumber())){
                   info.addIndex(column.getColIndex());
                }
            }
        }
        return indexIfos;
    }

    /**
     * Returns the first entry with the given template index, or null when none has it.
     */
    private ColIndexInfo getInfoByTemplateIndex(List<ColIndexInfo> infos,int tempIndex){
        for (ColIndexInfo info:infos){
            if(info.getTemplateIndex()==tempIndex){
                return info;
            }
        }
        return null;
    }


    /**
     * Splits the formula into references of capital letters followed by digits and the text
     * between them, remaps each reference, then joins them again in turn. Rows at or after
     * insertRow move down one. A reference to the current column's own template column uses the
     * current column; other expanded columns use the first copy or, under the condition below, the
     * sum of all copies; other columns stay or move right past the added columns.
     */
    private String getCurrectFormula(List<ColIndexInfo> colIndexInfos, String formula
            ,int nowCol,int insertRow,boolean isColHead) {
        List<String> factors=new ArrayList<>();
        String regex = "[A-Z]+[0-9]+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(formula);
        while (matcher.find()) {
            factors.add(matcher.group());
        }
        // The split gives the text before each reference, with an empty first element when the
        // formula starts with one, and drops a trailing empty element, so a formula that is only
        // "A1" gives no pieces at all.
        String[] symbols = formula.split(regex);
        List<Point> points=new ArrayList<>();
        factors.forEach(e->points.add(ExcelUtils.pos2Point(e)));

        List<String> coordinate=new ArrayList<>();
        RangeModel rangeModel=getTempRangeModel();
        int endCol=rangeModel.getX_end();
        //格子式右移的偏移量
        Pair<Point, Point> pair=getAreaRange();
        points.forEach(e->{
            //获得行索引
            int row=e.y;
            if(e.y>=insertRow){
                row=e.y+1;
            }
            //获得列索引 原公式列
            ColIndexInfo info=getInfoByTemplateIndex(colIndexInfos,e.x);
            StringBuffer buf=new StringBuffer();
            int col;
            if(info==null||info.getPaperIndexs().isEmpty()){
                col=e.x;
                // A column past the template's end moves right by the number of added columns,
                // e.g. end 6 and area end 9 move column 8 to 11.
                if(e.x>endCol){
                    col=e.x+(pair.p2.x-endCol);
                }
            }else{
                if(info.getPaperIndexs().contains(nowCol)){
                    //原公式列中含有当前列，直接使用当前列
                    col=nowCol;
                }else{
                    // In non-header formulas, a reference to a column copied more than once
                    // becomes a parenthesized sum of the same row in every copy when this
                    // condition holds.
                    if(!isColHead&&!formula.contains(e+":")&&!formula.contains(":"+e)&&info.paperIndexs.size()!=1){
                        //如果有单独的单元格 则进行累加处理
                        buf.append("(");
                        for (Integer index:info.getPaperIndexs()){
                            buf.append(ExcelUtils.xy2Pos(index,row)).append("+");
                        }
                        buf=buf.deleteCharAt(buf.lastIndexOf("+"));
                        buf.append(")");
                        col=info.paperIndexs.get(0);
                    }else {
                        // 范围动态不计算
                        col = info.paperIndexs.get(0);
                    }
                }

            }
              if(StringUtils.isEmpty(buf.toString())){
                  buf.append(ExcelUtils.xy2Pos(col,row));
              }
              coordinate.add(buf.toString());
        });
        StringBuilder result=new StringBuilder();
        int i;
        for (i=0;i<factors.size();i++) {
            if(symbols.length!=0) {
                result.append(symbols[i]);
            }
            result.append(coordinate.get(i));
        }
        // Appends the text after the last reference, if any.
        if(symbols.length!=0&&i<symbols.length){
            result.append(symbols[i]);
        }
        return result.toString();
    }


    /**
     * Links a template column number and its template index to the indexes of the working-paper
     * columns made from it.
     */
    static class ColIndexInfo{
        private String colNumber;
        private int templateIndex;
        private List<Integer> paperIndexs;

        ColIndexInfo(String colNumber,int templateIndex){
            this.colNumber=colNumber;
            this.templateIndex=templateIndex;
            this.paperIndexs=new ArrayList<>();
        }

        void addIndex(int paperIndex){
            paperIndexs.add(paperIndex);
        }

        String getColNumber(){
            return this.colNumber;
        }

        List<Integer> getPaperIndexs(){
            return this.paperIndexs;
        }

        int getTemplateIndex(){
            return this.templateIndex;
        }
    }
}
