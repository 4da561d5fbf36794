/*
 * Drives a spreadsheet in which each row maps a combination of source-system members to a
 * combination of target-system members, and converts rows to and from bcm_isgroupmap records that
 * hold a target entry collection and a source entry collection. buildSheet lays out the columns in
 * one of two modes chosen by supportFuzzyMatch. The grouped mode has group, template,
 * calculation-relation and scope columns filled through F7 pickers; the fuzzy mode has a priority
 * column and free-text cells. Edit, paste and F7 callbacks keep each row's scope, account,
 * priority and sequence cells consistent, getDynamicObject reads a row into a record on save, and
 * rebuildData with rebulidSor writes stored records back into cells. Columns are found by passing
 * getOtherColByEntity the same sign strings that buildSheet stores on the row-1 header cells.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.bcmdimmap.TransformUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.ScopeMember;
import kd.fi.bcm.spread.model.UserObject;

/**
 * Group-mapping handler over the inherited sheet model. The mode returned by supportFuzzyMatch is
 * read again in almost every method, and the column layout built in buildSheet depends on it, so
 * it must not change while a sheet is in use.
 */
public class GroupMemMapSheetHandel extends AbstractMemMapSheetHandel {


    /**
     * Row count used only for the fuzzy-mode lock on the priority column. The lowercase maxrow
     * used for the F7 and format ranges is a separate inherited value.
     */
    public final static int MAXROW = 2000;

