/*
 * Runs a configured multi-row dataset query against a model and turns the raw rows into a pivoted
 * table. getFormulaMap loads the dataset's configuration row into dyn, sets type and builds one
 * formula keyed by the dataset id, so it must be called before getResult, drillingData or
 * linkageData, which all read those two fields. getResult first strips members the user may not
 * read from the formula, evaluates it through the shared CalculateService and drops rows that
 * still hold unpermitted members of the dimensions given by setHasAllDim. It can then append
 * member names, keeps only rows that match a component's selected cells, and pivots one configured
 * dimension's members into columns holding FMONEY. Drilling and linkage rewrite the
 * dimension-member parameter of the formula in the caller's map, which a later getResult then
 * evaluates.
 */
package kd.fi.bcm.business.faranalysis.dataset;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.map.MultiKeyMap;

/**多行数据集
 */
public class MultipleRowDataSet implements IDataSet {
    /**
     * Id used to look up the dataset configuration and to read this dataset's formula out of the
     * formula map.
     */
    private Long dataSetId;
    private CalculateService service;
    /**
     * Configuration row set by getFormulaMap; it stays null until that call, and every later step
     * reads datasrcid, extendsmodelid or dataset.id from it.
     */
    private DynamicObject dyn;
    /**
     * Set by getFormulaMap; getResult, drillingData and linkageData switch on it, and a switch on
     * a null enum throws NullPointerException, so getFormulaMap has to run first.
     */
    private DataSrcTypeEnum type;
    private boolean isWithName;
    /**
     * Dimension short numbers checked row by row after the query; when null or empty,
     * afterSelectPermFilter keeps every row.
     */
    private Set<String> hasAllDim;

    /**多行数据集
     * @param dataSetId 数据集id
     * @param isWithName 是否展示名称
     */
    public MultipleRowDataSet(Long dataSetId, boolean isWithName) {
        this.dataSetId = dataSetId;
        this.isWithName = isWithName;
        ICalContext ctx = new CalContext("0", "0", "0", "0", "0", "0");
        // One calculation service per instance, reused by modelResult for registering,
        // batch-calculating and reading the expression.
        service = new CalculateService(ctx);
    }

    /**
     * 获取公式集合
     * @return Map<Long, String>
     */
    @Override
    public Map<Long, String> getFormulaMap() {
        QFilter qfilter = new QFilter("dataset", "=", dataSetId);
        // The dataset filter matches dataSetId, so dataset.id read from this row equals dataSetId,
        // the key getResult uses later.
        dyn = QueryServiceHelper.queryOne("fidm_dataset_single",
                "datasrctype,datasrcid,extendsmodelid,extendsmodelnumber,expression,value," +
                        "defvalue,orderby,groupby,top,dataset.id,asc", new QFilter[] { qfilter });
        String dataSrcType = dyn.getString("datasrctype");
        type = DataSrcTypeEnum.getByType(dataSrcType);

        // Only these four source types produce a formula; any other type returns null, and
        // getResult then returns null for that dataset as well.
        switch (type) {
            case COMPONENT:
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                return modelHandler();
            default:
                return null;
        }
    }

    private Map<Long, String> modelHandler() {
        // The map always holds exactly one entry, this dataset's formula.
        Map<Long, String> returnMap = Maps.newHashMapWithExpectedSize(1);
        Long extendsmodelid = dyn.getLong("extendsmodelid");

        // A valid extension model id picks the extension formula builder; otherwise the
        // dimension-model builder is used, which is also told whether names are wanted.
        if (LongUtil.isvalidLong(extendsmodelid))
            returnMap.put(dyn.getLong("dataset.id"), createVEXFormulaString(type, "VS_DM_EX", dyn));
        else
            returnMap.put(dyn.getLong("dataset.id"), createVSDMFormulaString(dyn, "VS_DM_V", isWithName));
        return returnMap;
    }

    /**
     * 获取结果
     * @param formulaMap 公式集合
     * @return Object
     */
    @Override
    public Object getResult(Map<Long, String> formulaMap) {
        Object result;
        switch (type) {
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
            case COMPONENT:
                result = modelResult(isWithName, formulaMap);
                break;
            default:
                result = null;
                break;
        }

        // Steps run in a fixed order: evaluate and permission-filter, keep only the component's
        // selected cells, then pivot with member numbers as column headers.
        return rowTransferHandler(dataSetId, filterBySrcType(result), true);
    }

