package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.platform.common.Enums.Scaling;
import com.melsanex.platform.databean.MWInstrument;

/**
 * A vertical value scale: the value range shown and the pixel height it is drawn in. Value v is
 * at y = top + topInset + (max - v) / scale, where scale is the value per pixel; a log scale does
 * the same with log values. An inverted scale runs the other way.
 */
public class ValueAxis
{
  protected MWInstrument instrument;
  private double min = 0, max = 100;
  private double rangeMin = Double.NaN, rangeMax = Double.NaN;
  private double minValue = Double.NaN, maxValue = Double.NaN;
  private double top = 0, height = 100;
  private double topInset = 0, bottomInset = 0;
  private boolean inverted = false;
  private Scaling scaleMode;

  public ValueAxis() {}

  public ValueAxis(MWInstrument instrument)
  {
    this.instrument = instrument;
  }

  public MWInstrument getInstrument() { return instrument; }
  public void setInstrument(MWInstrument instrument) { this.instrument = instrument; }

  public double getMin() { return min; }
  public double getMax() { return max; }

  /** Sets the shown range without checks. */
  public void setBounds(double min, double max)
  {
    this.min = min;
    this.max = max;
  }

  /** Sets the shown range; true when it changed. */
  public boolean setRange(double min, double max)
  {
    boolean changed = min != this.min || max != this.max;
    setBounds(min, max);
    return changed;
  }

  /** Sets the shown range when it is a real, non-empty range; returns true when it changed. */
  public boolean setBoundsChecked(double min, double max)
  {
    if (Double.isNaN(min) || Double.isNaN(max) || Double.isInfinite(min) || Double.isInfinite(max) || max <= min) return false;
    if (min == this.min && max == this.max) return false;
    setBounds(min, max);
    return true;
  }

  /** The user's fixed range, NaN when the range follows the data. */
  public double getRangeMin() { return rangeMin; }
  public double getRangeMax() { return rangeMax; }
  public void setRangeMin(double v) { rangeMin = v; }
  public void setRangeMax(double v) { rangeMax = v; }

  /** The lowest and highest values of the data shown, NaN before the data is known. */
  public double getMinValue() { return Double.isNaN(minValue) ? min : minValue; }
  public double getMaxValue() { return Double.isNaN(maxValue) ? max : maxValue; }
  public void setMinValue(double v) { minValue = v; }
  public void setMaxValue(double v) { maxValue = v; }

  public double getTopInset() { return topInset; }
  public void setTopInset(double v) { topInset = Math.max(0, v); }
  public double getBottomInset() { return bottomInset; }
  public void setBottomInset(double v) { bottomInset = Math.max(0, v); }

  public boolean isInverted() { return inverted; }
  public void setInverted(boolean inverted) { this.inverted = inverted; }

  public Scaling getScaleMode() { return scaleMode; }
  public void setScaleMode(Scaling mode) { scaleMode = mode; }

  public boolean isLog()
  {
    return scaleMode != null && scaleMode.name().startsWith("LOG") && min > 0;
  }

  /** The pixel area the scale is drawn in. */
  public void setPixelBounds(double top, double height)
  {
    this.top = top;
    this.height = Math.max(1, height);
  }

  public double getTop() { return top; }
  public int getPixelHeight() { return (int)height; }

  private double plotHeight() { return Math.max(1, height - topInset - bottomInset); }

  private double v(double x) { return isLog() ? Math.log(Math.max(x, 1e-12)) : x; }
  private double unv(double x) { return isLog() ? Math.exp(x) : x; }

  /** The value per pixel. */
  public double getScale()
  {
    return (v(max) - v(min)) / plotHeight();
  }

  public double toPixel(double value)
  {
    double f = (v(max) - v(value)) / (v(max) - v(min));
    if (inverted) f = 1 - f;
    return top + topInset + f * plotHeight();
  }

  public double toPixel(Double value) { return value == null ? Double.NaN : toPixel(value.doubleValue()); }
  public double toPixel(Float value) { return value == null ? Double.NaN : toPixel(value.doubleValue()); }

  public double toY(double value) { return toPixel(value); }

  public double toValue(double y)
  {
    double f = (y - top - topInset) / plotHeight();
    if (inverted) f = 1 - f;
    return unv(v(max) - f * (v(max) - v(min)));
  }

  public double toValue(int y) { return toValue((double)y); }

  /** The value (as toValue gives it) rounded to the instrument's tick. */
  public double toPrice(double value) { return roundToTick(value); }

  /** The height in pixels of a value distance. */
  public double scaleValue(double value)
  {
    return value / getScale();
  }

  public double getTickSize()
  {
    double t = instrument == null ? 0 : instrument.getMinTick();
    return t > 0 ? t : 0.01;
  }

  public double getMinTick() { return getTickSize(); }

  public double roundToTick(double value)
  {
    double t = getTickSize();
    return Math.round(value / t) * t;
  }

  /** Recomputes the range from the data range and the insets. */
  public void updateBounds()
  {
    if (!Double.isNaN(rangeMin) && !Double.isNaN(rangeMax) && rangeMax > rangeMin) {
      setBounds(rangeMin, rangeMax);
      return;
    }
    if (Double.isNaN(minValue) || Double.isNaN(maxValue)) return;
    double lo = minValue, hi = maxValue;
    if (hi <= lo) {
      hi = lo + getTickSize() * 10;
      lo = lo - getTickSize() * 10;
    }
    setBoundsChecked(lo, hi);
  }

  public void refreshScale() { updateBounds(); }
}