    public GroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
        super(plugin, spKey);
    }

    @Override
    public void buildSheet() {
        MemAndComVO vo = plugin.getMemAndComVO();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        // hasseq shifts every column index after column 0. It is 0 in grouped mode and drops to -1
        // in fuzzy mode, which removes the template column. It drops again further down when the
        // scope column is skipped. It is reset here so that a rebuild does not keep the shift from
        // an earlier call.
        hasseq = 0;
        // Width of the source header span: calculation relation, plus scope, plus one column per
        // source dimension. Fuzzy mode has no scope column, so the span is one narrower. Example:
        // 3 sources give 5 in grouped mode and 4 in fuzzy mode.
        int sourceCol = vo.getSourcePro().size() + 2;
        if (supportFuzzyMatch()) {
            hasseq--;
            sourceCol = vo.getSourcePro().size() + 1;
            invoker.setSpan(0, 0, 2, 1);
            // Locks column 0, the priority column, for MAXROW rows so it cannot be typed into. Its
            // value is computed from the source account text in beforeUpdateMulValue.
            List<Map<String, Object>> cells = new ArrayList<>();
            Map<String, Object> cel = new HashMap<>();
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.C.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), MAXROW);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            cells.add(cel);
            SpreadClientInvoker.invokeLockCellMethod(plugin.getClientViewProxy(), spKey, cells);
        } else {
            // Grouped mode merges both the group column and the template column over the two
            // header rows.
            invoker.setSpan(0, 0, 2, 1);
            invoker.setSpan(0, 1 + hasseq, 2, 1);
        }
        // The row-0 target caption spans all target columns. The source caption starts right after
        // them and spans sourceCol columns, so it also covers the calculation-relation and scope
        // columns. Example in grouped mode with 2 targets: targets sit at columns 2-3 and the
        // source span starts at column 4.
        invoker.setSpan(0, 2 + hasseq, 1, vo.getTargetPro().size());
        invoker.setSpan(0, 2 + vo.getTargetPro().size() + hasseq, 1, sourceCol);
        if (!supportFuzzyMatch()) {
            invoker.updataValue(0, 0, ResManager.loadKDString("序号", "GroupMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]));
            // Row-1 header cells carry an entitysign user object. The sign strings set here
            // ("group", "tmp", "priority", "_enum_computeoprt", "_enum_scope") are passed to
            // getOtherColByEntity and compared with getSignByCol results throughout this class.
            getSheet().getCell(1, 0).setUserObject("entitysign", "group");
            invoker.updataValue(0, 1 + hasseq, ResManager.loadKDString("所属模板", "GroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
            // Turns the template column (column 1) into an F7 picker from row 2 down, for maxrow
            // rows.
            invoker.setF7TypeCell(2, 1, maxrow, 1, 0, 0);
            getSheet().getCell(1, 1).setUserObject("entitysign", "tmp");
        } else {
            invoker.updataValue(0, 0, ResManager.loadKDString("优先级", "GroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]));
            getSheet().getCell(1, 0).setUserObject("entitysign", "priority");
            invoker.setColumnsWidth(1, 100);
        }
        invoker.updataValue(0, 2 + hasseq, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
        invoker.updataValue(0, 2 + vo.getTargetPro().size() + hasseq, ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
        // index starts at hasseq, so with no target dimensions the freeze below covers hasseq + 1
        // columns. After the loop it holds the last target column.
        int index = hasseq;
        for (int i = 0; i < vo.getTargetPro().size(); i++) {
            MemAndComVO.Node n = vo.getTargetPro().get(i);
            index = 2 + i + hasseq;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            if (!supportFuzzyMatch()) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            getSheet().getCell(1, index).setUserObject("entitysign", buildEntityNameByNode(vo.getTargetPro().get(i)));
        }
        //锁住
        invoker.setFrozenSheet(2, index + 1, 0, 0, "#A2CD5A", 0);
        // The calculation-relation column comes directly after the targets, at 2 + T + hasseq.
        // With 2 targets that is column 4 in grouped mode and column 3 in fuzzy mode.
        index = 2 + vo.getTargetPro().size() + hasseq;

        invoker.updataValue(1, index, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
        getSheet().getCell(1, index).setUserObject("entitysign", "_enum_computeoprt");
        invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        index = 2 + vo.getTargetPro().size() + 1 + hasseq;
        // Fuzzy mode has no scope column, so hasseq drops once more and every later source index
        // moves one column left.
        if (supportFuzzyMatch()) {
            hasseq--;
        } else {
            invoker.updataValue(1, index, ResManager.loadKDString("科目范围", "GroupMemMapSheetHandel_6", "fi-bcm-formplugin", new Object[0]));
            getSheet().getCell(1, index).setUserObject("entitysign", "_enum_scope");
            invoker.setF7TypeCell(2, index, maxrow, 1, 0, 1);
        }
        // First source column is 2 + T + 2 + hasseq. With 2 targets that is column 6 in grouped
        // mode (hasseq 0: group, template, two targets, relation, scope) and column 4 in fuzzy
        // mode (hasseq -2: priority, two targets, relation).
        cacheFirstSrcCol(2 + vo.getTargetPro().size() + 2 + hasseq);
        for (int i = 0; i < vo.getSourcePro().size(); i++) {
            MemAndComVO.Node n = vo.getSourcePro().get(i);
            index = 2 + vo.getTargetPro().size() + 2 + i + hasseq;
            invoker.updataValue(1, index, n.getName());
            invoker.setColumnsWidth(index, 100);
            if (!supportFuzzyMatch()) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            //SupportNGInfo
            if (isFromNGACC() && "bcm_fetchtype".equals(n.getEntityName())) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            //SupportEASInfo
            if (isFromEASACC() && "ds_changetype".equals(n.getEntityName())) {
                invoker.setF7TypeCell(2, index, maxrow, 1, 0, 0);
            }
            getSheet().getCell(1, index).setUserObject("entitysign", buildEntityNameByNode(vo.getSourcePro().get(i)));
        }
        //样式
        invoker.setStyle(0, 0, 2, 2 + vo.getSourcePro().size() + 2 + vo.getTargetPro().size() + hasseq, getStyleMap());
        //锁住
        invoker.lockCell(0, 0, 2, index + 1);
        // In fuzzy mode every cell gets the text format "@", so member numbers and expressions
        // such as IN(...) are kept as typed text instead of being parsed as numbers.
        if (supportFuzzyMatch()) {
            Map<String, Object> styleMap = new HashMap<>();
            styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
            invoker.setStyle(0, 0, maxrow, index + 1, styleMap);
        }

        // The invoker is in batch mode, so none of the calls above reach the client view until
        // this point.
        invoker.startToInvoke();


    }

    /**
     * Answers a lookup request for an enum column with rows of [index, number, name], sent back to
     * the requesting cell by r and c. The calculation-relation and scope columns list their enum
     * values. The float flag lists 0 as no and 1 as yes. Any other sign sends an empty list.
     */
    @Override
    protected void setEnumValues(LookUpDataArgs args, String sign) {
        Map<String, Object> data = new HashMap<>();
        List<Object> arrs = new ArrayList<>();
        if ("_enum_computeoprt".equals(sign)) {
            for (ComputeOprtEnum co : ComputeOprtEnum.values()) {
                List<Object> arr = new ArrayList<>();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getName());
                arrs.add(arr);
            }
        } else if ("_enum_scope".equals(sign)) {
            for (MapScopeEnum co : MapScopeEnum.values()) {
                List<Object> arr = new ArrayList<>();
                arr.add(co.getIndex());
                arr.add(co.getNumber());
                arr.add(co.getName());
                arrs.add(arr);
            }
        } else if ("_enum_iffloat".equals(sign)) {
            List<Object> arr = new ArrayList<>();
            arr.add(0);
            arr.add(0);
            arr.add(ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]));
            arrs.add(arr);
            arr = new ArrayList<>();
            arr.add(1);
            arr.add(1);
            arr.add(ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]));
            arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        plugin.getClientViewProxy().invokeControlMethod(spKey, "setLookupData", new Object[]{data});
    }


    /**
     * Converts a pasted display name into the stored enum index: the cell keeps the index as its
     * value and shows the name. A name that matches nothing leaves both values null, so the cell
     * is cleared. For scope, changeEnumValue runs before the new index is stored, because it
     * compares against the cell's old value.
     */
    @Override
    protected void pasteEnum(SpreadEasyInvoker invoker, Cell cell, String entity, String value) {
        String index = null;
        String name = null;
        if ("_enum_computeoprt".equals(entity)) {
            ComputeOprtEnum c = ComputeOprtEnum.getEnumByName(value);
            if (c != null) {
                index = c.getIndex();
                name = c.getName();
            }
        } else if ("_enum_scope".equals(entity)) {
            MapScopeEnum m = MapScopeEnum.getEnumByName(value);
            if (m != null) {
                index = m.getIndex();
                name = m.getName();
            }
            changeEnumValue(cell, index, invoker);
        } else if ("_enum_iffloat".equals(entity)) {
            if (ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]).equals(value)) {
                index = "1";
                name = ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]);
            } else if (ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]).equals(value)) {
                index = "0";
                name = ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]);
            }
            // The float flag decides whether the float-dimension and text-spread cells of this row
            // can be edited.
            changeIsFloat(invoker, cell.getRow(), index);
        }
        invoker.updataValue(cell.getRow(), cell.getCol(), name);
        cell.setValue(index);
        setCellChange(cell);
    }

    /**
     * Only "0" locks the two cells. Any other value, including the null left by an unmatched
     * paste, unlocks them.
     */
    protected void changeIsFloat(SpreadEasyInvoker invoker, int row, String value) {
        if ("0".equals(value)) {
            invoker.lockCell(row, getOtherColByEntity("floatdim", null), 1, 1);
            invoker.lockCell(row, getOtherColByEntity("textspread", null), 1, 1);
        } else {
            invoker.unlockCell(row, getOtherColByEntity("floatdim", null), 1, 1);
            invoker.unlockCell(row, getOtherColByEntity("textspread", null), 1, 1);
        }
    }

    /**
     * When a row's scope changes to an incompatible kind, the account cell (the column just right
     * of scope) loses its value and attached members and is marked changed. Its content was built
     * for the old scope, such as a range pair or an include list.
     */
    @Override
    protected void changeEnumValue(Cell cell, String newVal, SpreadEasyInvoker invoker) {
        String sign = getSignByCol(cell.getCol());
        if ("_enum_scope".equals(sign)) {
            Cell account = getSheet().getCell(cell.getRow(), getAccountCol());
            if (isDifferentScope(cell.getValue(), newVal)) {
                account.setValue(null);
                account.clearMembersOfUserObject();
                invoker.updataValue(account.getRow(), account.getCol(), null);
                setCellChange(account);
            }
        }


    }

    /**
     * Null on either side counts as a change; equal values do not. EQUALS and LIKE are treated as
     * one kind, so switching between them returns false and keeps the account cell. Any other
     * switch, for example EQUALS to RANGE, returns true.
     */
    private boolean isDifferentScope(Object oldval, Object newVal) {
        if (oldval == null || newVal == null) {
            return true;
        }
        String v1 = oldval.toString();
        String v2 = newVal.toString();
        if (v1.equals(v2)) {
            return false;
        }
        if ((MapScopeEnum.LIKE.getIndex().equals(v1) || MapScopeEnum.EQUALS.getIndex().equals(v1))
                &&
                (MapScopeEnum.LIKE.getIndex().equals(v2) || MapScopeEnum.EQUALS.getIndex().equals(v2))
        ) {
            return false;
        }
        return true;
    }

    /**
     * New rows and edited rows share getDynamicObject; a null record tells it to create one.
     */
    @Override
    protected DynamicObject packDynamicObject(int row) {
        return getDynamicObject(row, null);
    }

    @Override
    protected DynamicObject updateDynamicObject(int row, DynamicObject oldValue) {
        return getDynamicObject(row, oldValue);
    }

    /**
     * Entity saved for each row. getRebuildDataFilter loads back only srctype "1", which is the
     * value getDynamicObject writes.
     */
    @Override
    protected String getDynamicObjectType() {
        return "bcm_isgroupmap";
    }


    /**
     * Reads one sheet row into a bcm_isgroupmap record. The order is: calculation relation, NG
     * checks, group and template (grouped mode only), target entries, source entries, then the
     * dealOther hook. Empty required cells are passed to isContinute with a must-input flag
     * instead of being written. isNew decides whether entries are added new or existing ones are
     * found and overwritten.
     */
    protected DynamicObject getDynamicObject(int row, DynamicObject object) {
        boolean isNew = false;
        if (object == null) {
            isNew = true;
            object = BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType());
        }
        // isdyna is set to 0 on every record written here.
        object.set("isdyna", 0);
        int oprtcol = getOtherColByEntity("_enum_computeoprt", null);
        Cell cell = getSheet().getCell(row, oprtcol);
        if (cell.getValue() == null) {
            isContinute(ifCellisNull(cell), row, ResManager.loadKDString("计算关系", "GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]), true);
        } else {
            object.set("computeoprt", cell.getValue());
        }
        if (isFromNGACC()) {
            checkNGACCData(row);
        }

        if (!supportFuzzyMatch()) {
            int gruopcol = getOtherColByEntity("group", null);
            cell = getSheet().getCell(row, gruopcol);
            if (cell.getValue() == null) {
                isContinute(ifCellisNull(cell), row, ResManager.loadKDString("组号", "GroupMemMapSheetHandel_9", "fi-bcm-formplugin", new Object[0]), true);
            } else {
                object.set("group", cell.getValue());
            }
            fixTmp(row, object);
        }
        handelTarMem(row, object, isNew);
        handleSrcMem(row, object, isNew);
        // srctype "1" is the marker that getRebuildDataFilter selects on when rows are loaded
        // back.
        object.set("srctype", "1");
        dealOther(row, object, isNew);
        return object;
    }

    /**
     * The template id comes from the first member attached to the template cell. An empty cell
     * writes 0. A cell with text but no attached member leaves the existing id untouched. Nothing
     * happens when the template column index is below 0.
     */
    protected void fixTmp(int row, DynamicObject object) {
        int tempcol = getOtherColByEntity("tmp", null);
        if (tempcol >= 0) {
            Cell cell = getSheet().getCell(row, tempcol);
            if (cell.getValue() != null) {
                if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() > 0) {
                    DimMember mem = (DimMember) cell.getMemberFromUserObject().get(0);
                    object.set("templateid", mem.getId());
                }
            } else {
                object.set("templateid", 0);
            }
        }
    }

    /**
     * In fuzzy mode every source dimension is handled as free text. Otherwise the dimension whose
     * column sits right after the scope column is the account dimension and may hold several
     * members.
     */
    private void handleSrcMem(int row, DynamicObject object, boolean isNew) {
        DynamicObjectCollection isgroupsrcmapentry = object.getDynamicObjectCollection("isgroupsrcmapentry");
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            if (supportFuzzyMatch()) {
                handleNormalDim(row, isNew, isgroupsrcmapentry, node);
                continue;
            }
            if (isAccount(getSrcColByEntity(node.getEntityName(), node.getNumber()))) {
                handleAccountDim(row, isNew, isgroupsrcmapentry, node);
            } else {
                handleNormalDim(row, isNew, isgroupsrcmapentry, node);
            }
        }
    }

    /**
     * Writes the source entry for one non-account dimension. In grouped mode an empty cell goes
     * through the must-input check, and when it is skipped the existing entry is removed only if
     * the cell was edited. In fuzzy mode the old entries are dropped and rebuilt from the cell
     * text.
     */
    private void handleNormalDim(int row, boolean isNew, DynamicObjectCollection isgroupsrcmapentry, MemAndComVO.Node node) {
        int col = getSrcColByEntity(buildEntityNameByNode(node), null);
        Cell cell = getSheet().getCell(row, col);
        if (!supportFuzzyMatch() && (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0)) {
            // Must-input rule: for EAS sources only the AccessType dimension is required;
            // otherwise a value is required whenever isSrcNg is set.
            boolean mustInput = isFromEASACC() ? ("AccessType".equals(node.getNumber())) : isSrcNg;
            if (isContinute(ifCellisNull(cell), row, node.getName(), mustInput)) {
                if (cell.isChangeVal()) {
                    DynamicObject entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
                    isgroupsrcmapentry.remove(entry);
                }
                return;
            }
        }

        // All old entries for this dimension are removed first, because the number of items parsed
        // from the text can differ from before.
        if (supportFuzzyMatch()) {
            if (!isNew) {
                deleteAllOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }
            // analysisScope returns the items and a scope index for the cell text.
            // rebulidMidLibSor rebuilds the text from these entries; for example, scope 4 with
            // items 1001 and 1002 is shown as IN(1001,1002).
            Map<String, Object> analysisResult = analysisScope(cell.getValue());
            if (analysisResult.get("items") != null) {
                List<String> items = (List<String>) analysisResult.get("items");
                int seq = 0;
                for (String num : items) {
                    DynamicObject entry = isgroupsrcmapentry.addNew();
                    entry.set("srcdimension", node.getId());
                    // Only the part before the first '|' is kept, so a pasted "number|name" value
                    // stores just the number.
                    entry.set("srcmembnumber", num.trim().split("\\|")[0]);
                    entry.set("isdynadim", 0);
                    entry.set("seq", seq);
                    String scope = String.valueOf(analysisResult.get("scope"));
                    entry.set("scope", scope);
                    // -2 is the priority stored for non-account dimensions. For the source account
                    // dimension, RANGE and INCLUDE compute the priority from each item, while
                    // other scopes compute it from the whole cell text.
                    Object priorityValue = -2;
                    if (TransformUtils.isSrcAccount(node.getNumber(), srcAccountNum)) {
                        if (MapScopeEnum.RANGE.getIndex().equals(scope) || MapScopeEnum.INCLUDE.getIndex().equals(scope)) {
                            priorityValue = TransformUtils.analysisScope(node.getNumber(), srcAccountNum, num).get("priority");
                        } else {
                            priorityValue = TransformUtils.analysisScope(node.getNumber(), srcAccountNum, cell.getValue()).get("priority");
                        }
                    }
                    entry.set("priority", priorityValue);
                    seq++;
                }
            }
        } else {
            // Grouped mode stores one member per non-account dimension with scope EQUALS. An
            // edited row reuses its existing entry for the dimension.
            DynamicObject entry;
            if (isNew) {
                entry = isgroupsrcmapentry.addNew();
            } else {
                entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
            }
            entry.set("srcdimension", node.getId());
            DimMember mem = (DimMember) cell.getMemberFromUserObject().get(0);
            entry.set("srcmember", mem.getId());
            entry.set("srcmembnumber", mem.getNumber());
            entry.set("isdynadim", 0);
            entry.set("scope", MapScopeEnum.EQUALS.getIndex());
        }
    }


    /**
     * NG sources require AccountView, AccountBookType and ChangeType on every row, in either mode.
     * An empty cell in any of them is reported through isContinute as must-input.
     */
    private void checkNGACCData(int row) {
        //SupportNGInfo
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            switch (node.getNumber()) {
                case "AccountView":
                case "AccountBookType":
                case "ChangeType":
                    int col = getSrcColByEntity(buildEntityNameByNode(node), null);
                    Cell cell = getSheet().getCell(row, col);
                    if (ifCellisNull(cell)) {
                        isContinute(true, row, node.getName(), true);
                    }
                    break;

            }
        }

    }


    /**
     * Writes the source entries for the account dimension. With no attached members, an empty cell
     * returns at once. A cell holding only text updates the scope of the existing entry from the
     * scope column (a RANGE value is left alone), or sets EQUALS when there is no scope column.
     * With members, the existing entries are replaced by one entry per member.
     */
    private void handleAccountDim(int row, boolean isNew, DynamicObjectCollection isgroupsrcmapentry, MemAndComVO.Node node) {
        int col = getSrcColByEntity(buildEntityNameByNode(node), null);
        Cell cell = getSheet().getCell(row, col);
        int scopecol = getOtherColByEntity("_enum_scope", null);
        if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0) {
            // Account input is required for NG sources and for EAS sources.
            if (isContinute(ifCellisNull(cell), row, node.getName(), (isSrcNg || isFromEASACC()))) {
                if (ifCellisNull(cell)) {
                    return;
                }
                if (scopecol > 0) {
                    cell = getSheet().getCell(row, scopecol);
                    if (cell.getValue() == null) {
                        isContinute(ifCellisNull(cell), row, ResManager.loadKDString("范围", "GroupMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]), true);
                    } else {
                        if (!MapScopeEnum.RANGE.getIndex().equals(cell.getValue())) {
                            DynamicObject entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
                            entry.set("scope", cell.getValue());
                        }
                    }
                } else {
                    DynamicObject entry = getOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
                    entry.set("scope", MapScopeEnum.EQUALS.getIndex());
                }
                return;
            }
        }

        // deleteOldEntry removes every entry for this dimension, since the member count may have
        // changed; the entries are then added again below.
        if (!isNew) {
            deleteOldEntry(isgroupsrcmapentry, "srcdimension", node.getId());
        }
        // Scope for plain members defaults to EQUALS and is replaced by the scope column's stored
        // index when that cell has a value.
        String scopeVal = MapScopeEnum.EQUALS.getIndex();
        if (scopecol > 0) {
            cell = getSheet().getCell(row, scopecol);
            if (cell.getValue() == null) {
                isContinute(ifCellisNull(cell), row, ResManager.loadKDString("范围", "GroupMemMapSheetHandel_10", "fi-bcm-formplugin", new Object[0]), true);
            } else {
                scopeVal = cell.getValue().toString();
            }
        }
        cell = getSheet().getCell(row, col);
        // seq numbers the entries from 1 in the order members are attached, so a range's two ends
        // keep their order.
        int index = 1;
        for (IDimMember member : cell.getMemberFromUserObject()) {
            DynamicObject entry = isgroupsrcmapentry.addNew();
            DimMember mem = (DimMember) member;
            entry.set("srcdimension", node.getId());
            entry.set("srcmember", mem.getId());
            entry.set("srcmembnumber", mem.getNumber());
            entry.set("isdynadim", 0);
            // A ScopeMember carries its own scope and property id, and these take precedence over
            // the column scope.
            if (member instanceof ScopeMember) {
                entry.set("scope", ((ScopeMember) member).getScope());
                entry.set("srcpropertyid", ((ScopeMember) member).getPropId());
            } else {
                entry.set("scope", scopeVal);
            }
            entry.set("seq", index++);
        }
    }

    /**
     * Removes every entry whose key equals id. The i-- undoes the index shift after a removal, so
     * the next element is not skipped. Example: ids [7, 7, 9] with id 7 remove index 0, then index
     * 0 again, leaving [9].
     */
    private void deleteOldEntry(DynamicObjectCollection col, String key, long id) {
        for (int i = 0; i < col.size(); i++) {
            DynamicObject object = col.get(i);
            if (object.getLong(key) == id) {
                col.remove(i--);
            }
        }
    }

    /**
     * Writes one target entry per target dimension. Grouped mode takes the first attached member.
     * An empty cell follows the must-input rule (required unless isSrcNg is set) and may drop the
     * old entry. Fuzzy mode stores the cell text together with the member resolved into the cell's
     * targetInfo.
     */
    private void handelTarMem(int row, DynamicObject object, boolean isNew) {
        DynamicObjectCollection isgrouptargmapentry = object.getDynamicObjectCollection("isgrouptargmapentry");
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = getSheet().getCell(row, col);
            if ((cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0) && !supportFuzzyMatch()) {
                if (isContinute(ifCellisNull(cell), row, node.getName(), !isSrcNg)) {
                    if (cell.isChangeVal()) {
                        DynamicObject entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
                        isgrouptargmapentry.remove(entry);
                    }
                    continue;
                }
            } else {
                // In fuzzy mode a blank target cell is reported through isContinute as must-input
                // data, and execution then continues to the entry handling below.
                if (supportFuzzyMatch() && (cell.getValue() == null || StringUtils.isEmpty((String) cell.getValue()))) {
                    isContinute(true, row, ResManager.loadKDString("数据", "GroupMemMapSheetHandel_11", "fi-bcm-formplugin", new Object[0]), true);
                }
            }
            DynamicObject entry;
            if (isNew) {
                entry = isgrouptargmapentry.addNew();
            } else {
                entry = getOldEntry(isgrouptargmapentry, "tardimension", node.getId());
            }
            // The cell text is the default member number. A targetInfo set by beforeUpdateMulValue
            // or rebuildData, as a record or as a map, replaces it with the resolved id and
            // number. Without a targetInfo, as for "*" or IGNORE, tarmember stays null.
            if (supportFuzzyMatch()) {
                entry.set("tardimension", node.getId());
                entry.set("tarmembnumber", cell.getValue());
                Object userObject = cell.getUserObject("targetInfo");
                if (userObject != null) {
                    if (userObject instanceof DynamicObject) {
                        entry.set("tarmember", ((DynamicObject) userObject).get("id"));
                        entry.set("tarmembnumber", ((DynamicObject) userObject).get("number"));
                    } else if (userObject instanceof Map) {
                        entry.set("tarmember", ((Map) userObject).get("id"));
                        entry.set("tarmembnumber", ((Map) userObject).get("number"));
                    }
                } else {
                    entry.set("tarmember", null);
                }
            } else {
                entry.set("tardimension", node.getId());
                DimMember mem = ((DimMember) cell.getMemberFromUserObject().get(0));
                entry.set("tarmember", mem.getId());
                entry.set("tarmembnumber", mem.getNumber());
            }

        }
    }

    /**
     * Extension point called last in getDynamicObject; it is empty here.
     */
    protected void dealOther(int row, DynamicObject object, boolean isnew) {
    }

    /**
     * Fills rows from a template. Each data-domain cell on the template's first sheet gives one
     * member combination for the mapped dimensions, and viewpoint members fill in the dimensions
     * the cell does not set. Duplicate combinations collapse in a HashSet. Each combination is
     * added as a new row below the last filled row, with its target members, sequence and
     * template.
     */
    @Override
    public void autoMatchTMP(MemAndComVO memAndComVO, MappingContext mappingContext, Object tmpid) {
        TemplateModel tmp = TemplateUtil.getTempModel(tmpid);
        SpreadManager tsm = JsonSerializerUtil.toSpreadManager(tmp.getRptData());
        // When the source side is NG, the source dimensions are matched against the template;
        // otherwise the target dimensions are.
        List<MemAndComVO.Node> nodes = mappingContext.isSrcNg() ? memAndComVO.getSourcePro() : memAndComVO.getTargetPro();
        List<String> dimNumbers = new ArrayList<>();
        nodes.forEach(n -> dimNumbers.add(n.getNumber()));
        Table<String, String, Long> number2Ids = HashBasedTable.create();
        Table<String, String, String> number2names = HashBasedTable.create();
        // Member numbers used by the template are grouped per dimension, then resolved to ids and
        // names with one query per dimension, limited to the current model.
        Multimap<String, String> scope = getScope(tmp, tsm, dimNumbers);
        for (String dimNum : scope.keySet()) {
            DynamicObjectCollection doc = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum), "id,number,name", new QFilter[]{new QFilter("model", "=", plugin.getModelId()), new QFilter("number", "in", scope.get(dimNum))});
            if (doc != null && doc.size() > 0) {
                for (DynamicObject obj : doc) {
                    number2Ids.put(dimNum, obj.getString("number"), obj.getLong("id"));
                    number2names.put(dimNum, obj.getString("number"), obj.getString("name"));
                }
            }
        }
        Set<Map<String, String>> insertList = new HashSet<>();
        // Viewpoint members are the base of each combination; a cell's own member for the same
        // dimension overwrites them.
        Map<String, String> flexMem = getTmpPageMem(tmp, dimNumbers);
        tsm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                Map<String, String> mems1 = new HashMap<>();
                mems1.putAll(flexMem);
                List<IDimMember> mem1 = cell.getMemberFromUserObject();
                mem1.forEach(m -> {
                    if (dimNumbers.contains(m.getDimension().getNumber())) {
                        mems1.put(m.getDimension().getNumber(), m.getNumber());
                    }
                });
                insertList.add(mems1);

            }

        });
        RowIndex in = new RowIndex();
        Sheet sheet = getSheet();
        // New rows start from the last non-empty row, searched from row 2, the first data row.
        in.i = SpreadUtils.getMaxNotNullRow(sheet, 2);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        if (insertList.size() > 0) {
            insertRowFromInxdex(in.i, insertList.size());
        }
        for (Map<String, String> mems : insertList) {
            for (Map.Entry<String, String> entry : mems.entrySet()) {
                String key = entry.getKey();
                // Columns are looked up only among the target columns. A dimension without a
                // target column gives a negative index and is skipped.
                int index = getTargetColByEntity(DimEntityNumEnum.getEntieyNumByNumber(key), key);
                if (index >= 0) {
                    Cell c = sheet.getCell(in.i, index);
                    String memnumber = entry.getValue();
                    DimMember mem = packMem(number2names.get(key, memnumber), memnumber, "", "");
                    mem.setId(number2Ids.get(key, memnumber));
                    c.addDim2UserObject(mem);
                    c.setValue(mem.getNumber());
                    setCellChange(c);
                    invoker.updataValue(c.getRow(), c.getCol(), getShowName(mem));
                }
            }
            int seqIndex = getOtherColByEntity("group", null);
            Cell seqCell = sheet.getCell(in.i, seqIndex);
            if (seqCell != null) {
                seqCell.setValue(in.i - 2);
                invoker.updataValue(seqCell.getRow(), seqCell.getCol(), in.i - 1);
            }
            int tmpIndex = getOtherColByEntity("tmp", null);
            Cell tmpCell = sheet.getCell(in.i, tmpIndex);
            if (tmpCell != null) {
                DimMember mem = packMem(tmp.getName(), tmp.getNumber(), "", "");
                mem.setId(tmp.getId());
                tmpCell.addDim2UserObject(mem);
                tmpCell.setValue(mem.getNumber());
                setCellChange(tmpCell);
                invoker.updataValue(tmpCell.getRow(), tmpCell.getCol(), getShowName(mem));
            }
            // in.i moves down one row per combination. HashSet order decides which combination
            // ends up on which row.
            in.i++;
        }
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
        getView().showSuccessNotification(ResManager.loadKDString("星瀚模板成员组合自动获取。", "GroupMemMapSheetHandel_12", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Only opens the template list for the current model. The selection comes back through the
     * "automatchtmp" close callback on the plugin.
     */
    @Override
    public void fillTargetMember(MemAndComVO memAndComVO, MappingContext mappingContext) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_templatef7", false);
        lsp.getListFilterParameter().setFilter(new QFilter("model", "=", plugin.getModelId()));
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "automatchtmp");
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    /**
     * Keeps only the viewpoint members whose dimension is in dimNumbers. If a dimension appears
     * more than once among the viewpoint entries, the last one wins.
     */
    private Map<String, String> getTmpPageMem(TemplateModel tmp, List<String> dimNumbers) {
        Map<String, String> viewMem = new HashMap<>(16);
        for (ViewPointDimensionEntry view : tmp.getViewPointDimensionEntries()) {
            viewMem.put(view.getDimension().getNumber(), view.getMember().getNumber());
        }
        Map<String, String> flexMem = new HashMap<>();
        for (Map.Entry<String, String> entry : viewMem.entrySet()) {
            String key = entry.getKey();
            if (dimNumbers.contains(key)) {
                flexMem.put(key, entry.getValue());
            }
        }
        return flexMem;
    }

    /**
     * Holder for the next row that autoMatchTMP fills.
     */
    static class RowIndex {
        private int i = 0;
    }

    /**
     * Collects the member numbers per dimension from every map that SpreadMemUtil returns. The
     * HashMultimap drops repeated numbers.
     */
    private Multimap<String, String> getScope(TemplateModel tmp, SpreadManager sm, List<String> dimNumbers) {
        Multimap<String, String> scope = HashMultimap.create();

        List<Map<String, Set<String>>> dimMemNums = SpreadMemUtil.analysisMemberFromSheet(sm, tmp, dimNumbers.toArray(new String[0]));
        if (dimMemNums.size() > 0) {
            for (int i = 0; i < dimMemNums.size(); i++) {
                Map<String, Set<String>> m = dimMemNums.get(i);
                for (Map.Entry<String, Set<String>> k : m.entrySet()) {
                    scope.putAll(k.getKey(), k.getValue());
                }
            }
        }
        return scope;
    }

    /**
     * super handles the shared toolbar keys first. bar_addrow adds a row in the same group;
     * bar_addgroup adds nothing more here.
     */
    @Override
    public void itemClick(String key) {
        super.itemClick(key);
        switch (key) {
            case "bar_addrow":
                gropuInsertRow();
                break;
            case "bar_addgroup":
                break;
        }
    }

    /**
     * Inserts a row under the selected row, both on the client and in the sheet model. It copies
     * the selected row's group number, target members and template, and sets a default PLUS
     * calculation relation; source cells stay empty. A selected row with no group number is
     * rejected with a tip shown for 1500 ms.
     */
    private void gropuInsertRow() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        int selectrow = plugin.getSpreadSelector().getStartRow();
        int groupcol = getOtherColByEntity("group", null);
        Cell cell = getSheet().getCell(selectrow, groupcol);
        if (cell.getValue() == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先分组。", "GroupMemMapSheetHandel_13", "fi-bcm-formplugin", new Object[0]), 1500);
            return;
        }
        List<Integer> insertdata = new ArrayList<>();
        int newrow = selectrow + 1;
        insertdata.add(newrow);
        AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        invoker.updateRowAndCol(excuteinfo);
        // The model row is inserted here as well, so selectrow + 1 below refers to the new row in
        // both places.
        getSheet().insertRow(newrow);
        getSheet().getCell(newrow, groupcol).setValue(cell.getValue());
        invoker.updataValue(newrow, groupcol, cell.getValue());
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(node.getEntityName(), node.getNumber());
            cell = getSheet().getCell(selectrow, col);
            String v = cell.getValue() == null ? "" : cell.getValue().toString();
            if (StringUtils.isNotEmpty(v)) {
                QFilter filter;
                // Dimension members are looked up by model, dimension id and number; other
                // entities are looked up by number only. Cell values hold member numbers, as
                // rebuildData stores them.
                if (isMyF7(node.getEntityName())) {
                    filter = QFilter.of("model =? and dimension=? and number=?", plugin.getModelId(), node.getId(), v);
                } else {
                    filter = QFilter.of("number=?", v);
                }
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(node.getEntityName(), "id,name,number", new QFilter[]{filter});
                if (obj != null) {
                    DimMember mem = setMembackToCell(getSheet().getCell(selectrow + 1, col), obj.getString("name"), obj.getString("number"), obj.getLong("id"));
                    showF7Value(selectrow + 1, col, mem, invoker);
                }
            }
        }
        if (getOtherColByEntity("_enum_computeoprt", null) >= 0) {
            cell = getSheet().getCell(selectrow + 1, getOtherColByEntity("_enum_computeoprt", null));
            setDefautOpp(invoker, cell);
        }
        // The template cell value is the template number, and it is resolved within the current
        // model.
        int col = getOtherColByEntity("tmp", null);
        cell = getSheet().getCell(selectrow, col);
        if (cell != null) {
            Object value = cell.getValue();
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("bcm_templateentity", "id,name,number", QFilter.of("model =? and number=?", plugin.getModelId(), value).toArray());
            if (obj != null) {
                DimMember mem = setMembackToCell(getSheet().getCell(selectrow + 1, col), obj.getString("name"), obj.getString("number"), obj.getLong("id"));
                showF7Value(selectrow + 1, col, mem, invoker);
            }
        }

        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    /**
     * F7 callback for the account column. Without a scope it returns true, the normal path. RANGE
     * needs at least two picks and stores the last and first picked as the two ends, shown as
     * "a<-->b". INCLUDE stores all picks joined by commas. Both return false because they have
     * already filled the cell; any other scope returns true.
     */
    @Override
    protected boolean isNormalCloBak(int row, int col, SpreadEasyInvoker invoker, List<DynamicObject> clos) {
        if (isAccount(col)) {
            Cell scope = getSheet().getCell(row, getOtherColByEntity("_enum_scope", null));
            Object v = scope.getValue();
            if (v == null) {
                //normal paste
            } else if (MapScopeEnum.RANGE.getIndex().equals(v.toString())) {
                // With fewer than two picks only a tip is shown, the cell is left unchanged, and
                // false is still returned.
                if (clos.size() < 2) {
                    getView().showTipNotification(ResManager.loadKDString("区间请选择两个成员。", "GroupMemMapSheetHandel_14", "fi-bcm-formplugin", new Object[0]));
                } else {
                    Cell cell = getSheet().getCell(row, col);
                    DynamicObject obj1 = clos.get(clos.size() - 1);
                    DynamicObject obj2 = clos.get(0);
                    cell.clearMembersOfUserObject();
                    DimMember mem1 = packMem(obj1.getString("name"), obj1.getString("number"), "", "");
                    mem1.setId(obj1.getLong("id"));
                    DimMember mem2 = packMem(obj2.getString("name"), obj2.getString("number"), "", "");
                    mem2.setId(obj2.getLong("id"));
                    cell.addDim2UserObject(mem1);
                    cell.addDim2UserObject(mem2);
                    cell.setValue(getRangeString(mem1, mem2));
                    invoker.updataValue(row, col, cell.getValue());
                    setCellChange(cell);

                }
                return false;
            } else if (MapScopeEnum.INCLUDE.getIndex().equals(v.toString())) {
                Cell cell = getSheet().getCell(row, col);
                cell.clearMembersOfUserObject();
                List<String> names = new ArrayList<>(clos.size());
                for (DynamicObject obj : clos) {
                    DimMember mem = packMem(obj.getString("name"), obj.getString("number"), "", "");
                    mem.setId(obj.getLong("id"));
                    cell.addDim2UserObject(mem);
                    names.add(getShowName(mem));
                }
                String value = Joiner.on(",").join(names);
                cell.setValue(value);
                invoker.updataValue(row, col, cell.getValue());
                setCellChange(cell);

                return false;
            }
        }
        return true;
    }

    /**
     * Runs before a cell update. It fills a missing calculation relation with PLUS, and in grouped
     * mode it numbers the row's group cell and checks the scope for the account column. It returns
     * false for an account cell whose scope is neither EQUALS nor LIKE, and true otherwise.
     */
    @Override
    protected boolean beforeUpdateCheck(int row, int col, SpreadEasyInvoker invoker) {

        if (getOtherColByEntity("_enum_computeoprt", null) >= 0) {
            Cell opp = getSheet().getCell(row, getOtherColByEntity("_enum_computeoprt", null));
            if (opp.getValue() == null || StringUtils.isEmpty(opp.getValue().toString().trim())) {
                setDefautOpp(invoker, opp);
            }
        }
        if (!supportFuzzyMatch()) {

            if (getOtherColByEntity("group", null) >= 0) {
                Sheet sheet = getSheet();
                Cell seqCell = sheet.getCell(row, getOtherColByEntity("group", null));
                // An empty group cell gets row - 1; for example, row 2 becomes 1, since rows 0 and
                // 1 are headers. Every later row that already has a number is renumbered the same
                // way, so the numbers follow the rows.
                if (seqCell.getValue() == null || StringUtils.isEmpty(seqCell.getValue().toString().trim())) {
                    seqCell.setValue(seqCell.getRow() - 1);
                    invoker.updataValue(seqCell.getRow(), seqCell.getCol(), seqCell.getRow() - 1);
                    int rowCount = sheet.getMaxRowCount();
                    if (rowCount > seqCell.getRow()) {
                        //维护后续几行的序号
                        for (int i = seqCell.getRow() + 1; i <= rowCount; i++) {
                            Cell tempSeqCell = sheet.getCell(i, seqCell.getCol());
                            if (tempSeqCell.getValue() != null && !StringUtils.isEmpty(tempSeqCell.getValue().toString().trim())) {
                                tempSeqCell.setValue(i - 1);
                                setCellChange(tempSeqCell);
                                invoker.updataValue(tempSeqCell.getRow(), tempSeqCell.getCol(), tempSeqCell.getRow() - 1);
                            }
                        }
                    }
                }
            }


            // An account cell without a scope takes the scope of the first selected row, or EQUALS
            // when that is empty. The index is stored and its name is shown.
            if (isAccount(col)) {
                Cell scope = getSheet().getCell(row, getOtherColByEntity("_enum_scope", null));
                Object v = scope.getValue();
                if (v == null || StringUtils.isEmpty(v.toString())) {
                    Cell firstScope = getSheet().getCell(plugin.getSpreadSelector().getStartRow(), getOtherColByEntity("_enum_scope", null));
                    v = firstScope.getValue();
                    MapScopeEnum scopetype = MapScopeEnum.EQUALS;
                    if (v != null) {
                        String vStr = v.toString();
                        if (StringUtils.isNotEmpty(vStr)) {
                            // Scope values are stored as numeric index strings, so the stored text
                            // is parsed as an int.
                            scopetype = MapScopeEnum.getEnumByindex(Integer.parseInt(vStr));
                        }
                    }
                    if (scopetype != null) {
                        scope.setValue(scopetype.getIndex());
                        invoker.updataValue(scope.getRow(), scope.getCol(), scopetype.getName());
                        setCellChange(scope);
                        v = scopetype.getIndex();

                    }
                }
                // Only EQUALS and LIKE accept a direct member update. RANGE and INCLUDE are filled
                // through isNormalCloBak or specialPaste.
                if (v == null || (!MapScopeEnum.EQUALS.getIndex().equals(v.toString()) && !MapScopeEnum.LIKE.getIndex().equals(v.toString()))) {
                    return false;
                }
                MapScopeEnum scopeEnum = MapScopeEnum.getEnumByindex(Integer.parseInt(v.toString()));
                if (scopeEnum != null) {
                    invoker.updataValue(scope.getRow(), scope.getCol(), scopeEnum.getName());
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * PLUS is the default calculation relation: its index is stored, its name is shown, and the
     * cell is marked changed.
     */
    private void setDefautOpp(SpreadEasyInvoker invoker, Cell opp) {
        opp.setValue(ComputeOprtEnum.PLUS.getIndex());
        invoker.updataValue(opp.getRow(), opp.getCol(), ComputeOprtEnum.PLUS.getName());
        setCellChange(opp);
    }

    /**
     * analysisMembers, specialPaste and reBuildAccountValue use the "<-->" separator to recognise
     * a range.
     */
    protected String getRangeString(DimMember mem1, DimMember mem2) {
        return getShowName(mem1) + "<-->" + getShowName(mem2);
    }

    /**
     * A column is the account column exactly when the column to its left carries the scope sign.
     * In fuzzy mode buildSheet gives no header that sign.
     */
    protected boolean isAccount(int col) {
        String presign = getSignByCol(col - 1);
        return "_enum_scope".equals(presign);
    }

    /**
     * The account column is the scope column plus one.
     */
    protected int getAccountCol() {
        return getOtherColByEntity("_enum_scope", null) + 1;
    }

    /**
     * Writes a stored record back into row cells without marking them changed. Grouped mode
     * restores the group and template. Target entries are shown as number with name, or as raw
     * text for "*" and IGNORE in fuzzy mode. Entities that are not dimension members are queued
     * through waitForUpdate and the members filters rather than resolved at once. Sources follow
     * in rebulidSor.
     */
    @Override
    protected void rebuildData(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        //get data
        if (!supportFuzzyMatch()) {
            int col = getOtherColByEntity("group", null);
            setValueUnChange(row, col, rowData.getString("group"));
            invoker.updataValue(row, col, rowData.get("group"));
            col = getOtherColByEntity("tmp", null);
            if (col >= 0) {
                Cell cell = getSheet().getCell(row, col);
                DynamicObject templateId = rowData.getDynamicObject("templateid");
                if (templateId != null) {
                    invoker.updataValue(row, col, getShowName(templateId.getString("number"), templateId.getString("name")));
                    getSheet().getCell(row, col).setValue(templateId.getString("number"));
                }
            }
        }
        DynamicObjectCollection tars = rowData.getDynamicObjectCollection("isgrouptargmapentry");
        for (DynamicObject tar : tars) {
            long id = tar.getLong("tardimension");
            MemAndComVO.Node node = getEntityByTar(id);
            int col = getTargetColByEntity(node.getEntityName(), node.getNumber());
            id = tar.getLong("tarmember");
            String tarNumber = tar.getString("tarmembnumber");
            if (supportFuzzyMatch()) {
                String showStr = tarNumber;
                // Blank, "*" and IGNORE (in any case) are shown as stored. Other numbers are shown
                // with their name and get a targetInfo map, unless the cell already has user data,
                // so that saving again keeps the resolved id.
                if (StringUtils.isNotEmpty(tarNumber) && !"*".equals(tarNumber) && !"IGNORE".equalsIgnoreCase(tarNumber.trim())) {
                    String sign = node.getNumber();
                    showStr = getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                    Cell cell = getSheet().getCell(row, col);
                    UserObject object = cell.getUserObject();
                    if (object == null || object.isEmpty()) {
                        Map<String, Object> targetInfo = new HashMap<>(3);
                        targetInfo.put("id", id);
                        targetInfo.put("number", tarNumber);
                        targetInfo.put("name", members.getMsg(sign, id, "name").toString());
                        cell.setUserObject("targetInfo", targetInfo);
                    }
                }
                setValueUnChange(row, col, showStr);
                invoker.updataValue(row, col, showStr);
                continue;
            }
            // Non-dimension entities switch the members cache to id keys and register the id for a
            // later batch lookup. Dimension members are resolved at once through the dimension
            // number.
            if (!isMyF7(node.getEntityName())) {
                //waitFor update;
                members.setIdAsKey(true);
                String sign = node.getEntityName();
                members.setFilter(sign, "id", String.valueOf(id));
                waitForUpdate.putId(row, col, id, sign);
            } else {
                String sign = node.getNumber();
                setValueUnChange(row, col, members.getMsg(sign, id, "number"));
                String showname = getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                invoker.updataValue(row, col, showname);
            }

        }
        rebulidSor(row, rowData, invoker);

    }

    /**
     * Restores the calculation relation, the float flag (default no) and the source cells. Source
     * entries are split by kind: float and text entries go to their own columns, account-dimension
     * entries are collected and rebuilt together, and the rest are resolved like targets. Entries
     * whose dimension is not a current source are skipped.
     */
    protected void rebulidSor(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {
        int col = 0;
        String opp = rowData.getString("computeoprt");
        col = getOtherColByEntity("_enum_computeoprt", null);
        if (col > 1) {
            ComputeOprtEnum c = ComputeOprtEnum.getEnumByid(opp);
            setValueUnChange(row, col, c.getIndex());
            invoker.updataValue(row, col, c.getName());
        }
        col = getOtherColByEntity("_enum_iffloat", null);
        if (col > 1) {
            setValueUnChange(row, col, 0);
            String showvalue = ResManager.loadKDString("否", "GroupMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]);
            invoker.updataValue(row, col, showvalue);

        }
        DynamicObjectCollection sors = rowData.getDynamicObjectCollection("isgroupsrcmapentry");
        List<DynamicObject> account = new ArrayList<>();
        if (supportFuzzyMatch()) {
            rebulidMidLibSor(row, sors, invoker);
        } else {
            for (DynamicObject sor : sors) {
                boolean isfloat = sor.getBoolean("isdynadim");
                if (isfloat) {
                    reBuildFloat(row, sor, invoker);
                    continue;
                }
                boolean isText = sor.getBoolean("istext");
                if (isText) {
                    reBuildText(row, sor, invoker);
                    continue;
                }
                long id = sor.getLong("srcdimension");
                MemAndComVO.Node node = getEntityBySor(id);
                if (node == null) {
                    continue;
                }
                col = getSrcColByEntity(node.getEntityName(), node.getNumber());
                boolean isAccount = isAccount(col);
                if (!isAccount) {
                    id = sor.getLong("srcmember");
                    if (!isMyF7(node.getEntityName())) {//waitFor update;
                        members.setIdAsKey(true);
                        String sign = node.getEntityName();
                        members.setFilter(sign, "id", String.valueOf(id));
                        waitForUpdate.putId(row, col, id, sign);
                    } else {
                        String sign = node.getNumber();
                        setValueUnChange(row, col, members.getMsg(sign, id, "number"));
                        String showname = getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                        invoker.updataValue(row, col, showname);
                        // Fetch-type members are shown at once and are also queued for the later
                        // batch update.
                        if ("bcm_fetchtype".equalsIgnoreCase(node.getEntityName())) {
                            waitForUpdate.putId(row, col, id, node.getEntityName());
                        }
                    }
                } else {
                    account.add(sor);
                }
            }
        }
        if (account.size() > 0) {
            reBuildAccountValue(row, account, invoker);
        }
    }

    /**
     * Fuzzy-mode source rebuild. Entries are grouped per dimension, sorted by seq, and turned back
     * into text according to the first entry's scope: "1" gives a plain number, "2" BETWEEN(a,b),
     * "3" LIKE(a%) and "4" IN(a,b,...). Any other scope shows an empty string.
     */
    private void rebulidMidLibSor(int row, DynamicObjectCollection sors, SpreadEasyInvoker invoker) {
        Map<Long, List<DynamicObject>> listMap = sors.stream().collect(Collectors.groupingBy(e -> e.getLong("srcdimension")));
        int colp = getOtherColByEntity("priority", null);
        Integer priority = null;
        for (Map.Entry<Long, List<DynamicObject>> dimId : listMap.entrySet()) {
            MemAndComVO.Node node = getEntityBySor(dimId.getKey());
            if (node == null) {
                continue;
            }
            int col = getSrcColByEntity(node.getEntityName(), node.getNumber());
            String showStr = "";
            List<DynamicObject> sorList = dimId.getValue();
            // Sorting by seq restores the order in which the items were parsed, which gives
            // BETWEEN its two ends in order.
            sorList.sort(Comparator.comparing(e -> (Integer) e.get("seq")));
            String scope = sorList.get(0).getString("scope");
            switch (scope) {
                case "1":
                    showStr = sorList.get(0).getString("srcmembnumber");
                    break;
                case "2":
                    showStr = "BETWEEN(" + sorList.get(0).getString("srcmembnumber") + "," + sorList.get(1).getString("srcmembnumber") + ')';
                    break;
                case "3":
                    showStr = "LIKE(" + sorList.get(0).getString("srcmembnumber") + "%)";
                    break;
                case "4":
                    String s = sorList.stream().map(e -> e.getString("srcmembnumber")).collect(Collectors.joining(","));
                    showStr = "IN(" + s + ')';
                    break;
                default:
                    //ignore
            }
            setValueUnChange(row, col, showStr);
            invoker.updataValue(row, col, showStr);

            // Priority comes from the first entry of a source-account dimension. A 0 or missing
            // value lets a later dimension supply it. Only a non-zero result is written to the
            // priority column.
            if (priority == null || priority == 0) {
                if (TransformUtils.isSrcAccount(node.getNumber(), srcAccountNum)) {
                    priority = sorList.get(0).getInt("priority");
                }
            }

        }
        if (priority != null && priority != 0) {
            setValueUnChange(row, colp, priority);
            invoker.updataValue(row, colp, priority);
        }

    }


    /**
     * Rebuilds the account cell and the scope cell from the collected entries. The scope comes
     * from the first entry and falls back to INCLUDE when its index is unknown. A single entry is
     * shown as one member. Several entries are joined with "<-->" for RANGE or "," otherwise, and
     * their ids are queued through putids.
     */
    private void reBuildAccountValue(int row, List<DynamicObject> account, SpreadEasyInvoker invoker) {
        int col = 0;
        DynamicObject sor = account.get(0);
        int scope = sor.getInt("scope");
        col = getOtherColByEntity("_enum_scope", null);
        MapScopeEnum c = MapScopeEnum.getEnumByindex(scope);
        c = (c == null) ? MapScopeEnum.INCLUDE : c;
        if (col > 1) {
            setValueUnChange(row, col, c.getIndex());
            invoker.updataValue(row, col, c.getName());
        }
        if (account.size() == 1) {
            long id = sor.getLong("srcdimension");
            MemAndComVO.Node node = getEntityBySor(id);
            col = getSrcColByEntity(node.getEntityName(), node.getNumber());
            id = sor.getLong("srcmember");
            if (!isMyF7(node.getEntityName())) {//waitFor update;
                members.setIdAsKey(true);
                String sign = node.getEntityName();
                members.setFilter(sign, "id", String.valueOf(id));
                waitForUpdate.putId(row, col, id, sign);
            } else {
                String sign = node.getNumber();
                setValueUnChange(row, col, members.getMsg(sign, id, "number"));
                String showname = getShowName(members.getMsg(sign, id, "number").toString(), members.getMsg(sign, id, "name").toString());
                invoker.updataValue(row, col, showname);
            }
        } else {
            String connectsign = ",";
            if (MapScopeEnum.RANGE == c) {
                connectsign = "<-->";
            }
            List<String> names = new ArrayList<>();
            long id = sor.getLong("srcdimension");
            MemAndComVO.Node node = getEntityBySor(id);
            col = getSrcColByEntity(node.getEntityName(), node.getNumber());
            String sign;
            if (!isMyF7(node.getEntityName())) {
                members.setIdAsKey(true);
                sign = node.getEntityName();
            } else {
                sign = node.getNumber();
            }
            List<Long> ids = new ArrayList<>();
            for (DynamicObject obj : account) {
                scope = obj.getInt("scope");
                id = obj.getLong("srcmember");
                // Scopes of 10 and above are float members. They are written at once using
                // buildFloatMemShowname, while plain members are queued by id.
                if (scope >= 10) {
                    names.add(buildFloatMemShowname(members.getMsg(sign, id, "name").toString(), scope));
                    String value = Joiner.on(connectsign).join(names);
                    setValueUnChange(row, col, value);
                    invoker.updataValue(row, col, value);
                } else {
                    members.setFilter(sign, "id", String.valueOf(id));
                    ids.add(id);
                }
            }
            if (ids.size() != 0) {
                waitForUpdate.putids(row, col, ids, connectsign, sign);
            }
        }
    }

    /**
     * A float entry marks the row as float (yes) and shows the entry's dimension in the
     * float-dimension column, with the number as value and the name as text.
     */
    private void reBuildFloat(int row, DynamicObject floatData, SpreadEasyInvoker invoker) {
        int col = getOtherColByEntity("_enum_iffloat", null);
        if (col > 1) {
            setValueUnChange(row, col, 1);
            String showvalue = ResManager.loadKDString("是", "GroupMemMapSheetHandel_8", "fi-bcm-formplugin", new Object[0]);
            invoker.updataValue(row, col, showvalue);

        }
        long dimensionid = floatData.getLong("srcdimension");
        String number = dims.getNUmberById(dimensionid);
        col = getOtherColByEntity("floatdim", null);
        setValueUnChange(row, col, number);
        invoker.updataValue(row, col, dims.getName(number));
    }

    /**
     * A text entry shows its dimension in the text-spread column, with the number as value and the
     * name as text.
     */
    private void reBuildText(int row, DynamicObject text, SpreadEasyInvoker invoker) {
        long dimensionid = text.getLong("srcdimension");
        String number = dims.getNUmberById(dimensionid);
        int col = getOtherColByEntity("textspread", null);
        setValueUnChange(row, col, number);
        invoker.updataValue(row, col, dims.getName(number));
    }


    /**
     * Linear search by dimension id. It returns null when the id is not among the current target
     * dimensions; getEntityBySor does the same for sources.
     */
    protected MemAndComVO.Node getEntityByTar(long id) {
        for (MemAndComVO.Node n : vo.getTargetPro()) {
            if (n.getId() == id) {
                return n;
            }
        }
        return null;
    }

    protected MemAndComVO.Node getEntityBySor(long id) {
        for (MemAndComVO.Node n : vo.getSourcePro()) {
            if (n.getId() == id) {
                return n;
            }
        }
        return null;
    }


    @Override
    protected String getSelectFiled() {
        return IntegrationUtil.getSelectField(false);
    }

    /**
     * Group mapping builds no JQ sheet, so both JQ hooks are empty.
     */
    @Override
    protected void buildJQSheet() {

    }

    @Override
    protected void rebuildJQData(int row, DynamicObject rowData, SpreadEasyInvoker invoker) {

    }

    /**
     * Loads only srctype "1" records, the kind getDynamicObject writes.
     */
    @Override
    protected QFilter getRebuildDataFilter() {
        return new QFilter("srctype", "=", "1");
    }

    /**
     * RangeEnum VALUE_10 shows the bare name. Other values fill the localized pattern with the
     * quoted name and the range name.
     */
    protected String buildFloatMemShowname(String name, int scope) {
        String showtext;
        if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
            showtext = name;
        } else {
            showtext = String.format(ResManager.loadKDString("\"%1$s\"的%2$s", "GroupMemMapSheetHandel_15", "fi-bcm-formplugin", new Object[0]), name, RangeEnum.getRangeByVal(scope).getName());
        }
        return showtext;
    }

    /**
     * Collects member numbers from a cell's text for paste lookup. "a<-->b" gives two numbers, a
     * comma list gives one per item, and anything else gives one; each keeps only the part before
     * '|'. Example: "1001|Cash<-->1002|Bank" adds 1001 and 1002.
     */
    @Override
    protected void analysisMembers(Multimap<String, String> dim2mem, String valueString, String entity) {
        if (valueString.contains("<-->")) {
            String[] mems = valueString.split("<-->");
            dim2mem.put(entity, mems[0].split("\\|")[0]);
            dim2mem.put(entity, mems[1].split("\\|")[0]);
        } else if (valueString.contains(",")) {
            String[] mems = valueString.split(",");
            for (String mem : mems) {
                dim2mem.put(entity, mem.split("\\|")[0]);
            }
        } else {
            dim2mem.put(entity, valueString.split("\\|")[0]);
        }


    }

    /**
     * Range text and comma-separated text are pasted as several members with RANGE or INCLUDE
     * scope. A single value is left to the normal paste by returning false. Before that, an
     * account cell with a blank scope gets EQUALS.
     */
    @Override
    protected boolean specialPaste(String valueString, Cell cell,
                                   Table<String, String, Integer> indexTable, Table<Integer, String, Object> msgTable, SpreadEasyInvoker invoker) {
        if (valueString.contains("<-->")) {
            return analySpecialPaste(valueString, cell, indexTable, msgTable, invoker, "<-->", MapScopeEnum.RANGE);
        } else if (valueString.contains(",")) {
            return analySpecialPaste(valueString, cell, indexTable, msgTable, invoker, ",", MapScopeEnum.INCLUDE);
        } else {
            if (isAccount(cell.getCol())) {
                Cell scope = getSheet().getCell(cell.getRow(), getOtherColByEntity("_enum_scope", null));
                if ((scope.getValue() == null || StringUtils.isEmpty(scope.getValue().toString().trim())) && StringUtils.isNotEmpty(valueString.trim())) {
                    scope.setValue(MapScopeEnum.EQUALS.getIndex());
                    invoker.updataValue(scope.getRow(), scope.getCol(),
                            MapScopeEnum.EQUALS.getName());
                }
            }
        }
        return false;

    }

    /**
     * Each part is looked up in indexTable by its full text and the dimension number to find its
     * row in msgTable. A single unknown part returns false, after the cell's members have already
     * been cleared. Otherwise the members are attached, their show names are joined with the same
     * separator, and the scope cell is set.
     */
    private boolean analySpecialPaste(String valueString, Cell cell,
                                      Table<String, String, Integer> indexTable, Table<Integer, String, Object> msgTable,
                                      SpreadEasyInvoker invoker, String sign, MapScopeEnum scopeenum) {
        String[] mems = valueString.split(sign);
        cell.clearMembersOfUserObject();
        List<String> names = new ArrayList<>(mems.length);
        String dinmun = getDimNumberByKey(getSignByCol(cell.getCol()));
        for (String mem : mems) {
            Object msgindexObject = indexTable.get(mem, dinmun);
            if (msgindexObject == null) {
                return false;
            }
            int msgindex = (int) msgindexObject;
            DimMember mem1 = packMem(msgTable.get(msgindex, "name").toString(), msgTable.get(msgindex, "number").toString(), "", "");
            mem1.setId((Long) msgTable.get(msgindex, "id"));
            cell.addDim2UserObject(mem1);
            names.add(getShowName(mem1));
        }
        String value = Joiner.on(sign).join(names);
        cell.setValue(value);
        invoker.updataValue(cell.getRow(), cell.getCol(),
                cell.getValue());
        setCellChange(cell);
        Cell scope = getSheet().getCell(cell.getRow(), getOtherColByEntity("_enum_scope", null));
        scope.setValue(scopeenum.getIndex());
        invoker.updataValue(scope.getRow(), scope.getCol(), scopeenum.getName());
        return true;
    }

    /**
     * Rows load sorted by group, then by dseq.
     */
    @Override
    protected String getOrders() {
        return "group,dseq";
    }

    /**
     * After the shared checks, grouped mode renumbers the sequence column. A cell that has text,
     * or whose row has a value in the first target column, is reset when its number differs from
     * row - 1. The reset cell is marked changed and the sheet is flagged as changed. The model is
     * cached only when something changed.
     */
    @Override
    public void checkAndUpdate() {
        super.checkAndUpdate();
        if (!supportFuzzyMatch()) {
            int valCol = getTargetColByEntity(buildEntityNameByNode(vo.getTargetPro().get(0)), null);
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
            invoker.setBatch(true);
            int seqCol = getSeqIndex();
            // The AtomicBoolean lets the lambda record that an update happened.
            AtomicBoolean update = new AtomicBoolean(false);
            getSheet().iteratorCells(c -> {
                if (seqCol == c.getCol()) {
                    if (c.getValue() != null) {
                        String cv = c.getValue().toString();
                        String trueseq = (c.getRow() - 1) + "";
                        // Example: a cell on sheet row 5 holding "3" becomes "4".
                        if ((StringUtils.isNotEmpty(cv) || hasValue(c, valCol)) && !cv.equals(trueseq)) {
                            invoker.updataValue(c.getRow(), c.getCol(), c.getRow() - 1);
                            c.setValue(trueseq);
                            c.setUserObject("ischange", true);
                            getSheet().putUserObject("change", true);
                            update.set(true);
                        }


                    }
                }
            });
            if (update.get()) {
                plugin.cacheSpreadModel(sm);
            }
            invoker.startToInvoke();
        }
    }

    /**
     * True when the row's cell in valCol holds non-empty text.
     */
    private boolean hasValue(Cell c, int valCol) {
        Cell val = getSheet().getCell(c.getRow(), valCol);
        if (val.getValue() != null && StringUtils.isNotEmpty(val.getValue().toString())) {
            return true;
        }
        return false;

    }

    /**
     * Fuzzy mode only: after the shared handling, each posted value (r, c, v) is processed by
     * column kind. Enum columns and cells without a sign are left alone. Source cells keep the
     * trimmed text, and target cells are resolved against the model.
     */
    @Override
    public void beforeUpdateMulValue(NotifyEvent event) {
        super.beforeUpdateMulValue(event);
        if (supportFuzzyMatch()) {//模糊匹配特殊处理；
            SpreadPostDataInfo data = (SpreadPostDataInfo) event.getParam();
            List<LinkedHashMap<String, Object>> value = data.getValues();
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
            invoker.setBatch(true);
            for (LinkedHashMap<String, Object> map : value) {
                int col = (Integer) map.get("c");
                Cell cell = getSheet().getCell((Integer) map.get("r"), col);
                String sign = getSignByCol(cell.getCol());
                String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
                if (StringUtils.isNotEmpty(sign)) {
                    String entity = getRealEntitySign(sign);
                    if (!isEnum(entity)) {
                        if (!isTargetCol(col)) {
                            cell.setValue(valueString);
                            setCellChange(cell);
                            // The part of the sign after "!" is used as the dimension number for
                            // isSrcAccount. For the source account, the priority computed from the
                            // text is written to column 0, the priority column, or left blank when
                            // there is none.
                            String[] temp = sign.split("!");
                            if (temp.length > 1) {//源系统
                                String account = temp[1];
                                Cell cellAccount = getSheet().getCell((Integer) map.get("r"), 0);
                                if (TransformUtils.isSrcAccount(account, srcAccountNum)) {
                                    Object priority = TransformUtils.analysisScope(account, srcAccountNum, valueString).get("priority");
                                    String cellValue = priority == null ? "" : String.valueOf(priority);
                                    cellAccount.setValue(cellValue);
                                    setCellChange(cellAccount);
                                    invoker.updataValue((Integer) map.get("r"), 0, cellValue);
                                }
                            }
                        } else {//目标系统
                            if (!"*".equals(valueString) && !"IGNORE".equalsIgnoreCase(valueString.trim())) {
                                String dimNumber = getDimNumberByKey(sign);
                                // Only the number before '|' is resolved. Text that splits into
                                // nothing, such as "|", gives an empty number.
                                String memberNum = valueString.split("\\|").length == 0 ? "" : valueString.split("\\|")[0].trim();
                                IDNumberTreeNode node = MemberReader.findMemberByNumber(plugin.getModelNumber(), dimNumber, memberNum);
                                // A member that is found stores its number and a targetInfo map,
                                // which handelTarMem reads on save, and is shown as "number|name".
                                if (!IDNumberTreeNode.NotFoundTreeNode.equals(node)) {
                                    cell.setValue(memberNum);
                                    setCellChange(cell);
                                    Map<String, Object> targetInfo = new HashMap<>(3);
                                    targetInfo.put("id", node.getId());
                                    targetInfo.put("number", node.getNumber());
                                    targetInfo.put("name", node.getName());
                                    cell.setUserObject("targetInfo", targetInfo);
                                    invoker.updataValue((Integer) map.get("r"), (Integer) map.get("c"), memberNum + "|" + node.getName());
                                } else {
                                    //清除目标内容
                                    cell.setValue("");
                                    setCellChange(cell);
                                    invoker.updataValue(cell.getRow(), cell.getCol(), null);
                                    cell.setUserObject("targetInfo", null);
                                    plugin.getView().showTipNotification(ResManager.loadKDString("录入的目标系统成员在当前体系维度中不存在，已清除。", "SingleMemMapSheetHandel_21", "fi-bcm-formplugin", new Object[]{}));

                                }
                            } else {//处理*号
                                cell.setValue(valueString.toUpperCase(Locale.ENGLISH).trim());
                                setCellChange(cell);
                                cell.setUserObject("targetInfo", null);
                            }
                        }
                    }
                }
            }
            invoker.startToInvoke();
        }
    }

    /**
     * Adds the duplicate-row check after the shared group checks.
     */
    @Override
    protected void checkBeforeSave4Group() {
        super.checkBeforeSave4Group();
        checkRepeatData();
    }

    /**
     * Builds a row description from the template, targets, calculation relation, scope and
     * sources, in that order. The template, relation and scope parts are skipped when their column
     * index is below 0.
     */
    @Override
    protected String getRowInfo(List<Cell> cells) {
        StringBuilder sb = new StringBuilder();
        int tempcol = getOtherColByEntity("tmp", null);
        if (tempcol >= 0) {
            Cell cell = cells.get(tempcol);
            addMsgToStringBuilder(cell, sb);
        }
        for (MemAndComVO.Node node : vo.getTargetPro()) {
            int col = getTargetColByEntity(buildEntityNameByNode(node), null);
            Cell cell = cells.get(col);
            addMsgToStringBuilder(cell, sb);
        }
        int oprtcol = getOtherColByEntity("_enum_computeoprt", null);
        if (oprtcol >= 0) {
            Cell cell = cells.get(oprtcol);
            addMsgToStringBuilder(cell, sb);
        }

        int scopeCol = getOtherColByEntity("_enum_scope", null);
        if (scopeCol >= 0) {
            Cell cell = cells.get(scopeCol);
            addMsgToStringBuilder(cell, sb);
        }
        for (MemAndComVO.Node node : vo.getSourcePro()) {
            int col = getSrcColByEntity(buildEntityNameByNode(node), null);
            Cell cell = cells.get(col);
            addMsgToStringBuilder(cell, sb);
        }
        return sb.toString();

    }

    @Override
    protected String getSelectJqFiled() {
        return null;
    }

}
