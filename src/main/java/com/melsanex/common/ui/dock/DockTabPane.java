package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.fx.DockTabBar;
import com.melsanex.common.ui.fx.PseudoClassProperty;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;

/**
 * The tab bar of a DockStation: one DockTab per dockable, an optional action button in front of
 * the tabs, and maximize/restore and close buttons behind them.
 */
public class DockTabPane extends DockTabBar
{
  private final DockStation station;
  private final Button actionButton = new Button();
  private final Button maximizeButton = new Button();
  private final Button closeButton = new Button();
  private final BooleanProperty active = new PseudoClassProperty(false, "active", this);
  private final BooleanProperty headerActive = new PseudoClassProperty(false, "header-active", this);
  private boolean dragEnabled = true;
  private boolean headerEnabled = true;
  private boolean headerClosable = true;
  private boolean top = true;

  public DockTabPane(DockStation station)
  {
    this.station = station;
    getStyleClass().add("dock-tab-pane");
    for (Button b : new Button[] { actionButton, maximizeButton, closeButton }) {
      b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      b.setFocusTraversable(false);
      b.getStyleClass().add("flat-button");
    }
    leadingButton = actionButton;
    maximizeButton.setOnAction(e -> station.setMaximized(!station.isMaximized()));
    closeButton.setGraphic(station.getHeaderCloseIcon());
    // The area's x closes its panels as their tabs' x does, up to the first pinned one: the last one closed takes the area away
    closeButton.setOnAction(e -> { for (Dockable d : station.getDockables()) { if (d.isPinned()) break; station.closeDockable(d); } });
    updateTabs();
  }

  @Override
  public ObservableList<DockTab> getTabs() { return tabs; }

  @Override
  public DockTab findTab(Object data) { return (DockTab)super.findTab(data); }

  public void selectTab(DockTab tab) { setSelectedTab(tab); }

  /** Rebuilds the buttons behind the tabs for the station's current state and lays out again. */
  public void updateTabs()
  {
    rightBar.getItems().clear();
    if (station.isAllowMaximize() && (station.isAllowRestore() || !station.isMaximized())) {
      maximizeButton.setGraphic(station.isMaximized() ? station.getRestoreIcon() : station.getMaximizeIcon());
      rightBar.getItems().add(maximizeButton);
    }
    if (headerClosable && station.isClosable()) rightBar.getItems().add(closeButton);
    layoutTabs();
  }

  public Button getActionButton() { return actionButton; }
  public void showActionButton(boolean b) { setLeadingVisible(b); layoutTabs(); }

  public boolean isDragEnabled() { return dragEnabled; }
  public void setDragEnabled(boolean b) { dragEnabled = b; }

  public boolean isActive() { return active.get(); }
  public void setActive(boolean b) { active.set(b); }

  /** The header's enabled flag; the tabs open by click either way (panels turn it off over inner tabs). */
  public boolean isTabsEnabled() { return headerEnabled; }
  public void setHeaderEnabled(boolean b) { headerEnabled = b; }

  public boolean isHeaderActive() { return headerActive.get(); }
  public void setHeaderActive(boolean b) { headerActive.set(b); }

  public boolean isHeaderClosable() { return headerClosable; }
  public void setHeaderClosable(boolean b) { headerClosable = b; updateTabs(); }

  public boolean isTabsClosable() { return isCloseable(); }

  /** True when the bar sits above the content, false when below. */
  public boolean isTop() { return top; }
  public void setTopLocation(boolean b)
  {
    top = b;
    getStyleClass().removeAll("top", "bottom");
    getStyleClass().add(b ? "top" : "bottom");
  }
}
