/*
 * A BorderPane page whose layout is a tree of SplitPanes with DockStations as leaves; the layout
 * field holds the root, and getStations and findParent walk that tree. split, dockAtEdge and
 * removeStation reshape the tree: a split that is left with one item is replaced by that item.
 * Maximizing swaps a station for a placeholder Region and shows the station alone as the center,
 * so any change to the tree first calls restoreMaximized. The selected station drives
 * selectedDockable through a binding. The layout is saved as nested JSON and rebuilt from JSON or
 * legacy XML, replacing every existing station.
 */
package com.melsanex.common.ui.dock;

import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.ui.fx.PseudoClassProperty;
import com.melsanex.common.ui.util.QueryProperty;

import action.ActionItem;
import app.util.Destroyable;
import app.util.JsonPersistable;
import app.util.JsonText;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * One page of a DockContainer: DockStations laid out in nested split panes. Dockables move between
 * its stations, a station can be split to put a dockable beside it, and an emptied station leaves
 * the layout. The layout, with every station's tabs, is saved as JSON and restored through the
 * page's DockFactory.
 */
public class DockHandler extends BorderPane implements DockPage, QueryProperty, JsonText, JsonPersistable, Destroyable
{
  private final StringProperty title = new SimpleStringProperty("");
  private final BooleanProperty showTabs = new SimpleBooleanProperty(true);
  /**
   * Set through setCompact; the PseudoClassProperty is also given the name "compact" and this
   * page.
   */
  private final BooleanProperty compact = new PseudoClassProperty(false, "compact", this);
  private final ObjectProperty<DockStation> selectedStation = new SimpleObjectProperty<>();
  /**
   * Not set directly: the constructor binds it to the selected station's own selected dockable.
   */
  private final ObjectProperty<Dockable> selectedDockable = new SimpleObjectProperty<>();
  private final List<DockListener> listeners = new ArrayList<>();
  private final List<ActionItem> stationActions = new ArrayList<>();
  /**
   * Iterates over a copy, so a listener may add or remove listeners while it is being notified.
   */
  private final DockListener forwarder = d -> { for (DockListener l : new ArrayList<>(listeners)) l.closed(d); };
  private Node layout;
  /**
   * The station currently shown alone as the center, or null; while it is set, its place in the
   * split is held by maximizedPlaceholder.
   */
  private DockStation maximized;
  private final Region maximizedPlaceholder = new Region();
  private DockFactory factory;
  /**
   * Kept so that stations created later get the same tab location as the existing ones.
   */
  private TabLocation tabLocation = TabLocation.TOP;

  public DockHandler()
  {
    getStyleClass().add("dock-handler");
    // Reaches only the stations already in the layout; createStation applies the current value to
    // new ones.
    showTabs.addListener((o, oldValue, newValue) -> { for (DockStation s : getStations()) s.setTabsVisible(newValue); });
    selectedStation.addListener((o, oldStation, station) -> {
      // A bound property cannot be set, so the old binding is dropped before set(null) or a new
      // bind.
      selectedDockable.unbind();
      if (station == null) selectedDockable.set(null);
      else selectedDockable.bind(station.selectedDockableProperty());
    });
  }

  public DockHandler(String title)
  {
    this();
    setTitle(title);
  }

  public String getTitle() { return title.get(); }
  /**
   * Null is stored as "", so getTitle never returns null.
   */
  public void setTitle(String value) { title.set(value == null ? "" : value); }
  public StringProperty titleProperty() { return title; }

  public BooleanProperty showTabsProperty() { return showTabs; }
  public boolean isShowTabs() { return showTabs.get(); }
  public void setShowTabs(boolean b) { showTabs.set(b); }

  public boolean isCompact() { return compact.get(); }
  public void setCompact(boolean b) { compact.set(b); }

  @Override
  public Property getProperty(String id)
  {
    // Only "showTabs" is exposed; any other id gets null.
    if ("showTabs".equals(id)) return showTabs;
    return null;
  }

  public void setFactory(DockFactory factory)
  {
    this.factory = factory;
    // Existing stations are updated here; stations made later get the factory in createStation.
    for (DockStation s : getStations()) s.setFactory(factory);
  }

  public DockFactory getFactory() { return factory; }

  public void setTabLocation(TabLocation location)
  {
    tabLocation = location;
    for (DockStation s : getStations()) s.setTabLocation(location);
  }

  /** An action shown on the tab bar of every station of the page. */
  public void addStationAction(ActionItem action)
  {
    // Null and repeated actions are ignored, so no station gets the same action twice.
    if (action == null || stationActions.contains(action)) return;
    stationActions.add(action);
    for (DockStation s : getStations()) s.addAction(action, null);
  }

