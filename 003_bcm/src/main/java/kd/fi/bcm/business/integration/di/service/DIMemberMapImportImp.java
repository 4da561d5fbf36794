/*
 * Imports member-mapping rows (bcm_isgroupmap records) into the dimension mappings of an
 * integration scheme. Rows come either from an Excel workbook, where each sheet is matched to one
 * mapping by type code and name, or from a DTO keyed by mapping number. Each row becomes a
 * group-map object with target and source entries; the code checks target members against the
 * model, parses source scope expressions, derives a priority level, and rejects rows whose key or
 * level/order pair repeats. Valid rows go to saveMembMap, and then the mapping's cached JSON data
 * is cleared. Errors and the success count build up on the instance as ImportFailData, and the
 * per-row checks read that list back, so each row's write methods must run before its error query.
 */
package kd.fi.bcm.business.integration.di.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integration.model.MemMapExportColProperty;
import kd.fi.bcm.business.integration.model.MembMapDimValueDTO;
import kd.fi.bcm.business.integration.model.MembMapImportDTO;
import kd.fi.bcm.business.integration.model.MembMapImportRowDTO;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 成员映射导入模板结构：
 * sheet名为：映射类型|维度映射名
 * 前两行为表头，第一行为分组（目标系统、源系统），第二行为列头
 * <p>
 * 1、按源维度成员判断记录是否重复，简单映射目标含期间或年维度时还包含目标成员。
 * 2、优先级/执行顺序不允许重复（特殊映射除外）。
 */
public class DIMemberMapImportImp implements IDIImportService {
    /**
     * Shared static logger; the Excel import uses it to record the cause before rethrowing as
     * KDBizException.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(DIMemberMapImportImp.class);

    /**
     * Running total across every import call on this instance; nothing in this class resets it.
     */
    protected Integer successCount = 0;

    /**
     * Holds only ImportFailData items added through addErrorMsg; each getErrorMsgs overload casts
     * every element to ImportFailData to filter by sheet and row.
     */
    protected List<Object> errorMsgCollection = new ArrayList<>(16);
    /**
     * These names serve both as column-property numbers from getColHeadNamePropertyMap and as
     * field names written on the bcm_isgroupmap object.
     */
    protected static final String calculateNumber = "computeoprt";
    protected static final String weightNumber = "weight";
    protected static final String orderNumber = "order";
    protected static final String levelNumber = "level";
    protected static final String add = "+";
    protected static final String sub = "-";
    //默认权重值
    protected static final double defaultWeightValue = 1.0;


