package com.melsanex.platform.sdk.study;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.DataContext;
import com.melsanex.platform.sdk.common.DataSeries;
import com.melsanex.platform.sdk.common.Defaults;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.Instrument;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.Tick;
import com.melsanex.platform.sdk.common.TimeFrame;
import com.melsanex.platform.sdk.common.desc.BarSizeDescriptor;
import com.melsanex.platform.sdk.common.desc.InstrumentDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingDescriptor;
import com.melsanex.platform.sdk.common.desc.SettingsDescriptor;
import com.melsanex.platform.sdk.draw.Figure;
import com.melsanex.platform.sdk.order_mgmt.Order;
import com.melsanex.platform.sdk.order_mgmt.OrderContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base of all studies and strategies. The runtime creates a study, calls initialize (where it
 * declares its settings and runtime descriptors), hands it its settings and data context, calls
 * onLoad, and then drives it with data events. By default every event computes the bars that are
 * not yet complete through calculate(index, ctx); a study that computes the whole series at once
 * overrides calculateValues instead.
 *
 * Figures are kept per plot key; a change of the figures is reported to property listeners as
 * "figures", once per begin/endFigureUpdate block.
 */
public abstract class Study implements Cloneable
{
  private Settings settings;
  private SettingsDescriptor settingsDescriptor;
  private RuntimeDescriptor runtimeDescriptor;
  private DataContext dataContext;
  private int minBars = 20;
  private Map<String, List<Figure>> figures = new LinkedHashMap<>();
  private int figureUpdates;
  private boolean figuresChanged;
  private PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private Enums.StrategyState state = Enums.StrategyState.INACTIVE;
  private Enums.EntryState entryState = Enums.EntryState.NONE;
  private boolean cancelInProgress;
  private ResourceBundle bundle;
  private boolean bundleLoaded;

  /** Declares the settings and runtime descriptors, taking default colors and fonts from defaults. */
  public abstract void initialize(Defaults defaults);

  /** Called once the settings are in place, before any calculation: the place for setMinBars. */
  public void onLoad(Defaults defaults) {}

  /** Computes the values of one bar. */
  protected void calculate(int index, DataContext ctx) {}

  /**
   * Computes every bar that is not yet complete, oldest first. The bar still forming is computed
   * only when bar updates are on.
   */
  protected void calculateValues(DataContext ctx)
  {
    DataSeries series = ctx.getDataSeries();
    boolean updates = getSettings().isBarUpdates();
    for(int i = 0; i < series.size(); i++)
    {
      if (series.isComplete(i)) continue;
      if (!updates && !series.isBarComplete(i)) continue;
      calculate(i, ctx);
    }
  }

  // Data events

  public void onDataSeriesUpdated(DataContext ctx) { calculateValues(ctx); }
  public void onNewDataSeries(DataContext ctx) { calculateValues(ctx); }
  public void onBarUpdate(DataContext ctx) { calculateValues(ctx); }
  public void onBarClose(DataContext ctx) { calculateValues(ctx); }
  public void onBarOpen(DataContext ctx) {}
  public void onTick(DataContext ctx, Tick tick) {}
  /** The visible part of the series moved (scrolling or zooming). */
  public void onDataSeriesMoved(DataContext ctx) {}

  /** The settings changed (the runtime has cleared the state): reload and compute again. */
  public void onSettingsUpdated(DataContext ctx)
  {
    onLoad(ctx.getDefaults());
    calculateValues(ctx);
  }

  /** Forgets what was computed: the figures. The runtime resets the data series itself. */
  public void clearState() { clearFigures(); }

  public void destroy()
  {
    figures.clear();
    dataContext = null;
  }

  // Strategy events, called with the order context while the strategy is active

  public void onActivate(OrderContext ctx) {}
  public void onDeactivate(OrderContext ctx) {}
  public void onReset(OrderContext ctx) {}
  public void onEnterNow(OrderContext ctx) {}
  public void onSignal(OrderContext ctx, Object signal) {}
  public void onBarUpdate(OrderContext ctx) {}
  public void onBarClose(OrderContext ctx) {}
  public void onBarOpen(OrderContext ctx) {}
  public void onSessionStarted(OrderContext ctx, TimeFrame session) {}
  public void onSessionEnded(OrderContext ctx, TimeFrame session) {}
  public void onOrderFilled(OrderContext ctx, Order order) {}
  public void onOrderCancelled(OrderContext ctx, Order order) {}
  public void onOrderModified(OrderContext ctx, Order order) {}
  public void onOrderRejected(OrderContext ctx, Order order) {}
  public void onPositionClosed(OrderContext ctx) {}

