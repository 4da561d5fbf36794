/*
 * Parses validation-rule range text shaped like "Dimension:member;member;NextDimension:member" and
 * resolves each named member within the model given to the constructor. cutDimStr collects the
 * members into a map keyed by dimension id, and cutDimStr2MemList turns the same members into flat
 * records. Both walk the text recursively: each call handles one dimension, then passes the rest
 * of the text on, with the next dimension's name joined back on. getDimFromName and
 * handleDimMenber read dimensions and members through ThreadCache, with keys built from the model
 * id.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 *
 * 描述: 导入导出共用方法
 *
 */
public class ImportExportUtils {
    /**
     * The model whose dimensions and members are searched; it appears in every cache key and query
     * filter.
     */
    private Long modelId = 0L;

    /**
     * ImportExportUtils构造方法
     * @param modelId 模型id
     */
    public ImportExportUtils(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * 解析校验规则范围
     *
     * @param rangetxt 范围文本
     * @param dimMap
     *            维度id:范围成员数据集（成员id:属性）
     */
    public void cutDimStr(String rangetxt, Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        if (rangetxt == null) {
            return;
        }
        // Text without a colon names no dimension and adds nothing.
        int indexOf = rangetxt.indexOf(':');
        if (indexOf == -1) {
            return;
        }
        String dimName = rangetxt.substring(0, indexOf);// 维度名称
        // Only the part of the label before its first semicolon is looked up, so a leading unknown
        // label followed by ';' fails the lookup and is skipped below.
        String[] dimNameArray = dimName.split(";");
        DynamicObject dimDy = getDimFromName(dimNameArray[0].trim());
        // The recursion here handles the rest of the text, and this call then returns, so the
        // unknown segment adds nothing itself.
        if (dimDy == null) {
            // 用户自定义属性
            int cutIndex = rangetxt.indexOf(';');
            if (cutIndex == -1) {
                return;
            }
            // A leading ';' is dropped on its own; cutting at index 0 would hand the recursive
            // call the same text again.
            if (cutIndex == 0) {
                cutIndex += 1;
            }
            rangetxt = rangetxt.substring(cutIndex, rangetxt.length());
            if (rangetxt.length() <= 1) {
                return;
            }
            cutDimStr(rangetxt, dimMap);
            return;
        }
        // Keeps only the text after the dimension label; a remainder of one character or less
        // holds no member and ends parsing.
        rangetxt = rangetxt.substring(indexOf + 1, rangetxt.length());
        if (rangetxt.length() <= 1) {
            return;
        }
        // 下面判断用户自定义属性
        boolean customPorp = false;
        // A further colon means another dimension follows. customPorp becomes true when no ';'
        // comes before that colon, and in that case nothing is added for this dimension and
        // parsing stops.
        int nextIndex = rangetxt.indexOf(':');
        String start;
        if (nextIndex != -1) {
            start = rangetxt.substring(0, nextIndex);
            int customIndex = start.indexOf(';');
            if (customIndex == -1) {
                customPorp = true;
            }
        }else{
            start = rangetxt;
        } // 尝试分号是否分割
        boolean hasNext = false;
        if (nextIndex == -1 || !customPorp) {
            if (nextIndex != -1) {// 较长的记录,则递归到下一次
                hasNext = true;
                String dimMemberStr = start;
                // The last piece of start is the next dimension's name; for example, "A;B;Account"
                // from "A;B;Account:X". handleDimMenber gets hasNext true and leaves that piece
                // out.
                String[] split = dimMemberStr.split(";");
                // When start splits into a single piece, the text after that piece is parsed as a
                // further range before this dimension is recorded.
                if (split.length == 1) {// 无分号，则取当前
                    String[] split2 = rangetxt.split(";");
                    String userProp = split2[0];
                    int userPropIndex = rangetxt.indexOf(userProp);
                    String substring = rangetxt.substring(userPropIndex + userProp.length(), rangetxt.length());
                    if (substring.length() <= 1) {
                        return;
                    }
                    cutDimStr(substring, dimMap);
                }
                if (dimDy != null) {
                    Map<Long, Map<String, Object>> map = handleDimMenber(split, dimDy, hasNext, false);
                    // put replaces any entry already stored for this dimension id.
                    dimMap.put(dimDy.getLong("id"), map);
                    String nextDimName = split[split.length - 1];// 当前最后一个的下一个就是后续的数据
                    // Rebuilds "Account:X" from the saved name and the text from the colon onward,
                    // then recurses for the next dimension.
                    nextDimName += rangetxt.substring(nextIndex, rangetxt.length());
                    cutDimStr(nextDimName, dimMap);
                }
            } else {
                if (dimDy != null) {
                    // This is the last dimension in the text, so every ';' piece is a member and
                    // none is dropped.
                    String[] split = rangetxt.split(";");
                    Map<Long, Map<String, Object>> map = handleDimMenber(split, dimDy, hasNext, false);
                    dimMap.put(dimDy.getLong("id"), map);
                }
            }

        }
    }
    /**
     * 组织维度 解析校验规则范围转成模型表
     *
     * @param rangetxt 范围文本
     * @param chkMemList
     *            范围成员记录列表
     */
    public void cutDimStr2MemList(String rangetxt, List<Map<String, Object>> chkMemList) {
        if (rangetxt == null) {
            return;
        }
        int indexOf = rangetxt.indexOf(':');
        if (indexOf == -1) {
            return;
        }
        String dimName = rangetxt.substring(0, indexOf);// 维度名称
        String[] dimNameArray = dimName.split(";");
        // The parsing follows cutDimStr step for step; only the output differs, since each
        // resolved member becomes a record instead of a map entry.
        DynamicObject dimDy = getDimFromName(dimNameArray[0].trim());
        if (dimDy == null) {
            // 用户自定义属性
            int cutIndex = rangetxt.indexOf(';');
            if (cutIndex == -1) {
                return;
            }
            // Same guard as in cutDimStr: a leading ';' is dropped alone so the recursive call
            // always gets shorter text.
            if (cutIndex == 0) {
                cutIndex += 1;
            }
            rangetxt = rangetxt.substring(cutIndex, rangetxt.length());
            if (rangetxt.length() <= 1) {
                return;
            }
            cutDimStr2MemList(rangetxt, chkMemList);
            return;
        }
        rangetxt = rangetxt.substring(indexOf + 1, rangetxt.length());
        if (rangetxt.length() <= 1) {
            return;
        }
        // 下面判断用户自定义属性
        boolean customPorp = false;
        int nextIndex = rangetxt.indexOf(':');
        String start;
        if (nextIndex != -1) {
            start = rangetxt.substring(0, nextIndex);
            int customIndex = start.indexOf(';');
            if (customIndex == -1) {
                customPorp = true;
            }
        }else{
            start = rangetxt;
        } // 尝试分号是否分割
        boolean hasNext = false;
        if (nextIndex == -1 || !customPorp) {
            if (nextIndex != -1) {// 较长的记录,则递归到下一次
                hasNext = true;
                String dimMemberStr = start;
                String[] split = dimMemberStr.split(";");
                if (split.length == 1) {// 无分号，则取当前
                    String[] split2 = rangetxt.split(";");
                    String userProp = split2[0];
                    int userPropIndex = rangetxt.indexOf(userProp);
                    String substring = rangetxt.substring(userPropIndex + userProp.length(), rangetxt.length());
                    if (substring.length() <= 1) {
                        return;
                    }
                    cutDimStr2MemList(substring, chkMemList);
                }
                if (dimDy != null) {
                    Map<Long, Map<String, Object>> map = handleDimMenber(split, dimDy, hasNext, false);
                    // One record per member, holding the dimension id, the member id, the range
                    // code from handleDimMenber under membbound, and limittype.
                    Iterator<Entry<Long, Map<String, Object>>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<Long, Map<String, Object>> next = iterator.next();
                        Map<String, Object> chkMemEntry = new HashMap<String, Object>(16);
                        chkMemEntry.put("dimension", dimDy.get("id"));
                        chkMemEntry.put("memberid", next.getKey());
                        chkMemEntry.put("membbound", next.getValue().get("id"));
                        // limittype is 2 only when the whole trimmed label before the colon equals
                        // the exception organization scope label; otherwise it is 1. This compares
                        // the whole label, not just the first ';' piece that the dimension lookup
                        // uses.
                        if (ResManager.loadKDString("例外组织范围","ImportExportUtils_2", "fi-bcm-common", new Object[0]).equals(dimName.trim())) {
                            chkMemEntry.put("limittype", "2");
                        } else {
                            chkMemEntry.put("limittype", "1");
                        }
                        chkMemList.add(chkMemEntry);
                    }
                    String nextDimName = split[split.length - 1];// 当前最后一个的下一个就是后续的数据
                    nextDimName += rangetxt.substring(nextIndex, rangetxt.length());
                    cutDimStr2MemList(nextDimName, chkMemList);
                }
            } else {
                if (dimDy != null) {
                    String[] split = rangetxt.split(";");
                    // Records are appended to the list, so a dimension named twice adds more rows
                    // rather than replacing the earlier ones.
                    Map<Long, Map<String, Object>> map = handleDimMenber(split, dimDy, hasNext, false);
                    Iterator<Entry<Long, Map<String, Object>>> iterator = map.entrySet().iterator();
                    while(iterator.hasNext()) {
                        Entry<Long, Map<String, Object>> next = iterator.next();
                        Map<String, Object> chkMemEntry = new HashMap<String, Object>(16);
                        chkMemEntry.put("dimension", dimDy.get("id"));
                        chkMemEntry.put("memberid", next.getKey());
                        chkMemEntry.put("membbound", next.getValue().get("id"));
                        if (ResManager.loadKDString("例外组织范围","ImportExportUtils_2", "fi-bcm-common", new Object[0]).equals(dimName.trim())) {
                            chkMemEntry.put("limittype", "2");
                        } else {
                            chkMemEntry.put("limittype", "1");
                        }
                        chkMemList.add(chkMemEntry);
                    }
                }
            }

        }
    }

