package com.melsanex.platform.ui.console.dock;

import action.ActionItem;
import app.chart.Chart;
import app.chart.ReplayBar;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.ui.dock.DockFactory;
import com.melsanex.common.ui.dock.DockListener;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.common.ui.dock.DockStation;
import com.melsanex.common.ui.dock.Dockable;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.Enums.PageType;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.common.PlatformAction;
import com.melsanex.platform.ui.console.DockableWindow;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

import org.json.JSONObject;

/**
 * A page of the console: its stations hold charts and panels. The page knows its kind (what its
 * default layout shows), the chart of its selected tab, and whether it replays its charts; in
 * replay mode the replay bar sits under the page. Its stations carry out the window's new-tab
 * actions.
 */
public class ChartDock extends com.melsanex.common.ui.dock.DockHandler
{
  /** The panels the new-tab menu offers, by their factory names in the window's DockFactory. */
  static final String[][] NEW_TABS = {
    { "watchListFactory", "LBL_WATCH_LIST" }, { "positionsPanelFactory", "LBL_POSITIONS" },
    { "orderPanelFactory", "LBL_ORDERS" }, { "tradeHistoryPanelFactory", "LBL_TRADES" },
    { "accountPanelFactory", "LBL_ACCOUNTS" }, { "balancesPanelFactory", "LBL_BALANCES" },
    { "alertsPanelFactory", "LBL_ALERTS" }, { "journalPanelFactory", "LBL_JOURNAL" },
    { "newsPanelFactory", "LBL_NEWS" }, { "scanFactory", "LBL_SCANNER" },
    { "optionChainFactory", "LBL_OPTION_CHAIN" }, { "optimizerFactory", "LBL_OPTIMIZER" },
    { "gaugePanelFactory", "LBL_GAUGES" }, { "domFactory", "LBL_DOM" }, { "tsFactory", "LBL_TIME_SALES" } };

  private PageType content = PageType.CHART;
  private final ObjectProperty<Chart> chart = new SimpleObjectProperty<>();
  private final BooleanProperty replayMode = new SimpleBooleanProperty(false);
  private ReplayBar replayBar;

  public ChartDock()
  {
    this(PageType.CHART, "");
  }

  public ChartDock(PageType type, String title)
  {
    super(Messages.get(title));
    if (type != null) content = type;
    selectedDockableProperty().addListener((o, oldValue, d) -> { if (d instanceof ChartDockable) chart.set(((ChartDockable)d).getChart()); });
    replayMode.addListener((o, oldValue, on) -> showReplayBar(on));
  }

  public PageType getContent() { return content; }
  public void setContent(PageType type) { if (type != null) content = type; }

  // ---- charts

  public ObjectProperty chartProperty() { return chart; }
  public Chart getChart() { return getActiveChart(); }
  /** The chart of the panel last selected, while the page still has that panel */
  public Chart getActiveChart() { return getCharts().contains(chart.get()) ? chart.get() : null; }

  public List<ChartPanel> getPanels()
  {
    List<ChartPanel> list = new ArrayList<>();
    for (Dockable d : getDockables()) if (d instanceof ChartPanel) list.add((ChartPanel)d);
    return list;
  }

  public List<Chart> getCharts()
  {
    List<Chart> list = new ArrayList<>();
    for (Dockable d : getDockables()) if (d instanceof ChartDockable && ((ChartDockable)d).getChart() != null) list.add(((ChartDockable)d).getChart());
    return list;
  }

  // ---- replay

  public boolean isReplayEnabled() { return replayMode.get(); }
  public void setReplayMode(boolean b) { replayMode.set(b); }
  public BooleanProperty replayModeProperty() { return replayMode; }
  public ReplayBar getReplayBar() { return replayBar; }

  private void showReplayBar(boolean on)
  {
    if (on && replayBar == null)
    {
      replayBar = new ReplayBar(this);
      setBottom(replayBar);
    }
    else if (!on && replayBar != null)
    {
      // its run ends as at Power off (as the chart window's toggle powers its bar off): no account, order or position of it goes on
      replayBar.powerOff();
      setBottom(null);
      replayBar.destroy();
      replayBar = null;
    }
  }

