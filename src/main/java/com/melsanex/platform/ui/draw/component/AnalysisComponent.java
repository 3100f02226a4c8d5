/*
 * Keeps one open undo snapshot of the figure's bean: startChange stores an UndoState of the model
 * together with the graph's model, and endChange completes it. When the saved JSON text differs,
 * endChange passes the state to the graph model's undo list and to the graph's undo support, then
 * repaints. applyChange wraps a Runnable in the two calls so the step is ended on any exit. The
 * menu helpers build items labelled through BarSizeUtil from a key or from an action's enum name.
 * Items for figure, settings and line actions run their work inside applyChange, while plain
 * action items call onAction, which does nothing here.
 */
package com.melsanex.platform.ui.draw.component;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.collections.ObservableList;

import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.Action;
import com.melsanex.platform.common.themes.ChartTheme;
import com.melsanex.platform.databean.DataBean;
import com.melsanex.platform.ui.draw.FigureHost;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.Undo.UndoState;

/**
 * A figure that belongs to the analysis of a chart: a drawing or a study figure. Changes made to
 * it between startChange and endChange are one undoable step. It builds its context menu with the
 * helpers here; a menu action runs through onAction.
 */
public abstract class AnalysisComponent extends Figure
{
  /**
   * The step opened by startChange, or null; a second startChange before endChange replaces it, so
   * the earlier before-snapshot is dropped.
   */
  private UndoState change;
  /**
   * Set only by onActivate and cleared only by onDeactivate; isActivated is its only reader here.
   */
  private boolean activated = false;

  public AnalysisComponent(DataBean bean, FigureHost graph)
  {
    super(bean, graph);
  }

  // ---------- Undoable changes ---------- //

  public void startChange()
  {
    Graph g = getGraph();
    // The before-snapshot is taken now, as the bean's JSON text; with no graph the state gets no
    // model, so a later undo or redo selects nothing in an area model.
    change = new UndoState(getModel(), g == null ? null : g.getModel());
  }

  public void endChange()
  {
    UndoState s = change;
    // Cleared before anything else runs, so a second endChange, or one without a startChange,
    // stops at the null check below.
    change = null;
    if (s == null) return;
    s.end();
    Graph g = getGraph();
    // isChanged is false when the bean has no JSON form (both snapshots are null) or when its text
    // came back equal, for example a flag toggled twice inside one step; in both cases nothing is
    // recorded.
    if (g != null && s.isChanged()) g.getModel().addUndo(s);
    // The change is one of the chart's analysis too, so it is marked changed and saved
    if (g != null && s.isChanged() && g.getUndoSupport() != null) g.getUndoSupport().addEdit(new edits.StateEdit(s));
    // Repaints even when nothing was recorded.
    refresh();
  }

  /** Runs the change as one undoable step. */
  public void applyChange(Runnable r)
  {
    startChange();
    try {
      r.run();
    }
    finally {
      endChange();
    }
  }

  // ---------- Activation ---------- //

  /** Called when the component's graph becomes the active one. */
  public void onActivate() { activated = true; }
  public void onDeactivate() { activated = false; }
  public boolean isActivated() { return activated; }

  /** Whether the component may be built after the chart has loaded its data. */
  public boolean supportsDeferredLoad() { return false; }

  // ---------- Names and theme ---------- //

  public String getTypeName() { return getClass().getSimpleName(); }

  public ChartTheme getTheme()
  {
    Graph g = getGraph();
    ChartTheme t = g == null ? null : g.getTheme();
    // Falls back in order: a missing graph, or a graph without a theme, gives the global
    // ChartTheme.getTheme().
    return t == null ? ChartTheme.getTheme() : t;
  }

  public ChartTheme getColors() { return getTheme(); }

  /**
   * All four lookups go to BarSizeUtil.getString; the action helpers below pass an Action's enum
   * name as the key.
   */
  protected static String localize(String key) { return BarSizeUtil.getString(key); }
  protected static String localizeFormat(String key, Object... args) { return BarSizeUtil.getString(key, args); }
  protected static String getString(String key, Object... args) { return BarSizeUtil.getString(key, args); }
  protected static String getMessage(String key) { return BarSizeUtil.getString(key); }

  // ---------- Capabilities ---------- //

  public boolean isCustomizable() { return false; }
  public boolean isTemplateEnabled() { return false; }
  public boolean isCopyEnabled() { return true; }
  public boolean isCloneEnabled() { return true; }
  public boolean isMagnetRequired() { return false; }
  public boolean supportsShadow() { return false; }
  public boolean supportsFill() { return false; }
  public boolean supportsBorder() { return false; }
  public boolean supportsAlerts() { return false; }

  // ---------- Context menu ---------- //

  @Override
  public void populateContextMenu(ContextMenu menu, Point p)
  {
    populateMenu(menu, p);
  }

  public void populateMenu(ContextMenu menu, Point p)
  {
    fillContextMenu(menu, p);
  }

  public void fillContextMenu(ContextMenu menu, Point p) {}

  /** Handles the menu over a handle or label itself; true when nothing more must be added. */
  protected boolean handleContextMenu(ContextMenu menu, Point p) { return fillPointMenu(menu, p); }
  protected boolean fillPointMenu(ContextMenu menu, Point p) { return false; }
  protected void addPointMenuItems(ContextMenu menu, Point p) { fillPointMenu(menu, p); }
  protected void addSpecialItems(ContextMenu menu, Point p) {}

