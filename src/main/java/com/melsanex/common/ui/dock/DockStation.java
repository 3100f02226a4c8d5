/*
 * Shows a set of dockables as tabs: a DockTabPane sits in the top or bottom slot of an inner
 * content pane, and the center of that pane shows the node of the selected dockable. Tab-pane
 * selection and the selectedDockable property feed each other, and the property's listener is what
 * swaps the content, adds a missing tab and moves focus. Mouse presses and scene focus changes
 * both lead to onFocusRequest, which lets the handler activate the station. The close paths report
 * each dockable to the listeners, destroy it and its tab, and may report an emptied station to the
 * handler. loadXml and fromJSON rebuild tabs, and getNVPs saves them, through the factory, so it
 * has to be set before any of these run.
 */
package com.melsanex.common.ui.dock;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.TabLocation;
import com.melsanex.common.ui.fx.PseudoClassProperty;
import action.ActionItem;
import action.ActionItem2;
import app.util.Destroyable;
import app.util.JsonPersistable;
import app.util.JsonText;
import com.melsanex.platform.common.xml.XmlUtil;
import com.melsanex.platform.ui.draw.Support.BrokerRegistry;
import app.ui.fonts.UIUtil;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.shape.Rectangle;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * This is the main container that holds one or more dockables (stored on one or more dock tabs)
 */
public class DockStation extends BorderPane implements Destroyable, JsonText, JsonPersistable
{
  /**
   * Attached to the focus-owner property of whichever scene holds the station; destroy nulls it,
   * so later scene changes no longer re-attach it.
   */
  private ChangeListener focusListener;
  /**
   * Holds one DockTab per dockable; getDockables reads this tab list.
   */
  protected DockTabPane tabPane;
  /**
   * Its center shows the selected dockable's node, and layoutTabPane puts the tab pane in its top
   * or bottom slot.
   */
  private BorderPane contentPane;
  private List<ActionItem2> actions=new ArrayList<ActionItem2>();
  private boolean closable=true;
  private boolean allowSplit=true;
  private boolean allowTabsDrag=true;
  private boolean allowMaximize=true;
  private boolean allowRestore=true;
  private boolean allowClose=true;
  /**
   * Changes go through the maximize listener in the constructor, which may call the handler and
   * refresh the tabs.
   */
  private BooleanProperty maximized=new SimpleBooleanProperty(false);
  /**
   * Read through isActive, which also requires allowTabsDrag, so while dragging is disallowed the
   * station never reports itself active.
   */
  private BooleanProperty active=new PseudoClassProperty(false,"active",this);
  private BooleanProperty noBorder=new PseudoClassProperty(false,"noBorder",this);
  private BooleanProperty highlight=new PseudoClassProperty(false,"highlight",this);
  private BooleanProperty tabsVisible=new SimpleBooleanProperty(true);
  private BooleanProperty headerVisible=new SimpleBooleanProperty(true);
  /**
   * Setting this drives the content, tab creation, tab selection and focus through its listener.
   * Clearing it to null only clears the content.
   */
  private ObjectProperty<Dockable> selectedDockable=new SimpleObjectProperty<Dockable>();
  /**
   * Only BOTTOM puts the tabs below the content; any other value, null included, puts them on top.
   */
  private ObjectProperty<TabLocation> tabLocation=new SimpleObjectProperty<TabLocation>(TabLocation.TOP);
  /**
   * destroy sets this to null, so fireClosed and removeDockListener check for null first.
   */
  private BrokerRegistry listenerList=new BrokerRegistry();
  /**
   * Used without a null check by loadXml, fromJSON and getNVPs. In the two loaders a missing
   * factory makes each tab fail inside the try and be skipped.
   */
  private DockFactory factory;
  /**
   * Fallback handler: getHandler prefers one found among the ancestors and caches it here, and
   * destroy clears it.
   */
  private DockHandler handler;
  private boolean destroyed=false;
  /**
   * One-shot flag set by markFocusSuppressed. The next non-null selection change skips
   * requestFocus and resets it.
   */
  private boolean suppressFocus=false;