  public void addDockListener(DockListener l) { listeners.add(l); }
  public void removeDockListener(DockListener l) { listeners.remove(l); }

  /** A new empty station of this page, not yet placed in the layout. */
  public DockStation createStation()
  {
    // Applies the same factory, tab location, tab visibility, listener forwarding and actions that
    // the setters push to existing stations, so old and new stations match.
    DockStation s = new DockStation();
    s.setFactory(factory);
    s.setHandler(this);
    s.setTabLocation(tabLocation);
    s.setTabsVisible(isShowTabs());
    s.addDockListener(forwarder);
    for (ActionItem a : stationActions) s.addAction(a, null);
    return s;
  }

  /** The layout: a DockStation or a SplitPane of layouts. */
  public Node getLayout() { return layout; }

  public void setLayout(Node node)
  {
    layout = node;
    // A newly set layout has no maximized station.
    maximized = null;
    setCenter(node);
    List<DockStation> stations = getStations();
    // Keeps the current selection if that station is still in the layout; otherwise selects the
    // first station, or null when there are none.
    if (!stations.contains(selectedStation.get())) selectedStation.set(stations.isEmpty() ? null : stations.get(0));
  }

  /** The stations in layout order, left to right and top to bottom. */
  public List<DockStation> getStations()
  {
    List<DockStation> list = new ArrayList<>();
    collect(layout, list);
    return list;
  }

  private void collect(Node node, List<DockStation> list)
  {
    // While a station is maximized, the placeholder stands for it, so the station keeps its layout
    // position in the list. Nodes that are neither stations nor splits add nothing.
    if (node == maximizedPlaceholder) list.add(maximized);
    else if (node instanceof DockStation) list.add((DockStation)node);
    else if (node instanceof SplitPane) for (Node n : ((SplitPane)node).getItems()) collect(n, list);
  }

  public List<Dockable> getDockables()
  {
    List<Dockable> list = new ArrayList<>();
    for (DockStation s : getStations()) list.addAll(s.getDockables());
    return list;
  }

  /** The station last activated, or the first one. */
  public DockStation getSelectedStation() { return selectedStation.get(); }
  public ObjectProperty<DockStation> selectedStationProperty() { return selectedStation; }

  public Dockable getSelectedDockable() { return selectedDockable.get(); }
  public ObjectProperty<Dockable> selectedDockableProperty() { return selectedDockable; }

  /** Makes station the active one of this page. */
  public void onActivate(DockStation station)
  {
    // Only the given station becomes active; if it is not on this page, no station stays active.
    for (DockStation s : getStations()) s.setActive(s == station);
    selectedStation.set(station);
  }

  /**
   * Puts a new station on the given side of target, splitting target's place in the layout, and
   * returns it. A split the same way as target's parent adds to that split instead of nesting.
   */
  public DockStation split(DockStation target, Side side)
  {
    // A maximized target sits outside the tree; without restoring it first, findParent would
    // return null and the whole layout would be replaced.
    restoreMaximized();
    DockStation station = createStation();
    // For example, Side.RIGHT gives a HORIZONTAL split with the new station after target.
    Orientation orientation = side == Side.LEFT || side == Side.RIGHT ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    boolean before = side == Side.LEFT || side == Side.TOP;
    SplitPane parent = findParent(layout, target);
    // Same orientation: the station joins the existing split as a sibling. For example, horizontal
    // [A, B] split on B's RIGHT becomes [A, B, C] with dividers 1/3 and 2/3.
    if (parent != null && parent.getOrientation() == orientation) {
      int i = parent.getItems().indexOf(target);
      parent.getItems().add(before ? i : i + 1, station);
      spreadDividers(parent);
      return station;
    }
    SplitPane split = new SplitPane();
    split.setOrientation(orientation);
    // The target is the whole layout, so the new two-item split becomes the layout.
    if (parent == null) {
      split.getItems().addAll(before ? station : target, before ? target : station);
      setLayout(split);
    }
    else {
      int i = parent.getItems().indexOf(target);
      // The parent's dividers are saved before its item is replaced and set back afterwards, to
      // keep the sizes of the other items.
      double[] dividers = parent.getDividerPositions();
      parent.getItems().set(i, split);
      split.getItems().addAll(before ? station : target, before ? target : station);
      parent.setDividerPositions(dividers);
    }
    return station;
  }

  /** Puts a new station along one whole edge of the page and returns it. */
  public DockStation dockAtEdge(Side side)
  {
    restoreMaximized();
    DockStation station = createStation();
    Orientation orientation = side == Side.LEFT || side == Side.RIGHT ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    boolean before = side == Side.LEFT || side == Side.TOP;
    SplitPane split = new SplitPane();
    split.setOrientation(orientation);
    // The current layout is wrapped as a whole. For example, LEFT gives [station, layout] with the
    // divider at 0.25, so the new station takes a quarter of the page.
    split.getItems().addAll(before ? station : layout, before ? layout : station);
    split.setDividerPositions(before ? 0.25 : 0.75);
    setLayout(split);
    return station;
  }

