/*
 * Drives the editor form for a working-paper template: a spreadsheet whose page layout defines
 * data areas, with row-dimension member columns to their left and a header row of data columns
 * above them. The layout dialog returns a new TemplateModel and SpreadManager;
 * fillData2SpreadModel writes the headers and row members into them, and resetSpreadJson, the F7
 * flagging methods and dealLockSysHead bring the client sheet into line with them. Client row,
 * column, value and formula events are checked before they run and mirrored afterwards into the
 * server model. Those handlers keep the area positions, the Base64 column list in the sheet user
 * object column_list and the column-dimension indexes in step. Saving takes two requests:
 * handleSaveEvent validates and asks the client for its JSON, and actionSave builds a report copy
 * and writes the template in one transaction. State lives in the page cache between requests, so
 * most handlers end by calling cacheTemplateModel and cacheSpreadModel.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.UpgradeWorkPaperTemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.template.DefaultDimSettingEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class WorkPaperTemplatePlugin extends AbstractTemplateBasePlugin{

    /**
     * Page-cache key for the JSON list of per-dimension descriptor maps built by getPointEntry;
     * once written it is reused by later calls rather than rebuilt.
     */
    private static final String ALL = "allPoint";
    private static final String GENERAL = "general";
    private static final String COL = "col";
    private static final String ROW = "row";
    private static final String btn_save="btn_save";
    private static final String btn_dimsetting="btn_dimsetting";
    private static final String type="type";
    /**
     * The field name differs from its value: this is the page-cache key for a Base64-serialized
     * map from the current column_list string to the set of header names, used by
     * getCacheHeadNameMap to reject a duplicate header when a column is inserted.
     */
    private static final String colBase64headNameMap="colBase64headNameSet";//存放base64存储的headName
    private static final String INSERT_COMPONENT="insertComponent";
    private static final String INSERT_FORMULA_COL="insertFormulaCol";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String COL_HEADER = "colHeader";
    /**
     * Flags set by the before-listeners when a single edit is rejected, and read then removed by
     * the multi-value and multi-formula after-listeners, so one tip is shown per batch instead of
     * one per cell.
     */
    private static final String CACHE_UPDATE_VALUE_FAIL = "update_value_fail";
    private static final String CACHE_UPDATE_FORMULA_FAIL = "update_formula_fail";
    /**
     * Number prefix for user-defined columns; fillDataToSpread renumbers such columns to this
     * prefix plus their position, keeping any "@" suffix that follows.
     */
    private static final String COL_DEFINED = "col_defined_";
    private static final String INSERT_COMPONENT_FORMULA_COL = "insertComponentFormulaCol";

    /**
     * Page-cache keys for the row and column of the cell whose formula editor showFormula opened,
     * so handleCallBackFormula writes back to that cell even if the selection moved meanwhile.
     */
    private static final String sfr = "sfr";
    private static final String sfc = "sfc";
    /**
     * Row dimensions used by getRowCacheList for a template without areas when the model has a
     * change-type dimension; this is a fixed-size list shared by every caller.
     */
    private static final List<String> rownumbers = Arrays.asList("account", "changetype");

    //放在列面板的维度集合
    private static final Set<String> colnumbers = Sets.newHashSet("entity", "process", "audittrail", "currency");
    /**
     * Localized operation name written to the operation log on the first save of a new template;
     * the next method supplies its status text.
     */
    private static String getOperationSave() {
        return ResManager.loadKDString("新增保存", "WorkPaperTemplatePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "WorkPaperTemplatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        initSpreadListener();
    }
    
    /**
     * Every row or column insert and delete goes through operationCheck before it runs, which can
     * cancel it, and through invokeAddOrRemove after it, which mirrors the change into the server
     * model. The permission-class F7 is restricted to the current model, and a clipboard worksheet
     * option is sent to the client spreadsheet.
     */
    protected void initSpreadListener() {
        // 监听行列操作，提前判断可用性
        this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        // 完成监听
        this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);

        // 权限类过滤
        PermClassEntityHelper.setPermClassFilter((BasedataEdit)getControl("permclass"),getModelId());

        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);
    }
    
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Rejects a typed value in a data-area cell whose row is outside the rows
        // getCanSetFormulDataArea allows. The value is cleared on both server and client, the fail
        // flag is cached for the batch tip, and the event is cancelled so the after-listener below
        // skips the cell.
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, event->{
            Cell cell = (Cell) event.getSource();
            // 判断输入的值是否在数据区内，在数据区内且该行不允许设置公式时不能录入
            String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
            if(SpreadAreaUtil.isInArea(pos,this.getMdDataDomain())) { // 是否在数据区内
                if(! TemplateVerification.getCanSetFormulDataArea(this.getTemplateModel(), this.getSpreadModel()).contains(cell.getRow())) { // 行不在可设置公式的范围内
                    cell.setValue(null);  // 直接将当前值清空即可
                    getPageCache().put(CACHE_UPDATE_VALUE_FAIL,"true"); // 存缓存，为了是后端触发其余值
                    event.setCancel(true); // 阻止动作
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread",
                            Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null))); // 刷新本格值
                }
            }
        });
        
        // 单个录入数值后处理成员，值为空时清除对应单元格的公式
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event->{
            if(!event.isCancel()) {
                Cell cell = (Cell) event.getSource();
                this.handleUpdateValueEvent(cell);
                if(cell.hasFormula()
                        && ((cell.getValue()==null)||StringUtils.isEmpty(cell.getValue().toString()))) { // 粘贴非枚举值清除公式问题
                    cell.setFormula(null); // 同时清除公式
                }
            }
        });
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, event->{
            // The literal key here has the same value as CACHE_UPDATE_VALUE_FAIL; removing it
            // resets the flag so the tip appears once per multi-cell update.
            boolean b=getPageCache().get("update_value_fail")!=null;
            if(b) {
                this.getView().showTipNotification(ResManager.loadKDString("数据区域不能录入数值。",
                        "WorkPaperTemplatePlugin_24", FI_BCM_FORMPLUGIN));
                getPageCache().remove("update_value_fail");
            }
        });

        // The same row rule as for values, applied to formulas: a rejected formula is removed from
        // the server cell and the client cell is sent a null formula before the fail flag is
        // cached for the batch tip below.
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, event-> {
            Cell cell = (Cell) event.getSource();
            String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()); // 判断是否在数据区内
            if(SpreadAreaUtil.isInArea(pos,this.getMdDataDomain())) { // 是否在数据区内
                if(! TemplateVerification.getCanSetFormulDataArea(this.getTemplateModel(), this.getSpreadModel()).contains(cell.getRow())) { // 行不在可设置公式的范围内
                    event.setCancel(true);
                    cell.setFormula(null);
                    SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "template_spread",
                            Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null))); // 刷新本格值
                    getPageCache().put(CACHE_UPDATE_FORMULA_FAIL,"true");
                }
            }
        });
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, event->{
            boolean b=getPageCache().get(CACHE_UPDATE_FORMULA_FAIL)!=null;
            if(b) {
                this.getView().showTipNotification(ResManager.loadKDString("底稿模板有效数据区域内的单元格不能录入公式。",
                        "WorkPaperTemplatePlugin_32", FI_BCM_FORMPLUGIN));
                getPageCache().remove(CACHE_UPDATE_FORMULA_FAIL);
            }
        });
    }

    /**
     * Collects the range string of each area known to the spread's area manager; with no areas the
     * list is empty, which is what the update listeners test cells against.
     */
    private List<String> getMdDataDomain(){
        Set<PositionInfo> infos = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        List<String> areaRangs = new ArrayList<>(infos.size());
        if(infos!=null && !infos.isEmpty()) {
            infos.forEach(e-> areaRangs.add(e.getAreaRange()));
            return areaRangs;
        }else {
            return areaRangs;
        }
    }

    /**
     * Acts only on cells that isF7Cell places in a row-dimension column. Existing members are
     * cleared first, then the dimension is found by number and the member whose name or number
     * equals the text, both within this model. On success the client shows the member name, so
     * typing a number displays the name. On failure the value is blanked on client and server.
     */
    private void handleUpdateValueEvent(Cell cell) {
        String input = cell.getValue()==null?"":cell.getValue().toString();
        Pair<Boolean, String> f7AndDimInfo = this.isF7Cell(cell);
        if(! f7AndDimInfo.p1) {
            return;
        }
        cell.clearMembersOfUserObject();
        String dimNum = f7AndDimInfo.p2;
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // Filters are passed as suppliers and built inside buildDimMemberGroup; the member filter
        // matches the input against name or number.
        boolean isValidate = this.buildDimMemberGroup(
                ()-> new QFilter("number", "=", dimNum).and(this.getQFilterByModelID()),
                ()-> new QFilter("name", "=", input).or(new QFilter("number", "=", input)).and(this.getQFilterByModelID()),
                entity, cell);
        if(! isValidate) { // 判断无效录入需要清除值
            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null))); // 刷新作用区内的值
            cell.setValue(null);	// 防止录入非成员名称
        }else {
            // buildDimMemberGroup added exactly one member when it returned true, so get(0) holds
            // the member just resolved.
            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                    cell.getMemberFromUserObject().get(0).getName())));
        }
    }

    /**
     * Computes one band covering all areas: the topmost start row, the lowest end row, and the
     * start column of the first area visited. The F7 zone is the rowDimSize columns just left of
     * that start column. Example: start column 6 with two row dimensions gives firstCol 4; a cell
     * in column 4 maps to row dimension 0 and column 5 to row dimension 1, while column 6 is data
     * and returns false.
     */
    private Pair<Boolean, String> isF7Cell(Cell cell){
        // 第一步：当前格是否是在单元格范围内
        Set<PositionInfo> infos = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        Recorder<Integer> startRow = new Recorder<>(-1);
        Recorder<Integer> endRow = new Recorder<>(-1);
        Recorder<Integer> startCol = new Recorder<>(-1);

        infos.forEach(e->{
            String area = e.getAreaRange();
            RangeModel range = new RangeModel(area);
            // The -1 sentinel makes the first area visited set every recorder.
            if(startRow.getRecord()>range.getY_start() || startRow.getRecord()<0) // 取y最小值，即最顶行
                startRow.setRecord(range.getY_start());
            if(endRow.getRecord()<range.getY_end()) // 取y最大值，即最后一行
                endRow.setRecord(range.getY_end());
            if(startCol.getRecord()<0 ) // 取第一个区域的起始列
                startCol.setRecord(range.getX_start());
        });
        // No areas were visited, so no cell can be a row-dimension cell.
        if(startCol.getRecord()==-1) {
            return Pair.onePair(false, null);
        }
        TemplateModel templateModel = this.getTemplateModel();
        // Only the first area entry's row dimensions are used, for every area.
        int rowDimSize = templateModel.getAreaRangeEntries().get(0).getRowDimEntries().size();
        int firstCol = startCol.getRecord()-rowDimSize;
        boolean isF7 = cell.getRow()<=endRow.getRecord() && cell.getRow()>=startRow.getRecord()
                && (cell.getCol()<startCol.getRecord()) && (cell.getCol()>=firstCol);
        if (!isF7) {
            return Pair.onePair(false, null);
        }
        // 第二步：判断列索引与真实索引中的关联关系
        String dimNum = templateModel.getAreaRangeEntries().get(0).getRowDimEntries()
                .get(cell.getCol()-firstCol).getDimension().getNumber();

        return Pair.onePair(true, dimNum);
    }

    /**
     * Loads the dimension, then members of entityNum for that dimension id that do not have the
     * shared storage type. Only a single match is accepted: if no member matches, or two do (one
     * member's name equal to another's number), the input is treated as invalid and the cell's
     * members are cleared.
     */
    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter, String entityNum, Cell cell) {
        boolean isValidate = true;
        //找到维度
        DynamicObject dimDyna = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
        //找到对应的成员
        DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
                new QFilter[]{membFilter.get().and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())),
                        new QFilter("dimension.id", "=", dimDyna.get("id"))});

        if(membDyna!=null && membDyna.length==1) {
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna);
            IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
            cell.addDim2UserObject(memb);
        }else {
            isValidate=false;
            cell.clearMembersOfUserObject(); // 录入不是枚举中的值时，需要清空之前设置的维度成员
        }

        return isValidate;
    }

    /**
     * Templates flagged as old are upgraded, then reloaded from bcm_templateentity into a fresh
     * TemplateModel. After a successful upgrade the report data must be non-empty or a
     * KDBizException is thrown. The spread is then rebuilt from that data, both models are
     * re-cached, the client gets the spread JSON, the selection goes to the first cell, F7 cells
     * and the context menu are set, and the sheet type is cached.
     */
    @Override
    public TemplateModel getTemplateModel() {
        if(super.getTemplateModel().isOldTemplate()){
            boolean isSuccess = WorkPaperUpdataService.updateWorkPaperTemplate(template);
            template = ModelDataProvider.getTemplateModel(template.getId()); //需要重新赋值
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(template.getId(), "bcm_templateentity");
            template = new TemplateModel();
            template.loadDynaObj2Model(templateDy); // 加载模板Model
            if(isSuccess){
                if(StringUtils.isEmpty(template.getRptData())){
                    throw new KDBizException(ResManager.loadKDString("数据已损坏。",
                            "WorkPaperTemplatePlugin_4", FI_BCM_FORMPLUGIN));
                }
                // The spread is rebuilt from the report data (rptData), not from the editing data.
                SpreadManager spreadManager= JsonSerializerUtil.toSpreadManager(template.getRptData());
                this.cacheSpreadModel(spreadManager);
                this.cacheTemplateModel(template);
                SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", template.getSpreadJson()); // 设置映射表到前端
                this.setSelectCell(0,0,1,1);
                setF7TypeCellOnSpreadJS(spreadManager,template);
                setViewSpreadJs();
                // The sheet's type user object is the column-header component type; openFormPage,
                // insertComponent and insertFormulaCol pass it on from the page cache.
                this.getPageCache().put(type,(String) spreadManager.getBook().getSheet(0).getUserObject(type));
            }
        }
        return template;
    }

    /**
     * Two branches. With no areas (a new template), the catalog comes from the custom parameter,
     * dimension defaults are filled in, the type is EASY and isnew is true. Otherwise a read-only
     * tip may show, resetCellStyle rebuilds row members if they are missing, and the data unit and
     * type are read from sheet 0. Both paths then fill the form fields, record savednum, register
     * the formula, push JSON, render row dimensions, lock the header row and add move items.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TemplateModel template = this.getTemplateModel();
        SpreadManager spreadManager = this.getSpreadModel(); // 不能把model中转json直接赋值
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        if(areas.isEmpty()) {
            // A null catalog record makes setCatalog2Model leave the template catalog null instead
            // of building a TemplateCatalog.
            Predicate<Object> p = t -> t == null;
            setCatalog2Model(p, template);
            initTemplate(template);
            this.cacheTemplateModel();
            this.getPageCache().put(type, WorkPaperEnum.EASY.getNumber());
            this.getPageCache().put("isnew", "true");
        }else {
            if (this.getFormCustomParam("read") != null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。",
                        "WorkPaperTemplatePlugin_5", FI_BCM_FORMPLUGIN));
            }
            Sheet sheet = spreadManager.getBook().getSheet(0);
            resetCellStyle(template, spreadManager, (String)sheet.getUserObject(type));
            getTemplateModel().setDataUnit(sheet.getUserObject("dataunit").toString());
            this.getPageCache().put(type, (String)sheet.getUserObject(type));
            this.getPageCache().put("isnew", "false");
        }
        this.getModel().setValue("number", template.getNumber());
        // savednum is the number as last loaded or saved; handleSaveEvent runs its duplicate query
        // only when the form number differs from it.
        this.getPageCache().put("savednum",template.getNumber());
        this.getModel().setValue("name", template.getName());
        this.getModel().setValue("permclass", template.getPermClass());
        this.getModel().setValue("dataunit",Integer.parseInt(template.getDataUnit()));
        this.getModel().setValue("description", template.getDescription());
        this.cacheTemplateModel();

        // Prefers the stored client JSON and falls back to serializing the server book when the
        // template has none.
        String json = template.getSpreadJson() != null ? template.getSpreadJson() : spreadManager.getBook().toJSon();
        // Formula registration failures are only logged, so a failure there does not stop the rest
        // of the page set-up.
        try{ // 注册公式可能出现异常，只记录日志
            this.registerFormula();
        }catch (Exception ex){
            log.error("table template register formula error:" + ex.getMessage());
        }

        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), "template_spread",json);
        // 显示行维度
        this.buildRowData(template,spreadManager);
        // Cached after buildRowData because that method rewrites cell values in the spread model.
        this.cacheSpreadModel();

        this.dealLockSysHead(true);

        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // The item ids moveForwards and moveBackwards match the public methods of the same names
        // below, and the items appear on the column-header menu.
        spreadEasyInvoker.addContextMenuItem("moveForwards", ResManager.loadKDString("左移", "WorkPaperTemplatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), new String[]{COL_HEADER});
        spreadEasyInvoker.addContextMenuItem("moveBackwards", ResManager.loadKDString("右移", "WorkPaperTemplatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]), new String[]{COL_HEADER});

        if(!areas.isEmpty()) // 模板页面如果没有布局，打开时就不设置前端展示及右键菜单
            this.setViewSpreadJs();
        registSpreadShortcutKey();
    }

    @Override
    protected void registSpreadShortcutKey() {
        // Registers a shortcut on the letter U whose action name upgradeWpHistoryData matches the
        // public method below.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "upgradeWpHistoryData", "U", true, true, true); // 注册历史数据升级快捷键
    }

    /**
     * Runs the working-paper template upgrade for the current model id, then reports success.
     */
    public void upgradeWpHistoryData(){
        UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(this.getModelId());
        this.getView().showSuccessNotification(ResManager.loadKDString("工作底稿历史数据升级成功。",
                "WorkPaperTemplatePlugin_8", FI_BCM_FORMPLUGIN));
    }

    /**
     * Locks or unlocks the header row across the row-dimension columns and the data columns.
     * Example: start point x=5, y=4, end point x=9, two row dimensions gives c=3, so row 3 is
     * locked from column 3 for 9-3+1=7 columns. Without layout data, or when no points are found,
     * it does nothing.
     */
    private void dealLockSysHead(boolean isLock){
        MultiAreaPositionsManager areaManager = this.getSpreadModel().getAreaManager();
        List<AreaRangeEntry> areaRangeEntries = this.getTemplateModel().getAreaRangeEntries();
        if(areaManager==null || areaManager.getPostionInfoSet()==null ||
                areaRangeEntries==null || areaRangeEntries.isEmpty()){
            return;
        }
        int rowDimSize = areaRangeEntries.get(0).getRowDimEntries().size();
        Pair<Point, Point> pair = getAreaRange(areaManager.getPostionInfoSet());
        Point startPoint = pair.p1,endPoint = pair.p2;
        if(startPoint==null || endPoint==null){
            return;
        }

        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        int c=startPoint.x-rowDimSize;
        if(isLock){
            // The row passed is startPoint.y-1, the same header-row index resetSpreadJson clears
            // and fills.
            easyInvoker.lockCell(startPoint.y-1,c,1,endPoint.x-c+1);
        }else {
            easyInvoker.unlockCell(startPoint.y-1,c,1,endPoint.x-c+1);
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if(btn_save.equals(key)){
            // The function-permission check runs before save and is told whether the form was
            // opened with the read parameter.
            QueryAnalysisPermHelper.checkModelFunctionPerm(getModelId(),this.getBizAppId(), "bcm_paperlist", this.getFormCustomParam("read") != null); // 权限判断
            this.handleSaveEvent();
        }else if(btn_dimsetting.equals(key)){
            this.openFormPage();
        }else if(key.matches("btn_name|btn_number|btn_numname")){
            this.getModel().setValue("showtype", key);
            this.changeDisplay();
            cacheSpreadModel();
        }else if("bar_info".equals(key)){ // 基本信息

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templateentity");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            TemplateModel templateModel = this.getTemplateModel();
            // Looks for another template in the same group (id differs, group equal); "exist" is
            // passed as true when there is none.
            QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
            QFilter filter = new QFilter("group", "=", templateModel.getGroup());
            QFilter[] filters = {filter2, filter};
            boolean flag = QueryServiceHelper.exists("bcm_templateentity", filters);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("exist", !flag);
            formShowParameter.setCaption(ResManager.loadKDString("基本信息", "WorkPaperTemplatePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
            formShowParameter.setCustomParam("templatetype", TemplateCatalogEnum.MERGE_WP.getNumber());
            // The dialog's result comes back to closedCallBack as callBack4BaseSetting, which
            // replaces the cached template and refills the form fields.
            CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4BaseSetting");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }else if("btn_newrptinfo".equals(key)){
            this.showFormula();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // "confirm" opens the layout dialog. "save_comfirm" comes from beforeClosed: Yes saves
        // with close_window set so actionSave closes the view after success; No sets the flag so
        // the next beforeClosed lets the close through.
        if(event.getCallBackId().equals("confirm")){// 维度设置
            if (Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                this.openFormPage();
            }
        }else if(event.getCallBackId().equals("save_comfirm")){// 关闭底稿时提示保存
            if(Objects.equal(event.getResult(), MessageBoxResult.Yes)){
                QueryAnalysisPermHelper.checkModelFunctionPerm(getModelId(),this.getBizAppId(), "bcm_paperlist", this.getFormCustomParam("read") != null); // 权限判断
                this.cacheTrueOrFalseFlag("close_window", true); //标记在保存成功后需要关闭页面
                this.handleSaveEvent();
            }else{
                this.cacheTrueOrFalseFlag("close_window", true);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With unsaved changes and no close_window flag the close is cancelled and a save prompt
        // is shown; the flag is what stops the prompt from reappearing when the view closes after
        // the answer.
        if(this.getSpreadModel().hasModified(false) && !this.isTrueFlagInCache("close_window")){
            this.getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？",
                    "WorkPaperTemplatePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        }else{
            super.beforeClosed(e);
        }
    }

    /**
     * The close flag is read and reset first, so any validation failure leaves it false, and it is
     * restored only just before the client round trip. The checks run in order: number, name,
     * duplicate number among MSN templates of the model (only when changed), enabled status, and
     * existing layout. Then the client is asked for its JSON, which returns through invokeAction
     * to actionSave.
     */
    private void handleSaveEvent(){
        boolean closeAfterSave = this.isTrueFlagInCache("close_window");
        this.cacheTrueOrFalseFlag("close_window", false);
        if(StringUtils.isEmpty((String) this.getModel().getValue("number"))){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入编码。",
                    "WorkPaperTemplatePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        String name = (String)this.getModel().getValue("name");
        if(StringUtils.isEmpty(name)){
            this.getView().showTipNotification(ResManager.loadKDString("请先输入名称。",
                    "WorkPaperTemplatePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // The duplicate query runs only when the form number differs from savednum; actionSave
        // checks again with a group filter.
        if(this.getPageCache().get("savednum")!=null &&
                !(this.getModel().getValue("number").toString().equals(this.getPageCache().get("savednum")))){
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and("number", "=", this.getModel().getValue("number").toString());
            qFilter.and("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType()));
            if(QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{qFilter})){
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在。",
                        "WorkPaperTemplatePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }

        if(this.checkStatus()){
            this.getView().showTipNotification(ResManager.loadKDString("已启用的工作底稿模板，只能查看，不允许编辑。",
                    "WorkPaperTemplatePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        if(this.checkExistArea()){
            Map<String, String> params = new HashMap<>(); // spread 给前台传参
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSave"); // 回调函数
            this.cacheTrueOrFalseFlag("close_window", closeAfterSave);
            // The save continues in actionSave once the client returns its spread JSON.
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params); // 前台向后台返回数据
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请先进行页面布局。",
                    "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * A stored status of "1" blocks the save with the enabled-template tip. Otherwise the model
     * status is set to "0" and the model re-cached, so actionSave writes that status.
     */
    private boolean checkStatus(){
        Long templateId = this.getTemplateModel().getId();
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(templateId);
        if(templateStatus.get(templateId)!=null && "1".equals(templateStatus.get(templateId).getString("status"))){
            return true;
        }else{
            this.getTemplateModel().setStatus("0");
            this.cacheTemplateModel(this.getTemplateModel());
        }
        return false;
    }

    private boolean checkExistArea(){
        TemplateModel model = this.getTemplateModel();
        return !model.getAreaRangeEntries().isEmpty();
    }

    /**
     * Receives the client JSON asked for in handleSaveEvent. It copies the form fields into the
     * template, runs beforeSaveTemplate, and stores data unit and show type on the sheet. It
     * serializes the editing spread as data, builds the final report on a copy as rptData, and
     * rejects a number already used by another group's MSN template. Otherwise it scans members,
     * writes the record in one transaction, clears modified flags, writes logs and re-caches.
     */
    public void actionSave(String spreadJson) {
        TemplateModel template = this.getTemplateModel();
        this.getEffectiveSheet().setSheetName(template.getName());
        template.setIsOldTemplate(false);
        template.setIsOnlyRead(true);
        template.setNumber((String) this.getModel().getValue("number"));
        template.setName((String) this.getModel().getValue("name"));
        template.setDescription((String) this.getModel().getValue("description")); // 加入描述
        template.setPermClass(this.getModel().getValue("permclass"));
        Object dataUnit = this.getModel().getValue("dataunit");
        spreadJson = this.beforeSaveTemplate(spreadJson, true, new ArrayList<>(16));

        // A null data unit is stored as 0; otherwise the form value must parse as an integer.
        this.getEffectiveSheet().putUserObject("dataunit", dataUnit==null?0: Integer.parseInt(dataUnit.toString())); // 存数值单位

        String showType = this.getShowType();
        // The show type is stored with a row marker, for example btn_numname becomes
        // btn_row_numname; getShowType reverses this when the field is empty.
        this.getEffectiveSheet().putUserObject("wb_showType", showType.replace("btn_", "btn_row_"));
        template.setModifierId(this.getUserId());
        template.setModifyTime(getCurrentSysTime());
        // An empty client JSON keeps the spread JSON already on the template.
        if(StringUtils.isNotEmpty(spreadJson))
            template.setSpreadJson(spreadJson);
        template.setData(this.getSpreadModelSerial()); // 设置原spread
        // The report is built on a copy so the builder's changes do not reach the spread being
        // edited, which is serialized above as the editing data.
        SpreadManager spreadCopy = this.getCopyOfSpread();

        template.setRptSpreadJson(TempFormulaUtil.removeAccFormula(spreadCopy,template.getSpreadJson())); //copy之前去除类似余额代码的取值公式
        FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
        builder.doBuildReport(true, false);
        template.setRptData(this.getSpreadModelSerial(spreadCopy));
        QFilter filter = new QFilter("model", "=", template.getModelId());
        filter.and("number", "=", template.getNumber());
        // Templates in the same group are excluded, so only another group holding this number
        // counts as a duplicate.
        filter.and("group", "!=", template.getGroup());
        filter.and("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType()));// 同一体系下底稿编码不能重复
        QFilter permClassFilter = new QFilter("model","=",template.getModelId());
        permClassFilter = permClassFilter.and(new QFilter("entityname","=","bcm_templateentity"));
        permClassFilter.and(new QFilter("entityid","=",template.getId()));
        // The permission class stored before this save is read now, so the permission log below
        // can compare the old value with the new one.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id,permclass.number", new QFilter[]{permClassFilter});// 获取原始对象
        if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[]{filter})) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("同一体系下已经存在编码为%s的模板!",
                    "WorkPaperTemplatePlugin_17", FI_BCM_FORMPLUGIN), template.getNumber()));
            this.cacheTrueOrFalseFlag("close_window", false);
        }else {
            template.setTemplateType(TemplateTypeEnum.MSN.getType());
            this.ScanSpreadMemberFill2TemplateModel(spreadCopy); // 扫描spreadmanager的成员，填充到template
            DynamicObject t = template.genDynamicObject(); // 添加状态
            // A template without status is saved with '0'.
            t.set("status", template.getStatus()==null?'0':template.getStatus().getStatuValue());
            TemplateServiceHelper.cacheTemplateWholeModel(template);
            // The record is deleted and written again by primary key inside one transaction; any
            // Throwable marks rollback and is rethrown, so a failed save does not leave the record
            // deleted.
            try(TXHandle tx = TX.required("bcm_template_save")){
                try {
                    BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                    BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
                    PermClassEntityHelper.savePermClass(t);
                }catch (Throwable e){
                    tx.markRollback();
                    throw e;
                }
            }
            // Clearing the changed marks makes beforeClosed's hasModified check see no changes
            // after a successful save.
            SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);  // 保存成功后将所有单元格的'更改'标识都清空
            // isnew is "true" only after afterCreateNewData opened a template without areas, so
            // the operation log is written once, on that template's first save.
            if("true".equals(this.getPageCache().get("isnew"))){ // 创建以后第一次保存才写入操作记录
                this.getPageCache().put("isnew", "false");
                this.writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), getOperationStstusSuccess()); // 操作记录写入
            }
            String bizAppId = "cm";
            DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(), (DynamicObject) template.getPermClass(), dynamicObject, DataPermLogMultiLangEnum.DistributeObject_WORK_PAPER_TEMPLATE, log, bizAppId);//记录授权日志
            this.cacheTemplateModel();
            this.cacheSpreadModel();
            this.getPageCache().put("savednum",(String)this.getModel().getValue("number"));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "WorkPaperTemplatePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
            // close_window was restored by handleSaveEvent when the save came from the close
            // prompt.
            if(this.isTrueFlagInCache("close_window"))
                this.getView().close();
        }
    }

    /**
     * Runs TemplateScanMemberService over the cached spread and template model, filling the
     * template with the members it finds in the sheet.
     */
    private void ScanSpreadMemberFill2TemplateModel(SpreadManager spreadCopy){
        TemplateScanMemberService service = new TemplateScanMemberService(this.getSpreadModel(), this.getTemplateModel());
        service.scan();
    }
    /**
     * First step of opening the layout dialog: the client returns its spread JSON through
     * invokeAction to actionGetSpreadJson.
     */
    public void openFormPage() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionGetSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "template_spread", params);
    }

    /**
     * Opens bcm_paper_pagesetting as a modal with the serialized template (its spread JSON and
     * report JSON both set to the client JSON), the raw column_list string, the column-header type
     * and the selection start. The result returns to closedCallBack as callBack4DimSetting.
     */
    public void actionGetSpreadJson(String spreadJson) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_paper_pagesetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("页面布局", "WorkPaperTemplatePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
        if (StringUtils.isNotEmpty(spreadJson))
            this.getTemplateModel().setSpreadJson(spreadJson);
        this.getTemplateModel().setRptSpreadJson(getTemplateModel().getSpreadJson());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam("columns", this.getSpreadModel().getBook().getSheet(0).getUserObject("column_list"));
        formShowParameter.setCustomParam(type, this.getPageCache().get(type));
        formShowParameter.setCustomParam("startrow", getSelectorStartRow());
        formShowParameter.setCustomParam("startcol", getSelectorStartCol());
        CloseCallBack callBack = new CloseCallBack(this, "callBack4DimSetting");
        formShowParameter.setCloseCallBack(callBack);// 设置页面关闭回调
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据当前页面布局映射的选区，以及最大行配置 扩展行列数
     */
    private void autoMaxRowOrCol(TemplateModel template) {
        // Compares the bottom-right point of the areas with the row and column counts in the
        // spread JSON. Example: rowCount 50 and end y 59 appends 59+1-50=10 rows after index 49;
        // columnCount 40 and end x 44 appends 5 columns when columnCount is at most 52.
        Pair<Point, Point> areaRange = getAreaRange(template);
        Sheet sheet = this.getEffectiveSheet();
        // Because 2000>52, this returns whenever the max row count exceeds 2000. Column growth
        // below tests the column count against 52.
        if(areaRange==null || areaRange.p2==null || (sheet.getMaxRowCount()>2000 && sheet.getMaxRowCount()>52)) {
            return; // 最大范围
        }
        // The spread JSON is stored compressed; only the first entry under sheets is read for its
        // counts.
        JSONObject object = JSONObject.parseObject(JsonSerializerUtil.uncompress(template.getSpreadJson()));
        JSONObject sheets = (JSONObject) object.get("sheets");
        JSONObject sheetObj = (JSONObject)sheets.values().iterator().next();
        int maxRow = sheetObj.getInteger("rowCount");
        int maxCol = sheetObj.getInteger("columnCount");
        // Row growth also needs the server sheet's max row count to be at most 2000.
        if(areaRange.p2.y+1 > maxRow && sheet.getMaxRowCount()<=2000) { // 行数扩展
            SpreadClientInvoker.appendRows(this.getClientViewProxy(), "template_spread", maxRow-1, areaRange.p2.y+1 - maxRow);
        }

        if(areaRange.p2.x+1 > maxCol && maxCol<=52) { // 列数扩展
            LinkedHashMap<String, Object> count=new LinkedHashMap<>(16);
            count.put("count",areaRange.p2.x+1 - maxCol);
            SpreadClientInvoker.invokeAppendCols(this.getClientViewProxy(), "template_spread", count);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        switch (actionId){
            case "callBack4DimSetting":
                if(closedCallBackEvent.getReturnData() != null){
                    // The layout dialog returns a serialized Tuple: the new TemplateModel, the new
                    // spread JSON and the column-header type.
                    Tuple<TemplateModel,String,String> pair = (Tuple<TemplateModel,String,String>) ObjectSerialUtil.deSerializedBytes((String)closedCallBackEvent.getReturnData());
                    TemplateModel template = pair.p1;
                    SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(pair.p2);
                    String type = pair.p3;
                    // Order matters here: the new spread is filled first, while unlocking, formula
                    // clearing and F7 clearing act on the still-cached old layout. resetSpreadJson
                    // then compares the old cached areas with the new spread. Only after that are
                    // the new models cached, and locking and F7 flags applied to the new layout.
                    fillData2SpreadModel(template,spreadManager, type);
                    spreadManager.getBook().getSheet(0).setSheetName(template.getName());
                    dealLockSysHead(false);
                    this.clearFormula();
                    this.clearF7TypeCellOnSpreadJS();

                    this.autoMaxRowOrCol(template);

                    this.resetSpreadJson(spreadManager);// 页面布局存在变化时，清除旧布局区域的值
                    this.buildRowData(template, spreadManager);
                    this.cacheTemplateModel(template);
                    this.cacheSpreadModel(spreadManager);
                    // Drops the references to the old template and spread objects after the new
                    // ones were cached just above, so the old objects are not reused.
                    this.template = null;
                    spread = null;
                    // Removes the cached row-dimension list so getRowCacheList reads the new
                    // layout's row dimensions.
                    this.getPageCache().remove("row");
                    setF7TypeCellOnSpreadJS(spreadManager,template);
                    dealLockSysHead(true);
                    setViewSpreadJs();
                    this.getPageCache().put(WorkPaperTemplatePlugin.type, type);
                }
                break;
            case "cellF7":
                this.handleCellF7ReturnValues(closedCallBackEvent);
                // handleCellF7ReturnValues changes cells in the spread model, so the spread is
                // re-cached.
                this.cacheSpreadModel();
                break;
            case INSERT_COMPONENT_FORMULA_COL:
                this.fillBackSheet(closedCallBackEvent);
                break;
            case "callBack4BaseSetting":
                // Replaces the template with the one edited in the base-info dialog, then copies
                // its fields back into the form.
                this.cacheReturnTemplateSerial(closedCallBackEvent);
                this.getModel().setValue("number", this.getTemplateModel().getNumber());
                this.getModel().setValue("name", this.getTemplateModel().getName());
                this.getModel().setValue("permclass", this.getTemplateModel().getPermClass());
                this.getModel().setValue("dataunit",Integer.parseInt(this.getTemplateModel().getDataUnit()));
                this.getModel().setValue("description", this.getTemplateModel().getDescription()); // 加入描述
                break;
            case "setFormula":
                if(closedCallBackEvent.getReturnData()!=null)
                    this.handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
                break;
            default:
                break;
        }
    }
    /**
     * 页面布局变化时 刷新Spread
     * 两种情况 行变化 和 列变化
     */
    private void resetSpreadJson(SpreadManager spreadManager) {
        //1.找到老的 最大行 ，最大列 startcol   startrow
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        List<Map<String, Object>> cellValues =new ArrayList<>(16);
        AtomicReference<Integer> oldLastRow=new AtomicReference<>();
        AtomicReference<Integer> oldStartCol=new AtomicReference<>();
        AtomicReference<Integer> oldStartRow=new AtomicReference<>();
        if(!postionInfoSet.isEmpty()) {
        	// Width of the row-dimension block to clear, taken from the first area entry of the
        	// still-cached old template.
        	int size=this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
            postionInfoSet.forEach(positionInfo -> {
                String startRange = positionInfo.getAreaRange().split(":")[0];
                String endRange = positionInfo.getAreaRange().split(":")[1];
                Point startPoint = ExcelUtils.pos2Point(startRange);
                Point endPoint = ExcelUtils.pos2Point(endRange);
                for (int i = startPoint.x; i <= endPoint.x; i++) {
                    Map<String, Object> e = new HashMap<>(10);
                    e.put("r", startPoint.y - 1);
                    e.put("c", i);
                    e.put("v", null);
                    cellValues.add(e);
                }

                //清除旧布局行维度区域的值
                for (int i = startPoint.x-size; i < startPoint.x; i++) {
                    for (int j = startPoint.y-1; j <=endPoint.y; j++) {
                        Map<String, Object> e = new HashMap<>(10);
                        e.put("r", j);
                        e.put("c", i);
                        e.put("v", null);
                        cellValues.add(e);
                    }
                }

                // Tracks the smallest start row over the old areas.
                if(oldStartRow.get()==null||oldStartRow.get()>startPoint.y){
                    oldStartRow.set(startPoint.y);
                }

                // Set once, from the first area visited, to the larger of its start and end
                // column.
                if(oldStartCol.get()==null){
                    oldStartCol.set(Math.max(endPoint.x, startPoint.x));
                }

                // Tracks the largest bottom row over the old areas.
                int lastRow = endPoint.y > startPoint.y ? endPoint.y : startPoint.y;//谁大取谁
                if(oldLastRow.get()==null || oldLastRow.get()<lastRow){
                    oldLastRow.set(lastRow);
                }
            });
        }

        //2.找到新的 最大行 ，最大列 startcol   startrow
        AtomicReference<Integer> newLastRow=new AtomicReference<>();
        AtomicReference<Integer> newStartCol=new AtomicReference<>();
        AtomicReference<Integer>  newStartRow=new AtomicReference<>();

        postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        if(!postionInfoSet.isEmpty()) {
            postionInfoSet.forEach(positionInfo -> {
                String startRange = positionInfo.getAreaRange().split(":")[0];
                String endRange = positionInfo.getAreaRange().split(":")[1];
                Point startPoint = ExcelUtils.pos2Point(startRange);
                Point endPoint = ExcelUtils.pos2Point(endRange);
                for (int i = startPoint.x; i <= endPoint.x; i++) {
                    Map<String, Object> e = new HashMap<>(10);
                    e.put("r", startPoint.y - 1);
                    e.put("c", i);
                    // New header values come from the new spread's header row, which
                    // fillData2SpreadModel has already filled.
                    e.put("v",spreadManager.getBook().getSheet(0).getCell(startPoint.y - 1, i).getValue());
                    cellValues.add(e);
                }

                if(newStartRow.get()==null||newStartRow.get()>startPoint.y){
                    newStartRow.set(startPoint.y);
                }

                if(newStartCol.get()==null){
                    newStartCol.set(endPoint.x);
                }

                int lastRow = endPoint.y > startPoint.y ? endPoint.y : startPoint.y;
                if(newLastRow.get()==null || newLastRow.get()<lastRow){
                    newLastRow.set(lastRow);
                }
            });
        }
        //3.老的新的 对比 插入或删除行
        boolean isAdd = false;//记录增加还是删除
        // Example: old last row 20 and new 25 inserts 5 rows at index 20 toward the bottom; old 25
        // and new 20 deletes 5 rows from index 21.
        if(oldLastRow.get()!=null && newLastRow.get()!=null && oldLastRow.get()-newLastRow.get()!=0){//行有变化
            Map<String, Integer> map = new HashMap<>(10);
            isAdd = oldLastRow.get()<newLastRow.get();
            map.put("index", isAdd?oldLastRow.get():(newLastRow.get()+1));//插入行是对应老的，删除行是对应新的
            map.put("count", Math.abs(oldLastRow.get()-newLastRow.get()));//行数
            frontRowOrColOperation(map, isAdd, true);
         }

        //4.老的新的 对比 插入或删除列
        if(oldStartCol.get()!=null && newStartCol.get()!=null && oldStartCol.get()-newStartCol.get()!=0){//列有变化
            Map<String, Integer> map = new HashMap<>(10);
            isAdd = oldStartCol.get()<newStartCol.get();
            map.put("index", isAdd?oldStartCol.get():(newStartCol.get()+1));
            map.put("count", Math.abs(oldStartCol.get()-newStartCol.get()));
            frontRowOrColOperation(map, isAdd, false);

            // When columns were added and the top start row moved, the cell at the old header row
            // and new end column is also queued to be cleared.
            if(isAdd && oldStartRow.get()-newStartRow.get()!=0){//列增加且起始行有变化时
                Map<String, Object> e = new HashMap<>(10);
                e.put("r", oldStartRow.get()-1);
                e.put("c", newStartCol.get());
                e.put("v", null);
                cellValues.add(e);
            }
        }
        //5.刷前端
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", cellValues);
    }

    /**
     * Builds the client payload data: [{index, count}]. Inserts add a direction, bottom for rows
     * and after for columns; deletes send no direction.
     */
    private void frontRowOrColOperation(Map map, boolean isAdd, boolean isRow) {
        LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(10);
        //插入 从老的下面删除 从新的上面
        linkedHashMap.put("data", Collections.singletonList(map));
        if(isAdd){//操作增加行或者列
            if(isRow){
                linkedHashMap.put("dir", "bottom");
                SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "template_spread", linkedHashMap);
            }else{
                linkedHashMap.put("dir", "after");
                SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "template_spread", linkedHashMap);
            }
        }else{//操作删除行或者列
            if(isRow){
                SpreadClientInvoker.invokeDelRow(this.getClientViewProxy(), "template_spread", linkedHashMap);
            }else{
                SpreadClientInvoker.invokeDelCol(this.getClientViewProxy(), "template_spread", linkedHashMap);
            }
        }
    }

    /**
     * A null return, or a null deserialized template, leaves the cached template unchanged.
     */
    private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
        if(closedCallBackEvent.getReturnData()==null) {
            return;
        }
        TemplateModel template = (TemplateModel)this.getReturnData(closedCallBackEvent);
        if(template!=null) {
            this.cacheTemplateModel(template);
            this.template = template;
        }
    }

    /**
     * Undoes setF7TypeCellOnSpreadJS: the width comes from the first area entry that has row
     * dimensions, and the cell format is reset on the block left of the areas. That block runs
     * from row p1.y for p2.y-p1.y+1 rows, starting at column p1.x minus that width.
     */
    private void clearF7TypeCellOnSpreadJS() {
        MultiAreaPositionsManager areaManager = this.getSpreadModel().getAreaManager();
        List<AreaRangeEntry> areaRangeEntries = this.getTemplateModel().getAreaRangeEntries();
        if(areaManager!=null && !areaManager.getPostionInfoSet().isEmpty() && !areaRangeEntries.isEmpty()) {
            int wpRowDimSize=0;
            for(AreaRangeEntry areaRangeEntry: areaRangeEntries) {
                List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
                if(!rowDimEntries.isEmpty()) {
                    wpRowDimSize = rowDimEntries.size();
                    break;
                }
            }
            Set<PositionInfo> postionInfoSet = areaManager.getPostionInfoSet();
            Pair<Point, Point> pair = getAreaRange(postionInfoSet);
            this.setCellFormat(pair.p1.y,pair.p1.x - wpRowDimSize,pair.p2.y-pair.p1.y+1, wpRowDimSize);
        }else {
            return;
        }
    }
    
    /**
     * Sends a reset-cell command for one rectangle given by start row, start column, row count and
     * column count.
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

        SpreadClientInvoker.invokeResetCellMethod(this.getClientViewProxy(), "template_spread", features);
    }
    
    /**
     * The start is the area start with the smallest row and the end is the area end with the
     * largest row; ties keep the first seen. The x values come along with those points and are not
     * column minima or maxima. An empty set returns a pair of nulls.
     */
    private Pair<Point, Point> getAreaRange(Set<PositionInfo> postionInfoSet){
        Point startPoint = null;
        Point endPoint = null;
        for (PositionInfo ps : postionInfoSet) {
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
     * For each area in the manager, finds the overlapping template entry and flags one column per
     * row dimension as F7 for rows startY..endY. Example: an area whose start x is 5 with two row
     * dimensions flags columns 4 and 3.
     */
    private void setF7TypeCellOnSpreadJS(SpreadManager sm, TemplateModel template) {
        // 小块中有行维时 才设置F7单元格
        sm.getAreaManager().forEach(area -> {
            String[] areaRange = area.getKey().getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
            int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
            // 获取arearange和areaentry的对应关系，从而判断有几行维设置几次
            AreaRangeEntry entry = getOverlapAreaRange(area.getKey().getAreaRange(), template); // 根据刷新对象与映射表的实际坐标关系，判断所在块，从而达到分块设置的目的
            if (entry != null)
                for (int i = 0; i < entry.getRowDimEntries().size(); i++) {
                    constructF7TypeFeature(1, startXY, endXY, i + 1);
                }

        });
    }

    /**
     * Returns the first template entry whose range overlaps the given range, or null, in which
     * case that area gets no F7 cells.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea, TemplateModel template) {
        for (AreaRangeEntry e : template.getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea))
                return e;
        }
        return null;
    }



    /**
     * 前端如果开始下标在后端不是一致的，就会是设置的范围出现偏移
     * @param sp 前端当前最小、当前最大 下标
     */
    private void constructF7TypeFeature(int selectType, int[] sp, int[] ep, int offset) {
        Map<String, Object> features = new HashMap<>(16);
        List<Map<String, Object>> items = new ArrayList<>(10);
        for (int r = sp[1]; r <= ep[1]; r++) {
            Map<String, Object> feature = new HashMap<>(16);
            feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
            feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), (sp[0] - offset));// 前端的 offset 比后台多一个
            items.add(feature);
        }
        // 区域内有多少行维度代表着设置多少f7
        features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
        features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        SpreadClientInvoker.invokeSetF7TypeCellMethod(this.getClientViewProxy(), "template_spread", features);
    }




    //维度成员
    @Override
    public void spreadF7Click(int r, int c) {
        super.spreadF7Click(r, c);
        String dimNum = this.findEntityNum(r,c);
        if(dimNum==null) {
            this.getView().showTipNotification(ResManager.loadKDString("不可编辑拖拽方式生成的单元格。",
                    "WorkPaperTemplatePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        QFilter numberFilter = new QFilter("number", "=", dimNum);
        // The dimension is looked up by number within the current model.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimObj.getLong("id"), "cellF7", null, true);
        f7.setCallBackClassName(this.getClass().getName());
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.click();

    }

    /**
     * Writes a new layout into the given spread: the type user object, row-dimension names on the
     * header row, then the data column headers, with each debit/credit column split into two
     * headers. Next come the row members. For each area, the cartesian product of its row
     * dimensions' member lists fills the row-dimension columns, and each area starts below the
     * rows of the previous one.
     */
    private void fillData2SpreadModel(TemplateModel template, SpreadManager spreadManager,String type){
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int rowDimAmount = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        int areaRowSum=0;
        for (AreaRangeEntry areaRangeEntry : template.getAreaRangeEntries()) { //找到总的行数
            int areaRowAmount = SpreadAreaUtil.calcAreaRowAmount(areaRangeEntry.getAreaRange());
            areaRowSum = areaRowAmount + areaRowSum;
        }

        Sheet sheet = spreadManager.getBook().getSheet(0);
        sheet.putUserObject(WorkPaperTemplatePlugin.type, type);

        // The header row is one above the first area's start row index, and the row-dimension
        // columns sit just left of the first area's start column.
        int startCellRowIdx = xy[1] - 1; //表头Y位置
        int startCellColIdx = xy[0] - rowDimAmount;//行维度X位置
        for (int i = 0; i < rowDimAmount; i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + startCellColIdx);// sheet.getCell()需要x和y都从0开始
            cell.setValue(template.getAreaRangeEntries().get(0).getRowDimEntries().get(i).getDimension().getName());
        }

        List<Column> headerList  = this.getColumnList(spreadManager);// 加载自定义列
        List<Column> headerListCopy= new ArrayList<>();
        for(int i=0;i<headerList.size();i++){
            Column column = headerList.get(i);
            // A debit/credit column becomes two headers: the original column renamed "<name>借方"
            // (debit) and a copy named "<name>贷方" (credit), matching the two spreadsheet columns
            // such a column occupies.
            if(column.getLoanShow()){
                String headerName=column.getHeaderName();
                column.setHeaderName(String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),headerName));
                headerListCopy.add(column);
                Column column1 =new Column(column.getNumber(),headerName,column.getColIndex(),column.getDisplayChild(),column.getFormula(), column.getLoanShow());
                column1.setHeaderName(String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]),headerName));
                headerListCopy.add(column1);
            }else{
                headerListCopy.add(column);
            }
        }

        for (int i = 0; i < headerListCopy.size(); i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + rowDimAmount + startCellColIdx);// sheet.getCell()需要x和y都从0开始
            String headerName = headerListCopy.get(i).getHeaderName();
            cell.setValue(headerName);
        }
        List<AreaRangeEntry> areaRangeEntries = template.getAreaRangeEntries();
        int areaLenth=0;
        for(AreaRangeEntry areaRangeEntry: areaRangeEntries){
            List<List<Member>> matrix = new ArrayList<>(10);
            for(RowDimensionEntry rowDimensionEntry: areaRangeEntry.getRowDimEntries()){
                List<Member> list = WorkPaperUtil.analyzRowEntryMember(rowDimensionEntry,template.getModelId()); //获取成员数组
                matrix.add(list);
            }

            // Example: member lists [A1, A2] and [C1, C2, C3] give six rows (A1,C1), (A1,C2),
            // (A1,C3), (A2,C1) and so on; the first dimension varies slowest.
            List<List<Member>> result = Lists.cartesianProduct(matrix);
            for (int i = 0; i < result.size(); i++) {
                List<Member> row = result.get(i);
                for (int j = 0; j < row.size(); j++) {
                    // Rows are stacked from the header row downward by areaLenth, the number of
                    // rows already written for earlier areas.
                    int r = i + 1 + startCellRowIdx+areaLenth;
                    int c = j + startCellColIdx;
                    Cell cell = sheet.getCell(r, c); // sheet.getCell()需要x和y都从0开始
                    Member member = row.get(j);
                    cell.addDim2UserObject(getEasyIDimMember(member));
                    cell.setValue(member.getName());
                }
            }
            areaLenth=areaLenth+result.size();
        }
    }

    /**
     * The member and dimension built here carry name and number only, without ids.
     */
    private IDimMember getEasyIDimMember(Member member) {
        IDimension dimension = new Dimension(member.getDimension().getName(), member.getDimension().getNumber(), null);
        return new DimMember(member.getName(), member.getNumber(), null, dimension);
    }

    /**
     * Deserializes the column_list user object; each call gives a new list, so changes persist
     * only after they are written back with putUserObject.
     */
    private static List<Column> getColumnList(SpreadManager spreadManager) {
        return ( List<Column>) SerializationUtils.deSerializeFromBase64((String)spreadManager.getBook().getSheet(0).getUserObject("column_list"));
    }

    /**
     * When a catalog id is passed, the catalog record is read from cache and set on the template
     * (null when not found). The serialized template is written to the page cache whether or not a
     * catalog was passed.
     */
    private void setCatalog2Model( Predicate<Object> p,TemplateModel template) {
        if (null != this.getFormCustomParam("catalog")) { // 输入模板目录
            QFilter filter = new QFilter("id", "=", this.getFormCustomParam("catalog"));
            DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatecatalog", "id,name",
                    new QFilter[] {filter });
            template.setTemplateCatalog(defaultIfNull(p, log, null, value->{
                TemplateCatalog catalog = new TemplateCatalog();
                DynamicObject v = (DynamicObject)value;
                catalog.setId(v.getLong("id"));
                catalog.setName(v.getString("name"));
                return catalog;
            }));
        }
        this.getPageCache().put(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
    }

    /**
     * Returns defaultValue when the predicate accepts obj, otherwise the mapped value; with the
     * null predicate used above, a null record never reaches the mapper.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object obj, R defaultValue, Function<Object,R> f) {
        if(p.test(obj))
            return defaultValue;
        return f.apply(obj);
    }

    /**
     * Defaults are written first, then the general-panel entries are filled back into the model,
     * then view-point entries are cleared.
     */
    private void initTemplate(TemplateModel template) {
        setDefaultValue2cache(this,template);
        fillBack2TemplateModel(this,template);
        template.getViewPointDimensionEntries().clear();
    }
    // 给底稿模板填充值
    private void setDefaultValue2cache(AbstractTemplateBasePlugin page,TemplateModel tem) {
        List<Map<String,String>> list = getPointEntry(page,tem);

        for (Map<String, String> map : list) {
            DefaultDimSettingEnum dimSetting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(map.get("entity"), page.getBizAppId());
            if (GENERAL.equals(map.get("panel"))) {
                if (dimSetting != null) {
                    String number = dimSetting.getNumber();
                    if ("ICNone".equals(number) || "MCNone".equals(number)) {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), number, 10, page,
                                tem);
                    } else {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), number,
                                dimSetting.getRange(), page, tem);
                    }
                } else if ("multigaap".equals(map.get("sign"))) {
                    TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), "PRCGAAP", 10, page,
                            tem);
                } else if ("datasort".equals(map.get("sign"))) {
                    TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), "Actual", 10, page,
                            tem);
                } else {
                    TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"),
                            map.get("shortnumber") + "None", 10, page, tem);
                }
            }
        }
    }
    //给底稿模板填充值
    public static void fillBack2TemplateModel(AbstractTemplateBasePlugin page,TemplateModel tem) {
        TemplateModel template=tem;
        List<Map<String, String>> general = new ArrayList<>();// 设置过滤条件
        List<Map<String, String>> allponit = getPointEntry(page,tem);
        for (Map<String, String> map : allponit) {
            if (GENERAL.equals(map.get("panel"))) {
                general.add(map);
            }
        }
        TemplateDimSettingUtil.handlePageEntryFilltoTemplateModel(template, general, page);
    }
    /**
     * Cached under "row" as serialized bytes. Without areas the list is account, plus changetype
     * when the model has a change-type dimension. Otherwise it is the first area's row-dimension
     * numbers in lower case. The uncached no-area results are fixed-size lists.
     */
    public static List<String> getRowCacheList(IPageCache pageCache,TemplateModel template) {
        List<String> result = new ArrayList<>();
        if (pageCache.get(ROW)==null) {
            List<AreaRangeEntry> areas = template.getAreaRangeEntries();
            if (areas.isEmpty()) {
                if (template.getModelId() != 0 && MemberReader.isExistChangeTypeDimension(template.getModelId())) {
                    result = rownumbers;
                } else {
                    result = Collections.singletonList("account");
                }
            } else {
                List<RowDimensionEntry> rowDims = areas.get(0).getRowDimEntries();
                for (RowDimensionEntry e : rowDims) {
                    result.add(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
                }
            }
            pageCache.put(ROW, ObjectSerialUtil.toByteSerialized(result));
        }else {
            result = (List<String>)ObjectSerialUtil.deSerializedBytes(pageCache.get(ROW));
        }
        return result;
    }
    /**
     * Builds one map per dimension of the model, with name, member model (entity), lower-case
     * number (sign), sequence, number, short number and panel. The panel is row for row
     * dimensions, col for the colnumbers set, and general otherwise. Row dimensions are appended
     * last, in the row-list order. The result is cached as JSON under ALL and returned from there
     * on later calls.
     */
    public static List<Map<String, String>> getPointEntry(AbstractTemplateBasePlugin page,TemplateModel tem) {
        IPageCache pageCache = page.getPageCache();
        if(pageCache.get(WorkPaperTemplatePlugin.ALL)==null) {
            long modelid = tem.getModelId();
            List<Map<String, String>> allPoint = new ArrayList<>(10);
            List<String> row = getRowCacheList(pageCache, tem);
            DynamicObjectCollection dims = QueryDimensionServiceHelper.getDimensionBaseInfos(modelid);
            Map<String,Map<String,String>> rowPointMap = Maps.newHashMap();
            for (DynamicObject dot : dims) {
                Map<String, String> map = new HashMap<>(16);
                String number = dot.getString("number").toLowerCase(Locale.ENGLISH);
                map.put("name", dot.getString("name"));
                map.put("entity", dot.getString("membermodel"));
                map.put("sign", number);
                map.put("seq", String.valueOf(dot.getInt("dseq")));
                map.put("number", dot.getString("number"));
                map.put("shortnumber", dot.getString("shortnumber"));
                if(row.contains(number)){
                    map.put("panel", ROW);
                    rowPointMap.put(number,map);
                }else if(colnumbers.contains(number)){
                    map.put("panel", COL);
                }else{
                    map.put("panel", GENERAL);
                }
                //行维度放到后面按 row 顺序添加
                if(!row.contains(number))
                    allPoint.add(map);
            }
            //按照 row 中number顺序 设置
            for(String rowNumber : row){
                // A row number with no matching dimension in the model adds a null entry.
                allPoint.add(rowPointMap.get(rowNumber));
            }

            pageCache.put(WorkPaperTemplatePlugin.ALL, SerializationUtils.toJsonString(allPoint));
            return allPoint;
        }else {
            return (List<Map<String, String>>)SerializationUtils.fromJsonString(
                    pageCache.get(WorkPaperTemplatePlugin.ALL), List.class);
        }
    }
    // 成员选择器返回值
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        if(closedCallBackEvent.getReturnData()==null){
            this.getPageCache().remove("f7select");
            return;
        }
        int row = this.getF7SelectRow();
        int col = this.getF7SelectCol();
        String entityNum = this.findEntityNum(row,col);
        this.removeF7SelectCache();
        Object result = closedCallBackEvent.getReturnData();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The returned DynamicObject's id is wrapped as a one-row selection, so the non-empty
        // branch below handles it.
        rows.add(new ListSelectedRow(((DynamicObject)result).get("id")));
        result=rows;
        if(result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<>();
            Sheet sheet=this.getEffectiveSheet();
            if (coll.size() == 0) {
                sheet.getCell(row,col).clearMembersOfUserObject();
                this.invokeJsupdateCellValues(row, col);
            } else {
                DynamicObject dynaObj = QueryServiceHelper.queryOne(DimensionServiceHelper.getDimMembEntityNumByDimNum(entityNum), "dimension.id,dimension.name,dimension.number",
                        new QFilter[]{new QFilter("id", "=", coll.get(0).getPrimaryKeyValue())});

                IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
                dynaObj = QueryServiceHelper.queryOne(DimensionServiceHelper.getDimMembEntityNumByDimNum(entityNum), "id,name,number",
                            new QFilter[]{new QFilter("id", "=", coll.get(0).getPrimaryKeyValue())});

                IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                members.add(member);
                if (!members.isEmpty()) {
                    sheet.getCell(row,col).clearMembersOfUserObject();
                    sheet.getCell(row,col).addDims2UserObject(members);
                    this.invokeJsupdateCellValues(row, col);
                }
                if(dynaObj!=null) {
                    List<Map<String, Object>> cellValues = new ArrayList<>();
                    // This replaces the plain name that invokeJsupdateCellValues just set with
                    // name, number or both, depending on the show type.
                    this.buildSingleCellData(cellValues,sheet.getCell(row, col), member.getName(), member.getNumber());//注意 先更新值，在touserjson会变成替换公式
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),"template_spread", Lists.newArrayList(cellValues));
                }
            }
        }
    }

    /**
     * Shows the name of the cell's first member on both server and client; the server value is set
     * too so both sides hold the same text.
     */
    @Override
    protected void invokeJsupdateCellValues(int r, int c) {
        String msg = this.getEffectiveSheet().getCell(r, c).getMemberFromUserObject().get(0).getName();
        this.getEffectiveSheet().getCell(r, c).setValue(msg); // 由于同步问题 需要原本的值改变
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        this.invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * The area is the first entry whose start and end rows contain r; the column maps from the
     * right. Example: start column 5 with two row dimensions gives index 2-(5-4)=1 for c=4 and 0
     * for c=3. Any other c makes the index fall outside the list, the exception is caught, and
     * null is returned.
     */
    private String findEntityNum(int r,int c) {
        AreaRangeEntry area = null;
        for(AreaRangeEntry e: this.getTemplateModel().getAreaRangeEntries()) {
            Point start = ExcelUtils.pos2Point(e.getAreaRange().split(":")[0]);
            Point end = ExcelUtils.pos2Point(e.getAreaRange().split(":")[1]);
            if(start.y<=r && r<=end.y) {
                area = e;
                break;
            }
        }
        try {
            if(area==null) {
                return null;
            }
            int col = ExcelUtils.pos2X(area.getStartPosition());
            List<String> dimNums = new ArrayList<>();
            area.getRowDimEntries().forEach(e->dimNums.add(e.getDimension().getNumber()));
            return dimNums.get(dimNums.size() - (col-c));
        }catch(Exception e) {
            return null;
        }
    }
    /*******************************************关于行列维操作***********************************************************************************/
    /**
     * 在增删行列之前判定是否可以该行列操作
     * 数据区域和行维区域不允许增删列。
     * @param notifyEvent
     */
    private void operationCheck(NotifyEvent notifyEvent) {
        MarkSpecialCell.cacheOldFloat(this.getPageCache(), this.getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        if (info.getOperation() == 1) {	// 提前判定可用性
            if (!isAllowDo(info)) {
                notifyEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("数据区域和行维区域不允许增删列。",
                        "WorkPaperTemplatePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
    }

    /**
     * 调用前端控制面板方法执行行列变化，
     * 后端根据当前修改区域同步调整列头信息和区域位置。
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        MarkSpecialCell.cacheOldFloat(this.getPageCache(), this.getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map=new LinkedHashMap<>();
        map.put("status",true);
        map.put("data",info.getOperationdata());
        this.adjustHeadList(info);
        getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread", info.getMethod().getMethod(), new Object[]{map});
        this.adjustPosition(info); // 提前更新行列信息
        TemplateFloatUtil.setRightFloatModel(this.getSpreadModel(), this.getTemplateModel()); // 计算出右浮动维度

        this.updateFrontFormulaToData();
        this.cacheTemplateModel();
        this.cacheSpreadModel();
    }

    /**
     * Asks the client for every formula on sheet 0; the answer arrives through invokeAction in
     * updateFormula.
     */
    private void updateFrontFormulaToData() {// 建立 后端后存储前端公式的Map
        Map<String, String> params = new HashMap<>();
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0"); // 前端预留字段标识当前sheet 隐患：后台对应切换sheet拿不到对应的值
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction"); // 前台向后台返回数据
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(),"template_spread",params);
    }

    /**
     * Expects a compressed JSON array of {r, c, f} entries and copies each formula onto the server
     * sheet; a non-string or empty argument is ignored.
     */
    public void updateFormula(Object formulaJson){
        if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
            for(int i=0;i<objArray.size();i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
            }
            cacheSpreadModel();
        }
    }

    /**
     * The protected span runs from the first column's index minus the row-dimension count to the
     * last column's index. The first index that is not strictly inside decides: the span start
     * allows only ADD_COL, and an index outside the span allows the operation. If every index is
     * inside, it is refused. Example: columns 5..8 with two row dimensions give span 3..8, so
     * deleting 3 or 6 is refused and deleting 10 is allowed.
     */
    private boolean isAllowDo(AskExcuteInfo info) {
        if(this.getTemplateModel().getAreaRangeEntries()==null || this.getTemplateModel().getAreaRangeEntries().size()==0) { // 没有布局不允许后续操作
            return false;
        }
        info.getOperationdata();
        SpreadManager spreadModel = getSpreadModel(); // 获取spread model
        List<Column> columnList = this.getColumnList(spreadModel);
        List<RowDimensionEntry> rowDimEntries = this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries();
        int start = columnList.get(0).getColIndex() - rowDimEntries.size(), end = columnList.get(columnList.size()-1).getColIndex();
        for(Integer index : info.getOperationdata()) {
            if(index == start) {
                return EventConstant.ActionName.ADD_COL == info.getActionname(); // 在行维起始列时，只允许本次操作为增加列
            }else if(index>=start && index<=end) {
                continue;
            }else {
                return true; // 在布局区域外的操作依旧允许执行
            }
        }
        return false;
    }

    /**
     * Each operation index shifts every area by +1 or -1. An insert at an area's start column
     * moves the start one column right, so the inserted column lands outside that area. Example:
     * start column 5, insert at 5, start becomes 6. The template entry is found by the range
     * before adjustment and updated to the new range and start.
     */
    private void adjustPosition(AskExcuteInfo info) {
        boolean deleteOrAdd = info.getMethod()==RowColExcuteEnum.DELETECOL || info.getMethod()==RowColExcuteEnum.DELETEROW;
        info.getOperationdata().forEach(dealdata->{ // 逐个进行处理
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), deleteOrAdd? -1: 1);
            this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
                String adjustBeforePos = pos.getAreaRange();
                pos.adjustRange(adjust); // 调整范围后
                String startPosition = pos.getStartPosition();
                String areaRange = pos.getAreaRange();
                Point point = ExcelUtils.pos2Point(startPosition);
                if(dealdata.intValue() == point.x && adjust.getOperation()==1 && adjust.getOffSet()==1) { // 入列和操作相等时，开始行不能执行对应的行列操作
                    startPosition = ExcelUtils.xy2Pos(point.x + 1, point.y);
                    pos.setStartPosition(startPosition);
                    areaRange = startPosition + ":" + areaRange.split(":")[1];
                    pos.setAreaRange(areaRange);
                }
                AreaRangeEntry result = this.getTemplateModel().findAreaByArea(adjustBeforePos);
                if (result != null) {
                    result.setAreaRange(areaRange);
                    result.setStartPosition(startPosition);
                }
            });
        });
    }

    /**
     * 起始位置左边单元格没有成员时，重新填充行维成员并设置F7单元格
     */
    private void resetCellStyle(TemplateModel template, SpreadManager spread,String type) {
        Point startXy = ExcelUtils.pos2Point(
                        template.getAreaRangeEntries().get(0).getAreaRange()
                        .split(":")[0]);
        if(spread.getBook().getSheet(0).getCell(startXy.y, startXy.x-1)
                .getMemberFromUserObject()==null) { //说明当前areaStart点的左边单元格不是成员单元格，需要重新设置
            this.fillData2SpreadModel(template,spread, type);
            setF7TypeCellOnSpreadJS(spread, template);
            this.cacheSpreadModel(spread);
        }
    }

    /*************************************左右移动**************************************************/
    public void moveForwards(){
        // 如果存在借贷列，则不允许移动列
        this.moveColnumn2SpreadModel(-1);
    }
    /**
     * Called by the moveBackwards context-menu item; moveForwards passes -1 in the same way.
     */
    public void moveBackwards(){
        this.moveColnumn2SpreadModel(1);

    }

    /**
     * Refused when any debit/credit column exists, when there is no layout, or when the selection
     * leaves an area's column range. After a move the selection follows the moved block. Columns
     * are re-indexed and written back even when nothing moved.
     */
    private void moveColnumn2SpreadModel(int moveStep){
        if(this.isExistLoanCol()){
            this.getView().showTipNotification(ResManager.loadKDString("存在借贷列，需在页面布局中调整组件顺序。",
                    "WorkPaperTemplatePlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        SpreadManager spreadManager = this.getSpreadModel();
        TemplateModel template = this.getTemplateModel();
        if(template.getAreaRangeEntries()==null || template.getAreaRangeEntries().isEmpty()){
            return; //无布局无需继续
        }
        //1.判断选中的是不是有效的数据区域，
        if(!isInRange()){
            return;
        }
        //2.判断是左移还是右移
        int selectorStartCol = this.getSpreadSelector().getStartCol();
        int selectorEndCol = this.getSpreadSelector().getEndCol();
        int selectorStartRow = this.getSpreadSelector().getStartRow();
        int selectorEndRow = this.getSpreadSelector().getEndRow();
        boolean isMoved=false; //记录发生了移动操作

        List<Column> headerList =  this.getColumnList(spreadManager); // 获取底稿对应的列头组件存储信息
        isMoved = moveCol(moveStep, selectorStartCol, selectorEndCol, headerList);
        if(isMoved){// 移动了数据之后再重置下选区
            // The new selection keeps its size and is shifted by the move step.
            int rowCount=selectorEndRow-selectorStartRow + 1;
            int colRount=selectorEndCol - selectorStartCol + 1;
            setSelectCell(selectorStartRow, selectorStartCol+moveStep, rowCount, colRount);
        }
        reSizeColsIndex(headerList);
        setCacheAndUpdateClientCell(headerList);
        }

    private boolean isExistLoanCol() {
        List<Column> columnList =this.getColumnList(this.getSpreadModel());
        for(Column column:columnList){
            if(column.getLoanShow()){
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the client selection and also caches it under spread_selector, so later reads of the
     * selector see the moved block without another client report. Example: (2, 5, 3, 2) gives rows
     * 2..4 and columns 5..6.
     */
    private void setSelectCell(int rowIndex, int colIndex, int rowCount, int colRount) {
        // 选取对应刚移动的列
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), rowIndex);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), colIndex);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rowCount);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), colRount);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "template_spread", params); // 前台来知道当前选区 才能左右移动
        // 更新选区 缓存
        SpreadSelector selector = new SpreadSelector(rowIndex, colIndex,rowIndex+rowCount -1, colIndex+colRount -1);
        this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
    }

    /**
     * Selection columns become list positions relative to the first area's start column. A right
     * move calls moveItemForList directly. A left move reverses the list, mirrors the positions,
     * moves right and reverses back. Example: size 5 and positions 2..3 moving left become 1..2 in
     * the reversed list. Header names are then rewritten on the server header row.
     */
    private boolean moveCol( int moveStep, int selectorStartCol, int selectorEndCol, List<Column> headerList){
        SpreadManager spreadManager =  this.getSpreadModel();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        TemplateModel template = this.getTemplateModel();
        if(template.getAreaRangeEntries()==null || template.getAreaRangeEntries().isEmpty()){
            return false; //无布局无需继续
        }
        boolean isMoved=false; //记录发生了移动操作
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int rowDimAmount = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        int startCellRowIdx = xy[1] - 1;
        int startCellColIdx = xy[0] - rowDimAmount;
        int size = headerList.size();
        int relativeStartIndex =-1, relativeEndIndex =-1;
        if(moveStep>0){
            relativeStartIndex = selectorStartCol - xy[0];
            relativeEndIndex = selectorEndCol-xy[0];

            isMoved = this.moveItemForList(moveStep, relativeStartIndex, relativeEndIndex,
                    headerList);

            resetHeadName2Form(sheet, rowDimAmount, startCellRowIdx, startCellColIdx, headerList);
        }else if(moveStep<0){
            Collections.reverse(headerList);//反转后按右移计算
            relativeStartIndex =size-(selectorEndCol-xy[0])-1;
            relativeEndIndex =size-(selectorStartCol-xy[0])-1;

            isMoved = this.moveItemForList(-moveStep, relativeStartIndex, relativeEndIndex, headerList);
            Collections.reverse(headerList);//恢复为原来的

            resetHeadName2Form(sheet, rowDimAmount, startCellRowIdx, startCellColIdx, headerList);
        }
        return isMoved;
    }

    /**
     * 判断选取的小块移动时，有否超出区域范围外。
     * 规则：
     *       遍历所有布局，选区超出任一布局的列范围即返回false。
     */
    private boolean isInRange(){
        SpreadManager spreadManager = this.getSpreadModel();
        int selectorStartCol = this.getSpreadSelector().getStartCol();
        int selectorEndCol = this.getSpreadSelector().getEndCol();
        int startcol=-1,endcol=-1;
        Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        for (PositionInfo ps :postionInfoSet) {
            String[] area=ps.getAreaRange().split(":");
            startcol=ExcelUtils.pos2X(area[0]);
            endcol=ExcelUtils.pos2X(area[1]);
            if(startcol!=-1 && endcol!=-1){
                if(selectorStartCol<startcol || selectorStartCol>endcol || selectorEndCol<startcol ||selectorEndCol>endcol){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Writes the reordered list back to column_list, re-caches the spread and pushes the sheet's
     * client value list when it is non-empty.
     */
    private void setCacheAndUpdateClientCell(List<Column> headerList){
        SpreadManager spreadManager = this.getSpreadModel();
        Sheet sheet=spreadManager.getBook().getSheet(0);
        sheet.putUserObject("column_list", SerializationUtils.serializeToBase64(headerList)); //写入columnlist
        this.cacheSpreadModel(spreadManager);
        List<Map<String, Object>> cellValues = sheet.createClientValuesConfig();
        if(!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", cellValues);
        }

    }

    /**
     * 重新设置列的顺序
     */
    private void reSizeColsIndex(List<Column> headerList){
        TemplateModel template = this.getTemplateModel();
        if(template==null || template.getAreaRangeEntries()==null || template.getAreaRangeEntries().isEmpty()){
            return; //无布局无需继续
        }
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        for (int i=0;i< headerList.size();i++){
            headerList.get(i).setColIndex(xy[0]+i);
        }
    }

    /**
     * Moves the moveStep columns right after the selection to just before it, shifting the
     * selection right. Example: [A,B,C,D], positions 1..2, step 1: tmp=[D], shifting gives
     * [A,B,B,C], then [A,D,B,C]. If there are not moveStep columns after the selection, nothing
     * changes and false is returned.
     */
    private boolean moveItemForList(int moveStep,int startCol,int endCol,List<Column> headerList){
        // 按右移处理：选区后面的列移到选区前面
        if(endCol+moveStep+1>headerList.size()){
            return false;
        }
        List<Column> tmpList = new ArrayList<>(headerList.subList(endCol + 1, endCol + moveStep + 1));
        for(int i = endCol+moveStep;i>=startCol+moveStep;i--){
            headerList.set(i, headerList.get(i-moveStep));
        }
        int tmpIndex=0;
        for(int i = startCol;i<=startCol+moveStep-1;i++){
            headerList.set(i,tmpList.get(tmpIndex++));
        }
        return true;
    }

    /**
     * Writes header names onto the server header row just after the row-dimension columns; the
     * client is updated later by setCacheAndUpdateClientCell.
     */
    private void resetHeadName2Form(Sheet sheet, int rowDimAmount, int startCellRowIdx, int startCellColIdx, List<Column> headerList){
        if(headerList==null || headerList.isEmpty()){
            return;
        }
        for (int i = 0; i < headerList.size(); i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + rowDimAmount + startCellColIdx);
            cell.setValue(headerList.get(i).getHeaderName());
        }
    }

    /**
     * Maps the client method name to row or column and insert or delete; only column methods
     * change anything. Each operation index then shifts column and column-dimension indexes. An
     * unknown method keeps isRow true and is ignored.
     */
    private void adjustHeadList(AskExcuteInfo info) {
        TemplateModel template = this.getTemplateModel();
        if(template==null || template.getAreaRangeEntries()==null || template.getAreaRangeEntries().isEmpty()){
            return; // 无布局无需继续
        }
        String method = info.getMethod().getMethod();
        boolean isRow=true,isAdd=true;
        switch (method) {
            case "deleteCol":
                isRow=false;isAdd=false;
                break;
            case "insertCol":
                isRow=false;isAdd=true;
                break;
            case "deleteRow":
                isRow=true;isAdd=false;
                break;
            case "insertRow":
                isRow=true;isAdd=true;
                break;
            default:
                break;
        }
        if(!isRow){//列相关操作
            List<Integer> delIndex = new ArrayList<>(info.getOperationdata()); // 保存需更名的列变更
            List<Column> headerList = this.getColumnList(this.getSpreadModel());
            boolean finalIsAdd = isAdd;
            delIndex.forEach(integer -> modifyColIndex(integer, finalIsAdd, headerList));
            this.getEffectiveSheet().putUserObject("column_list", SerializationUtils.serializeToBase64(headerList)); //写入columnlist
            this.cacheSpreadModel();
        }
    }

    /**
     * The first column whose index is at least the given index, and each column after it in list
     * order, shifts by +1 or -1. Column-dimension entries of the first area are handled the same
     * way after sorting by index. Example: indexes 5, 6, 7 with an insert at 6 become 5, 7, 8.
     */
    private List<Column> modifyColIndex(int integer, boolean isAdd, List<Column> headerList) {
        int counts = isAdd? 1:-1;
        boolean isFlag = Boolean.FALSE;
        for (Column column : headerList) {
            int colIndex = column.getColIndex();
            if (integer > colIndex && ! isFlag) {
                continue;
            }else{
                column.setColIndex(colIndex + counts);
                isFlag = Boolean.TRUE; // 只在前面的索引是变动大于自己的，后面的行列索引都是会进行整体的变动
            }
        }
        isFlag = Boolean.FALSE;
        List<ColDimensionEntryExt> colDimEntriesExts = this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntriesExt(); // 依赖列维度的顺序排序
        //根据index从小到大的顺序排列
        colDimEntriesExts = colDimEntriesExts.stream().sorted(Comparator.comparingInt(ColDimensionEntryExt::getIndex)).collect(Collectors.toList());
        for(ColDimensionEntryExt colDimEntriesExt : colDimEntriesExts){
            Integer index = colDimEntriesExt.getIndex();
            if (integer > index && ! isFlag) {
                continue;
            }else{
                colDimEntriesExt.setIndex(index + counts);
                isFlag = Boolean.TRUE; // 只在前面的索引是变动大于自己的，后面的行列索引都是会进行整体的变动
            }
        }
        return headerList;
    }
    /**
     * 设置右键菜单：隐藏插入列，添加插入组件和插入公式列
     */
    private void setViewSpreadJs() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        //插入列 、 插入多列 的选项隐藏
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "insertColMany",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k() , true
        ));

        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        spreadEasyInvoker.addContextMenuItem(INSERT_COMPONENT, ResManager.loadKDString("插入组件", "WorkPaperTemplatePlugin_25",
                FI_BCM_FORMPLUGIN, new Object[0]), new String[]{COL_HEADER});
        spreadEasyInvoker.addContextMenuItem(INSERT_FORMULA_COL, ResManager.loadKDString("插入公式列", "WorkPaperTemplatePlugin_26",
                FI_BCM_FORMPLUGIN, new Object[0]), new String[]{COL_HEADER});
    }

    /**
     * Needs a layout, a selection start inside the first area's column range, and a column that is
     * not the credit half of a debit/credit pair. It opens bcm_coldimension with the column-header
     * type, a free column key, the filtered component elements and the column list. The result
     * returns as INSERT_COMPONENT_FORMULA_COL to fillBackSheet.
     */
    public void insertComponent() {
        if (this.isEmptyAreaRange()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先进行页面布局。",
                    "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (!inAreaRange(this.getSelectorStartCol(), this.getTemplateModel().getAreaRangeEntries().get(0))) {
            this.getView().showTipNotification(ResManager.loadKDString("请在列维区域中插入。",
                    "WorkPaperTemplatePlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        if (!this.isDebitCol()) {
            this.getView().showTipNotification(ResManager.loadKDString("存在借贷列，选择借方插入或选择贷方后一列插入，不能在借贷列中间插入。",
                    "WorkPaperTemplatePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        List<Column> column_List = this.getColumnList(this.getSpreadModel());

        List<Column4Cache> columnList = this.getColList(column_List);// 转化为可序列化的列

        List<WorkPaperTypeEnum> elements = WorkPaperUtil.filterPreWorkEnum(columnList); // 过滤枚举
        parameter.setCustomParam(WorkPaperTemplatePlugin.type, this.getPageCache().get(WorkPaperTemplatePlugin.type));// 当前的列头组件标识字符
        // Example: three columns where col_defined_3 is taken gives col_defined_4.
        parameter.setCustomParam("sign", getAddColKey(column_List, column_List.size()));
        parameter.setCustomParam(INSERT_COMPONENT, INSERT_COMPONENT);// 报表栈还是底稿标识
        parameter.setCustomParam("cloumn_elements",ObjectSerialUtil.toByteSerialized(elements));
        parameter.setCustomParam("collist", ObjectSerialUtil.toByteSerialized(columnList));
        parameter.setCustomParam("isAddCol",true);
        parameter.setCustomParam("colIndex", column_List.size());
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));

        CloseCallBack closeCallBack = new CloseCallBack(this, INSERT_COMPONENT_FORMULA_COL);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Tries col_defined_<colnum> and increments colnum until no column uses that number.
     */
    private String getAddColKey(List<Column> column_List, int colnum) {
        String key = WorkPaperTemplatePlugin.COL_DEFINED + colnum;
        if (column_List.stream().anyMatch(column -> column.getNumber().equals(key))) {// 重名了
            colnum++;
            return this.getAddColKey(column_List, colnum);
        }
        return key;
    }

    /**
     * Same checks and dialog as insertComponent, marked as a formula-column insert and without
     * component elements; insert_type is cached as formulaCol after the form is shown.
     */
    public void insertFormulaCol(){
        if (this.isEmptyAreaRange()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先进行页面布局。",
                    "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if(!this.inAreaRange(this.getSelectorStartCol(), this.getTemplateModel().getAreaRangeEntries().get(0))) {
            this.getView().showTipNotification(ResManager.loadKDString("请在列维区域中插入。",
                    "WorkPaperTemplatePlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        if(!isDebitCol()){
            this.getView().showTipNotification(ResManager.loadKDString("存在借贷列，选择借方插入或选择贷方后一列插入，不能在借贷列中间插入。",
                    "WorkPaperTemplatePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }

        String type = this.getPageCache().get(WorkPaperTemplatePlugin.type);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        List<Column> column_List = this.getColumnList(this.getSpreadModel());
        List<Column4Cache> columnList = this.getColList(column_List);
        parameter.setCustomParam(WorkPaperTemplatePlugin.type, type);
        parameter.setCustomParam("collist", ObjectSerialUtil.toByteSerialized(columnList));
        parameter.setCustomParam("sign", getAddColKey(column_List, column_List.size()));
        parameter.setCustomParam("colIndex", column_List.size());
        parameter.setCustomParam("InsertFormulaCol","InsertFormulaCol");
        parameter.setCustomParam("isAddCol",true);
        CloseCallBack closeCallBack = new CloseCallBack(this, INSERT_COMPONENT_FORMULA_COL);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

        this.getPageCache().put("insert_type", "formulaCol");
    }

    // 转化为可序列化的列
    private List<Column4Cache> getColList(List<Column> list) {
        List<Column4Cache> columnList = new ArrayList<>(list.size());
        int colnum=0;
        for (Column col : list) {
            Column4Cache column = new Column4Cache(col.getNumber(), col.getHeaderName(), colnum, col.getDisplayChild(),
                    "", col.getProcess().p2==null?null:col.getProcess().p2.getNumber(),
                    col.getAuditTrial().p2==null?null:col.getAuditTrial().p2.getNumber(),
                    col.getCurrency().p2==null?null:col.getCurrency().p2.getNumber(), col.getFormula(), col.getLoanShow());
            column.setUseDefault(col.isUseDefault());
            colnum++;
            columnList.add(column);
        }
        return columnList;
    }

    /**
     * True when the column lies within the area's start and end columns, both inclusive.
     */
    private boolean inAreaRange(int selectColIndex,AreaRangeEntry areaRangeEntry) {
        String areaRange = areaRangeEntry.getAreaRange();
        String[] splitArr = areaRange.split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        return selectColIndex >= startcol && selectColIndex <= endcol;
    }

    private boolean isEmptyAreaRange() {
        return this.getTemplateModel().getAreaRangeEntries().isEmpty();
    }


    /**
     * The dialog returns a serialized Pair whose second item is the new column; a null column or
     * an empty header stops here. One column, or two for debit/credit, is inserted in the server
     * sheet at the selection start with header text. A header already in the cached name set shows
     * a tip and returns before the model, client or cache are updated. Otherwise fillDataToSpread
     * does the insertion.
     */
    private void fillBackSheet(ClosedCallBackEvent closedCallBackEvent) {
        TemplateModel template = this.getTemplateModel();
        SpreadManager spreadManager = this.getSpreadModel();
        Object returnData = closedCallBackEvent.getReturnData();
        if(returnData==null)
            return;
        Pair<String, Column4Cache> pair = (Pair<String, Column4Cache>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
        Column4Cache col4Cache = pair.p2;
        if(col4Cache==null)
            return;
        String header = col4Cache.getHeaderName();
        if(StringUtils.isEmpty(header))
            return;
        String columnSerializeBase64 = (String) spreadManager.getBook().getSheet(0).getUserObject("column_list");
        //取出第一块布局小块的起始位置
        PositionInfo positionInfo = spreadManager.getAreaManager().getPostionInfoSet().iterator().next();
        Point start = ExcelUtils.pos2Point(positionInfo.getStartPosition());
        int row = start.y - 1;
        // 添加一列
        spreadManager.getBook().getSheet(0).insertColumn(this.getSelectorStartCol());
        // 为列头赋值
        if(col4Cache.getLoanShow()) {
            spreadManager.getBook().getSheet(0).insertColumn(this.getSelectorStartCol()+1);
            spreadManager.getBook().getSheet(0).getCell(row, this.getSelectorStartCol()).setValue(String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),header));
            spreadManager.getBook().getSheet(0).getCell(row, this.getSelectorStartCol()+1).setValue(String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]),header));
        }else{
            spreadManager.getBook().getSheet(0).getCell(row, this.getSelectorStartCol()).setValue(header);
        }

        // The name set is looked up by the column_list string read before the insert.
        Map<String, Set<String>> headNameMap = this.getCacheHeadNameMap();
        if(headNameMap!=null){
            Set<String> headNameSet = headNameMap.get(columnSerializeBase64);
            if(headNameSet.contains(header)){// 存在这个列头名字了...
                this.getView().showTipNotification(ResManager.loadKDString("列名称已经存在，不允许重复添加",
                        "WorkPaperTemplatePlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        this.fillDataToSpread(col4Cache,template,spreadManager, getPageCache().get(WorkPaperTemplatePlugin.type));
        this.updateFrontFormulaToData();
        this.cacheTemplateModel(template);
        this.cacheSpreadModel(spreadManager);
        this.dealLockSysHead(true);
    }

    /**
     * Returns null when there is no column list, removing any stale cached map. A cached map is
     * reused only when it is keyed by the current column_list string; any change to that string
     * makes it rebuild from the column list.
     */
    private Map<String, Set<String>> getCacheHeadNameMap() {
        Map<String, Set<String>> headNameMap =null;
        SpreadManager spreadManager = this.getSpreadModel();
        String columnSerializeBase64 = (String) spreadManager.getBook().getSheet(0).getUserObject("column_list");
        if(StringUtils.isEmpty(columnSerializeBase64)) {
            if (this.getPageCache().get(colBase64headNameMap) != null) {
                this.getPageCache().remove(colBase64headNameMap); // 表头没有初始化之前先清理
            }
            return headNameMap;
        }
        String colMapBase64 = this.getPageCache().get(colBase64headNameMap);
        if(StringUtils.isEmpty(colMapBase64)){//第一次获取时，按照底稿的全量生成
            headNameMap = initheadNameMap(columnSerializeBase64);
        }else{
            headNameMap = (Map<String, Set<String>>) SerializationUtils.deSerializeFromBase64(colMapBase64);
            if(!headNameMap.isEmpty()){
                if(!headNameMap.containsKey(columnSerializeBase64)){//列名如果发生变化 ...
                    headNameMap.clear();
                    headNameMap = this.initheadNameMap(columnSerializeBase64);
                }
            }else{
                headNameMap = this.initheadNameMap(columnSerializeBase64);
            }
        }
        return headNameMap;
    }

    /**
     * Builds {column_list string -> header names} and caches it. An empty column list returns null
     * without caching.
     */
    private Map<String, Set<String>> initheadNameMap( String columnSerializeBase64) {
        Map<String, Set<String>> headNameMap=new HashMap<>(16);
        // 加载自定义列
        SpreadManager spreadManager = this.getSpreadModel();
        List<Column> headerList  = this.getColumnList(spreadManager);
        Set<String> haderNameSet=new HashSet<>(headerList.size());
        headNameMap.put(columnSerializeBase64, haderNameSet);
        if(headerList.isEmpty()) {
            return null;
        }
        for(Column column: headerList) {
            haderNameSet.add(column.getHeaderName());
        }
        this.getPageCache().put(colBase64headNameMap, SerializationUtils.serializeToBase64(headNameMap));
        return  headNameMap;
    }

    /**
     * Adds four dimensions in order: entity with no member, then process, audit trail and
     * currency, each with the member of the given number or null when empty. fillDataToSpread
     * reads them back in this order.
     */
    private ColDimensionEntryExt setColumnInfo(AreaRangeEntry areaRangeEntry, String processNum, String auditTrailNum, String currenyNum) {
        ColDimensionEntryExt colDimensionEntryExt = new ColDimensionEntryExt(areaRangeEntry);
        colDimensionEntryExt.addDimMember(TemplateDimSettingUtil.getDimensionByNumber(DimTypesEnum.ENTITY.getNumber(), this.getModelId()), null);
        colDimensionEntryExt.addDimMember(TemplateDimSettingUtil.getDimensionByNumber(DimTypesEnum.PROCESS.getNumber(), this.getModelId()),
                StringUtils.isEmpty(processNum) ? null : TemplateDimSettingUtil.getMemberByNumber(processNum, "bcm_processmembertree", this.getModelId()));
        colDimensionEntryExt.addDimMember(TemplateDimSettingUtil.getDimensionByNumber(DimTypesEnum.AUDITTRIAL.getNumber(), this.getModelId()),
                StringUtils.isEmpty(auditTrailNum) ? null : TemplateDimSettingUtil.getMemberByNumber(auditTrailNum, "bcm_audittrialmembertree", this.getModelId()));
        colDimensionEntryExt.addDimMember(TemplateDimSettingUtil.getDimensionByNumber(DimTypesEnum.CURRENCY.getNumber(), this.getModelId()),
                StringUtils.isEmpty(currenyNum) ? null : TemplateDimSettingUtil.getMemberByNumber(currenyNum, "bcm_currencymembertree", this.getModelId()));
        return colDimensionEntryExt;
    }
    // 填充数据到spreadmodel / template
    private void fillDataToSpread(Column4Cache col4Cache,TemplateModel template,SpreadManager spreadManager, String type) {
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int startCellRowIdx = xy[1] - 1;
        int startCellColIdx = xy[0];
        // 第一次遍历，取出当前需要插入列的值，第二轮生成新数组对各个属性赋值
        int insertIndex = this.getSelectorStartCol();
        List<Column> headerList  = this.getColumnList(spreadManager);
        List<Column> new_headerList = new ArrayList<>(headerList.size() + 1);
        // 要插入的列
        String header = col4Cache.getHeaderName();
        WorkPaperTypeEnum typeEnum = WorkPaperTypeEnum.getEnumByName(header);
        // A header equal to a WorkPaperTypeEnum name takes that enum's number instead of the
        // dialog's.
        String number = typeEnum==null? col4Cache.getNumber(): typeEnum.getNumber();
        String formula = col4Cache.getFormula();
        AreaRangeEntry firstArea = template.getAreaRangeEntries().get(0);
        ColDimensionEntryExt entryExt = setColumnInfo(firstArea, col4Cache.getProcess(), col4Cache.getAuditTrial(), col4Cache.getCurrency());
        entryExt.setHeader(header);
        entryExt.setIndex(insertIndex);
        entryExt.setDisplayChild(col4Cache.getDisplayChild());
        entryExt.setFormula(formula);
        entryExt.setUseDefault(col4Cache.isUseDefault());
        firstArea.addColDimEntryExt(entryExt);

        Column column = new Column(number, header, insertIndex, col4Cache.getDisplayChild(), formula, col4Cache.getLoanShow());
        // The four next() calls read entity, process, audit trail and currency, the order
        // setColumnInfo added them in.
        Iterator<Pair<kd.fi.bcm.business.template.model.Dimension, Member>> iterator = entryExt.getDimMembers().iterator();
        column.setOrg(iterator.next());
        column.setProcess(iterator.next());
        column.setAuditTrial(iterator.next()); // 对应最新的维度顺序
        column.setCurrency(iterator.next());
        column.setUseDefault(col4Cache.isUseDefault());
        // 第二轮重置头
        Map<String,String> numberMap= Maps.newHashMap();//存放number的变化关系
        // x follows spreadsheet columns from the first area's start and moves by two after a
        // debit/credit column. The new column goes in only when x equals insertIndex;
        // insertComponent and insertFormulaCol limit insertIndex to the first area's range and
        // refuse a credit column.
        int x=startCellColIdx;
        int index = 0; // 在假设多次插入前面有删除的情况，存在编号差异，需要后间重置编号
        for (Column col : headerList) {
            if(x!=insertIndex){//x
                col.setColIndex(x);
                new_headerList.add(col);
            }else {//x==insertIndex
                // For the user-defined type, a number without the prefix becomes prefix + position
                // + "@" + old number. Example: position 2 and number ab give col_defined_2@ab.
                if(WorkPaperEnum.USERDEFINED.getNumber().equals(type) && !column.getNumber().startsWith(WorkPaperTemplatePlugin.COL_DEFINED)) {
                    String oldnNmber=column.getNumber();
                    column.setNumber(WorkPaperTemplatePlugin.COL_DEFINED+ index + "@" + oldnNmber);
                }

                new_headerList.add(column);

                // A prefixed number without "@" is set to the prefix plus its position, and the
                // old-to-new pair goes into numberMap for the formula rewrite.
                if(column.getNumber().startsWith(WorkPaperTemplatePlugin.COL_DEFINED) && !column.getNumber().contains("@")) {
                    String oldnNmber=column.getNumber();
                    column.setNumber(WorkPaperTemplatePlugin.COL_DEFINED + index);
                    numberMap.put(oldnNmber, column.getNumber());
                }

                // The displaced column goes right after the new one, and index moves on so it and
                // later columns take positions one higher.
                x++;
                col.setColIndex(x);
                new_headerList.add(col);
                index++;
            }
            //格式化可能出现的重复列维
            if(col.getNumber().startsWith(WorkPaperTemplatePlugin.COL_DEFINED)) {
                String preNumber=col.getNumber();
                String lastNumber="";
                if(preNumber.contains("@")) {
                    lastNumber=preNumber.substring(preNumber.indexOf("@"));
                    preNumber=preNumber.split("@")[0];
                }
                col.setNumber(WorkPaperTemplatePlugin.COL_DEFINED+index+lastNumber);
                numberMap.put(preNumber, WorkPaperTemplatePlugin.COL_DEFINED+index);
            }
            x++;
            if(col.getLoanShow()){
                x++;
            }
            index++;
        }

        // Final indexes are consecutive from the first area's start column, replacing the x values
        // set in the loop.
        for (int i = 0; i < new_headerList.size(); i++) {
            new_headerList.get(i).setColIndex(startCellColIdx+i);
        }

        // Formulas naming user-defined columns are rewritten through numberMap; when the result
        // contains "@", WorkPaperUtil.setFormula processes it again.
        for(Column col:new_headerList) {
            String oldFormula = col.getFormula();
            if(oldFormula!=null && oldFormula.contains("col_defined_")) {// 本身就是userdefined
                StringBuilder sb=new StringBuilder();
                WorkPaperUtil.replaceFormulaNumber(sb, oldFormula, numberMap);
                String newFormula=sb.toString();
                if(sb.length()>0 && newFormula.contains("@")) {
                    sb.setLength(0);
                    WorkPaperUtil.setFormula(sb, newFormula);
                    newFormula = sb.toString();
                }
                col.setFormula(newFormula);
            }
        }

        this.refreshColumnList(spreadManager,new_headerList);
        this.upgradeData(spreadManager, startCellRowIdx, insertIndex, column.getHeaderName(),column.getLoanShow());
        // The areas shift right by one column, or two for a debit/credit column, after the client
        // insert above.
        this.adjustPositionAfterInsertCol(insertIndex,column.getLoanShow());
    }

    /**
     * Expands each debit/credit column into debit "0" and credit "1" copies, so list positions
     * match spreadsheet offsets from the first area's start. Only the credit half returns false.
     * Example: columns [A, L, B] starting at 5 expand to [A, L-debit, L-credit, B], and selection
     * 7 gives position 2, the credit half.
     */
    private boolean isDebitCol(){
        String firstStartPosition = this.getTemplateModel().getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int startCellColIdx = xy[0];
        int insertIndex = this.getSelectorStartCol();
        List<Column> columnList  = this.getColumnList(this.getSpreadModel());
        int index = insertIndex-startCellColIdx;
        List<Column> newColumnList=new ArrayList<>();
        for(Column column:columnList){
            if(column.getLoanShow()){
                Column column1 =new Column(column.getNumber(),column.getHeaderName(),column.getColIndex(),column.getDisplayChild(),column.getFormula(),column.getLoanShow());
                Column column2 =new Column(column.getNumber(),column.getHeaderName(),column.getColIndex(),column.getDisplayChild(),column.getFormula(),column.getLoanShow());
                column1.setDebitCredit("0");
                column2.setDebitCredit("1");
                newColumnList.add(column1);
                newColumnList.add(column2);
            }else{
                newColumnList.add(column);
            }
        }
        // 插入位置是借贷列的贷方时返回false,否则返回true
        if(newColumnList.get(index).getLoanShow() && "1".equals(newColumnList.get(index).getDebitCredit()) ){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Has the client insert one or two columns at insertColIndex, then sets the header text on the
     * header row, with debit and credit labels for a debit/credit column.
     */
    private void upgradeData(SpreadManager spreadManager, int insertRowIndex, int insertColIndex,String columnName,Boolean loanShow) {
        //前端插入列 主要是保证样式能刷新
        List<Integer> insertCols = new ArrayList<>(10);
        insertCols.add(insertColIndex);
        if(loanShow){
            insertCols.add(insertColIndex+1);
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("data", insertCols);
        SpreadClientInvoker.invokeInsertCol(this.getClientViewProxy(), "template_spread", map);// 插入对应列名
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        if(loanShow){
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex, String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]),columnName)));
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex+1, String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]),columnName)));
        }else{
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex, columnName));
        }
        // 刷新列头那一行的数据
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", cellValues);
    }

    /**
     * Applies one insert adjustment of width 1 or 2 at colIndex to every area; the template entry
     * is found by the range before adjustment and updated.
     */
    private void adjustPositionAfterInsertCol(int colIndex,Boolean loanShow) {
        AdjustRangeEvent adjust=null;
        if(loanShow){
            adjust = new AdjustRangeEvent(colIndex, 1, 2); // 插入列 腾出两个数值列
        }else{
            adjust = new AdjustRangeEvent(colIndex, 1, 1); // 插入列 腾出一个数值列
        }
        AdjustRangeEvent finalAdjust = adjust;
        this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
            String adjustBeforePos = pos.getAreaRange();
            pos.adjustRange(finalAdjust); // 调整范围后
            AreaRangeEntry result = this.getTemplateModel().findAreaByArea(adjustBeforePos); // 用原始位置找到对应的entry
            if (result != null) {
                result.setAreaRange(pos.getAreaRange());
                result.setStartPosition(pos.getStartPosition());
            }
        });
    }

    private void refreshColumnList(SpreadManager spreadManager,List<Column> new_headerList) {
        spreadManager.getBook().getSheet(0).putUserObject(
                "column_list", SerializationUtils.serializeToBase64(new_headerList));
    }

    /*************************************显示模式改变***************************************************/
    /**
     * 切换 显示名称、名称编码、编码
     * 交互逻辑前端执行，只通知后台，哪个模式，然后后台更改存在remodel的内容，只需要刷新每行对应小块的最左列
     */
    private void changeDisplay() {
        TemplateModel mplate = getTemplateModel();
        this.buildRowData(mplate,this.getSpreadModel());
    }

    /**
     * Shows the number for btn_number, "number name" for btn_numname, and the name otherwise.
     * Example: number A01 and name Cash give "A01 Cash". The server cell is set and a client
     * update queued.
     */
    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number) {
        String showType = this.getShowType();
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        String displayContent = name;
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        } else if ("btn_numname".equalsIgnoreCase(showType)) {
            displayContent = number + " " + name;
        }
        cell.setValue(displayContent);
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
    }

    /**
     * Falls back, when the form field is empty, to the sheet's saved mode with the row marker
     * removed, or btn_numname. The result is written to the field so later calls read it from
     * there.
     */
    private String getShowType() {
        String showType = this.getModel().getValue("showtype").toString();
        if (showType.isEmpty()) { // 刚进入页面拿缓存
            showType = (String) this.getEffectiveSheet().getUserObject("wb_showType");
            if(showType!=null) {
                showType = showType.replace("btn_row_","btn_");
            }else {
                showType = "btn_numname";
            }
            this.getModel().setValue("showtype", showType);
        }
        return showType;
    }

    /**
     * Row dimension i from the right of the first area has its header at row spoint.y-1, column
     * spoint.x-i-1, so the rightmost row-dimension column holds the last dimension. Each member
     * cell in that column is redisplayed; a member without a name gets it looked up by number in
     * this model. All changes go to the client in one update.
     */
    private void buildRowData(TemplateModel template,SpreadManager spreadManager) {
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        Sheet sheet=	spreadManager.getBook().getSheet(0);
        if (!areas.isEmpty()) { // 还是需要判断的
            Pair<Point, Point> areaRange = getAreaRange(template);
            if(areaRange==null) {
                return;
            }
            Point spoint = areaRange.p1;
            List<Map<String, Object>> cellValues = new ArrayList<>();
            List<RowDimensionEntry> rowDims = areas.get(0).getRowDimEntries();
            int rsz = rowDims.size();
            for(int i=0;i<rsz;i++) {
                Cell headcell = sheet.getCell(spoint.y-1, spoint.x-i-1);
                kd.fi.bcm.business.template.model.Dimension dimension = rowDims.get(rsz - i - 1).getDimension();
                String dname = dimension.getName();
                String dnumber = dimension.getNumber();
                buildSingleCellData(cellValues, headcell, dname, dnumber);
                List<Cell> cols = sheet.getCol(spoint.x-i-1);
                cols.forEach(cell->{
                    List<IDimMember> uobj = cell.getMemberFromUserObject();
                    if (uobj != null && !uobj.isEmpty()) {
                        IDimMember member = uobj.get(0);
                        if(uobj.size()==2) {
                            uobj.remove(member); // 低版本 判空非空处理
                        }
                        String name= member.getName(), number = member.getNumber();
                        if(name==null || StringUtils.isEmpty(name)) { // 名称为空时按编码到维度里查找成员名称
                            name=MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), dnumber, number).getName();
                            member.setName(name);
                        }
                        this.buildSingleCellData(cellValues, cell, name, number);//注意 先更新值，在touserjson会变成替换公式
                    }
                });
            }
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),"template_spread", Lists.newArrayList(cellValues));
        }
    }

    /**
     * Same selection as the PositionInfo overload, taken from the template's area entries; returns
     * null when there are none.
     */
    private Pair<Point, Point> getAreaRange(TemplateModel tmplate) {
        List<AreaRangeEntry> areas = tmplate.getAreaRangeEntries();
        Point startPoint = null;
        Point endPoint = null;
        if(areas.isEmpty()) {
            return null;
        }
        for (AreaRangeEntry area : areas) {
            String[] split = area.getAreaRange().split(":");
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

    /*************************************** 报表栈 *************************************************************************************************/
    /**
     * 底稿中公式编辑
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        this.getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。",
                "WorkPaperTemplatePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));
        return;
    }
    /**
     * 	获取当前的公式，给报表栈使用
     */
    public void showFormula() {
        int row = this.getSelectorStartRow();
        int col = this.getSelectorStartCol();
        // 在布局区域内且该行不允许设置公式时提示
        if(this.checkPosition(row, col)
                && !TemplateVerification.getCanSetFormulDataArea(this.getTemplateModel(), this.getSpreadModel()).contains(row)) {
            this.getView().showTipNotification(ResManager.loadKDString("数据区域不能录入报表信息。",
                    "WorkPaperTemplatePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if(this.getEffectiveSheet()!=null && row>=0 && col>=0) {
            Cell cell = this.getEffectiveSheet().getCell(row, col);
            String formula = cell.getFormula();
            if(StringUtils.isEmpty(formula)) {
                this.openFormula(null,formula);
            }else {
                Expression e;
                try {
                    formula = formula.replaceAll("\\p{C}",""); // 去掉控制字符
                    e = ExcelFormulaPaserHelper.parse(formula);
                    this.openFormula(e,formula);
                }catch(Exception ee) {
                    throw new KDBizException(ResManager.loadKDString("公式解析错误。",
                            "WorkPaperTemplatePlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
                }
            }
            this.getPageCache().put(sfr, String.valueOf(row));
            this.getPageCache().put(sfc, String.valueOf(col));
        }
    }

    /**
     * 判断单元格是否在布局区域（含行维列和列头行）内
     */
    private boolean checkPosition(int row, int col) {
        String pos = ExcelUtils.xy2Pos(col, row);
        MultiAreaPositionsManager areaManager = this.getSpreadModel().getAreaManager();
        TemplateModel templateModel = this.getTemplateModel();
        if(areaManager!=null && !areaManager.getPostionInfoSet().isEmpty() && !templateModel.getAreaRangeEntries().isEmpty()) {
            int wpRowDimSize=0;
            for(AreaRangeEntry areaRangeEntry: templateModel.getAreaRangeEntries()) {
                List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
                if(!rowDimEntries.isEmpty()) {
                    wpRowDimSize = rowDimEntries.size();
                    break;
                }
            }
            Pair<Point, Point> pair = getAreaRange(areaManager.getPostionInfoSet());
            String startStr=ExcelUtils.xy2Pos(pair.p1.x - wpRowDimSize, pair.p1.y-1),endStr=ExcelUtils.xy2Pos(pair.p2.x, pair.p2.y);
            return SpreadAreaUtil.isInArea(pos, startStr + ":" + endStr);
        }else {
            return false;
        }
    }

    /**
     * A non-function expression, or a function not in FormulaConfig, opens nothing.
     */
    private void openFormula(Expression e,String formula){
        if(e==null) {
            openFormulaEdit(formula, "newrptinfo");
        }else if(e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr)e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if(exitformula) {
                this.openFormulaEdit(formula, selectedNodeNumber); // 判断是否能获取当前公式的公式名
            }
        }
    }

    /**
     * 打开公式编辑界面
     * @param formula   formula
     * @param selectedNodeNumber 公式编码
     */
    private void openFormulaEdit(String formula,String selectedNodeNumber) {
        // A non-blank formula is passed in lower case; the result returns as setFormula to
        // handleCallBackFormula.
        FormShowParameter parameter = new FormShowParameter();
        ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter,this.getModelId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype", selectedNodeNumber);//取值范围添加报表信息公式标志
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        if(formula!=null && !BCMStringUtil.trim(formula).isEmpty()) {
            parameter.setCustomParam("formula",ShowFormulaUtil.formula2LowerCase(formula));
        }
        parameter.setCaption(ResManager.loadKDString("报表信息编辑", "WorkPaperTemplatePlugin_33", FI_BCM_FORMPLUGIN, new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
        parameter.setCloseCallBack(closeCallBack);// 设置页面关闭回调
        this.getView().showForm(parameter);
    }

    /**
     * Targets the cell saved in sfr and sfc when present, else the current selection start. The
     * formula is set on the server and sent to the client with isUndo true, then the spread
     * re-cached.
     */
    private void handleCallBackFormula(String returndata) {
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        if(this.getPageCache().get(sfr)!=null) {
            int row=Integer.parseInt(this.getPageCache().get(sfr));
            int col=Integer.parseInt(this.getPageCache().get(sfc));
            cell=this.getEffectiveSheet().getCell(row, col);
        }
        cell.setFormula(returndata);
        Map<String,Object> formula = new HashMap<>(4);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(),cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(),cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(),returndata);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(),true);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),"template_spread", Lists.newArrayList(formula));
        this.cacheSpreadModel(); // 需要存一下
    }

    /**
     * Of the configured formulas, only newrptinfo is registered with the client spreadsheet, with
     * its parameter count, return type 1 and a description built from its name and parameters.
     */
    private void registerFormula(){
        for(Map<String,String> fm: FormulaConfig.getInstance().getFormulaList()){
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
            if("newrptinfo".equalsIgnoreCase(f.getNumber())) {
                Map<String,Object> formula = new HashMap<>(4);
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(),f.getNumber());
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(),f.getParam().size());
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(),1);
                Map<String,Object> description = new HashMap<>(2);
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(),f.getName());
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(),f.getParam());
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(),description);
                SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(),"template_spread",Lists.newArrayList(formula));
            }
        }
    }

    /**
     * Clears each formula on the server sheet and sends one client call that sets a null formula
     * at each of those cells.
     */
    private void clearFormula(){
        List<Map<String, Object>> list = new ArrayList<>(16);
        this.getSpreadModel().getBook().getSheet(0).iteratorCells(cell->{
            if(cell.getFormula()!=null) {
                Map<String,Object> formula = new HashMap<>(4);
                formula.put(SpreadProperties.SetFormulaMethod.R.k(),cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(),cell.getCol());
                formula.put(SpreadProperties.SetFormulaMethod.F.k(),null);
                list.add(formula);
                cell.setFormula(null);
            }
        });
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),"template_spread",list);
    }
}