  public DockStation()
  {
    getStyleClass().add("dock-station");
    setMinWidth(50.0);
    setMinHeight(25.0);
    contentPane=new BorderPane();
    setCenter(contentPane);
    // The tab pane is created after contentPane because layoutTabPane and the listeners below
    // place it into contentPane.
    tabPane=new DockTabPane(this);
    tabPane.selectedTabProperty().addListener((observable, oldValue, newValue) ->
    {
      // Only non-null selections are copied. When the pane clears its selection, selectedDockable
      // keeps its old value until removeTab, detachDockable or closeAllDockables set it to null.
      if (newValue != null)
        selectedDockable.set(((DockTab)newValue).getData());
    });
    tabLocation.addListener((observable, oldValue, newValue) ->
    {
      // Location and tab visibility both rebuild the placement of the tab pane from scratch.
      layoutTabPane();
    });
    tabsVisible.addListener((observable, oldValue, newValue) ->
    {
      layoutTabPane();
    });
    headerVisible.addListener((observable, oldValue, newValue) ->
    {
      // A header visibility change passes through refreshTabs, which sets each tab's closeable
      // flag to match.
      refreshTabs();
    });
    // Keep the clip in step with the size of the content pane
    contentPane.widthProperty().addListener((InvalidationListener)(observable) -> {
      updateClip();
    });
    contentPane.heightProperty().addListener((InvalidationListener)(observable) -> {
      updateClip();
    });
    noBorderProperty().addListener((observable, oldValue, newValue) ->
    {
      updateClip();
    });
    maximized.addListener((observable, oldValue, newValue) ->
    {
      // Nothing happens unless the header is closable. When close is allowed and no handler
      // exists, the tabs are not updated either; when close is disallowed, the tabs are updated
      // without telling the handler.
      if (!isHeaderClosable())
        return;
      DockHandler handler = getHandler();
      if (isAllowClose())
      {
        if (handler == null)
          return;
        handler.onMaximizeChanged(this, newValue);
      }
      tabPane.updateTabs();
    });
    selectedDockable.addListener((observable, oldValue, newValue) ->
    {
      if (newValue == null)
        setContent(null);
      else
      {
        // The content is switched before the tab lookup, so the node is shown even when the
        // matching tab is created below.
        setContent(newValue.getNode());
        Node newNode = newValue.getNode();
        // If the tab is already selected, then we are done ... but we still need to request focus
        if (tabPane.getSelectedTab() != null && ((DockTab)tabPane.getSelectedTab()).getData() == newValue)
        {
          if (newNode != null && !suppressFocus)
            newNode.requestFocus();
          suppressFocus = false;
          return;
        }
        // A dockable selected directly may not have a tab yet. One is created and appended here,
        // so selecting a new dockable also adds it to the station.
        DockTab tab = tabPane.findTab(newValue);
        if (tab == null) {
          tab = new DockTab(newValue, this);
          tabPane.getTabs().add(tab);
        }
        // selectTab makes the tab-pane listener set selectedDockable to the same object. An
        // ObjectProperty does not fire for an identical value, so this listener is not re-entered.
        tabPane.selectTab(tab);
        if (newNode != null && !suppressFocus) {
          newNode.requestFocus();
        }
        suppressFocus = false;
      }

    });
    // As an event filter it runs in the capturing phase, so a press on any child activates the
    // station even if the child consumes the event.
    addEventFilter(MouseEvent.MOUSE_PRESSED, (EventHandler<MouseEvent>) event -> onFocusRequest(event.getTarget()));

    focusListener = (observable, oldValue, newValue) ->
    {
      DockStation station = UIUtil.findAncestor((Node)newValue, DockStation.class);
      // Focus moving to a node whose found station is some other one is ignored.
      if (station != DockStation.this)
        return;
      onFocusRequest((Node)newValue);
    };
    // Listen for focus changes in the scene so the station is activated when the focus moves to one of its nodes.
    sceneProperty().addListener((observable, oldValue, newValue) -> {
      // After destroy the listener is null, so moving the station to another scene attaches
      // nothing.
      if (focusListener == null)
        return;
      if (oldValue != null)
        ((Scene)oldValue).focusOwnerProperty().removeListener(focusListener);
      if (newValue != null)
        ((Scene)newValue).focusOwnerProperty().addListener(focusListener);
    });

    // Runs once at the end so the initial TOP location with visible tabs places the tab pane in
    // contentPane's top slot.
    layoutTabPane();
  }

  protected void onTabAdded(DockTab dockTab) {
  }

  public void deactivate()
  {
    // Turns off tab and header activity on the tab pane and forbids splitting. allowTabsDrag and
    // the active flag are not changed here.
    setTabsActive(false);
    setHeaderActive(false);
    setAllowSplit(false);
  }