    /**
     * The organization applicable-scope and exception-scope labels are both mapped to the
     * organization dimension's name; any other name is searched as given.
     */
    private DynamicObject getDimFromName(String dimName) {
        if (ResManager.loadKDString("组织适用范围","ImportExportUtils_0", "fi-bcm-common", new Object[0]).equals(dimName)) {
            dimName = ResManager.loadKDString("组织","ImportExportUtils_1", "fi-bcm-common", new Object[0]);
        } else if (ResManager.loadKDString("例外组织范围","ImportExportUtils_2", "fi-bcm-common", new Object[0]).equals(dimName)) {
            dimName = ResManager.loadKDString("组织","ImportExportUtils_1", "fi-bcm-common", new Object[0]);
        }
        String finalDimName = dimName;
        // All dimensions of the model are read by one query into ThreadCache, under a key made
        // from modelId; lookups then filter that collection in memory.
        DynamicObjectCollection dys = ThreadCache.get("getDimFromName_" + modelId,
            () -> {
                QFilter m = new QFilter("model", "=", modelId);
                return QueryServiceHelper.query("bcm_dimension", "id,number,membermodel,name",
                    new QFilter[] {m});
            });
        // Returns the first dimension whose name matches exactly, or null; the callers treat null
        // as a custom label and skip it.
        return dys.stream().filter(e -> finalDimName.equals(e.getString("name"))).findFirst().orElse(null);
    }