  private static void spreadDividers(SplitPane split)
  {
    // n items need n - 1 dividers, spread evenly: for 4 items, 0.25, 0.5 and 0.75.
    int n = split.getItems().size();
    double[] positions = new double[n - 1];
    for (int i = 0; i < positions.length; i++) positions[i] = (i + 1) / (double)n;
    split.setDividerPositions(positions);
  }

  /** The split pane whose items hold node, or null when node is the layout itself. */
  private static SplitPane findParent(Node root, Node node)
  {
    // Depth-first search; returns the first split whose direct items contain node.
    if (!(root instanceof SplitPane)) return null;
    SplitPane split = (SplitPane)root;
    if (split.getItems().contains(node)) return split;
    for (Node n : split.getItems()) {
      SplitPane p = findParent(n, node);
      if (p != null) return p;
    }
    return null;
  }

  /**
   * Takes station out of the layout; a split left with one item is replaced by that item. The
   * last station of the page stays.
   */
  public void removeStation(DockStation station)
  {
    // Puts a maximized station back in the tree so that findParent can find it.
    if (maximized == station) restoreMaximized();
    SplitPane parent = findParent(layout, station);
    // A station that is the whole layout, or is not in it, is left alone and not destroyed.
    if (parent == null) return;
    parent.getItems().remove(station);
    if (parent.getItems().size() == 1) {
      // When only the placeholder remains in the root split, setLayout(only) would make the
      // placeholder the layout and lose the maximized station, so it is restored first.
      if (parent.getItems().get(0) == maximizedPlaceholder && findParent(layout, parent) == null) restoreMaximized();
      Node only = parent.getItems().get(0);
      SplitPane grand = findParent(layout, parent);
      if (grand == null) setLayout(only);
      else {
        // Keeps the grandparent's divider positions unchanged when the collapsed split is replaced
        // by its item.
        double[] dividers = grand.getDividerPositions();
        grand.getItems().set(grand.getItems().indexOf(parent), only);
        grand.setDividerPositions(dividers);
      }
    }
    if (selectedStation.get() == station) {
      List<DockStation> stations = getStations();
      selectedStation.set(stations.isEmpty() ? null : stations.get(0));
    }
    // Destroyed only after it has left the layout and the selection has moved.
    station.destroy();
  }

  /** A station whose last tab is gone leaves the layout. */
  public void onStationEmpty(DockStation station)
  {
    // The last station stays even when it is empty, so the page always has a station.
    if (getStations().size() > 1) removeStation(station);
  }

  /** A maximized station fills the page; restoring puts it back in its place. */
  public void onMaximizeChanged(DockStation station, boolean max)
  {
    if (max) {
      restoreMaximized();
      SplitPane parent = findParent(layout, station);
      // A station that is the whole layout has no split to leave, so it is not maximized by the
      // page.
      if (parent == null) return;
      // The placeholder keeps the station's slot, so restoring returns it to the same index.
      parent.getItems().set(parent.getItems().indexOf(station), maximizedPlaceholder);
      maximized = station;
      setCenter(station);
    }
    else if (maximized == station) restoreMaximized();
  }

  private void restoreMaximized()
  {
    if (maximized == null) return;
    DockStation station = maximized;
    // Cleared before the station's flag is reset; if resetting the flag leads back to
    // onMaximizeChanged, maximized no longer matches, so nothing is restored twice.
    maximized = null;
    // Takes the station out of the center before it goes back into its split.
    setCenter(null);
    SplitPane parent = findParent(layout, maximizedPlaceholder);
    if (parent != null) parent.getItems().set(parent.getItems().indexOf(maximizedPlaceholder), station);
    setCenter(layout);
    if (station.isMaximized()) station.setMaximized(false);
  }

  /** Puts the page back in its plain state, a maximized station restored; its stations stay. */
  public void reset() { restoreMaximized(); }

  /** Closes every dockable and empties the page. */
  public void clear()
  {
    // Every station is destroyed and a fresh empty station becomes the whole layout.
    for (DockStation s : getStations()) s.destroy();
    DockStation s = createStation();
    setLayout(s);
  }

  @Override
  public List getNVPs()
  {
    List nvps = new ArrayList();
    nvps.add(stringNvp("title", getTitle()));
    nvps.add(boolNvp("showTabs", isShowTabs(), true));
    nvps.add(objectNvp("layout", layoutJson(layout)));
    return nvps;
  }