  public void setFactory(DockFactory factory) { this.factory = factory; }

  /** Puts a fresh station in its passive state: no active tabs or header, no splitting. */
  public void resetState() { deactivate(); }

  private void onFocusRequest(Object target)
  {
    // With a handler, activation is left to it. Without one the station marks itself active, which
    // only takes effect when tabs drag is allowed.
    DockHandler handler = getHandler();
    if (handler == null) {
      setActive(true);
      return;
    }
    handler.onActivate(this);
  }

  public Node getCloseIcon() { return DockIcon.ADD_TAB.get(); }
  public Node getArrowRightIcon() { return DockIcon.ARROW_RIGHT.get(); }
  public Node getArrowLeftIcon() { return DockIcon.ARROW_LEFT.get(); }
  public Node getMaximizeIcon() { return DockIcon.MAXIMIZE.get(); }
  public Node getRestoreIcon() { return DockIcon.RESTORE.get(); }
  public Node getCloseButtonIcon() { return DockIcon.CLOSE.get(); }
  public Node getTabCloseIcon() { return DockIcon.CLOSE.get(); }
  public Node getHeaderCloseIcon() { return DockIcon.CLOSE.get(); }

  /**
   * Returns the handler found among the ancestors of this station, or the last known handler if none is found.
   */
  public DockHandler getHandler()
  {
    DockHandler h = UIUtil.findOwnerOf(this, DockHandler.class);
    if (h != null)
    {
      // The found handler is cached, so later calls still reach it if the ancestor search comes up
      // empty.
      handler = h;
      return h;
    }
    return handler;
  }

  public boolean allDockablesClosable()
  {
    // Returns false at the first pinned dockable. An empty station returns true.
    for(Dockable d : getDockables())
    {
      if (d.isPinned()) return false;
    }
    return true;
  }

  public boolean closeDockables(boolean checkPinnedFlag)
  {
    // With checkPinnedFlag set, one pinned dockable stops the call before anything is closed and
    // returns false. Otherwise every dockable, pinned ones too, is reported and destroyed, and the
    // tabs stay in the tab pane.
    if (checkPinnedFlag)
    {
      for(Dockable d : getDockables())
      {
        if (d.isPinned()) return false;
      }
    }
    for(Dockable d : getDockables())
    {
      fireClosed(d);
      d.destroy();
    }
    return true;
  }

  /**
   * Stores false whenever tabs drag is disallowed, even if b is true.
   */
  public final void setActive(boolean b) { active.set(b&&isAllowTabsDrag()); }
  public final boolean isActive() { return isAllowTabsDrag()&&active.get(); }
  public final BooleanProperty activeProperty() { return active; }

  public final void setNoBorder(boolean b) { noBorder.set(b); }
  public final boolean isNoBorder() { return noBorder.get(); }
  public final BooleanProperty noBorderProperty() { return noBorder; }

  public final void setHighlight(boolean b) { highlight.set(b); }
  public final boolean isHighlight() { return highlight.get(); }
  public final BooleanProperty highlightProperty() { return highlight; }

  /**
   * This setter writes the split flag.
   */
  public void setAllowSplit(boolean b) { allowSplit=b; }
  public boolean isAllowTabsDrag() { return allowTabsDrag; }

  public void setAllowMaximize(boolean b) { allowMaximize=b; }
  public boolean isAllowMaximize() { return allowMaximize; }

  public void setAllowRestore(boolean b) { allowRestore=b; }
  public boolean isAllowRestore() { return allowRestore; }

  /**
   * Changes only the tab pane's drag setting; the allowTabsDrag field read by setActive and
   * isActive is untouched.
   */
  public void setTabsDragAllowed(boolean b) { tabPane.setDragEnabled(b); }

  public boolean isActiveTabs() { return tabPane == null ? false:tabPane.isActive(); }
  public void setTabsActive(boolean b) { tabPane.setActive(b); }

  public boolean isTabsEnabled() { return tabPane == null ? false:tabPane.isTabsEnabled(); }
  public void setHeaderEnabled(boolean b) { tabPane.setHeaderEnabled(b); }

  public boolean isHeaderActive() { return tabPane == null ? false:tabPane.isHeaderActive(); }
  public void setHeaderActive(boolean b) { tabPane.setHeaderActive(b); }