    /**
     * Resolves each ';' piece to a member of dimDy and returns a map from member id to that
     * member's properties. With hasNext, the last piece is left out because it names the next
     * dimension.
     */
    private Map<Long, Map<String, Object>> handleDimMenber(String[] split, DynamicObject dimDy, boolean hasNext ,boolean getnumber) {
        Map<Long, Map<String, Object>> map = new HashMap<>(16);
        int size = split.length;
        if (hasNext) {
            --size;// 最后一段是下一个维度的名称
        }
        for (int i = 0; i < size; i++) {
            String string = split[i];
            int index = 0;
            // 10 is the code for a plain member with no range suffix; a suffix found below
            // replaces it with the code given in the comments.
            int membbound = 10;
            // A suffix counts only when it is found after at least one character (index > 0), so
            // the member name before it is never empty. The first matching suffix in this order
            // wins.
            if ((index = string.lastIndexOf(
                ResManager.loadKDString("的直接下级不含自己","ImportExportUtils_3", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 20;// 直接下级不含自己
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的直接下级含自己","ImportExportUtils_4", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 30;// 直接下级含自己
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的所有下级不含自己","ImportExportUtils_5", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 40;// 所有下级不含自己
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的所有下级含自己","ImportExportUtils_6", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 50;// 所有下级含自己
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的所有平级不含自己","ImportExportUtils_7", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 60;// 所有平级不含自己
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的所有平级含自己","ImportExportUtils_8", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 70;// 所有平级含自己
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的所有_仅明细成员","ImportExportUtils_9", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 90;// 所有_仅明细成员
            } else if ((index =  string.lastIndexOf(ResManager.loadKDString("的所有_仅非明细成员","ImportExportUtils_10", "fi-bcm-common", new Object[0]))) > 0) {
                membbound = 110;// 所有_仅非明细成员
            }

            String name = "";
            if (membbound == 10) {
                name = string;
            } else {
                // A piece ending in the all-descendants-including-self suffix gets code 50, and
                // the text before the suffix becomes the member name.
                name = string.substring(0, index);
            }
            long id = dimDy.getLong("id");
            String membermodel = dimDy.getString("membermodel");
            String finalName = name;
            // Looks up the member by exact name within the model and dimension, in the table named
            // by the dimension's membermodel, leaving out shared-storage members. The result is
            // held in ThreadCache under a key built from modelId, the dimension id and the name.
            DynamicObject dy = ThreadCache.get(modelId + id + name, () -> {
                QFilter q = new QFilter("name", "=", finalName);
                QFilter mq = new QFilter("model", "=", modelId);
                QFilter dim = new QFilter("dimension", "=", id);
                QFilter storageFilter = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
                return QueryServiceHelper.queryOne(membermodel, "id,number", new QFilter[] {q, mq, dim, storageFilter});
            });
            Map<String, Object> propertyMap = new HashMap<>(16);
            // An unknown member name stops the whole parse with a KDBizException that names it.
            if (dy == null) {
                throw new KDBizException(name + ResManager.loadResFormat(ResManager.loadKDString("维度成员不存在","ImportExportUtils_11", "fi-bcm-common", new Object[0]),
                    "CheckUpImportPlugin_43", "fi-bcm-formplugin"));
            }
            // cutDimStr and cutDimStr2MemList both pass false, so their entries hold the range
            // code under id, plus number and name. With true, only the member number is stored,
            // under id.
            if (getnumber ) {
                propertyMap.put("id", dy.getString("number"));
                map.put(dy.getLong("id"), propertyMap);
            } else {
                propertyMap.put("id", membbound);
                propertyMap.put("number", dy.getString("number"));
                propertyMap.put("name", name);
                // Entries are keyed by member id, so a member listed twice keeps the range code of
                // its last piece.
                map.put(dy.getLong("id"), propertyMap);
            }
        }
        return map;
    }
}
