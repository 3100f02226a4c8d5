package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DOM;
import com.melsanex.platform.sdk.common.DOMListener;
import com.melsanex.platform.sdk.common.DOMRow;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.util.List;

/**
 * DOM power: the size resting on the bid less the size resting on the ask over the given number of
 * levels of the market depth, recorded on the last bar at each update of the depth (so it builds
 * up while the chart runs; bars before have none).
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_DOM_POWER",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_DOM_POWER",
    label="LBL_DOM_POWER",
    desc="DESC_DOM_POWER",
    menu="MENU_VOLUME_BASED",
    requiresBarUpdates=true,
    overlay=false,
    studyOverlay=true)
public class DOMPower extends StudyBase implements DOMListener
{
  enum Values { POWER, BID_SIZE, ASK_SIZE }

  final static String LEVELS = "levels";

  private Instrument instrument;

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(LEVELS, "DOM_LEVELS", 10, 1, 999);
    label(LEVELS);
    bars(Values.POWER, "LBL_DOM_POWER");
    middle(0);
    desc.getDefaultPlot().setFormatMK(true);
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  /** Listens to the depth of the context's instrument. */
  @Override
  protected void calculateValues(DataContext ctx)
  {
    Instrument i = ctx.getInstrument();
    if (i == instrument) return;
    if (instrument != null) instrument.removeListener(this);
    instrument = i;
    if (i != null) i.addListener(this);
  }

  private static double size(List<DOMRow> rows, int levels)
  {
    double size = 0;
    if (rows != null) for(int k = 0; k < rows.size() && k < levels; k++) size += rows.get(k).getSize();
    return size;
  }

  @Override
  public void update(DOM dom)
  {
    DataContext ctx = getDataContext();
    if (ctx == null || dom == null) return;
    DataSeries s = ctx.getDataSeries();
    int last = s.size() - 1;
    if (last < 0) return;
    int levels = integer(LEVELS);
    double bid = size(dom.getBidRows(), levels), ask = size(dom.getAskRows(), levels);
    s.setDouble(last, Values.BID_SIZE, bid);
    s.setDouble(last, Values.ASK_SIZE, ask);
    s.setDouble(last, Values.POWER, bid - ask);
    color(s, last, Values.POWER, bid - ask);
  }

  @Override
  public void destroy()
  {
    if (instrument != null) instrument.removeListener(this);
    instrument = null;
    super.destroy();
  }
}
