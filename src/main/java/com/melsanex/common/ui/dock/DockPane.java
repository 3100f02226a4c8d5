package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.fx.PseudoClassProperty;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.control.ContentDisplay;

/**
 * A DockStation used on its own inside a panel, e.g. a chart's study tabs: its dockables are
 * "items", taking one out does not close it, and a listener hears when the user selects another
 * item (unless events are off).
 */
public class DockPane extends DockStation
{
  private DockSelectionListener selectionListener;
  private boolean eventsEnabled = true;
  private boolean showTitle = true;
  private boolean floatable = true;
  private final BooleanProperty compact = new PseudoClassProperty(false, "compact", this);

  public DockPane()
  {
    selectedDockableProperty().addListener((o, oldValue, newValue) -> {
      if (eventsEnabled && selectionListener != null && newValue != null) selectionListener.selected((DockItem)newValue);
    });
    getTabPane().getTabs().addListener((ListChangeListener<DockTab>)c -> applyShowTitle());
  }

  public void setSelectionListener(DockSelectionListener listener) { selectionListener = listener; }
  public void setEventsEnabled(boolean b) { eventsEnabled = b; }

  public List getItems() { return getDockables(); }

  public void setItems(List items)
  {
    List<Dockable> list = new ArrayList<>();
    for (Object o : items) list.add((Dockable)o);
    setDockables(list);
  }

  public DockItem getSelected() { return getSelectedDockable(); }
  public void select(DockItem item) { setSelectedDockable((Dockable)item); }

  /** Takes the item out without closing it. */
  public void remove(DockItem item) { if (item != null) detachDockable((Dockable)item); }

  /** Takes every item out without closing them. */
  public void removeAll() { for (Dockable d : getDockables()) detachDockable(d); }

  public void setSplitFlag(boolean b) { setSplit(b); }
  public void setDraggable(boolean b) { setTabsDragAllowed(b); }
  public void setMaximizable(boolean b) { setAllowMaximize(b); }

  /** Whether the items may leave this pane for other stations. */
  public boolean isFloatable() { return floatable; }
  public void setFloatable(boolean b) { floatable = b; }

  public boolean isCompact() { return compact.get(); }
  public void setCompact(boolean b) { compact.set(b); }

  /** With titles off the tabs show only their icons (a tab without one still shows its title). */
  public void setShowTitle(boolean b)
  {
    showTitle = b;
    applyShowTitle();
  }

  private void applyShowTitle()
  {
    for (DockTab tab : getTabPane().getTabs()) {
      tab.setLabelDisplay(showTitle || tab.getIcon() == null ? ContentDisplay.LEFT : ContentDisplay.GRAPHIC_ONLY);
    }
  }
}
