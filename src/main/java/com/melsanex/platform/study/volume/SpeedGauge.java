package com.melsanex.platform.study.volume;

import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.desc.ColorDescriptor;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.sdk.study.StudyHeader;
import com.melsanex.platform.study.StudyBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayDeque;

/**
 * Speed gauge: the live trades of the last period seconds, shown as a gauge in the corner of the
 * graph filled to the share of the most seen since the study started, and recorded on the last bar.
 */
@StudyHeader(
    namespace="com.melsanex",
    id="ID_SPEED_GAUGE",
    rb="com.melsanex.platform.study.nls.strings2",
    name="NAME_SPEED_GAUGE",
    label="LBL_SPEED_GAUGE",
    desc="DESC_SPEED_GAUGE",
    menu="MENU_VOLUME_BASED",
    requiresBarUpdates=true,
    overlay=false,
    studyOverlay=true)
public class SpeedGauge extends StudyBase
{
  enum Values { SPEED }

  final static String GAUGE_COLOR = "gaugeColor", PERIOD = "period";

  private final ArrayDeque<Long> times = new ArrayDeque<>();
  private int max;
  private Gauge gauge;

  @Override
  public void initialize(Defaults defaults)
  {
    begin(defaults);
    integer(PERIOD, "SECONDS", 10, 1, 3600);
    inputs.addRow(new ColorDescriptor(GAUGE_COLOR, get("GAUGE_COLOR"), defaults.getGreen()));
    label(PERIOD);
    line(Values.SPEED, "LBL_SPEED_GAUGE");
  }

  @Override
  public void onLoad(Defaults defaults) { setMinBars(1); }

  @Override
  public void clearState()
  {
    super.clearState();
    times.clear();
    max = 0;
    gauge = null;
  }

  @Override
  protected void calculateValues(DataContext ctx) {}

  @Override
  public void onTick(DataContext ctx, Tick tick)
  {
    long window = integer(PERIOD) * 1000L;
    times.addLast(tick.getTime());
    while (!times.isEmpty() && times.peekFirst() <= tick.getTime() - window) times.removeFirst();
    int speed = times.size();
    max = Math.max(max, speed);
    DataSeries s = ctx.getDataSeries();
    if (s.size() > 0) s.setDouble(s.size() - 1, Values.SPEED, (double)speed);
    if (gauge == null)
    {
      gauge = new Gauge();
      addFigure(gauge);
    }
    gauge.speed = speed;
  }

  /**
   * A bar in the top right corner filled to the speed's share of the most seen, with the speed
   * written on it.
   */
  class Gauge extends Figure
  {
    int speed;

    @Override
    public void draw(Graphics2D gc, DrawContext ctx)
    {
      Rectangle b = ctx.getBounds();
      int w = 100, h = 14, x = b.x + b.width - w - 10, y = b.y + 10;
      Color c = getSettings().getColor(GAUGE_COLOR);
      gc.setColor(c == null ? ctx.getDefaults().getLineColor() : c);
      gc.fillRect(x, y, max == 0 ? 0 : w * speed / max, h);
      gc.setColor(ctx.getDefaults().getTextColor());
      gc.drawRect(x, y, w, h);
      gc.setFont(ctx.getDefaults().getFont());
      gc.drawString(speed + " / " + max, x + 4, y + h - 3);
    }
  }
}
