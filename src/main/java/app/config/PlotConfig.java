package app.config;

/**
 * The user's overrides for one plot of a study (by plot key): whether it is shown and its top
 * and bottom insets in pixels. A study without a PlotConfig for a key uses the plot's own values.
 */
public class PlotConfig
{
  private final String key;
  private boolean enabled = true;
  private int topInset, bottomInset;

  public PlotConfig(String key) { this.key = key; }

  public String getKey() { return key; }
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean b) { enabled = b; }
  public int getTopInset() { return topInset; }
  public void setTopInset(int i) { topInset = i; }
  public int getBottomInset() { return bottomInset; }
  public void setBottomInset(int i) { bottomInset = i; }
}
