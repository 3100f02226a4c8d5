package com.melsanex.platform.ui.strategy_analysis;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The values a decimal strategy parameter takes during an optimization: from start to end in
 * steps, both ends included (1.0 to 2.0 by 0.5 gives 1.0, 1.5, 2.0). Steps are added in decimal,
 * so 0.1 steps don't drift.
 */
public class DoubleRange {
  final double start, end, step;

  public DoubleRange(double start, double end, double step) {
    this.start = start;
    this.end = end;
    this.step = step;
  }

  public List getValues() {
    List values = new ArrayList();
    if (step <= 0) {
      values.add(start);
      return values;
    }
    BigDecimal s = BigDecimal.valueOf(step), e = BigDecimal.valueOf(end);
    for (BigDecimal v = BigDecimal.valueOf(start); v.compareTo(e) <= 0; v = v.add(s)) values.add(v.doubleValue());
    return values;
  }
}
