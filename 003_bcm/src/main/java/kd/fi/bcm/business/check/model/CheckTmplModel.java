/*
 * Builds an in-memory view of one check template from a list of DynamicObject rows that share the
 * same template header. The constructor does all the work, so the object is fully built when
 * construction returns. The header fields come from the first row only. Each row becomes a map
 * holding the preset dimension values, detail lists for every mapped preset dimension field, a
 * "di" marker and two composite keys ("dim" and "elimdim"). After all rows are read, a final pass
 * may mark one extra row's "di" when exactly one row had diffitem set. A null or empty row list
 * leaves every field, including entries, null.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailModel;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ElimTypeEnum;

public class CheckTmplModel {
    /**
     * Map keys under which each entry stores the composite strings built by getDim and getElimDim.
     */
    private final static String key_dim = "dim";
    private final static String key_elimdim = "elimdim";

    private String number;

    private Long id;

    private String name;

    private BigDecimal diffLimit;

    private int diffMode;

    private int elimType;

    /**
     * One map per source row, in row order; null until initEntries runs.
     */
    private List<Map<String, Object>> entries;

    public CheckTmplModel() {

    }

    /**
     * The header is read only from dos.get(0), so every row is expected to carry the same
     * template.* values; a null or empty list skips both init steps.
     */
    public CheckTmplModel(List<String> userDefineDims, List<DynamicObject> dos, Map<String, String> fieldMapped) {
        if (dos != null && dos.size() > 0) {
            initHead(dos.get(0));
            initEntries(userDefineDims, dos, fieldMapped);
        }
    }

    private void initHead(DynamicObject dynaObj) {
        this.id = dynaObj.getLong("template.id");
        this.diffMode = dynaObj.getInt("template.diffmode");
        // When the elimination type is null or an empty string, it defaults to the EICA value, so
        // getInt is only called on a non-blank value.
        this.elimType = dynaObj.get("template.elimtype") == null || StringUtils.isEmpty(dynaObj.get("template.elimtype").toString()) ? ElimTypeEnum.EICA.getValue() : dynaObj.getInt("template.elimtype");
        this.number = dynaObj.getString("template.number");
        this.name = dynaObj.getString("template.name");

    }

    private void initEntries(List<String> userDefineDims, List<DynamicObject> dynaObjs, Map<String, String> fieldMapped) {
        entries = new ArrayList<>(dynaObjs.size());
        CheckTmplDetailModel checkTmplDetailModel = null;
        // The detail model is built once from the set of all rows' tmplentryid values and only
        // when fieldMapped is non-empty. Later per-row lookups use it, so it stays null when
        // nothing is mapped.
        if (fieldMapped.size() > 0) {
            Set<Long> entryIds = dynaObjs.stream().map(entryObj -> entryObj.getLong("tmplentryid")).collect(Collectors.toSet());
            checkTmplDetailModel = new CheckTmplDetailModel(entryIds);
        }
        int diCount = 0, dc = 0;
        for (DynamicObject e : dynaObjs) {

            Map<String, Object> entry = new HashMap<>(16);
            // Only non-null values are copied, so a missing value leaves its key absent instead of
            // mapping it to null.
            setExistValue2Map(entry, e, "accountid");
            setExistValue2Map(entry, e, PresetConstant.ACCOUNT_DIM);
            setExistValue2Map(entry, e, "companyid");
            setExistValue2Map(entry, e, PresetConstant.INTERNALCOMPANY_DIM);
            setExistValue2Map(entry, e, "changetypeid");
            setExistValue2Map(entry, e, PresetConstant.CHANGETYPE_DIM);
            setExistValue2Map(entry, e, "multigaapid");
            setExistValue2Map(entry, e, PresetConstant.RULE_DIM);
            setExistValue2Map(entry, e, "datasortid");
            setExistValue2Map(entry, e, PresetConstant.DATASORT_DIM);
            setExistValue2Map(entry, e, "diffitem");
            setExistValue2Map(entry, e, "dc");
            if (fieldMapped.size() > 0) {
                // The lookup uses the preset field name, but the result is stored under the mapped
                // name, and the elimination list under "elim" plus that mapped name.
                for (String field : CheckConstant.PRESET_DIMFIELDS) {
                    String fieldValue = fieldMapped.get(field);
                    if (null != fieldValue) {
                        Long entryId = e.getLong("tmplentryid");
                        List<CheckTmplEntryDetail> result = null;
                        if (checkTmplDetailModel != null) {
                            result = checkTmplDetailModel.getDetailByEntryAndDimKey(entryId, field, false);
                        }
                        if (result != null) {
                            entry.put(fieldValue, result);
                        }
                        if (checkTmplDetailModel != null) {
                            List<CheckTmplEntryDetail> elimResult = checkTmplDetailModel.getDetailByEntryAndDimKey(entryId, "elim" + field, true);
                            if (result != null) {
                                entry.put("elim" + fieldValue, elimResult);
                            }
                        }
                    }
                }
            }
            // The counter records how many rows are diffitem rows. dc keeps the value from the
            // last such row, which is the only one when the counter ends at 1.
            if (e.getBoolean("diffitem")) {
                entry.put("di", "1");
                diCount++;
                dc = e.getInt("dc");
            } else {
                entry.put("di", "0");
            }
            // The composite keys are built only after every value, including the detail lists
            // above, is in the map, so they see the row's final contents.
            entry.put(key_dim, getDim(entry, userDefineDims));
            entry.put(key_elimdim, getElimDim(entry, userDefineDims));
            entries.add(entry);
        }
        // Worked example: rows A(diffitem, dc=1), B(dc=1), C(dc=-1) give diCount=1 and dc=1. A is
        // skipped because its "di" is 1, B is skipped because its dc is equal, and C is set to 1.
        // The return stops there, so at most one extra row is marked. The stored Integer 1 and the
        // String "1" both read the same through parseInt(toString()).
        if (diCount == 1) {
            for (Map<String, Object> entry : entries) {
                if (Integer.parseInt(entry.get("dc").toString()) != dc && Integer.parseInt(entry.get("di").toString()) == 0) {
                    entry.put("di", 1);
                    return;
                }
            }
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getDiffLimit() {
        return diffLimit;
    }

    public void setDiffLimit(BigDecimal diffLimit) {
        this.diffLimit = diffLimit;
    }

    public int getDiffMode() {
        return diffMode;
    }

    public String getNumber() {
        return number;
    }


    /**
     * Returns the internal list itself, so changes made by callers show up in this model.
     */
    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    public String getName() {
        return name;
    }


    public void setDiffMode(int diffMode) {
        this.diffMode = diffMode;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEntries(List<Map<String, Object>> entries) {
        this.entries = entries;
    }

    @Override
    public String toString() {
        return "elimType:" + elimType + "," + "id:" + id + ",number:" + number + ",name:" + name + ",diffMode:" + diffMode + "entries:" + entries;
    }

    /**
     * 如果Dynamic对象中存在key，且value不为空的话，值放入到map中
     */
    private void setExistValue2Map(Map<String, Object> entry, DynamicObject e, String key) {
        Object o = e.get(key);
        if (o != null) {
            entry.put(key, o);
        }
    }

    /**
     * 根据Map，返回“科目@交易类型@自定义维度”这样形式的字符串
     */
    private String getDim(Map<String, Object> entry, List<String> userDefineDims) {
        // Worked example: account "1001", change type "CF01" and userDefineDims ["x"] with no "x"
        // key give "1001@CF01@null", because StringBuilder appends a null value as "null".
        StringBuilder dimStr = new StringBuilder();
        dimStr.append(entry.get(PresetConstant.ACCOUNT_DIM));
        dimStr.append('@');
        dimStr.append(entry.get(PresetConstant.CHANGETYPE_DIM));
        for (String dim : userDefineDims) {
            dimStr.append('@');
            dimStr.append(entry.get(dim));
        }
        return dimStr.toString();
    }

    /**
     * Uses the same account and change type prefix as getDim, but each user-defined part is read
     * from the "elim"-prefixed key that initEntries filled.
     */
    private Object getElimDim(Map<String, Object> entry, List<String> userDefineDims) {
        StringBuilder dimStr = new StringBuilder();
        dimStr.append(entry.get(PresetConstant.ACCOUNT_DIM));
        dimStr.append('@');
        dimStr.append(entry.get(PresetConstant.CHANGETYPE_DIM));
        for (String dim : userDefineDims) {
            dimStr.append('@');
            dimStr.append(entry.get("elim" + dim));
        }
        return dimStr.toString();
    }
}
