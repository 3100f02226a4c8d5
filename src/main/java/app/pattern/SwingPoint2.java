package app.pattern;

import com.melsanex.platform.ui.draw.Anchor;

/**
 * A swing high or low of a bar series: the bar where price turned. Its strength is the number of
 * bars on each side that it tops (or bottoms), so stronger swings are more significant turns.
 */
public class SwingPoint2 implements Comparable<SwingPoint2>
{
  private final PatternSettings settings;
  private final int index;
  private final boolean high;
  private final int strength;
  private boolean finished = false;

  public SwingPoint2(PatternSettings settings, int index, boolean high, int strength)
  {
    this.settings = settings;
    this.index = index;
    this.high = high;
    this.strength = strength;
  }

  public PatternSettings getSettings() { return settings; }
  public int getIndex() { return index; }
  public boolean isHigh() { return high; }
  public boolean isLow() { return !high; }
  public int getStrength() { return strength; }

  /** The high of a swing high, the low of a swing low. */
  public float getPrice() { return high ? settings.getHigh(index) : settings.getLow(index); }

  public long getTime() { return settings.getTime(index); }

  public Anchor getAnchor() { return new Anchor(getTime(), getPrice()); }

  /** The highest high after this swing, up to and including the bar index. */
  public float getHighSince(int toIndex)
  {
    float h = -Float.MAX_VALUE;
    for (int i = index + 1; i <= toIndex && i < settings.getBarCount(); i++) h = Math.max(h, settings.getHigh(i));
    return h == -Float.MAX_VALUE ? getPrice() : h;
  }

  /** The lowest low after this swing, up to and including the bar index. */
  public float getLowSince(int toIndex)
  {
    float l = Float.MAX_VALUE;
    for (int i = index + 1; i <= toIndex && i < settings.getBarCount(); i++) l = Math.min(l, settings.getLow(i));
    return l == Float.MAX_VALUE ? getPrice() : l;
  }

  /** Marks the swing as final: later bars no longer move it. */
  public void finish() { finished = true; }
  public boolean isFinished() { return finished; }

  @Override
  public int compareTo(SwingPoint2 o) { return Integer.compare(index, o.index); }

  @Override
  public String toString() { return (high ? "H" : "L") + index + "@" + getPrice(); }
}
