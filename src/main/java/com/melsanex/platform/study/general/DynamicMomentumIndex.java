package com.melsanex.platform.study.general;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

/**
 * Chande's Dynamic Momentum Index: an RSI whose period shortens as volatility rises. The period is
 * 14 divided by the ratio of the 5 bar standard deviation of the close to its 10 bar average,
 * kept within 5 to 30 bars; rises and falls are averaged simply over it.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DYNAMIC_MOMENTUM_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DYNAMIC_MOMENTUM_INDEX",
    label="LBL_DYNAMIC_MOMENTUM_INDEX",
    desc="DESC_DYNAMIC_MOMENTUM_INDEX",
    studyOverlay=true)
public class DynamicMomentumIndex extends StudyBase
{
  enum Values { DMI, STD }

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    input(Inputs.INPUT, "INPUT", Enums.BarInput.CLOSE);
    integer(Inputs.PERIOD, "PERIOD", 14);
    label(Inputs.INPUT, Inputs.PERIOD);
    line(Values.DMI, "LBL_DYNAMIC_MOMENTUM_INDEX");
    guides(70, 50, 30);
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    Object input = input(Inputs.INPUT);
    Double std = series.std(index, 5, input);
    if (std == null) return;
    series.setDouble(index, Values.STD, std);
    Double avg = ma(series, Enums.MAMethod.SMA, index, 10, Values.STD);
    if (avg == null) return;
    int td = avg == 0 || std == 0 ? 30 : (int)Math.round(integer(Inputs.PERIOD) / (std / avg));
    td = Math.max(5, Math.min(30, td));
    if (index < td) return;
    double up = 0, down = 0;
    for(int i = index - td + 1; i <= index; i++)
    {
      double d = series.getDouble(i, input) - series.getDouble(i - 1, input);
      if (d > 0) up += d;
      else down -= d;
    }
    series.setDouble(index, Values.DMI, up + down == 0 ? 50 : 100 * up / (up + down));
    series.setComplete(index);
  }
}
