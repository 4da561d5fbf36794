package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Form plugin listing the dimensions of a model as a tree.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static String dimensionCacheKey = "select";

    public enum EnumTime {
        A, B, C, D, E;
    }

    /**
     * 获取一个可用模型
     */
    private String getOneRptModel() {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter permfilter = new QFilter(BcmFunPermissionHelper.USERFIELD, "=", userId);
        QFilter permfilter2 = new QFilter("entryentity.entitytype", "=", this.getView().getEntityId());
        // Models the user may reach through function permission for this entity form.
        Set<Long> set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] { permfilter, permfilter2 });
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        QFilter adminfilter = new QFilter("modelpermentry.eusers", "in", groupIds.toArray());
        Set<Long> adminmodelIds = new HashSet<>(10);
        QueryServiceHelper.query("bcm_modelperm", "model", new QFilter[] { adminfilter }).forEach(
                p -> adminmodelIds.add(p.getLong("model")));
        // Models where the user or one of the user's groups is listed as a model admin are added
        // too.
        set.addAll(adminmodelIds);

        HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId,
                AppMetadataCache.getAppInfo(ModelUtil.queryApp(this.getView()).getAppnum()).getId(),
                this.getView().getEntityId(), "47150e89000000ac");
        // Models granted through dimension-object permission are merged only when the user lacks
        // permission on all objects.
        if (!perResult.hasAllDimObjPerm()) {
            set.addAll(perResult.getHasPermDimObjs());
        }
        QFilter qfilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
        QFilter haspermfilter = new QFilter("id", "in", set);
        // 只取一个模型
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] { qfilter, haspermfilter });
        if (model != null) {
            return model.getString("id");
        }
        return null;
    }

    protected void searchDimension(EnumTime timeClick, String modelId) {

        if (StringUtils.isEmpty(modelId)) {
            // A blank modelId falls back to the model cached for this page.
            modelId = getPageCache().get("KEY_MODEL_ID");
        }

        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter[] filters = new QFilter[] { fmodelid };
        String orderBys = "dseq";

        DynamicObjectCollection dcs = QueryServiceHelper.query(
                this.getClass().getName(),
                "bcm_dimension",
                selectFields, filters, orderBys);

        DynamicObject extDim = null;
        if (modelId != null && !"0".equals(modelId)) {
            selectFields = "id,name,number,shortnumber,dseq";
            extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
        }

        boolean flag = false;
        // The ext dimension is queried only for a real model id (not null, not "0") and is added
        // last, after the dseq-ordered rows, so it always appears as the final tree child.
        if (extDim != null) {
            dcs.add(extDim);
            flag = true;
        }
        if (dcs != null && dcs.size() > 0) {
            TreeView tree = (TreeView) this.getView().getControl("treeviewap");
            TreeNode root = new TreeNode();
            root.setId("root");
            Set<String> eb_hideDim = new HashSet<>();
            // Report apps are the default when the app sign cannot be resolved.
            String sign = ModelUtil.queryApp(this.getView()).toString();
            if (sign == null) {
                sign = ApplicationTypeEnum.RPT.toString();
            }
            if (ApplicationTypeEnum.RPT.toString().equals(sign)) {
                eb_hideDim = Sets
                        .newHashSet(DimTypesEnum.PROCESS.getNumber(),
                                DimTypesEnum.AUDITTRIAL.getNumber());
            }
            for (DynamicObject task : dcs) {
                if (DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
                    // 我的公司维下没有非系统成员时不显示
                    selectFields = "count(*) as num";
                    QFilter fmodelid2 = new QFilter("issysmember", "!=", Integer.valueOf(1));
                    filters = new QFilter[] { fmodelid, fmodelid2 };
                    DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree", selectFields, filters);
                    int num = 1;
                    if (dcs2 != null && dcs2.size() > 0) {
                        num = Integer.parseInt(dcs2.get(0).get("num").toString());
                    }
                    // A count of zero hides the dimension; when the count query returns no row,
                    // num stays 1 and the dimension is shown.
                    if (num == 0) {
                        continue;
                    }
                }
                // Process and audit-trail dimensions are hidden for report apps, and the data-type
                // dimension is hidden when the "isstate" parameter is "2" or absent.
                if (eb_hideDim.contains(task.getString("number")) || (SysDimensionEnum.DataType.getNumber().equals(task.getString("number"))
                        && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate"))) || (this.getView().getFormShowParameter().getCustomParam("isstate") == null
                        && SysDimensionEnum.DataType.getNumber().equals(task.getString("number")))) {
                    continue;
                }
                TreeNode dimensionNode = new TreeNode();
                dimensionNode.setId(task.getString("id"));

                dimensionNode.setText(
                        String.format("%s(%s)", task.getString("name"),
                                task.getString("shortnumber")));

                dimensionNode.setData(task);
                root.addChild(dimensionNode);

            }
            tree.deleteAllNodes();
            tree.addNode(root); //添加树根，更新树
            tree.expand("root");

            if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) { //选中缓存的节点，没有则选中第一个维度

                String focusNodeId = getPageCache().get("focusNodeId");
                if (null == focusNodeId) {
                    // Every queried row may be skipped above, so root can have no children here
                    // and get(0) would then throw.
                    tree.focusNode(root.getChildren().get(0));

                    tree.treeNodeClick("root", root.getChildren().get(0).getId());
                    getPageCache().put(dimensionCacheKey, root.getChildren().get(0).getId());
                } else {
                    // The cached focus node is looked up to depth 10; the click and the "select"
                    // cache entry use the cached id even if no such node exists in the rebuilt
                    // tree.
                    tree.focusNode(root.getTreeNode(focusNodeId, 10));
                    tree.treeNodeClick("root", focusNodeId);
                    getPageCache().put(dimensionCacheKey, focusNodeId);
                }

            } else if (timeClick == EnumTime.C) {    //选中最后一个维度

                // Selects the last child, which is the ext dimension whenever one was found.
                tree.focusNode(root.getChildren().get(root.getChildren().size() - 1));
                tree.treeNodeClick("root", root.getChildren().get(root.getChildren().size() - 1).getId());
                getPageCache().put(dimensionCacheKey, root.getChildren().get(root.getChildren().size() - 1).getId());


            } else if (timeClick == EnumTime.E) {
                // Re-focuses the node stored under the "select" key without firing a click;
                // searchTreeNode falls back to the first child when the id is not found.
                tree.focusNode(searchTreeNode(root, getPageCache().get(dimensionCacheKey)));
            }

            if (flag) {
                // The external dimension was appended to the shared result only to build the tree;
                // removing the last element restores the list to the bcm_dimension rows, so
                // nothing may be appended after it above.
                dcs.remove(dcs.size() - 1);
            }

        } else {
            // No dimensions for the model: the split containers are hidden instead of building an
            // empty tree.
            this.getView().setVisible(false, "splitcontainerap2");
            this.getView().setVisible(false, "splitcontainerap1");
            this.getView().setVisible(false, "splitcontainerap3");
        }
    }

    /**
     * 只在根节点的直接子节点中查找，找不到时返回第一个子节点。
     */
    private TreeNode searchTreeNode(TreeNode root, String nodeId) {
        for (TreeNode node : root.getChildren()) {
            // A null nodeId throws here, so the "select" cache entry must be set before mode E is
            // used.
            if (nodeId.equals(node.getId())) {
                return node;
            }
        }
        return root.getChildren().get(0);
    }

}