  /** The edit item every component has: delete. */
  protected void addEditItems(ContextMenu menu)
  {
    // Removal goes straight to the graph, outside applyChange, so this component records no undo
    // state for it; with no graph the item does nothing.
    addMenuItem(menu, "DELETE", e -> {
      Graph g = getGraph();
      if (g != null) g.removeFigure(this);
    });
  }

  protected void addDefaultItems(ContextMenu menu) { addEditItems(menu); }
  protected void addBaseMenuItems(ContextMenu menu) { addEditItems(menu); }

  /** Runs a menu action on this component; the settings toggles are handled by DrawComponent. */
  protected void onAction(Action a) {}

  private MenuItem actionItem(Action a)
  {
    MenuItem mi = new MenuItem(localize(a.name()));
    // onAction is looked up when the item is clicked, so a subclass override applies;
    // DrawComponent toggles settings flags there.
    mi.setOnAction(e -> onAction(a));
    return mi;
  }

  protected MenuItem addAction(ContextMenu menu, Action a)
  {
    MenuItem mi = actionItem(a);
    menu.getItems().add(mi);
    return mi;
  }

  protected MenuItem addActionItem(ContextMenu menu, Action a) { return addAction(menu, a); }

  protected MenuItem addActionItem(Menu menu, Action a)
  {
    MenuItem mi = actionItem(a);
    menu.getItems().add(mi);
    return mi;
  }

  protected MenuItem addSubMenuAction(Menu menu, Action a) { return addActionItem(menu, a); }
  protected MenuItem addMenuAction(Menu menu, Action a) { return addActionItem(menu, a); }
  protected MenuItem addMenuItem(Menu menu, Action a) { return addActionItem(menu, a); }

  protected Menu addSubMenu(ContextMenu menu, String key)
  {
    Menu m = new Menu(localize(key));
    menu.getItems().add(m);
    return m;
  }

  protected Menu addMenu(ContextMenu menu, String key) { return addSubMenu(menu, key); }

  protected MenuItem addMenuItem(ContextMenu menu, String key, EventHandler<ActionEvent> handler)
  {
    MenuItem mi = new MenuItem(localize(key));
    mi.setOnAction(handler);
    menu.getItems().add(mi);
    return mi;
  }

  protected MenuItem addMenuItem(ContextMenu menu, Action a, EventHandler<ActionEvent> handler)
  {
    return addMenuItem(menu, a.name(), handler);
  }

  protected MenuItem addMenuItem(Menu menu, String key, EventHandler<ActionEvent> handler)
  {
    MenuItem mi = new MenuItem(localize(key));
    mi.setOnAction(handler);
    menu.getItems().add(mi);
    return mi;
  }

  protected MenuItem addSubMenuItem(Menu menu, String key, EventHandler<ActionEvent> handler) { return addMenuItem(menu, key, handler); }

  protected CheckMenuItem addCheckMenuItem(Menu menu, String key, boolean checked, EventHandler<ActionEvent> handler)
  {
    CheckMenuItem mi = new CheckMenuItem(localize(key));
    // The item only shows the state passed in; its checked value is not handed to the handler,
    // which works out the new state itself.
    mi.setSelected(checked);
    mi.setOnAction(handler);
    menu.getItems().add(mi);
    return mi;
  }

  protected MenuItem addIconItem(ContextMenu menu, String key, Icon icon, FigureAction action)
  {
    MenuItem mi = new MenuItem(localize(key));
    // The action runs inside applyChange, so whatever it changes on this figure becomes one undo
    // step.
    mi.setOnAction(e -> applyChange(() -> action.run(this)));
    menu.getItems().add(mi);
    return mi;
  }

  protected CheckMenuItem addToggleItem(ContextMenu menu, String key, boolean checked, FigureAction action)
  {
    CheckMenuItem mi = new CheckMenuItem(localize(key));
    mi.setSelected(checked);
    mi.setOnAction(e -> applyChange(() -> action.run(this)));
    menu.getItems().add(mi);
    return mi;
  }

  protected CheckMenuItem addFigureCheckItem(Menu menu, String key, boolean checked, FigureAction action)
  {
    CheckMenuItem mi = new CheckMenuItem(localize(key));
    mi.setSelected(checked);
    mi.setOnAction(e -> applyChange(() -> action.run(this)));
    menu.getItems().add(mi);
    return mi;
  }

  protected CheckMenuItem addSettingsToggle(Menu menu, String key, boolean checked, SettingsAction action)
  {
    CheckMenuItem mi = new CheckMenuItem(localize(key));
    mi.setSelected(checked);
    // The action receives the model bean rather than the figure, and the snapshot taken by
    // applyChange covers that same bean.
    mi.setOnAction(e -> applyChange(() -> action.apply(getModel())));
    menu.getItems().add(mi);
    return mi;
  }

  protected CheckMenuItem addCheckItem(Menu menu, String key, boolean checked, LineAction action)
  {
    CheckMenuItem mi = new CheckMenuItem(localize(key));
    mi.setSelected(checked);
    mi.setOnAction(e -> applyChange(() -> action.apply(getModel())));
    menu.getItems().add(mi);
    return mi;
  }

  protected void addSeparator(Menu menu) { menu.getItems().add(new SeparatorMenuItem()); }
  protected void addSeparator(ObservableList<MenuItem> items) { items.add(new SeparatorMenuItem()); }

  /** Adds the component's standard items to a menu's item list; ratio components add their ratios. */
  protected void addItemsFrom(ObservableList<MenuItem> items) {}
}