  public Enums.StrategyState getState() { return state; }
  public void setState(Enums.StrategyState state) { this.state = state; }
  public Enums.EntryState getEntryState() { return entryState; }
  public void setEntryState(Enums.EntryState entryState) { this.entryState = entryState; }
  public boolean isCancelInProgress() { return cancelInProgress; }
  public void setCancelInProgress(boolean cancelInProgress) { this.cancelInProgress = cancelInProgress; }
  /** The price a strategy's stop is at, when it manages one itself; null otherwise. */
  public Double getStopPrice() { return null; }
  /** The price a strategy's target is at, when it manages one itself; null otherwise. */
  public Double getTargetPrice() { return null; }

  // Settings and descriptors

  /** The settings; a study not given any reads its descriptor's defaults. */
  public Settings getSettings()
  {
    if (settings == null)
    {
      settings = new Settings();
      settings.setDescriptor(settingsDescriptor);
    }
    return settings;
  }

  public void setSettings(Settings settings) { this.settings = settings; }

  public SettingsDescriptor getSettingsDescriptor() { return settingsDescriptor; }

  public void setSettingsDescriptor(SettingsDescriptor sd)
  {
    this.settingsDescriptor = sd;
    if (settings != null && settings.getDescriptor() == null) settings.setDescriptor(sd);
  }

  /** Creates an empty settings descriptor, sets it and returns it. */
  protected SettingsDescriptor createSD()
  {
    SettingsDescriptor sd = new SettingsDescriptor();
    setSettingsDescriptor(sd);
    return sd;
  }

  public RuntimeDescriptor getRuntimeDescriptor() { return runtimeDescriptor; }
  public void setRuntimeDescriptor(RuntimeDescriptor desc) { this.runtimeDescriptor = desc; }

  public DataContext getDataContext() { return dataContext; }
  public void setDataContext(DataContext ctx) { this.dataContext = ctx; }

  public StudyHeader getHeader() { return getClass().getAnnotation(StudyHeader.class); }

  /** The number of bars of history the study needs. */
  public int getMinBars() { return minBars; }
  public int getMinBars(DataContext ctx) { return getMinBars(); }
  public void setMinBars(int minBars) { this.minBars = minBars; }

  /** The earliest time data is needed from, or null to go by the minimum bar count. */
  public Long getMinStartTime() { return null; }
  public Long getMinStartTime(DataContext ctx) { return getMinStartTime(); }

  /** The instruments and bar sizes the study's settings name beyond the chart's own. */
  public List<Instrument> getInstruments()
  {
    List<Instrument> list = new ArrayList<>();
    for(Object value : getValues(InstrumentDescriptor.class))
      if (!list.contains(value)) list.add((Instrument)value);
    return list;
  }

  public List<BarSize> getBarSizes()
  {
    List<BarSize> list = new ArrayList<>();
    for(Object value : getValues(BarSizeDescriptor.class))
      if (!list.contains(value)) list.add((BarSize)value);
    return list;
  }

  private List<Object> getValues(Class descClass)
  {
    List<Object> values = new ArrayList<>();
    if (settingsDescriptor == null) return values;
    for(SettingDescriptor sd : settingsDescriptor.getSettings())
    {
      if (!descClass.isInstance(sd)) continue;
      Object value = getSettings().getValue(sd.getName());
      if (value != null) values.add(value);
    }
    return values;
  }

  /**
   * The study's label: the label prefix (else the header's label) followed by the values of the
   * label settings, for example "WMA (CLOSE, 20)".
   */
  public String getLabel()
  {
    RuntimeDescriptor rd = getRuntimeDescriptor();
    String prefix = rd == null ? null : rd.getLabelPrefix();
    if (prefix == null) prefix = getHeader() == null ? getClass().getSimpleName() : get(getHeader().label());
    String values = Settings.format(getSettings(), rd == null ? null : rd.getLabelSettings());
    return values.isEmpty() ? prefix : prefix + " (" + values + ")";
  }