  public boolean isHeaderClosable() { return tabPane == null ? false:tabPane.isHeaderClosable(); }
  public void setHeaderClosable(boolean b) { tabPane.setHeaderClosable(b); }

  public boolean isTabsClosable() { return tabPane.isTabsClosable(); }

  /**
   * Before the first layout the height is 0, so the preferred height is used. A fractional height
   * is truncated, e.g. 27.6 becomes 27.
   */
  public int getTabHeight() { return tabPane.getHeight()>0?(int)tabPane.getHeight():(int)tabPane.getPrefHeight(); }

  public void addDockListener(DockListener listener) { listenerList.add(listener); }
  /**
   * Alias of addDockListener.
   */
  public void addListener(DockListener listener) { addDockListener(listener); }

  public void removeDockListener(DockListener listener) { if (listenerList != null) listenerList.remove(listener); }

  public Dockable findDockable(Node node)
  {
    if (tabPane == null) return null;
    for(DockTab tab : tabPane.getTabs())
    {
      // Matches by node identity. A null node matches the first dockable whose node is null.
      if (tab.getData().getNode() == node) return tab.getData();
    }
    return null;
  }

  public boolean isDestroyed() { return destroyed; }

  @Override
  public void destroy()
  {
    // Makes destroy idempotent; a second call returns at once.
    if (destroyed) return;
    destroyed=true;
    handler=null;
    // Dockables are destroyed here without being reported to the listeners, unlike the close
    // paths.
    for(DockTab tab : tabPane.getTabs())
    {
      tab.getData().destroy();
    }
    tabPane.destroy();
    if (listenerList != null)
    {
      listenerList.clear();
      listenerList=null;
    }
    // When a scene is attached, the focus listener is removed from it and nulled, which also stops
    // the scene listener from adding it again.
    if (focusListener != null && getScene() != null)
    {
      getScene().focusOwnerProperty().removeListener(focusListener);
      focusListener = null;
    }
    contentPane.setClip(null); // The contentPane was clipped because of the rounded borders.
    // Unbinding releases any bindings outside code made on these properties before the station is
    // emptied.
    tabsVisible.unbind();
    tabLocation.unbind();
    headerVisible.unbind();
    // Removes the content pane, and with it the tab pane and the dockable content, from the
    // station.
    getChildren().clear();
  }

  private int findTab(Dockable dockable)
  {
    // Returns the index of the tab whose dockable is the same object, or -1 when there is none or
    // no tab pane.
    if (tabPane == null) return -1;
    for(int i = 0; i < tabPane.getTabs().size(); i++)
    {
      if (tabPane.getTabs().get(i).getData() == dockable) return i;
    }
    return -1;
  }

  private DockTab findTabFor(Dockable dockable)
  {
    if (tabPane == null) return null;
    for(int i = 0; i < tabPane.getTabs().size(); i++)
    {
      if (tabPane.getTabs().get(i).getData() == dockable) return (DockTab)tabPane.getTabs().get(i);
    }
    return null;
  }

  public void addDockable(Dockable dockable)
  {
    if (tabPane == null) return;
    tabPane.getTabs().add(new DockTab(dockable, this));
    updateMinWidth();
  }

  public void setDockables(List<Dockable> newDockables)
  {
    if (tabPane == null) return;
    // The order of newDockables becomes the tab order. Tabs already present are reused, and tabs
    // whose dockable is not listed leave the pane without being destroyed or reported. Example:
    // with tabs A,B, passing [B,C] keeps B's tab, creates one for C, drops A's and selects B.
    List<DockTab> newTabs = new ArrayList<DockTab>();
    List<DockTab> existingTabs = new ArrayList<DockTab>(tabPane.getTabs());
    for(Dockable dockable : newDockables)
    {
      DockTab tab = findTabFor(dockable);
      if (tab != null) existingTabs.remove(tab);
      else tab = new DockTab(dockable, this);
      newTabs.add(tab);
    }

    tabPane.getTabs().setAll(newTabs);
    updateMinWidth();

    // If the first dockable is already selected, reset the selection first so the change listener runs again.
    if (!CollectionUtil.isEmpty(newDockables))
    {
      if (selectedDockable.get() == newDockables.get(0))
      {
        setSelectedDockable(null);
      }
      setSelectedDockable(newDockables.get(0));
    }
  }