    /**
     * Pivots rows so that each member of the configured dimension becomes its own column holding
     * FMONEY, merging rows whose other columns are equal. Example with dimnum Account: rows
     * {Account:"A1;Cash", Entity:"E1", FMONEY:10} and {Account:"A2;Bank", Entity:"E1", FMONEY:5}
     * become one row {Entity:"E1", Account='A1':10, Account='A2':5}.
     */
    private Object rowTransferHandler(Long datasetId, Object result, boolean isShowNumber) {
        QFilter qFilter = new QFilter("dataset","=",datasetId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("fidm_dataset_single",
                "extendsmodelid,dimnum,membernum", qFilter.toArray());
        // Without a configuration row or a pivot dimension, the rows are returned unchanged.
        if(Objects.isNull(dy)){
            return result;
        }
        String dimNum = dy.getString("dimnum");
        if(StringUtils.isEmpty(dimNum)){
            return result;
        }
        String memberNum = dy.getString("membernum");
        // A missing or empty membernum means no member filter, as in filterAddColumns.
        List<String> memberList = StringUtils.isEmpty(memberNum) ? null
                : (List<String>) SerializationUtils.fromJsonString(memberNum, List.class);
        // The caller must supply a list of LinkedHashMap rows; anything else fails this cast.
        List<LinkedHashMap<String,Object>> resultList = (List<LinkedHashMap<String,Object>>)result;
        //没有数据，结果是空集合
        if(CollectionUtils.isEmpty(resultList)){
            return result;
        }
        //剔除已有的科目编码
        Set<String> allColumns = Sets.newHashSet();
        // The grouping columns come from the first row's keys only, so all rows are expected to
        // share the same keys.
        allColumns.addAll(resultList.get(0).keySet());
        allColumns.remove(dimNum);
        allColumns.remove("FMONEY");

        Map<String,LinkedHashMap<String, Object>> returnMap = Maps.newLinkedHashMap();
        // Header list of raw member values; it is replaced below when isShowNumber is true.
        List<String> addColumns = resultList.stream().
                filter(s-> Objects.nonNull(s.get(dimNum))).
                map(s-> (String)s.get(dimNum)).distinct().collect(Collectors.toList());
        if(isShowNumber){
            addColumns = resultList.stream().filter(s-> Objects.nonNull(s.get(dimNum))).map(s-> {
                String memberNumber1 = (String) s.get(dimNum);
                // The part before ";" is the member number, since names are appended as
                // "number;name"; the length check guards input such as ";", whose split gives an
                // empty array.
                if(memberNumber1.split(";").length>0){
                    memberNumber1 = memberNumber1.split(";")[0];
                }
                return dimNum+"='"+memberNumber1+"'";
            }).distinct().collect(Collectors.toList());
        }

        //指定了需要查询的科目
        addColumns = filterAddColumns(addColumns, memberList);

        //表头已经设置好了，只需要加上数据，再聚合下就行
        for (LinkedHashMap<String, Object> data : resultList) {
            String column = (String)data.get(dimNum);
            Object value = data.get("FMONEY");
            // Rows without a member or money add nothing and never appear in the output.
            if(StringUtils.isEmpty(column) || Objects.isNull(value)){
                continue;
            }

            String[] split = column.split(";");
            // 没有该科目成员
            if (CollectionUtils.isNotEmpty(memberList) && !memberList.contains(split[0])) {
                continue;
            }
            // Each remaining column value is prefixed with its length in the group key, so values
            // "1","23" and "12","3" give different keys.
            StringBuilder keyBuilder = new StringBuilder();
            // Removing these keys changes the input row itself; the first row of each group is
            // reused as that group's output row.
            data.remove(dimNum);
            data.remove("FMONEY");

            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Only original grouping columns make up the key; header columns added to an
                // earlier row are not in allColumns.
                if (allColumns.contains(entry.getKey())) {
                    keyBuilder.append(String.valueOf(entry.getValue()).length()).append(':').append(entry.getValue());
                }
            }

            // The group is found before the column text is rewritten, because the key does not
            // depend on it.
            LinkedHashMap<String, Object> map = returnMap.get(keyBuilder.toString());
            if(isShowNumber){
                String memberNumber = column;
                if(column.split(";").length>0){
                    memberNumber = column.split(";")[0];
                }
                // Example: "A1;Cash" becomes Account='A1', the same text the header list holds for
                // that member.
                column = dimNum+"='"+memberNumber+"'";
            }
            if (map == null) {
                // A new group starts with every header set to null, so all output rows share the
                // same headers in the same order.
                for (String addColumn : addColumns) {
                    data.put( addColumn,  null);
                }
                data.put(column, value);
                returnMap.put(keyBuilder.toString(), data);
            } else {
                // If the same member appears twice in a group, the later value replaces the
                // earlier one.
                map.put(column, value);
            }


        }
        // Groups keep the order of their first row, because returnMap is a LinkedHashMap.
        return new ArrayList<>(returnMap.values());
    }

