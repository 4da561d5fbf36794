/*
 * Turns the placeholder year and period members in a report query's filters into concrete members.
 * It reads the current year, period and scenario from the supplier, then goes through the SQL
 * builder's fiscal-year and period filters. CurrentYear, LastYear and CurrentPeriod are swapped
 * for real members, and other members are kept as given. LastPeriod is held back until every year
 * is known, then resolved once per collected year. The resolved sets are merged back into the
 * builder.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportPeriodUtil {

  /**
   * 判断某维度是否出现在模版的视图或页面中
   *
   * @param dimNum 维度编码
   * @param tm     模版
   * @return 出现在视图、页面维度或页面属性中时为 true
   */
  private static boolean isPageAndViewFilter(String dimNum, TemplateModel tm) {
    return tm.getViewPointDimensionEntries().stream()
            .anyMatch(v -> v.getDimension().getNumber().equals(dimNum)) || tm.getPageDimensionEntries().stream().anyMatch(v -> v.getDimension().getNumber().equals(dimNum)) || tm.getPagePropEntries().stream().anyMatch(v -> v.getDimension().getNumber().equals(dimNum));
  }

  /**
   * 获取不在页维度里面的参数
   *
   * @param sm  spread manager
   * @param sql sql
   * @param modelNumber 模型编码
   * @param periodSupplier 当前年、期间、情景的提供者
   */
  public static void addSingleDimSpecialSqlFilter(SpreadManager sm, SQLBuilder sql, String modelNumber,IRelaMembSupplier<String, String> periodSupplier) {
    boolean hasFy = ReportSpecialVariableUtil.isPageAndViewFilterForFp(sm, PresetConstant.FY_DIM);
    boolean hasPeriod = ReportSpecialVariableUtil.isPageAndViewFilterForFp(sm, PresetConstant.PERIOD_DIM);
    // When the page or view already fixes both year and period, no placeholder is resolved and the
    // filters stay untouched.
    if (hasFy && hasPeriod) {
      return;
    }
    Set<String> specialFys = new HashSet<>(16);
    Set<String> specialPeriods = new HashSet<>(16);
    // A null supplier also leaves the filters unchanged, because no current year, period or
    // scenario can be read.
    if(periodSupplier == null){
      return;
    }
    String currentYear = periodSupplier.getCurrentYear();
    String currentPeriod = periodSupplier.getCurrentPeriod();
    String currentScenario = periodSupplier.getCurrentScenario();

    AtomicBoolean exitLastPeriod = new AtomicBoolean(false);
    // Each filter pairs a dimension number (p1) with its member list (p2), which is read as an
    // Object array.
    sql.getFilters().stream().forEach(e -> {
      if (PresetConstant.FY_DIM.equals(e.p1)) {
        Arrays.stream((Object[]) e.p2).forEach(memNum -> {
          // 当前年
          if ("CurrentYear".equals(memNum)) {
            specialFys.add(currentYear);
          } else if ("LastYear".equals(memNum)) {
            // 上一年
            Optional<String> lastYear = PeriodUtils.getLastYear(modelNumber, currentYear);
            // If no previous year exists, LastYear adds nothing to the year set.
            if (lastYear.isPresent()) {
              specialFys.add(lastYear.get());
            }
          } else {
            specialFys.add((String) memNum);
          }
        });
      } else if (PresetConstant.PERIOD_DIM.equals(e.p1)) {
        Arrays.stream((Object[]) e.p2).forEach(memNum -> {
          if ("CurrentPeriod".equals(memNum)) {
            specialPeriods.add(currentPeriod);
          } else if ("LastPeriod".equals(memNum)) {
            // 上一期,有特殊处理
            exitLastPeriod.set(true);
          } else {
            specialPeriods.add((String) memNum);
          }
        });
      }
    });
    if (exitLastPeriod.get()) {
      // When the year comes from the page or view, the current year is added so LastPeriod still
      // has a year to resolve against.
      if (hasFy) {
        specialFys.add(currentYear);
      }
      Set<String> tempFys = new HashSet<>(16);
      for (String specialFy : specialFys) {
        // 需要特殊转换
        String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodForReport(modelNumber, currentScenario, currentPeriod, specialFy, "LastPeriod");
        // New years go into tempFys rather than specialFys, so the set being iterated is not
        // changed mid-loop.
        if (yearAndPeriod[0] != null && !specialFys.contains(yearAndPeriod[0])) {
          tempFys.add(yearAndPeriod[0]);
        }
        if (yearAndPeriod[1] != null && !specialPeriods.contains(yearAndPeriod[1])) {
          specialPeriods.add(yearAndPeriod[1]);
        }
      }
      if (!tempFys.isEmpty()) {
        specialFys.addAll(tempFys);
      }
    }

    // Empty sets are skipped, so a dimension with no resolved members gets no filter.
    if (!specialFys.isEmpty()) {
      sql.mergeOrAddFilter(PresetConstant.FY_DIM, specialFys);
    }

    if (!specialPeriods.isEmpty()) {
      sql.mergeOrAddFilter(PresetConstant.PERIOD_DIM, specialPeriods);
    }
  }
}
