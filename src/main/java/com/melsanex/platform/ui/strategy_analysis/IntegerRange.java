package com.melsanex.platform.ui.strategy_analysis;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a whole-number strategy parameter takes during an optimization: from start to end in
 * steps, both ends included (10 to 20 by 5 gives 10, 15, 20).
 */
public class IntegerRange {
  final int start, end, step;

  public IntegerRange(int start, int end, int step) {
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
    for (int v = start; v <= end; v += step) values.add(v);
    return values;
  }
}
