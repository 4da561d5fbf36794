/*
 * Guards cut and paste of members in the extension dimension tree. Each check returns an empty
 * string when the move is allowed and a localized failure message otherwise. Members are looked up
 * by id in the entity held in entityid. A cut is allowed only for non-shared field members. A
 * paste is accepted only into a business group, and only if the pasted members do not share that
 * parent or a number with its children, are not referenced by an extension model, and hold no
 * data.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 扩展维度编辑页面按钮权限
 */
public class ExtendsAction extends DimemberBaseAction {

    public ExtendsAction(String id, String dimensionNumber, String entityName, String actionId, String modelid, long schemeId) {
        // The scheme id is not stored, so this builds the same object as the five-argument form.
        this(id, dimensionNumber, entityName, actionId, modelid);
    }

    public ExtendsAction(String id, String dimensionNumber, String entityName, String actionId, String modelid) {
        // Fields are set directly after the no-argument parent constructor. entityName becomes
        // entityid, the entity that every query in this class reads.
        super();
        this.id = id;
        this.dimensionNumber = dimensionNumber;
        this.entityid = entityName;
        this.actionId = actionId;
        this.modelid = modelid;
    }

    public String checkCutOperation(Long memberId) {
        String selectFields = "storagetype,level";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dcs = QueryServiceHelper.queryOne(entityid, selectFields,
                filters);
        // A member id with no row passes the check and yields an empty string.
        if (dcs != null) {
            int storagetype = dcs.getInt("storagetype");
            int level = dcs.getInt("level");

            // Level is checked before storage type, so a shared member at another level gets the
            // non-field message.
            if (level != 3) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：非字段成员不可剪切。", "ExtDimEditPlugin_61", "fi-bcm-formplugin");
            }
            if (storagetype == 3) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切共享成员。", "DimemberBaseAction_9", "fi-bcm-formplugin");
            }

        }
        return "";
    }

    @Override
    public String checkPasteOperation(Long memberId, String[] pks) {
        String selectFields = "number,level,model,model.shownumber,grouptype";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dcs = QueryServiceHelper.queryOne(entityid, selectFields,
                filters);

        // pks are the ids of the members being pasted, and each must parse as a long or
        // Long.valueOf throws.
        List<Long> ids = Arrays.stream(pks).map(x -> Long.valueOf(x)).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", ids);
        DynamicObjectCollection dyTrees = QueryServiceHelper.query(entityid, "parent,number", new QFilter[]{qf});

        // The source parent comes from the first pasted row only, so pks must be non-empty. It is
        // passed to the data check below.
        QFilter qfp = new QFilter("id", "=", dyTrees.get(0).getLong("parent"));
        DynamicObject sourcePar = QueryServiceHelper.queryOne(entityid, selectFields,
                new QFilter[]{qfp});

        if (dcs != null) {
            long level = dcs.getInt("level");
            dcs.getLong("model");
            String modelNumber = dcs.getString("model.shownumber");

            // memberId is the paste target. As the messages state, level 2 is a business group,
            // level 1 is the root group, and any other level is a field member.
            if (level == 2) {
                // For example, pasting members whose parent is already the target returns the
                // same-group message before any further check runs.
                if (dyTrees.stream().anyMatch(x -> memberId.longValue() == x.getLong("parent"))) {
                    return ResManager.loadKDString("成员粘贴失败。失败原因如下：不能粘贴到同业务分组下。", "ExtDimEditPlugin_63", "fi-bcm-formplugin");
                }

                List<String> number = dyTrees.stream().map(x -> x.getString("number")).collect(Collectors.toList());
                QFilter qf1 = new QFilter("number", "in", number);
                QFilter qf2 = new QFilter("parent", "=", memberId);
                // Rejects the paste when any pasted number already exists among the target's
                // direct children.
                boolean hasNumber = QueryServiceHelper.exists(entityid, new QFilter[]{qf1, qf2});
                if (hasNumber) {
                    return ResManager.loadKDString("成员粘贴失败。失败原因如下：该业务分组下有相同编码的字段成员。", "ExtDimEditPlugin_68", "fi-bcm-formplugin");
                }

                List<Long> pkIds = Arrays.asList(pks).stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());
                if (ExtDataServiceHelper.isExistQuoteOfExtModel(pkIds)) {
                    return ResManager.loadKDString("成员剪切失败。失败原因如下：该成员已被拓展模型引用。", "ExtDimEditPlugin_203", "fi-bcm-formplugin");
                }
                //如果选择的字段成员有数据，不可剪切
                if (ExtDataServiceHelper.isExistDataOfExt(modelNumber, pkIds, sourcePar)) {
                    return ResManager.loadKDString("成员剪切失败。失败原因如下：该成员已有数据。", "ExtDimEditPlugin_64", "fi-bcm-formplugin");
                }
            } else if (level == 1) {
                return ResManager.loadKDString("成员粘贴失败。失败原因如下：不能粘贴到根业务分组下。", "ExtDimEditPlugin_65", "fi-bcm-formplugin");
            } else {
                return ResManager.loadKDString("成员粘贴失败。失败原因如下：不能粘贴到字段成员下。", "ExtDimEditPlugin_66", "fi-bcm-formplugin");
            }


        }


        // Also reached when the target id has no row, which allows the paste.
        return "";
    }

}
