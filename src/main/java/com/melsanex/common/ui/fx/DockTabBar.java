/*
 * Lays out DockTab headers in one row, showing as many as fit around the selected tab and listing
 * the rest in a menu behind an overflow button. Changes to the tab list go to
 * TabBarChangeListener, while width and selection changes queue layoutTabs or updateSelection on
 * the FX thread; each of these paths ends in layoutTabs, which rebuilds the children from scratch
 * every time. Flags such as closeable and trailingVisible are read during layout, and destroy
 * tears down the tabs and the toolbar items.
 */
package com.melsanex.common.ui.fx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;

import app.ui.fonts.UIUtil;
import action.ActionItem2;
import com.melsanex.common.ui.dock.OverflowGraphic;
import app.util.Destroyable;

public class DockTabBar extends HBox implements Destroyable {

  protected boolean closeable = true;
  protected boolean reorderable = true;
  protected boolean trailingVisible = true;
  protected boolean leadingVisible = false;
  protected ObservableList tabs = FXCollections.observableArrayList();
  private ObjectProperty selectedTab = new SimpleObjectProperty();
  protected ToolBar leftBar;
  protected ToolBar rightBar;
  protected Button overflowButton;
  protected OverflowGraphic overflowGraphic;
  protected Button leadingButton;

  public DockTabBar() {
    super();
    getStyleClass().add("tab-bar");
    leftBar = new ToolBar();
    rightBar = new ToolBar();
    overflowGraphic = new OverflowGraphic();
    overflowButton = new Button("", overflowGraphic);
    overflowButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    // Builds a fresh menu on each press from the tabs that are not currently children and opens it
    // just below the button's lower-left corner. Choosing an item selects that tab, and the
    // resulting relayout brings it into the visible run.
    overflowButton.setOnAction(event -> {
      ContextMenu menu = new ContextMenu();
      for (Iterator iterator = tabs.iterator(); iterator.hasNext();) {
        DockTab tab = (DockTab) iterator.next();
        if (getChildren().contains(tab)) continue; // this tab is showing, no need to display in the list
        MenuItem item = new MenuItem(tab.getTitle());
        if (tab.getIcon() != null)
          item.setGraphic(tab.getIcon().get());
        item.setOnAction(i_evt -> setSelectedTab(tab));
        menu.getItems().add(item);
      }
      Point2D point = overflowButton.localToScreen(0, overflowButton.getHeight());
      menu.show(overflowButton, point.getX(), point.getY());
    });
    overflowButton.setFocusTraversable(false);
    setAlignment(Pos.CENTER);
    widthProperty().addListener(
        i_ign -> UIUtil.runOnFxThread(() -> DockTabBar.this.layoutTabs()));
    selectedTab.addListener((
        value, oldTab,
        newTab) -> UIUtil.runOnFxThread(() -> DockTabBar.this.updateSelection((DockTab) newTab)));
    tabs.addListener(new TabBarChangeListener(this));

    // Each attachment to a scene queues three more layout passes, at delays of 500, 1000 and 2000;
    // removal from a scene (null) queues none.
    sceneProperty().addListener((ChangeListener) (obs, prevScene, newScene) -> {
      if (newScene == null) return;
      UIUtil.runLaterDelayed(() -> DockTabBar.this.layoutTabs(), 500);
      UIUtil.runLaterDelayed(() -> DockTabBar.this.layoutTabs(), 1000);
      UIUtil.runLaterDelayed(() -> DockTabBar.this.layoutTabs(), 2000);
    });
  }

  /**
   * Leaves exactly one tab marked selected, or none for null, then relays out so the newly
   * selected tab falls inside the visible run.
   */
  protected void updateSelection(DockTab selected) {
    for (Iterator iterator = tabs.iterator(); iterator.hasNext();) {
      DockTab tab = (DockTab) iterator.next();
      tab.setSelected(false);
    }
    if (selected != null) selected.setSelected(true);
    layoutTabs();
  }

  /**
   * Tabs are destroyed before the list is cleared; the list listener then lays out the empty bar.
   */
  @Override
  public void destroy() {
    for (Iterator iterator = tabs.iterator(); iterator.hasNext();) {
      DockTab tab = (DockTab) iterator.next();
      tab.destroy();
    }
    tabs.clear();
    for (Iterator iterator1 = leftBar.getItems().iterator(); iterator1.hasNext();) {
      Node node = (Node) iterator1.next();
      ActionItem2.dispose(node);
    }
    for (Iterator iterator2 = rightBar.getItems().iterator(); iterator2.hasNext();) {
      Node node = (Node) iterator2.next();
      ActionItem2.dispose(node);
    }
    leftBar.getItems().clear();
    rightBar.getItems().clear();
  }

  public ObservableList getTabs() {
    return tabs;
  }

  public void setSelectedTab(DockTab tab) {
    // Setting the tab that is already selected fires no change, so no relayout follows.
    selectedTab.set(tab);
  }

  public DockTab getSelectedTab() {
    return (DockTab) selectedTab.get();
  }

  public ReadOnlyObjectProperty selectedTabProperty() {
    return selectedTab;
  }

  /**
   * Matches by identity, not equals, and returns null when no tab carries that object.
   */
  public DockTab findTab(Object data) {
    for (Iterator iterator = tabs.iterator(); iterator.hasNext();) {
      DockTab tab = (DockTab) iterator.next();
      if (tab.getData() == data) return tab;
    }
    return null;
  }