  /**
   * The string for the key from the header's resource bundle, formatted with the arguments
   * (MessageFormat). A missing bundle or key gives the key itself.
   */
  public String get(String key, Object... args)
  {
    String text = key;
    ResourceBundle rb = getBundle();
    if (rb != null && key != null)
    {
      try { text = rb.getString(key); }
      catch (MissingResourceException ex) { text = key; }
    }
    if (args == null || args.length == 0 || text == null) return text;
    return MessageFormat.format(text, args);
  }

  private ResourceBundle getBundle()
  {
    if (bundleLoaded) return bundle;
    bundleLoaded = true;
    StudyHeader header = getHeader();
    if (header == null || header.rb().isEmpty()) return null;
    try { bundle = ResourceBundle.getBundle(header.rb(), Locale.getDefault(), getClass().getClassLoader()); }
    catch (MissingResourceException ex) { bundle = null; }
    return bundle;
  }

  /** Logs a warning about the study. */
  protected void warning(String message)
  {
    CollectionUtil.logger.warning(getClass().getSimpleName() + ": " + message);
  }

  // Signals

  /** Whether the value at key1 crossed above the value at key2 at this bar. */
  protected boolean crossedAbove(DataSeries series, int index, Object key1, Object key2)
  {
    if (index < 1) return false;
    Double v1 = series.getDouble(index, key1), v2 = series.getDouble(index, key2);
    Double p1 = series.getDouble(index-1, key1), p2 = series.getDouble(index-1, key2);
    if (v1 == null || v2 == null || p1 == null || p2 == null) return false;
    return p1 <= p2 && v1 > v2;
  }

  /** Whether the value at key1 crossed below the value at key2 at this bar. */
  protected boolean crossedBelow(DataSeries series, int index, Object key1, Object key2)
  {
    if (index < 1) return false;
    Double v1 = series.getDouble(index, key1), v2 = series.getDouble(index, key2);
    Double p1 = series.getDouble(index-1, key1), p2 = series.getDouble(index-1, key2);
    if (v1 == null || v2 == null || p1 == null || p2 == null) return false;
    return p1 >= p2 && v1 < v2;
  }

  // Figures

  /** Adds a figure to the study's default plot. */
  public void addFigure(Figure figure) { addFigure(RuntimeDescriptor.DEFAULT_PLOT, figure); }

  public void addFigure(String plot, Figure figure)
  {
    if (figure == null) return;
    synchronized(figures)
    {
      figures.computeIfAbsent(plot, k -> new ArrayList<>()).add(figure);
    }
    figuresChanged();
  }

  public void removeFigure(Figure figure)
  {
    if (figure == null) return;
    boolean removed = false;
    synchronized(figures)
    {
      for(List<Figure> list : figures.values())
        removed |= list.remove(figure);
    }
    if (removed) figuresChanged();
  }

  public void clearFigures()
  {
    boolean had;
    synchronized(figures)
    {
      had = !figures.isEmpty();
      figures.clear();
    }
    if (had) figuresChanged();
  }

  /** The figures of the default plot. */
  public List<Figure> getFigures() { return getFigures(RuntimeDescriptor.DEFAULT_PLOT); }

  public List<Figure> getFigures(String plot)
  {
    synchronized(figures)
    {
      List<Figure> list = figures.get(plot);
      return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
  }

  /** Holds back "figures" events until the matching endFigureUpdate. */
  public void beginFigureUpdate() { figureUpdates++; }

  public void endFigureUpdate()
  {
    if (figureUpdates > 0) figureUpdates--;
    if (figureUpdates == 0 && figuresChanged)
    {
      figuresChanged = false;
      changes.firePropertyChange("figures", null, this);
    }
  }

  private void figuresChanged()
  {
    if (figureUpdates > 0) { figuresChanged = true; return; }
    changes.firePropertyChange("figures", null, this);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) { changes.addPropertyChangeListener(listener); }
  public void removePropertyChangeListener(PropertyChangeListener listener) { changes.removePropertyChangeListener(listener); }

  /**
   * A copy with the same settings and descriptors, no figures, and the same property listeners.
   */
  @Override
  public Study clone()
  {
    try
    {
      Study copy = (Study)super.clone();
      copy.figures = new LinkedHashMap<>();
      copy.figureUpdates = 0;
      copy.figuresChanged = false;
      copy.changes = new PropertyChangeSupport(copy);
      for(PropertyChangeListener l : changes.getPropertyChangeListeners())
        copy.changes.addPropertyChangeListener(l);
      return copy;
    }
    catch (CloneNotSupportedException ex) { throw new IllegalStateException(ex); }
  }
}
