/*
 * Builds and compares dimension-member strings of the form "Dim|member,Dim|member" that filter
 * documents by scenario, year, period and entity. Form values read from an IDataModel are joined
 * into such strings, and getPageDimFilters adds one string per selected organisation.
 * getSelectOrgs expands those organisations from the page cache's "entitys" JSON and stores the
 * result under "selectentitys", so later calls reuse it. containDimMem and isMatchDimMems treat
 * the strings as sets of "Dim|member" items, getPermIds gathers the user's permitted ids by data
 * type, and getCellAttachmentSource rewrites dimension strings using a per-thread short-number
 * lookup.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DocumentUtils {

    /**
     * Index of the dimension part once a "Dim|member" item is split on the pipe.
     */
    private static final int DIM = 0;
    public static final String ENTITYS = "entitys";
    public static final String SELECT_ENTITYS = "selectentitys";

    /**
     * Loads the current user's permission multimap for the model, keyed by data-type index, and
     * collects the ids of every key whose enum is among permType; with no permType given the
     * result is empty, and ids listed under several matching keys are repeated.
     */
    public static Collection<Long> getPermIds(Long modelId, DataTypeEnum... permType) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_docmodel", String.valueOf(modelId), RequestContext.get().getUserId());
        if (map.size() == 0) {
            return new ArrayList<>();
        }
        Collection<Long> list = new ArrayList<>(12);
        Map<String, Collection<Long>> permMap = map.asMap();
        for (Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
            String index = entry.getKey();
            DataTypeEnum permEnum = DataTypeEnum.getDataTypeEnumByIndex(index);
            if (Arrays.asList(permType).contains(permEnum)) {
                list.addAll(entry.getValue());
            }
        }

        return list;
    }

    /**
     * Fields that are null are skipped; the first three items end with a comma, so a missing
     * entity leaves a trailing comma, e.g. "<scenario>|S1,<year>|Y1,".
     */
    public static StringBuffer getDimFilterBuffer(IDataModel dataModel) {
        StringBuffer dimFilterBuffer = new StringBuffer();
        if (dataModel.getValue("scenario") != null) {
            dimFilterBuffer.append(DimTypesEnum.SCENARIO.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("scenario")).getString("number")).append(",");
        }
        if (dataModel.getValue("year") != null) {
            dimFilterBuffer.append(DimTypesEnum.YEAR.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("year")).getString("number")).append(",");
        }
        if (dataModel.getValue("period") != null) {
            dimFilterBuffer.append(DimTypesEnum.PERIOD.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("period")).getString("number")).append(",");
        }
        if (dataModel.getValue("entity") != null) {
            dimFilterBuffer.append(DimTypesEnum.ENTITY.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("entity")).getString("number"));
        }
        return dimFilterBuffer;
    }

    /**
     * Unlike getDimFilterBuffer, the entity dimension is counted here when the "entitys" field is
     * set, not "entity".
     */
    public static List<String> getFilterDims(IDataModel dataModel) {
        List<String> filterDims = new ArrayList<>(10);
        if (dataModel.getValue("scenario") != null) {
            filterDims.add(DimTypesEnum.SCENARIO.getNumber());
        }
        if (dataModel.getValue("year") != null) {
            filterDims.add(DimTypesEnum.YEAR.getNumber());
        }
        if (dataModel.getValue("period") != null) {
            filterDims.add(DimTypesEnum.PERIOD.getNumber());
        }
        if (dataModel.getValue(ENTITYS) != null) {
            filterDims.add(DimTypesEnum.ENTITY.getNumber());
        }
        return filterDims;
    }

    /**
     * Takes the text before the first pipe of each comma item, e.g. "A|x,B|y" gives [A, B]; an
     * item without a pipe is returned whole.
     */
    public static List<String> getDimsFromDocument(String dims) {
        String[] dim2memArr = dims.split("\\,");
        List<String> filterDims = new ArrayList<>(dim2memArr.length);
        for (String dimmem : dim2memArr) {
            String[] dimAndMem = dimmem.split("\\|");
            filterDims.add(dimAndMem[DIM]);
        }
        return filterDims;
    }

    /**
     * True when every item of dims2Mems appears exactly in dims2Mem, e.g. "A|x,B|y" contains "A|x"
     * but not the reverse; with flag set, any "Entity|" item in dims2Mem forces false. Trailing
     * empty items are dropped by split, so a trailing comma does not matter.
     */
    public static boolean containDimMem(String dims2Mem, String dims2Mems, boolean flag) {
        List<String> dim2mem1 = Arrays.asList(dims2Mem.split("\\,"));
        List<String> dim2mem2 = Arrays.asList(dims2Mems.split("\\,"));
        if (flag && dim2mem1.stream().anyMatch(e -> e.contains("Entity|"))) {
            return false;
        }
        return dim2mem1.containsAll(dim2mem2);
    }

    /**
     * Matches if some entry of dimComs lies inside dims2Mems (under flag), or dims2Mems lies
     * inside it, or dims2Mems uses none of filterDims; that last test ignores the entry, so it
     * makes any non-empty dimComs match, while an empty dimComs never matches.
     */
    public static boolean isMatchDimMems(String dims2Mems, List<String> dimComs, List<String> filterDims, boolean flag) {
        return dimComs.stream().anyMatch(e -> containDimMem(dims2Mems, e, flag) || (containDimMem(e, dims2Mems, false) || Collections.disjoint(getDimsFromDocument(dims2Mems), filterDims)));
    }

    /**
     * Same containment test without the reverse or disjoint checks and with the entity rule off.
     */
    public static boolean isMatchDimMems(String dims2Mems, List<String> dimComs) {
        return dimComs.stream().anyMatch(e -> containDimMem(dims2Mems, e, false));
    }

    /**
     * Returns nothing when scenario, year and period are all empty, without touching the
     * organisation cache. Otherwise the comma-ended prefix gets one entity item per organisation,
     * e.g. prefix "S|s1," with orgs {o1, o2} gives "S|s1,<entity>|o1" and "S|s1,<entity>|o2"; with
     * no orgs the bare prefix is the single entry.
     */
    public static List<String> getPageDimFilters(IPageCache pageCache, long modelId, IDataModel dataModel) {
        List<String> dimComs = new ArrayList<>(16);
        StringBuilder dimFilterBuffer = new StringBuilder();
        if (dataModel.getValue("scenario") != null) {
            dimFilterBuffer.append(DimTypesEnum.SCENARIO.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("scenario")).getString("number")).append(",");
        }
        if (dataModel.getValue("year") != null) {
            dimFilterBuffer.append(DimTypesEnum.YEAR.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("year")).getString("number")).append(",");
        }
        if (dataModel.getValue("period") != null) {
            dimFilterBuffer.append(DimTypesEnum.PERIOD.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("period")).getString("number")).append(",");
        }
        if (dimFilterBuffer.length() == 0) {
            return dimComs;
        }
        // May fill the "selectentitys" cache entry as a side effect.
        Set<String> selectOrgs = DocumentUtils.getSelectOrgs(pageCache, modelId);

        if (selectOrgs.isEmpty()) {
            dimComs.add(dimFilterBuffer.toString());
        } else {
            selectOrgs.forEach(orgNum -> {
                StringBuilder str = new StringBuilder(dimFilterBuffer);
                str.append(DimTypesEnum.ENTITY.getNumber()).append("|").append(orgNum);
                dimComs.add(str.toString());
            });
        }
        return dimComs;
    }

    public static Set<String> getSelectOrgs(IPageCache pageCache, long modelId) {
        Set<String> orgs = new HashSet<>(16);
        // A stored set wins even if "entitys" has changed since it was computed.
        if (pageCache.get(SELECT_ENTITYS) != null) {
            return (Set<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(SELECT_ENTITYS));
        }

        if (pageCache.get(ENTITYS) != null) {
            // Each entry carries "id", "number", "scope" and optionally "pid", read as strings.
            List<Map<String, String>> membColl = SerializationUtils.fromJsonString(pageCache.get(ENTITYS), List.class);
            membColl.forEach(result -> {
                boolean isCustom = false;
                String number = result.get("number");
                // A non-empty pid marks a custom member, and its number "x:y" is cut to "y";
                // numbers that do not split into exactly two parts are kept as they are.
                if (result.get("pid") != null && StringUtils.isNotEmpty(result.get("pid"))) {
                    isCustom = true;
                    String[] split = number.split(":");
                    if (split.length == 2) {
                        number = split[1];
                    }
                }

                //根据层级查询组织
                MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree",
                        Long.valueOf(Long.parseLong(result.get("id"))), number, Integer.parseInt(result.get("scope")), isCustom, Long.valueOf(modelId));
                // Every member matched in the range adds its number; the set drops duplicates
                // across entries.
                membRangeItem.matchItems(c -> {
                    orgs.add(c.getNumber());
                });
            });
            // Even an empty set is stored, so later calls return it from the cache; when "entitys"
            // is absent nothing is stored and an empty set is returned.
            pageCache.put(SELECT_ENTITYS, ObjectSerialUtil.toByteSerialized(orgs));
        }
        return orgs;
    }

    /**
     * Input that is empty or lacks a comma or a pipe comes back unchanged. Otherwise each item is
     * cut at its first pipe and rewritten as "shortnumber.member", items whose dimension has no
     * short number are dropped, and member "none" becomes short number plus "None"; e.g.
     * "D1|m1,D2|none" with D1→a, D2→b gives "a.m1,b.bNone".
     */
    public static String getCellAttachmentSource(String dimensionstr, long modelId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(dimensionstr) || !dimensionstr.contains(",") || !dimensionstr.contains("|")) {
            return dimensionstr;
        }
        String[] split = dimensionstr.split(",");
        List<String> dims = Arrays.asList(split);
        Map<String, String> number2shortNum = getNumber2shortNum(modelId);
        List<String> transformDim2Num = new ArrayList<>(dims.size());
        dims.forEach(p -> {
            int first = p.indexOf("|");
            String dim = p.substring(0, first);
            String member = p.substring(first + 1);
            String shortNum = number2shortNum.get(dim);
            if (shortNum != null) {
                if ("none".equals(member))
                    member = shortNum + "None";
                transformDim2Num.add(String.join(".", shortNum, member));
            }
        });
        return String.join(",", transformDim2Num);
    }

    /**
     * Cached per thread and model; keys are the dimension's fieldmapped value when non-empty, else
     * its number, read in dseq order so a later duplicate key overwrites an earlier one.
     */
    private static Map<String, String> getNumber2shortNum(long modelId) {
        return ThreadCache.get("getNumber2shortNum_" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
            Map<String, String> number2shortNum = new HashMap<>(16);
            QueryServiceHelper.query("bcm_dimension", "number,dseq,fieldmapped,shortnumber", new QFilter[]{filter}, "dseq").forEach(e -> {
                String number = e.getString("number");
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(e.getString("fieldmapped"))) {
                    number = e.getString("fieldmapped");
                }
                number2shortNum.put(number, e.getString("shortnumber"));
            });
            return number2shortNum;
        });
    }
}
