/*
 * Turns a free-style report or working-paper template laid out on the first sheet of a
 * SpreadManager into dimension domains and per-cell member combinations. For every positioned
 * area, collectRowAndColMemberInfo or the public rebuildRowAndColDimMember reads the members
 * tagged on the area's row-header column and header row. It keeps only the members the template
 * area defines on that axis, registers the row and column domains with the area manager, and
 * records the header cells in posMap. cross then reads posMap and gives each data cell the union
 * of its row and column members. doBuildReport runs these steps in that order and can then shrink
 * the sheet.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class FreeStyleTemplateFinalBuilder {
    private SpreadManager spread;
    /**
     * For each area, the header cells found in the row-header column (k) and in the header row
     * (v). The collect and rebuild passes fill it, and cross reads it.
     */
    private Map<PositionInfo, Tuple<List<DimensionMemberInfo>, List<DimensionMemberInfo>>> posMap;
    /**
     * Set by doBuildReport; when true, cross also writes each crossed cell's member serial into
     * the cross_nums user object.
     */
    private boolean isStoreCrossNums = false;
    private TemplateModel template;

    public FreeStyleTemplateFinalBuilder(SpreadManager spread, TemplateModel template) {
        this.spread = spread;
        this.template = template;
        // Sized from the area manager's position count, since each position gets exactly one
        // posMap entry.
        posMap = new HashMap<>(spread.getAreaManager().getPositionSize());
    }
    /** 
     * @return void
     * Description   构建模型
     * @param isShrink  是否精简
     * @param isStoreCrossNums   是否保存交叉序列号
    */ 
    public void doBuildReport(boolean isShrink, boolean isStoreCrossNums){
        // Must be set before cross runs, because cross reads this field.
        this.isStoreCrossNums = isStoreCrossNums;
        // 1. 第一次收集行列的成员和坐标  并添加到区域管理中
        collectRowAndColMemberInfo();
        // 2. 第二次表格交叉回显
        cross();
        // 3. 表页内容精简
        PrintLogger.outputLogFile(getEffectiveSheet());
        // Shrinking runs last, after the sheet has been logged, so the log shows the full crossed
        // layout.
        if(isShrink) shrinkShellModel();
    }

    private void shrinkShellModel() {
        getEffectiveSheet().shrinkContent(true);
        getEffectiveSheet().shrinkSheetModel(false);
    }

    /**
     * Every sheet read and write in this builder goes through the book's first sheet.
     */
    private  Sheet getEffectiveSheet(){
        return this.spread.getBook().getSheet(0);
    }

    /**
     * For every area in posMap, gives each cell at (row header's row, column header's column) the
     * row members followed by the column members and marks it as a model data cell; e.g. three
     * recorded row headers and four column headers give up to twelve cells.
     */
    private void cross() {
        Sheet sheet = getEffectiveSheet();
        // 底稿中行维度的个数
        int wpRowDimSize = 0;
        // For working papers (MSN type), the expected row-dimension count comes from the first
        // template area that defines any row dimensions; rows whose member count differs are not
        // crossed.
        boolean isWp = template.getTemplateType() != null && template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
        if (isWp) {
            fl: for (AreaRangeEntry areaRangeEntry : template.getAreaRangeEntries()) {
                List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
                if(rowDimEntries.isEmpty()) continue;
                wpRowDimSize = rowDimEntries.size();
                break fl;
            }
        }
        // Copied into an effectively final local so the lambdas below can read it.
        int finalWpRowDimSize = wpRowDimSize;
        posMap.entrySet().forEach(e -> {
            // 行或列没有收集到成员时不做交叉
            if(e.getValue().k.isEmpty() || e.getValue().v.isEmpty()) return;
            e.getValue().k.forEach(r -> {
                if(isWp && (r.members == null || r.members.size() != finalWpRowDimSize)) return;
               e.getValue().v.forEach(c -> {
                   Cell cell = sheet.getCell(r.r, c.c);
                   // Cells whose not_cross flag is true keep their members; the false default lets
                   // all other cells be overwritten.
                   if((boolean) cell.getUserObject("not_cross",false))return;
                   // Existing members are cleared first, so the result is exactly the row members
                   // then the column members, not a merge with earlier content.
                   cell.clearMembersOfUserObject();
                   cell.addDims2UserObject(r.members);
                   cell.addDims2UserObject(c.members);
                   // 是否保存交叉序列号
                   if(isStoreCrossNums) cell.setUserObject("cross_nums", collectMembNums(r.members, c.members));
                   cell.setMdDataDomain(true);
               });
            });
        });
    }
    /** 
     * @return java.lang.String
     * Description   序列号的收集
    */
    @SafeVarargs
    private final String collectMembNums(List<IDimMember>... list){
        StringBuilder sb  = new StringBuilder();
        for (List<IDimMember> l : list) {
            l.forEach(m-> {
              String number = m.getNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber()) && StringUtils.isNotEmpty(m.getPar_SonNum())){
                    number = m.getPar_SonNum();
                }
              sb.append(m.getDimension().getNumber()).append(':')
                  .append(number).append('#');
            });
        }
        // Removes the trailing '#'. This needs at least one member, which holds for cross because
        // headers are recorded only with a non-empty member list.
        return sb.deleteCharAt(sb.length() - 1).toString();
    }

    /**
     * For each area position, scans the row-header column downwards and the header row rightwards
     * and builds row and column domains from the filtered members. For non-working-paper templates
     * it also folds in members from the area's data cells. The results go to posMap, the area
     * manager and the area's base points.
     */
    private void collectRowAndColMemberInfo(){
        // One-element arrays so the forEach lambda can reassign them; both are reset for every
        // position.
        final boolean[] isDynamic = {false};
        final int[] dynaDirect = {-1};
        spread.getAreaManager().getPostionInfoSet().forEach(p -> {
            // Throws KDBizException when no template area starts at this position.
            AreaRangeEntry area= getAreaByStratpoint(p.getStartPosition());
            // 起始坐标 列 行 结束坐标 列 行
            int[] dataxy = ExcelUtils.pos2XY(p.getStartPosition());
            int[] endxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
            int startCol = dataxy[0];
            // 判断当前是否是底稿字段所在的列  底稿字段从状态栏起始栏号开始，所以需要跳过
            boolean isWp = template.getTemplateType() != null && template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();

            // For working papers, startCol moves right past the leading entries of the sheet's
            // column_list that have formulas and stops at the first entry without one; e.g. two
            // leading formula columns give start column + 2. Only the row scan uses this shifted
            // column.
            if (isWp) {
                // column_list is a Base64-serialized list of Column objects, stored as a user
                // object on the first sheet.
                List aa = (List<?>) SerializationUtils.deSerializeFromBase64((String) spread.getBook().getSheet(0).getUserObject("column_list"));
                for(Object  column: aa){
                    if(((Column)column).hasFormula()){
                        startCol ++;
                    }else{
                        break;
                    }
                }
            }

            Map<Integer,List<IDimMember>> fixMemberPosition = new HashMap<>();// 需要紧固行号列号处的成员
            // An area is dynamic when it has base points. The first base point's direct decides
            // whether fixed members are recorded by row (1) or by column (2).
            isDynamic[0] = !p.getBasePoints().isEmpty();
            dynaDirect[0] = isDynamic[0] ? p.getBasePoints().get(0).getDirect() : -1;
            // Offset of the current cell from the area start. It is counted even for cells skipped
            // below, so the third row of the area is offset 2.
            int FixMemberPosition=-1;
            // 收集行
            RowDimDomain rowDomain = new RowDimDomain();
            List<DimensionMemberInfo> rows = new ArrayList<>();
            for(int r = dataxy[1];r <= endxy[1] ; r++){
                List<IDimMember> members = getEffectiveSheet().getCell(r, startCol).getMemberFromUserObject();
                FixMemberPosition ++;
                // Header cells with no members record nothing, not even a fixed-member entry.
                if(members == null || members.isEmpty()) continue;;
                members = new ArrayList<>(members);
                List<IDimMember> markmembers = new ArrayList<>();
                for(IDimMember m : members){
                    // Members whose dimension the template area does not place on rows are
                    // dropped.
                    if(!checkColAndRow("row",m.getDimension().getNumber(),area)) continue;
                    // The first member of a dimension brings a copy of that dimension into the
                    // domain; later members of that dimension are added under it.
                    if(!rowDomain.containsDimension(m.getDimension())) {
                        // 克隆一份引入对象 防止对本次操作而影响原模型中的数据
                        IDimension newOne = m.getDimension().copy();
                        rowDomain.addDimension(newOne);
                    }
                    rowDomain.getDimension(m.getDimension()).addMember(m);
                    markmembers.add(m);
                }
                // Only cells left with at least one member become row headers for cross.
                if(!markmembers.isEmpty()) rows.add(new DimensionMemberInfo(r,startCol,markmembers));
                // A cell whose members were all filtered out still gets an entry here, with an
                // empty list.
                if(isDynamic[0] && dynaDirect[0] ==1) fixMemberPosition.put(FixMemberPosition,markmembers);
            }

            // 收集列
            ColumnDimDomain colDomain = new ColumnDimDomain();
            List<DimensionMemberInfo> cols = new ArrayList<>();
            // The column scan reads the area's first row, starting from the unshifted start
            // column.
            int startRow = dataxy[1];
            FixMemberPosition=-1;
            for(int c = dataxy[0];c <= endxy[0] ; c++){
                List<IDimMember> members = getEffectiveSheet().getCell(startRow, c).getMemberFromUserObject();
                FixMemberPosition ++;
                if(members == null || members.isEmpty()) continue;
                members = new ArrayList<>(members);
                List<IDimMember> markmembers = new ArrayList<>();
                for(IDimMember m : members){
                    if(!checkColAndRow("col",m.getDimension().getNumber(),area)) continue ;
                    if(!colDomain.containsDimension(m.getDimension())){
                        IDimension newOne = m.getDimension().copy();
                        colDomain.addDimension(newOne);
                    }
                    colDomain.getDimension(m.getDimension()).addMember(m);
                    markmembers.add(m);
                }
                if(!markmembers.isEmpty()) cols.add(new DimensionMemberInfo(startRow,c,markmembers));
                if(isDynamic[0] && dynaDirect[0] ==2) fixMemberPosition.put(FixMemberPosition,markmembers);
            }
            // 底稿与模型差异化处理
            if (template.getTemplateType() == null || template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
                // Looked up by the full range string, while the area above is found by its start
                // position.
                AreaRangeEntry areaEntry = template.findAreaByArea(p.getAreaRange());
                final RowDimDomain rowDomain2 = rowDomain ;
                final ColumnDimDomain colDomain2 = colDomain ;
                // Member count of a full cross is the row plus column dimension entries; e.g. 2
                // row and 3 column dimensions give 5.
                int dimSize = areaEntry.getRowDimEntries().size() + areaEntry.getColDimEntries().size();
                // 如果是模型则继续收集行/列 新增纬度和成员
                getEffectiveSheet().iteratorRangeCells(dataxy[1],endxy[1],dataxy[0],endxy[0],cell->{
                    if(cell.isMdDataDomain()){
                        // 模型数据域  但是没有维度成员的排除
                        List<IDimMember> members = cell.getMemberFromUserObject();
                        // 1.如果单元格专属成员不为空 且没有 单元格不交叉不勾选的情况
                        if(members != null && !members.isEmpty() && !(boolean) cell.getUserObject("not_cross",false)){
                            // 此时专属成员加 维度成员
                            appendMember2RowOrColDomain(cell.getMemberFromUserObject(),areaEntry,rowDomain2, colDomain2,null,null);
                            return;
                        }
                        // 2.如果交叉序列号不为空 且 序列号里面的维度个数等同于当前区域的模型维度个数
                        String serial = cell.getUserObject("cross_nums","");
                        // E.g. with dimSize 5, "A:a#B:b#C:c#D:d#E:e" splits into 5 parts and
                        // passes this check.
                        if(StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == dimSize){
                            SerialSpliter spliter = new SerialSpliter(serial);
                            // 解析出的维度成员对数也须等于模型维度个数
                            if(spliter.getPairs().size() == dimSize){
                                // Each pair becomes a bare dimension and member with only their
                                // numbers set, in the dimension:number order that collectMembNums
                                // writes. These replace the cell's members before being added to
                                // the domains.
                                List<IDimMember> newmembers = new ArrayList<>(dimSize);
                                for(int i = 0; i < spliter.getPairs().size() ; i ++){
                                    IDimension dim = new Dimension(null, spliter.getPairs().getPair(i).p1, null);
                                    IDimMember member = new DimMember(null, spliter.getPairs().getPair(i).p2, null, dim);
                                    newmembers.add(member);
                                }
                                cell.clearMembersOfUserObject();
                                cell.addDims2UserObject(newmembers);
                                appendMember2RowOrColDomain( cell.getMemberFromUserObject(),areaEntry, rowDomain2, colDomain2, null, null);
                            }
                        }
                    }
                });
            }
            // Stored once the domains are complete, keyed by position, so cross can find this
            // area's headers.
            posMap.put(p,Tuple.newOne(rows,cols));
            spread.getAreaManager().addArea(p,rowDomain,colDomain);
            // Every base point receives the same fixed-member map.
            p.getBasePoints().forEach(bp -> bp.setFixMemberPosition(fixMemberPosition));
        });

    }

    /** 
     * @return void
     * Description 向对应的行列域上添加对应的维度成员
    */ 
    private void appendMember2RowOrColDomain(List<IDimMember> members, AreaRangeEntry areaEntry, RowDimDomain rowDomain, ColumnDimDomain colDomain, Consumer<IDimMember> rowCons, Consumer<IDimMember> colCons) {

        // For each row dimension entry of the area, adds the members with a matching dimension
        // number to rowDomain, then does the same for column entries and colDomain. rowCons or
        // colCons is called for each added member when given. Null or empty members add nothing,
        // and both callers here pass null consumers.
        if(members != null && !members.isEmpty()){
            areaEntry.getRowDimEntries().forEach(row -> {
                members.forEach(m->{
                    if(row.getDimension().getNumber().equals(m.getDimension().getNumber())){
                        if(!rowDomain.containsDimension(m.getDimension())) {
                            // 克隆一份引入对象 防止对本次操作而影响原模型中的数据
                            IDimension newOne = m.getDimension().copy();
                            rowDomain.addDimension(newOne);
                        }
                        rowDomain.getDimension(m.getDimension()).addMember(m);
                        if(rowCons != null) rowCons.accept(m);
                    }
                });
            });
            areaEntry.getColDimEntries().forEach(col -> {
                members.forEach(m->{
                    if(col.getDimension().getNumber().equals(m.getDimension().getNumber())){
                        if(!colDomain.containsDimension(m.getDimension())) {
                            // 克隆一份引入对象 防止对本次操作而影响原模型中的数据
                            IDimension newOne = m.getDimension().copy();
                            colDomain.addDimension(newOne);
                        }
                        colDomain.getDimension(m.getDimension()).addMember(m);
                        if(colCons != null) colCons.accept(m);
                    }
                });
            });
        }

    }

    /**
     * Repeats the header-scan part of collectRowAndColMemberInfo for every position, with the same
     * filtering, domains, posMap entries and fixed-member maps. It has no working-paper column
     * shift, reads no members from data cells, and leaves cell members unchanged.
     */
    public void rebuildRowAndColDimMember() {
        final boolean[] isDynamic = {false};
        final int[] dynaDirect = {-1};
        spread.getAreaManager().getPostionInfoSet().forEach(p -> {
            AreaRangeEntry area = getAreaByStratpoint(p.getStartPosition());
            int[] dataxy = ExcelUtils.pos2XY(p.getStartPosition());
            int[] endxy = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
            int startCol = dataxy[0];
            Map<Integer, List<IDimMember>> fixMemberPosition = new HashMap<>();// 需要紧固行号列号处的成员
            isDynamic[0] = !p.getBasePoints().isEmpty();
            dynaDirect[0] = isDynamic[0] ? p.getBasePoints().get(0).getDirect() : -1;
            int FixMemberPosition = -1;
            // 收集行
            RowDimDomain rowDomain = new RowDimDomain();
            List<DimensionMemberInfo> rows = new ArrayList<>();
            for (int r = dataxy[1]; r <= endxy[1]; r++) {
                List<IDimMember> members = getEffectiveSheet().getCell(r, startCol).getMemberFromUserObject();
                FixMemberPosition++;
                if (members == null || members.isEmpty()) continue;
                ;
                members = new ArrayList<>(members);
                List<IDimMember> markmembers = new ArrayList<>();
                for (IDimMember m : members) {
                    if (!checkColAndRow("row", m.getDimension().getNumber(), area)) continue;
                    if (!rowDomain.containsDimension(m.getDimension())) {
                        // 克隆一份引入对象 防止对本次操作而影响原模型中的数据
                        IDimension newOne = m.getDimension().copy();
                        rowDomain.addDimension(newOne);
                    }
                    rowDomain.getDimension(m.getDimension()).addMember(m);
                    markmembers.add(m);
                }
                if (!markmembers.isEmpty()) rows.add(new DimensionMemberInfo(r, startCol, markmembers));
                if (isDynamic[0] && dynaDirect[0] == 1) fixMemberPosition.put(FixMemberPosition, markmembers);
            }

            // 收集列
            ColumnDimDomain colDomain = new ColumnDimDomain();
            List<DimensionMemberInfo> cols = new ArrayList<>();
            int startRow = dataxy[1];
            FixMemberPosition = -1;
            for (int c = dataxy[0]; c <= endxy[0]; c++) {
                List<IDimMember> members = getEffectiveSheet().getCell(startRow, c).getMemberFromUserObject();
                FixMemberPosition++;
                if (members == null || members.isEmpty()) continue;
                members = new ArrayList<>(members);
                List<IDimMember> markmembers = new ArrayList<>();
                for (IDimMember m : members) {
                    if (!checkColAndRow("col", m.getDimension().getNumber(), area)) continue;
                    if (!colDomain.containsDimension(m.getDimension())) {
                        IDimension newOne = m.getDimension().copy();
                        colDomain.addDimension(newOne);
                    }
                    colDomain.getDimension(m.getDimension()).addMember(m);
                    markmembers.add(m);
                }
                if (!markmembers.isEmpty()) cols.add(new DimensionMemberInfo(startRow, c, markmembers));
                if (isDynamic[0] && dynaDirect[0] == 2) fixMemberPosition.put(FixMemberPosition, markmembers);
            }
            posMap.put(p, Tuple.newOne(rows, cols));
            spread.getAreaManager().addArea(p, rowDomain, colDomain);
            p.getBasePoints().forEach(bp -> bp.setFixMemberPosition(fixMemberPosition));
        });
    }

    /**
     * A header cell found by a scan: its row r, its column c, and the members kept after filtering
     * by the template area.
     */
    static  class DimensionMemberInfo {
        private int r;
        private int c;
        private List<IDimMember> members;
        DimensionMemberInfo(int r, int c, List<IDimMember> members) {
            this.r = r;
            this.c = c;
            this.members = members;
        }
    }
    
    /**
     * Returns the first template area whose start position equals sp exactly; otherwise throws a
     * KDBizException with the localized "area not found" message.
     */
    private AreaRangeEntry getAreaByStratpoint(String sp){
        for (AreaRangeEntry ar : template.getAreaRangeEntries()) {
           if(ar.getStartPosition().equals(sp)) return ar;
        }
        throw new KDBizException(ResManager.loadKDString("找不到区域", "FreeStyleTemplateFinalBuilder_0", "fi-bcm-report", new Object[0]));
    }

    /** 
     * Description  检查模板定义里边是否有当前的维度
    */ 
    private boolean checkColAndRow(String type,String dim,AreaRangeEntry area){
        // For working-paper columns, only the dimensions of the first extended column entry are
        // checked, so that list must not be empty. Every other case compares dim against the
        // area's row or column dimension entries by dimension number.
        if (template.getTemplateType() != null && template.getTemplateType().intValue() == TemplateTypeEnum.MSN.getType() && "col".equals(type)) {
            List<ColDimensionEntryExt> aa = area.getColDimEntriesExt();
            ColDimensionEntryExt firstEntry = aa.get(0);
            for (Pair<kd.fi.bcm.business.template.model.Dimension, Member> pair : firstEntry.getDimMembers()) {
                if (dim.equals(pair.p1.getNumber())) {
                    return true;
                }
            }
        } else {
            List<?> aa = "col".equals(type) ? area.getColDimEntries() : area.getRowDimEntries();
            for (int i = 0; i < aa.size(); i++) {
                MembSettingBaseDetail mb = (MembSettingBaseDetail) aa.get(i);
                if (dim.equals(mb.getDimension().getNumber())) return true;
            }
        }
        return false;
    }
}
