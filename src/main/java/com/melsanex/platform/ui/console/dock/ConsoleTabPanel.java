package com.melsanex.platform.ui.console.dock;

import app.window.DialogHelper;

import com.melsanex.common.ui.dock.DockContainer;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.ui.console.DockableWindow;

import javafx.scene.control.ContextMenu;

/**
 * The page tabs of a console window. Besides the tab bar's buttons, its context menu adds a page,
 * edits the selected page's layout, opens its settings or closes it.
 */
public class ConsoleTabPanel extends DockPanel implements DialogHelper
{
  public ConsoleTabPanel(DockableWindow owner)
  {
    setOnContextMenuRequested(e ->
    {
      DockContainer dock = owner.getDock();
      ContextMenu menu = new ContextMenu();
      addMenuItem(menu, "NEW_PAGE", ev -> dock.addDockable());
      if (dock.getSelectedHandler() != null)
      {
        addMenuItem(menu, "EDIT_PAGE_LAYOUT", ev -> dock.editDockable(dock.getSelectedHandler()));
        addMenuItem(menu, "PAGE_SETTINGS", ev -> dock.showSettings(dock.getSelectedHandler()));
        addSeparator(menu);
        addMenuItem(menu, "CLOSE_PAGE", ev -> dock.removeHandler(dock.getSelectedHandler()));
      }
      menu.show(this, e.getScreenX(), e.getScreenY());
      e.consume();
    });
  }
}
