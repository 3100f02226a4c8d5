package com.melsanex.common.ui.dock;

import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.ui.fx.PseudoClassProperty;

import action.ActionItem;
import app.ui.fonts.UIUtil;
import app.util.Destroyable;
import app.util.JsonPersistable;
import app.util.JsonText;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The docking area of a window: pages (DockHandlers) behind page tabs, each page a layout of
 * DockStations. A tab dragged onto a station joins its tabs, or, dropped near an edge, opens a new
 * station on that side; dropped near an edge of the page, the new station runs along the whole
 * edge. The pages, their layouts and their dockables are saved as JSON and restored through the
 * DockFactory.
 */
public class DockContainer extends BorderPane implements JsonText, JsonPersistable, Destroyable
{
  /** Share of a station's width or height, from an edge, that docks on that side. */
  static final double EDGE = 0.25;
  /** Pixels from the page's edge that dock along the whole edge. */
  static final double PAGE_EDGE = 12;

  private final ObservableList<DockHandler> handlers = FXCollections.observableArrayList();
  private final ObjectProperty<DockHandler> selectedHandler = new SimpleObjectProperty<>();
  private final ObjectProperty<Dockable> selectedDockable = new SimpleObjectProperty<>();
  private final BooleanProperty compact = new PseudoClassProperty(false, "compact", this);
  private final List<DockListener> listeners = new ArrayList<>();
  private final List<ActionItem> actions = new ArrayList<>();
  private final DockListener forwarder = d -> { for (DockListener l : new ArrayList<>(listeners)) l.closed(d); };
  private final BorderPane pageHolder = new BorderPane();
  private final Pane ownOverlay = new Pane();
  private final Rectangle indicator = new Rectangle();
  private Pane overlay;
  private DockPanel tabPanel;
  private DockFactory factory;
  private TabLocation tabLocation = TabLocation.TOP;
  private DockIndicatorBounds target;

  public DockContainer()
  {
    getStyleClass().add("dock-container");
    ownOverlay.setMouseTransparent(true);
    indicator.getStyleClass().add("dock-indicator");
    indicator.setMouseTransparent(true);
    indicator.setVisible(false);
    setCenter(new StackPane(pageHolder, ownOverlay));
    setPane(ownOverlay);
    handlers.addListener(new ChangeForwarder(this));
    selectedHandler.addListener((o, oldHandler, handler) -> {
      selectedDockable.unbind();
      if (handler == null) selectedDockable.set(null);
      else selectedDockable.bind(handler.selectedDockableProperty());
      refresh();
    });
    addEventFilter(DragEvent.DRAG_OVER, e -> onDragOver(e));
    addEventFilter(DragEvent.DRAG_DROPPED, e -> onDragDropped(e));
    addEventFilter(DragEvent.DRAG_EXITED, e -> hideIndicator());
    addEventFilter(DragEvent.DRAG_DONE, e -> hideIndicator());
  }

  // ---- what a subclass supplies

  /** The page tabs; a subclass may supply its own panel. */
  public DockPanel newTabPanel() { return new DockPanel(); }

  /** A new empty page; a subclass may supply its own kind of page. */
  public DockHandler newDockable() { return new DockHandler(); }

  /** The user asked for a new page. */
  public void addDockable() { addEmptyPage(); }

  /** The user asked to edit a page. */
  public void editDockable(DockHandler handler) {}

  /** The user asked for a page's settings. */
  public void showSettings(DockHandler handler) {}

  /** The user asked for the preferences. */
  public void openPreferences() {}

  // ---- pages

  public List<DockHandler> getHandlers() { return handlers; }
  public List getPages() { return handlers; }

  public void addDock(DockHandler handler)
  {
    prepare(handler);
    handlers.add(handler);
    if (selectedHandler.get() == null) selectedHandler.set(handler);
  }

  public void addPage(DockHandler handler) { addDock(handler); }

  public void addPages(List pages) { for (Object p : pages) addDock((DockHandler)p); }

  /** Replaces every page with the given ones; the first is selected. */
  public void setHandlers(List pages)
  {
    removeAll();
    addPages(pages);
  }

  private void prepare(DockHandler handler)
  {
    handler.setFactory(factory);
    handler.setTabLocation(tabLocation);
    handler.addDockListener(forwarder);
    for (ActionItem a : actions) handler.addStationAction(a);
  }

  /** File > New > Page: the user asked for a new page, as with the page tabs' "+"; the page added, or null. */
  public DockHandler newPage()
  {
    DockHandler before = getSelectedHandler();
    addDockable();
    return getSelectedHandler() == before ? null : getSelectedHandler();
  }

  /** A new page with one empty station, added and selected. */
  public DockHandler addEmptyPage()
  {
    DockHandler h = newDockable();
    if (h.getLayout() == null) h.setLayout(h.createStation());
    addDock(h);
    selectDock(h);
    return h;
  }

  public void selectDock(DockHandler handler) { if (handler == null || handlers.contains(handler)) selectedHandler.set(handler); }
  public void activateHandler(DockHandler handler) { selectDock(handler); }
  public void selectPage(DockPage page) { selectDock((DockHandler)page); }

