/*
 * Pairs a ratio value with a list of EWRatioInfo entries and looks entries up by numeric ratio.
 */
package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;

import java.util.List;

public class EWRatioSet {

  public EWRatioSet(Object ratio, List ratios) {
    this.ratio = ratio;
    this.ratios = ratios;
  }
  
  public EWRatioInfo findRatio(double val) {
    // Both sides are rounded to three places before comparing; the first match wins and null means
    // none matched.
    val = CollectionUtil.round(val, 3);
    for(EWRatioInfo ri : (List<EWRatioInfo>) ratios) {
      if (val == CollectionUtil.round(ri.getRatio(), 3)) return ri;
    }
    return null;
  }

  public Object getRatio() { return ratio; }
  public List getRatios() { return ratios; }
  
  private Object ratio;
  private List ratios;
}
