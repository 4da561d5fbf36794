/*
 * Blocks deletion when a member being deleted is set as the default of a hidden dimension built on
 * the user-defined member tree in the current model. In that case it returns a localized message;
 * otherwise it returns empty.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

public class UserDefinedValidator extends AbstractDeleteMemberValidator{

    public UserDefinedValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        String selectFields = "id,number,membermodel,ishide,hidedefaults";

        // Matches dimensions of this model whose hidedefaults value is one of the context's member
        // ids.
        QFilter qHideDefaults = new QFilter("hidedefaults", "in", ctx.getAllMemberIds());
        QFilter qModel = new QFilter("model", "=", ctx.getModelId());

        QFilter[] qFilters = new QFilter[]{qModel, qHideDefaults};

        // queryOne yields a single row, so only one matching dimension is examined even if several
        // match.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", selectFields, qFilters);
        if (dynamicObject != null && "bcm_userdefinedmembertree".equals(dynamicObject.getString("membermodel"))) {
            boolean isHide = (boolean) dynamicObject.get("ishide");
            Object hideDefaults = dynamicObject.get("hidedefaults");
            // Rejects only when the dimension is hidden and its default is not the string "0".
            if (isHide && !"0".equals(hideDefaults)) {
                return Optional.of(ResManager.loadKDString("该成员已经被设置为隐藏维度的默认值，不允许删除！",
                        "DimensionDisplayList_173", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }
}
