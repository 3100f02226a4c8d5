package app.study.components;

import com.melsanex.platform.sdk.common.Coordinate;
import com.melsanex.platform.sdk.common.DrawContext;
import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.draw.Figure;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

/**
 * A ratio line of a harmonic pattern: a line in the path's style from a pattern point to the
 * target level, with the ratio text over its middle and the target price at its end (when the
 * font is on).
 */
class RatioLine extends Figure
{
  private final Coordinate start, end;
  private final String text, valueText;
  private final PathInfo path;
  private final FontInfo font;
  private Line2D line;

  RatioLine(Coordinate start, Coordinate end, String text, String valueText, PathInfo path, FontInfo font)
  {
    this.start = start;
    this.end = end;
    this.text = text;
    this.valueText = valueText;
    this.path = path;
    this.font = font;
  }

  @Override
  public void layout(DrawContext ctx)
  {
    line = new Line2D.Double(ctx.translateTime(start.getTime()), ctx.translateValue(start.getValue()),
        ctx.translateTime(end.getTime()), ctx.translateValue(end.getValue()));
  }

  @Override
  public void draw(Graphics2D gc, DrawContext ctx)
  {
    if (line == null) return;
    gc.setStroke(ctx.isSelected() ? path.getSelectedStroke() : path.getStroke());
    gc.setColor(path.getColor());
    gc.draw(line);
    if (font == null || !font.isEnabled()) return;
    gc.setFont(font.getFont());
    if (font.getColor() != null) gc.setColor(font.getColor());
    FontMetrics fm = gc.getFontMetrics();
    gc.drawString(text, (int)((line.getX1() + line.getX2()) / 2 - fm.stringWidth(text) / 2.0), (int)((line.getY1() + line.getY2()) / 2) - 2);
    gc.drawString(valueText, (int)line.getX2() + 2, (int)line.getY2() + fm.getAscent() / 2);
  }

  @Override
  public boolean contains(double x, double y, DrawContext ctx)
  {
    return line != null && line.ptSegDist(x, y) <= 4;
  }
}
