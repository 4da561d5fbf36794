package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Page plugin that builds the top and left member headers of the analytics sheet, applies
 * page-dimension filters, and resolves EC/PC currency to each entity's own currency.
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

    /**
     * 组织币种币需加上 组织维度，流程是Rpt
     */
    private boolean isNeedCurrency(SQLBuilder sql, List<String> dimNumberList) {
        // Entity gets no filter here. The currency filter is changed to the entity's real currency
        // only when both Entity and Process are page dimensions. The method returns true when the
        // currency is EC, PC or DC but one of those two is missing.
        boolean isNeedCurrency = false;
        // 同一个组织和币种,前面执行用了就不需要再执行了
        Map<Long, String> orgCurrencyMap = getOrgCurrencyMapFromCache();
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem == null) {
                continue;
            }
            if ("Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                || "PC".equalsIgnoreCase(mem.getString("number")) || "DC".equalsIgnoreCase(mem.getString("number")))) {
                // contains() is case-sensitive, unlike the equalsIgnoreCase checks above.
                if (dimNumberList.contains("Entity") && dimNumberList.contains("Process")) {
                    DynamicObject org = (DynamicObject) getValue("entity");
                    // If no currency is cached for this entity, the filter falls back to the
                    // literal EC, PC or DC number.
                    if (orgCurrencyMap.get(org.getLong("id")) == null) {
                        sql.addFilter(dimNumber, new String[] {mem.getString("number")});
                    } else {
                        sql.addFilter(dimNumber, new String[] {orgCurrencyMap.get(org.getLong("id"))});
                    }
                } else {
                    isNeedCurrency = true;
                }
            } else {
                // 组织维度不加过滤
                if ("Entity".equalsIgnoreCase(dimNumber)) {
                    continue;
                }
                sql.addFilter(dimNumber, new String[] {mem.getString("number")});
            }
        }
        return isNeedCurrency;
    }

    /**
     * 判断是否需要根据币种添加组织维度查询数据：1、有币种维度 2、币种的值为 EC,PC,DC 3、没有组织或者流程维度
     */
    public boolean isNeedAddCurrency() {
        // True under the same condition that sets the flag in isNeedCurrency, but this method adds
        // no filters.
        boolean isNeedCurrency = false;
        // The case-restored list is needed because the contains() checks below compare exactly.
        List<String> dimNumberList = getDimNumberList(true);
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem == null) {
                continue;
            }
            if ("Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                || "PC".equalsIgnoreCase(mem.getString("number")) || "DC".equalsIgnoreCase(mem.getString("number")))) {
                if (!dimNumberList.contains("Entity") || !dimNumberList.contains("Process")) {
                    isNeedCurrency = true;
                }
            }
        }
        return isNeedCurrency;
    }

    private List<String> getDimNumberList(boolean isCase) {
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        if (isCase) {
            // With isCase, page-panel signs are mapped to the model's dimension numbers ignoring
            // case, and signs that match no dimension are dropped. Without it, signs are returned
            // as they are.
            QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
            // 加载该模型下的全部维度号码和名称
            Map<Object, DynamicObject> dcs =
                BusinessDataServiceHelper.loadFromCache("bcm_dimension", "id,name,number", new QFilter[] {qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                // Locale.ENGLISH keeps lower-casing independent of the server locale, such as the
                // Turkish dotted I. If two numbers differ only in case, the later one wins.
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if (isCase) {
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    /**
     * 获取所有币种为PC，EC对应的组织币种map,如果在页面维度中，则直接获取 否则在行列维度中获取
     */
    private Map<Long, String> buildOrgCurrencyMap(Sheet sheet) {
        Map<Long, String> orgCurrencyMap = new HashMap<>(16);
        List<String> rowColDimNumberList =
            AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        List<String> dimNumberList = getDimNumberList(false);
        for (String dimNumber : dimNumberList) {
            if (!"Currency".equalsIgnoreCase(dimNumber)) {
                continue;
            }
            DynamicObject mem = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem == null) {
                // Only the first Currency entry is looked at. A missing value, or a currency that
                // is still neither EC nor PC after DC is resolved, leaves the map empty.
                break;
            }
            // 当如果币种维度的值为DC,需要根据流程维度值确定取PC还是EC
            String dimMenNumber = dealDCCurrencyByProcess(mem, dimNumberList, rowColDimNumberList, sheet);
            if (!"EC".equalsIgnoreCase(dimMenNumber) && !"PC".equalsIgnoreCase(dimMenNumber)) {
                break;
            }
            // 判断组织维度是否在页面维度中
            boolean isOrgInPageDim = false;
            for (String dimNum : dimNumberList) {
                if (!"Entity".equalsIgnoreCase(dimNum)) {
                    continue;
                }
                DynamicObject entity = (DynamicObject) getValue(dimNum.toLowerCase(Locale.ENGLISH));
                if (entity != null) {
                    Set<Long> orgIdSet = new HashSet<>(16);
                    orgIdSet.add(entity.getLong("id"));
                    if ("EC".equalsIgnoreCase(dimMenNumber)) {
                        orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelNumber());
                    } else {
                        orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelNumber());
                    }
                }
                // When Entity is a page dimension the row and column scan is skipped, even if
                // Entity has no value. In that case the map stays empty.
                isOrgInPageDim = true;
                break;
            }
            if (!isOrgInPageDim) {
                int rowDimSize =
                    AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
                int colDimSize =
                    AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
                // 行列维度中
                int pos = 0;
                // rowColDimNumberList holds the row dimensions first and then the column
                // dimensions, which is why pos is split by rowDimSize below.
                for (int i = 0; i < rowColDimNumberList.size(); i++) {
                    if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                        pos = i;
                        break;
                    }
                }
                Set<Long> orgIdSet = new HashSet<>(16);
                // 组织在行维度中
                if (pos < rowDimSize) {
                    // Entity is a row dimension, so its members sit in column pos. The first
                    // colDimSize rows hold the column headers, so the scan starts at row
                    // colDimSize. The cast needs every "id" user object in that column to be a
                    // Long.
                    for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                        Cell cell = sheet.getCell(i, pos);
                        Object idObj = cell.getUserObject("id");
                        if (idObj != null) {
                            orgIdSet.add((Long)idObj);
                        }
                    }
                } else {
                    // 组织在列维中
                    int rowPos = pos - rowDimSize;
                    for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                        Cell cell = sheet.getCell(rowPos, i);
                        Object idObj = cell.getUserObject("id");
                        if (idObj != null) {
                            orgIdSet.add((Long)idObj);
                        }
                    }
                }
                if ("EC".equalsIgnoreCase(dimMenNumber)) {
                    orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelNumber());
                } else {
                    orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelNumber());
                }
            }

            break;
        }
        // The map is cached even when it is empty, so a page without EC/PC currency replaces any
        // map left from an earlier build. isNeedCurrency reads this cache.
        putOrgCurrencyMapToCache(orgCurrencyMap);
        return orgCurrencyMap;
    }

    /**
     * 当如果币种维度的值为DC,需要根据页面维度中的流程维度值确定取PC还是EC
     */
    private String dealDCCurrencyByProcess(DynamicObject mem, List<String> dimNumberList,
        List<String> rowColDimNumberList, Sheet sheet) {
        // For DC this returns an empty string when Process is not a page dimension or has no
        // value. The caller treats that like any other non-EC/PC currency. Any other currency
        // number is returned unchanged.
        String result = "";
        if ("DC".equalsIgnoreCase(mem.getString("number"))) {
            DynamicObject process = null;
            // 在页面维度中
            for (String dimNumber : dimNumberList) {
                if ("Process".equalsIgnoreCase(dimNumber)) {
                    process = (DynamicObject) getValue(dimNumber.toLowerCase(Locale.ENGLISH));
                    break;
                }
            }
            if (process != null) {
                if (TransMemberUtil.isPCByProcess(process.getString("number"))) {
                    result = "PC";
                    return result;
                }
                result = "EC";
            }
        } else {
            result = mem.getString("number");
        }
        return result;
    }

    /**
     * 构建顶部
     * 
     * @param dimList 维度成员对象DynamicObject
     * @param dimSize 维度个数
     * @param sheet sheet
     * @param cellValues 设置值
     */
    private int buildTableTop(DynamicObjectCollection dimList, int dimSize, Sheet sheet,
        List<Map<String, Object>> cellValues, String dimIdName, String memIdName, long modelId) {
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
            .getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        for (int i = 0; i < dimAndMember.length; i++) {
            // A null member list ends the build silently with 0, while buildTableLeft shows a tip
            // in that case. The name in the tip comes from dimList at the same index, so dimList
            // and the array must line up.
            if (dimAndMember[i] == null) {
                return 0;
            }
            if (dimAndMember[i].isEmpty() || isExistUnvalidMember(dimAndMember[i])) {
                getView()
                    .showTipNotification(String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。",
                        "AnalyticsSolutionDataPlugin_35", "fi-bcm-formplugin", new Object[0]),
                        dimList.get(i).getDynamicObject("columndimid").getString("name")));
                return 0;
            }
        }
        try {
            return buildTableHead(dimAndMember, dimSize, sheet, cellValues, true, 0, null, null, null);
        } catch (Exception e) {
            getView().showTipNotification(
                ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        return 0;
    }

    /**
     * 构建左侧
     * 
     * @param dimList 维度和成员信息
     * @param dimSize 维度个数
     * @param sheet sheet
     * @param cellValues 设置值
     * @param dimIdName 维度Id名称，用来确定获取维度成员中维度字段Id名称
     * @param memIdName 维度成员Id名称，用来确定获取成员字段名称
     */
    private int buildTableLeft(DynamicObjectCollection dimList, int dimSize, Sheet sheet, List<Map<String, Object>> cellValues,
        String dimIdName, String memIdName, long modelId) {
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService()
            .getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        for (int i = 0; i < dimAndMember.length; i++) {
            if (dimAndMember[i] == null) {
                getView().showTipNotification(ResManager.loadKDString("本次查询无多维数据，请切换方案或修改维度成员后重试。",
                    "AnalyticsSolutionDataPlugin_56", "fi-bcm-formplugin", new Object[0]));
                return 0;
            }
            if (dimAndMember[i].isEmpty() || isExistUnvalidMember(dimAndMember[i])) {
                getView()
                    .showTipNotification(String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。",
                        "AnalyticsSolutionDataPlugin_35", "fi-bcm-formplugin", new Object[0]),
                        dimList.get(i).getDynamicObject("rowdimid").getString("name")));
                return 0;
            }
        }
        try {
            return buildTableHead(dimAndMember, dimSize, sheet, cellValues, false, 0, null, null, null);
        } catch (Exception e) {
            getView().showTipNotification(
                ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsSolutionDataPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        return 0;
    }

    private boolean isExistUnvalidMember(List<IDNumberTreeNode> idNumberTreeNodes) {
        // 暂不校验成员有效性
        return false;
    }

    /**
     * 构建左侧或顶部
     * 
     * @param dimAndMember 维度成员树
     * @param dimSize 维度个数
     * @param sheet sheet
     * @param cellValues 设置值
     * @param isH 是否为水平维度成员，true：顶部维度 false：左侧维度
     * @param oldColNumber 左侧维度的起始列号
     * @param openParent 下钻展开的父成员
     * @param parentDimMember 父级维度成员组合
     * @param clickCell 下钻点击的单元格
     */
    private int buildTableHead(List<IDNumberTreeNode>[] dimAndMember, int dimSize, Sheet sheet,
        List<Map<String, Object>> cellValues, boolean isH, int oldColNumber, String openParent,
        String parentDimMember, Cell clickCell) {
        // showMoreThanTips always throws, so an oversized sheet stops the build here before any
        // cell is written.
        if (AnalyticsSolutionHelper.checkSheetSize(dimAndMember, sheet, isH)) {
            showMoreThanTips();
        }

        Map<String, String> orgNameByFYAndPeriod = getOrgName(dimAndMember);
        String showType = getModel().getValue("showtype").toString();
        Object openFirstOrg = getPageCache().get("openFirstOrg");
        boolean isFirstLoadSetAuditTrail = false;
        IDNumberTreeNode ATTotal = null;
        IDNumberTreeNode Rpt = null;
        // Only on drill-down with openFirstOrg cached do AuditTrail cells show ATTotal instead of
        // the iterated member. If ATTotal is not found, the iterated member is used.
        if (openFirstOrg != null && openParent != null) {
            isFirstLoadSetAuditTrail = true;
            ATTotal = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                "ATTotal");
            Rpt = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.PROCESS.getNumber(),
                "Rpt");
        }
        // 行列维度编码列表
        List<String> rowColDimNumberList =
            AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
        int rowDimSize =
            AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
        int dimAndMemSize = dimAndMember.length;
        int[] elem = new int[dimAndMemSize];
        // 树形构建工具；按行递归重新创建
        AnalyticsSolutionTool tool = new AnalyticsSolutionTool(dimAndMember, elem);
        // 使用SpreadEasyInvoker
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        spreadEasyInvoker.setBatch(true);
        int rowNumber = dimSize;
        while (tool.hasNext()) {
            // tool fills elem with the current member index for each dimension. Adding dimSize to
            // the returned offset skips the header area of the other axis.
            rowNumber = tool.next() + dimSize;
            // 维度成员组合；获取数据计算值时用
            String dimMenber = "";
            for (int i = 0; i < elem.length; i++) {
                int colNumber = i;
                // 赋值到sheet上；sheet下标从0开始
                Cell cell;
                String dimName;
                if (isH) {
                    // For top headers the row is the dimension index and the column is the
                    // combination position. Their dimension names come after the row dimensions in
                    // rowColDimNumberList.
                    cell = sheet.getCell(colNumber, rowNumber);
                    dimName = rowColDimNumberList.get(colNumber + rowDimSize);
                } else {
                    // Left headers start at column oldColNumber, which shifts both the cell and
                    // the dimension-name lookup.
                    colNumber += oldColNumber;
                    cell = sheet.getCell(rowNumber, colNumber);
                    dimName = rowColDimNumberList.get(colNumber);
                }
                IDNumberTreeNode member;
                if (isFirstLoadSetAuditTrail && "AuditTrail".equals(dimName) && ATTotal != null) {
                    member = ATTotal;
                } else {
                    member = dimAndMember[i].get(elem[i]);
                }
                String memberNumber = member.getNumber();
                if (PresetConstant.ENTITY_DIM.equals(dimName)) {
                    // 组织成员编码前加父组织编码
                    IDNumberTreeNode parent = member.getParent();
                    if (parent != null && parent.getNumber() != null) {
                        // Only the composite key and the shown number get this parent prefix.
                        // selfDimMem and the version-name lookup use the bare number.
                        memberNumber = parent.getNumber() + "_" + memberNumber;
                    }
                }
                // For example, parentDimMember "P", entity "E1" under "E0", then member "A1" give
                // "P,E0_E1,A1".
                if (dimMenber.length() == 0) {
                    if (parentDimMember != null) {
                        dimMenber = parentDimMember + "," + memberNumber;
                    } else {
                        dimMenber = memberNumber;
                    }
                } else {
                    dimMenber = dimMenber + "," + memberNumber;
                }
                String realName = member.getName();
                if (orgNameByFYAndPeriod.get(member.getNumber()) != null) {
                    realName = orgNameByFYAndPeriod.get(member.getNumber());
                }
                String diplayContent = realName;
                if ("btn_number".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber;
                } else if ("btn_numname".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber + " " + diplayContent;
                }
                // Only leaves get isleaf. Parents are marked only by the "+  " display prefix.
                if (!member.isLeaf()) {
                    diplayContent = "+  " + diplayContent;
                } else {
                    cell.setUserObject("isleaf", 1);
                }
                if (openParent != null) {
                    // 下钻展开的点
                    cell.setUserObject("openParent", openParent);
                }
                // 设置唯一标识；当删行时用
                cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                cell.setUserObject("id", member.getId());
                // 0：表示不是数据区域的，1：表示数据区域；用来判断查询数据用
                cell.setUserObject("isData", 0);
                // 成员层级
                cell.setUserObject("level", member.getLevel());
                // 成员编码
                cell.setUserObject("selfDimMem", member.getNumber());
                // 用来判断维度，以获取成员的层级
                cell.setUserObject("dimNum", member.getDimNumber());
                cell.setUserObject("memName", realName);
                // 维度成员组合；获取数据计算值时用
                cell.setUserObject("dimMember", dimMenber);
                // 下钻初始化样式
                if (clickCell != null && !isH) {
                    // The clicked column takes its indent from clickCell. Other columns copy the
                    // indent from the cell in clickCell's row.
                    if (cell.getCol() == clickCell.getCol()) {
                        SearchHelper.setCellIndent(getClientViewProxy(), "report", clickCell, cell);
                    } else {
                        Cell oldCell = sheet.getCell(clickCell.getRow(), i);
                        SearchHelper.copyCellIndent(getClientViewProxy(), "report", oldCell, cell);
                    }
                }
                // 设置值
                cell.setValue(diplayContent);
                // 记录待更新的单元格值
                if (isH) {
                    // cellValues uses the same row and column order as the getCell call above.
                    cellValues.add(packedUpdateCellMap(colNumber, rowNumber, diplayContent));
                } else {
                    cellValues.add(packedUpdateCellMap(rowNumber, colNumber, diplayContent));
                }
            }
        }
        // 校验一下，防止超出20w
        if (AnalyticsSolutionHelper.checkSize(getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount())) {
            showMoreThanTips();
        }
        // This line runs only when no size check threw. So the flag set by showMoreThanTips stays
        // after a failed build and is cleared by the next successful one.
        getPageCache().remove("checkTableHeadCount");
        // Returns the index just past the last written row or column. With no combinations this is
        // dimSize + 1.
        return rowNumber + 1;

    }

    private void showMoreThanTips() {
        // 设置标识位，后续页面加载的时候使用
        getPageCache().put("checkTableHeadCount", "true");
        this.hideLoading();
        // 由于在构建数据的时候，就已经缓存一次了，需要清掉
        if (ThreadCache.exists("buildAllData")) {
            // Clears the table and caches the model again, so partial data cached earlier in the
            // same thread is not kept.
            getEffectiveSheet().getTable().clear();
            cacheSpreadModel();
        }
        // Always throws. Callers that catch Exception turn it into a tip.
        throw new KDBizException(
            ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsSolutionDataPlugin_36", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 如果会计年、期间在页面维度中，则根据会计年、期间、情景获取组织版本名称
     * 
     * @param dimAndMember 维度成员树
     */
    private Map<String, String> getOrgName(List<IDNumberTreeNode>[] dimAndMember) {
        Map<String, String> orgNameByFYAndPeriod = new HashMap<>(16);
        Map<String, Object> yearPeriodMap =
            AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(getView(), getPageCache(), getModelId(), null);
        // Without year and period in the page dimensions the map stays empty, and plain member
        // names are shown.
        if ((Boolean)yearPeriodMap.get("isInPageDim")) {
            orgNameByFYAndPeriod = getOrgNameByFYAndPeriod(dimAndMember, yearPeriodMap);
        }
        return orgNameByFYAndPeriod;
    }

    /**
     * 根据会计年、期间和情景获取组织名称
     * 
     * @param dimAndMember 维度成员树
     * @param yearPeriodMap 会计年、期间、情景信息
     */
    private Map<String, String> getOrgNameByFYAndPeriod(List<IDNumberTreeNode>[] dimAndMember,
        Map<String, Object> yearPeriodMap) {
        List<String> orgnums = new ArrayList<>(16);
        // Collects entity numbers from every dimension list of the head, not just one.
        for (List<IDNumberTreeNode> list : dimAndMember) {
            for (IDNumberTreeNode node : list) {
                if (PresetConstant.ENTITY_DIM.equals(node.getDimNumber())) {
                    orgnums.add(node.getNumber());
                }
            }
        }
        return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(getModelId()), orgnums,
            yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString(),
            LongUtil.toLong(yearPeriodMap.get("sceneId")));
    }

    private String getInitSpreadJson() {
        // sheet容量设置大一些，防止出现sheet不够用的情况
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"" + null
            + "\":{\"name\":\"" + null + "\",\"rowCount\":\"" + 10000 + "\",\"columnCount\":\"" + 200
            + "\",\"data\": {\"dataTable\": {}}}}}";
    }

}
