/*
 * For each entry row, resolves every member cell to its tree node and asks the model's permission
 * service about it, gathering the failing dimensions into one error on that row. permSign chooses
 * both the test and the wording of the message.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The user needs permission on every member of an entry row: write permission when permSign is
 * set, otherwise any access.
 */
public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator {

    private final boolean permSign;

    public AdjustCheckDimMemberPermSpreadValidator(Boolean permSign) {
        // A null argument counts as false, so only an explicit TRUE asks for write permission.
        this.permSign = Boolean.TRUE.equals(permSign);
    }

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        iterator(row -> {
            Set<String> noPerm = new LinkedHashSet<>(8);
            forEachDimCell(row, (dim, cell) -> {
                Object membId = cell == null ? null : cell.getUserObject("membid");
                // A cell without a member and a member that no longer exists both map to the
                // sentinel and are skipped, so only existing members are judged.
                IDNumberTreeNode node = membId == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findMemberById(
                        getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()), LongUtil.toLong(membId));
                if (node != IDNumberTreeNode.NotFoundTreeNode && (permSign
                        ? !PermissionServiceImpl.getInstance(getModelId()).hasWritePerm(node.getDimId(), node.getId())
                        : PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(node.getDimId(), node.getId()))) {
                    // Each failure is named with its member number, e.g. "Account[1001]", so all
                    // failing members of a row appear together.
                    noPerm.add(dim.getName() + "[" + node.getNumber() + "]");
                }
            });
            if (!noPerm.isEmpty()) {
                addErrorMessage(row, String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作。",
                        "AdjustCheckPermValidator_3", "fi-bcm-business"), noPerm, permSign
                        ? ResManager.loadKDString("无权或者只读", "AdjustCheckPermValidator_5", "fi-bcm-business")
                        : ResManager.loadKDString("无权", "AdjustCheckPermValidator_4", "fi-bcm-business")));
            }
        });
    }

    @Override
    protected String getValidatorKey() {
        return "CheckDimMemberPerm";
    }
}
