package bars;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.sdk.common.BarSize;

/**
 * A bar that ends after a count rather than a time (ticks or volume): it knows how much of its
 * length has passed, so a label can count down to the next bar.
 */
public class CountdownBar extends Bar
{
  private int elapsed = 0;

  public CountdownBar(BarSize barSize, long time) { super(barSize, time); }

  @Override
  public boolean isCountdown() { return true; }

  /** How much of the bar's length (ticks or volume) has passed. */
  public int getElapsed() { return elapsed; }
  public void setElapsed(int n) { elapsed = Math.max(0, n); }
  /** Counts one more tick, or the volume of one. */
  public void addElapsed(int n) { elapsed += Math.max(0, n); }
}
