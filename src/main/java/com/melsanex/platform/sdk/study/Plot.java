package com.melsanex.platform.sdk.study;

import com.melsanex.platform.sdk.common.LineInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One graph area a study draws in: the values it draws as paths, bars, price bars and axis
 * indicators (each tied to the setting that styles it), its guides and horizontal lines, and the
 * values its vertical range follows.
 */
public class Plot
{
  private String[] labelSettings;
  private String labelPrefix;
  private String tabName;
  /** value key to path setting key */
  private Map<Object, String> paths = new LinkedHashMap<>();
  /** value key to indicator setting key */
  private Map<Object, String> indicators = new LinkedHashMap<>();
  /** value key to bar setting key (null when the bar colors are set per bar) */
  private Map<Object, String> bars = new LinkedHashMap<>();
  /** value key to price bar setting key */
  private Map<Object, String> priceBars = new LinkedHashMap<>();
  private List<String> guides = new ArrayList<>();
  private List<LineInfo> horizontalLines = new ArrayList<>();
  private Object[] rangeKeys;
  private Double maxBottomValue;
  private Double minTopValue;
  private boolean enabled = true;
  private boolean formatMK;
  private int topInsetPixels = 5;
  private int bottomInsetPixels = 5;

  public String[] getLabelSettings() { return labelSettings; }
  public void setLabelSettings(String... labelSettings) { this.labelSettings = labelSettings; }
  public String getLabelPrefix() { return labelPrefix; }
  public void setLabelPrefix(String labelPrefix) { this.labelPrefix = labelPrefix; }
  public String getTabName() { return tabName; }
  public void setTabName(String tabName) { this.tabName = tabName; }

  public void declarePath(Object valueKey, String pathSetting) { paths.put(valueKey, pathSetting); }
  public Map<Object, String> getPaths() { return paths; }

  public void declareIndicator(Object valueKey, String indicatorSetting) { indicators.put(valueKey, indicatorSetting); }
  public Map<Object, String> getIndicators() { return indicators; }

  /** Draws the value as bars colored per bar (DataSeries.setBarColor). */
  public void declareBars(Object valueKey) { bars.put(valueKey, null); }
  public Map<Object, String> getBars() { return bars; }

  /** The value at the key holds a PriceData per bar. */
  public void declarePriceBar(Object valueKey, String priceBarSetting) { priceBars.put(valueKey, priceBarSetting); }
  public Map<Object, String> getPriceBars() { return priceBars; }

  public void declareGuide(String guideSetting) { guides.add(guideSetting); }
  public List<String> getGuides() { return guides; }

  public void addHorizontalLine(LineInfo line) { horizontalLines.add(line); }
  public List<LineInfo> getHorizontalLines() { return horizontalLines; }

  /** The value keys whose values set the vertical range. */
  public void setRangeKeys(Object... rangeKeys) { this.rangeKeys = rangeKeys; }
  public List<Object> getRangeKeys() { return rangeKeys == null ? new ArrayList<>() : Arrays.asList(rangeKeys); }

  /** The range always reaches down to at least this value. */
  public Double getMaxBottomValue() { return maxBottomValue; }
  public void setMaxBottomValue(double maxBottomValue) { this.maxBottomValue = maxBottomValue; }
  /** The range always reaches up to at least this value. */
  public Double getMinTopValue() { return minTopValue; }
  public void setMinTopValue(double minTopValue) { this.minTopValue = minTopValue; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }
  /** Axis values are shortened with K and M. */
  public boolean isFormatMK() { return formatMK; }
  public void setFormatMK(boolean formatMK) { this.formatMK = formatMK; }
  public int getTopInsetPixels() { return topInsetPixels; }
  public void setTopInsetPixels(int topInsetPixels) { this.topInsetPixels = topInsetPixels; }
  public int getBottomInsetPixels() { return bottomInsetPixels; }
  public void setBottomInsetPixels(int bottomInsetPixels) { this.bottomInsetPixels = bottomInsetPixels; }
}