  public void removeDockable(Dockable dockable)
  {
    // Goes through removeTab, so the dockable is reported closed and destroyed, not just taken
    // off.
    int idx = findTab(dockable);
    if (idx < 0) return;
    removeTab(tabPane.getTabs().get(idx));
    updateMinWidth();
  }

  public void closeDockable(Dockable dockable)
  {
    // Behaves exactly like removeDockable: report, destroy and possible empty-station notice.
    int idx = findTab(dockable);
    if (idx < 0) return;
    removeTab(tabPane.getTabs().get(idx));
    updateMinWidth();
  }

  // Removes the tab and closes its dockable; an emptied station is reported to the handler when closing is allowed.
  private void removeTab(DockTab tab)
  {
    // After removal the content shows whatever tab the pane now selects; with no tabs left the
    // selection and content are cleared.
    tabPane.getTabs().remove(tab);
    DockTab selectedTab = (DockTab)tabPane.getSelectedTab();
    if (selectedTab != null && selectedTab.getData() != null)
      setContent(selectedTab.getData().getNode());
    else if (tabPane.getTabs().isEmpty())
      setSelectedDockable(null);
    // Listeners are told before the dockable is destroyed.
    fireClosed(tab.getData());
    tab.getData().destroy();
    tab.destroy();
    // While tabs remain, neither the handler notice nor the min-width reset here runs; callers
    // update the width themselves.
    if (tabPane.getTabs().size() > 0) return;
    if (isAllowClose())
    {
      DockHandler handler = getHandler();
      if (handler == null) return;
      handler.onStationEmpty(this);
    }
    // Reached only once the station is empty, so the width drops to the font-scaled base of 50.
    updateMinWidth();
  }

  /**
   * Takes the dockable's tab off this station without closing the dockable, so it can be shown
   * on another station. An emptied station is reported to the handler, as when its last tab
   * closes.
   */
  public void detachDockable(Dockable dockable)
  {
    DockTab tab = findTabFor(dockable);
    if (tab == null) return;
    tabPane.getTabs().remove(tab);
    tab.destroy();
    // The selection moves to the first remaining tab only when the detached dockable was the
    // selected one. Example: detaching selected B from A,B,C selects A; detaching C keeps B.
    if (tabPane.getTabs().isEmpty()) setSelectedDockable(null);
    else if (getSelectedDockable() == dockable) setSelectedDockable(((DockTab)tabPane.getTabs().get(0)).getData());
    updateMinWidth();
    if (tabPane.getTabs().isEmpty() && isAllowClose())
    {
      DockHandler handler = getHandler();
      if (handler != null) handler.onStationEmpty(this);
    }
  }

  public void closeOtherDockables(Dockable dockable)
  {
    int idx = findTab(dockable);
    if (idx < 0) return;
    // Selected first, so the kept dockable is shown while the others are removed.
    setSelectedDockable(dockable);
    // Iterates over a copy because removing tabs changes the live tab list.
    for (DockTab tab : new ArrayList<>(tabPane.getTabs()))
    {
      if (tab.getData() == dockable) continue;
      Dockable d = tab.getData();
      // Pinned dockables are kept; closing goes on with the tabs after them.
      if (d.isPinned()) continue;
      tabPane.getTabs().remove(tab);
      fireClosed(d);
      d.destroy();
      tab.destroy();
    }
    updateMinWidth();
  }


  public void closeAllDockables()
  {
    for (DockTab tab : new ArrayList<>(tabPane.getTabs()))
    {
      // A null entry in the copy is skipped instead of failing on getData.
      if (tab == null) continue;
      Dockable d = tab.getData();
      // As above, pinned dockables are skipped and later tabs are still closed.
      if (d.isPinned()) continue;
      tabPane.getTabs().remove(tab);
      fireClosed(d);
      d.destroy();
      tab.destroy();
    }
    // The selection is cleared only when no pinned tab remains; otherwise it is left as it was.
    if (tabPane.getTabs().isEmpty()) setSelectedDockable(null);
    updateMinWidth();
  }

  public void clearTabs()
  {
    // Unlike closeAllDockables, this ignores pinned flags, does not clear the selection and does
    // not notify the handler.
    if (tabPane == null) return;
    for (DockTab tab : new ArrayList<>(tabPane.getTabs()))
    {
      if (tab == null) continue;
      tabPane.getTabs().remove(tab);
      fireClosed(tab.getData());
      tab.getData().destroy();
      tab.destroy();
    }
    updateMinWidth();
  }

