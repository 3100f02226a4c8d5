/*
 * Computes one moving average of an input over a period, using the method in maMethod, for
 * subclasses that set maMethod and name. initialize builds the settings (input, period from 1 to
 * 9999 with a default of 20, path and indicator), then a runtime descriptor that exports, draws
 * and scales the single MA value. onLoad sets the minimum bar count from the period, and calculate
 * fills MA for each bar from series.ma.
 */
package com.melsanex.platform.study.ma;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Inputs;
import com.melsanex.platform.sdk.common.desc.IndicatorDescriptor;
import com.melsanex.platform.sdk.common.desc.InputDescriptor;
import com.melsanex.platform.sdk.common.desc.IntegerDescriptor;
import com.melsanex.platform.sdk.common.desc.PathDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingGroup;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;
import com.melsanex.platform.sdk.study.RuntimeDescriptor;
import com.melsanex.platform.sdk.study.Study;

/**
 * A moving average of one input over a period. Subclasses set the method (maMethod) and the name
 * before calling initialize; the name labels the exported value.
 */
public abstract class MABase extends Study
{
  enum Values { MA }

  /**
   * Stays SMA unless a subclass assigns another method before calculation.
   */
  protected Enums.MAMethod maMethod = Enums.MAMethod.SMA;
  protected String name;

  @Override
  public void initialize(Defaults defaults)
  {
    // Falls back to the header's label when the subclass set no name.
    if (name == null) name = get(getHeader().label());
    SettingsDescriptor sd = createSD();
    SettingGroup grp = sd.addTab(get("TAB_GENERAL")).addGroup(get("INPUTS"));
    grp.addRow(new InputDescriptor(Inputs.INPUT, get("INPUT"), Enums.BarInput.CLOSE));
    grp.addRow(new IntegerDescriptor(Inputs.PERIOD, get("PERIOD"), 20, 1, 9999, 1));
    grp.addRow(new PathDescriptor(Inputs.LINE, get("PATH"), defaults.getLineColor(), 1.0f, null, true, true, true));
    grp.addRow(new IndicatorDescriptor(Inputs.IND, get("IND"), defaults.getLineColor(), null, false, true, true));

    RuntimeDescriptor desc = new RuntimeDescriptor();
    desc.setLabelPrefix(name);
    desc.setLabelSettings(Inputs.INPUT, Inputs.PERIOD);
    // The exported value's label carries the input and period settings.
    desc.exportValue(new ValueDescriptor(Values.MA, name, new String[] { Inputs.INPUT, Inputs.PERIOD }));
    desc.declarePath(Values.MA, Inputs.LINE);
    desc.declareIndicator(Values.MA, Inputs.IND);
    desc.setRangeKeys(Values.MA);
    setRuntimeDescriptor(desc);
  }

  @Override
  public void onLoad(Defaults defaults)
  {
    // This reads the period in force at load, so at least that many bars are requested.
    setMinBars(getSettings().getInteger(Inputs.PERIOD));
  }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    int period = getSettings().getInteger(Inputs.PERIOD);
    // With a period of 20, the first value comes at index 20, the 21st bar.
    if (index < period) return;
    DataSeries series = ctx.getDataSeries();
    // Falls back to close when no input is set.
    Double ma = series.ma(maMethod, index, period, getSettings().getInput(Inputs.INPUT, Enums.BarInput.CLOSE));
    if (ma == null) return;
    series.setDouble(index, Values.MA, ma);
    series.setComplete(index);
  }
}
