/*
 * Checks the rows of an adjustment that needCheck accepts, and records a row error for each
 * problem through addRowErrorMsg. For each row, validateSingle first checks that every dimension
 * member on a default-currency row resolves to a tree node that has a parent. Only if that passes
 * does it check that the debit, credit and sum amounts form a consistent set. In multi-currency
 * adjustments, that amount check also looks at the pre-conversion amounts and the rate. No state
 * is kept between rows or between adjustments.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;

/**
 * @description :验证调整分录数据非空
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator{

    @Override
    protected void beforeValidate() {
        // Do Nothing

    }


    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        adjustDataList.forEach(rowData -> {
            // The && short-circuits, so a row whose dimension members fail gets only the dimension
            // message and never the amount message.
            if (needCheck(rowData)){
                //检测维度成员及金额数据是否完整
                boolean checkResult = checkDimensionMemNotNull(rowData) && checkBigDecimalValNotNull(adjust, rowData);
            }
        });
    }


    private boolean checkBigDecimalValNotNull(DynamicObject adjust, DynamicObject rowData) {
        // Rate-difference rows pass without any amount check.
        if(AdjustEntryRowTypeEnum.RATE_DIFF.getValue().intValue() == rowData.getInt("entryrowtype")){
            return true;
        }
        boolean isUse = true;

        boolean isMutiCurrency = adjust.getBoolean("multiplecurrency");

        // Each flag is true when isZero reports the amount as empty; a row is judged only on which
        // amounts are filled, never on the values themselves.
        boolean isDValueEmpty = isZero(rowData.getBigDecimal("debit"));
        boolean isCValueEmpty = isZero(rowData.getBigDecimal("credit"));
        boolean isSumValueEmpty = isZero(rowData.getBigDecimal("summoney"));

        // Filled means exactly one side has an amount and the sum is nonzero: debit 100, credit 0,
        // sum 100 gives true, while debit 100, credit 50, sum 50 gives false because the XOR
        // fails.
        boolean isNotEmpty = (isDValueEmpty ^ isCValueEmpty) && !isSumValueEmpty;
        // A completely blank row counts as consistent too.
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        if(isMutiCurrency){
            boolean isRateValueEmpty = isZero(rowData.getBigDecimal("rate"));

            boolean isCvtBefDValueEmpty = isZero(rowData.getBigDecimal("cvtbeforedebit"));
            boolean isCvtBefCValueEmpty = isZero(rowData.getBigDecimal("cvtbeforecredit"));
            boolean isCvtBefSumValueEmpty = isZero(rowData.getBigDecimal("cvtbeforesummoney"));

            boolean cvtBeforeNotEmpty = (isCvtBefCValueEmpty ^ isCvtBefDValueEmpty) && !isCvtBefSumValueEmpty;
            boolean cvtBeforeAllEmpty = isCvtBefCValueEmpty && isCvtBefDValueEmpty && isCvtBefSumValueEmpty;

            // In multi-currency mode a row fails only in two cases: converted amounts filled while
            // all pre-conversion amounts are empty, or both sets filled while the rate is zero.
            // Any other combination, including converted amounts that are not consistently filled,
            // passes.
            isUse = !(cvtBeforeAllEmpty && isNotEmpty) && !(cvtBeforeNotEmpty && isNotEmpty && isRateValueEmpty);

        }else {
            // In single-currency mode the row must be either consistently filled or entirely
            // blank.
            isUse = isNotEmpty || isAllEmpty;
        }

        if(!isUse){
            addRowErrorMsg(rowData,
                ResManager.loadKDString("金额数据不完整，请检查。",
                    "AdjustCheckDataNotNullValidator_0", "fi-bcm-business", new Object[0]));
        }
        return isUse;
    }


    private boolean checkDimensionMemNotNull(DynamicObject rowData) {
        // Only default-currency rows are checked; other rows always pass.
        if(rowData.getBoolean("isdefaultcurrency")) {
            Set<String> emptyDimensionSet = new HashSet<>(16);
            for (Dimension dim : getSctx().getDimensions()) {
                IDNumberTreeNode memNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), dim.getNumber(),
                        DynUtils.getBaseId(rowData, dim.getFieldmapped()));
                // A member that is not found, or whose node has no parent, is reported as empty
                // for that dimension.
                if (IDNumberTreeNode.NotFoundTreeNode == memNode || memNode.getParent() == null) {
                    emptyDimensionSet.add(dim.getName());
                }
            }
            // The set of dimension names is inserted through its toString, for example "[Account,
            // Entity]", and each dimension is listed once.
            if (!emptyDimensionSet.isEmpty()) {
                addRowErrorMsg(rowData,
                    String.format(ResManager.loadKDString("以下维度%s成员为空，请检查。",
                        "AdjustCheckDataNotNullValidator_1", "fi-bcm-business", new Object[0]),
                        emptyDimensionSet
                )
                );

                return false;
            }
        }

        return true;
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullValidator";
    }
}
