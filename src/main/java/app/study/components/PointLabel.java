package app.study.components;

import app.pattern.SwingPoint2;

import com.melsanex.platform.sdk.common.FontInfo;
import com.melsanex.platform.sdk.draw.Label;

import harmonic.PatternBase;

/**
 * The label on one point of a harmonic pattern: the point's letter (O, X, A, B, C, D, the last
 * point being D), until a ratio measured at the point is shown in its place.
 */
public class PointLabel extends Label
{
  private static final String LETTERS = "OXABCD";

  public PointLabel(PatternBase pattern, SwingPoint2 point, FontInfo fi)
  {
    super(letterOf(pattern, point), fi.getFont(), fi.getColor(), fi.getBgColor());
  }

  private static String letterOf(PatternBase pattern, SwingPoint2 point)
  {
    int count = pattern.getSwingPoints().size();
    int i = pattern.getSwingPoints().indexOf(point);
    int letter = LETTERS.length() - count + i;
    return i < 0 || letter < 0 ? "" : String.valueOf(LETTERS.charAt(letter));
  }

  /** The price the label sits at */
  public double getValue() { return getLocation() == null ? 0 : getLocation().getValue(); }

  public long getTime() { return getLocation() == null ? 0 : getLocation().getTime(); }

  public void setText(String text, FontInfo fi)
  {
    setText(text);
    setFont(fi.getFont());
    setTextColor(fi.getColor());
  }
}