  @Override
  public Property getProperty(String id)
  {
    if ("showReplayProperty".equals(id)) return replayMode;
    return super.getProperty(id);
  }

  // ---- stations

  // The page's own stations are made here as DockHandler makes its plain ones: with the page's
  // factory, tab location and tab visibility, their closed tabs told to the page's listeners.
  private final List<DockListener> listeners = new ArrayList<>();
  private TabLocation tabLocation;

  @Override
  public void addDockListener(DockListener l) { super.addDockListener(l); listeners.add(l); }
  @Override
  public void removeDockListener(DockListener l) { super.removeDockListener(l); listeners.remove(l); }

  @Override
  public void setTabLocation(TabLocation location)
  {
    tabLocation = location;
    super.setTabLocation(location);
  }

  @Override
  public DockStation createStation()
  {
    Station s = new Station();
    s.setFactory(getFactory());
    s.setHandler(this);
    if (tabLocation != null) s.setTabLocation(tabLocation);
    s.setTabsVisible(isShowTabs());
    s.addDockListener(d -> { for (DockListener l : new ArrayList<>(listeners)) l.closed(d); });
    s.setTabAction(new PlatformAction("NEW_TAB_ACTIONS", Icon.PLUS), e -> s.applyAction(Action.NEW_TAB_ACTIONS));
    return s;
  }

  /** A station of the page: its tab button offers the panels that can be added to it. */
  class Station extends DockStation implements ActionablePanel
  {
    @Override
    public void applyAction(ActionItem action)
    {
      Window w = getScene() == null ? null : getScene().getWindow();
      if (action == Action.NEW_CHART_TAB && w instanceof DockableWindow)
      {
        DockableWindow dw = (DockableWindow)w;
        if (dw.getInstrument2() != null) dw.openChart(dw.getInstrument2(), this);
        return;
      }
      if (action != Action.NEW_TAB_ACTIONS || w == null) return;
      ContextMenu menu = new ContextMenu();
      DockFactory factory = getFactory();
      for (String[] tab : NEW_TABS)
      {
        DockLayoutStore store = factory == null ? null : factory.getFactory(tab[0]);
        if (store == null) continue;
        MenuItem item = new MenuItem(Messages.get(tab[1]));
        item.setOnAction(e -> addPanel(factory, tab[0]));
        menu.getItems().add(item);
      }
      if (w instanceof DockableWindow && ((DockableWindow)w).getInstrument2() != null)
      {
        MenuItem item = new MenuItem(Messages.get("LBL_CHART"));
        item.setOnAction(e -> applyAction(Action.NEW_CHART_TAB));
        menu.getItems().add(0, item);
      }
      javafx.geometry.Bounds b = localToScreen(getBoundsInLocal());
      if (b != null) menu.show(this, b.getMinX() + 20, b.getMinY() + 20);
    }

    /** A new panel of that kind with its default settings; none when its feature is off. */
    private void addPanel(DockFactory factory, String name)
    {
      Dockable d = factory.create(name, new JSONObject());
      if (d == null) return;
      addDockable(d);
      setSelectedDockable(d);
    }
  }

  // ---- saving

  @Override
  public List getNVPs()
  {
    List nvps = super.getNVPs();
    nvps.add(nvp("type", content.name()));
    nvps.add(nvp("replay", isReplayEnabled(), false));
    return nvps;
  }

  @Override
  public void fromJSON(JSONObject obj)
  {
    super.fromJSON(obj);
    PageType t = null;
    for (PageType p : PageType.values()) if (p.name().equals(obj.str("type"))) t = p;
    setContent(t);
    setReplayMode(obj.is("replay", false));
  }

  @Override
  public void destroy()
  {
    setReplayMode(false);
    super.destroy();
  }
}
