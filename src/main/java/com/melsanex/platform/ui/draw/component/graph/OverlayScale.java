package com.melsanex.platform.ui.draw.component.graph;

/**
 * The value scale of a study drawn over the price panel (compact studies): it spans the price
 * panel's height, keeps the study's insets, and labels its values with the study's tick size and
 * optionally as thousands (K) and millions (M).
 */
public abstract class OverlayScale extends GraphPane
{
  private boolean formatMK = false;
  private double minTick = 0;
  private int maxPanelSize = 0, panelSizeSum = 0;

  public void setFormatMK(boolean b) { formatMK = b; }
  public boolean isFormatMK() { return formatMK; }
  public void setMinTick(double t) { minTick = t; }
  /** The widest value axis of the graph, which the scale's labels line up with. */
  public void setMaxPanelSize(int n) { maxPanelSize = n; }
  public int getMaxPanelSize() { return maxPanelSize; }
  /** The width of the graph's side panels. */
  public void setPanelSizeSum(int n) { panelSizeSum = n; }
  public int getPanelSizeSum() { return panelSizeSum; }

  @Override
  public double getTickSize() { return minTick > 0 ? minTick : super.getTickSize(); }

  @Override
  public String formatValue(double value)
  {
    if (!formatMK) return super.formatValue(value);
    double a = Math.abs(value);
    if (a >= 1_000_000) return String.format("%.2fM", value / 1_000_000);
    if (a >= 1_000) return String.format("%.1fK", value / 1_000);
    return super.formatValue(value);
  }
}
