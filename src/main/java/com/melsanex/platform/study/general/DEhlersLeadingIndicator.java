/*
 * Runs three recursive filters on the chosen input. Each bar reads the previous bar's LEAD,
 * NET_LEAD and EMA values and writes new ones, so the bars depend on being calculated in order.
 * LEAD is stored but not drawn. NET_LEAD smooths it with alpha2, and EMA moves halfway from its
 * previous value toward the price.
 */
package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Ehlers' Leading Indicator: a lead line 2 * price + (alpha1 - 2) * previous price + (1 - alpha1)
 * * previous lead, its EMA with alpha2 (the net lead) and a half weight EMA of the price.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_EHLERS_LEADING_IND",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_EHLERS_LEADING_IND",
    label="LBL_EHLERS_LEADING_IND",
    desc="DESC_EHLERS_LEADING_IND",
    overlay=true,
    studyOverlay=true)
public class DEhlersLeadingIndicator extends StudyBase
{
  /**
   * LEAD keeps the undrawn lead line so that the next bar can feed it back into its own recursion.
   */
  enum Values { NET_LEAD, EMA, LEAD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.MIDPOINT);
    decimal("alpha1", "ALPHA1", 0.25, 0.01, 1, 0.01);
    decimal("alpha2", "ALPHA2", 0.33, 0.01, 1, 0.01);
    label(Inputs.INPUT, "alpha1", "alpha2");
    line(Values.NET_LEAD, "NET_LEAD");
    line(Values.EMA, "EMA");
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    double a1 = decimal("alpha1"), a2 = decimal("alpha2");
    Double price = series.getDouble(index, input), prev = series.getDouble(index - 1, input);
    // These are the previous bar's stored outputs; if any of them is null, the bar is seeded below
    // instead of filtered.
    Double lead = series.getDouble(index - 1, Values.LEAD), net = series.getDouble(index - 1, Values.NET_LEAD), ema = series.getDouble(index - 1, Values.EMA);
    if (price == null) return;
    if (prev == null || lead == null || net == null || ema == null)
    {
      // Seeding all three lines with the price restarts the recursion. For example, a price of 100
      // sets LEAD, NET_LEAD and EMA all to 100.
      lead = price; net = price; ema = price;
    }
    else
    {
      // With alpha1 0.25, price 102, prev 100 and lead 100: 204 - 175 + 75 = 104, so the lead
      // overshoots the price on a rise.
      lead = 2 * price + (a1 - 2) * prev + (1 - a1) * lead;
      // net uses the new lead: 0.33 * 104 + 0.67 * 100 = 101.32.
      net = a2 * lead + (1 - a2) * net;
      ema = 0.5 * price + 0.5 * ema;
    }
    // All three values are written, LEAD included, because the next bar reads them back as its
    // previous values.
    series.setDouble(index, Values.LEAD, lead);
    series.setDouble(index, Values.NET_LEAD, net);
    series.setDouble(index, Values.EMA, ema);
    series.setComplete(index);
  }
}