  private String layoutJson(Node node)
  {
    // A maximized station is saved in its split slot, so the saved layout is the unmaximized one.
    if (node == maximizedPlaceholder) node = maximized;
    if (node instanceof DockStation) {
      DockStation s = (DockStation)node;
      // The selected flag lets fromJSON select the same station again.
      return toObject(objectNvp("station", s.toJson()), boolNvp("selected", s == getSelectedStation(), false));
    }
    if (node instanceof SplitPane) {
      SplitPane split = (SplitPane)node;
      List items = new ArrayList();
      for (Node n : split.getItems()) items.add(layoutJson(n));
      List dividers = new ArrayList();
      for (double d : split.getDividerPositions()) dividers.add(d);
      // The orientation is saved by its enum name, e.g. "VERTICAL", which layoutFromJson reads
      // back with Orientation.valueOf.
      return toObject(stringNvp("split", split.getOrientation().name()), listNvp("dividers", dividers), listNvp("items", items));
    }
    // Any other node is saved as {}, which has no station or split key, so layoutFromJson drops
    // it.
    return "{}";
  }

  @Override
  public void fromJSON(JSONObject obj)
  {
    // Missing keys fall back to an empty title and visible tabs.
    setTitle(obj.str("title", ""));
    setShowTabs(obj.is("showTabs", true));
    // A one-element array lets the recursion report the station marked as selected; if several are
    // marked, the last one read wins.
    DockStation[] selected = new DockStation[1];
    Node node = obj.has("layout") ? layoutFromJson(obj.obj("layout"), selected) : null;
    // The new layout is built before the old stations are destroyed; a missing or empty layout
    // leaves the page with one new station.
    for (DockStation s : getStations()) s.destroy();
    setLayout(node != null ? node : createStation());
    // Overrides the first-station choice that setLayout made.
    if (selected[0] != null) selectedStation.set(selected[0]);
  }

  private Node layoutFromJson(JSONObject obj, DockStation[] selected)
  {
    if (obj == null) return null;
    if (obj.has("station")) {
      DockStation s = createStation();
      s.fromJSON(obj.obj("station"));
      if (obj.is("selected", false)) selected[0] = s;
      return s;
    }
    if (!obj.has("split")) return null;
    SplitPane split = new SplitPane();
    split.setOrientation(Orientation.valueOf(obj.str("split")));
    for (JSONObject item : obj.getObjList("items")) {
      Node n = layoutFromJson(item, selected);
      if (n != null) split.getItems().add(n);
    }
    // A split with no usable items is dropped, and a split with one item is replaced by that item,
    // so no one-item split is rebuilt.
    if (split.getItems().isEmpty()) return null;
    if (split.getItems().size() == 1) return split.getItems().get(0);
    double[] dividers = obj.getDoubleArray("dividers");
    // Without saved dividers, the split keeps its default positions.
    if (dividers != null) split.setDividerPositions(dividers);
    return split;
  }

  /**
   * Reads a legacy XML page: "station" elements (with their "tab" elements) and "split" elements
   * with an "orientation" attribute, nested as the layout is.
   */
  public void loadXml(Element e)
  {
    // DOM getAttribute returns "" for a missing attribute, so the title becomes "".
    setTitle(e.getAttribute("title"));
    Node node = null;
    // Only the first child element that yields a layout is used; later ones are ignored.
    for (org.w3c.dom.Node n = e.getFirstChild(); n != null && node == null; n = n.getNextSibling()) {
      if (n instanceof Element) node = layoutFromXml((Element)n);
    }
    for (DockStation s : getStations()) s.destroy();
    setLayout(node != null ? node : createStation());
  }

  private Node layoutFromXml(Element e)
  {
    if ("station".equals(e.getTagName())) {
      DockStation s = createStation();
      s.loadXml(e);
      return s;
    }
    if (!"split".equals(e.getTagName())) return null;
    SplitPane split = new SplitPane();
    // Any value other than "vertical" (in any case), including a missing attribute, gives a
    // horizontal split.
    split.setOrientation("vertical".equalsIgnoreCase(e.getAttribute("orientation")) ? Orientation.VERTICAL : Orientation.HORIZONTAL);
    for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element)) continue;
      Node child = layoutFromXml((Element)n);
      if (child != null) split.getItems().add(child);
    }
    if (split.getItems().isEmpty()) return null;
    return split.getItems().size() == 1 ? split.getItems().get(0) : split;
  }

  @Override
  public void destroy()
  {
    // The maximized station goes back into its split before every station is destroyed.
    restoreMaximized();
    // Stops selectedDockable from following a station that is about to be destroyed.
    selectedDockable.unbind();
    for (DockStation s : getStations()) s.destroy();
    listeners.clear();
    setCenter(null);
    layout = null;
  }
}