  public void layoutTabs() {
    // A bar with no width yet is skipped; the width listener lays it out again once it has one.
    if (getWidth() == 0) return;
    int tabToShow = 0;
    double availableWidth = getWidth();
    List<DockTab> tabsToShow = new ArrayList<>();
    List<DockTab> tabsInOverflow = new ArrayList<>();
    // With no selected tab, the first tab is the anchor and 80 is reserved for it.
    double selectedTabWidth = 80;
    for (int i = 0; i < tabs.size(); i++) {
      DockTab tab = (DockTab) tabs.get(i);
      tab.setCloseable(isCloseable());
      if (tab.isSelected()) {
        selectedTabWidth = tab.computeTabWidth();
        tabToShow = i;
        break;
      }
    }

    // Left reserve: the leading button when shown, plus the overflow button and a small gap
    // whenever there is more than one tab, even if nothing ends up in overflow.
    double leadingWidth = 0;
    if (leadingButton != null && isLeadingVisible())
      leadingWidth += UIUtil.getButtonWidth(leadingButton);
    if (tabs.size() > 1)
      leadingWidth += UIUtil.getButtonWidth(overflowButton) + UIUtil.scaleToFont(2);

    double buttonPanelWidth = 0;
    if (isTrailingVisible())
      buttonPanelWidth = UIUtil.getToolBarWidth(rightBar);

    // Account for the case where the right button panel is so wide that
    // the selected tab would not be shown
    if (buttonPanelWidth > availableWidth - selectedTabWidth - leadingWidth)
      buttonPanelWidth = availableWidth - selectedTabWidth - leadingWidth;

    // Example: a bar of 400, a selected tab of 100 and a left reserve of 30 cut a 300 toolbar to
    // 270, leaving exactly 100 for the tabs.
    availableWidth -=
        buttonPanelWidth;
    availableWidth -= leadingWidth;
    boolean showAllTabs;
    double totalWidth = 0;
    for (Iterator iterator = tabs.iterator(); iterator.hasNext();) {
      DockTab tab1 = (DockTab) iterator.next();
      totalWidth += tab1.computeTabWidth();
    }

    // All tabs are shown when their summed widths fit; otherwise only a contiguous run around the
    // selected tab is kept.
    showAllTabs = totalWidth <= availableWidth;
    if (showAllTabs) tabsToShow.addAll(tabs);
    if (!showAllTabs) {
      // Example: widths 60, 80, 70, 90 with the third tab selected and 200 available. 70 + 80 =
      // 150 keeps the second tab; adding 60 gives 210 and stops. Tabs two and three show, and the
      // first and last go to overflow.
      int firstShown = tabToShow;
      int lastShown = tabToShow;
      double currWidth = ((DockTab) tabs.get(tabToShow)).computeTabWidth();
      for (int i = tabToShow - 1; i >= 0; i--) { // prepend tabs to the left first
        DockTab tab = (DockTab) tabs.get(i);
        currWidth += tab.computeTabWidth();
        if (currWidth > availableWidth) break;
        firstShown = i;
      }

      // if there is still room, append tabs to the right
      if (currWidth < availableWidth) {
        for (int i = tabToShow + 1; i < tabs.size(); i++) { // append tabs to the right next
          DockTab tab = (DockTab) tabs.get(i);
          currWidth += tab.computeTabWidth();
          if (currWidth > availableWidth) break;
          lastShown = i;
        }
      }

      for (int i = firstShown; i <= lastShown; i++)
        tabsToShow.add((DockTab) tabs.get(i));

      for (int i = 0; i < firstShown; i++)
        tabsInOverflow.add((DockTab) tabs.get(i));
      for (int i = lastShown + 1; i < tabs.size(); i++)
        tabsInOverflow.add((DockTab) tabs.get(i));
    }

    // Children are rebuilt in this order: the visible tabs, the left toolbar with the leading and
    // overflow buttons, a spacer, then the right toolbar when trailing items are shown.
    List children = new ArrayList();
    children.addAll(tabsToShow);
    children.add(leftBar);
    List leftItems = new ArrayList();
    if (leadingButton != null && isLeadingVisible()) leftItems.add(leadingButton);
    overflowGraphic.setOverflowCount(tabsInOverflow.size());
    if (tabsInOverflow.size() > 0) leftItems.add(overflowButton);
    leftBar.getItems().setAll(leftItems);
    // The minimum width equals the reserve counted above, so the toolbar is not squeezed below the
    // space the tab fitting assumed.
    leftBar.setMinWidth(leadingWidth);
    children.add(UIUtil.createVerticalSpacer());
    if (isTrailingVisible()) children.add(rightBar);
    getChildren().setAll(children);
  }

  public boolean isTrailingVisible() {
    return trailingVisible;
  }

  /**
   * Takes effect at the next layoutTabs; no relayout is started here.
   */
  public void setTrailingVisible(boolean trailingVisible) {
    this.trailingVisible = trailingVisible;
  }

  public boolean isCloseable() {
    return closeable;
  }

  /**
   * Applies to the existing tabs now; tabs added later get the setting from the list listener.
   */
  public void setCloseable(boolean closeable) {
    this.closeable = closeable;
    for (Iterator iterator = tabs.iterator(); iterator.hasNext();) {
      DockTab tab = (DockTab) iterator.next();
      tab.setCloseable(isCloseable());
    }
  }

  public boolean isReorderable() {
    return reorderable;
  }

  public void setReorderable(boolean reorderable) {
    this.reorderable = reorderable;
  }

  public boolean isLeadingVisible() {
    return leadingVisible;
  }

  public void setLeadingVisible(boolean leadingVisible) {
    this.leadingVisible = leadingVisible;
  }



}