  public void setMaximized(boolean b)
  {
    maximized.set(b);
  }

  public boolean isMaximized() { return maximized.get(); }

  public BooleanProperty maximizedProperty()
  {
    return maximized;
  }

  public void setSelectedDockable(Dockable d)
  {
    selectedDockable.set(d);
  }

  public Dockable getSelectedDockable()
  {
    return selectedDockable.get();
  }

  public ObjectProperty selectedDockableProperty()
  {
    return selectedDockable;
  }

  public ObjectProperty getSelectedDockableProperty() { return selectedDockableProperty(); }

  public void setTabAction(ActionItem action, EventHandler handler)
  {
    // Configures the tab pane's single action button. Each call replaces its graphic, tooltip and
    // handler and makes it visible.
    Button actionButton = tabPane.getActionButton();
    actionButton.setGraphic(action.getGraphic());
    actionButton.setTooltip(new Tooltip(action.getName()));
    actionButton.setOnAction(handler);
    tabPane.showActionButton(true);
  }

  public void addAction(ActionItem action, EventHandler handler)
  {
    // Wrapped actions are only stored; getActions returns the live list.
    actions.add(new ActionItem2(action, handler));
  }

  public void addActionEntry(ActionItem2 action) { actions.add(action); }

  public List getActions() { return actions; }

  public boolean isTabsVisible() { return tabsVisible.get(); }

  public void setTabsVisible(boolean b) { tabsVisible.set(b); }

  public BooleanProperty tabsVisibleProperty() { return tabsVisible; }

  public boolean isHeaderVisible() { return headerVisible.get(); }

  public void setHeaderVisible(boolean b) { headerVisible.set(b); }

  public BooleanProperty headerVisibleProperty() { return headerVisible; }

  public TabLocation getTabLocation() { return tabLocation.get(); }

  public void setTabLocation(TabLocation location) { tabLocation.set(location); }

  public ObjectProperty tabLocationProperty() { return tabLocation; }

  private void layoutTabPane()
  {
    tabPane.setTopLocation(getTabLocation() != TabLocation.BOTTOM);
    // Both slots are cleared first, so a location change or hiding the tabs never leaves the tab
    // pane in its old slot.
    contentPane.setTop(null);
    contentPane.setBottom(null);
    if (isTabsVisible())
    {
      contentPane.setTop(tabPane.isTop() ? tabPane:null);
      contentPane.setBottom(tabPane.isTop() ? null:tabPane);
    }
  }

  private void refreshTabs()
  {
    for(DockTab tab : tabPane.getTabs())
    {
      // Tabs are closeable exactly while the header is visible.
      tab.setCloseable(isHeaderVisible());
    }
    tabPane.layoutTabs();
  }

  private void setContent(Node node)
  {
    contentPane.setCenter(node);
  }

  public List<Dockable> getDockables()
  {
    List<Dockable> results = new ArrayList<Dockable>();
    for(DockTab tab : tabPane.getTabs())
    {
      results.add(tab.getData());
    }
    return results;
  }

  public DockTabPane getTabPane() { return tabPane; }

