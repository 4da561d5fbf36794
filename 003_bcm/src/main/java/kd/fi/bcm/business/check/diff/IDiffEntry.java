/*
 * One entry in a difference dataset: its group, amounts, side flags and resulting difference mode.
 */
package kd.fi.bcm.business.check.diff;

import java.math.BigDecimal;

public interface IDiffEntry {

    String getGroup();

    void setValue(BigDecimal value);

    BigDecimal getValue();

    BigDecimal getOCValue();

    boolean isDc();

    boolean isAccountDc();

    boolean isAb();

    boolean isDi();

    void setEntryDiffMode(int entryDiffMode);

    void setDiffType(int diffType);
}
