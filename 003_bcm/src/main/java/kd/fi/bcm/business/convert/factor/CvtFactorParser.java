/*
 * Rewrites a dimension-member array so that it points at the data cell a conversion factor needs.
 * parseParamsByFactor picks a factor type and overwrites the change type, audit trail, currency,
 * process, period and fiscal-year columns of that array in place. It finds each column's position
 * through MDResultSetMetaData.getColIndex and writes the values through replaceBy. The same array
 * is then stored back on the factor and returned. The helpers share no state; the only inputs they
 * consult besides the array are the metadata and, for the process column, a flag in the context.
 */
package kd.fi.bcm.business.convert.factor;

import java.util.Objects;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.exception.CvtExchangeException;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.common.PresetConstant;

/**
 *     换算因子参数加工 
 */
public class CvtFactorParser {
	/**
	 * 根据换算因子转换换算因子参数
	 */
   public static String[] parseParamsByFactor(CvtFactor factor,
                                              MDResultSetMetaData metadata,
                                              ICvtContext ctx) {
      // The array returned by the factor is changed in place, so every replay call below edits the
      // factor's own parameters, and later calls see earlier writes.
      String[] params = factor.getParams();
      String convertAudittrial = ctx.getConvertAudittrial();
      // 指定了换算审计轨迹时，换算前的数据取审计轨迹合计
      String beforeConvertAudittrial =
            convertAudittrial != null ? "ATTotal" : null;
      // Each case writes only the dimensions it names and leaves every other column as it came in.
      // Each call targets a different dimension column, so the order of calls inside a case does
      // not change the result unless the metadata maps two dimensions to the same index.
      switch (factor.getFactor()) {
         // Grouped labels fall through to one shared body. For example, both input and summed
         // current-period converted amounts get CurrentPeriod, the context's audit trail, the
         // converted currency and IRpt.
         case PeriodInputCvtAmount:
         case PeriodSumCvtAmount:
            replayChangeTypeBy(params, "CurrentPeriod", metadata);
            replayAudittrialBy(params, convertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         // Unlike the other converted cases, the audit trail here is fixed to ADJE whatever the
         // context holds, and the process becomes RAdj.
         case PeriodAdjCvtAmount:
            replayChangeTypeBy(params, "CurrentPeriod", metadata);
            replayAudittrialBy(params, "ADJE", metadata);
            replayProcessBy(params, "RAdj", metadata, ctx);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            break;
         case PeriodYDTInputCvtAmount:
         case PeriodYDTSumCvtAmount:
         {
            replayChangeTypeBy(params, "YTD", metadata);
            replayAudittrialBy(params, convertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         }
         // Previous-period factors need the fiscal year of the previous period. When the context
         // has none, the factor is only flagged not effective, and the array is still stored and
         // returned unchanged.
         case PreYDTSumCvtAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayChangeTypeBy(params, "YTD", metadata);
               replayAudittrialBy(params, "ATTotal", metadata);
               replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               // The period is moved last, and the fiscal-year column is overwritten only when the
               // previous period lies in another year (see replayPeriodBy).
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         // Cases with no replayCurrencyBy call keep the currency already in the row, which makes
         // these source-side amounts.
         case PeriodYDTSumAmount:
         case PeriodYDTInputAmount:
            replayChangeTypeBy(params, "YTD", metadata);
            // With no conversion audit trail, beforeConvertAudittrial is null and the audit-trail
            // column stays as it was; otherwise it becomes ATTotal.
            replayAudittrialBy(params, beforeConvertAudittrial, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         case EndPeriodInputCvtAmount:
            replayChangeTypeBy(params, "EndingBalance", metadata);
            replayAudittrialBy(params, convertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         case EndPeriodSumAmount:
            replayChangeTypeBy(params, "EndingBalance", metadata);
            replayAudittrialBy(params, beforeConvertAudittrial, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         case PreEndPeriodSumCvtAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayChangeTypeBy(params, "EndingBalance", metadata);
               replayAudittrialBy(params, "ATTotal", metadata);
               replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         case PreEndPeriodSumAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayChangeTypeBy(params, "EndingBalance", metadata);
               replayAudittrialBy(params, beforeConvertAudittrial, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         // Same guard as the other previous-period cases. When it passes, BBOY is read from the
         // previous period's year and period in the converted currency.
         case PreBeginYSumCvtAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayChangeTypeBy(params, "BBOY", metadata);
               replayAudittrialBy(params, "ATTotal", metadata);
               replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         // The summed converted variant, BeginYSumCvtAmount, differs only by a fixed ATTotal audit
         // trail and the converted currency.
         case BeginYSumAmount:
            replayChangeTypeBy(params, "BBOY", metadata);
            replayAudittrialBy(params, beforeConvertAudittrial, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         case BflySumCvtAmount:
            replayChangeTypeBy(params, "BFLY", metadata);
            replayAudittrialBy(params, convertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         case BeginYSumCvtAmount:
            replayChangeTypeBy(params, "BBOY", metadata);
            replayAudittrialBy(params, "ATTotal", metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         // No change-type write, so the row's own change type is kept; only the audit trail (when
         // a conversion audit trail is set) and the process are replaced.
         case CurrPeriodSumAmount:
            replayAudittrialBy(params, beforeConvertAudittrial, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         case PeriodSumAmount:
            replayChangeTypeBy(params, "CurrentPeriod", metadata);
            replayAudittrialBy(params, beforeConvertAudittrial, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         // Like CurrPeriodSumAmount, the change type is left as is, but the currency becomes the
         // converted one and the process becomes IRpt.
         case CurrInputCvtAmount:
         case CurrPeriodSumCvtAmount:
            replayAudittrialBy(params, convertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         // The change type is kept here too, while the period and, when needed, the fiscal year
         // move to the previous period.
         case PrePeriodSumCvtAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayAudittrialBy(params, "ATTotal", metadata);
               replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         case PrePeriodSumAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayAudittrialBy(params, beforeConvertAudittrial, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         // The adjustment pattern of PeriodAdjCvtAmount, but with YTD and with the currency left
         // untouched.
         case PeriodYDTAdjAmount:
            replayChangeTypeBy(params, "YTD", metadata);
            replayAudittrialBy(params, "ADJE", metadata);
            replayProcessBy(params, "RAdj", metadata, ctx);
            break;
         // The next two cases set the currency from getSrcCurrencyVo, while their converted twins
         // below use getCvtCurrencyVo and IRpt. None of the four touches the audit trail.
         case PeriodYDTAmount:
            replayChangeTypeBy(params, "YTD", metadata);
            replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         case PeriodCurrPeriodAmount:
            replayChangeTypeBy(params, "CurrentPeriod", metadata);
            replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         // Converted YTD and current-period amounts under IRpt. The audit trail is left as in the
         // row.
         case PeriodYDTCvtAmount:
            replayChangeTypeBy(params, "YTD", metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         case PeriodCurrPeriodCvtAmount:
            replayChangeTypeBy(params, "CurrentPeriod", metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;
         case PreYDTAmount:
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayChangeTypeBy(params, "YTD", metadata);
               replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         case PreYDTCvtAmount:
            // Like the other previous-period cases, a missing fiscal year for the previous period
            // marks the factor not effective.
            if (ctx.getFyOfPrePeriod() == null) {
               factor.setEffective(false);
            } else {
               replayChangeTypeBy(params, "YTD", metadata);
               replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
               replayProcessBy(params, "Rpt", metadata, ctx);
               // The audit-trail write comes after the process write here; since the columns
               // differ, this gives the same array as the order used in the other previous-period
               // cases.
               replayAudittrialBy(params, "ATTotal", metadata);
               replayPeriodBy(params, ctx.getFyOfPrePeriod(), ctx.getPrePeriod(), metadata,
                     ctx.getModelVo().number);
            }
            break;
         // Beginning-of-period source amount: BOP change type, the source currency, the Rpt
         // process and the conditional audit trail.
         case beginPeriodSumAmount:
            replayChangeTypeBy(params, "BOP", metadata);
            replayAudittrialBy(params, beforeConvertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getSrcCurrencyVo().number, metadata);
            replayProcessBy(params, "Rpt", metadata, ctx);
            break;
         // Converted beginning-of-period amounts follow the same pattern as the converted
         // current-period cases, with BOP as the change type.
         case beginPeriodInputCvtAmount:
         case beginPeriodSumCvtAmount:
            replayChangeTypeBy(params, "BOP", metadata);
            replayAudittrialBy(params, convertAudittrial, metadata);
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            replayProcessBy(params, "IRpt", metadata, ctx);
            break;

         // The previous-period rate labels fall through to the rate body below. Unlike the
         // previous-period amount cases, they have no fiscal-year guard and no period rewrite.
         case preBOYRate:
         case preBOYAverageRate:
         case preBOYUserdefinedRate:
         case preClosingRate:
         case preAverageRate:
         case preUserdefinedRate:
         case preBOYUserdefinedRate1:
         case preUserdefinedRate1:
         case preBOYUserdefinedRate2:
         case preUserdefinedRate2:
         case preBOYUserdefinedRate3:
         case preUserdefinedRate3:
         case preBOYUserdefinedRate4:
         case preUserdefinedRate4:
         case preBOYUserdefinedRate5:
         case preUserdefinedRate5:
         case preBOYUserdefinedRate6:
         case preUserdefinedRate6:
         case preBOYUserdefinedRate7:
         case preUserdefinedRate7:
         case preBOYUserdefinedRate8:
         case preUserdefinedRate8:
         case preBOYUserdefinedRate9:
         case preUserdefinedRate9:
         case preBOYUserdefinedRate10:
         case preUserdefinedRate10:

         case Rate:
         case PreRate:
         case BOYRate:
         case BOYAverageRate:
         case BOYUserdefinedRate:
         case ClosingRate:
         case AverageRate:
         case UserdefinedRate:
         case BOYUserdefinedRate1:
         case UserdefinedRate1:
         case BOYUserdefinedRate2:
         case UserdefinedRate2:
         case BOYUserdefinedRate3:
         case UserdefinedRate3:
         case BOYUserdefinedRate4:
         case UserdefinedRate4:
         case BOYUserdefinedRate5:
         case UserdefinedRate5:
         case BOYUserdefinedRate6:
         case UserdefinedRate6:
         case BOYUserdefinedRate7:
         case UserdefinedRate7:
         case BOYUserdefinedRate8:
         case UserdefinedRate8:
         case BOYUserdefinedRate9:
         case UserdefinedRate9:
         case BOYUserdefinedRate10:
         case UserdefinedRate10:
            // A rate factor only needs its currency column set to the converted currency; all
            // other coordinates stay as supplied.
            replayCurrencyBy(params, ctx.getCvtCurrencyVo().number, metadata);
            break;
         // An unlisted factor type throws before setParams runs, so the factor keeps its array
         // with whatever edits were made to it in place.
         default:
            throw new CvtExchangeException(String.format("not support CvtFactor:%s",
                  factor.getFactor().name()));

      }
      // The array is stored on the factor again and returned, even for not-effective
      // previous-period factors.
      factor.setParams(params);
      return params;
   }


   /**
    * 替换src[idx]为instr
    *
    * @param src 替换目标
    */
   public static void replaceBy(String[] src,
                                int idx,
                                String instr) {
      // Plain array write with no bounds or null checks; the caller's index from getColIndex
      // decides which column changes.
      src[idx] = instr;
   }

   /**
    * 替换币种维度上的值
    */
   public static void replayCurrencyBy(String[] src,
                                       String instr,
                                       MDResultSetMetaData metadata) {
      // All the column helpers follow this shape: look up the dimension's column index in the
      // metadata, then overwrite that slot.
      replaceBy(src, metadata.getColIndex(PresetConstant.CURRENCY_DIM), instr);
   }

   /**
    * 替换期间的值，财年不同时一并替换财年
    */
   public static void replayPeriodBy(String[] src,
                                     String instrFy,
                                     String instrPeriod,
                                     MDResultSetMetaData metadata,
                                     String modelNumber) {
      // The current fiscal year is read before any write, so the comparison below uses the row's
      // original year.
      String year = src[metadata.getColIndex(PresetConstant.FY_DIM)];
      // The period is always replaced. For example, if the previous period is in the same year as
      // the row, only the period column changes. If instrFy names another year, the fiscal-year
      // column is overwritten as well.
      replaceBy(src, metadata.getColIndex(PresetConstant.PERIOD_DIM), instrPeriod);
      // Objects.equals treats two nulls as equal, so a null instrFy against a null year leaves the
      // fiscal-year column untouched.
      if (!Objects.equals(instrFy, year)) {
         replayFyBy(src, instrFy, metadata);
      }
   }

   /**
    * 替换账期（财年）
    */
   public static void replayFyBy(String[] src,
                                 String instr,
                                 MDResultSetMetaData metadata) {
      // Writes the fiscal-year column unconditionally; replayPeriodBy calls it only when the year
      // differs.
      replaceBy(src, metadata.getColIndex(PresetConstant.FY_DIM), instr);
   }

   /**
    * 替换变动类型
    */
   public static void replayChangeTypeBy(String[] src,
                                         String instr,
                                         MDResultSetMetaData metadata) {
      replaceBy(src, metadata.getColIndex(PresetConstant.CHANGETYPE_DIM), instr);
   }

   /**
    * 替换审计轨迹
    */
   public static void replayAudittrialBy(String[] src,
                                         String instr,
                                         MDResultSetMetaData metadata) {
      // A null value means "keep the existing audit trail", which is how the conditional
      // audit-trail values in parseParamsByFactor take effect.
      if (instr != null) {
         replaceBy(src, metadata.getColIndex(PresetConstant.AUDITTRIAL_DIM), instr);
      }
   }

   /**
    * 替换业务流程
    */
   public static void replayProcessBy(String[] src,
                                      String instr,
                                      MDResultSetMetaData metadata,
                                      ICvtContext ctx) {
      // When the context flag isGenConvertor is present and true, the process column is left as
      // is; a missing flag or false lets the replacement run. The value is cast to Boolean, so it
      // is expected to hold a Boolean.
      if (ctx.get("isGenConvertor") != null && (Boolean) ctx.get("isGenConvertor")) {
         return;
      }
      replaceBy(src, metadata.getColIndex(PresetConstant.PROCESS_DIM), instr);
   }

   /**
    * 根据Metadata获取维度成员编码
    */
   public static String getParamValueByMetaData(String[] params,
                                                String dimNum,
                                                MDResultSetMetaData metadata) {
      // Reads, rather than writes, the member code at the dimension's column, using the same index
      // lookup as the replay helpers.
      return params[metadata.getColIndex(dimNum)];
   }

}
