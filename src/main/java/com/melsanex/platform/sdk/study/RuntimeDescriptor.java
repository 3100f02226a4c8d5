package com.melsanex.platform.sdk.study;

import com.melsanex.platform.sdk.common.desc.ValueDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a study produces at run time: its exported values and signals, the settings that make up
 * its label and its identity, and its plots. The default plot is the study's own graph (the price
 * graph for an overlay); the price plot is drawn on the price graph by a study in its own panel.
 * The declare and label methods here apply to the default plot.
 */
public class RuntimeDescriptor
{
  public static final String DEFAULT_PLOT = "__DEFAULT__";
  public static final String PRICE_PLOT = "__PRICE__";

  private Plot defaultPlot = new Plot();
  private Plot pricePlot = new Plot();
  private Map<String, Plot> plots = new LinkedHashMap<>();
  private boolean pricePlotRequired;
  private List<ValueDescriptor> exportedValues = new ArrayList<>();
  /** signal key to label */
  private Map<Object, String> signals = new LinkedHashMap<>();
  private List<String> idSettings = new ArrayList<>();

  public RuntimeDescriptor()
  {
    plots.put(DEFAULT_PLOT, defaultPlot);
    plots.put(PRICE_PLOT, pricePlot);
  }

  public Plot getDefaultPlot() { return defaultPlot; }
  public Plot getPricePlot() { return pricePlot; }

  public void addPlot(String key, Plot plot) { plots.put(key, plot); }
  public Plot getPlot(String key) { return plots.get(key); }
  /** The keys of all plots in the order added, the default and price plots first. */
  public List<String> getPlotKeys() { return new ArrayList<>(plots.keySet()); }

  /** Whether the price plot is shown even when nothing is declared on it. */
  public boolean isPricePlotRequired() { return pricePlotRequired; }
  public void setPricePlotRequired(boolean pricePlotRequired) { this.pricePlotRequired = pricePlotRequired; }

  public void exportValue(ValueDescriptor value) { exportedValues.add(value); }
  public List<ValueDescriptor> getExportedValues() { return exportedValues; }

  /** The exported value with the given key, or null. */
  public ValueDescriptor getExportedValue(Object key)
  {
    for(ValueDescriptor vd : exportedValues)
      if (vd.getKey() == null ? key == null : vd.getKey().equals(key)) return vd;
    return null;
  }

  public void declareSignal(Object key, String label) { signals.put(key, label); }
  public Map<Object, String> getSignals() { return signals; }

  /** The settings that tell instances of the study apart (see the study factory's unique id). */
  public void setIDSettings(String... settings) { idSettings = new ArrayList<>(Arrays.asList(settings)); }
  public List<String> getIDSettings() { return idSettings; }

  public void setLabelSettings(String... labelSettings) { defaultPlot.setLabelSettings(labelSettings); }
  public String[] getLabelSettings() { return defaultPlot.getLabelSettings(); }
  public void setLabelPrefix(String labelPrefix) { defaultPlot.setLabelPrefix(labelPrefix); }
  public String getLabelPrefix() { return defaultPlot.getLabelPrefix(); }
  public void setTabName(String tabName) { defaultPlot.setTabName(tabName); }
  public void declarePath(Object valueKey, String pathSetting) { defaultPlot.declarePath(valueKey, pathSetting); }
  public void declareIndicator(Object valueKey, String indicatorSetting) { defaultPlot.declareIndicator(valueKey, indicatorSetting); }
  public void declareBars(Object valueKey) { defaultPlot.declareBars(valueKey); }
  public void declarePriceBar(Object valueKey, String priceBarSetting) { defaultPlot.declarePriceBar(valueKey, priceBarSetting); }
  public void setRangeKeys(Object... rangeKeys) { defaultPlot.setRangeKeys(rangeKeys); }
  public void setTopInsetPixels(int pixels) { defaultPlot.setTopInsetPixels(pixels); }
  public void setBottomInsetPixels(int pixels) { defaultPlot.setBottomInsetPixels(pixels); }
}