  public DockHandler getSelectedHandler() { return selectedHandler.get(); }
  public ObjectProperty<DockHandler> selectedHandlerProperty() { return selectedHandler; }

  /** Closes the page and its dockables; a neighbour becomes the selected page. */
  public void removeHandler(DockHandler handler)
  {
    int i = handlers.indexOf(handler);
    if (i < 0) return;
    handlers.remove(i);
    if (selectedHandler.get() == handler) selectedHandler.set(handlers.isEmpty() ? null : handlers.get(Math.min(i, handlers.size() - 1)));
    handler.destroy();
  }

  /** Closes every page. */
  public void removeAll()
  {
    List<DockHandler> old = new ArrayList<>(handlers);
    selectedHandler.set(null);
    handlers.clear();
    for (DockHandler h : old) h.destroy();
  }

  public void clearPages() { removeAll(); }

  /** Shows the selected page and the page tabs again. */
  public void refresh()
  {
    DockHandler h = selectedHandler.get();
    pageHolder.setCenter(h);
    if (tabPanel == null) {
      tabPanel = newTabPanel();
      tabPanel.setContainer(this);
    }
    tabPanel.update(handlers, h);
    setTop(null);
    setBottom(null);
    if (tabLocation == TabLocation.BOTTOM) setBottom(tabPanel);
    else setTop(tabPanel);
  }

  // ---- dockables

  public List<DockStation> getStations()
  {
    List<DockStation> list = new ArrayList<>();
    for (DockHandler h : handlers) list.addAll(h.getStations());
    return list;
  }

  public List<Dockable> getDockables()
  {
    List<Dockable> list = new ArrayList<>();
    for (DockHandler h : handlers) list.addAll(h.getDockables());
    return list;
  }

  public Dockable getSelectedDockable() { return selectedDockable.get(); }
  public ObjectProperty<Dockable> selectedDockableProperty() { return selectedDockable; }

  /** The dockable that is, or shows, obj; null when there is none. */
  public Dockable findDockable(Object obj)
  {
    if (obj == null) return null;
    for (Dockable d : getDockables()) {
      if (d == obj || d.getContent() == obj) return d;
    }
    return null;
  }

  /** The page holding the dockable, or null. */
  public DockHandler findHandler(Dockable dockable)
  {
    for (DockHandler h : handlers) if (h.getDockables().contains(dockable)) return h;
    return null;
  }

  /** The station showing the dockable, or null. */
  public DockStation getStation(Dockable dockable)
  {
    if (dockable == null) return null;
    for (DockStation s : getStations()) if (s.getDockables().contains(dockable)) return s;
    return null;
  }

  /** Brings the dockable's page, station and tab to the front. */
  public void activateDockable(Dockable dockable)
  {
    DockHandler h = findHandler(dockable);
    DockStation s = getStation(dockable);
    if (h == null || s == null) return;
    selectDock(h);
    s.setSelectedDockable(dockable);
    h.onActivate(s);
  }

  /**
   * Moves the dockable to target: among its tabs when side is null, otherwise onto a new station
   * on that side of target. The dockable keeps its state; it is not closed.
   */
  public void moveDockable(Dockable dockable, DockStation target, Side side)
  {
    DockStation source = getStation(dockable);
    DockHandler handler = handlerOf(target);
    if (source == null || handler == null) return;
    if (side == null && source == target) return;
    if (side != null && source == target && source.getDockables().size() == 1) return;
    DockStation to = side == null ? target : handler.split(target, side);
    source.detachDockable(dockable);
    to.addDockable(dockable);
    to.setSelectedDockable(dockable);
    handler.onActivate(to);
  }

  /** Moves the dockable onto a new station along one whole edge of its page. */
  public void moveDockable(Dockable dockable, DockHandler handler, Side side)
  {
    DockStation source = getStation(dockable);
    if (source == null || side == null) return;
    DockStation to = handler.dockAtEdge(side);
    source.detachDockable(dockable);
    to.addDockable(dockable);
    to.setSelectedDockable(dockable);
    handler.onActivate(to);
  }

  private DockHandler handlerOf(DockStation station)
  {
    for (DockHandler h : handlers) if (h.getStations().contains(station)) return h;
    return null;
  }

  public void addDockListener(DockListener l) { listeners.add(l); }
  public void removeDockListener(DockListener l) { listeners.remove(l); }

  // ---- settings

  public void setFactory(DockFactory factory)
  {
    this.factory = factory;
    for (DockHandler h : handlers) h.setFactory(factory);
  }

  public DockFactory getFactory() { return factory; }

  /** Where the stations' tabs sit; the page tabs take the same side. */
  public void setTabLocation(TabLocation location)
  {
    tabLocation = location == null ? TabLocation.TOP : location;
    for (DockHandler h : handlers) h.setTabLocation(tabLocation);
    refresh();
  }

  /** An action shown on the tab bar of every station, on every page. */
  public void addAction(ActionItem action)
  {
    if (action == null || actions.contains(action)) return;
    actions.add(action);
    for (DockHandler h : handlers) h.addStationAction(action);
  }

  public boolean isCompact() { return compact.get(); }
  public void setCompact(boolean b) { compact.set(b); }