    @Override
    public void importData(String excelUrl, long schemeId,
                           String modelNumber, List<Long> dimMapIds, boolean deleteBeforeSave) {

        // With no mapping selected the method returns without reading the file or recording any
        // error.
        if (dimMapIds.size() == 0) return;
        // Loads the scheme's mappings once; every sheet in the workbook is then matched against
        // this array.
        DynamicObject[] dimMappings = getDimMaps(schemeId);
        FileService service = FileServiceFactory.getAttachmentFileService();
        // try-with-resources closes the stream. Every exception raised while reading or processing
        // the sheets ends in one of the two catch blocks below.
        try (InputStream inputStream = service.getInputStream(excelUrl);) {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
            for (int i = 0; i < xssfWorkbook.getNumberOfSheets(); i++) {
                XSSFSheet sheet = xssfWorkbook.getSheetAt(i);
                String mapName = sheet.getSheetName();
                // Sheet names are built with convertDimMapNameToSheetName, which truncates to 31
                // characters, so the list may hold several mappings for one sheet; the selected-id
                // filter below then takes the first match.
                List<DynamicObject> MapObjs = Arrays.stream(dimMappings).filter(x -> convertDimMapNameToSheetName(x.getString("name"), x.getInt("mappedtype")).equals(mapName)).collect(Collectors.toList());
                // Row number 0 in the error marks a sheet-level problem rather than a data row.
                if (MapObjs.size() == 0) {
                    addErrorMsg(mapName, 0, ResManager.loadKDString("未找到维度映射信息", "DIDimMemImpAndExpService1", "fi-bcm-business"));
                    continue;
                }
                //只导入选中的维度映射
                Optional<DynamicObject> MapObjOpt = MapObjs.stream().filter(x -> dimMapIds.contains(x.getLong("id"))).findFirst();
                // A sheet that matches a mapping the caller did not select is skipped without an
                // error.
                if (!MapObjOpt.isPresent()) continue;
                DynamicObject dimMap = MapObjOpt.get();
                long dimMapId = Long.valueOf(dimMap.getLong("id"));
                // Header parsing records its own errors for this sheet; any error already stored
                // under this sheet name makes the next check skip the whole sheet.
                Map<String, MemMapExportColProperty> colIndexPropertiesMap = getImportHeadProperties(sheet, dimMap);
                if (getErrorMsgs(sheet).size() > 0)
                    continue;
                int mapType = dimMap.getInt("mappedtype");
                boolean isContainTar = false;
                // Target member-code columns, in the map's iteration order. If there are none,
                // get(0) below throws on a simple mapping and the whole import fails through the
                // generic catch.
                List<MemMapExportColProperty> tarProps = colIndexPropertiesMap.values().stream().filter(x -> x.getFieldType() == 1 && !x.isNameCol()).collect(Collectors.toList());
                boolean isSimpleMap = mapType == 5;
                /**
                 * 如果简单映射的首个目标维度是期间或年维度，那么主键包含目标系统成员。
                 */
                if (isSimpleMap && (tarProps.get(0).getNumber().equals("Period") || tarProps.get(0).getNumber().equals("Year"))) {
                    isContainTar = true;
                }

                // Dimension ids of every target and source code column, ordered by numeric column
                // index, so "10" sorts after "9". Example: column 3 for target Account and column
                // 7 for source Entity give [AccountId, EntityId]. getMemberMapRowKey uses this
                // order to build row keys.
                List<Long> targetMembSortList = colIndexPropertiesMap.entrySet().stream().
                        filter((k) -> k.getValue().getFieldType() > 0 && !k.getValue().isNameCol()).
                        sorted((k, y) -> Integer.parseInt(k.getKey()) - Integer.parseInt(y.getKey())).
                        map(k -> k.getValue().getDimId()).collect(Collectors.toList());

                // Valid rows waiting to be saved, keyed by the 0-based sheet row index as a
                // string; saveMembMap turns that key back into a 1-based number for its error
                // messages.
                Map<String, DynamicObject> checkedDataMap = new HashMap<>(16);

                // The first row index seen for each member key. Later rows with the same key are
                // reported as duplicates of that row.
                Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
                // The first row index seen for each "level|order" pair, for example "1000|3", used
                // to reject a repeated execution order within the same priority.
                Map<String, Integer> rowDataLevelOrderIndexMap = new HashMap<>(16);
                int maxRow = sheet.getLastRowNum();
                // Rows 0 and 1 hold the group and column headings, so data starts at index 2;
                // getLastRowNum is inclusive.
                for (int rowIndex = 2; rowIndex <= maxRow; rowIndex++) {
                    XSSFRow row = sheet.getRow(rowIndex);
                    // Missing or all-blank rows are skipped silently and do not count as failures.
                    if (isEmptyRow(row))
                        continue;
                    // A fresh unsaved object per row; nothing reaches the database until every row
                    // of the sheet has been checked.
                    DynamicObject groupmap = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
                    DynamicObjectCollection tarEntrys = groupmap.getDynamicObjectCollection("isgrouptargmapentry");
                    DynamicObjectCollection srcEntrys = groupmap.getDynamicObjectCollection("isgroupsrcmapentry");
                    groupmap.set("dimmapid", Long.valueOf(dimMap.getLong("id")));
                    groupmap.set("schemeid", schemeId);
                    groupmap.set("srctype", "1");
                    groupmap.set("creator", RequestContext.get().getUserId());
                    groupmap.set("createtime", new Date());
                    // Defaults the operator to "1" (plus). The computeoprt column overwrites it
                    // when the mapping has an Account target and therefore exports that column.
                    groupmap.set("computeoprt", "1");  //默认计算关系为+号
                    //遍历表头信息
                    for (Map.Entry<String, MemMapExportColProperty> colPair : colIndexPropertiesMap.entrySet()) {
                        // The map is a HashMap, so columns are visited in hash order rather than
                        // sheet order. Each write depends only on its own cell and the name-column
                        // lookup, not on the other columns.
                        Integer colIndex = Integer.parseInt(colPair.getKey());
                        XSSFCell cell = row.getCell(colIndex);
                        if (colPair.getValue().getFieldType() == 0) {
                            // A missing order cell is recorded here and never reaches
                            // writeValueByProperty, whose order branch reads the cell without a
                            // null check.
                            if (null == cell && colPair.getValue().getNumber().equals(orderNumber)) {
                                addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("执行顺序不能为空", "DIDimMemImpAndExpService18", "fi-bcm-business"));
                                continue;
                            }
                            // Attribute columns (field type 0) write level, order, operator,
                            // weight or other plain values onto the group map.
                            writeValueByProperty(cell, groupmap, colPair.getValue());
                        } else if (colPair.getValue().getFieldType() == 1 && !colPair.getValue().isNameCol()) {
                            //目标维度检查
                            if (null == cell) {
                                // A missing target cell is an error only for simple mappings (type
                                // 5); other types may leave a target dimension blank.
                                if (isSimpleMap) {
                                    addErrorMsg(mapName, rowIndex + 1, String.format(ResManager.loadKDString("无效的维度成员[%1$s]", "DIDimMemImpAndExpService6", "fi-bcm-business"), colPair.getValue().getName()));
                                }
                                continue;
                            }
                            // Target code columns only; the paired name columns are read inside
                            // this call through colIndexPropertiesMap.
                            writeTarValueByProperty(cell, tarEntrys, colPair.getValue(), modelNumber, isSimpleMap, colIndexPropertiesMap);

                        } else if (colPair.getValue().getFieldType() == 2 && !colPair.getValue().isNameCol()) {
                            //源维度三个字段处理，编码，范围，成员名称。
                            //源维度编码检查
                            writeSrcValueByProperty(cell, srcEntrys, colPair.getValue(), colIndexPropertiesMap);
                        }
                    }
                    /**
                     * 基本检查
                     * 1、是否为源空、目标空
                     * 2、简单映射目标维度是否都有成员
                     * 3、简单映射源不是*的时候，目标不允许写*。同时目标有*的时候，源只允许有1个*，且为第一个源记录。
                     * 4、组合映射和特殊映射目标维度成员不支持*。
                     */
                    if (getErrorMsgs(sheet, row).size() > 0)
                        continue;
                    //源、目标都不允许全部为空。
                    if (srcEntrys.size() == 0) {
                        // Checked after the per-row error query, so a row whose cells already
                        // failed reports only those errors and not this one.
                        addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("源维度成员不能全部为空", "DIMemberMapImportImp4", "fi-bcm-business"));
                        continue;
                    } else if (tarEntrys.size() == 0) {
                        addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("目标维度成员不能全部为空", "DIMemberMapImportImp6", "fi-bcm-business"));
                        continue;
                    }
                    // A source written as IN(*,X) yields separate entries, so each "*" entry
                    // counts once here.
                    long srcStarSize = srcEntrys.stream().filter(x -> "*".equals(x.getString("srcmembnumber"))).count();
                    long tarStarSize = tarEntrys.stream().filter(x -> "*".equals(x.getString("tarmembnumber"))).count();
                    // Example for a simple mapping: sources [*, A] with target [*] pass; sources
                    // [A, *] with target [*] fail because the first source is not "*"; sources [A]
                    // with target [*] fail the check below.
                    if (isSimpleMap) {
                        if (srcStarSize == 0 && tarStarSize > 0) {
                            addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("简单映射源不是*的时候，目标不允许写*", "DIMemberMapImportImp7", "fi-bcm-business"));
                            continue;
                        }
                        if (tarStarSize > 0 && srcStarSize > 0) {
                            String firstNumber = srcEntrys.get(0).getString("srcmembnumber");
                            if (srcStarSize > 1 || !"*".equals(firstNumber)) {
                                addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("只有首个源可以设置为*", "DIMemberMapImportImp8", "fi-bcm-business"));
                                continue;
                            }
                        }
                    } else {
                        // Target "*" or IGNORE entries are written without a member id; for
                        // non-simple mappings "*" is refused here while IGNORE is kept.
                        if (tarStarSize > 0) {
                            addErrorMsg(mapName, rowIndex + 1, ResManager.loadKDString("组合映射和特殊映射目标维度不支持*", "DIMemberMapImportImp9", "fi-bcm-business"));
                            continue;
                        }
                    }
                    // Type 6 rows get no level. Every other type, including 4, which has no level
                    // column, gets a level derived from its first source entry.
                    if (dimMap.getInt("mappedtype") != 6) {
                        setGroupMapLevel(groupmap, isSimpleMap);
                    }
                    // The key is built from the source entries (plus targets when isContainTar),
                    // so two rows that differ only in targets or weight count as duplicates.
                    String key = getMemberMapRowKey(groupmap, targetMembSortList, isContainTar);
                    if (rowDataKeyRowIndexMap.containsKey(key)) {
                        // The stored index is 0-based, so +1 reports the same sheet row number the
                        // user sees.
                        addErrorMsg(mapName, rowIndex + 1, String.format(ResManager.loadKDString("与第[%1$s]行重复", "DIDimMemImpAndExpService7", "fi-bcm-business"), rowDataKeyRowIndexMap.get(key) + 1));
                    } else {
                        // The key is registered before the level/order check, so a row rejected
                        // for its order still makes later identical rows report a duplicate of it.
                        rowDataKeyRowIndexMap.put(key, rowIndex);
                        if (dimMap.getInt("mappedtype") != 6) {
                            String level = groupmap.getString(levelNumber);
                            String order = groupmap.getString(orderNumber);
                            // Example: a simple-mapping row whose first source uses IN and whose
                            // order is 3 gives "2000|3"; a second IN row with order 3 clashes,
                            // while an EQUALS row with order 3 ("1000|3") does not.
                            String indexKey = level + "|" + order;
                            if (rowDataLevelOrderIndexMap.containsKey(indexKey)) {
                                String errInfo = "";
                                if (isSimpleMap) {
                                    errInfo = String.format(ResManager.loadKDString("与第[%1$s]行优先级相同且执行顺序重复", "DIDimMemImpAndExpService17", "fi-bcm-business"), rowDataLevelOrderIndexMap.get(indexKey) + 1);
                                } else {
                                    errInfo = String.format(ResManager.loadKDString("与第[%1$s]行执行顺序重复", "DIDimMemImpAndExpService20", "fi-bcm-business"), rowDataLevelOrderIndexMap.get(indexKey) + 1);
                                }

                                addErrorMsg(mapName, rowIndex + 1, errInfo);
                                continue;
                            } else {
                                rowDataLevelOrderIndexMap.put(indexKey, rowIndex);
                            }
                        }
                        // Only rows that passed every check reach here; the map key is the 0-based
                        // row index as text.
                        checkedDataMap.put(String.valueOf(rowIndex), groupmap);
                    }
                }
                if (checkedDataMap.size() > 0) {
                    // deleteBeforeSave is passed through, so a full replace wipes every existing
                    // record of this mapping before saving the new rows.
                    saveMembMap(checkedDataMap, schemeId, dimMap, targetMembSortList, mapName, isContainTar, deleteBeforeSave);
                    // Runs only when at least one row was saved, so a sheet with no valid rows
                    // leaves the cached JSON untouched.
                    clearMapJson(dimMap.getLong("id"));
                    // Adds the number of checked rows, not the count returned by saveMembMap,
                    // which can be smaller when database level/order clashes drop rows.
                    successCount += checkedDataMap.size();
                }
            }
        } catch (IOException e) {
            // Reached when the attachment stream or the workbook cannot be opened or read.
            logger.error("写入文件失败", e);
            throw new KDBizException(ResManager.loadKDString("打开excel失败", "DIMemberMapImportImp2", "fi-bcm-business"));
        } catch (Exception e) {
            // Also catches KDBizException and runtime failures thrown inside the loop, so every
            // such failure surfaces as the same template-format message.
            logger.error("导入失败", e);
            throw new KDBizException(ResManager.loadKDString("导入失败,请检查模板格式", "DIMemberMapImportImp3", "fi-bcm-business"));
        }
    }

    /**
     * DTO-based import: validates model and scheme, then for each mapping number in the data
     * applies the same row checks as the Excel path, matching member values to dimensions by
     * position.
     */
    public void importData(MembMapImportDTO membImportDTO) {
        if (null == membImportDTO) {
            return;
        }
        // The DTO carries the model's show number; the internal number read below is what
        // MemberReader needs.
        String modelShowNumber = membImportDTO.getModel();
        DynamicObject model = getModel(modelShowNumber, "id,number");
        if (null == model) {
            throw new KDBizException(ResManager.loadKDString("无效的体系编码", "DIDimMemImpAndExpService23", "fi-bcm-business"));
        }
        String modelNumber = model.getString("number");
        String schemeNumber = membImportDTO.getScheme();
        DynamicObject scheme = getScheme(schemeNumber, model.getLong("id"));
        if (null == scheme) {
            throw new KDBizException(ResManager.loadKDString("无效的集成方案编码", "DIDimMemImpAndExpService24", "fi-bcm-business"));
        }
        String status = scheme.getString("status");
        // Only a scheme with status "0" accepts imports; any other status, including null, throws
        // before any data is touched.
        if (!"0".equals(status)) {
            throw new KDBizException(ResManager.loadKDString("方案状态为启用，不允许导入。", "DIDimMemImpAndExpService25", "fi-bcm-business"));
        }
        Long schemeId = scheme.getLong("id");
        DynamicObject[] dimMappings = getDimMaps(schemeId);
        for (Map.Entry<String, List<MembMapImportRowDTO>> entry : membImportDTO.getData().entrySet()) {
            String dimMapNumber = entry.getKey();
            // The DTO path matches mappings by number, whereas the Excel path matches by type code
            // and name.
            Optional<DynamicObject> MapObjOpt = Arrays.stream(dimMappings).filter(x -> x.getString("number").equals(dimMapNumber)).findFirst();
            if (!MapObjOpt.isPresent()) {
                addErrorMsg(dimMapNumber, 0, ResManager.loadKDString("未找到维度映射信息", "DIDimMemImpAndExpService1", "fi-bcm-business"));
                continue;
            }
            DynamicObject dimMapping = MapObjOpt.get();
            // The mapping number must contain exactly one "-". Example: "Account,Entity-SrcAcct"
            // gives target order [Account, Entity] and source order [SrcAcct]. A number with no
            // "-" or with two fails here.
            String[] dimStrArr = dimMapNumber.split("-");
            if (dimStrArr.length != 2) {
                addErrorMsg(dimMapNumber, 0, ResManager.loadKDString("维度映射编码不合法", "DIDimMemImpAndExpService22", "fi-bcm-business"));
                continue;
            }
            List<String> tarDimsSort = Arrays.stream(dimStrArr[0].split(",")).collect(Collectors.toList());
            List<String> srcDimsSort = Arrays.stream(dimStrArr[1].split(",")).collect(Collectors.toList());
            // Sorts the mapping's target entries by their position in the number; a dimension
            // missing from the list gets indexOf -1 and sorts first.
            List<DynamicObject> tars = dimMapping.getDynamicObjectCollection("isdimmaptargentry").stream().sorted(((k, y) -> {
                String kItemNumber = k.getDynamicObject("tagdimension").getString("number");
                String yItemNumber = y.getDynamicObject("tagdimension").getString("number");
                return tarDimsSort.indexOf(kItemNumber) - tarDimsSort.indexOf(yItemNumber);
            })).collect(Collectors.toList());
            List<DynamicObject> srcs = dimMapping.getDynamicObjectCollection("isdimmapsrcentry").stream().sorted(((k, y) -> {
                String kItemNumber = k.getDynamicObject("srcdimension").getString("number");
                String yItemNumber = y.getDynamicObject("srcdimension").getString("number");
                return srcDimsSort.indexOf(kItemNumber) - srcDimsSort.indexOf(yItemNumber);
            })).collect(Collectors.toList());
            // Target dimension ids followed by source ids, used as the ordering list for row keys
            // here and in saveMembMap.
            List<Long> primaryKeySortList = tars.stream().map(x -> x.getDynamicObject("tagdimension").getLong("id")).collect(Collectors.toList());
            primaryKeySortList.addAll(srcs.stream().map(x -> x.getDynamicObject("srcdimension").getLong("id")).collect(Collectors.toList()));
            int mapType = dimMapping.getInt("mappedtype");
            boolean isSimpleMap = mapType == 5;
            boolean isContainTar = false;
            // Unlike the Excel path, which checks only the first target column, any Period or Year
            // target here puts target members into the row key.
            if (isSimpleMap && tars.stream().filter(x -> x.getDynamicObject("tagdimension").getString("number").equals("Period") || x.getDynamicObject("tagdimension").getString("number").equals("Year")).count() > 0)
                isContainTar = true;

            Map<String, DynamicObject> checkedDataMap = new HashMap<>(16);
            Map<String, Integer> rowDataKeyRowIndexMap = new HashMap<>(16);
            Map<String, Integer> rowDataLevelOrderIndexMap = new HashMap<>(16);

            // rowIndex is 0-based; errors use rowIndex + 1 and the getErrorMsgs(String, int)
            // overload matches on the same +1.
            for (int rowIndex = 0; rowIndex < entry.getValue().size(); rowIndex++) {
                MembMapImportRowDTO row = entry.getValue().get(rowIndex);
                DynamicObject groupmap = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
                DynamicObjectCollection tarEntrys = groupmap.getDynamicObjectCollection("isgrouptargmapentry");
                DynamicObjectCollection srcEntrys = groupmap.getDynamicObjectCollection("isgroupsrcmapentry");
                groupmap.set("dimmapid", Long.valueOf(dimMapping.getLong("id")));
                groupmap.set("schemeid", schemeId);
                groupmap.set("srctype", "1");
                groupmap.set("creator", RequestContext.get().getUserId());
                groupmap.set("createtime", new Date());
                // A calculate value of exactly 1 stores "1"; every other value stores "-1".
                groupmap.set("computeoprt", row.getCalculate() == 1 ? "1" : "-1");
                // The weight is stored as given; unlike the Excel path, a zero is not replaced
                // with defaultWeightValue.
                groupmap.set(weightNumber, row.getWeight());
                // Order is stored only for non-type-6 mappings and is not checked for zero here.
                if (mapType != 6) {
                    groupmap.set(orderNumber, row.getOrder());
                }
                // Target values map to the sorted target dimensions by position; values beyond the
                // number of dimensions are ignored.
                for (int i = 0; i < row.getTargetValue().size(); i++) {
                    if (tars.size() <= i) {
                        continue;
                    }
                    DynamicObject tarDim = tars.get(i);
                    String dimNumber = tarDim.getDynamicObject("tagdimension").getString("number");
                    String memberNumber = row.getTargetValue().get(i).getNumber();
                    String memberName = row.getTargetValue().get(i).getName();
                    //超过100时截取前49个字符
                    memberName = memberName.length() > 100 ? memberName.substring(0, 49) : memberName;
                    // An empty member number is an error only for simple mappings; for other types
                    // the dimension is just left without a target entry.
                    if (StringUtils.isEmpty(memberNumber)) {
                        if (isSimpleMap) {
                            addErrorMsg(entry.getKey(), rowIndex + 1, String.format(ResManager.loadKDString("无效的维度成员[%1$s]", "DIDimMemImpAndExpService6", "fi-bcm-business"), dimNumber));
                        }
                        continue;
                    }
                    // Looks the member up in the model's dimension; a miss returns the
                    // NotFoundTreeNode sentinel rather than null.
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
                    // For a found member the stored number and name come from the model, not from
                    // the input values.
                    if (!IDNumberTreeNode.NotFoundTreeNode.equals(member)) {
                        DynamicObject tarEntry = tarEntrys.addNew();
                        tarEntry.set("tardimension", Long.valueOf(tarDim.getDynamicObject("tagdimension").getLong("id")));
                        tarEntry.set("tarmember", member.getId());
                        tarEntry.set("tarmembnumber", member.getNumber());
                        tarEntry.set("tarmembname", member.getName());
                        tarEntry.set("seq", i);
                    } else {
                        // "*" (exact) and IGNORE (any case) are kept literally with the supplied
                        // name and no member id; any other unknown number is an error.
                        if (!"*".equals(memberNumber) && !"IGNORE".equalsIgnoreCase(memberNumber)) {
                            addErrorMsg(entry.getKey(), rowIndex + 1, String.format(ResManager.loadKDString("无效的维度成员[%1$s]", "DIDimMemImpAndExpService6", "fi-bcm-business"), dimNumber));
                        } else {
                            DynamicObject tarEntry = tarEntrys.addNew();
                            tarEntry.set("tardimension", Long.valueOf(tarDim.getDynamicObject("tagdimension").getLong("id")));
                            tarEntry.set("tarmembnumber", memberNumber);
                            tarEntry.set("tarmembname", memberName);
                            tarEntry.set("seq", i);
                        }
                    }
                }
                // Source numbers are not looked up in the model; they are only parsed into scope
                // and items.
                for (int i = 0; i < row.getSourceValue().size(); i++) {
                    // Source values are matched to source dimensions by position. Values beyond
                    // the number of source dimensions are ignored.
                    if (srcs.size() <= i) {
                        continue;
                    }
                    DynamicObject srcDim = srcs.get(i);
                    Long dimId = srcDim.getDynamicObject("srcdimension").getLong("id");
                    String memberNumber = row.getSourceValue().get(i).getNumber();
                    String memberName = row.getSourceValue().get(i).getName();
                    // Source names longer than 100 characters keep their first 49; for example, a
                    // 120-character name becomes 49 characters, while an 80-character name is kept
                    // whole.
                    memberName = memberName.length() > 100 ? memberName.substring(0, 49) : memberName;
                    if (StringUtils.isEmpty(memberNumber)) {
                        continue;
                    }
                    // Example: "IN(A,B)" yields scope INCLUDE with items [A, B], and each item
                    // becomes its own source entry below with the same dimension, scope, name and
                    // seq.
                    Map<String, Object> analyseResult = analysisScope(memberNumber);
                    Collection<String> items = (Collection) analyseResult.get("items");
                    // Empty items, such as the one left by "IN()", are skipped, so such a value
                    // adds no entry and may leave the row with no sources.
                    for (String item : items) {
                        if (kd.bos.dataentity.utils.StringUtils.isEmpty(item)) {
                            continue;
                        }
                        DynamicObject srcEntry = srcEntrys.addNew();
                        srcEntry.set("srcdimension", dimId);
                        srcEntry.set("scope", analyseResult.get("scope"));
                        srcEntry.set("srcmembnumber", item);
                        srcEntry.set("srcmembname", memberName);
                        srcEntry.set("seq", i);
                    }
                }
                // Collects any target-member errors recorded above for this row and skips the
                // remaining checks if there are any.
                if (getErrorMsgs(entry.getKey(), rowIndex).size() > 0)
                    continue;
                //源、目标都不允许全部为空。
                if (srcEntrys.size() == 0) {
                    addErrorMsg(entry.getKey(), rowIndex + 1, ResManager.loadKDString("源维度成员不能全部为空", "DIMemberMapImportImp4", "fi-bcm-business"));
                    continue;
                } else if (tarEntrys.size() == 0) {
                    addErrorMsg(entry.getKey(), rowIndex + 1, ResManager.loadKDString("目标维度成员不能全部为空", "DIMemberMapImportImp6", "fi-bcm-business"));
                    continue;
                }
                // Same star rules as the Excel path: for simple mappings a target "*" needs
                // exactly one source "*" in the first source entry; other types refuse a target
                // "*".
                long srcStarSize = srcEntrys.stream().filter(x -> "*".equals(x.getString("srcmembnumber"))).count();
                long tarStarSize = tarEntrys.stream().filter(x -> "*".equals(x.getString("tarmembnumber"))).count();
                if (isSimpleMap) {
                    if (srcStarSize == 0 && tarStarSize > 0) {
                        addErrorMsg(entry.getKey(), rowIndex + 1, ResManager.loadKDString("简单映射源不是*的时候，目标不允许写*", "DIMemberMapImportImp7", "fi-bcm-business"));
                        continue;
                    }
                    if (tarStarSize > 0 && srcStarSize > 0) {
                        String firstNumber = srcEntrys.get(0).getString("srcmembnumber");
                        if (srcStarSize > 1 || !"*".equals(firstNumber)) {
                            addErrorMsg(entry.getKey(), rowIndex + 1, ResManager.loadKDString("只有首个源可以设置为*", "DIMemberMapImportImp8", "fi-bcm-business"));
                            continue;
                        }
                    }
                } else {
                    if (tarStarSize > 0) {
                        addErrorMsg(entry.getKey(), rowIndex + 1, ResManager.loadKDString("组合映射和特殊映射目标维度不支持*", "DIMemberMapImportImp9", "fi-bcm-business"));
                        continue;
                    }
                }
                if (dimMapping.getInt("mappedtype") != 6) {
                    setGroupMapLevel(groupmap, isSimpleMap);
                }
                // Uses the DTO's dimension order, so the key matches keys built in saveMembMap
                // with the same list.
                String key = getMemberMapRowKey(groupmap, primaryKeySortList, isContainTar);
                if (rowDataKeyRowIndexMap.containsKey(key)) {
                    addErrorMsg(entry.getKey(), rowIndex + 1, String.format(ResManager.loadKDString("与第[%1$s]行重复", "DIDimMemImpAndExpService7", "fi-bcm-business"), rowDataKeyRowIndexMap.get(key) + 1));
                } else {
                    rowDataKeyRowIndexMap.put(key, rowIndex);
                    if (dimMapping.getInt("mappedtype") != 6) {
                        String level = groupmap.getString(levelNumber);
                        String order = groupmap.getString(orderNumber);
                        String indexKey = level + "|" + order;
                        if (rowDataLevelOrderIndexMap.containsKey(indexKey)) {
                            String errInfo = "";
                            if (isSimpleMap) {
                                errInfo = String.format(ResManager.loadKDString("与第[%1$s]行优先级相同且执行顺序重复", "DIDimMemImpAndExpService17", "fi-bcm-business"), rowDataLevelOrderIndexMap.get(indexKey) + 1);
                            } else {
                                errInfo = String.format(ResManager.loadKDString("与第[%1$s]行执行顺序重复", "DIDimMemImpAndExpService20", "fi-bcm-business"), rowDataLevelOrderIndexMap.get(indexKey) + 1);
                            }

                            addErrorMsg(entry.getKey(), rowIndex + 1, errInfo);
                            continue;
                        } else {
                            rowDataLevelOrderIndexMap.put(indexKey, rowIndex);
                        }
                    }
                    checkedDataMap.put(String.valueOf(rowIndex), groupmap);
                }
            }
            if (checkedDataMap.size() > 0) {
                // Here the count added is the number of objects actually saved. Existing records
                // are replaced only when their keys match, never wiped wholesale.
                successCount += saveMembMap(checkedDataMap, schemeId, dimMapping, primaryKeySortList, entry.getKey(), isContainTar, false);
                clearMapJson(dimMapping.getLong("id"));
            }
        }
    }

    @Override
    public List<Object> getErrorMsgs() {
        // Returns the live list, so callers see errors from every import run on this instance.
        return errorMsgCollection;
    }

    @Override
    public List<Object> getErrorMsgs(XSSFSheet sheet) {
        // Matches on sheet name only, across every error recorded so far, including header errors.
        return errorMsgCollection.stream().filter(x -> ((ImportFailData) x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }


    protected List<Object> getErrorMsgs(XSSFSheet sheet, XSSFRow row) {
        // addErrorMsg stores 1-based numbers, so the 0-based POI row number is shifted by one to
        // match.
        return errorMsgCollection.stream().filter(x -> ((ImportFailData) x).getRowNum() == row.getRowNum() + 1 && ((ImportFailData) x).getSheetName().equals(sheet.getSheetName())).collect(Collectors.toList());
    }

    protected List<Object> getErrorMsgs(String sheetName, int rowIndex) {
        // Counterpart for the DTO path, where the sheet name is the mapping number and rowIndex is
        // 0-based.
        return errorMsgCollection.stream().filter(x -> ((ImportFailData) x).getRowNum() == rowIndex + 1 && ((ImportFailData) x).getSheetName().equals(sheetName)).collect(Collectors.toList());
    }

    @Override
    public Integer getSuccessCount() {
        // Holds whatever importData accumulated; it is not reset between calls.
        return successCount;
    }

    //维度映射类型编码
    protected String getDimmappingTypeCode(int type) {
        // Example: type 5 gives "S", so a simple mapping named "Map" gets the sheet name "S|Map";
        // any type other than 4, 5 or 6 gives "O".
        if (type == 4) {
            return "C";
        } else if (type == 5) {
            return "S";
        } else if (type == 6) {
            return "SP";
        } else {
            return "O";
        }
    }


    /**
     * A null row or one whose checked cells all render as empty text counts as empty, so the
     * import skips it.
     */
    protected boolean isEmptyRow(XSSFRow row) {
        if (null == row) return true;
        boolean isEmpty = true;
        // Checks column indexes from 0 up to the row's physical cell count, stopping at the first
        // cell whose text is not empty.
        int maxCol = row.getPhysicalNumberOfCells();
        for (int i = 0; i < maxCol; i++) {
            if (null != row.getCell(i) && StringUtils.isNotEmpty(row.getCell(i).toString())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * Looks up the model by its show number; importData(MembMapImportDTO) treats a null result as
     * an invalid model code.
     */
    public static DynamicObject getModel(String modelNum, String selectFields) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("shownumber", "=", modelNum);
        return BusinessDataServiceHelper.loadSingle("bcm_model", selectFields, qfBuilder.toArray());
    }

    private DynamicObject getScheme(String schemeNumber, Long modelId) {
        QFilter qf = new QFilter("number", "=", schemeNumber);
        qf.and(new QFilter("model", "=", modelId));
        // The scheme must belong to the given model, so a scheme number from another model yields
        // null.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id,number,name,extendstable,singlemetric,textfield,issrc,status", new QFilter[]{qf});
        return scheme;
    }

    /**
     * 保存成员映射数据，需要校验数据库中是否进行数据替换。
     */

    protected int saveMembMap(Map<String, DynamicObject> checkedDataMap, long schemeId, DynamicObject dimMap,
                              List<Long> targetMembSortList, String sheetName, boolean isContainTar, boolean deleteBeforeSave) {
        // Saves the checked rows and returns how many were saved. In replace mode every existing
        // record of the mapping is deleted first; otherwise existing records with the same key are
        // replaced one by one, after a level/order clash check against the database.
        List<DynamicObject> needSaveDatas = new ArrayList<>();
        if (deleteBeforeSave) {
            // Deletes by scheme and mapping before saving, so the database copy is not consulted
            // for duplicates or order clashes in this mode.
            deleteMembMapByDimMapId(dimMap.getLong("id"), schemeId);
            needSaveDatas = checkedDataMap.values().stream().collect(Collectors.toList());
        } else {
            List<Long> deletePkId = new ArrayList<>(16);
            // Existing records of this mapping, with the fields needed to rebuild keys and
            // level/order pairs.
            DynamicObject[] memMapCollection = getMemberMapping(schemeId, dimMap.getLong("id"));
            boolean isContainTarFinal = isContainTar;
            // Maps each existing record's key to its id; when two records share a key, the first
            // loaded (by dseq) is kept. levelOrderIdMap below does the same for "level|order".
            Map<String, Long> memMaps = Arrays.stream(memMapCollection).collect(Collectors.toMap((x) -> {
                return getMemberMapRowKey(x, targetMembSortList, isContainTarFinal);
            }, (x) -> {
                return x.getLong("id");
            }, (v1, v2) -> {
                return v1;
            }));
            //优先级和执行顺序主键检查，值为fid，检查是否是同一个fid的数据
            Map<String, Long> levelOrderIdMap = Arrays.stream(memMapCollection).collect(Collectors.toMap((x) -> {
                return x.getString(levelNumber) + "|" + x.getString(orderNumber);
            }, (v) -> {
                return v.getLong("id");
            }, (v1, v2) -> {
                return v1;
            }));
            for (Map.Entry<String, DynamicObject> rowDataIndex : checkedDataMap.entrySet()) {
                // Built with the same ordering list and isContainTar as the keys of existing
                // records, so matching keys mean the row replaces that record.
                String key = getMemberMapRowKey(rowDataIndex.getValue(), targetMembSortList, isContainTar);
                String levelOrderkey = rowDataIndex.getValue().getString(levelNumber) + "|" + rowDataIndex.getValue().getString(orderNumber);
                Long fid = memMaps.get(key);
                //特殊映射不检查执行顺序
                if (dimMap.getInt("mappedtype") != 6 && levelOrderIdMap.containsKey(levelOrderkey)) {
                    // Example: record 101 holds key K with "1000|3". An imported row with key K
                    // and "1000|3" finds fid 101 and passes. A row with another key and "1000|3"
                    // finds fid null and is rejected.
                    Long repetRowId = levelOrderIdMap.get(levelOrderkey);
                    // A level/order clash with the database is rejected unless the row replaces
                    // the very record that holds that level/order.
                    if (!repetRowId.equals(fid)) {
                        addErrorMsg(sheetName, Integer.parseInt(rowDataIndex.getKey()) + 1, ResManager.loadKDString("相同优先级已有相同执行顺序在数据库存在", "DIMemberMapImportImp5", "fi-bcm-business"));
                        continue;
                    }
                }
                // The matched record is deleted and the new object saved, so a replace creates a
                // new record rather than updating the old one.
                if (null != fid) {
                    deletePkId.add(fid);
                }
                needSaveDatas.add(rowDataIndex.getValue());
            }
            // Deletion runs before the save, so a replaced record's level/order pair is free when
            // the new row is written.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_isgroupmap"), deletePkId.toArray());
        }
        Object[] result = SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_isgroupmap"), needSaveDatas.toArray());
        // The count of saved objects, which importData(MembMapImportDTO) adds to successCount.
        return result.length;
    }

    protected void deleteMembMapByDimMapId(long dimMappingId, long schemeId) {
        String dataSelectField = "id";
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        // Only ids are queried, since the records are deleted without being loaded in full.
        DynamicObjectCollection iddys = QueryServiceHelper.query("bcm_isgroupmap", dataSelectField, new QFilter[]{qf});
        List<Long> ids = iddys.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bcm_isgroupmap"), ids.toArray());
    }

    //根据单元格值写属性
    protected void writeValueByProperty(XSSFCell cell, DynamicObject groupmap, MemMapExportColProperty colProperty) {
        // Level is never read from the sheet; setGroupMapLevel derives it from the first source
        // entry.
        if (colProperty.getNumber().equals(levelNumber))
            return;
        if (colProperty.getNumber().equals(calculateNumber)) {
            String value = "1";
            if (null != cell) {
                // Forcing the string type lets a numeric cell be compared as text; only "-" maps
                // to "-1", and any other value or a missing cell gives "1".
                cell.setCellType(CellType.STRING);
                value = cell.getStringCellValue();
                value = value.equals(sub) ? "-1" : "1";
            }
            groupmap.set(colProperty.getNumber(), value);
        }//权重赋值
        else if (colProperty.getNumber().equals(weightNumber)) {
            double value = defaultWeightValue;
            if (null != cell) {
                cell.setCellType(CellType.NUMERIC);
                value = cell.getNumericCellValue();
                // A missing cell or a zero weight falls back to 1.0; for example, 0 becomes 1.0
                // and 2.5 stays 2.5.
                value = value == 0 ? defaultWeightValue : value;
            }
            groupmap.set(weightNumber, value);
        }//特殊处理执行顺序
        else if (colProperty.getNumber().equals(orderNumber)) {
            // The caller has already rejected a null order cell, so the cell is read directly
            // here.
            cell.setCellType(CellType.NUMERIC);
            // Fractional orders are truncated by the int cast; for example, 3.7 becomes 3.
            int value = (int) cell.getNumericCellValue();
            // Order 0 is reported as an error and the field is left unset; the caller's row check
            // then skips the row.
            if (value == 0) {
                addErrorMsg(cell.getSheet().getSheetName(), cell.getRowIndex() + 1, ResManager.loadKDString("执行顺序不能为0", "DIDimMemImpAndExpService19", "fi-bcm-business"));
                return;
            }
            groupmap.set(orderNumber, value);
        } else if (cell == null) {
            return;
        } else {
            //类型为数字的，按数值写入
            if (colProperty.isNum()) {
                // Columns flagged numeric are read as numbers; all others are read as text.
                cell.setCellType(CellType.NUMERIC);
                groupmap.set(colProperty.getNumber(), cell.getNumericCellValue());
            } else {
                groupmap.set(colProperty.getNumber(), cell.getStringCellValue());
            }
        }
    }


    //特殊处理目标维度编码和名字写的情况
    protected void writeTarValueByProperty(XSSFCell cell, DynamicObjectCollection tarEntrys,
                                           MemMapExportColProperty colProperty, String modelNumber,
                                           boolean isSimpleMap, Map<String, MemMapExportColProperty> colIndexPropertiesMap) {
        // The caller has already handled a null cell, so this converts it to text to read codes
        // typed as numbers too.
        cell.setCellType(CellType.STRING);
        String dimNumber = colProperty.getNumber();
        String memberNumber = cell.getStringCellValue();
        if (StringUtils.isEmpty(memberNumber)) {
            if (isSimpleMap) {
                addErrorMsg(cell.getSheet().getSheetName(), cell.getRowIndex() + 1, String.format(ResManager.loadKDString("无效的维度成员[%1$s]", "DIDimMemImpAndExpService6", "fi-bcm-business"), colProperty.getName()));
            }
            return;
        }
        // A miss returns the NotFoundTreeNode sentinel, which is compared below instead of null.
        IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        if (!IDNumberTreeNode.NotFoundTreeNode.equals(member)) {
            DynamicObject tarEntry = tarEntrys.addNew();
            tarEntry.set("tardimension", colProperty.getDimId());
            tarEntry.set("tarmember", member.getId());
            tarEntry.set("tarmembnumber", member.getNumber());
            tarEntry.set("seq", colProperty.getSeq());
            // Finds the name column of the same dimension, which sits in the same group because
            // colIndexPropertiesMap is keyed per group.
            Optional<String> nameColIndexOpt = colIndexPropertiesMap.entrySet().stream().
                    filter(x -> colProperty.getDimId().equals(x.getValue().getDimId())
                            && x.getValue().isNameCol()).map(x -> x.getKey()).findFirst();
            // With no name column the entry gets no tarmembname at all.
            if (nameColIndexOpt.isPresent()) {
                String nameText = "";
                Integer nameColIndex = Integer.valueOf(nameColIndexOpt.get());
                XSSFCell nameCell = cell.getRow().getCell(nameColIndex);
                if (null != nameCell) {
                    nameCell.setCellType(CellType.STRING);
                    //超过100时截取前49个字符
                    nameText = nameCell.getStringCellValue().length() > 100 ? nameCell.getStringCellValue().substring(0, 49) : nameCell.getStringCellValue();
                }
                // A blank name cell falls back to the model member's name; names longer than 100
                // characters keep their first 49.
                if (StringUtils.isEmpty(nameText)) {
                    nameText = member.getName();
                }
                tarEntry.set("tarmembname", nameText);
            }

        } else {
            // "*" (exact) and IGNORE (any case) are stored literally with no member id or name;
            // any other unknown code is an error for this row.
            if (!"*".equals(memberNumber) && !"IGNORE".equalsIgnoreCase(memberNumber)) {
                addErrorMsg(cell.getSheet().getSheetName(), cell.getRowIndex() + 1, String.format(ResManager.loadKDString("无效的维度成员[%1$s]", "DIDimMemImpAndExpService6", "fi-bcm-business"), colProperty.getName()));
            } else {
                DynamicObject tarEntry = tarEntrys.addNew();
                tarEntry.set("tardimension", colProperty.getDimId());
                tarEntry.set("tarmembnumber", memberNumber);
                tarEntry.set("seq", colProperty.getSeq());
            }
        }
    }

    //特殊处理源维度编码和名字写的情况
    protected void writeSrcValueByProperty(XSSFCell cell, DynamicObjectCollection srcEntrys,
                                           MemMapExportColProperty colProperty, Map<String, MemMapExportColProperty> colIndexPropertiesMap) {
        // An empty source cell is allowed here; an all-empty source is caught later in the row
        // checks.
        if (null == cell) {
            return;
        }
        cell.setCellType(CellType.STRING);
        String memberNumber = cell.getStringCellValue();
        if (StringUtils.isEmpty(memberNumber)) {
            return;
        }
        String nameText = "";
        Optional<String> nameColIndexOpt = colIndexPropertiesMap.entrySet().stream().
                filter(x -> colProperty.getDimId().equals(x.getValue().getDimId())
                        && x.getValue().isNameCol()).map(x -> x.getKey()).findFirst();
        // Source names longer than 50 characters keep their first 49; for example, a 60-character
        // name becomes 49 characters.
        if (nameColIndexOpt.isPresent()) {
            Integer nameColIndex = Integer.valueOf(nameColIndexOpt.get());
            XSSFCell nameCell = cell.getRow().getCell(nameColIndex);
            if (null != nameCell) {
                nameCell.setCellType(CellType.STRING);
                //不超过50
                nameText = nameCell.getStringCellValue().length() > 50 ? nameCell.getStringCellValue().substring(0, 49) : nameCell.getStringCellValue();
            }
        }

        // The scope expression in the cell decides the scope and items; source members are not
        // checked against the model.
        Map<String, Object> analyseResult = analysisScope(memberNumber);
        Collection<String> items = (Collection) analyseResult.get("items");
        // Each non-empty item becomes a separate entry sharing the dimension, scope, name and seq,
        // so "IN(A,B)" adds two entries.
        for (String item : items) {
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(item)) {
                continue;
            }
            DynamicObject srcEntry = srcEntrys.addNew();
            srcEntry.set("srcdimension", colProperty.getDimId());
            srcEntry.set("scope", analyseResult.get("scope"));
            srcEntry.set("srcmembnumber", item);
            srcEntry.set("srcmembname", nameText);
            srcEntry.set("seq", colProperty.getSeq());
        }
    }


    /**
     * 优先级判断如下（按首个源维度成员）：
     * 1、源维度为*，且为简单映射：9000
     * 2、等于Equals：1000
     * 3、包含In：2000
     * 4、范围Between：3000
     * 5、模糊Like：4000
     * 6、不等于Not Equals：5000
     * 7、不包含Not In：6000
     * 8、不在范围Not Between：7000
     * 9、模糊Not Like：8000
     * 10、其他情况都为9000
     */
    protected void setGroupMapLevel(DynamicObject groupMap, boolean isSimpleMap) {
        // Reads the source entries of the unsaved group map, so it must run after the source
        // columns have been written.
        DynamicObjectCollection srcEntrys = groupMap.getDynamicObjectCollection("isgroupsrcmapentry");
        // With no sources the level stays unset; callers already reject such rows before calling.
        if (srcEntrys.size() == 0)
            return;

        DynamicObject firsrSrcEntry = srcEntrys.get(0);
        // Example: a simple mapping whose first source is "*" gets 9000. A non-simple mapping with
        // source "*" parses as EQUALS and gets 1000.
        if (isSimpleMap && "*".equals(firsrSrcEntry.getString("srcmembnumber"))) {
            groupMap.set(levelNumber, 9000);
        } else {
            Integer level = 0;
            // Only the first source entry counts; for example, a first source "BETWEEN(A,Z)" gives
            // scope RANGE and level 3000, whatever the later sources are.
            Integer srcScope = (Integer) firsrSrcEntry.getInt("scope");
            if (srcScope.intValue() == MapScopeEnum.EQUALS.getIndexNum()) {
                //等于Equals：1000
                level = 1000;
            } else if (srcScope.intValue() == MapScopeEnum.INCLUDE.getIndexNum()) {
                //包含In：2000
                level = 2000;
            } else if (srcScope.intValue() == MapScopeEnum.RANGE.getIndexNum()) {
                //范围Between：3000
                level = 3000;
            } else if (srcScope.intValue() == MapScopeEnum.LIKE.getIndexNum()) {
                //模糊Like：4000
                level = 4000;
            } else if (srcScope.intValue() == MapScopeEnum.NOT_EQUALS.getIndexNum()) {
                //不等于Not Equals：5000
                level = 5000;
            } else if (srcScope.intValue() == MapScopeEnum.NOT_INCLUDE.getIndexNum()) {
                //不包含Not In：6000
                level = 6000;
            } else if (srcScope.intValue() == MapScopeEnum.NOT_RANGE.getIndexNum()) {
                //不在范围Not Between：7000
                level = 7000;
            } else if (srcScope.intValue() == MapScopeEnum.NOT_LIKE.getIndexNum()) {
                //模糊Not Like：8000
                level = 8000;
            } else {
                //其他情况都为9000
                level = 9000;
            }
            // Lower levels belong to more specific scopes, from 1000 for equals up to 9000.
            groupMap.set(levelNumber, level);
        }
    }


    protected DynamicObject[] getMemberMapping(Long schemeId, Long dimMappingId) {
        // Loads every field needed to rebuild member keys (entries with dimension, number, scope)
        // and the level/order pair for saveMembMap.
        String dataSelectField = "id,srctype,level,order,weight,computeoprt,isgrouptargmapentry,isgrouptargmapentry.tardimension,"
                + "isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber,isgroupsrcmapentry,isgroupsrcmapentry.seq,"
                + "isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope";
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        // Sorted by dseq, so when two existing records share a key the one loaded first wins in
        // saveMembMap's maps.
        return BusinessDataServiceHelper.load("bcm_isgroupmap", dataSelectField, new QFilter[]{qf}, "dseq asc");
    }


    /**
     * 模板导入,先判断所有字段是否存在
     */
    protected Map<String, MemMapExportColProperty> getImportHeadProperties(XSSFSheet sheet, DynamicObject dimMap) {
        // Keys are 0-based column indexes as strings, values are the expected column properties;
        // an empty map is returned when the group headings are missing.
        Map<String, MemMapExportColProperty> colIndexPropertiesMap = new HashMap<>(16);

        // Row 0 holds the group headings (target system / source system), row 1 the column
        // headings; each is read through its merged region.
        XSSFRow groupRow = sheet.getRow(0);
        XSSFRow headRow = sheet.getRow(1);
        //列数以第二行列头为准
        int maxColNum = headRow.getPhysicalNumberOfCells();
        // Heading text to every column index carrying it; the same heading, such as "Entity成员编码",
        // can appear under both the target and the source group.
        Map<String, List<Integer>> headNameIndexMap = new HashMap<>(16);
        Map<String, List<Integer>> groupNameIndexMap = new HashMap<>(16);

        //遍历所有列，获取每一列的分组名和列头名，合并单元格取其首个单元格
        for (int colIndex = 0; colIndex < maxColNum; colIndex++) {
            // CREATE_NULL_AS_BLANK means a missing group cell is read as blank text instead of
            // null.
            XSSFCell groupCell = groupRow.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
            // For a merged group cell the text sits in the top-left cell of the region, so every
            // column of the region takes that group name.
            CellRangeAddress mergeGroupCellAddress = getMergeRange(sheet, groupCell);
            if (null != mergeGroupCellAddress) {
                groupCell = sheet.getRow(mergeGroupCellAddress.getFirstRow()).getCell(mergeGroupCellAddress.getFirstColumn());
            }
            if (null != groupCell) {
                if (groupNameIndexMap.containsKey(groupCell.getStringCellValue())) {
                    groupNameIndexMap.get(groupCell.getStringCellValue()).add(colIndex);
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    groupNameIndexMap.put(groupCell.getStringCellValue(), indexs);
                }
            }


            // Head cells are fetched without a missing-cell policy, so a missing one is null and
            // adds nothing to the map.
            XSSFCell headCell = headRow.getCell(colIndex);
            CellRangeAddress mergeHeadCellAddress = getMergeRange(sheet, headCell);
            if (null != mergeHeadCellAddress) {
                headCell = sheet.getRow(mergeHeadCellAddress.getFirstRow()).getCell(mergeHeadCellAddress.getFirstColumn());
            }
            if (null != headCell) {
                if (headNameIndexMap.containsKey(headCell.getStringCellValue())) {
                    headNameIndexMap.get(headCell.getStringCellValue()).add(colIndex);
                } else {
                    List<Integer> indexs = new ArrayList<>();
                    indexs.add(colIndex);
                    headNameIndexMap.put(headCell.getStringCellValue(), indexs);
                }
            }
        }

        // Both group names are localized strings that must match the template exactly; if either
        // is absent the template is rejected at row 1.
        List<Integer> tarCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("目标系统", "DIDimMemImpAndExpService2", "fi-bcm-business"));
        List<Integer> srcCellIndexs = groupNameIndexMap.get(ResManager.loadKDString("源系统", "DIDimMemImpAndExpService8", "fi-bcm-business"));
        if (null == tarCellIndexs || null == srcCellIndexs) {
            addErrorMsg(sheet.getSheetName(), 1, ResManager.loadKDString("模板格式错误", "DIMemberMapImportImp1", "fi-bcm-business"));
            return colIndexPropertiesMap;
        }
        // The expected columns come from the mapping definition, not from the sheet; every
        // expected heading missing from the sheet is reported at row 2.
        List<MemMapExportColProperty> headProperties = getColHeadNamePropertyMap(dimMap);
        for (MemMapExportColProperty colProperty : headProperties) {
            if (!headNameIndexMap.containsKey(colProperty.getName())) {
                addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板缺失列头[%1$s]", "DIDimMemImpAndExpService3", "fi-bcm-business"), colProperty.getName()));
                continue;
            }
            List<Integer> indexs = headNameIndexMap.get(colProperty.getName());
            if (colProperty.getFieldType() == 0) {
                // Attribute columns take the first column carrying their heading, whatever group
                // it sits in.
                colIndexPropertiesMap.put(indexs.get(0).toString(), colProperty);
            } else if (colProperty.getFieldType() == 1) {
                // Intersecting with the target group's columns picks the target copy of a heading.
                // Example: "Entity成员编码" at columns 3 and 9 with the target group spanning 2-5
                // resolves to column 3.
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, tarCellIndexs);
                if (intersectIndex.size() == 0) {
                    addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板[目标系统]中缺失列头[%1$s]", "DIDimMemImpAndExpService4", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            } else if (colProperty.getFieldType() == 2) {
                // Same resolution for source columns, using the source group's column indexes.
                Collection<Integer> intersectIndex = CollectionUtils.intersection(indexs, srcCellIndexs);
                if (intersectIndex.size() == 0) {
                    addErrorMsg(sheet.getSheetName(), 2, String.format(ResManager.loadKDString("模板[源系统]中缺失列头[%1$s]", "DIDimMemImpAndExpService5", "fi-bcm-business"), colProperty.getName()));
                    continue;
                }
                colIndexPropertiesMap.put(intersectIndex.toArray()[0].toString(), colProperty);
            }
        }
        return colIndexPropertiesMap;
    }

    /**
     * 获取源信息或者目标信息的行主键
     */
    protected String getMemberMapRowKey(DynamicObject DimMemberMapRow, List<Long> sortIndexList, boolean isContainTar) {
        // The key is a ";"-joined list of entries: targets as "dim|number" when isContainTar, then
        // sources as "dim|number|scope".
        List<String> membSorted = new ArrayList<>(16);
        if (isContainTar) {
            // Targets are ordered by their dimension's position in sortIndexList; a dimension not
            // in the list gets indexOf -1 and sorts first.
            DynamicObjectCollection tarEntrys = DimMemberMapRow.getDynamicObjectCollection("isgrouptargmapentry");
            membSorted = tarEntrys.stream().sorted(((k, y) -> {
                return sortIndexList.indexOf(k.getLong("tardimension.id")) - sortIndexList.indexOf(y.getLong("tardimension.id"));
            })).map(k -> k.getString("tardimension") + "|" + k.getString("tarmembnumber")).collect(Collectors.toList());
        }

        DynamicObjectCollection srcEntrys = DimMemberMapRow.getDynamicObjectCollection("isgroupsrcmapentry");

        // Sources are ordered by dimension position and then by member number, so "IN(B,A)" and
        // "IN(A,B)" produce the same key.
        List<String> srcMembSorted = srcEntrys.stream().sorted(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return sortIndexList.indexOf(o1.getLong("srcdimension")) - sortIndexList.indexOf(o2.getLong("srcdimension"));
                    }
                }.thenComparing(x -> x.getString("srcmembnumber")))
                .map(k -> k.getString("srcdimension") + "|" + k.getString("srcmembnumber") + "|" + k.getString("scope")).collect(Collectors.toList());

        membSorted.addAll(srcMembSorted);
        // Example: source dimension id 7 with items A and B under the same scope s gives
        // "7|A|s;7|B|s".
        return String.join(";", membSorted);
    }


    //计算关系，排序，优先级，目标、源维度
    protected List<MemMapExportColProperty> getColHeadNamePropertyMap(DynamicObject dimMapping) {
        // Builds the column list a sheet for this mapping must contain, in the order the template
        // lays them out.
        List<MemMapExportColProperty> colHeadList = new ArrayList<>(16);

        // Type 4 and type 6 mappings have no level column; type 6 also has no order column.
        int mapType = dimMapping.getInt("mappedtype");
        //维度映射，特殊，组合没有优先级
        if (mapType != 4 && mapType != 6) {
            //不需要导入，由系统根据源成员范围生成
            colHeadList.add(new MemMapExportColProperty(levelNumber, ResManager.loadKDString("优先级", "DIDimMemImpAndExpService9", "fi-bcm-business"), true));
        }
        if (mapType != 6) {
            colHeadList.add(new MemMapExportColProperty(orderNumber, ResManager.loadKDString("执行顺序", "DIDimMemImpAndExpService10", "fi-bcm-business"), true));
        }

        // Each target dimension adds a code column and a name column of field type 1; the name
        // column is flagged so that it is read only as the name of its code column.
        DynamicObjectCollection tars = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        boolean isExistAccountDim = false;

        for (DynamicObject tar : tars) {
            String tarName = tar.getDynamicObject("tagdimension").getString("name");
            String tarNumber = tar.getDynamicObject("tagdimension").getString("number");
            int seq = tar.getInt("seq");
            // An Account target is what brings in the operator and weight columns below.
            if (tarNumber.equals("Account")) {
                isExistAccountDim = true;
            }
            Long tarDimId = tar.getDynamicObject("tagdimension").getLong("id");
            colHeadList.add(new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), tarName), 1, tarDimId, false, seq));
            colHeadList.add(new MemMapExportColProperty(tarNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), tarName), 1, tarDimId, true, seq));
        }
        //科目维度才有计算关系，权重只有处理科目维度的权重,计算关系和权重
        if (isExistAccountDim) {
            // Operator and weight, like level and order, use the shorter constructors and are
            // handled as attribute columns when rows are read.
            colHeadList.add(new MemMapExportColProperty(calculateNumber, ResManager.loadKDString("计算关系", "DIDimMemImpAndExpService13", "fi-bcm-business")));
            colHeadList.add(new MemMapExportColProperty(weightNumber, ResManager.loadKDString("权重", "DIDimMemImpAndExpService14", "fi-bcm-business"), true));
        }

        // Each source dimension adds a code and a name column of field type 2.
        DynamicObjectCollection srcs = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        for (DynamicObject src : srcs) {
            String srcName = src.getDynamicObject("srcdimension").getString("name");
            String srcNumber = src.getDynamicObject("srcdimension").getString("number");
            Long srcDimId = src.getDynamicObject("srcdimension").getLong("id");
            int seq = src.getInt("seq");
            colHeadList.add(new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员编码", "DIDimMemImpAndExpService11", "fi-bcm-business"), srcName), 2, srcDimId, false, seq));
            colHeadList.add(new MemMapExportColProperty(srcNumber, String.format(ResManager.loadKDString("%1$s成员名称", "DIDimMemImpAndExpService12", "fi-bcm-business"), srcName), 2, srcDimId, true, seq));

        }
        return colHeadList;
    }


    /**
     * Returns the first merged region containing the cell, or null when the cell is not merged.
     */
    protected CellRangeAddress getMergeRange(XSSFSheet sheet, XSSFCell cell) {
        Optional<CellRangeAddress> mergeOpt = sheet.getMergedRegions().stream().filter((x) -> {
            return x.getFirstRow() <= cell.getRowIndex() && x.getLastRow() >= cell.getRowIndex() && x.getFirstColumn() <= cell.getColumnIndex() && x.getLastColumn() >= cell.getColumnIndex();
        }).findFirst();
        if (mergeOpt.isPresent()) {
            return mergeOpt.get();
        }
        return null;
    }

    /**
     * Row number conventions: 0 marks a sheet-level error, 1 and 2 the heading rows, and data rows
     * use the 1-based row number.
     */
    protected void addErrorMsg(String sheetName, Integer rowNumber, String msg) {
        errorMsgCollection.add(new ImportFailData(sheetName, rowNumber, msg));
    }

    protected String convertDimMapNameToSheetName(String mapName, int dimMapType) {
        // Example: type 4 with name "Map" gives "C|Map".
        String sheetName = getDimmappingTypeCode(dimMapType) + "|" + mapName;
        // 31 characters is Excel's limit for sheet names, so longer names are cut to match the
        // exported sheet.
        if (sheetName.length() > 31) {
            String trimmedSheetname = sheetName.substring(0, 31);
            return trimmedSheetname;
        }
        return sheetName;
    }

    protected DynamicObject[] getDimMaps(Long schemeId) {
        // Pulls target and source entries with dimension and seq, which the header builder and the
        // DTO sorting read.
        String selectField = "id,name,number,sequence,mappedtype,isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype,isdimmaptargentry.seq,isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype,isdimmapsrcentry.seq";
        QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
        // Only mappings with at least one source entry are loaded, so others can never match a
        // sheet or number.
        qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null)); // 源维度不能为空
        return BusinessDataServiceHelper.load("bcm_isdimmap", selectField, qFilter.toArray());
    }


    /**
     * Parses a source cell into a scope and its member items. Prefixes are compared in upper case,
     * but items keep the original text, so case and inner spaces in items are preserved.
     */
    protected Map<String, Object> analysisScope(Object value) {
        Map<String, Object> result = new HashMap<>();
        // Callers only pass non-empty values; an empty input returns a map without "items".
        if (value == null || StringUtils.isEmpty((String) value)) {
            return result;
        }
        String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();
        // Captures the text after each "(" up to the next ")"; the last match wins. Example:
        // "in(A,B)" gives "A,B", and "IN()" gives "" because the group needs at least one
        // character.
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        Matcher matcher = pattern.matcher((String) value);
        String content = "";
        while (matcher.find()) {
            content = matcher.group();
        }

        // Example: "between(100,199)" upper-cases to "BETWEEN(100,199)" and gives RANGE with items
        // ["100", "199"]. Items are split on commas without trimming, so "IN(A, B)" gives "A" and
        // " B".
        if (str.startsWith("BETWEEN(")) {
            result.put("scope", MapScopeEnum.RANGE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        // "NOTBETWEEN(" does not start with "BETWEEN(", so this test is still reached even though
        // it comes after the BETWEEN check; the same holds for NOTLIKE and NOTIN.
        if (str.startsWith("NOTBETWEEN(")) {
            result.put("scope", MapScopeEnum.NOT_RANGE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        if (str.startsWith("LIKE(")) {
            result.put("scope", MapScopeEnum.LIKE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        if (str.startsWith("NOTLIKE(")) {
            result.put("scope", MapScopeEnum.NOT_LIKE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        if (str.startsWith("IN(")) {
            result.put("scope", MapScopeEnum.INCLUDE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        if (str.startsWith("NOTIN(")) {
            result.put("scope", MapScopeEnum.NOT_INCLUDE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
            return result;
        }
        // NOTEQUALS keeps the whole bracket content as one item, commas included.
        if (str.startsWith("NOTEQUALS(")) {
            result.put("scope", MapScopeEnum.NOT_EQUALS.getIndex());
            result.put("items", Collections.singletonList(content));
            return result;
        } else {
            // Anything without a known prefix, including "*", is an EQUALS scope whose single item
            // is the original, untrimmed value.
            result.put("scope", MapScopeEnum.EQUALS.getIndex());
            result.put("items", Collections.singletonList(value));
            return result;
        }
    }

    /**
     * 清除保存后的json
     */
    protected void clearMapJson(Long dimMapId) {
        // Clears the stored map JSON of this mapping after an import.
        String searchText = "id,dimmapid,type,spreadjson,data";
        QFilter qf = new QFilter("dimmapid", "=", dimMapId);
        DynamicObject[] mapJsonObjs = BusinessDataServiceHelper.load("bcm_ismapjson", searchText, new QFilter[]{qf});
        // With no stored JSON there is nothing to clear.
        if (mapJsonObjs.length == 0) return;
        // Only the first loaded record is cleared, and only its data field is blanked.
        DynamicObject mapJsonObj = mapJsonObjs[0];
        mapJsonObj.set("data", "");
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bcm_ismapjson"), new DynamicObject[]{mapJsonObj});
    }
}