  public void loadXml(Element e)
  {
    DockTab selectedTab=null;
    List<DockTab> tabs = new ArrayList<DockTab>();

    // Create tabs before adding them to the station
    for(Element tabEl : XmlUtil.getChildElements("tab", e))
    {
      // Each "tab" child is built separately. A failing one is printed and skipped, and the whole
      // element goes to the factory named by its "factory" attribute.
      try
      {
        Dockable dockable = factory.create(tabEl.getAttribute("factory"), tabEl);
        if (dockable == null) continue;

        DockTab tab = new DockTab(dockable, this);
        String str = tabEl.getAttribute("selected");
        // The last tab marked selected wins. A blank or false attribute leaves the earlier choice.
        if (!CollectionUtil.isBlank(str) && CollectionUtil.toBoolean(str))
          selectedTab = tab;
        tabs.add(tab);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    // With no tabs created the station is left as it was.
    if (tabs.size() == 0) return;
    tabPane.getTabs().addAll(tabs);
    // With no selected mark the first tab of the pane is chosen, which may be one that was there
    // before the load, since the new tabs are appended.
    if (selectedTab == null) selectedTab = tabPane.getTabs().get(0);

    setSelectedDockable(selectedTab.getData());
    updateMinWidth();
  }

  @Override
  public void fromJSON(JSONObject obj)
  {
    DockTab selectedTab=null;
    List<DockTab> tabs = new ArrayList<DockTab>();

    // Create tabs before adding them to the station
    for(JSONObject tabObj : obj.getObjList("tabs"))
    {
      try
      {
        // Each entry's "factory" name and "content" object are handed to the factory. A failing
        // entry is printed and skipped, as in loadXml.
        Dockable dockable = factory.create(tabObj.str("factory"), tabObj.obj("content"));
        if (dockable == null) continue;

        DockTab tab = new DockTab(dockable, this);
        if (tabObj.is("selected", false))
          selectedTab = tab;
        tabs.add(tab);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    // Same rules as loadXml: nothing changes when no tab is built, and the last selected entry
    // wins, else the pane's first tab.
    if (tabs.size() == 0) return;
    tabPane.getTabs().addAll(tabs);
    if (selectedTab == null) selectedTab = tabPane.getTabs().get(0);

    setSelectedDockable(selectedTab.getData());
    updateMinWidth();
  }

  @Override
  public List getNVPs()
  {
    // Builds one entry per saved dockable with the keys factory, selected and content, under
    // "tabs" — the keys fromJSON reads back.
    List tabNvps = new ArrayList();
    Dockable selected = getSelectedDockable();
    for(Dockable d : getDockables())
    {
      String factoryName = d.getFactoryName();
      if (CollectionUtil.isBlank(factoryName))
      {
        // A dockable with a blank factory name cannot be saved and is skipped; the warning is
        // logged only when it is not a DockTabHolder.
        if (!(d instanceof DockTabHolder))
        {
          CollectionUtil.LOG.warning("DockStation::getNVPs() no dock factory name specified for dockable, ignoring..." + d.getClass().getName());
        }
        continue;
      }
      tabNvps.add(buildNvp(new String[] {
          stringNvp("factory", factoryName),
          boolNvp("selected", d == selected, false),
          objectNvp("content", factory.save(factoryName, d))
      }));
    }
    return CollectionUtil.toJsonString(new String[]{
        listNvp("tabs", tabNvps)
    });
  }

  public void setClosable(boolean b)
  {
    // Only stores the flag. The handler notices for an emptied station and for maximize changes
    // depend on allowClose instead.
    closable=b;
  }

  public boolean isClosable() { return closable; }

  public void setSplit(boolean b)
  {
    // Writes the same allowSplit field as setAllowSplit.
    allowSplit=b;
  }

  public boolean isSplit() { return allowSplit; }

  private void fireClosed(Dockable d)
  {
    // After destroy the listener list is null and nothing is reported. Null entries are skipped.
    if (listenerList == null) return;
    for(DockListener l : (List<DockListener>)listenerList.getListeners())
    {
      if (l != null) l.closed(d);
    }
  }

  void updateMinWidth()
  {
    // Starts from 50 scaled to the font and raises it to the largest minimum width of any dockable
    // node. Example: base 55 and node minimums 40 and 120 give 120. Non-null nodes are cast to
    // Region.
    double w = UIUtil.scaleToFont(50);
    for(Dockable d : getDockables())
    {
      if (d.getNode() != null && ((Region)d.getNode()).getMinWidth() > w)
        w = ((Region)d.getNode()).getMinWidth();
    }
    setMinWidth(w);
  }

  // Clips the content to the rounded border of the station, unless the station has no border or is destroyed.
  private void updateClip() {
    if (destroyed || isNoBorder()) {
      contentPane.setClip(null);
      return;
    }
    // Inset by 1 on every side with rounded corners; a 200 by 100 content pane gets a 198 by 98
    // clip at (1,1).
    Rectangle rect = new Rectangle(1, 1, contentPane.getWidth()-2, contentPane.getHeight()-2);
    rect.setArcHeight(10);
    rect.setArcWidth(10);
    contentPane.setClip(rect);
  }

  public void markFocusSuppressed() {
    // Call before changing the selection; the next non-null selection consumes the flag, while
    // clearing to null leaves it set.
    suppressFocus = true;
  }

  public void setHandler(DockHandler handler)
  {
    // Used only when no handler is found among the ancestors.
    this.handler = handler;
  }

  public boolean isAllowClose()
  {
    return allowClose;
  }

  public void setAllowClose(boolean allowClose)
  {
    // Controls whether an emptied station is reported to the handler and whether maximize changes
    // reach it.
    this.allowClose = allowClose;
  }
}
