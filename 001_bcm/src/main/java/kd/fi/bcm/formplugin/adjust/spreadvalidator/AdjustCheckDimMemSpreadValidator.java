/*
 * For each entry row, looks up every filled dimension cell by model, the member entity of its
 * dimension and the member id, and reports on that row the dimensions whose member is not found.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Every member in an entry row must still exist in its dimension.
 */
public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator {

    @Override
    protected void beforeValidate() {
    }

    @Override
    protected void dealValidate() {
        iterator(row -> {
            Set<String> invalid = new LinkedHashSet<>(8);
            forEachDimCell(row, (dim, cell) -> {
                Object membId = cell == null ? null : cell.getUserObject("membid");
                // Cells without a member are not reported here. The lookup result is compared by
                // identity with the NotFoundTreeNode sentinel, so only that sentinel counts as
                // missing.
                if (membId != null && MemberReader.findMemberById(getModelId(),
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()),
                        LongUtil.toLong(membId)) == IDNumberTreeNode.NotFoundTreeNode) {
                    invalid.add(dim.getName());
                }
            });
            if (!invalid.isEmpty()) {
                addErrorMessage(row, String.format(ResManager.loadKDString("以下维度%s成员不存在，请检查。",
                        "AdjustCheckDimMemSpreadValidator_0", "fi-bcm-formplugin", new Object[0]), invalid));
            }
        });
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemSpreadValidator";
    }
}