    private List<String> filterAddColumns(List<String> addColumns, List<String> memberList) {
        // No headers or no configured member list means no filtering.
        if (CollectionUtils.isEmpty(addColumns) || CollectionUtils.isEmpty(memberList)) {
            return addColumns;
        } else {
            return addColumns.stream()
                    .filter(t -> needTransfer(t, memberList)).collect(Collectors.toList());
        }
    }

    /**
     * 是否需要进行行转列
     *
     * @param t1 带科目编码的列
     * @param list2 配置的的科目
     * @return 如果需要设置为true
     */
    private boolean needTransfer(String t1, List<String> list2) {
        // For a header like Account='A1', the text after "=" loses its surrounding quotes, leaving
        // A1; a plain value such as "A1;Cash" is cut at ";" to A1.
        if (t1.contains("=")) {
            String[] split = t1.split("=");
            return list2.contains(split[1].substring(1, split[1].length() - 1)) ;
        } else {
            String[] split = t1.split(";");
            return list2.contains(split[0]);
        }
    }

    /**
     * 数据集类型为组件相关类型时，过滤出组件选定范围内的数据
     *
     * @param result 查询结果
     * @return 过滤后的结果
     */
    private Object filterBySrcType(Object result) {
        // A null result passes through, and so does any dataset whose source is not a component.
        if (Objects.isNull(result)) {
            return result;
        }
        DynamicObject dataset = BusinessDataServiceHelper.loadSingleFromCache("fidm_dataset_single",
                new QFilter[]{new QFilter("dataset", "=", dataSetId)});
        if (!DataSrcTypeEnum.COMPONENT.getType().equals(dataset.getString("datasrctype"))) {
            return result;
        }
        // The component keeps a spreadsheet in rptdata and a selected range in selectedarea,
        // written as two cell positions joined by ":".
        DynamicObject component = BusinessDataServiceHelper.loadSingleFromCache(
                dataset.getLong("component.id"), "bcm_component_info");
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(component.getString("rptdata"));
        String area = component.getString("selectedarea");
        String[] split = area.split(":");
        // The two corners of the selected range, passed to the range iterator as their y values
        // and then their x values.
        Point pointX = ExcelUtils.pos2Point(split[0]);
        Point pointY = ExcelUtils.pos2Point(split[1]);
        LinkedHashSet<String> dimKeys = Sets.newLinkedHashSetWithExpectedSize(16);
        List<String> dimValues = Lists.newArrayListWithCapacity(16);
        spread.getBook().getSheet(0).iteratorRangeCells(pointX.y, pointY.y, pointX.x, pointY.x, c -> {
            // Each cell that carries a list of members adds a signature made of the member numbers
            // joined with "#", such as "A1#E1#", and dimKeys records dimension numbers in
            // first-seen order.
            Object userObject = c.getUserObject("KEY_DIM_FLAG");
            if (userObject instanceof List) {
                List<DimMember> dimMemberList = (List<DimMember>) userObject;
                StringBuilder sb = new StringBuilder();
                for (DimMember dimMember : dimMemberList) {
                    dimKeys.add(dimMember.getDimension().getNumber());
                    sb.append(dimMember.getNumber()).append("#");
                }
                dimValues.add(sb.toString());
            }
        });
        List<LinkedHashMap<String,Object>> resultList = (List<LinkedHashMap<String,Object>>)result;
        // A row is kept only if its signature, built in dimKeys order, equals a cell signature.
        // Example: dimKeys [Account, Entity] with row Account "A1;Cash", Entity "E1;North" gives
        // "A1#E1#". A missing dimension adds an empty part.
        return resultList.stream().filter(t -> {
            StringBuilder sb = new StringBuilder();
            for (String dimKey : dimKeys) {
                String s = (String) t.getOrDefault(dimKey, "");
                sb.append(s.split(";")[0]).append("#");
            }
            return dimValues.contains(sb.toString());
        }).collect(Collectors.toList());

    }

