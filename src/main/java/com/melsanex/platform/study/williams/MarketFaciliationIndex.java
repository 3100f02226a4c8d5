package com.melsanex.platform.study.williams;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.awt.Color;

/**
 * Bill Williams' Market Facilitation Index: the bar's range divided by its volume. Each bar takes
 * the color of its kind against the bar before: green (the index and the volume both rose), fade
 * (both fell), fake (the index rose, the volume fell) or squat (the index fell, the volume rose).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_MARKET_FACILITATION_INDEX",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_MARKET_FACILITATION_INDEX",
    label="LBL_MFI",
    desc="DESC_MARKET_FACILITATION_INDEX",
    menu="MENU_BILL_WILLIAMS",
    requiresVolume=true,
    overlay=false,
    studyOverlay=true)
public class MarketFaciliationIndex extends StudyBase
{
  enum Values { MFI }

  final static String GREEN = "greenColor", FADE = "fadeColor", FAKE = "fakeColor", SQUAT = "squatColor";

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    bars(Values.MFI, "LBL_MFI", new ColorDescriptor(GREEN, get("GREEN_COLOR"), defaults.getGreen()),
        new ColorDescriptor(FADE, get("FADE_COLOR"), new Color(139, 69, 19)),
        new ColorDescriptor(FAKE, get("FAKE_COLOR"), defaults.getBlue()),
        new ColorDescriptor(SQUAT, get("SQUAT_COLOR"), Color.PINK));
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(2); }

  @Override
  protected void calculate(int index, DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    long volume = series.getVolume(index);
    if (volume == 0) return;
    double mfi = (series.getHigh(index) - series.getLow(index)) / (double)volume;
    series.setDouble(index, Values.MFI, mfi);
    Double prev = series.getDouble(index - 1, Values.MFI);
    if (prev != null)
    {
      boolean up = mfi > prev, volUp = volume > series.getVolume(index - 1);
      Color c = getSettings().getColor(up ? (volUp ? GREEN : FAKE) : (volUp ? SQUAT : FADE));
      series.setBarColor(index, Values.MFI, c);
    }
    series.setComplete(index);
  }
}