  public void setLeftPanel(Node node) { setLeft(node); }

  /** The pane the drop indicator is drawn on, e.g. the window's overlay. */
  public void setPane(Pane pane)
  {
    if (overlay != null) overlay.getChildren().remove(indicator);
    overlay = pane == null ? ownOverlay : pane;
    overlay.getChildren().add(indicator);
  }

  /** The node whose coordinates the drop indicator uses. */
  public Node getContentNode() { return overlay; }

  /** The selected page, whose edges dock along the whole page. */
  public Region getMainRegion() { return selectedHandler.get(); }

  // ---- dragging tabs

  private void onDragOver(DragEvent e)
  {
    DockTab tab = DockTab.dragged;
    if (tab == null || !getDockables().contains(tab.getData())) return;
    target = findTarget(e);
    if (target == null) {
      hideIndicator();
      return;
    }
    e.acceptTransferModes(TransferMode.MOVE);
    target.updateBounds(indicator);
    indicator.setVisible(true);
    e.consume();
  }

  private void onDragDropped(DragEvent e)
  {
    DockTab tab = DockTab.dragged;
    DockIndicatorBounds t = target;
    hideIndicator();
    if (tab == null || t == null) return;
    Dockable d = tab.getData();
    if (t.region instanceof DockStation) moveDockable(d, (DockStation)t.region, t.side);
    else if (t.region instanceof DockHandler) moveDockable(d, (DockHandler)t.region, t.side);
    e.setDropCompleted(true);
    e.consume();
  }

  private void hideIndicator()
  {
    indicator.setVisible(false);
    target = null;
  }

  /** The station (or page edge) under the pointer and the side a drop there docks on. */
  private DockIndicatorBounds findTarget(DragEvent e)
  {
    DockHandler page = selectedHandler.get();
    if (page == null) return null;
    Point2D p = page.screenToLocal(e.getScreenX(), e.getScreenY());
    if (p == null) return null;
    Side pageSide = sideAt(p, page.getWidth(), page.getHeight(), PAGE_EDGE / Math.max(1, page.getWidth()), PAGE_EDGE / Math.max(1, page.getHeight()));
    if (pageSide != null) return new DockIndicatorBounds(page, pageSide);
    Node picked = e.getPickResult().getIntersectedNode();
    DockStation station = UIUtil.findAncestor(picked, DockStation.class);
    if (station == null || !page.getStations().contains(station)) return null;
    Point2D q = station.screenToLocal(e.getScreenX(), e.getScreenY());
    Side side = station.isSplit() ? sideAt(q, station.getWidth(), station.getHeight(), EDGE, EDGE) : null;
    if (side == null && station.getDockables().contains(DockTab.dragged.getData())) return null;
    return new DockIndicatorBounds(station, side);
  }

  /** The edge p is within the given shares of, or null in the middle. */
  static Side sideAt(Point2D p, double w, double h, double fx, double fy)
  {
    if (p == null || w <= 0 || h <= 0) return null;
    double x = p.getX() / w, y = p.getY() / h;
    if (x < 0 || y < 0 || x > 1 || y > 1) return null;
    if (x < fx) return Side.LEFT;
    if (x > 1 - fx) return Side.RIGHT;
    if (y < fy) return Side.TOP;
    if (y > 1 - fy) return Side.BOTTOM;
    return null;
  }

  // ---- saving

  @Override
  public List getNVPs()
  {
    List pages = new ArrayList();
    for (DockHandler h : handlers) pages.add(h.toJson());
    List nvps = new ArrayList();
    nvps.add(listNvp("pages", pages));
    nvps.add(nvp("selected", handlers.indexOf(selectedHandler.get()), 0));
    return nvps;
  }

  /** Replaces the pages with the saved ones; nothing is kept from before. */
  @Override
  public void fromJSON(JSONObject obj)
  {
    removeAll();
    for (JSONObject pageObj : obj.getObjList("pages")) {
      DockHandler h = newDockable();
      prepare(h);
      h.fromJSON(pageObj);
      handlers.add(h);
    }
    int selected = obj.getInt("selected", 0);
    if (!handlers.isEmpty()) selectedHandler.set(handlers.get(selected >= 0 && selected < handlers.size() ? selected : 0));
  }

  /**
   * Replaces the pages with those of a legacy XML layout: "page" elements under root, the one with
   * selected="true" shown. With append the current pages stay.
   */
  public void loadLayout(Element root, boolean append)
  {
    if (!append) removeAll();
    DockHandler selected = null;
    for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element) || !"page".equals(((Element)n).getTagName())) continue;
      DockHandler h = newDockable();
      prepare(h);
      h.loadXml((Element)n);
      handlers.add(h);
      if ("true".equalsIgnoreCase(((Element)n).getAttribute("selected"))) selected = h;
    }
    if (selected == null && !handlers.isEmpty()) selected = handlers.get(0);
    selectedHandler.set(selected);
  }

  @Override
  public void destroy()
  {
    selectedDockable.unbind();
    removeAll();
    listeners.clear();
    if (tabPanel != null) tabPanel.destroy();
  }
}