    private Object modelResult(boolean isWithName, Map<Long, String> formulaMap) {
        // The formula is narrowed to permitted members before evaluation, so the query never reads
        // members the user may not see.
        beforeSelectPermFilter(formulaMap);
        // The expression is registered at cell A1, computed by batchCalculate and only then read
        // back; reading it before batchCalculate would skip the calculation.
        ExpressStatus addCalculateExpress4Book = service.addCalculateExpress4Book(formulaMap.get(dataSetId), "A1");
        service.batchCalculate();
        Object evalExpress = service.evalExpress(addCalculateExpress4Book);
        // Calculation errors come back as the value itself and are rethrown here.
        if (evalExpress instanceof KDException) {
            throw (KDException) evalExpress;
        }

        // 公式取数之后的处理
        evalExpress = afterSelectPermFilter(evalExpress);


        if (!isWithName)
            return evalExpress;

        // The configuration is queried again for datasrcid, used as the model id, and
        // extendsmodelid, which decides whether extension field columns stay unnamed.
        Long datasetId = dyn.getLong("dataset.id");
        QFilter dsqfilter = new QFilter("dataset", "in", datasetId);
        DynamicObject multiLineDyn = QueryServiceHelper.queryOne("fidm_dataset_single",
                "datasrctype,datasrcid,extendsmodelid,expression,value,defvalue,groupby,orderby,top,asc",
                new QFilter[] { dsqfilter });
        return memberWithName((List<Map<String, Object>>) evalExpress, multiLineDyn.getLong("datasrcid"), true,
                multiLineDyn.getLong("extendsmodelid"));
    }

    // 查询之后，过滤掉含无权限成员的行
    private Object afterSelectPermFilter(Object result) {
        // 权限处理
        Long modelId = dyn.getLong("datasrcid");
        // Administrators see every row.
        if (PermissionServiceImpl.getInstance(modelId).isAdmin()) {
            return result;
        }
        if (CollectionUtils.isEmpty(hasAllDim)) {
            return result;
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // hasAllDim holds short numbers, so they are mapped to full dimension numbers, which are
        // the keys in the result rows.
        Map<String, String> shortNumberMap =
                MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));

        // 维度number和维度id对应的map
        Map<String, Long> dimSetMap = Maps.newHashMapWithExpectedSize(hasAllDim.size());
        hasAllDim.forEach(t -> {
            String dimNumber = shortNumberMap.get(t);
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            dimSetMap.put(dimNumber, dimId);
        });

