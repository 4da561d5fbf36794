/*
 * Shows a grid dialog for entering table adjustment amounts on a set of selected report cells and
 * saving them to an OLAP cube. On creation it reads the model, cube, selected cells (one
 * dimension-to-member map per row) and shared common members from the opening form, and converts
 * PC/EC/DC currency members through TransMemberUtil. It then splits the model's dimensions into
 * common ones, which become page fields, and row/column ones, which become grid columns, and
 * caches the column order. One cube query covers all selected members plus the extra process and
 * audit-trail members, and each row is filled with its report value and its adjustment value. On
 * save, each row whose adjustment column holds a number is written back under members passed
 * through dealProcessAndAudit, and the dialog returns true to its parent and closes.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class TableAdjustPlugin extends BaseTableAdjustplugin{
    private static final String CELLDATA = "cellvalue";
    private static final String ADJUSTDATA = "adjustdata";
    private static final String COL_NUMS = "colNums";
    /**
     * Currency members that dealDC converts per selected cell; a common Currency in this list is
     * removed from commonMember.
     */
    private static final List<String> SYSCURRENCY = Arrays.asList(new String[]{"PC","EC","DC"});
    /**
     * Custom-param key for a serialized Table of (dimension number, member number) → name, which
     * fillDimMemData reads.
     */
    private static final String DIMMEM_NUM2NAME = "dimMemNum2Name";
    private static final String COLNUM_SUFFIX = "number";
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //交互参数提取
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
        List<Map<String,String>> selectDimCell = (List<Map<String,String>>) this.getView().getFormShowParameter().getCustomParam(SELECTCELL);
        Map<String,String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");
        String bpNum = commonMember.get("Process");
        String entity = commonMember.get("Entity");
        Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
        //系统币种转换
        if(SYSCURRENCY.contains(commonMember.get("Currency"))) {
            selectDimCell.stream().forEach(dim2mem -> {
                String currency = dealDC(bpNum, entity, orgId, modelId, commonMember.get("Currency"), dim2mem);
                dim2mem.put("Currency",currency);
            });
            commonMember.remove("Currency");
        }
        // Cells that carry their own PC/EC/DC currency are converted the same way. Cells handled
        // above now hold the converted value and are skipped unless that value is itself PC/EC/DC.
        for (Map<String, String> dim2num : selectDimCell) {
            if(SYSCURRENCY.contains(dim2num.get("Currency"))) {
                String currency = dealDC(bpNum, entity, orgId, modelId, dim2num.get("Currency"), dim2num);
                dim2num.put("Currency", currency);
            }
        }
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number,membermodel,name,id", new QFilter[] {filter});
        Map<String, IDNumberTreeNode> dim2mem = new HashMap<>(10);
        Map<String, DynamicObject> commonDimModelNum2dimDy = new HashMap<>(10);
        Map<String, DynamicObject> rowColDimNum2Dy = new HashMap<>(10);
        //根据公共维度成员（number：membernumber）和选中的单元格信息（rowcolDimMem）区分公共维度与行列维度
        for (DynamicObject dim : dims) {
            String dimNum = dim.getString("number");
            if (commonMember.containsKey(dimNum)) {
                dim2mem.put(dim.getString("membermodel"),
                        MemberReader.findMemberByNumber(cube,dimNum,commonMember.get(dimNum)));
                commonDimModelNum2dimDy.put(dim.getString("membermodel"),dim);
                continue;
            }
            if(selectDimCell.get(0).containsKey(dimNum)){
                rowColDimNum2Dy.put(dimNum, dim);
            }
        }
        initNewStylePageViewPanel(commonDimModelNum2dimDy);
        bindCtrlMapping(commonDimModelNum2dimDy);
        setDefaultValue(dim2mem);
        //加载明细表格
        List<String> colNums = createTable(rowColDimNum2Dy);
        // The column order follows the HashMap iteration of rowColDimNum2Dy. It is cached because
        // save has to rebuild each row's cell key in this same order.
        getView().getPageCache().put(COL_NUMS, ObjectSerialUtil.toByteSerialized(colNums));
        fillData(commonMember, selectDimCell, cube);
    }

    /**
     * A missing common Process is taken from the cell. A missing common Entity makes orgId the
     * number after the cell Entity's first "|", so "E01|123" gives 123. Reassigning the parameters
     * only affects this call. The converted currency is the pair's second element.
     */
    private String dealDC(String bpNum,String entity,Long orgId,Long modelId,String currency,Map<String,String> dim2mem){
        if (bpNum == null) {
            bpNum = dim2mem.get("Process");
        }
        if (entity == null) {
            orgId = Long.parseLong(dim2mem.get("Entity").split("\\|")[1]);
        }
        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId,
                bpNum, currency, 0L, 0L);
        return pair.p2;
    }
    /**
     * Each row/column dimension gets a display column keyed by its number and a number column
     * keyed by the lowercase number plus "number", so Account gives "accountnumber". The
     * report-data and adjustment-data columns follow, and only the adjustment column passes false
     * as the last argument.
     */
    private List<String> createTable(Map<String, DynamicObject> rowColDimNum2Dy){
        List<String> colNames = new ArrayList<>(10);
        Page page = new Page();
        DynamicEntry entity = new DynamicEntry("entryentity");
        LocaleString width = new LocaleString("10%");
        for(Entry<String, DynamicObject> entry : rowColDimNum2Dy.entrySet()){
            String dimName = entry.getValue().getString("name");
            String dimNum = entry.getKey();
            entity.addElement(createTextEditElement(dimName, dimNum, width, 0,true));
            entity.addElement(createTextEditElement(dimName, dimNum.toLowerCase()+COLNUM_SUFFIX, width, 0,true));
            colNames.add(dimNum);
        }
        entity.addElement(createTextEditElement(ResManager.loadKDString("报表数据","TableAdjustPlugin_1", "fi-bcm-formplugin", new Object[0]), CELLDATA, width, 0,true));
        entity.addElement(createTextEditElement(ResManager.loadKDString("表式调整数据","TableAdjustPlugin_2", "fi-bcm-formplugin", new Object[0]), ADJUSTDATA, width, 0,false));
        page.addEntry(entity);
        setPage(getView(), page);
        page.updatePage(getView());

        return colNames;
    }
    private void fillData(Map<String,String> commonMember,List<Map<String, String>> selectDimCell,String cube){
        // 获取数据模型并开启初始化流程
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are filled between beginInit and endInit, and the grid is then refreshed once. The
        // number columns are hidden using the same keys createTable built, derived from the first
        // cell.
        model.beginInit();
        String[] dimNums = selectDimCell.get(0).keySet().stream().map(dim -> dim.toLowerCase()+"number").toArray(String[]::new);
        this.getView().setVisible(false, dimNums);
        bulidEntry(commonMember, selectDimCell, cube);
        model.endInit();
        this.getView().updateView("entryentity");
    }


    /**
     * 构建表格
     */
    private void bulidEntry(Map<String,String> commonMember, List<Map<String, String>> selectDimCell,String cube) {
        // Looks up the adjustment audit-trail member for the "CWP" audit datasource. It then runs
        // one cube query for all rows and fills one grid row per selected cell from the result.
        String datasource = this.getAuditDatasource("CWP");
        //审计轨迹处理：需要同时查询调整审计轨迹的底层调整数据
        String adjAtMem = this.getAdjAtMemString(cube, datasource);
        SQLBuilder sql = getOlapSql(commonMember, selectDimCell, cube, adjAtMem);
        // The result is keyed by member numbers joined with "|" in the order that getSelectField
        // returns, and fillCellValue rebuilds keys in that same order.
        Map<String, Object> result = OlapServiceHelper.queryData(sql).asMap();// 使用SQLBuilder查询数据
        String[] dimOrder = sql.getSelectField();
        Table<String, String, String> dimMemNum2Name = (Table<String, String, String>) ObjectSerialUtil.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam(DIMMEM_NUM2NAME));
        IDataModel model = this.getModel();
        // Row i is filled from selected cell i, using the loop index rather than the returned row
        // indices.
        int[] rows = model.batchCreateNewEntryRow("entryentity", selectDimCell.size());
        //填充表格数据
        for(int i = 0;i<rows.length;i++){
            Map<String,String> rowcolMems = selectDimCell.get(i);
            fillDimMemData(rowcolMems, dimMemNum2Name, model, i);
            fillCellValue(commonMember, result, dimOrder, model, i, rowcolMems, adjAtMem);
        }
        // Deletes the row whose index equals the number of selected cells.
        model.deleteEntryRow("entryentity",selectDimCell.size());
    }

    /**
     * 填充字段数据
     * @param commonMember 公共维度
     * @param result 底层数据
     * @param dimOrder 维度顺序
     * @param model 数据模型
     * @param i 当前行
     * @param rowcolMems 当前行的维度成员
     * @param adjustAtMem 调整审计轨迹
     */
    private void fillCellValue(Map<String,String> commonMember,Map<String, Object> result,String[] dimOrder,IDataModel model,int i,Map<String,String> rowcolMems,String adjustAtMem){
        ArrayList<String> memLists = new ArrayList<>();
        ArrayList<String> adjustMemLists = new ArrayList<>();
        // For each query dimension, the member comes from the row (Entity without its "|" suffix)
        // or otherwise from the common members. With dimOrder [Entity, Account, Process], row
        // {Entity "E01|5", Account "A1"} and common Process "P" give the report key "E01|A1|P".
        // The adjustment key joins the same members after dealProcessAndAudit maps each one.
        for (String dim : dimOrder) {
            String mem = "";
            if (rowcolMems.get(dim)!=null) {
                mem = rowcolMems.get(dim);
                mem = getEntityNum(dim, mem);
            }else{
                mem=commonMember.get(dim);
            }
            memLists.add(mem);
            adjustMemLists.add(dealProcessAndAudit(dim, mem, adjustAtMem));
        }
        String dataDimKey = String.join("|", memLists);
        model.setValue(CELLDATA, result.get(dataDimKey),i);
        String adjustDimKey = String.join("|", adjustMemLists);
        model.setValue(ADJUSTDATA, result.get(adjustDimKey),i);
    }

    /**
     * 填充维度成员
     * @param mems 当前行的维度成员
     * @param dimMemNum2Name 维度成员编码名称表
     * @param model 数据模型
     * @param i 当前行
     */
    private static void fillDimMemData(Map<String,String > mems,Table<String,String,String> dimMemNum2Name,IDataModel model,int i){
        for(Entry<String ,String > entry : mems.entrySet()){
            String dim = entry.getKey();
            String memNum = entry.getValue();
            memNum = getEntityNum(dim, memNum);
            getEntityNum(dim, memNum);
            // The number column ("<dim lowercase>number", as createTable names it and save reads it)
            // always gets the entity number with any "|" suffix removed; the name column shows the
            // currency number as it is, and for other dimensions shows the name found in the
            // number-to-name table, or null if it is not there.
            model.setValue(dim.toLowerCase()+COLNUM_SUFFIX, memNum, i);
            memNum = getEntityNum(dim, memNum);
            if("Currency".equals(dim)){
                model.setValue(dim, memNum, i);
            }else {
                // The name table's row key is the dimension number and its column key is the
                // stripped member number.
                model.setValue(dim, dimMemNum2Name.get(dim,memNum), i);
            }
        }
    }
    private static SQLBuilder getOlapSql(Map<String, String> commonMember, List<Map<String, String>> selectDimCell, String cube,String adjustAtMem){
        // HashMultimap keeps each distinct member once per dimension across all cells. With cells
        // {Account A1, Entity "E1|9"} and {Account A2, Entity "E1|9"}, Account is filtered to {A1,
        // A2} and Entity to {E1}.
        SQLBuilder sql = new SQLBuilder(cube);
        HashMultimap<String,String> dim2MembMap = HashMultimap.create();
        selectDimCell.stream().forEach(dim2mem -> {
            dim2mem.forEach((k,v) -> {
                v = getEntityNum(k, v);
                dim2MembMap.put(k, v);
            });
        });

        dim2MembMap.keySet().forEach(dim -> {
            sql.addSelectField(new String[]{dim});
            // The Process filter also takes ERAdj and RAdj, and the AuditTrail filter also takes
            // the adjustment audit-trail member. This way the one query covers both the report
            // values and the adjustment values. The process set is a live view, so the additions
            // also go into dim2MembMap.
            if("Process".equalsIgnoreCase(dim)){
                Set<String> processMems = dim2MembMap.get(dim);
                processMems.add("ERAdj");
                processMems.add("RAdj");
                sql.addFilter(dim, processMems.toArray(new String[0]));
            } else if("AuditTrail".equalsIgnoreCase(dim)){
                Set<String> auditMems = dim2MembMap.get(dim);
                auditMems.add(adjustAtMem);
                sql.addFilter(dim, auditMems.toArray(new String[0]));
            } else {
                sql.addFilter(dim, dim2MembMap.get(dim).toArray(new String[0]));
            }
        });
        // Each common dimension is filtered to its single member, with the same Process and
        // AuditTrail widening. Only the money measure is read.
        commonMember.forEach((dim,v) -> {
            sql.addSelectField(new String[]{dim});
            if("Process".equalsIgnoreCase(dim)){
                sql.addFilter(dim, new String[]{v,"ERAdj","RAdj"});
            } else if("AuditTrail".equalsIgnoreCase(dim)){
                sql.addFilter(dim, new String[]{v,adjustAtMem});
            } else {
                sql.addFilter(dim, new String[]{v});
            }
        });
        sql.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        return sql;
    }

    /**
     * Entity values have the form "number|suffix" and only the part before the first "|" is kept,
     * so "E01|123" gives "E01". Other dimensions, and Entity values without "|", come back
     * unchanged.
     */
    private static String getEntityNum(String k,String v) {
        if("Entity".equals(k)) {
            String[] split = v.split("\\|");
            v = split[0];
        }
        return v;
    }

    /**
     * 设置默认值
     * @param dim2mem 维度和成员的映射
     */
    private void setDefaultValue(Map<String,IDNumberTreeNode> dim2mem){
        // For each common dimension, builds an object of its member-model entity type holding the
        // member's id, number and name. It sets that object as the page field's default under the
        // key from sugarF7Key.
        ORM orm = ORM.create();
        for(Entry<String,IDNumberTreeNode> entry : dim2mem.entrySet() ){
            String dimModelNum =entry.getKey();
            DynamicObjectType dataEntiyType = orm.getDataEntityType(dimModelNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType,null);
            memberDyna.set("id", entry.getValue().getId());
            memberDyna.set("number",  entry.getValue().getNumber());
            memberDyna.set("name", entry.getValue().getName());
            this.getModel().getDataEntity().set(sugarF7Key(dimModelNum, entry.getValue().getDimNumber()), memberDyna);
        }
    }

    /**
     * 事件处理，处理保存事件
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btn_save".equals(key)) {
            //交互参数提取
            SaveCommandInfo info = new SaveCommandInfo();
            Map<String,String> commonMember = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("commonMember");
            if(SYSCURRENCY.contains(commonMember.get("Currency"))){
                commonMember.remove("Currency");
            }
            commonMember.forEach((dim,mem) -> {
                mem =dealProcessAndAudit(dim,mem, this.getView().getPageCache().get(ADJUST_AT_MEM));
                info.addfixedDimension(new String[]{dim, mem});
            });
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            //准备行列列表
            List<String> colNums = getColNums();
            String[] rowColDimensions = colNums.toArray(new String[0]);
            info.setDimensions(rowColDimensions);
            //准备单元格集数据
            CellSet cellSets = new CellSet(rowColDimensions, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
            ArrayList<String> numberLists = new ArrayList<>();
            //循环设置单元格数据，仅调整数据为数值时才填充
            for(DynamicObject data : datas){
                for(String colNum : colNums){
                    String mem = data.getString(colNum.toLowerCase() + COLNUM_SUFFIX);
                    //审计轨迹处理：保存的数据需要处理为对应的调整审计轨迹，处理时需要传递调整审计轨迹变量
                    numberLists.add(dealProcessAndAudit(colNum, mem, this.getView().getPageCache().get(ADJUST_AT_MEM)));
                }
                cellSets.setFromQuery(false);
                //设置单元格数据
                if (NumberUtils.isNumber(data.getString(ADJUSTDATA))) {
                    cellSets.set(numberLists.toArray(new String[0]), FacTabFieldDefEnum.FIELD_MONEY.getField(),
                        new BigDecimal(data.getString(ADJUSTDATA)));
                }
                // The list is cleared so the next row's key starts empty.
                numberLists.clear();
            }
            String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
            //保存数据
            OlapServiceHelper.saveData(info,cellSets,cube);
            getView().returnDataToParent(true);
            this.getView().close();
        }
    }

    /**
     * A missing or empty cache gives an empty list, so save would send no row/column dimensions.
     */
    private List<String> getColNums() {
        String cloNamesCache = this.getPageCache().get(COL_NUMS);
        if (StringUtil.isEmptyString(cloNamesCache)) {
            return new ArrayList<String>(20);
        }
        return (List<String>) ObjectSerialUtil.deSerializedBytes(cloNamesCache);
    }
}
