/*
 * Handles changes to a DockTabBar's tab list on the FX thread. Added tabs take the bar's closeable
 * setting, a removed selected tab hands the selection to a neighbour, and the bar is then laid out
 * again.
 */
package com.melsanex.common.ui.fx;

import java.util.Iterator;

import javafx.collections.ListChangeListener;

import com.melsanex.common.CollectionUtil;
import app.ui.fonts.UIUtil;

class TabBarChangeListener implements ListChangeListener {

  final DockTabBar tabBar;

  TabBarChangeListener(DockTabBar tabBar) {
    this.tabBar = tabBar;
  }

  @Override
  public void onChanged(ListChangeListener.Change change) {
    UIUtil.runOnFxThread(() -> {
      while (change.next()) {
        if (change.wasAdded()){
          for (Iterator iterator = change.getAddedSubList().iterator(); iterator.hasNext();) {
            DockTab tab = (DockTab) iterator.next();
            tab.setCloseable(tabBar.isCloseable());
          }

        }
        if (change.wasRemoved() && !CollectionUtil.isEmpty(tabBar.tabs)) {
          for (Iterator iterator = change.getRemoved().iterator(); iterator.hasNext();) {
            DockTab tab = (DockTab) iterator.next();
            if (!tab.isSelected()) continue;
            // Selects the tab now at the removal index, clamped to the last tab. For example,
            // removing the selected third tab of three gives index 2, clamped to 1.
            int index = change.getFrom();
            if (index >= tabBar.tabs.size()) index = tabBar.tabs.size() - 1;
            if (index < 0) index = 0;
            if (index >= 0 && tabBar.tabs.size() > 0) tabBar.setSelectedTab((DockTab) tabBar.tabs.get(index));
          }
        }
      }

      // An emptied list is laid out too, so the removed tabs' nodes do not stay displayed.
      tabBar.layoutTabs();
    });
  }
}