        PermissionService instance = PermissionServiceImpl.getInstance(modelId);
        List<LinkedHashMap<String, Object>> resultList = (List<LinkedHashMap<String, Object>>)result;
        if(CollectionUtils.isEmpty(resultList)){
            return result;
        }
        // Rows are removed through the iterator, so the caller's list is changed in place and also
        // returned.
        Iterator<LinkedHashMap<String, Object>> iterator = resultList.iterator();
        while (iterator.hasNext()) {
            LinkedHashMap<String, Object> next = iterator.next();
            for (Map.Entry<String, Long> entry : dimSetMap.entrySet()) {
                String memberNum = (String)next.get(entry.getKey());
                IDNumberTreeNode memberByNumber =
                        MemberReader.findMemberByNumber(modelNumber, entry.getKey(), memberNum);
                // The first member the user may not access removes the whole row; the other
                // dimensions of that row are not checked.
                if (instance.hasNoPerm(entry.getValue(), memberByNumber.getId())) {
                    iterator.remove();
                    break;
                }
            }
        }
        return resultList;
    }

    // 执行在公式处理之前，为了防止越权的问题产生
    private void beforeSelectPermFilter(Map<Long, String> formulaMap) {
        Long modelId = dyn.getLong("datasrcid");
        PermissionService instance = PermissionServiceImpl.getInstance(modelId);
        // Administrators keep the formula unchanged.
        if (instance.isAdmin()) {
            return;
        }
        // Despite its name, this variable holds the formula text.
        String exception = formulaMap.get(dataSetId);
        List<String> formulaPartList = Lists.newArrayList();
        String modelNumber = MemberReader.findModelNumberById(modelId);

        FormulaCheckUtil.getParamIndexExp(exception, formulaPartList);
        Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(exception);
        // The formula part at index pair.p2 is split on commas into dimension terms such as
        // Account.A1 or Account.{A1;A2}.
        String[] dims = formulaPartList.get(pair.p2).split(",");

        List<String> newDims = Lists.newArrayListWithCapacity(dims.length);

        boolean needChange = false;
        for (String dim : dims) {
            // Index 0 is the dimension short number and index 1 is a single member or a braced
            // list separated by ";".
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            String right = dimMember[1];
            String para =
                    right.startsWith("{") && right.endsWith("}") ? (right.substring(1, right.length() - 1)) : right;
            Collection<String> members = Arrays.asList(para.split(";"));
            String dimNumber = DimTypesEnum.getDimNumber(dimMember[0], modelId);
            Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            List<String> newMembers = Lists.newArrayListWithCapacity(members.size());
            for (String member : members) {
                IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, member);
                // Members not found in the model are kept as written and are not checked for
                // permission.
                if (Objects.equals(memberByNumber, IDNumberTreeNode.NotFoundTreeNode)) {
                    newMembers.add(member);
                    continue;
                }
                // A member without read or write permission is dropped, and the formula is marked
                // for rewriting.
                if (instance.hasWriteOrReadPerm(dimId, memberByNumber.getId())) {
                    newMembers.add(member);
                } else {
                    needChange = true;
                }
            }
            // When every member of one dimension is removed, the query is refused instead of
            // running without that dimension.
            if (CollectionUtils.isEmpty(newMembers)) {
                throw new KDBizException(
                        ResManager.loadKDString("当前数据集存在无权成员。", "IDataSet_1", "fi-bcm-business", new Object[0]));
            }
            newDims.add(buildDimAndMember(dimMember[0], newMembers, "{", ";", "}"));
        }
        // If nothing was dropped, the formula stays exactly as given.
        if (!needChange) {
            return;
        }

        // String.replace changes every occurrence of the old parameter text; the new formula is
        // written back into the caller's map.
        exception = exception.replace(formulaPartList.get(pair.p2), Joiner.on(",").join(newDims));
        formulaMap.put(dataSetId, exception);
    }

    /**
     * Joins a dimension and its members; example: Account with [A1, A2] gives Account.{A1;A2}, and
     * with [A1] gives Account.A1. The list must not be empty, because a single member is read with
     * get(0).
     */
    private static String buildDimAndMember(String dimMember, List<String> newMembers, String leftBracket,
            String semicolon, String rightBracket) {
        StringBuilder sb = new StringBuilder();
        sb.append(dimMember);
        sb.append(".");
        if (newMembers.size() > 1) {
            sb.append(leftBracket);
            sb.append(Joiner.on(semicolon).join(newMembers));
            sb.append(rightBracket);
        } else {
            sb.append(newMembers.get(0));
        }
        return sb.toString();
    }

    /**
     * 钻取：将公式中钻取维度的成员替换为其下级成员
     *
     * @param formulaMap datasetId->公式
     * @param param 维度编码->成员编码
     */
    @Override
    public void drillingData(Map<Long, String> formulaMap, Map<String, String> param) {
        // Other source types leave the formula unchanged.
        switch (type) {
            case COMPONENT:
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                bcmDrillingData(formulaMap, param);
                break;
            default:
                break;
        }
    }

    @Override
    public void linkageData(Map<Long, String> formulaMap, Map<String, String> param, Set<String> dimMembers) {
        // Other source types leave the formula unchanged.
        switch (type) {
            case COMPONENT:
            case MERGE_MODEL:
            case CURRENT_MODEL:
            case RPT_MODEL:
                bcmLinkageDataData(formulaMap, param, dimMembers);
                break;
            default:
                break;
        }
    }

    @Override
    public void setHasAllDim(Set<String> hasAllDim) {
        // Must be set before getResult for the post-query row check to apply.
        this.hasAllDim = hasAllDim;
    }

    /**
     * Replaces each drilled member in the formula with its direct children; param maps a dimension
     * number to the member number being drilled.
     */
    private void bcmDrillingData(Map<Long, String> formulaMap, Map<String, String> dimMap) {
        String number = MemberReader.findModelNumberById(dyn.getLong("datasrcid"));
        Map<String, DynamicObject> numberMap = MemberReader.getDimDyoByModelId(dyn.getLong("datasrcid"));
        Map<String, List<String>> map = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String dimNumber = entry.getKey();
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(number, dimNumber, entry.getValue());
            // Members not found in the model are ignored, so that dimension keeps its current
            // members.
            if (Objects.equals(IDNumberTreeNode.NotFoundTreeNode, memberByNumber)) {
                continue;
            }

            // A leaf member has no children to drill into.
            if (memberByNumber.isLeaf())
                throw new KDBizException(ResManager.loadKDString("请钻取非明细节点。", "MutipleRowDataSet_1", "fi-bcm-business", new Object[0]));

            // The key becomes the dimension's short number because formula terms use short
            // numbers.
            map.put(numberMap.get(dimNumber).getString("shortnumber"), memberByNumber.getChildren().stream()
                    .map(IDNumberTreeNode::getNumber).collect(Collectors.toList()));
        }

        String exception = formulaMap.get(dyn.getLong("dataset.id"));
        List<String> formulaPartList = Lists.newArrayList();
        FormulaCheckUtil.getParamIndexExp(exception, formulaPartList);
        Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(exception);
        String[] dims = formulaPartList.get(pair.p2).split(",");
        List<String> dimsList = Lists.newArrayList();
        for (String dim : dims) {
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            List<String> members;

            // A drilled dimension's members are replaced and its entry removed, so only dimensions
            // missing from the formula are left for the append step below.
            if (map.containsKey(dimMember[0])) {
                members = map.get(dimMember[0]);
                map.remove(dimMember[0]);
            } else {
                String right = dimMember[1];
                String para =
                        right.startsWith("{") && right.endsWith("}") ? (right.substring(1, right.length() - 1)) : right;
                members = Arrays.asList(para.split(";"));
            }

            buildDimList(dimMember[0], members, dimsList);
        }

        // Drilled dimensions that the formula did not mention are added as new terms.
        if (!map.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                buildDimList(entry.getKey(), entry.getValue(), dimsList);
            }
        }
        // Example: term Account.A where A has children A1 and A2 becomes Account.{A1;A2}.
        formulaMap.put(dyn.getLong("dataset.id"), exception.replace(formulaPartList.get(pair.p2), Joiner.on(",").join(dimsList)));
    }

    /**
     * Limits each linked dimension in the formula to the single member passed in; param maps a
     * dimension number to a member number.
     */
    private void bcmLinkageDataData(Map<Long, String> formulaMap, Map<String, String> dimMap, Set<String> dimMembers) {
        Map<String, DynamicObject> numberMap = MemberReader.getDimDyoByModelId(dyn.getLong("datasrcid"));
        Map<String, String> newMap = Maps.newHashMapWithExpectedSize(dimMap.size());
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            // Dimension numbers are turned into short numbers to match the formula terms.
            newMap.put(numberMap.get(entry.getKey()).getString("shortnumber"), entry.getValue());
        }

        String exception = formulaMap.get(dyn.getLong("dataset.id"));
        List<String> formulaPartList = Lists.newArrayList();
        FormulaCheckUtil.getParamIndexExp(exception, formulaPartList);
        Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(exception);
        String[] dims = formulaPartList.get(pair.p2).split(",");
        List<String> dimsList = Lists.newArrayList();
        for (String dim : dims) {
            String[] dimMember = VDmFormula.splitDimAndMemb(dim);
            String right = dimMember[1];
            String para =
                    right.startsWith("{") && right.endsWith("}") ? (right.substring(1, right.length() - 1)) : right;
            List<String> members = Arrays.asList(para.split(";"));

            if (newMap.containsKey(dimMember[0])) {
                String member = newMap.get(dimMember[0]);
                newMap.remove(dimMember[0]);
                // The linked member must already be one of the term's members unless the dimension
                // is in dimMembers. Example: term Entity.{E1;E2} linked to E3 throws when Entity
                // is not in dimMembers, while E2 gives Entity.E2.
                if (!dimMembers.contains(dimMember[0]) && !members.contains(member))
                    throw new KDBizException(ResManager.loadKDString("联动设置缺少关联维度成员。", "MutipleRowDataSet_2", "fi-bcm-business", new Object[0]));

                members = Collections.singletonList(member);
            }

            buildDimList(dimMember[0], members, dimsList);
        }

        // Linked dimensions not yet in the formula are added with their single member.
        if (!newMap.isEmpty()) {
            for (Map.Entry<String, String> entry : newMap.entrySet()) {
                buildDimList(entry.getKey(), Collections.singletonList(entry.getValue()), dimsList);
            }
        }
        formulaMap.put(dyn.getLong("dataset.id"), exception.replace(formulaPartList.get(pair.p2), Joiner.on(",").join(dimsList)));
    }

    private static void buildDimList(String shortNumber, List<String> members, List<String> dimsList) {
        // Uses braces around members whenever there is more than one.
        dimsList.add(buildDimAndMember(shortNumber, members, "{", ";", "}"));
    }

    private static List<Map<String, Object>> replaceValues(List<Map<String, Object>> originresult, MultiKeyMap map,
            HashMap<String, String> fiedNumbers) {
        // Each output row is a new LinkedHashMap, so the column order of every input row is kept.
        List<Map<String, Object>> result = new ArrayList<>(originresult.size());

        for (Map<String, Object> temp : originresult) {
            Map<String, Object> replacedData = new LinkedHashMap<>(temp.size());
            temp.forEach((key, value) -> {
                Object originvalue = value;
                // 兼容处理
                if ("Entity".equalsIgnoreCase(key) && value.toString().contains("_")) {
                    int index = value.toString().indexOf("_");
                    value = value.toString().substring(index + 1);
                }
                // Money columns and extension field columns keep their values; every other column
                // becomes "number;name".
                if ("money".equals(key.toLowerCase(Locale.ENGLISH))
                        || "fmoney".equals(key.toLowerCase(Locale.ENGLISH)) || fiedNumbers.containsKey(key.toUpperCase(Locale.ENGLISH)))
                    replacedData.put(key, originvalue);
                else
                    replacedData.put(key, originvalue + ";" + map.get(key, value));

            });
            result.add(replacedData);
        }

        return result;
    }

    private List<Map<String, Object>> memberWithName(List<Map<String, Object>> originresult, Long modelId,
            Boolean isbcm, Long extendsmodelid) {
        // A null query result gives an empty list.
        if (Objects.isNull(originresult))
            return new ArrayList<>();

        HashMap<String, String> fiedNumbers = new HashMap<>(8);
        // Extension field numbers, stored as keys here, mark columns that hold values rather than
        // members.
        if (LongUtil.isvalidLong(extendsmodelid)) {
            QFilter fieldFilter = new QFilter("extmodelid", "=", extendsmodelid);
            DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield",
                    "extfield,extfield.number,extfield.name", new QFilter[] { fieldFilter });
            fieldCols.forEach(s -> fiedNumbers.put(s.getString("extfield.number"), s.getString("extfield.name")));
        }

        // Collects the distinct member numbers of each member column; null values are collected as
        // empty strings.
        HashMultimap<String, String> dim2MembMap = HashMultimap.create();
        originresult.stream().flatMap(m -> m.entrySet().stream())
                .forEach(s -> {
                    // 兼容处理
                    if(!("money".equals(s.getKey().toLowerCase(Locale.ENGLISH))
                            || "fmoney".equals(s.getKey().toLowerCase(Locale.ENGLISH)) || fiedNumbers.containsKey(s.getKey().toUpperCase(Locale.ENGLISH)))){
                        dim2MembMap.put(s.getKey(),
                                Objects.isNull(s.getValue()) ? "" : s.getValue().toString());
                    }
                });

        Map<String, Collection<String>> dim2members = dim2MembMap.asMap();
        MultiKeyMap map = new MultiKeyMap(); // <dim, member, name>
        dim2members.forEach((key,value) -> {
            // Names are read from the member tree matching each column's dimension number, within
            // that dimension and model.
            String entity = getDimMembEntityNumByDimNum(key, isbcm);
            DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(key, modelId,
                    isbcm ? "bcm_dimension" : "epm_dimension");
            QFBuilder qf = new QFBuilder("number", "in", value);
            Set<String> numbers = new HashSet<>(value.size());
            if("Entity".equalsIgnoreCase(key)) {
                for (String s : value) {
                    // Entity numbers are queried by the text after the first "_", and values
                    // without "_" are queried as they are.
                    if(s.contains("_")) {
                        int index = s.indexOf("_");
                        numbers.add(s.substring(index + 1));
                    } else {
                        numbers.add(s);
                    }
                }
                qf = new QFBuilder("number", "in", numbers);
            }
            qf.and("dimension", "=", dim.getLong("id"));
            qf.and("model", "=", modelId);
            DynamicObjectCollection allmembers = QueryServiceHelper.query(entity, "id,number,name",
                    qf.toArray());
            // The lookup key is (column, member number), and the value is the member's name.
            allmembers.forEach(s -> map.put(key, s.getString("number"), s.getString("name")));
        });


        // 使用获取的成员信息替换原始数据表内的成员
        return replaceValues(originresult, map, fiedNumbers);
    }

    /**
     * Maps a dimension number, ignoring case, to its member tree entity, choosing the bcm or epm
     * form by isbcm; a few dimensions map to one entity either way. Any dimension not listed falls
     * back to the user-defined member tree. In this class the only caller passes isbcm as true.
     */
    private String getDimMembEntityNumByDimNum(String dimNum, Boolean isbcm) {
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {
            case "entity":
                return isbcm ? "bcm_entitymembertree" : "epm_entitymembertree";
            case "account":
                return isbcm ? "bcm_accountmembertree" : "epm_accountmembertree";
            case "year":
                return isbcm ? "bcm_fymembertree" : "epm_yearmembertree";
            case "period":
                return isbcm ? "bcm_periodmembertree" : "epm_periodmembertree";
            case "scenario":
                return isbcm ? "bcm_scenemembertree" : "epm_scenemembertree";
            case "process":
                return isbcm ? "bcm_processmembertree" : "epm_processmembertree";
            case "currency":
                return isbcm ? "bcm_currencymembertree" : "epm_currencymembertree";
            case "audittrail":
                return isbcm ? "bcm_audittrialmembertree" : "epm_audittrialmembertree";
            case "changetype":
                return isbcm ? "bcm_changetypemembertree" : "epm_changetypemembertree";
            case "internalcompany":
                return isbcm ? "bcm_icmembertree" : "epm_icmembertree";
            case "multigaap":
                return "bcm_rulemembertree";
            case "version":
                return isbcm ? "bcm_eb_versionmembertree" : "epm_versionmembertree";
            case "datatype":
                return isbcm ? "eb_datetypemembertree" : "epm_datatypemembertree";
            case "datasort":
                return "bcm_datasortmembertree";
            case "mycompany":
                return "bcm_mycompanymembertree";
            case "metric":
                return isbcm ? "epm_metricmembertree" : "eb_metricmembertree";
            case "extends":
                return "bcm_structofextend";
            case "bperiod":
                return "epm_bperiodmembertree";
            default:
                return isbcm ? "bcm_userdefinedmembertree" : "epm_userdefinedmembertree";
        }
    }

}
