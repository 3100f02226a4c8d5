package com.melsanex.common.ui.dock;

import com.melsanex.common.ui.fx.DockTab;
import com.melsanex.common.ui.fx.DockTabBar;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;

/**
 * The page tabs of a DockContainer, one per DockHandler: selecting a tab shows its page, closing
 * it removes the page. The buttons add a page, edit the selected one and open the preferences.
 */
public class DockPanel extends DockTabBar
{
  private DockContainer container;
  private boolean updating;

  public DockPanel()
  {
    getStyleClass().add("dock-panel");
    leadingButton = button(DockIcon.ADD_TAB);
    leadingButton.setOnAction(e -> { if (container != null) container.addDockable(); });
    setLeadingVisible(true);
    Button edit = button(DockIcon.LAYOUT);
    edit.setOnAction(e -> { if (container != null && container.getSelectedHandler() != null) container.editDockable(container.getSelectedHandler()); });
    Button prefs = button(DockIcon.PREFERENCES);
    prefs.setOnAction(e -> { if (container != null) container.openPreferences(); });
    rightBar.getItems().setAll(edit, prefs);
    selectedTabProperty().addListener((o, oldTab, tab) -> {
      if (updating || container == null || tab == null) return;
      container.selectDock((DockHandler)((DockTab)tab).getData());
    });
  }

  private static Button button(DockIcon icon)
  {
    Button b = new Button("", icon.get());
    b.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    b.setFocusTraversable(false);
    b.getStyleClass().add("flat-button");
    return b;
  }

  void setContainer(DockContainer container) { this.container = container; }

  /** Shows one tab per page, in order, with the selected page's tab selected. */
  void update(List<DockHandler> handlers, DockHandler selected)
  {
    updating = true;
    try {
      List<DockTab> tabs = new ArrayList<>();
      for (DockHandler h : handlers) {
        DockTab tab = findTab(h);
        tabs.add(tab != null ? tab : new PageTab(h));
      }
      for (Object old : new ArrayList<>(getTabs())) if (!tabs.contains(old)) ((DockTab)old).destroy();
      getTabs().setAll(tabs);
      setSelectedTab(findTab(selected));
    }
    finally {
      updating = false;
    }
  }

  /** The tab of one page; its title follows the page's. */
  class PageTab extends DockTab
  {
    PageTab(DockHandler page)
    {
      super(page.getTitle());
      data = page;
      label.textProperty().bind(page.titleProperty());
    }

    @Override
    protected void onCloseRequested()
    {
      if (container != null) container.removeHandler((DockHandler)data);
    }

    @Override
    public void destroy()
    {
      label.textProperty().unbind();
      super.destroy();
    }
  }
}
