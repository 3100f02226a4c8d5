/*
 * Draws one TPO price level as a horizontal row of cells, one per entry in the level's TPO list,
 * starting at the left edge of the bounds. applySettings has to run before draw, since it loads
 * the cell width, gradient flag, letter font and the session/color pairs. It keeps a session only
 * when both its time frame and its color are present and enabled. draw fills each cell with the
 * color from cellColor and then writes the period letter if it fits.
 */
package app.study.tools;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.TimeFrame;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A TPO level drawn as a row of cells, one per period it traded in, each with its period letter
 * (A, B, ... then a, b, ...). A cell whose period starts in an enabled session takes the session's
 * color, else the bar color.
 */
class PriceLevelBar
{
  final PriceLevel level;
  final Rectangle bounds;
  Color color;
  private int cellWidth = 10;
  private boolean gradient;
  private FontInfo letterFont;
  private final List<TimeFrame> sessions = new ArrayList<>();
  private final List<Color> sessionColors = new ArrayList<>();

  PriceLevelBar(PriceLevel level, Rectangle bounds)
  {
    this.level = level;
    this.bounds = bounds;
  }

  void applySettings(Settings s)
  {
    color = s.getColor(TpoStudy.BAR_COLOR);
    // At least one pixel wide, so cells never collapse or overlap; 10 when unset.
    cellWidth = Math.max(1, s.getInteger(TpoStudy.WIDTH, 10));
    gradient = s.getBoolean(TpoStudy.CELL_GRADIENT, true);
    letterFont = s.getFont(TpoStudy.LETTER_FONT);
    String[][] keys = { { TpoStudy.SESSION1, TpoStudy.SESSION1_COLOR }, { TpoStudy.SESSION2, TpoStudy.SESSION2_COLOR }, { TpoStudy.SESSION3, TpoStudy.SESSION3_COLOR } };
    for(String[] k : keys)
    {
      TimeFrame tf = s.getTimeFrame(k[0]);
      ColorInfo ci = s.getColorInfo(k[1]);
      if (tf == null || !tf.isEnabled() || ci == null || !ci.isEnabled()) continue;
      sessions.add(tf);
      sessionColors.add(ci.getColor());
    }
  }

  static String letter(int period)
  {
    // Period 0 gives "A", 25 gives "Z", 27 gives "b", and 52 or more gives "*".
    if (period < 26) return String.valueOf((char)('A' + period));
    if (period < 52) return String.valueOf((char)('a' + period - 26));
    return "*";
  }

  /** The color of a period: its session's (a session may wrap past midnight) or the bar color. */
  Color cellColor(int period)
  {
    long time = level.getProfile().getPeriodStart(period);
    // Milliseconds since local midnight; floorMod keeps it in 0 to 86399999 even when the shifted
    // time is negative.
    long offset = Math.floorMod(time + TimeZone.getDefault().getOffset(time), 86400000L);
    for(int i = 0; i < sessions.size(); i++)
    {
      TimeFrame tf = sessions.get(i);
      // A start after the end wraps past midnight: for 22:00 to 06:00, an offset of 02:00 is
      // inside because it is below the end.
      boolean in = tf.getStartTime() <= tf.getEndTime() ? offset >= tf.getStartTime() && offset < tf.getEndTime()
          : offset >= tf.getStartTime() || offset < tf.getEndTime();
      if (in) return sessionColors.get(i);
    }
    return color;
  }

  void draw(Graphics2D gc)
  {
    List<Integer> tpos = level.getTpos();
    for(int k = 0; k < tpos.size(); k++)
    {
      Rectangle cell = new Rectangle(bounds.x + k * cellWidth, bounds.y, cellWidth, bounds.height);
      Color c = cellColor(tpos.get(k));
      // A null color leaves an empty gap, but later cells keep their slots because the x position
      // comes from k.
      if (c == null) continue;
      if (gradient) gc.setPaint(new GradientPaint(cell.x, cell.y, c.brighter(), cell.x, cell.y + cell.height, c.darker()));
      else gc.setColor(c);
      gc.fill(cell);
      if (letterFont == null || !letterFont.isEnabled()) continue;
      gc.setFont(letterFont.getFont());
      FontMetrics fm = gc.getFontMetrics();
      String text = letter(tpos.get(k));
      // The letter is dropped if it is wider than the cell or its ascent exceeds the cell height
      // by more than 2 pixels.
      if (fm.stringWidth(text) > cell.width || fm.getAscent() > cell.height + 2) continue;
      gc.setColor(letterFont.getColor() == null ? Color.WHITE : letterFont.getColor());
      gc.drawString(text, cell.x + (cell.width - fm.stringWidth(text)) / 2, cell.y + (cell.height + fm.getAscent()) / 2 - 1);
    }
  }
}
